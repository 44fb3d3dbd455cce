package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.keystore.DeviceInfoProvider;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.text.Validator;
import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.manager.SDKConstants;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;
import com.fennevio.ia.service.transaction.Container;
import com.fennevio.ia.service.transaction.KeySpec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container implementation tied to one containerAlias. Key store lookups, protection policies and
 * secure tokens are all resolved against that alias and this instance's context.
 */
public class ContainerImpl implements Container, Comparable {
    private static final Logger logger = LoggerFactory.getLogger(ContainerImpl.class);
    private static Object lock = new Object();
    private Context context = null;
    private Validator keyStore = null;
    private com.fennevio.ia.client.core.validation.ContainerData containerData = null;
    private int containerId;
    private String containerFriendlyName;
    private String serverUrl;
    private String userId;
    private String containerAlias;
    private long creationTime;
    private ConnectionConfiguration connectionConfiguration;

    /**
     * The label is what goes to the server as the "reason" field of a deletecontainer request.
     */
    public enum Scope {
        USER("user"),
        RULE("rule");
        final String label;

        Scope(String value) {
            label = value;
        }
    }

    /**
     * Validates the inputs, fetches the pending transactions and returns their ids as char arrays.
     * Entries whose txId is null or empty are skipped, so the result can be an empty array but
     * never holds an empty id.
     */
    private char[][] getTransactionIds(char[] password, Parameter[] parameters)
            throws com.fennevio.ia.exception.ApplicationException, RemoteException,
            InternalException, FingerprintAuthenticationRequiredException {
        Logger logger = ContainerImpl.logger;
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("--> name =").append(containerFriendlyName).toString());
        }
        int index;
        try {
            index = 0;
            Vector<CharSequence> messages = new Vector<>(0);
            com.fennevio.ia.oauth.session.ParameterValidator.validateParameters(keyStore, parameters, messages, null, null, true);
            // The password must be 1 to 1000 characters from PASSWORD_CHARACTERS. A
            // ParameterException from either check surfaces to the caller as
            // IllegalArgumentException.
            com.fennevio.ia.oauth.session.ParameterValidator.validateSecret(keyStore, "password", password, com.fennevio.ia.text.StringTable.PASSWORD_CHARACTERS, 1, 1000, true);
        } catch (com.fennevio.ia.exception.ParameterException parameterEx) {
            throw new IllegalArgumentException(parameterEx.getMessage(), parameterEx);
        }
        String response = fetchPendingTransactions(password);
        AbstractCollection transactionIds = new ArrayList<>();
        try {
            AbstractMap contextMap = (JSONObject) ((JSONObject) new JSONParser(1984).parse(response)).get("context");
            // "ver" is optional. When present, it updates the stored protocol version before any
            // ids are read.
            if (contextMap.containsKey("ver")) {
                updateProtocolVersion((String) contextMap.get("ver"));
            }
            // txIds is itself a JSON string, so it is parsed a second time to reach the
            // "transactionids" array.
            String txIds = (String) contextMap.get("txIds");
            JSONArray txArray = (JSONArray) ((JSONObject) new JSONParser(1984).parse(txIds)).get("transactionids");
            for (; index < txArray.size(); index++) {
                String txId = (String) ((JSONObject) txArray.get(index)).get("txId");
                if (txId != null && !"".equals(txId)) {
                    transactionIds.add(txId.toCharArray());
                }
            }
        } catch (ParseException parseEx) {
            throw new com.fennevio.ia.exception.ApplicationException("Failed to parse server response", parseEx);
        }
        ContainerImpl.logger.debug("--<");
        return (char[][]) transactionIds.toArray(new char[transactionIds.size()][]);
    }

    /**
     * Tells the server to delete this container for the given scope and rule. Below protocol v6 it
     * returns without sending anything. Every exit after the session key is unlocked releases
     * keyItem.
     */
    protected final void deleteDevice(Scope scope, String ruleId, char[] password) throws RemoteException, AuthenticationException,
            PasswordExpiredException, com.fennevio.ia.exception.ApplicationException {
        Logger log = ContainerImpl.logger;
        log.debug("-->");
        String protocolVersion;
        char[] os;
        char[] osVersion;
        char[] deviceId;
        char[] deviceSerial;
        char[] deviceName;
        char[] keyStoreType;
        char[] model;
        char[] rooted;
        char[] fingerprintCapable;
        char[] locale;
        char[] manufacturer;
        try {
            protocolVersion = fetchProtocolVersion();
            log.debug(new StringBuilder("Using protocol version ").append(protocolVersion).toString());
            // Only a comparator result of -1 stops here. The device properties are read only once
            // the version is accepted.
            if (com.fennevio.ia.client.core.util.version.VersionComparator.compare(protocolVersion, "v6") == -1) {
                log.debug("Notify server it's only supported for V6+");
                return;
            }
            DeviceInfoProvider deviceInfo = new DeviceInfoProvider(context);
            os = deviceInfo.getProperty("os");
            osVersion = deviceInfo.getProperty("osversion");
            deviceId = getInternalParameter("deviceid");
            deviceSerial = getInternalParameter("devicesn");
            deviceName = getInternalParameter("devicename");
            keyStoreType = deviceInfo.getProperty("keystore");
            deviceInfo.getProperty("manufacturer");
            model = deviceInfo.getProperty("model");
            rooted = deviceInfo.getProperty("isrooted");
            fingerprintCapable = deviceInfo.getProperty("fingerprintcapable");
            locale = deviceInfo.getProperty("devicelocale");
            manufacturer = deviceInfo.getProperty("manufacturer");
        } catch (Throwable ex) {
            ContainerImpl.logger.error(new StringBuilder("<-- ManagementException: ").append(ex.toString()).toString());
            throw new com.fennevio.ia.exception.ApplicationException(ex);
        }
        AbstractMap<String, Object> request = new JSONObject();
        request.put("action", "deletecontainer");
        request.put("ver", protocolVersion);
        request.put("id", new String(deviceId));
        request.put("reason", scope.label);
        request.put("ruleid", ruleId);
        AbstractMap<String, Object> deviceInfoMap = new JSONObject();
        deviceInfoMap.put("os", new String(os));
        deviceInfoMap.put("osversion", new String(osVersion));
        deviceInfoMap.put("keystore", new String(keyStoreType));
        deviceInfoMap.put("manufacturer", new String(manufacturer));
        deviceInfoMap.put("model", new String(model));
        deviceInfoMap.put("isRooted", new String(rooted));
        deviceInfoMap.put("isFPenabled", new String(fingerprintCapable));
        deviceInfoMap.put("devicesn", new String(deviceSerial));
        deviceInfoMap.put("devicefriendlyname", new String(deviceName));
        deviceInfoMap.put("local", new String(locale));
        AbstractMap<String, Object> containerInfoMap = new JSONObject();
        containerInfoMap.put("containerid", Long.toString(containerId));
        containerInfoMap.put("containerfriendlyname", containerFriendlyName);
        deviceInfoMap.put("containerinfo", containerInfoMap);
        request.put("deviceinfo", deviceInfoMap);
        JSONObject payload = new JSONObject();
        payload.put("authnData", request);
        log.debug(new StringBuilder("deviceDeletationResponse: ").append(request).toString());
        char[] keyAuthPolicy = null;
        com.fennevio.ia.store.KeyItem keyItem;
        Key key;
        char[] keyChannel;
        // Use the stored session key; fall back to a freshly generated AES key when it cannot be retrieved
        outer: {
            middle: {
                inner: {
                    try {
                        keyItem = unlockSessionKey(password);
                        keyAuthPolicy = null;
                    } catch (PasswordExpiredException ex) {
                        throw ex;
                    } catch (AuthenticationException ex) {
                        throw ex;
                    } catch (Throwable ex) {
                        keyItem = null;
                        break inner;
                    }
                    com.fennevio.ia.store.Attribute2[] attributes;
                    try {
                        attributes = keyItem.getAttributes();
                        keyChannel = (char[]) com.fennevio.ia.crypto.provider.ParameterUtils.getValue(attributes, "KeyChannel");
                        keyAuthPolicy = null;
                    } catch (Throwable ex) {
                        break inner;
                    }
                    try {
                        keyAuthPolicy = (char[]) com.fennevio.ia.crypto.provider.ParameterUtils.getValue(attributes, "KeyAuthenticationPolicy");
                    } catch (Throwable ex) {
                        break middle;
                    }
                    try {
                        key = keyItem.getKey();
                        break outer;
                    } catch (Throwable ex) {
                        break middle;
                    }
                }
                keyChannel = null;
            }
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES", com.fennevio.ia.crypto.provider.CryptoEngine.providerName);
                keyGen.init(512);
                key = keyGen.generateKey();
            } catch (Throwable ex) {
                ContainerImpl.logger.error(new StringBuilder("<-- ManagementException: Keygeneration failure: ").append(ex.toString())
                        .toString());
                throw new com.fennevio.ia.exception.ApplicationException(ex);
            }
        }
        String encrypted;
        try {
            // Protocol v5 and above uses the versioned envelope, which carries the version string
            // and a fresh random value. Older versions use the plain payload envelope.
            if (com.fennevio.ia.client.core.util.version.VersionComparator.compare(protocolVersion, "v5") >= 0) {
                Map<String, Object> versionMap = new HashMap<>();
                versionMap.put("version", protocolVersion);
                encrypted = com.fennevio.ia.crypto.CharArrayCodec.encryptEnvelope(payload, key.getEncoded(), versionMap, getRandom());
            } else {
                encrypted = com.fennevio.ia.crypto.MessageEnvelope.encryptPayload(payload, key.getEncoded(), null);
            }
        } catch (Throwable ex) {
            ContainerImpl.logger.error("<-- ManagementException: Message encryption failed", ex);
            if (keyItem != null) {
                keyItem.release();
            }
            throw new com.fennevio.ia.exception.ApplicationException("Unable to encrypt request");
        }
        String response;
        try {
            // The device id and key authentication policy travel as strings alongside the
            // encrypted body. keyChannel is passed as is and may be null.
            response = getSession(serverUrl).sendRequest(encrypted, String.valueOf(deviceId), String.valueOf(keyAuthPolicy), keyChannel, true);
        } catch (IOException ex) {
            ContainerImpl.logger.error("<-- RemoteException: ", ex);
            if (keyItem != null) {
                keyItem.release();
            }
            throw new RemoteException(ex.getMessage());
        } catch (Throwable ex) {
            ContainerImpl.logger.error("<-- Throwable: ", ex);
            if (keyItem != null) {
                keyItem.release();
            }
            throw new com.fennevio.ia.exception.ApplicationException(new StringBuilder("ManagementException: ").append(ex).toString());
        }
        Logger responseLogger;
        try {
            if (response == null) {
                throw new com.fennevio.ia.exception.ApplicationException("Response is null");
            }
            // The reply must hold context.authnResponse, a JSON string parsed again, whose
            // "response" equals "1". "reason" is optional and only logged.
            AbstractMap contextMap = (JSONObject) ((JSONObject) new JSONParser(1984).parse(response)).get("context");
            if (contextMap == null) {
                throw new com.fennevio.ia.exception.ApplicationException("context is null");
            }
            if (!contextMap.containsKey("authnResponse")) {
                throw new com.fennevio.ia.exception.ApplicationException("authnResponse is empty");
            }
            AbstractMap responseMap = com.fennevio.ia.json.util.JsonUtils.parseObject((String) contextMap.get("authnResponse"));
            if (!responseMap.containsKey("response")) {
                throw new com.fennevio.ia.exception.ApplicationException("Response is empty");
            }
            String responseValue = (String) responseMap.get("response");
            responseLogger = ContainerImpl.logger;
            responseLogger.debug(new StringBuilder("Device deletation response: ").append(responseValue).toString());
            if (!responseValue.equals("1")) {
                responseLogger.debug("Cannot delete device from server");
                throw new com.fennevio.ia.exception.ApplicationException("Cannot delete device from server");
            }
            responseLogger.debug("Device has been deleted from the server");
            if (responseMap.containsKey("reason")) {
                String reason = (String) responseMap.get("reason");
                responseLogger.debug(new StringBuilder("Server reason: ").append(reason).toString());
            }
        } catch (Throwable ex) {
            try {
                ContainerImpl.logger.error(new StringBuilder("<--  parse response failure: ").append(ex.toString()).toString());
                if (keyItem != null) {
                    keyItem.release();
                }
                throw new com.fennevio.ia.exception.ApplicationException(new StringBuilder("parse response failure: ").append(ex).toString());
            } finally {
                if (keyItem != null) {
                    keyItem.release();
                }
            }
        }
        if (keyItem != null) {
            keyItem.release();
        }
        responseLogger.info("notify server delete OK");
        responseLogger.debug("--<");
    }

    /**
     * Unlocks the first key whose KeyUsage is the transaction-protection usage, using a token
     * built from that key's policy and the password. No matching key means keyIds[0] fails, which
     * ends as ApplicationException through the final catch.
     */
    private com.fennevio.ia.store.KeyItem unlockSessionKey(char[] password) throws com.fennevio.ia.exception.ApplicationException, AuthenticationException,
            PasswordExpiredException, LostCredentialsException {
        try {
            com.fennevio.ia.store.Attribute2[] attributes = {new com.fennevio.ia.store.Attribute2("KeyUsage",
                    SDKConstants.KEY_PROPERTY_USAGE_TXPROTECT)};
            String[] keyIds = openStore().findKeyIds(attributes);
            com.fennevio.ia.store.Policy.PolicyId policyId = openStore().getPolicyIdForKey(keyIds[0]);
            com.fennevio.ia.store.Policy policy = new com.fennevio.ia.a.d.policy2.PolicyManager(context, containerAlias).getPolicy(policyId);
            com.fennevio.ia.token.SecureToken secureToken = com.fennevio.ia.cipher.wrap.ProtectorFactory.createToken(context, containerAlias, policy, password);
            return openStore().unlockKeys(keyIds, secureToken)[0];
        } catch (com.fennevio.ia.error.CodedCryptoException codedEx) {
            ContainerImpl.logger.error("<-- AuthenticationException: SessionKey password incorrect", codedEx);
            throw new AuthenticationException(codedEx.getMessage(), codedEx.getCode());
        } catch (com.fennevio.ia.error.ExpiringException expiredEx) {
            ContainerImpl.logger.error("<-- PasswordExpiredException: Password expired", expiredEx);
            throw new PasswordExpiredException(expiredEx.getMessage(), expiredEx.getDate().getTime());
        } catch (AuthenticationException2 wipedEx) {
            ContainerImpl.logger.error("<-- WipedKeyStoreException: device key has been lost", wipedEx);
            throw new LostCredentialsException("Unable to retrieve previous secure data");
        } catch (Throwable ex) {
            ContainerImpl.logger.error(new StringBuilder("<-- ManagementException: ").append("Unable to retrieve session key").toString(),
                    ex);
            throw new com.fennevio.ia.exception.ApplicationException("Unable to retrieve session key", ex);
        }
    }

    /**
     * Same unlock and exception mapping as unlockSessionKey, but for one known key item. The
     * policy comes from that item's own policy id.
     */
    private com.fennevio.ia.store.KeyItem unlockKey(char[] password, com.fennevio.ia.store.KeyItem.KeyItemId keyItemId)
            throws com.fennevio.ia.exception.ApplicationException,
            AuthenticationException, PasswordExpiredException, LostCredentialsException {
        try {
            com.fennevio.ia.store.Policy.PolicyId policyId = openStore().getPolicyId(keyItemId);
            com.fennevio.ia.store.Policy policy = new com.fennevio.ia.a.d.policy2.PolicyManager(context, containerAlias).getPolicy(policyId);
            com.fennevio.ia.token.SecureToken secureToken = com.fennevio.ia.cipher.wrap.ProtectorFactory.createToken(context, containerAlias, policy, password);
            return openStore().unlockKey(keyItemId, secureToken);
        } catch (com.fennevio.ia.error.CodedCryptoException codedEx) {
            ContainerImpl.logger.error("<-- AuthenticationException: SessionKey password incorrect", codedEx);
            throw new AuthenticationException(codedEx.getMessage(), codedEx.getCode());
        } catch (com.fennevio.ia.error.ExpiringException expiredEx) {
            ContainerImpl.logger.error("<-- PasswordExpiredException: Password expired", expiredEx);
            throw new PasswordExpiredException(expiredEx.getMessage(), expiredEx.getDate().getTime());
        } catch (AuthenticationException2 wipedEx) {
            ContainerImpl.logger.error("<-- WipedKeyStoreException: device key has been lost", wipedEx);
            throw new LostCredentialsException("Unable to retrieve previous secure data");
        } catch (Throwable ex) {
            ContainerImpl.logger.error(new StringBuilder("<-- ManagementException: ").append("Unable to retrieve session key").toString(),
                    ex);
            throw new com.fennevio.ia.exception.ApplicationException("Unable to retrieve session key", ex);
        }
    }

    @Override
    public void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration) {
        // Validation runs before assignment, so a rejected configuration leaves the current one in
        // place.
        com.fennevio.ia.oauth.session.ParameterValidator.validateConnectionConfiguration(connectionConfiguration);
        this.connectionConfiguration = connectionConfiguration;
        // Drops containerData tied to the previous configuration.
        containerData = null;
    }

    /**
     * Imports a symmetric key given as a JWK and stores it under the given protection policy.
     * Internal store errors are mapped to the service exception types below.
     */
    @Override
    public com.fennevio.ia.service.transaction.Key addKey(KeySpec spec, ProtectionPolicy policy, char[] password)
            throws InternalException, UnsupportedDeviceException, LostCredentialsException, AuthenticationException,
            InvalidPasswordException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException,
            PasswordRequiredException {
        try {
            // Label and usage must be non-empty, then 1 to 128 characters from LABEL_CHARACTERS.
            if (com.fennevio.ia.crypto.CharArrayCodec.isNullOrEmpty(spec.getLabel()) || com.fennevio.ia.crypto.CharArrayCodec.isNullOrEmpty(spec.getUsage())) {
                throw new IllegalArgumentException("Label and usage cannot be null or empty");
            }
            com.fennevio.ia.oauth.session.ParameterValidator.validateSecret(keyStore, "label", spec.getLabel().toCharArray(), com.fennevio.ia.text.StringTable.LABEL_CHARACTERS, 1, 128, false);
            com.fennevio.ia.oauth.session.ParameterValidator.validateSecret(keyStore, "usage", spec.getUsage().toCharArray(), com.fennevio.ia.text.StringTable.LABEL_CHARACTERS, 1, 128, false);
            // Only "jwk" is accepted, in any letter case.
            if (!spec.getFormat().equalsIgnoreCase("jwk")) {
                throw new IllegalArgumentException("Format of the key should be specified as jwk");
            }
            if (policy == null || policy.getId() == null) {
                throw new IllegalArgumentException("Protection policy cannot be null");
            }
            // The caller's policy id is resolved against the policies stored for this container
            // alias.
            com.fennevio.ia.store.Policy.PolicyId policyId = new com.fennevio.ia.store.Policy.PolicyId(Long.valueOf(policy.getId().getId()).longValue());
            com.fennevio.ia.store.Policy storedPolicy = new com.fennevio.ia.a.d.policy2.PolicyManager(context, containerAlias).getPolicy(policyId);
            // The encoded key must be UTF-8 JSON. Its "k" member is the base64url key material.
            // For example, 22 unpadded characters decode to 16 bytes (AES-128), and 43 decode to
            // 32 bytes (AES-256).
            String json = new String(spec.getKeyEncoded(), "UTF-8");
            String keyValue = (String) ((JSONObject) new JSONParser(1984).parse(json)).get("k");
            byte[] keyBytes = new com.fennevio.ia.json.util.codec.Base64Url(keyValue).decode();
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            List<com.fennevio.ia.store.Attribute2> parameters = new ArrayList<>();
            // The imported key is stored as extractable raw AES.
            parameters.add(com.fennevio.ia.crypto.provider.ParameterUtils.createAttribute("KeyExtractable", Integer.valueOf(1)));
            parameters.add(com.fennevio.ia.crypto.provider.ParameterUtils.createAttribute("KeyAlgorithm", "AES"));
            parameters.add(com.fennevio.ia.crypto.provider.ParameterUtils.createAttribute("KeyFormat", "RAW"));
            // The returned handle refers to the stored item by id, not to the key bytes.
            com.fennevio.ia.store.KeyItem keyItem = addKeyItem(spec.getLabel(), spec.getUsage().toCharArray(), secretKeySpec, parameters, storedPolicy, password, false);
            return new KeyImpl(context, containerAlias, keyItem.getId());
        } catch (com.fennevio.ia.error.ItemException itemEx) {
            throw new InternalException(itemEx.getMessage());
        } catch (NamedException namedEx) {
            throw new IllegalArgumentException(namedEx.getMessage(), namedEx);
        } catch (com.fennevio.ia.error.SecureRandomException secureRandomEx) {
            throw new InternalException(secureRandomEx.getMessage());
        } catch (WrappingException wrappingEx) {
            throw new IllegalArgumentException(wrappingEx.getMessage(), wrappingEx);
        } catch (ConfigException configEx) {
            throw new UnsupportedDeviceException(configEx.getMessage());
        } catch (com.fennevio.ia.error.ProcessingException processingEx) {
            throw new IllegalArgumentException(processingEx.getMessage(), processingEx);
        } catch (AuthenticationException2 wipedEx) {
            throw new LostCredentialsException(wipedEx.getMessage());
        } catch (UnsupportedEncodingException encodingEx) {
            throw new IllegalArgumentException("key in KeySpec is not encoded with UTF-8", encodingEx);
        } catch (ParseException parseEx) {
            throw new IllegalArgumentException(parseEx.getMessage(), parseEx);
        } catch (com.fennevio.ia.exception.MissingParameterException missingParamEx) {
            throw new IllegalArgumentException(missingParamEx.getMessage(), missingParamEx);
        } catch (com.fennevio.ia.exception.ParameterException parameterEx) {
            throw new IllegalArgumentException(parameterEx.getMessage(), parameterEx);
        } catch (com.fennevio.ia.error.CodedCryptoException codedEx) {
            // A wrong password surfaces as AuthenticationException here, without the error code
            // that unlockKey keeps.
            throw new AuthenticationException(codedEx.getMessage());
        } catch (com.fennevio.ia.error.ServiceException serviceEx) {
            throw new InvalidPasswordException(serviceEx.getMessage());
        } catch (com.fennevio.ia.error.ValidationException validationEx) {
            throw new FingerprintAuthenticationRequiredException(validationEx.getMessage());
        } catch (com.fennevio.ia.error.BiometricEnrollmentException biometricEx) {
            throw new FingerprintNotEnrolledException(biometricEx.getMessage());
        } catch (com.fennevio.ia.error.InvalidStateException stateEx) {
            throw new PasswordRequiredException(stateEx.getMessage());
        }
    }
}
