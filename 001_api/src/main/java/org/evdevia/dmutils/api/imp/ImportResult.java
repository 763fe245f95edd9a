/*
 * Counts the instances created, updated and deleted during an import, both in total and per entity
 * code name, along with an optional start time. Each instanceCreated, instanceUpdated or
 * instanceDeleted call raises the entity's counter and the matching total together. While the maps
 * change only through these calls, each total equals the sum of its map's values. The map getters
 * return the live maps, so changes made through them affect this result. The class is
 * Serializable, so it can be held by an ImportCallback as its result.
 */
package org.evdevia.dmutils.api.imp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImportResult implements Serializable {
	private static final long serialVersionUID = -5954655509448073111L;

	private int numberOfCreatedInstances = 0;
	private Map<String, Integer> entityCodeNameToCreatedNumber = new HashMap<>();

	private int numberOfUpdatedInstances = 0;
	private Map<String, Integer> entityCodeNameToUpdatedNumber = new HashMap<>();

	private int numberOfDeletedInstances = 0;
	private Map<String, Integer> entityCodeNameToDeletedNumber = new HashMap<>();

	/**
	 * Stays null until setStartDateTime is called.
	 */
	private Long startDateTime = null;

	public int getNumberOfCreatedInstances() {
		return numberOfCreatedInstances;
	}

	/**
	 * The first call for a name stores 1. For example, two calls for "order" and one for "item"
	 * give {order=2, item=1} and a total of 3.
	 */
	public void instanceCreated(String entityCodeName) {
		if (entityCodeNameToCreatedNumber.containsKey(entityCodeName)) {
			entityCodeNameToCreatedNumber.put(entityCodeName,
				entityCodeNameToCreatedNumber.get(entityCodeName).intValue() + 1);
		} else {
			entityCodeNameToCreatedNumber.put(entityCodeName, 1);
		}
		numberOfCreatedInstances++;
	}

	public int getNumberOfUpdatedInstances() {
		return numberOfUpdatedInstances;
	}

	public Map<String, Integer> getEntityCodeNameToUpdatedNumberMap() {
		return entityCodeNameToUpdatedNumber;
	}

	public void instanceUpdated(String entityCodeName) {
		if (entityCodeNameToUpdatedNumber.containsKey(entityCodeName)) {
			entityCodeNameToUpdatedNumber.put(entityCodeName,
				entityCodeNameToUpdatedNumber.get(entityCodeName).intValue() + 1);
		} else {
			entityCodeNameToUpdatedNumber.put(entityCodeName, 1);
		}
		numberOfUpdatedInstances++;
	}

	public int getNumberOfDeletedInstances() {
		return numberOfDeletedInstances;
	}

	public Map<String, Integer> getEntityCodeNameToDeletedNumberMap() {
		return entityCodeNameToDeletedNumber;
	}

	public void instanceDeleted(String entityCodeName) {
		if (entityCodeNameToDeletedNumber.containsKey(entityCodeName)) {
			entityCodeNameToDeletedNumber.put(entityCodeName,
				entityCodeNameToDeletedNumber.get(entityCodeName).intValue() + 1);
		} else {
			entityCodeNameToDeletedNumber.put(entityCodeName, 1);
		}
		numberOfDeletedInstances++;
	}

	public Map<String, Integer> getEntityCodeNameToCreatedNumberMap() {
		return entityCodeNameToCreatedNumber;
	}

	public void setStartDateTime(Long startDateTime) {
		this.startDateTime = startDateTime;
	}

	public Long getStartDateTime() {
		return startDateTime;
	}

}
