/*
 * Shows the fingerprint prompt on the lock screen and unlocks through the host activity when a
 * FingerFactory reports a match. onCreateView inflates the layout, casts the host to
 * LockScreenActivity and then calls init, which builds the FingerFactory with the callback below;
 * onResume and onPause start and stop its listener.
 */
package com.veltera.applock.fragments.lock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.fp.FingerFactory;

public class FingerPrintFrament extends Fragment {
	private FingerFactory mFingerFactory;
	/**
	 * Errors are ignored, so the prompt stays up; a match calls onSuccess only once activity has
	 * been set in onCreateView.
	 */
	private FingerFactory.IFingerCallback callback = new FingerFactory.IFingerCallback() {
		@Override
		public void onError() {
		}

		@Override
		public void onAuthenticated() {
			if (activity != null) {
				activity.onSuccess();
			}
		}
	};
	private LockScreenActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fingerprint_dialog_content,
				container, false);
		// Set before init so the theme lookup in init and the callback both see the host.
		this.activity = (LockScreenActivity) getActivity();
		init(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens again after onPause; on the first show initKey is already listening and this
		// starts no second one.
		mFingerFactory.startListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A finger read after the lock screen is left must not unlock anything.
		mFingerFactory.stopListener();
	}

	private void init(View root) {
		mFingerFactory = new FingerFactory(getActivity(), callback);
		if (root != null) {
			mFingerFactory.initKey(root);
		}
		// Both texts take the pattern screen's title color, so this prompt follows the same theme
		// color.
		int color = ThemeResourceUtils.getInstance(activity).getColor(R.color.pattern_title_color);

		TextView fingerprintDescription = ((TextView) root
				.findViewById(R.id.fingerprint_description));
		fingerprintDescription.setTextColor(color);
		TextView fingerprintStatus = ((TextView) root.findViewById(R.id.fingerprint_status));
		fingerprintStatus.setTextColor(color);
	}
}
