// The host's part for the example app, under Robolectric: it starts the app and its activity, clicks,
// makes the app's few calls, lets one stall pass and waits for the timer. Run: mvn -q test -Pexample
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.solnolor.analytics.android.sdk.SolnoLorAPI;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleTest {

    @Test
    public void run() throws Exception {
        ShadowChoreographer.setPaused(true);
        // setup resumes the activity, so the SDK has logged its page and wrapped the list's
        // listeners.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // An ACTION_UP through the window callback rewraps the listeners with this touch, giving
        // the next clicks AX 40.0 and AY 60.0.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40f, 60f, 0));
        // Position 0 is the group, which the app's listener lets expand; position 2 is then its
        // second child.
        activity.list.performItemClick(null, 0, 0);
        activity.list.performItemClick(null, 2, 0);

        SolnoLorAPI api = SolnoLorAPI.getInstance();
        api.trackEvent("cart", "add", "Pear");
        api.trackUserSet(new JSONObject().put("userid", "u1001").put("username", "Example User"));
        // Fetches the ab test answer from the collector and logs its JSON body as it stands.
        String abTestUrl = api.getAbTestUrl(ExampleApp.COLLECTOR, "example", "u1001", "t1", "2", "all");
        try (InputStream in = new URL(abTestUrl).openStream()) {
            api.trackAbTestLog(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }

        // One 16 ms frame, then a 2 s gap that makes a stall longer than anrtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stored lines leave only through the timer, so this waits for the timer to empty the
        // table.
        while (!SolnoLorAPI.dbHelper.selectSql().isEmpty()) {
            Thread.sleep(200);
        }
        Thread.sleep(500);
    }
}
