/*
 * Holds a transaction number as one read-write string.
 */
package com.landero.banking.mobile.interfaces;

public interface ITransactionBase {
	public String getNumber();

	public void setNumber(String transactionBase_number);

}
