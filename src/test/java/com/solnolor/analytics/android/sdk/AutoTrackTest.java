/*
 * Drives one plain Activity through resume, touches and item clicks, with LogServer as the
 * collector. A second resume, with custompage on, checks that no page is logged and that each
 * click still reaches the app and is logged once.
 */
package com.solnolor.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The lifecycle callbacks live on init's application, so one test holds page and click tracking. */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {

    @Test
    public void aResumedActivityIsLoggedAsAPageAndItsListClicksAsClicks() throws Exception {
        ShadowChoreographer.setPaused(true);
        // init runs before the activity is built, so the callbacks registered on this application
        // see its resume.
        SolnoLorAPI.init(RuntimeEnvironment.getApplication(), LogServer.config().put("autoclick", "true"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        activity.setTitle("Front");
        ExpandableListView list = new ExpandableListView(activity);
        String[] from = { "name" };
        int[] to = { android.R.id.text1 };
        list.setAdapter(new SimpleExpandableListAdapter(activity,
                List.of(Map.of("name", "Fruit")), android.R.layout.simple_expandable_list_item_1, from, to,
                List.of(List.of(Map.of("name", "Apple"))), android.R.layout.simple_list_item_1, from, to));
        List<Integer> appClicks = new ArrayList<>();
        // The app's listeners return true, so the list handles no click itself and a group click
        // leaves the group closed.
        list.setOnGroupClickListener((parent, view, group, id) -> appClicks.add(group));
        list.setOnChildClickListener((parent, view, group, child, id) -> appClicks.add(10 + child));
        activity.setContentView(list);
        // The resume logs the page and wraps the list's listeners, with no touch yet.
        controller.start().resume();
        assertEquals("Front", LogServer.await(1, "ARD", "page", "ARDT", "auto", "AURL", "android.app.Activity").get("ATITLE"));

        // Passing ACTION_UP through the proxied callback rewraps with this touch, which supplies
        // AX 12.0 and AY 34.0.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12f, 34f, 0));
        list.performItemClick(null, 0, 0);
        assertFalse(list.isGroupExpanded(0)); // the app's listener consumed the click
        list.expandGroup(0);
        // With the group open, flat position 1 is its first child.
        list.performItemClick(null, 1, 0);
        Map<String, String> group = LogServer.await(1, "ARD", "click", "ACHILD", "-1");
        assertEquals("0 android.app.Activity android.widget.ExpandableListView 12.0 34.0", group.get("AGROUP") + " "
                + group.get("APAGE") + " " + group.get("AVIEW") + " " + group.get("AX") + " " + group.get("AY"));
        assertEquals("0", LogServer.await(1, "ARD", "click", "ACHILD", "0").get("AGROUP"));

        // with custompage "true" a resume logs no page; the wrappers are replaced, not wrapped again
        SolnoLorAPI.mCustompage = "true";
        // The second resume rewraps but installs no second proxy, so the touch below still passes
        // through the first one.
        controller.pause().resume();
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 6f, 0));
        list.performItemClick(null, 0, 0);
        assertEquals("5.0", LogServer.await(2, "ARD", "click", "ACHILD", "-1").get("AX"));
        // Gives a duplicate log from stacked wrappers time to arrive before the counts.
        Thread.sleep(300);
        assertEquals(2, LogServer.received("ARD", "click", "ACHILD", "-1").size());
        assertEquals(1, LogServer.received("ARD", "page").size());
        // 0 and 10 come from the first round and 0 from the second: the app's listener ran once
        // per click.
        assertEquals(List.of(0, 10, 0), appClicks);
    }
}
