/*
 * Entry point of the analytics SDK, kept as one instance created by init. The constructor reads
 * the JSON config into fields, gathers device, user and visit data through SolnoLorPrivate, opens
 * the SQLite log database, starts crash reporting and starts timed syncing through timerLogData.
 * sendLogData turns those fields plus caller properties into an &-joined key=value string and
 * either stores or sends it; the track methods hand their data to SolnoLorPrivate.
 * FPSFrameCallback reads the public static fields IS_START and mAnrTime, and MySqlLiteBd reads
 * dbwconn and dbrconn.
 */
package com.solnolor.analytics.android.sdk;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

@Keep
public class SolnoLorAPI {
    public static final String SDK_VERSION = "1.0.0";
    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static SolnoLorAPI INSTANCE = null;

    private Context mContext;

    private String mWebsite;
    private String mAppUrl;
    public static String mShowlog;
    private String mChannel;
    public static String mUserId;
    public static String mUserName;
    public static String mCustompage;
    public static String mAutoClick;
    public static String mStartTime;
    private String mDeviceId;
    private String mCookieId;
    public static String mMarkNum;
    public static String mPackage;
    private long mReturnCount = 0;
    private long mFirstTimes = 0;
    private long mLastTimes = 0;
    public static long mVisitCookieId = 0;
    private String mNetWork;
    private String mOperators;
    private int sendCount = 0;
    private static Map<String, Object> mDeviceInfo;
    private static final Object mLock = new Object();
    /**
     * FPSFrameCallback reports stalls only while this is false.
     */
    public static boolean IS_START = true;
    static String TAG = "yeefxlog";
    /**
     * Stall threshold in seconds, read from the "anrtime" config key.
     */
    public static double mAnrTime = 0;

    public static MySqlLiteBd dbHelper;
    public static SQLiteDatabase dbwconn;
    public static SQLiteDatabase dbrconn;
    public static long simnetStartTime;

    @Keep
    public static SolnoLorAPI init(Application application, JSONObject cfgproperties) {
        // Locked so concurrent calls build one instance; a later call returns that instance and
        // its config is ignored.
        synchronized (mLock) {
            if (null == INSTANCE) {
                INSTANCE = new SolnoLorAPI(application, cfgproperties);
            }
            return INSTANCE;
        }
    }

    @Keep
    public static SolnoLorAPI getInstance() {
        return INSTANCE;
    }


