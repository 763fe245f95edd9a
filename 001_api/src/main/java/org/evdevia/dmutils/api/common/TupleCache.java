/*
 * Cache contract keyed by path-to-value maps that returns DataTuple lists; cacheKnowsAnswer
 * reports whether a lookup is covered.
 */
package org.evdevia.dmutils.api.common;

import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.imp.DataTuple;

public interface TupleCache {
	boolean cacheKnowsAnswer(Map<String, Object> pathWithValues);
	List<DataTuple> getTuples(Map<String, Object> pathWithValues);
}
