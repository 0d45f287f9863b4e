/*
 * Stand-in for the SpinKit loading spinner (no version is served): an indeterminate ProgressBar
 * whose setColor tints it.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
