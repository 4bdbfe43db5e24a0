/*
 * Static helpers for the settings screens, the lock window and the keypad. Most of them read one
 * value from the default preferences through PreferenceUtils and fall back to a fixed default when
 * the key was never written. The others build file paths, crop-intent extras, window flags,
 * typefaces and bitmaps. The bitmap helpers chain together: toCircleBitmap and
 * resizeBitmapIfNeeded both go through scaleBitmap. calculateInSampleSize reads the source size
 * from options.outWidth and outHeight, so those must be filled in before it is called. Apart from
 * its constant fields the class holds no state.
 */
package com.smart.mobile.lin.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.WindowManager;

import com.smart.mobile.lin.util.PreferenceUtils;
import com.smart.mobile.lin.wrap.Wrap;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * Shared helpers of the settings screens, the lock window and the keypad.
 */
public final class DisplayUtils {
    /**
     * One shared instance for callers; its only method has an empty body.
     */
    public static final NoOpHelper helper = new NoOpHelper();

    /** Unlock animations by key_unlock_anim: 0 leaves it to the window animation. */
    public static final String[] animationNames = { "Default", "Fade out", "Zoom out", "Spin",
            "Collapse", "Rotate out", "Slide up" };

    public static final String timeFormat = "kk:mm";

    /** The full settings switch; it is always on. */
    public static boolean isSettingsOut(Context context) {
        // The context is ignored, so every caller that gates on this always takes the
        // full-settings branch.
        return true;
    }

    public static void openActivity(Activity activity, Class<?> cls, boolean finishCaller) {
        // The new activity is started before the caller finishes; with finishCaller false the
        // caller stays on the back stack beneath it.
        activity.startActivity(new Intent(activity, cls));
        if (finishCaller)
            activity.finish();
    }

    public static String getGalleryFileName() {
        return "gallery.jpg";
    }

    public static String getExternalFilePath(Context context, String name) {
        // Joins the name onto the app-specific external files directory, e.g. gallery.jpg becomes
        // that directory plus /gallery.jpg.
        return new File(context.getExternalFilesDir(null), name).getAbsolutePath();
    }

    public static String getKeypadPhotoFileName(String digit) {
        // The digit is pasted in as given, so "3" gives keypad_3.jpg.
        return "keypad_" + digit + ".jpg";
    }

    /** Extras of the system crop action: a w:h crop written as a w x h JPEG to out. */
    public static void putCropExtras(Intent intent, Uri out, int w, int h) {
        // With return-data false the cropped image goes to the EXTRA_OUTPUT Uri, not the result
        // intent. For example, w 480 and h 800 ask for a 480:800 aspect and a 480x800 output.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", w);
        intent.putExtra("aspectY", h);
        intent.putExtra("outputX", w);
        intent.putExtra("outputY", h);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Index into R.array.security_mode: 0 none, 1 a PIN is stored. */
    public static int hasPin(Context context) {
        // A missing key and an empty string both give 0. Any non-empty string gives 1, and its
        // content is not checked here.
        return "".equals(PreferenceUtils.getPreferenceString(context, "key_pin", "")) ? 0 : 1;
    }

    public static boolean isPinSet(Context context) {
        return hasPin(context) == 1;
    }

    public static boolean isPhotoNumberShown(Context context) {
        // When the key was never written, the photo number defaults to shown, while the photo
        // keypad below defaults to off.
        return PreferenceUtils.getPreferenceBoolean(context, "key_show_photo_number", true);
    }

    public static boolean isPhotoKeypadEnabled(Context context) {
        return PreferenceUtils.getPreferenceBoolean(context, "key_photo_keypad", false);
    }

    public static int getTextColor(Context context) {
        // Falls back to opaque white when no colour was chosen.
        return PreferenceUtils.getPreferenceInt(context, "key_text_color", Color.WHITE);
    }

    public static Typeface getLightTypeface(Context context) {
        // Resolves the system font family by name; the context parameter is unused here and in the
        // two typeface helpers after it.
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getRobotoLightTypeface(Context context) {
        return getLightTypeface(context);
    }

    public static Typeface getHelveticaTypeface(Context context) {
        return Typeface.SANS_SERIF;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Gives false both when there is no active network and when the active one is not
        // connected.
        return info != null && info.isConnected();
    }

    /** The app's signing signature, or "" when it can't be read. */
    public static String getSignatureKey(Context context) {
        try {
            // Any failure, such as a missing package or an empty signatures array, is caught and
            // becomes "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Flags of the lock window; status bar setting 1 hides the status bar. */
    public static int getLockWindowFlags(Context context, Wrap wrap) {
        // LAYOUT_IN_SCREEN lays the window out over the whole screen, and SHOW_WHEN_LOCKED lets it
        // appear above the keyguard.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // Only the value 1 adds FULLSCREEN; 0, the default, and every other value keep the status
        // bar.
        if (PreferenceUtils.getPreferenceInt(context, "key_status_bar_settings", 0) == 1)
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return flags;
    }

    @SuppressWarnings("deprecation")
    public static int getStatusBarWindowType(Context context) {
        return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    public static boolean isLollipopOrLater() {
        // True from API level 21 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String formatDateTime(Calendar calendar, Context context) {
        // Gives a locale-formatted weekday plus month and day, with the year left out.
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    /** The bitmap scaled to diameter x diameter and cut to a circle. */
    public static Bitmap toCircleBitmap(Bitmap bitmap, int diameter) {
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap out = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first as a mask. SRC_IN then keeps bitmap pixels only where
        // the circle is, so the two draw calls must stay in this order. For example, diameter 100
        // gives centre (50,50) and radius 50.
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is stretched to a square first, so a non-square bitmap is distorted, not
        // cropped.
        canvas.drawBitmap(scaleBitmap(bitmap, diameter, diameter), 0, 0, paint);
        return out;
    }

    public static Bitmap resizeBitmapIfNeeded(Bitmap bitmap, int w, int h) {
        // On an exact size match the same instance is returned, not a copy.
        if (bitmap.getWidth() == w && bitmap.getHeight() == h)
            return bitmap;
        return scaleBitmap(bitmap, w, h);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        // Filtering is on, so the scaled result is smoothed.
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** The largest power of two that keeps both sides at least w x h. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int w, int h) {
        int inSampleSize = 1;
        // Doubles only while both halved sides still reach the target. For example, a 4000x3000
        // source with a 1000x750 target gives 2, then 4; at 8 the width is 500, which is below
        // 1000, so the result is 4.
        while (options.outWidth / (inSampleSize * 2) >= w && options.outHeight / (inSampleSize * 2) >= h)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /** A random permutation of 0..n-1. */
    public static Integer[] shuffledIndices(int n) {
        Integer[] indices = new Integer[n];
        for (int i = 0; i < n; i++)
            indices[i] = i;
        // Arrays.asList is backed by the array, so shuffling the list reorders indices itself. n
        // of 0 gives an empty array.
        Collections.shuffle(Arrays.asList(indices));
        return indices;
    }
}
