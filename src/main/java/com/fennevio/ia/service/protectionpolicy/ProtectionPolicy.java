package com.fennevio.ia.service.protectionpolicy;

/**
 * This interface represents the protection policy. It is common to PasswordPolicy and DevicePolicy.
 * 
 * It describes:
 *  
 *  <p></p>
 *  <ul>
 *  <li>an identifier of the protection policy.</li>
 *  <li>a lock policy associated with the protection policy.</li>
 *  <li>a type, one of the {@link PolicyType} names.</li>
 *  </ul>
 *
 */
public interface ProtectionPolicy {

	/**
	 * getType returns one of these names as a String, so compare it with name(), e.g.
	 * PolicyType.PASSWORD.name(), not with the enum constant.
	 */
	public enum PolicyType
	{
		BIOPASSWORD,
		PASSWORD,
		DEVICE
	}
	
	/**
	 * Returns a ProtectionPolicyId object associated with this protection policy object.
	 * @return A ProtectionPolicyId instance.
	 */
	public ProtectionPolicyId getId();
	
	/**
	 * Returns a LockPolicy object associated with this protection policy object.
	 * @return A LockPolicy instance.
	 */
	public LockPolicy getLockPolicy();
	
	/**
	 * Returns the type of the policy.
	 * @return A String with the policy type.
	 */
	public String getType();
}
