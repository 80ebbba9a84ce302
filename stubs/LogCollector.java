// A stand-in for the SDK's collection server, which can't be had here. It prints each log line that
// the SDK sends to appurl and answers the A/B test request that getAbTestUrl builds.
// Start: java stubs/LogCollector.java [port]   (on 127.0.0.1; the port defaults to 8099)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogCollector {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LogCollector::handle);
        server.start();
        System.out.println("collecting on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        String answer = "";
        if ("getabtestid".equals(query.get("acttype"))) {
            // the visitor's group: their cookie and user id, spread over the split count (cachetime)
            int split = Math.max(1, Integer.parseInt(query.get("cachetime")));
            int group = Math.floorMod((query.get("uipcode") + query.get("userid")).hashCode(), split);
            answer = "{\"abtestid\":\"" + query.get("abtestid") + "\",\"group\":" + group + "}";
        } else {
            Map<String, String> log = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder(log.remove("ARD") + " " + log.remove("ARDT"));
            log.forEach((key, value) -> line.append(value.isEmpty() ? "" : " " + key + "=" + value));
            System.out.println(line);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
