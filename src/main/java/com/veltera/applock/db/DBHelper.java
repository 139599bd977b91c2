/*
 * Keeps the vault's SQLite file of hidden media at a fixed path and reads and writes its media
 * table. createDataBase makes sure the file is usable: if it is not valid, it is restored from a
 * backup through DbExportImport or, failing that, copied from the bundled asset. The row methods
 * each open a database through SQLiteOpenHelper and close it when done, except getData.
 * openDataBase and closedatabase manage a separate static handle. Rows are turned into VaultItem
 * or AlbumItem objects, and a row with a missing value is skipped rather than failing the whole
 * list.
 */
package com.veltera.applock.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltera.applock.backup.DbExportImport;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper implements IDBConst {

	/**
	 * Shared handle used through openDataBase and closedatabase, separate from the helper's own
	 * connections.
	 */
	public static SQLiteDatabase _database;

	private final Context	myContext;

	public DBHelper(Context context) {

		// With an absolute path as the name, SQLiteOpenHelper opens that file directly; with
		// version 1, onUpgrade is not reached until the number is raised.
		super(context, DATA_DIRECTORY_DATABASE.getAbsolutePath(), null, 1);
		this.myContext = context;
	}

	/**
	 * If the database file is not valid, restores it from a backup or, failing that, copies it from the assets.
	 * */
	public void createDataBase() {

		// Validity is checked before checkDataBase runs; that call is kept for its side effect of
		// creating the databases directory, and its result is not used.
		boolean dbExist = DbExportImport.checkDbIsValid(DATA_DIRECTORY_DATABASE);
		checkDataBase();
		if (!dbExist) {
			try {
				// restoreDb returns false when no backup was restored, and only then is the asset
				// copied over the file.
				if (!DbExportImport.restoreDb()) {
					copyDataBase();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check whether the database file can be opened, creating its directory if missing.
	 * 
	 * @return true if it can be opened, false if it can't
	 */
	private static boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DATA_DIRECTORY_DATABASE.getAbsolutePath();
			if (!DB_PATH.exists()) {
				DB_PATH.mkdirs();
			}
			// OPEN_READWRITE without a create flag fails on a missing file, so a missing or
			// unreadable file gives false; an opened handle is closed at once.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (checkDB != null) {
			checkDB.close();

		}
		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	public void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DATABASE_NAME);

		// Path to the just created empty db
		String outFileName = DATA_DIRECTORY_DATABASE.getAbsolutePath();

		OutputStream myOutput = null;
		try {
			// Open the empty db as the output stream
			myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[2048];
			int length;
			// read returns -1 at the end of the stream, which ends the loop; the asset bytes
			// replace whatever file was at the path.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			// Close the streams, also when the copy fails
			if (myOutput != null) {
				myOutput.close();
			}
			myInput.close();
		}

	}

	public static SQLiteDatabase openDataBase() throws SQLException {

		// The handle is created on first use and reopened after closedatabase, because that method
		// closes it without clearing the field; CREATE_IF_NECESSARY makes an empty file if none
		// exists.
		if (_database == null) {

			// Open the database
			_database = SQLiteDatabase.openDatabase(DATA_DIRECTORY_DATABASE.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
		} else if (!_database.isOpen()) {

			// Open the database
			_database = SQLiteDatabase.openDatabase(DATA_DIRECTORY_DATABASE.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}

		return _database;
	}

	public static void closedatabase() {

		if (_database != null && _database.isOpen()) {
			_database.close();
		}
	}

	/**
	 * Runs when the helper opens a database with no version set; it calls createDataBase instead
	 * of creating tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create database in onCreate() method if it is not already existed.
		createDataBase();
	}

	/**
	 * Empty because the version given to the constructor is still 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean insertMedia(VaultItem item) {

		SQLiteDatabase db = this.getWritableDatabase();
		// insert returns -1 on failure, so only a positive row id counts as success.
		long id = db.insert(TABLE_NAME, null, item.getContentValues());
		db.close();
		return id > 0;
	}

	/**
	 * Unlike the other readers, this leaves the database open, because closing it would invalidate
	 * the returned cursor.
	 */
	public Cursor getData(int id) {

		SQLiteDatabase db = this.getReadableDatabase();
		// the caller owns the returned cursor and has to close it
		return db.rawQuery("select * from " + TABLE_NAME + " where " + _ID + "=" + id, null);
	}

	public int numberOfRows() {

		SQLiteDatabase db = this.getReadableDatabase();
		int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		db.close();
		return numRows;
	}

	public boolean updateMedia(VaultItem item) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Rows are matched on _id from item.getId(), while deleteMedia matches on mediaId; the two
		// keys must not be mixed up.
		int rows = db.update(TABLE_NAME, item.getContentValues(), _ID + " = ? ", new String[] { Long.toString(item.getId()) });
		db.close();
		return rows > 0;
	}

	public boolean deleteMedia(long mediaId) {

		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_NAME, MEDIA_ID + " = ? ", new String[] { Long.toString(mediaId) });
		db.close();
		return result > 0;
	}

	/**
	 * Lists the items of one album and one type, where type 0 maps to IMAGE and any other value to
	 * VIDEO; the album id comes from the argument, and rotation is read but the MIME type is not.
	 */
	public List<VaultItem> getVaultImageByAlbumId(long albumId, int fileType) {

		List<VaultItem> data = new ArrayList<VaultItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = db.rawQuery("select * from " + TABLE_NAME + " where " + BUCKET_ID + "=" + albumId + " AND " + TYPE + " = " + fileType, null);
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				try {
					// The second column of select * is read as the item id, and rows where it is 0
					// are skipped.
					int id = cur.getInt(1);
					if (id == 0) {
						cur.moveToNext();
						continue;
					}
					VaultItem item = new VaultItem(id);
					item.setAlbumId(albumId);
					// getValue throws on a null column, so a row missing any of these strings
					// jumps to the outer catch and is skipped.
					item.setAlbumName(getValue(cur, BUCKET_DISPLAY_NAME));
					item.setDestPath(getValue(cur, DEST_PATH));
					item.setFileExt(getValue(cur, FILE_EXTENSION));
					item.setFileName(getValue(cur, TITLE));
					item.setMediaId(cur.getLong(cur.getColumnIndex(MEDIA_ID)));
					item.setMediaType(cur.getInt(cur.getColumnIndex(TYPE)) == 0 ? IConstants.MediaType.IMAGE : IConstants.MediaType.VIDEO);
					// A FileNotFoundException here skips the row; other exceptions reach the outer
					// catch and skip it as well.
					try {
						item.setRotation(cur.getInt(cur.getColumnIndex(ROTATION)));
						item.setRealPath(getValue(cur, REAL_PATH));
					} catch (FileNotFoundException e) {
						// the real file of this row does not exist, skip it
						cur.moveToNext();
						continue;
					}
					item.setThumbPath(getValue(cur, MEDIA_COLUMN_THUMB_PATH));
					item.setTime(cur.getLong(cur.getColumnIndex(TIMESTAMP)));
					data.add(item);
				} catch (Exception e) {
					// ignore the wrong key and parse others
					cur.moveToNext();
					continue;
				}
				cur.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			// A failed query returns the items collected so far, possibly none; the cursor and
			// database are closed either way.
			if (cur != null) {
				cur.close();
			}
			db.close();
		}
		return data;
	}

	public List<AlbumItem> getVaultAlbum(int fileType) {

		List<AlbumItem> data = new ArrayList<AlbumItem>();
		// Makes sure the database file is in place before the album listing.
		createDataBase();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = null;
		try {
			// Grouping by album id gives one result row per album with its row count; thumb, title
			// and rotation come from one row of the group chosen by SQLite. By their order in this
			// select, columns 1 and 2 are the album id and the count.
			cur = db.rawQuery("select " + BUCKET_DISPLAY_NAME + "," + BUCKET_ID + "," + "count(" + BUCKET_ID + ") , " + MEDIA_COLUMN_THUMB_PATH + ","
					+ " " + TITLE + "," + ROTATION + " from " + TABLE_NAME + " where " + TYPE + " = " + fileType + " group by " + BUCKET_ID, null);
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				try {
					AlbumItem item = new AlbumItem();
					// An album whose name or thumb path is null is left out of the list.
					item.setDisplayName(getValue(cur, BUCKET_DISPLAY_NAME));
					item.setId(cur.getLong(1));
					item.setCount(cur.getInt(2));
					item.setThumb(getValue(cur, MEDIA_COLUMN_THUMB_PATH));
					item.setRotation(cur.getInt(cur.getColumnIndex(ROTATION)));
					data.add(item);
				} catch (Exception e) {
					cur.moveToNext();
					continue;
				}
				cur.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
			db.close();
		}
		return data;
	}

	public List<VaultItem> getVaultImage() {

		List<VaultItem> data = new ArrayList<VaultItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = null;
		try {
			// Type 0 selects images; unlike getVaultImageByAlbumId, this reads the MIME type and
			// album id from each row but not the rotation.
			cur = db.rawQuery("select * from " + TABLE_NAME + " where " + TYPE + "=0", null);
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				try {
					int id = cur.getInt(1);
					if (id == 0) {
						cur.moveToNext();
						continue;
					}
					VaultItem item = new VaultItem(id);
					item.setAlbumId(cur.getLong(cur.getColumnIndex(BUCKET_ID)));
					item.setAlbumName(getValue(cur, BUCKET_DISPLAY_NAME));
					item.setDestPath(getValue(cur, DEST_PATH));
					item.setFileExt(getValue(cur, FILE_EXTENSION));
					item.setFileName(getValue(cur, TITLE));
					item.setMimeType(getValue(cur, MIME_TYPE));
					item.setMediaType(cur.getInt(cur.getColumnIndex(TYPE)) == 0 ? IConstants.MediaType.IMAGE : IConstants.MediaType.VIDEO);
					item.setRealPath(getValue(cur, REAL_PATH));
					item.setThumbPath(getValue(cur, MEDIA_COLUMN_THUMB_PATH));
					item.setTime(cur.getLong(cur.getColumnIndex(TIMESTAMP)));
					data.add(item);
				} catch (Exception e) {
					// ignore the wrong key and parse others
					cur.moveToNext();
					continue;
				}
				cur.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
			db.close();
		}
		return data;
	}

	public List<VaultItem> getVaultVideo() {

		List<VaultItem> data = new ArrayList<VaultItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = null;
		try {
			// Same as getVaultImage except that type 1 selects videos.
			cur = db.rawQuery("select * from " + TABLE_NAME + " where " + TYPE + "=1", null);
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				try {
					int id = cur.getInt(1);
					if (id == 0) {
						cur.moveToNext();
						continue;
					}
					VaultItem item = new VaultItem(id);
					item.setAlbumId(cur.getLong(cur.getColumnIndex(BUCKET_ID)));
					item.setAlbumName(getValue(cur, BUCKET_DISPLAY_NAME));
					item.setDestPath(getValue(cur, DEST_PATH));
					item.setFileExt(getValue(cur, FILE_EXTENSION));
					item.setFileName(getValue(cur, TITLE));
					item.setMimeType(getValue(cur, MIME_TYPE));
					item.setMediaType(cur.getInt(cur.getColumnIndex(TYPE)) == 0 ? IConstants.MediaType.IMAGE : IConstants.MediaType.VIDEO);
					item.setRealPath(getValue(cur, REAL_PATH));
					item.setThumbPath(getValue(cur, MEDIA_COLUMN_THUMB_PATH));
					item.setTime(cur.getLong(cur.getColumnIndex(TIMESTAMP)));
					data.add(item);
				} catch (Exception e) {
					// ignore the wrong key and parse others
					cur.moveToNext();
					continue;
				}
				cur.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
			db.close();
		}
		return data;
	}

	/**
	 * Throws on a null value so that each caller's catch skips the row instead of building an item
	 * with a missing field.
	 */
	private String getValue(Cursor c, String name) throws Exception {

		String value = c.getString(c.getColumnIndex(name));
		if (value == null) {
			throw new Exception();
		}
		return value;
	}
}
