/*
 * Extends ITransaction with card data: payment flag, currency, origin amounts and currency, date,
 * card id, and used and free amounts. Most fields take either typed values or text. clone returns
 * ICardTransaction.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Interface that describes Transaction data.
 */
public interface ICardTransaction extends ITransaction {

    boolean getIsPayed();

    String getCurrency();

    /**
     * The origin amount has only a getter; origin debit and credit amounts are set separately and
     * have their own getters below, so how getOriginAmount combines them is left to the
     * implementation.
     */
    double getOriginAmount();

    String getOriginCurrency();

    Date getDate();

    String getCardId();

    double getUsedAmount();

    double getFreeAmount();

    void setIsPayed(boolean isPayed);

    void setIsPayed(String isPayed);

    void setCurrency(String currency);

    void setOriginDebitAmount(double originDebitAmount);

    void setOriginDebitAmount(String originDebitAmount);

    void setOriginCreditAmount(double originCreditAmount);

    void setOriginCreditAmount(String originCreditAmount);

    void setOriginCurrency(String originCurrency);


    void setDate(String date);

    void setDate(Date date);

    void setCardId(String cardId);

    void setUsedAmount(double usedAmount);

    void setUsedAmount(String usedAmount);

    void setFreeAmount(double freeAmount);

    void setFreeAmount(String freeAmount);

    ICardTransaction clone();

    double getOriginDebitAmount();

    double getOriginCreditAmount();
}
