/*
 * Feeds a two-page pager. Each page is a new ThemeListFragment with its position as the "type"
 * argument, and each title is a string resource looked up by position.
 */
package com.veltera.applock.fragments.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.veltera.applock.R;
import com.veltera.applock.fragments.ThemeListFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Title order must match getItem: 0 the theme list, 1 the installed themes.
     */
    private int[] Titles = new int[]{R.string.tab_theme_list, R.string.tab_theme_installed};
    /**
     * Must equal Titles.length, because getPageTitle indexes Titles by each position below this
     * count.
     */
    private int Numboftabs = 2;
    private Context context;

    public ViewPagerAdapter(Context context, FragmentManager fm) {

        super(fm);
        // Used only to resolve the title string resources.
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Both pages use ThemeListFragment, with the position passed as its "type" argument.
        ThemeListFragment tab = new ThemeListFragment();
        Bundle args = new Bundle();
        // Page 0 gets type 0 and page 1 gets type 1.
        args.putInt("type", position);
        tab.setArguments(args);
        return tab;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(Titles[position]);
    }

    @Override
    public int getCount() {
        return Numboftabs;
    }

}
