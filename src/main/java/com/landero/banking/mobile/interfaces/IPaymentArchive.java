/*
 * Describes one entry in the archive of past payments. It holds source and target parties and
 * accounts, ids, payment type with its code, purpose, amount and currency, status id, code and
 * description, key dates, notes and an e-bill id. The detailed order is attached as either an
 * internal transfer or a UPN payment, each with its own getter and setter. By contrast, IEBill
 * reads its payment back through the common IPayment type.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

public interface IPaymentArchive {
	public String getSourceAccountOwner();

	public void setSourceAccountOwner(String paymentsArchive_fromOwner);

	public String getSourceAccountNumber();

	public void setSourceAccountNumber(String paymentsArchive_fromAccount);

	public String getTargetName();

	public void setTargetName(String paymentsArchive_toOwner);

	public String getTargetAccountNumber();

	public void setTargetAccountNumber(String paymentsArchive_toAccount);

	public String getPaymentId();

	public void setPaymentId(String paymentsArchive_PaymentId);

	public String getPaymentType();

	public void setPaymentType(String paymentsArchive_PaymentType);

	public String getPurpose();

	public void setPurpose(String paymentsArchive_Purpose);

	/**
	 * The amount is a primitive double, so it is never null; its currency is held separately.
	 */
	public double getAmount();

	public void setAmount(double paymentsArchive_Amount);

	public String getCurrency();

	public void setCurrency(String paymentsArchive_Currency);

	/**
	 * Status is split into three independent strings (id, description and code), and this contract
	 * does not tie them to one another.
	 */
	public String getStatusID();

	public void setStatusID(String paymentsArchive_StatusID);

	public String getStatusDescription();

	public void setStatusDescription(String paymentsArchive_StatusDescription);

	public String getStatusCode();

	public void setStatusCode(String paymentsArchive_StatusCode);

	public String getPaymentTypeCode();

	public void setPaymentTypeCode(String paymentsArchive_PaymentTypeCode);

	public Date getDatePosted();

	public void setDatePosted(Date paymentsArchive_DatePosted);

	public Date getDateStatusChanged();

	public void setDateStatusChanged(Date paymentsArchive_DateStatusChanged);

	public String getUserNote();

	public void setUserNote(String paymentsArchive_userNote);

	public String getCancelNote();

	public void setCancelNote(String paymentsArchive_cancelNote);

	public Date getDateDue();

	public void setDateDue(Date paymentsArchive_DateDue);

	public boolean isDisabledAccount();

	public void setDisabledAccount(boolean paymentsArchive_disabledAccount);

	/**
	 * This string id can be compared with IEBill.getEBillId to connect an archive entry with its
	 * bill.
	 */
	public String getEBillId();

	public void setEBillId(String paymentsArchive_eBillId);

	/**
	 * The internal transfer and the UPN payment are separate properties, and this contract does
	 * not say which of them is filled for a given entry.
	 */
	public IPaymentInternalTransfer getInternalTransfer();

	public void setInternalTransfer(IPaymentInternalTransfer internalTransfer);

	public IPaymentUPN getUpnPayment();

	public void setUpnPayment(IPaymentUPN upnpayment);

	public String getReference();

	public void setReference(String reference);

	/**
	 * Matches IPayment.getPaymentIdTimestamp, so an archive entry can carry the same timestamp as
	 * the order it records.
	 */
	public String getPaymentIdTimestamp();

	public void setPaymentIdTimestamp(String paymentIdTimestamp);
}
