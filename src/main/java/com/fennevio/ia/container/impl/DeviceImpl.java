package com.fennevio.ia.container.impl;

import android.content.Context;

import com.fennevio.ia.a.d.policy2.DefaultPasswordPolicy;
import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.CryptoProvider;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.error.AuthenticationException2;
import com.fennevio.ia.error.ConfigException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.keystore.DeviceInfoProvider;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.oauth.session.AuthFailure;
import com.fennevio.ia.oauth.session.CryptoUtils;
import com.fennevio.ia.oauth.session.ParameterValidator;
import com.fennevio.ia.oauth.session.VersionUtil;
import com.fennevio.ia.provisioning.client.ProvisioningClient;
import com.fennevio.ia.service.authentication.PasswordProvider;
import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.EventListener;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.FingerprintNotEnrolledException;
import com.fennevio.ia.service.exception.GooglePlayServicesObsoleteException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.NotImplementedException;
import com.fennevio.ia.service.exception.PasswordCancelledException;
import com.fennevio.ia.service.exception.PasswordExpiredException;
import com.fennevio.ia.service.exception.PasswordRequiredException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.ServerOperationFailedException;
import com.fennevio.ia.service.exception.ServerProtocolException;
import com.fennevio.ia.service.exception.TransactionContainerInvalidException;
import com.fennevio.ia.service.exception.TransactionExpiredException;
import com.fennevio.ia.service.exception.UnsafeDeviceException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.manager.SDKConstants;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;
import com.fennevio.ia.service.transaction.Container;
import com.fennevio.ia.service.transaction.ContainerInitialization;
import com.fennevio.ia.service.transaction.Device;
import com.fennevio.ia.service.transaction.Transaction;
import com.fennevio.ia.service.transaction.TransactionFilter;
import com.fennevio.ia.service.transaction.TransactionInfo;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.SecureRandomHolder;
import com.fennevio.ia.token.SecureToken;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device: its containers are data items of the "hid_device" keystore (attributes name, url,
 * uid, creationDate, expiryDate, renewalDate, status), each with its own keystore "hid_" + id.
 */
public class DeviceImpl implements Device {

    private static final Logger logger = LoggerFactory.getLogger(DeviceImpl.class);
    private static final String DEVICE_STORE = "hid_device";
    private static final String ATTRIBUTE_STATUS = "status";

    private static Object lock = new Object();
    private Context context;
    private ConnectionConfiguration connectionConfiguration;

    public DeviceImpl(Context context, ConnectionConfiguration connectionConfiguration, char[] managementKey)
            throws UnsupportedDeviceException, LostCredentialsException, InternalException {
        this(context, connectionConfiguration, managementKey, null);
    }

    /**
     * Opens (on first use creates) the device keystore, stores a given serial number as the device
     * serial and runs the pending module upgrades. The stores draw their salts from the shared
     * random, seeded here unless provisioning already set its own.
     */
    public DeviceImpl(Context context, ConnectionConfiguration connectionConfiguration, char[] managementKey, String serial)
            throws UnsupportedDeviceException, LostCredentialsException, InternalException {
        logger.debug("-->");
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context;
        this.connectionConfiguration = connectionConfiguration;
        try {
            try {
                SecureRandomHolder.getInstance().getSecureRandom();
            } catch (SecureRandomException e) {
                SecureRandomHolder.getInstance().setSecureRandom(CryptoProvider.getInstance().getSecureRandom());
            }
            SecureStore store = openDeviceStore();
            if (serial != null) {
                store.updateSerialNumber(serial.toCharArray());
            }
            new ModuleUpgrader(context, getDefaultPolicy()).upgrade();
        } catch (ConfigException e) {
            throw new UnsupportedDeviceException(e.getMessage());
        } catch (AuthenticationException2 e) {
            throw new LostCredentialsException(e.getMessage());
        } catch (Exception e) {
            throw new InternalException(e.getMessage());
        }
        logger.debug("--<");
    }

