/*
 * Maps the type names used in a data model's input to JDBC type codes wrapped in DbType, and maps
 * some of those names to the type names used in generated code. Both methods compare against the
 * string constants declared here, so the db mapping and the code mapping stay consistent for the
 * same input type.
 */
package org.evdevia.dmutils.impl.common;

import java.sql.Types;

import org.evdevia.dmutils.api.common.DBTypeHelper;
import org.evdevia.dmutils.api.common.JavaType;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.model.DbType;

public class InputTypeStrings {

	public static final String UTCSECONDS = "UtcSeconds";

	public static final String OFFSETDATETIME = "OffsetDateTime";

	public static final String INSTANT = "Instant";

	public static final String DOUBLE = "Double";

	public static final String LONG = "Long";

	public static final String INTEGER = "Integer";

	public static final String BIGINTEGER = "BigInteger";

	public static final String STRING = "String";

	public static final String I18N_STRING = "I18nString";

	public static final String DATE = "Date";

	public static final String BOOLEAN = "Boolean";

	public static final String BYTE = "byte";

	public static final String DECIMAL = "Decimal";

	/**
	 * Parsed once so getDBTypeFromInputString can test for a byte array by equality.
	 */
	private static final JavaType BYTE_ARRAY_TYPE = JavaType.parse("byte[]");

	/**
	 * Translates an input type into a db type
	 *
	 * @param originalType Java type of the field
	 * @param dbType Explicitly configured db type, may be null
	 * @return The matching db type
	 */
	public static DbType getDBTypeFromInputString(JavaType originalType, String dbType) {

		// An explicit dbType of "transient" or "jsonb" is checked first, so it wins over whatever
		// the Java type is.
		if ("transient".equals(dbType)) {
			return new DbType(DBTypeHelper.TYPE_TRANSIENT);
		}
		else if ("jsonb".equals(dbType)) {
			return new DbType(DBTypeHelper.TYPE_JSONB);
        }
		else if (originalType.equals(BYTE_ARRAY_TYPE)) {
			// byte[] must be tested before the general array branch, or it would become an ARRAY
			// of bytes instead of a BLOB.
			return new DbType(Types.BLOB);
		}
		else if (originalType.isArray()) {
			// Recurses on the element type with the same dbType, passing that result's base db
			// type as the second argument of the ARRAY type. For example, an array of Long gives
			// ARRAY with BIGINT.
			return new DbType(Types.ARRAY, getDBTypeFromInputString(originalType.getComponentType(), dbType).getBaseDbType());
		}
		else if (originalType.isSimpleType(UTCSECONDS)) {
			// Stored as the Double seconds value that mapInputStringToCodeTypeString gives the code.
			return new DbType(Types.DOUBLE);
		}
		else if (originalType.isSimpleType(OFFSETDATETIME)) {
			// OffsetDateTime and Instant map to BIGINT because mapInputStringToCodeTypeString
			// turns both into Long in the generated code.
			return new DbType(Types.BIGINT);
		}
		else if (originalType.isSimpleType(INSTANT)) {
		    return new DbType(Types.BIGINT);
		}
		else if (originalType.isSimpleType(DOUBLE)) {
			return new DbType(Types.DOUBLE);
		}
		else if (originalType.isSimpleType(LONG)) {
			return new DbType(Types.BIGINT);
		}
		else if (originalType.isSimpleType(INTEGER)) {
			return new DbType(Types.INTEGER);
		}
		else if (originalType.isSimpleType(BIGINTEGER)) {
			return new DbType(Types.DECIMAL);
		}
		else if (originalType.isSimpleType(STRING) || originalType.isSimpleType(I18N_STRING)) {
			// Only String and I18nString honour a dbType containing "blob" in any letter case; for
			// example, "MediumBlob" gives BLOB and null gives VARCHAR.
			if (dbType != null && dbType.toLowerCase().contains("blob")) {
				return new DbType(Types.BLOB);
			}
			else {
				return new DbType(Types.VARCHAR);
			}
		}
		else if (originalType.isSimpleType(DATE)) {
			return new DbType(Types.DATE);
		}
		else if (originalType.isSimpleType(BOOLEAN)) {
			return new DbType(Types.BOOLEAN);
		}
		else {
			// Any simple type not listed above ends here, including the Decimal and byte names
			// declared in this class.
			throw new ParseException("Cannot convert type string [" + originalType.toString()
					+ "] into a db type.  Maybe you have to add it in InputTypeStrings.");
		}
	}

	/**
	 * Maps some input types to the type used in generated code.
	 *
	 * @param typeString String that represents a data type that should be mapped.
	 */
	public static String mapInputStringToCodeTypeString(String typeString) {

		// UtcSeconds returns at once, the other two reassign and fall through, and any other name,
		// such as "String", comes back unchanged.
		if (typeString.equals(UTCSECONDS)) {
			return DOUBLE;
		}
		else if (typeString.equals(OFFSETDATETIME)) {
			typeString = LONG;
		}
		else if (typeString.equals(INSTANT)) {
			typeString = LONG;
		}
		return typeString;
	}

}
