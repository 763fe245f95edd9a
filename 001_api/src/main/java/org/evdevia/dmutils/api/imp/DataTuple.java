/*
 * Represents one record of an entity as a map from path key to AttributeData, each entry a plain
 * value, a database key, a reference to another DataTuple, or the null kind. Tuples read from
 * input carry a line number and tuple id; tuples built from a value map get zero for both and a
 * given primary key. saveAttributeData copies every entry into originalAttributeData, so
 * getOriginalPathKeyToData reports the values as they were even after setters replace entries. The
 * pkMatchPassed and duplicateCheckPassed flags start false and are only stored and returned here.
 */
package org.evdevia.dmutils.api.imp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Container for one line of the import data.
 */
public class DataTuple {

	/**
	 * The setters here never change an entry in place; each puts a new AttributeData, which keeps
	 * saved snapshots unaffected.
	 */
	private Map<String, AttributeData> pathKeyToAttributeData = new HashMap<String, AttributeData>();
	/**
	 * Copy of pathKeyToAttributeData taken by saveAttributeData(), used to retrieve the original attribute values.
	 */
	private Map<String, AttributeData> originalAttributeData = new HashMap<String, AttributeData>();
	private String entityCodeName;
	private int lineNumber;
	/**
	 * Shown by toString; the value-map constructor sets it to 0, so all such tuples share id 0.
	 */
	private int tupleId;

	private Object primaryKey;

	private boolean pkMatchPassed;
	private boolean duplicateCheckPassed;

	public DataTuple(String entityCodeName, int lineNumber, int tupleId) {
		this.entityCodeName = entityCodeName;
		this.lineNumber = lineNumber;
		this.tupleId = tupleId;
		primaryKey = null;

		pkMatchPassed = false;
		duplicateCheckPassed = false;
	}

	public DataTuple(String entityCodeName, Map<String, Object> codeNameToValue, Object primaryKey) {
		this.entityCodeName = entityCodeName;
		lineNumber = 0;
		tupleId = 0;
		this.primaryKey = primaryKey;

		// Every map entry becomes value-kind, including null map values, which become value-kind
		// null rather than the null kind.
		for (String codeName : codeNameToValue.keySet()) {
			setValue(codeName, codeNameToValue.get(codeName));
		}

		pkMatchPassed = false;
		duplicateCheckPassed = false;
	}

	/**
	 * @return line number in the import data that this data tuple originates from
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	public int getTupleId() {
		return tupleId;
	}

	public String getEntityCodeName() {
		return entityCodeName;
	}

	/** set <code>value</code> as the attribute value for path key <code>pathKey</code>. */
	public void setValue(String pathKey, Object value) {
		AttributeData attributeData = new AttributeData(value);
		pathKeyToAttributeData.put(pathKey, attributeData);
	}

	public String getValue(String pathKey) {
		AttributeData attributeData = pathKeyToAttributeData.get(pathKey);

		// A missing key gives null, but a key set by setNull or either foreign-key setter is not
		// value-kind and reaches the exception below.
		if (attributeData == null) {
			return null;
		}

		if (attributeData.isValue()) {
			// A value-kind attribute holding null, which setValue(key, null) produces, gives null.
			return Objects.toString(attributeData.getValue(), null);
		}
		else {
			throw new RuntimeException("Called getValue() on a non-value path key: " + pathKey);
		}
	}

	public void setForeignKeyToDB(String pathKey, Object foreignKey) {
		AttributeData attributeData = new AttributeData();
		attributeData.setForeignKeyToDB(foreignKey);
		pathKeyToAttributeData.put(pathKey, attributeData);
	}

	public void setForeignKeyToDataTuple(String pathKey, DataTuple dataTuple) {
		AttributeData attributeData = new AttributeData();
		attributeData.setForeignKeyToDataTuple(dataTuple);
		pathKeyToAttributeData.put(pathKey, attributeData);
	}

	/** set the attribute to null. */
	public void setNull(String pathKey) {
		// The no-argument AttributeData is the null kind, unlike setValue(key, null): getValue
		// throws for this one and returns null for the other.
		AttributeData attributeData = new AttributeData();
		pathKeyToAttributeData.put(pathKey, attributeData);
	}

