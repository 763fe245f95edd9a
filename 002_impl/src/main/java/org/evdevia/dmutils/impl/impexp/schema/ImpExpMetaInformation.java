/*
 * Holds the data model version, the generator version and the write timestamp given at
 * construction. No setters are shown, and the boxed timestamp may be null.
 */
package org.evdevia.dmutils.impl.impexp.schema;

public class ImpExpMetaInformation {
  private String dataModelVersion;
  private String generatorVersion;
  private Long writeTimeStamp;
  
  public ImpExpMetaInformation(String dataModelVersion, String generatorVersion, Long writeTimeStamp) {
    super();
    this.dataModelVersion = dataModelVersion;
    this.generatorVersion = generatorVersion;
    this.writeTimeStamp = writeTimeStamp;
  }

  public String getDataModelVersion() {
    return dataModelVersion;
  }

  public String getGeneratorVersion() {
    return generatorVersion;
  }

  public Long getWriteTimeStamp() {
    return writeTimeStamp;
  }
}
