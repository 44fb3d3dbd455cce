package com.fennevio.ia.container.impl;

import android.content.Context;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.BiometricEnrollmentException;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.ExpiringException;
import com.fennevio.ia.error.InvalidStateException;
import com.fennevio.ia.error.ProcessingException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.error.ServiceException;
import com.fennevio.ia.error.ValidationException;
import com.fennevio.ia.error.WrappingException;
import com.fennevio.ia.keystore.DeviceInfoProvider;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.a.d.policy2.BioPasswordPolicy2;
import com.fennevio.ia.a.d.policy2.PasswordPolicy2;
import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.keystore.util.AttributeUtils;
import com.fennevio.ia.oauth.session.AuthFailure;
import com.fennevio.ia.oauth.session.ParameterUtils;
import com.fennevio.ia.oauth.session.TokenSession;
import com.fennevio.ia.provisioning.client.ProvisioningClient;
import com.fennevio.ia.exception.ApplicationException;
import com.fennevio.ia.remote.ProvisioningException;
import com.fennevio.ia.remote.RequestException;
import com.fennevio.ia.remote.ResponseException;
import com.fennevio.ia.service.provider.AuthenticationProvider;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.Entity;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.store.DataItemId;
import com.fennevio.ia.text.Validator;
import com.fennevio.ia.token.BackupSecureToken;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.MessageEnvelope;
import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.beans.PasswordPromptEvent;
import com.fennevio.ia.service.beans.PasswordPromptResult;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.CredentialsExpiredException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.GooglePlayServicesObsoleteException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.PasswordCancelledException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.ServerProtocolException;
import com.fennevio.ia.service.exception.ServerUnsupportedOperationException;
import com.fennevio.ia.service.exception.UnsafeDeviceException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.protectionpolicy.PasswordPolicy;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;
import com.fennevio.ia.service.transaction.Container;
import com.fennevio.ia.service.transaction.ContainerRenewal;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container backed by a data item in the device store, renewed in place through a provisioning
 * exchange with the server.
 */
public class ContainerImpl implements Container,Comparable{

    public enum Scope{
        USER("user"), RULE("rule");
        final String label;

        Scope(String label){
            this.label = label;
        }
    }


    private static final String DEFAULT_ACCESS_MANAGER_PROTOCOL_VERSION = "v8";
    private static final Logger logger = LoggerFactory.getLogger(ContainerImpl.class);
    private static final String ATTRIBUTE_STATUS = "status";

    private static Object lock = new Object();
    private Context context = null;
    private String serverUrl;
    private String userId;
    private String containerAlias;
    private int containerId;
    private Validator keyStore = null;
    private ConnectionConfiguration connectionConfiguration;
    private long expiryDate;
    private long renewalDate;
    private long creationTime;
    private String cachedName;
    private String containerFriendlyName;
    private Policy containerPolicy;
    private TokenSession containerData = null;
    private SecureRandom random = null;


    /**
     * Builds the prompt from the current container policy. Continue returns the listener's
     * password, which may be null. Cancel maps to PasswordCancelledException, and Abort or any
     * other code maps to InternalException.
     */
    private char[] promptForPassword(EventListener listener)
            throws PasswordCancelledException, InternalException {
        char[] providedPassword = null;
        try {
            PasswordPolicy2 policy2 = (PasswordPolicy2) containerPolicy;
            PasswordPolicy passwordPolicy = (PasswordPolicy) AuthFailure
                    .createProtectionPolicy(context, containerAlias, policy2);
            PasswordPromptEvent ppe = new PasswordPromptEvent(null, false, 0L, passwordPolicy);
            PasswordPromptResult result = (PasswordPromptResult) listener.onEventReceived(ppe);
            switch (result.getCode()) {
                case Continue:
                    providedPassword = result.getPassword();
                    break;
                case Cancel:
                    throw new PasswordCancelledException("User cancelled service renewal when prompted to enter a password");
                case Abort:
                    throw new InternalException("User abort service renewal when prompted to enter a password");
                default:
                    throw new InternalException("Internal error");
            }
        } catch (SecureRandomException e) {
            throw new InternalException("Internal error");
        }

        return providedPassword;
    }

