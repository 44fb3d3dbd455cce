/*
 * Extends IAccount with card data: index, type and full type, limit, consumed and available
 * amounts, status, reference number and account, pay date and owner. Amounts and the pay date can
 * be set as typed values or as text. clone returns ICard.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Interface for the basic card data.
 */
public interface ICard extends IAccount {

    String getIndex();

    String getCardType();

    /**
     * Card amounts are floats, whereas IAccountDetails and IAccountSubAccount amounts are doubles.
     */
    float getLimit();

    float getConsumptedAmount();

    float getAvailableAmount();

    String getStatus();

    String getCardReferenceNumber();

    String getCardReferenceAccount();

    void setIndex(String index);

    void setCardType(String cardType);

    void setLimit(float limit);

    void setLimit(String limit);

    void setConsumptedAmount(float consumptedAmount);

    void setConsumptedAmount(String consumptedAmount);

    void setAvailableAmount(float availableAmount);

    void setAvailableAmount(String availableAmount);

    void setStatus(String status);

    void setCardReferenceNumber(String cardReferenceNumber);

    void setCardReferenceAccount(String cardReferenceAccount);

    ICard clone();

    Date getPayDate();

    void setPayDate(String payDate);

    void setPayDate(Date payDate);

    /**
     * getCurrency, setCurrency and both setIsOwn overloads repeat IAccount's signatures, so one
     * implementation satisfies both.
     */
    String getCurrency();

    void setCurrency(String currency);

    /**
     * getIsOwn is a separate method from the inherited IsOwn; the interface does not tie their
     * results together.
     */
    boolean getIsOwn();

    void setIsOwn(String isOwn);

    void setIsOwn(boolean isOwn);

    String getOwner();

    void setOwner(String owner);

    String getFullCardType();

    void setFullCardType(String fullCardType);
}
