/*
 * Each test calls start for the shared instance. It then checks, through LogServer, the fields of
 * the lines the SDK sends, or counts stored rows in the logdetails table directly.
 * LogServer.status and the SDK's statics outlive a test, so tests that change them restore them at
 * the end.
 */
package com.solnolor.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK as an app calls it; init keeps the first test's instance for the whole class. */
@RunWith(RobolectricTestRunner.class)
public class SolnoLorAPITest {

    private static SolnoLorAPI start() throws Exception {
        // logflag "true" turns on the SDK's log messages, which
        // stopTrackSendsAndStoresNothingUntilStartTrack counts.
        return SolnoLorAPI.init(RuntimeEnvironment.getApplication(), LogServer.config().put("logflag", "true"));
    }

    private static int storedRows() {
        // Counts every stored row, whatever its state, through the SDK's read connection.
        Cursor cursor = SolnoLorAPI.dbrconn.rawQuery("select count(*) from logdetails", null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void startInstallsTheSdkAndPageViewsCarryItsIdentity() throws Exception {
        SolnoLorAPI api = start();
        assertSame(api, SolnoLorAPI.getInstance());
        // init installs CrashHandler as the default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        api.trackPageTitle("app://home", "Home");
        Map<String, String> log = LogServer.await(1, "ARD", "page", "ARDT", "track", "AURL", "app://home");
        assertEquals("Home site1 app store 1.0.0", log.get("ATITLE") + " " + log.get("AWS") + " "
                + log.get("ACH") + " " + log.get("ASDKV"));
        assertEquals(api.getUserCookie(), log.get("AUC"));
        // the next start reads the same cookie
        assertEquals(api.getUserCookie(), SolnoLorPrivate.getAndroidCookie(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void trackContentSendsTheArticle() throws Exception {
        start().trackContent("app://news/7", "Rain", "7", "3", "Kim", "2026-12-01");
        Map<String, String> log = LogServer.await(1, "ARD", "page", "AURL", "app://news/7");
        // Each argument after the URL lands in its own field, in order: att, andid, actid, aedt,
        // apt.
        assertEquals("Rain 7 3 Kim 2026-12-01", log.get("att") + " " + log.get("andid") + " "
                + log.get("actid") + " " + log.get("aedt") + " " + log.get("apt"));
    }

    @Test
    public void trackEventSendsAllThreeForms() throws Exception {
        SolnoLorAPI api = start();
        api.trackEvent("shop", "buy", "plain");
        // The & in the value comes through only if the SDK encodes it, since LogServer splits the
        // body on &.
        api.trackEvent("shop", "buy", "props", new JSONObject().put("price", "9 & 10"));
        // A null properties object is allowed and adds nothing.
        api.trackEvent("shop", "buy", "step", "2", null);
        assertEquals("buy", LogServer.await(1, "ARD", "event", "AEC", "shop", "AEN", "plain").get("AEA"));
        assertEquals("9 & 10", LogServer.await(1, "AEN", "props").get("price"));
        assertEquals("2", LogServer.await(1, "AEN", "step").get("AES"));
    }

    @Test
    public void userSetIsKeptForLaterLogsAndStarts() throws Exception {
        SolnoLorAPI api = start();
        api.trackUserSet(new JSONObject().put("userid", "u42").put("username", "Ann Lee"));
        // The userset line itself carries the new AUID and AUN, because trackAppViewEvent updates
        // them before sending.
        assertEquals("Ann Lee", LogServer.await(1, "ARD", "event", "AEC", "userset", "AUID", "u42").get("AUN"));
        api.trackEvent("after", "user", "set");
        assertEquals("u42", LogServer.await(1, "AEC", "after").get("AUID"));
        Application app = RuntimeEnvironment.getApplication();
        // Both are also kept in preferences for later starts.
        assertEquals("u42 Ann Lee", SolnoLorPrivate.getAndroidUserId(app) + " " + SolnoLorPrivate.getAndroidUserName(app));
    }

    @Test
    public void stopTrackSendsAndStoresNothingUntilStartTrack() throws Exception {
        SolnoLorAPI api = start();
        api.setUserStopTrack();
        // Messages are off for the first call, so the single message expected below comes from the
        // direct sendLogData call.
        SolnoLorAPI.mShowlog = "false"; // as init sets it from logflag
        api.trackEvent("stopped", "a", "b");
        SolnoLorAPI.mShowlog = "true";
        // A delayed line sent while stopped must not be stored either.
        api.sendLogData("stopped", "queued", true, null);
        assertEquals(0, storedRows());
        assertEquals(1, ShadowLog.getLogsForTag("yeefxlog").stream().filter(log -> log.msg.contains("stop track")).count());

        api.setUserStartTrack();
        api.trackEvent("resumed", "a", "b");
        LogServer.await(1, "AEC", "resumed");
        // The stopped event was never sent, not even after tracking resumed.
        assertTrue(LogServer.received("AEC", "stopped").isEmpty());
    }

    @Test
    public void abTestUrlAsksForTheCookiesGroupAndTheAnswerIsLogged() throws Exception {
        SolnoLorAPI api = start();
        // The query string takes website from the config and uipcode from the cookie; the other
        // values are passed through in order.
        assertEquals("http://ab/api?apitype=abtest&acttype=getabtestid&website=site1&server=s1&uipcode="
                + api.getUserCookie() + "&userid=u1&abtestid=t9&cachetime=2&filteritem=c",
                api.getAbTestUrl("http://ab/api", "s1", "u1", "t9", "2", "c"));
        api.trackAbTestLog(new JSONObject().put("abtestid", "t9").put("group", "1"));
        assertEquals("1", LogServer.await(1, "ARD", "abtest", "abtestid", "t9").get("group"));
    }

    @Test
    public void theTimerSendsStoredRowsAndDropsOneAfterThreeFailures() throws Exception {
        SolnoLorAPI api = start();
        for (String result : new String[] { "sent", "fails" }) {
            LogServer.status = result.equals("sent") ? 200 : 500;
            // isDelayed true stores the line first, so one row exists until the timer's send
            // succeeds or is given up.
            api.sendLogData("queued", result, true, null);
            assertEquals(1, storedRows());
            // Waits for one receipt on success and three on failure. Each failure answers 500 and
            // leaves the row for the next tick, and the row is then expected to be gone.
            LogServer.await(result.equals("sent") ? 1 : 3, "ARD", "queued", "ARDT", result);
            for (int i = 0; i < 50 && storedRows() > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, storedRows());
        }
        LogServer.status = 200;
    }

    @Test
    public void theLogTableIsClearedAt1000Rows() throws Exception {
        start();
        LogServer.status = 500; // failed sends keep the timer from deleting rows meanwhile
        for (int i = 0; i < 999; i++) {
            SolnoLorAPI.dbHelper.insertSql("row");
        }
        SolnoLorAPI.dbHelper.delete1000Sql();
        // 999 rows stay; the thousandth makes delete1000Sql clear the whole table.
        assertEquals(999, storedRows());
        SolnoLorAPI.dbHelper.insertSql("row");
        SolnoLorAPI.dbHelper.delete1000Sql();
        assertEquals(0, storedRows());
        LogServer.status = 200;
    }

    @Test
    public void preferencesKeepStringsLongsAndBooleans() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.putString(app, "s", "v");
        SharedPreferencesUtil.putLong(app, "l", 7L);
        SharedPreferencesUtil.putBoolean(app, "b", true);
        assertEquals("v", SharedPreferencesUtil.getString(app, "s", ""));
        assertEquals(7L, SharedPreferencesUtil.getLong(app, "l", 0));
        assertTrue(SharedPreferencesUtil.getBoolean(app, "b", false));
        SharedPreferencesUtil.removeKey(app, "s");
        // After removeKey, the default is returned.
        assertEquals("d", SharedPreferencesUtil.getString(app, "s", "d"));
    }
}
