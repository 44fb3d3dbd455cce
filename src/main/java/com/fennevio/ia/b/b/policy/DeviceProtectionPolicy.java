package com.fennevio.ia.b.b.policy;

import com.fennevio.ia.service.protectionpolicy.DevicePolicy;
import com.fennevio.ia.service.protectionpolicy.LockPolicy;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicy;
import com.fennevio.ia.service.protectionpolicy.ProtectionPolicyId;

/**
 * The class DeviceProtectionPolicy represents the protection policy of type
 * DEVICE, holding a lock policy.
 */
public final class DeviceProtectionPolicy extends
  ProtectionPolicyBase implements DevicePolicy {

  /**
   * Constructs a DeviceProtectionPolicy object.
   *
   * @param id
   *          An ProtectionPolicyId representing the ID of this
   *          DeviceProtectionPolicy.
   * @param lockPolicy
   *          The lock policy of this DeviceProtectionPolicy.
   */
  public DeviceProtectionPolicy(final ProtectionPolicyId id, final LockPolicy lockPolicy) {
    // The type string is the DEVICE constant's enum name, so it matches comparisons against
    // PolicyType names.
    super(id, ProtectionPolicy.PolicyType.DEVICE.name(), lockPolicy);
  }

  /**
   * Generates a String representation of a DeviceProtectionPolicy.
   *
   * @return String, The String representation for an
   *         DeviceProtectionPolicy.
   */
  public final String toString() {
    // Yields "DevicePolicy and with " followed by the lock policy's text. If getLockPolicy()
    // returns null, this throws NullPointerException.
    return new StringBuffer().append("DevicePolicy")
        .append(String.valueOf(" and with ").concat(String.valueOf(getLockPolicy().toString())))
        .toString();
  }

}
