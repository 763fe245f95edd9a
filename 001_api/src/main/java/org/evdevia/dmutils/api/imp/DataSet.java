/*
 * Holds the tuples of one import or export grouped by entity code name, together with an optional
 * entity-to-attribute-list map, a per-entity schema map and a set of entities flagged as complete.
 * Tuples enter through addDataTuple, which also records the entity name. removeDataTuple drops a
 * tuple by identity and, when that empties a list, clears the entity from the name set, the schema
 * map and the attribute map. getTuplesByContent filters one entity's tuples by plain values,
 * database keys and in-memory tuple references, and saveAttributeData asks every tuple to snapshot
 * its current attribute data.
 */
package org.evdevia.dmutils.api.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmutils.api.common.ImportExportException;

/**
 * Container object for connected data tuples. Contains entity-to-DataTuple maps.
 */
public class DataSet {

	/**
	 * Set only by setEntityNameToAttributesMap; removeDataTuple checks it before removing from
	 * entityNameToAttributes.
	 */
	private boolean hasEntityNameToAttributes;
	/**
	 * getAllEntities returns this set itself, not a copy, so callers see later additions and
	 * removals.
	 */
	private Set<String> entityNames = new HashSet<String>();
    private Map<String, List<String>> entityNameToAttributes = new HashMap<String, List<String>>();
    /**
     * A key exists only while its list is non-empty, because addDataTuple creates a list with its
     * first tuple and removeDataTuple drops lists it empties.
     */
    private Map<String, List<DataTuple>> entityCodeNameToData = new HashMap<String, List<DataTuple>>();
    /**
     * Only a marker: addAllTuplesOfEntity records the name here but stores no tuples.
     */
    private Set<String> completeEntityCodeNames = new HashSet<String>();
	/**
	 * Replaced wholesale by the constructor or setter, which keep the caller's map, so
	 * removeDataTuple's removals also show in that map.
	 */
	private Map<String, ImpExpSchema> entityCodeNameToSchema = new HashMap<String, ImpExpSchema>();

	public DataSet() {
	}

	public DataSet(Map<String, ImpExpSchema> entityCodeNameToSchema) {
		this.entityCodeNameToSchema = entityCodeNameToSchema;
	}

	public void setEntityCodeNameToSchemaMap(Map<String, ImpExpSchema> entityCodeNameToSchema) {
		this.entityCodeNameToSchema = entityCodeNameToSchema;
	}

	public Map<String, ImpExpSchema> getEntityCodeNameToSchemaMap() {
		return entityCodeNameToSchema;
	}

	public ImpExpSchema getSchema(String entityCodeName) {
		return entityCodeNameToSchema.get(entityCodeName);
	}

	public void setEntityNameToAttributesMap(Map<String, List<String>> entityNameToAttributes) {
		hasEntityNameToAttributes = true;
		// The map is kept by reference, so later removals in removeDataTuple change the caller's
		// map too.
		this.entityNameToAttributes = entityNameToAttributes;
		// The name set is rebuilt from the map keys only, so names recorded earlier by
		// addDataTuple are dropped until their entity gets another tuple.
		entityNames = new HashSet<String>();
		for (String entityCodeName : entityNameToAttributes.keySet()) {
			entityNames.add(entityCodeName);
		}
	}

	public boolean hasEntityNameToAttributesMap() {
		return hasEntityNameToAttributes;
	}

	public Map<String, List<String>> getEntityNameToAttributesMap() {
		return entityNameToAttributes;
	}

	public List<String> getAttributes(String entityCodeName) {
		return entityNameToAttributes.get(entityCodeName);
	}

	public void addDataTuple(String entityCodeName, DataTuple dataTuple) {
		if (!entityCodeNameToData.containsKey(entityCodeName)) {
			entityCodeNameToData.put(entityCodeName, new ArrayList<DataTuple>());
		}

		List<DataTuple> tuplesForEntity = entityCodeNameToData.get(entityCodeName);
		tuplesForEntity.add(dataTuple);
		entityNames.add(entityCodeName);
	}

	/**
	 * Snapshots every tuple so that getOriginalPathKeyToData later reports values as they stood at
	 * this call, even after the tuples are changed.
	 */
	public void saveAttributeData() {
		for (String entityCodeName : entityCodeNameToData.keySet()) {
			List<DataTuple> tupleVector = entityCodeNameToData.get( entityCodeName );
			for(DataTuple tuple : tupleVector) {
				tuple.saveAttributeData();
			}
		}
	}

	public void addAllTuplesOfEntity(String entityCodeName) {
		completeEntityCodeNames.add(entityCodeName);
	}

	public Set<String> getEntityCodeNamesWithAllTuples() {
		return completeEntityCodeNames;
	}

	public boolean isEntityWithAllTuples(String entityCodeName) {
		return completeEntityCodeNames.contains(entityCodeName);
	}

