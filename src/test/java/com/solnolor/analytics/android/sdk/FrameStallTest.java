/*
 * Advances the main-looper clock in chosen steps while one resumed activity's frames are
 * monitored. It expects only the stall longer than anrtime to be stored and sent by the timer, and
 * nothing to be stored after pause.
 */
package com.solnolor.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FrameStallTest {

    @Test
    public void aStallLongerThanAnrtimeIsStoredAndSentWhileTheActivityIsResumed() throws Exception {
        // With the Choreographer paused, frame timing follows the idleFor steps below.
        ShadowChoreographer.setPaused(true);
        SolnoLorAPI.init(RuntimeEnvironment.getApplication(), LogServer.config().put("anrtime", "0.5"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(16));
        // frames at 60 fps skip none, also with anrtime 0
        SolnoLorAPI.mAnrTime = 0;
        for (int i = 0; i < 5; i++) {
            looper.idleFor(Duration.ofMillis(17));
        }
        SolnoLorAPI.mAnrTime = 0.5;
        looper.idleFor(Duration.ofMillis(300));
        looper.idleFor(Duration.ofSeconds(2));

        // the timer sends the oldest row first: a stall under anrtime would come first
        assertEquals("FPSFrame|2.00", LogServer.await(1, "ARD", "fps").get("AFPS"));
        // Waits up to 5 s for the timer to empty the table before pausing.
        for (int i = 0; i < 50 && !SolnoLorAPI.dbHelper.selectSql().isEmpty(); i++) {
            Thread.sleep(100);
        }
        controller.pause();
        // A 3 s gap after pause would count as a stall if monitoring still ran; the empty table
        // shows that it stopped.
        looper.idleFor(Duration.ofSeconds(3));
        assertTrue(SolnoLorAPI.dbHelper.selectSql().isEmpty());
    }
}
