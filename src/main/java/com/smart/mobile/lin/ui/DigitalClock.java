/*
 * Shows the time, an AM/PM label and the date in inflated child views that share one typeface and
 * color. onFinishInflate must run first because it finds the views and creates the calendar that
 * updateTime and updateDate use. While the view is attached, a broadcast receiver for time,
 * timezone and locale changes and a content observer on system settings both trigger refreshes,
 * and both are unregistered on detach. The 24-hour preference picks the time pattern and whether
 * the AM/PM label is shown.
 */
package com.smart.mobile.lin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DigitalClock extends RelativeLayout {

	static final class AmPmHolder {
		private TextView amView;
		private String amText;
		private String pmText;

		AmPmHolder(View v, Typeface typeface, int color) {
			amView = (TextView) v.findViewById(R.id.clock_am);
			if (typeface != null) {
				amView.setTypeface(typeface);
			}
			amView.setTextColor(color);
			// Index 0 holds the locale's AM string and index 1 the PM string.
			String ampmStrings[] = new DateFormatSymbols().getAmPmStrings();
			amText = ampmStrings[0];
			pmText = ampmStrings[1];
		}

		final void setAmVisible(boolean visible) {
			amView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		final void setAmPm(boolean am) {
			amView.setText(am ? amText : pmText);
		}

		/**
		 * Called on each time update so a locale change is picked up on the next refresh.
		 */
		final void reloadAmPmStrings() {
			String ampmStrings[] = new DateFormatSymbols().getAmPmStrings();
			amText = ampmStrings[0];
			pmText = ampmStrings[1];
		}
	}

	final class SettingsObserver extends ContentObserver {
		private final DigitalClock owner;

		public SettingsObserver() {
			super(new Handler());
			this.owner = DigitalClock.this;
		}

		@Override
		public final void onChange(boolean selfChange) {
			this.owner.updateFormat();
			this.owner.updateTime();
		}
	}

	private String format;
	private TextView dateView;
	private TextView timeView;
	private AmPmHolder amPmView;
	private Calendar calendar;

	private final BroadcastReceiver timeReceiver;
	private ContentObserver settingsObserver;

	private Context context;
	private final Handler handler = new Handler();
	private Runnable tickRunnable;

	public DigitalClock(Context context) {
		this(context, null);
		this.context = context;
	}

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.tickRunnable = new Runnable() {
			@Override
			public final void run() {
				updateTime();
				updateDate();
			}
		};
		this.timeReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					// A new Calendar is taken in the new default timezone; every action then posts
					// the tick runnable, which refreshes time and date on the handler's thread.
					calendar = Calendar.getInstance();
				} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
					//do nothing
				}
				handler.post(tickRunnable);
			}
		};
		this.context = context;
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		this.timeView = (TextView) findViewById(R.id.clock_time);
		this.dateView = (TextView) findViewById(R.id.display_date);
		Typeface tf = DisplayUtils.getLightTypeface(context);
		this.timeView.setTypeface(tf);
		this.dateView.setTypeface(tf);

		int color = DisplayUtils.getTextColor(context);
		this.timeView.setTextColor(color);
		this.dateView.setTextColor(color);
		// The AM/PM holder must exist before updateFormat, which sets its visibility.
		this.amPmView = new AmPmHolder(this, tf, color);

		this.calendar = Calendar.getInstance();
		updateFormat();
		updateDate();
	}

	private void updateDate() {
		this.dateView.setText(DisplayUtils.formatDateTime(this.calendar, this.context));
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		context.registerReceiver(timeReceiver, filter);

		this.settingsObserver = new SettingsObserver();
		// Watching descendants of the system settings URI means any system setting change reruns
		// updateFormat and updateTime.
		context.getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, settingsObserver);
		// Refreshes at once so the time is current on attach without waiting for the next tick
		// broadcast.
		updateTime();
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering throws if registration never happened; the exception is caught and logged
		// so detach still completes.
		try {
			context.unregisterReceiver(timeReceiver);
			context.getContentResolver().unregisterContentObserver(
					this.settingsObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void updateTime() {
		this.calendar.setTimeInMillis(System.currentTimeMillis());
		updateFormat();
		amPmView.reloadAmPmStrings();

		// For example 15:07 under the 12-hour pattern h:mm shows 3:07, and because the AM_PM field
		// is PM the label shows the PM string.
		timeView.setText(DateFormat.format(this.format, this.calendar));
		amPmView.setAmPm((this.calendar.get(Calendar.AM_PM)) == Calendar.AM);
	}

	/**
	 * Reads the 24-hour preference and updates the time format and AM/PM visibility.
	 */
	private void updateFormat() {
		boolean b24 = PreferenceUtils.getPreferenceBoolean(context, "key_24_hours_format", true);
		// The 24-hour default applies when the preference is unset; h:mm leaves the hour unpadded,
		// e.g. 9:05.
		String format = b24 ? DisplayUtils.timeFormat : "h:mm";
		amPmView.setAmVisible(!b24);
		this.format = format;
	}
}
