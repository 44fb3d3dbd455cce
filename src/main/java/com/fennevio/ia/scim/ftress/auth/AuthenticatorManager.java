/*
 * Authenticator management interface whose one extra call takes an authenticator and returns an
 * Action, failing with the listed client, not-found or SCIM exceptions.
 */
package com.fennevio.ia.scim.ftress.auth;

import com.fennevio.ia.scim.ClientException;
import com.fennevio.ia.scim.ResourceManager;
import com.fennevio.ia.scim.ftress.Action;
import com.fennevio.ia.scim.NotFoundException;
import com.fennevio.ia.scim.ScimException;

/**
 * Manager for authenticators, adding one operation on top of ResourceManager.
 */
public interface AuthenticatorManager extends ResourceManager<Authenticator> {
	public  Action action(Authenticator authenticator) throws ClientException, NotFoundException, ClientException, ScimException;
}
