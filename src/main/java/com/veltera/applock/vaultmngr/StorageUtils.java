package com.veltera.applock.vaultmngr;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * File access for the vault: free room, deleting and writing, and on an external SD card the
 * folder tree the user granted through the storage access framework (stored by setStorageUri).
 */
public class StorageUtils {

	private static final String PREF_NAME = "storage";
	private static final String KEY_TREE_URI = "sd_tree_uri";

	/** copyDecryptFile results: written directly, written through the SD tree, no room, failed. */
	public static final int COPY_OK = 0;
	public static final int COPY_OK_SAF = 900;
	static final int COPY_NOSIZE = 300;
	static final int COPY_FAILED = 2;

	private static StorageUtils _instance;
	private final Context context;

	public interface OnCopyProgress {
		void progressCopy(long current, long total);
	}

	private StorageUtils(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		_instance = new StorageUtils(context);
	}

	public static StorageUtils getInstance(Context context) {
		if (_instance == null) {
			init(context.getApplicationContext());
		}
		return _instance;
	}

	/**
	 * Roots of the removable cards: each app folder of getExternalFilesDirs other than the
	 * primary one, cut at "/Android/data".
	 */
	private List<String> getExtSdCardPaths() {
		List<String> paths = new ArrayList<String>();
		File primary = context.getExternalFilesDir("external");
		for (File dir : context.getExternalFilesDirs("external")) {
			if (dir == null || dir.equals(primary)) {
				continue;
			}
			int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
			if (index >= 0) {
				String path = dir.getAbsolutePath().substring(0, index);
				try {
					path = new File(path).getCanonicalPath();
				} catch (IOException e) {
				}
				paths.add(path);
			}
		}
		return paths;
	}

	public boolean hasSdCard() {
		return !getExtSdCardPaths().isEmpty();
	}

	public String getSDCardParentPath() {
		List<String> paths = getExtSdCardPaths();
		return paths.isEmpty() ? null : paths.get(0);
	}

