/*
 * Runs a long-lived service that shows and hides a custom lock window in response to screen, call
 * and user-present broadcasts, handing the lock display itself to LockController. onCreate must
 * run first: it fetches the system managers, builds the LockWindow and registers ScreenReceiver,
 * and onStartCommand and the receiver read all of them. Start intents decide whether to lock now,
 * and the service promotes itself to the foreground with a notification when the preferences allow
 * it. Background threads poll the top package and share the volatile locked flag with the main
 * thread, posting window changes back through the handler; onDismissed clears that flag.
 */
package com.smart.mobile.lin.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.controller.LockController;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.overlay.LockWindow;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class KeyguardManagerService extends Service implements LockWindow.DismissListener {
    // 全局单例。
    private static KeyguardManagerService instance = null;
    /**
     * Returns null before onCreate runs and after onDestroy, because those two methods set and
     * clear the static instance.
     */
    public static KeyguardManagerService getInstance() {
        return instance;
    }

    /**
     * Read by the polling threads to find the running tasks or processes on older platforms.
     */
    ActivityManager activityManager;
    private NotificationManager notificationManager;

    private TelephonyManager telephonyManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager powerManager;
    /**
     * Registered in onCreate with LockController's filter and unregistered in onDestroy; it reads
     * this service's fields directly.
     */
    private ScreenReceiver screenReceiver;
    /**
     * Created with the service on the main thread, so runnables posted to it change lockView on
     * that thread.
     */
    Handler handler = new Handler();

    AlarmManager alarmManager = null;

    /**
     * True below API 18, and in that case startKeepAlive attempts the foreground notification
     * regardless of the other preferences.
     */
    private boolean legacyApi;
    // 是否为6.0（Marshmallow）及以上。
    private boolean isMarshmallowOrLater;

    /**
     * Package names that keep startWatching from locking while they are on top; duplicates do no
     * harm because matching stops at the first hit.
     */
    ArrayList<String> whitelist = new ArrayList<String>();

    /**
     * Written by the main thread and by the polling threads; volatile, so each loop sees a change
     * made by another thread and stops.
     */
    volatile boolean locked; // 是否已经锁屏。
    LockWindow lockView;

    LockController lockController = new LockController();

    // 是否已启动为前台服务。
    private boolean isForeground = false;

    // 是否被打断。
    private boolean interruptedByCall;

    // API 18之前为10秒，之后为5秒。
    private static final int pollInterval = Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ? 10000 : 5000;

    /**
     * Each bind returns a new LocalBinder, and every one of them hands back this same service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // 根据启动参数决定是否锁屏。
        if (intent != null) {
            // With neither start extra, the service locks only for a lock command that arrives
            // while the screen is off, with preview false. With either extra it locks, and preview
            // is true exactly when extra_start_preview is present. Example: the boot receiver
            // sends only extra_start_lock, so it reaches the else branch with preview false.
            if (!intent.hasExtra("extra_start_lock") && !intent.hasExtra("extra_start_preview")) {
                if (intent.hasExtra("extra_lock_cmd") && !powerManager.isScreenOn()) {
                    lockController.startLock(telephonyManager, false, this, lockView, isMarshmallowOrLater);
                }
            } else {
                lockController.startLock(telephonyManager, intent.hasExtra("extra_start_preview"), this, lockView, isMarshmallowOrLater);
            }
        }

        // 设置前台服务。
        startKeepAlive();

        // An action can only adjust the keep-alive call above: cmd_start calls it again, which
        // does nothing further once isForeground is set, and cmd_stop undoes it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("cmd_start".equals(action))
                    startKeepAlive();
                else if ("cmd_stop".equals(action))
                    stopKeepAlive();
            }
        } else // 服务被系统重启时 intent 为空。
            if (PreferenceUtils.getPreferenceBoolean(this, "key_enable_lockscreen", true)) {
                // When the system restarts the sticky service, the lock is shown directly only if
                // the screen is off and no call is ringing or active.
                if (intent == null) {
                    if (!powerManager.isScreenOn()) {
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                            lockController.showLock(this, lockView, isMarshmallowOrLater);
                    }
                }
            }

        // START_STICKY has the system recreate the service after it is killed and deliver a null
        // intent, which the branch above handles.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = KeyguardManagerService.this;

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        lockView = new LockWindow(this);

        screenReceiver = new ScreenReceiver();

        // The filter comes from LockController, so it decides which actions arrive; any action not
        // matched explicitly falls into ScreenReceiver's last branch.
        registerReceiver(screenReceiver, lockController.getIntentFilter());

        legacyApi = Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

        isMarshmallowOrLater = Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M;

        // The notification manager is fetched only when a foreground notification may be needed;
        // otherwise it stays null and both keep-alive methods skip the notification work.
        if (legacyApi || DisplayUtils.isSettingsOut(this))
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // keyguardLock stays null below Lollipop, and every use of it checks for that.
        if (DisplayUtils.isLollipopOrLater()) {
            keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                    .newKeyguardLock("keypad_lock");
        }

        Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
    }

    @Override
    public void onDestroy() {
        // instance is cleared before the cleanup, so getInstance returns null even if a step below
        // throws; all the steps share one try, so a failure skips the steps after it.
        super.onDestroy();
        instance = null;
        try {
            // 重置标志。
            isForeground = false;
            // 停止服务置为普通服务。
            stopKeepAlive();

            unregisterReceiver(screenReceiver);

            // Hands control of the system keyguard back after the disable done on user-present.
            if (keyguardLock != null){
                keyguardLock.reenableKeyguard();
            }

            PreferenceUtils.getPreferenceBoolean(this, "key_enable_lockscreen", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 打开前台服务。
    private void startKeepAlive() {
        try {
            if (PreferenceUtils.getPreferenceBoolean(this, "key_enable_lockscreen", true)) {
                // isForeground makes repeated calls do nothing; it is set even when
                // notificationManager is null and nothing was posted, so later calls do not try
                // again.
                if (!isForeground)
                    //判断是否添加前台服务。
                    if (legacyApi || (DisplayUtils.isSettingsOut(this) && PreferenceUtils.getPreferenceBoolean(this, "key_run", true))) {
                        Notification notify;
                        if (notificationManager != null) {
                            // On API 18 and later the notification opens MainActivity when tapped
                            // and has minimum priority; older platforms get a bare notification.
                            if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                String appName = getResources().getString(R.string.app_name);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                                builder.setContentIntent(contentIntent).
                                        setSmallIcon(R.drawable.ic_launcher).
                                        setWhen(System.currentTimeMillis()).
                                        setAutoCancel(false).
                                        setContentTitle(appName).
                                        setContentText("Keep alive").
                                        setPriority(Notification.PRIORITY_MIN);

                                notify = builder.build();
                                notify.flags = Notification.FLAG_FOREGROUND_SERVICE; // 标记为前台服务通知。
                            } else {
                                notify = new NotificationCompat.Builder(this).setPriority(Notification.PRIORITY_MIN).build();
                            }

                            // The same resource id serves as the notification id here and in
                            // stopKeepAlive's cancel, so the two must stay equal.
                            startForeground(R.string.test, notify);
                            notificationManager.notify(R.string.test, notify);
                        }
                        // 设置标志，后续不再重复设置。
                        isForeground = true;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关闭前台服务。
    private void stopKeepAlive() {
        try {
            // 已经启动了再来做这个操作。
            if (isForeground) {
                // Leaves the foreground only if startKeepAlive got there; the flag below is reset
                // even when stopping throws.
                if (notificationManager != null) {
                    // 取消前台服务并移除通知。
                    stopForeground(true);
                    notificationManager.cancel(R.string.test);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 重置标志。
        isForeground = false;
    }

    /**
     * Entries are compared to the top package by exact string equality in startWatching's loop.
     */
    public final void addWhitelistApp(String name) {
        whitelist.add(name);
    }

    public final void clearWhitelist() {
        whitelist.clear();
    }

    /** Call this to start watching for other applications starting. */
    public final void startWatching() {
        // Resetting locked lets the loop run. It ends when a poll finds a top package that is not
        // whitelisted or when another thread sets locked. Each call starts a separate thread.
        locked = false;
        Thread lockThread = new Thread() {
            public void run() {
                try {
                    // The first poll comes one second after the call, and later polls come about
                    // every 200 ms.
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean foreGround;
                while (!locked) {
                    try {
                        sleep(200);// 休眠是为了降低CPU运行负载。
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (whitelist != null) {
                        // 取当前前台应用的包名。
                        String topName;
                        // API 22 and later ask PreferenceUtils for the top package. API 21 takes
                        // the first running process that lists exactly one package, or an empty
                        // string if there is none. Older platforms read the top task.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            topName = PreferenceUtils.getForegroundApp();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            topName = "";
                            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                                if (info.pkgList.length == 1) {
                                    topName = info.pkgList[0];
                                    break;
                                }
                            }
                        } else {
                            topName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                        }
                        // Example: with only a.b in the whitelist and a.b on top, foreGround
                        // becomes false and polling continues; any other top package, the empty
                        // string included, locks.
                        foreGround = true;

                        for (String p : whitelist) {
                            if (p.equals(topName)) {
                                foreGround = false;
                                break;
                            }
                        }

                        if (foreGround && !locked)
                            locked = true;
                    } else
                        locked = true;

                    // The window is shown through the handler so the view changes on the main
                    // thread; the while check then ends the loop.
                    if (locked) {
                        handler.post(new Runnable() {
                            public void run() {
                                lockView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        };

        lockThread.start();
    }

    // Newer platforms may list no task at all; that counts as "".
    String topPackage() {
        // Called from ScreenReceiver's polling thread; only the first running task is read.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        return tasks.isEmpty() ? "" : tasks.get(0).topActivity.getPackageName();
    }

    public final LockWindow getLockView() {
        return lockView;
    }

    /** A dismissed lock leaves the service unlocked, so watching may run again. */
    @Override
    public final void onDismissed() {
        locked = false;
    }

    public final void updateLockView(int visibility) {
        if (lockView != null) {
            lockView.setVisibility(visibility);
        }

    }

    /**
     * Lets clients bound in the same process reach the service object directly through getService.
     */
    public final class LocalBinder extends Binder {
        private KeyguardManagerService service;

        public LocalBinder() {
            this.service = KeyguardManagerService.this;
        }

        public final KeyguardManagerService getService() {
            return this.service;
        }
    }

    // 屏幕接收监听类。
    final class ScreenReceiver extends BroadcastReceiver {
        // 全局对象。
        KeyguardManagerService service;

        private ScreenReceiver() {
            this.service = KeyguardManagerService.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Each branch below reads and writes the outer service's fields directly for every
            // broadcast the filter admits.
            String action = intent.getAction();
            // 屏幕打开时回调。
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (PreferenceUtils.getPreferenceBoolean(context,
                        "key_enable_lockscreen", true)) {

                }
                // 电话状态改变时回调。
            } else if ("android.intent.action.PHONE_STATE".equals(action)) {
                // A non-idle call state hides a visible lock and records the interruption. A
                // return to idle shows the lock again only if such an interruption was recorded,
                // so an idle event without an earlier hide does nothing.
                if (service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (service.interruptedByCall) {
                        service.interruptedByCall = false;
                        lockController.showLock(service, service.lockView, service.isMarshmallowOrLater);
                    }
                } else if (service.lockView.isShown()) {
                    service.lockView.hide();
                    service.interruptedByCall = true;
                }
                // 屏幕关闭时回调。
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Setting locked before startLock ends both polling loops at their next check.
                service.locked = true;
                service.lockController.startLock(service.telephonyManager, false, context, service.lockView, service.isMarshmallowOrLater);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Re-enabling and then disabling switches the system keyguard off again after each
                // unlock; this runs only on Lollipop and later, where keyguardLock exists.
                if (service.keyguardLock != null) {
                    service.keyguardLock.reenableKeyguard();
                    service.keyguardLock.disableKeyguard();
                }
            } else {
                // Any other admitted action hides a visible lock, clears locked and starts a
                // watcher thread; if the lock is not showing, nothing happens.
                if (service.lockView != null) {
                    if (service.lockView.isShown()) {
                        service.lockView.hide();
                        service.locked = false;

                        Thread thread = new Thread() {
                            public void run() {
                                try {
                                    // The top package is recorded as the baseline 500 ms after the
                                    // hide, and each later poll compares against it.
                                    sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String packName = service.topPackage();

                                boolean changed;

                                // Checks every half second and, as soon as the top package differs
                                // from the one recorded when the lock was hidden, shows the lock again.
                                while (!locked) {
                                    try {
                                        sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    changed = !packName.equals(service.topPackage());

                                    if (changed) {
                                        locked = true;
                                        // The listener set here makes a later dismissal clear
                                        // locked through onDismissed.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                service.lockView.setDismissListener(service);
                                                lockController.showLock(service, service.lockView, service.isMarshmallowOrLater);
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        thread.start();
                    }
                }

            }
        }
    }

}
