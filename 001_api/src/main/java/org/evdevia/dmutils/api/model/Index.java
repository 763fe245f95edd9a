package org.evdevia.dmutils.api.model;

import java.util.List;

/**
 * A named index of an entity. The attributes are first given by code name and later resolved.
 */
public class Index {
	private String name;
	private boolean isUnique;
	private List<String> attributeCodeNames;
	/**
	 * Null until resolved; then in the order of attributeCodeNames, e.g. firstName then age in the
	 * parser test.
	 */
	private List<Attribute> attributes;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Named getIsUnique rather than isUnique; false until set.
	 */
	public boolean getIsUnique() {
		return isUnique;
	}
	public void setIsUnique(boolean isUnique) {
		this.isUnique = isUnique;
	}
	public List<String> getAttributeCodeNames() {
		return attributeCodeNames;
	}
	public void setAttributeCodeNames(List<String> attributeCodeNames) {
		this.attributeCodeNames = attributeCodeNames;
	}
	public List<Attribute> getAttributes() {
		return attributes;
	}
	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}
}
