/*
 * Reads and writes key-value settings in one private SharedPreferences file, fetched on the first
 * call and cached in a static field for all later calls. Writes use commit, which blocks the
 * calling thread until the change is on disk. Each method catches and prints any exception; the
 * getters then return "", 0L or false instead of the caller's default.
 */
package com.solnolor.analytics.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * Once set, later Context arguments are not used to look the file up again.
     */
    private static SharedPreferences sp;
    private static String SPXMLNAME = "yfx_config_data";

    public SharedPreferencesUtil() {
    }

    public static void removeKey(Context ctx, String key) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            // The boolean from commit is ignored, so a failed write goes unnoticed by the caller.
            sp.edit().remove(key).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context ctx, String key, String v) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            sp.edit().putString(key, v).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(Context ctx, String key, String v) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            // Returns v when the key is absent.
            return sp.getString(key, v);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void putLong(Context ctx, String key, long v) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            sp.edit().putLong(key, v).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getLong(Context ctx, String key, long v) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            return sp.getLong(key, v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failure value, which can differ from the default v passed in.
        return 0L;
    }

    public static void putBoolean(Context ctx, String key, boolean v) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            sp.edit().putBoolean(key, v).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(Context ctx, String key, boolean b) {
        try {
            if (sp == null) {
                sp = ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            return sp.getBoolean(key, b);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same as getLong: false on failure, even when b is true.
        return false;
    }
}