    public static String getKeystoreAlias(String containerId) {
        return "hid_" + containerId;
    }

    public static String toContainerName(String identifier) {
        return getKeystoreAlias(identifier);
    }

    private SecureStore openDeviceStore() throws Exception {
        return KeyStoreRegistry.openDefaultKeystore(context, DEVICE_STORE);
    }

    private DefaultPasswordPolicy getDefaultPolicy() throws Exception {
        return (DefaultPasswordPolicy) new PolicyManager(context, DEVICE_STORE).createSession(DefaultPasswordPolicy.DEFAULT_PARAMETERS);
    }

    /**
     * Builds the container held by one data item of the device keystore.
     */
    private ContainerImpl toContainer(DataItem item) {
        Attribute2[] attrs = item.getAttributes();
        String id = item.getDataItemId().getIdentifier();
        return new ContainerImpl(context, Integer.parseInt(id), text(attrs, "name"), text(attrs, "url"), text(attrs, "uid"),
                number(attrs, "creationDate"), number(attrs, "expiryDate"), number(attrs, "renewalDate"),
                getKeystoreAlias(id), connectionConfiguration);
    }

    private static String text(Attribute2[] attrs, String name) {
        char[] value = (char[]) ParameterUtils.getValue(attrs, name);
        return value == null ? null : String.valueOf(value);
    }

    private static long number(Attribute2[] attrs, String name) {
        char[] value = (char[]) ParameterUtils.getValue(attrs, name);
        return value == null ? 0L : CharArrayCodec.toLong(value);
    }

    @Override
    public Container createContainer(ContainerInitialization containerInitialization, EventListener eventListener)
            throws UnsupportedDeviceException, InternalException, AuthenticationException, InvalidPasswordException, RemoteException,
            UnsafeDeviceException, ServerProtocolException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException,
            GooglePlayServicesObsoleteException, PasswordCancelledException, ServerOperationFailedException {
        return createContainer(containerInitialization, containerInitialization.initialPassword, eventListener);
    }

