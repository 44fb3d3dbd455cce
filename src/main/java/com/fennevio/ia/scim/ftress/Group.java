/*
 * Extends the base SCIM group with a description and an optional parent extension; setting a
 * parent adds the parent extension's schema URN, and setting null removes it.
 */
package com.fennevio.ia.scim.ftress;

public class Group extends com.fennevio.ia.scim.resources.Group {
	private GroupParentExtension parent;
	public GroupParentExtension getParent() {
		return parent;
	}
	public void setParent(GroupParentExtension parent) {
		this.parent = parent;
		if(parent != null)
			addSchema(GroupParentExtension.SCHEMA);
		else
			removeSchema(GroupParentExtension.SCHEMA);
	}
	private String description;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
