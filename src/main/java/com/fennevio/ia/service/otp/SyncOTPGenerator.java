/*
 * Adds one operation to OTPGenerator: producing a code from the password alone, with no challenge
 * or per-call input parameters.
 */
package com.fennevio.ia.service.otp;

import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.PasswordRequiredException;

public interface SyncOTPGenerator extends OTPGenerator
{
   /**
    * Declares fewer failures than the asynchronous methods: there is no
    * UnsupportedDeviceException, LostCredentialsException or FingerprintNotEnrolledException.
    */
   char[] getOTP(char[] password) throws InvalidPasswordException, AuthenticationException, InternalException, FingerprintAuthenticationRequiredException, PasswordRequiredException;
}