    private SolnoLorAPI(Application application, JSONObject cfgproperties) {
        // One try covers every key, so an exception stops reading the rest; a missing key leaves
        // website, appurl or channel null.
        try {
            if (cfgproperties.has("website")) {
                mWebsite = cfgproperties.getString("website");
            } else {
                mShowlog = "";
                SolnoLorPrivate.showLogMsg("website未定义");
            }

            if (cfgproperties.has("appurl")) {
                mAppUrl = cfgproperties.getString("appurl");
            } else {
                mShowlog = "";
                SolnoLorPrivate.showLogMsg("appurl未定义");
            }

            if (cfgproperties.has("channel")) {
                mChannel = cfgproperties.getString("channel");
            } else {
                mShowlog = "";
                SolnoLorPrivate.showLogMsg("channel未定义");
            }

            if (cfgproperties.has("logflag")) {
                mShowlog = cfgproperties.getString("logflag");
            } else {
                // Logging defaults to on when logflag is absent.
                mShowlog = "true";
                SolnoLorPrivate.showLogMsg("logflag未定义");
            }

            if (cfgproperties.has("custompage")) {
                mCustompage = cfgproperties.getString("custompage");
            } else {
                mCustompage = "";
            }

            if (cfgproperties.has("autoclick")) {
                mAutoClick = cfgproperties.getString("autoclick");
            } else {
                mAutoClick = "false";
            }

            if (cfgproperties.has("anrtime")) {
                // Read as a string and parsed: "1.5" gives 1.5, so FPSFrameCallback reports stalls
                // over 90 skipped frames.
                mAnrTime = Double.parseDouble(cfgproperties.getString("anrtime"));
            } else {
                mAnrTime = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mContext = application.getApplicationContext();
        mPackage = mContext.getPackageName();
        mPackage = mPackage.equals("") ? "default.package" : mPackage;
        mStartTime = "30";
        // Set once per init and sent as AMID in every log, so logs from one process share it.
        mMarkNum = String.valueOf(System.currentTimeMillis());
        mDeviceId = SolnoLorPrivate.getAndroidID(mContext);
        mCookieId = SolnoLorPrivate.getAndroidCookie(mContext);

        // 取设备信息
        mDeviceInfo = SolnoLorPrivate.getDeviceInfo(mContext);
        // Return count and first and last visit times are read once here and reused in every log.
        mReturnCount = SolnoLorPrivate.getAndroidReturnCount(mContext);
        mFirstTimes = SolnoLorPrivate.getAndroidFirstTimes(mContext);
        mLastTimes = SolnoLorPrivate.getAndroidLastTimes(mContext);
        mVisitCookieId = SolnoLorPrivate.getAndroidVisitCookie(mContext);
        mNetWork = SolnoLorPrivate.getAndroidNetWork(mContext);
        mOperators = SolnoLorPrivate.getAndroidOperators(mContext);

        mUserId = SolnoLorPrivate.getAndroidUserId(mContext);
        mUserName = SolnoLorPrivate.getAndroidUserName(mContext);

        SolnoLorPrivate.setCurrContext(mContext);

        // 注册Activity生命周期回调
        SolnoLorPrivate.registerActivityLifecycleCallbacks(application);

        simnetStartTime = System.currentTimeMillis();

        // 初始化数据库
        dbHelper = new MySqlLiteBd(mContext);
        // Both connections must exist before delete1000Sql and any other MySqlLiteBd call, since
        // those read these static fields.
        dbwconn = dbHelper.getWritableDatabase();
        dbrconn = dbHelper.getReadableDatabase();

        dbHelper.delete1000Sql();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(application);
        crashHandler.sendPreviousReportsToServer();

        // 定时同步数据
        SolnoLorPrivate.timerLogData(mAppUrl);
    }

    public void sendLogData(String logType, String logSubType, boolean isDelayed, JSONObject properties) {
        try {
            // Checked on every call; when set, nothing is built or sent.
            boolean isStopTrack = SharedPreferencesUtil.getBoolean(this.mContext, "localStopTrack", false);
            if (isStopTrack) {
                SolnoLorPrivate.showLogMsg(" -- logcount yeefx stop track");
            } else {
                sendCount = (sendCount >= 10) ? 1 : sendCount;

                ArrayList<String> logKeyArray = new ArrayList<String>();
                logKeyArray.add("AWS=" + this.mWebsite.toString());
                // Free-text values are URL-encoded as UTF-8; AWS, AUC and the other plain values
                // are added as they are.
                logKeyArray.add("ACH=" + URLEncoder.encode(this.mChannel, "UTF-8"));

                logKeyArray.add("ARD=" + logType);
                logKeyArray.add("ARDT=" + logSubType);
                logKeyArray.add("AUC=" + this.mCookieId);
                logKeyArray.add("AVUC=" + this.mVisitCookieId);

                logKeyArray.add("APHOID=" + this.mDeviceId);
                logKeyArray.add("AIMEI=");

                logKeyArray.add("AUID=" + URLEncoder.encode(this.mUserId, "utf-8"));
                logKeyArray.add("AUN=" + URLEncoder.encode(this.mUserName, "utf-8"));

                logKeyArray.add("ALG=" + Locale.getDefault().toString());
                logKeyArray.add("ACL=0");

                logKeyArray.add("AFST=" + this.mFirstTimes);
                logKeyArray.add("ALST=" + this.mLastTimes);
                logKeyArray.add("ARC=" + this.mReturnCount);

                logKeyArray.add("ACS=" + Charset.defaultCharset().toString());
                logKeyArray.add("ABR=");
                logKeyArray.add("AWXBR=");
                logKeyArray.add("ANET=" + URLEncoder.encode(this.mNetWork, "utf-8"));
                // On WIFI the operator is sent empty.
                if (this.mNetWork.equals("WIFI")) {
                    logKeyArray.add("AOP=");
                } else {
                    logKeyArray.add("AOP=" + URLEncoder.encode(this.mOperators, "utf-8"));
                }

                // Raw offset in whole hours, truncated, with the sign flipped and daylight saving
                // ignored: UTC+8 gives 28,800,000 ms, 8 and ATZ=-8, while UTC+5:30 gives 5 and
                // ATZ=-5.
                int timeZone = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
                logKeyArray.add("ATZ=" + (0 - timeZone));

                logKeyArray.add("ALOGT=");

                // Starts from the device info on each call, then adds the caller's properties
                // through mergeJSONObject.
                JSONObject sendProperties = new JSONObject(this.mDeviceInfo);
                if (properties != null) {
                    SolnoLorPrivate.mergeJSONObject(properties, sendProperties);
                }

                Iterator<String> keys = sendProperties.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Every value is sent as its string form, URL-encoded; keys are used as they
                    // are.
                    String value = sendProperties.getString(key);
                    logKeyArray.add(key + "=" + URLEncoder.encode(value, "UTF-8"));
                }

                logKeyArray.add("AMID=" + this.mMarkNum);
                // Time this log was built, in milliseconds.
                logKeyArray.add("ASENDID=" + System.currentTimeMillis());

                // Delayed logs go to saveLogData; the others are sent at once through sendLogData
                // with an empty second argument.
                if (isDelayed) {
                    SolnoLorPrivate.saveLogData(mAppUrl, String.join("&", logKeyArray));
                } else {
                    SolnoLorPrivate.sendLogData(mAppUrl, "", String.join("&", logKeyArray));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null field, drops this log after printing the trace.
            e.printStackTrace();
        }
    }

    public void trackPageTitle(String pageUrl, String pageTitle) {
        SolnoLorPrivate.trackAppViewPage(pageUrl, pageTitle, "track", null);
    }

    public void trackEvent(String category, String action, String name) {
        SolnoLorPrivate.trackAppViewEvent(category, action, name, null);
    }

    public void trackEvent(String category, String action, String name, JSONObject jsonObject) {
        SolnoLorPrivate.trackAppViewEvent(category, action, name, jsonObject);
    }

    public void trackEvent(String category, String action, String name, String step, JSONObject jsonObject) {
        SolnoLorPrivate.trackAppViewEvent(category, action, name, step, jsonObject);
    }

    /**
     * Packs the article fields under short keys and records them as a page view with the given url
     * and title.
     */
    public void trackContent(String url, String title, String nodeid, String cid, String editor, String pubdatetime) {
        try {
            JSONObject articleJson = new JSONObject();
            articleJson.put("att", title);
            articleJson.put("andid", nodeid);
            articleJson.put("actid", cid);
            articleJson.put("aedt", editor);
            articleJson.put("apt", pubdatetime);

            SolnoLorPrivate.trackAppViewPage(url, title, "track", articleJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackUserSet(JSONObject properties) {
        // User properties are sent as an event with "userset" as category, action and name, and an
        // empty step.
        SolnoLorPrivate.trackAppViewEvent("userset", "userset", "userset", "", properties);
    }

    // 获取用户的 cookie ID
    public String getUserCookie() {
        return mCookieId;
    }

    public String getTestValue() {
        return "getTestValue-123456";
    }

    // 停止/恢复统计
    public void setUserStopTrack() { SolnoLorPrivate.setAndroidStopTrack(mContext); }
    public void setUserStartTrack() { SolnoLorPrivate.setAndroidStartTrack(mContext); }

    public void trackCrashLog(String type) {
        SolnoLorPrivate.trackAppViewCrashLog(type);
    }

    /**
     * FPSFrameCallback calls this with "FPSFrame|" followed by the stall seconds.
     */
    public void trackFPSLog(String type) {
        SolnoLorPrivate.trackAppViewFPSLog(type);
    }

    /**
     * Parameters are joined in as given, without URL encoding, with the website and cookie id
     * taken from this instance.
     */
    public String getAbTestUrl(String apiurl, String server, String uid, String abtestid, String splitcount, String classes) {
        return apiurl + "?apitype=abtest&acttype=getabtestid&website=" + this.mWebsite + "&server=" + server + "&uipcode=" + this.mCookieId + "&userid=" + uid + "&abtestid=" + abtestid + "&cachetime=" + splitcount + "&filteritem=" + classes;
    }

    public void trackAbTestLog(JSONObject res) {
        SolnoLorPrivate.trackAppViewAbTestLog(res);
    }
}
