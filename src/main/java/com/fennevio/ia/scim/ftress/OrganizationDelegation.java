/*
 * Delegation resource under its own URN carrying identity proof bytes and delegated role names;
 * both setters store the given arrays themselves, so later changes to them show through the
 * getters.
 */
package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.resources.Resource;

public class OrganizationDelegation extends Resource {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:OrganizationDelegation";
	private byte[] idProof;
	private String[] delegatedRoles;

	public OrganizationDelegation() {
		super(SCHEMA);
	}

	public byte[] getIdProof() {
		return idProof;
	}

	public void setIdProof(byte[] idProof) {
		this.idProof = idProof;
	}

	public String[] getDelegatedRoles() {
		return delegatedRoles;
	}

	public void setDelegatedRoles(String[] delegatedRoles) {
		this.delegatedRoles = delegatedRoles;
	}

}