	private String getExtSdFolder(File file) {
		String full;
		try {
			full = file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
		for (String path : getExtSdCardPaths()) {
			if (full.equals(path) || full.startsWith(path + File.separator)) {
				return path;
			}
		}
		return null;
	}

	public boolean isOnExtSdCard(File file) {
		return getExtSdFolder(file) != null;
	}

	/**
	 * The file as a document of the stored SD tree, creating missing folders and, unless it is
	 * there, the file (or a folder when isDirectory). Null when the file is not on the card or no
	 * tree is stored.
	 */
	private DocumentFile getDocumentFile(File file, boolean isDirectory) {
		String base = getExtSdFolder(file);
		String uri = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_TREE_URI, null);
		if (base == null || uri == null) {
			return null;
		}
		String relative;
		try {
			String full = file.getCanonicalPath();
			relative = full.length() > base.length() ? full.substring(base.length() + 1) : "";
		} catch (IOException e) {
			return null;
		}
		DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(uri));
		if (relative.length() == 0) {
			return doc;
		}
		String[] parts = relative.split("/");
		for (int i = 0; i < parts.length && doc != null; i++) {
			DocumentFile next = doc.findFile(parts[i]);
			if (next == null) {
				next = (i < parts.length - 1 || isDirectory) ? doc.createDirectory(parts[i])
						: doc.createFile("application/octet-stream", parts[i]);
			}
			doc = next;
		}
		return doc;
	}

	/**
	 * Whether a file can be created in the folder, directly or through the SD tree.
	 */
	public boolean isWritableNormalOrSaf(File folder) {
		if (folder == null || !folder.exists() || !folder.isDirectory()) {
			return false;
		}
		File file;
		int i = 0;
		do {
			file = new File(folder, "DummyFile" + (++i));
		} while (file.exists());
		if (isWritable(file)) {
			return true;
		}
		DocumentFile doc = getDocumentFile(file, false);
		if (doc == null) {
			return false;
		}
		boolean result = doc.canWrite() && file.exists();
		doc.delete();
		return result;
	}

	/**
	 * The file system path of a folder tree picked with ACTION_OPEN_DOCUMENT_TREE, or "/" when
	 * its volume is not known.
	 */
	public String getFullPathFromTreeUri(Uri treeUri) {
		String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
		String volumePath = null;
		if ("primary".equals(split[0])) {
			volumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			for (String path : getExtSdCardPaths()) {
				if (new File(path).getName().equals(split[0])) {
					volumePath = path;
				}
			}
		}
		if (volumePath == null) {
			return File.separator;
		}
		String documentPath = split.length > 1 ? split[1] : "";
		while (documentPath.endsWith(File.separator)) {
			documentPath = documentPath.substring(0, documentPath.length() - 1);
		}
		return documentPath.length() > 0 ? volumePath + File.separator + documentPath : volumePath;
	}

	/**
	 * True when the volume that dst is on (or would be on) has less usable room than src needs.
	 */
	public boolean nocheckSize(File src, File dst) {
		File dir = dst;
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir != null && dir.getUsableSpace() < src.length();
	}

	/**
	 * Deletes the file, through the SD tree when a plain delete leaves it. True when it is gone.
	 */
	public boolean deleteFile(File file) {
		if (file.exists() && !file.delete() && isOnExtSdCard(file)) {
			DocumentFile doc = getDocumentFile(file, false);
			if (doc != null) {
				doc.delete();
			}
		}
		return !file.exists();
	}

	/**
	 * Decrypts the vault file in into out, reporting progress. target is where the file ends up,
	 * whose volume must have room for it. Returns COPY_OK, COPY_OK_SAF when out had to be written
	 * through the SD tree, COPY_NOSIZE or COPY_FAILED.
	 */
	public int copyDecryptFile(File in, File out, File target, OnCopyProgress listener) {
		if (nocheckSize(in, target)) {
			return COPY_NOSIZE;
		}
		int code = COPY_OK;
		try {
			OutputStream os;
			if (isWritable(out)) {
				os = new FileOutputStream(out);
			} else {
				DocumentFile doc = getDocumentFile(out, false);
				if (doc == null) {
					return COPY_FAILED;
				}
				os = context.getContentResolver().openOutputStream(doc.getUri());
				code = COPY_OK_SAF;
			}
			InputStream is = new CipherInputStream(new FileInputStream(in), ImgEncrypter.getCipher(Cipher.DECRYPT_MODE));
			try {
				ImgEncrypter.copy(is, os, in.length(), listener);
			} finally {
				is.close();
				os.close();
			}
			return code;
		} catch (Exception e) {
			e.printStackTrace();
			return COPY_FAILED;
		}
	}

	/**
	 * A stored SD tree that this app still holds a write grant for.
	 */
	public static boolean isSDEnable(Context context) {
		String uri = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_TREE_URI, null);
		if (uri == null || !SystemUtil.isAndroid5()) {
			return false;
		}
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().toString().equals(uri) && permission.isWritePermission()) {
				return true;
			}
		}
		return false;
	}

	public static void setStorageUri(Context context, String uri) {
		if (uri == null) {
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_TREE_URI).commit();
		} else {
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TREE_URI, uri).commit();
		}
	}

	/**
	 * Whether the file can be opened for writing; a file this creates to find out is removed.
	 */
	public static boolean isWritable(File file) {
		boolean existed = file.exists();
		try {
			new FileOutputStream(file, true).close();
		} catch (IOException e) {
			return false;
		}
		boolean result = file.canWrite();
		if (!existed) {
			file.delete();
		}
		return result;
	}

	public static boolean isExternalStorageRemovable(File file) {
		try {
			return SystemUtil.isAndroid5() && Environment.isExternalStorageRemovable(file);
		} catch (Exception e) {
			// not on a known storage volume
			return false;
		}
	}

	/**
	 * 0 when the file's folder is writable, 1 when it is read-only, 2 when it is not there (its
	 * storage not mounted).
	 */
	public static int pathCheck(File file) {
		File dir = file.isDirectory() ? file : file.getParentFile();
		if (dir == null || !dir.exists()) {
			return 2;
		}
		return dir.canWrite() ? 0 : 1;
	}

	public static class SystemUtil {

		public static boolean isAtLeastVersion(int version) {
			return Build.VERSION.SDK_INT >= version;
		}

		public static boolean isKitkat() {
			return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
		}

		public static boolean isAndroid5() {
			return isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP);
		}
	}
}
