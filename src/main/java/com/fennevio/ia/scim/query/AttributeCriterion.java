package com.fennevio.ia.scim.query;

/**
 * Leaf of a filter tree: attribute path, comparator and comparand.
 */
public class AttributeCriterion extends Criterion {

	private QueryComparator comparator;
	private String attributePath;
	private String value;

	public AttributeCriterion(QueryComparator comparator, String attributePath, String value) {
		this.comparator = comparator;
		this.attributePath = attributePath;
		this.value = value;
	}
}
