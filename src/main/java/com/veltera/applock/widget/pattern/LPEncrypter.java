package com.veltera.applock.widget.pattern;

import android.content.Context;
import android.util.Base64;

import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The lock pattern encrypter. The cells, as their indexes 0..8 (row * 3 + column), are encrypted
 * with AES under a key taken from the package name, behind a random IV; the result is stored as
 * Base64 characters. Created by name with its no-argument constructor.
 */
public class LPEncrypter implements IEncrypter {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    @Override
    public char[] encrypt(Context context, List<Cell> pattern) {
        byte[] plain = LockPatternUtils.patternToBytes(pattern);
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP).toCharArray();
        } catch (GeneralSecurityException e) {
            throw new InvalidEncrypterException();
        }
    }

    /**
     * Returns null when the characters are not a pattern this encrypter made.
     */
    @Override
    public List<Cell> decrypt(Context context, char[] encryptedPattern) {
        try {
            byte[] in = Base64.decode(new String(encryptedPattern), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(context), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            List<Cell> pattern = new ArrayList<Cell>(plain.length);
            for (byte b : plain) {
                pattern.add(Cell.of(b / BaseLockPatternView.MATRIX_WIDTH, b % BaseLockPatternView.MATRIX_WIDTH));
            }
            return pattern;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec key(Context context) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
