/*
 * Describes a bank account as shown to the user: name, type and its descriptions, currency, owner,
 * total balance and its sub accounts, on top of the identity fields of IAccountBase. ICard,
 * ICreditAccount and IDepositAccount all build on it.
 */
package com.landero.banking.mobile.interfaces;

import java.util.List;

/**
 * Interface for the basic account data.
 */
public interface IAccount extends IAccountBase {

    boolean getIsMyAccount();

    String getName();

    String getAccountType();

    String getCurrency();

    /**
     * Total balance is kept as a String, unlike the double balances of IAccountDetails and
     * IAccountSubAccount.
     */
    String getTotalBalance();

    String getOwnerName();

    /**
     * Same signature as IAccountBase.IsOwn, so one implementation serves both interfaces.
     */
    boolean IsOwn();

    List<IAccountSubAccount> getSubAccounts();

    void setName(String name);

    void setAccountId(String accountId);

    String getAccountId();

    void setAccountType(String accountType);

    void setCurrency(String currency);

    /**
     * The flag can be written as text or as a boolean; turning text into a flag is up to the
     * implementation.
     */
    void setIsOwn(String isOwn);

    void setIsOwn(boolean isOwn);

    void setOwnerName(String ownerName);

    void setSubAccounts(List<IAccountSubAccount> subAccounts);

    void setTotalBalance(String totalBalance);

    void setIsMyAccount(boolean isMyAccount);

    String getTypeDescription();

    String getTypeDescriptionShort();

    void setTypeDescription(String type);

    void setTypeDescriptionShort(String type);
}
