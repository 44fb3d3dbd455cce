/*
 * Extends IUser with the user's id at the bank and the accounts and cards held there, each with a
 * getter and a setter.
 */
package com.landero.banking.mobile.interfaces;

import java.util.List;

/**
 * Basic interface class representing user
 */
public interface IBankUser extends IUser {

    String getUserBankId();

    List<ICard> getCards();

    void setBankUserId(String userBankId);

    void setCards(List<ICard> cards);

    List<IAccount> getAccounts();

    void setAccounts(List<IAccount> accounts);
}
