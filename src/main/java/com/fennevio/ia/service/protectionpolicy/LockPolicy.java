package com.fennevio.ia.service.protectionpolicy;

/**
 * This class represents the lock policy.
 * It describes the lock policy associated with a password policy.
 */
public abstract class LockPolicy {

	public enum LockType
	{
		NONE,
		LOCK,
		DELAY
	}
	
	private final String type;
	
	/**
	 * NoLockPolicy, CounterLockPolicy and DelayLockPolicy pass a LockType name here as the type
	 * string.
	 */
	public LockPolicy(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
}
