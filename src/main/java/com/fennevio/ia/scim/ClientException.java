package com.fennevio.ia.scim;

/**
 * A 4xx answer of the SCIM service.
 */
public class ClientException extends ScimException {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(null, message);
	}

	public ClientException(int status, String message) {
		super(status, message, null);
	}
}
