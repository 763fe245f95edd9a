/*
 * Serializable bean describing one import problem. It records where the problem arose (line, path
 * key, entity and attribute code names), what was found against what was expected (a value or set
 * of values, a key-to-value map, an ImportTypes kind) and tuple counts on the database versus in
 * the import data, plus a free-text message. Every field starts null and is set only through
 * setters, so any subset may be filled and readers must treat each field as optional.
 */
package org.evdevia.dmutils.api.common;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ImportProblemDetails implements Serializable {
	private static final long serialVersionUID = -7506541774273571596L;
	/**
	 * Boxed so that a missing line number stays null rather than reading as 0.
	 */
	private Integer line;
	private String pathKey;
	private String attributeCodeName;
	private String entityCodeName;
	
	/**
	 * Holds several offending values; it sits beside the single value field, and the two are set
	 * independently.
	 */
	private Set<String> values;
	private Map<String, String> keyToValue;
	private ImportTypes expectedType;
	private String value;
	/**
	 * Paired with numberOfTuplesInImportData so both sides of a count comparison can be reported;
	 * either may be null.
	 */
	private Integer numberOfTuplesOnDB;
	private Integer numberOfTuplesInImportData;
	
	private String detailMessage;
	
	public Integer getLine() {
		return line;
	}

	public void setLine(Integer line) {
		this.line = line;
	}

	public String getPathKey() {
		return pathKey;
	}

	public void setPathKey(String pathKey) {
		this.pathKey = pathKey;
	}

	public String getAttributeCodeName() {
		return attributeCodeName;
	}

	public void setAttributeCodeName(String attributeCodeName) {
		this.attributeCodeName = attributeCodeName;
	}

	public String getEntityCodeName() {
		return entityCodeName;
	}

	public void setEntityCodeName(String entityCodeName) {
		this.entityCodeName = entityCodeName;
	}

	public Set<String> getValues() {
		return values;
	}

	public void setValues(Set<String> values) {
		this.values = values;
	}

	public Map<String, String> getKeyToValue() {
		return keyToValue;
	}

	public void setKeyToValue(Map<String, String> keyToValue) {
		this.keyToValue = keyToValue;
	}

	public ImportTypes getExpectedType() {
		return expectedType;
	}

	public void setExpectedType(ImportTypes expectedType) {
		this.expectedType = expectedType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getNumberOfTuplesOnDB() {
		return numberOfTuplesOnDB;
	}

	public void setNumberOfTuplesOnDB(Integer numberOfTuplesOnDB) {
		this.numberOfTuplesOnDB = numberOfTuplesOnDB;
	}

	public Integer getNumberOfTuplesInImportData() {
		return numberOfTuplesInImportData;
	}

	public void setNumberOfTuplesInImportData(Integer numberOfTuplesInImportData) {
		this.numberOfTuplesInImportData = numberOfTuplesInImportData;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

}
