/*
 * Renders a class plus an array depth as a type name: a null or 0 depth gives the simple class
 * name, and depth 1 of Byte, String or Long gives "byte[]", "String[]" or "Long[]".
 */
package org.evdevia.dmutils.api.common;

public class CodeTypeTransformer {
	public static String transformToString(Class<?> codeType, Integer arrayDepth) {
		if (arrayDepth == null || arrayDepth == 0) {
			return codeType.getSimpleName();
		} else {
			if (codeType.equals(Byte.class) && arrayDepth != null && arrayDepth == 1) return "byte[]";
			else if (codeType.equals(String.class) && arrayDepth != null && arrayDepth == 1) return "String[]";
			else if (codeType.equals(Long.class) && arrayDepth != null && arrayDepth == 1) return "Long[]";
			// Every other class at depth 1, and any depth above 1, lands here; e.g.
			// (Integer.class, 1) or (Byte.class, 2) throws.
			throw new IllegalArgumentException(
					"So far, only byte[] arrays are supported.  If you need other arrays, implement code here.");
		}
	}

}