	/**
	 * Tuples are matched by reference (==), so a distinct tuple with equal content is not removed.
	 */
	public void removeDataTuple(DataTuple tuple) {
		boolean lastTupleForEntityErased = false;

		for (Iterator<String> it = entityCodeNameToData.keySet().iterator(); it.hasNext();) {
			String entityCodeName = it.next();
			List<DataTuple> tupleVector = entityCodeNameToData.get( entityCodeName );
			for (int n = 0; n < tupleVector.size(); ++n) {
				if (tuple == tupleVector.get(n)) {
					tupleVector.remove(n);
					// Stepping back re-checks the same index after remove shifts later elements
					// left; for [t, t, u] and tuple t, index 0 is removed twice, leaving [u].
					--n;
				}
			}
			if (tupleVector.size() == 0) {
				// Removing through the iterator keeps the key-set iteration valid while the map
				// shrinks.
				it.remove();
				lastTupleForEntityErased = true;
			}
		}

		// Cleanup uses the removed tuple's own entity code name and runs when any list was emptied
		// during the loop.
		String entityCodeName = tuple.getEntityCodeName();
		if (lastTupleForEntityErased) {
			if (hasEntityNameToAttributes) {
				entityNameToAttributes.remove(entityCodeName);
			}
			entityNames.remove(entityCodeName);
			entityCodeNameToSchema.remove(entityCodeName);
		}
	}

	public Set<String> getAllEntities() {
		return entityNames;
	}

	/**
	 * The combined list is new, but the order across entities follows HashMap key order, which is
	 * unspecified.
	 */
	public List<DataTuple> getAllTuples() {
        List<DataTuple> tuples = new ArrayList<DataTuple>();

		for (String entityCodeName : entityCodeNameToData.keySet()) {
			List<DataTuple> tupleVector = entityCodeNameToData.get( entityCodeName );
			tuples.addAll(tupleVector);
		}

        return tuples;
    }

	public List<DataTuple> getTuples(String entityCodeName) {
		List<DataTuple> tuples = entityCodeNameToData.get(entityCodeName);

		// Returns a copy, so callers may remove tuples while iterating it; an unknown entity gives
		// an empty list.
		List<DataTuple> retTuples = new ArrayList<DataTuple>();
		if (tuples != null) {
			retTuples.addAll(tuples);
		}

		return retTuples;
	}

	/**
	 * @return Those DataTuple objects that match all attribute data values specified by the method arguments. Thus, the
	 *         DataTuple and the method arguments determine the attributes to be compared!
	 */
	public List<DataTuple> getTuplesByContent(String entityCodeName, Map<String, Object> pathKeyToValue,
			Map<String, Object> pathKeyToForeignKey, Map<String, DataTuple> pathKeyToTuple) {
		List<DataTuple> foundTuples = new ArrayList<DataTuple>();
		List<DataTuple> tuplesForEntity = getTuples(entityCodeName);

		// With all three maps empty, every tuple of the entity matches.
		for (DataTuple tuple : tuplesForEntity) {
			boolean equal = true;

			// Every key here must be present and value-kind with an equal value; a missing key, a
			// null-kind attribute or a foreign key fails the match.
			for (String pathKey : pathKeyToValue.keySet()) {
				Object expectedValue = pathKeyToValue.get(pathKey);
				if (tuple.hasAttributeData(pathKey)) {
					AttributeData attributeData = tuple.getAttributeData(pathKey);

					// A value-kind attribute holding null aborts the whole search with
					// ImportExportException instead of counting as a mismatch; the loop keeps
					// scanning after a mismatch, so a later such key still throws.
					if (attributeData.isValue() && attributeData.getValue() == null) {
						throw new ImportExportException("Attribute Data for path key " + pathKey
								+ " is value and null, in DataTuple " + tuple);
					}

					// The comparison calls equals on the stored value, so an expected null never
					// matches.
					if (attributeData.isValue() && attributeData.getValue().equals(expectedValue)) {
						// ok
					}
					else {
						equal = false;
					}
				}
				else {
					equal = false;
				}
			}

			// Once a value check fails, the foreign-key checks are skipped for this tuple.
			if (!equal) {
				continue;
			}

			for (String pathKey : pathKeyToForeignKey.keySet()) {
				Object expectedValue = pathKeyToForeignKey.get(pathKey);
				if (tuple.hasAttributeData(pathKey)) {
					AttributeData attributeData = tuple.getAttributeData(pathKey);
					// Database keys must be of the database kind and equal to the expected key; a
					// plain value with the same content does not match.
					if (attributeData.isForeignKeyToDB() && attributeData.getForeignKeyToDB().equals(expectedValue)) {
						// ok
					}
					else {
						equal = false;
					}
				}
				else {
					equal = false;
				}
			}

			if (!equal) {
				continue;
			}

			for (String pathKey : pathKeyToTuple.keySet()) {
				DataTuple expectedValue = pathKeyToTuple.get(pathKey);

				if (tuple.hasAttributeData(pathKey)) {
					AttributeData attributeData = tuple.getAttributeData(pathKey);
					// In-memory references compare by identity: the attribute must point at the
					// very same DataTuple object.
					if (attributeData.isForeignKeyToDataTuple() && attributeData.getForeignKeyToDataTuple() == expectedValue) {
						// ok
					}
					else {
						equal = false;
					}
				}
				else {
					equal = false;
				}
			}

			if (equal) {
				foundTuples.add(tuple);
			}
		}

		return foundTuples;
	}
}
