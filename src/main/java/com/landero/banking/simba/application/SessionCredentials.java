/*
 * Carries the credentials of a live session: username, password, one-time code, credential type,
 * method id, certificate bytes and id, and cookies grouped by host. Cookies come in through
 * setCookie or setCookies. They go out as a per-host map or as one header-style string, so cookies
 * saved from a response can be sent again to the same host. The plain fields are set and read
 * without checks.
 */
package com.landero.banking.simba.application;

import com.landero.banking.mobile.interfaces.ISessionCredentials;

import java.util.HashMap;
import java.util.Map;

public class SessionCredentials implements ISessionCredentials {
    private String mUsername;
    private String mPassword;
    private String mOtp;

    private int mCredentialsType;
	private int mMethodId;

    private byte[] mCertificate;
    private String mCertificateId;

    // cookies per host name
    private Map<String, Map<String, String>> mHostNameListCookies;

    public SessionCredentials() {
    }


    @Override
    public byte[] getCertificate() {
        return mCertificate;
    }

    @Override
    public String getCookie(String host, String key) {
        return null;
    }
    @Override
    public Map<String, String> getCookies(String host) {
        // Null when no cookie has ever been set or the host is unknown.
        return mHostNameListCookies != null ? mHostNameListCookies.get(host) : null;
    }
    @Override
    public String getCookiesAsString(String host) {
        // Joins each pair as name=value followed by ";" with no space, in HashMap order. For
        // example, {a=1, b=2} can give "a=1;b=2;"; an unknown host gives the empty string.
        String result = "";
        if (mHostNameListCookies != null && mHostNameListCookies.containsKey(host)) {
        		Map<String, String> cookies = mHostNameListCookies.get(host);
	        if (cookies != null && cookies.size() > 0) {
	        	for (String key: cookies.keySet()) {
	        		result += (key + "=" + cookies.get(key) +";");
	        	}
	        }
        }
        return result;
    }
    @Override
    public String getOtp() {
        return mOtp;
    }

    @Override
    public void setMethodId(int methodId) {
    	this.mMethodId = methodId;
    }
    
    @Override
	public int getMethodId() {
		return mMethodId;
	}
    
    @Override
    public void setCredentialsType(int credentialsType) {
    	this.mCredentialsType = credentialsType;
    }

    @Override
    public int getCredentialsType() {
        return mCredentialsType;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public void setCertificate(byte[] certificate) {
        this.mCertificate = certificate;
    }

    @Override
    public void setCookie(String host, String key, String value) {
    	// Both levels of map are created on demand, so the first cookie for any host builds them.
    	if (this.mHostNameListCookies == null) {
    		this.mHostNameListCookies = new HashMap<String, Map<String, String>>();
    	}
    	
    	if (!this.mHostNameListCookies.containsKey(host)) {
    		this.mHostNameListCookies.put(host, new HashMap<String, String>());
    	}
    	
    	Map<String, String> cookies = this.mHostNameListCookies.get(host);
    	if (cookies.containsKey(key)) {
    		cookies.remove(key);
    	}
    	// A repeated name replaces the old value, and a null value is stored as given.
    	cookies.put(key, value);
    }
    
    @Override
    public void setOtp(String otp) {
        this.mOtp = otp;
    }

    @Override
    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public void setUsername(String username) {
        this.mUsername = username;
    }

    @Override
    public void setCookies(String host, Map<String, String> cookies) {
    	// A null host or map is ignored silently. Otherwise each entry is merged into the host's
    	// existing cookies instead of replacing them.
    	if (host == null || cookies == null) {
    		return;
    	}
    	if (cookies.size() > 0) {
    		for (String key: cookies.keySet()) {
    			setCookie(host, key, cookies.get(key));
    		}
    	}
    }

    @Override
    public void setCertificateId(String certificateId) {
        mCertificateId = certificateId;
    }
    @Override
    public String getCertificateId() {
        return mCertificateId;
    }
}
