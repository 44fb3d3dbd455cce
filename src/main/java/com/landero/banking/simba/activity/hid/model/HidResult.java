/*
 * A mutable holder, with one getter and one setter per field, for what a callback reports to a
 * CallbackListener. The listeners in this document switch on the state string, for example
 * "started", "inprogress", "finished", "error", "signed" or "ok", and read other fields according
 * to it; an "inprogress" result supplies its transaction ID and TransactionInfo. Fields left unset
 * keep their defaults: null for objects, 0 for the action and false for the Boolean flags. Getters
 * return the stored references, so callers share the arrays, list and char[] with this object.
 */
package com.landero.banking.simba.activity.hid.model;

import com.fennevio.ia.service.transaction.Key;
import com.fennevio.ia.service.transaction.TransactionInfo;

import java.util.ArrayList;

/**
 * HID: Class for data returned through CallbackListener.
 * <p>
 * For UI purposes it keeps value of various EventListener events.
 */
public class HidResult {

    private int transactionAction = 0;
    /**
     * Listeners here switch on this value directly, so a null state makes
     * RetrieveTransactionListListener throw NullPointerException.
     */
    private String state;
    private String[] transactionAllowedStatuses;
    private String transactionStatus;
    /**
     * These Boolean wrappers start at false, so unboxing a flag that was never set does not fail.
     * Their setters accept null, however, and unboxing a null flag throws NullPointerException.
     */
    private Boolean changePassword = false;
    private String result;
    /**
     * RetrieveTransactionListListener records a pending entry only when this is non-null, and it
     * takes the entry's txid from this object's unique identifier.
     */
    private TransactionInfo transactionInfo;
    private KeyInfo keyInfo;
    private String encoded;
    /**
     * Held by reference, so changes made through the list passed to setKeys show up in getKeys.
     */
    private ArrayList<Key> keys;
    /**
     * Only the ID below is kept in the pending list; the UID is only logged there.
     */
    private String transactionUID;
    private String transactionID;
    private String deviceVersion;
    private String serverUrl;
    private String syncMessage;
    private String deviceId;
    private String deviceSN;
    private Throwable error;
    private Boolean containerExists = false;
    private Boolean bioPolicy = false;
    private Boolean fingerprintCapable = false;
    private Boolean fingerprintEnabled = false;
    private AppFingerprintResponse appFingerprintResponse;
    /**
     * The array is stored and returned by reference, so the setter's caller and every getter
     * caller see the same characters, and overwriting them on one side changes them for all.
     */
    private char[] initialPwd;

    public HidResult() {
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public String getSyncMessage() {
        return syncMessage;
    }

    public void setSyncMessage(String syncMessage) {
        this.syncMessage = syncMessage;
    }

    public char[] getInitialPwd() {
        return initialPwd;
    }

    public void setInitialPwd(char[] initialPwd) {
        this.initialPwd = initialPwd;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String[] getTransactionAllowedStatuses() {
        return transactionAllowedStatuses;
    }

    public void setTransactionAllowedStatuses(String[] transactionAllowedStatuses) {
        this.transactionAllowedStatuses = transactionAllowedStatuses;
    }

    public int getTransactionAction() {
        return transactionAction;
    }

    public void setTransactionAction(int transactionAction) {
        this.transactionAction = transactionAction;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTransactionUID() {
        return transactionUID;
    }

    public void setTransactionUID(String transactionUID) {
        this.transactionUID = transactionUID;
    }

    public Boolean getChangePassword() {
        return changePassword;
    }

    public void setChangePassword(Boolean changePassword) {
        this.changePassword = changePassword;
    }

    public ArrayList<Key> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<Key> keys) {
        this.keys = keys;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getEncoded() {
        return encoded;
    }

    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public Boolean isContainerExists() {
        return containerExists;
    }

    public void setContainerExists(Boolean containerExists) {
        this.containerExists = containerExists;
    }

    public Boolean isBioPolicy() {
        return bioPolicy;
    }

    public void setBioPolicy(Boolean bioPolicy) {
        this.bioPolicy = bioPolicy;
    }

    public Boolean isFingerprintCapable() {
        return fingerprintCapable;
    }

    public void setFingerprintCapable(Boolean fingerprintCapable) {
        this.fingerprintCapable = fingerprintCapable;
    }

    public Boolean isFingerprintEnabled() {
        return fingerprintEnabled;
    }

    public void setFingerprintEnabled(Boolean fingerprintEnabled) {
        this.fingerprintEnabled = fingerprintEnabled;
    }

    public AppFingerprintResponse getAppFingerprintResponse() {
        return appFingerprintResponse;
    }

    public void setAppFingerprintResponse(AppFingerprintResponse appFingerprintResponse) {
        this.appFingerprintResponse = appFingerprintResponse;
    }
}
