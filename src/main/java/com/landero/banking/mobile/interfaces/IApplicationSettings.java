/*
 * Defines the app's local settings store: a database opened and closed through openDB and closeDB,
 * key/value settings, the PIN and token id, enabled banks, the last login, and a certificate store
 * that keeps keys and chains as byte arrays. init takes an int id and may throw.
 */
package com.landero.banking.mobile.interfaces;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public interface IApplicationSettings {

    void init(int psmcfId) throws Exception;
    void closeDB();
    int getAppVersionCode();
    void openDB();
    Map<String, IBank> getEnabledBanks();
    /**
     * The write returns a long and the delete an int, with meanings set by the implementation; the
     * three-argument form also names the active bank.
     */
    long setAppSetting(String txtkey, Object txtValue);
    long setAppSetting(String txtkey, Object txtValue, String activeBank);
    Object getAppSetting(String txtKey);
    int deleteAppSetting(String txtkey);
    String getPin();
    long setPin(String certificatePin);
    String getTokenId(String pin);
    KeyStore getKeyStore(InputStream inputStream, String password);

    /**
     * Private key and certificate chain are passed as raw bytes, keyed by an alias that is also
     * bytes.
     */
    long storeCertificateToLocalStore(byte[] alias, byte[] privateKeyData, byte[] certChain);

    long setCurrentCertificate(String certificateId);

    /**
     * Reading a stored certificate needs both its alias and the PIN.
     */
    byte[] getCertificateFromStore(String alias, String pin);


    List<String> getCertificateListFromStore();



    byte[] getCertificateFromFile(String path, String pin);

    X509Certificate getX509CertificateData(String certificateId);

    String getLastLogin();
    void setLastLogin(String lastLogin);

}
