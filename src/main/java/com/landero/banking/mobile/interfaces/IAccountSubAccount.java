/*
 * Describes one sub account of an IAccount: balance, available balance, booking balance, reserved
 * and temporarily reserved amounts, balance minus temporary reservations, limit, currency,
 * visibility, date limit and last change. Most numeric and flag fields pair a typed setter with a
 * String setter, while getters return typed values. clone returns an IAccountSubAccount, so copies
 * need no cast.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Interface for the sub account.
 */
public interface IAccountSubAccount {

    double getBalance();

    double getBalanceAvail();

    String getCurrency();

    String getSubBancsNumber();

    double getTemporaryReservedAmount();

    double getReservedAmount();

    void setSubBancsNumber(String subBancsNumber);

    void setBalance(double balance);

    void setBalance(String balance);

    void setCurrency(String currency);

    void setBalanceAvail(double balanceAvail);

    /**
     * This value has setters of its own, so callers supply it directly rather than the interface
     * deriving it from the other balances.
     */
    void setBalanceMinusTemporaryReservedAmount(String temporaryReservedAmount);

    void setTemporaryReservedAmount(double temporaryReservedAmount);

    void setTemporaryReservedAmount(String temporaryReservedAmount);

    void setReservedAmount(double reservedAmount);

    void setReservedAmount(String reservedAmount);

    void setBalanceAvail(String balanceAvail);

    void setBalanceMinusTemporaryReservedAmount(double temporaryReservedAmount);

    double getBalanceMinusTemporaryReservedAmount();

    /**
     * Visibility can be set from a boolean or from text and is always read back as a boolean.
     */
    boolean getVisible();

    void setVisible(boolean visible);

    void setVisible(String visible);

    double getLimit();

    void setLimit(double limit);

    void setLimit(String limit);

    double getBookingBalance();

    void setBookingBalance(double bookingBalance);

    void setBookingBalance(String bookingBalance);

    IAccountSubAccount clone();

    String getLastChange();

    void setLastChange(String lastChange);

    /**
     * The date limit can be set as a Date or as text, and also has a separate String getter and
     * setter; last change likewise has a plain String form and a second String form.
     */
    Date getDateLimit();

    void setDateLimit(Date dateLimit);

    void setDateLimit(String dateLimit);

    String getDateLimitString();

    void setDateLimitString(String dateLimit);

    String getLastChangeString();

    void setLastChangeString(String lastChange);
}
