/*
 * Screen for choosing the unlock mode. When DisplayUtils.isSettingsOut holds, the pin and pattern
 * entries are retitled "4 Password" and "6 Password"; otherwise the pattern entry is removed.
 * Every click goes through goToParent to navigateTo. There, "none" clears key_pin, and the
 * password titles open UnlockPinSettings with request code 1 and close this screen.
 */
package com.smart.mobile.lin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

public class UnlockModeSettings extends BaseSettingActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	setParentTarget(getString(R.string.app_name));
		setPreferencesResource(R.xml.security_settings);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.security_lock_title));
        
        if(DisplayUtils.isSettingsOut(this)){
            // navigateTo matches these literal titles, so renaming them here requires changing
            // that comparison as well.
            findPreference("key_pin").setTitle("4 Password");
            findPreference("key_pattern").setTitle("6 Password");
        }
        else{
            getPreferenceScreen().removePreference(findPreference("key_pattern"));
        }
       
	}
    @Override
    @SuppressWarnings("deprecation")
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        goToParent(preference.getTitle().toString());
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    @Override
    public final void navigateTo(String target) {
        if(getString(R.string.app_name).equals(target)) 
            startActivityDelayed(MainActivity.class);
        
        else if(getString(R.string.none).equals(target)) {
            String key="key_pin";
            SharedPreferences sp=PreferenceUtils.getSharePreference(UnlockModeSettings.this);
            SharedPreferences.Editor editor=sp.edit();
            // An empty key_pin means no pin; commit writes it synchronously, before MainActivity
            // is opened.
            editor.putString(key, "");
            editor.commit();
            DisplayUtils.openActivity(this, MainActivity.class, true);
        }
        else if("Pin".equals(target) || "4 Password".equals(target) || "6 Password".equals(target)){
            Intent intent=new Intent();
            // The request code travels both as an extra and as the activity request code;
            // extra_password is added only for "6 Password".
            intent.putExtra("requestCode", 1);
            if("6 Password".equals(target))
                intent.putExtra("extra_password", true);
            intent.setClass(UnlockModeSettings.this, UnlockPinSettings.class);
            startActivityForResult(intent, 1);
            finish();
        }
      
    }
    
   
}
