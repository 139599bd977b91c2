/*
 * Shows the lock background choices as tabbed pages of a ViewPager filled by ViewPagerBgAdapter.
 * It also relays change events: setIBgListener stores one IBgChangeListener and changeBG calls it,
 * so code holding this activity can report a background change to whoever registered.
 */
package com.veltera.applock;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.veltera.applock.fragments.adapter.ViewPagerBgAdapter;
import com.veltera.applock.swipeback.app.SwipeBackActivity;

@SuppressLint("NewApi")
public class LockBgActivity extends SwipeBackActivity {
    private ViewPager pager;
    private ViewPagerBgAdapter adapter;

    /**
     * Replaces any listener set before; only one is kept.
     */
    public void setIBgListener(IBgChangeListener mIBgChangeListener) {
        this.mListener = mIBgChangeListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface IBgChangeListener {
        void onChange();
    }

    private IBgChangeListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockbg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.themePager);
        pager.setVisibility(View.VISIBLE);
        adapter = new ViewPagerBgAdapter(this, getSupportFragmentManager());

        pager.setAdapter(adapter);
        // Keeps as many offscreen pages as the adapter has, so every page stays created while
        // swiping; with three pages the limit is three.
        pager.setOffscreenPageLimit(adapter.getCount());
        // Locate the tab layout in activity_lockbg.xml
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Set the tabs to fill the entire layout.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tabs take their count and titles from the pager's adapter.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
    }

    private TabLayout tabLayout;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the toolbar gets no menu entries.
        return true;
    }

    public void changeBG() {
        // With no listener registered, the call does nothing.
        if (mListener != null) {
            mListener.onChange();
        }
    }
}
