/*
 * Hooks for one import run: caches filled from the database and from a data set, a per-tuple
 * choice to always insert, conversion before key resolution, and processing after each write.
 */
package org.evdevia.dmutils.api.imp;

import org.evdevia.dmutils.api.common.DBCache;
import org.evdevia.dmutils.api.common.TupleCache;

public interface ImportStrategy {

	public void initializeDBCache();

	public DBCache getDBCache();

	public void initializeTupleCache(DataSet dataSet);

	public TupleCache getTupleCache();

	public boolean insertAlways(DataTuple tuple);

	public void checkAndConvertBeforeResolve(DataTuple tuple);

	public void postProcessAfterWrite(DataTuple tuple, ImportResult importResult);

}
