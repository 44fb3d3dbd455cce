/*
 * Holds a transaction's URL string, unique identifier, container and protection key, and turns
 * them into a live Transaction on demand. getTransaction delegates to the container's
 * requestTransaction with the stored name, the caller's password characters, a key item id parsed
 * from the key, and the caller's parameters. The other getters return the constructor values
 * unchanged.
 */
package com.fennevio.ia.container.impl;

import com.fennevio.ia.store.KeyItem;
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
import com.fennevio.ia.service.transaction.Container;
import com.fennevio.ia.service.transaction.Key;
import com.fennevio.ia.service.transaction.Transaction;
import com.fennevio.ia.service.transaction.TransactionInfo;

/**
 * Hold basic transaction parameters
 */
final class ContainerTransactionInfo implements TransactionInfo
{
    private String uniqueIdentifier;
    private String name;
    private Container container;
    private Key key;

    /**
     * The transaction URL is kept in the name field and is later passed as characters to the
     * container when the transaction is requested.
     */
    public ContainerTransactionInfo(String transactionUrl, String uniqueId, Container container2, Key key) {
        this.name = transactionUrl;
        this.uniqueIdentifier = uniqueId;
        this.container = container2;
        this.key = key;
    }

    
    @Override
    public final Container getContainer() {
        return this.container;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Transaction getTransaction(char[] cArr, Parameter[] parameterArr)
            throws AuthenticationException, RemoteException, UnsupportedDeviceException,
                PasswordExpiredException, LostCredentialsException, InternalException,
                InvalidPasswordException, TransactionContainerInvalidException,
                TransactionExpiredException, ServerOperationFailedException
    {
        // The container must be a ContainerImpl, or the cast throws ClassCastException, and the
        // key's id string must parse as a long, or NumberFormatException is thrown; for example an
        // id of "42" becomes KeyItemId(42L).
        return ((ContainerImpl) this.container).requestTransaction(this.name.toCharArray(),
                cArr, new KeyItem.KeyItemId(Long.parseLong(this.key.getId().getId())),
                parameterArr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Key getTransactionProtectionKey()
    {
        return this.key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getUniqueIdentifier()
    {
        return this.uniqueIdentifier;
    }

}
