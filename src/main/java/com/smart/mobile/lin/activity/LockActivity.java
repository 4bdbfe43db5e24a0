/*
 * Keeps the lock screen activity over the keyguard and ties it to KeyguardManagerService. onCreate
 * binds to the service; once connected, the activity registers as the dismiss listener of the
 * service's lock view. It finishes when that view reports a dismiss or the service disconnects. In
 * auto-unlock mode, each pause schedules checkTaskRunnable 500 ms later, and resume or destroy
 * cancel it. The check looks at the top running task with the screen on: another app on top resets
 * the lock view's root view, while the home launcher or system UI on top relaunches this activity.
 */
package com.smart.mobile.lin.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.WindowManager;

import com.smart.mobile.lin.overlay.LockWindow;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.util.PreferenceUtils;

/**
 * Shown over the keyguard; watches the foreground task while the lock screen is up.
 */
public class LockActivity extends Activity implements LockWindow.DismissListener  {
    /**
     * Set in onDestroy so a later service disconnect does not call finish again.
     */
    private boolean destroyed=false;
    /**
     * Package of the default home activity; null when the resolved activity belongs to the
     * "android" package, as happens when no default launcher is chosen.
     */
    private String homePackage;
    private ActivityManager activityManager;
    /**
     * Filled in asynchronously by onServiceConnected; until then checkTaskRunnable does nothing.
     */
    private KeyguardManagerService cmdService;
    /**
     * Once a dismiss has been requested, a pending task check neither resets nor relaunches the
     * lock view.
     */
    private boolean finishRequested=false;
   
    private PowerManager powerManager;
    private Handler handler = new Handler();
    /**
     * Only updated in auto-unlock mode, because updateLockState ignores every call otherwise.
     */
    private boolean isPaused=false;
    /**
     * Read once in onCreate, so changing the preference affects only activities created later.
     */
    private boolean autoUnlockMode=false;
    

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 powerManager=(PowerManager) getSystemService(Context.POWER_SERVICE);
		 activityManager= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		Intent intent= new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info=getPackageManager().resolveActivity(intent, 0);
		homePackage=info.activityInfo!=null && !info.activityInfo.packageName.equals("android")?
		        info.activityInfo.packageName:null;
        autoUnlockMode=PreferenceUtils.getPreferenceBoolean(this,"key_auto_unlock", false);
        try{
            // These flags let the window show above the keyguard and dismiss it; a failure is
            // logged and creation continues.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
           
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
            // supplies cmdService later.
            bindService(new Intent(LockActivity.this,KeyguardManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
       
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        // Code 1 schedules the foreground-task check in updateLockState.
        updateLockState(1);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Code 2 cancels any check scheduled by a previous pause.
        updateLockState(2);
    }
    
    public final boolean isPaused(){
        return isPaused;
    }
    
    @Override
    public final void onDismissed() {
        finishRequested=true;
        finish();
        
    }
    
    
    private Runnable checkTaskRunnable = new Runnable() {
        
        @Override
        public final void run() {
            // Looks only at the single most recent task, which is the one in front.
            ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
            String topPackage = info.topActivity.getPackageName();
            if(!finishRequested && cmdService!=null) {
                // Another app in front with the screen on: the lock view resets its root view
                // instead of relaunching the activity.
                if(!topPackage.equals(getPackageName()) &&  !topPackage.equals(homePackage)
                        && !topPackage.equals("com.android.systemui") &&  powerManager.isScreenOn()){
                    cmdService.getLockView().resetRootView();
                }
                else if((topPackage.equals(homePackage) || topPackage.equals("com.android.systemui"))
                        && powerManager.isScreenOn() &&(cmdService!=null)) {
                    // Home or system UI in front means the user left the lock screen without
                    // dismissing it, so it is brought back.
                    cmdService.getLockView().relaunchLockActivity(LockActivity.this);
                }
            }
        }
    };
    
    
    private void updateLockState(int what){
        // When auto-unlock mode is off, every code is ignored and no task check is ever scheduled.
        if(autoUnlockMode)
        switch(what){
            case 1: // OnPause
                isPaused=true;
                // Removing first keeps at most one pending check when onPause fires repeatedly.
                handler.removeCallbacks(checkTaskRunnable);
                // The 500 ms delay gives the next task time to reach the front before
                // getRunningTasks is read.
                handler.postDelayed(checkTaskRunnable, 500);
                break;
            case 2: // onResume
                isPaused=false;
                 handler.removeCallbacks(checkTaskRunnable);
                break;
            case 3: // On Destroy
                handler.removeCallbacks(checkTaskRunnable);
                break;
        }
    }
    
    
	 private ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            if (destroyed) return;
            finish();
            
        }
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Only the service's own LocalBinder is accepted; any other binder leaves cmdService
            // null.
            if (service instanceof KeyguardManagerService.LocalBinder) {
                KeyguardManagerService.LocalBinder binder = (KeyguardManagerService.LocalBinder) service;
                cmdService=binder.getService();
                cmdService.getLockView().setDismissListener(LockActivity.this);
               
            }

        }

    };
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending check before the service is unbound, so it cannot run against a dead
        // activity.
        updateLockState(3);
        destroyed=true;
       
        try{
            // A failure here is logged rather than thrown, so onDestroy always completes.
            unbindService(serviceConnection);
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }


  
}
