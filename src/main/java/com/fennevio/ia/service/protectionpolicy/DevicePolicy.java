package com.fennevio.ia.service.protectionpolicy;

/**
 * This interface defines a Device policy.
 */
public interface DevicePolicy extends ProtectionPolicy {

}
