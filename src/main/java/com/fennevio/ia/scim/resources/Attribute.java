package com.fennevio.ia.scim.resources;

/**
 * Multi-valued SCIM attribute (a reference with its display text), read by JsonMapperFactory.
 */
public class Attribute {

	private String value;
	private String type;
	private String display;
	private Boolean primary;
	private String ref;

	public Attribute(String value, String type, String display, Boolean primary, String ref) {
		this.value = value;
		this.type = type;
		this.display = display;
		this.primary = primary;
		this.ref = ref;
	}
}
