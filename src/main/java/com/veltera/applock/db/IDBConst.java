/*
 * Holds the database location and the column names of the media table used by the database code.
 */
package com.veltera.applock.db;

import java.io.File;

public interface IDBConst {
	
	
	/**
	 * Used both as the database file name and as the name of the asset copied into it.
	 */
	public static final String	DATABASE_NAME							= "medias";		 
	public static final String	TABLE_NAME								= "media";
	public static final String	_ID										= "_id";
	public static final String	MEDIA_ID								= "mediaId";
	public static final String	PACKAGE_NAME							= "com.veltera.applock";
	/**
	 * Fixed data path built from the package name, so it points at the app's data directory only
	 * when the app runs under that package name.
	 */
	public static final File DB_PATH = new File("/data/data/" + PACKAGE_NAME + "/databases/");
	public static final File DATA_DIRECTORY_DATABASE = new File(DB_PATH.getAbsolutePath(), DATABASE_NAME);
	public static final String	BUCKET_ID								= "album_id";
	public static final String	BUCKET_DISPLAY_NAME						= "album";
	public static final String	REAL_PARENT_PATH						= "from_parent_path";
	public static final String	REAL_PATH								= "from_path";
	public static final String	MEDIA_COLUMN_THUMB_PATH					= "thumb_path";
	public static final String	DEST_PATH								= "dest_path";
	public static final String	TITLE									= "file_name";
	public static final String	FILE_EXTENSION							= "file_ext";
	public static final String	TIMESTAMP								= "timestamp";
	public static final String	MIME_TYPE								= "file_type";
	public static final String	TYPE									= "type";
	
	public static final String	ROTATION								= "rotation";
	
	/**
	 * All 14 column names in one array, in the order listed here.
	 */
	public static final String[]	COLUMN_KEYS								= new String[] { _ID, MEDIA_ID, BUCKET_ID, BUCKET_DISPLAY_NAME,
			REAL_PARENT_PATH, REAL_PATH, MEDIA_COLUMN_THUMB_PATH, DEST_PATH, TITLE, FILE_EXTENSION, TIMESTAMP,
			MIME_TYPE, TYPE, ROTATION };

	
}
