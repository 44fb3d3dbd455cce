package com.fennevio.ia.exception;

import com.fennevio.ia.service.exception.TransactionException;

/**
 * Describes an error encountered while handling a Transaction Failure. The Custom
 * exception is thrown when there is a problem in the transaction process.
 */
public final class TransactionFailureException
    extends TransactionException
{

    /**
     * Construct a <code>TransactionFailureException</code> with no parameters.
     */
    public TransactionFailureException() {
        super();
    }

    /**
     * Construct a <code>TransactionFailureException</code> with
     * <code>domain</code> and a detail message.
     * 
     * @param domain
     *            the name of the domain. It is not stored on the exception.
     * @param message
     *            a detail message for the exception.
     */

    public TransactionFailureException(String domain, String message) {
        // The domain is dropped and only the message reaches TransactionException. Put the domain
        // into the message if handlers need it.
        super(message);
    }
}
