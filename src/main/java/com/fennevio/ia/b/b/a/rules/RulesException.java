/*
 * Carries a status code alongside the message and optional cause of a ParameterListException, so
 * callers such as SyncEventClient can report outcomes like ABORT.
 */
package com.fennevio.ia.b.b.a.rules;

import com.fennevio.ia.exception.ParameterListException;

public final class RulesException extends ParameterListException {

    private PkiTokenExecutor.ErrorCode2 statusCode;

    public RulesException(PkiTokenExecutor.ErrorCode2 statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public RulesException(String message,  PkiTokenExecutor.ErrorCode2 statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public RulesException(String message, Throwable original, PkiTokenExecutor.ErrorCode2 statusCode) {
        super(message, original);
        this.statusCode = statusCode;
    }

    public final PkiTokenExecutor.ErrorCode2 getStatusCode() {
        return this.statusCode;
    }

    @Override
    public final String toString() {
        // Appends the code to the parent's text, giving for example "... [statusCode ABORT]" for
        // the code SyncEventClient throws.
        return new StringBuilder()
		.append(super.toString())
		.append(" [statusCode ")
		.append(this.statusCode)
		.append("]").toString();
    }
}
