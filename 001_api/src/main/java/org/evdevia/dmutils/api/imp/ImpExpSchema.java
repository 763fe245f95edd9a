/*
 * Describes how an entity's columns are laid out for import and export. Each attribute code name
 * maps to a ForeignKeyGraph, and from these graphs come lists of attribute Paths.
 * constructImpExpSchema builds the graphs by following each foreign key through the target
 * entity's import/export key. constructFromAttributePaths builds them from dotted column captions
 * such as a.b.c and checks every step. constructAttributePaths must run after the graphs are
 * added, because it fills the map that getAttributePaths() returns. getDBType resolves a dotted
 * path key to the database type of its final attribute.
 */
package org.evdevia.dmutils.api.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;

public class ImpExpSchema {
	private Entity entity;
	/**
	 * Maps an attribute code name to the graph of nested attributes reached through that
	 * reference; the key is the first element of a path.
	 */
	private Map<String, ForeignKeyGraph> fkCodeNameToFKGraph = new HashMap<>();
	/**
	 * Stays null until constructAttributePaths runs; after that it maps each attribute code name
	 * to one or more paths.
	 */
	private Map<String, List<Path>> attributePaths = null;

	public ImpExpSchema(Entity entity) {
		this.entity = entity;
	}

	public String getEntityCodeName() {
		return entity.getCodeName();
	}

	public boolean isAbstractEntity() {
		return entity.isAbstract();
	}

	public boolean hasForeignKeyGraph(String attributeCodeName) {
		return fkCodeNameToFKGraph.containsKey(attributeCodeName);
	}

	public ForeignKeyGraph getForeignKeyGraph(String attributeCodeName) {
		return fkCodeNameToFKGraph.get(attributeCodeName);
	}

	public Map<String, ForeignKeyGraph> getAttributeToGraphMap() {
		return fkCodeNameToFKGraph;
	}

	public void addForeignKeyGraph(String fkCodeName, ForeignKeyGraph graph) {
		fkCodeNameToFKGraph.put(fkCodeName, graph);
	}

	public List<Attribute> getAllAttributes() {
		return entity.getAllAttributesIncludingBaseEntities();
	}

	/**
	 * A plain attribute yields a single one-token path. A foreign key yields its graph's paths, or
	 * an empty list when no graph was added; unlike constructAttributePaths, this is not treated
	 * as an error.
	 */
	public List<Path> getAttributePaths(String attributeCodeName) {
		Attribute attribute = entity.getAttributeByCodeName(attributeCodeName);
		if (attribute.isForeignKeyAttribute()) {
			if (fkCodeNameToFKGraph.containsKey(attributeCodeName)) {
				ForeignKeyGraph graph = fkCodeNameToFKGraph.get(attributeCodeName);
				return graph.getAttributePaths();
			} else {
				return new ArrayList<>();
			}
		} else {
			return Path.constructOneItemPathList(attributeCodeName);
		}
	}

	/**
	 * Rebuilds the map from scratch on every call, over all attributes including inherited ones.
	 * It throws as soon as a foreign key attribute has no graph, so every graph must be added
	 * first, as constructImpExpSchema does.
	 */
	public void constructAttributePaths() {
		attributePaths = new HashMap<>();
		List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntities();
		for (Attribute attribute : attributes) {
			String attributeCodeName = attribute.getCodeName();
			if (attribute.isForeignKeyAttribute()) {
				if (fkCodeNameToFKGraph.containsKey(attributeCodeName)) {
					ForeignKeyGraph graph = fkCodeNameToFKGraph.get(attributeCodeName);
					List<Path> graphPaths = graph.getAttributePaths();
					for (Path graphPath : graphPaths) {
						Path.addToPathMultiMap(attributePaths, attributeCodeName, graphPath);
					}
				} else {
					throw new ImportExportException(
						"No foreign key graph for entity " + entity.getCodeName() + " and attribute "
							+ attributeCodeName + " found.");
				}
			} else {
				Path path = new Path(attributeCodeName);
				Path.addToPathMultiMap(attributePaths, attributeCodeName, path);
			}
		}
	}

	public Map<String, List<Path>> getAttributePaths() {
		return attributePaths;
	}

