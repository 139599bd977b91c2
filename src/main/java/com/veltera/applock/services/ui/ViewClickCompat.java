package com.veltera.applock.services.ui;

import android.view.View;

/**
 * Sets click listeners on the views of the lock overlay.
 */
public class ViewClickCompat {

    private ViewClickCompat() {
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
