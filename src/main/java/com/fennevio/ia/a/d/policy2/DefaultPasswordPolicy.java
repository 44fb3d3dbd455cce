package com.fennevio.ia.a.d.policy2;

import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.store.Attribute2;

/**
 * Device password policy with the fixed id 2 and no lock.
 */
public final class DefaultPasswordPolicy extends DevicePolicy2 {

    /**
     * default device password policy id
     */
    public static final PolicyId DEFAULT_PARAMETERS = new PolicyId(2L);

    /**
     * Constructor
     *
     * @throws SecureRandomException
     */
    public DefaultPasswordPolicy() throws SecureRandomException {
        // A null parameter list starts the policy with no copied parameters.
        super(DEFAULT_PARAMETERS, null, new NoLockPolicy2());
    }

    /**
     * Constructor with parameter list to copy from
     *
     * @param parmList The parameters
     * @throws SecureRandomException
     */
    public DefaultPasswordPolicy(Attribute2[] parmList) throws SecureRandomException {
        super(DEFAULT_PARAMETERS, parmList, new NoLockPolicy2());
    }

    /**
     * Does nothing for this policy.
     */
    @Override
    public final void reset() {
        // Empty.
    }
}
