/*
 * A TextView that hands its paint styling to a RenderHelper: each draw passes the paint, outline
 * flag and render value to it before normal text drawing, and applyEffect hands it the cached text
 * and outline colors. Drawing is skipped until getText first returns non-null.
 */
package com.smart.mobile.lin.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.smart.mobile.lin.render.RenderHelper;

public class OutlineTextView extends TextView {
	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getRender() {
		return render;
	}

	public void setRender(float render) {
		this.render = render;
		invalidate();
	}

	public final void setOutlined(boolean outlined) {
		this.outlined = outlined;
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		this.textColor = getCurrentTextColor();
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		this.textColor = getCurrentTextColor();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!textReady && getText() != null) {
			textReady = true;
		}
		// The paint is reconfigured on every frame, so a render change shows on the next
		// invalidate.
		if (textReady) {
			renderer.configurePaint(paint, outlined, render);
			super.onDraw(canvas);
		}
	}

	public final void applyEffect() {
		if (paint == null) {
			paint = getPaint();
		}
		renderer.applyColors(this, textColor, outlineColor);
	}

	public final void setOutlineColor(int outlineColor) {
		this.outlineColor = outlineColor;
	}

	private boolean textReady = false;
	private float render;
	private boolean outlined;
	private RenderHelper renderer = new RenderHelper();
	private Paint paint = getPaint();
	private int textColor;
	private int outlineColor = Color.WHITE;
	
}
