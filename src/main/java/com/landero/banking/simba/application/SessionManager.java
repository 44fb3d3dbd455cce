/*
 * Process-wide registry of sessions keyed by bank name, plus a key-value store kept in memory and
 * shared across all sessions. createSession ends and replaces any session already held under that
 * name, and removeSession ends the session and drops it. ApplicationSettings reads the shared
 * store under the key "Certificate" as its fallback source for the current certificate.
 */
package com.landero.banking.simba.application;

import com.landero.banking.mobile.interfaces.IBank;
import com.landero.banking.mobile.interfaces.ISession;
import com.landero.banking.mobile.interfaces.ISessionManager;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class SessionManager implements ISessionManager {

    private Map<String, Object> mSessionManagerStorage;
    private Map<String, ISession> mSessions;
    
    public SessionManager() {
    		mSessionManagerStorage = new HashMap<String, Object>();
    		mSessions = new HashMap<String, ISession>();
    }

    @Override
    public void init(Map<String, IBank> banks) {
    }


    @Override
    public ISession getSessionByBankName(String bankName) {
        return mSessions.get(bankName);
    }


    @Override
    public ISession getSessionByBankId (String bankId) {
        // Reads the same map as getSessionByBankName, so the id must equal the name passed to
        // createSession.
        return mSessions.get(bankId);
    }


    @Override
    public ISession createSession(String nameBank) {
        // Ending the old session first clears its storage and credentials, so any code still
        // holding it sees an inactive, ended session.
        if (this.mSessions.containsKey(nameBank)) {
            this.mSessions.get(nameBank).end();
            this.mSessions.remove(nameBank);
        }

        ISession session = new Session();
        this.mSessions.put(nameBank, session);

        return session;
    }

    @Override
    public void removeSession(String nameBank) {
        if (this.mSessions.containsKey(nameBank)) {
            this.mSessions.get(nameBank).end();
            this.mSessions.remove(nameBank);
        }
    }

    @Override
    public ISession getSession(String nameBank) {
        return this.mSessions.containsKey(nameBank) ? this.mSessions.get(nameBank) : null;
    }

    @Override
    public Map<String, ISession> getSessions() {
        // Returns the internal map itself, so a caller's changes alter the registry.
        return this.mSessions;
    }

    @Override
    public void end() {
        if (this.mSessions != null) {
            // Drops sessions without calling end on them, unlike removeSession, so their storage
            // and credentials stay as they were.
            this.mSessions.clear();
        }
        this.mSessionManagerStorage.clear();
    }


    @Override
    public Object getValue(String key) {
        if (mSessionManagerStorage.containsKey(key)) {
            return mSessionManagerStorage.get(key);
        }

        return null;
    }


    /**
     * Values are kept in memory only, unlike ApplicationSettings, which writes to storage; a
     * repeated key replaces the old value.
     */
    @Override
    public void setValue(String key, Object value, String type) {
        if (mSessionManagerStorage.containsKey(key)) {
            mSessionManagerStorage.remove(key);
        }
        mSessionManagerStorage.put(key, value);
    }


	@Override
	public void deleteValue(String key) {
		if (mSessionManagerStorage.containsKey(key)) {
			mSessionManagerStorage.remove(key);
		}
	}
}
