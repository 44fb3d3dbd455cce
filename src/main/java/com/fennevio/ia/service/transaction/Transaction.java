package com.fennevio.ia.service.transaction;

import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerAuthenticationException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.ServerVersionException;
import com.fennevio.ia.service.exception.TransactionExpiredException;
import com.fennevio.ia.service.exception.UnsafeDeviceException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;

import java.util.Date;

/**
 * This interface represents the transaction object identifying, describing and allowing to take actions on a transaction.
 */
public interface Transaction {

    /**
     * Returns the transaction creation date
     * @return java.util.Date
     */
    public Date getDate();

    /**
     * Returns the key to use for signing the current transaction.
     *
     * @return the Key to use to sign the transaction.
     * @throws InternalException Throws when an internal exception occurs
     * @throws UnsupportedDeviceException if device does not support transaction key algorithm 
     * @throws UnsafeDeviceException if the device is considered unsafe
     */
    public Key getSigningKey() throws InternalException, UnsupportedDeviceException, UnsafeDeviceException;

    /**
     * Returns the list of statuses allowed to be set on the current transaction.
     * @return a String array corresponding to allowed statuses.
     */
    public String[] getAllowedStatuses();

    /**
     * Sets the status of this transaction.
     * @param status The status to set.
     * @param secretInfo a char[] representing the password
     * @param reason the reason for the status
     * @param parameters optional parameters
     * @return true if the status was set, false otherwise
     * @throws AuthenticationException if password is incorrect or Private key decryption has failed
     * @throws PasswordExpiredException if the password has expired, if the password must be recreated
     * @throws TransactionExpiredException if a transaction expires, if it has been used.
     * @throws ServerVersionException if server or client does not support the transaction type.
     * @throws RemoteException if there is a communication problem with the remote server.
     * @throws LostCredentialsException if the keys used while signing the transaction are lost or have invalid format
     * @throws InternalException Throws when an internal exception occurs
     * @throws PasswordRequiredException if the password is required
     * @throws FingerprintAuthenticationRequiredException if the fingerprint authentication fails
     * @throws ServerAuthenticationException server auth error
     * @throws ServerOperationFailedException if the server operation failed
     */
    public boolean setStatus(String status, char[] secretInfo, char[] reason, Parameter[] parameters) throws AuthenticationException, PasswordExpiredException, TransactionExpiredException, ServerVersionException, RemoteException, LostCredentialsException, InternalException, PasswordRequiredException, FingerprintAuthenticationRequiredException, ServerAuthenticationException, ServerOperationFailedException;


     /**
     * Returns a String printed representation of the object.
     *
     * @return a String representation of the object.
     */
    public String toString();
}
