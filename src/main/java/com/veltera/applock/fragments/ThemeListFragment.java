/*
 * Shows a grid of themes: with type 0 from LoadThemeList, otherwise from LoadLocalThemeList, each
 * reporting back through its own listener. A non-empty result gets a ThemesAdapter, which calls
 * selectItem to open ThemesActivity at the tapped position (request 400). A successful return
 * refreshes the adapter. The type comes from the fragment's "type" argument, which must be
 * present.
 */
package com.veltera.applock.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.ThemesActivity;
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.fragments.adapter.ThemesAdapter;
import com.veltera.applock.loading.IOnThemeLoadListener;
import com.veltera.applock.loading.LoadLocalThemeList;
import com.veltera.applock.loading.LoadThemeList;
import com.veltera.applock.model.ThemeItem;
import com.veltera.applock.widget.ProgressBarCompat;

import java.util.ArrayList;
import java.util.List;

public class ThemeListFragment extends Fragment {
    private GridView gridView;
    private ProgressBarCompat progress;
    private ThemesAdapter adapter;
    private int type = 0;
    private TextView tvEmpty;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_theme_list, container,
				false);
		// getArguments() must hold "type". Without arguments this line throws
		// NullPointerException.
		type = getArguments().getInt("type");
		progress = (ProgressBarCompat) v.findViewById(R.id.progress);
		gridView = (GridView) v.findViewById(R.id.grid_themes);
		tvEmpty = (TextView) v.findViewById(R.id.emptyTheme);
		if (type == 0) {
			LoadThemeList.initLoading(getActivity().getApplicationContext(),
					listener);
		} else {
			LoadLocalThemeList.initLoading(getActivity()
					.getApplicationContext(), listenerLocal);
		}
		return v;
	}

	private IOnThemeLoadListener listener = new IOnThemeLoadListener() {

		@Override
		public void onLoadComplete(List<ThemeItem> themes) {
			tvEmpty.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			// On a null or empty result, the empty label shows. With a network, tapping it
			// destroys the loader and starts it again. Without a network, it shows a no-connection
			// message and gives no reload action.
			if (themes != null && themes.size() > 0) {
				adapter = new ThemesAdapter(ThemeListFragment.this, themes,
                        type);
				gridView.setAdapter(adapter);
			} else {
				tvEmpty.setVisibility(View.VISIBLE);
				if(AppConsts.isNetworkAvailable(getActivity())) {
				tvEmpty.setText(getActivity().getString(R.string.click_to_reload));
				tvEmpty.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (type == 0) {
							LoadThemeList.destroy();
							LoadThemeList.initLoading(getActivity()
									.getApplicationContext(), listener);
						}
					}
				});
				AppConsts.showSnackBarMessage(getActivity(),
						R.string.reload_msg);
				}else {
					AppConsts.showSnackBarMessage(getActivity(), R.string.no_connection_msg);
					tvEmpty.setText(getActivity().getString(R.string.no_connection));
				}
			}

		}

	};
	/**
	 * Here an empty or null list leaves the grid blank. The empty label is neither shown nor
	 * hidden.
	 */
	private IOnThemeLoadListener listenerLocal = new IOnThemeLoadListener() {

		@Override
		public void onLoadComplete(List<ThemeItem> themes) {
			progress.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			if (themes != null && themes.size() > 0) {
				adapter = new ThemesAdapter(ThemeListFragment.this, themes,
                        type);
				gridView.setAdapter(adapter);
			}

		}
	};

	public void selectItem(int position, List<ThemeItem> themes) {
		
		Intent in = new Intent(getActivity(), ThemesActivity.class);
		// The cast needs themes to be an ArrayList of Parcelable items. Any other List
		// implementation throws ClassCastException here.
		in.putParcelableArrayListExtra("themes", (ArrayList<? extends Parcelable>) themes);
		in.putExtra("position", position);
		in.putExtra("type", type);
		startActivityForResult(in, 400);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// adapter stays null until a load returns themes, so a result before then is ignored.
		if (requestCode == 400 && resultCode == Activity.RESULT_OK && adapter != null) {
			adapter.refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		// The adapter listens to the preferences from its creation; a left grid is not refreshed.
		if (adapter != null)
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(adapter);
		super.onDestroyView();
	}
	
	
}
