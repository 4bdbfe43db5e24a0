/*
 * Settings screen for the photo keypad. It sets the parent target and preference XML before
 * super.onCreate and sends every clicked title through goToParent. navigateTo returns to
 * MainActivity for the app name and opens UnlockPhotoSettings for the set-photo-keypad entry.
 */
package com.smart.mobile.lin.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;

public class PhotoKeypadSettings  extends BaseSettingActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setParentTarget(getString(R.string.app_name));
		setPreferencesResource(R.xml.photo_keypad_settings);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.pref_photo_keypad_settings));
	}
	
	@Override
	@Deprecated @SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    // Every click is routed by title, including the entries navigateTo does not handle, which
	    // then do nothing.
	    goToParent(preference.getTitle().toString());
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	@Override
	public final void navigateTo(String target) {
	    if(getString(R.string.app_name).equals(target)) 
	        startActivityDelayed(MainActivity.class);
	    
	    else if(getString(R.string.pref_set_photo_keypad).equals(target)) {
	         DisplayUtils.openActivity(PhotoKeypadSettings.this, UnlockPhotoSettings.class, true);
	    }
	}

}
