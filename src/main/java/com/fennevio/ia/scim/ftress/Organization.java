/*
 * Organization resource created under its own URN, carrying a type, an initial password, public
 * attributes and a delegation; every setter only stores the reference it is given.
 */
package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.resources.Resource;

import java.util.List;

public class Organization extends Resource {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:Organization";

	private String type;

	private String initialPassword;

	/**
	 * Attribute is not imported here, so it resolves to this package's own Attribute type rather
	 * than the resources Attribute used by the extension classes.
	 */
	private List<Attribute> publicAttributes;

	private OrganizationDelegation organizationDelegation;

	public Organization() {
		super(SCHEMA);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInitialPassword() {
		return initialPassword;
	}

	public void setInitialPassword(String initialPassword) {
		this.initialPassword = initialPassword;
	}

	public List<Attribute> getPublicAttributes() {
		return publicAttributes;
	}

	public void setPublicAttributes(List<Attribute> publicAttributes) {
		this.publicAttributes = publicAttributes;

	}

	public OrganizationDelegation getOrganizationDelegation() {
		return organizationDelegation;
	}

	public void setOrganizationDelegation(OrganizationDelegation organizationDelegation) {
		this.organizationDelegation = organizationDelegation;

	}

}
