package com.smart.mobile.lin.render;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * Outline drawing of OutlineTextView: the paint is stroked by the render width when outlined, and
 * the outline colour is drawn around the text.
 */
public class RenderHelper {
    public final void configurePaint(Paint paint, boolean outlined, float render) {
        // FILL_AND_STROKE widens every glyph by the render width; plain FILL ignores the stroke
        // width.
        paint.setStyle(outlined ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(outlined ? render : 0);
    }

    public final void applyColors(TextView view, int textColor, int outlineColor) {
        // A radius-2 shadow with no offset draws the outline colour as a halo on all sides of the
        // text.
        view.setShadowLayer(2f, 0, 0, outlineColor);
        view.setTextColor(textColor);
    }
}
