package com.landero.banking.mobile.interfaces;

import java.util.Date;

/**
 * Gathers criteria for searching transactions: source and destination accounts, purpose text, a
 * date range and an amount range.
 */
public interface ITransactionFilter {
	public String getSourceAccount();

	public void setSourceAccount(String transactionFilter_sourceAccount);

	public String getDestAccount();

	public void setDestAccount(String transactionFilter_destAccount);

	public String getPurpose();

	public void setPurpose(String transactionFilter_purpose);

	public Date getDateFrom();

	public void setDateFrom(Date transactionFilter_dateFrom);

	public Date getDateTo();

	public void setDateTo(Date transactionFilter_dateTo);

	/**
	 * The amount bounds are primitive doubles and cannot be null, so an open bound has to be shown
	 * by some chosen value, which this interface does not define.
	 */
	public double getMinAmount();

	public void setMinAmount(double transactionFilter_minAmount);

	public double getMaxAmount();

	public void setMaxAmount(double transactionFilter_maxAmount);
}
