package com.veltera.applock.services;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;
import android.os.Environment;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.IDBConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    @Test
    public void backupActionCopiesTheVaultDatabaseOffTheMainThread() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IDBConst.DB_PATH.mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(IDBConst.DATABASE_NAME)) {
            Files.copy(in, IDBConst.DATA_DIRECTORY_DATABASE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File backup = new File(IConstants._I_BASE_PATH + "/dbBackup", "dbBackup.db");
        backup.delete();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupService.class)
                .putExtra("action", "backup");
        Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && backup.length() != IDBConst.DATA_DIRECTORY_DATABASE.length(); i++) {
            Thread.sleep(50);
        }

        assertArrayEquals(Files.readAllBytes(IDBConst.DATA_DIRECTORY_DATABASE.toPath()),
                Files.readAllBytes(backup.toPath()));
    }
}
