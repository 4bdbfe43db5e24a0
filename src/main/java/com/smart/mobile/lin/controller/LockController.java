package com.smart.mobile.lin.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.smart.mobile.lin.activity.LockActivity;
import com.smart.mobile.lin.overlay.LockWindow;
import com.smart.mobile.lin.util.PreferenceUtils;

/**
 * Decides when the lock window shows, and what the service's receiver listens to.
 */
public class LockController {

    /** Screen on and off, user present, phone state, and the clock's alarm alert. */
    public final IntentFilter getIntentFilter() {
        // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, so these actions
        // must come through this filter and not a manifest entry.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("com.android.deskclock.ALARM_ALERT");
        return filter;
    }

    /**
     * A preview always shows; otherwise the lock shows only while the lock screen is on and no
     * call rings or is active.
     */
    public final void startLock(TelephonyManager telephonyManager, boolean preview, Context context,
            LockWindow lockWindow, boolean marshmallowOrLater) {
        // Short-circuit: a preview reads neither the preference nor the call state, so
        // telephonyManager is not touched when preview is true.
        if (preview || (PreferenceUtils.getPreferenceBoolean(context, "key_enable_lockscreen", true)
                && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
            showLock(context, lockWindow, marshmallowOrLater);
        }
    }

    public final void showLock(Context context, LockWindow lockWindow, boolean marshmallowOrLater) {
        lockWindow.show(context);
        // The window is added before the activity starts. NEW_TASK is required because the
        // caller's context need not be an activity.
        Intent intent = new Intent(context, LockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
