/*
 * Shows a numeric PIN keypad and checks what the user types against the PIN stored in preferences.
 * onFinishInflate reads the settings once, styles the title and cancel controls, and builds the
 * list of indicator dots: four, or six when the stored PIN has six characters. Each key tap in
 * onClick adds a digit and fills one dot. Once every dot is filled, a match posts verifyTask to
 * notify the RootView listener, and a mismatch plays a shake animation whose end callback clears
 * the input. setListener and the two mode setters must be called before a matching PIN is entered,
 * or verifyTask does nothing.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.util.ArrayList;

public class UnlockPinView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener{
	/**
	 * One dot per PIN character, in entry order, so inputCount - 1 is the index of the last filled
	 * dot.
	 */
	private ArrayList<ImageView> indicators = new ArrayList<ImageView>();
	/**
	 * Holds the typed digits; its length is kept equal to inputCount by onClick and
	 * onAnimationEnd.
	 */
	private StringBuffer input = new StringBuffer();
	private int inputCount;
	private boolean quickPassword = true;
	private Animation shakeAnimation;
	private String password;
	private LinearLayout indicatorLayout;
	private TextView cancelButton;
	private boolean emergencyMode;
	private boolean resetMode;
	private boolean animateKeys;
	
	private boolean randomPassword;
	/**
	 * Digit shown on each key, indexed by the key's position in buttonIds; set only when
	 * randomPassword is true.
	 */
	private Integer[] randomDigits;
	
	/**
	 * Set to null by verifyTask after one use, so a later matching entry does nothing until
	 * setListener is called again.
	 */
	RootView listener;
	private Context context;
	
	public UnlockPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Posted 200 ms after a match, so the last dot is drawn pressed before the listener acts;
	 * emergency mode takes precedence over reset mode.
	 */
	private Runnable verifyTask = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				if (emergencyMode) {
					listener.launchCamera(null);
					listener.finishUnlock();
				} else if (resetMode){
					listener.openItem();
				} else {
					listener.finishUnlock();
				}
				listener = null;
			}
		}
	};

	/**
	 * Array position equals the key's default digit and is the index into randomDigits.
	 */
	private final int[] buttonIds = new int[] {
			R.id.pin_btn0,
			R.id.pin_btn1,
			R.id.pin_btn2,
			R.id.pin_btn3,
			R.id.pin_btn4,
			R.id.pin_btn5,
			R.id.pin_btn6,
			R.id.pin_btn7,
			R.id.pin_btn8,
			R.id.pin_btn9
			};
	private final int[] indicatorIds = new int[] {
			R.id.pin_1,
			R.id.pin_2,
			R.id.pin_3,
			R.id.pin_4,
			};
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		animateKeys = DisplayUtils.isSettingsOut(context);
		// Without a stored PIN mode of 1, no key, cancel or indicator is wired up, so taps on this
		// view do nothing.
		if (DisplayUtils.hasPin(context) != 1)
			return;
		
		randomPassword = PreferenceUtils.getPreferenceBoolean(context, "key_ramdom_psw", false);
		if (randomPassword)
			randomDigits = DisplayUtils.shuffledIndices(10);
		
		quickPassword = PreferenceUtils.getPreferenceBoolean(context, "key_quick_password", false);
		// With quick password on, cancelButton stays null, so every later cancelButton use is
		// null-checked.
		if (!quickPassword) {
			Typeface light = DisplayUtils.getRobotoLightTypeface(context);
			((TextView) findViewById(R.id.pin_title)).setTypeface(light);
			
			cancelButton = (TextView) findViewById(R.id.cancel);
			cancelButton.setTypeface(light);
			cancelButton.setOnClickListener(this);
			
			int color = DisplayUtils.getTextColor(context);
			((TextView)findViewById(R.id.pin_title)).setTextColor(color);
			cancelButton.setTextColor(color);
			
			// The Emergency label appears only when both the preference and the settings check are
			// true; it opens settings through the listener instead of going through onClick.
			if (PreferenceUtils.getPreferenceBoolean(context, "key_etf", false)
					&& DisplayUtils.isSettingsOut(context)) {
				TextView fac =  (TextView) findViewById(R.id.fac);
				fac.setVisibility(View.VISIBLE);
				fac.setTypeface(light);
				fac.setText("Emergency");
				fac.setTextColor(DisplayUtils.getTextColor(context));
				fac.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.openSettings(true);
					}
				});
			}
		}
		
		// These four dots always exist; the six-digit case appends two more after them.
		indicatorLayout = (LinearLayout) findViewById(R.id.pin_indicate);
		for (int i = 0; i < indicatorIds.length; i++) {
			ImageView indicator = (ImageView) findViewById(indicatorIds[i]);
			indicator.setImageResource(R.drawable.pin_normal);
			
			indicators.add(indicator);
		}
		
		boolean showTiles = DisplayUtils.isPhotoKeypadEnabled(context);
		boolean showDigits = DisplayUtils.isPhotoNumberShown(context);
		for (int i = 0; i < buttonIds.length; i++) {
			final ShapeView btn = (ShapeView) findViewById(buttonIds[i]);
			
			if (showTiles) {
				btn.activate(true);
				// This is a static call, so the last key processed sets the overlay flag for every
				// ShapeView, not just this key.
				ShapeView.setShowOverlay(showDigits || randomPassword);
			}
			if (randomPassword)
				btn.setKeypadNumber(randomDigits[i]);	
			
			// Margins below are whole multiples of this rounded one-dp value; for example, if it
			// comes out as 3 px, key 1 gets a right margin of 150 px. The cast requires each key's
			// parent to be a RelativeLayout.
			int dp1 = PreferenceUtils.dip2px(context, 1.0F);
			// Keys 4 and 6 keep their layout margins; the others are nudged to form the arranged
			// keypad shape.
			switch (buttonIds[i]) {
			case R.id.pin_btn0:
				RelativeLayout.LayoutParams paramBtnView0 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView0.topMargin = -15 * dp1;
				btn.setLayoutParams(paramBtnView0);
				break;
			case R.id.pin_btn2:
				RelativeLayout.LayoutParams paramBtnView2 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView2.topMargin = 8 * dp1;
				paramBtnView2.rightMargin = 15 * dp1;
				btn.setLayoutParams(paramBtnView2);
				break;
			case R.id.pin_btn1:
				RelativeLayout.LayoutParams paramBtnView1 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView1.topMargin = -10 * dp1;
				paramBtnView1.rightMargin = 50 * dp1;
				btn.setLayoutParams(paramBtnView1);
				break;
			case R.id.pin_btn3:
				RelativeLayout.LayoutParams paramBtnView3 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView3.topMargin = -8 * dp1;
				paramBtnView3.leftMargin = 50 * dp1;
				btn.setLayoutParams(paramBtnView3);
				break;
			case R.id.pin_btn4:
				break;
			case R.id.pin_btn5:
				RelativeLayout.LayoutParams paramBtnView5 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView5.topMargin = 30 * dp1;
				paramBtnView5.leftMargin = 5 * dp1;
				paramBtnView5.rightMargin = paramBtnView5.leftMargin;
				btn.setLayoutParams(paramBtnView5);
				break;
			case R.id.pin_btn6:
				break;
			case R.id.pin_btn7:
				RelativeLayout.LayoutParams paramBtnView7 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView7.topMargin = -8 * dp1;
				paramBtnView7.rightMargin = 50 * dp1;
				btn.setLayoutParams(paramBtnView7);
				break;
			case R.id.pin_btn8:
				RelativeLayout.LayoutParams paramBtnView8 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView8.topMargin = 8 * dp1;
				paramBtnView8.leftMargin = 15 * dp1;
				btn.setLayoutParams(paramBtnView8);
				break;
			case R.id.pin_btn9:
				RelativeLayout.LayoutParams paramBtnView9 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				paramBtnView9.topMargin = -10 * dp1;
				paramBtnView9.leftMargin = 50 * dp1;
				btn.setLayoutParams(paramBtnView9);
				break;
			}
			
			btn.setOnClickListener(this);
		}
		
		password = PreferenceUtils.getPreferenceString(context, "key_pin", "");
		
		// a six-digit PIN needs two more indicator dots
		if (password.length() == 6) {
			// The new dots land at indicator indexes 4 and 5, so a full entry needs six taps; only
			// the second gets side margins, which spaces it from the first.
			LinearLayout layout = (LinearLayout) findViewById(R.id.pin_indicate);
			ImageView imageView1 = new ImageView(context);
			ImageView imageView2 = new ImageView(context);
			imageView1.setImageResource(R.drawable.pin_normal);
			imageView2.setImageResource(R.drawable.pin_normal);
			int size = getResources().getDimensionPixelSize(R.dimen.pin_indicate_size);
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(size, size);
			param1.gravity = Gravity.CENTER_VERTICAL;
			LinearLayout.LayoutParams param2  = new LinearLayout.LayoutParams(size, size);
			param2.leftMargin =  size;
			param2.rightMargin = size;
			param2.gravity = Gravity.CENTER_VERTICAL;
			
			layout.addView(imageView1, param1);
			layout.addView(imageView2, param2);
			
			indicators.add(imageView1);
			indicators.add(imageView2);
		}
	}

	@Override
	public void onClick(View v) {
		String add = "0";
		
		switch (v.getId()) {
		case R.id.pin_btn0:
			// With a shuffled keypad, the digit comes from the key's position; for example, if
			// randomDigits[0] is 7, tapping pin_btn0 enters "7".
			add = randomPassword ? "" + randomDigits[0] : "0";
			break;
		case R.id.pin_btn1:
			add = randomPassword ? "" + randomDigits[1] : "1";
			break;
		case R.id.pin_btn2:
			add = randomPassword ? "" + randomDigits[2] : "2";
			break;
		case R.id.pin_btn3:
			add = randomPassword ? "" + randomDigits[3] : "3";
			break;
		case R.id.pin_btn4:
			add = randomPassword ? "" + randomDigits[4] : "4";
			break;
		case R.id.pin_btn5:
			add = randomPassword ? "" + randomDigits[5] : "5";
			break;
		case R.id.pin_btn6:
			add = randomPassword ? "" + randomDigits[6] : "6";
			break;
		case R.id.pin_btn7:
			add = randomPassword ? "" + randomDigits[7] : "7";
			break;
		case R.id.pin_btn8:
			add = randomPassword ? "" + randomDigits[8] : "8";
			break;
		case R.id.pin_btn9:
			add = randomPassword ? "" + randomDigits[9] : "9";
			break;
			
		// Cancel has two roles: with nothing typed it moves an enclosing ViewPager to page 1, and
		// otherwise it removes the last digit and clears its dot.
		case R.id.cancel:
			if (inputCount == 0) {
				ViewParent parent = getParent();
				if (parent instanceof ViewPager)
					((ViewPager)parent).setCurrentItem(1);
			} else {
				input.deleteCharAt(input.length() - 1);
				indicators.get(inputCount - 1).setImageResource(R.drawable.pin_normal);
				inputCount--;
				if (inputCount == 0 && cancelButton != null)
					cancelButton.setText(R.string.cancel);
			}
			// Returns here so that a cancel never falls through to the append and verify steps
			// below.
			return;
		default:
			break;
		}
		
		// Taps made while every dot is full append nothing, but they still run the comparison
		// below.
		if (inputCount < indicators.size()){
			input.append(add);
			inputCount++;
		}
		
		if (inputCount >= indicators.size()) {
			String inputString = input.toString();
			
			if (inputString.equals(password)) {
				// Removing any pending run first keeps repeated taps on a full, matching entry
				// from queueing the task twice.
				removeCallbacks(verifyTask);
				postDelayed(verifyTask, 200);
			} else {
				// The animation is loaded once and reused; restarting only after hasEnded stops
				// taps during a shake from restarting it. Its end clears the input through
				// onAnimationEnd.
				if (shakeAnimation == null) {
					shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
					shakeAnimation.setAnimationListener(this);
					indicatorLayout.startAnimation(shakeAnimation);
				} else {
					if (shakeAnimation.hasEnded()) {
						indicatorLayout.startAnimation(shakeAnimation);
					}
				}
			}
		}
		
		// Marks the newest dot; on a full entry this redraws the last dot, since inputCount no
		// longer grows.
		if (inputCount > 0) {
			indicators.get(inputCount - 1).setImageResource(R.drawable.pin_press);
			if (animateKeys) {
				final View indicator = indicators.get(inputCount - 1);
				try {
					Animation cycleOut = AnimationUtils.loadAnimation(context, R.anim.cycle_out);
					final Animation cycleIn = AnimationUtils.loadAnimation(context, R.anim.cycle_in);
					indicator.startAnimation(cycleOut);
					// Plays the in-animation as soon as the out-animation's duration has passed,
					// which chains the two.
					indicator.postDelayed(new Runnable() {
						@Override
						public void run() {
							indicator.startAnimation(cycleIn);
						}
					}, cycleOut.getDuration());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Any typed digit turns cancel into a delete key; it goes back to the cancel label
			// when the input is emptied.
			if (cancelButton != null)
				cancelButton.setText("Delete");
		}
	}

	public final void setEmergencyMode(boolean emergency){
		this.emergencyMode = emergency;
	}
	
	public final void setResetMode(boolean openResetItem){
		this.resetMode = openResetItem;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Ends a wrong entry: clears the digits and resets every dot, including the two extra dots for
	 * a six-digit PIN.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		inputCount = 0;
		input.delete(0, input.length());
		for (ImageView v : indicators) {
			v.setImageResource(R.drawable.pin_normal);
		}
		
		if (cancelButton != null)
			cancelButton.setText(R.string.cancel);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	public final void setListener(RootView listener) {
		this.listener = listener;
	}
}
