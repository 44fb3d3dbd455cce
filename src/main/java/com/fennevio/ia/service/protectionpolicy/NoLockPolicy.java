package com.fennevio.ia.service.protectionpolicy;

/**
 * This class represents the lock policy. It extends {@link LockPolicy}.
 * It describes the no lock policy associated with a password policy.
 * This class refers to {@link LockType#NONE}.
 */
public class NoLockPolicy extends LockPolicy{

	public NoLockPolicy()
	{
		// getType returns "NONE". There is no counter or delay, so toString prints only the class
		// name.
		super(LockType.NONE.name());
	}
	
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(NoLockPolicy.class.getSimpleName());
		return sb.toString();
	}
}
