package com.landero.banking.mobile.interfaces;

/**
 * Interface for the personal account.
 */
public interface IAccountPersonal extends IAccount {
    
}
