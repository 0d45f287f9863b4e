/*
 * Autocomplete text field that can draw a supplied bitmap clipped to a rounded rectangle behind
 * its text, and can load its typeface from an asset path given in XML. The constructor prepares
 * the paints only when a bitmap was supplied, and onDraw composites the clipped bitmap before the
 * superclass draws the text.
 */
package com.cydatix.ui.autocomplete;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Util;

public class ACTextViewEnhanced extends AppCompatAutoCompleteTextView {

    private Bitmap bitmap;
    private Paint xfer;
    private Paint aa;
    private Path path;
    private boolean initialised;
    private int cornerRadius;

    public ACTextViewEnhanced(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ACTextViewEnhanced);

        bitmap = null;

        // The indices correspond to the positions of the attributes in the styleable declaration
        final BitmapDrawable imageDrawable = (BitmapDrawable) styledAttrs.getDrawable(2);
        if (imageDrawable != null) {
            bitmap = imageDrawable.getBitmap();
            // The corner radius is read only when a drawable is present, so without one it stays
            // 0.
            cornerRadius = (int) styledAttrs.getDimension(0, 0);
        }

        final String fontName = styledAttrs.getString(1);

        styledAttrs.recycle();

        // isInEditMode skips loading the asset font in the layout editor preview.
        if (fontName != null && !isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset( context.getAssets(), fontName);
            setTypeface(myTypeface);
        }

        if (bitmap != null) {
            xfer = new Paint();
            xfer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            aa = new  Paint();
            aa.setAntiAlias(true);
            aa.setColor( Helper_Util.getColor( getResources(), android.R.color.white, null ));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            super.onDraw(canvas);
        } else {
            // The path and scaled bitmap are built once, using the width and height at the first
            // draw; later draws reuse them.
            if (!initialised) {
                path = new Path();
                RectF rectf = new RectF(0, 0, getWidth(), getHeight());
                path.addRoundRect(rectf, cornerRadius, cornerRadius, Path.Direction.CW);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) rectf.width(), (int) rectf.height(), false);
                initialised = true;
            }

            // Inside the offscreen layer the white path is drawn first, then the bitmap with
            // SRC_IN keeps only the pixels inside the rounded path; restore composites this before
            // the text is drawn on top.
            canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawPath(path, aa);
            canvas.drawBitmap(bitmap, 0, 0, xfer);
            canvas.restore();
            super.onDraw( canvas );
        }
    }
}
