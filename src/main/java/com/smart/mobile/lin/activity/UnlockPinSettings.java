/*
 * Runs a full-screen digit keypad that sets, confirms, verifies or clears the PIN stored in the
 * "key_pin" preference. Each tap appends a digit and lights one indicator dot. When every dot is
 * lit, onClick acts according to requestMode, taken from the "requestCode" extra or left at -1
 * when that extra is absent. enteredCount, enteredPin and firstPin carry state between taps.
 * Failed or intermediate entries are cleared by resetRunnable 100 ms later, and successful ones
 * navigate away or finish.
 */
package com.smart.mobile.lin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.util.ArrayList;

public class UnlockPinSettings extends SherlockPreferenceActivity implements View.OnClickListener, Animation.AnimationListener {
	private final int[] pinButtonIds = new int[] {
		R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, 
		R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, 
		R.id.pin_btn8, R.id.pin_btn9
	};
	/**
	 * Four dots always exist. onCreate appends two more in six-digit mode, so
	 * indicatorViews.size() is the PIN length, 4 or 6.
	 */
	private final int[] pinIndicatorIds = new int[] {
		R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4
	};
	/**
	 * -1 means no "requestCode" extra was given. It selects the verify-only branch in onClick and
	 * MainActivity as the exit target.
	 */
	private int requestMode = -1;
	/**
	 * Holds the first entry of a new PIN until a matching second entry arrives. It is empty while
	 * no first entry is pending.
	 */
	private String firstPin = "";
	private StringBuffer enteredPin = new StringBuffer();
	
