/*
 * Picasso asks canHandleRequest about each request and calls load, off the main thread, for the
 * ones accepted here. load turns the URI back into a file path, decodes a bitmap from it and
 * throws when it cannot, which Picasso treats as a failed load.
 */
package com.veltera.applock.vaultmngr;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.veltera.applock.common.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

/**
 * Picasso requests for gallery media: "image:<path>" a sampled decode of the image,
 * "video:<path>" a frame of the video.
 */
public class MediaDecoder extends RequestHandler {
	private static final String SCHEME_IMAGE = "image";
	private static final String SCHEME_VIDEO = "video";
	private static final int SIZE = 1024;
	private Context context;

	public MediaDecoder(Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandleRequest(Request data) {
		String scheme = data.uri.getScheme();
		return SCHEME_IMAGE.equals(scheme) || SCHEME_VIDEO.equals(scheme);
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		String scheme = data.uri.getScheme();
		// Drops the scheme and its colon: "image:/sdcard/a.jpg" gives "/sdcard/a.jpg".
		String path = data.uri.toString().substring(scheme.length() + 1);
		Bitmap bitmap;
		if (SCHEME_VIDEO.equals(scheme)) {
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		} else {
			// SIZE is passed as both bounds.
			bitmap = ImageUtils.getinstance().loadImage(context, new File(path), SIZE, SIZE);
		}
		if (bitmap == null) {
			// A null decode becomes an IOException, so Picasso reports an error instead of
			// returning an empty result.
			throw new IOException("Cannot decode " + path);
		}
		// Reported as loaded from disk, since every source is a local file.
		return new Result(bitmap, Picasso.LoadedFrom.DISK);
	}
}
