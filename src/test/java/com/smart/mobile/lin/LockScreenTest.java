/*
 * Robolectric tests that drive KeyguardManagerService end to end. Each test seeds the default
 * preferences and starts the service, optionally with one boolean start extra. It then sends
 * broadcasts or changes the call state, tasks or processes, and checks the lock window through the
 * window manager shadow's view list and the views inside it. The main looper is idled by hand
 * after each step. Timed work is advanced either with idleMainLooper(ms) or with a real-time
 * polling loop. Drawn pixels are compared with known colours of bundled drawables, so graphics run
 * in native mode.
 */
package com.smart.mobile.lin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.activity.LockActivity;
import com.smart.mobile.lin.image.PhotoKeys;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.ui.ShapeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest {
    /**
     * Pixel colours read from bg3, bg5 and bg7, matched by background() and the photo-key test.
     */
    private static final int BG3 = 0xff46280a, BG5 = 0xff0a4650, BG7 = 0xff282828;
    /**
     * Index i is the button for digit i, and tap takes indices into this array.
     */
    private static final int[] KEYS = { R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
            R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9 };
    private final Application app = RuntimeEnvironment.getApplication();
    private KeyguardManagerService s;
    private ServiceController<KeyguardManagerService> sc;

    /**
     * The editor method is picked by v's runtime class, and anything that is neither Boolean nor
     * Integer is cast to String. commit writes at once, so the next service read sees the value.
     */
    private void put(String k, Object v) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
        else if (v instanceof Integer) e.putInt(k, (Integer) v);
        else e.putString(k, (String) v);
        e.commit();
    }

    /**
     * Copies a raw resource into filesDir so that a preference can hold a real file path; returns
     * that path.
     */
    private String copy(int res, String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (InputStream in = app.getResources().openRawResource(res); FileOutputStream o = new FileOutputStream(f)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) o.write(buf, 0, n);
        }
        return f.getPath();
    }

    private KeyguardManagerService service(String extra) {
        Intent i = new Intent(app, KeyguardManagerService.class);
        if (extra != null) i.putExtra(extra, true);
        // The extra, such as extra_start_lock, is put as boolean true. The service is created and
        // sent one start command with flags 0 and startId 1.
        sc = Robolectric.buildService(KeyguardManagerService.class, i).create().startCommand(0, 1);
        s = sc.get();
        // Runs the work that create and startCommand posted to the main looper.
        idle();
        return s;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private List<View> windows() {
        // The views currently added to the window manager; a hidden lock window must be absent
        // from this list.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View win() {
        View v = s.getLockView().getContentView();
        // The content view's parent is the view added as the window, so windows() comparisons use
        // it.
        return v == null ? null : (View) v.getParent();
    }

    private boolean locked() {
        // Both the shown flag and the window's presence are required, so a visible view in a
        // removed window does not count.
        return s.getLockView().isShown() && windows().contains(win());
    }

    private <T extends View> T find(int id) {
        return s.getLockView().getContentView().findViewById(id);
    }

    private String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Pops the next started activity. It returns the class name for an explicit intent, the
        // action for an implicit one such as the emergency dialer, or null. Each call consumes one
        // intent.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private void call(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private static boolean waitFor(Callable<Boolean> c, long ms) throws Exception {
        // Polls on wall-clock time, idling the looper and sleeping 20 ms per turn, for work driven
        // by real timers. It returns false if the condition never held before ms elapsed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (c.call()) return true;
        }
        return false;
    }

    private ActivityManager am() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private ActivityManager.RunningTaskInfo top(String pkg) {
        // Replaces the task list with one task whose top activity is in pkg. The task is returned
        // so a test can change topActivity later.
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(am()).setTasks(Collections.singletonList(t));
        return t;
    }

    private void tap(int... keys) {
        for (int k : keys) find(KEYS[k]).performClick();
    }

    private int pressed() {
        // Counts the indicator dots whose drawable shares pin_press's constant state, that is, the
        // digits entered so far.
        Object press = app.getResources().getDrawable(R.drawable.pin_press).getConstantState();
        LinearLayout dots = find(R.id.pin_indicate);
        int n = 0;
        for (int i = 0; i < dots.getChildCount(); i++)
            if (((ImageView) dots.getChildAt(i)).getDrawable().getConstantState() == press) n++;
        return n;
    }

    private ViewPager toKeypad() {
        ViewPager pager = find(R.id.lock_pager);
        // Page 0 is the PIN keypad.
        pager.setCurrentItem(0);
        idle();
        return pager;
    }

    private int background() {
        // Samples pixel (1,1) of the root's background bitmap.
        return ((BitmapDrawable) find(R.id.rootView).getBackground()).getBitmap().getPixel(1, 1);
    }

    private ActivityController<LockActivity> lockActivity() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.home";
        ri.activityInfo.name = "com.home.Home";
        // A resolvable home activity is registered, bindService is routed to the service's binder,
        // and then LockActivity is set up from the intent the service started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, ri);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KeyguardManagerService.class), s.onBind(started));
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class, started).setup();
        idle();
        return c;
    }

    @Test
    public void screenOffShowsLockWithTwelveHourClockOverGallery() throws Exception {
        put("key_24_hours_format", false);
        put("key_gallery", copy(R.drawable.bg3, "g.png"));
        service(null);
        assertFalse(locked());
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(locked());
        // The gallery file wins over the wallpaper index, so bg3's colour is expected.
        assertEquals(BG3, background());
        TextView am = find(R.id.clock_am);
        assertEquals(View.VISIBLE, am.getVisibility());
        assertTrue(Arrays.asList(new DateFormatSymbols().getAmPmStrings()).contains(am.getText().toString()));
        // With 24-hour format off, the hour is 1 to 12 and an AM/PM label is shown.
        assertTrue(((TextView) find(R.id.clock_time)).getText().toString().matches("(1[0-2]|[1-9]):[0-5]\\d"));
        assertEquals(LockActivity.class.getName(), nextActivity());
    }

    @Test
    public void withoutGalleryLockShowsBundledWallpaperAndClockDefaultsTo24Hours() {
        put("key_wallpaper", 7);
        service(null);
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(BG7, background());
        assertEquals(View.GONE, find(R.id.clock_am).getVisibility());
        // Without key_24_hours_format, the hour has two digits and the AM/PM label is gone.
        assertTrue(((TextView) find(R.id.clock_time)).getText().toString().matches("([01]\\d|2[0-4]):[0-5]\\d"));
    }

    @Test
    public void nothingShowsWithLockScreenOffDuringCallOrWhenCallEndsWithoutHidingLock() {
        service(null);
        // The lock-screen switch is off here and is turned back on before the call loop.
        put("key_enable_lockscreen", false);
        send(Intent.ACTION_SCREEN_OFF);
        put("key_enable_lockscreen", true);
        // Both ringing and off-hook block the screen-off lock.
        for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
            call(state);
            send(Intent.ACTION_SCREEN_OFF);
        }
        call(TelephonyManager.CALL_STATE_IDLE);
        // A return to idle does not show a lock that was never shown.
        send("android.intent.action.PHONE_STATE");
        assertFalse(s.getLockView().isShown());
        assertTrue(windows().isEmpty());
        assertNull(nextActivity());
    }

    @Test
    public void startWithoutStartExtraOrStickyRestartLocksOnlyWithScreenOffAndNoCall() {
        service(null);
        Intent cmd = new Intent(app, KeyguardManagerService.class).putExtra("extra_lock_cmd", true);
        // While the screen counts as interactive, neither extra_lock_cmd nor a null sticky-restart
        // intent locks.
        s.onStartCommand(cmd, 0, 2);
        s.onStartCommand(null, 0, 3);
        assertFalse(s.getLockView().isShown());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        call(TelephonyManager.CALL_STATE_RINGING);
        // Screen off but ringing: still no lock until the call goes idle.
        s.onStartCommand(null, 0, 4);
        s.onStartCommand(cmd, 0, 5);
        assertFalse(s.getLockView().isShown());
        call(TelephonyManager.CALL_STATE_IDLE);
        s.onStartCommand(null, 0, 6);
        assertTrue(locked());
        s.getLockView().hide();
        // Once the lock is hidden, extra_lock_cmd with the screen off shows it again.
        s.onStartCommand(cmd, 0, 7);
        assertTrue(locked());
    }

    @Test
    public void destroyedServiceGivesKeyguardBackAndIgnoresScreenOff() {
        service(null);
        send(Intent.ACTION_USER_PRESENT);
        sc.destroy();
        // After destroy, a keyguard lock reports enabled again, and the next screen-off finds no
        // receiver.
        assertTrue(shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(s.getLockView().isShown());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void lockWindowIsAddedOnceAndAnimationZeroUnlocksAtOnceThroughWindowAnimation() {
        service(null);
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_OFF);
        // A second screen-off does not add a second window.
        assertEquals(1, windows().size());
        assertEquals(android.R.style.Animation_Toast, ((WindowManager.LayoutParams) win().getLayoutParams()).windowAnimations);
        ((ViewPager) find(R.id.lock_pager)).setCurrentItem(0);
        // With no PIN and animation 0, reaching the keypad removes the window at once.
        assertTrue(windows().isEmpty());
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(locked());
        // The next lock opens on the face page again.
        assertEquals(1, ((ViewPager) find(R.id.lock_pager)).getCurrentItem());
    }

    @Test
    public void bootStartsServiceWithStartLockOnlyWhenEnabled() {
        put("key_enable_lockscreen", false);
        send(Intent.ACTION_BOOT_COMPLETED);
        // With the switch off, boot starts no service; with it on, the service gets
        // extra_start_lock.
        assertNull(shadowOf(app).getNextStartedService());
        put("key_enable_lockscreen", true);
        send(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeyguardManagerService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extra_start_lock", false));
    }

    @Test
    public void previewShowsLockAtOnceEvenWithLockScreenOff() {
        put("key_enable_lockscreen", false);
        // A preview shows even with the lock-screen switch off.
        service("extra_start_preview");
        assertTrue(locked());
        assertEquals(LockActivity.class.getName(), nextActivity());
    }

    @Test
    public void keypadPageWithoutPinPlaysUnlockAnimationThenUnlocks() {
        put("key_unlock_anim", 3);
        service("extra_start_lock");
        ActivityController<LockActivity> a = lockActivity();
        View root = find(R.id.rootView), w = win();
        // For a custom unlock animation the window's own animation is cleared to 0.
        assertEquals(0, ((WindowManager.LayoutParams) w.getLayoutParams()).windowAnimations);
        ((ViewPager) find(R.id.lock_pager)).setCurrentItem(0);
        // Choice 3 runs an AnimationSet whose second part is a RotateAnimation.
        assertTrue(((AnimationSet) root.getAnimation()).getAnimations().get(1) instanceof RotateAnimation);
        // The window stays until idling lets the animation end. Then the root is GONE, the window
        // is removed and LockActivity finishes.
        assertTrue(locked());
        idle();
        assertEquals(View.GONE, root.getVisibility());
        assertFalse(s.getLockView().isShown());
        assertFalse(windows().contains(w));
        assertTrue(a.get().isFinishing());
    }

    @Test
    public void fourDigitPinFillsDotsShakesOnWrongAndUnlocksOnRight() {
        put("key_pin", "1234");
        service("extra_start_lock");
        toKeypad();
        assertTrue(locked());
        tap(1, 2, 3);
        assertEquals(3, pressed());
        // A wrong fourth digit fills all 4 dots. After a 1000 ms shake the dots clear and the lock
        // stays.
        tap(5);
        assertEquals(4, pressed());
        idle(1000);
        assertEquals(0, pressed());
        assertTrue(locked());
        tap(1, 2, 3, 4);
        assertTrue(locked());
        // The right code unlocks only after 300 ms more of looper time.
        idle(300);
        assertFalse(s.getLockView().isShown());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void sixDigitPinCancelDeletesLastDigitThenTurnsBackToFace() {
        put("key_pin", "123456");
        service("extra_start_lock");
        ViewPager pager = toKeypad();
        // The indicator has one dot per PIN digit, here 6.
        assertEquals(6, ((LinearLayout) find(R.id.pin_indicate)).getChildCount());
        tap(1, 2, 3, 4, 5);
        assertEquals(5, pressed());
        find(R.id.cancel).performClick();
        assertEquals(4, pressed());
        for (int i = 0; i < 4; i++) find(R.id.cancel).performClick();
        assertEquals(0, pressed());
        assertEquals(0, pager.getCurrentItem());
        // Cancel with no digits entered turns the pager back to the face.
        find(R.id.cancel).performClick();
        assertEquals(1, pager.getCurrentItem());
        toKeypad();
        tap(1, 2, 3, 4, 5, 6);
        idle(300);
        assertFalse(locked());
    }

    @Test
    public void randomKeysEnterTheDigitTheyShow() throws Exception {
        put("key_pin", "1234");
        put("key_ramdom_psw", true);
        service("extra_start_lock");
        toKeypad();
        Field f = ShapeView.class.getDeclaredField("keypadNumber");
        f.setAccessible(true);
        int[] keyOf = new int[10];
        // The private keypadNumber field gives the digit each button shows, which lets the test
        // invert the shuffled order.
        for (int i = 0; i < 10; i++) keyOf[f.getInt(find(KEYS[i]))] = i;
        tap(keyOf[1], keyOf[2], keyOf[3], keyOf[4]);
        idle(300);
        assertFalse(locked());
    }

    @Test
    public void photoKeypadKeysShowStoredPhotos() throws Exception {
        put("key_pin", "1234");
        put("key_photo_keypad", true);
        put(PhotoKeys.photoKeyNames[1], copy(R.drawable.bg3, "k1.png"));
        put(PhotoKeys.photoKeyNames[2], copy(R.drawable.bg5, "k2.png"));
        service("extra_start_lock");
        for (int k = 1; k <= 2; k++) {
            View key = find(KEYS[k]);
            Bitmap b = Bitmap.createBitmap(key.getWidth(), key.getHeight(), Bitmap.Config.ARGB_8888);
            key.draw(new Canvas(b));
            // Each key is sampled at a quarter of its width and half its height, where its photo
            // shows.
            assertEquals(k == 1 ? BG3 : BG5, b.getPixel(key.getWidth() / 4, key.getHeight() / 2));
        }
    }

    @Test
    public void emergencyTextAnswersTapThroughRootView() {
        put("key_pin", "1234");
        put("key_etf", true);
        service("extra_start_lock");
        // Drains the LockActivity launch so the next pop is the dialer.
        nextActivity();
        TextView fac = find(R.id.fac);
        assertEquals(View.VISIBLE, fac.getVisibility());
        assertEquals("Emergency", fac.getText().toString());
        fac.performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", nextActivity());
    }

    @Test
    public void ringingHidesShownLockAndIdleShowsItAgain() {
        service("extra_start_lock");
        nextActivity();
        call(TelephonyManager.CALL_STATE_RINGING);
        // Ringing hides a shown lock. Idle then shows it again and relaunches LockActivity.
        send("android.intent.action.PHONE_STATE");
        assertFalse(s.getLockView().isShown());
        assertTrue(windows().isEmpty());
        call(TelephonyManager.CALL_STATE_IDLE);
        send("android.intent.action.PHONE_STATE");
        assertTrue(locked());
        assertEquals(LockActivity.class.getName(), nextActivity());
    }

    @Test
    public void alarmHidesLockUntilAppInFrontChanges() throws Exception {
        ActivityManager.RunningTaskInfo t = top("com.clock");
        service("extra_start_lock");
        send("com.android.deskclock.ALARM_ALERT");
        assertFalse(s.getLockView().isShown());
        assertTrue(windows().isEmpty());
        // The lock stays hidden while the clock's task is in front.
        assertFalse(waitFor(() -> s.getLockView().isShown(), 1500));
        int[] n = { 0 };
        assertTrue(waitFor(() -> {
            // The top package alternates every 20 polls between com.app0 and com.app1, so a change
            // of app is seen.
            t.topActivity = new ComponentName("com.app" + (n[0]++ / 20 % 2), "A");
            return locked();
        }, 5000));
    }

    @Test
    public void alarmWithNoTaskListedShowsLockOnceAnAppIsInFront() throws Exception {
        service("extra_start_lock");
        send("com.android.deskclock.ALARM_ALERT");
        // With no task listed the lock stays hidden, then it returns once com.app is on top.
        assertFalse(waitFor(() -> s.getLockView().isShown(), 1200));
        top("com.app");
        assertTrue(waitFor(this::locked, 3000));
    }

    @Test
    public void userPresentLeavesSystemKeyguardDisabled() {
        service(null);
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(shadowOf(km.newKeyguardLock("t")).isEnabled());
        send(Intent.ACTION_USER_PRESENT);
        // User present disables the system keyguard.
        assertFalse(shadowOf(km.newKeyguardLock("t")).isEnabled());
    }

    private ActivityController<LockActivity> pauseAutoUnlock(ActivityController<LockActivity> a, String topPkg) {
        top(topPkg);
        a.pause();
        // After a 400 ms pause the lock is still shown; the extra 100 ms gives auto-unlock its
        // check.
        idle(400);
        assertTrue(locked());
        idle(100);
        return a;
    }

    @Test
    public void autoUnlockResetsLockWhenAnotherAppIsInFront() {
        put("key_auto_unlock", true);
        service("extra_start_lock");
        View w = win();
        ActivityController<LockActivity> a = pauseAutoUnlock(lockActivity(), "com.other");
        // With another app in front, auto-unlock hides the lock, removes the window and finishes
        // LockActivity.
        assertFalse(s.getLockView().isShown());
        assertFalse(windows().contains(w));
        assertTrue(a.get().isFinishing());
    }

    @Test
    public void autoUnlockRelaunchesLockActivityFromHomeOrSystemUi() {
        put("key_auto_unlock", true);
        service("extra_start_lock");
        ActivityController<LockActivity> a = lockActivity();
        for (String pkg : new String[] { "com.home", "com.android.systemui" }) {
            pauseAutoUnlock(a, pkg);
            assertTrue(locked());
            // From home or system UI the lock stays and LockActivity is started again; resume
            // prepares the next round.
            assertEquals(LockActivity.class.getName(), nextActivity());
            a.resume();
        }
    }

    @Test
    public void watchingShowsLockAgainOnceAppOutsideWhitelistIsInFront() throws Exception {
        RunningAppProcessInfo p = new RunningAppProcessInfo("com.white", 1, new String[] { "com.white" });
        p.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // A foreground process whose pkgList holds only com.white; the test changes it later.
        shadowOf(am()).setProcesses(Collections.singletonList(p));
        service("extra_start_lock");
        s.updateLockView(View.GONE);
        s.addWhitelistApp("com.white");
        s.startWatching();
        Callable<Boolean> visible = () -> win().getVisibility() == View.VISIBLE;
        // The hidden window stays hidden while the whitelisted app is in front.
        assertFalse(waitFor(visible, 1600));
        // Once the foreground package leaves the whitelist, watching makes the window visible
        // again.
        p.pkgList = new String[] { "com.other" };
        assertTrue(waitFor(visible, 5000));
    }
}
