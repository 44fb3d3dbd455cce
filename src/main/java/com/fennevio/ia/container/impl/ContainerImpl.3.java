package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.text.Validator;
import com.fennevio.ia.error.ProtectionException;
import com.fennevio.ia.error.NamedException;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.keystore.DeviceInfoProvider;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.DataItemId;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.MessageEnvelope;
import com.fennevio.ia.exception.ParameterException;
import com.fennevio.ia.exception.ApplicationException;
import com.fennevio.ia.oauth.session.TokenSession;
import com.fennevio.ia.oauth.session.ParameterValidator;
import com.fennevio.ia.oauth.session.VersionUtil;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.b.b.a.rules.PkiTokenExecutor;
import com.fennevio.ia.text.StringTable;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.transaction.Container;
import java.security.Key;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container implementation. Every public operation shown locks on one static object, so calls are
 * serialized across all instances, not just per container.
 */
public class ContainerImpl implements Container, Comparable {
	public enum Scope {
	    USER("user"), RULE("rule");

	    final String label;

	    Scope(String label) {
	        this.label = label;
	    }
	};

	/** logger instance */
	private static final Logger logger = LoggerFactory.getLogger(ContainerImpl.class);
    /** synchronization lock */
	private static Object lock = new Object();
    /** application context */
	private Context context = null;
	/** validator passed to the parameter checks */
    private Validator keyStore = null;
    /** container session data */
    private TokenSession containerData = null;
    /** container id */
    private int containerId;
    /** container friendly name */
	private String containerFriendlyName;
    /** back-end URL */
    private String serverUrl;
    /** user ID */
    private String userId;
    /** container alias */
    private String containerAlias;
    /** container policy, loaded on first use */
    private Policy containerPolicy;
    /** creation time */
    private long creationTime;

