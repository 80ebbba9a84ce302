/*
 * One HTTP server per JVM, started by the first config call and shared by every test. Each request
 * body is split into decoded fields and appended to logs. Tests then look lines up by field values
 * while the SDK's send threads keep adding to them.
 */
package com.solnolor.analytics.android.sdk;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** An HTTP server on 127.0.0.1 that keeps the fields of each log line it receives. */
class LogServer {
    /**
     * Copy-on-write because server threads add while test threads iterate.
     */
    static final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a status set by a test is seen by the server's handler thread; tests that
     * change it set 200 again.
     */
    static volatile int status = 200;
    private static String url;

    /** The config that the app gives init, with appurl pointing at this server. */
    static synchronized JSONObject config() throws Exception {
        if (url == null) {
            // Port 0 lets the system pick a free port, and url keeps it for later calls.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Map<String, String> fields = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                logs.add(fields);
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        // A new object on each call, so a test may add keys such as logflag without affecting the
        // next test.
        return new JSONObject().put("website", "site1").put("appurl", url).put("channel", "app store");
    }

    /** The logs received so far that hold all the given key/value pairs. */
    static List<Map<String, String>> received(String... pairs) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> log : logs) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) {
                // A missing key gives null, which never equals the wanted value.
                match &= pairs[i + 1].equals(log.get(pairs[i]));
            }
            if (match) {
                found.add(log);
            }
        }
        return found;
    }

    /** Waits up to 15 s for the count-th log that holds the given pairs. */
    static Map<String, String> await(int count, String... pairs) throws InterruptedException {
        for (int i = 0; i < 150 && received(pairs).size() < count; i++) {
            Thread.sleep(100);
        }
        // If the wait runs out, get throws IndexOutOfBoundsException and the test fails.
        return received(pairs).get(count - 1);
    }
}
