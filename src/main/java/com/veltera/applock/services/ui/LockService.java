package com.veltera.applock.services.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.veltera.applock.common.IConstants;

/**
 * The lock overlay over a blocked app. MonitorAppImpl starts it with the action
 * IConstants.ACTION_OPEN_APPLOCK_SERVICE and the blocked app's extras, and stops it when that app
 * leaves the foreground; MainLockViewHandler draws the overlay and calls onUnlock when it is done.
 */
public class LockService extends Service implements ILockListener {
	private MainLockViewHandler mHandler;
	private Intent mIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The monitor starts the service again on every round while the app stays in front; the
		// handler keeps its view then. Another blocked app gets a new overlay.
		String pName = intent == null ? null : intent.getStringExtra(IConstants.BLOCKED_PACKAGE_NAME);
		String shown = mIntent == null ? null : mIntent.getStringExtra(IConstants.BLOCKED_PACKAGE_NAME);
		if (mHandler != null && pName != null && !pName.equals(shown)) {
			mHandler.remove(false);
			mHandler = null;
		}
		mIntent = intent;
		if (mHandler == null) {
			mHandler = new MainLockViewHandler(this, this);
		}
		mHandler.onCreate();
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mHandler != null) {
			mHandler.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			mHandler.remove(false);
			mHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onUnlock() {
		mHandler = null;
		stopSelf();
	}

	@Override
	public Intent getIntent() {
		return mIntent;
	}
}
