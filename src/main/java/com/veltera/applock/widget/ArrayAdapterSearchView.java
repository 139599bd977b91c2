package com.veltera.applock.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * The search field of the app list's action bar.
 */
public class ArrayAdapterSearchView extends SearchView {

    public ArrayAdapterSearchView(Context context) {
        super(context);
    }

    public ArrayAdapterSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
