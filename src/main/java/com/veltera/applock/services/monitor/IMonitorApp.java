/*
 * Declares the lifecycle calls a monitor receives: create with a context, start, destroy.
 */
package com.veltera.applock.services.monitor;

import android.content.Context;

public interface IMonitorApp {
	void onCreate(Context context);

	void onStart();

	void onDestroy();
}
