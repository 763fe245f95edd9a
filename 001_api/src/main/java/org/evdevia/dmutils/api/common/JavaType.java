/*
 * Models a Java type name as a tree: a name plus type-parameter children, with an array encoded as
 * a node named "[]" whose single child is the component type. parse turns text such as
 * "Map<String, Long>[]" into that tree, using a regex for the outer shape and splitTypeParameters
 * to cut the parameter list before parsing each part recursively. toString walks the tree back
 * into text, while equals and hashCode compare name and parameters structurally. The is* helpers
 * look only at the current node.
 */
package org.evdevia.dmutils.api.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaType {

	private final String name;

	/**
	 * For array nodes index 0 holds the component type; for plain names without parameters the
	 * array is empty.
	 */
	private final JavaType[] typeParameters;

	public JavaType(String name, JavaType... typeParameters) {
		this.name = Objects.requireNonNull(name);
		// The array is stored without copying, and getTypeParameters returns that same array.
		this.typeParameters = Objects.requireNonNull(typeParameters);
	}

	public JavaType(String name) {
		this(name, new JavaType[0]);
	}

	public JavaType(String name, String... typeParameterNames) {
		// Each name becomes one parameterless node without parsing, so "List<String>" would become
		// a single node with that literal name.
		this(name, Arrays.stream(typeParameterNames).map(JavaType::new).toArray(JavaType[]::new));
	}

	/**
	 * Group 1 is the base name (no '@', brackets or angle brackets). Group 3 is the text inside
	 * the outer <...>, matched greedily so nested brackets stay inside it. Group 4 holds the
	 * trailing [] pairs with optional spaces.
	 */
	private static final Pattern parameterisedTypePattern = Pattern.compile("^([^@\\[\\]<>]+)(<(.*)>)?\\s*((\\[\\s*\\]\\s*)*)$");
	/**
	 * Matches a dot with surrounding whitespace, so "java . lang.Long" becomes "java.lang.Long".
	 */
	private static final Pattern cleanNamePattern         = Pattern.compile("\\s*\\.\\s*");

	private static final String cleanName(String in) {
		Matcher matcher = cleanNamePattern.matcher(in.trim());
		return matcher.replaceAll(".");
	}

	public static JavaType parse(String string) {
		Matcher matcher = parameterisedTypePattern.matcher(string);
		// Annotated text such as "@X String" fails here, since group 1 excludes '@'.
		if (!matcher.matches()) throw new RuntimeException("invalid java type.");
		String name                = cleanName(matcher.group(1));
		String typeParametersString = matcher.group(3);
		String arraysString        = matcher.group(4);
		// Counts '[' characters in the suffix, e.g. "[] []" gives depth 2.
		long arrayDepth = arraysString.chars().filter(c -> c == '[').count();
		// Group 3 is null when no <...> was present. "List<>" gives an empty string, which splits
		// into one empty part that then fails to parse.
		String[] typeParameterStrings = typeParametersString == null ? null
				: splitTypeParameters(typeParametersString);
		JavaType[] typeParameters = typeParameterStrings == null ? new JavaType[0]
				: Arrays.stream(typeParameterStrings).map(JavaType::parse).toArray(JavaType[]::new);
		final JavaType withoutArray = new JavaType(name, typeParameters);
		JavaType withArray          = withoutArray;
		// Wraps outward once per level, so "int[][]" becomes [] -> [] -> int, with the innermost
		// node holding the plain name.
		for (long i = 0; i < arrayDepth; ++i) {
			withArray = new JavaType("[]", withArray);
		}
		return withArray;
	}

	/**
	 * Splits at the commas outside of nested angle brackets, e.g. "String, Map<String, Long>"
	 * gives "String" and " Map<String, Long>".
	 */
	private static String[] splitTypeParameters(String typeParametersString) {
		List<String> typeParameterStrings = new ArrayList<>();
		// Tracks angle-bracket nesting so commas inside inner parameter lists are not split
		// points.
		int depth = 0;
		int start = 0;
		for (int i = 0; i < typeParametersString.length(); ++i) {
			char c = typeParametersString.charAt(i);
			if (c == '<') ++depth;
			else if (c == '>') --depth;
			else if (c == ',' && depth == 0) {
				typeParameterStrings.add(typeParametersString.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last top-level comma is always added, so input without commas yields
		// one element.
		typeParameterStrings.add(typeParametersString.substring(start));
		return typeParameterStrings.toArray(new String[0]);
	}

	private void toStringImpl(StringBuilder builder) {
		// Array nodes print their component first and then the suffix, so nested arrays come out
		// as int[][].
		if (this.name.equals("[]")) {
			typeParameters[0].toStringImpl(builder);
			builder.append("[]");
		} else {
			builder.append(name);
			if (typeParameters.length > 0) {
				builder.append("<");
				boolean start = true;
				for (JavaType typeParameter : typeParameters) {
					if (!start) {
						// Joining with ", " normalises the spacing of the parsed input.
						builder.append(", ");
					}
					typeParameter.toStringImpl(builder);
					start = false;
				}
				builder.append(">");
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		toStringImpl(builder);
		return builder.toString();
	}

	public String getName() {
		return name;
	}

	public JavaType[] getTypeParameters() {
		return typeParameters;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result      = 1;
		// Uses the same two fields that equals compares, keeping hashCode consistent with
		// structural equality.
		result = prime * result + Arrays.hashCode(typeParameters);
		result = prime * result + Objects.hash(name);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JavaType other = (JavaType) obj;
		return Objects.equals(name, other.name) && Arrays.equals(typeParameters, other.typeParameters);
	}

	public boolean isLong() {
		// Accepts the primitive, simple and qualified spellings; a "[]" node is never a long, even
		// for long[].
		switch (name) {
			case "long":
			case "Long":
			case "java.lang.Long":
				return true;
			default:
				return false;
		}
	}

	public boolean isString() {
		switch (name) {
			case "String":
			case "java.lang.String":
				return true;
			default:
				return false;
		}
	}

	public boolean isArray() {
		return name.equals("[]");
	}

	public JavaType getComponentType() {
		if (!this.isArray())
			throw new RuntimeException("getComponentType was called on a non-array type.");
		// Returns the type one level in, e.g. int[] for int[][].
		return typeParameters[0];
	}

	public boolean isSimpleType(String simpleType) {
		// True only for a parameterless node with exactly this name, so List<String> never matches
		// "List" and no qualified alias is tried.
		return typeParameters.length == 0 && name.equals(simpleType);
	}
}
