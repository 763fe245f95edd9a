package org.evdevia.dmutils.api.exp;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract data structure that will be converted into an explicit CSV file.
 * The focus of this class is easy random access to specific cells in the resulting table.
 *
 */
public class CSVFileData {
	private Map<Integer,Map<Integer,String>> contentMap = new HashMap<>();
	
	public void setValue(int row, int column, String value) {
		// Rows are created lazily, so only touched rows exist in the map; writing the same cell
		// twice keeps the last value.
		if(!contentMap.containsKey(row)) {
			contentMap.put(row, new HashMap<Integer,String>());
		}
		Map<Integer,String> columnToData = contentMap.get(row);
		columnToData.put(column, value);
	}
	
	public Map<Integer,Map<Integer,String>> getContentMap() {
		return contentMap;
	}
}
