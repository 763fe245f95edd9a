/*
 * Holds one attribute's values as a sparse map from row index to text, relative to its block, and
 * writes them into CSVFileData below its single caption cell. The ExportPath supplies an optional
 * converter that may rewrite the values.
 */
package org.evdevia.dmutils.api.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A column in an export data block.
 */
public class DataExportColumn extends ExportColumn {
	private Map<Integer,String> rowToData = new HashMap<>();
	private ExportPath path;
	
	public DataExportColumn(String caption, ExportPath path) {
		super(caption);
		this.path = path;
	}
	
	public void setValue(int row, String data) {
		rowToData.put(row, data);		
	}
	
	public boolean hasValue(int row) {
		return rowToData.containsKey(row);
	}
	
	/**
	 * Scans in HashMap key order, not row order, and returns -1 when no row matches; data must not
	 * be null.
	 */
	public int getFirstIndexOfValue(String data) {
		for(int index:rowToData.keySet()) {
			String currData = rowToData.get(index);
			if(data.equals(currData)) {
				return index;
			}
		}
		return -1;
	}
	
	public List<String> getData() {
		List<String> retValue = new ArrayList<>();
		for(String data:rowToData.values()) {
			retValue.add(data);
		}
		return retValue;
	}

	@Override
	public int setCaptionCoordinates(int row, int column) {
		setCaptionRow(row);
		setCaptionStartColumn(column);
		return getCaptionWidth();
	}

	@Override
	public void calculateCaptions(CSVFileData csvFileData) {
		for(int n=captionStartColumn;n<captionStartColumn+captions.size();n++) {
			csvFileData.setValue(
				captionRow, 
				n, captions.get(n-captionStartColumn)
			);
		}
	}

	@Override
	public void calculateContents(CSVFileData csvFileData, int startRow) {
		Set<Integer> rows = rowToData.keySet();
		for(int r:rows) {
			// Rows are stored relative to the block: row 2 with startRow 5 lands in CSV row 7,
			// always in this column's caption start column.
			int row = r+startRow;
			int column = getCaptionStartColumn();
			String value = rowToData.get(r);
			csvFileData.setValue(row, column, value);
		}
	}

	public void processConverters() {
		ExportConverter converter = path.getConverter();
		// A path without a converter leaves the values untouched; path itself must not be null.
		if(converter!=null) {
			converter.convert(this);
		}
	}

	@Override
	public int getMaxCaptionRow() {
		return getCaptionRow();
	}

	@Override
	public int getMaxDataRow() {
		// Stays -1 for an empty column, which lets callers tell that no data rows exist.
		int maxDataRow = -1;
		for(Integer row:rowToData.keySet()) {
			maxDataRow=row>maxDataRow?row:maxDataRow;
		}
		return maxDataRow;
	}	
}
