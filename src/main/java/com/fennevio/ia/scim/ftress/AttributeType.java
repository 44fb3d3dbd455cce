/*
 * Five attribute value types whose toString returns a camel-case label, so DATETIME prints as
 * "dateTime" while name() still yields "DATETIME".
 */
package com.fennevio.ia.scim.ftress;

public enum AttributeType {
	STRING {
		@Override
		public final String toString() { return "string"; }
	}, DATETIME {
		@Override
		public final String toString() { return "dateTime"; }
	}, INTEGER {
		@Override
		public final String toString() { return "integer"; }
	}, LONG {
		@Override
		public final String toString() { return "long"; }
	}, BOOLEAN {
		@Override
		public final String toString() { return "boolean"; }
	};
}
