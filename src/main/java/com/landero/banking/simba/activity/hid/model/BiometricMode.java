package com.landero.banking.simba.activity.hid.model;

/**
 *	Possible SDK biometric verification mode
 */
public enum BiometricMode {
    /**
     * Biometric login mode.
     */
    BIOMETRIC_LOGIN,

    /**
     * Biometric transaction signing mode.
     */
    BIOMETRIC_CONFIRM_PAYMENT;
}
