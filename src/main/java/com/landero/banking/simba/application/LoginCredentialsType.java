/*
 * Integer codes for four login credential kinds, numbered 0 through 3.
 */
package com.landero.banking.simba.application;

public class LoginCredentialsType {

    public static final int USERNAME_PASSWORD = 0;
    public static final int CERTIFICATE_PASSWORD = 1;
    public static final int OTP = 2;
    public static final int HID = 3;
}
