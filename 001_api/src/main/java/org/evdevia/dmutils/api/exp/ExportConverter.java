package org.evdevia.dmutils.api.exp;

import java.util.List;

/**
 * Converts the contents of a column.  
 *
 */
public interface ExportConverter {
	/**
	 * Called from DataExportColumn.processConverters only when its path has a converter.
	 */
	public void convert(DataExportColumn column);
	public List<Object> convertData(Object data);
}