	private int enteredCount;
	private boolean exiting;
	private boolean animationEnabled;
	private ArrayList<ImageView> indicatorViews = new ArrayList<ImageView>();
	private TextView titleView;
	private Handler handler = new Handler();
	/**
	 * Clears the count, the typed digits and every dot, so the next tap starts a fresh entry.
	 * firstPin and the title text are left as they are.
	 */
	private Runnable resetRunnable = new Runnable() {
		
		@Override
		public void run() {
			enteredCount = 0;
			enteredPin.delete(0, enteredPin.length());
			for (ImageView iv : indicatorViews) {
				iv.setImageResource(R.drawable.pin_normal);
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_digital_settings);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Dot animations run only when DisplayUtils.isSettingsOut returns true.
        animationEnabled = DisplayUtils.isSettingsOut(this);
        titleView = (TextView) findViewById(R.id.pin_title);
        titleView.setTypeface(DisplayUtils.getLightTypeface(this));
        
        for (int i = 0; i < pinButtonIds.length; i++) {
        	ImageView imageView = (ImageView) findViewById(pinButtonIds[i]);
        	imageView.setOnClickListener(this);
        	
    		RelativeLayout.LayoutParams params;
    		// Applies the same dp offsets per key as the photo keypad screen, so both keypads are
    		// laid out alike.
    		int px = PreferenceUtils.dip2px(this, 1.0F);
    		switch (pinButtonIds[i]) {
	        	case R.id.pin_btn0:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * -15;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn1:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * -10;
	        		params.rightMargin = px * 50;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn2:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * 8;
	        		params.rightMargin = px * 15;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn3:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * -8;
	        		params.leftMargin = px * 50;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn7:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * -8;
	        		params.rightMargin = px * 50;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn8:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * 8;
	        		params.leftMargin = px * 15;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn9:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * -10;
	        		params.leftMargin = px * 50;
	        		imageView.setLayoutParams(params);
	        		break;
	        		
	        	case R.id.pin_btn5:
	        		params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
	        		params.topMargin = px * 30;
	        		params.leftMargin = px * 5;
	        		params.rightMargin = params.leftMargin;
	        		imageView.setLayoutParams(params);
	        		break;
    		}
        }
    	// The four static dots are added first, so dot i lights up for the i-th digit typed.
    	for (int i = 0; i < pinIndicatorIds.length; i++) {
        	ImageView imageView = (ImageView) findViewById(pinIndicatorIds[i]);
        	imageView.setImageResource(R.drawable.pin_normal);
        	indicatorViews.add(imageView);
        }
        
        boolean sixDigitPin = false;
        Intent intent = getIntent();
        if (intent.hasExtra("requestCode")) {
        	// hasExtra has already confirmed the key, so the default 1 is used only if the extra
        	// is stored as a non-int type.
        	requestMode = getIntent().getIntExtra("requestCode", 1);
        	// With a request code, six-digit mode depends only on whether "extra_password" is
        	// present, not on its value.
        	sixDigitPin = intent.hasExtra("extra_password");
        	
        } else {
        	String pin = PreferenceUtils.getPreferenceString(this, "key_pin", "");
        	// Without a request code, the dot count follows the stored PIN: a 6-character PIN
        	// gives six dots, and anything else, including none, gives four.
        	sixDigitPin = (pin.length() == 6);
        }
        
        if (sixDigitPin) {
        	LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.pin_indicate);
        	ImageView imageView = new ImageView(this);
    		ImageView imageView2 = new ImageView(this);
        	imageView.setImageResource(R.drawable.pin_normal);
        	imageView2.setImageResource(R.drawable.pin_normal);
        	
        	int indicateSize = getResources().getDimensionPixelSize(R.dimen.pin_indicate_size);
        	LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(indicateSize, indicateSize);
        	llparams.gravity = Gravity.CENTER_VERTICAL;
    		LinearLayout.LayoutParams llparams2 = new LinearLayout.LayoutParams(indicateSize, indicateSize);
    		// Margins equal to the dot size on both sides space the sixth dot from its neighbours.
    		llparams2.leftMargin = indicateSize;
    		llparams2.rightMargin = indicateSize;
    		llparams2.gravity = Gravity.CENTER_VERTICAL;
    		indicatorLayout.addView(imageView, llparams);
    		indicatorLayout.addView(imageView2, llparams2);
        	indicatorViews.add(imageView);
        	indicatorViews.add(imageView2);
        }
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				navigateAway();
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		// An id outside the keypad would still count as a "0" digit.
		String char_pwd = "0";
		switch (v.getId()) {
			case R.id.pin_btn0:
				char_pwd = "0";
				break;
				
			case R.id.pin_btn1:
				char_pwd = "1";
				break;
				
			case R.id.pin_btn2:
				char_pwd = "2";
				break;
				
			case R.id.pin_btn3:
				char_pwd = "3";
				break;
				
			case R.id.pin_btn4:
				char_pwd = "4";
				break;
				
			case R.id.pin_btn5:
				char_pwd = "5";
				break;
				
			case R.id.pin_btn6:
				char_pwd = "6";
				break;
				
			case R.id.pin_btn7:
				char_pwd = "7";
				break;
				
			case R.id.pin_btn8:
				char_pwd = "8";
				break;
				
			case R.id.pin_btn9:
				char_pwd = "9";
				break;
		}
		
		// Extra taps after the last dot are ignored until resetRunnable runs, because enteredCount
		// is capped at the dot count.
		if (enteredCount < indicatorViews.size()) {
			enteredPin.append(char_pwd);
			indicatorViews.get(enteredCount).setImageResource(R.drawable.pin_press);
			if (animationEnabled) {
				final ImageView imageView = indicatorViews.get(enteredCount);
				Animation cycleOut = AnimationUtils.loadAnimation(this, R.anim.cycle_out);
				final Animation cycleIn = AnimationUtils.loadAnimation(this, R.anim.cycle_in);
				// cycle_in starts once cycle_out has played.
				imageView.startAnimation(cycleOut);
				imageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						imageView.startAnimation(cycleIn);
					}
				}, cycleOut.getDuration());
			}
			enteredCount++;
		} else {
			return;
		}
		
		// Runs only on the tap that fills the last dot. For a 4-dot pad that is the fourth tap.
		if (enteredCount >= indicatorViews.size()) {
			switch (requestMode) {
				// Java matches case labels regardless of their order, so default handles -1 and
				// every mode other than 1, 2 and 3. It verifies the stored PIN and opens
				// UnlockModeSettings on a match.
				default:
					if (!checkPin(enteredPin.toString())) {
						titleView.setText(R.string.pin_not_match);
						resetIndicatorsDelayed();
					} else {
						DisplayUtils.openActivity(this, UnlockModeSettings.class, true);
					}
					break;
					
				// Mode 1 sets a new PIN through the enter-then-confirm steps in processPinEntry.
				case 1:
					processPinEntry();
					break;
					
				// Mode 2 requires the current PIN. On a match it writes an empty PIN and returns
				// RESULT_OK to the caller.
				case 2:
					if (checkPin(enteredPin.toString())) {
						savePin(false);
						setResult(RESULT_OK);
						finish();
					} else {
						titleView.setText(R.string.retry_pins);
						resetIndicatorsDelayed();
					}
					break;
					
				// Mode 3 sets a PIN when none is stored. Otherwise a correct entry clears the
				// stored PIN, and the keypad resets either way without leaving.
				case 3:
					String pin = PreferenceUtils.getPreferenceString(this, "key_pin", "");
					if ("".equals(pin)) {
						processPinEntry();
					} else {
						if (checkPin(enteredPin.toString())) {
							firstPin = "";
							savePin(false);
						}
						resetIndicatorsDelayed();
					}
					break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		navigateAway();
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Opens the same destination as navigateAway, but only after an exit has been started.
		if (exiting) {
			DisplayUtils.openActivity(this, 
					requestMode == -1 ? MainActivity.class : UnlockModeSettings.class, true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	/**
	 * For example, typing 1234 stores firstPin and asks for confirmation. 1243 then shows the
	 * retry text but keeps firstPin, so a following 1234 still saves "1234" and opens
	 * MainActivity.
	 */
	private void processPinEntry() {
		if ("".equals(firstPin)) {
			firstPin = enteredPin.toString();
			titleView.setText(R.string.confirm_pins);
		} else {
			if (enteredPin.toString().equals(firstPin)) {
				savePin(true);
				DisplayUtils.openActivity(this, MainActivity.class, true);
				return;
			} else {
				titleView.setText(R.string.retry_pins);
			}
		}
		resetIndicatorsDelayed();
	}

	/**
	 * true writes firstPin as the new PIN. false writes an empty string, which clears the PIN.
	 */
	private void savePin(boolean pinValid) {
		PreferenceUtils.setPreference(this, "key_pin", pinValid ? firstPin : "");
	}
	
	private void resetIndicatorsDelayed() {
		// The 100 ms delay lets the last lit dot show briefly before resetRunnable clears it.
		handler.postDelayed(resetRunnable, 100);
	}
	
	/**
	 * Compares the entry with the stored PIN. With no PIN stored, the stored value is "", which a
	 * full-length entry never equals.
	 */
	private boolean checkPin(String entered) {
		String pin = PreferenceUtils.getPreferenceString(this, "key_pin", "");
		return pin.equals(entered);
	}
	
	private void navigateAway() {
		// Marks the exit so that onAnimationEnd, if it is called, also heads to the same
		// destination.
		exiting = true;
		DisplayUtils.openActivity(this, 
				requestMode == -1 ? MainActivity.class : UnlockModeSettings.class, true);
	}
}
