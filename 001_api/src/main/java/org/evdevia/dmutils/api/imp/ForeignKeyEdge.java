/*
 * Joins an inNode to an outNode through an Attribute and carries a path key;
 * ForeignKeyNode.addChildEdge stores edges under getAttributeCodeName, and path building descends
 * through getOutNode.
 */
package org.evdevia.dmutils.api.imp;

import org.evdevia.dmutils.api.model.Attribute;

public class ForeignKeyEdge {
	
	private Attribute attribute;
	
	private ForeignKeyNode inNode;
	private ForeignKeyNode outNode;

	private String pathKey;
	
	public ForeignKeyEdge(ForeignKeyNode inNode, Attribute attribute, ForeignKeyNode outNode, String pathKey) {
		this.inNode = inNode;
		this.attribute = attribute;
		this.outNode = outNode;
		this.pathKey = pathKey;
	}

	public String getAttributeCodeName() {
		return attribute.getCodeName();
	}

	public ForeignKeyNode getInNode() {
		return inNode;
	}

	public ForeignKeyNode getOutNode() {
		return outNode;
	}
	
	public String getOutNodeEntityCodeName() {
		return outNode.getEntity().getCodeName();
	}

	public String getPathKey() { return pathKey; }
}
