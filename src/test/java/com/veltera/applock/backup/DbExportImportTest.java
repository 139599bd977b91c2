/*
 * Checks that the database check accepts the database shipped in the app's assets and rejects one
 * whose media table lacks a column. The asset is first copied byte for byte into a temporary file.
 * A second database is then built by hand with every column key except _ID and ROTATION, and it
 * must fail the same check.
 */
package com.veltera.applock.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veltera.applock.db.IDBConst;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbExportImportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void acceptsTheShippedDatabaseAndRefusesOneMissingAColumn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File shipped = tmp.newFile("medias");
        try (InputStream in = context.getAssets().open(IDBConst.DATABASE_NAME);
             OutputStream out = new FileOutputStream(shipped)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the asset, so the loop stops on any count that is not
            // positive and writes only the n bytes just read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        assertTrue(DbExportImport.checkDbIsValid(shipped));

        // The file does not exist yet; openOrCreateDatabase creates it as an empty database.
        File lacking = new File(tmp.getRoot(), "lacking.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(lacking, null);
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY");
        for (String column : IDBConst.COLUMN_KEYS) {
            // _ID is skipped because the id column is already declared first as the primary key;
            // ROTATION is left out so that exactly one expected column is missing.
            if (!column.equals(IDBConst._ID) && !column.equals(IDBConst.ROTATION)) {
                columns.append(", ").append(column).append(" TEXT");
            }
        }
        // Every other column is typed TEXT, so the rejection can only come from the missing
        // column's name.
        db.execSQL("CREATE TABLE media (" + columns + ")");
        db.close();
        assertFalse(DbExportImport.checkDbIsValid(lacking));
    }
}
