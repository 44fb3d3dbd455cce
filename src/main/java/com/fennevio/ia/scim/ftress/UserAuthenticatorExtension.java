/*
 * Wraps the user's authenticator list under the UserAuthenticator URN that User.setAuthenticators
 * adds; the no-argument constructor leaves the list null, and the setter stores the caller's list
 * without copying.
 */
package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.resources.Attribute;

import java.util.List;

public class UserAuthenticatorExtension {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:UserAuthenticator";
	private List<Attribute> authenticators;
	public UserAuthenticatorExtension() {
		
	}
	public UserAuthenticatorExtension(List<Attribute> authenticators) {
		super();
		this.authenticators = authenticators;
	}
	public List<Attribute> getAuthenticators() {
		return authenticators;
	}
	public void setAuthenticators(List<Attribute> authenticators) {
		this.authenticators = authenticators;
	}
	
	
	
}
