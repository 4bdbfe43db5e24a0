/*
 * Drives the app's settings screens under Robolectric and checks that each preference tap, PIN
 * keypad sequence, dialog choice and crop ends in the expected stored preference, started intent
 * or service call. Helpers open an activity and drain the main looper, tap a preference by finding
 * its row in the list adapter, click an item of the latest dialog, and pop the next started intent
 * while asserting its target class. Result flows are replayed by hand: forResult takes the pending
 * request, the callee is opened from that intent, and reply hands the callee's result back to the
 * caller. Tests share the default SharedPreferences and seed keys before opening MainActivity when
 * they need a starting state.
 */
package com.smart.mobile.lin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.mobile.lin.activity.*;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.ui.ShapeView;
import com.smart.mobile.lin.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Index i holds the keypad button for digit i, so keys() can look up a button by ch - '0'; a
     * non-digit character would index outside the array.
     */
    private static final int[] KEYS = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3,
            R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
    /**
     * Expected as the shared text, as the rate link's data and as the data opened by the positive
     * back-dialog button.
     */
    private static final String STORE = "market://details?id=com.smart.mobile.lin.photo.love.locker";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards runs whatever those callbacks posted, so callers see the settled views and
     * preferences.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static MainActivity main() {
        return open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Matches by object identity between the adapter item and findPreference(key), so only a
     * preference shown in this screen's list can be tapped; a key on another screen fails the
     * test. Idling after the click lets handlers and any posted work finish before assertions.
     */
    private static void tap(PreferenceActivity a, String key) {
        ListView lv = a.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            if (ad.getItem(i) == a.findPreference(key)) {
                lv.performItemClick(null, i, ad.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        fail("no preference " + key);
    }

    /**
     * The index follows the dialog's item order; in these tests the wallpaper and keypad-source
     * dialogs use 0 for the app wallpapers and 1 for a gallery pick.
     */
    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call consumes one entry of the started-activity queue, so calls must follow the order
     * in which the activity started things.
     */
    private static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T follow(Activity a, Class<T> c) {
        return open(c, next(a, c));
    }

    /**
     * A start for result is also recorded as an ordinary start; the assertSame pops that duplicate
     * so a later next() sees the following start rather than this one.
     */
    private static IntentForResult forResult(Activity a, int code) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        assertSame(r.intent, shadowOf(a).getNextStartedActivity());
        return r;
    }

    /**
     * Stands in for the system returning the finished callee's result code and data to the
     * caller's onActivityResult.
     */
    private static void reply(Activity caller, IntentForResult r, Activity callee) {
        shadowOf(caller).receiveResult(r.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks are made back to back without idling, so anything the screen posts between digits
     * waits for later() or another idle.
     */
    private static void keys(Activity a, String digits) {
        for (char ch : digits.toCharArray())
            a.findViewById(KEYS[ch - '0']).performClick();
    }

    /**
     * Moving the main looper clock 200 ms forward runs work the PIN screen delays, such as
     * resetting the dots after a wrong entry, as the tests below rely on.
     */
    private static void later() {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.pin_title)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Route is MainActivity, then the security preference, then the mode list; tapping a mode
     * makes the mode list finish and start the PIN screen for request code 1, and that screen is
     * opened from the pending intent.
     */
    private static UnlockPinSettings pinScreen(String modeKey) {
        MainActivity m = main();
        tap(m, "security");
        UnlockModeSettings u = follow(m, UnlockModeSettings.class);
        tap(u, modeKey);
        assertTrue(u.isFinishing());
        return open(UnlockPinSettings.class, forResult(u, 1).intent);
    }

    /**
     * Item 1 of the wallpaper dialog asks for content with request 1; answering it with the file's
     * URI makes MainActivity start CropActivity for request 2, which is returned for the caller to
     * run.
     */
    private static IntentForResult pickGallery(MainActivity m, File f) {
        tap(m, "wallpaper");
        choose(1);
        IntentForResult pick = forResult(m, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        IntentForResult crop = forResult(m, 2);
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        return crop;
    }

    /**
     * Writes either a real 90 x 160 PNG or plain text bytes, the latter giving the undecodable
     * pick used in the failure test.
     */
    private static File file(String name, boolean image) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            if (image)
                Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
            else
                o.write("not an image".getBytes());
        }
        return f;
    }

    /**
     * The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker; a PNG or empty file fails
     * this check.
     */
    private static boolean isJpeg(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void settingsScreenOpensStartsServiceAndShowsSecurity() {
        MainActivity m = main();
        assertEquals(View.VISIBLE, m.findViewById(R.id.setting_view).getVisibility());
        // Launching the settings screen starts the lock service.
        assertEquals(KeyguardManagerService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
        assertEquals("None", m.findPreference("security").getSummary());
        // The summary is read again after this commit without reopening the screen, so the test
        // expects it to follow the stored PIN.
        prefs().edit().putString("key_pin", "1234").commit();
        assertEquals("Pin", m.findPreference("security").getSummary());
    }

    @Test
    public void lockScreenToggleStopsStartsServiceAndClosingClearsPin() {
        // The controller is kept so the same activity can be taken through pause, stop and destroy
        // at the end.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity m = c.get();
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.enable_lockscreen_title), m.findPreference("key_enable_lockscreen").getTitle());
        // Clears the launch-time start so the next recorded start can only come from the toggle.
        shadowOf(m).clearStartedServices();
        tap(m, "key_enable_lockscreen");
        // The preference defaults to true, so the first tap turns it off.
        assertFalse(prefs().getBoolean("key_enable_lockscreen", true));
        assertEquals(KeyguardManagerService.class.getName(), shadowOf(m).getNextStoppedService().getComponent().getClassName());
        tap(m, "key_enable_lockscreen");
        assertEquals(KeyguardManagerService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
        // A third tap leaves the lock screen off; the PIN written next is expected to be blanked
        // to "" when the activity is destroyed in that state.
        tap(m, "key_enable_lockscreen");
        prefs().edit().putString("key_pin", "1234").commit();
        c.pause().stop().destroy();
        assertEquals("", prefs().getString("key_pin", null));
    }

    @Test
    public void keepAliveToggleCancelsAndPostsForegroundNotification() {
        MainActivity m = main();
        assertEquals(str(R.string.keep_alive_title), m.findPreference("key_run").getTitle());
        // Builds the service from the intent MainActivity started and runs its start command,
        // which posts the notification under id R.string.test.
        KeyguardManagerService s = Robolectric.buildService(KeyguardManagerService.class,
                shadowOf(m).getNextStartedService()).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(R.string.test));
        tap(m, "key_run");
        // The shadow only records started intents, so each one is handed to the running service by
        // hand with a rising start id.
        Intent stop = shadowOf(m).getNextStartedService();
        assertEquals("cmd_stop", stop.getAction());
        s.onStartCommand(stop, 0, 2);
        assertNull(shadowOf(nm).getNotification(R.string.test));
        assertTrue(shadowOf(s).isForegroundStopped());
        tap(m, "key_run");
        Intent start = shadowOf(m).getNextStartedService();
        assertEquals("cmd_start", start.getAction());
        s.onStartCommand(start, 0, 3);
        assertNotNull(shadowOf(nm).getNotification(R.string.test));
        assertFalse(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void setSixDigitPinStoresItAndReturnsToMain() {
        // Tapping the pattern mode still leads to the numeric PIN screen in this flow.
        UnlockPinSettings p = pinScreen("key_pattern");
        keys(p, "123456");
        // After the first full entry the title asks for confirmation; later() then lets the screen
        // reset before the second entry.
        assertEquals(str(R.string.confirm_pins), title(p));
        later();
        keys(p, "123456");
        assertEquals("123456", prefs().getString("key_pin", null));
        next(p, MainActivity.class);
    }

    @Test
    public void mismatchedConfirmationRetriesAndKeepsFirstEntry() {
        // With a four-digit entry and a mismatched confirmation, nothing is stored and no screen
        // is started; after the delay, typing the first entry again succeeds, so the first PIN is
        // kept as the one to match.
        UnlockPinSettings p = pinScreen("key_pin");
        keys(p, "1234");
        later();
        keys(p, "1235");
        assertEquals(str(R.string.retry_pins), title(p));
        assertNull(prefs().getString("key_pin", null));
        assertNull(shadowOf(p).getNextStartedActivity());
        later();
        keys(p, "1234");
        assertEquals("1234", prefs().getString("key_pin", null));
        next(p, MainActivity.class);
    }

    @Test
    public void removePinAfterCheckingIt() {
        // With a PIN already stored, the security preference opens the PIN check screen directly;
        // the correct PIN leads on to the mode list, where choosing none blanks key_pin to "".
        prefs().edit().putString("key_pin", "654321").commit();
        MainActivity m = main();
        assertEquals("Pin", m.findPreference("security").getSummary());
        tap(m, "security");
        UnlockPinSettings p = follow(m, UnlockPinSettings.class);
        keys(p, "654321");
        UnlockModeSettings u = follow(p, UnlockModeSettings.class);
        tap(u, "key_none");
        assertEquals("", prefs().getString("key_pin", null));
        next(u, MainActivity.class);
    }

    @Test
    public void wrongPinShowsNotMatchAndClearsDots() {
        prefs().edit().putString("key_pin", "1234").commit();
        MainActivity m = main();
        tap(m, "security");
        UnlockPinSettings p = follow(m, UnlockPinSettings.class);
        keys(p, "9999");
        assertEquals(str(R.string.pin_not_match), title(p));
        assertNull(shadowOf(p).getNextStartedActivity());
        // One dot per digit of the four-digit PIN; getCreatedFromResId tells which drawable each
        // dot shows.
        int[] dots = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};
        for (int d : dots)
            assertEquals(R.drawable.pin_press, shadowOf(((ImageView) p.findViewById(d)).getDrawable()).getCreatedFromResId());
        // The pressed dots stay until the delayed reset runs, after which all four are back to
        // normal.
        later();
        for (int d : dots)
            assertEquals(R.drawable.pin_normal, shadowOf(((ImageView) p.findViewById(d)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void appWallpaperStoresPageAndClearsGallery() {
        // A stored page 4 and an old gallery path are seeded to check that the pager opens on the
        // stored page and that confirming a page blanks the gallery path.
        prefs().edit().putInt("key_wallpaper", 4).putString("key_gallery", "/old.jpg").commit();
        MainActivity m = main();
        tap(m, "wallpaper");
        choose(0);
        Wallpaper w = follow(m, Wallpaper.class);
        ViewPager pager = (ViewPager) w.findViewById(R.id.mypager);
        assertEquals(4, pager.getCurrentItem());
        // Twelve pages, so 11 is the last valid index.
        assertEquals(12, pager.getAdapter().getCount());
        pager.setCurrentItem(11);
        w.findViewById(R.id.ok).performClick();
        assertEquals(11, prefs().getInt("key_wallpaper", -1));
        assertEquals("", prefs().getString("key_gallery", null));
        next(w, MainActivity.class);
    }

    @Test
    public void galleryWallpaperCropsAndStoresSavedJpegPath() throws Exception {
        MainActivity m = main();
        IntentForResult crop = pickGallery(m, file("pick.png", true));
        // The PNG source ends up as a JPEG under the external files directory, so the crop step
        // writes a newly encoded file.
        crop(m, crop);
        String path = prefs().getString("key_gallery", "");
        assertTrue(path.startsWith(m.getExternalFilesDir(null).getAbsolutePath()));
        assertTrue(isJpeg(path));
    }

    @Test
    public void unreadablePickToastsAndClosesWithoutStoring() throws Exception {
        // Makes decoding the text file return no bitmap, as a device would, instead of a
        // placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        MainActivity m = main();
        IntentForResult crop = pickGallery(m, file("broken.png", false));
        CropActivity c = open(CropActivity.class, crop.intent);
        c.findViewById(R.id.crop).performClick();
        // The failure ends with a toast and the crop screen finishing; after its result is
        // delivered nothing is stored and no file is left behind.
        assertEquals("Fail to crop wallpaper,retry", ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        reply(m, crop, c);
        assertNull(prefs().getString("key_gallery", null));
        assertEquals(0, m.getExternalFilesDir(null).list().length);
    }

    /**
     * Route is MainActivity, the photo keypad preference, its settings screen, then the keypad
     * editor; clicking keypad button `key` opens a source dialog whose item `source` is chosen.
     */
    private static UnlockPhotoSettings keypad(int key, int source) {
        MainActivity m = main();
        tap(m, "photo_keypad");
        PhotoKeypadSettings pk = follow(m, PhotoKeypadSettings.class);
        tap(pk, "set_photo_keypad");
        UnlockPhotoSettings u = follow(pk, UnlockPhotoSettings.class);
        u.findViewById(KEYS[key]).performClick();
        choose(source);
        return u;
    }

    /**
     * Opens the crop screen from the pending request, confirms the crop and hands the result back
     * to the caller.
     */
    private static void crop(Activity caller, IntentForResult r) {
        CropActivity c = open(CropActivity.class, r.intent);
        c.findViewById(R.id.crop).performClick();
        reply(caller, r, c);
    }

    @Test
    public void photoKeypadKeyGetsCroppedWallpaperAsCircle() throws Exception {
        UnlockPhotoSettings u = keypad(3, 0);
        // Source 0 starts the wallpaper picker with request code 3.
        IntentForResult wr = forResult(u, 3);
        Wallpaper w = open(Wallpaper.class, wr.intent);
        ((ViewPager) w.findViewById(R.id.mypager)).setCurrentItem(2);
        w.findViewById(R.id.ok).performClick();
        reply(u, wr, w);
        // Once the picked wallpaper comes back the editor asks for a crop with request 2, sized to
        // a keypad button and carrying the chosen page index.
        IntentForResult cr = forResult(u, 2);
        View key0 = u.findViewById(R.id.pin_btn0);
        assertEquals(key0.getWidth(), cr.intent.getIntExtra("extra_width", 0));
        assertEquals(key0.getHeight(), cr.intent.getIntExtra("extra_height", 0));
        assertEquals(2, cr.intent.getIntExtra("extra_wallpaper", -1));
        crop(u, cr);
        String path = prefs().getString("key_photo_3", "");
        assertTrue(path.endsWith("keypad_3.jpg") && isJpeg(path));
        ShapeView key = (ShapeView) u.findViewById(R.id.pin_btn3);
        Canvas canvas = new Canvas(Bitmap.createBitmap(key.getWidth(), key.getHeight(), Bitmap.Config.ARGB_8888));
        key.draw(canvas);
        // The key draws its photo as a square of side width minus 4, e.g. a 100 px key gives 96 x
        // 96; the shadow canvas description records each bitmap draw and its scaling.
        int d = key.getWidth() - 4;
        assertTrue(shadowOf(canvas).getDescription().contains("Bitmap (" + d + " x " + d + ")\nBitmap scaled to " + d + " x " + d));
    }

    @Test
    public void photoKeypadKeyFromGalleryPick() throws Exception {
        UnlockPhotoSettings u = keypad(7, 1);
        // Source 1 asks for content with request code 1.
        IntentForResult pick = forResult(u, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.fromFile(file("key.png", true));
        shadowOf(u).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        IntentForResult cr = forResult(u, 2);
        // The crop request forwards the picked URI and names the output file after the key digit.
        assertEquals(uri, cr.intent.getData());
        assertEquals("keypad_7.jpg", cr.intent.getStringExtra("extra_photo_path"));
        crop(u, cr);
        String path = prefs().getString("key_photo_7", "");
        assertTrue(path.endsWith("keypad_7.jpg") && isJpeg(path));
    }

    @Test
    public void lockOptionTogglesFlipTheValuesTheLockReadsFromTheirDefaults() {
        MainActivity m = main();
        // Names are used exactly as the preferences define them; each entry's default is at the
        // same index of defaults.
        String[] keys = {"key_24_hours_format", "key_ramdom_psw", "key_quick_password", "key_auto_unlock"};
        boolean[] defaults = {true, false, false, false};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(defaults[i], ((CheckBoxPreference) m.findPreference(keys[i])).isChecked());
            tap(m, keys[i]);
            // Reading through PreferenceUtils with the same default must give the flipped value,
            // so the checkbox and the lock code share both key and default.
            assertEquals(!defaults[i], PreferenceUtils.getPreferenceBoolean(m, keys[i], defaults[i]));
        }
    }

    @Test
    public void dialogsStoreUnlockAnimationAndStatusBar() {
        MainActivity m = main();
        tap(m, "unlock_anim");
        // Item 3 of the animation dialog is stored as the int 3.
        choose(3);
        assertEquals(3, prefs().getInt("key_unlock_anim", -1));
        // The status bar option is not on this screen, so it is reached through navigateTo with
        // its title.
        assertNull(m.findPreference("status_bar_settings"));
        m.navigateTo(str(R.string.status_bar_setting));
        choose(1);
        assertEquals(1, prefs().getInt("key_status_bar_settings", -1));
    }

    @Test
    public void storeLinksAndShareStartTheirIntents() {
        MainActivity m = main();
        tap(m, "share");
        // Share wraps an ACTION_SEND intent in a chooser, with the store link as text.
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));
        String[][] links = {{"rate", STORE}, {"more_apps", "market://search?q=com.smart.mobile.lin"},
                {"key_recommend", "market://search?q=Photo%20Lock%20Screen"}};
        for (String[] l : links) {
            tap(m, l[0]);
            Intent i = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(l[1], i.getDataString());
        }
        // By the time these links have been opened key_start_rate is set, so back finishes at once
        // without a rate dialog.
        assertTrue(prefs().getBoolean("key_start_rate", false));
        m.onBackPressed();
        assertTrue(m.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backRateDialogButtons() {
        // Index b pairs each button with whether it marks the app as rated; only the positive
        // button also opens the store link.
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE};
        boolean[] rated = {false, true, true};
        for (int b = 0; b < 3; b++) {
            // Removed before each launch so back shows the rate dialog instead of finishing.
            prefs().edit().remove("key_start_rate").commit();
            MainActivity m = main();
            m.onBackPressed();
            assertFalse(m.isFinishing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[b]).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(m.isFinishing());
            assertEquals(rated[b], prefs().getBoolean("key_start_rate", false));
            Intent i = shadowOf(m).getNextStartedActivity();
            // i is null for the buttons that start nothing.
            assertEquals(b == 2 ? STORE : null, i == null ? null : i.getDataString());
        }
        // After the positive button set key_start_rate, back finishes directly.
        MainActivity m = main();
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void disableLockScreenStartsSetNewPassword() {
        MainActivity m = main();
        tap(m, "disable_lock_screen");
        // The option hands over to the system screen for setting a new device password.
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(m).getNextStartedActivity().getAction());
    }

}
