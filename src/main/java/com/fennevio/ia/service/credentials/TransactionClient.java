package com.fennevio.ia.service.credentials;

import com.fennevio.ia.b.b.a.rules.RulesException;
import com.fennevio.ia.exception.ParameterListException;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.Parameter;

/**
 * Most operations report failure with RulesException; getSupportedMethods and isReady use
 * ParameterListException instead.
 */
public interface TransactionClient {

    String getSessionId() throws RulesException;

    String getChallenge() throws RulesException;

    /**
     * Sends a response and a list of encrypted responses.
     *
     * @param rawResponse
     *            raw responses.
     * @param encryptedResponses
     *            encrypted responses.
     * @param eventListener
     *            event listener.
     */
    void sendRequest(Parameter[] rawResponse,
	    Parameter[] encryptedResponses,
	    EventListener eventListener)
	    throws RulesException;

    String[] getSupportedMethods() throws ParameterListException;

    String getUserId() throws RulesException;

    /**
     * Fetches parameters.
     *
     * @param request
     *            parameter request.
     * @return parameters.
     */
    Parameter[] fetchParameters(AuthenticationRequest request) throws RulesException;

    void reset() throws RulesException;

    String getLastError() throws RulesException;

    void cancel() throws RulesException;

    boolean isReady() throws ParameterListException;

    void close() throws RulesException;

}
