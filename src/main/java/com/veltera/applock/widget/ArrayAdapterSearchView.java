package com.veltera.applock.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;

/**
 * The search field of the app list's action bar.
 */
public class ArrayAdapterSearchView extends SearchView {

    public ArrayAdapterSearchView(Context context) {
        super(context);
    }
}
