/*
 * Extends IAccount with deposit terms: interest amount and rate, deposit amount, other balance,
 * start and end dates, close id, contract object id and a prolongation flag.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Interface for the Deposit account.
 */
public interface IDepositAccount extends IAccount {

    double getInterestAmount();
    double getInterestRate();
    double getDepositAmount();
    double getOtherBalance();
    Date getStartDate();
    Date getEndDate();
    String getAccountCloseId();
    String getContractObjectID();
    /**
     * Prolongation is a boxed Boolean, so it can be null as well as true or false.
     */
    Boolean getDepositProlongation();

    /**
     * Amounts and the rate accept a double or text; dates and ids take only their own types.
     */
    void setInterestAmount(double interestAmount);
    void setInterestAmount(String interestAmount);
    void setInterestRate(double interestRate);
    void setInterestRate(String interestRate);
    void setDepositAmount(double depositAmount);
    void setDepositAmount(String depositAmount);
    void setOtherBalance(double otherBalance);
    void setOtherBalance(String otherBalance);
    void setStartDate(Date startDate);
    void setEndDate(Date endDate);
    void setAccountCloseId(String accountCloseId);
    void setContractObjectID(String contractObjectID);
    void setDepositProlongation(Boolean depositProlongation);
}
