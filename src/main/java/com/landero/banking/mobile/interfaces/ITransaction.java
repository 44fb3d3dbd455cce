/*
 * Describes an account transaction: a posting date and a second dateExp date, debit and credit
 * amounts, a balance, currency and purpose, a storno flag and a single amount. It is Comparable,
 * so lists of transactions can be sorted with Collections.sort.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

public interface ITransaction extends Comparable<ITransaction> {
	public Date getDateExp();

	public void setDateExp(String dateExp);

	public void setDateExp(Date transaction_dateExp);

	public Date getDate();

	/**
	 * Debit, credit and balance can each be set from a double or a String but are read back only
	 * as double, so String input is parsed by the implementation.
	 */
	public double getDebitAmount();

	public void setDebitAmount(String transaction_debitAmount);

	public void setDebitAmount(double transaction_debitAmount);

	public double getCreditAmount();

	public void setCreditAmount(String transaction_creditAmount);

	public void setCreditAmount(double transaction_creditAmount);

	public double getBalance();

	public void setBalance(String transaction_currentBalance);

	public void setBalance(double transaction_currentBalance);

	public String getCurrency();

	public void setCurrency(String transaction_currency);

	public String getPurpose();

	public void setPurpose(String transaction_purpose);

	public abstract boolean isStorno();

	/**
	 * The single amount has no setter in this contract, so it is read-only through this interface.
	 */
	public double getAmount();

	public void setDate(Date transaction_date);

	/**
	 * A boolean test that sits beside getDateExp and reports on the dateExp value.
	 */
	public boolean hasDateExp();
}
