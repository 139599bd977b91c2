/*
 * Holds one downloadable theme: its name, package, download URL and thumbnail URL. It is built
 * either from a JSON entry or from a Parcel, so it can pass between Android components. The JSON
 * path also records whether the theme's package is already installed on the device.
 */
package com.veltera.applock.model;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ThemeItem implements Parcelable {

	public static final Parcelable.Creator<ThemeItem> CREATOR = new Parcelable.Creator<ThemeItem>() {
		@Override
		public ThemeItem createFromParcel(Parcel in) {
			return new ThemeItem(in);
		}

		@Override
		public ThemeItem[] newArray(int size) {
			return new ThemeItem[size];
		}
	};
	
	private String _appName;
	private String _appPackage;
	private String url;
	private String thumbUrl;
	
	private boolean downloaded = false;

	public ThemeItem(){
		
	}
	
	/**
	 * All four JSON keys are required, and a missing one throws. The installed check asks the
	 * package manager for the package, and a NameNotFoundException means it isn't installed.
	 */
	public ThemeItem(PackageManager pm, JSONObject json) throws Exception {

		_appName = json.getString("appName");
		_appPackage = json.getString("packageName");
		url = json.getString("url");
		thumbUrl = json.getString("thumb_url");
		
		try {
			pm.getPackageInfo(_appPackage, PackageManager.GET_ACTIVITIES);
			this.downloaded = true;
		} catch (PackageManager.NameNotFoundException e) {
			this.downloaded = false;
		}
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. The boolean travels as
	 * an int, 1 for true and 0 for false.
	 */
	private ThemeItem(Parcel in){
		this._appName=in.readString();
		this._appPackage=in.readString();
		this.url=in.readString();
		this.thumbUrl=in.readString();
		this.downloaded=in.readInt()==1?true:false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this._appName);
		dest.writeString(this._appPackage);
		dest.writeString(this.url);
		dest.writeString(this.thumbUrl);
		dest.writeInt(this.downloaded?1:0);
	}

	
	public String getAppName() {
		return _appName;
	}

	public void setAppName(String _appName) {
		this._appName = _appName;
	}

	public String getAppPackage() {
		return _appPackage;
	}

	public void setAppPackage(String _appPackage) {
		this._appPackage = _appPackage;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}
