package com.veltera.applock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A turning progress circle that shows work of unknown length.
 */
public class ProgressBarCompat extends ProgressBar {

    public ProgressBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
