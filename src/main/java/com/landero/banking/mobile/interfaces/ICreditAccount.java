/*
 * Extends IAccount with loan terms: total amount, interest rate type and rates, period and
 * remaining period with units, start and contract expiration dates, annuity amount and credit
 * type. Most numbers can be written as values or as text and are read back typed.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Interface for the Credit account.
 */
public interface ICreditAccount extends IAccount {

    double getTotalAmount();

    String getInterestRateType();

    /**
     * Interest rates come back as boxed Double, so a rate can be null, unlike the primitive double
     * amounts.
     */
    Double getInterestRate();

    /**
     * Euribor and joint rates have only String setters, so they are always written as text.
     */
    Double getEuriborInterestRate();

    Double getJointInterestRate();

    /**
     * A period is a double plus an int unit code and a text label for the plural unit; the
     * remaining period follows the same pattern.
     */
    double getPeriod();

    int getPeriodUnit();

    String getPeriodUnitPluralized();

    /**
     * Start and contract expiration dates can only be set as Date values.
     */
    Date getStartDate();

    Date getContractExpirationDate();

    double getRemainingPeriod();

    int getRemainingPeriodUnit();

    String getRemainingPeriodUnitPluralized();

    double getAnnuityAmount();

    String getCreditType();

    void setInterestRateType(String interestRateType);

    void setInterestRate(Double interestRate);

    void setInterestRate(String interestRate);

    void setEuriborInterestRate(String euriborInterestRate);

    void setJointInterestRate(String jointInterestRate);

    void setPeriod(double period);

    void setPeriod(String period);

    void setPeriodUnit(int periodUnit);

    void setPeriodUnit(String periodUnit);

    void setPeriodUnitPluralized(String periodUnitPluralized);

    void setStartDate(Date startDate);

    void setContractExpirationDate(Date contractExpirationDate);

    void setRemainingPeriod(double remainingPeriod);

    void setRemainingPeriod(String remainingPeriod);

    void setRemainingPeriodUnit(int remainingPeriodUnit);

    void setRemainingPeriodUnit(String remainingPeriodUnit);

    void setRemainingPeriodUnitPluralized(String remainingPeriodUnitPluralized);

    void setAnnuityAmount(double annuityAmount);

    void setAnnuityAmount(String annuityAmount);

    void setCreditType(String creditType);

    void setTotalAmount(double totalAmount);

    void setTotalAmount(String totalAmount);
}
