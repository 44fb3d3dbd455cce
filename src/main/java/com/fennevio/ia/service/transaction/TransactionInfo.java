package com.fennevio.ia.service.transaction;

import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.TransactionContainerInvalidException;
import com.fennevio.ia.service.exception.TransactionExpiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;

/**
 * This interface represents the transaction information object.
 * It gives access to the container and protection key of a transaction, and allows to retrieve the transaction itself.
 */
public interface TransactionInfo {

    /**
     * Returns the protection Key of the transaction.
     *
     * @return protection Key
     */
    public Key getTransactionProtectionKey();

    /**
     * Returns the Container the transaction belongs to.
     *
     * @return the Container
     */
    public Container getContainer();

    /**
     * Returns the unique identifier of the transaction.
     *
     * @return the unique identifier
     */
    public String getUniqueIdentifier();

   /**
     * Get the transaction for this transaction info instance given the correct password
     *
     * @param password char[] representing the password
     * @param promptParams optional prompt parameters
     * @throws AuthenticationException if the provided password is incorrect
     * @throws PasswordExpiredException if the password has expired
     * @throws InvalidPasswordException if the password is invalid
     * @throws RemoteException if the remote request failed
     * @throws LostCredentialsException if the activation key failed to generate the key or to recognize the encrypted key
     * @throws InternalException Throws when an internal exception occurs
     * @throws UnsupportedDeviceException if device does not support required algs
     * @throws TransactionContainerInvalidException if there are problems with the container of the transaction
     * @throws TransactionExpiredException if the transaction has expired
     * @throws ServerOperationFailedException if the server operation failed
     * @return a Transaction object
     */
    public Transaction getTransaction(char[] password, Parameter[] promptParams) throws AuthenticationException, RemoteException, UnsupportedDeviceException, PasswordExpiredException, LostCredentialsException, InternalException, InvalidPasswordException, TransactionContainerInvalidException, TransactionExpiredException, ServerOperationFailedException;
}
