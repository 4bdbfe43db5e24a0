/*
 * Checks three components by what they draw or report: the live wallpaper engine, NotyListView's
 * swipe-to-dismiss and OutlineTextView. The wallpaper engine draws onto a canvas handed out by a
 * proxied SurfaceHolder, and its pixels are sampled. The list is driven with synthetic touch
 * sequences and reports the dismissed position and the row's final offset. The text view is drawn
 * with and without an outline and its pixels are counted by colour. Native graphics mode makes
 * these pixel reads reflect real drawing.
 */
package com.smart.mobile.lin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ArrayAdapter;

import com.smart.mobile.lin.text.OutlineTextView;
import com.smart.mobile.lin.ui.NotyListView;
import com.smart.mobile.lin.wallpaper.LockerWallpaper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An 8 x 8 solid image lets the wallpaper tests see whether it is scaled to cover a larger
     * surface.
     */
    private String png(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.getPath();
    }

    /**
     * Stores the gallery path and bundled index, then creates an engine and gives it a 30 x 50
     * surface.
     */
    private Bitmap wallpaper(String gallery, int index) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_gallery", gallery).putInt("key_wallpaper", index).commit();
        WallpaperService.Engine engine = Robolectric.buildService(LockerWallpaper.class).create().get().onCreateEngine();
        Bitmap out = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        // The proxy returns a canvas over out from lockCanvas and null from every other method, so
        // the engine may only call object- or void-returning methods on it; a method returning a
        // primitive would throw NullPointerException.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(out) : null);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 30, 50);
        return out;
    }

    private static void assertFilled(Bitmap b, int color) {
        // Samples the four corners and the centre of the 30 x 50 surface; hex strings make a
        // mismatch readable in the failure message.
        for (int[] p : new int[][] { { 0, 0 }, { 29, 0 }, { 0, 49 }, { 29, 49 }, { 15, 25 } })
            assertEquals(Integer.toHexString(color), Integer.toHexString(b.getPixel(p[0], p[1])));
    }

    @Test
    public void liveWallpaperDrawsGalleryImageOverWholeSurface() throws Exception {
        // A readable gallery image fills the whole surface, and the bundled index 5 is not used.
        assertFilled(wallpaper(png("g.png", 0xff00c000), 5), 0xff00c000);
    }

    @Test
    public void liveWallpaperFallsBackToBundledWallpaperWhenGalleryMissing() throws Exception {
        // An empty path and a path to a missing file both fall back to the bundled wallpaper at
        // the given index; the expected colours are those of the bundled images at 3 and 0.
        assertFilled(wallpaper("", 3), 0xff46280a);
        assertFilled(wallpaper(new File(app.getFilesDir(), "none.png").getPath(), 0), 0xff14285a);
    }

    /**
     * Drags the middle row (position 1) of a three-row list from x = 10: down, a 40 px move, a
     * move to 10 + width * fraction, then up, each event ms after the last. For a 400 px row and
     * fraction 0.6 the drag ends at x = 250, 240 px from the start. Returns the dismissed
     * position, -1 if none, and the row's translation after one second of animation.
     */
    private int[] swipe(boolean enabled, float fraction, int ms) {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        NotyListView list = new NotyListView(act);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        act.setContentView(list);
        ShadowLooper.idleMainLooper();
        list.setSwipeEnabled(enabled);
        int[] got = { -1 };
        list.setOnDismissListener(position -> got[0] = position);
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f, x = 10, to = x + row.getWidth() * fraction;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[] xs = { x, x + 40, to, to };
        for (int i = 0; i < 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i, actions[i], xs[i], y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return new int[] { got[0], (int) row.getTranslationX() };
    }

    @Test
    public void swipedRowPastHalfItsWidthIsReported() {
        // 0.6 of the width is past half, so row 1 is reported.
        assertEquals(1, swipe(true, 0.6f, 100)[0]);
    }

    @Test
    public void shortSwipeOrSwipeOffReportsNothing() {
        // A slow 0.3 drag springs back to 0 unreported, and with swiping off the same long drag
        // does nothing.
        assertArrayEquals(new int[] { -1, 0 }, swipe(true, 0.3f, 300));
        assertArrayEquals(new int[] { -1, 0 }, swipe(false, 0.6f, 100));
    }

    @Test
    public void quickShortFlingDismissesRow() {
        // The same 0.3 distance covered in 10 ms steps is fast enough to count as a fling.
        assertEquals(1, swipe(true, 0.3f, 10)[0]);
    }

    /**
     * Draws "WWW" in blue with a red outline colour, toggling the outline, and counts reddish
     * pixels (red above 0x80, blue below 0x40) and pixels that are exactly pure blue.
     */
    private int[] drawText(boolean outlined) {
        OutlineTextView v = new OutlineTextView(app, null);
        v.setText("WWW");
        v.setTextSize(40);
        v.setTextColor(Color.BLUE);
        v.setOutlineColor(Color.RED);
        v.setOutlined(outlined);
        v.setRender(6);
        v.applyEffect();
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 200, 80);
        Bitmap b = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] n = new int[2];
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 80; y++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 0x80 && Color.blue(c) < 0x40) n[0]++;
                if (c == Color.BLUE) n[1]++;
            }
        return n;
    }

    @Test
    public void outlineTextViewDrawsOutlinedTextInOutlineColourThroughRenderHelper() {
        int[] outlined = drawText(true), plain = drawText(false);
        // Only the outlined drawing is expected to show outline-coloured pixels, and it is also
        // expected to have over 100 more exact blue pixels than the plain drawing.
        assertTrue(outlined[0] > 0);
        assertTrue(outlined[1] > plain[1] + 100);
    }
}
