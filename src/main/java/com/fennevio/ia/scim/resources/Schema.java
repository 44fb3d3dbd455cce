package com.fennevio.ia.scim.resources;

public class Schema {

	public static class Attribute {

		/**
		 * When an attribute is returned to the client.
		 */
		public enum Returned {
			ALWAYS, NEVER, DEFAULT
		}
	}
}
