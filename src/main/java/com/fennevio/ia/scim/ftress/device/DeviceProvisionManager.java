/*
 * Binds the generic ResourceManager contract to DeviceProvision without adding methods.
 */
package com.fennevio.ia.scim.ftress.device;

import com.fennevio.ia.scim.ResourceManager;

public interface DeviceProvisionManager extends ResourceManager<DeviceProvision> {
}
