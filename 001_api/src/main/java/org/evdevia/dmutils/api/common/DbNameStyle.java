package org.evdevia.dmutils.api.common;

/**
 * Naming style for generated table and column names.
 */
public enum DbNameStyle {
	/**
	 * getValue returns the camel-cased text, e.g. "upperCase", not the constant name.
	 */
	LOWER_CASE("lowerCase"), CAMEL_CASE("camelCase"), UPPER_CASE("upperCase");

	private final String value;

	private DbNameStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
