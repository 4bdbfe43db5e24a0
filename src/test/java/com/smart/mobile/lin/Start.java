/*
 * Launches the app from its launcher intent as the host would, prints one line per settings row
 * with categories in brackets and summaries after a dash, and draws the screen to a PNG. It then
 * builds the lock service from the intent the launch started, runs its start command, broadcasts
 * screen-off and reports and draws the lock window. Native graphics mode and the fixed 360 x 640
 * dp qualifier give the saved images real pixels at a phone size.
 */
package com.smart.mobile.lin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListAdapter;

import com.smart.mobile.lin.service.KeyguardManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: plays the Android host's part. It launches the app from its launcher intent,
 * prints the settings screen, then has the lock service receive screen-off, and saves both screens
 * to target/. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(main, launch).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("== " + settings.getTitle());
        // The launcher activity must be a PreferenceActivity or this cast throws.
        ListAdapter items = ((android.preference.PreferenceActivity) settings).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Preference p = (Preference) items.getItem(i);
            String summary = p.getSummary() == null ? "" : " - " + p.getSummary();
            System.out.println((p instanceof PreferenceCategory ? "[" + p.getTitle() + "]" : "  " + p.getTitle()) + summary);
        }
        save(settings.getWindow().getDecorView(), "target/settings.png");

        // The application shadow records service starts from any context, including the
        // activity's.
        Intent started = shadowOf(app).getNextStartedService();
        KeyguardManagerService service = Robolectric.buildService(KeyguardManagerService.class, started)
                .create().startCommand(0, 1).get();
        // Sent after the service has been created and started, so anything it set up in those
        // steps can receive the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        System.out.println("Lock window shown after screen off: " + service.getLockView().isShown());
        save((View) service.getLockView().getContentView().getParent(), "target/lock.png");
    }

    /**
     * Measures with EXACTLY specs and lays out at full display size so a window view gets a real
     * size before it is drawn into the ARGB bitmap; the relative path resolves against the working
     * directory, and the target directory must already exist or the stream cannot be opened.
     */
    private static void save(View view, String file) throws Exception {
        int w = view.getResources().getDisplayMetrics().widthPixels;
        int h = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + file);
    }
}