	@Override
	public void setProperty(final String key, final char[] value)
			throws InternalException, UnsupportedDeviceException, LostCredentialsException,
			AuthenticationException, InvalidPasswordException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException {

		logger.debug("--> param=" + key);

		List<CharSequence> keysToBeIgnored = new Vector<CharSequence>(6);
		keysToBeIgnored.add("transactionURI");

		try {
			ParameterValidator.validateKey(keyStore, key, keysToBeIgnored);
			// The value must match the property pattern and be 1 to 1024 characters long.
			ParameterValidator.validateSecret(keyStore, "Property value", value, StringTable.propertyValuePattern, 1, 1024, true);
		} catch (ParameterException pe) {
			throw new IllegalArgumentException(pe.getMessage(), pe);
		}

		synchronized (lock) {
			try {
				// Properties are stored under the label "PROPERTY_" plus the key. For example, key
				// "appcustomization" gives "PROPERTY_appcustomization", which is the same item
				// updateDevice writes from the server response.
				String uniqueLabel = "PROPERTY_" + key;

				// An existing property is removed first, so a null or empty value deletes it.
				DataItemId[] dataItemsIds = openStore().listDataItemIdsByLabel(uniqueLabel);
				if (dataItemsIds != null && dataItemsIds.length > 0) {
					// Only the first item found under the label is deleted; any further items with
					// the same label stay in the store.
					openStore().deleteDataItem(dataItemsIds[0]);

					if (logger.isDebugEnabled())
						logger.debug("Removed existing property " + key);
				}

				// If the property value is null or its length is 0, there is
				// nothing to be stored.
				if (value != null && !CharArrayCodec.isEmpty(value)) {
					SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerAlias);
					openStore().addDataItem(uniqueLabel, null/*attributes*/, CharArrayCodec.toBytes(value), protector);

			        if (logger.isDebugEnabled())
			        	logger.debug("Add Property " + key);
				}
			} catch (NamedException ne) {
				// Store and crypto errors become caller-facing exceptions. ServiceException maps
				// to an invalid password, CodedCryptoException to an authentication failure,
				// AuthenticationException2 to lost credentials, and ValidationException to a
				// fingerprint requirement, the same mapping updateDevice uses.
				throw new IllegalArgumentException(ne.getMessage(), ne);
			} catch (SecureRandomException e) {
				throw new InternalException();
			} catch (ConfigException e) {
				throw new UnsupportedDeviceException(e.getMessage());
			} catch (WrappingException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			} catch (ProcessingException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			} catch (AuthenticationException2 e) {
				throw new LostCredentialsException(e.getMessage());
			} catch (ProtectionException e) {
				logger.error("Unable to find property value: " + e.toString());
				throw new IllegalArgumentException(e.getMessage(), e);
			} catch (CodedCryptoException e) {
				throw new AuthenticationException(e.getMessage());
			} catch (ServiceException e) {
				throw new InvalidPasswordException(e.getMessage());
			} catch (ValidationException e) {
				throw new FingerprintAuthenticationRequiredException(e.getMessage());
			} catch (BiometricEnrollmentException e) {
				throw new FingerprintNotEnrolledException(e.getMessage());
			} catch (InvalidStateException e) {
				throw new InternalException(e.getMessage());
			}
		}
		logger.debug("--<");
	}

	private Policy getContainerPolicy() throws ConfigException, ProcessingException, SecureRandomException, NamedException, WrappingException, AuthenticationException2, InternalException {
		// The policy is loaded once and cached. If no policy is found, an exception is thrown and
		// the field stays null, so the next call tries again. This method takes no lock itself.
		if (containerPolicy == null) {
			PolicyManager policyManager = new PolicyManager(context, containerAlias);
			Attribute2[] attrQuery = new Attribute2[] {ParameterUtils.createParameter("containerPolicy", "containerPolicy")};
			Policy[] clientPolicy = policyManager.getPolicies(attrQuery);
			if (clientPolicy.length == 0) {
				throw new InternalException("Could not find container policy");
			}
			// Only the first matching policy is used when several are returned.
			containerPolicy = clientPolicy[0];
		}
		return containerPolicy;
	}

	@Override
	public char[][] retrieveTransactionsIds(final char[] password, final Parameter[] params)
			throws RemoteException, InternalException, FingerprintAuthenticationRequiredException {
		if (logger.isDebugEnabled())
			logger.debug("--> name =" + containerFriendlyName);

		try {
			final Vector<CharSequence> ignoreKeys = new Vector<CharSequence>(0);
			ParameterValidator.validateParameters(keyStore, params, ignoreKeys, null, null, true);

			// The password must match the password pattern and be 1 to 1000 characters long.
			ParameterValidator.validateSecret(keyStore, "password", password, StringTable.passwordPattern, 1, 1000, true);
		} catch (ParameterException pe) {
			throw new IllegalArgumentException(pe.getMessage(), pe);
		}

		// An empty array is the starting value. An ApplicationException from the lookup is
		// reported as a RemoteException instead.
		char[][] response = new char[][] {};

		synchronized (lock) {
			logger.debug("Retrieve pending transactions");

			try {
				response = this.getTransactionIds(password, params);
			} catch (ApplicationException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		logger.debug("--<");
		return response;
	}

	public final void updateDevice(final String name, final char[] value, final char[] password, final Parameter[] params)
			throws RemoteException, AuthenticationException, UnsupportedDeviceException,
			InternalException, InvalidPasswordException, LostCredentialsException, FingerprintAuthenticationRequiredException {

		if (logger.isDebugEnabled())
			logger.debug("--> name =" + name);

		try {
			final Vector<CharSequence> ignoreKeys = new Vector<CharSequence>(0);
			ParameterValidator.validateParameters(keyStore, params, ignoreKeys, null, null, true);

			// Only a push id value is checked against the pattern, for 1 to 2048 characters. The
			// name itself is limited to "pushid" or "devicename" by the key check below.
			if ("pushid".equals(name))
				ParameterValidator.validateSecret(keyStore, name, value, "^([A-Za-z0-9\\-_:])*$", 1, 2048, false);

			final String[] valid = { "pushid", "devicename" };
			ParameterValidator.validateKeys(keyStore, name, valid);

		} catch (ParameterException pe) {
			throw new IllegalArgumentException(pe.getMessage(), pe);
		}

		synchronized (lock) {
			logger.debug("Update " + name);

			KeyItem sessionKey = null;
			try {
				logger.debug("-->");

				// Build application update request
				String clientVersion;
				DeviceInfoProvider deviceInfo;
				char[] konectVersion;
				char[] deviceOsVersion;
				char[] deviceLocale;
				char[] appDeviceId;
				char[] appDeviceSn;
				char[] deviceKeyStore;

				try {
					// Any failure while gathering version or device data becomes an
					// ApplicationException, which the outer catch reports as a RemoteException.
					clientVersion = getProtocolVersion();
					logger.debug("Using protocol version " + clientVersion);

					deviceInfo = new DeviceInfoProvider(context);
					konectVersion = deviceInfo.lookupPin("os");
					deviceOsVersion = deviceInfo.lookupPin("osversion");
					deviceLocale = deviceInfo.lookupPin("devicelocale");
					appDeviceId = this.getInternalParameter("deviceid");
					appDeviceSn = this.getInternalParameter("devicesn");
					deviceKeyStore = deviceInfo.lookupPin("keystore");
				} catch (Throwable t) {
					logger.error("<-- ManagementException: Cannot find os version from DeviceInfo: " + t.toString());
					throw new ApplicationException(t);
				}

				JSONObject clientRequest = new JSONObject();
				clientRequest.put("action", "appupdate");
				clientRequest.put("ver", clientVersion);
				String clientExtVersion = VersionUtil.readVersion(getClass(), "ac-txsign-android");
				clientRequest.put("cver", clientExtVersion);

				JSONObject deviceinfo = new JSONObject();
				deviceinfo.put("id", new String(appDeviceId));
				deviceinfo.put("os", new String(konectVersion));
				deviceinfo.put("osver", new String(deviceOsVersion));
				if ("pushid".equals(name))
					deviceinfo.put("pushid", new String(value));
				deviceinfo.put("devicesn", new String(appDeviceSn));
				if ("devicename".equals(name))
					deviceinfo.put("devicefriendlyname", new String(value));
				deviceinfo.put("keystore", new String(deviceKeyStore));
				deviceinfo.put("locale", new String(deviceLocale));

				JSONObject containerinfo = new JSONObject();
				// The int container id is sent as a decimal string, for example 42 becomes "42".
				containerinfo.put("containerid", Long.toString(containerId));
				// Include the container friendly name
				containerinfo.put("containerfriendlyname", containerFriendlyName);
				deviceinfo.put("containerinfo", containerinfo);

				clientRequest.put("deviceinfo", deviceinfo);

				// Build authn request containing the app update payload
				JSONObject outerMostObject = new JSONObject();
				outerMostObject.put("authnData", clientRequest);

				// Compute several session-specific values for use in the authentication request
				// (notably the sym session key that will be used to encrypt all messages)
				char[] keyChannel = null;
				char[] keyAuthPolicy = null;
				Key sessionSecretKey = null;
				try {
					// The session key is unlocked with the caller's password. From here on, every
					// exit path calls reset on it: after an encryption failure, after a send
					// failure, and in the finally block below.
					sessionKey = this.unlockSessionKey(password);

					Attribute2[] attrs = sessionKey.getAttributes();
					keyChannel = (char[])ParameterUtils.getValue(attrs, "KeyChannel");
					keyAuthPolicy = (char[])ParameterUtils.getValue(attrs, "KeyAuthenticationPolicy");
					sessionSecretKey = sessionKey.getKey();
				} catch (Throwable t) {
					// The stored session key cannot be unlocked: the request is not sent
					logger.error("<-- Unable to unlock session key: " + t.toString());
					// Caller-facing exceptions are rethrown unchanged first. Store-level ones are
					// then mapped the same way as in setProperty. Anything else becomes an
					// ApplicationException and reaches the caller as a RemoteException.
					if (t instanceof InvalidPasswordException)
						throw (InvalidPasswordException) t;
					if (t instanceof AuthenticationException)
						throw (AuthenticationException) t;
					if (t instanceof LostCredentialsException)
						throw (LostCredentialsException) t;
					if (t instanceof FingerprintAuthenticationRequiredException)
						throw (FingerprintAuthenticationRequiredException) t;
					if (t instanceof UnsupportedDeviceException)
						throw (UnsupportedDeviceException) t;
					if (t instanceof InternalException)
						throw (InternalException) t;
					if (t instanceof ServiceException)
						throw new InvalidPasswordException(t.getMessage());
					if (t instanceof CodedCryptoException)
						throw new AuthenticationException(t.getMessage());
					if (t instanceof AuthenticationException2)
						throw new LostCredentialsException(t.getMessage());
					if (t instanceof ValidationException)
						throw new FingerprintAuthenticationRequiredException(t.getMessage());
					throw new ApplicationException(t);
				}

				// Now encrypt the inner JSON object
				String response;
				try {
					// Protocol version v5 or later uses the message format with a version header.
					// Older versions use the plain payload envelope without headers.
					if (PkiTokenExecutor.compareVersions(clientVersion, "v5") >= 0) {
						Map<String, Object> headers = new HashMap<String, Object>();
						headers.put("version", clientVersion);

						response = CharArrayCodec.encryptMessage(outerMostObject, sessionSecretKey.getEncoded(), headers, getRandom());
					} else {
						response = MessageEnvelope.encryptPayload(outerMostObject, sessionSecretKey.getEncoded(), null);
					}
				} catch (Throwable t) {
					logger.error("<-- ManagementException: Message encryption failed", t);

					if (sessionKey != null)
						sessionKey.reset();

					throw new ApplicationException("Unable to encrypt request");
				}

				// Send the encrypted request to server and receive response
				String svResponse;
				try {
					// The device id and authentication policy are passed as strings, while the key
					// channel stays a char array.
					svResponse = getSession(serverUrl).signRequest(response, String.valueOf(appDeviceId), String.valueOf(keyAuthPolicy), keyChannel, true);
				} catch (Throwable t) {
					logger.error("<-- RemoteException", t);

					if (sessionKey != null)
						sessionKey.reset();

					throw new RemoteException(t.getMessage());
				}

				// Everything is OK - now we have to handle application-specific
				// customizations contained in the JSON response.
				try {
					JSONParser parser = new JSONParser(1984);
					JSONObject json = (JSONObject)parser.parse(svResponse);
					JSONObject appContext = (JSONObject)json.get("context");

					if (appContext != null) {
						// Update client protocol version if needed
						if (appContext.containsKey("ver")) {
							updateProtocolVersion((String)appContext.get("ver"));
						}

						if (appContext.containsKey("containercustomization")) {
							HashSet<String> excluded = new HashSet<String>();

							String payload = (String)appContext.get("containercustomization");

							// Check if app-specific customization is present
							String appCustomization = (String)CharArrayCodec.decryptMessage(payload, sessionSecretKey.getEncoded(), excluded, getRandom())
									.getPayload().get("appcustomization");
							if (appCustomization != null) {
								SecureStore st = KeyStoreRegistry.openDefaultKeystore(context, containerAlias);
								SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerAlias);

								String uniqueLabel = "PROPERTY_appcustomization";
								DataItemId dataItemIds[] = st.listDataItemIdsByLabel(uniqueLabel);
								// With no stored customization a new item is added. Otherwise the
								// existing item is overwritten only when its content differs.
								if (dataItemIds == null || dataItemIds.length == 0) {
									logger.debug("No app customization found, update with new one");

									st.addDataItem(uniqueLabel, null/*attributes*/, CharArrayCodec.toBytes(appCustomization.toCharArray()), protector);
									logger.info("App customization has been added");
								} else {
									DataItem customDataItem = st.bindToken(dataItemIds[0], protector);
									char[] existingCustomization = CharArrayCodec.decode(customDataItem.getData());

									// The stored bytes are decoded back to characters and compared
									// as strings with the new value, so an unchanged customization
									// causes no store write.
									if (appCustomization.equals(String.valueOf(existingCustomization))) {
										logger.debug("App customization has not changed");
									} else {
										logger.info("App customization has changed, update with new one");
										byte[] newCustomizationBytes = CharArrayCodec.toBytes(appCustomization.toCharArray());
										customDataItem.setData(newCustomizationBytes);

										st.updateDataItem(customDataItem, protector);
										logger.info("App customization has been updated");
									}
								}
							} else {
								logger.debug("App customization not specified in response, skip update");
							}
						}
					}
				} catch (ValidationException e) {
					throw new FingerprintAuthenticationRequiredException(e.getMessage());
				} catch (Throwable t) {
					throw new InternalException(t.getMessage());
				} finally {
					// This reset runs whether response handling succeeds or fails.
					if (sessionKey != null)
						sessionKey.reset();
				}

				logger.info("PushId Update OK");
				logger.debug("--<");
			} catch (ApplicationException ae) {
				throw new RemoteException(ae.getMessage());
			} catch (ParameterException pe) {
				throw new IllegalArgumentException(pe.getMessage(), pe);
			}
		} // end of synchronized
		logger.debug("--<");
	}

}
