/*
 * Extends IAccount with the terms of a savings contract: contract object id, start and end dates,
 * minimum saving period, rates, deposit and interest amounts, withdrawal dates, notice time,
 * reference interest data and a closing id.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

public interface IOtherSavingsAccount extends IAccount {

	public String getContractObjectId();

	public void setContractObjectId(String contractObjectId);

	public Date getStartDate();

	public void setStartDate(Date startDate);

	public Date getEndDate();

	public void setEndDate(Date endDate);

	/**
	 * These numeric terms use the wrapper types Integer and Double rather than primitives. Each
	 * can therefore be null, which lets a missing value be told apart from zero.
	 */
	public Integer getMinSavingPeriod();

	public void setMinSavingPeriod(Integer minSavingPeriod);

	public Double getInterestRate();

	public void setInterestRate(Double interestRate);

	public Double getInterestAmount();

	public void setInterestAmount(Double interestAmount);

	public Double getDepositAmount();

	public void setDepositAmount(Double depositAmount);

	public Double getOtherBalance();

	public void setOtherBalance(Double otherBalance);

	public Date getLastWithdrawalDate();

	public void setLastWithdrawalDate(Date lastWithdrawalDate);

	public Date getNextWithdrawalDate();

	public void setNextWithdrawalDate(Date nextWithdrawalDate);

	/**
	 * The notice time is an Integer whose type carries no unit, and nothing here states one.
	 */
	public Integer getTimeToGiveNotice();

	public void setTimeToGiveNotice(Integer timeToGiveNotice);

	public String getReferenceInterestType();

	public void setReferenceInterestType(String referenceInterestType);

	public Double getJointInterestRate();

	public void setJointInterestRate(Double jointInterestRate);

	public Double getRefInterestRate();

	public void setRefInterestRate(Double refInterestRate);

	public String getAccountCloseId();

	public void setAccountCloseId(String accountCloseId);
}
