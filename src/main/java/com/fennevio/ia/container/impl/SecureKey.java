/*
 * Exposes one stored key, identified by a KeyItemId inside the default keystore for a context and
 * alias, through the service-level Key interface. Attribute queries read the key's parameter list
 * with listTokens and pick values out by name via ParameterUtils, filling in defaults when a value
 * is missing. Operations that need the key material first obtain a policy handle from
 * getKeyHandle, which is created lazily and cached per instance, then unwrap the key with
 * ProtectorFactory, optionally using a password. Low-level store exceptions are translated into
 * the service exceptions each public method declares. A single static lock, shared by every
 * instance, serialises OTP generator creation and the attribute reads done by getProperty.
 */
package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.ItemException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.SimpleException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.token.SecureToken;
import com.nimbusds.jose.util.Base64URL;
import com.fennevio.ia.exception.IdentifierException;
import com.fennevio.ia.exception.ParameterException;
import com.fennevio.ia.ocra.HotpGenerator;
import com.fennevio.ia.ocra.OcraAlgorithm;
import com.fennevio.ia.ocra.TotpGenerator;
import com.fennevio.ia.oauth.session.AuthFailure;
import com.fennevio.ia.oauth.session.ParameterValidator;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.text.InputValidator;
import com.fennevio.ia.text.Validator;
import com.fennevio.ia.service.beans.KeyId;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.NotImplementedException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.manager.SDKConstants;
import com.fennevio.ia.service.otp.OTPGenerator;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureKey implements com.fennevio.ia.service.transaction.Key
{
    /**
     * Key Encrypt usage
     */
    private static final String[] encryptUsages = new String[]
            {"encrypt", "decrypt"};
    /**
     * Key Sign usage
     */
    private static final String[] signUsages = new String[]
            {"sign", "verify"};

    /**
     * Static, so it serialises callers across all SecureKey instances, not only within one key.
     */
    private static Object lock = new Object();

    private static final Logger logger = LoggerFactory.getLogger(SecureKey.class);
    /**
     * Cached by getKeyHandle on first use; stays null until then.
     */
    private Policy keyHandle = null;
    
    private Validator helper = null;
    private Context context = null;
    private String alias = null;
    private KeyItem.KeyItemId keyReference;
    private KeyId keyId;

    
    /**
     * Checks extractability, unwraps the key with the given password (null is passed by the
     * no-argument getEncoded), opens a KeyItem over it, and reads the label, id, algorithm and
     * usage parameters, substituting an empty string for any that are absent. It then
     * Base64URL-encodes the raw key bytes, places these values in a JSON object and returns the
     * object's UTF-8 bytes. Store exceptions are mapped onto the declared service exceptions;
     * ValidationException and BiometricEnrollmentException pass through unchanged for getEncoded
     * to translate.
     */
    private byte[] exportKey(char[] password) 
    		throws UnsupportedDeviceException, LostCredentialsException, AuthenticationException, InvalidPasswordException, InternalException, ValidationException, BiometricEnrollmentException, PasswordRequiredException
    {
        byte[] rawKey;
        String alg;
        String keyIdText;
        String keyText;
        String keyLabel;
        String keyUsage;
        char[] digits;
        SecureToken key;
        KeyItem keyItem;
        String[] usages;
        Attribute2[] params;
        
        try 
        {
            // Checked before any key material is unwrapped, so a non-extractable key never
            // triggers a password or policy check.
            if (!isKeyExtractable()) 
            {
                throw new UnsupportedOperationException("Key is not extractable");
            }
            
            key = loadKeyMaterial(password);
            
            keyItem = openStore().createToken(keyReference, key);

            params = openStore().listTokens(keyReference);
            digits = (char[]) ParameterUtils.
                    getValue(params, "KeyLabel");
            
            keyLabel = (digits != null) ? String.valueOf(digits) : "";
            
            digits = (char[]) ParameterUtils.
                    getValue(params, "KeyId");
            keyIdText = (digits != null) ? String.valueOf(digits) : "";
            
            digits = (char[]) ParameterUtils.
                    getValue(params, "KeyAlgorithm");
            alg = (digits != null) ? String.valueOf(digits) : "";
            
            
            digits = (char[]) ParameterUtils.
                    getValue(params, "KeyUsage");
            keyUsage = (digits != null) ? String.valueOf(digits) : "";
            
            // Default when the stored usage matches neither constant: the JSON then carries two
            // empty usage strings.
            usages = new String[] 
            {"", ""};
            // The comparison ignores case, so a stored usage that differs from the constant only
            // in letter case still selects the matching pair.
            if (String.valueOf(SDKConstants.KEY_PROPERTY_USAGE_ENCRYPT)
                    .equalsIgnoreCase(keyUsage)) 
            {
                usages = encryptUsages;
            } 
            else if (String.valueOf(SDKConstants.KEY_PROPERTY_USAGE_SIGN).equalsIgnoreCase(keyUsage)) 
            {
                usages = signUsages;
            }
            
            rawKey = keyItem.getEncodedKey();
            // A key item that yields no encoded bytes is treated the same as a non-extractable
            // key.
            if ((rawKey == null) || (rawKey.length == 0)) 
            {
                throw new UnsupportedOperationException("Key is not extractable");
            }
            
            
            // Uses the url-safe alphabet, so the bytes 0xFB 0xFF become "-_8" rather than "+/8=".
            keyText = Base64URL.encode(rawKey).toString();
            
            
            
            JSONObject jsonObject = new JSONObject();
            
            
            jsonObject.put("label", keyLabel);
            jsonObject.put("", "");
            jsonObject.put("", keyIdText);
            
            jsonObject.put("", alg);
            
            
            JSONArray jsonArray = new JSONArray();
            int i = 0;
            for (int len = usages.length; i < len; i++) 
            {
                jsonArray.add(usages[i]);
            }
            jsonObject.put("", jsonArray);
            
            
            
            jsonObject.put("", keyText);
            
            
            try 
            {
                return jsonObject.toString().getBytes("UTF-8");
                
            } 
            catch (UnsupportedEncodingException e) 
            {
              throw new InternalException(e.getMessage());
            }
        } 
        catch (ConfigException e) 
        {
          throw new UnsupportedDeviceException();
        } 
        catch (AuthenticationException2 e) 
        {
          throw new LostCredentialsException(e.getMessage());
        } 
        catch (CodedCryptoException e) 
        {
          throw new AuthenticationException(e.getMessage());
        } 
        catch (ServiceException e) 
        {
          throw new InvalidPasswordException();
        } 
        catch (ProcessingException e) 
        {
          throw new InternalException(e.getMessage());
        } 
        catch (SecureRandomException e) 
        {
            throw new InternalException(e.getMessage());
        } 
        catch (ItemException e) 
        {
            throw new InternalException(e.getMessage());
        } 
        catch (WrappingException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (NamedException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (ProtectionException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        catch (InvalidStateException ex) 
        {
        	// An InvalidStateException from unwrapping is surfaced as PasswordRequiredException;
        	// the no-argument getEncoded converts that again to InternalException.
        	throw new PasswordRequiredException(ex.getMessage());
        }
    }

    /**
     * The public key id is derived once from the reference's identifier, so a null keyReference
     * fails here with a NullPointerException. The InputValidator is used only by getProperty's
     * argument checks.
     */
    public SecureKey(Context context, String componentName, KeyItem.KeyItemId keyReference)
    {
        this.context = context;
        this.alias = componentName;
        keyId = new KeyId(keyReference.getIdentifier());
        this.keyReference = keyReference;
        helper = new InputValidator();
    }

    /**
     * Opens the default keystore anew on every call instead of holding one open, and rewraps
     * SimpleException as ProcessingException so callers deal with a single failure type.
     */
    private SecureStore openStore() 
            throws ConfigException, WrappingException, ProcessingException, AuthenticationException2
    {
        try 
        {
            return KeyStoreRegistry.openDefaultKeystore(context, alias);
        } 
        catch (SimpleException e) 
        {
            throw new ProcessingException(e.getMessage());
        }
    }
    
    /**
     * Unwraps the key with the cached policy handle and the caller's password; a SimpleException
     * from the factory is reported as SecureRandomException, which exportKey maps to
     * InternalException.
     */
    private SecureToken loadKeyMaterial(char[] password) 
            throws ConfigException, WrappingException, ProcessingException, AuthenticationException2, NamedException, ProtectionException, SecureRandomException, ItemException, InternalException 
    {
        Policy keyPolicy;
        SecureToken key;

        keyPolicy = getKeyHandle();
        try {
          key = ProtectorFactory.createProtector(context,
                  alias, keyPolicy, password);
        } catch (SimpleException e) {
          throw new SecureRandomException(e.getMessage());
        }

        return key;
    }
    
    /**
     * Reads the KeyExtractable parameter; a missing value counts as 0, and only the exact value 1
     * yields true, so 0, 2 or absent all report the key as not extractable.
     */
    private boolean isKeyExtractable() 
            throws InternalException,  UnsupportedDeviceException, LostCredentialsException
    {
        Attribute2[] keyParams;
        Integer keyExtractablility;
        
        
        try
            {
                keyParams = openStore().listTokens(keyReference);
              keyExtractablility =
                      (Integer) ParameterUtils.
                      getValue(keyParams, "KeyExtractable");
              
              keyExtractablility = (keyExtractablility == null) ? 
                                      Integer.valueOf(0) : keyExtractablility;
              
        } 
        catch (ProtectionException e)
        {
            throw new InternalException(e.getMessage());
        }
        catch (SecureRandomException e) {
            throw new InternalException(e.getMessage());
        }
        
        catch (ConfigException e) {
          throw new UnsupportedDeviceException(e.getMessage());
        } 
        catch (AuthenticationException2 e) {
          throw new LostCredentialsException(e.getMessage());
        }              
        catch (NamedException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (WrappingException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (ProcessingException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }              


        return (keyExtractablility == 1);
    }
    
    /**
     * Produces the same KeyItem that exportKey builds, for callers that already hold unwrapped key
     * material.
     */
    protected final KeyItem openSession(SecureToken key) 
            throws ConfigException, WrappingException, ProcessingException, AuthenticationException2, ProtectionException, NamedException, CodedCryptoException, ServiceException, SecureRandomException, ValidationException, BiometricEnrollmentException, InvalidStateException
    {
    	return openStore().createToken(keyReference, key);
    }
    
    /**
     * Creates the policy session once, from the policy id the keystore records for this key, and
     * reuses it on every later call. Any failure, including one from opening the store, becomes
     * InternalException and leaves the cache null so the next call tries again.
     */
    final Policy getKeyHandle() throws InternalException 
    {
        try 
        {
          PolicyManager manager;

          if (this.keyHandle == null) {
            manager = new PolicyManager(context, alias);
            SecureStore ks = KeyStoreRegistry.openDefaultKeystore(context, alias);
            
            this.keyHandle = manager.createSession(ks
                    .getKeyPolicyId(keyReference));
          }
        } catch (Throwable e) {
          throw new InternalException(e.getMessage(), e);
        }

        return this.keyHandle;
    }
    
    /**
     * Reads the parameters through AuthFailure.toKeyId(getId()) rather than keyReference, then
     * resolves one of four attribute names. Dates come back as chars from
     * CharArrayCodec.dateToChars, or as an empty array when unset. A missing or empty label falls
     * back to the key id text, and a missing or empty usage falls back to the encrypt constant.
     * Any other name throws IllegalArgumentException.
     */
    final char[] getAttribute(String attribute)
            throws LostCredentialsException
    {
        char[] value;
        Attribute2[] keyParams;
        Long longValue;

        Logger log;

        value = null;
        keyParams = null;

        log = logger;

        try 
        {
            
            keyParams = openStore().listTokens(AuthFailure.toKeyId(getId()));

            
            
            log.info(getId() + " Key Params: " + ParameterUtils.describe(keyParams, false));

        } 
        catch (AuthenticationException2 e)
        {
            log.error("<-- WipedKeyStoreException: device key has been lost", e);
            // A lost device key is the only store failure reported as LostCredentialsException;
            // every other failure becomes IllegalArgumentException.
            throw new LostCredentialsException("Unable to retrieve previous secure data");
        }
        catch (Throwable e) 
        {
            log.error("<-- InvalidIdentifierException: Cannot get KeyItem", e);
            throw new IllegalArgumentException("Unable to read key item with id: " + 
                                                getId(), e);
        }

        if (attribute.equals("KeyExpiryDate")) 
        {
            longValue = (Long) ParameterUtils.
                            getValue(keyParams, "KeyExpiryDate");
            value = (longValue == null) ? (new char[] {}): 
                                        CharArrayCodec.dateToChars(longValue.longValue());
        } 
        else if (attribute.equals("KeyCreationDate")) 
        {
            longValue = (Long) ParameterUtils.
                                getValue(keyParams, "KeyCreationDate");
            value = (longValue == null) ?  (new char[] {}): 
                                        CharArrayCodec.dateToChars(longValue.longValue());
        } 
        else if (attribute.equals("KeyLabel")) 
        {
            value = (char[]) ParameterUtils.
                            getValue(keyParams, "KeyLabel");
            if (CharArrayCodec.isEmpty((Object) value)) 
            {
                value = getId().toString().toCharArray();
            }
        } 
        else if (attribute.equals("KeyUsage")) 
        {
            value = (char[]) ParameterUtils.
                            getValue(keyParams, "KeyUsage");
            if (CharArrayCodec.isEmpty((Object) value)) 
            {
                value = SDKConstants.KEY_PROPERTY_USAGE_ENCRYPT;
            }
        } 
        else 
        {
            
            String errorMsg = "Key Attribute " + attribute + " is not supported";
            
            log.error("<-- InvalidParameterException: errorMsg");
            throw new IllegalArgumentException(errorMsg);
        }


        // The attribute value is logged only when debug logging is enabled.
        if (log.isDebugEnabled()) 
        {
            log.debug("<-- Attribute " + attribute + " = " + ((value != null) ? 
                        new String(value) : null));
        }

        return value;
    }
    
    /**
     * Returns the stored KeyAlgorithm as a String; when the parameter is absent an unchecked
     * UnsupportedOperationException is thrown, which none of the catch clauses below intercept.
     */
    @Override
    public String getAlgorithm() 
            throws InternalException, UnsupportedDeviceException, LostCredentialsException
    {
        String key_Value;
        char[] value;
        Attribute2[] keyParams;

        key_Value = "";
        value = null;
        keyParams = null;

        try 
        {
            keyParams = openStore().listTokens(keyReference);
            value = (char[]) ParameterUtils.getValue(keyParams, "KeyAlgorithm");
            if (value == null) {
                throw new UnsupportedOperationException();
            }
        } 
        catch (ProtectionException e) 
        {
            throw new InternalException(e.getMessage());
        } 
        catch (SecureRandomException e) 
        {
            throw new InternalException(e.getMessage());
        } 
        catch (ConfigException e) 
        {
            throw new UnsupportedDeviceException(e.getMessage());
        } 
        catch (AuthenticationException2 e) 
        {
            throw new LostCredentialsException(e.getMessage());
        }
        catch (NamedException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (WrappingException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (ProcessingException e) 
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        key_Value = String.valueOf(value);
        return key_Value;
    }
    
    /**
     * Selects the generator from the KeyOTPAlgo parameter by exact, case-sensitive match on
     * "hotp", "totp" or "ocra". Each generator receives this key's reference and cached policy
     * handle. An absent parameter makes new String(null) throw NullPointerException, which the
     * Throwable clause turns into InternalException. Any other value leaves the generator null and
     * produces IllegalArgumentException after the try block.
     */
    @Override
    public OTPGenerator getDefaultOTPGenerator() 
            throws InternalException
    {
        OTPGenerator otpGenerator;
        String oTPAlgo;
        Attribute2[] keyParams;
        char[] value;

        synchronized (lock) 
        {
            otpGenerator = null;
            oTPAlgo = null;
            keyParams = null;
            value = null;

            try 
            {
                keyParams = openStore().listTokens(keyReference);
                value = (char[]) ParameterUtils.
                        getValue(keyParams, "KeyOTPAlgo");
                oTPAlgo = new String(value);
                if (oTPAlgo.equals("hotp")) 
                {
                    otpGenerator = new HotpGenerator(context, alias,
                            keyReference, getKeyHandle());
                } 
                else if (oTPAlgo.equals("totp")) 
                {
                    otpGenerator = new TotpGenerator(context, alias,
                            keyReference, getKeyHandle());
                } 
                else if (oTPAlgo.equals("ocra")) 
                {
                    otpGenerator = new OcraAlgorithm(context, alias,
                            keyReference, getKeyHandle());
                } 
            }
            catch (ProtectionException e) 
            {
                // ProtectionException is singled out and reported as a missing key, before the
                // catch-all turns every other failure into InternalException.
                throw new IllegalArgumentException("No key found with id: " + this.keyId.getId(), e);
            }
            catch (Throwable e) 
            {
                logger.error("<-- InternalException: " + "Unable to retrieve session key", e);
                throw new InternalException("Unable to retrieve session key", e);
            }

            if (otpGenerator == null) 
            {
                throw new IllegalArgumentException("Key " + keyId + 
                                                " is not a valid OTP key");
            }

            return otpGenerator;
        }
    }
    
    @Override
    public byte[] getEncoded()  throws UnsupportedDeviceException,
            AuthenticationException, InvalidPasswordException,
            LostCredentialsException, InternalException,
            FingerprintAuthenticationRequiredException,
            FingerprintNotEnrolledException
    {
        byte[] encodedKey = null;
        try
        {
            // Without a password, a PasswordRequiredException from exportKey is reported as
            // InternalException, because this variant does not declare it.
            encodedKey = exportKey(null);
        }
        catch (ValidationException e) 
        {
            throw new FingerprintAuthenticationRequiredException(e.getMessage());
        } 
        catch (BiometricEnrollmentException e) 
        {
            throw new FingerprintNotEnrolledException(e.getMessage());
        }
        catch (PasswordRequiredException ex) 
        {
        	throw new InternalException(ex.getMessage());
        }

        return encodedKey;
    }
    
    /**
     * Same export as getEncoded(), but the password is passed on to unwrap the key, and
     * PasswordRequiredException is left to reach the caller.
     */
    @Override
    public byte[] getEncoded(char[] password) 
            throws UnsupportedDeviceException, AuthenticationException,
            InvalidPasswordException, LostCredentialsException,
            InternalException, FingerprintAuthenticationRequiredException,
            FingerprintNotEnrolledException, PasswordRequiredException
    {
        byte[] encodedKey = null;
        try
        {
            encodedKey = exportKey(password);
        }
        catch (ValidationException e) 
        {
            throw new FingerprintAuthenticationRequiredException(e.getMessage());
        } 
        catch (BiometricEnrollmentException e) 
        {
            throw new FingerprintNotEnrolledException(e.getMessage());
        }

        return encodedKey;
    }
    
    /**
     * Returns an empty format string for extractable keys and throws UnsupportedOperationException
     * otherwise.
     */
    @Override
    public String getFormat() 
            throws InternalException, UnsupportedDeviceException, LostCredentialsException
    {
        if (!isExtractable()) 
        {
            throw new UnsupportedOperationException("Key is not extractable");
        }

        return "";
    }
    
    @Override
    public KeyId getId() 
    {
        return this.keyId;
    }
    
    /**
     * Generator lookup by name always throws NotImplementedException; getDefaultOTPGenerator is
     * the only way to obtain a generator.
     */
    @Override
    public OTPGenerator getOTPGenerator(String algorithmName) throws NotImplementedException
    {
        throw new NotImplementedException();
    }
    
    @Override
    public String[] getOTPGeneratorNames() throws NotImplementedException
    {
        throw new NotImplementedException();
    }
    
    /**
     * Validates the key id and the property name against the four names getAttribute handles,
     * turning validation failures into IllegalArgumentException, then reads the value while
     * holding the shared static lock.
     */
    @Override
    public char[] getProperty(String paramPropertyID) throws LostCredentialsException
    {
        char[] value;

        Logger log;

        log = logger;
        if (log.isDebugEnabled()) 
        {
            log.debug("--> keyId = " + getId());
            log.debug("--> attribute = " + paramPropertyID);
        }

          List<CharSequence> acceptedAttributes = 
            new Vector<CharSequence>(4);

          
          acceptedAttributes.add("KeyCreationDate");
          acceptedAttributes.add("KeyExpiryDate");
          acceptedAttributes.add("KeyLabel");
          acceptedAttributes.add("KeyUsage");
        try 
        {
            ParameterValidator.validateIdentifier(helper, getId());
            ParameterValidator.validateKey(helper, paramPropertyID, acceptedAttributes);
        } 
        catch (ParameterException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } 
        catch (IdentifierException ex) 
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }

        synchronized (lock) 
        {
            value = getAttribute(paramPropertyID);
        }


        return value;
    }
    
    /**
     * Builds the policy from the context, alias and cached policy handle. An InternalException
     * from getKeyHandle passes through unchanged, and SecureRandomException is wrapped into
     * InternalException.
     */
    @Override
    public ProtectionPolicy getProtectionPolicy() 
            throws InternalException
    {
        ProtectionPolicy protection;

        protection = null;

        try 
        {
            protection = AuthFailure.createProtectionPolicy(context,
                                alias, getKeyHandle());
        } 
        catch (SecureRandomException e) 
        {
            throw new InternalException(e.getMessage(), e);
        }


        return protection;
    }
    
    /**
     * Delegates to isKeyExtractable, so a missing KeyExtractable parameter reports false.
     */
    @Override
    public boolean isExtractable() 
            throws LostCredentialsException, InternalException, UnsupportedDeviceException
    {
        return isKeyExtractable();
    }
}
