package com.veltera.applock.services;

import android.app.IntentService;
import android.content.Intent;

import com.veltera.applock.backup.DbExportImport;

/**
 * Copies the vault database to its backup on the external storage. MainActivity.onDestroy starts
 * it with the extra "action" = "backup"; the copy runs on the service's worker thread, and the
 * service stops when it is done.
 */
public class BackupService extends IntentService {

	public BackupService() {
		super("BackupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && "backup".equals(intent.getStringExtra("action"))) {
			DbExportImport.backupDb();
		}
	}
}
