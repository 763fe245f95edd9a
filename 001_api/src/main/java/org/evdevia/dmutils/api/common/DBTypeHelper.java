/*
 * Classifies integer codes from java.sql.Types into value families, each check being an exact
 * match against one or a few constants.
 */
package org.evdevia.dmutils.api.common;

public class DBTypeHelper {
	/**
	 * Extra codes kept outside the java.sql.Types constants so they can travel in the same int
	 * field; none of the is* checks below returns true for them.
	 */
	public static final int TYPE_MATH_BIGINTEGER = 10000;
	public static final int TYPE_TRANSIENT       = 10001;
	public static final int TYPE_JSONB           = 10002;

	public static boolean isDoubleValue(int type) {
		return type == java.sql.Types.DOUBLE;
	}

	public static boolean isIntValue(int type) {
		return type == java.sql.Types.INTEGER;
	}

	public static boolean isLongValue(int type) {
		return type == java.sql.Types.BIGINT;
	}

	public static boolean isBooleanValue(int type) {
		return type == java.sql.Types.BOOLEAN;
	}

	public static boolean isBlob(int type) {
		// Character large objects (CLOB, NCLOB) count as blobs here, not as strings.
		return type == java.sql.Types.BLOB || type == java.sql.Types.CLOB || type == java.sql.Types.NCLOB;
	}

	public static boolean isString(int type) {
		// CHAR and NCHAR are not listed, so fixed-width text codes return false.
		return type == java.sql.Types.NVARCHAR || type == java.sql.Types.LONGNVARCHAR || type == java.sql.Types.LONGVARCHAR || type == java.sql.Types.VARCHAR;
	}
}
