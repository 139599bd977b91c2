/*
 * Shows the app's name and its version from the package manager, and three rows that share one
 * click listener. The listener sends each row to its AppConsts action for rating, sharing or
 * liking, with the activity passed in.
 */
package com.veltera.applock.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.common.AppConsts;

/**
 * The drawer's About section: the app's name and version, and rows to rate, share and like the
 * app.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		// If the package lookup fails, the version text stays as the layout sets it.
		try {
			String version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			((TextView) v.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
		}
		v.findViewById(R.id.about_rate).setOnClickListener(click);
		v.findViewById(R.id.about_share).setOnClickListener(click);
		v.findViewById(R.id.about_like).setOnClickListener(click);
		return v;
	}

	/**
	 * One listener for the three rows, chosen by view id.
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.about_rate:
				AppConsts.rateUs(getActivity());
				break;
			case R.id.about_share:
				AppConsts.shareApps(getActivity());
				break;
			case R.id.about_like:
				AppConsts.onLike(getActivity());
				break;
			default:
				break;
			}
		}
	};
}
