package com.fennevio.ia.service.transaction;

import com.fennevio.ia.service.beans.KeyId;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.NotImplementedException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.otp.OTPGenerator;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;

/**
 * This interface represents a Key object.
 * An object of that type can be the result of the method Container.addKey.
 */
public interface Key {

    /**
     * Returns the ProtectionPolicy that was applied to the key.
     *
     * @return ProtectionPolicy of the key
     * @throws InternalException if the ProtectionPolicy cannot be constructed
     */
    public ProtectionPolicy getProtectionPolicy() throws InternalException;

    /**
     * Returns the standard algorithm name for this key.
     * 
     * @return the key algorithm
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws InternalException when cannot retrieve the algorithm
     * @throws LostCredentialsException if the key was corrupted or lost
     */
    public String getAlgorithm() throws InternalException, UnsupportedDeviceException, LostCredentialsException;

    /**
     * Returns the name of the primary encoding format of this key, or null if this key does not support encoding.
     *
     * @return the primary encoding format of the key or null if not supported
     * @throws InternalException when cannot retrieve the format
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws LostCredentialsException if the key was corrupted or lost
     */
    public String getFormat() throws InternalException, UnsupportedDeviceException, LostCredentialsException;

    /**
     * Returns the key identifier bound to this key.
     * @return Object representing the identifier. 
     */
    public KeyId getId();

    /**
     * Returns a boolean indicating if the encoded form of the key can be accessed
     * @return boolean
	 * @throws LostCredentialsException if the key was corrupted or lost
	 * @throws InternalException Throws when an internal exception occurs
	 * @throws UnsupportedDeviceException if device does not support required algs
     */
    public boolean isExtractable() throws LostCredentialsException, InternalException, UnsupportedDeviceException;

    /**
     * Returns the equivalent byte array of this key.
     *
     * @return the byte array representing this key.
     * @throws InternalException Throws when an internal exception occurs
     * @throws AuthenticationException if the token data is corrupted
     * @throws UnsupportedDeviceException if algorithms are not available in the Device
     * @throws LostCredentialsException if the Activation key failed to generate the key or to recognize the encrypted key
     * @throws InvalidPasswordException if the password was incorrect
     * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
     */
    public byte[] getEncoded() throws UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, LostCredentialsException, InternalException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException;

    /**
     * Returns the equivalent byte array of this key.
     *
     * @param password char[] representing the password
     * @return the byte array representing this key.
     * @throws InternalException Throws when an internal exception occurs
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws AuthenticationException if the token data is corrupted or password doesn't match
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws InvalidPasswordException if the password was incorrect
     * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
	 * @throws PasswordRequiredException if the password is required
     */
    public byte[] getEncoded(char[] password) throws UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, LostCredentialsException, InternalException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;

    /**
     * Returns the value of the specified key property.
     *
     * @param s the property name
     * @return value of a property, or null if property is not specified.
     * @throws LostCredentialsException if the key was corrupted or lost
     */
    public char[] getProperty(String s) throws LostCredentialsException;

    /**
     * Returns the default OTP generator.
     *
     * @return the OTPGenerator object.
     * @throws InternalException Throws when an internal exception occurs
     */
    public OTPGenerator getDefaultOTPGenerator() throws InternalException;

    /**
     * Returns an OTP generator instance for the given name.
     *
     * @param name the name of the OTP generator.
     * @return the OTPGenerator object.
     * @throws NotImplementedException if not supported.
     */
    public OTPGenerator getOTPGenerator(String name) throws NotImplementedException;

    /**
     * Returns a String array of supported OTP generators.
     *
     * @return a String array representing all available OTP generator names.
     * @throws NotImplementedException if not supported.
     */
    public String[] getOTPGeneratorNames() throws NotImplementedException;
    
}
