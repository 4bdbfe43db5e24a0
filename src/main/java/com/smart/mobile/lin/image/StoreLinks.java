/*
 * Opens this app's Play Store page, a store search, or a share chooser. init must run first, since
 * rateApp and shareApp both use storeUri, which is null until init sets it from the package name.
 */
package com.smart.mobile.lin.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.smart.mobile.lin.photo.love.locker.R;

/**
 * Links to the app store and the share sheet. Both are the host's: each call only starts their
 * intent for this app.
 */
public final class StoreLinks {
    private static String storeUri;

    public static void init(Activity activity) {
        storeUri = "market://details?id=" + activity.getPackageName();
    }

    public static void rateApp(Activity activity) {
        openStore(activity, storeUri);
    }

    public static void shareApp(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, storeUri);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_to)));
    }

    public static void showRecommended(Activity activity) {
        // Uri.encode escapes the app name, such as its spaces, so it forms a valid query.
        openStore(activity, "market://search?q=" + Uri.encode(activity.getString(R.string.app_name)));
    }

    public static void openDeveloperApps(Activity activity) {
        openStore(activity, "market://search?q=com.smart.mobile.lin");
    }

    private static void openStore(Activity activity, String uri) {
        try {
            // Failures such as no app handling the market: scheme are caught and printed, so the
            // caller keeps running and nothing opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
