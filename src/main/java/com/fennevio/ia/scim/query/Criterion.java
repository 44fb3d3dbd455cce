package com.fennevio.ia.scim.query;

/**
 * Abstract criterion class for {@link QueryFilter}.
 *
 */
public abstract class Criterion {

	/**
	 * Base type for filter tree nodes, such as LogicalCriterion and AttributeCriterion.
	 */
	public Criterion() {
	}
}
