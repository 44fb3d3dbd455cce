package com.fennevio.ia.service.credentials;

import com.fennevio.ia.service.beans.Parameter;

import java.io.Serializable;

/**
 * Mutable request carrying an id, identifier, type and parameters; all but parameters start out
 * null.
 */
public final class AuthenticationRequest implements Serializable {

    private String requestId;
    private SimpleIdentifier identifier;
    private String requestType;
    /**
     * Starts as an empty array, so a request whose parameters were never set still returns a
     * non-null array.
     */
    private Parameter[] parameters = new Parameter[0];

    /**
     * @return the requestId
     */
    public final String getRequestId() {
        return this.requestId;
    }

    /**
     * @param requestId
     *            the requestId to set
     */
    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the identifier
     */
    public final SimpleIdentifier getIdentifier() {
        return this.identifier;
    }

    /**
     * @param identifier
     *            the identifier to set
     */
    public final void setIdentifier(SimpleIdentifier identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the requestType
     */
    public final String getRequestType() {
        return this.requestType;
    }

    /**
     * @param requestType
     *            the requestType to set
     */
    public final void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * @param parameters the parameters to set
     */
    public final void setParameters(Parameter[] parameters) {
	// Stores the array as given, including null, which replaces the empty default.
	this.parameters = parameters;
    }

    /**
     * @return the parameters
     */
    public final Parameter[] getParameters() {
	return this.parameters;
    }

}
