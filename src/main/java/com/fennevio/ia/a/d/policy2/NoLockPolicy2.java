package com.fennevio.ia.a.d.policy2;

import com.fennevio.ia.keystore.DeviceConstants.LockType;
import com.fennevio.ia.error.CodedCryptoException;
import com.fennevio.ia.store.BitSetting;

/**
 * Lock setting that never locks: setFlag ignores its arguments and isFlagSet always returns false.
 */
public final class NoLockPolicy2 extends BitSetting {

    /**
     * constructor
     */
    public NoLockPolicy2() {
        super(LockType.NONE.name());
    }

    /**
     * Lock - not relevant here, does nothing
     *
     * @param nCount Counter
     * @param bSet   Flag value
     * @throws CodedCryptoException
     */
    @Override
    protected final void setFlag(final int nCount, final boolean bSet) throws CodedCryptoException {
    }

    @Override
    public final boolean isFlagSet(final int y) {
        return false;
    }

    @Override
    public final String toString() {
        return "NoLockPolicy";
    }
}
