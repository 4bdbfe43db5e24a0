/*
 * Base for settings screens: subclasses set the layout choice, preference XML, up button and
 * parent target before this onCreate runs, because onCreate reads those fields once while it
 * builds the screen. onCreate then swaps a waiting view for the settings view on the next
 * main-loop pass. Both the home button and the back key go to the abstract navigateTo when a
 * parent target is set. A title given through setTitleText is applied again on every resume.
 */
package com.smart.mobile.lin.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;

/**
 * This is the base class for lock in settings activity
 * 
 */
public abstract class BaseSettingActivity extends SherlockPreferenceActivity {
	private boolean settingsEnabled;
	private Handler handler = new Handler();
	private boolean useMainLayout;
	private boolean showUpButton = true;
	/**
	 * -1 means no preference XML; onCreate adds preferences only after a subclass has supplied a
	 * resource id.
	 */
	private int preferencesResId = -1;
	private String parentTarget;
	private String title;
	
	private View waitingView;
	private View settingView;
	
	/**
	 * The task is built in the constructor because the field is declared after onCreate. It
	 * touches waitingView and settingView, so it must not run before onCreate has looked them up.
	 */
	public BaseSettingActivity() {
		showSettingsTask = new Runnable() {
			@Override
			public void run() {
				DisplayUtils.helper.doNothing();
				waitingView.setVisibility(View.INVISIBLE);
				settingView.setVisibility(View.VISIBLE);
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(useMainLayout?R.layout.main: R.layout.main_set);
		if(preferencesResId != -1) {
			addPreferencesFromResource(preferencesResId);				
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(showUpButton);
		settingsEnabled = DisplayUtils.isSettingsOut(this);
		waitingView = findViewById(R.id.waiting_msg);
		settingView = findViewById(R.id.setting_view);
		// Posting instead of running inline lets the current layout pass finish before the waiting
		// message is hidden and the settings view shown.
		handler.post(showSettingsTask);
	}
	
	private Runnable showSettingsTask;
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (parentTarget != null) {
				goToParent(parentTarget);
			}
			break;
		}
		// Home still falls through to the superclass after navigating, so its default handling
		// also runs.
		return super.onMenuItemSelected(featureId, item);
	}
	
	public final void setHomeUpEnabled(boolean b) {
		showUpButton = false;
	}
	
	public final void setPreferencesResource(int id) {
		preferencesResId = id;
	}
	
	public final void enableMainLayout(boolean v) {
		useMainLayout = true;
	}
	
	/**
	 * Opens cls through DisplayUtils.openActivity on the main thread about 100 ms after the call.
	 */
	public final void startActivityDelayed(final Class<?> cls) {
		final BaseSettingActivity activity = this;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DisplayUtils.openActivity(activity, cls, true);
			}
		}, 100);
	}
	
	public final void setTitleText(String title) {
		this.title = title;
		setTitle(this.title);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (title != null) {
			setTitle(title);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (parentTarget != null) {
			goToParent(parentTarget);
		} else {
			super.onBackPressed();
		}
	}
 
	@Override
	protected void onDestroy() {
		// Drops a still-pending show task so it cannot run against the views of a destroyed
		// activity.
		handler.removeCallbacks(showSettingsTask);
		super.onDestroy();
	}
	
	public final void goToParent(String parentTarget) {
		navigateTo(parentTarget);
	}
	
	public final void setParentTarget(String target) {
		parentTarget = target;
	}

	
	public abstract void navigateTo(String target);
}
