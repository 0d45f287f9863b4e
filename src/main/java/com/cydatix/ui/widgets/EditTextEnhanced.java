package com.cydatix.ui.widgets;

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

import androidx.appcompat.widget.AppCompatEditText;

import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Util;

public class EditTextEnhanced extends AppCompatEditText {

    private Path path;
    private Paint xfer;
    private Paint aa;
    private Bitmap bitmap;
    private int cornerRadius;
    private boolean initialised;

    public EditTextEnhanced(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextEnhanced);

        bitmap = null;
        // Styleable indexes: 0 = corner radius, 1 = typeface asset, 2 = background image
        BitmapDrawable backgroundDrawable = (BitmapDrawable) a.getDrawable(2);
        if (backgroundDrawable != null) {
            bitmap = backgroundDrawable.getBitmap();
            // The corner radius is only read when a background image is set.
            cornerRadius = (int) a.getDimension(0, 0);
        }
        String fontName = a.getString(1);
        a.recycle();

        // Font assets are not loaded in the layout editor.
        if (fontName != null && !isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
            setTypeface(myTypeface);
        }

        // The paints exist only when there is a bitmap, matching the early return in onDraw.
        if (bitmap != null) {
            xfer = new Paint();
            xfer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            aa = new Paint();
            aa.setAntiAlias(true);
            aa.setColor(Helper_Util.getColor(getResources(), android.R.color.white, null));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            super.onDraw(canvas);
            return;
        }
        // The path and scaled bitmap are built once, from the view size at the first draw, and are
        // not rebuilt afterwards.
        if (!initialised) {
            path = new Path();
            RectF rectf = new RectF(0, 0, getWidth(), getHeight());
            path.addRoundRect(rectf, cornerRadius, cornerRadius, Path.Direction.CW);
            bitmap = Bitmap.createScaledBitmap (bitmap, (int)rectf.width(), (int)rectf.height(), false);
            initialised = true;
        }

        // The offscreen layer makes SRC_IN composite the bitmap only against the white rounded
        // path, so it is cut to the rounded corners. The text is drawn on top after the layer is
        // merged.
        // The canvas is already translated by the text's scroll, so the background is drawn at
        // the scroll offset to stay in place.
        canvas.saveLayer(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight(), null);
        canvas.translate(getScrollX(), getScrollY());
        canvas.drawPath(path, aa);
        canvas.drawBitmap(bitmap, 0, 0, xfer);
        canvas.restore();
        super.onDraw(canvas);
    }
}
