/*
 * Common base of data columns and sub-block columns. It holds the key given by the owning block,
 * the caption list, the caption cell position assigned by setCaptionCoordinates and the owning
 * block, and it declares the layout and writing steps that subclasses implement.
 */
package org.evdevia.dmutils.api.exp;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the columns of an export block.
 *
 */
public abstract class ExportColumn {
	protected String key = null;
	/**
	 * The constructor adds one caption, so getCaptionWidth starts at 1.
	 */
	protected List<String> captions = new ArrayList<>();
	protected int captionRow;
	protected int captionStartColumn;
	protected ExportBlock parent = null;
	
	public abstract int setCaptionCoordinates(int row, int column);
	public abstract void calculateCaptions(CSVFileData csvFileData);
	public abstract void calculateContents(CSVFileData csvFileData, int startRow);
	public abstract void processConverters();
	public abstract int getMaxCaptionRow();
	public abstract int getMaxDataRow();
	
	public ExportColumn(String caption) {
		captions.add(caption);
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setCaptionRow(int captionRow) {
		this.captionRow = captionRow;
	}
	
	public int getCaptionRow() {
		return captionRow;
	}
	
	public void setCaptionStartColumn(int captionStartColumn) {
		this.captionStartColumn = captionStartColumn;
	}
	
	public int getCaptionStartColumn() {
		return captionStartColumn;
	}
	
	public int getCaptionWidth() {
		return captions.size();
	}
		
	public void setParent(ExportBlock parent) {
		this.parent = parent;
	}
	
	public ExportBlock getParent() {
		return parent;
	}
	
	/**
	 * 
	 * @return the outermost block, i.e. the first one in parentship.
	 */
	public ExportBlock getSuperParent() {
		if(parent==null) {
			return null;
		} else {
			// Climbs through the nesting. For a column in block B inside block column C of top
			// block A, B asks C, C gets null from A and returns A, so the result is A. With no
			// parent the result is null.
			ExportBlock superParent = parent.getSuperParent();
			if(superParent==null) {
				return parent;
			} else {
				return superParent;
			}
		}
	}
}
