/*
 * Fixed tokens of this CSV layout: the cell delimiter, the comment-line mark, and the descriptors
 * that the first cell of a line must match.
 */
package org.evdevia.dmutils.impl.impexp.imp.csv;

public class CSVFormat {
	String getDelimiter() {
		return ";";
	}
	
	String getCommentStart() {
		return "#";
	}
	
	String getSchemaDescriptor() {
		return "Schema";
	}
	
	String getDataDescriptor() {
		return "Daten";
	}
	
	String getDataModelVersionDescriptor() {
		return "DatenmodellVersion";
	}
	
	String getGeneratorVersionDescriptor() {
		return "GeneratorVersion";
	}
	
	String getWrittenAtDescriptor() {
		return "GeschriebenAm";
	}
}
