package com.veltera.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veltera.applock.common.ThemeResourceUtils;

public class UnInstallReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
			try {
				// The data URI is "package:<name>", so this yields the bare package name.
				String removedPackage = intent.getData().getSchemeSpecificPart();
				SharedPreferences mPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				// When unset, this defaults to this app's own package.
				String cPackage = mPreferences.getString("pluginPackage",context.getPackageName());
				// If the removed package was the active theme plugin, clear the choice and drop
				// its loaded resources; an update, which removes it only to replace it, keeps them.
				if(cPackage!=null && cPackage.equals(removedPackage) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
					mPreferences.edit()
					.putString("pluginPackage",null)
					.commit();			

					ThemeResourceUtils.destroy();
				}

				if(removedPackage.contains("com.veltera.applock")){
					Intent in = new Intent("com.appMaster.uninstall");
					// Limits delivery to this app.
					in.setPackage(context.getPackageName());
					context.sendBroadcast(in);
				}
			} catch (Exception e) {
			}
		}
	}

}
