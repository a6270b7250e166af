/*
 * Draws one stroked rectangle centred in the view, sized as given shares of the view's width and
 * height. The shares start from PreferenceUtils, with a fixed width and a stored height, and
 * setArea replaces both and redraws.
 */
package com.bravarex.nikokeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;

/**
 * Outlines the centred area that the small focus area setting leaves to the scanner: by default
 * the keyboard scanner's shares of the width and height.
 */
public class SmallFocusAreaView extends View {
    private final Paint paint = new Paint();
    private double widthPercent = PreferenceUtils.getScanningAreaWidthPercent();
    private double heightPercent;

    public SmallFocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Four density-independent pixels, for example 12 pixels at density 3.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.focus_area));
        heightPercent = PreferenceUtils.getScanningAreaHeightPercent(context);
    }

    public void setArea(double widthPercent, double heightPercent) {
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half-sizes keep the box centred: at 1000 by 600 with shares of 0.5 and 0.5 it spans 250
        // to 750 across and 150 to 450 down.
        float halfWidth = (float) (getWidth() * widthPercent / 2);
        float halfHeight = (float) (getHeight() * heightPercent / 2);
        canvas.drawRect(getWidth() / 2f - halfWidth, getHeight() / 2f - halfHeight,
                getWidth() / 2f + halfWidth, getHeight() / 2f + halfHeight, paint);
    }
}
