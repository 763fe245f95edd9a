/*
 * Looks up primary keys by column values and inserts or updates one row's values.
 */
package org.evdevia.dmutils.api.imp;

import java.util.List;
import java.util.Map;

public interface ImportExportDAO {
	public List<Object> getPrimaryKeys(Map<String, Object> values);

	public void insertOrUpdate(Map<String, Object> values);
}
