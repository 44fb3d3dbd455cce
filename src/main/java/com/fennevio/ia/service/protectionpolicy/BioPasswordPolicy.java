package com.fennevio.ia.service.protectionpolicy;

import android.app.Activity;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;

/**
 * This interface defines the methods available for a BioPassword policy.
 */
public interface BioPasswordPolicy extends PasswordPolicy {

    /**
     * Enables the bio authentication.
     * @param password char[] representing the password
     * @throws UnsupportedDeviceException if the device does not support Biometrics 
     * @throws FingerprintNotEnrolledException if the device has no fingerprints enrolled
     * @throws FingerprintAuthenticationRequiredException if the Bio GUI Authentication failed
     * @throws InternalException Throws when an internal exception occurs 
     * @throws LostCredentialsException if the key was corrupted or removed 
     * @throws AuthenticationException if password is incorrect, if the token data is corrupted 
     * @throws PasswordExpiredException if the password has expired, if the password must be recreated
     */
    public void enableBioAuthentication(char[] password) throws UnsupportedDeviceException, FingerprintNotEnrolledException, FingerprintAuthenticationRequiredException, InternalException, LostCredentialsException, AuthenticationException, PasswordExpiredException;
        
    /**
     * Disables the bio authentication.
     * @throws UnsupportedDeviceException if the device does not support Biometrics 
     * @throws FingerprintNotEnrolledException if the device has no fingerprints enrolled
     * @throws FingerprintAuthenticationRequiredException if the Bio GUI Authentication failed
     * @throws InternalException Throws when an internal exception occurs 
     * @throws LostCredentialsException if the key was corrupted or removed 
     * @throws AuthenticationException if password is incorrect or if the token data is corrupted 
     * @throws PasswordExpiredException if the password has expired, if the password must be recreated
     */
    public void disableBioAuthentication() throws UnsupportedDeviceException, FingerprintNotEnrolledException, FingerprintAuthenticationRequiredException, InternalException, LostCredentialsException, AuthenticationException, PasswordExpiredException;

    /**
     * Returns Bio Authentication State. This can be ENABLED, NOT_ENABLED, NOT_CAPABLE or NOT_ENROLLED.
     * @return BioAuthenticationState enum with current value
     * @throws InternalException when an internal error occurs
     */
    public BioAuthenticationState getBioAuthenticationState() throws InternalException;
    
	/**
	 * Sets the BiometricPrompt in the policy object. This is used to display the fingerprint prompt.
	 * @param bp Activity hosting the prompt
	 * @param ac AuthenticationCallback that will be used to call back if authentication succeeded or failed
	 * @param pi PromptInfo object that contains the messages to display when the popup of the fingerprint is shown
	 */
	public void setBiometricPrompt(Activity bp, BiometricPrompt.AuthenticationCallback ac, BiometricPrompt.PromptInfo pi);

	
	/**
	 * Sets the BiometricPrompt in the policy object. This is used to display the fingerprint prompt.
	 * @param bp Fragment hosting the prompt
	 * @param ac AuthenticationCallback that will be used to call back if authentication succeeded or failed
	 * @param pi PromptInfo object that contains the messages to display when the popup of the fingerprint is shown
	 */
	public void setBiometricPrompt(Fragment bp, BiometricPrompt.AuthenticationCallback ac, BiometricPrompt.PromptInfo pi);
	
	
	/**
	 * Reset the associated BiometricPrompt so that it can not be used until set again.
	 */
	public void resetBiometricPrompt();
    
	/**
     * @hide
     * @param fm FingerprintManager to use when authenticating
     * @param co CryptoObject to use when authenticating
     * @throws InternalException when an internal error occurs
     */
    public void enableFingerprintManager(Object fm, Object co) throws InternalException;
    
    /**
     * @hide
     * @throws InternalException when an internal error occurs
     */
    public Object getCancellationSignal() throws InternalException;
	
    /**
     * @hide
     * @throws InternalException when an internal error occurs
     */
    public Object getAuthenticationCallback() throws InternalException;
}
