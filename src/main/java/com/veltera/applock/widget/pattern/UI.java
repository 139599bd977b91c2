package com.veltera.applock.widget.pattern;

import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

import com.veltera.applock.R;

/**
 * Window helpers for the pattern screens.
 */
public class UI {

    private UI() {
    }

    /**
     * On large and xlarge screens a floating (dialog) window is made as wide as the pattern view
     * (dimen/lockpatternview_size); other screens and full-screen windows are left as they are.
     */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        if (!window.isFloating()) {
            return;
        }
        int screenSize = window.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int width = window.getContext().getResources().getDimensionPixelSize(R.dimen.lockpatternview_size);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
