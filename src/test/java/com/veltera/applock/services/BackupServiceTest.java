/*
 * Robolectric tests of BackupService, which copies the vault database to a backup file and
 * restores it. The first test adds a vault entry, closes MainActivity so it starts BackupService,
 * runs that service, corrupts the live database and checks that a reopened main screen still lists
 * the album from the backup. The second checks that a corrupt database is not copied over an
 * existing backup and that, with no usable copy, a valid empty database is in place afterwards.
 * run starts the service with an intent and waits for it to stop itself.
 */
package com.veltera.applock.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.backup.DbExportImport;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.db.IDBConst;
import com.veltera.applock.model.VaultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {
    /**
     * The backup copy under the app's base path, in its dbBackup folder.
     */
    private final File backup = new File(IConstants._I_BASE_PATH + "/dbBackup", "dbBackup.db");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // External storage is reported as mounted so the backup folder can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File[] old = IDBConst.DB_PATH.listFiles();
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // covers.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        IDBConst.DB_PATH.mkdirs();
        backup.delete();
    }

    @Test
    public void closingTheMainScreenBacksUpTheVaultAndABrokenDatabaseComesBackFromIt() throws Exception {
        // Background tasks run inline, so database work started by the activity is done when each
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        VaultItem hidden = new VaultItem();
        hidden.setRealPath(new File(Environment.getExternalStorageDirectory(), "DCIM/a.png").getPath());
        hidden.setMimeType("image/png");
        hidden.setMediaId(11);
        hidden.setAlbumId(5);
        hidden.setAlbumName("Camera");
        // The vault entry in album "Camera" is what must survive through the backup.
        assertTrue(new DBHelper(app).insertMedia(hidden));

        // Destroying the main screen starts services; the loop skips the others until it reaches
        // BackupService's intent.
        main.pause().stop().destroy();
        Intent started = shadowOf(app).getNextStartedService();
        while (!BackupService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        run(started);
        // The live database is overwritten with text after the backup, so the album can only come
        // back from the copy.
        Files.write(IDBConst.DATA_DIRECTORY_DATABASE.toPath(), "not a database".getBytes());

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        reopened.findViewById(R.id.linPhotoVault).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView albums = (RecyclerView) reopened.findViewById(R.id.recycler);
        // The list is measured and laid out at 800 by 800 pixels so the RecyclerView creates a
        // view holder for position 0.
        albums.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 800, 800);
        assertEquals("Camera", ((TextView) albums.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.adapter_title)).getText().toString());
    }

    @Test
    public void aBrokenDatabaseIsNotBackedUpAndWithoutAGoodCopyTheShippedOneComesBack() throws Exception {
        // Both the live database and the existing backup hold plain text, so neither is a valid
        // database.
        Files.write(IDBConst.DATA_DIRECTORY_DATABASE.toPath(), "not a database".getBytes());
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), "older copy".getBytes());

        run(new Intent(app, BackupService.class).putExtra("action", "backup"));

        // The backup keeps its old bytes, and the database read afterwards is valid with an empty
        // vault album list for type 0.
        assertArrayEquals("older copy".getBytes(), Files.readAllBytes(backup.toPath()));
        assertEquals(0, new DBHelper(app).getVaultAlbum(0).size());
        assertTrue(DbExportImport.checkDbIsValid(IDBConst.DATA_DIRECTORY_DATABASE));
    }

    /** Runs the service's command and waits until it has stopped itself. */
    private static void run(Intent intent) throws InterruptedException {
        // Start flags 0 and start id 1; polls every 50 ms for up to 60 seconds, idling the main
        // looper, and returns either when the service has stopped itself or on timeout.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, intent).create();
        service.startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 60000;
                !shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
