/*
 * A keypad key that draws a circular photo, a digit with its phone letters and an optional border
 * ring, with color filters and display flags held in static fields shared by all instances. The
 * constructor reads the key number and colors from attributes and preferences; size changes and
 * refresh call loadPhoto, which decodes the photo stored for that key and crops it to a circle,
 * and onDraw layers photo, overlay, border and keypad text. Touches dim the view while pressed and
 * restore its resting alpha on release.
 */
package com.smart.mobile.lin.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.smart.mobile.lin.image.DisplayUtils;
import com.smart.mobile.lin.image.PhotoKeys;
import com.smart.mobile.lin.photo.love.locker.R;
import com.smart.mobile.lin.util.PreferenceUtils;

import java.io.FileInputStream;

public class ShapeView extends ImageView {

	private boolean pressable;
	private boolean keypadMode;
	private Paint borderPaint;

	private Paint textPaint;

	/**
	 * These static flags and filters are set by the first view constructed while passwordFilter is
	 * null.
	 */
	private static boolean showBorder;
	private static boolean showOverlay;
	private Rect srcRect, dstRect;
	private Paint bitmapPaint = new Paint();
	private Bitmap overlayBitmap = null;
	private int width;
	private int height;
	private int padding = 2;
	private float restAlpha = 1f;
	private static PorterDuffXfermode newMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private static PorterDuffColorFilter borderFilter;
	private static PorterDuffColorFilter passwordFilter;
	private boolean loaded;
	private int keypadNumber;
	private float pinGap;
	private float digitGap = 5;
	private Bitmap photoBitmap;

	private float numberTextSize;
	private float letterTextSize;
	private int letterBaseline;
	private int numberBaseline;
	private static int[] pinBackgroundIds = new int[] { R.drawable.pin_0_bg, R.drawable.pin_1_bg,
			R.drawable.pin_2_bg, R.drawable.pin_3_bg, R.drawable.pin_4_bg, R.drawable.pin_5_bg,
			R.drawable.pin_6_bg, R.drawable.pin_7_bg, R.drawable.pin_8_bg, R.drawable.pin_9_bg, };

	private static int[] pinNormalIds = new int[] { R.drawable.pin0_normal, R.drawable.pin1_normal,
			R.drawable.pin2_normal, R.drawable.pin3_normal, R.drawable.pin4_normal,
			R.drawable.pin5_normal, R.drawable.pin6_normal, R.drawable.pin7_normal,
			R.drawable.pin8_normal, R.drawable.pin9_normal, };

	private static String[] letters = new String[] { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS",
			"TUV", "WXYZ", };

	private static Bitmap normalBitmap;

	public ShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The key number comes from an un-namespaced keypad_number attribute, defaulting to -1.
		this.keypadNumber = attrs.getAttributeIntValue(null, "keypad_number", -1);
		this.keypadMode = true;
		if (this.keypadMode) {
			digitGap = getResources().getDimensionPixelSize(R.dimen.pin_aligin);
			borderPaint = new Paint();
			textPaint = new Paint();
			Resources res = getResources();
			borderPaint.setColor(PreferenceUtils.getPreferenceInt(getContext(), "key_photo_border_color", Color.WHITE));
			borderPaint.setStyle(Style.STROKE);
			borderPaint.setStrokeWidth(res.getInteger(R.integer.stw));
			borderPaint.setAntiAlias(true);

			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setStyle(Style.FILL_AND_STROKE);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setColor(PreferenceUtils.getPreferenceInt(getContext(), "key_password_color", Color.CYAN));

			pinGap = res.getDimension(R.dimen.pin_gap);
			numberTextSize = res.getDimension(R.dimen.pin_num_size);
			letterTextSize = res.getDimension(R.dimen.pin_numa_size);
			textPaint.setTypeface(DisplayUtils.getHelveticaTypeface(getContext()) );
			textPaint.setTextSize(numberTextSize);

			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// The cast applies before dividing, so a 41.3-pixel font height rounds up to 42 and
			// gives a baseline offset of 10.
			numberBaseline = (int) Math.ceil(fm.bottom - fm.top) / 4;
			textPaint.setTextSize(letterTextSize);
			fm = textPaint.getFontMetrics();
			letterBaseline = (int) Math.ceil(fm.bottom - fm.top) / 4;

		}

		if (passwordFilter == null) {
			passwordFilter = new PorterDuffColorFilter(PreferenceUtils.getPreferenceInt(getContext(),
					"key_password_color", Color.CYAN), PorterDuff.Mode.SRC_ATOP);
			borderFilter = new PorterDuffColorFilter(PreferenceUtils.getPreferenceInt(getContext(),
					"key_photo_border_color", Color.WHITE), PorterDuff.Mode.SRC_ATOP);
			showBorder = PreferenceUtils.getPreferenceBoolean(getContext(),
					"show_photo_border", true);
			showOverlay = DisplayUtils.isPhotoNumberShown(getContext());
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;

		// The photo loads only once the size is known, since the circle is sized from the width.
		loadPhoto(w, h, false);
	}

	public final void activate(boolean b) {
		pressable = true;
	}

	public static void setShowOverlay(boolean isShow) {
		showOverlay = isShow;
	}

	public final void setKeypadNumber(int number) {
		this.keypadNumber = number;
	}

