package com.fennevio.ia.service.protectionpolicy;

import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordNotYetUpdatableException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;

/**
 * This interface defines the methods available for a Password policy.
 */
public interface PasswordPolicy extends ProtectionPolicy {

	/**
	 * Returns number of seconds for which caching is allowed.
	 * @return The amount of seconds for password validation caching. 
	 */
	public int getCacheTimeout();
	
	/**
	 * Returns current age of a password in seconds.
	 * @return Current password age in seconds.
	 */
	public long getCurrentAge();
	
	/**
	 * Returns number of seconds that represent the expiration duration of each password.
	 * @return 0 -  period is unlimited, otherwise represents password age in seconds.
	 */
	public int getMaxAge();

	/**
	 * Returns maximum number of alphabetical characters that must be included in a password.
	 * @return 0 is used to indicate no maximum number of alphabetical characters.
	 */	
	public int getMaxAlpha();
	
	/**
	 * Returns maximum number of history stored for a password.
	 * @return 0 is used if there is no previous password checking.
	 */	
	public int getMaxHistory();
	
	/**
	 * Returns maximum number of characters in a password.
	 * @return 0 is used to indicate no maximum.
	 */	
	public int getMaxLength();
	
	/**
	 * Returns maximum number of lower case characters in a password.
	 * @return 0 is used to indicate no maximum number of lowercase characters.
	 */	
	public int getMaxLowerCase();

	/**
	 * Returns maximum number of other than alpha and numeric characters in a password.
	 * @return 0 is used to indicate no maximum number of non-alphanumeric characters.
	 */	
	public int getMaxNonAlpha();

	/**
	 * Returns maximum number of numeric characters in a password.
	 * @return 0 is used to indicate no maximum number of numeric characters.
	 */	
	public int getMaxNumeric();

	/**
	 * Returns maximum number of upper case characters in a password.
	 * @return 0 is used to indicate no maximum number of uppercase characters.
	 */	
	public int getMaxUpperCase();

	/**
	 * Returns the minimum number of seconds that must elapse from creation or last modification before the password may be changed again.
	 * @return 0 is used to indicate no minimum age.
	 */	
	public int getMinAge();
	
	/**
	 * Returns minimum number of alphabetical characters that must be included in a password.
	 * @return 0 is used to indicate no minimum number of alphabetical characters.
	 */	
	public int getMinAlpha();
	
	/**
	 * Returns minimum number of characters in a password.
	 * @return 0 is used to indicate no minimum.
	 */	
	public int getMinLength();
	
	/**
	 * Returns minimum number of lower case characters in a password.
	 * @return 0 is used to indicate no minimum number of lowercase characters.
	 */	
	public int getMinLowerCase();

	/**
	 * Returns minimum number of other than alpha and numeric characters in a password.
	 * @return 0 is used to indicate no minimum number of non-alphanumeric characters.
	 */	
	public int getMinNonAlpha();

	/**
	 * Returns minimum number of numeric characters in a password.
	 * @return 0 is used to indicate no minimum number of numeric characters.
	 */	
	public int getMinNumeric();

	/**
	 * Returns minimum number of upper case characters in a password.
	 * @return 0 is used to indicate no minimum number of uppercase characters.
	 */	
	public int getMinUpperCase();

	/**
	 * Returns true if caching is allowed, false otherwise.
	 * 
	 * @return True means that the caching is allowed.
	 */
	public boolean isCacheEnabled();

	/**
	 * Verifies the specified char[] password.
	 * @param password The password to verify as an array of char.
	 * @throws InternalException Throws when an internal exception occurs
	 * @throws UnsupportedDeviceException if device does not support required encryption algorithm 
	 * @throws LostCredentialsException if the Activation key failed to generate the key or to recognize the encrypted key
	 * @throws AuthenticationException if password is incorrect or if the token data is corrupted
	 * @throws PasswordExpiredException if the password has expired, if the password must be recreated
	 * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
	 * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
	 * @throws PasswordRequiredException if password is required
	 */
	public void verifyPassword(char[] password) throws InternalException, UnsupportedDeviceException, LostCredentialsException, AuthenticationException, PasswordExpiredException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;

	/**
	 * Changes the password to a new value after checking it against the password policy.
	 * 
	 * @param oldPassword the current password
	 * @param newPassword the new password
	 * @throws PasswordNotYetUpdatableException if the password may not be changed yet 
	 * @throws InvalidPasswordException if password is incorrect or invalid
	 * @throws LostCredentialsException if the Activation key failed to generate the key or to recognize the encrypted key
	 * @throws InternalException Throws when an internal exception occurs 
	 * @throws AuthenticationException if the token data is corrupted (encrypted). if password is incorrect 
	 * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     * @throws FingerprintNotEnrolledException if the device has no fingerprints enrolled
     * @throws UnsupportedDeviceException if the device does not support required algorithms or Biometrics 
	 * @throws PasswordRequiredException if password is required
	 * @return true if password changed, false otherwise.
	 */
	public boolean changePassword(char[] oldPassword, char[] newPassword) throws AuthenticationException, PasswordNotYetUpdatableException, InvalidPasswordException, LostCredentialsException, InternalException, FingerprintAuthenticationRequiredException, UnsupportedDeviceException, FingerprintNotEnrolledException, PasswordRequiredException;

}
