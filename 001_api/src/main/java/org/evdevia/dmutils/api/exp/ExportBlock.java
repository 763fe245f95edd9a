package org.evdevia.dmutils.api.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.common.ImportExportException;

/**
 * Data structure for exports. Represents a Block of Columns.
 */
public class ExportBlock {
	private List<ExportColumn> columns = new ArrayList<>();
	private Map<String,ExportColumn> columnKeyToColumn = new HashMap<>();
	private BlockExportColumn parent = null;
	
	/**
	 * Add another column with the specified id.
	 * @param key must be unique for this block
	 * @param column the column to add
	 */
	public void addColumn(String key, ExportColumn column) {
		columns.add(column);
		columnKeyToColumn.put(key, column);
		column.setParent(this);
		column.setKey(key);
	}
	
	/**
	 * Get a column by key.
	 * @param key
	 * @return the column or {@code null}
	 */
	public ExportColumn getColumn(String key) {
		return columnKeyToColumn.get(key);
	}
	
	/**
	 * Whether we have a column with a specific key
	 * @param key
	 */
	public boolean hasColumn(String key) {
		return columnKeyToColumn.containsKey(key);
	}
	
	public List<ExportColumn> getAllColumns() {
		return columns;
	}
	
	/**
	 * Keeps the column's list position and key, which newColumn takes over; its parent is not set
	 * here. Throws when the key is unknown.
	 */
	public void exchangeColumn(String key, ExportColumn newColumn) {
		if(columnKeyToColumn.containsKey(key)) {
			for(int n=0;n<columns.size();n++) {
				ExportColumn currColumn = columns.get(n);
				// Relies on every listed column having a key, which addColumn and this method set.
				if(currColumn.getKey().equals(key)) {
					columns.set(n, newColumn);
					newColumn.setKey(key);
					break;
				}
			}
			columnKeyToColumn.put(key, newColumn);
		} else {
			throw new ImportExportException("Spalte "+key+" beim internen Spaltentausch nicht gefunden.");
		}
	}
	
	/**
	 * Lays columns out left to right: each starts where the previous one's width ends, e.g. widths
	 * 2 and 3 from column 0 give starts 0 and 2 and return 5.
	 */
	public int setCaptionCoordinates(int row, int column) {
		int currColumn = column;
		int numberOfColumns = 0;
		List<ExportColumn> columns = getAllColumns();
		int currNumberOfColumns = 0;
		for(ExportColumn c:columns) {
			currNumberOfColumns = c.setCaptionCoordinates(row, currColumn);
			numberOfColumns += currNumberOfColumns;
			currColumn += currNumberOfColumns;
		}
		return numberOfColumns;
	}
	
	public void calculateCaptions(CSVFileData csvFileData) {
		List<ExportColumn> columns = getAllColumns();
		for(ExportColumn column:columns) {
			column.calculateCaptions(csvFileData);
		}
	}
	
	/**
	 * Every column receives the same startRow, so relative row indices line up across columns.
	 */
	public void calculateContents(CSVFileData csvFileData, int startRow) {
		List<ExportColumn> columns = getAllColumns();
		for(ExportColumn column:columns) {
			column.calculateContents(csvFileData, startRow);
		}
	}
	
	public void processConverters() {
		List<ExportColumn> columns = getAllColumns();
		for(ExportColumn column:columns) {
			column.processConverters();
		}		
	}
	
	public int getMaxCaptionRow() {
		// Stays -1 for a block without columns; the same holds for getMaxDataRow.
		int maxCaptionRow = -1;
		List<ExportColumn> columns = getAllColumns();
		for(ExportColumn column:columns) {
			int currMaxCaptionRow = column.getMaxCaptionRow();
			maxCaptionRow=maxCaptionRow>currMaxCaptionRow?maxCaptionRow:currMaxCaptionRow;
		}
		return maxCaptionRow;
	}
	
	public int getMaxDataRow() {
		int maxDataRow = -1;
		List<ExportColumn> columns = getAllColumns();
		for(ExportColumn column:columns) {
			int currMaxDataRow = column.getMaxDataRow();
			maxDataRow=maxDataRow>currMaxDataRow?maxDataRow:currMaxDataRow;
		}
		return maxDataRow;
	}
	
	public BlockExportColumn getParent() {
		return parent;
	}
	
	public void setParent(BlockExportColumn parent) {
		this.parent = parent;
	}
	
	/**
	 * 
	 * @return the outmost block, i.e. the one without parents or {@code null} if this is the outmost block.
	 */
	public ExportBlock getSuperParent() {
		// A block whose parent column sits in no block also yields null here, as if it were
		// outermost.
		if(parent==null) {
			return null;
		} else {
			// Walks up through the parent column, which reports the block holding it or that
			// block's own outermost parent.
			return parent.getSuperParent();
		}
	}
}
