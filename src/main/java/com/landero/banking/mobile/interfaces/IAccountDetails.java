/*
 * Carries one detailed balance record of an account: currency, booking balance, balance, limit,
 * evident, reserved and accessible amounts, and an expiry date. IBankIntegration.getAccountDetails
 * returns a list of these per account.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

public interface IAccountDetails {

    public String getAccountId();

    public void setAccountId(String accountId);

    public String getCurrency();

    public void setCurrency(String currency);

    public double getBookingBalance();

    public void setBookingBalance(double bookingBalance);

    /**
     * Every amount is read back as a double but can be written as a double or as text; converting
     * the text is left to the implementation.
     */
    public void setBookingBalance(String bookingBalance);

    public double getBalance();

    public void setBalance(double balance);

    public void setBalance(String balanceAvail);

    public double getLimit();

    public void setLimit(double limit);

    public void setLimit(String limit);

    /**
     * The expiry date, unlike the amounts, has only a Date setter, so text must be converted by
     * the caller.
     */
    public Date getExpiryDate();

    public void setExpiryDate(Date expiryDate);

    public double getEvidentAmount();

    public void setEvidentAmount(double evidentAmount);

    public void setEvidentAmount(String evidentAmount);

    public double getReservedAmount();

    public void setReservedAmount(double reservedAmount);

    public void setReservedAmount(String reservedAmount);

    public double getAccessibleAmount();

    public void setAccessibleAmount(double accessibleAmount);

    public void setAccessibleAmount(String actualBalance);
}
