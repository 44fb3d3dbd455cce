package com.fennevio.ia.exception;

import com.fennevio.ia.service.beans.Parameter;

/**
 * Describes an error encountered while handling a parameter using a <code>
 * Parameter</code> object. The custom exception is thrown when there is a problem with
 * a parameter.
 */
public final class InvalidParameterException
    extends ParameterException
{

    /**
     * Construct a <code>InvalidParameterException</code> with no detail message.
     */
    public InvalidParameterException() {
        super();
    }

    /**
     * Construct a <code>InvalidParameterException</code> with a detail message.
     * 
     * @param parameter
     *            the faulting parameter. It is not stored on the exception.
     * @param message
     *            A detail message for the exception.
     */
    public InvalidParameterException(Parameter parameter, String message) {
        // The parameter argument is passed up but not kept, so handlers cannot read it back from
        // the exception. The error code comes from ParameterException.
        super(parameter, message);
    }

}
