/*
 * Holds a root ForeignKeyNode and a registry of nodes by entity code name. Neither constructor
 * registers the root; nodes enter the registry when ForeignKeyNode.addChildEdge is given this
 * graph, and a later node for the same entity replaces the earlier one. getAttributePaths walks
 * the tree from the root and returns one attribute path for each selected attribute reached.
 */
package org.evdevia.dmutils.api.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.Entity;

public class ForeignKeyGraph {
	
	private ForeignKeyNode rootNode;
	private Map<String, ForeignKeyNode> entityCodeNameToNode = new HashMap<String, ForeignKeyNode>();
	
	public ForeignKeyGraph(Entity entity) {
		rootNode = new ForeignKeyNode(entity, null);
	}

	/** Build a graph with just a single node for the parent entity of <code>attribute</code>. */
	public ForeignKeyGraph(Attribute attribute) {
		Entity entity = attribute.getParentEntity();
		rootNode = new ForeignKeyNode(entity, null);
	}
	
	public ForeignKeyNode getRootNode() {
		return rootNode;
	}
	
	public boolean hasNodeForEntity(String entityCodeName) {
		return entityCodeNameToNode.containsKey(entityCodeName);
	}
	
	public void addNodeToGraph(ForeignKeyNode node) {
		String entityCodeName = node.getEntityCodeName();
		entityCodeNameToNode.put(entityCodeName, node);
	}

	public List<Path> getAttributePaths() {
		// The walk starts with an empty prefix, so each path begins with an attribute code name of
		// the root entity.
		List<Path> paths = new ArrayList<Path>();
		rootNode.addAttributePaths(paths, new Path());

		return paths;
	}
}
