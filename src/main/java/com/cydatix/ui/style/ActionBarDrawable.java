/*
 * Paints a solid band in one fixed colour, using a single Paint whose alpha and colour filter are
 * set through the Drawable API. draw reapplies the colour on every pass while keeping that alpha,
 * and each setter asks the host to redraw.
 */
package com.cydatix.ui.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ActionBarDrawable extends Drawable {

    private final Paint mPaint;
    private final int mBorderBottomColor;

    public ActionBarDrawable(int borderBottomColor) {
        mBorderBottomColor = borderBottomColor;
        mPaint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // The band is as thick as the whole bounds height, so for bounds of 720×56 it fills a
        // 720×56 rectangle.
        final float borderThickness = bounds.height();
        // setColor also sets the alpha, so the alpha given to setAlpha is put back
        final int alpha = mPaint.getAlpha();
        mPaint.setColor(mBorderBottomColor);
        mPaint.setAlpha(alpha);
        canvas.drawRect(0f, 0f, bounds.width(), borderThickness, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Equal alpha skips the redraw.
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

}