    @Override
    public void renew(ContainerRenewal containerRenewal, char[] tpassword, final EventListener listener)
            throws PasswordCancelledException, LostCredentialsException, PasswordExpiredException,
            PasswordRequiredException, UnsupportedDeviceException, InternalException, AuthenticationException,
            InvalidPasswordException, RemoteException, UnsafeDeviceException, ServerProtocolException,
            FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException,
            CredentialsExpiredException, ServerUnsupportedOperationException, GooglePlayServicesObsoleteException,
            ServerOperationFailedException {
        // Every failure below, checked or not, leaves through rethrow at the end of this method.
        try {
            String pushId = containerRenewal.pushId;
            if (pushId == null) {
                throw new IllegalArgumentException(
                        "Push Id in container initialization parameters was not provided");
            }
            DeviceInfoProvider dm = new DeviceInfoProvider(context);
            // An empty friendly name in the request falls back to the stored "devicename" value.
            // The container name falls back to the current one the same way.
            char[] deviceName = CharArrayCodec.isEmpty(containerRenewal.deviceFriendlyName) ?
                    dm.lookupPin("devicename") :
                    containerRenewal.deviceFriendlyName.toCharArray();
            String inputFriendlyName = CharArrayCodec.isEmpty(containerRenewal.containerFriendlyName) ? containerFriendlyName : containerRenewal.containerFriendlyName;
            // Works on a copy so the wipe in the finally block leaves the caller's array
            // untouched.
            char[] refPassword = containerRenewal.password == null ? null :
                    Arrays.copyOf(containerRenewal.password, containerRenewal.password.length);
            boolean biometricAccessToken = false;
            Entity policy;
            try {
                policy = getContainerPolicy();
            } catch (Throwable e) {
                logger.error("Get Protection Policy! :" + e.getMessage());
                throw new InternalException(e.getMessage());
            }

            // A prompt happens only when the request carried no password. PASSWORD always prompts.
            // BIOPASSWORD reuses the stored password when biometrics are enabled and prompt info
            // exists, and prompts otherwise.
            if (refPassword == null) {
                try {
                    if ((policy != null) && (policy.getName().equalsIgnoreCase(ProtectionPolicy.PolicyType.PASSWORD.name()))) {
                        // PasswordCancelledException passes through unchanged. Any other failure
                        // while prompting becomes InternalException.
                        refPassword = promptForPassword(listener);
                    }
                } catch (PasswordCancelledException e) {
                    throw e;
                } catch (Throwable e) {
                    logger.error(e.getMessage());
                    throw new InternalException(e.getMessage());
                }

                if ((policy != null) && policy.getName().equalsIgnoreCase(ProtectionPolicy.PolicyType.BIOPASSWORD.name())) {
                    BioPasswordPolicy2 bioPolicy = (BioPasswordPolicy2) policy;
                    try {
                        biometricAccessToken = bioPolicy.getStatus().equals(BioPasswordPolicy2.Status2.ENABLED);
                        if (bioPolicy.generateSalt() != null) {
                            // A non-null generateSalt result aborts the renewal before any
                            // password is taken.
                            throw new InternalException("BiometricPrompt required, FingerprintManager is not supported");
                        } else if (biometricAccessToken && bioPolicy.getPromptInfo() != null) {
                            refPassword = bioPolicy.getPasswordHistory();
                        } else {
                            refPassword = promptForPassword(listener);
                        }
                    } catch (ValidationException e) {
                        // ValidationException here means biometric authentication is needed, so
                        // the caller sees FingerprintAuthenticationRequiredException.
                        throw new FingerprintAuthenticationRequiredException(e.getMessage());
                    } catch (PasswordCancelledException e) {
                        throw e;
                    } catch (SecureRandomException e) {
                        throw new InternalException(e.getMessage());
                    } catch (Throwable e) {
                        throw new InternalException(e.getMessage());
                    }
                }
            }

            if (policy.getName().equalsIgnoreCase(ProtectionPolicy.PolicyType.PASSWORD.name()) || policy.getName().equalsIgnoreCase(ProtectionPolicy.PolicyType.BIOPASSWORD.name())) {
                PasswordPolicy2 cPolicy = (PasswordPolicy2) policy;
                try {
                    // The password is checked against the current policy before any server call.
                    // Each store failure maps to the matching public exception type.
                    cPolicy.storePassword(refPassword);
                } catch (ExpiringException e) {
                    throw new PasswordExpiredException(e.getMessage(), e.getDate().getTime());
                } catch (SecureRandomException e) {
                    throw new InternalException(e.getMessage());
                } catch (CodedCryptoException e) {
                    throw new AuthenticationException(e.getMessage(), e.getCode());
                } catch (ServiceException e) {
                    throw new InvalidPasswordException(e.getMessage());
                } catch (ConfigException e) {
                    throw new UnsupportedDeviceException(e.getMessage());
                } catch (WrappingException e) {
                    throw new InternalException(e.getMessage());
                } catch (ProcessingException e) {
                    throw new InternalException(e.getMessage());
                } catch (BiometricEnrollmentException e) {
                    throw new FingerprintNotEnrolledException(e.getMessage());
                } catch (ValidationException e) {
                    throw new FingerprintAuthenticationRequiredException(e.getMessage());
                } catch (AuthenticationException2 e) {
                    throw new InternalException(e.getMessage());
                } catch (InvalidStateException e) {
                    throw new InternalException(e.getMessage());
                }
            }

            // Recomputes the biometric flag after the password check. A failure reading the status
            // turns biometrics off for this renewal rather than aborting it.
            if ((policy != null) && (policy.getName().equalsIgnoreCase(ProtectionPolicy.PolicyType.BIOPASSWORD.name()))) {
                BioPasswordPolicy2 bioPolicy = (BioPasswordPolicy2) policy;
                try {
                    if ((bioPolicy.getStatus().equals(BioPasswordPolicy2.Status2.ENABLED))) {
                        logger.debug("bio authentication is enabled");
                        biometricAccessToken = true;
                    }
                } catch (Exception e) {
                    logger.debug("Ignoring bio authentication on renew because of " + e.getMessage());
                    biometricAccessToken = false;
                }
            }
            MessageEnvelope response;
            try {
                // Server-side failures keep their own type. Any other ApplicationException becomes
                // RemoteException.
                response = renewContainer(tpassword);
            } catch (ServerOperationFailedException
                    | ServerProtocolException
                    | CredentialsExpiredException
                    | ServerUnsupportedOperationException e) {
                throw e;
            } catch (ApplicationException e) {
                throw new RemoteException(e.getMessage());
            }

            BackupSecureToken t;
            SecureStore store;
            DataItem di;
            Attribute2[] itemAttributes;
            DataItemId[] ids;
            try {
                Attribute2[] attributes = new Attribute2[]{
                        new Attribute2("url", serverUrl.toCharArray()),
                        new Attribute2("uid", userId.toCharArray())
                };

                // Lists existing items for this url and uid before the new item is created, so the
                // new item is never in ids.
                ids = openDeviceStore().listDataItemIds(attributes);
                // One timestamp feeds the item name, its creationDate attribute and the
                // creationDate parameter sent to the server, so all three agree.
                creationTime = new Date().getTime();

                t = loadDeviceStore();
                store = openDeviceStore();
                itemAttributes = new Attribute2[]{
                        new Attribute2("name", inputFriendlyName.toCharArray()),
                        new Attribute2("url", serverUrl.toCharArray()),
                        new Attribute2("uid", userId.toCharArray()),
                        new Attribute2("creationDate", CharArrayCodec.toChars(creationTime)),
                        new Attribute2(ATTRIBUTE_STATUS, "INACTIVE".toCharArray())
                };
                // The item name is url/uid/time. For example, serverUrl "S", userId "u" and
                // creationTime 1000 give "S/u/1000".
                di = store.createDataItem(serverUrl + "/" + userId + "/" + creationTime,
                        itemAttributes, serverUrl.getBytes(Charset.forName("UTF-8")), t);
            } catch (Throwable e) {
                throw new InternalException(e.getMessage());
            }

            AbstractMap payload = response.getPayload();

            if (payload == null) {
                throw new InternalException("No activation code");
            }

            // "pss" is copied into each parameter array below, so this local array can be wiped on
            // exit without touching those copies.
            char[] pendingRenewalPassword = ((String) payload.get("pss")).toCharArray();

            String ctx = (String) payload.get("ctx");
            String tdsProvider = (String) payload.get("pch");
            String oobProvider = (String) payload.get("pth");
            String deviceType = (String) payload.get("dty");
            String issuanceID = (String) payload.get("dir");
            String message = (String) payload.get("pin");
            // A non-empty "pin" entry in the payload rejects the renewal.
            if ((message != null) && !message.isEmpty()) {
                throw new IllegalArgumentException("'pin' was found in activation code. it should not be present.");
            }
            String protocolVersion = (String) payload.get("ver");

            boolean state = false;
            try {
                // Missing payload values fall back to fixed defaults: protocol version "v8" and
                // channel "CH_TDSPROV" here, "AT_TDSOOB" and "DT_TDSV4" further down.
                Parameter[] prefetch = new Parameter[]{
                        new Parameter("protocolVersion", protocolVersion == null ? DEFAULT_ACCESS_MANAGER_PROTOCOL_VERSION.toCharArray() :
                                protocolVersion.toCharArray()),
                        new Parameter("serverURL", serverUrl == null ? null : serverUrl.toCharArray()),
                        new Parameter("serverDomain", null),
                        new Parameter("serverChannel", tdsProvider == null ? "CH_TDSPROV".toCharArray() :
                                tdsProvider.toCharArray()),
                        new Parameter("tdsContext", ctx == null ? null :
                                ctx.toCharArray())};

                String token;
                final byte[] serverSubjectKeyId;
                try {
                    token = getSession(serverUrl).getServerInfo().getSubjectDn();
                    serverSubjectKeyId = getSession(serverUrl).getServerInfo().getSubjectKeyId();
                } catch (Throwable e) {
                    throw new InternalException(e.getMessage());
                }

                final AuthenticationProvider provider =
                        new ProvisioningClient(context, prefetch, connectionConfiguration);

                Parameter[] parameters = new Parameter[]{
                        new Parameter("userId", userId == null ? null : userId.toCharArray()),
                        new Parameter("authPolicyId", oobProvider == null ? "AT_TDSOOB".toCharArray() :
                                oobProvider.toCharArray()),
                        new Parameter("secret", null),
                        new Parameter("deviceid", null),
                        new Parameter("pss", pendingRenewalPassword == null ? null :
                                Arrays.copyOf(pendingRenewalPassword, pendingRenewalPassword.length)),
                        new Parameter("sessionId", response.getLabel().toCharArray()),
                        new Parameter("expires_in", CharArrayCodec.toChars(response.getTimestamp())),
                        ParameterUtils.toParameter("serverSubjectKeyId", serverSubjectKeyId),
                        new Parameter("serverSubjectDn", token.toCharArray()),
                        new Parameter("deviceIssuanceID", issuanceID.toCharArray())
                };

                // The session and key-id parameters go to the provider before authenticate sends
                // the passwords.
                provider.requestPassword(parameters);

                Parameter[] passwords = new Parameter[]{
                        new Parameter("sigPassword", refPassword),
                        new Parameter("txProtectionPassword", tpassword),
                        new Parameter("secret", null),
                        new Parameter("pss", (pendingRenewalPassword == null ? null :
                                Arrays.copyOf(pendingRenewalPassword, pendingRenewalPassword.length)))
                };

                parameters = new Parameter[]{
                        new Parameter("tdsAuthPolicyId", "AT_TDS".toCharArray()),
                        new Parameter("deviceTypeCode", deviceType == null ? "DT_TDSV4".toCharArray() :
                                deviceType.toCharArray()),
                        new Parameter("userId", userId == null ? null : userId.toCharArray()),
                        new Parameter("deviceFriendlyName", deviceName),
                        new Parameter("containerFriendlyName", inputFriendlyName.toCharArray()),
                        new Parameter("creationDate", CharArrayCodec.toChars(creationTime)),
                        new Parameter("serialNumber", getInternalParameter("devicesn")),
                        new Parameter("enableBioAuthentication",
                                String.valueOf(biometricAccessToken).toCharArray()),
                        new Parameter("containerId", di.getDataItemId().getId().toCharArray()),
                        new Parameter("pushid", pushId.toCharArray()),
                        new Parameter("passwordPolicyValidation", CharArrayCodec.toChars(0L)),
                        new Parameter("deviceid", null)
                };

                // state stays false on any failure up to this point. The finally block relies on
                // that to decide what happens to the new item.
                state = provider.authenticate("softtoken",
                        passwords,
                        parameters,
                        listener);
                if(!state){
                    throw new InternalException("Synchronization failed");
                }

                provider.prepare();
                // The key alias comes from the new item's id. Expiry and renewal dates are read
                // under that alias and copied onto the item's attributes.
                String keyAlias = ContainerAlias.fromContainerId(di.getDataItemId().getId());
                Attribute2[] tmpAttr;
                try {
                    // A missing or unreadable expiry or renewal date aborts the renewal, even
                    // though synchronization already succeeded.
                    expiryDate = CharArrayCodec.toLong(readInternalParameter(context, keyAlias, "PROPERTY_expiryDate"));
                    renewalDate = CharArrayCodec.toLong(readInternalParameter(context, keyAlias, "PROPERTY_renewalDate"));
                    Attribute2[] withExpiry = AttributeUtils.addOrUpdate(itemAttributes,
                            new Attribute2("expiryDate", CharArrayCodec.toChars(expiryDate)));
                    tmpAttr = AttributeUtils.addOrUpdate(withExpiry,
                            new Attribute2("renewalDate", CharArrayCodec.toChars(renewalDate)));
                    di.setAttributes(tmpAttr);
                    store.updateDataItem(di, t);

                } catch (Throwable e) {
                    logger.error("SecureDataNotFound: No expiryDate Found!");
                    throw new InternalException(e.getMessage());
                }


                // The new item's id must parse as an integer. Otherwise the renewal fails through
                // the outer catch.
                containerId = new Integer(di.getDataItemId().getId()).intValue();
                containerAlias = keyAlias;

                // Each earlier item still marked ACTIVE for the same url and uid is handed to
                // storeKey. INACTIVE leftovers are not touched.
                if (ids != null) {
                    try {
                        if (ids.length != 0) {
                            for (DataItemId id : ids) {
                                char[] status = (char[]) AttributeUtils.getValue(store.bindToken(id, t).getState(), ATTRIBUTE_STATUS);
                                if (new String(status).equalsIgnoreCase("ACTIVE")) {
                                    storeKey(id, store);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        throw new InternalException(e.getMessage());
                    }
                }


                // Marks the renewed item ACTIVE only after the earlier active items have been
                // handled.
                if ((tmpAttr != null) && (di != null)) {
                    try {
                        AttributeUtils.addOrUpdate(tmpAttr, new Attribute2(ATTRIBUTE_STATUS, "ACTIVE".toCharArray()));
                        di.setAttributes(tmpAttr);
                        store.updateDataItem(di, t);
                    } catch (Throwable e) {
                        throw new InternalException(e.getMessage());
                    }
                }

                // Clears the initial-policy and change-before-first-use flags on the new
                // container's policy, so the renewed container opens without a forced password
                // change.
                try {
                    PolicyManager manger = new PolicyManager(context, keyAlias);
                    Policy[] policies = manger.getPolicies(new Attribute2[]{AttributeUtils.createParameter(
                            "containerPolicy","containerPolicy")});

                    if (policies.length > 0) {
                        Policy cp = policies[0];
                        if (cp instanceof PasswordPolicy2) {
                            logger.debug("Restore policy entries");
                            PasswordPolicy2 pps = (PasswordPolicy2) cp;
                            pps.setInitialPolicy(false);
                            pps.setChangePwdBeforeFirstUse(false);
                            manger.updateKeys(pps.getPolicyId(), pps.getAttributeArray(), pps.getSetting().getAttributeArray());
                        } else if (cp instanceof BioPasswordPolicy2) {
                            logger.debug("Restore policy entries for bio");
                            BioPasswordPolicy2 pps = (BioPasswordPolicy2) cp;

                            // refPassword is still intact here because the wipe runs in finally.
                            // The bio hash is re-created from it only when biometrics were enabled
                            // for this renewal.
                            if (biometricAccessToken && pps.getName().equalsIgnoreCase(ProtectionPolicy.PolicyType.BIOPASSWORD.name())) {
                                logger.debug("restore bio authentication");
                                pps.hashPasswordV1(refPassword);
                            }

                            pps.setInitialPolicy(false);
                            pps.setChangePwdBeforeFirstUse(false);
                            manger.updateKeys(pps.getPolicyId(), pps.getAttributeArray(), pps.getSetting().getAttributeArray());
                        }
                    } else {
                        // A container with no stored policy still completes the renewal. Only an
                        // error is logged.
                        logger.error("Cannot found container policy");
                    }
                } catch (Throwable t1) {
                    // By this point state is true, so a policy failure surfaces as
                    // IllegalArgumentException and the new item is kept.
                    throw new IllegalArgumentException(t1.getMessage(), t1);
                }
                // Drops the cached policy object held by this instance.
                containerPolicy = null;
            } catch (RequestException e) {
                // RequestException becomes IllegalArgumentException. ProvisioningException and
                // ResponseException become InternalException, while the device exceptions keep
                // their type.
                throw new IllegalArgumentException(e.getMessage(), e);
            } catch (ProvisioningException e) {
                throw new InternalException(e.getMessage());
            } catch (UnsafeDeviceException e) {
                throw e;
            } catch (UnsupportedDeviceException e) {
                throw e;
            } catch (ResponseException e) {
                throw new InternalException(e.getMessage());
            } finally {
                // wipe the secrets and drop the new data item unless synchronization succeeded
                if (refPassword != null) {
                    Arrays.fill(refPassword, ' ');
                }
                if (pendingRenewalPassword != null) {
                    Arrays.fill(pendingRenewalPassword, ' ');
                }
                if (t != null) {
                    t.clear();
                }
                if (!state && di != null) {
                    try {
                        storeKey(di.getDataItemId(), store);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }


}
