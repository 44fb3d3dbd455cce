/*
 * Resource under the PermissionSetItem URN with one free-text parameter, which stays null until
 * setParameter is called.
 */
package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.resources.Resource;

public class PermissionSetItem extends Resource {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:PermissionSetItem";
	private String parameter;

	public PermissionSetItem() {
		super(SCHEMA);
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

}
