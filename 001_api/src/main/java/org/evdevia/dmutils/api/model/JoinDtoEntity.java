/*
 * Holds one member of a join: its local DB and code names, its code name, the resolved Entity and
 * attributes, and the interface entities it implements. The interface entities are kept both as
 * code names and as resolved objects, and setting one list does not touch the other.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinDtoEntity {
	
	private String localDBName;
	private String localCodeName;
	private String codeName;
	/**
	 * Null until the first addAttributeName, so getAttributeCodeNames returns null, not an empty
	 * list, when no name was added.
	 */
	private List<String> attributeNames = null;
	/**
	 * Starts empty; setAttributes replaces the list object, and the getter and iterator then use
	 * the new list.
	 */
	private List<Attribute> attributes = new ArrayList<>();
	private Entity entity;
	private boolean hasExplicitAttributes;
	/**
	 * Both interface lists start empty rather than null, unless a setter passes null.
	 */
	private List<String> implementedInterfaceEntitiesCodeNames = new ArrayList<> ();
	private List<JoinDtoEntity> implementedInterfaceEntities = new ArrayList<> ();
	
	public void setLocalDBName(String localDBName) {
		this.localDBName = localDBName;
	}
	
	public String getLocalDBName() {
		return localDBName;
	}
	
	public void setLocalCodeName(String localCodeName) {
		this.localCodeName = localCodeName;
	}
	
	public String getLocalCodeName() {
		return localCodeName;
	}
	
	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}
	
	public String getCodeName() {
		return codeName;
	}

	public void addAttributeName(String attributeName) {
		if (attributeNames == null)
			attributeNames = new ArrayList<>();
		attributeNames.add(attributeName);
	}
	
	public List<String> getAttributeCodeNames() {
		return attributeNames;
	}
	
	public void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}
	
	public List<Attribute> getAttributes() {
		return attributes;
	}
	
	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}
	
	public Iterator<Attribute> getAttributeIterator() {
		return attributes.iterator();
	}
		
	public void setEntity(Entity entity) {
		this.entity = entity;
	}
	
	public Entity getEntity() {
		return entity;
	}

	public void setHasExplicitAttributes(boolean hasExplicitAttributes) {
		this.hasExplicitAttributes = hasExplicitAttributes;
	}
	
	public boolean hasExplicitAttributes() {
		return hasExplicitAttributes;
	}
	
	/**
	 * Linear scan over attribute code names; a null argument throws NullPointerException once any
	 * attribute exists.
	 */
	public boolean containsAttribute(String codeName) {
		for (Attribute attribute: attributes) {
			if (codeName.equals(attribute.getCodeName()))
				return true;
		}
		return false;
	}
	
	public List<String> getImplementedInterfaceEntitiesCodeNames() {
		return implementedInterfaceEntitiesCodeNames;
	}

	public void setImplementedInterfaceEntitiesCodeNames(
			List<String> implementedInterfaceEntitiesCodeNames) {
		this.implementedInterfaceEntitiesCodeNames = implementedInterfaceEntitiesCodeNames;
	}

	public List<JoinDtoEntity> getImplementedInterfaceEntities() {
		return implementedInterfaceEntities;
	}

	public void setImplementedInterfaceEntities(
			List<JoinDtoEntity> implementedInterfaceEntities) {
		this.implementedInterfaceEntities = implementedInterfaceEntities;
	}
}
