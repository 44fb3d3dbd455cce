package com.fennevio.ia.exception;

import com.fennevio.ia.service.beans.Parameter;

/**
 * Describes an error encountered while processing service. The custom exception is
 * thrown when there is a problem while handling a list of parameters.
 */
public class ParameterListException
    extends ServiceException
{

    /**
     * Optional list attached after construction, which stays null unless setParameters is called.
     * The error code is inherited through ServiceException's constructors.
     */
    private Parameter[] parameters;

    /**
     * Construct a <code>ParameterListException</code> with no extra information.
     */
    public ParameterListException() {
        super();
    }

    /**
     * Construct a <code>ParameterListException</code> with a detail message.
     * 
     * @param message
     *            A detail message for the exception.
     */
    public ParameterListException(String message) {
        super(message);
    }

    /**
     * Construct a <code>ParameterListException</code> with a detail message and a nested.
     * 
     * @param message
     *            A detail message for the exception.
     * @param cause
     *            The nested throwable.
     */
    public ParameterListException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Gets the value of the <code>parameters</code> property.
     * 
     * @return A reference to the <code>parameters</code> property.
     */
    public final Parameter[] getParameters() {
        // Returns the stored array itself, so changes made by the caller are visible through the
        // exception.
        return parameters;
    }

    /**
     * Sets the value of the <code>parameters</code> property.
     * 
     * @param value
     *            The new value for the <code>parameters</code> property.
     */
    public final void setParameters(Parameter[] value) {
        // Keeps the caller's array reference as given, and null clears the list.
        parameters = value;
    }
}
