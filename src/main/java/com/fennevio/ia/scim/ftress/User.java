/*
 * Extends the base SCIM user with three optional extensions; each setter stores the value and adds
 * that extension's URN when it is non-null or removes it when it is null, so the schema list
 * tracks which extensions are present.
 */
package com.fennevio.ia.scim.ftress;

public class User extends com.fennevio.ia.scim.resources.User {
	private UserAuthenticatorExtension authenticators;
	private UserAttributeExtension attributes;
	private UserDeviceExtension devices;
	public UserAttributeExtension getAttributes() {
		return attributes;
	}
	/**
	 * Uses a literal URN string rather than a SCHEMA constant, which the other two setters use.
	 */
	public void setAttributes(UserAttributeExtension attributes) {
		this.attributes = attributes;
		if(attributes != null)
			addSchema("urn:hid:scim:api:idp:2.0:UserAttribute");
		else
			removeSchema("urn:hid:scim:api:idp:2.0:UserAttribute");
	}
	public UserAuthenticatorExtension getAuthenticators() {
		return authenticators;
	}
	public void setAuthenticators(UserAuthenticatorExtension authenticators) {
		this.authenticators = authenticators;
		if(authenticators != null)
			addSchema(UserAuthenticatorExtension.SCHEMA);
		else
			removeSchema(UserAuthenticatorExtension.SCHEMA);
	}
	public UserDeviceExtension getDevices() {
		return devices;
	}
	public void setDevices(UserDeviceExtension devices) {
		this.devices = devices;
		if(devices != null)
			addSchema(UserDeviceExtension.SCHEMA);
		else
			removeSchema(UserDeviceExtension.SCHEMA);
	}
	

	
	
	
}
