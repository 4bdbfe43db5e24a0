/*
 * Lets the user assign a photo to each of the ten keypad keys. Tapping a key records its digit and
 * target file name, then dialog 1 offers the app's Wallpaper screen (request 3) or the system
 * content picker (request 1). onActivityResult measures the key size once and sends the picked
 * image to a crop step: the system CROP action (request 4) when cropEnabled and the path resolves,
 * otherwise CropActivity (request 2). Any other successful result stores the external file path in
 * the preference for the selected key and refreshes that key's view.
 */
package com.smart.mobile.lin.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.image.PhotoKeys;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.ui.ShapeView;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.io.File;
import java.util.List;

public class UnlockPhotoSettings extends SherlockPreferenceActivity implements View.OnClickListener {
	/**
	 * Position i holds the view id of key digit i, so selectedIndex indexes back into it to find
	 * the view to refresh after cropping.
	 */
	private final int[] pinButtonIds = new int[] {
		R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, 
		R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, 
		R.id.pin_btn8, R.id.pin_btn9
	};
	
	/**
	 * Digit 0–9 of the last tapped key. It also indexes PhotoKeys.photoKeyNames when the cropped
	 * photo's path is saved.
	 */
	private int selectedIndex;
	/**
	 * Both stay 0 until the first picker result, when they are read from pin_btn0 and then reused
	 * as the crop target size.
	 */
	private int photoWidth, photoHeight;
	/**
	 * Set by onClick for the tapped key. It names both the crop output file and the path saved to
	 * preferences.
	 */
	private String photoFileName;
	
	/**
	 * True only when onCreate ran with isSettingsOut true and found a cached or freshly detected
	 * handler for the CROP intent.
	 */
	private boolean cropEnabled = false;

