/*
 * Extends ITransaction with account data: transaction type, account number, booking and value
 * dates, and whether SEPA details exist along with their id. Dates and the SEPA flag can be set as
 * typed values or as text. clone returns IAccountTransaction, so copies need no cast.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Interface that describes Transaction data.
 */
public interface IAccountTransaction extends ITransaction {

    boolean isSepaDetails();

    String getTransactionType();

    String getAccount();

    Date getDateBooking();

    Date getDateVal();

    void setIsSepaDetails(boolean isSepaDetails);

    void setIsSepaDetails(String isSepaDetails);

    String getSepaDetailsId();

    void setSepaDetailsId(String sepaDetailsId);

    void setTransactionType(String isCardTransaction);

    void setAccount(String accountNumber);

    void setDateBooking(Date dateBooking);

    void setDateBooking(String dateBooking);

    void setDateVal(Date dateVal);

    void setDateVal(String dateVal);

    IAccountTransaction clone();
}
