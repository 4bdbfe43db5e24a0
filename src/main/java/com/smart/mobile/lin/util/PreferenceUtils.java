package com.smart.mobile.lin.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

/**
 * The app's preference helper: every value lives in the default SharedPreferences, the store
 * the preference screens write.
 */
public final class PreferenceUtils {

    /**
     * Every getter and setter goes through this store, so values written by the preference screens
     * are read here directly.
     */
    public static SharedPreferences getSharePreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean def) {
        return getSharePreference(context).getBoolean(key, def);
    }

    public static int getPreferenceInt(Context context, String key, int def) {
        return getSharePreference(context).getInt(key, def);
    }

    public static String getPreferenceString(Context context, String key, String def) {
        return getSharePreference(context).getString(key, def);
    }

    public static void setPreference(Context context, String key, boolean value) {
        // commit writes synchronously, so a read right after this call sees the new value.
        getSharePreference(context).edit().putBoolean(key, value).commit();
    }

    public static void setPreference(Context context, String key, int value) {
        getSharePreference(context).edit().putInt(key, value).commit();
    }

    public static void setPreference(Context context, String key, String value) {
        getSharePreference(context).edit().putString(key, value).commit();
    }

    /**
     * File path of a picked image: the path of a file: Uri, or the MediaStore DATA column of a
     * content: Uri. Null when neither is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        // A file: Uri needs no query. Any other scheme is looked up in the MediaStore DATA column.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            // An empty cursor, a missing column or a failed query all end in null.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after the early return, so the cursor is closed on every path.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static int dip2px(Context context, float dip) {
        // Rounds to the nearest pixel: 16 dip at density 2.75 gives 44.5 and becomes 44; 15 dip at
        // density 1.5 gives 23.0 and becomes 23.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Package of the app in front: the first foreground process of the running application, or
     * null when none is known.
     */
    public static String getForegroundApp() {
        try {
            // Reflection supplies the application context, so no Context parameter is needed.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The first foreground entry in list order wins. A null process list throws inside the
            // try and ends as null.
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
