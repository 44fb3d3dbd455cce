package com.landero.banking.mobile.interfaces;

/**
 * Purpose code of the payment order
 */
public interface IPaymentUpnPurposeCode {

	/**
	 * The code and its readable description are set independently.
	 */
	public String getCode();

	public void setCode(String code);

	public String getCodeDescription();

	public void setCodeDescription(String codeDescription);

}
