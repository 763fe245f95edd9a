/*
 * Contract for answering primary-key lookups from a cache, keyed by maps of path names to values.
 */
package org.evdevia.dmutils.api.common;

import java.util.List;
import java.util.Map;

public interface DBCache {
	boolean cacheKnowsAnswer(Map<String, Object> pathWithValues);
	List<Object> getPrimaryKeys(Map<String, Object> pathWithValues);
}
