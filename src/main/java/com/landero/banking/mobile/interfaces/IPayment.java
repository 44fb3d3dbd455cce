/*
 * Defines the common payment order that internal transfers and UPN payments extend. It covers
 * source and destination accounts with currencies, amount and provision, dates, purpose, note,
 * status, ids, security token ids and standing-order data. Several values have both a typed setter
 * and a String setter, and also formatted String getters, so implementations convert between text
 * and numbers. validatePayment returns a boolean check over the whole order.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;
import java.util.List;

public interface IPayment extends IBaseObject {

	public String getFd1();

	public void setFd1(String fd1);

	public String getFd2();

	public void setFd2(String fd2);

	public String getFd3();

	public void setFd3(String fd3);

	/**
	 * The list holds security token id strings. addSecurityTokens takes a single id, while
	 * setSecurityTokens takes a whole list.
	 */
	public List<String> getSecurityTokenIds();

	public void setSecurityTokens(List<String> stringList);

	public void addSecurityTokens(String securityTokenId);

	public String getPaymentIdTimestamp();

	public void setPaymentIdTimestamp(String paymentTimestamp);

	public String getPaymentId();

	public void setPaymentId(String paymentId);

	public String getPaymentStatus();

	public void setPaymentStatus(String paymentStatus);

	public String getSourceAccount();

	public void setSourceAccount(String sourceAccount);

	public double getAmount();

	/**
	 * The amount can be set from a double or from text, and read back as a double or in either of
	 * two String forms. Provision follows the same pattern further down.
	 */
	public void setAmount(double amount);

	public void setAmount(String amount);

	public String getAmountAsString();

	public String getAmountAsBankString();

	public String getSourceCurrency();

	public void setSourceCurrency(String sourceCurrency);

	public String getDestAccount();

	public void setDestAccount(String destAccount);

	public String getDestCurrency();

	public void setDestCurrency(String destCurrency);

	public void setNote(String note);

	public String getNote();

	/**
	 * The date, the valutation date and the prevalutation confirmation each accept a String or a
	 * typed value, but their getters return only the typed value. String input is therefore
	 * converted by the implementation.
	 */
	public void setDate(String paymentDate);

	public void setDate(Date paymentDate);

	public Date getDate();

	public void setPurpose(String paymentPurpose);

	public String getPurpose();

	public void setPaymentTitle(String paymentTitle);

	public String getPaymentTitle();

	/**
	 * Validity is reported as a boolean, and no checked exception is declared, so callers act on
	 * the returned flag.
	 */
	public boolean validatePayment();

	public String getFdId();

	public void setFdId(String fdId);

	public void setProvision(String provision);

	public void setProvision(double provision);

	public double getProvision();

	public String getProvisionAsString();

	public String getProvisionAsBankString();

	public void setAutomaticPaymentId(String automaticPaymentId);

	public String getAutomaticPaymentId();

	/**
	 * The automatic payment type is an Integer wrapper, so null is a possible value, unlike the
	 * primitive amount.
	 */
	public void setAutomaticPaymentType(Integer automaticPaymentType);

	public Integer getAutomaticPaymentType();

	/**
	 * Valutation date of the payment
	 */
	public void setValutationDate(String valutationDate);

	public void setValutationDate(Date valutationDate);

	public Date getValutationDate();

	/**
	 * Confirm pre-valutation for this payment order
	 */
	public void setConfirmPrevalutation(String confirmPrevalutation);

	public void setConfirmPrevalutation(boolean confirm);

	public boolean getConfirmPrevalutation();

	public void setCardReferenceAccount(String cardReferenceAccount);

	public String getCardReferenceAccount();
}
