/*
 * Copies the app's SQLite database file to and from a backup folder on external storage, after
 * checking that the file opens as a database with a media table holding every expected column.
 * backupDb checks the live database, writes a notice file if it is missing, and copies the
 * database over the backup. restoreDb checks the backup and copies it back onto the live path.
 * Both return false rather than throwing when storage is not mounted, a file is missing or fails
 * the check, or the copy fails.
 */
package com.veltera.applock.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.IDBConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@SuppressWarnings("WeakerAccess")
public class DbExportImport implements IDBConst {
    public static final String TAG = DbExportImport.class.getName();

    /**
     * The backup folder and file sit under the app's base path; IMPORT_FILE is the same file that
     * backupDb writes.
     */
    protected static final File BACKUP_DATABASE_DIRECTORY = new File(IConstants._I_BASE_PATH + "/dbBackup");
    protected static final File IMPORT_FILE = new File(BACKUP_DATABASE_DIRECTORY, "dbBackup.db");
    /**
     * Plain-text notice in a hidden folder on external storage; it is written only when it is
     * missing.
     */
    protected static final File DONT_DELETE = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.appMaster/",
            "Encrypted_data_stored_of_your_vault_is_stored_in_this_folder__please_do_not_delete.txt");


    public static boolean backupDb() {
        if (SdIsPresent()) {
            File backupDir = BACKUP_DATABASE_DIRECTORY;
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            File db = DATA_DIRECTORY_DATABASE;
            if (db.exists()) {
                // Only a database that passes the schema check is copied, so a live file that
                // fails the check never overwrites an existing backup.
                if (checkDbIsValid(db)) {
                    try {
                        // A failure to write the notice is logged and ignored, and the backup
                        // still goes ahead.
                        if (!DONT_DELETE.exists()) {
                            final byte[] data = ("Encrypted data stored of your vault is stored in this folder, please do not delete or move this folder").getBytes();
                            DONT_DELETE.createNewFile();
                            try (FileOutputStream fout = new FileOutputStream(DONT_DELETE)) {
                                fout.write(data);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String fileName = "dbBackup.db";
                    File backupDb = new File(backupDir, fileName);
                    try {
                        // createNewFile does nothing when the file exists, and FileOutputStream
                        // then truncates it, so the old backup is replaced.
                        backupDb.createNewFile();
                        DbExportImport.copyFile(db, backupDb);
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    public static boolean restoreDb() {
        if (SdIsPresent()) {
            File backupDir = BACKUP_DATABASE_DIRECTORY;

            // When the backup folder is missing, it is only created and the method returns false,
            // because there is nothing to restore yet.
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            } else {
                File importFile = IMPORT_FILE;
                if (importFile.exists()) {
                    boolean isValid = DbExportImport.checkDbIsValid(importFile);

                    if (isValid) {
                        File db = DATA_DIRECTORY_DATABASE;
                        // DB_PATH is created first so the live database file can be created inside
                        // it.
                        if (!DB_PATH.exists()) {
                            DB_PATH.mkdirs();
                        }
                        try {
                            db.createNewFile();
                            DbExportImport.copyFile(importFile, db);
                            Log.e(TAG, "File Restored Succefully");
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e(TAG, "File does not exist");
                }
            }
        }
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean checkDbIsValid(File db) {
        SQLiteDatabase checkDb = null;
        Cursor c = null;
        try {
            // Opened read-only so the check never changes the file it examines.
            checkDb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // Distinct query over all columns of the media table; a missing table raises
            // SQLiteException and a missing column raises IllegalArgumentException, and either one
            // yields false.
            c = checkDb.query(true, "media", null, null, null, null, null, null, null);
            // throws if any expected column is missing
            for (String column : COLUMN_KEYS) {
                c.getColumnIndexOrThrow(column);
            }
            checkDb.close();
            c.close();
            Log.e(TAG,"checkDbIsValid Succefully");
            return true;
        } catch (IllegalArgumentException eiae) {
            Log.d(TAG, "Database valid but not the right type");
            eiae.printStackTrace();
            return false;
        } catch (SQLiteException esqle) {
            Log.d(TAG, "Database file is invalid.");
            esqle.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
            return false;
        } finally {
            // Runs after the explicit closes as well; close() skips a database that is already
            // closed.
            close(c, checkDb);
        }
    }

    protected static int getDbFileCount(File db) {
        int result;

        SQLiteDatabase checkDb = null;
        String query = "select count(*) from media";
        Cursor c = null;

        try {
            checkDb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            c = checkDb.rawQuery(query, null);
            // -1 is also returned when the query yields no row; otherwise the first column of the
            // last row is the count.
            result = -1;
            while (c.moveToNext()) {
                result = c.getInt(0);
            }
            c.close();
            checkDb.close();
            return result;
        } catch (IllegalArgumentException eiae) {
            Log.d(TAG, "Database valid but not the right type");
            eiae.printStackTrace();
            return -1;
        } catch (SQLiteException esqle) {
            Log.d(TAG, "Database file is invalid.");
            esqle.printStackTrace();
            return -1;
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
            return -1;
        } finally {
            close(c, checkDb);
        }
    }

    /**
     * Accepts nulls so it can run from finally blocks however far opening got.
     */
    private static void close(Cursor c, SQLiteDatabase db) {
        if (c != null) {
            c.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
    }


    private static void copyFile(File src, File dst) throws IOException {
        // The input channel opens before the try, so if the output stream cannot be opened, the
        // finally block still closes the input.
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            while (true) {
                // One transferTo call from offset 0 for the source's full size; the loop always
                // exits after its first pass.
                inChannel.transferTo(0, inChannel.size(), outChannel);
                break;
            }
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static boolean SdIsPresent() {

        // Backup and restore act only when external storage is mounted with read and write access.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }
}