	public final void refresh() {
		loadPhoto(getWidth(), getHeight(), true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadPhoto(final int w, final int h, final boolean inv) {
		if (pressable) {
			try {
				// The preference key is chosen by keypad number, so the number must index
				// photoKeyNames; an empty stored path means no photo.
				String path = PreferenceUtils.getPreferenceString(getContext(),
						PhotoKeys.photoKeyNames[keypadNumber], "");
				if (!"".equals(path)) {
					// The previous photo is recycled before a replacement is decoded so its memory
					// is freed.
					if (photoBitmap != null && !photoBitmap.isRecycled()) {
						photoBitmap.recycle();
					}
					BitmapFactory.Options opts = new BitmapFactory.Options();
					FileInputStream fis = new FileInputStream(path);
					photoBitmap = BitmapFactory.decodeStream(fis, null, opts);
					fis.close();
					// The circle is sized to the width minus padding on both sides, e.g. 120
					// pixels gives a 116-pixel circle.
					photoBitmap = DisplayUtils.toCircleBitmap(photoBitmap, w - padding
							* 2);
					if (!keypadMode && showOverlay && overlayBitmap == null) {
						overlayBitmap = BitmapFactory.decodeResource(getResources(),
								pinNormalIds[keypadNumber]);
						overlayBitmap = DisplayUtils.resizeBitmapIfNeeded(overlayBitmap, w, h);
						// The overlay is cropped by a fifth on each side: a 100 by 100 bitmap
						// gives source and destination rects from 20,20 to 80,80.
						int sw = overlayBitmap.getWidth() / 5;
						int sh = overlayBitmap.getHeight() / 5;
						srcRect = new Rect(sw, sh, overlayBitmap.getWidth() - sw,
								overlayBitmap.getHeight() - sh);
						dstRect = new Rect(srcRect);
					}

					updateLayerType();

					loaded = true;

					// Only the refresh path passes true and asks for a redraw from here.
					if (inv) {
						postInvalidate();
					}

				} else {
					if (!keypadMode) {
						setBackgroundResource(pinBackgroundIds[keypadNumber]);
					} else {
						updateLayerType();

						postInvalidate();
					}
				}

			} catch (Exception e) {
				// Any failure opening or decoding the file falls back to the same display as
				// having no photo.
				e.printStackTrace();
				if (!keypadMode) {
					setBackgroundResource(pinBackgroundIds[keypadNumber]);
				} else {
					updateLayerType();

					postInvalidate();
				}
			}
		} else {
			pressable = false;
			if (!keypadMode) {
				setBackgroundResource(pinBackgroundIds[keypadNumber]);
			} else {
				updateLayerType();
				postInvalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (loaded) {
			canvas.save();
			if (photoBitmap != null && !photoBitmap.isRecycled())
				canvas.drawBitmap(photoBitmap, width / 2
						- photoBitmap.getWidth() / 2, height / 2
						- photoBitmap.getHeight() / 2, bitmapPaint);

			// The password filter tints only the overlay and is cleared right after, so later
			// draws with the shared paint are untinted.
			bitmapPaint.setColorFilter(passwordFilter);
			if (showOverlay && overlayBitmap != null && !overlayBitmap.isRecycled()
					&& srcRect != null && dstRect != null)
				canvas.drawBitmap(overlayBitmap, srcRect, dstRect, bitmapPaint);
			bitmapPaint.setColorFilter(null);

			if (!keypadMode && showBorder) {
				bitmapPaint.setColorFilter(borderFilter);
				// The border bitmap is static, decoded and resized once for the first view's size
				// and reused by all instances.
				if (normalBitmap == null) {
					normalBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.normal);
					normalBitmap = DisplayUtils.resizeBitmapIfNeeded(normalBitmap, width, height);
				}
				canvas.drawBitmap(normalBitmap, 0, 0, bitmapPaint);
				bitmapPaint.setColorFilter(null);
			}

			drawKeypad(canvas);
			canvas.restore();

		} else {
			canvas.save();
			drawKeypad(canvas);
			canvas.restore();
		}

	}

	@SuppressLint("NewApi")
	private void updateLayerType() {
		// From API 11 the view draws in a software layer; older platforms instead get a 0.98 view
		// alpha recorded as restAlpha, the level a touch release returns to.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		else {
			restAlpha = 0.98f;
			com.nineoldandroids.view.ViewHelper.setAlpha(this, restAlpha);
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void drawKeypad(Canvas canvas) {
		if (keypadMode) {
			if (showBorder)
				canvas.drawCircle(width / 2, height / 2, width / 2 - padding, borderPaint);

			float dg = 0;
			// Keys above 1 have letters, so their digit is lifted by digitGap to make room.
			if (keypadNumber > 1)
				dg = digitGap;
			if (showOverlay) {
				textPaint.setTextSize(numberTextSize);
				canvas.drawText(keypadNumber + "", width / 2, height / 2 + numberBaseline - 2
						- dg, textPaint);
				if (keypadNumber > 1) {
					textPaint.setTextSize(letterTextSize);
					// Letter groups start at key 2, so key 2 shows ABC and key 9 shows WXYZ; keys
					// 0 and 1 show only the digit.
					canvas.drawText(letters[keypadNumber - 2], width / 2, height / 2
							+ numberBaseline + letterBaseline * 2 + pinGap - 2, textPaint);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// Clearing the shared filter makes the next constructed view reread the color and flag
			// preferences.
			passwordFilter = null;
			if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
				overlayBitmap.recycle();
				overlayBitmap = null;
			}
			if (photoBitmap != null && !photoBitmap.isRecycled()) {
				photoBitmap.recycle();
				photoBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pressable || keypadMode) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pressing dims the view to 0.3; up or cancel returns it to restAlpha, and the
				// event still goes on to ImageView handling.
				com.nineoldandroids.view.ViewHelper.setAlpha(this, 0.3f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				com.nineoldandroids.view.ViewHelper.setAlpha(this, restAlpha);
				break;
			default:
			}

		}
		return super.onTouchEvent(event);
	}
}
