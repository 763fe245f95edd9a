package org.evdevia.dmutils.api.common;

/**
 * Error in a data-model spec. Unchecked, so parse errors pass through parseDataModel without being
 * wrapped. parseDataModel wraps only XML parsing failures in a RuntimeException.
 */
public class ParseException extends RuntimeException {
	/**
	 * Carries only a message; no cause is attached.
	 */
	public ParseException(String string) {
		super(string);
	}
	/**
	 * Fixed, so the serialized form stays stable while this class is unchanged.
	 */
	private static final long serialVersionUID = 3615602379843236906L;
}
