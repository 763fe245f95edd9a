/*
 * Describes one condition of a join by two local names and a foreign-key code name. A resolved
 * foreign-key Attribute is stored alongside them.
 */
package org.evdevia.dmutils.api.model;

public class JoinCondition {
	/**
	 * All three names start null and stay null unless set.
	 */
	private String fromLocalName = null;
	private String foreignKeyCodeName = null;
	private String toLocalName = null;
	
	/**
	 * Stays null until setForeignKeyAttribute is called; setting foreignKeyCodeName does not
	 * resolve it.
	 */
	private Attribute foreignKeyAttribute = null;
	
	public void setFromLocalName(String fromLocalName) {
		this.fromLocalName = fromLocalName;
	}
	public String getFromLocalName() {
		return fromLocalName;
	}
	public void setForeignKeyCodeName(String foreignKeyCodeName) {
		this.foreignKeyCodeName = foreignKeyCodeName;
	}
	public String getForeignKeyCodeName() {
		return foreignKeyCodeName;
	}
	public void setToLocalName(String toLocalName) {
		this.toLocalName = toLocalName;
	}
	public String getToLocalName() {
		return toLocalName;
	}
	public void setForeignKeyAttribute(Attribute foreignKeyAttribute) {
		this.foreignKeyAttribute = foreignKeyAttribute;
	}
	public Attribute getForeignKeyAttribute() {
		return foreignKeyAttribute;
	}
}