	/**
	 * For example, with root Order, the path [user, person, name] selects the graph for "user"
	 * rooted at Order. It then links a node for User's person target and adds "name" to that node,
	 * under the path key "user.person.name".
	 */
	public static ImpExpSchema constructFromAttributePaths(DataModel dataModel, String rootEntityCodeName,
		List<Path> attributePaths) {
		Entity rootEntity = dataModel.getEntityByCodeName(rootEntityCodeName);

		if (rootEntity == null) {
			throw new ImportExportException(
				"An entity (= table) named " + rootEntityCodeName + " does not exist in the data model.");
		}
		ImpExpSchema schema = new ImpExpSchema(rootEntity);

		for (Path attributePath : attributePaths) {
			// Each path walks again from the root entity, with no graph, node or key carried over
			// from the previous path.
			Entity entity = rootEntity;
			ForeignKeyGraph graph = null;
			ForeignKeyNode node = null;
			String pathKey = "";

			for (int n = 0; n < attributePath.size(); ++n) {
				String attributeCodeName = attributePath.get(n);
				String entityCodeName = entity.getCodeName();
				Attribute attribute = entity.getAttributeByCodeName(attributeCodeName);

				if (attribute == null) {
					throw new ImportExportException("In the entity (= table) " + entityCodeName + ", no attribute named "
						+ attributeCodeName
						+ " exists.  Please check the column captions in the corresponding schema line.");
				}
				// Every element except the last must be a foreign key, and the last must not be
				// one. So a one-element path must name a plain attribute.
				if (n < attributePath.size() - 1 && !attribute.isForeignKeyAttribute()) {
					throw new ImportExportException(
						"Illegal reference chain.  A column caption of the form a.b.c represents a chain of "
							+ "references to other entities (= tables), "
							+ "in order to resolve the destination of a reference. Only the last element of such a chain "
							+ "may represent an attribute which is no foreign reference. "
							+ "Please check the element " + attributeCodeName + " in the schema line of table "
							+ entityCodeName);
				}
				if (n == attributePath.size() - 1 && attribute.isForeignKeyAttribute()) {
					throw new ImportExportException(
						"Illegal reference chain.  A column caption of the form a.b.c represents a chain of "
							+ "references to other entities (= tables), "
							+ "in order to resolve the destination of a reference."
							+ "The last element of such a chain must represent an attribute which is no foreign key. "
							+ "Please check the element " + attributeCodeName + " in the schema line of table "
							+ entityCodeName);
				}

				// The first element selects the graph keyed by its code name, or creates one
				// rooted at the root entity. Later paths that start with the same element extend
				// that same graph.
				if (n == 0) {
					if (schema.hasForeignKeyGraph(attributeCodeName)) {
						graph = schema.getForeignKeyGraph(attributeCodeName);
					} else {
						graph = new ForeignKeyGraph(entity);
						schema.addForeignKeyGraph(attributeCodeName, graph);
					}
					node = graph.getRootNode();
					entity = node.getEntity();
				}
				// pathKey holds the dotted prefix up to the current element, for example "user"
				// and then "user.person".
				if (n == 0) {
					pathKey += attributeCodeName;
				} else {
					pathKey += getPathSeparator() + attributeCodeName;
				}

				if (attribute.isForeignKeyAttribute()) {
					Entity outEntity = attribute.getForeignKeyEntity();
					// A foreign key without a target entity cannot be followed, so the walk stops
					// here.
					if (outEntity == null) {
						throw new ImportExportException(
							"Foreign Key Attribute " + attributeCodeName + " has no destination entity.");
					}
					// Paths that follow the same prefix share its node, so their attributes meet
					// there and a duplicate caption is found.
					ForeignKeyNode outNode = node.hasChildNode(attributeCodeName) ? node.getChildNode(attributeCodeName)
						: new ForeignKeyNode(outEntity, pathKey);
					ForeignKeyEdge edge = new ForeignKeyEdge(node, attribute, outNode, pathKey);
					node.addChildEdge(graph, edge);
					node = outNode;
					entity = node.getEntity();
				} else {
					// The same plain attribute reached twice through the same node means two
					// captions resolve to the same column.
					if (node.hasAttribute(attributeCodeName)) {
						throw new ImportExportException("In the schema line of table " + entityCodeName
							+ " is a duplicate entry.  Please check that line.");
					}
					node.addAttribute(attribute);
				}
			}
		}
		return schema;
	}

	/**
	 * Path keys are built with this separator and split again by Path.constructFromPathKey on a
	 * literal dot, so both must change together.
	 */
	public static String getPathSeparator() {
		return ".";
	}

	/**
	 * Gathers the data set's entity names together with the names whose tuples are all wanted. It
	 * builds one schema per name with both its graphs and its paths filled, so callers can use
	 * getAttributePaths() directly.
	 */
	public static Map<String, ImpExpSchema> constructImpExpSchemas(DataModel dataModel, DataSet dataSet) {
		Map<String, ImpExpSchema> entityCodeNameToSchema = new HashMap<>();

		Set<String> entityCodeNamesWithAllTuples = dataSet.getEntityCodeNamesWithAllTuples();

		Set<String> entityCodeNames = dataSet.getAllEntities();
		entityCodeNames.addAll(entityCodeNamesWithAllTuples);

		for (String entityCodeName : entityCodeNames) {
			Entity entity = dataModel.getEntityByCodeName(entityCodeName);
			ImpExpSchema schema = ImpExpSchema.constructImpExpSchema(entity);
			schema.constructAttributePaths();
			entityCodeNameToSchema.put(entityCodeName, schema);
		}
		return entityCodeNameToSchema;
	}

