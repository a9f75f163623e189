// Stand-in for the Play licensing library's ValidationException, which no registry here serves.
package com.google.android.vending.licensing;

/**
 * Thrown when obfuscated text cannot be turned back into its original.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
