package org.evdevia.dmutils.api.model;

/**
 * Condition comparing an attribute of a join entity with a constant value. The attribute is first
 * given by code name and later resolved.
 */
public class ConstCondition {
	private String localName;
	private String attributeCodeName;
	/**
	 * Kept as the spec's text, not converted to the attribute's type.
	 */
	private String value;
	/**
	 * Null until resolved; it is then the entity's own Attribute instance, not a copy.
	 */
	private Attribute attribute;
	
	public String getLocalName() {
		return localName;
	}
	public void setLocalName(String localName) {
		this.localName = localName;
	}
	public String getAttributeCodeName() {
		return attributeCodeName;
	}
	public void setAttributeCodeName(String attributeCodeName) {
		this.attributeCodeName = attributeCodeName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Attribute getAttribute() {
		return attribute;
	}
	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}
}
