package com.veltera.applock.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager whose zoomed {@link TouchImageView} pages pan to their edge before the page turns.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView)
            return v.canScrollHorizontally(-dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}
