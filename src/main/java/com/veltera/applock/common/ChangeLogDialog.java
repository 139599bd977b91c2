package com.veltera.applock.common;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.veltera.applock.R;

/**
 * Tells what changed in a version: the string "changelog_<version>", under a title naming it.
 */
public class ChangeLogDialog {

	private final Activity activity;

	public ChangeLogDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the change log of that version; a version without one shows nothing.
	 */
	public void show(int version) {
		int id = activity.getResources().getIdentifier("changelog_" + version, "string",
				activity.getPackageName());
		if (id == 0 || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.changelog_title, version))
				.setMessage(id)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
