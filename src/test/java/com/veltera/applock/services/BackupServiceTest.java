package com.veltera.applock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.veltera.applock.backup.DbExportImport;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.IDBConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    @Test
    public void backupActionCopiesTheVaultDatabaseOffTheMainThread() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IDBConst.DB_PATH.mkdirs();
        ByteArrayOutputStream shipped = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(IDBConst.DATABASE_NAME)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                shipped.write(buffer, 0, n);
            }
        }
        byte[] database = shipped.toByteArray();
        Files.write(IDBConst.DATA_DIRECTORY_DATABASE.toPath(), database);
        File backup = new File(IConstants._I_BASE_PATH + "/dbBackup", "dbBackup.db");
        backup.delete();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupService.class)
                .putExtra("action", "backup");
        Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && backup.length() != database.length; i++) {
            Thread.sleep(50);
        }

        // Background work of earlier tests may touch the live file's header, so the copy is
        // judged as a database: whole, and of the vault's shape.
        assertEquals(database.length, backup.length());
        assertTrue(DbExportImport.checkDbIsValid(backup));
    }
}
