/*
 * Static helpers behind SolnoLorAPI, sharing no state but mCurrContext. The get* methods read or
 * advance identity values kept through SharedPreferencesUtil, creating them on first use. The
 * track* methods build one JSONObject of properties and all funnel through track into
 * SolnoLorAPI.sendLogData. sendLogData and timerLogData move lines to appurl over HTTP and remove
 * rows from SolnoLorAPI.dbHelper according to the answer. registerActivityLifecycleCallbacks
 * drives automatic tracking: each resume sets mCurrContext, starts frame monitoring, logs a page
 * and rewraps list listeners, and each pause stops monitoring.
 */
package com.solnolor.analytics.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's internals behind SolnoLorAPI: identity kept in preferences, device facts, the log
 * transport and the automatic tracking of pages, clicks and frame stalls.
 */
public class SolnoLorPrivate {
    /**
     * Used both as the first delay and as the period, in milliseconds. Each tick sends at most one
     * stored row, so ten rows that all succeed need about 30 seconds to drain.
     */
    private static final long TIMER_PERIOD = 3000;
    /**
     * trackAppViewEvent uses it as the preferences context for userset, and
     * trackAdapterViewOnClick takes APAGE from its class. Both therefore need it set, by
     * setCurrContext or by a resume, before they run.
     */
    private static Context mCurrContext;

    public static void showLogMsg(String msg) {
        if ("true".equals(SolnoLorAPI.mShowlog)) {
            Log.i(SolnoLorAPI.TAG, msg);
        }
    }

