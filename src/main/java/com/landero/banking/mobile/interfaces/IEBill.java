/*
 * Declares the read/write contract for an electronic bill: its parties (owner, orderer, issuer,
 * beneficiary), identifiers, status strings, posting and due dates, amount with currency, accounts
 * and paid state. The bill's payment is attached as either an internal transfer or a UPN payment,
 * and is read back through the common IPayment type.
 */
package com.landero.banking.mobile.interfaces;

import java.util.Date;

public interface IEBill {
	public String getOwnerName();

	public void setOwnerName(String ebill_ownerName);

	public String getOwner();

	public void setOwner(String ebill_owner);

	public String getOrdererName();

	public void setOrdererName(String ebill_ordererName);

	public String getOrdererAddress();

	public void setOrdererAddress(String ebill_ordererAddress);

	public String getOrdererCity();

	public void setOrdererCity(String ebill_ordererCity);

	public String getIssuerName();

	public void setIssuerName(String ebill_issuerName);

	public String getBeneficiaryName();

	public void setBeneficiaryName(String ebill_beneficiaryName);

	public String getBeneficiaryAddress();

	public void setBeneficiaryAddress(String ebill_beneficiaryAddress);

	public String getBeneficiaryCity();

	public void setBeneficiaryCity(String ebill_beneficiaryCity);

	public String getEBillId();

	public void setEBillId(String ebill_EBillId);

	public String getStatus();

	public void setStatus(String ebill_Status);

	public String getPurpose();

	public void setPurpose(String ebill_Purpose);

	public Date getDatePosted();

	public void setDatePosted(Date ebill_DatePosted);

	public Date getDateDue();

	public void setDateDue(Date ebill_DateDue);

	/**
	 * The amount is a primitive double, so it can never be null, and it carries no currency of its
	 * own; the currency is held separately by getCurrency.
	 */
	public double getAmount();

	public void setAmount(double ebill_Amount);

	public String getCurrency();

	public void setCurrency(String ebill_Currency);

	public String getBeneficiaryAccount();

	public void setBeneficiaryAccount(String ebill_BeneficiaryAccount);

	public String getSourceAccountId();

	public void setSourceAccountId(String ebill_SourceAccountId);

	public String getSourceAccount();

	public void setSourceAccount(String ebill_SourceAccount);

	public String getOwnerIBAN();

	public void setOwnerIBAN(String ebill_OwnerIBAN);

	/**
	 * The paid flag is a boolean kept beside the string view and payment statuses, and nothing in
	 * this contract links these values to one another.
	 */
	public boolean isPaid();

	public void setPaid(boolean ebill_isPaid);

	public String getViewStatus();

	public void setViewStatus(String ebill_ViewStatus);

	public String getPaymentStatus();

	public void setPaymentStatus(String ebill_PaymentStatus);

	public String getPaymentType();

	public void setPaymentType(String ebill_PaymentType);

	/**
	 * The payment comes back as the IPayment supertype, and there is no setter of that type. A
	 * caller that needs fields specific to UPN payments has to check the runtime type and cast.
	 */
	public IPayment getPayment();

	/**
	 * Both IPaymentInternalTransfer and IPaymentUPN extend IPayment, so either of these two
	 * setters supplies the object that getPayment returns.
	 */
	public void setPaymentInternalTransfer(IPaymentInternalTransfer internalTransfer);

	public void setPaymentUpn(IPaymentUPN paymentUpn);

	public String getReferenceToModel();

	public void setReferenceToModel(String referenceToModel);

}
