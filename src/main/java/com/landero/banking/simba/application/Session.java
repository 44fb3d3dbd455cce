/*
 * Holds one bank's login state: a key-value store, the session credentials, the bank user and an
 * active flag. SessionManager creates one per bank name and calls end when that session is
 * replaced or removed.
 */
package com.landero.banking.simba.application;

import com.landero.banking.mobile.interfaces.IBankUser;
import com.landero.banking.mobile.interfaces.ISession;
import com.landero.banking.mobile.interfaces.ISessionCredentials;

import java.util.HashMap;
import java.util.Map;

public class Session implements ISession {
    private Map<String, Object> mSessionStorage;
    private ISessionCredentials mSessionCredentials;
    private boolean isActive = false;
    private IBankUser mBankUser;

    public Session() {
        mSessionStorage = new HashMap<String, Object>();
    }

    @Override
    public Object getValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        if (mSessionStorage.containsKey(key)) {
            return mSessionStorage.get(key);
        }

        return null;
    }

    @Override
    public void setValue(String key, Object value) {
        if (mSessionStorage.containsKey(key)) {
            mSessionStorage.remove(key);
        }
        mSessionStorage.put(key, value);
    }

    @Override
    public void setBankUser(IBankUser bankUser) {
        mBankUser = bankUser;
    }

    @Override
    public IBankUser getBankUser() {
        return mBankUser;
    }

    @Override
    public void setSessionCredentials(ISessionCredentials sessionCredentials) {
        mSessionCredentials = sessionCredentials;
    }

    @Override
    public ISessionCredentials getSessionCredentials() {
        return mSessionCredentials;
    }

    @Override
    public boolean isSessionActive() {
        return isActive;
    }

    @Override
    public void setSessionActive(boolean sessionActive) {
        this.isActive = sessionActive;
    }

    /**
     * Does nothing, so a session is usable as soon as it is constructed.
     */
    @Override
    public void start() {

    }

    @Override
    public void end() {
        // Clears credentials and storage and marks the session inactive, but leaves the bank user
        // set.
        this.mSessionCredentials = null;
        this.isActive = false;
        mSessionStorage.clear();
        // After this, getValue and setValue throw NullPointerException, so an ended session must
        // not be reused.
        mSessionStorage = null;
    }
}
