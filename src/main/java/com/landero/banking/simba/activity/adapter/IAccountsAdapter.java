package com.landero.banking.simba.activity.adapter;

import com.landero.banking.mobile.interfaces.IAccountBase;

import java.util.List;

/**
 * Lets callers hand a new account list to an adapter.
 */
public interface IAccountsAdapter {
    /**
     * Set accounts for adapter
     * @param accounts List with accounts
     */
    public void setAccounts(List<IAccountBase> accounts);
}
