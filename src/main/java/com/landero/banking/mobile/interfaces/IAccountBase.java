/*
 * Holds the identity fields shared by accounts: number, id, type, default format and an ownership
 * flag, each readable and most writable.
 */
package com.landero.banking.mobile.interfaces;

/**
 * Interface for the basic account data.
 */
public interface IAccountBase {

    String getNumber();

    String getAccountId();
    
    boolean IsOwn();

    void setNumber(String number);

    void setAccountId(String accountId);

    String getDefaultFormat();

    void setDefaultFormat(String format);

    void setType(String type);

    String getType();
}
