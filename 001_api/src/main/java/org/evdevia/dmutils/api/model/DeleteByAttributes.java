package org.evdevia.dmutils.api.model;

import java.util.List;

/**
 * A named delete method of a DAO, deleting by the given attribute code names.
 */
public class DeleteByAttributes {
	private String name;
	/**
	 * Code names only, stored by reference and never resolved or checked here; null until set.
	 */
	private List<String> attributes;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<String> getAttributes() {
		return attributes;
	}
	public void setAttributes(List<String> attributes) {
		this.attributes = attributes;
	}
}
