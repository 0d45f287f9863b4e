/*
 * Applies a typeface loaded from the app's assets, and optionally a fixed text size, to spanned
 * text. Typefaces sit in a static LRU cache of 100 entries keyed by asset path, so every span
 * naming the same asset reuses one Typeface. Both update methods set the same typeface, size and
 * subpixel flag, so measuring and drawing agree.
 */
package com.cydatix.ui.style;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

    /** An <code>LruCache</code> for previously loaded typefaces. */
    private static final LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(100);

    private Typeface mTypeface;
    private float mFontSize;
    private final float mDensity;

    /**
     * Load the {@link Typeface} and apply to a {@link Spannable}.
     */
    public TypefaceSpan(Context context, String typefaceName) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mFontSize = 0;
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), typefaceName);

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    /**
     * Load the {@link Typeface} and apply to a {@link Spannable}.
     */
    public TypefaceSpan(Context context, String typefaceName, float textSize) {
        mDensity = context.getResources().getDisplayMetrics().density;
        // A size of zero or less leaves mFontSize at 0, which the update methods read as keeping
        // the paint's own size.
        if (textSize > 0) {
            mFontSize = textSize;
            // Below density 2.0 the size is halved: 32 at density 1.5 gives 16, while 32 at
            // density 3.0 stays 32.
            if (mDensity < 2.0f) {
                mFontSize = textSize / 2.0f;
            }
        }
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), typefaceName);

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
        if (mFontSize > 0) {
            p.setTextSize(mFontSize);
        }

        // Subpixel positioning is added to whatever flags the paint already has and is never
        // cleared.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        if (mFontSize > 0) {
            tp.setTextSize(mFontSize);
        }

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
