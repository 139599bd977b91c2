/*
 * Callback receiving the finished list of local theme items.
 */
package com.veltera.applock.loading;

import com.veltera.applock.model.ThemeItem;

import java.util.List;

public interface IOnThemeLoadListener {
    void onLoadComplete(List<ThemeItem> themes);
}
