package com.fennevio.ia.scim.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SCIM resources: the id and the schema URNs the resource declares.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {

	private String id;
	private List<String> schemas = new ArrayList<String>();

	public Resource(String schema) {
		if (schema != null) {
			schemas.add(schema);
		}
	}

	public String getId() {
		return id;
	}

	public List<String> getSchemas() {
		return schemas;
	}

	protected void addSchema(String schema) {
		if (!schemas.contains(schema)) {
			schemas.add(schema);
		}
	}

	protected void removeSchema(String schema) {
		schemas.remove(schema);
	}
}
