package org.evdevia.dmutils.api.imp;

/**
 * Holds exactly one of four kinds of content: a database foreign key, a reference to an in-memory
 * tuple, a plain value, or null. Each setter clears the other fields and flags so only one kind is
 * set at a time.
 */
public class AttributeData {

	/**
	 * id = primary key of import/export data base table the attribute points to in a 1:n or m:n relationship
	 */
	private boolean isAForeignKeyToDB;
	/**
	 * node = another data tuple in the in-memory data set that the attribute points to in a 1:n or m:n relationship.
	 * This is for 1:n and m:n relationships between new data tuples that are not yet in the database.
	 */
	private boolean isAForeignKeyToDataTuple;
	/**
	 * Simple value
	 */
	private boolean isAValue;
	/**
	 * No value specified.
	 */
	private boolean isANullValue;

	private Object foreignKeyToDB;
	private DataTuple foreignKeyToDataTuple;
	private Object value;

	public AttributeData() {
		foreignKeyToDB = null;
		foreignKeyToDataTuple = null;
		value = null;
		setNull();
	}

	/**
	 * Copies the kind and its payload but not deeper. A referenced DataTuple or value object is
	 * shared with the source, not duplicated.
	 */
	public AttributeData(AttributeData attributeData) {
		if (attributeData.isForeignKeyToDB()) {
			setForeignKeyToDB(attributeData.getForeignKeyToDB());
		}
		else if (attributeData.isValue()) {
			setValue(attributeData.getValue());
		}
		else if (attributeData.isForeignKeyToDataTuple()) {
			setForeignKeyToDataTuple(attributeData.getForeignKeyToDataTuple());
		}
		else if (attributeData.isNull()) {
			setNull();
		}
	}

	/**
	 * A null argument still gives the value kind, not the null kind, so isValue() is true while
	 * getValue() returns null.
	 */
	public AttributeData(Object value) {
		setValue(value);
	}

	public void setForeignKeyToDB(Object id) {
		foreignKeyToDB = id;
		foreignKeyToDataTuple = null;
		value = null;

		isAForeignKeyToDB = true;
		isAForeignKeyToDataTuple = false;
		isAValue = false;
		isANullValue = false;
	}

	public void setForeignKeyToDataTuple(DataTuple dataTuple) {
		foreignKeyToDB = null;
		foreignKeyToDataTuple = dataTuple;
		value = null;

		isAForeignKeyToDB = false;
		isAForeignKeyToDataTuple = true;
		isAValue = false;
		isANullValue = false;
	}

	public void setValue(Object o) {
		foreignKeyToDB = null;
		foreignKeyToDataTuple = null;
		value = o;

		isAForeignKeyToDB = false;
		isAForeignKeyToDataTuple = false;
		isAValue = true;
		isANullValue = false;
	}

	public void setNull() {
		foreignKeyToDB = null;
		foreignKeyToDataTuple = null;
		value = null;

		isAForeignKeyToDB = false;
		isAForeignKeyToDataTuple = false;
		isAValue = false;
		isANullValue = true;
	}

	public boolean isForeignKeyToDB() {
		return isAForeignKeyToDB;
	}

	public boolean isForeignKeyToDataTuple() {
		return isAForeignKeyToDataTuple;
	}

	public boolean isValue() {
		return isAValue;
	}

	public boolean isNull() {
		return isANullValue;
	}

	public Object getForeignKeyToDB() {
		return foreignKeyToDB;
	}

	public DataTuple getForeignKeyToDataTuple() {
		return foreignKeyToDataTuple;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		if (isNull()) {
			return "Null";
		}
		else if (isValue()) {
			return "Value(" + getValue() + ")";
		}
		else if (isForeignKeyToDB()) {
			return "FKDB(" + getForeignKeyToDB() + ")";
		}
		else if (isForeignKeyToDataTuple()) {
			// Throws NullPointerException when the referenced tuple is null, because
			// setForeignKeyToDataTuple accepts null.
			return "FKTU(" + getForeignKeyToDataTuple().getTupleId() + ")";
		}
		return "Unknown";
	}
}
