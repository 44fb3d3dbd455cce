package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.ResourceManager;

/**
 * Manager for this package's User; declares nothing beyond the inherited ResourceManager contract.
 */
public interface UserManager extends ResourceManager<User> {
}
