package com.fennevio.ia.scim.query;

/**
 * Logical operators for the {@link QueryFilter}.
 *
 */
public enum QueryOperator {
	/**
	 * All texts are lower case and parse is case-sensitive, so QueryFilter lower-cases operators
	 * before parsing.
	 */
	Not("not"), 
	And("and"), 
	Or("or");

	private final String text;

	private QueryOperator(String text) {
		this.text = text;
	}

	@Override
	public final String toString() {
		return text;
	}

	/**
	 * Determines whether the specified text corresponds to a query operator.
	 * 
	 * @param text the text to test.
	 * @return <code>true</code> if <code>text</code> represents a query operator.
	 */
	public static boolean isQueryOperator(String text) {
		// Exact, case-sensitive match. A null text gives false.
		return (And.text.equals(text) || Or.text.equals(text) || Not.text.equals(text));
	}
	
	/**
	 * Parses a query operator.
	 * 
	 * @param text the text to parse.
	 * @return the corresponding {@link QueryOperator} value, or <code>null</code>
	 * if <code>text</code> didn't represent a query operator.
	 */
	public static QueryOperator parse(String text) {
		if (And.text.equals(text)) { return And; }
		if (Or.text.equals(text)) { return Or; }
		if (Not.text.equals(text)) { return Not; }
		return null;
	}
	
	/**
	 * Determines whether this operator precedes the <code>nextOperator</code> in precedence.
	 * 
	 * @param nextOperator another operator.
	 * @return <code>true</code> if this operator should be evaluated before <code>nextOperator</code>.
	 */
	public final boolean precedes(QueryOperator nextOperator) {
		// Not binds tightest, then And, then Or. Equal levels return true, so an earlier And is
		// evaluated before a later And, and And.precedes(Not) is false.
		if (this == Not) {
			return true;
		} else if (this == And) {
			return nextOperator == And || nextOperator == Or;
		} 
		return this == Or && nextOperator == Or;
	}
}
