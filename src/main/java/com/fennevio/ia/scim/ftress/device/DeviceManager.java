/*
 * Binds the generic ResourceManager contract to Device without adding methods.
 */
package com.fennevio.ia.scim.ftress.device;

import com.fennevio.ia.scim.ResourceManager;

public interface DeviceManager extends ResourceManager<Device> {
}
