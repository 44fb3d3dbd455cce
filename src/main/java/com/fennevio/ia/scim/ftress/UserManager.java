package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.d_2;

/**
 * Manager for this package's User; declares nothing beyond the inherited d_2 contract.
 */
public interface UserManager extends d_2<User> {
}
