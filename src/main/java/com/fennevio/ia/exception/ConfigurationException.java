package com.fennevio.ia.exception;

/**
 * Describes an application error encountered due to the configuration data.
 */
public final class ConfigurationException
    extends Exception
{

    /**
     * Construct a <code>ConfigurationException</code> with no parameters.
     */
    public ConfigurationException() {
        super();
    }

    /**
     * Construct a <code>ConfigurationException</code> with
     * <code>configuration data</code> .
     * 
     * @param context
     *            configuration data. It is not stored on the exception.
     * @param message
     *            a detail message for the exception.
     */
    public ConfigurationException(String context, String message) {
        // Only the message is kept and the context string is dropped. Put the context into the
        // message if callers need to see it.
        super(message);
    }

}
