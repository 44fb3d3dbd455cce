package com.fennevio.ia.exception;

import com.fennevio.ia.service.exception.BaseException;
import com.fennevio.ia.service.exception.ErrorCode;

/**
 * Describes an error encountered while processing service. The custom exception is
 * thrown when there is a problem while processing a service.
 */
public class ServiceException
    extends BaseException
{

    /**
     * Every constructor passes ErrorCode.Internal. ParameterListException inherits this through
     * its super calls, so changing it changes both classes.
     */
    private static final ErrorCode errorCode = ErrorCode.Internal;

    /**
     * Construct a <code>ServiceException</code> with no extra information.
     */
    public ServiceException() {
        super(errorCode);
    }

    /**
     * Construct a <code>ServiceException</code> with a detail message.
     * 
     * @param message
     *            a detail message for the exception.
     */
    public ServiceException(String message) {
        super(errorCode, message);
    }

    /**
     * Construct a <code>ServiceException</code> with a detail message and a nested.
     * 
     * @param message
     *            a detail message for the exception.
     * @param cause
     *            the nested throwable.
     */
    public ServiceException(String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * Construct a <code>ServiceException</code> with a nested.
     * 
     * @param cause
     *            the nested throwable.
     */
    public ServiceException(Throwable cause) {
        // Use this form to wrap another failure without adding text of its own.
        super(errorCode, cause);
    }
}
