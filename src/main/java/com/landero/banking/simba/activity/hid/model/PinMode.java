package com.landero.banking.simba.activity.hid.model;

/**
 * List of PIN verification mode that can be used for activity opening.
 *
 */

public enum PinMode {
    /**
     * Enter new pin mode.
     */
    ENTER_NEW_PIN,

    /**
     * Confirm pin mode.
     */
    CONFIRM_PIN,

    /**
     * Login pin mode.
     */
    LOGIN_PIN,

    /**
     * Mode for one time password generation.
     */
    GENERATE_OTP,

    /**
     * Mode for confirming payment.
     */
    CONFIRM_PAYMENT,

    /**
     * Fingerprint enabling
     */
    FINGERPRINT_ENABLING,

    /**
     * Mode for pin change, user enters old pin.
     */
    CHANGE_PIN_ENTER_OLD,

    /**
     * Change pin mode.
     */
    CHANGE_PIN,

    /**
     * Mode for pin change, user confirms new pin.
     */
    CHANGE_PIN_CONFIRM,

    /**
     * Mode for pin change from settings.
     */
    CHANGE_PIN_FROM_SETTINGS;
}
