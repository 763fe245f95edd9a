/*
 * A list of code name tokens that names a chain of references ending in an attribute, for example
 * ["user","person","name"] for the key "user.person.name". Static helpers build one-path lists,
 * add paths to a multimap and split dotted keys.
 */
package org.evdevia.dmutils.api.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Path extends ArrayList<String> {
	private static final long serialVersionUID = -3109963731382673353L;

	public Path() {
	}

	public Path(String... tokens) {
		for (int n = 0; n < tokens.length; ++n) {
			this.add(tokens[n]);
		}
	}

	public static List<Path> constructOneItemPathList(String... tokens) {
		List<Path> pathList = new ArrayList<Path>();
		pathList.add(new Path(tokens));
		return pathList;
	}

	/**
	 * Creates the key's list on first use, so paths for the same key collect in insertion order.
	 */
	public static void addToPathMultiMap(Map<String, List<Path>> pathMultiMap, String key, Path path) {
		if (!pathMultiMap.containsKey(key)) {
			pathMultiMap.put(key, new ArrayList<Path>());
		}
		pathMultiMap.get(key).add(path);
	}

	public static Path constructFromPathKey(String pathKey) {
		// The dot is escaped because split takes a regular expression, in which an unescaped "."
		// would match any character.
		String[] tokens = pathKey.split("\\.");
		return new Path(tokens);
	}

}
