package com.bravarex.nikokeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;

/**
 * Outlines the centred area that the small focus area setting leaves to the scanner.
 */
public class SmallFocusAreaView extends View {
    private final Paint paint = new Paint();

    public SmallFocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.focus_area));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float halfWidth = (float) (getWidth() * PreferenceUtils.getScanningAreaWidthPercent() / 2);
        float halfHeight = (float) (getHeight() * PreferenceUtils.getScanningAreaHeightPercent(getContext()) / 2);
        canvas.drawRect(getWidth() / 2f - halfWidth, getHeight() / 2f - halfHeight,
                getWidth() / 2f + halfWidth, getHeight() / 2f + halfHeight, paint);
    }
}
