/*
 * Holds a name, a set of entity code names and a map from code name to Entity for resolving them.
 */
package org.evdevia.dmutils.api.model;

import java.util.Map;
import java.util.Set;

public class GetReferringInstances {
	/**
	 * Both start null until set; the map field has no explicit initializer but defaults to null
	 * too.
	 */
	private String name = null;
	private Set<String> entityCodeNames = null;
	/**
	 * Nothing here checks that every code name in entityCodeNames has an entry in this map.
	 */
	private Map<String, Entity> entityCodeNameToEntity;
	
	public Map<String, Entity> getEntityCodeNameToEntity() {
		return entityCodeNameToEntity;
	}
	public void setEntityCodeNameToEntity(Map<String, Entity> entityCodeNameToEntity) {
		this.entityCodeNameToEntity = entityCodeNameToEntity;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Set<String> getEntityCodeNames() {
		return entityCodeNames;
	}
	public void setEntityCodeNames(Set<String> entityCodeNames) {
		this.entityCodeNames = entityCodeNames;
	}
	
}
