package com.landero.banking.simba.classes;

/**
 * Wraps a single int code. The codes are not in sequence: no error is -1, an empty offices cache
 * is 0, and no constant here uses 4.
 */
public class ServerError {

	private int mErrorCode;

	/**
	 * Default constructor
	 * 
	 * @param errorCode
	 *            one of the ERROR_ codes
	 */
	public ServerError(int errorCode) {
		super();
		mErrorCode = errorCode;
	}

	/**
	 * error code for no error
	 */
	public static final int ERROR_NO_ERROR = -1;
	/**
	 * error code for unauthorized access to server
	 */
	public static final int ERROR_USER_NOT_AUTHORIZED = 1;
	/**
	 * error code for internal server error
	 */
	public static final int ERROR_INTERNAL_SERVER_ERROR = 2;

	/**
	 * Error code for ambiguous authentication type
	 */
	public static final int ERROR_AMBIGUOUS_AUTH_TYPE = 3;

    /**
     * The offices cache is empty.
     */
    public static final int OFFICES_CACHE_EMPTY = 0;

	/**
	 * Code for a rejected secure code.
	 */
	public static final int ERROR_INVALID_SECURE_CODE = 5;

	/**
	 * Returns the error code associated with this object
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
}
