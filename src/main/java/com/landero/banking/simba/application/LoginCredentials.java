/*
 * Plain holder for what a user enters to log in: username, password, one-time code, certificate
 * id, a credential type and a method id. Each field has a setter and a getter with no checks, so
 * unset strings read as null and unset ints as 0. Because of that default, an unset credential
 * type reads as LoginCredentialsType.USERNAME_PASSWORD.
 */
package com.landero.banking.simba.application;

import com.landero.banking.mobile.interfaces.ILoginCredentials;

public class LoginCredentials implements ILoginCredentials {

    private String mUserName;
    private String mPassword;
    private String mOtp;
    private String mCertificateId;
    private int mCredentialsType;
	private int mMethodId;

    public LoginCredentials() {
    }

    @Override
    public void setCertificateId(String id) {
        this.mCertificateId = id;
    }

    @Override
    public String getCertificateId() {
        return mCertificateId;
    }

    @Override
    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void setUsername(String username) {
        this.mUserName = username;
    }

    @Override
    public String getUsername() {
        return mUserName;
    }

    @Override
    public void setOtp(String otp) {
        this.mOtp = otp;
    }

    @Override
    public String getOtp() {
        return mOtp;
    }

    @Override
    public void setCredentialsType(int type) {
        this.mCredentialsType = type;
    }

    @Override
    public int getCredentialsType() {
        return mCredentialsType;
    }

	@Override
	public void setMethodId(int methodId) {
		this.mMethodId = methodId;
	}

	@Override
	public int getMethodId() {
		return mMethodId;
	}

}
