/*
 * Moves gallery files into a hidden vault folder under vaultBasePath, encrypting each file and
 * then deleting the source. Videos also get an encrypted PNG thumbnail. insertMedias starts a
 * MoveAsync for index 0, and each task's onPostExecute starts the next one, so items are handled
 * one at a time in list order. Progress goes to an LProgressDialog. Results go to the
 * IFileMoveListener held by the shared instance, which every task reads.
 */
package com.veltera.applock.vaultmngr;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.widget.ldialog.LProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HideMdiaVaultUtils {

	private Context context;
	/**
	 * Single shared instance. getInstance keeps the first Context it receives, and onDestroy may
	 * clear the instance.
	 */
	private static HideMdiaVaultUtils _instance;
	private IFileMoveListener listener;
	public static String vaultBasePath = IConstants._I_BASE_PATH;

	/**
	 * The task currently running; it is replaced each time the chain moves to the next item.
	 */
	private MoveAsync _moveAsync;

	public static HideMdiaVaultUtils getInstance(Context context) {
		if (_instance == null) {
			_instance = new HideMdiaVaultUtils(context);
		}
		return _instance;
	}

	private HideMdiaVaultUtils(Context context) {
		this.context = context;
	}

	public void setIFileMoveListener(IFileMoveListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the text after the last dot, without the dot; for example, "photo.old.png" gives
	 * "png". A name with no dot gives the default ".jpg", which includes the dot.
	 */
	private static String getExt(String _path) {
		String _ext = ".jpg";
		if (_path != null && _path.contains(".")) {
			String[] temp = _path.split("\\.");
			if (temp != null && temp.length > 1) {
				_ext = temp[temp.length - 1];
			}
		}
		return _ext;
	}

	/**
	 * Follows the same rule as getExt, with ".mp4" as the default.
	 */
	private static String getVidExt(String _path) {
		String _ext = ".mp4";
		if (_path != null && _path.contains(".")) {
			String[] temp = _path.split("\\.");
			if (temp != null && temp.length > 1) {
				_ext = temp[temp.length - 1];
			}
		}
		return _ext;
	}

	/**
	 * Assigns vault locations and a new file name. For a video named clip.mp4, the destination
	 * folder is vaultBasePath + .videos/clip.mp4 and the thumb path is that folder +
	 * /thumb/<millis>_thumb. For an image, the thumb path is the destination folder + /<millis>.
	 * The extension is taken before the file name is replaced by the millisecond timestamp, which
	 * becomes the stored file's name.
	 */
	public VaultItem getVFromImage(VaultItem item) {

		String name = System.currentTimeMillis() + "";

		if (item.getMediaType() == IConstants.MediaType.VIDEO) {
			item.setFileExt(getVidExt(item.getFileName()));

			String thumbPath = vaultBasePath + ".videos/" + item.getFileName() + "/thumb";
			if (!new File(thumbPath).exists()) {
				new File(thumbPath).mkdirs();
			}

			item.setDestPath(vaultBasePath + ".videos/" + item.getFileName());
			item.setThumbPath(thumbPath + File.separator + name + "_thumb");
		} else {
			item.setFileExt(getExt(item.getFileName()));
			String thumbPath = vaultBasePath + ".images/" + item.getFileName();
			if (!new File(thumbPath).exists()) {
				new File(thumbPath).mkdirs();
			}
			item.setThumbPath(vaultBasePath + ".images/" + item.getFileName() + File.separator + name);
			item.setDestPath(vaultBasePath + ".images/" + item.getFileName());
		}

		item.setRotation(0);
		item.setFileName(name);
		item.setTime(System.currentTimeMillis());
		return item;
	}

	/**
	 * Replaces the listener and starts the chain at index 0. items must not be empty, because the
	 * first task reads items.get(0).
	 */
	public void insertMedias(List<VaultItem> items, IFileMoveListener listener, LProgressDialog progress) {
		this.listener = listener;
		_moveAsync = new MoveAsync(progress, 0, items.size(), items);
		_moveAsync.execute();
	}

	private class MoveAsync extends AsyncTask<Void, Long, Integer> {
		private int count = 0;
		int total = 0;
		List<VaultItem> items;
		private VaultItem item;
		LProgressDialog progress;
		private int resultCode;

		MoveAsync(LProgressDialog progress, int count, int total, List<VaultItem> items) {
			this.items = items;
			// The item at index count is the one this task moves.
			this.item = items.get(count);
			this.progress = progress;
			this.count = count;
			this.total = total;
		}

		@Override
		protected void onPreExecute() {
			if (progress != null) {
				progress.setProgress2(0);
				progress.setMax2(100);
				// Main progress counts one hundred per item, so the third item (count 2) starts at
				// 200.
				progress.setProgress(count * (100));
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// The destination folder and new name are set here, on the background thread.
			item = getVFromImage(item);
			if (!new File(item.getDestPath()).exists()) {
				new File(item.getDestPath()).mkdirs();
			}

			File outFile = new File(item.getDestPath(), item.getFileName());

			File inFile = new File(item.getRealPath());

			// Encrypts only when the source exists and the target does not. Otherwise the listener
			// gets an error and null is returned, which lets onPostExecute move on.
			if (!outFile.exists() && inFile.exists()) {
				// 0: writable, 1: read-only, 2: storage not mounted
				switch (StorageUtils.pathCheck(inFile)) {

				case 0: {
					try {
						outFile.createNewFile();
						int res = moveInBackGround(item, new File[] { inFile, outFile });
						resultCode = res;

						// Maps the status codes: 300 stays 300; 0 or 1 (stored, with or without
						// deleting the source) become 100; 2, 3 or 4 become 200.
						return (res == 300) ? 300 : ((res <= 1) ? 100 : 200);

					} catch (IOException e) {
						e.printStackTrace();
						if (listener != null) {
							listener.onError("Error:" + e.getMessage(), item);
						}

						return 2;
					}

				}
				case 1: {
					if (listener != null) {
						listener.onError("Path Not Writable", item);
					}

					// A read-only path returns null after reporting, so the chain continues.
					break;
				}
				case 2: {
					if (listener != null) {
						listener.onError("Error:Storage Not Mounted", item);
					}
					// Unmounted storage returns 2, which stops the chain in onPostExecute.
					return 2;

				}
				default:
					break;
				}
			} else {
				listener.onError(!inFile.exists() ? "Image Not Exists" : "Target Image already exists", item);
			}
			return null;
		}

		/**
		 * Returns 0 when the file is encrypted and the source deleted, and 1 when the source could
		 * not be deleted. Returns 4 when encryption failed, 300 when nocheckSize reports true, 2
		 * on IOException and 3 on any other exception.
		 */
		private int moveInBackGround(VaultItem item, File[] files) {
			boolean delResOk = false;
			int status = 0;
			try {
				boolean noSize = StorageUtils.getInstance(context).nocheckSize(files[0], files[1]);
				if (noSize) {
					status = 300;
				} else {
					if (item.getMediaType() == IConstants.MediaType.VIDEO) {
						// Only videos get a separate thumbnail: a full-screen frame, saved as PNG
						// bytes through ImgEncrypter at the thumb path.
						Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(files[0].getAbsolutePath(),
								MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

						if (bitmap != null) {
							File thumbFile = new File(item.getThumbPath());
							if (!thumbFile.exists()) {
								thumbFile.createNewFile();
							}

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byte[] byteArray = stream.toByteArray();
							// save pic

							ImgEncrypter.saveEncryptBytes(thumbFile.getAbsolutePath(), byteArray);

						}
						delResOk = encrypt(files[0], files[1]);

					} else {
						// Image encryption reports no running progress, so the bar is set to half
						// before the call.
						publishProgress(files[0].length() / 2, files[0].length());
						delResOk = ImgEncrypter.saveEncrypt(files[1].getAbsolutePath(), files[0].getAbsolutePath());
					}

					if (delResOk) {
						delResOk = StorageUtils.getInstance(context).deleteFile(files[0]);

						status = delResOk ? 0 : 1;
					} else {
						status = 4;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				status = 2;
			} catch (Exception e) {
				e.printStackTrace();
				status = 3;
			}

			return status;

		}

		/**
		 * Streams inputF through an AES CipherOutputStream into outF in 4096-byte blocks,
		 * publishing the bytes read so far after each block. Returns true after the last block and
		 * false if any step, including closing, throws.
		 */
		public boolean encrypt(final File inputF, final File outF) {

			try {
				SecretKeySpec skeySpec = new SecretKeySpec(ImgEncrypter.generateKey("password"), "AES");
				InputStream in = new FileInputStream(inputF);
				OutputStream out = new FileOutputStream(outF);
				try {
					long total = inputF.length();
					Cipher cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
					out = new CipherOutputStream(out, cipher);
					long current = 0;
					byte[] buffer = new byte[4096];
					int count = 0;
					while ((count = in.read(buffer)) >= 0) {
						current += count;
						publishProgress(current, total);

						out.write(buffer, 0, count);
					}
					return true;

				} finally {
					in.close();
					out.close();

				}
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// count now holds the number of items finished and serves as the next task's index.
			++count;
			progress.setProgress2(100);
			if (result != null) {
				// Results 2 and 300 end the chain after reporting, so later items are not moved.
				if (result == 2) {
					if (listener != null) {
						listener.onRemoveComplete(false);
					}
					return;
				} else if (result == 300) {
					if (listener != null) {
						listener.onError("NOSIZE", item);
						listener.onRemoveComplete(false);
					}
					return;
				} else if (result == 100) {
					// resultCode carries the raw status, 0 or 1, which tells whether the source
					// was deleted.
					listener.onFileMove(item, count, resultCode);
				} else if (result == 200) {

					listener.onError("Error Occurred", item);
				}
			}
			// Once every item has been through a task, completion is reported with false;
			// otherwise a new task handles index count.
			if (listener != null && count == total) {
				listener.onRemoveComplete(false);
			} else {
				_moveAsync = new MoveAsync(progress, count, total, items);
				_moveAsync.execute();
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			if (values.length == 2) {
				long current = values[0];
				long total = values[1];
				// Gives the percent done for the current file, with a zero-length file counted as
				// 100. With count 1 and 40 percent, the main bar shows 140.
				int percent = total == 0 ? 100 : (int) (current * 100 / total);
				if (progress != null) {
					int mainPercent = count * 100 + percent;
					progress.setProgress2(percent);
					progress.setProgress(mainPercent);
					progress.setTextSecondary(total, current);
				}
			}
		}
	}

	public interface IFileMoveListener {
		public void onRemoveComplete(boolean isSuccess);

		public void onFileMove(VaultItem file, int count, int psize);

		public void onError(String msg, VaultItem item);
	}

	/**
	 * Cancels a task that has not finished and drops the shared instance. When no task is running,
	 * the instance is kept.
	 */
	public static void onDestroy() {

		if (_instance != null && _instance._moveAsync != null
				&& _instance._moveAsync.getStatus() != AsyncTask.Status.FINISHED) {
			_instance._moveAsync.cancel(true);
			_instance._moveAsync = null;
			_instance = null;
		}

	}
}
