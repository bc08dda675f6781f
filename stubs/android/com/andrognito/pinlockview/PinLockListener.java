/*
 * Stand-in for the PinLockView library (not served by any registry): the listener PinLockView
 * reports entered digits to.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN has reached the view's pin length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted. */
    void onPinChange(int pinLength, String intermediatePin);
}
