package com.fennevio.ia.scim.query;

import com.fennevio.ia.scim.ScimException;

/**
 * Exception thrown when the specified search filter is malformed or invalid.
 *
 */
public class InvalidFilterException extends ScimException {
	private static final long serialVersionUID = 1L;

	public InvalidFilterException() {
	}
	
	/**
	 * Reports the error under the "invalidFilter" type passed to ScimException.
	 */
	public InvalidFilterException(String message) {
		super("invalidFilter", message);
	}
}
