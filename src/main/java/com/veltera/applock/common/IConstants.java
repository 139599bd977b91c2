/*
 * Shared constants for broadcast actions and their extra keys, preference keys, vault media types
 * and storage paths.
 */
package com.veltera.applock.common;

import android.os.Build;
import android.os.Environment;

import java.util.HashMap;

public interface IConstants {
	/**
	 * Read once, when the interface is initialized.
	 */
	int API = Build.VERSION.SDK_INT;
	String ACTION_OPEN_APPLOCK = "appMaster.open.lock";

	String ACTION_ENABLE_LOCK = "applock.enable.disble.lock";
	String ACTION_APP_LIST_UPDATED = "applock.list.updated";
	String ACTION_RELOCK_UPDATED = "applock.relock.updated";
	String ACTION_FINGER_UPDATED = "applock.finger.updated";

	String EXTRA_LOCK_STATE_CHANGED = "lock_state";
	String EXTRA_RELOCK_CHANGED = "relock_timeout";
	String EXTRA_FINGER = "finger";
	String EXTRA_PACKAGE = "packages";
	String EXTRA_FORGET = "reset_lock";

	String ACTION_OPEN_APPLOCK_SERVICE = "applock.open.applock_service";
	String ACTION_APPLICATION_PASSED = "applock.open.varified";

	String BLOCKED_PACKAGE_NAME = "applock.blocked.package_name";
	String BLOCKED_ACTIVITY_NAME = "applock.blocked.activity_name";
	String EXTRA_PACKAGE_NAME = "applock.lock.package_name";

	String ACTION_KILL_APP = "applock.kill.process";
	String EXTRA_PROCESS_ID = "pid";

	String EXTRA_LOCK_MODE = "lock_mode";

	/**
	 * One shared map for the whole process; the reference is fixed but its contents can change.
	 */
	HashMap<String, String> packages = new HashMap<String, String>();

	String PREF_DATACHANGE = "prefDataChanged";
	/**
	 * Resolved at class initialization, so it reflects external storage at the first use of this
	 * interface.
	 */
	String _EXERNAL_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	/**
	 * Vault root under external storage; the image and video folder names below end in a slash so
	 * they append directly.
	 */
	String _I_BASE_PATH = _EXERNAL_PATH + "/.appMaster/.galleryVault/";

	enum V_MEDIA_TYPE {
		VAULT_MEDIA_IMAGE(0), VAULT_MEDIA_VIDEO(1), GALLERY_MEDIA_IMAGE(2), GALLERY_MEDIA_VIDEO(
				3);

		final int type;

		private V_MEDIA_TYPE(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		@Override
		public String toString() {
			// Only type 0 gives Vault; types 1, 2 and 3 all print Gallery.
			if (type == 0)
				return "Vault";
			else
				return "Gallery";
		};
	};

	String _R_IMAGES_PATH = ".images/";
	String _R_VIDEO_PATH = ".videos/";

	enum MediaType {
		IMAGE(0), VIDEO(1);

		final int type;

		private MediaType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		@Override
		public String toString() {
			// Type 0 prints Photo Vault, any other type Video Vault.
			return type == 0 ? "Photo Vault" : "Video Vault";
		};
	}

	String EXTRA_MEDIA_TYPE = "mediaType";

	String EXTRA_PLUGIN_PACKAGE = "pluginPackage";
	/**
	 * Same string value as EXTRA_PLUGIN_PACKAGE.
	 */
	String PREF_KEY_PLUGIN_PACKAGE = "pluginPackage";

	String PREF_KEY_FC_GUIDE = "key_fc_guide";
	String PREF_KEY_DATACHANGE = "key_data_changed";
}
