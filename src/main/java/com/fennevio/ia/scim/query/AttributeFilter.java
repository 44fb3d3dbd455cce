package com.fennevio.ia.scim.query;

import com.fennevio.ia.scim.ScimException;
import com.fennevio.ia.scim.resources.Schema.Attribute.Returned;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Filter which applies the attributes requested in a {@link QueryRequest}.
 *
 */
public class AttributeFilter {
	/**
	 * Names are stored lower-cased. At most one of the two sets is non-null, and both null means
	 * every attribute is returned.
	 */
	private Set<String> attributes, excludedAttributes;
	private Map<String, Boolean> computedAttributes;

	/**
	 * Constructs an instance of the filter based on the {@link QueryRequest#getAttributes()}
	 * and {@link QueryRequest#getExcludedAttributes()} specified in the query request.
	 * 
	 * @param request a query request.
	 * @throws ScimException if both attributes and excluded attributes are specified.
	 */
	public AttributeFilter(QueryRequest request) throws ScimException {
		// Each request may either whitelist or blacklist attributes, not both.
		if (request.getAttributes() != null && request.getExcludedAttributes() != null) {
			throw new ScimException("invalidSyntax", "'attributes' and 'excludedAttributes' are mutually exclusive");
		}
		if (request.getAttributes() != null) {
			attributes = new HashSet<String>();
			for (String attribute : request.getAttributes()) {
				attributes.add(attribute.toLowerCase());
			}	
		}
		if (request.getExcludedAttributes() != null) {
			excludedAttributes = new HashSet<String>();
			for (String attribute : request.getExcludedAttributes()) {
				excludedAttributes.add(attribute.toLowerCase());
			}	
		}
		// Caches the decision per lower-cased name for the life of this filter.
		computedAttributes = new HashMap<String, Boolean>();
	}

	/**
	 * Determines whether an attribute should be returned to the client (case-insensitive).
	 * 
	 * @param attribute an attribute name.
	 * @param attributeReturned The returned status of the attribute (per schema definition).
	 * @return <code>true</code> if <code>attribute</code> should be returned to the client.
	 * @throws ScimException if both attributes and excluded attributes are specified.
	 */
	public boolean isReturned(String attribute, Returned attributeReturned) throws ScimException {
		if (attributes != null && excludedAttributes != null) {
			throw new ScimException("invalidSyntax", "'attributes' and 'excludedAttributes' are mutually exclusive");
		}

		// Schema ALWAYS and NEVER override the request's lists and are never cached.
		if (attributeReturned == Returned.ALWAYS) {
			return true;
		} else if (attributeReturned == Returned.NEVER) {
			return false;
		}
		
		String key = attribute.toLowerCase();
		
		// The cache is keyed only by name, so a later call with another non-ALWAYS/NEVER status
		// reuses the earlier result.
		Boolean returned = computedAttributes.get(key);
		if (returned != null) {
			return returned;
		}
		
		returned = true;
		if (attributes != null) {
			returned = isIncluded(key, attributes);
		} else if (excludedAttributes != null) {
			returned = !isIncluded(key, excludedAttributes);
		}
		computedAttributes.put(key, returned);
		return returned;
	}
	
	/**
	 * Determines whether an attribute should be returned to the client (case-insensitive).
	 * 
	 * @param attribute an attribute name.
	 * @return <code>true</code> if <code>attribute</code> should be returned to the client.
	 * @throws ScimException if both attributes and excluded attributes are specified.
	 */
	public boolean isReturned(String attribute) throws ScimException {
		return isReturned(attribute, Returned.DEFAULT);
	}
	
	/**
	 * Determines whether any of the specified attributes should be returned to the client (case-insensitive).
	 * 
	 * @param attributes a set of attribute names.
	 * @return <code>true</code> if any of the attributes should be returned to the client.
	 * @throws ScimException if both attributes and excluded attributes are specified.
	 */
	public boolean isAnyReturned(Set<String> attributes) throws ScimException {
		// Stops at the first returned name. An empty set gives false.
		for (String attribute : attributes) {
			if (isReturned(attribute)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches the exact name or any dotted prefix of it. With "name" in the set, "name.givenname"
	 * matches; with only "name.givenname", "name" does not. A name made only of dots splits to
	 * zero parts and never matches.
	 */
	private boolean isIncluded(String attribute, Set<String> attributeFilter) {
		if (attributeFilter.contains(attribute)) {
			return true;
		}
		String p[] = attribute.split("\\.");
		if (p.length == 0) {
			return false;
		}
		String name = p[0];
		for (int i = 1; i < p.length; i ++ ) {			
			if (attributeFilter.contains(name)) {
				return true;
			}
			name = name + "." + p[i];
		}
		return false;
	}
}
