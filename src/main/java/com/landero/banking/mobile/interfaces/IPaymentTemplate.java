/*
 * Describes a saved payment template: id and name, sender and receiver, accounts, payment type
 * with its description and code, and the stored IPayment holding the order's details.
 */
package com.landero.banking.mobile.interfaces;

public interface IPaymentTemplate {

	public String getTemplateId();

	public void setTemplateId(String paymentTemplate_templateId);

	public String getTemplateName();

	public void setTemplateName(String paymentTemplate_templateName);

	public String getSender();

	public void setSender(String paymentTemplate_sender);

	public String getReceiver();

	public void setReceiver(String paymentTemplate_receiver);

	public String getAccount();

	public void setAccount(String paymentTemplate_account);

	public String getPaymentType();

	public void setPaymentType(String paymentTemplate_paymentType);

	public String getPaymentTypeDesc();

	public void setPaymentTypeDesc(String paymentTemplate_paymentTypeDesc);

	public String getPaymentTypeCode();

	public void setPaymentTypeCode(String paymentTemplate_paymentTypeCode);

	/**
	 * The template keeps the full order as an IPayment, so its runtime type can be an internal
	 * transfer or a UPN payment, and fields specific to either need a type check first.
	 */
	public IPayment getPayment();

	public void setPayment(IPayment paymentTemplate_payment);

	/**
	 * The source account is a separate string next to getAccount, and nothing here relates the
	 * two.
	 */
	public String getSrcAccount();

	public void setSrcAccount(String paymentTemplate_srcAccount);

}