	public void deleteAttributeData(String pathKey) {
		// Removes the key entirely, so hasAttributeData turns false and getTuplesByContent counts
		// the key as a mismatch.
		pathKeyToAttributeData.remove(pathKey);
	}

	/** @return true if the attribute has an value assigned for this data tuple. */
	public boolean hasAttributeData(String pathKey) {
		return pathKeyToAttributeData.containsKey(pathKey);
	}

	/**
	 * @return the attribute data for this data tuple assigned to path key <code>pathKey</code>.
	 */

	public AttributeData getAttributeData(String pathKey) {
		if (pathKeyToAttributeData.containsKey(pathKey)) {
			return pathKeyToAttributeData.get(pathKey);
		}
		else {
			return null;
		}
	}

	/** @return a set of all path keys */
	public Set<String> getAllPathKeys() {
        // Returns a copy of the keys, so callers may set or delete attributes while iterating it.
        Set<String> pathKeys = new HashSet<String>();

		for (String pathKey : pathKeyToAttributeData.keySet()) {
			pathKeys.add( pathKey );
		}

        return pathKeys;
    }

	public void saveAttributeData() {
		// A new map on each call, so a second call replaces the earlier snapshot.
		originalAttributeData = new HashMap<String, AttributeData>();
		for (String pathKey : pathKeyToAttributeData.keySet()) {
			AttributeData oldAttributeData = pathKeyToAttributeData.get(pathKey);
			AttributeData newAttributeData = new AttributeData(oldAttributeData);
			originalAttributeData.put(pathKey, newAttributeData);
		}
	}

	public Map<String, String> getOriginalPathKeyToData() {
		 Map<String, String> originalPathKeyToData = new HashMap<String, String>();

		for (String pathKey : originalAttributeData.keySet()) {
			AttributeData attributeData = originalAttributeData.get(pathKey);
			// Only value-kind entries are reported, converted to strings; foreign keys and
			// null-kind entries are left out, and before any saveAttributeData call the result is
			// empty.
			if (attributeData.isValue()) {
				originalPathKeyToData.put(pathKey, Objects.toString(attributeData.getValue(), null));
			}
		}

		return originalPathKeyToData;
	}

	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
	}

	public Object getPrimaryKey() {
		return primaryKey;
	}

	public void setPKMatchPassed(boolean pkMatchPassed) {
		this.pkMatchPassed = pkMatchPassed;
	}

	public boolean isPKMatchPassed() {
		return pkMatchPassed;
	}

	public void setDuplicateCheckPassed(boolean duplicateCheckPassed) {
		this.duplicateCheckPassed = duplicateCheckPassed;
	}

	public boolean isDuplicateCheckPassed() {
		return duplicateCheckPassed;
	}

	public Map<String, Object> getAllAttributes() {
		 Map<String, Object> attributeCodeNameToValue = new HashMap<String, Object>();

		for (String attributeCodeName : pathKeyToAttributeData.keySet()) {
			AttributeData attributeData = pathKeyToAttributeData.get(attributeCodeName);
			// Values and database keys share one map, so a caller can't tell them apart; tuple
			// references and null-kind attributes are omitted.
			if (attributeData.isValue()) {
				attributeCodeNameToValue.put(attributeCodeName, attributeData.getValue());
			}
			else if (attributeData.isForeignKeyToDB()) {
				attributeCodeNameToValue.put(attributeCodeName, attributeData.getForeignKeyToDB());
			}
			else if (attributeData.isForeignKeyToDataTuple()) {
			}
		}

		return attributeCodeNameToValue;
    }

	public void printData() {
	}

	@Override
	public String toString() {
		// For tupleId 3 and one value attribute name = "x", this gives "DataTuple[tupleId = 3;
		// name = Value(x); ]".
		String result = "DataTuple[tupleId = " + tupleId + "; ";

		for ( String pathKey : pathKeyToAttributeData.keySet() ) {
			result += pathKey + " = " + pathKeyToAttributeData.get(pathKey) + "; ";
		}

		result += "]";
		return result;
	}
}
