/*
 * Returns fixed settings for the text import and export format: a semicolon delimiter, a "#"
 * comment marker, and the descriptor keywords for schema, data and metadata entries.
 */
package org.evdevia.dmutils.impl.impexp.schema;

public class CSVFormat {
  public String getDelimiter() {
    return ";";
  }

  public String getCommentStart() {
    return "#";
  }

  public String getSchemaDescriptor() {
    return "Schema";
  }

  public String getDataDescriptor() {
    return "Daten";
  }

  public String getDataModelVersionDescriptor() {
    return "DatenmodellVersion";
  }

  public String getGeneratorVersionDescriptor() {
    return "GeneratorVersion";
  }

  public String getWrittenAtDescriptor() {
    return "GeschriebenAm";
  }

}
