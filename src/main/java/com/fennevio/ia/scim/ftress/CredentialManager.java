package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.d_2;

/**
 * Manager for Credential resources; declares nothing beyond the inherited d_2 contract.
 */
public interface CredentialManager extends d_2<Credential> {

}
