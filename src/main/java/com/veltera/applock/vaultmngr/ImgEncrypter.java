package com.veltera.applock.vaultmngr;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.veltera.applock.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts vault files with AES under the key of generateKey("password"), the key
 * HideMdiaVaultUtils uses for videos, so every vault file and thumb decrypts the same way.
 */
public class ImgEncrypter {

	private static final String KEY_SEED = "password";

	public interface DialogAction {
		void onDone();
	}

	/**
	 * A 128-bit AES key: the first 16 bytes of the SHA-256 of the seed.
	 */
	public static byte[] generateKey(String password) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		return Arrays.copyOf(hash, 16);
	}

	static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(generateKey(KEY_SEED), "AES"));
		return cipher;
	}

	/**
	 * Copies in to out; a listener hears the bytes done so far (at most total) out of total.
	 */
	static void copy(InputStream in, OutputStream out, long total, StorageUtils.OnCopyProgress listener)
			throws Exception {
		byte[] buffer = new byte[8192];
		long current = 0;
		int count;
		while ((count = in.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
			current += count;
			if (listener != null) {
				listener.progressCopy(Math.min(current, total), total);
			}
		}
	}

	/**
	 * Writes an encrypted copy of the file at inPath to outPath.
	 */
	public static boolean saveEncrypt(String outPath, String inPath) {
		try {
			InputStream in = new FileInputStream(inPath);
			OutputStream out = new CipherOutputStream(new FileOutputStream(outPath), getCipher(Cipher.ENCRYPT_MODE));
			try {
				copy(in, out, 0, null);
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean saveEncryptBytes(String path, byte[] data) {
		try {
			OutputStream out = new CipherOutputStream(new FileOutputStream(path), getCipher(Cipher.ENCRYPT_MODE));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The decrypted content of the vault file at path, or null when it cannot be read or
	 * decrypted.
	 */
	public static byte[] getDecryptBytes(String path) {
		try {
			InputStream in = new CipherInputStream(new FileInputStream(path), getCipher(Cipher.DECRYPT_MODE));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(in, out, 0, null);
			} finally {
				in.close();
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * OK runs the action; with withCancel a Cancel button only closes the dialog.
	 */
	public static void showAlertDialog(Activity activity, String title, String message, boolean withCancel,
			final DialogAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (action != null) {
					action.onDone();
				}
			}
		});
		if (withCancel) {
			builder.setNegativeButton(R.string.text_dialog_cancel, null);
		}
		builder.create().show();
	}
}
