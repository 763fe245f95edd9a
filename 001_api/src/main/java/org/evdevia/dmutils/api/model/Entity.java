/*
 * Models one entity or interface of a data model: its code and database names, flags, own
 * attributes, overriding attributes, indices, an import/export key and a DAO. Related types are
 * held twice, as code-name strings and as resolved Entity references, and only the resolved
 * references (baseEntity, baseInterfaces, implementedInterfaces) are followed by the traversal
 * methods, so until they are set every traversal stops at this entity. Ordinary entities walk a
 * single base-entity chain from this entity towards the root. Interfaces walk their base
 * interfaces depth first and drop repeats by code name. The merged attribute lists feed the
 * primary-key, foreign-key and iterator helpers.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Entity {
	private String genCodeName;
	private String codeName;
	private String dbName;
	private boolean entityIsAbstract = false;
	/**
	 * Package-private, unlike the other flags; isTransient combines it with the interface flag.
	 */
	boolean entityIsTransient;
	private boolean interface_ = false;
	
	/**
	 * Only the name; baseEntity holds the resolved object, and only baseEntity is followed by the
	 * chain walks.
	 */
	private String baseEntityCodeName = null;
	private Entity baseEntity = null;
	/**
	 * The interface and name lists stay null until set, and the traversal methods treat null as
	 * "none".
	 */
	private List<String> baseInterfaceCodeNames = null;
	private List<Entity> baseInterfaces = null;
	private List<String> implementedInterfaceCodeNames = null;
	private List<Entity> implementedInterfaces = null;
	/**
	 * Names only; no resolved Entity list exists for these, so no traversal here visits them.
	 */
	private List<String> externalInterfaces = null;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	/**
	 * Attributes that replace same-code-name attributes from base entities; read by
	 * getAllAttributesIncludingBaseEntities.
	 */
	private List<Attribute> overridingAttributes = new ArrayList<Attribute>();
	private List<Index> indices = new ArrayList<Index>();
	/**
	 * Null and empty both mean "no key", as hasImpExpKey shows.
	 */
	private List<Attribute> impExpKey = null;
	private DAO dao = null;
	
	public void setGenCodeName(String genCodeName) {
		this.genCodeName = genCodeName;
	}
	public String getGenCodeName() {
		return genCodeName;
	}
	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}
	public String getCodeName() {
		return codeName;
	}
	public void setDBName(String dbName) {
		this.dbName = dbName;
	}
	public String getDBName() {
		return dbName;
	}
	public void setAbstract(boolean isAbstract) {
		this.entityIsAbstract = isAbstract;
	}
	public boolean isAbstract() {
		return entityIsAbstract;
	}
	public void setTransient(boolean isTransient) {
		this.entityIsTransient = isTransient;
	}
	public boolean isTransient() {
		// An interface is reported transient whatever its own flag says.
		return entityIsTransient || interface_;
	}
	public void setBaseEntityCodeName(String baseEntityCodeName) {
		this.baseEntityCodeName = baseEntityCodeName;
	}
	public String getBaseEntityCodeName() {
		return baseEntityCodeName;
	}
	public void setBaseEntity(Entity baseEntity) {
		this.baseEntity = baseEntity;
	}
	public Entity getBaseEntity() {
		return baseEntity;
	}
	/**
	 * For an ordinary entity the list runs root first, self last: C extends B extends A gives [A,
	 * B, C]. For an interface it is self first, then base interfaces depth first.
	 */
	public List<Entity> getAllBaseEntitiesIncludingSelf() {
		if (!isInterface()) {
			List<Entity> baseEntities = new ArrayList<Entity>();
			Entity currEntity = this;
			do {
				// Inserting at index 0 while walking upwards is what puts the root first.
				baseEntities.add(0, currEntity);
				currEntity = currEntity.getBaseEntity();
			} while (currEntity != null);
			return baseEntities;
		} else
			return getAllBaseEntitiesIncludingSelfInterfaceImpl(new ArrayList<Entity>(), new HashSet<String>());
	}
	private List<Entity> getAllBaseEntitiesIncludingSelfInterfaceImpl(List<Entity> list, Set<String> seenCodeNames) {
		if (!seenCodeNames.contains(codeName)) {
			list.add(this);
			seenCodeNames.add(codeName);
			if (baseInterfaces != null)
				for (Entity base : baseInterfaces)
					base.getAllBaseEntitiesIncludingSelfInterfaceImpl(list, seenCodeNames);
		}
		return list;
	}

	/**
	 * Visits this entity, then each base entity upwards. For each implemented interface it adds
	 * the interface and its base interfaces. One seen-set spans all levels, so an interface
	 * already added lower in the chain is not repeated. This entity itself is never added.
	 */
	public List<Entity> getAllImplementedInterfacesIncludingBaseInterfaces() {
		List<Entity> ret = new ArrayList<Entity>();
		Set<String> seenInterfaces = new HashSet<String>();
		
		Entity currEntity = this;
		do {
			if (currEntity.getImplementedInterfaces() != null)
				for (Entity implementedInterface: currEntity.getImplementedInterfaces())
					implementedInterface.getAllBaseEntitiesIncludingSelfInterfaceImpl(ret, seenInterfaces);
			currEntity = currEntity.getBaseEntity();
		} while (currEntity != null);

		return ret;
	}
	
	public void setDAO(DAO dao) {
		this.dao = dao;
	}
	public DAO getDAO() {
		return dao;
	}
	
	public void addAttribute(Attribute attribute) {
		// Sets the back-reference before storing. No duplicate check is made here; duplicates
		// surface later as an Error in getAllAttributesIncludingBaseEntities.
		attribute.setParentEntity(this);
		attributes.add(attribute);
	}

	public boolean hasAttributeByDBName(String dbName) {
		return getAttributeByDBName(dbName) != null;
	}
	/**
	 * Searches only this entity's own attributes and returns the first match. A null dbName throws
	 * NullPointerException, because equals is called on it.
	 */
	public Attribute getAttributeByDBName(String dbName) {
		for (Attribute attribute: attributes)
			if (dbName.equals(attribute.getDBName()))
				return attribute;
		return null;
	}
	public boolean hasAttributeByCodeName(String codeName) {
		return getAttributeByCodeName(codeName) != null;
	}
	public Attribute getAttributeByCodeName(String codeName) {
		for (Attribute attribute: attributes)
			if (codeName.equals(attribute.getCodeName()))
				return attribute;
		return null;
	}
	/**
	 * Unlike getAttributeByCodeName, this also finds attributes from base entities or base
	 * interfaces, and overriding attributes.
	 */
	public Attribute getAttributeByCodeNameIncludingBaseEntities(String codeName) {
		List<Attribute> allAttributes = getAllAttributesIncludingBaseEntities();
		for (Attribute attribute: allAttributes)
			if (codeName.equals(attribute.getCodeName()))
				return attribute;
		return null;
	}
	public List<Attribute> getAllAttributes() {
		List<Attribute> retList = new ArrayList<Attribute>();
		// A new list, so callers cannot add to or remove from the entity's own list through it.
		retList.addAll(attributes);
		return retList;
	}
	public int getNumberOfAttributes() {
		return attributes.size();
	}
	/**
	 * Sums the own attribute counts of every ancestor; overriding attributes are not counted.
	 * Example: A has 3, B extends A has 2, C extends B gives 5.
	 */
	public int getNumberOfBaseEntityAttributes() {
		if(baseEntity != null)
			return baseEntity.getNumberOfBaseEntityAttributes() + baseEntity.getNumberOfAttributes();
		else
			return 0;
	}
	/**
	 * Ordinary entities walk from this entity up to the root, so the most derived attributes come
	 * first. Each level adds its plain attributes, then its overriding ones.
	 */
	public List<Attribute> getAllAttributesIncludingBaseEntities() {
		if (!isInterface()) {
			List<Attribute> attributesIncludingBase = new ArrayList<Attribute>();
			Set<String> seenAttributeCodeNames = new HashSet<String>();
			Set<String> overriddenAttributeCodeNames = new HashSet<String>();
			Entity entity = this;
			do {
				for (Attribute attribute: entity.getAllAttributes()) {
					// Skips a base attribute that an overriding attribute lower in the chain
					// already replaced. Example: C overrides x and B has x, so only C's x is kept.
					if (overriddenAttributeCodeNames.contains(attribute.getCodeName()))
						continue;
					if (seenAttributeCodeNames.contains(attribute.getCodeName())) {
						// A plain attribute whose code name was already seen was redefined without
						// an override. The Error is unchecked and reaches the caller.
						throw new Error("a special override attribute has to be used to override an attribute.");
					}
					attributesIncludingBase.add(attribute);
					seenAttributeCodeNames.add(attribute.getCodeName());
				}
				for (Attribute attribute: entity.getOverridingAttributes()) {
					// An override is skipped if the name was already seen at this level or below;
					// it then does not shield bases from the Error above.
					if (!seenAttributeCodeNames.contains(attribute.getCodeName())) {
						attributesIncludingBase.add(attribute);
						seenAttributeCodeNames.add(attribute.getCodeName());
						overriddenAttributeCodeNames.add(attribute.getCodeName());
					}
				}
				entity = entity.getBaseEntity();
			} while (entity != null);
			
			return attributesIncludingBase;
		} else {
			// Interfaces merge their base interfaces in pre-order. The first code name wins,
			// repeats are dropped silently, and overriding attributes are not read.
			List<Entity> bases = getAllBaseEntitiesIncludingSelf();
			
			Set<String> seenAttributeCodeNames = new HashSet<String>();
			List<Attribute> ret = new ArrayList<Attribute>();
			for (Entity base: bases) {
				for (Attribute attribute: base.getAllAttributes()) {
					if (!seenAttributeCodeNames.contains(attribute.getCodeName())) {
						ret.add(attribute);
						seenAttributeCodeNames.add(attribute.getCodeName());
					}
				}
			}
			return ret;
		}
	}
	/**
	 * Same first-code-name-wins merge over every interface implemented anywhere in the base-entity
	 * chain, in the order getAllImplementedInterfacesIncludingBaseInterfaces returns them.
	 */
	public List<Attribute> getAllImplementedInterfaceAttributes() {
		List<Entity> bases = getAllImplementedInterfacesIncludingBaseInterfaces();
		
		Set<String> seenAttributeCodeNames = new HashSet<String>();
		List<Attribute> ret = new ArrayList<Attribute>();
		for (Entity base: bases) {
			for (Attribute attribute: base.getAllAttributes()) {
				if (!seenAttributeCodeNames.contains(attribute.getCodeName())) {
					ret.add(attribute);
					seenAttributeCodeNames.add(attribute.getCodeName());
				}
			}
		}
		return ret;
	}
	
	/**
	 * Moves the first primary-key attribute to the front and keeps the rest in order. Example: [a,
	 * b, pk, c] finds index 2 and gives [pk, a, b, c]. With no primary key the index stays 0, so
	 * the order is unchanged. An empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public List<Attribute> getAllAttributesIncludingBaseEntitiesPKFirst() {
		List<Attribute> origAttributeList = getAllAttributesIncludingBaseEntities();
		
		int primaryKeyIndex = 0;
		for(int n = 0; n < origAttributeList.size(); n++) {
			Attribute attribute = origAttributeList.get(n);
			if(attribute.isPrimaryKey()) {
				primaryKeyIndex = n;
				break;
			}
		}
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(origAttributeList.get(primaryKeyIndex));
		attributeList.addAll(origAttributeList.subList(0, primaryKeyIndex));
		attributeList.addAll(origAttributeList.subList(primaryKeyIndex + 1, origAttributeList.size()));
		return attributeList;
	}
	
	public Iterator<Attribute> getAttributeIterator() {
		// Iterates the internal list directly, so remove() changes the entity.
		return attributes.iterator();
	}
	public Iterator<Attribute> getAttributeIteratorIncludingBaseEntities() {
		return getAllAttributesIncludingBaseEntities().iterator();
	}
	/**
	 * Differs from getAllAttributesIncludingBaseEntities: each level's list is inserted at the
	 * front, giving root attributes first. It also ignores overriding attributes, does no
	 * duplicate check and has no interface branch. Example: A [a1], B extends A [b1, transient t]
	 * gives [a1, b1].
	 */
	public Iterator<Attribute> getNonTransientAttributeIteratorIncludingBaseEntities() {
		List<Attribute> attributesIncludingBase = new ArrayList<Attribute>();
		Entity entity = this;
		do {
			List<Attribute> chosenAttributes = new ArrayList<Attribute>();
			for (Attribute attribute: entity.getAllAttributes())
				if (!attribute.isTransient())
					chosenAttributes.add(attribute);
			attributesIncludingBase.addAll(0, chosenAttributes);
			entity = entity.getBaseEntity();
		} while (entity != null);
		return attributesIncludingBase.iterator();
	}
	public boolean hasPrimaryKeyAttribute() {
		return getPrimaryKeyAttribute() != null;
	}
	/**
	 * Returns the first primary key in derived-first order, so a derived entity's key is found
	 * before a base entity's.
	 */
	public Attribute getPrimaryKeyAttribute() {
		Iterator<Attribute> attributeIterator = getAttributeIteratorIncludingBaseEntities();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (attribute.isPrimaryKey()) {
				return attribute;
			}
		}
		return null;
	}
	/**
	 * Keeps the derived-first order of the merged attribute list.
	 */
	public Iterator<Attribute> getForeignKeyIteratorIncludingBaseEntities() {
		List<Attribute> retList = new ArrayList<Attribute>();
		Iterator<Attribute> allAttributesIterator = getAttributeIteratorIncludingBaseEntities();
		while(allAttributesIterator.hasNext()) {
			Attribute attribute = allAttributesIterator.next();
			if(attribute.isForeignKeyAttribute())
				retList.add(attribute);
		}
		return retList.iterator();
	}
	public Iterator<Attribute> getNonTransientForeignKeyIteratorIncludingBaseEntities() {
		List<Attribute> retList = new ArrayList<Attribute>();
		Iterator<Attribute> allAttributesIterator = getNonTransientAttributeIteratorIncludingBaseEntities();
		while(allAttributesIterator.hasNext()) {
			Attribute attribute = allAttributesIterator.next();
			if (attribute.isTransient())
				continue;
			if(attribute.isForeignKeyAttribute())
				retList.add(attribute);
		}
		return retList.iterator();
	}
	
	public void addIndex(Index index) {
		indices.add(index);
	}
	public List<Index> getAllIndices() {
		// Returns the internal list itself, so changes made by callers affect this entity.
		return indices;
	}
	
	public void setImpExpKey(List<Attribute> impExpKey) {
		this.impExpKey = impExpKey;
	}
	public boolean hasImpExpKey() {
		return impExpKey != null && impExpKey.size() > 0;
	}
	public List<Attribute> getImpExpKey() {
		return impExpKey;
	}
	
	/**
	 * Shows only this entity's own attributes, one per line, and the base entity only by its code
	 * name.
	 */
	public String toString() {
		String retString = "Entity(" + 
				"codeName = " + codeName +
				", dbName = " + dbName +
				", abstract = " + entityIsAbstract +
				", baseEntityCodeName = " + baseEntityCodeName +
				", baseEntity = " + (baseEntity != null ? baseEntity.getCodeName() : "null") +
				"\n ";
		for(Attribute attribute: attributes) {
			retString += "    " + attribute.toString() + ", \n";
		}
		retString += ")";
		return retString;
	}
	public boolean isInterface() {
		return interface_;
	}
	public void setInterface(boolean interface_) {
		this.interface_ = interface_;
	}
	public List<Entity> getBaseInterfaces() {
		return baseInterfaces;
	}
	public void setBaseInterfaces(List<Entity> baseInterfaces) {
		this.baseInterfaces = baseInterfaces;
	}
	public List<String> getBaseInterfaceCodeNames() {
		return baseInterfaceCodeNames;
	}
	public void setBaseInterfaceCodeNames(List<String> baseInterfaceCodeNames) {
		this.baseInterfaceCodeNames = baseInterfaceCodeNames;
	}
	public List<String> getImplementedInterfaceCodeNames() {
		return implementedInterfaceCodeNames;
	}
	public void setImplementedInterfaceCodeNames(List<String> implementedInterfaceCodeNames) {
		this.implementedInterfaceCodeNames = implementedInterfaceCodeNames;
	}
	public List<Entity> getImplementedInterfaces() {
		return implementedInterfaces;
	}
	public void setImplementedInterfaces(List<Entity> implementedInterfaces) {
		this.implementedInterfaces = implementedInterfaces;
	}
	public List<String> getExternalInterfaces() {
		return externalInterfaces;
	}
	public void setExternalInterfaces(List<String> externalInterfaces) {
		this.externalInterfaces = externalInterfaces;
	}
	public List<Attribute> getOverridingAttributes() {
		return overridingAttributes;
	}
	/**
	 * Must not be null: getAllAttributesIncludingBaseEntities iterates it without a check.
	 */
	public void setOverridingAttributes(List<Attribute> overridingAttributes) {
		this.overridingAttributes = overridingAttributes;
	}
}
