package com.fennevio.ia.service.protectionpolicy;

/**
 * This class represents the lock policy. It extends {@link LockPolicy}.
 * It describes the delay lock policy associated with a password policy, defined by an initial delay
 * and a maximum counter value.
 * This class refers to {@link LockType#DELAY}.
 * The maximum counter value and initial delay must be positive; or it will be defaulted to zero.
 */
public class DelayLockPolicy extends LockPolicy{

	private final int maxCounter;
	private final int initialDelay;
	
	public DelayLockPolicy(int maxCounter, int initialDelay)
	{
		super(LockType.DELAY.name());
		// Each value is clamped on its own, e.g. (-1, 5) gives a max counter of 0 and an initial
		// delay of 5.
		this.maxCounter = (maxCounter > 0)?maxCounter:0;
		this.initialDelay = (initialDelay > 0)?initialDelay:0;
	}
	
	public int getInitialDelay()
	{
		return this.initialDelay;
	}
	
	public int getMaxCounterValue()
	{
		return this.maxCounter;
	}
	
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(DelayLockPolicy.class.getSimpleName());
		// Delay comes first, then the counter, e.g. (3, 5) prints "DelayLockPolicy (5 seconds and
		// 3 max delay)".
		sb.append(" (").append(getInitialDelay()).append(" seconds and ").append(getMaxCounterValue()).append(" max delay)");
		return sb.toString();
	}
}
