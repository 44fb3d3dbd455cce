package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.exception.ApplicationException;
import com.fennevio.ia.exception.IdentifierException;
import com.fennevio.ia.exception.ParameterException;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.MessageEnvelope;
import com.fennevio.ia.oauth.session.AuthFailure;
import com.fennevio.ia.oauth.session.ParameterValidator;
import com.fennevio.ia.oauth.session.TokenSession;
import com.fennevio.ia.text.Validator;
import com.fennevio.ia.util.encoding.base64.Base64Decoder;
import com.fennevio.ia.service.beans.KeyId;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.CredentialsExpiredException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.ServerProtocolException;
import com.fennevio.ia.service.exception.ServerUnsupportedOperationException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.transaction.Container;
import java.security.Key;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.KeyGenerator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container implementation
 */
public class ContainerImpl implements Container, Comparable {

    private static final Logger logger = LoggerFactory.getLogger(ContainerImpl.class);
    /**
     * Static, so key lookups in findKeys are serialized across all container instances, not just
     * this one.
     */
    private static Object lock = new Object();
    private Context context = null;
    private Validator keyStore = null;
    private int containerId;
    private long creationTime;
    private TokenSession containerData = null;
    private String userId;
    private String serverUrl;
    private String containerAlias;
    /**
     * Protocol version read from the store by getProtocolVersion; null until a stored value has
     * been found.
     */
    private String cachedName;

    /**
     * Each scope carries the text form held in label.
     */
    public enum Scope {
        USER("user"),
        RULE("rule");

        final String label;

        Scope(String textLabel) {
            this.label = textLabel;
        }
    }

    /**
     * Renews the container with the server. The request carries the device id, the action and the
     * stored protocol version, and is encrypted with the unlocked session key. The result holds
     * expires_in as its timestamp and access_token as its label. Its payload is the JSON decoded
     * from the activcode parameter.
     */
    private MessageEnvelope renewContainer(char[] passphrase) throws ServerOperationFailedException, RemoteException, ApplicationException, CredentialsExpiredException, ServerUnsupportedOperationException, ServerProtocolException {
        logger.debug("-->");
        String action = "renewcontainer";
        String ver;
        char[] id;
        char[] keyAuthenticationPolicy = null;
        char[] keyChannel = null;
        try {
            ver = getProtocolVersion();
            id = getInternalParameter("deviceid");
        } catch (Throwable th) {
            logger.error("<-- ManagementException: Cannot find os version from DeviceInfo: " + th.toString());
            throw new ApplicationException(th);
        }
        JSONObject authnData = new JSONObject();
        authnData.put("id", new String(id));
        authnData.put("action", action);
        authnData.put("ver", ver);

        JSONObject request = new JSONObject();
        request.put("authnData", authnData);

        Key keyMATS = null;
        KeyItem keyItem = null;

        // If the session key cannot be unlocked, a new key is generated instead; keyChannel and
        // keyAuthenticationPolicy then stay null and keyItem stays null, so no release happens on
        // any path.
        try {
            keyItem = unlockSessionKey(passphrase);
            Attribute2[] keyAttributes = keyItem.getAttributes();
            keyChannel = (char[]) ParameterUtils.getValue(keyAttributes, "KeyChannel");
            keyAuthenticationPolicy = (char[]) ParameterUtils.getValue(keyAttributes, "KeyAuthenticationPolicy");
            keyMATS = keyItem.getKey();
        } catch (Throwable th) {
            // No usable stored key: fall back to a freshly generated one
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES", CryptoEngine.providerName);
                keyGen.init(512);
                keyMATS = keyGen.generateKey();
            } catch (Throwable th2) {
                logger.error("<-- ManagementException: Keygeneration failure: " + th2.toString());
                throw new ApplicationException(th2);
            }
        }

        String clientRequest = null;
        try {
            Map<String, Object> header = new HashMap<String, Object>();
            header.put("version", ver);

            clientRequest = CharArrayCodec.encryptMessage(request, keyMATS.getEncoded(), header, getRandom());
        } catch (Throwable th3) {
            logger.error("<-- ManagementException: Message encryption failed", th3);
            // keyItem is released on every failure path before the exception leaves the method;
            // the parse step releases it in its finally block instead.
            if (keyItem != null) {
                keyItem.release();
            }
            throw new ApplicationException("Unable to encrypt request");
        }

