package com.fennevio.ia.a.d.policy2;

import com.fennevio.ia.crypto.provider.ParameterUtils;
import com.fennevio.ia.keystore.DeviceConstants.PolicyType;
import com.fennevio.ia.error.SecureRandomException;
import com.fennevio.ia.store.Attribute2;
import com.fennevio.ia.store.BitSetting;
import com.fennevio.ia.store.Policy;
import com.fennevio.ia.store.SecureRandomHolder;
import com.fennevio.ia.crypto.CharArrayCodec;

/**
 * Password policy that always carries a "salt" attribute.
 */
public abstract class SaltedPasswordPolicy extends Policy {

    /**
     * Constructor
     *
     * @param policyId  policy id for this policyLock
     * @param parmList  The parameter list for this policyLock
     * @param policyLock policyLock setting
     *
     * @throws SecureRandomException
     */
    public SaltedPasswordPolicy(PolicyId policyId, Attribute2[] parmList, BitSetting policyLock) throws SecureRandomException {
        super(policyId, PolicyType.PASSWORD.name(), parmList, policyLock);
        // A salt is generated only when none is present or it is empty, so a salt passed in
        // parmList is kept.
        if (CharArrayCodec.isEmpty((Object) getSalt())) {
            mergeAttribute(ParameterUtils.createParameter("salt", generateSalt()));
        }
    }

    /**
     * Retrieve the salt.
     *
     * @return The password salt
     */
    public final byte[] getSalt() {
        return (byte[]) ParameterUtils.decodeValue(findAttribute("salt"));
    }

    /**
     * Generates securely random salt.
     *
     * @return The generated salt
     * @throws SecureRandomException
     */
    private static byte[] generateSalt() throws SecureRandomException {
        // 64 bytes from generateSeed of the shared SecureRandom.
        return SecureRandomHolder.getInstance().getSecureRandom().generateSeed(64);
    }
}
