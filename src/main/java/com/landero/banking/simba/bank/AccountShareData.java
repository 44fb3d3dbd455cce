/*
 * Plain data holder for twelve strings: the holder's name, address, post code, city, country and
 * phone number, then the bank's name, city, address, BIC code and settlement account. Every getter
 * returns its field and every setter stores the given value as is, with no trimming, format check
 * or null check. A field not yet set reads as null.
 */
package com.landero.banking.simba.bank;

import com.landero.banking.mobile.interfaces.IAccountShareData;

/**
 * Holder and bank data of an account, as the customer shares it.
 */
public class AccountShareData implements IAccountShareData {
	/**
	 * Customer fields run up to mPhoneNumber; nothing ties them together, so a partly filled
	 * object is allowed.
	 */
	private String mFirstName;
	private String mLastName;
	private String mAddress;
	private String mPostCode;
	private String mCity;
	private String mCountry;
	private String mPhoneNumber;
	/**
	 * Bank fields; mBicCode and mSettlementAccount keep whatever text is set, without validation.
	 */
	private String mBankName;
	private String mBankCity;
	private String mBankAddress;
	private String mBicCode;
	private String mSettlementAccount;

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public void setFirstName(String value) {
		mFirstName = value;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public void setLastName(String value) {
		mLastName = value;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public void setAddress(String value) {
		mAddress = value;
	}

	@Override
	public String getPostCode() {
		return mPostCode;
	}

	@Override
	public void setPostCode(String value) {
		mPostCode = value;
	}

	@Override
	public String getCity() {
		return mCity;
	}

	@Override
	public void setCity(String value) {
		mCity = value;
	}

	@Override
	public String getCountry() {
		return mCountry;
	}

	@Override
	public void setCountry(String value) {
		mCountry = value;
	}

	@Override
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	@Override
	public void setPhoneNumber(String value) {
		mPhoneNumber = value;
	}

	@Override
	public String getBankName() {
		return mBankName;
	}

	@Override
	public void setBankName(String value) {
		mBankName = value;
	}

	@Override
	public String getBankCity() {
		return mBankCity;
	}

	@Override
	public void setBankCity(String value) {
		mBankCity = value;
	}

	@Override
	public String getBankAddress() {
		return mBankAddress;
	}

	@Override
	public void setBankAddress(String value) {
		mBankAddress = value;
	}

	@Override
	public String getBicCode() {
		return mBicCode;
	}

	@Override
	public void setBicCode(String value) {
		mBicCode = value;
	}

	@Override
	public String getSettlementAccount() {
		return mSettlementAccount;
	}

	@Override
	public void setSettlementAccount(String value) {
		mSettlementAccount = value;
	}
}
