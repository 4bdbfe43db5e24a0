/*
 * Holds the full-screen portrait overlay that is added directly to the WindowManager. show
 * inflates main_activity into a FrameLayout, takes format, animation, flags and type from Wrap and
 * DisplayUtils, and adds the layout. hide removes it, drops both views so the next show rebuilds
 * them, and fires the dismiss listener once. show, hide and the accessors are synchronized on the
 * instance, but setVisibility and relaunchLockActivity are not.
 */
package com.smart.mobile.lin.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.smart.mobile.lin.activity.LockActivity;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.ui.RootView;
import com.smart.mobile.lin.util.PreferenceUtils;
import com.smart.mobile.lin.wrap.Wrap;

/**
 * This class is the main overlay view of the application
 * 
 */
public final class LockWindow {
	private WindowManager windowManager;
	private FrameLayout container;
	private View contentView;
	private WindowManager.LayoutParams layoutParams;
	private boolean shown;
	private DismissListener dismissListener;
	private Wrap wrapper;
	
	public LockWindow(Context context) {
		shown = false;
		wrapper = new Wrap();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		Wrap.getMobile().equals(DisplayUtils.getSignatureKey(context));
	}
	
	public final synchronized void show(Context context) {
		// Keeps the same container from being added twice, which WindowManager rejects; a repeated
		// call only applies visibility again.
		if (!shown) {
			// contentView is null after construction and after each hide, so every show that
			// follows a hide builds a fresh view tree.
			if (contentView == null) {
				container = new FrameLayout(context);
				contentView = View.inflate(context, R.layout.main_activity, null);
				Wrap.getMobile().equals(DisplayUtils.getSignatureKey(context));
				layoutParams.format = wrapper.getParams(context);
				
				// A preference value of 0, the default, uses the window animation from Wrap; any
				// other value turns window animations off.
				if (PreferenceUtils.getPreferenceInt(context, "key_unlock_anim", 0) == 0) {
					layoutParams.windowAnimations = wrapper.getWinP(context);
				} else {
					layoutParams.windowAnimations = 0;
				}
				
				// If computing the flags or type throws, the exception is only logged and addView
				// uses whatever values the params already hold.
				try {
					layoutParams.flags = DisplayUtils.getLockWindowFlags(context,wrapper);
					layoutParams.type = DisplayUtils.getStatusBarWindowType(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				((RootView) contentView.findViewById(R.id.rootView)).setUnlockListener(this);
				container.addView(contentView);
			}
			windowManager.addView(container, layoutParams);
		}
		setVisibility(View.VISIBLE);
		shown = true;
	}

	public final synchronized void hide() {
		if (windowManager != null) {
			if (shown) {
				// removeView runs only while shown, so calling hide twice or before show does not
				// try to remove a view that is not attached.
				windowManager.removeView(container);
				contentView = null;
				container = null;
			}
		}
		shown = false;
		try {
			if (dismissListener != null) {
				dismissListener.onDismissed();
				// Cleared after it fires, so each registered listener is notified at most once.
				dismissListener = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public final void relaunchLockActivity(Context context) {
		try {
			// Relaunches only when the listener is a LockActivity that reports itself paused; a
			// listener of any other type throws ClassCastException, which is caught and logged.
			if (dismissListener != null && ((LockActivity) dismissListener).isPaused()) {
				Intent intent = new Intent(context, LockActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final synchronized boolean isShown() {
		return shown;
	}
	
	public final synchronized View getContentView() {
		return contentView;
	}
	
	public final synchronized void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	
	public final synchronized void resetRootView() {
		if (contentView != null) {
			RootView rootView = (RootView) contentView.findViewById(R.id.rootView);
			rootView.unlock();
		}
	}
	
	public final void setVisibility(int visibility) {
		if(container != null)
			container.setVisibility(visibility);

		if(contentView != null)
			contentView.setVisibility(visibility);
	}
	
	public interface DismissListener {
		void onDismissed();
	}
}
