package com.landero.banking.mobile.interfaces;

/**
 * Public interface for access to the data related to login on to the application
 */
public interface IApplicationLoginCredentials{

    /**
     * Credentials are held as plain Strings with matching setters.
     */
    public String getUser();
    public String getPassword();
    public String getPin();
    public void setUser(String user);
    public void setPassword(String password);
    public void setPin(String pin);
    /**
     * setCertificate takes a certificate id, so this getter returns that id.
     */
    public String getCertificate();
    public void setCertificate(String certificateId);
}
