/*
 * Hosts the theme tabs: a ViewPager filled by ViewPagerAdapter, with a TabLayout built from it. On
 * view creation it broadcasts an action to disable the theme launcher. onDestroy tears down both
 * theme loaders so a later screen starts loading from scratch.
 */
package com.veltera.applock.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltera.applock.R;
import com.veltera.applock.fragments.adapter.ViewPagerAdapter;
import com.veltera.applock.loading.LoadLocalThemeList;
import com.veltera.applock.loading.LoadThemeList;

public class ThemesFragment extends Fragment {

	private ViewPager pager;
	private TabLayout tabs;
	private ViewPagerAdapter adapter;

	public static ThemesFragment getInstance() {
		return new ThemesFragment();

	}

	public void disableThemeLauncher() {
		// An implicit broadcast with only an action string. Any exception from sending it is
		// ignored.
		try {
			Intent in = new Intent(
					"com.appMaster.applock.theme.ACTION_DISABLE_THEME_LAUNCHER");
			getActivity().getApplicationContext().sendBroadcast(in);
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_themes, container, false);
		pager = (ViewPager) v.findViewById(R.id.themePager);
		tabs = (TabLayout) v.findViewById(R.id.tabs);
		pager.setVisibility(View.GONE);
		disableThemeLauncher();
		pager.setVisibility(View.VISIBLE);
		// Using the child fragment manager nests the pages under this fragment, so they follow its
		// lifecycle.
		adapter = new ViewPagerAdapter(getActivity(), getChildFragmentManager());
		pager.setAdapter(adapter);
		tabs.setTabMode(TabLayout.MODE_FIXED);
		tabs.setTabGravity(TabLayout.GRAVITY_FILL);
		// Creates one tab per adapter page, and keeps tab selection and paging in step.
		tabs.setupWithViewPager(pager);
		tabs.setSelectedTabIndicatorColor(Color.WHITE);
		return v;
	}

	@Override
	public void onDestroy() {
		// Both loaders are destroyed even if only one was used. Any exception from either is
		// ignored so that super.onDestroy() still runs.
		try {
			LoadThemeList.destroy();
			LoadLocalThemeList.destroy();
		} catch (Exception e) {

		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
