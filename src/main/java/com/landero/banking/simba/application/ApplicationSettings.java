/*
 * Keeps the app's persistent settings in an injected settings storage and, at startup, turns them
 * into configured bank objects. Every read and write goes through getAppSetting/setAppSetting,
 * which pass a type tag: "string" by default, "blob" for certificate bytes. init must run before
 * getEnabledBanks returns anything but null. It reads the enabled bank list and each bank's
 * settings, then pushes them into that bank's integration. Each stored certificate is keyed by an
 * MD5 hex string of its public part, with the encrypted container and the public part under two
 * prefixes; a certificate held in the session manager is the fallback.
 */
package com.landero.banking.simba.application;

import android.content.Context;
import android.util.Log;

import com.landero.android.security.Certificates;
import com.landero.android.security.Crypto;
import com.landero.android.storage.ISettingsStorage;
import com.landero.banking.mobile.interfaces.IApplicationSettings;
import com.landero.banking.mobile.interfaces.IBank;
import com.landero.banking.mobile.interfaces.IBankIntegration;
import com.landero.banking.mobile.interfaces.ISessionManager;
import com.landero.banking.simba.SimbaModule;
import com.landero.banking.simba.activity.adapter.data.CertificateInfoHolder;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectorProvider;

/**
 * This is AppplicationSettings Object. Implements getter/setter for Application Settings.
 */
@Singleton
public class ApplicationSettings implements IApplicationSettings {
    /**
     * Certificate keys get "." plus a digest appended, so CERTIFICATE_SETTING with no suffix is a
     * separate entry, the one written by setCurrentCertificate.
     */
    private static final String PIN_SETTING = "Settings.PIN";
    private static final String LAST_LOGIN_NAME = "Settings.LAST_LOGIN_NAME";
    private static final String CERTIFICATE_SETTING = "Settings.Certificate";
    private static final String CERTIFICATE_PUBLIC_SETTING = "Settings.CertificatePublic";
    /**
     * The user name is appended with no separator, so user "ana" gives the key "TokenIdana".
     */
    private static final String TOKEN_ID = "TokenId";

    ISettingsStorage mSettingsStorage;
    
    /**
     * Set only by init; it stays 0 until then.
     */
    private int appVersionCode;

    Context mContext;

    /**
     * Guice field injection happens after the constructor runs, so this is still null inside the
     * constructor; it is read only in the session fallback of getX509CertificateData.
     */
    @Inject
    private ISessionManager sessionManager;

    private static String TAG = "ApplicationSettings";

    /**
     * Built by init and keyed by each bank's own getBankName(); null before init, and left partly
     * filled if init throws partway through.
     */
    Map<String, IBank> enabledBanks;

    /**
     * The storage must come from the binding named "database"; init later casts the application
     * context to InjectorProvider, so that context must implement it.
     */
    @Inject
    public ApplicationSettings(Context context, @Named("database") ISettingsStorage settingsStorage) {
        mSettingsStorage = settingsStorage;
        mContext = context;
    }


    @Override
    public long setAppSetting(String name, Object value) {
        // Plain values get the "string" type tag; certificate bytes are stored with "blob"
        // instead.
        return setAppSetting(name, value, "string");
    }

    @Override
    public long setAppSetting(String name, Object value, String type) {
        return mSettingsStorage.setValue(name, value, type);
    }

    @Override
    public int deleteAppSetting(String name) {
        return mSettingsStorage.deleteValue(name);
    }

    @Override
    public Object getAppSetting(String name) {
        return mSettingsStorage.getValue(name);
    }

    @Override
    public Map<String, IBank> getEnabledBanks() {
        return enabledBanks;
    }

    @Override
    public List<String> getCertificateListFromStore() {
        // Passes the certificate prefix with its "." separator, the same form that starts each
        // per-digest key written by storeCertificateToLocalStore.
        return mSettingsStorage.getRowList(CERTIFICATE_SETTING + ".");
    }

