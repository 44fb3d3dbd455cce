package com.fennevio.ia.exception;

import com.fennevio.ia.service.beans.Identifier;

/**
 * Describes an error encountered while handling a Identifier. The Custom exception is
 * thrown when there is a problem with Identifier.
 */
public final class IdentifierException
    extends Exception
{

    /**
     * Construct a <code>IdentifierException</code> no parameters.
     */
    public IdentifierException() {
        super();
    }

    /**
     * Construct a <code>IdentifierException</code> with an
     * <code>identifier</code> and a detail message.
     * 
     * @param identifier
     *            the identifier. It is not stored on the exception.
     * @param message
     *            a detail message for the exception.
     */
    public IdentifierException(Identifier identifier, String message) {
        // The identifier is not kept on the exception, and only the message reaches callers.
        // Anything that identifies it must be written into the message.
        super(message);
    }
}
