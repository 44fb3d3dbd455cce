/*
 * Carries login input: an integer credentials type and method id, plus username, password,
 * one-time password and certificate id strings. These are the same fields that ISessionCredentials
 * starts with.
 */
package com.landero.banking.mobile.interfaces;

public interface ILoginCredentials {
	public int getCredentialsType();

	public void setCredentialsType(int credentialsType);

	public int getMethodId();

	public void setMethodId(int methodId);

	public String getUsername();

	public void setUsername(String username);

	public String getPassword();

	public void setPassword(String password);

	public String getOtp();

	public void setOtp(String otp);

	public String getCertificateId();

	public void setCertificateId(String certificateId);
}
