/*
 * A node of the foreign-key tree: one entity plus two maps keyed by attribute code name, one of
 * selected plain attributes and one of child edges leading to further nodes. addAttributePaths
 * goes through the entity's attributes, including base entities, extending the prefix by each code
 * name; a child edge is followed recursively, while a selected attribute ends a path. An attribute
 * with both an edge and a selected entry follows the edge only, and an attribute in neither map
 * yields nothing.
 */
package org.evdevia.dmutils.api.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.Entity;

public class ForeignKeyNode {
    private Entity entity;
    private String pathKey;

    /**
     * Keyed by attribute code name, so a second edge for the same attribute replaces the first.
     */
    private Map<String, ForeignKeyEdge> attributeCodeNameToChildEdge = new HashMap<String, ForeignKeyEdge>();
    private Map<String, Attribute> attributeCodeNameToAttribute = new HashMap<String, Attribute>();

    public ForeignKeyNode(Entity entity, String pathKey) {
        this.entity = entity;
        this.pathKey = pathKey;
    }

    public boolean hasAttribute(String attributeCodeName) {
        return attributeCodeNameToAttribute.containsKey(attributeCodeName);
    }

    public Attribute getAttribute(String attributeCodeName) {
        return attributeCodeNameToAttribute.get(attributeCodeName);
    }

    public void addAttribute(Attribute attribute) {
        attributeCodeNameToAttribute.put(attribute.getCodeName(), attribute);
    }

    public List<Attribute> getAttributes() {
        List<Attribute> retList = new ArrayList<Attribute>();
        retList.addAll(attributeCodeNameToAttribute.values());

        return retList;
    }

    public boolean hasChildNode(String attributeCodeName) {
        return attributeCodeNameToChildEdge.containsKey(attributeCodeName);
    }

    /**
     * Returns null when no edge exists for the attribute.
     */
    public ForeignKeyNode getChildNode(String attributeCodeName) {
        if (hasChildNode(attributeCodeName)) {
            ForeignKeyEdge edge = attributeCodeNameToChildEdge.get(attributeCodeName);
            return edge.getOutNode();
        }
        else {
            return null;
        }
    }

    public void addChildEdge( ForeignKeyGraph graph, ForeignKeyEdge edge ) {
        attributeCodeNameToChildEdge.put( edge.getAttributeCodeName(), edge );
        // Also registers the out node in the graph by entity code name, so the graph's
        // hasNodeForEntity sees it.
        graph.addNodeToGraph(edge.getOutNode());
    }

    public List<ForeignKeyEdge> getChildEdges() {
        List<ForeignKeyEdge> childEdges = new ArrayList<ForeignKeyEdge>();

        for (ForeignKeyEdge foreignKeyEdge : attributeCodeNameToChildEdge.values()) {
            childEdges.add(foreignKeyEdge);
        }

        return childEdges;
    }

    /**
     * Depth-first search over out nodes that skips edges without an out node; this node's own
     * entity is not compared.
     */
    public boolean hasDescendant(String entityCodeName) {
        boolean found = false;

        for (ForeignKeyEdge edge : attributeCodeNameToChildEdge.values()) {
            ForeignKeyNode outNode = edge.getOutNode();

            if (outNode == null) {
                continue;
            }

            String outNodeEntityCodeName = outNode.getEntityCodeName();
            if (outNodeEntityCodeName.equals(entityCodeName)) {
                return true;
            }

            // A match found deeper in one edge doesn't end the loop; the remaining edges are still
            // searched.
            found |= outNode.hasDescendant(entityCodeName);
        }

        return found;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getEntityCodeName() {
		return entity.getCodeName();
	}

    public String getPathKey() {
        return pathKey;
    }
    
	public void addAttributePaths(List<Path> paths, Path prefix) {
		// Example: a root with an edge on customer to a node selecting name, plus a selected date,
		// yields paths [customer, name] and [date], in the order this list gives the attributes.
		List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntities();

		for (Attribute attribute : attributes) {
			String attributeCodeName = attribute.getCodeName();
			if (attributeCodeNameToChildEdge.containsKey(attributeCodeName)) {
				// Each branch gets its own copy of the prefix, so sibling paths don't share
				// appended names.
				Path newPrefix = new Path();
				newPrefix.addAll(prefix);

				ForeignKeyEdge edge = attributeCodeNameToChildEdge.get(attributeCodeName);
				newPrefix.add(attributeCodeName);
				ForeignKeyNode outNode = edge.getOutNode();

				outNode.addAttributePaths(paths, newPrefix);
			}
			else if (attributeCodeNameToAttribute.containsKey(attributeCodeName)) {
				Path newPrefix = new Path();
				newPrefix.addAll( prefix );
				newPrefix.add( attributeCodeName );
				paths.add( newPrefix );
			}
		}
	}
}