	@Override
	@Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only id 1, the photo-source chooser, is built here. Other ids go to the superclass.
        switch (id) {
        
	        case 1:
	        	// Lets the anonymous click listener reach the activity to start the picker
	        	// activities.
	        	final UnlockPhotoSettings activity = this;
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.pref_set_photo_keypad)
	    			.setSingleChoiceItems(new String[] {
	    				getString(R.string.wallpaper),
	    				getString(R.string.gallery)
	    			}, 0, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 is the wallpaper option and item 1 the gallery option,
							// matching the order of the strings above. The request codes 3 and 1
							// chosen here decide which branch onActivityResult takes.
							if (which == 0) {
								Intent intent = new Intent(activity, Wallpaper.class);
								intent.putExtra("extra_wallpaper", true);
								activity.startActivityForResult(intent, 3);
								dialog.dismiss();
							} else {
								// If no app handles ACTION_GET_CONTENT for images,
								// startActivityForResult throws. The exception is printed and the
								// dialog is already dismissed, so the screen stays as it was.
								try {
									dialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									activity.startActivityForResult(intent, 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					})
	    			.create();
	        	break;
	        	
	        default:
	        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_settings);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // The flag is read once, before the loop, and applied through the static
        // ShapeView.setShowOverlay on every pass.
        boolean photoNumberDisplayed = DisplayUtils.isPhotoNumberShown(this);
        RelativeLayout.LayoutParams params;
        for (int i = 0; i < pinButtonIds.length; i++) {
        	ShapeView shapeView = (ShapeView) findViewById(pinButtonIds[i]);
        	shapeView.activate(true);
        	ShapeView.setShowOverlay(photoNumberDisplayed);
        	shapeView.setOnClickListener(this);
        	
    		// px is whatever dip2px returns for 1 dp, so each margin below is a dp count scaled by
    		// it. If it returns 2, pin_btn1 gets topMargin -20 and rightMargin 100.
    		int px = PreferenceUtils.dip2px(this, 1.0F);
    		// Keys 4 and 6 have no case and keep the margins from the layout file.
    		switch (pinButtonIds[i]) {
	        	case R.id.pin_btn0:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * -15;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn1:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * -10;
	        		params.rightMargin = px * 50;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn2:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * 8;
	        		params.rightMargin = px * 15;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn3:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * -8;
	        		params.leftMargin = px * 50;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn7:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * -8;
	        		params.rightMargin = px * 50;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn8:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * 8;
	        		params.leftMargin = px * 15;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn9:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * -10;
	        		params.leftMargin = px * 50;
	        		shapeView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn5:
	        		params = (RelativeLayout.LayoutParams) shapeView.getLayoutParams();
	        		params.topMargin = px * 30;
	        		params.leftMargin = px * 5;
	        		params.rightMargin = params.leftMargin;
	        		shapeView.setLayoutParams(params);
	        		break;
    		}
        }
        
        // check crop supporting
        if (DisplayUtils.isSettingsOut(this)) {
        	// A cached true skips the package query. A false result is never written, so the query
        	// runs again on each onCreate until a crop handler is found.
        	cropEnabled = PreferenceUtils.getPreferenceBoolean(this, "key_crop_photo", false);
        	if (!cropEnabled) {
	            Intent intent = new Intent("com.android.camera.action.CROP");
	            intent.setType("image/*");
	            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
	            
	            if (list != null && list.size() > 0) {
	                cropEnabled = true;
	                PreferenceUtils.setPreference(this, "key_crop_photo", true);
	            }
        	}
        }
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The Up button goes back to PhotoKeypadSettings, and the event is still passed to the
		// superclass afterwards.
		switch (item.getItemId()) {
			case android.R.id.home:
				openPhotoKeypadSettings();
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		// A view whose id is not a key leaves selectedIndex at its previous value.
		switch (v.getId()) {
			case R.id.pin_btn0:
				selectedIndex = 0;
				break;
				
			case R.id.pin_btn1:
				selectedIndex = 1;
				break;
				
			case R.id.pin_btn2:
				selectedIndex = 2;
				break;
				
			case R.id.pin_btn3:
				selectedIndex = 3;
				break;
				
			case R.id.pin_btn4:
				selectedIndex = 4;
				break;
				
			case R.id.pin_btn5:
				selectedIndex = 5;
				break;
				
			case R.id.pin_btn6:
				selectedIndex = 6;
				break;
				
			case R.id.pin_btn7:
				selectedIndex = 7;
				break;
				
			case R.id.pin_btn8:
				selectedIndex = 8;
				break;
				
			case R.id.pin_btn9:
				selectedIndex = 9;
				break;
		}
		
		// The digit is passed as a string, so key 7 asks for the file name for "7".
		photoFileName = DisplayUtils.getKeypadPhotoFileName(selectedIndex + "");
		showDialog(1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the key's stored photo unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1 || requestCode == 3) {
				if (data != null) {
					// pin_btn0's measured size serves as the crop size for whichever key was
					// chosen. It is measured only once, because photoWidth stays non-zero after
					// that.
					if (photoWidth == 0) {
						ImageView view = (ImageView) findViewById(R.id.pin_btn0);
						photoWidth = view.getWidth();
						photoHeight = view.getHeight();
					}
					
					Intent intent;
					
					// Request 1 (gallery) can use the system cropper. Request 3 (wallpaper) always
					// goes through CropActivity.
					if (requestCode == 1) {
						if (cropEnabled) {
							String filePath = PreferenceUtils.getPath(this, data.getData());
							if (filePath != null) {
								// photoFileName is normally set by onClick. The gallery name is
								// only a fallback so that the output path is never built from
								// null.
								if (photoFileName == null) {
									photoFileName = DisplayUtils.getGalleryFileName();
								}
								
								String path = DisplayUtils.getExternalFilePath(this, photoFileName);
								Uri output = Uri.fromFile(new File(path));
								intent = new Intent("com.android.camera.action.CROP");
		    	                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
		    	                DisplayUtils.putCropExtras(intent, output, photoWidth, photoHeight);
		    	                // Request 4 returns to the final else branch below, which saves
		    	                // the path to which this crop wrote its output.
		    	                startActivityForResult(intent, 4);
								return;
							}
							// A path that could not be resolved falls back to the in-app crop below.
						}
						
						// The picked image's URI is handed to the in-app cropper as the intent
						// data.
						intent = new Intent(this, CropActivity.class);
						intent.setData(data.getData());
					} else {
						intent = new Intent(this, CropActivity.class);
						// The wallpaper screen's choice is forwarded to CropActivity as an int,
						// read with a default of 0.
						if (data.hasExtra("extra_wallpaper")) {
							intent.putExtra("extra_wallpaper", data.getIntExtra("extra_wallpaper", 0));
						}
					}
					// CropActivity receives the target size and the file name for the chosen key,
					// and comes back with request 2.
					intent.putExtra("extra_width", photoWidth);
					intent.putExtra("extra_height", photoHeight);
					intent.putExtra("extra_photo_path", photoFileName);
					startActivityForResult(intent, 2);
				}
			} else {
				// Reached for requests 2 and 4, and for any other request code that returns OK.
				// The path is rebuilt from photoFileName, so it matches the file name given to the
				// cropper.
				try {
					String path = DisplayUtils.getExternalFilePath(this, photoFileName);
					// The preference key is chosen by selectedIndex, so key 3's photo is stored
					// under PhotoKeys.photoKeyNames[3].
					PreferenceUtils.setPreference(this, PhotoKeys.photoKeyNames[selectedIndex], path);
					((ShapeView) findViewById(pinButtonIds[selectedIndex])).refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		openPhotoKeypadSettings();
	}
	
	/**
	 * Shared by the Up button and the back key, so both leave this screen the same way.
	 */
	private void openPhotoKeypadSettings() {
		DisplayUtils.openActivity(this, PhotoKeypadSettings.class, true);
	}
}
