package com.fennevio.ia.service.transaction;

import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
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
import com.fennevio.ia.service.exception.TransactionContainerInvalidException;
import com.fennevio.ia.service.exception.TransactionExpiredException;
import com.fennevio.ia.service.exception.UnsafeDeviceException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;

/**
 * This interface represents the device descriptor and allows to create and access containers and transactions.
 * It also provides the ability to read and update device information.
 */
public interface Device {

  /**
   * Creates a new Container based on the given ContainerInitialization.
   * @param containerInitialization the Container configuration as a ContainerInitialization object
   * @param eventListener the listener to dispatch events to
   * @return a Container representing the Container newly created.
   * @throws InvalidPasswordException if the password is invalid
   * @throws UnsupportedDeviceException if device does not support required algs
   * @throws AuthenticationException if authentication fails
   * @throws InternalException Throws when an internal exception occurs
   * @throws RemoteException if there is a communication problem with the remote server
   * @throws UnsafeDeviceException if the device is considered unsafe
   * @throws ServerProtocolException if a server protocol error occurs
   * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
   * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
   * @throws GooglePlayServicesObsoleteException if Google Play Services is either not installed or requires an update.
   * @throws PasswordCancelledException if the user cancelled the password input.
   * @throws ServerOperationFailedException if the server operation failed.
   */
  public Container createContainer(ContainerInitialization containerInitialization, EventListener eventListener) throws UnsupportedDeviceException, InternalException, AuthenticationException, InvalidPasswordException, RemoteException, UnsafeDeviceException, ServerProtocolException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, GooglePlayServicesObsoleteException, PasswordCancelledException, ServerOperationFailedException;

  /**
   * Creates a new Container based on the given ContainerInitialization, protected with the given password.
   * @param containerInitialization the Container configuration as a ContainerInitialization object
   * @param password char[] representing the password that will be used to secure the Container
   * @param eventListener the listener to dispatch events to
   * @return a Container representing the Container newly created.
   * @throws InternalException Throws when an internal exception occurs 
   * @throws UnsupportedDeviceException if device does not support algorithm to generate its secret key
   * @throws AuthenticationException if authentication fails
   * @throws InvalidPasswordException if password is incorrect or invalid
   * @throws RemoteException if there is a communication problem with the remote server
   * @throws UnsafeDeviceException if the device is considered unsafe
   * @throws ServerProtocolException if a server protocol error occurs
   * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
   * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
   * @throws GooglePlayServicesObsoleteException if Google Play Services is either not installed or requires an update.
   * @throws PasswordCancelledException if the user cancelled the password input.
   * @throws ServerOperationFailedException if the server operation failed.
   */
  public Container createContainer(ContainerInitialization containerInitialization, char[] password, EventListener eventListener) throws UnsupportedDeviceException, InternalException, AuthenticationException, InvalidPasswordException, RemoteException, UnsafeDeviceException, ServerProtocolException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, GooglePlayServicesObsoleteException, PasswordCancelledException, ServerOperationFailedException;

  /**
   * Deletes the Container with the given identifier.
   * @param containerId the Container identifier
   * @param password char[] representing the password
   * @throws InternalException Throws when an internal exception occurs
   * @throws AuthenticationException if password is incorrect
   * @throws PasswordExpiredException if the password has expired
   */
  public void deleteContainer(int containerId, char[] password) throws InternalException, AuthenticationException, PasswordExpiredException;

  /**
   * Searches for containers matching the given search parameters.
   *
   * @param parameters matching criteria
   * @return a Container object array.
   * @throws InternalException Throws when an internal exception occurs
   * @throws UnsupportedDeviceException if device does not support required algs
   * @throws AuthenticationException if authentication fails
   * @throws InvalidPasswordException if the password is invalid
   * @throws FingerprintAuthenticationRequiredException if the Fingerprint authentication fails
   * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
   */
   public Container[] findContainers(Parameter[] parameters) throws InternalException, UnsupportedDeviceException, AuthenticationException, InvalidPasswordException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException;

    /**
     * Returns the value of the specified device information property.
     *
     * @param propertyName the property name.
     * @return a char[] value of a property corresponding to key value, or null if property is not specified.
     * @throws InternalException if Device is corrupted
     * @throws UnsupportedDeviceException if device does not support required algs
     */
    public char[] getDeviceInfo(String propertyName) throws UnsupportedDeviceException, InternalException;

    /**
     * Returns default protection policy for Container initialization.
     *
     * @return default protection policy.
     * @throws InternalException Throws when an internal exception occurs
     */
    public ProtectionPolicy getDefaultInitializationPolicy() throws InternalException;

    /**
    * Returns the version.
    * @return the version String
    */
    public String getVersion();

    /**
     * Resets the Device.
     *
     * @param parameters optional parameters
     * @return true if reset is successful.
     * @throws InternalException Throws when an internal exception occurs
     */
    public boolean reset(Parameter[] parameters) throws InternalException;

    /**
     * Retrieves the transaction information for the given transaction string.
     *
     * @param transactionString char[] representing the transaction
     * @return a {@link TransactionInfo} instance.
     * @throws InternalException Throws when an internal exception occurs
     * @throws TransactionContainerInvalidException if there are problems with a container referenced in the transaction
     */
    public TransactionInfo retrieveTransactionInfo(char[] transactionString) throws InternalException, TransactionContainerInvalidException;

    /**
     * Retrieves a transaction.
     *
     * @param txStringData char[] representing transaction data
     * @param password char[] representing the password
     * @param promptParams optional prompt parameters
     * @return a Transaction object
     * @throws AuthenticationException if password is incorrect
     * @throws RemoteException if there is a communication problem with the remote server
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws PasswordExpiredException if the password has expired
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws InternalException Throws when an internal exception occurs
     * @throws InvalidPasswordException if the password is invalid
     * @throws TransactionContainerInvalidException if there are problems with a container referenced in the transaction
     * @throws TransactionExpiredException if the transaction has expired
     */
    Transaction retrieveTransaction(char[] txStringData, char[] password, Parameter[] promptParams) throws AuthenticationException, RemoteException, UnsupportedDeviceException, PasswordExpiredException, LostCredentialsException, InternalException, InvalidPasswordException, TransactionContainerInvalidException, TransactionExpiredException;

    /**
     * Searches through the transaction history. Only returns transactions meeting the given criteria.
     *
     * @param password char[] representing the password
     * @param filter TransactionFilter object
     * @return a list of Transaction objects
     * @throws NotImplementedException - when not implemented
     */
    public Transaction[] searchTransactionHistory(char[] password, TransactionFilter filter) throws NotImplementedException;
    
    /**
     * Updates a device information property.
     *
     * @param propertyName the property name
     * @param password char[] representing the password
     * @param propertyValue the value to set
     * @param parameters optional parameters
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws RemoteException if there is a communication problem with the remote server
     * @throws AuthenticationException if password is incorrect
     * @throws InvalidPasswordException if the password is invalid
     * @throws InternalException Throws when an internal exception occurs
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws FingerprintAuthenticationRequiredException if the Fingerprint authentication fails
     * @throws FingerprintNotEnrolledException Fingerprint is not enrolled
     * @throws PasswordRequiredException if the password is required
     */
    public void updateDeviceInfo(String propertyName, char[] password, char[] propertyValue, Parameter[] parameters) throws UnsupportedDeviceException, RemoteException, AuthenticationException, InvalidPasswordException, InternalException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException;

    /**
    * Sets the connection configuration used by this Device.
    */
    public void setConnectionConfiguration(ConnectionConfiguration connectionParameters);
   
}
