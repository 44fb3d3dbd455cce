package com.fennevio.ia.exception;

import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.BaseException;
import com.fennevio.ia.service.exception.ErrorCode;

/**
 * Describes an error encountered while handling a parameter. The custom exception is
 * thrown when there is a problem with a parameter.
 */
public class ParameterException
    extends BaseException
{

    /**
     * Every ParameterException and its subclasses report ErrorCode.Internal, whichever constructor
     * is used. Changing this also changes the code for invalid and missing parameter errors.
     */
    private static final ErrorCode errorCode = ErrorCode.Internal;

    /**
     * Construct a <code>ParameterException</code> with no details.
     */
    public ParameterException() {
        super(errorCode);
    }

    /**
     * Construct a <code>ParameterException</code> with a detail message.
     * 
     * @param parameter
     *            the faulting parameter. It is not stored on the exception.
     * @param message
     *            a detail message for the exception.
     */
    public ParameterException(Parameter parameter, String message) {
        super(errorCode, message);
    }
}
