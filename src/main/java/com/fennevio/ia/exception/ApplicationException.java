package com.fennevio.ia.exception;

/**
 * Checked exception outside the BaseException hierarchy, so it carries no ErrorCode and callers
 * must declare or catch it. Its constructors map one-to-one onto those of Exception.
 */
public final class ApplicationException
    extends Exception
{

    /**
     * Construct an <code>ApplicationException</code> with no detail message.
     */
    public ApplicationException() {
        super();
    }

    /**
     * Construct an <code>ApplicationException</code> with a specified detail message.
     * 
     * @param message
     *            The detail message for the exception.
     */
    public ApplicationException(String message) {
        super(message);
    }

    /**
     * Construct an <code>ApplicationException</code> with a specified detail message and
     * nested throwable.
     * 
     * @param message
     *            The detail message for the exception.
     * @param cause
     *            The nested <code>Throwable</code>.
     */
    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Construct a <code>ApplicationException</code> with a nested throwable.
     * 
     * @param cause
     *            The nested <code>Throwable</code>.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
    }

}
