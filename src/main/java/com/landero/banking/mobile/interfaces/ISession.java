package com.landero.banking.mobile.interfaces;

/**
 * Represents a user session with a start and end lifecycle, an active flag, a key-value store of
 * objects, and the credentials and bank user bound to it.
 */
public abstract interface ISession {

	public abstract void start();

	public abstract void end();

	/**
	 * Values are stored as Object, so a caller of getValue must cast the result and know what type
	 * was stored under each key.
	 */
	public abstract void setValue(String key, Object value);

	public abstract Object getValue(String key);

	public abstract void setSessionCredentials(ISessionCredentials sessionCredentials);

	public abstract boolean isSessionActive();

	public abstract void setSessionActive(boolean sessionActive);

	public abstract ISessionCredentials getSessionCredentials();

	public abstract IBankUser getBankUser();

	public abstract void setBankUser(IBankUser bankUser);
}
