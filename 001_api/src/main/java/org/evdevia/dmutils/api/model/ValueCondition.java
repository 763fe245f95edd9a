/*
 * Holds one value condition: a local name, an attribute and a join parameter, the latter two each
 * stored both as a name and as a resolved object.
 */
package org.evdevia.dmutils.api.model;

/**
 * This model class represents an content of an `ValueCondition`
 *
 */
public class ValueCondition {
	private String localName;
	/**
	 * Names and resolved fields are independent: setting attributeCodeName does not fill
	 * attribute, nor parameterName fill joinParameter, so those getters return null until their
	 * own setters run.
	 */
	private String attributeCodeName;
	private Attribute attribute;
	private String parameterName;
	private JoinParameter joinParameter;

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

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public JoinParameter getJoinParameter() {
		return joinParameter;
	}

	public void setJoinParameter(JoinParameter joinParameter) {
		this.joinParameter = joinParameter;
	}
	
}