        String serverReply = null;
        try {
            serverReply = getSession(this.serverUrl).sendRenewRequest(clientRequest, String.valueOf(id),
                    String.valueOf(keyAuthenticationPolicy), keyChannel, false);
        } catch (ServerOperationFailedException ifae) {
            if (keyItem != null) {
                keyItem.release();
            }
            logger.error("<-- Server Operation Failed Exception", ifae);
            throw ifae;
        } catch (ServerUnsupportedOperationException iuoe) {
            if (keyItem != null) {
                keyItem.release();
            }
            logger.error("<-- Server Unsupported Operation Exception", iuoe);
            throw iuoe;
        } catch (CredentialsExpiredException lce) {
            if (keyItem != null) {
                keyItem.release();
            }
            logger.error("<-- Credentials Expired Exception", lce);
            throw lce;
        } catch (Throwable th) {
            logger.error("<-- Remote Exception", th);
            if (keyItem != null) {
                keyItem.release();
            }
            throw new RemoteException(th.getMessage());
        }

        MessageEnvelope res = null;

        res = new MessageEnvelope();
        try {
            JSONObject response = (JSONObject) new JSONParser(1984).parse(serverReply);

            String failedJsonKey = null;

            JSONObject serverContext = (JSONObject) response.get("context");
            String accessToken = (String) response.get("access_token");
            long amseconds = (Long) response.get("expires_in");

            // Timestamp and label are set before the context is checked, but the envelope is never
            // returned when a later check fails.
            res.setTimestamp(amseconds);
            res.setLabel(accessToken);
            if (serverContext != null) {

                // The reply is decrypted with the same key that encrypted the request, so keyMATS
                // must not be replaced between encryption and this call.
                MessageEnvelope serverResponse = CharArrayCodec.decryptMessage((String) serverContext.get("param_renew"),
                        keyMATS.getEncoded(), new HashSet(), getRandom());
                JSONObject container = serverResponse.getPayload();

                // Each missing level of context, authnResponse, parameters or activcode gives its
                // own message. Only the first entry of parameters is read.
                if (container.containsKey("authnResponse")) {
                    JSONObject authnResponse = (JSONObject) container.get("authnResponse");
                    if (authnResponse.containsKey("parameters")) {
                        JSONArray parameters = (JSONArray) authnResponse.get("parameters");
                        if (!parameters.isEmpty()) {
                            JSONObject params = (JSONObject) parameters.get(0);
                            if (params.containsKey("activcode")) {
                                // The activation code is a Base64-encoded JSON document
                                String wrappedKey = (String) params.get("activcode");
                                Base64Decoder b64decoder = new Base64Decoder(wrappedKey);
                                byte[] clearwkKeyBin = b64decoder.decode();
                                String clearwkKey = new String(clearwkKeyBin, Base64Decoder.charset);

                                JSONParser jp2 = new JSONParser(1984);
                                response = (JSONObject) jp2.parse(clearwkKey);

                                res.setPayload(response);
                            } else {
                                failedJsonKey = "Failed to parse server response: key  activcode doesn't exist";
                            }
                        } else {
                            failedJsonKey = "Failed to parse server response: key  parameters is empty";
                        }
                    } else {
                        failedJsonKey = "Failed to parse server response: key  parameters doesn't exist";
                    }
                } else {
                    failedJsonKey = "Failed to parse server response: key  authnResponse doesn't exist";
                }
            } else {
                failedJsonKey = "Failed to parse server response: key  context doesn't exist";
            }

            // Failures are recorded in failedJsonKey rather than thrown where they occur, so there
            // is one throw point. It sits inside the try, so the catch below also handles it.
            if (failedJsonKey != null) {
                throw new ServerProtocolException("Failed to parse server response: " + failedJsonKey);
            }
        } catch (Exception e) {
            logger.error("<-- Exception", e);
            throw new ServerProtocolException("Unable to encrypt request", e);
        } finally {
            if (keyItem != null) {
                keyItem.release();
            }
        }
        return res;
    }

    private String getProtocolVersion() throws ProtectionException, NamedException, CodedCryptoException, ServiceException, SecureRandomException, ConfigException, WrappingException, ProcessingException, ValidationException, BiometricEnrollmentException, InvalidStateException, AuthenticationException2 {
        logger.debug("-->");
        // A found version is cached for the life of this instance. When none is stored, cachedName
        // stays null and the store is read again on the next call.
        if (cachedName == null) {
            SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerAlias);
            DataItem.DataItemId[] ids = openStore().findDataItems("PROPERTY_provProtocolVersion");
            char[] chars = null;
            DataItem dataItemVersion;
            if (ids == null || ids.length <= 0 || (dataItemVersion = openStore().readDataItem(ids[0], protector)) == null) {
                chars = null;
            } else {
                chars = CharArrayCodec.decodeChars(dataItemVersion.getData());
            }
            cachedName = chars != null ? String.valueOf(chars) : null;
            logger.debug("--<");
        }
        return cachedName;
    }

    /**
     * Writes a new protocol version only when one is already stored and differs from newVersion;
     * if none is stored, nothing is created. Every failure is logged and swallowed, so callers
     * never see an error.
     */
    private void updateProtocolVersion(String newVersion) {
        logger.debug("-->");
        try {
            String previousVersion = null;
            boolean needsUpdate = false;

            SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerAlias);
            DataItem.DataItemId[] ids = openStore().findDataItems("PROPERTY_provProtocolVersion");
            if (ids != null && ids.length > 0) {
                DataItem dataItem = openStore().readDataItem(ids[0], protector);
                String oldVersion = String.valueOf(CharArrayCodec.decodeChars(dataItem.getData()));
                if (!oldVersion.equals(newVersion)) {
                    needsUpdate = true;
                    previousVersion = oldVersion;
                    dataItem.setData(CharArrayCodec.encodeChars(newVersion.toCharArray()));
                    openStore().writeDataItem(dataItem, protector);
                    // Kept in step with the stored value so getProtocolVersion does not return the
                    // old version.
                    this.cachedName = newVersion;
                }
            }

            // The history is a comma-separated list of versions. Going from "1.0" to "2.0" with no
            // history creates "1.0,2.0"; a later change to "3.0" makes it "1.0,2.0,3.0".
            if (needsUpdate) {
                ids = openStore().findDataItems("PROPERTY_protocolVersionHistory");
                if (ids != null && ids.length > 0) {
                    DataItem dataItem = openStore().readDataItem(ids[0], protector);
                    String oldValue = String.valueOf(CharArrayCodec.decodeChars(dataItem.getData()));
                    String newValue = oldValue + "," + newVersion;
                    dataItem.setData(CharArrayCodec.encodeChars(newValue.toCharArray()));
                    openStore().writeDataItem(dataItem, protector);
                } else {
                    String newValue = previousVersion + "," + newVersion;
                    openStore().createDataItem("PROPERTY_protocolVersionHistory", null, CharArrayCodec.encodeChars(newValue.toCharArray()), protector);
                }
            }
        } catch (Throwable th) {
            logger.error("update Protocol Version failed !!: " + th.getMessage());
        }
        logger.debug("--<");
    }

    /**
     * Returns the keys matching params; an empty match gives an empty array. Only the four
     * attributes listed below may be used as filters.
     */
    @Override
    public com.fennevio.ia.service.transaction.Key[] findKeys(Parameter[] params) throws LostCredentialsException, InternalException, UnsupportedDeviceException {
        logger.debug("-->");
        List<CharSequence> allowedKeys = new Vector(4);
        allowedKeys.add("KeyCreationDate");
        allowedKeys.add("KeyExpiryDate");
        allowedKeys.add("KeyLabel");
        allowedKeys.add("KeyUsage");
        try {
            ParameterValidator.validateParameters(keyStore, params, allowedKeys, null, null, false);
        } catch (ParameterException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }

        AbstractCollection<com.fennevio.ia.service.transaction.Key> result = new ArrayList<>();
        KeyId[] keyIds = null;
        synchronized (lock) {
            try {
                KeyItem.KeyItemId[] store = null;
                // Only the first parameter decides the search. When it is KeyLabel, the lookup
                // uses that label alone and any other parameters are not applied.
                if (params[0].getId().equalsIgnoreCase("KeyLabel")) {
                    store = openStore().findKeysByLabel(new String(params[0].getValue()));
                } else {
                    Attribute2[] keyAtts = AuthFailure.toAuthParameters(params);
                    store = openStore().findKeysByAttributes(keyAtts);
                }
                keyIds = AuthFailure.toKeyIds(store);
            } catch (AuthenticationException2 ike) {
                logger.error("<-- WipedKeyStoreException: Cannot find device key", ike);
                throw new LostCredentialsException("Content is not available");
            } catch (NamedException wrapex) {
                throw new IllegalArgumentException(wrapex.getMessage(), wrapex);
            } catch (SecureRandomException ex) {
                throw new InternalException(ex.getMessage());
            } catch (ConfigException ex) {
                throw new UnsupportedDeviceException(ex.getMessage());
            } catch (WrappingException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            } catch (ProcessingException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
            // The first id that cannot be converted aborts the whole call; no partial list is
            // returned.
            for (KeyId id : keyIds) {
                try {
                    KeyItem.KeyItemId keyId = AuthFailure.toKeyId(id);
                    result.add(new SecureKey(context, containerAlias, keyId));
                } catch (IdentifierException nse) {
                    logger.error("<-- InvalidIdentifierException: Id " + containerId + " is not supported", nse);
                    throw new IllegalArgumentException(nse.getMessage(), nse);
                }
            }

        }
        logger.debug("<-- " + keyIds.length + " Key IDs returned");
        return result.toArray(new com.fennevio.ia.service.transaction.Key[result.size()]);
    }

    /**
     * Returns the stored value of one allowed property. An undefined property gives an empty
     * array. A property that is found but cannot be read gives null.
     */
    @Override
    public char[] getProperty(String param) throws InternalException, UnsupportedDeviceException, InvalidPasswordException, AuthenticationException, LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException {
        logger.debug("--> param=" + param);
        List allowedKeys = new Vector(8);
        allowedKeys.add("transactionURI");
        allowedKeys.add("serverDomain");
        allowedKeys.add("serverChannel");
        allowedKeys.add("appcustomization");
        allowedKeys.add("devicesn");
        allowedKeys.add("deviceid");
        allowedKeys.add("provProtocolVersion");
        allowedKeys.add("creationDate");
        allowedKeys.add("expiryDate");
        allowedKeys.add("renewalDate");
        try {
            ParameterValidator.validateKey(keyStore, param, allowedKeys);
        } catch (ParameterException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        char[] result = null;
        try {
            SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerAlias);
            // devicesn and deviceid are stored under their own names, every other property under a
            // prefixed name. For example, "expiryDate" is looked up as "PROPERTY_expiryDate".
            String key = param.equalsIgnoreCase("devicesn") || param.equalsIgnoreCase("deviceid") ? param : "PROPERTY_" + param;

            DataItem.DataItemId[] ids = openStore().findDataItems(key);
            if (ids != null && ids.length > 0) {
                DataItem dataItem = openStore().readDataItem(ids[0], protector);
                result = dataItem != null ? CharArrayCodec.decodeChars(dataItem.getData()) : null;
                if (logger.isDebugEnabled()) {
                    logger.debug("Property " + param + " = " + (result != null ? new String(result) : null));
                }
            } else {
                logger.debug("Property " + param + " is not defined");
                result = new char[0];
            }

        } catch (NamedException wrapex) {
            throw new IllegalArgumentException(wrapex.getMessage(), wrapex);
        } catch (SecureRandomException ex) {
            throw new InternalException();
        } catch (ConfigException ex) {
            throw new UnsupportedDeviceException(ex.getMessage());
        } catch (WrappingException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } catch (ProcessingException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } catch (AuthenticationException2 ex) {
            throw new LostCredentialsException(ex.getMessage());
        } catch (ProtectionException pex) {
            logger.error("Unable to find property value: " + pex.toString());
            throw new IllegalArgumentException(pex.getMessage(), pex);
        } catch (CodedCryptoException ex) {
            throw new AuthenticationException(ex.getMessage());
        } catch (ServiceException ex) {
            throw new InvalidPasswordException(ex.getMessage());
        } catch (ValidationException ex) {
            throw new FingerprintAuthenticationRequiredException(ex.getMessage());
        } catch (BiometricEnrollmentException ex) {
            throw new FingerprintNotEnrolledException(ex.getMessage());
        } catch (InvalidStateException ex) {
            throw new InternalException(ex.getMessage());
        }
        logger.debug("<-- value returned");
        return result;

    }

}