    @Override
    public X509Certificate getX509CertificateData(String md5) {
    	// The lookup key is the digest string that storeCertificateToLocalStore computed; a
    	// missing entry gives null and sends control to the session branch.
    	byte[] bytes = (byte[]) mSettingsStorage.getValue(CERTIFICATE_PUBLIC_SETTING + "." + md5);
    	try {
	    	if (bytes != null) {
				ByteArrayInputStream bis= new ByteArrayInputStream(bytes);
				// Parses the stored bytes back into an X.509 certificate; a parse failure falls to
				// the outer catch, and the method returns null.
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert= (X509Certificate)cf.generateCertificate(bis);
				bis.close();
				return cert;
	    	} else {
	    		// ce je session, load iz session storage
	    		Object obj = sessionManager.getValue("Certificate");
	    		if (obj != null) {
	    			try {
		    			// The session value must be a ByteArrayOutputStream holding a whole key
		    			// store; any other type throws ClassCastException here, which ends in
		    			// null.
		    			ByteArrayOutputStream bs = (ByteArrayOutputStream) obj;
		    			KeyStore ks = getKeyStore(new ByteArrayInputStream(bs.toByteArray()), "");
		    			// Only the first alias is read. An empty store makes nextElement throw,
		    			// and a null store from getKeyStore fails on this line; both end in null.
		    			X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		    			return cert;
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				return null;
	    			}
	    		}
	    		
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return null;
    }

    @Override
    public byte[] getCertificateFromStore(String personName, String serialnumber) {
        return (byte[]) mSettingsStorage.getValue(CERTIFICATE_SETTING + "." + personName);
    }

    @Override
    public byte[] getCertificateFromFile(String certificatePath, String certificateTag) {
        return null;
    }

    @Override
    public long storeCertificateToLocalStore(byte[] certificate, byte[] certificatePassword, byte[] keyPassword) {
    	try {
    		// Opens the incoming bytes as a key store only to extract the certificate; the same
    		// raw bytes are encrypted and stored below.
    		KeyStore ks = getKeyStore(new ByteArrayInputStream(certificate), "");
			CertificateInfoHolder holder = Certificates.getCertificateInfo(ks);
			X509Certificate cert = Certificates.getX509Certificate(ks);
    		
    		// The digest of the encoded public certificate names both stored entries, so storing
    		// the same certificate again writes to the same two keys.
    		InputStream mi = new ByteArrayInputStream(holder.getX509Certificate().getEncoded());
    		String md5 = Crypto.md5(mi);
    		// Only the container is encrypted, using both passwords; the public certificate is
    		// stored unencrypted so getX509CertificateData can read it without a password.
    		certificate = Crypto.encrypt(certificate, certificatePassword, keyPassword);
    		
    		// Writes the public part first, then the container; the result is the storage result
    		// of the second write, or -1 if any step throws.
    		setAppSetting(CERTIFICATE_PUBLIC_SETTING + "." + md5, cert.getEncoded(), "blob");
    		return setAppSetting(CERTIFICATE_SETTING + "." + md5, certificate, "blob");
    	} catch (Exception e) {
    		Log.w(ApplicationSettings.class.getSimpleName(), "storeCertificateToLocalStore", e);
    		return -1;
    	}
    }

    /**
     * Reads the stream in 8 KB chunks and returns lowercase hex, or null for null input or any
     * error; the stream is read to its end but not closed.
     */
    public String md5(InputStream in) {
        MessageDigest digest;
        if(in== null)
            return null;
        try {
            digest = MessageDigest.getInstance("MD5");
       
        byte[] buffer = new byte[8192];
        int len;

        // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
        while ((len = in.read(buffer)) > 0)
        {
            digest.update(buffer, 0, len);
        }

        byte[] hash = digest.digest();
        // Signum 1 keeps the number non-negative even when the first hash byte has its high bit
        // set. toString(16) drops leading zeros, so a hash starting with byte 0x0a yields 31
        // characters instead of 32.
        BigInteger bi = new BigInteger(1, hash);
        String result = bi.toString(16);
        Log.d(TAG, "MD5(): " + result);
        return result;
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e(TAG, "MD5()" + e);
        	return null;
        }
    }

    @Override
    public KeyStore getKeyStore(InputStream certIs, String certPassword) {
        try {
			KeyStore ks = Certificates.createKeyStore(certIs, certPassword);
			return ks;
		} catch (IOException e) {
			Log.i(TAG, "getKeyStore", e);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "getKeyStore", e);
			return null;
		}
    }
    
    @Override
    public long setCurrentCertificate(String sn) {
    	// Writes the serial under the bare certificate key, without the "." suffix that stored
    	// certificates use.
    	return setAppSetting(CERTIFICATE_SETTING, sn, "string");
    }

    @Override
    public void init(int appVersionCode) throws Exception {
    	// Any problem below throws, which stops setup for this bank and all banks after it.
    	setAppVersionCode(appVersionCode);
        String enabledBanksStr = (String) mSettingsStorage.getValue("Settings.EnabledBanks");
        if (enabledBanksStr == null || enabledBanksStr.trim().isEmpty()) {
            throw new Exception("No active banks in settings");
        }

        enabledBanks = new HashMap<String, IBank>();
        // For example, " A , B" splits into " A " and " B ", which trim to "A" and "B"; "A,,B"
        // yields an empty name and throws.
        String[] enabledBanksAr= enabledBanksStr.split(",");
        for (String bankName: enabledBanksAr) {
            bankName = bankName.trim();

            if (bankName.isEmpty()) {
                throw new Exception("Empty bank name");
            }

            boolean exist = false;
            // After trimming, the name must exactly match, case-sensitively, an entry in
            // SimbaModule.bankList.
            for (String itemBank : SimbaModule.bankList) {
            if (bankName.equals(itemBank)) {
                exist = true;
                }
            }
            if (!exist) throw new Exception("Bank is not listed as possible");

            // Each bank is fetched from the app's Guice injector through the binding named after
            // it, so every listed name needs such a binding.
            IBank bank = ((InjectorProvider) mContext.getApplicationContext()).getInjector()
            .getInstance(Key.get(IBank.class, Names.named(bankName)));

            // Per-bank keys follow "Settings.<bank>.<field>". The connection point must be
            // non-empty, while the two virtual directories only need to be present and may be
            // empty strings.
            String connectionPoint = (String) mSettingsStorage.getValue("Settings." + bankName + ".ConnectionPoint");
            if (connectionPoint == null || connectionPoint.isEmpty()) {
                throw new Exception("Connection Point is not valid");
            }    
            String virtualDir = (String) mSettingsStorage.getValue("Settings." + bankName + ".WebVirtualDirectory");
            if (virtualDir == null) {
                throw new Exception("Virtual dir is not valid");
            }
            String virtualDirTokens = (String) mSettingsStorage.getValue("Settings." + bankName + ".WebVirtualDirectoryTokens");
            if (virtualDirTokens == null) {
                throw new Exception("Virtual dir tokens is not valid");
            }

            // URLs are added in a fixed order, Office, Atm, then Sef, and the integration receives
            // them as a positional list.
            List<String> branchOfficesUrls = new ArrayList<String>();
            String tag="Settings." + bankName + ".WebBranchOfficesOffice";
            Log.e("TAG",tag);
            String webBranchOfficesOffice = (String) mSettingsStorage.getValue(tag);
            if (webBranchOfficesOffice == null) {
                throw new Exception("Branch offices url is not valid");
            }
            branchOfficesUrls.add(webBranchOfficesOffice);

            String webBranchOfficesAtm = (String) mSettingsStorage.getValue("Settings." + bankName + ".WebBranchOfficesAtm");
            if (webBranchOfficesAtm == null) {
                throw new Exception("Branch offices url is not valid");
            }
            branchOfficesUrls.add(webBranchOfficesAtm);

            String webBranchOfficesSef = (String) mSettingsStorage.getValue("Settings." + bankName + ".WebBranchOfficesSef");
            if (webBranchOfficesSef == null) {
                throw new Exception("Branch offices url is not valid");
            }
            branchOfficesUrls.add(webBranchOfficesSef);

            String urlServiceAuthenticationTokenData = (String) mSettingsStorage.getValue("Settings." + bankName + ".WebTokenData");
            if (urlServiceAuthenticationTokenData == null) {
                throw new Exception("Token url is not valid");
            }
            
            String sslAcceptedIssuerList = (String) mSettingsStorage.getValue("Settings." + bankName + ".SSLAcceptedIssuerList");
            if(sslAcceptedIssuerList == null) {
            	throw new Exception("trusted issuer list");
            }
            
            String sslCertificateRequired = (String) mSettingsStorage.getValue("Settings." + bankName + ".SSLCertRequired");
            boolean sslClientCertificateRequired = false;
            
            // Only "1" or "true", in any letter case, turn client certificates on. Any other
            // non-empty value, such as "0" or "yes", turns them off; a missing value throws.
            if(sslCertificateRequired == null || sslCertificateRequired.isEmpty()) {
            	throw new Exception("Connection Point is not valid"); 
            } else if (sslCertificateRequired.equalsIgnoreCase("1") ||  sslCertificateRequired.equalsIgnoreCase("true"))  {
            	sslClientCertificateRequired = true;
            } else {
            	sslClientCertificateRequired = false;
            }

            // Every check comes before the integration is touched, so a bank is configured only
            // when all of its settings are valid.
            IBankIntegration integration = bank.getBankIntegration();
            integration.setBankConnectionPoint(connectionPoint);
            integration.setVirtualDirectory(virtualDir);
            integration.setVirtualDirectoryTokens(virtualDirTokens);
            integration.setBranchOffciesUrl(branchOfficesUrls);
            integration.setUrlServiceAuthenticationTokenData(urlServiceAuthenticationTokenData);
            integration.setSSLTrustedIsserList(sslAcceptedIssuerList);
            integration.setSSLClientCertificateRequired(sslClientCertificateRequired);

            // Stored under the name the bank reports, not the configured name; if two banks report
            // the same name, only the later one is kept.
            enabledBanks.put(bank.getBankName(), bank);
        }
    }

    @Override
    public void openDB() {
        mSettingsStorage.open();
    }

    @Override
    public void closeDB() {
        mSettingsStorage.close();
    }

    @Override
    public String getPin() {
        // Returns null when no PIN is saved; the cast expects the string that setPin stores.
        String value = (String) getAppSetting(PIN_SETTING);
        return value;
    }

    @Override
    public long setPin(String pin) {
        return setAppSetting(PIN_SETTING, pin);
    }

    @Override
    public void setLastLogin(String lastLogin) {
        setAppSetting(LAST_LOGIN_NAME, lastLogin);
    }

    @Override
    public String getLastLogin() {
        String value = (String) getAppSetting(LAST_LOGIN_NAME);
        return value;
    }

    @Override
    public String getTokenId(String user) {
        // Creates the token on the first request and returns the saved one afterwards. The 256
        // random bits are written in hex without leading zeros, so the value is at most 64
        // characters.
        String path = TOKEN_ID + user;
        String oldValue = (String) getAppSetting(path);
        if (oldValue == null) {
            SecureRandom nextNum = new SecureRandom();
            String tokenKey = new BigInteger(256, nextNum).toString(16);
            setAppSetting(path, tokenKey );
            return tokenKey;
        }
        return oldValue;
    }


	@Override
	public int getAppVersionCode() {
		return appVersionCode;
	}


	/**
	 * Private; init is the only caller.
	 */
	private void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}
}
