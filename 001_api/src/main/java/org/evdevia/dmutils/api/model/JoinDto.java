/*
 * Describes one join: its name, whether it acts as an interface, the join interfaces it
 * implements, and the JoinDtoEntity members it combines. Implemented interfaces are held both as
 * comma-separated code names and as resolved JoinDto objects. Members are stored twice: in an
 * ordered list filled by addJoinDtoEntity, and in two sorted maps keyed by local code name and
 * local DB name, filled by putJoinDtoEntity. List-based lookups and map-based lookups each see
 * only what their own method added. getAllAttributesImplementingInterface walks an interface's
 * entities, including base interfaces, and reports which of this join's attributes match them.
 */
package org.evdevia.dmutils.api.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JoinDto {
	
	private String name;
	private boolean isInterface;
	/**
	 * Stays null until a setter runs, and is independent of implementedJoinInterfaces, so changing
	 * one leaves the other unchanged.
	 */
	private List<String> implementedJoinInterfacesCodeNames = null;
	private List<JoinDto> implementedJoinInterfaces = null;
	private List<JoinDtoEntity> joinDtoEntities = new ArrayList<>();
	/**
	 * TreeMaps keep keys in ascending String order, which the key iterators return; several keys
	 * may point to the same JoinDtoEntity.
	 */
	private SortedMap<String, JoinDtoEntity> localCodeNameToJoinDtoEntity = new TreeMap<String, JoinDtoEntity>();
	private SortedMap<String, JoinDtoEntity> localDBNameToJoinDtoEntity = new TreeMap<String, JoinDtoEntity>();
	/**
	 * Join-level flag; hasExplicitAttributesByLocalCodeName reads the per-entity flag instead.
	 */
	private boolean hasExplicitAttributes;
	private Entity fillMethodLocation;

	public void setIsInterface(boolean b) {
		isInterface = b;
	}
	
	public boolean getIsInterface() {
		return isInterface;
	}

	public String getImplementsClause() {
		// Null or an empty list gives null rather than an empty string; otherwise names are joined
		// with a bare comma, so [A, B] becomes A,B.
		if (implementedJoinInterfacesCodeNames == null || implementedJoinInterfacesCodeNames.size() < 1) return null;
		else {
			final StringBuilder sb = new StringBuilder();
			String separator = "";
			for (String codeName : implementedJoinInterfacesCodeNames) {
				sb.append(separator).append(codeName);
				separator = ",";
			}
			return sb.toString();
		}
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones, so " A , ,B " yields [A, B]; the
	 * result replaces the old list, and a null argument throws NullPointerException.
	 */
	public void setImplementsClause(String implementsClause) {
		final List<String> implementedJoinInterfacesCodeNames = new ArrayList<> ();
		for (String impl: implementsClause.split(",")) {
			final String codeName = impl.trim();
			if (!codeName.isEmpty())
				implementedJoinInterfacesCodeNames.add(codeName);
		}
		this.implementedJoinInterfacesCodeNames = implementedJoinInterfacesCodeNames;
	}

	public List<String> getImplementedJoinInterfacesCodeNames() {
		return implementedJoinInterfacesCodeNames;
	}

	public void setImplementedJoinInterfacesCodeNames(List<String> implementedJoinInterfacesCodeNames) {
		this.implementedJoinInterfacesCodeNames = implementedJoinInterfacesCodeNames;
	}

	public List<JoinDto> getImplementedJoinInterfaces() {
		return implementedJoinInterfaces;
	}

	public void setImplementedJoinInterfaces(List<JoinDto> implementedJoinInterfaces) {
		this.implementedJoinInterfaces = implementedJoinInterfaces;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Important: if different code- respectively dbnames map to the same entity, they must also map
	 * to the same JoinDtoEntity!
	 * 
	 * @param localCodeName
	 * @param localDBName
	 * @param joinDtoEntity
	 */
	public void putJoinDtoEntity(String localCodeName, String localDBName, JoinDtoEntity joinDtoEntity) {
		// XXX: Automatism to match code- and dbnames?
		localDBNameToJoinDtoEntity.put(localDBName, joinDtoEntity);
		// Neither map is checked first, so an existing entry under either name is overwritten; the
		// entity is not added to joinDtoEntities, which needs addJoinDtoEntity.
		localCodeNameToJoinDtoEntity.put(localCodeName, joinDtoEntity);
	}
	
	public void addJoinDtoEntity(JoinDtoEntity joinDtoEntity) {
		joinDtoEntities.add(joinDtoEntity);
	}
	
	public List<JoinDtoEntity> getJoinDtoEntities() {
		return joinDtoEntities;
	}
		
	public Entity getEntityByLocalDBName(String localDBName) {
		// An unknown name makes get return null and the chained call throw NullPointerException,
		// so callers check hasLocalDBName first; the same holds for the other chained lookups
		// here.
		return localDBNameToJoinDtoEntity.get(localDBName).getEntity();
	}
	
	public Entity getEntityByLocalCodeName(String localCodeName) {
		return localCodeNameToJoinDtoEntity.get(localCodeName).getEntity();
	}

	public boolean hasLocalDBName(String localDBName) {
		return localDBNameToJoinDtoEntity.containsKey(localDBName);
	}

	public boolean hasLocalCodeName(String localCodeName) {
		return localCodeNameToJoinDtoEntity.containsKey(localCodeName);
	}

	public void setHasExplicitAttributes(boolean hasExplicitAttributes) {
		this.hasExplicitAttributes = hasExplicitAttributes;
	}
	
	public boolean hasExplicitAttributesByLocalCodeName(String localCodeName) {
		return getJoinDtoEntityByLocalCodeName(localCodeName).hasExplicitAttributes();
	}
	
	public boolean hasExplicitAttributes() {
		return hasExplicitAttributes;
	}
	
	public boolean containsAttributeByLocalCodeName(String localCodeName, String codeName) {
		return getJoinDtoEntityByLocalCodeName(localCodeName).containsAttribute(codeName);
	}
	
	public Iterator<Attribute> getAttributeIteratorByLocalCodeName(String localCodeName) {
		return localCodeNameToJoinDtoEntity.get(localCodeName).getAttributeIterator();
	}
	
	public Iterator<Attribute> getAttributeIteratorByLocalDBName(String localDBName) {
		return localDBNameToJoinDtoEntity.get(localDBName).getAttributeIterator();
	}
	
	public Iterator<String> getLocalCodeNameIterator() {
		return localCodeNameToJoinDtoEntity.keySet().iterator();
	}
	
	public Iterator<String> getLocalDBNameIterator() {
		return localDBNameToJoinDtoEntity.keySet().iterator();
	}
	
	public JoinDtoEntity getJoinDtoEntityByLocalCodeName(String localCodeName) {
		return localCodeNameToJoinDtoEntity.get(localCodeName);
	}

	public JoinDtoEntity getJoinDtoEntityByLocalDBName(String localDBName) {
		return localDBNameToJoinDtoEntity.get(localDBName);
	}
	
	public void setFillMethodLocation(Entity fillMethodLocation) {
		this.fillMethodLocation = fillMethodLocation;
	}
	
	public Entity getFillMethodLocation() {
		return this.fillMethodLocation;
	}
	
	/**
	 * Unlike getJoinDtoEntityByLocalCodeName, this scans the joinDtoEntities list in insertion
	 * order and returns the first match, or null.
	 */
	public JoinDtoEntity getJoinDtoEntityByLocalName(String localCodeName) {
		for (JoinDtoEntity joinDtoEntity: joinDtoEntities) {
			if (localCodeName.equals(joinDtoEntity.getLocalCodeName()))
				return joinDtoEntity;
		}
		return null;
	}
	
	/**
	 * the localCodeName passed here is from the enclosing join's context.
	 * @param localCodeName
	 * @return 
	 */
	public String getLocalDBNameByLocalCodeName(String localCodeName) {
		final JoinDtoEntity joinDtoEntity = getJoinDtoEntityByLocalName(localCodeName);
		// Falls back to the given name, so a code name with no matching list entry comes back
		// unchanged.
		return joinDtoEntity != null ? joinDtoEntity.getLocalDBName() : localCodeName;
	}
	
	/**
	 * Returns this join's own {@link JoinDtoEntity} if {@link #isInterface} is `true` and it has one.
	 * Otherwise it searches the {@link JoinDtoEntity} in the directly implemented interfaces.
	 * 
	 * @param codeName  the name of the entity in the actual join class
	 * @return  the entity in the interface which meets the given codeName
	 */
	public JoinDtoEntity findInInterfacesByLocalCodeName(String codeName) {
		// An interface join answers from its own code-name map first; otherwise only the direct
		// interfaces' maps are searched, not their base interfaces, and the first interface in
		// list order with a match wins.
		if (this.isInterface && getJoinDtoEntityByLocalCodeName(codeName) != null) {
			return getJoinDtoEntityByLocalCodeName(codeName);
		}
		else {
			if (getImplementedJoinInterfaces() == null) return null;

			for (JoinDto interface_: getImplementedJoinInterfaces()) {
				JoinDtoEntity foundEntity = interface_.getJoinDtoEntityByLocalCodeName(codeName);
				if (foundEntity != null) 
					return foundEntity;
			}

			return null;
		}
	}
	
	/**
	 * Yields this join's own list entries first, then each implemented interface's entries
	 * depth-first, so an entity reachable through two paths appears twice; the assert runs only
	 * with assertions enabled.
	 */
	private Stream<JoinDtoEntity> getAllDtoEntitiesIncludingBaseInterfaces() {
		assert isInterface;
		if (getImplementedJoinInterfaces() != null && getImplementedJoinInterfaces().size() > 0) {
			return Stream.concat(getJoinDtoEntities().stream(),
								 getImplementedJoinInterfaces().stream().flatMap(JoinDto::getAllDtoEntitiesIncludingBaseInterfaces));
		} else {
			return getJoinDtoEntities().stream();
		}
	}

	public Set<Map.Entry<JoinDtoEntity, Attribute>> getAllAttributesImplementingInterface(JoinDto interface_) {

		// Possible duplicates are resolved by the toMap merge function below, which keeps the
		// first; JoinDtoEntity does not override equals, so map keys compare by identity.
		final List<JoinDtoEntity> allDtoEntities = interface_.getAllDtoEntitiesIncludingBaseInterfaces().collect(Collectors.toList());
		
		// attribute sets per interface entity, so lookups don't have to walk the attribute lists again
		Map<JoinDtoEntity, Set<Attribute>> allInterfaceAttributes = allDtoEntities.stream()
			.map(entity -> new AbstractMap.SimpleEntry<JoinDtoEntity, Set<Attribute>>(entity,
														 entity.getAttributes().stream().collect(Collectors.toSet())))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
		
		// Lets an own entity find interface entities with the same local code name; groupingBy
		// throws NullPointerException if any of them has a null local code name.
		final Map<String, List<JoinDtoEntity>> dtoEntitiesByLocalCodeName = allDtoEntities.stream()
			.collect(Collectors.groupingBy(JoinDtoEntity::getLocalCodeName));
		
		Set<Map.Entry<JoinDtoEntity, Attribute>> ret = new HashSet<>();
		// Candidates are the entity's explicitly linked interface entities plus same-named ones;
		// the filter keeps only those in this interface's hierarchy, so links to other interfaces
		// are dropped.
		for (JoinDtoEntity dtoEntity: getJoinDtoEntities()) {

			// Implemented entities could be set by the interface attributes or set directly (hopefully not contradicting).
			// So we need to merge them and to filter
			List<JoinDtoEntity> implementedInterfaceEntities = Stream.concat(
					dtoEntity.getImplementedInterfaceEntities() == null ? Stream.empty() : dtoEntity.getImplementedInterfaceEntities().stream(),
					dtoEntitiesByLocalCodeName.get(dtoEntity.getLocalCodeName()) == null ? Stream.empty() : dtoEntitiesByLocalCodeName.get(dtoEntity.getLocalCodeName()).stream())
			.filter(entity -> allInterfaceAttributes.get(entity) != null && allInterfaceAttributes.get(entity).size() >= 0).collect(Collectors.toList());
			
			// An entity with no candidate is skipped entirely.
			if (implementedInterfaceEntities.size() <= 0)
				continue;

			// An attribute counts when it, or any attribute it declares as implemented, is in some
			// candidate's attribute set, compared through Attribute's equals and hashCode.
			for (Attribute attribute: dtoEntity.getAttributes()) {
				// CAUTION: attribute.implementedInterfaceAttributes might not be filled for all interfaces of the
				// current joinDtoEntity, e.g. if foreign keys pointed to another entity, so checking only those
				// would yield false negatives; the attribute itself is checked as well.
				
				boolean implementsInterface = Stream.concat(attribute.getImplementedInterfaceAttributes().stream(), Stream.of(attribute))
					.anyMatch(attr -> implementedInterfaceEntities.stream().anyMatch(entity -> allInterfaceAttributes.get(entity).contains(attr)));
					
				if (implementsInterface) {
					// Example: own entity p with attributes id and name, and a candidate whose set
					// holds id, adds only (p, id); the HashSet gives no iteration order.
					ret.add(new AbstractMap.SimpleEntry<>(dtoEntity, attribute));
				}
			}
		}
		
		return ret;
	}
}
