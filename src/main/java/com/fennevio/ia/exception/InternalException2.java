package com.fennevio.ia.exception;

import com.fennevio.ia.service.exception.BaseException;
import com.fennevio.ia.service.exception.ErrorCode;

/**
 * Describes an error encountered while processing service. The custom exception is
 * thrown when there is an unexpected error.
 */
public final class InternalException2
    extends BaseException
{

    /**
     * All constructors report ErrorCode.Internal. The class is final, so the code cannot vary per
     * subclass.
     */
    private static final ErrorCode errorCode = ErrorCode.Internal;

    /**
     * Construct a <code>InternalException2</code> with no detail message.
     */
    public InternalException2() {
        super(errorCode);
    }

    /**
     * Construct a <code>InternalException2</code> with a detail message.
     * 
     * @param message
     *            A detail message for the exception.
     */
    public InternalException2(String message) {
        super(errorCode, message);
    }

    /**
     * Construct a <code>InternalException2</code> with a detail message and a nested.
     * 
     * @param message
     *            A detail message for the exception.
     * @param cause
     *            The nested throwable.
     */
    public InternalException2(String message, Throwable cause) {
        // Message and cause both go to BaseException together with the fixed code, so the original
        // failure stays chained.
        super(errorCode, message, cause);
    }

}
