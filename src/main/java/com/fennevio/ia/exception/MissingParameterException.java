package com.fennevio.ia.exception;

import com.fennevio.ia.service.beans.Parameter;

/**
 * Describes an error encountered while handling a parameter using a <code>
 * Parameter</code> object. The custom exception is thrown when a problem is detected
 * with a parameter.
 */
public final class MissingParameterException
    extends ParameterException
{

    /**
     * Construct a <code>MissingParameterException</code> with no detail message.
     */
    public MissingParameterException() {
        super();
    }

    /**
     * Construct a <code>MissingParameterException</code> with a detail message.
     * 
     * @param parameter
     *            the faulting parameter. It is not stored on the exception.
     * @param message
     *            A detail message for the exception.
     */
    public MissingParameterException(Parameter parameter, String message) {
        // Same as InvalidParameterException apart from its type: ErrorCode.Internal, with the
        // parameter not stored. Catch this type to tell a missing value from a bad one.
        super(parameter, message);
    }
}
