/*
 * Holds the locked-app package list as one process-wide instance backed by default shared
 * preferences. The list is stored as a single semicolon-joined string under application_list and
 * reloaded whenever any preference changes.
 */
package com.veltera.applock.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppListPreference implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static AppListPreference mInstance=null;
	private Context context;
	public static final String PREF_APPLICATION_LIST="application_list";
	
	private SharedPreferences mPref;
	private String[] mApplicationList=new String[0];
	
	private AppListPreference(Context context) {
		this.context = context.getApplicationContext();
		mPref=PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		mPref.registerOnSharedPreferenceChangeListener(this);
		reloadPreferences();
	}
	
	/**
	 * Created on the first call with the application context; later calls ignore their argument.
	 */
	public static AppListPreference getInstance(Context context){
		if(mInstance==null){
			mInstance=new AppListPreference(context);
		}else{
			return mInstance;
		}
		return mInstance;
	}
	
	public String[] getApplicationList() {
		return mApplicationList;
	}
	
	/**
	 * Joins with a trailing separator, so {a, b} becomes a;b;, broadcasts it to this package, then
	 * commits; the commit fires the listener, which reloads the array from the stored string.
	 */
	public void saveApplicationList(String[] appList) {
		mApplicationList = appList;
		String listString = "";
		for (int i = 0; i < mApplicationList.length; i++)
			listString = listString + mApplicationList[i] + ";";
		
		try {
			Intent intent = new Intent(IConstants.ACTION_APP_LIST_UPDATED);
			intent.putExtra(IConstants.EXTRA_PACKAGE, listString);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
		mPref.edit().putString(PREF_APPLICATION_LIST, listString) .commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		reloadPreferences();
	}
	
	/**
	 * Split drops trailing empty strings, so a;b; gives {a, b}, but an empty or absent value gives
	 * one empty string.
	 */
	private void reloadPreferences(){
		mApplicationList=mPref.getString(PREF_APPLICATION_LIST, "").split(";");
	}
}
