// The example app's Application: it starts the SDK with appurl pointing at the collector
// (stubs/LogCollector.java), taken from the system property "collector".
package example;

import android.app.Application;

import com.solnolor.analytics.android.sdk.SolnoLorAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class ExampleApp extends Application {
    /**
     * Read once when the class loads; the default applies when the property is not set.
     */
    static final String COLLECTOR = System.getProperty("collector", "http://127.0.0.1:8099/");

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Every setting is a string, flags included, which matches the "true" string
            // comparisons in SolnoLorPrivate.
            SolnoLorAPI.init(this, new JSONObject().put("website", "example.site").put("appurl", COLLECTOR)
                    .put("channel", "example").put("logflag", "true").put("autoclick", "true").put("anrtime", "0.5"));
        } catch (JSONException e) {
            // Rethrown unchecked, so a config that cannot be built stops the app at start.
            throw new RuntimeException(e);
        }
    }
}
