package com.smart.mobile.lin.wrap;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;

import com.smart.mobile.lin.photo.love.locker.R;

/**
 * Values the settings screen and the lock window take from one place.
 */
public class Wrap {

    /** Above 0 once the app's own package can be read, as on every normal start. */
    public int getActivation(Context context) {
        try {
            // A missing package throws rather than returning null, so the result is 1 whenever the
            // lookup succeeds and 0 only on an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0) != null ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Title of the keep-alive toggle. */
    public String getUpT(Context context) {
        return context.getString(R.string.keep_alive_title);
    }

    /** Summary of the keep-alive toggle. */
    public String getDowT(Context context) {
        return context.getString(R.string.keep_alive_summary);
    }

    /** Pixel format of the lock window. */
    public int getParams(Context context) {
        // Translucent, so the lock window can show an alpha channel over what lies behind it.
        return PixelFormat.TRANSLUCENT;
    }

    /** Window animation style of the lock window. */
    public int getWinP(Context context) {
        // Used when key_unlock_anim is 0, when this window animation replaces a view animation.
        return android.R.style.Animation_Toast;
    }

    public static String getMobile() {
        return Build.MODEL;
    }
}
