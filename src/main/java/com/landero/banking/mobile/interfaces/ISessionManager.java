/*
 * Manages sessions keyed by session id, with lookup by bank id or bank name, creation and removal,
 * a key-value store, initialisation from a map of banks, and an end step.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Map;

public interface ISessionManager {

	public abstract ISession getSession(String sessionId);

	public abstract ISession getSessionByBankId(String bankId);

	public abstract ISession getSessionByBankName(String bankName);

	public abstract void removeSession(String sessionId);

	public abstract ISession createSession(String sessionId);

	/**
	 * setValue takes a session id, but getValue and deleteValue take only a key, so by their
	 * signatures reads and deletes are not scoped to a session.
	 */
	public abstract void setValue(String key, Object value, String sessionId);

	public abstract Object getValue(String key);

	public abstract void init(Map<String, IBank> banks);

	public abstract void end();

	public abstract Map<String, ISession> getSessions();

	public void deleteValue(String key);
}
