package com.veltera.applock.widget.pattern;

/**
 * Thrown when the pattern encrypter cannot be loaded or created.
 */
public class InvalidEncrypterException extends RuntimeException {
}
