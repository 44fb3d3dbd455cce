package com.fennevio.ia.service.transaction;

import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.KeyId;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.CredentialsExpiredException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.GooglePlayServicesObsoleteException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.NotImplementedException;
import com.fennevio.ia.service.exception.PasswordCancelledException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.ServerProtocolException;
import com.fennevio.ia.service.exception.ServerUnsupportedOperationException;
import com.fennevio.ia.service.exception.UnsafeDeviceException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;

import java.util.Date;

/**
 * This interface represents a Container object.
 * A Container holds keys, properties and a protection policy, and is bound to a user and a server.
 */
public interface Container {
	
    /**
    * Adds a new Key object to the Container.
    * @param keySpec KeySpec object that allows to define the parameters of the key to add
    * @param protectionPolicy ProtectionPolicy object representing the protection policy to apply to the key to add
    * @param password char[] representing the password
    * @return A Key object representing the added key.
    * @throws InternalException Throws when an internal exception occurs
    * @throws UnsupportedDeviceException if device does not support required algs
    * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
    * @throws AuthenticationException if password is incorrect or if token data is corrupted, if key is corrupted
    * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
    * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
    * @throws InvalidPasswordException if the password is null or not valid
    * @throws PasswordRequiredException if the password is required
     */
    public Key addKey(KeySpec keySpec, ProtectionPolicy protectionPolicy, char[] password) throws InternalException, UnsupportedDeviceException, LostCredentialsException, AuthenticationException, InvalidPasswordException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;
    
    /**
     * Deletes the Key associated with a given Id object. Not all implementations support Key deletion.
     * 
     * @param keyId Key identifier
     * @param parameters optional Parameters for specialized behavior
     * @return Returns true if the Key deletion succeeded, false otherwise.
     * @throws NotImplementedException Throws when an unsupported feature is accessed (feature not supported or not implemented)
     */
    public boolean deleteKey(KeyId keyId, Parameter[] parameters) throws NotImplementedException;

    /**
     * Find all Keys for this Container matching the specified parameters.
     *
     * @param parameters The set of parameters to match Keys against
     * @return an array of Key with the matched keys.
     * @throws LostCredentialsException if the Device is unable to read containers from the disk
     * @throws UnsupportedDeviceException if the Device or Platform is not supported
     * @throws InternalException if the search failed in other ways
     */
    public Key[] findKeys(Parameter[] parameters) throws LostCredentialsException, InternalException, UnsupportedDeviceException;

    /**
     * Returns the date at which the Container was created.
     *
     * @return the creation date.
     */
    public Date getCreationDate();

    /**
     * Returns the date at which the Container expires.
     *
     * @return the expiration date.
     */
    public Date getExpiryDate();

    /**
     * Returns this Container internal numeric ID.
     *
     * @return the Container internal identifier.
     */
    public int getId();

    /**
     * Returns this Container name.
     *
     * @return the container name.
     */
    public String getName();
    
    /**
    * Gets the id of user this container is bound to
    * @return the user identifier.
    */
    public String getUserId();
    
    /**
    * Gets the server URL this container is bound to
    * @return the server URL identifier.
    */
    public String getServerURL();

    /**
     * Returns the value of the specified container property.
     *
     * @param key the property name
     * @return a char[] value of a property corresponding to key value, or null if property is not specified.
     * @throws AuthenticationException Throws when unable to generate a key from password 
     * @throws LostCredentialsException if the Activation Key failed to generate the key or to recognize the encrypted key
     * @throws InternalException Throws when an internal exception occurs 
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws InvalidPasswordException if password is incorrect.
     * @throws FingerprintAuthenticationRequiredException if the Fingerprint authentication fails
     * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
     */
    public char[] getProperty (String key) throws InternalException, UnsupportedDeviceException,InvalidPasswordException, AuthenticationException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException;

    /**
     * Returns the Container protection policy.
     * 
     * @return The Container protection policy.
     * @throws UnsupportedDeviceException if Device does not support psw algs
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws InternalException if Device state is corrupted (unexpected exception occurred)
     */
     public ProtectionPolicy getProtectionPolicy() throws UnsupportedDeviceException, InternalException, LostCredentialsException;
    
