/*
 * Starts the background service once the device finishes booting; intents with any other action
 * are ignored.
 */
package com.veltera.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent!=null){
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				Intent myService = new Intent(context, AppMasterService.class);
				context.startService(myService);
			}
		}
	}
}