    /**
     * Provisions a new container. Its user id, server and provisioning settings come from the
     * activation code (a JSON document: uid, url, pss, ctx, pch, pth, dty, ver) or, without one,
     * from userId and serverUrl with the invite code as the secret. The data item is created
     * INACTIVE, provisioned through the ProvisioningClient and marked ACTIVE with the validity
     * dates the provisioning stored; on failure the item and its keystore are dropped.
     */
    @Override
    public Container createContainer(ContainerInitialization init, char[] password, EventListener eventListener)
            throws UnsupportedDeviceException, InternalException, AuthenticationException, InvalidPasswordException, RemoteException,
            UnsafeDeviceException, ServerProtocolException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException,
            GooglePlayServicesObsoleteException, PasswordCancelledException, ServerOperationFailedException {
        logger.debug("-->");
        if (init.pushId == null) {
            throw new IllegalArgumentException("Push Id in container initialization parameters was not provided");
        }
        JSONObject payload = new JSONObject();
        String userId = init.userId;
        String serverUrl = init.serverUrl;
        if (!CharArrayCodec.isEmpty(init.activationCode)) {
            try {
                payload = (JSONObject) new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(String.valueOf(init.activationCode));
            } catch (Exception e) {
                throw new IllegalArgumentException("Activation code is not valid", e);
            }
            userId = (String) payload.get("uid");
            serverUrl = (String) payload.get("url");
        }
        String pin = (String) payload.get("pin");
        if (pin != null && !pin.isEmpty()) {
            throw new IllegalArgumentException("'pin' was found in activation code. it should not be present.");
        }
        if (CharArrayCodec.isEmpty(userId) || CharArrayCodec.isEmpty(serverUrl)) {
            throw new IllegalArgumentException("User id and server URL are required");
        }
        String pss = (String) payload.get("pss");
        String ctx = (String) payload.get("ctx");
        String channel = (String) payload.get("pch");
        String authPolicy = (String) payload.get("pth");
        String deviceType = (String) payload.get("dty");
        String version = (String) payload.get("ver");
        String name = init.containerFriendlyName == null ? "" : init.containerFriendlyName;
        char[] deviceName = CharArrayCodec.isEmpty(init.deviceFriendlyName) ?
                new DeviceInfoProvider(context).lookupPin("devicename") : init.deviceFriendlyName.toCharArray();

        synchronized (lock) {
            SecureStore store;
            SecureToken protector;
            DataItem di;
            long creationTime = new Date().getTime();
            try {
                store = openDeviceStore();
                protector = ProtectorFactory.getDefaultProtector(context, DEVICE_STORE);
                Attribute2[] attributes = new Attribute2[]{
                        new Attribute2("name", name.toCharArray()),
                        new Attribute2("url", serverUrl.toCharArray()),
                        new Attribute2("uid", userId.toCharArray()),
                        new Attribute2("creationDate", CharArrayCodec.toChars(creationTime)),
                        new Attribute2(ATTRIBUTE_STATUS, "INACTIVE".toCharArray())
                };
                di = store.addDataItem(serverUrl + "/" + userId + "/" + creationTime, attributes,
                        serverUrl.getBytes(Charset.forName("UTF-8")), protector);
            } catch (ConfigException e) {
                throw new UnsupportedDeviceException(e.getMessage());
            } catch (Exception e) {
                throw new InternalException(e.getMessage());
            }
            String containerId = di.getDataItemId().getIdentifier();
            String alias = getKeystoreAlias(containerId);
            boolean state = false;
            try {
                Parameter[] prefetch = new Parameter[]{
                        new Parameter("protocolVersion", (version == null ? "v8" : version).toCharArray()),
                        new Parameter("serverURL", serverUrl.toCharArray()),
                        new Parameter("serverDomain", null),
                        new Parameter("serverChannel", (channel == null ? "CH_TDSPROV" : channel).toCharArray()),
                        new Parameter("tdsContext", ctx == null ? null : ctx.toCharArray())};
                PasswordProvider provider = new ProvisioningClient(context, prefetch, connectionConfiguration);
                provider.requestPassword(new Parameter[]{
                        new Parameter("userId", userId.toCharArray()),
                        new Parameter("authPolicyId", (authPolicy == null ? "AT_TDSOOB" : authPolicy).toCharArray()),
                        new Parameter("secret", CharArrayCodec.isEmpty(init.inviteCode) ? null : init.inviteCode.clone()),
                        new Parameter("deviceid", null),
                        new Parameter("pss", pss == null ? null : pss.toCharArray())});
                Parameter[] passwords = new Parameter[]{
                        new Parameter("sigPassword", password),
                        new Parameter("txProtectionPassword", null),
                        new Parameter("secret", null),
                        new Parameter("pss", pss == null ? null : pss.toCharArray())};
                Parameter[] parameters = new Parameter[]{
                        new Parameter("tdsAuthPolicyId", "AT_TDS".toCharArray()),
                        new Parameter("deviceTypeCode", (deviceType == null ? "DT_TDSV4" : deviceType).toCharArray()),
                        new Parameter("userId", userId.toCharArray()),
                        new Parameter("deviceFriendlyName", deviceName),
                        new Parameter("containerFriendlyName", name.toCharArray()),
                        new Parameter("creationDate", CharArrayCodec.toChars(creationTime)),
                        new Parameter("serialNumber", ContainerImpl.readInternalParameter(context, DEVICE_STORE, "devicesn")),
                        new Parameter("enableBioAuthentication", "false".toCharArray()),
                        new Parameter("containerId", containerId.toCharArray()),
                        new Parameter("pushid", init.pushId.toCharArray()),
                        new Parameter("passwordPolicyValidation", CharArrayCodec.toChars(0L)),
                        new Parameter("deviceid", null)};
                state = provider.authenticate("softtoken", passwords, parameters, eventListener);
                if (!state) {
                    throw new InternalException("Synchronization failed");
                }
                provider.prepare();

                long expiryDate = CharArrayCodec.toLong(ContainerImpl.readInternalParameter(context, alias, "PROPERTY_expiryDate"));
                long renewalDate = CharArrayCodec.toLong(ContainerImpl.readInternalParameter(context, alias, "PROPERTY_renewalDate"));
                Attribute2[] attributes = ParameterUtils.addOrUpdate(di.getAttributes(), new Attribute2("expiryDate", CharArrayCodec.toChars(expiryDate)));
                attributes = ParameterUtils.addOrUpdate(attributes, new Attribute2("renewalDate", CharArrayCodec.toChars(renewalDate)));
                attributes = ParameterUtils.addOrUpdate(attributes, new Attribute2(ATTRIBUTE_STATUS, "ACTIVE".toCharArray()));
                di.setAttributes(attributes);
                store.updateDataItem(di, protector);
                logger.debug("--<");
                return toContainer(di);
            } catch (UnsupportedDeviceException | InternalException | RemoteException | UnsafeDeviceException
                    | ServerProtocolException | GooglePlayServicesObsoleteException | PasswordCancelledException
                    | ServerOperationFailedException e) {
                state = false;
                throw e;
            } catch (com.fennevio.ia.exception.ParameterException e) {
                state = false;
                throw new IllegalArgumentException(e.getMessage(), e);
            } catch (Exception e) {
                state = false;
                throw new InternalException(e.getMessage());
            } finally {
                if (!state) {
                    try {
                        store.deleteDataItem(di.getDataItemId());
                        KeyStoreRegistry.resetKeystore(context, alias);
                    } catch (Exception e) {
                        logger.error("Cannot drop the container item: " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void deleteContainer(int containerId, char[] password) throws InternalException, AuthenticationException, PasswordExpiredException {
        synchronized (lock) {
            try {
                SecureStore store = openDeviceStore();
                DataItem.DataItemId id = new DataItem.DataItemId(containerId);
                ContainerImpl container = toContainer(store.readDataItem(id, ProtectorFactory.getDefaultProtector(context, DEVICE_STORE)));
                try {
                    container.deleteDevice(ContainerImpl.Scope.USER, null, password);
                } catch (RemoteException | com.fennevio.ia.exception.ApplicationException e) {
                    logger.warn("Server not notified of the container deletion: " + e.getMessage());
                }
                store.deleteDataItem(id);
                KeyStoreRegistry.resetKeystore(context, getKeystoreAlias(String.valueOf(containerId)));
            } catch (AuthenticationException | PasswordExpiredException e) {
                throw e;
            } catch (Exception e) {
                throw new InternalException(e.getMessage());
            }
        }
    }

    /**
     * Returns the ACTIVE containers, oldest first.
     */
    @Override
    public Container[] findContainers(Parameter[] parameters) throws InternalException, UnsupportedDeviceException {
        logger.debug("-->");
        List<ContainerImpl> containers = new ArrayList<ContainerImpl>();
        synchronized (lock) {
            try {
                SecureStore store = openDeviceStore();
                SecureToken protector = ProtectorFactory.getDefaultProtector(context, DEVICE_STORE);
                for (DataItem.DataItemId id : store.listDataItemIds(new Attribute2[]{new Attribute2(ATTRIBUTE_STATUS, "ACTIVE".toCharArray())})) {
                    containers.add(toContainer(store.readDataItem(id, protector)));
                }
            } catch (ConfigException e) {
                throw new UnsupportedDeviceException(e.getMessage());
            } catch (Exception e) {
                throw new InternalException(e.getMessage());
            }
        }
        Collections.sort(containers);
        logger.debug("<-- " + containers.size() + " containers");
        return containers.toArray(new Container[containers.size()]);
    }

    @Override
    public char[] getDeviceInfo(String propertyName) {
        return new DeviceInfoProvider(context).lookupPin(propertyName);
    }

    @Override
    public ProtectionPolicy getDefaultInitializationPolicy() throws InternalException {
        try {
            return AuthFailure.createProtectionPolicy(context, DEVICE_STORE, getDefaultPolicy());
        } catch (Exception e) {
            throw new InternalException(e.getMessage());
        }
    }

    @Override
    public String getVersion() {
        return VersionUtil.readVersion(getClass(), "ac-txsign-android");
    }

    /**
     * Wipes the keystores of the containers and of the device.
     */
    @Override
    public boolean reset(Parameter[] parameters) throws InternalException {
        try {
            for (Container container : findContainers(null)) {
                KeyStoreRegistry.resetKeystore(context, getKeystoreAlias(String.valueOf(container.getId())));
            }
        } catch (UnsupportedDeviceException e) {
            throw new InternalException(e.getMessage());
        }
        KeyStoreRegistry.resetKeystore(context, DEVICE_STORE);
        return true;
    }

    /**
     * The transaction belongs to the newest container, the one the pending transactions are
     * polled for; its transaction-protection key opens the transaction string. The unique
     * identifier is the SHA-256 of that string.
     */
    @Override
    public TransactionInfo retrieveTransactionInfo(char[] transactionString) throws InternalException, TransactionContainerInvalidException {
        if (CharArrayCodec.isEmpty(transactionString)) {
            throw new IllegalArgumentException("Transaction string cannot be empty");
        }
        Container[] containers;
        try {
            containers = findContainers(null);
        } catch (UnsupportedDeviceException e) {
            throw new InternalException(e.getMessage());
        }
        if (containers.length == 0) {
            throw new TransactionContainerInvalidException("No container for this transaction", null);
        }
        Container container = containers[containers.length - 1];
        try {
            String alias = getKeystoreAlias(String.valueOf(container.getId()));
            KeyItem.KeyItemId[] keys = KeyStoreRegistry.openDefaultKeystore(context, alias).listKeyItemIds(
                    new Attribute2[]{new Attribute2(SDKConstants.KEY_PROPERTY_USAGE, SDKConstants.KEY_PROPERTY_USAGE_TXPROTECT)});
            if (keys.length == 0) {
                throw new TransactionContainerInvalidException("No transaction protection key in container " + container.getId(), null);
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(CharArrayCodec.toBytes(transactionString));
            return new ContainerTransactionInfo(String.valueOf(transactionString), CryptoUtils.toHex(digest), container,
                    new SecureKey(context, alias, keys[0]));
        } catch (TransactionContainerInvalidException e) {
            throw e;
        } catch (Exception e) {
            throw new InternalException(e.getMessage());
        }
    }

    @Override
    public Transaction retrieveTransaction(char[] txStringData, char[] password, Parameter[] promptParams)
            throws AuthenticationException, RemoteException, UnsupportedDeviceException, PasswordExpiredException, LostCredentialsException,
            InternalException, InvalidPasswordException, TransactionContainerInvalidException, TransactionExpiredException {
        try {
            return retrieveTransactionInfo(txStringData).getTransaction(password, promptParams);
        } catch (ServerOperationFailedException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public Transaction[] searchTransactionHistory(char[] password, TransactionFilter filter) throws NotImplementedException {
        throw new NotImplementedException();
    }

    /**
     * Sends the new device property to the server of every container.
     */
    @Override
    public void updateDeviceInfo(String propertyName, char[] password, char[] propertyValue, Parameter[] parameters)
            throws UnsupportedDeviceException, RemoteException, AuthenticationException, InvalidPasswordException, InternalException,
            LostCredentialsException, FingerprintAuthenticationRequiredException, FingerprintNotEnrolledException, PasswordRequiredException {
        for (Container container : findContainers(null)) {
            ((ContainerImpl) container).updateDevice(propertyName, propertyValue, password, parameters);
        }
    }

    @Override
    public void setConnectionConfiguration(ConnectionConfiguration connectionParameters) {
        ParameterValidator.validateConnectionConfiguration(connectionParameters);
        this.connectionConfiguration = connectionParameters;
    }
}
