package com.fennevio.ia.scim.ftress.auth;

import com.fennevio.ia.scim.b_2;
import com.fennevio.ia.scim.d_2;
import com.fennevio.ia.scim.ftress.Action;
import com.fennevio.ia.scim.g;
import com.fennevio.ia.scim.i;

/**
 * Manager for authenticators, adding one operation on top of d_2.
 */
public interface AuthenticatorManager extends d_2<Authenticator> {
	/**
	 * Takes an authenticator and returns an Action.
	 */
	public  Action action(Authenticator authenticator) throws b_2, g, b_2, i;
}