	/**
	 * Builds one graph for each foreign key attribute, including inherited ones; plain attributes
	 * get no graph.
	 */
	public static ImpExpSchema constructImpExpSchema(Entity entity) {
		ImpExpSchema schema = new ImpExpSchema(entity);
		List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntities();
		for (Attribute attribute : attributes) {
			if (attribute.isForeignKeyAttribute()) {
				String attributeCodeName = attribute.getCodeName();
				ForeignKeyGraph foreignKeyGraph = ImpExpSchema.constructForeignKeyGraph(attribute);
				schema.addForeignKeyGraph(attributeCodeName, foreignKeyGraph);
			}
		}
		return schema;
	}

	/**
	 * The graph's root comes from the attribute, and its first level is keyed by the attribute's
	 * own code name.
	 */
	public static ForeignKeyGraph constructForeignKeyGraph(Attribute attribute) {
		ForeignKeyGraph graph = new ForeignKeyGraph(attribute);
		ForeignKeyNode rootNode = graph.getRootNode();
		addForeignKeyLevel(graph, rootNode, attribute, attribute.getCodeName());
		return graph;
	}

	/**
	 * Creates a node for the target entity and links it from inNode. For each attribute of the
	 * target's import/export key, it recurses with an extended key if that attribute is a foreign
	 * key, or otherwise adds it to the node. Recursion stops only at keys with no foreign key
	 * attributes.
	 */
	public static void addForeignKeyLevel(ForeignKeyGraph graph, ForeignKeyNode inNode, Attribute attribute,
		String pathKey) {
		Entity outEntity = attribute.getForeignKeyEntity();
		ForeignKeyNode outNode = new ForeignKeyNode(outEntity, pathKey);

		ForeignKeyEdge edge = new ForeignKeyEdge(inNode, attribute, outNode, pathKey);

		inNode.addChildEdge(graph, edge);

		List<Attribute> attributes = outEntity.getImpExpKey();
		for (Attribute outAttribute : attributes) {
			if (outAttribute.isForeignKeyAttribute()) {
				// For example, "default_user" followed by key attribute "default_person" gives
				// "default_user.default_person".
				String newPathKey = pathKey + getPathSeparator() + outAttribute.getCodeName();
				ImpExpSchema.addForeignKeyLevel(graph, outNode, outAttribute, newPathKey);
			} else {
				outNode.addAttribute(outAttribute);
			}
		}
	}

	/**
	 * @param pathKey:
	 *            something like: "default_user.default_person.default_address.default_country.code"
	 */
	public static Integer getDBType(DataModel dataModel, String entityCodeName, String pathKey) {
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);
		if (entity == null) {
			throw new ImportExportException(
				"Could not resolve entity " + entityCodeName + " (pathKey = " + pathKey + ")");
		}

		// Every token except the last is followed as a foreign key. For
		// "default_user.default_person.code", it moves to the user target, then to the person
		// target, and looks up "code" there.
		Path parts = Path.constructFromPathKey(pathKey);

		for (int n = 0; n < parts.size() - 1; ++n) {
			String currPart = parts.get(n);
			Attribute fkAttribute = entity.getAttributeByCodeName(currPart);
			if (fkAttribute == null || !fkAttribute.isForeignKeyAttribute()) {
				throw new ImportExportException("When processing token " + n + " of pathKey " + pathKey + " (entity "
					+ entityCodeName + "): Foreign key attribute for currPart = " + currPart
					+ " could not be found, " + "or such an attribute exists but is no foreign key.");
			}
			entity = fkAttribute.getForeignKeyEntity();
			if (entity == null) {
				throw new ImportExportException("When processing token " + n + " of pathKey " + pathKey
					+ ": " + "Foreign key entity for currPart = " + currPart + " could not be found.");
			}
		}

		if (parts.size() <= 0) {
			throw new ImportExportException(
				"Parts array for pathKey " + pathKey + " (for entity " + entityCodeName + ") is empty.");
		}

		String lastPart = parts.get(parts.size() - 1);
		Attribute lastAttribute = entity.getAttributeByCodeName(lastPart);
		// Only a plain, non-transient attribute has a database type; any other final attribute
		// raises an exception.
		if (lastAttribute != null && !lastAttribute.isForeignKeyAttribute() && !lastAttribute.isTransient()) {
			return lastAttribute.getDBType();
		} else {
			throw new ImportExportException("lastAttribute of pathKey " + pathKey + " (entity " + entityCodeName
				+ ") could not be found, or is a foreign key attribute or is transient.");
		}
	}

}