    /**
     * Returns the date starting from which the Container may be renewed.
     *
     * @return the date when Container may be renewed.
     */
    public Date getRenewalDate();

    /**
     * Checks whether a container is in a state that allows its renewal.
     *
     * @param password char[] representing the Container's password
     * @return True or False
     */
    public boolean isRenewable(char[] password);

    /**
     * Renews a Container.
     *
     * @param containerRenewal the ContainerRenewal Object.
     * @param newPassword the char[] representing the new password.
     * @param listener the Listener Callback.
     * @throws InvalidPasswordException if the new password is invalid or contradicts to a Container password policy.
     * @throws UnsafeDeviceException if the device is considered unsafe
     * @throws RemoteException if there is a communication problem with the remote server
     * @throws PasswordExpiredException if password in Container has expired
     * @throws InternalException Throws when an internal exception occurs
     * @throws AuthenticationException if password is incorrect.
     * @throws UnsupportedDeviceException if the Device or Platform is not supported. if device does not support password algorithm
     * @throws ServerProtocolException if Server is corrupted or not supported protocol version
     * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws PasswordRequiredException if the password is required
     * @throws CredentialsExpiredException if the specified credentials have expired on server
     * @throws ServerUnsupportedOperationException if the server does not support the operation
     * @throws GooglePlayServicesObsoleteException if user device does not have the latest Google Play Services
     * @throws PasswordCancelledException if the user cancelled password retrieval dialog
     * @throws ServerOperationFailedException if the server operation failed
     */
    public void renew(ContainerRenewal containerRenewal, char[] newPassword, EventListener listener) throws PasswordExpiredException, UnsupportedDeviceException, InternalException, AuthenticationException, InvalidPasswordException, RemoteException, UnsafeDeviceException, ServerProtocolException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, LostCredentialsException, PasswordRequiredException, CredentialsExpiredException, ServerUnsupportedOperationException, GooglePlayServicesObsoleteException, PasswordCancelledException, ServerOperationFailedException;
 
    /**
     * Retrieves the identifiers of the transactions available for this Container.
     * 
     * @param password char[] representing the Container's password
     * @param promptParams optional prompt parameters
     * @return transactionIds array of transaction IDs
     * @throws RemoteException if there is a communication problem with the remote server
     * @throws InternalException Throws when an internal exception occurs
     * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     */
    public char[][] retrieveTransactionsIds(char[] password, Parameter[] promptParams) throws RemoteException, InternalException, FingerprintAuthenticationRequiredException;

    /**
     * Sets a new value for the name associated with this object.
     * 
     * @param objectName the new name.
     * @throws InvalidPasswordException if the password is invalid
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws AuthenticationException if token data is corrupted
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws InternalException Throws when an internal exception occurs
     * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     */
    public void setName(String objectName) throws UnsupportedDeviceException, LostCredentialsException, AuthenticationException, InvalidPasswordException, InternalException, FingerprintAuthenticationRequiredException;

    /**
     * Sets a new value for the specified property of this Container.
     * 
     * @param propertyName the property name.
     * @param propertyValue the new value.
     * @throws InternalException Throws when an internal exception occurs.
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws AuthenticationException if password is incorrect or if token data is corrupted
     * @throws InvalidPasswordException if the password is invalid
     * @throws FingerprintAuthenticationRequiredException if the Fingerprint authentication fails
     * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
     * @throws PasswordRequiredException if the password is required
     */
    public void setProperty(String propertyName, char[] propertyValue) throws InternalException, UnsupportedDeviceException, LostCredentialsException, AuthenticationException, InvalidPasswordException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;

    /**
    * Sets the connection configuration used by this Container.
    */
    public void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration);
    
    /**
     * Allow to know if the FIPS mode is enabled.
     * 
     * @throws InternalException if internal error occurs
     * @return a boolean : true if FIPS is enabled, false otherwise
     */
    public boolean isFIPSModeEnabled() throws InternalException;



}
