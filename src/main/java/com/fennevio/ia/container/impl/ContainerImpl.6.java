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
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.DataItem;
import com.fennevio.ia.store.KeyItem;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.keystore.KeyStoreRegistry;
import com.fennevio.ia.keystore.SecureStore;
import com.fennevio.ia.a.d.policy2.DefaultPasswordPolicy;
import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.cipher.wrap.ProtectorFactory;
import com.fennevio.ia.crypto.provider.CryptoEngine;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.token.SecureToken;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.MessageEnvelope;
import com.fennevio.ia.exception.ApplicationException;
import com.fennevio.ia.b.b.a.rules.PkiTokenExecutor;
import com.fennevio.ia.oauth.session.AuthFailure;
import com.fennevio.ia.impl.service.session.TokenSession;
import com.fennevio.ia.service.beans.ConnectionConfiguration;
import com.fennevio.ia.service.beans.KeyId;
import com.fennevio.ia.service.beans.Parameter;
import com.fennevio.ia.service.exception.AuthenticationException;
import com.fennevio.ia.service.exception.FingerprintAuthenticationRequiredException;
import com.fennevio.ia.service.exception.InternalException;
import com.fennevio.ia.service.exception.InvalidPasswordException;
import com.fennevio.ia.service.exception.LostCredentialsException;
import com.fennevio.ia.service.exception.NotImplementedException;
import com.fennevio.ia.service.exception.RemoteException;
import com.fennevio.ia.service.exception.UnsupportedDeviceException;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;
import com.fennevio.ia.service.transaction.Container;
import java.security.Key;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerImpl
  implements Container, Comparable
{
  private static final Logger logger = LoggerFactory.getLogger(ContainerImpl.class);

  public static enum Scope
  {
    USER("user"), RULE("rule");

    final String value;
    private Scope(String label)
    {
      this.value = label;
    }
  }

  private String cachedName;

  private Context context = null;

  private TokenSession containerData = null;

  private long creationTime;

  private String containerFriendlyName;

  private long expiryDate;

  private int containerId;

  private long renewalDate;

  private String serverUrl;

  private String userId;

  private String containerAlias;

  private static Object lock = new Object();

  private ConnectionConfiguration connectionConfiguration;

  /**
   * Opens the keystore for this container's own alias; setName and getDeviceProtector use the
   * device-wide "hid_device" store instead.
   */
  private SecureStore openContainerKeystore()
    throws ConfigException, WrappingException, ProcessingException, AuthenticationException2
  {
    try
    {
      return KeyStoreRegistry.openDefaultKeystore(this.context, this.containerAlias);
    }
    catch (SimpleException e) {
      throw new ProcessingException(e.getMessage()); }
  }

  /**
   * Deletes the data item first and only then resets the keystore whose alias is derived from the
   * same id, so a failed delete leaves that keystore untouched.
   */
  private void removeContainer(DataItem.DataItemId dataId, SecureStore store)
    throws InternalException
  {
    try
    {
      store.deleteDataItem(dataId);

      KeyStoreRegistry.resetKeystore(this.context, DeviceImpl.getKeystoreAlias(dataId.getId()));
      return;
    } catch (SecureRandomException e) {
      throw new InternalException(e.getMessage());
    } catch (NamedException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    } catch (ProtectionException e) {
      throw new InternalException(e.getMessage());
    }
  }

  /**
   * Builds the protector for the device-wide "hid_device" store from the default password policy,
   * with no user password.
   */
  private SecureToken getDeviceProtector()
    throws ConfigException, ProcessingException, ItemException, NamedException, SecureRandomException, WrappingException, AuthenticationException2
  {
    DefaultPasswordPolicy policy = (DefaultPasswordPolicy) new PolicyManager(this.context, "hid_device")
      .createSession(DefaultPasswordPolicy.DEFAULT_PARAMETERS);

    try
    {
      return ProtectorFactory.createProtector(this.context, "hid_device", policy, null);
    }
    catch (SimpleException e) {
      throw new ProcessingException(e.getMessage()); }
  }

  private char[] getInternalParameter(String key)
  {
    return readInternalParameter(this.context, this.containerAlias, key);
  }

  private SecureStore openDeviceKeystore()
    throws ConfigException, WrappingException, ProcessingException, AuthenticationException2
  {
    try
    {
      return KeyStoreRegistry.openDefaultKeystore(this.context, "hid_device");
    }
    catch (SimpleException e) {
      throw new ProcessingException(e.getMessage()); }
  }

  /**
   * Creates the session lazily and caches it, so the password only matters on the first call;
   * later calls ignore it, which lets requestPendingTransactions pass null.
   */
  private TokenSession getSession(String password)
    throws Exception
  {
    if (this.containerData == null) {
      this.containerData = new TokenSession(this.context, this.containerAlias, this.connectionConfiguration, password);
    }
    return this.containerData;
  }

  /**
   * Never throws: any failure is logged and an empty array is returned, so callers must treat an
   * empty result as "not available".
   */
  public static char[] readInternalParameter(Context context, String containerAlias, String key)
  {
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder().insert(0, "--> key=").append(key).toString());
    }
    char[] result = new char[0];
    try {
      SecureToken protector = ProtectorFactory.getDefaultProtector(context, containerAlias);
      result = CharArrayCodec.toChars(KeyStoreRegistry.openDefaultKeystore(context, containerAlias).readDataItems(new String[] { key }, protector)[0].getValue());
    }
    catch (Throwable t) {
      logger.error(new StringBuilder().insert(0, "Cannot get internal parameter ").append(key).append(": ").append(t.toString()).toString());
    }
    if (logger.isDebugEnabled())
      logger.debug(new StringBuilder().insert(0, "<-- ").append(key).append(" = ").append(new String(result)).toString());
    return result;
  }

  private KeyItem storeKey(String keyAlias, char[] keyUsage, Key key, List<Attribute2> keyAttributes, Policy policy, char[] passwordChars, boolean allowInvalidation)
    throws SecureRandomException, UnsupportedDeviceException, NamedException, WrappingException, ConfigException, ProcessingException, AuthenticationException2, CodedCryptoException, ServiceException, ValidationException, BiometricEnrollmentException, InvalidStateException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("-->");
    }
    // Usage is stored lower-cased, so lookups should not depend on the caller's casing.
    char[] usage = String.valueOf(keyUsage).toLowerCase().toCharArray();
    logger.debug(new StringBuilder().insert(0, "Storing ").append(keyAlias).append(" key with ").append(policy.getType()).append(" protector").toString());

    // Creation date is stored as epoch milliseconds taken just before the protector is created.
    Long i = Long.valueOf(System.currentTimeMillis());
    SecureToken protector = createProtector(policy, passwordChars);

    // Fixed attributes come first (label, usage, creation date), then the caller's attributes in
    // their given order.
    List protectedAttributes = new ArrayList();
    protectedAttributes.add(ParameterUtils.createParameter("KeyLabel", keyAlias));
    protectedAttributes.add(ParameterUtils.createParameter("KeyUsage", usage));
    protectedAttributes.add(ParameterUtils.createParameter("KeyCreationDate", i));
    protectedAttributes.addAll(keyAttributes);

    KeyItem keyItem = openContainerKeystore().addKeyItem(keyAlias, (Attribute2[])protectedAttributes.toArray(new Attribute2[protectedAttributes.size()]), key, protector);
    return keyItem;
  }

  /**
   * Any SimpleException from the factory is reported as SecureRandomException, whatever its cause.
   */
  private SecureToken createProtector(Policy policy, char[] passwordChars)
    throws SecureRandomException, ConfigException, NamedException
  {
    try {
      return ProtectorFactory.createProtector(this.context, this.containerAlias, policy, passwordChars);
    }
    catch (SimpleException e) {
      throw new SecureRandomException(e.getMessage()); }
  }

  private String requestPendingTransactions(char[] passwordChars)
    throws ApplicationException, RemoteException
  {
    logger.debug("-->");
    KeyItem keyItem = null;
    Key key = null;
    char[] channelBinding = null;
    char[] authPolicy = null;
    String version;
    String deviceid;
    try {
      version = getProtocolVersion();
      logger.debug(new StringBuilder().insert(0, "Using protocol version ").append(version).toString());
      deviceid = new String(getInternalParameter("deviceid"));
    } catch (Throwable t) {
      logger.error(new StringBuilder().insert(0, "<-- ManagementException: Cannot find os veqrsion from DeviceInfo: ").append(t.toString()).toString());
      throw new ApplicationException(t);
    }
    // Resulting request:
    // {"authnData":{"action":"getpendingtx","ver":...,"id":...,"deviceinfo":{"containerinfo":{"containerid":"<id>"}}}};
    // the int id is sent as a decimal string.
    JSONObject authnData = new JSONObject();
    authnData.put("action", "getpendingtx");
    authnData.put("ver", version);
    authnData.put("id", deviceid);

    JSONObject deviceInfo = new JSONObject();
    JSONObject containerInfo = new JSONObject();
    containerInfo.put("containerid", Long.toString(this.containerId));
    deviceInfo.put("containerinfo", containerInfo);
    authnData.put("deviceinfo", deviceInfo);

    JSONObject message = new JSONObject();
    message.put("authnData", authnData);
    try
    {
      keyItem = getContainerKey(passwordChars);
      Attribute2[] attributes = keyItem.getAttributes();
      channelBinding = (char[])ParameterUtils.getValue(attributes, "KeyChannel");
      authPolicy = (char[])ParameterUtils.getValue(attributes, "KeyAuthenticationPolicy");
      key = keyItem.getKey();
    } catch (Throwable t) {
      logger.error(new StringBuilder().insert(0, "<-- ManagementException: Cannot read container key: ").append(t.toString()).toString());
      // The key item is cleared on every failure path below, so key material does not outlive a
      // failed request.
      if (keyItem != null) {
        keyItem.clear();
      }
      throw new ApplicationException(t);
    }

    String requestBody = null;
    try {
      // Protocol v5 and later use the versioned envelope with a random source; older versions use
      // the plain payload encryption without properties.
      if (PkiTokenExecutor.compareVersions(version, "v5") >= 0) {
        Map props = new HashMap();
        props.put("version", version);
        requestBody = CharArrayCodec.encryptMessage(message, key.getEncoded(), props, getRandom());
      }
      else
      {
        requestBody = MessageEnvelope.encryptPayload(message, key.getEncoded(), null);
      }
    } catch (Throwable t) {
      logger.error("<-- ManagementException: Message encryption failed", t);
      if (keyItem != null) {
        keyItem.clear();
      }
      throw new ApplicationException("Unable to encrypt request");
    }

    String result = null;
    try {
      // Passes null because the session was already created by getContainerKey or an earlier call;
      // a first-time creation here would get no password.
      result = getSession(null).signRequest(requestBody, deviceid, String.valueOf(authPolicy), channelBinding, true);
    }
    catch (Throwable t)
    {
      logger.error("<-- RemoteException", t);
      if (keyItem != null) {
        keyItem.clear();
      }
      throw new RemoteException(t.getMessage());
    }

    logger.debug("--<");
    return result;
  }

  @Override
  public boolean deleteKey(KeyId keyId, Parameter[] parameters)
    throws NotImplementedException
  {
    throw new NotImplementedException();
  }

  /**
   * The date getters wrap fields held in epoch milliseconds; an unset field yields the epoch
   * itself.
   */
  @Override
  public Date getCreationDate()
  {
    return new Date(this.creationTime);
  }

  @Override
  public Date getExpiryDate() {
    return new Date(this.expiryDate);
  }

  @Override
  public int getId() {
    return this.containerId;
  }

  @Override
  public String getName() {
    return this.containerFriendlyName;
  }

  @Override
  public ProtectionPolicy getProtectionPolicy()
    throws UnsupportedDeviceException, InternalException, LostCredentialsException
  {
    try
    {
      return AuthFailure.createProtectionPolicy(this.context, this.containerAlias, getContainerPolicy());
    }
    catch (ConfigException e) {
      throw new UnsupportedDeviceException(e.getMessage());
    } catch (ProcessingException e) {
      throw new InternalException(e.getMessage(), e);
    } catch (NamedException e) {
      throw new InternalException(e.getMessage(), e);
    } catch (SecureRandomException e) {
      throw new InternalException(e.getMessage());
    } catch (WrappingException e) {
      throw new InternalException(e.getMessage(), e);
    } catch (AuthenticationException2 e) {
      throw new LostCredentialsException(e.getMessage());
    }
  }

  @Override
  public Date getRenewalDate()
  {
    return new Date(this.renewalDate);
  }

  @Override
  public String getServerURL() {
    return this.serverUrl;
  }

  @Override
  public String getUserId() {
    return this.userId;
  }

  @Override
  public boolean isFIPSModeEnabled()
    throws InternalException
  {
    // If the parameter cannot be read, the empty result never matches, so the container reports
    // non-FIPS mode rather than failing.
    String mode = new String(getInternalParameter("opmode"));
    if (mode.equalsIgnoreCase("fips_strict")) {
      return true;
    }
    return false;
  }

  /**
   * Never throws; any failure, including a missing key or a server error, makes the result false.
   */
  @Override
  public boolean isRenewable(char[] passwordChars)
  {
    logger.debug("-->");
    boolean result = false;
    try {
      KeyItem keyItem = getContainerKey(passwordChars);
      SecureKey sk2 = new SecureKey(this.context, this.containerAlias, keyItem.getKeyId());
      char[] dateChars = sk2.getAttribute("KeyExpiryDate");
      long expiryTimeInMilliSeconds = CharArrayCodec.toLong(dateChars);
      Date currentDate = new Date();
      long currentDateTimeInMillis = currentDate.getTime();
      // The remaining time is truncated to whole seconds, so under one second left counts as
      // expired: 1500 ms gives 1 s and continues, 999 ms gives 0 s and returns false.
      long timeToLiveInMillis = expiryTimeInMilliSeconds - currentDateTimeInMillis;
      long timeToliveinSeconds = TimeUnit.MILLISECONDS.toSeconds(timeToLiveInMillis);
      if (timeToliveinSeconds > 0L) {
        String protocolVersion = getProtocolVersion();
        // Only an exact -1 is treated as older than v8; v8 and later are renewable without
        // contacting the server.
        if (PkiTokenExecutor.compareVersions(protocolVersion, "v8") == -1) {
          // Older protocol: ask the server whether it now supports renewal
          String responseJsonStr = requestPendingTransactions(passwordChars);
          JSONParser parser = new JSONParser(1984);
          Object obj = parser.parse(responseJsonStr);
          JSONObject oobjRoot = (JSONObject)obj;
          JSONObject oobjContext = (JSONObject)oobjRoot.get("context");
          // The server's version is stored even when it is still below v8, but renewal is reported
          // only when it reaches v8; a missing "ver" leaves the result false.
          if (oobjContext.containsKey("ver")) {
            String newProtocolVersion = (String)oobjContext.get("ver");
            updateProtocolVersion(newProtocolVersion);
            if (PkiTokenExecutor.compareVersions(newProtocolVersion, "v8") >= 0)
              result = true;
          }
        }
        else
        {
          result = true;
        }
      }
    }
    catch (Exception e)
    {
      logger.debug(new StringBuilder().insert(0, "Is renewable failed: ").append(e.getMessage()).toString());
    }
    logger.debug("--<");
    return result;
  }

  @Override
  public void setName(String newName)
    throws UnsupportedDeviceException, LostCredentialsException, AuthenticationException, InvalidPasswordException, InternalException, FingerprintAuthenticationRequiredException
  {
    // Null is rejected before locking so no keystore access happens for it.
    if (newName == null) {
      throw new IllegalArgumentException("New container name cannot be null");
    }

    // The lock is static, so renames of all containers are serialized, not just those of this
    // instance.
    synchronized (lock)
    {
      try {
        SecureToken st = getDeviceProtector();
        SecureStore store = openDeviceKeystore();
        // The container's name lives in the device keystore under a data item keyed by the
        // container id, unlocked with the device protector.
        DataItem di = store.bindToken(new DataItem.DataItemId(this.containerId), st);
        Attribute2[] attrs = di.getAttributes();
        String oldName = String.valueOf((char[]) ParameterUtils.getValue(attrs, "name"));
        // Nothing is written when the name is unchanged.
        if (!oldName.equals(newName)) {
          ParameterUtils.addOrUpdate(attrs, new Attribute2("name", newName.toCharArray()));
          di.setAttributes(attrs);
          openDeviceKeystore().updateDataItem(di, st);

          // The cached name changes only after the store update succeeded, so a failed write
          // leaves getName consistent with storage.
          this.containerFriendlyName = newName;
        }
      } catch (ProtectionException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      } catch (NamedException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      } catch (CodedCryptoException ex) {
        throw new AuthenticationException(ex.getMessage());
      } catch (ServiceException ex) {
        throw new InvalidPasswordException(ex.getMessage());
      } catch (SecureRandomException ex) {
        throw new InternalException(ex.getMessage());
      } catch (ConfigException ex) {
        throw new UnsupportedDeviceException(ex.getMessage());
      } catch (WrappingException ex) {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      } catch (ProcessingException ex) {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      } catch (AuthenticationException2 ex) {
        throw new LostCredentialsException(ex.getMessage());
      } catch (ItemException ex) {
        throw new InternalException(ex.getMessage());
      } catch (ValidationException ex) {
        throw new FingerprintAuthenticationRequiredException(ex.getMessage());
      } catch (BiometricEnrollmentException ex) {
        throw new FingerprintAuthenticationRequiredException(ex.getMessage());
      } catch (InvalidStateException ex) {
        throw new InternalException(ex.getMessage());
      }
    }
  }
}
