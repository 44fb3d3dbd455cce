package com.fennevio.ia.scim.query;

/**
 * Comparison operators for the {@link QueryFilter}.
 *
 */
public enum QueryComparator {
	/**
	 * All texts are lower case and matching is case-sensitive, so callers must lower-case the
	 * input first.
	 */
	Equal("eq"),
	NotEqual("ne"),
	Contains("co"),
	StartsWith("sw"),
	EndsWith("ew"),
	/**
	 * "pr" tests for presence and takes no comparand.
	 */
	HasValue("pr"),
	Greater("gt"),
	GreaterEqual("ge"),
	Less("lt"),
	LessEqual("le");

	private final String text;

	private QueryComparator(String text) {
		this.text = text;
	}

	@Override
	public final String toString() {
		return text;
	}

	/**
	 * Determines whether the specified text corresponds to a query comparator.
	 * 
	 * @param text the text to test.
	 * @return <code>true</code> if <code>text</code> represents a query comparator.
	 */
	public static boolean isQueryComparator(String text) {
		// Exact, case-sensitive match. A null text gives false.
		return (Equal.text.equals(text) || 
			NotEqual.text.equals(text) ||
			Contains.text.equals(text) || 
			StartsWith.text.equals(text) || 
			EndsWith.text.equals(text) || 
			HasValue.text.equals(text) || 
			Greater.text.equals(text) || 
			GreaterEqual.text.equals(text) || 
			Less.text.equals(text) || 
			LessEqual.text.equals(text));
	}
	
	/**
	 * Parses a query comparator.
	 * 
	 * @param text the text to parse.
	 * @return the corresponding {@link QueryComparator} value, or <code>null</code>
	 * if <code>text</code> didn't represent a query comparator.
	 */
	public static QueryComparator parse(String text) {
		// "EQ" returns null. Only the lower-case form is recognised.
		if (Equal.text.equals(text)) { return Equal; }
		if (NotEqual.text.equals(text)) { return NotEqual; }
		if (Contains.text.equals(text)) { return Contains; }
		if (StartsWith.text.equals(text)) { return StartsWith; }
		if (EndsWith.text.equals(text)) { return EndsWith; }
		if (HasValue.text.equals(text)) { return HasValue; }
		if (Greater.text.equals(text)) { return Greater; }
		if (GreaterEqual.text.equals(text)) { return GreaterEqual; }
		if (Less.text.equals(text)) { return Less; }
		if (LessEqual.text.equals(text)) { return LessEqual; }
		
		return null;
	}
}
