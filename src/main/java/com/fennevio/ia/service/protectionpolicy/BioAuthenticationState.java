package com.fennevio.ia.service.protectionpolicy;

/**
 * This enum indicates the possible Bio authentication states.
 */
public enum BioAuthenticationState {

	/** Bio authentication is enabled on the device */
	ENABLED,

	/** Bio authentication is not enabled on the device (available but setting not selected) */
	NOT_ENABLED,

	/** Bio authentication is not capable on the device (no hardware, or not enough security) */
	NOT_CAPABLE,

	/** Bio authentication is not enrolled on the device (no finger/feature enrolled) */
	NOT_ENROLLED	
}