    public static String getAndroidID(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * An empty stored value counts as absent. The first call stores a random UUID, and every later
     * call returns that same value, also after a restart, as long as the preferences survive.
     */
    public static String getAndroidCookie(Context ctx) {
        String cookie = SharedPreferencesUtil.getString(ctx, "localCookieId", "");
        if (cookie.equals("")) {
            cookie = UUID.randomUUID().toString();
            SharedPreferencesUtil.putString(ctx, "localCookieId", cookie);
        }
        return cookie;
    }

    public static Map<String, Object> getDeviceInfo(Context ctx) {
        Map<String, Object> info = new HashMap<String, Object>();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        info.put("AOSV", Build.VERSION.RELEASE);
        info.put("AMOD", Build.MODEL);
        info.put("AMAN", Build.MANUFACTURER);
        info.put("ASCR", dm.widthPixels + "x" + dm.heightPixels);
        info.put("ASDKV", SolnoLorAPI.SDK_VERSION);
        try {
            info.put("AAPPV", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static long getAndroidReturnCount(Context ctx) {
        // Advances the stored count on every call, so it must run once per start: a stored 4
        // returns and stores 5, and the very first call returns 1.
        long count = SharedPreferencesUtil.getLong(ctx, "localReturnCount", 0) + 1;
        SharedPreferencesUtil.putLong(ctx, "localReturnCount", count);
        return count;
    }

    public static long getAndroidFirstTimes(Context ctx) {
        long first = SharedPreferencesUtil.getLong(ctx, "localFirstTimes", 0);
        if (first == 0) {
            first = System.currentTimeMillis();
            SharedPreferencesUtil.putLong(ctx, "localFirstTimes", first);
        }
        return first;
    }

    /**
     * The previous start's time; getAndroidVisitCookie moves it on to this start.
     */
    public static long getAndroidLastTimes(Context ctx) {
        // Must be read before getAndroidVisitCookie in the same start. With nothing stored it
        // falls back to now, so a first start reports its own time.
        return SharedPreferencesUtil.getLong(ctx, "localLastTimes", System.currentTimeMillis());
    }

    /**
     * A new visit begins when more than SolnoLorAPI.mStartTime minutes have passed since the
     * previous start.
     */
    public static long getAndroidVisitCookie(Context ctx) {
        long now = System.currentTimeMillis();
        long last = SharedPreferencesUtil.getLong(ctx, "localLastTimes", 0);
        long visit = SharedPreferencesUtil.getLong(ctx, "localVisitCookie", 0);
        // Worked example with mStartTime "30": the limit is 30 * 60 * 1000 = 1,800,000 ms. A start
        // 20 minutes after the previous one keeps the visit, and one 40 minutes after begins a new
        // one. Visit 0 covers the first start, and a non-numeric mStartTime throws
        // NumberFormatException.
        if (visit == 0 || now - last > Long.parseLong(SolnoLorAPI.mStartTime) * 60 * 1000) {
            visit = now;
            SharedPreferencesUtil.putLong(ctx, "localVisitCookie", visit);
        }
        // Written on every call, even when the visit is kept, so the gap measured is between
        // consecutive starts, not since the visit began.
        SharedPreferencesUtil.putLong(ctx, "localLastTimes", now);
        return visit;
    }

    public static String getAndroidNetWork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return info.getSubtypeName() == null ? "" : info.getSubtypeName();
    }

    public static String getAndroidOperators(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperatorName();
        return operator == null ? "" : operator;
    }

    public static String getAndroidUserId(Context ctx) {
        return SharedPreferencesUtil.getString(ctx, "localUserId", "");
    }

    public static String getAndroidUserName(Context ctx) {
        return SharedPreferencesUtil.getString(ctx, "localUserName", "");
    }

    public static void setCurrContext(Context ctx) {
        mCurrContext = ctx;
    }

    public static void setAndroidStopTrack(Context ctx) {
        // Only records the flag in preferences, so a stop outlasts a restart until
        // setAndroidStartTrack clears it.
        SharedPreferencesUtil.putBoolean(ctx, "localStopTrack", true);
    }

    public static void setAndroidStartTrack(Context ctx) {
        SharedPreferencesUtil.putBoolean(ctx, "localStopTrack", false);
    }

    public static void mergeJSONObject(JSONObject from, JSONObject to) throws JSONException {
        // Shallow copy of the top-level keys, overwriting any key already in to. That is why, in
        // track, the caller's properties win over the fixed pairs: a property AEN replaces the
        // event name.
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    public static void saveLogData(String appurl, String log) {
        SolnoLorAPI.dbHelper.insertSql(log);
    }

    /**
     * Posts the line on a thread of its own. A stored row (id not "") is deleted when the server
     * answers 200 and counts a failure otherwise.
     */
    public static void sendLogData(final String appurl, final String id, final String log) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when connecting, writing or reading the status throws, so a network
                // failure takes the same failure branch as a non-200 answer.
                int code = 0;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(appurl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // The line is written as it is, so the caller must hand over a body already in
                    // key=value&key=value form with its values encoded.
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(log.getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showLogMsg(code + " " + log);
                // Only exactly 200 counts as delivered; a 201 or 204 also goes to deleteErrorSql.
                if (code == 200) {
                    SolnoLorAPI.dbHelper.deleteSql(id);
                } else {
                    SolnoLorAPI.dbHelper.deleteErrorSql(id);
                }
            }
        }).start();
    }

    public static void timerLogData(final String appurl) {
        // A daemon timer, so it does not keep the process alive. Every call starts another timer
        // thread, so it should be called once.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // One row per tick, sent on the thread from sendLogData, so the tick returns
                    // before the answer arrives.
                    HashMap<String, String> row = SolnoLorAPI.dbHelper.selectSql();
                    if (!row.isEmpty()) {
                        sendLogData(appurl, row.get("id"), row.get("log"));
                    }
                } catch (Exception e) {
                    // Catching here matters: an exception escaping a TimerTask cancels the whole
                    // Timer and would stop all later sends.
                    e.printStackTrace();
                }
            }
        }, TIMER_PERIOD, TIMER_PERIOD);
    }

    /**
     * Builds the log's properties from key/value pairs (a null value is left out) and the
     * caller's properties, then hands them to SolnoLorAPI.sendLogData.
     */
    private static void track(String logType, String logSubType, boolean isDelayed, JSONObject properties, String... pairs) {
        try {
            JSONObject sendProperties = new JSONObject();
            // Reads the pairs as key, value. An odd count throws ArrayIndexOutOfBoundsException,
            // which the catch below turns into a dropped log.
            for (int i = 0; i < pairs.length; i += 2) {
                sendProperties.put(pairs[i], pairs[i + 1]);
            }
            if (properties != null) {
                mergeJSONObject(properties, sendProperties);
            }
            // isDelayed is passed on as given: page, event, click and abtest logs use false, while
            // crash and fps logs use true.
            SolnoLorAPI.getInstance().sendLogData(logType, logSubType, isDelayed, sendProperties);
        } catch (Exception e) {
            // Any failure is printed and the log is dropped; nothing reaches the calling app.
            e.printStackTrace();
        }
    }

    public static void trackAppViewPage(String url, String title, String subType, JSONObject properties) {
        track("page", subType, false, properties, "AURL", url, "ATITLE", title);
    }

    public static void trackAppViewEvent(String category, String action, String name, JSONObject properties) {
        // Passes an empty step rather than null, so AES is sent as an empty value instead of being
        // left out.
        trackAppViewEvent(category, action, name, "", properties);
    }

    /**
     * A "userset" event keeps its "userid" and "username" for this and every later log.
     */
    public static void trackAppViewEvent(String category, String action, String name, String step, JSONObject properties) {
        if ("userset".equals(category) && properties != null) {
            // optString falls back to the current value, so a userset carrying only userid keeps
            // the earlier name. The fields change before track runs, which lets the userset log
            // itself carry the new user.
            SolnoLorAPI.mUserId = properties.optString("userid", SolnoLorAPI.mUserId);
            SolnoLorAPI.mUserName = properties.optString("username", SolnoLorAPI.mUserName);
            SharedPreferencesUtil.putString(mCurrContext, "localUserId", SolnoLorAPI.mUserId);
            SharedPreferencesUtil.putString(mCurrContext, "localUserName", SolnoLorAPI.mUserName);
        }
        track("event", "track", false, properties, "AEC", category, "AEA", action, "AEN", name, "AES", step);
    }

    public static void trackAppViewCrashLog(String type) {
        track("crash", "track", true, null, "ACRASH", type);
    }

    public static void trackAppViewFPSLog(String type) {
        track("fps", "track", true, null, "AFPS", type);
    }

    public static void trackAppViewAbTestLog(JSONObject res) {
        track("abtest", "track", false, res);
    }

    public static void trackAdapterViewOnClick(ExpandableListView parent, View view, MotionEvent event, int groupPosition, int childPosition) {
        // Falls back to the class name when the list has no id, or its id has no entry name, as
        // with a list built in code. AVIEW is then android.widget.ExpandableListView.
        String list = parent.getClass().getName();
        try {
            list = parent.getResources().getResourceEntryName(parent.getId());
        } catch (Exception e) {
            // no id, or one with no name
        }
        // AX and AY come from the raw screen coordinates of the captured touch. With no touch the
        // values are null and track leaves them out.
        track("click", "auto", false, null, "APAGE", mCurrContext.getClass().getName(), "AVIEW", list,
                "AGROUP", String.valueOf(groupPosition), "ACHILD", String.valueOf(childPosition),
                "AX", event == null ? null : String.valueOf(event.getRawX()),
                "AY", event == null ? null : String.valueOf(event.getRawY()));
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        // Registered on the Application, so it covers every activity in the process. Calling it
        // twice would register a second set and log every page twice.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Set first so that the page log, and any click logged after this resume, see this
                // activity.
                setCurrContext(activity);
                SolnoLorAPI.IS_START = false;
                FPSFrameCallback.startMonitoring();
                if (!"true".equals(SolnoLorAPI.mCustompage)) {
                    trackAppViewPage(activity.getClass().getName(), String.valueOf(activity.getTitle()), "auto", null);
                }
                if ("true".equals(SolnoLorAPI.mAutoClick)) {
                    watchClicks(activity.getWindow());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                SolnoLorAPI.IS_START = true;
                FPSFrameCallback.stopMonitoring();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Wraps the window's click listeners now, and again before each touch ends, so that the
     * wrappers carry the touch that leads to the click.
     */
    private static void watchClicks(final Window window) {
        final Window.Callback callback = window.getCallback();
        // The first wrap carries no event, so a click before any touch ends is logged without AX
        // and AY.
        wrapClickListeners(window.getDecorView(), null);
        // Any proxy callback, including the one installed at an earlier resume, stops here, so
        // proxies never stack; the wrap above has still run.
        if (Proxy.isProxyClass(callback.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only ACTION_UP rewraps, and it does so before forwarding, so the
                        // wrappers already hold this touch when the list reacts to it.
                        if (method.getName().equals("dispatchTouchEvent")
                                && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_UP) {
                            // obtain copies the event because the framework recycles the original
                            // once dispatch returns.
                            wrapClickListeners(window.getDecorView(), MotionEvent.obtain((MotionEvent) args[0]));
                        }
                        try {
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    private static void wrapClickListeners(View view, MotionEvent event) {
        // Checked before ViewGroup, since an ExpandableListView is one, and its rows are not
        // searched further. The walk covers the whole decor tree on every touch end.
        if (view instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) view;
            try {
                // appListener strips an earlier SDK wrapper, so each wrap replaces the previous
                // one instead of nesting, and the app's listener runs once per click. A list
                // without an app listener gets a wrapper around null.
                list.setOnGroupClickListener(new WrapperOnGroupClickListener(
                        (ExpandableListView.OnGroupClickListener) appListener(list, "mOnGroupClickListener"), event));
                list.setOnChildClickListener(new WrapperOnChildClickListener(
                        (ExpandableListView.OnChildClickListener) appListener(list, "mOnChildClickListener"), event));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wrapClickListeners(group.getChildAt(i), event);
            }
        }
    }

    /**
     * The listener that the app set on the list, seen through a wrapper that the SDK set before.
     */
    private static Object appListener(ExpandableListView list, String name) throws Exception {
        Field field = ExpandableListView.class.getDeclaredField(name);
        field.setAccessible(true);
        Object listener = field.get(list);
        // One level of unwrapping is enough, because every wrapper is built around an already
        // unwrapped listener.
        if (listener instanceof WrapperOnGroupClickListener || listener instanceof WrapperOnChildClickListener) {
            Field source = listener.getClass().getDeclaredField("source");
            source.setAccessible(true);
            listener = source.get(listener);
        }
        return listener;
    }
}
