package com.fennevio.ia.a.d.policy;

import android.content.Context;

import com.fennevio.ia.a.d.policy2.DefaultPasswordPolicy;
import com.fennevio.ia.a.d.policy2.PolicyManager;
import com.fennevio.ia.a.d.policy2.SystemInternalPolicy;
import com.fennevio.ia.crypto.CharArrayCodec;
import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.BitSetting;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.token.SecureToken;

import java.util.AbstractList;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a system policy. It adds special handling to lockTypes and attributes that are to be hidden.
 *
 */
public class SystemPolicy extends Policy {

  private static final Logger logger = LoggerFactory.getLogger(SystemPolicy.class);

  /**
   * Both fields hold the stored bytes of the lock type and of the policy type name. The
   * constructor replaces these empty defaults with whatever it is given, including null.
   */
  private byte[] lockType = new byte[0];
  private byte[] policyType2 = new byte[0];


  /**
   * This is the store class corresponding to the extension of bitsetting to carry special hidden properties
   */
  public static final class SystemLockSpec extends BitSetting {

    public SystemLockSpec(Attribute2[] attributes) {
      super("SYSLOCK", attributes);
    }

    /**
     * Flag changes are discarded and isFlagSet always returns false, so a system lock spec carries
     * only its attributes.
     */
    @Override
    protected final void setFlag(int bit, boolean value) throws CodedCryptoException {
    }

    @Override
    public final boolean isFlagSet(int flag) {
      return false;
    }
  }

  /**
   * This constructs a policy from information about it. This is the most complete version of the constructor.
   *
   * @param policyId
   *          The policyId of the policy
   * @param lockType2
   *          The lockType is hidden, so this is encrypted with the SecureToken of the System Signer.
   * @param attributeList
   *          This is the list of policy parameter attributes.
   * @param policyType2
   *          This is the name of the policy type. This is encrypted using the SecureToken of the System Signer.
   * @param syslockAttList
   *          This is the list of parameter attributes of the lockspec.
   */
  public SystemPolicy(int policyId, byte[] lockType2, Attribute2[] attributeList, byte[] policyType2, Attribute2[] syslockAttList) {
    super(new Policy.PolicyId(policyId), "SYSTEMTYPE", attributeList, new SystemLockSpec(syslockAttList));
    this.lockType = lockType2;
    this.policyType2 = policyType2;
  }

  /**
   * This builds the system policy.
   *
   */
  public final Policy createPolicy(Context ctx, String storePath, SecureToken systemSigner) throws SecureRandomException, CodedCryptoException {

    Attribute2[] policyParms = null;
    Attribute2[] lockParms = null;
    char[] policyType = null;

    boolean isDefaultPolicy = (getPolicyId().equals(DefaultPasswordPolicy.DEFAULT_PARAMETERS));
    boolean isProtectPolicy = (getPolicyId().equals(SystemInternalPolicy.SYSTEM_POLICY_ID));

    // The default and system-internal policies take no signer, so their parameters and both type
    // strings are used as stored.
    SecureToken signer = systemSigner;
    if ((isDefaultPolicy) || (isProtectPolicy)) {
      signer = null; // Default policy is never signed.
    }

    // First get the parameters
    try {
      // A failure here is only logged and the policy is still built. Whatever the failing call
      // would have set stays null; a lockspec failure, for example, keeps the decrypted
      // policyParms.
      policyParms = ParameterUtils.decryptParameters(this.getAttributeArray(), signer);
      lockParms = ParameterUtils.decryptParameters(this.getSetting().getAttributeArray(), signer);
    } catch (Throwable ex) {
      logger.error("Cannot extract parameters", ex);
    }

    // Now recover the protected strings lockType and policyType.
    char[] lockType;
    if (signer != null) {
      try {
        // Both strings go through one signAll call and the results are read back by position, so
        // index 0 must stay lockType and index 1 policyType.
        ArrayList<byte[]> toVerify = new ArrayList<byte[]>();
        toVerify.add(this.lockType);
        toVerify.add(this.policyType2);
        AbstractList<byte[]> verified = signer.signAll(toVerify);

        lockType = CharArrayCodec.toChars(verified.get(0));
        policyType = CharArrayCodec.toChars(verified.get(1));
      } catch (Throwable ex) {
        // Unlike a parameter failure, a failure recovering either string stops the build.
        logger.error("Cannot decrypt lockType or policyType", ex);
        throw new SecureRandomException("Policy type is invalid");
      }
    } else {
      lockType = CharArrayCodec.toChars(this.lockType);
      policyType = CharArrayCodec.toChars(this.policyType2);
    }

    // Build and return the policy
    return PolicyManager.lookupOrCreatePolicy(ctx, storePath, getPolicyId(), new String(lockType), policyParms, new String(policyType), lockParms);
  }

  /**
   * Returns the stored bytes, protected where a signer applies, not the decoded lock type. The
   * field's own array is returned.
   */
  public final byte[] getLockType() {
    return this.lockType;
  }

  public final byte[] getPolicyType() {
    return this.policyType2;
  }
}
