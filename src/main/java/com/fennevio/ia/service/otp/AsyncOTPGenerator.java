/*
 * Declares the challenge-based generator contract. Each compute method takes char arrays for the
 * password and challenge, plus an InputAlgorithmParameters for per-call inputs, and returns a char
 * array. Because it extends OTPGenerator, the same object also reports its identity strings and
 * its AlgorithmParameters. The four mode strings below are the kind of values that the parameters'
 * mode set holds. The interface itself fixes no order of calls.
 */
package com.fennevio.ia.service.otp;

import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidChallengeException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.otp.parameters.InputAlgorithmParameters;

public interface AsyncOTPGenerator extends OTPGenerator
{
    /**
     * Modes are plain strings rather than an enum, so they are compared by value against the
     * Set<String> that AlgorithmParameters.getModes() returns.
     */
    public static final String AUTHMODE_CHALLENGE_RESPONSE = "CHALLENGE_RESPONSE";
    public static final String AUTHMODE_MUTUAL_CHALLENGE_RESPONSE = "MUTUAL_CHALLENGE_RESPONSE";
    public static final String AUTHMODE_SIGNATURE = "SIGNATURE";
    public static final String AUTHMODE_SIGNATURE_SERVER_AUTH = "SIGNATURE_SERVER_AUTHENTICATION";

    /**
     * The client, server and signature methods take an extra secret array beside the password and
     * challenge. All four compute methods declare the same eight checked exceptions, so a caller
     * must handle password, fingerprint, device and lost-credential failures for each.
     */
    public char[] computeClientResponse( char[] password, char[] challenge, char[] secret, InputAlgorithmParameters parameters ) throws UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, InternalException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;
    /**
     * Has no secret argument, unlike its three siblings.
     */
    public char[] computeResponse( char[] password, char[] challenge, InputAlgorithmParameters parameters ) throws InternalException, UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;
    public char[] computeServerResponse( char[] password, char[] challenge, char[] secret, InputAlgorithmParameters parameters ) throws UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, InternalException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;
    public char[] computeSignature( char[] password, char[] challenge, char[] secret, InputAlgorithmParameters parameters ) throws UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, InternalException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;
    /**
     * Takes the challenge as separate fields, one char array per row, and returns a single
     * combined challenge. Its only checked failure is InvalidChallengeException.
     */
    public char[] formatSignatureChallenge( char[][] challengeFields ) throws InvalidChallengeException;
    /**
     * Declares no exceptions, unlike the compute methods.
     */
    public char[] getChallenge();
}
