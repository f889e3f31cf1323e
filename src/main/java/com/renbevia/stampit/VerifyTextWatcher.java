/*
 * Reuses InputTextWatcher's clear-icon toggle on Verify's editText instead of Stamp's inputField.
 */
package com.renbevia.stampit;

/**
 * Verify's input gets the same clear icon as Stamp's.
 */
class VerifyTextWatcher extends InputTextWatcher {

    VerifyTextWatcher(final Verify verify) {
        super(verify.editText);
    }
}
