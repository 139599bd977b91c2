/*
 * Runs the app's long-lived background service, which hands its lifecycle to a shared monitor
 * object. It also keeps a foreground notification showing whether protection is on. onCreate
 * fetches the monitor, posts the notification, then calls the monitor's onCreate. Each start
 * command calls the monitor's onStart, and destruction stops the monitor before removing the
 * notification.
 */
package com.veltera.applock.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.veltera.applock.R;
import com.veltera.applock.services.monitor.IMonitorApp;
import com.veltera.applock.services.monitor.MonitorAppImpl;

public class AppMasterService extends Service {

	private IMonitorApp mMonitor;
	Notification mNoti;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMonitor = MonitorAppImpl.getInst();
		init();

		mMonitor.onCreate(this);
	}

	@SuppressLint("NewApi")
	public Notification getNotification(boolean active) {
		Notification noti = null;
		try {
			Notification.Builder notificationBuilder = new Notification.Builder(AppMasterService.this);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setColor(active?0xff02aa9a:0xffff0000);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification);
			notificationBuilder.setContentTitle("App Lock Master");
			notificationBuilder.setContentText((active)?"Apps are protected":"Apps not protected");				
			notificationBuilder.setPriority(Notification.PRIORITY_MIN);
			notificationBuilder.setShowWhen(false);
			mNoti = notificationBuilder.build();
			noti = mNoti;
		} catch (Exception e) {
		}

		return noti;
	}

	public void upadateNotification(boolean notiState) {
		try {
			// Nothing is posted until getNotification has succeeded once. Reusing id 36812
			// replaces the foreground notification instead of adding a second one.
			if (mNoti != null) {
				NotificationManager notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(36812, getNotification(notiState));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		Log.e("PrivacyServices", "onDestroy");
		mMonitor.onDestroy();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		mMonitor.onStart();
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	private void init() {
		try {
			// Below Lollipop the service runs without a foreground notification and mNoti stays
			// null, so later updates do nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				startForeground(36812, getNotification(true));
			}
		} catch (Exception e) {
		}
	}
}
