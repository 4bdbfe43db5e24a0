/*
 * Main settings screen of the locker. onCreate passes the screen's options to BaseSettingActivity
 * and finishes shortly after if Wrap reports no activation. It starts KeyguardManagerService and
 * trims the preference tree by SDK level and by whether DisplayUtils.isSettingsOut holds.
 * onPreferenceTreeClick sends known menu titles to navigateTo and other titles through goToParent,
 * and checkbox clicks start or stop the service. The gallery entry picks an image (request 1),
 * then crops it with the system crop action (request 3) or CropActivity (request 2), and both crop
 * results store the output path under key_gallery. A shared-preference listener keeps the security
 * summary in step with key_pin.
 */
package com.smart.mobile.lin.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.image.NoOpHelper;
import com.smart.mobile.lin.image.StoreLinks;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.util.PreferenceUtils;
import com.smart.mobile.lin.wrap.Wrap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseSettingActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Result of DisplayUtils.isSettingsOut; it enables the system crop path, the key_run checkbox
	 * and the Emergency title.
	 */
	private boolean lockSupported;
	/**
	 * Index into R.array.security_mode, taken from DisplayUtils.hasPin.
	 */
	private int securityMode=0;
	/**
	 * Titles in this list go straight to navigateTo from onPreferenceTreeClick; any other
	 * non-checkbox title goes through goToParent.
	 */
	private final Integer[] menuTitleIds={R.string.top_app,R.string.more_free_app,R.string.pref_text_color,
	                                      R.string.pref_your_text, R.string.wallpaper};
	 private List<String> menuTitles=new ArrayList<String>(); 

	 /**
	  * Output name for the system crop, set each time the gallery entry is chosen; results 2 and 3
	  * store its external file path.
	  */
	 private String cropPhotoPath;
	private NoOpHelper promoManager;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled or failed results are ignored, so key_gallery keeps its previous value.
	    if(resultCode==RESULT_OK) {
	        switch (requestCode) {
            // Request 1 returns the picked image; it goes to the system crop action if one exists,
            // otherwise (or when the image has no file path) to CropActivity.
            case 1:
                if(data==null) 
                    return;
                String path;
                boolean useCrop=false;
                if(lockSupported) {
                    // key_crop_photo is written true the first time a crop handler is found, so
                    // later picks skip the package query.
                    useCrop=PreferenceUtils.getPreferenceBoolean(this, "key_crop_photo", false); 
                    if(!useCrop)
                    {
                        Intent t=new Intent("com.android.camera.action.CROP");
                        t.setType("image/*");
                        // Any activity answering com.android.camera.action.CROP for images counts
                        // as a usable system crop.
                        List<ResolveInfo> targetActivity=getPackageManager().queryIntentActivities(t, 0);
                        
                        if(targetActivity!=null && targetActivity.size()>0) {
                            PreferenceUtils.setPreference(this, "key_crop_photo", true);
                            useCrop=true;
                        }
                    }
                    if(useCrop) {
                        path = PreferenceUtils.getPath(MainActivity.this,data.getData());
                        if(path!=null) {
                            // Null when this activity instance has not set a name through the
                            // gallery entry, so a fresh name is generated.
                            if(cropPhotoPath==null) {
                                cropPhotoPath=DisplayUtils.getGalleryFileName();
                            }
                            String fileName=DisplayUtils.getExternalFilePath(MainActivity.this,cropPhotoPath);
                            Uri destFile=Uri.fromFile(new File(fileName));
                            Uri source=Uri.fromFile(new File(path));
                            
                            Intent cameraIntent = new Intent("com.android.camera.action.CROP");
                            cameraIntent.setDataAndType(source, "image/*");
                            int w=DisplayUtils.getScreenWidth(MainActivity.this);
                            int h=DisplayUtils.getScreenHeight(MainActivity.this);
                            // Passes the destination URI and the screen size, so the system crop
                            // writes to the same file that result 3 later records.
                            DisplayUtils.putCropExtras(cameraIntent,destFile,w,h);
                            
                            // Request 3 shares the result handling of CropActivity's request 2.
                            startActivityForResult(cameraIntent, 3);
                            return;
                        }
                        // A path that cannot be resolved falls back to CropActivity below.
                    }
                }
                // Only the data URI is passed, so CropActivity crops to the screen's aspect ratio
                // and writes under its own default name.
                Intent intent=new Intent(MainActivity.this,CropActivity.class);
                intent.setData(data.getData());
                startActivityForResult(intent, 2);
                break;
            case 3:
            case 2:
               try{
                    // The stored value is the full external path built from cropPhotoPath; a
                    // failure is logged and the previous value stays.
                    PreferenceUtils.setPreference(MainActivity.this, "key_gallery",DisplayUtils.getExternalFilePath(MainActivity.this,cropPhotoPath));
                }catch(Exception e){
                    e.printStackTrace();
                }
                
                break;
            default:
                break;
            }
        }
	}
	
	@SuppressLint("NewApi")
    @SuppressWarnings({ "deprecation" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    setHomeUpEnabled(true);
	    enableMainLayout(false);
	    setPreferencesResource(R.xml.settings);
		super.onCreate(savedInstanceState);
	
	    Wrap wrap=new Wrap();
        // An activation value of 0 or less closes the screen 100 ms later; the rest of onCreate
        // still runs meanwhile.
        int act=wrap.getActivation(this);
        if(act<=0){
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    MainActivity.this.finish();
                }
            }, 100);
        }
	        
	    
	    setTitleText(getString(R.string.app_name));
		StoreLinks.init(this);
		Intent intent=new Intent();
		intent.setClass(this, KeyguardManagerService.class);
		// The lock service is started on every creation of this screen, whatever the enable
		// checkbox shows.
		startService(intent);
		lockSupported=DisplayUtils.isSettingsOut(this);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// The same hasPin value picks the security screen in navigateTo, where 1 opens
		// UnlockPinSettings.
		securityMode = DisplayUtils.hasPin(this);
		String[] sec=getResources().getStringArray(R.array.security_mode);
		String securityName=sec[securityMode];
		Preference prf=findPreference("security");
		prf.setSummary(securityName);
		// remove status bar
		if(Integer.valueOf(Build.VERSION.SDK).intValue()>=Build.VERSION_CODES.KITKAT){
		    ((PreferenceCategory)findPreference("personal_settings")).removePreference(findPreference("key_status_bar"));
		    ((PreferenceCategory)findPreference("personal_settings")).removePreference(findPreference("status_bar_settings"));
		}
		else if(Integer.valueOf(Build.VERSION.SDK).intValue()>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    ((PreferenceCategory)findPreference("personal_settings")).removePreference(findPreference("key_status_bar"));
		}else{
		    ((PreferenceCategory)findPreference("personal_settings")).removePreference(findPreference("status_bar_settings"));
		}
	   if(lockSupported){
	        // The key_run checkbox is added only when lock is supported and the API level is at
	        // least 18; its title is kept in runTitle for matching in onPreferenceTreeClick.
	        if(Integer.valueOf(Build.VERSION.SDK).intValue()>=Build.VERSION_CODES.JELLY_BEAN_MR2){
	            try{
	                runTitle=wrap.getUpT(this);
	                CheckBoxPreference runPref=new CheckBoxPreference(this);
	                runPref.setKey("key_run");
	                runPref.setTitle(runTitle);
	                runPref.setSummary(wrap.getDowT(this));
	                runPref.setDefaultValue(true);
	                PreferenceCategory pref=(PreferenceCategory)findPreference("generic_settings");
	                pref.addPreference(runPref);
	            }catch(Exception e){
	                e.printStackTrace();
	            }
	        }
	   }
	   
	   try{
	       if(lockSupported){
	           // The title is changed only when lock is supported; otherwise the entry is removed
	           // from personal_settings.
	           findPreference("key_etf").setTitle("Emergency");
	       }
	       else{
	           ((PreferenceCategory)findPreference("personal_settings")).removePreference(findPreference("key_etf"));
	       }
	       
	   }catch(Exception e){
	       e.printStackTrace();
	   }
	   
	    // Registered here and unregistered in onDestroy, so onSharedPreferenceChanged runs only
	    // while this screen exists.
	    PreferenceUtils.getSharePreference(this).registerOnSharedPreferenceChangeListener(this);
	   
	    promoManager=new NoOpHelper();
	    loadMenuTitles();
	}
	
	
	
	
     @Override
     protected Dialog onCreateDialog(final int id) {
         // An unknown id returns null.
         AlertDialog dlg=null;
         switch (id) {
         // Choice 0 opens the bundled wallpapers and choice 1 the gallery flow, both by display
         // title through goToParent.
         case ID_DLG_WALLPAPER_SELECTOR:
             dlg=new AlertDialog.Builder(this)
                     .setTitle(R.string.wallpaper)
                     .setSingleChoiceItems(new String[]{getString(R.string.app_wallpaper),getString(R.string.gallery)}
                     , 0,  new DialogInterface.OnClickListener() {
                         
                         @Override
                         public final void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                             if(which==0)
                                 MainActivity.this.goToParent(getString(R.string.app_wallpaper));
                             else 
                                 MainActivity.this.goToParent(getString(R.string.gallery));
                         }
                     })
                  .create();
             break;
            case ID_DLG_RATE:
                // OK and Never both set key_start_rate, so later back presses close the screen
                // without this dialog; all three buttons finish the activity.
                dlg=new AlertDialog.Builder(this).setTitle(R.string.rate).setMessage(R.string.msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.setPreference(MainActivity.this, "key_start_rate", true);
                        StoreLinks.rateApp(MainActivity.this);
                        MainActivity.this.finish();
                    }
                
                }).setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.setPreference(MainActivity.this,"key_start_rate", true);
                        MainActivity.this.finish();
                        
                    }
                    
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        
                    }
                    
                })
                .create();
           break;
           case ID_DLG_APP_STATUS:
               dlg=new AlertDialog.Builder(this)
                       .setTitle(R.string.status_bar_setting)
                       .setSingleChoiceItems(R.array.status_bar_array, PreferenceUtils.getPreferenceInt(this,"key_status_bar_settings", 0)
                       , new DialogInterface.OnClickListener() {
                            
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PreferenceUtils.setPreference(MainActivity.this,"key_status_bar_settings", which);
                            }
                        }).create();
               break;
         case ID_DLG_UNLOCK_ANIMATION:
             // Six local names are used unless isSettingsOut holds, in which case
             // DisplayUtils.animationNames replaces them.
             String[] items=animationNames;
             if(DisplayUtils.isSettingsOut(this))
                 items=DisplayUtils.animationNames;
             dlg=new AlertDialog.Builder(this)
                     .setTitle(R.string.pref_unlock_anim)
                     .setSingleChoiceItems(items, PreferenceUtils.getPreferenceInt(this,"key_unlock_anim", 0)
                     , new DialogInterface.OnClickListener() {
                          
                          @Override
                          public final void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                              PreferenceUtils.setPreference(MainActivity.this,"key_unlock_anim", which);
                          }
                      }).create();
             break;
         }
         
         return dlg;
     }
	 
	 private final String[] animationNames={"animation 01","animation 02",
	            "animation 03","animation 04","animation 05","animation 06"};
	 private  String runTitle="";
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
		    PreferenceUtils.getSharePreference(this).unregisterOnSharedPreferenceChangeListener(this);
	        notifyLockState(3);
	        // With the lock screen disabled, a set pin is cleared to an empty string when this
	        // screen is destroyed.
	        if(!PreferenceUtils.getPreferenceBoolean(this, "key_enable_lockscreen", true)) {
	            
	            if(DisplayUtils.isPinSet(this))
	                PreferenceUtils.setPreference(MainActivity.this,"key_pin","");
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	@Override
	protected void onPause() {
		// Code 1 pause, 2 resume, 3 destroy; notifyLockState currently does nothing with any of
		// them.
		notifyLockState(1);
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    setTitle(R.string.app_name);
	    notifyLockState(2);
	}

	@Override
	public void onBackPressed() {
	    // The rate dialog is shown on every back press until key_start_rate is set.
	    if(PreferenceUtils.getPreferenceBoolean(this, "key_start_rate", false))
	        finish();
	    else
	        showDialog(ID_DLG_RATE);
	}


	private static final int ID_DLG_WALLPAPER_SELECTOR = 0X01;
	private static final int ID_DLG_RATE=0X02;
	private static final int ID_DLG_APP_STATUS=0X03;
	private static final int ID_DLG_UNLOCK_ANIMATION=0X04;
	
	private void loadMenuTitles(){
	    for(Integer id:menuTitleIds){
	        menuTitles.add(getString(id));
	    }
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    String key=preference.getKey();
	    // recommend apps
	    if("key_recommend".equals(key)){ 
	        StoreLinks.showRecommended(this);
	    }
	    else if(!(preference instanceof CheckBoxPreference)) {
	        String name=preference.getTitle().toString();
	        if(menuTitles.contains(name))
	            navigateTo(name);
	        else
	            goToParent(preference.getTitle().toString());
	      }
	    else{
	        String name=preference.getTitle().toString();
	        if(name.equals(getString(R.string.enable_lockscreen_title))){
	            Intent intent=new Intent(this,KeyguardManagerService.class);
	            // By the time this runs the click has already toggled the box, so isChecked is the
	            // new state.
	            if(((CheckBoxPreference)preference).isChecked()) {
	                startService(intent);
	            }
	            else
	                stopService(intent); 
	        }
	        else if(name.equals(runTitle)){
	            Intent intent=new Intent(this,KeyguardManagerService.class);
	            // The service receives cmd_start or cmd_stop according to the box's new state.
	            intent.setAction(((CheckBoxPreference)preference).isChecked()?"cmd_start":"cmd_stop");
                startService(intent);
	        }
	    }
	    
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

    @Override
    public final void navigateTo(String target) {
        final Resources res= getResources();
        // Each branch compares the target with a localized string, so titles in the preference XML
        // must match these resources exactly.
        if(getString(R.string.preview).equals(target)){
            // preview
            Intent i = new Intent(this,KeyguardManagerService.class);
            i.putExtra("extra_start_preview", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        }
        else if(getString(R.string.top_app).equals(target)){
            // no action for this entry
        }
        
        else if(getString(R.string.more_free_app).equals(target)){
            // no action for this entry
        }
        else if(getString(R.string.disable_lock_sreen).equals(target)){
            // disable lock screen
            Intent intent = new Intent();
            intent.setAction("android.app.action.SET_NEW_PASSWORD");
            startActivity(intent);
            
        }
        else if(res.getString(R.string.security_lock_title).equals(target)){
            // UnlockModeSettings is the default; hasPin 1 selects UnlockPinSettings, and any other
            // value keeps the default.
            Class nextActivity = UnlockModeSettings.class;
            int security=DisplayUtils.hasPin(this);
            switch (security) {
            case 0:
                nextActivity=UnlockModeSettings.class;
                break;
            case 1:
                nextActivity=UnlockPinSettings.class;
                break;
            default:
                break;
            }
            DisplayUtils.openActivity(this, nextActivity,false);
            
        }else if(res.getString(R.string.share_to).equals(target)){
            StoreLinks.shareApp(this);
        }else if(res.getString(R.string.rate_this).equals(target)){
            PreferenceUtils.setPreference(MainActivity.this, "key_start_rate",true);
            StoreLinks.rateApp(MainActivity.this);
        }
        else if(res.getString(R.string.more_developer_app).equals(target)){
            StoreLinks.openDeveloperApps(this);
        }
        else if(getString(R.string.wallpaper).equals(target)) {
            showDialog(ID_DLG_WALLPAPER_SELECTOR);
        }else if(getString(R.string.status_bar_setting).equals(target)) {
            showDialog(ID_DLG_APP_STATUS);
        }
        else if(getString(R.string.pref_photo_keypad_settings).equals(target)) {
            DisplayUtils.openActivity(this, PhotoKeypadSettings.class,false);
        }
        else if(getString(R.string.app_wallpaper).equals(target)) {
            DisplayUtils.openActivity(this,Wallpaper.class,false);
        }
        else if(getString(R.string.gallery).equals(target)) {
            try {
                // A new output name is chosen before the picker starts, so each crop from the
                // gallery gets its own file name.
                cropPhotoPath=DisplayUtils.getGalleryFileName();
              
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                // The result arrives in onActivityResult as request 1.
                startActivityForResult(i, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
           
        }else if(getString(R.string.pref_unlock_anim).equals(target)) {
            showDialog(ID_DLG_UNLOCK_ANIMATION);
        }
    } 
	
    private void notifyLockState(int what){
        // Only checks that promoManager exists and performs no action.
        if(promoManager!=null) {
            // nothing to notify
        }
   }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a key_pin change updates the security summary, using the same lookup as onCreate.
        if(key.equals("key_pin")) {
            securityMode = DisplayUtils.hasPin(this);
            String[] sec=getResources().getStringArray(R.array.security_mode);
            String securityName=sec[securityMode];
            Preference prf=findPreference("security");
            prf.setSummary(securityName);
        }
    }

}
