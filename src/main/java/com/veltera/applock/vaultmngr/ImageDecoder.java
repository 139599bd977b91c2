/*
 * Picasso request handler that loads images from encrypted files whose URI uses the scheme in
 * SCHEME_ENCRYPTED. It decrypts the bytes and returns a bitmap, or a built-in placeholder when
 * decryption yields nothing.
 */
package com.veltera.applock.vaultmngr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltera.applock.R;
import com.veltera.applock.common.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class ImageDecoder extends RequestHandler {
	public static String SCHEME_ENCRYPTED = "ecrypted";
	private Context context;

	public ImageDecoder(Context context) {
		this.context = context;

	}

	@Override
	public boolean canHandleRequest(Request data) {
		String scheme = data.uri.getScheme();
		return (SCHEME_ENCRYPTED.equals(scheme));
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		// The URI is split on colons as scheme:path:rotation; for example, ecrypted:/v/123:90
		// gives path /v/123 and rotation 90. Rotation defaults to 0.
		String[] paths = data.uri.toString().split(":");
		String path = paths[1];
		int rotation = paths.length > 2 ? Integer.parseInt(paths[2]) : 0;

		byte[] outImage = ImgEncrypter.getDecryptBytes(path);

		Result result;
		if (outImage == null) {
			result = new Result(BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb),
					Picasso.LoadedFrom.DISK);

		} else {
			int size = 2048;
			Bitmap bitmap = ImageUtils.getinstance().loadImage(context, rotation, outImage, size);

			result = new Result(bitmap, Picasso.LoadedFrom.DISK);
		}

		return result;
	}
}
