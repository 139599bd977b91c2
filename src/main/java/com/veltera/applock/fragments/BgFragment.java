/*
 * Shows a grid of background themes for one type, read from the int argument "type".
 * BackgroundFactory builds the list synchronously in onCreateView and hands it straight to
 * onLoadComplete.
 */
package com.veltera.applock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.bg.BackgroundFactory;
import com.veltera.applock.bg.BgRes;
import com.veltera.applock.fragments.adapter.BgThemesAdapter;
import com.veltera.applock.widget.ProgressBarCompat;

import java.util.List;

public class BgFragment extends Fragment {
	private ProgressBarCompat progress;
	private TextView tvEmpty;
	private GridView gridView;
	private BgThemesAdapter adapter;
    private int type = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_theme_list, container,
				false);
		// Requires arguments set by whoever creates the fragment; an absent "type" key reads as 0.
		type = getArguments().getInt("type");
		progress = (ProgressBarCompat) v.findViewById(R.id.progress);
		gridView = (GridView) v.findViewById(R.id.grid_themes);
		tvEmpty = (TextView) v.findViewById(R.id.emptyTheme);
		onLoadComplete(new BackgroundFactory(getActivity(), type).getList());
		return v;
	}

	/**
	 * Always hides the empty text and progress and shows the grid; a null or empty list leaves the
	 * grid without an adapter.
	 */
	public void onLoadComplete(List<BgRes> themes) {
		tvEmpty.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		if (themes != null && themes.size() > 0) {
			adapter = new BgThemesAdapter(getActivity(), themes, type);
			gridView.setAdapter(adapter);
		}

	}
}
