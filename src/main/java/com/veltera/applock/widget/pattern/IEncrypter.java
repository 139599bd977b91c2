package com.veltera.applock.widget.pattern;

import android.content.Context;

import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;

import java.util.List;

/**
 * Turns a drawn pattern into the characters that are stored, and back. decrypt(encrypt(p)) equals
 * p.
 */
public interface IEncrypter {

    char[] encrypt(Context context, List<Cell> pattern);

    List<Cell> decrypt(Context context, char[] encryptedPattern);
}
