/*
 * Sits in front of the JVM's default uncaught-exception handler. init installs the single instance
 * and keeps the handler it replaces. uncaughtException writes the stack trace to preferences and
 * hands the exception on. sendPreviousReportsToServer, run on a later start, sends that text
 * through SolnoLorAPI.trackCrashLog and then removes it. init must run first, because the other
 * two read mContext.
 */
package com.solnolor.analytics.android.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the report of an uncaught exception in the SDK's preferences, and sends it as a crash log
 * at the next start.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_KEY = "localCrashReport";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        mContext = application.getApplicationContext();
        // Kept so that the crash still reaches the platform's handler after the report is written.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // commit is synchronous, so the report is on disk before the process ends.
        SharedPreferencesUtil.putString(mContext, CRASH_KEY, Log.getStackTraceString(ex));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Called while SolnoLorAPI is still being built, so the send is posted to run after init.
     */
    public void sendPreviousReportsToServer() {
        // An empty string means no report is waiting.
        final String report = SharedPreferencesUtil.getString(mContext, CRASH_KEY, "");
        if (!report.equals("")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SolnoLorAPI.getInstance().trackCrashLog(report);
                    // Removed only after the send has been started, so a report survives if the
                    // process ends before the post runs.
                    SharedPreferencesUtil.removeKey(mContext, CRASH_KEY);
                }
            });
        }
    }
}
