/*
 * Supplies the three background tabs of a ViewPager. The first two are BgFragment pages told their
 * tab index through a "type" argument, and the third is an ImageFragment.
 */
package com.veltera.applock.fragments.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.veltera.applock.R;
import com.veltera.applock.fragments.BgFragment;
import com.veltera.applock.fragments.ImageFragment;

public class ViewPagerBgAdapter extends FragmentStatePagerAdapter {
    private int[] Titles = new int[]{R.string.tab_bg_color, R.string.tab_bg_gradient, R.string.menu_set_image};
    /**
     * Must equal the length of Titles, because getPageTitle indexes that array by position.
     */
    private int Numboftabs = 3;
    private Context context;

    public ViewPagerBgAdapter(Context context, FragmentManager fm) {

        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 2)
            return new ImageFragment();

        BgFragment tab = new BgFragment();
        Bundle args = new Bundle();
        // The first tab gets type 0 and the second gets type 1.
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
