/*
 * Replays a crash and the next start in one process. A recording handler proves the exception is
 * handed on. sendPreviousReportsToServer, with the main looper idled, then sends the stored stack
 * trace and clears it.
 */
package com.solnolor.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void aCrashIsHandedOnKeptAndSentAtTheNextStart() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before init so that CrashHandler records it as the handler to hand on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        Application app = RuntimeEnvironment.getApplication();
        SolnoLorAPI api = SolnoLorAPI.init(app, LogServer.config());

        // The & and = in the message come through only if the SDK encodes values, since LogServer
        // splits the body on them.
        RuntimeException crash = new IllegalStateException("broken & half=done");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get(0));

        // what the next start does
        CrashHandler.getInstance().sendPreviousReportsToServer();
        // Runs the send that sendPreviousReportsToServer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        String report = LogServer.await(1, "ARD", "crash").get("ACRASH");
        assertTrue(report.startsWith("java.lang.IllegalStateException: broken & half=done\n\tat "));
        assertFalse(app.getSharedPreferences("yfx_config_data", 0).contains("localCrashReport"));

        api.trackCrashLog("app's own word");
        assertEquals("track", LogServer.await(1, "ARD", "crash", "ACRASH", "app's own word").get("ARDT"));
    }
}
