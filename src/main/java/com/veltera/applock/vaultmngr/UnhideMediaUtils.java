/*
 * Removes vault items one at a time, each in its own background task. RemoveAsync handles the item
 * at its index, and its onPostExecute reports the result to the listener on the main thread. It
 * then starts a new task for index + 1, so the items of one call run strictly in order. Unhiding
 * decrypts each vault file to its real path through StorageUtils.copyDecryptFile, while
 * delete-only mode skips that step. The dialog's second bar runs 0 to 100 for the current item,
 * and the main bar moves 100 units per item.
 */
package com.veltera.applock.vaultmngr;

import android.content.Context;
import android.os.AsyncTask;

import com.veltera.applock.model.VaultItem;
import com.veltera.applock.widget.ldialog.LProgressDialog;

import java.io.File;
import java.util.List;

/**
 * Takes items out of the vault one after the other: unhide decrypts each vault file back to its
 * real path, delete only removes it; either way the vault file and its thumb go.
 */
public class UnhideMediaUtils {

	/** Results per item: done, vault file missing, no room at the target. */
	private static final int DONE = 0;
	/**
	 * NOT_FOUND is reported as an error and the run moves on to the next item; NO_SIZE ends the
	 * whole run (see onPostExecute).
	 */
	private static final int NOT_FOUND = -1;
	private static final int NO_SIZE = 300;
	/** onFileMove codes of an item left in the vault: real path taken, not decrypted. */
	public static final int LEFT_TARGET_EXISTS = 400;
	public static final int LEFT_NOT_DECRYPTED = 500;

	private static UnhideMediaUtils _instance;
	private final Context context;
	/**
	 * The task now running, replaced as each item finishes, so onDestroy can cancel whichever one
	 * is current.
	 */
	private RemoveAsync _removeAsync;

	private UnhideMediaUtils(Context context) {
		this.context = context;
	}

	public static UnhideMediaUtils getInstance(Context context) {
		if (_instance == null) {
			_instance = new UnhideMediaUtils(context.getApplicationContext());
		}
		return _instance;
	}

	public void removeMedia(List<VaultItem> items, HideMdiaVaultUtils.IFileMoveListener listener, boolean deleteOnly,
			LProgressDialog progress) {
		// Only the first task is started here; each later one is started by the previous task's
		// onPostExecute.
		_removeAsync = new RemoveAsync(items, listener, deleteOnly, progress, 0);
		_removeAsync.execute();
	}

	private class RemoveAsync extends AsyncTask<Void, Long, Integer> {
		private final List<VaultItem> items;
		private final HideMdiaVaultUtils.IFileMoveListener listener;
		private final boolean deleteOnly;
		private final LProgressDialog progress;
		/**
		 * Position in items of the one item this task handles; it also offsets the main bar by 100
		 * units per item.
		 */
		private final int index;

		RemoveAsync(List<VaultItem> items, HideMdiaVaultUtils.IFileMoveListener listener, boolean deleteOnly,
				LProgressDialog progress, int index) {
			this.items = items;
			this.listener = listener;
			this.deleteOnly = deleteOnly;
			this.progress = progress;
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			if (progress != null) {
				progress.setProgress2(0);
				progress.setMax2(100);
				// Main bar at the start of this item: the third item (index 2) starts at 200.
				progress.setProgress(index * 100);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			VaultItem item = items.get(index);
			File vaultFile = new File(item.getDestPath(), item.getFileName());
			// A missing vault file does not stop the run: onPostExecute reports NOTFOUND and goes
			// on with the next item.
			if (!vaultFile.exists()) {
				return NOT_FOUND;
			}
			if (!deleteOnly) {
				File target = new File(item.getRealPath());
				File dir = target.getParentFile();
				// Recreates the original folder so the decrypted file can be written back to its
				// real path.
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				// An existing file at the real path is never overwritten; the item stays in the
				// vault and is reported with LEFT_TARGET_EXISTS.
				if (target.exists()) {
					return LEFT_TARGET_EXISTS;
				}
				// out and target are the same file here, so the room check is made on the volume
				// of the real path.
				int res = StorageUtils.getInstance(context).copyDecryptFile(vaultFile, target, target,
						new StorageUtils.OnCopyProgress() {
							@Override
							public void progressCopy(long current, long total) {
								publishProgress(current, total);
							}
						});
				if (res == StorageUtils.COPY_NOSIZE) {
					return NO_SIZE;
				}
				// Any other result is a failed copy: the partial output is deleted and the vault
				// file is kept, so the item stays hidden.
				if (res != StorageUtils.COPY_OK && res != StorageUtils.COPY_OK_SAF) {
					StorageUtils.getInstance(context).deleteFile(target);
					return LEFT_NOT_DECRYPTED;
				}
			}
			// Reached after a good copy or in delete-only mode; only then is the vault copy
			// removed.
			vaultFile.delete();
			// an image's thumb is the vault file itself, a video's a file of its own
			new File(item.getThumbPath()).delete();
			return DONE;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			long current = values[0];
			long total = values[1];
			// Percent of this item: 50 of 200 gives 25, so the third item shows 225 on the main
			// bar. A total of zero counts as done.
			int percent = total > 0 ? (int) (current * 100 / total) : 100;
			if (progress != null) {
				progress.setProgress2(percent);
				progress.setProgress(index * 100 + percent);
				progress.setTextSecondary(total, current);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progress != null) {
				progress.setProgress2(100);
			}
			VaultItem item = items.get(index);
			// Number of items handled so far; it is passed to onFileMove and becomes the next
			// task's index.
			int count = index + 1;
			if (result == NOT_FOUND) {
				listener.onError("NOTFOUND", item);
			} else if (result == NO_SIZE) {
				// No room ends the whole run at once: the remaining items are not attempted, but
				// onRemoveComplete is still called.
				listener.onError("NOSIZE", item);
				listener.onRemoveComplete(deleteOnly);
				return;
			} else {
				// result here is DONE, LEFT_TARGET_EXISTS or LEFT_NOT_DECRYPTED.
				listener.onFileMove(item, count, result);
			}
			if (count >= items.size()) {
				listener.onRemoveComplete(deleteOnly);
			} else {
				// A fresh task is needed for each item, since an AsyncTask can be executed only
				// once.
				_removeAsync = new RemoveAsync(items, listener, deleteOnly, progress, count);
				_removeAsync.execute();
			}
		}
	}

	public static void onDestroy() {
		// Only a task still running is cancelled, and only then is the singleton dropped. A
		// cancelled AsyncTask gets onCancelled instead of onPostExecute, so no further item is
		// started.
		if (_instance != null && _instance._removeAsync != null
				&& _instance._removeAsync.getStatus() != AsyncTask.Status.FINISHED) {
			_instance._removeAsync.cancel(true);
			_instance._removeAsync = null;
			_instance = null;
		}
	}
}
