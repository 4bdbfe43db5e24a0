/*
 * Builds the lock window's content once it is inflated. The background comes from a gallery file
 * path or a bundled wallpaper index, and a two-page ViewPager opens on the clock face. Swiping to
 * the keypad page with no stored PIN calls finishUnlock. That method plays the chosen animation
 * and only then asks the LockWindow to hide. The keypad view is given this view through
 * setListener. setUnlockListener must be called beforehand, because unlock does nothing while
 * lockWindow is null.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.activity.Wallpaper;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.overlay.AnimationHelper;
import com.smart.mobile.lin.overlay.LockWindow;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

/**
 * Root of the lock window: the chosen wallpaper behind a pager of two pages, 0 the PIN keypad and
 * 1 the clock face. Reaching the keypad with no PIN unlocks.
 */
public class RootView extends FrameLayout {
    /**
     * Set by setUnlockListener and null until then.
     */
    private LockWindow lockWindow;

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        String gallery = PreferenceUtils.getPreferenceString(getContext(), "key_gallery", "");
        // An empty path skips decoding. A null decode result also falls back to the wallpaper
        // resource, indexed directly by key_wallpaper with default 0.
        Bitmap bitmap = "".equals(gallery) ? null : BitmapFactory.decodeFile(gallery);
        if (bitmap != null)
            setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        else
            setBackgroundResource(Wallpaper.wallpaperIds[PreferenceUtils.getPreferenceInt(getContext(), "key_wallpaper", 0)]);

        // Inflated with no parent so that the pager adapter can add it.
        UnlockPinView pinView = (UnlockPinView) inflate(getContext(), R.layout.lock_pin, null);
        pinView.setListener(this);
        // The array order fixes the page positions: 0 is the keypad and 1 is the face.
        final View[] pages = { pinView, inflate(getContext(), R.layout.lock_face, null) };
        ViewPager pager = (ViewPager) findViewById(R.id.lock_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page objects are the views themselves, so identity is the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same instances are re-added after destroyItem removes them, so a page keeps
                // its state while scrolled away.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The pager starts on the face. The listener is attached afterwards, so this first
        // selection is not reported to it.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With a PIN stored, reaching the keypad does nothing here, and entry is left to
                // the keypad view.
                if (position == 0 && DisplayUtils.hasPin(getContext()) == 0)
                    finishUnlock();
            }
        });
    }

    public final void setUnlockListener(LockWindow lockWindow) {
        this.lockWindow = lockWindow;
    }

    public final void unlock() {
        if (lockWindow != null)
            lockWindow.hide();
    }

    /** Plays the key_unlock_anim animation, then unlocks; 0 leaves it to the window animation. */
    public final void finishUnlock() {
        int anim = PreferenceUtils.getPreferenceInt(getContext(), "key_unlock_anim", 0);
        // 0 hides the window at once and leaves the visible effect to the window's own animation
        // style.
        if (anim == 0) {
            unlock();
            return;
        }
        AnimationHelper helper = new AnimationHelper(true);
        helper.setEndListener(new AnimationHelper.OnAnimationFinishedListener() {
            @Override
            public void onAnimationFinished() {
                unlock();
            }
        });
        // Values 1 to 5 follow DisplayUtils.animationNames: fade, zoom, spin, collapse and rotate.
        // Every other non-zero value, including 6, slides out.
        switch (anim) {
        case 1:
            helper.fadeOut(this, 500, 0);
            break;
        case 2:
            helper.zoomFadeOut(this, 500, 0);
            break;
        case 3:
            helper.spinShrink(this, 0);
            break;
        case 4:
            helper.collapse(this);
            break;
        case 5:
            helper.rotateOut(this);
            break;
        default:
            helper.slideOut(this, 500, 0, 1);
            break;
        }
    }

    public final void launchCamera(View v) {
        start(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
    }

    public final void openSettings(boolean emergency) {
        start(emergency ? new Intent("com.android.phone.EmergencyDialer.DIAL")
                : new Intent(getContext(), MainActivity.class));
    }

    public final void openItem() {
        // Settings is started first and then the lock is hidden, so the settings screen is not
        // left beneath the lock window.
        openSettings(false);
        unlock();
    }

    private void start(Intent intent) {
        try {
            // NEW_TASK lets startActivity work when the view's context is not an Activity. A
            // missing handler, for example for the camera or the emergency dialer, is caught and
            // printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ItemClickBridge {
        void onItemSelected(int position);
    }
}
