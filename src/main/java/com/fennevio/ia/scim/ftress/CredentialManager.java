package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.ResourceManager;

/**
 * Manager for Credential resources; declares nothing beyond the inherited ResourceManager contract.
 */
public interface CredentialManager extends ResourceManager<Credential> {

}
