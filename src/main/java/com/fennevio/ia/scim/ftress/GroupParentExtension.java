/*
 * Holds a group's parent reference as an Attribute, under the URN in SCHEMA that Group.setParent
 * adds or removes.
 */
package com.fennevio.ia.scim.ftress;

import com.fennevio.ia.scim.resources.Attribute;

public class GroupParentExtension {
	public static final String SCHEMA = "urn:hid:scim:api:idp:2.0:GroupParent";
	private Attribute parent;
	public Attribute getParent() {
		return parent;
	}
	public void setParent(Attribute parent) {
		this.parent = parent;
	}	
}
