/*
 * Reads the device's MediaStore for images and videos on external storage and turns each row into
 * a VaultItem or an AlbumItem. One shared instance, created through init, holds the Context whose
 * ContentResolver every query uses. The item methods copy id, name, path, MIME type, size and
 * bucket into a VaultItem and keep only rows whose path names an existing file. The album methods
 * collapse consecutive rows of one bucket into a single AlbumItem with a row count. Each method
 * catches any failure, prints it and returns whatever it had collected so far.
 */
package com.veltera.applock.vaultmngr;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryMediaLoader {

	/**
	 * Shared instance. init replaces it when it is absent or its Context is null; otherwise it
	 * keeps its first Context.
	 */
	private static GalleryMediaLoader _instance;
	private Context mContext;

	private GalleryMediaLoader(Context context) {
		mContext = context;
	}

	/**
	 * Returns the shared loader and builds it with the given Context only if none exists or the
	 * stored Context is null. A later call with another Context still gets the old instance.
	 */
	public static GalleryMediaLoader init(Context context) {
		if (_instance == null || _instance.mContext == null) {
			_instance = new GalleryMediaLoader(context);
		}
		return _instance;
	}

	/**
	 * Lists all external-storage videos, ordered by bucket display name.
	 */
	public ArrayList<VaultItem> getGalleryVideos() {
		ArrayList<VaultItem> galleryList = new ArrayList<VaultItem>();
		try {

			final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.SIZE, MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID };

			Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			// An empty cursor skips the loop, so the method returns an empty list.
			if (imagecursor != null && imagecursor.getCount() > 0) {

				while (imagecursor.moveToNext()) {
					VaultItem item = new VaultItem();

					item.setMediaId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media._ID)));

					item.setFileName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));

					item.setRealPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.DATA)));

					// Videos use the media file itself as their thumb path.
					item.setThumbPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.DATA)));

					item.setMimeType(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
					// SIZE is read through getString, so the item holds the byte count as text.
					item.setSize(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
					item.setAlbumId(imagecursor.getLong(imagecursor
							.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID)));

					item.setAlbumName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)));

					// Rows whose DATA path is not an existing file are dropped. A null path makes
					// the File constructor throw, and this inner catch skips that row without
					// ending the loop.
					try {
						if (new File(item.getRealPath()).exists()) {

							galleryList.add(item);
						}
					} catch (Exception e) {
					}

				}
			}
			imagecursor.close();

		} catch (Exception e) {
			// Any failure in the query or in reading rows ends the scan; items added before it are
			// still returned.
			e.printStackTrace();

		}
		return galleryList;
	}

	/**
	 * Lists all external-storage images, ordered by bucket id from highest to lowest, so the
	 * images of one bucket come together.
	 */
	public ArrayList<VaultItem> getGalleryPhotos() {
		ArrayList<VaultItem> galleryList = new ArrayList<VaultItem>();
		try {

			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID };

			Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, "bucket_id DESC ");

			if (imagecursor != null && imagecursor.getCount() > 0) {

				while (imagecursor.moveToNext()) {
					VaultItem item = new VaultItem();

					item.setMediaId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media._ID)));

					item.setFileName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));

					item.setRealPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA)));

					item.setMimeType(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));

					// Images use their own file path as their thumb path.
					item.setThumbPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					item.setSize(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
					item.setAlbumId(imagecursor.getLong(imagecursor
							.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));

					item.setAlbumName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));

					try {
						if (new File(item.getRealPath()).exists()) {

							galleryList.add(item);
						}
					} catch (Exception e) {
					}

				}
			}
			imagecursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return galleryList;
	}

	/**
	 * Builds one AlbumItem per video bucket. The sort by display name and then bucket id puts the
	 * rows of each bucket next to each other, and the grouping loop relies on that.
	 */
	public ArrayList<AlbumItem> getVideoAlbum() {
		ArrayList<AlbumItem> albumList = new ArrayList<>();
		try {

			final String[] columns = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA };

			Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Video.Media.BUCKET_ID);
			if (imagecursor != null && imagecursor.getCount() > 0) {
				// id starts at -1 so the first row always opens a new album. count is the number
				// of rows seen so far for the current album.
				long id = -1l;
				int count = 0;

				while (imagecursor.moveToNext()) {
					// Indexes follow the projection order: 0 is the display name, 1 the bucket id
					// and 2 the data path.
					long bucketId = imagecursor.getLong(1);
					// When the row has the same bucket as the previous row, only the count grows.
					if (id == bucketId) {
						count++;
						continue;
					} else {
						AlbumItem item = new AlbumItem();
						item.setId(bucketId);
						// The album's thumb is the path of the first row of that bucket in sort
						// order.
						item.setThumb(imagecursor.getString(2));
						item.setDisplayName(imagecursor.getString(0));
						id = bucketId;
						// A new bucket closes the previous album, so that album's final count is
						// written now. For rows in buckets A, A, B: A opens with count 1, rises to
						// 2, and is set to 2 when B starts.
						if (albumList.size() > 0) {
							albumList.get(albumList.size() - 1).setCount(count);
						}
						count = 1;
						albumList.add(item);

					}

				}
				// The last album has no following bucket to close it, so its count is set after
				// the loop; in the A, A, B example, B gets 1.
				if (albumList.size() > 0) {
					albumList.get(albumList.size() - 1).setCount(count);
				}
			}
			imagecursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return albumList;
	}

	/**
	 * Groups image buckets the same way getVideoAlbum groups video buckets.
	 */
	public List<AlbumItem> getPhotoAlbum() {
		List<AlbumItem> albumList = new ArrayList<>();
		try {

			final String[] columns = { MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };

			Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Images.ImageColumns.BUCKET_ID);
			if (imagecursor != null && imagecursor.getCount() > 0) {
				long id = -1l;
				int count = 0;

				while (imagecursor.moveToNext()) {
					// Here the projection puts the bucket id at 0, the name at 1 and the path at
					// 2.
					long bucketId = imagecursor.getLong(0);
					if (id == bucketId) {
						count++;
						continue;
					} else {
						AlbumItem item = new AlbumItem();
						item.setId(bucketId);
						item.setDisplayName(imagecursor.getString(1));
						item.setThumb(imagecursor.getString(2));
						id = bucketId;
						if (albumList.size() > 0) {
							albumList.get(albumList.size() - 1).setCount(count);
						}
						count = 1;
						albumList.add(item);

					}

				}
				if (albumList.size() > 0) {
					albumList.get(albumList.size() - 1).setCount(count);
				}
			}
			imagecursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return albumList;
	}

	/**
	 * Lists only the videos whose bucket id equals bucketId, built the same way as the unfiltered
	 * video list.
	 */
	public List<VaultItem> getGalleryVideos(long bucketId) {
		List<VaultItem> galleryList = new ArrayList<VaultItem>();
		try {

			final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.SIZE, MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID };

			// The selection is built by appending the numeric id, with no selection arguments; for
			// bucketId 42 it reads bucket_id=42.
			Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					columns, MediaStore.Video.Media.BUCKET_ID + "=" + bucketId, null,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

			if (imagecursor != null && imagecursor.getCount() > 0) {

				while (imagecursor.moveToNext()) {
					VaultItem item = new VaultItem();

					item.setMediaId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media._ID)));

					item.setFileName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));

					item.setRealPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.DATA)));

					item.setThumbPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.DATA)));

					item.setMimeType(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
					item.setSize(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
					item.setAlbumId(imagecursor.getLong(imagecursor
							.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID)));

					item.setAlbumName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)));

					try {
						if (new File(item.getRealPath()).exists()) {

							galleryList.add(item);
						}
					} catch (Exception e) {
					}

				}
			}
			imagecursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return galleryList;
	}

	/**
	 * Lists only the images in the given bucket; rows are checked against the file system like the
	 * full image list.
	 */
	public ArrayList<VaultItem> getGalleryPhotos(long bucketId) {
		ArrayList<VaultItem> galleryList = new ArrayList<VaultItem>();
		try {

			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID };

			Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					columns, MediaStore.Images.ImageColumns.BUCKET_ID + "=" + bucketId, null, "bucket_id DESC ");

			if (imagecursor != null && imagecursor.getCount() > 0) {

				while (imagecursor.moveToNext()) {
					VaultItem item = new VaultItem();

					item.setMediaId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media._ID)));

					item.setFileName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));

					item.setRealPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA)));

					item.setMimeType(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));

					item.setThumbPath(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA)));
					item.setSize(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
					item.setAlbumId(imagecursor.getLong(imagecursor
							.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));

					item.setAlbumName(imagecursor.getString(imagecursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));

					try {
						if (new File(item.getRealPath()).exists()) {

							galleryList.add(item);
						}
					} catch (Exception e) {
					}

				}
			}
			imagecursor.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return galleryList;
	}
}
