/*
 * Extends IPayment with the fields of a UPN payment order: sender and receiver name, address, city
 * and country, the receiver BIC and its registry, purpose and statistics codes, and a receiver
 * reference with its model and control. It also carries urgency, e-shop identifiers, a challenge,
 * secure-code confirmation, an additional-confirmation flag and an error code. A few IPayment
 * members are redeclared with @Override using identical signatures, so callers see the same
 * contract through either type.
 */
package com.landero.banking.mobile.interfaces;

public interface IPaymentUPN extends IPayment {

	/**
	 * Redeclared from IPayment with the same signature, so code holding an IPayment or an
	 * IPaymentUPN calls the same method.
	 */
	@Override
	public String getPaymentId();

	@Override
	public void setPaymentId(String paymentId);

	public String getSenderName();

	public void setSenderName(String paymentUpn_senderName);

	public String getSenderAddress();

	public void setSenderAddress(String paymentUpn_senderAddress);

	public String getSenderCity();

	public void setSenderCity(String paymentUpn_senderCity);

	public String getSenderCountry();

	public void setSenderCountry(String paymentUpn_senderCountry);

	public String getReceiverName();

	public void setReceiverName(String paymentUpn_receiverName);

	public String getReceiverAddress();

	public void setReceiverAddress(String paymentUpn_receiverAddress);

	public String getReceiverCity();

	public void setReceiverCity(String paymentUpn_receiverCity);

	public String getReceiverCountry();

	public void setReceiverCountry(String paymentUpn_receiverCountry);

	public String getReceiverBic();

	public void setReceiverBic(String paymentUpn_receiverBic);

	public String getPurposeCode();

	public void setPurposeCode(String paymentUpn_purposeCode);

	/**
	 * The reference model and the reference are separate strings, and this contract neither
	 * combines nor checks them.
	 */
	public String getReceiverReferenceModel();

	public void setReceiverReferenceModel(String paymentUpn_receiverReferenceModel);

	public String getReceiverReference();

	public void setReceiverReference(String paymentUpn_receiverReference);

	public String getReceiverControl();

	public void setReceiverControl(String paymentUpn_receiverControl);

	/**
	 * Urgent is a Boolean wrapper, so it can be null as well as true or false. Unboxing a null
	 * into a primitive boolean throws NullPointerException.
	 */
	public Boolean getUrgent();

	public void setUrgent(Boolean paymentUpn_urgent);

	public String getUpnErrorCode();

	public void setUpnErrorCode(String paymentUpn_upnErrorCode);

	public String getChallenge();

	public void setChallenge(String paymentUpn_challenge);

	public String getEshopId();

	public void setEshopId(String paymentUpn_eshopId);

	public String getEshopReference();

	public void setEshopReference(String paymentUpn_eshopReference);

	public String getStatisticsPurpose();

	public void setStatisticsPurpose(String paymentUpn_statisticsPurpose);

	public String getSecureCodeConfirmation();

	public void setSecureCodeConfirmation(String paymentUpn_secureCodeConfirmation);

	/**
	 * Like urgent, this flag is a Boolean wrapper, so the same null caution applies when it is
	 * unboxed.
	 */
	public Boolean getAdditionalConfirmationNeeded();

	public void setAdditionalConfirmationNeeded(Boolean paymentUpn_additionalConfirmationNeeded);

	public String getStatisticsCode();

	public void setStatisticsCode(String paymentUpn_statisticsCode);

	public String getReceiverBicRegistry();

	public void setReceiverBicRegistry(String paymentUpn_receiverBicRegistry);

	public String getAmountComment();

	public void setAmountComment(String paymentUpn_amountComment);

	/**
	 * The standing-order members are redeclared with the same signatures as in IPayment, so their
	 * contract is unchanged here.
	 */
	@Override
	public void setAutomaticPaymentId(String automaticPaymentId);

	@Override
	public String getAutomaticPaymentId();

	@Override
	public void setAutomaticPaymentType(Integer automaticPaymentType);

	@Override
	public Integer getAutomaticPaymentType();

}
