/*
 * Lets a column hold a whole ExportBlock, so one caption heads a group of child columns laid out
 * one row lower. Caption placement, cell writing and row extents are passed on to that block after
 * this column's own captions are handled.
 */
package org.evdevia.dmutils.api.exp;

/**
 * Not actually a column, but a sub-block
 *
 */
public class BlockExportColumn extends ExportColumn {
	private ExportBlock block;
	
	public BlockExportColumn(String caption) {
		super(caption);
	}
	
	public void setExportBlock(ExportBlock block) {
		this.block = block;
		// The back-link lets getSuperParent climb from the child block up to the outermost block,
		// so block must not be null here.
		this.block.setParent(this);
	}
	
	public ExportBlock getExportBlock() {
		return block;
	}
	
	public int setCaptionCoordinates(int row, int column) {
		setCaptionRow(row);
		setCaptionStartColumn(column);
		int childColumns = getExportBlock().setCaptionCoordinates(row+1, column);
		int parentColumns = captions.size();
		// Width is the wider of the sub-block and this column's captions: one caption over three
		// child columns gives 3, so the next sibling starts three columns to the right.
		return childColumns>parentColumns?childColumns:parentColumns;
	}
	
	@Override
	public void calculateCaptions(CSVFileData csvFileData) {
		for(int n=captionStartColumn;n<captionStartColumn+captions.size();n++) {
			csvFileData.setValue(
				captionRow, n, 
				captions.get(n-captionStartColumn)
			);
		}
		block.calculateCaptions(csvFileData);
	}
	
	public void processConverters() {
	
	}
	
	@Override
	public void calculateContents(CSVFileData csvFileData, int startRow) {
		block.calculateContents(csvFileData, startRow);
	}

	@Override
	public int getMaxCaptionRow() {
		int childMaxCaptionRow = block.getMaxCaptionRow();
		return captionRow>childMaxCaptionRow?captionRow:childMaxCaptionRow;
	}

	@Override
	public int getMaxDataRow() {
		return block.getMaxDataRow();
	}
}
