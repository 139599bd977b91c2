package com.veltera.applock.swipeback.app;

import com.veltera.applock.swipeback.SwipeBackLayout;

public interface SwipeBackActivityBase {

    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    public SwipeBackLayout getSwipeBackLayout();

    public void setSwipeBackEnable(boolean enable);

    /**
     * Scroll out contentView and finish the activity
     */
    public void scrollToFinishActivity();

}
