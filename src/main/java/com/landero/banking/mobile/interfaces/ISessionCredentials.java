package com.landero.banking.mobile.interfaces;

import java.util.Map;

/**
 * Holds the same login fields as ILoginCredentials, and adds raw certificate bytes and cookie
 * storage grouped by service name.
 */
public interface ISessionCredentials {
	public int getMethodId();

	public void setMethodId(int methodId);

	public int getCredentialsType();

	public void setCredentialsType(int credentialsType);

	public String getUsername();

	public void setUsername(String username);

	public String getPassword();

	public void setPassword(String password);

	public String getOtp();

	public void setOtp(String otp);

	public String getCertificateId();

	public void setCertificateId(String certificateId);

	public byte[] getCertificate();

	public void setCertificate(byte[] certificate);

	/**
	 * Cookies are addressed by service name first and by cookie name second. getCookiesAsString
	 * returns one service's cookies as a single String.
	 */
	public Map<String, String> getCookies(String serviceName);

	public void setCookies(String serviceName, Map<String, String> cookies);

	public String getCookie(String serviceName, String cookieName);

	public void setCookie(String serviceName, String cookieName, String value);

	public String getCookiesAsString(String serviceName);
}
