/*
 * Runs fingerprint authentication through FingerprintManagerCompat, shows progress on an icon and
 * a status text, and reports the result through IFingerCallback. The constructor records whether
 * USE_FINGERPRINT is granted. initKey then binds the two views, prepares an AES/CBC cipher over an
 * AndroidKeyStore key that needs user authentication, and starts listening; if the cipher can't be
 * set up, it hides the fingerprint view instead. The framework then calls the
 * AuthenticationCallback overrides, and each one updates the views; errors and success reach the
 * callback after a delay posted on the icon. startListener and stopListener share
 * mCancellationSignal, so only one request runs at a time.
 */
package com.veltera.applock.fp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.applock.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerFactory extends FingerprintManagerCompat.AuthenticationCallback {
    /**
     * How long an error message stays before mResetErrorTextRunnable restores the hint; it is also
     * the delay before onError is delivered.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Time the success icon and text stay on screen (1.3 s) before onAuthenticated is called.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    private FingerprintManagerCompat mFingerprintManager;
    private ImageView mIcon;
    private TextView mErrorTextView;
    /**
     * Non-null only while an authenticate request is running; startListener starts nothing while
     * it is set.
     */
    private CancellationSignal mCancellationSignal;
    private FingerprintManagerCompat.CryptoObject mCryptoObject;
    private Cipher mCipher;
    /**
     * Set by stopListener so that an error the framework sends after our own cancel is only
     * logged, not shown or reported.
     */
    private boolean mSelfCancelled;
    private final IFingerCallback mCallback;
    private KeyStore mKeyStore;
    /**
     * Fixed at construction: false below API 23 or when USE_FINGERPRINT isn't granted, and false
     * makes isFingerprintAuthAvailable false.
     */
    private final boolean isPermitted;

    /**
     * Alias of the AndroidKeyStore key that createKey generates and initCipher loads.
     */
    private static final String KEY_NAME = "my_key";

    /**
     * Static check that needs no instance. It returns true only on API 23+ with the permission
     * granted, fingerprint hardware present and at least one fingerprint enrolled; below API 23 it
     * stays false.
     */
    public static boolean isFingerPrintEnable(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
            if (permission) {
                result = FingerprintManagerCompat.from(context).isHardwareDetected()
                        && FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
            } else result = false;
        }
        return result;
    }

    /**
     * A null callback is replaced with a no-op one, so the later mCallback calls need no null
     * check.
     */
    public FingerFactory(Context context, IFingerCallback fingerCallback) {
        if (fingerCallback == null) {
            this.mCallback = new IFingerCallback() {
                @Override
                public void onAuthenticated() {
                }

                @Override
                public void onError() {
                }
            };
        } else {
            this.mCallback = fingerCallback;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isPermitted = false;
        } else
            isPermitted = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        // The instance is still built when permission is missing, but isFingerprintAuthAvailable
        // will then return false.
        if (!isPermitted)
            Toast.makeText(context, "Not permitted", Toast.LENGTH_LONG).show();
        mFingerprintManager = FingerprintManagerCompat.from(context);
    }

    /**
     * Same test as isFingerPrintEnable, except that it uses the permission result cached at
     * construction.
     */
    public boolean isFingerprintAuthAvailable() {
        return isPermitted && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Must run before startListener can start anything, since it creates mCryptoObject; it also
     * binds mIcon and mErrorTextView, which every callback below dereferences. When auth is
     * unavailable it returns early and leaves the view's visibility unchanged.
     */
    public void initKey(View fingerView) {
        if (!isFingerprintAuthAvailable()) return;
        mIcon = (ImageView) fingerView.findViewById(R.id.fingerprint_icon);
        mErrorTextView = (TextView) fingerView.findViewById(R.id.fingerprint_status);
        // When the key has been permanently invalidated (for example by a new fingerprint
        // enrolment), initCipher returns false, and the view is hidden instead of listening.
        if (initCipher()) {
            mCryptoObject = new FingerprintManagerCompat.CryptoObject(mCipher);
            fingerView.setVisibility(View.VISIBLE);
            startListener();
        } else {
            fingerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until initKey has built mCryptoObject, or while a request is already running;
     * flag 0 passes no options.
     */
    public void startListener() {
        if (mCryptoObject != null && mFingerprintManager != null && mCancellationSignal == null) {
            // A fresh signal is made for each request, because a cancelled CancellationSignal
            // stays cancelled.
            mCancellationSignal = new CancellationSignal();
            mSelfCancelled = false;
            mFingerprintManager.authenticate(mCryptoObject, 0,
                    mCancellationSignal, this, null);
        }
    }

    /**
     * Once mCancellationSignal is cleared, repeated calls do nothing; clearing it is what lets
     * startListener begin a new request.
     */
    public void stopListener() {
        if (mCancellationSignal != null) {
            // Set before cancel() so that the error callback triggered by the cancel is ignored.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * Builds mCipher for encryption with the stored key. A key invalidated by biometric changes
     * yields false; any other keystore or crypto failure is rethrown as a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher() {
        try {
            // The key is generated only when this instance has no keystore yet, so the first call
            // on each new FingerFactory generates the key under KEY_NAME anew.
            if (mKeyStore == null) createKey();
            // AndroidKeyStore is initialised with load(null); it takes no stream or password.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // This is where KeyPermanentlyInvalidatedException is thrown when the key can no
            // longer be used.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException
                | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Generates an AES key under KEY_NAME for encrypt and decrypt with CBC and PKCS7, matching
     * initCipher's transformation, and stores the keystore in mKeyStore. Because user
     * authentication is required, the cipher is only usable after a fingerprint match.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | KeyStoreException | CertificateException
                | NoSuchProviderException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Terminal error from the framework. Unless stopListener caused it, the message is shown and
     * onError is called ERROR_TIMEOUT_MILLIS later, posted on mIcon.
     */
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        Log.e("Error:" + errMsgId, "" + errString);
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * Recoverable hint during a scan; it is only displayed, and the request keeps running.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log.e("Error:" + helpMsgId, "" + helpString);
        showError(helpString);
    }

    /**
     * A finger was read but not matched; the request continues, so only the message changes.
     */
    @Override
    public void onAuthenticationFailed() {
        showError(mIcon.getResources().getString(R.string.fingerprint_not_recognized));
    }

    /**
     * 提示
     */
    private void showError(CharSequence error) {
        // The pending reset is removed before being posted again, so each new error restarts the
        // 1.6 s timer instead of an older one clearing the newer message early.
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(ContextCompat.getColor(
                mErrorTextView.getContext(), R.color.warning_color));
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Cancels any pending reset so the hint can't overwrite the success text, then calls
     * onAuthenticated after SUCCESS_DELAY_MILLIS.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(ContextCompat.getColor(
                mErrorTextView.getContext(), R.color.success_color));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    /**
     * Restores the idle hint text, hint colour and default icon; showError posts it after each
     * error.
     */
    @VisibleForTesting
    Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    ContextCompat.getColor(mErrorTextView.getContext(), R.color.hint_color));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            mIcon.setImageResource(R.drawable.ic_finger_g);
        }
    };

    /**
     * 指纹回调
     */
    public interface IFingerCallback {
        /**
         * 验证通过
         */
        void onAuthenticated();

        /**
         * 验证失败
         */
        void onError();
    }
}
