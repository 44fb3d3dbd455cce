package com.fennevio.ia.service.protectionpolicy;

/**
 * This class represents the lock policy. It extends {@link LockPolicy}.
 * It describes the lock policy associated with a password policy, limited by a maximum counter of attempts.
 * This class refers to {@link LockType#LOCK}.
 * The maximum counter value must be positive; or it will be defaulted to zero.
 */
public class CounterLockPolicy extends LockPolicy{

	private final int counter;
	
	public CounterLockPolicy(int counter)
	{
		super(LockType.LOCK.name());
		// Zero and negative inputs both become 0, e.g. -3 gives 0, so getMaxCounterValue never
		// returns a negative number.
		this.counter = (counter > 0)?counter:0;
	}
	
	public int getMaxCounterValue()
	{
		return this.counter;
	}
	
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(CounterLockPolicy.class.getSimpleName());
		sb.append(" (").append(getMaxCounterValue()).append(" attempts allowed)");
		return sb.toString();
	}
}
