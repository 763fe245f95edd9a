/*
 * Parses an XML data-model specification into a linked DataModel of entities, attributes, indices,
 * DAOs and join DTOs. The input is read with JAXP's DOM parser, with external entities and
 * external DTD loading switched off. processRootElement then walks the element tree top-down and
 * builds model objects whose cross-references are still plain code-name strings. A fixed chain of
 * postProcess passes afterwards turns those names into object links and validates them, and later
 * passes read links that earlier ones set. Problems with the specification stop parsing with a
 * ParseException, and the fixed tag and attribute names come from the small private getters at the
 * end.
 */
package org.evdevia.dmutils.impl.spec;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.evdevia.dmutils.api.common.DbNameStyle;
import org.evdevia.dmutils.api.common.JavaType;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.ConstCondition;
import org.evdevia.dmutils.api.model.DAO;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.DeleteByAttributes;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.FillInterface;
import org.evdevia.dmutils.api.model.FillJoinDto;
import org.evdevia.dmutils.api.model.GetReferringInstances;
import org.evdevia.dmutils.api.model.Index;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinCondition;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;
import org.evdevia.dmutils.api.model.JoinParameter;
import org.evdevia.dmutils.api.model.ValueCondition;
import org.evdevia.dmutils.impl.common.InputHelper;
import org.evdevia.dmutils.impl.common.InputTypeStrings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state apart from the static logger, so every parseDataModel call builds a
 * fresh DataModel and parses separate streams independently.
 */
public class DmGenInputParser implements InputParser {
	private static final Logger log = LoggerFactory.getLogger(DmGenInputParser.class);
	
	
	/**
	 * Either returns a fully resolved model or throws. XML-level failures come out as a
	 * RuntimeException that wraps the parser exception. Errors in the specification itself come
	 * out as ParseException (or, in a few places, IllegalArgumentException or Error) from the
	 * processing and post-processing steps.
	 */
	@Override
	public DataModel parseDataModel(InputStream inputStream) {
		// For input parsing of the XML specification, we use the JAXP (Java API for XML Processing)
		// which supports DOM (Document Object Model) as an XML parsing mechanism.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
		Document document;
		// setFeature throws ParserConfigurationException when the JAXP implementation does not
		// recognise a feature URI, so an unsupported feature lands in the catch below and aborts
		// parsing rather than being ignored.
		try {
			// Do not resolve external entities or load external DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder= documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.parse(inputStream);
		} catch (Exception e) {
			// Only the exception's toString is logged here; the full exception stays attached as
			// the cause of the RuntimeException, so callers still get the stack trace.
			log.error(e.toString());
			throw new RuntimeException(e);
		}
		
		// Note: XML documents always have a single root element.
		// Thus, access the root element via document.getDocumentElement() instead
		// of iterating over attached sub elements.
		Element rootElement = document.getDocumentElement();

		// After this call every reference between model objects is still a code-name string;
		// nothing is linked until the passes below run.
		DataModel dataModel = processRootElement(rootElement);
		
		// Links each foreign-key attribute to its target Entity; this has to happen while all
		// entities are already registered in the model, which processRootElement guarantees.
		postProcessForeignKeys(dataModel);
		postProcessIndices(dataModel);
		// Sets base entities, base interfaces and implemented interfaces, then checks for
		// redefined attributes and missing primary keys; the last pass below reads the
		// implemented-interface links created here.
		postProcessBaseEntities(dataModel);
		// Must run before postProcessDAOs: it registers each JoinDto entity under its local code
		// and DB names via putJoinDtoEntity, and resolveJoinCondition and resolveLocalName iterate
		// exactly those registered names.
		postProcessJoinDtos(dataModel);
		postProcessDAOs(dataModel);
		// Reads fillJoinDto.getDto(), which is only set in postProcessDAOs, so this pass must stay
		// after it.
		postProcessFillMethodLocations(dataModel);
		// Relies on getImplementedInterfaces, which postProcessBaseEntities filled, and on the
		// attribute lists being complete.
		postProcessImplementedInterfaceAttributes(dataModel);
		
		logDataModel(dataModel);
		
		return dataModel;
	}

	/**
	 * Dumps the finished model at info level: one line per entity and two per attribute, inherited
	 * attributes included, primary-key attributes first. Each short label in the output (cn, dn,
	 * ct and so on) is followed by the value of the getter concatenated right after it.
	 */
	private void logDataModel(DataModel dataModel) {
		// The guard skips all string concatenation and model traversal when info logging is off,
		// which keeps parsing cheap for large models.
		if (log.isInfoEnabled()) {
			log.info("===========================================================");
			log.info("Datamodel contents after DmGenInputParser has done its work");
			log.info("===========================================================");
			
			log.info("===========================================================");
			for (Entity entity : dataModel.getAllEntities()) {
				log.info("    Entity: cn=" + entity.getCodeName() + ", dn=" + entity.getDBName());
				List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntitiesPKFirst();
				for (Attribute attribute : attributes) {
					log.info("        Attribute: cn=" + attribute.getCodeName()
							+ ", dn=" + attribute.getDBName()
							+ ", ct=" + attribute.getCodeType()
							+ ", ctc=" + (attribute.getCodeTypeClass() != null ? attribute.getCodeTypeClass().toString() : "null"));
					log.info("              .... cts=" + attribute.getCodeTypeString()
								+ ", dt=" + attribute.getDBType()
								+ ", dts=" + attribute.getDBTypeString());
				}
			}
		}
	}
	
	
	/**
	 * Converts each index's list of attribute code names into Attribute objects in the same order,
	 * looking names up through the entity and its base entities. For example, an Index with
	 * attributes="lastName, firstName" becomes the list [lastName attribute, firstName attribute].
	 */
	private void postProcessIndices(DataModel dataModel) {
		List<Entity> entities = dataModel.getAllEntities();
		for (Entity entity : entities) {
			List<Index> indices = entity.getAllIndices();
			for (Index index : indices) {
				List<String> attributeCodeNames = index.getAttributeCodeNames();
				List<Attribute> attributes = new ArrayList<Attribute>();
				for (String attributeCodeName : attributeCodeNames) {
					Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
					attributes.add(attribute);
				}
				index.setAttributes(attributes);
			}
		}
	}
	
	/**
	 * Looks only at each entity's own attributes (getAllAttributes); inherited foreign keys are
	 * handled when their declaring entity is visited. A foreign key naming an entity that the
	 * model cannot find stops parsing.
	 */
	private void postProcessForeignKeys(DataModel dataModel) {
		List<Entity> entities = dataModel.getAllEntities();
		for (Entity entity : entities) {
			List<Attribute> attributes = entity.getAllAttributes();
			for (Attribute attribute : attributes) {
				if (attribute.isForeignKeyAttribute()) {
					String foreignEntityCodeName = attribute.getForeignEntityCodeName();
					Entity foreignEntity = dataModel.getEntityByCodeName(foreignEntityCodeName);
					if (foreignEntity == null) {
						throw new ParseException("Error: Foreign Entity " + foreignEntityCodeName + " does not exist.");
					} else {
						attribute.setForeignEntity(foreignEntity);
					}
				}
			}
		}
	}

	/**
	 * Runs three passes in sequence. The first links base entities and interfaces by code name.
	 * The second walks each entity up its base chain to reject attributes that appear twice along
	 * the chain. The third requires a primary key on every non-transient entity. The second pass
	 * needs the base links from the first, so the passes cannot be merged or reordered.
	 */
	private void postProcessBaseEntities(DataModel dataModel) {
		List<Entity> entities = dataModel.getAllEntities();
		for (Entity entity : entities) {
			if (entity.getBaseEntityCodeName() != null) {
				Entity baseEntity = dataModel.getEntityByCodeName(entity.getBaseEntityCodeName());
				entity.setBaseEntity(baseEntity);
			}
			if (entity.getBaseInterfaceCodeNames() != null) {
				List<Entity> baseInterfaces = new ArrayList<Entity>();
				for (String codeName: entity.getBaseInterfaceCodeNames()) {
					baseInterfaces.add(dataModel.getEntityByCodeName(codeName));
				}
				entity.setBaseInterfaces(baseInterfaces);
			}
			if (entity.getImplementedInterfaceCodeNames() != null) {
				List<Entity> implementedInterfaces = new ArrayList<Entity>();
				List<String> externalInterfaces = new ArrayList<String>();
				for (String codeName: entity.getImplementedInterfaceCodeNames()) {
					// A code name containing a dot, such as "java.io.Serializable", is taken as a
					// fully qualified external type and kept as a string. A plain name such as
					// "Named" is looked up as an entity or interface of this model.
					if(codeName.contains(".")) {
						externalInterfaces.add(codeName);
					} else {
						implementedInterfaces.add(dataModel.getEntityByCodeName(codeName));
					}
				}
				entity.setImplementedInterfaces(implementedInterfaces);
				entity.setExternalInterfaces(externalInterfaces);
			}
		}
		for (Entity entity : dataModel.getAllEntities()) {
			// The map is rebuilt for each entity and collects every attribute code name seen while
			// climbing from the entity towards its root base entity.
			Map<String,Attribute> attributes = new HashMap<String,Attribute>();

			Entity currEntity = entity;
			// The walk starts at the entity itself, so the first attribute stored under a name is
			// always the most derived one. If Child(base=Parent) and Parent both declare "id",
			// Child's id is stored first and Parent's id then triggers the exception.
			do {
				for (Attribute attribute : currEntity.getAllAttributes()) {
					if (attributes.containsKey(attribute.getCodeName())) {
						// Because of that traversal order, attribute is the one from the base
						// entity and the map entry is the derived one, which is why the message
						// names the map entry's entity as the derived entity.
						throw new ParseException("Attribute [" + attribute.getCodeName() + "] in entity [" + attribute.getParentEntity().getCodeName() + "] is redefined in derived entity [" + attributes.get(attribute.getCodeName()).getParentEntity().getCodeName() + "].");
					}
					attributes.put(attribute.getCodeName(), attribute);
				}
				currEntity = currEntity.getBaseEntity();
			} while (currEntity != null);
		}
		for (Entity entity : dataModel.getAllEntities()) {
			// Transient entities are exempt from the primary-key requirement; every other entity,
			// interfaces included, must report a primary-key attribute.
			if (!entity.hasPrimaryKeyAttribute() && !entity.isTransient()) {
				throw new ParseException("Entity ["+ entity.getCodeName() + "] has no primary key attribute.  Please define one.");
			}
		}
	}

	/**
	 * For each entity, works out which interface attributes every attribute implements, either
	 * implicitly through an equal code name or explicitly through the attribute's implements list.
	 * Own attributes get the result set directly. An inherited attribute is never changed in
	 * place; instead a copy carrying the combined list is added to the entity's overriding
	 * attributes, so the base entity's model stays as it is.
	 */
	private void postProcessImplementedInterfaceAttributes(DataModel dataModel) {
		for (Entity entity : dataModel.getAllEntities()) {
			// If two implemented interfaces declare the same attribute code name, the later entry
			// from getAllImplementedInterfaceAttributes replaces the earlier one in this map.
			Map<String,Attribute> interfaceAttributes = new HashMap<String,Attribute>();
			for (Attribute interfaceAttribute : entity.getAllImplementedInterfaceAttributes()) {
				interfaceAttributes.put(interfaceAttribute.getCodeName(), interfaceAttribute);
			}

			// Inherited attributes are only examined when the entity itself implements interfaces;
			// otherwise only its own attributes are visited and nothing is added to overriding
			// attributes.
			List<Attribute> attributesToCheck;
			if (entity.getImplementedInterfaces() != null && !entity.getImplementedInterfaces().isEmpty()) {
				attributesToCheck = entity.getAllAttributesIncludingBaseEntities();
			} else {
				attributesToCheck= entity.getAllAttributes();
			}
			for (Attribute attribute : attributesToCheck) {
				// This attribute is represented via an explicitly specified interface attribute
				List<Attribute> implementedAttributes = new ArrayList<>();


				// This attribute is represented via an implicitly specified interface attribute
				// (the name of the attribute matches some attribute from the implemented interface)
				if (interfaceAttributes.containsKey(attribute.getCodeName())) {
					// An implicit match needs an exact code-name match between the entity
					// attribute and an interface attribute.
					implementedAttributes.add(interfaceAttributes.get(attribute.getCodeName()));
				}

				// Explicit implements lists are only honoured on the entity that declares the
				// attribute; a base entity's list is not re-applied when a derived entity inherits
				// the attribute.
				if (attribute.getImplementedInterfaceAttributesCodeNames() != null && attribute.getParentEntity() == entity) {
					// Use the explicit interface annotations if they exist (implements="interfaceAttribute1, interfaceAttribute2")
					for (String implementedAttributeCodeName: attribute.getImplementedInterfaceAttributesCodeNames()) {
						implementedAttributes.add(interfaceAttributes.get(implementedAttributeCodeName));
					}
				}

				if (attribute.getParentEntity() != entity) {
					// The originating attribute for the override does not have the same parent entity.
					// Hence, we create a shallow clone.
					Attribute newAttribute = new Attribute(attribute);

					// Reset interface attributes which have been set by the constructor.
					newAttribute.setImplementedInterfaceAttributesCodeNames(attribute.getImplementedInterfaceAttributesCodeNames());
					// The base attribute's interface attributes stay, and those found here are added once.
					List<Attribute> newImplementedAttributes = new ArrayList<>(attribute.getImplementedInterfaceAttributes());
					// This drops interface attributes the base attribute already carries, so the
					// combined list holds each match once. For example, base attribute "name"
					// implements [I1.name], and the entity also implements I2 with "name":
					// implementedAttributes [I2.name] survives removeAll and the copy ends with
					// [I1.name, I2.name].
					implementedAttributes.removeAll(newImplementedAttributes);
					newImplementedAttributes.addAll(implementedAttributes);
					newAttribute.setImplementedInterfaceAttributes(newImplementedAttributes);
					// The copy goes into the entity's overriding attributes rather than replacing
					// the inherited attribute, which keeps the base entity's own attribute list
					// unchanged.
					entity.getOverridingAttributes().add(newAttribute);
				} else {
					attribute.setImplementedInterfaceAttributes(implementedAttributes);
				}
			}
		}
	}

	/**
	 * Resolves every JoinDto and JoinInterface. For each DTO it links implemented join interfaces,
	 * links each DTO entity to its model Entity, fills in default local names, rejects duplicate
	 * local names, registers the entity under those names, and collects the attributes that entity
	 * contributes. A final loop links DTO entities to the interface entities they implement.
	 */
	private void postProcessJoinDtos(DataModel dataModel) {
		for (JoinDto joinDto : dataModel.getJoinDtos()) {
			// The DTO-level flag starts false and becomes true as soon as any one of its entities
			// lists explicit attributes, so it means "at least one entity restricts its
			// attributes".
			joinDto.setHasExplicitAttributes(false);
			if (joinDto.getImplementedJoinInterfacesCodeNames() != null) {
				List<JoinDto> implementedJoinInterfaces = new ArrayList<>();
				for (String codeName: joinDto.getImplementedJoinInterfacesCodeNames()) {
					// Join-interface names go straight to getJoinDtoByName; JoinInterface and
					// JoinDto elements share the same name space in the model.
					implementedJoinInterfaces.add(dataModel.getJoinDtoByName(codeName));
				}
				joinDto.setImplementedJoinInterfaces(implementedJoinInterfaces);
			}
			List<JoinDtoEntity> joinDtoEntities = joinDto.getJoinDtoEntities();
			// Resolve entities of Dto entities and initialize localCodeNames and localDBNames
			for (JoinDtoEntity joinDtoEntity : joinDtoEntities) {
				String codeName = joinDtoEntity.getCodeName();
				Entity entity = dataModel.getEntityByCodeName(codeName);
				if (entity == null) {
					throw new ParseException("JoinDto " + joinDto.getName() + " references unknown Entity " + codeName);
				}
				joinDtoEntity.setEntity(entity);
				String localCodeName = joinDtoEntity.getLocalCodeName();
				if (localCodeName == null) {
					// Defaults the local code name to the entity code name with its first letter
					// lowered, e.g. entity "OrderItem" gives local code name "orderItem".
					localCodeName = getWithFirstCharLowered(entity.getCodeName());
					joinDtoEntity.setLocalCodeName(localCodeName);
				}
				String localDBName = joinDtoEntity.getLocalDBName();
				if (localDBName == null) {
					localDBName = entity.getDBName();
					joinDtoEntity.setLocalDBName(localDBName);
				}
				// Checked before putJoinDtoEntity so an entity is never compared against itself.
				// Two DTO entities with the same model entity and no explicit local names
				// therefore collide here, as the hint in the message says.
				if (joinDto.hasLocalCodeName(localCodeName)) {
					throw new ParseException("JoinDto [" + joinDto.getName() + "] has duplicate local code name [" + localCodeName + "].  Hint: If the localCodeName is missing, the entity code name is taken.");
				}
				if (joinDto.hasLocalDBName(localDBName)) {
					throw new ParseException("JoinDto [" + joinDto.getName() + "] has duplicate local db name [" + localDBName + "].  Hint: If the localDBName is missing, the entity db name is taken.");
				}
				// From here on the entity is reachable through the local-name iterator used by the
				// join resolution helpers.
				joinDto.putJoinDtoEntity(localCodeName, localDBName, joinDtoEntity);

				// Resolve attributes of JoinDtoEntity
				List<String> attributeCodeNames = joinDtoEntity.getAttributeCodeNames();
				if (attributeCodeNames != null) {
					joinDto.setHasExplicitAttributes(true);
					joinDtoEntity.setHasExplicitAttributes(true);
					for (String attributeCodeName : attributeCodeNames) {
						// Explicitly listed attributes are looked up through base entities too,
						// and each must exist; order follows the attributes list in the XML.
						Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
						if (attribute != null) {
							joinDtoEntity.addAttribute(attribute);
						} else {
							throw new ParseException("JoinDto " + joinDto.getName() + " references attribute " + attributeCodeName + " for local code name " + localCodeName + ", which is unknown.");
						}
					}
				} else {
					joinDtoEntity.setHasExplicitAttributes(false);
					// Without an explicit list the DTO entity takes all attributes, inherited ones
					// included, primary-key attributes first.
					List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntitiesPKFirst();
					for (Attribute attribute : attributes) {
						joinDtoEntity.addAttribute(attribute);
					}
				}

			}
			// Runs as a separate loop after all of this DTO's entities are registered. An unknown
			// interface entity name throws an Error, not a ParseException, so handlers catching
			// ParseException will not see it.
			for (JoinDtoEntity joinDtoEntity : joinDtoEntities) {
				if (joinDtoEntity.getImplementedInterfaceEntitiesCodeNames() != null) {
					List<JoinDtoEntity> implementedInterfaceEntities = new ArrayList<>();
					for (String codeName: joinDtoEntity.getImplementedInterfaceEntitiesCodeNames()) {
						JoinDtoEntity implementedEntity = joinDto.findInInterfacesByLocalCodeName(codeName);
						if(implementedEntity == null) {
							throw new Error("Could not find join dto entity with localCodeName " + codeName);
						}
						implementedInterfaceEntities.add(implementedEntity);
					}
					joinDtoEntity.setImplementedInterfaceEntities(implementedInterfaceEntities);
				}
			}
		}
	}
	
	/**
	 * Resolves every reference held by an entity's DAO: fill DTOs and their interfaces, joins with
	 * their join, value and const conditions, GetReferringInstances entity sets, and FillInterface
	 * entity and interface names. Within a join the JoinDto is linked first, because every
	 * condition resolution below reads it through join.getJoinDto().
	 */
	private void postProcessDAOs(DataModel dataModel) {
		List<Entity> entities = dataModel.getAllEntities();
		for (Entity entity : entities) {
			DAO dao = entity.getDAO();
			if (dao != null) {
				for (FillJoinDto fillJoinDto : dao.getFillDtos()) {
					fillJoinDto.setDto(dataModel.getJoinDtoByName(fillJoinDto.getDtoCodeName()));
					if (fillJoinDto.getDto() == null) {
						throw new ParseException("JoinDto " + fillJoinDto.getDtoCodeName() + " referenced by the DAO of entity " + entity.getCodeName() + " does not exist.");
					}
					// getInterfaceCodeNames is never null here because processFillJoinDtoNode
					// stores an empty list when the interfaces attribute is absent. Each name must
					// resolve to a join DTO flagged as an interface; a plain JoinDto name is
					// rejected as well.
					fillJoinDto.setInterfaces(fillJoinDto.getInterfaceCodeNames().stream().map(codeName -> {
						JoinDto interface_ = dataModel.getJoinDtoByName(codeName);
						if(interface_ == null || !interface_.getIsInterface()) {
							throw new ParseException("JoinInterface " + codeName + " referenced by the DAO of entity " + entity.getCodeName() + " does not exist.");
						}
						return interface_;
					}).collect(Collectors.toList()));
				}
				
				for (Join join : dao.getJoins()) {
					String joinDtoName = join.getJoinDtoName();
					JoinDto joinDto = dataModel.getJoinDtoByName(joinDtoName);
					if (joinDto == null) {
						throw new ParseException("JoinDto " + joinDtoName + " referenced by the join " + join.getName() + " does not exist.");
					}
					// This link must be set before the condition loops, since
					// resolveJoinCondition, resolveLocalName and resolveConditionAttribute all
					// read join.getJoinDto().
					join.setJoinDto(joinDto);
					
					for (JoinCondition joinCondition : join.getJoinConditions()) {
						joinCondition.setForeignKeyAttribute(resolveJoinCondition(dataModel, join, joinCondition));
					}
					for (ValueCondition valueCondition: join.getValueConditions()) {
						String attributeCodeName = valueCondition.getAttributeCodeName();
						// An explicit localName in the XML wins; only when it is missing is the
						// owning DTO entity inferred from the attribute's code name, which fails
						// unless exactly one entity of the DTO has it.
						if (valueCondition.getLocalName() == null) {
							valueCondition.setLocalName(resolveLocalName(join, attributeCodeName));
						}
						valueCondition.setAttribute(resolveConditionAttribute(join, valueCondition.getLocalName(), attributeCodeName));
						// The parameter is matched by name against the join's JoinParameter
						// children, so every param of a ValueCondition must be declared as a
						// JoinParameter of the same join.
						valueCondition.setJoinParameter(resolveJoinParameter(join, valueCondition.getParameterName()));
					}
					for (ConstCondition constCondition: join.getConstConditions()) {
						String attributeCodeName = constCondition.getAttributeCodeName();
						if (constCondition.getLocalName() == null) {
							constCondition.setLocalName(resolveLocalName(join, attributeCodeName));
						}
						constCondition.setAttribute(resolveConditionAttribute(join, constCondition.getLocalName(), attributeCodeName));
					}
				}
				List<GetReferringInstances> getReferringInstancesList = dao.getGetReferringInstances();
				for (GetReferringInstances getReferringInstances : getReferringInstancesList) {
					Set<String> entityCodeNames = getReferringInstances.getEntityCodeNames();
					// A null set means the GetReferringInstances element had no entityCodeNames
					// attribute; in that case no map is built and the object is left as parsed.
					if (entityCodeNames != null) {
						Map<String, Entity> entityCodeNameToEntity = new HashMap<>();

						for (String entityCodeName : entityCodeNames) {
							Entity referringEntity = dataModel.getEntityByCodeName(entityCodeName);
							if (referringEntity == null) {
								// An unknown name here throws IllegalArgumentException rather than
								// ParseException.
								throw new IllegalArgumentException("Entity [" + entityCodeName + "] referred by GetReferringInstances does not exist.  Please check its entityCodeName.");
							}
							entityCodeNameToEntity.put(entityCodeName, referringEntity);
						}
						getReferringInstances.setEntityCodeNameToEntity(entityCodeNameToEntity);
					}
				}
				for(FillInterface fillInterface: dao.getFillInterfaces()) {
					fillInterface.setEntity(dataModel.getEntityByCodeName(fillInterface.getEntityCodeName()));
					fillInterface.setInterface(dataModel.getEntityByCodeName(fillInterface.getInterfaceCodeName()));
				}
			}
		}
	}
	
	
	// In the case of fill methods referring to an interface, these fill methods reside in a dao of the implementing entity.
	private void postProcessFillMethodLocations(DataModel dataModel) {
		for (Entity entity : dataModel.getAllEntities()) {
			if (entity.getDAO() != null) {
				DAO dao = entity.getDAO();			
				for (FillJoinDto fillJoinDto : dao.getFillDtos()) {
						fillJoinDto.getDto().setFillMethodLocation(entity);
				}
			}
		}
	}
	
	
	/**
	 * Finds the single foreign-key attribute that a JoinCondition refers to. A null from or to
	 * name matches any local name. Each pair of a from entity with a matching foreign key and an
	 * accepted to name counts as a candidate, and a second candidate throws. For example, with
	 * from="order", foreignKey="customerId" and to="customer", only the order entity is searched,
	 * its customerId is found, and customer's entity must equal the key's target.
	 */
	private Attribute resolveJoinCondition(DataModel dataModel, Join join, JoinCondition joinCondition) {
		String searchedFromName = joinCondition.getFromLocalName();
		String searchedToName = joinCondition.getToLocalName();
		String searchedForeignKey = joinCondition.getForeignKeyCodeName();
		Attribute matchingAttribute = null;
		JoinDto joinDto = join.getJoinDto();
		Iterator<String> localCodeNameIterator = joinDto.getLocalCodeNameIterator();
		while (localCodeNameIterator.hasNext()) {
			String localCodeName = localCodeNameIterator.next();
			if (searchedFromName != null && !searchedFromName.equals(localCodeName)) {
				continue;
			}
			JoinDtoEntity fromJoinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localCodeName);
			Entity fromEntity = fromJoinDtoEntity.getEntity();
			for (Attribute attribute : fromEntity.getAllAttributesIncludingBaseEntities()) {
				if (attribute.isForeignKeyAttribute() && attribute.getCodeName().equals(searchedForeignKey)) {
					Entity toEntity = attribute.getForeignKeyEntity();
					Iterator<String> toLocalNameIterator = joinDto.getLocalCodeNameIterator();
					while (toLocalNameIterator.hasNext()) {
						String toLocalName = toLocalNameIterator.next();
						if (searchedToName != null && !searchedToName.equals(toLocalName)) {
							continue;
						}
						// The uniqueness check runs before the consistency check and before the
						// assignment, so the second accepted candidate fails here even when it
						// would point at the same target.
						if (matchingAttribute != null) {
							throw new ParseException("The JoinCondition from="+searchedFromName+", fk = "+searchedForeignKey+", to= "+searchedToName+" does not specify a foreignKey reference in a unique manner in the scope of Join "+join.getName()+".  Please add more information to make in unique.");
						}
						if (toLocalName != null) {
							// the destination entity must match the foreign key's entity exactly
							if (!toEntity.getCodeName().equals(joinDto.getJoinDtoEntityByLocalCodeName(toLocalName).getEntity().getCodeName())) {
								throw new ParseException("ToLocalName " + toLocalName + " is not consistent with destination of foreign key attribute " + attribute.getCodeName() + " of join " + join.getName()); 
							}
						}
						matchingAttribute = attribute;
					}
				}
			}
		}
		// Reached when no local name and foreign key pair passed the filters, for example a
		// foreignKey code name that no DTO entity declares as a foreign key.
		if (matchingAttribute == null) {
			throw new ParseException("The JoinCondition from="+searchedFromName+", fk = "+searchedForeignKey+", to= "+searchedToName+" could not be resolved in the scope of Join "+join.getName()+".");
		}
		return matchingAttribute;
	}
	
	/**
	 * Infers which DTO entity a condition attribute belongs to when the XML gives no localName.
	 * With local names "order" and "customer", and "email" existing only on Customer, the result
	 * is "customer". If both entities have the attribute the call throws as ambiguous, and if
	 * neither has it the call throws as unresolved.
	 */
	private String resolveLocalName(Join join, String attributeCodeName) {
		JoinDto joinDto = join.getJoinDto();
		Iterator<String> localNameIterator = joinDto.getLocalCodeNameIterator();
		String chosenLocalName = null;
		while (localNameIterator.hasNext()) {
			String currLocalName = localNameIterator.next();
			JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(currLocalName);
			Entity entity = joinDtoEntity.getEntity();
			if (entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName) != null) {
				if (chosenLocalName == null) {
					chosenLocalName = currLocalName;
				} else {
					throw new ParseException("Attribute " + attributeCodeName + " could not be resolved in a unique manner in join " + join.getName()); 
				}
			}
		}
		if (chosenLocalName == null) {
			throw new ParseException("Attribute " + attributeCodeName + " could not be resolved in join " + join.getName());
		} else {
			return chosenLocalName;
		}
	}
	
	/**
	 * Looks up the attribute on the DTO entity registered under the given local name, searching
	 * through base entities. The two failure branches produce the same message, so the message
	 * alone does not show which lookup failed.
	 */
	private Attribute resolveConditionAttribute(Join join, String localName, String attributeCodeName) {
		JoinDto joinDto = join.getJoinDto();
		JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localName);
		Entity entity = joinDtoEntity.getEntity();
		if (entity != null) {
			Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
			if (attribute != null) {
				return attribute;
			}
			throw new ParseException("Attribute " + attributeCodeName + " could not be resolved in join " + join.getName() + "." );
		} else {
			throw new ParseException("Attribute " + attributeCodeName + " could not be resolved in join " + join.getName() + "." );
		}
	}
	
	/**
	 * Linear search over the join's parameters by exact name; the first parameter with that name
	 * wins, and an unmatched name throws.
	 */
	private JoinParameter resolveJoinParameter(Join join, String parameterName) {
		for (JoinParameter joinParameter: join.getJoinParameters()) {
			if (joinParameter.getName().equals(parameterName)) {
				return joinParameter;
			}
		}
		throw new ParseException("Join parameter " + parameterName + " of join " + join.getName() + " could not be resolved.");
	}
	
	
	/**
	 * Strict parser for boolean flags: only the exact lowercase strings "true" and "false" are
	 * accepted, so "TRUE" or "yes" throws. Other boolean flags in this class use
	 * InputHelper.parseBoolValue instead.
	 */
	private boolean parseBoolean(String string) throws ParseException {
		if ("true".equals(string)) {
			return true;
		} else if ("false".equals(string)) {
			return false;
		} else {
			throw new ParseException("boolean attribute has value "+string+" but should be true or false");
		}
	}
	
	//// ROOT NODES ////
	
	private DataModel processRootElement(Element rootElement) {
		log.debug("Processing root node with name " + InputHelper.getNodeName(rootElement));
		InputHelper.checkForKnownChildNodes(rootElement, getTextTagName(), getEntityNodeName(), getInterfaceNodeName(), getJoinDtoName(), JOIN_INTERFACE_NAME);
		InputHelper.checkForKnownAttributes(rootElement, getDataModelCamelNameName(), getDataModelIdGeneratorName(), getDataModelIdGeneratorTableNameName(), getDbNameStyleName(), getTransactionIdThreadLocalKeyName(), getDataModelGenerateEqualsName(), getDataModelGenerateToStringName());
		
		String rootTagName = rootElement.getTagName();
		// The tag-name check runs after the known-children and known-attributes checks, so a wrong
		// root element can fail on those checks first.
		if (!rootTagName.equals(getDataModelNodeName())) {
			throw new ParseException("Error: Root element of the xml has name "+rootTagName+" while the name "+getDataModelNodeName()+" is expected.");
		}
		
		DataModel dataModel = new DataModel();
		
		if (InputHelper.hasAttribute(rootElement, getDataModelCamelNameName())) {
			String camelString = InputHelper.getAttributeText(rootElement, getDataModelCamelNameName());
			if (camelString.equals("true")) {
				dataModel.setTransformCamelCaseForDB(true);
			} else if (camelString.equals("false")) {
				dataModel.setTransformCamelCaseForDB(false);
			} else {
				throw new ParseException("Attribute "+getDataModelCamelNameName()+" may only have values true and false.");
			}
		} else {
			dataModel.setTransformCamelCaseForDB(false);
		}
		
		if (InputHelper.hasAttribute(rootElement, getDataModelGenerateEqualsName())) {
			dataModel.setGenerateEquals(parseBoolean(InputHelper.getAttributeText(rootElement, getDataModelGenerateEqualsName()))); 
		} else {
			dataModel.setGenerateEquals(false);
		}
		if (InputHelper.hasAttribute(rootElement, getDataModelGenerateToStringName())) {
			dataModel.setGenerateToString(parseBoolean(InputHelper.getAttributeText(rootElement, getDataModelGenerateToStringName()))); 
		} else {
			dataModel.setGenerateToString(false);
		}
		
		if (InputHelper.hasAttribute(rootElement, getDbNameStyleName())) {
			String dbNameStyleString = InputHelper.getAttributeText(rootElement, getDbNameStyleName());
			if (DbNameStyle.UPPER_CASE.getValue().equals(dbNameStyleString)) {
				dataModel.setDbNameStyle(DbNameStyle.UPPER_CASE);
			} else if (DbNameStyle.CAMEL_CASE.getValue().equals(dbNameStyleString)) {
				dataModel.setDbNameStyle(DbNameStyle.CAMEL_CASE);
			} else if (DbNameStyle.LOWER_CASE.getValue().equals(dbNameStyleString)) {
				dataModel.setDbNameStyle(DbNameStyle.LOWER_CASE);
			} else {
				throw new ParseException("Attribute "+getDbNameStyleName()+" must have one of the values upperCase, lowerCase or camelCase; found: "+dbNameStyleString);
			}
		} else {
			dataModel.setDbNameStyle(DbNameStyle.LOWER_CASE);
		}

		if (InputHelper.hasAttribute(rootElement, getDataModelIdGeneratorName())) {
			String idGeneratorString = InputHelper.getAttributeText(rootElement, getDataModelIdGeneratorName());
			// Only "none", "hilo" and "extern" are accepted as id generators, and they are stored
			// as the raw string.
			if ("none".equals(idGeneratorString) || "hilo".equals(idGeneratorString) || "extern".equals(idGeneratorString)) {
				dataModel.setIdGenerator(idGeneratorString);
			} else {
				throw new ParseException(idGeneratorString + " is not a supported id generator.");
			}
		} else {
			dataModel.setIdGenerator("none");
		}

		if (InputHelper.hasAttribute(rootElement, getDataModelIdGeneratorTableNameName())) {
			String idGeneratorTableName = InputHelper.getAttributeText(rootElement, getDataModelIdGeneratorTableNameName());
			// The id generator is already stored in the model by the block above when
			// useHiLoIdGenerator is consulted here, so these two blocks must stay in this order.
			if (!dataModel.useHiLoIdGenerator()) {
				throw new ParseException("Parameter idGeneratorTableName is only supported for id generator hilo");
			}
			dataModel.setIdGeneratorTableName(idGeneratorTableName);
		}

		if (InputHelper.hasAttribute(rootElement, getTransactionIdThreadLocalKeyName())) {
			dataModel.setTransactionIdThreadLocalKey(InputHelper.getAttributeText(rootElement, getTransactionIdThreadLocalKeyName()));
		}
		
		NodeList nodeList = rootElement.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			// Whitespace between elements arrives as #text nodes and XML comments as #comment
			// nodes; both are skipped, and any other unexpected node stops parsing.
			String nodeName = InputHelper.getNodeName(node);
			if (nodeName.equals(getEntityNodeName())) {
				// Entity and Interface elements are built by the same method and go into the same
				// entity collection; only the isInterface flag tells them apart afterwards.
				dataModel.addEntity(processEntityNode(node, dataModel, false));
			} else if (nodeName.equals(getInterfaceNodeName())) {
				dataModel.addEntity(processEntityNode(node, dataModel, true));
			} else if (nodeName.equals(JOIN_INTERFACE_NAME)) {
				// JoinInterface and JoinDto elements both become JoinDto objects in one
				// collection, distinguished by their isInterface flag.
				dataModel.addJoinDto(processJoinInterfaceNode(node, dataModel));
			} else if (nodeName.equals(getJoinDtoName())){
				dataModel.addJoinDto(processJoinDtoNode(node, dataModel));
			} else if (!nodeName.equals(getTextTagName()) && !nodeName.equals(getCommentTagName())) {
				throw new ParseException(" Root element contains node "+nodeName+": This is not allowed / supported.");
			}
		}
		return dataModel;
	}
	
	
	/**
	 * Builds one Entity or Interface from its element. Naming is either "name" alone, which gives
	 * the code name and a DB name derived through transformCamelCaseForDB, or "codeName" and
	 * "dbName" together. Optional settings are genCodeName, abstract, implements, extends,
	 * transient and base; references are kept as strings. Child elements are processed in document
	 * order, so anything that looks up attributes while parsing only sees attributes declared
	 * earlier in the XML.
	 */
	private Entity processEntityNode(Node entityNode, DataModel dataModel, boolean isInterface) {
		log.debug("Processing entity (table) node with name " + InputHelper.getNodeName(entityNode));
		InputHelper.checkForKnownAttributes(entityNode, getEntityNameName(), getEntityCodeNameName(), getEntityDBNameName(), getEntityGenCodeNameName(), getEntityAbstractName(), getEntityTransientName(), getEntityBaseName(), getEntityExtendsName() ,getEntityImplementsName());
		InputHelper.checkForKnownChildNodes(entityNode, getTextTagName(), getAttributeNodeName(), "Index", getDAONodeName(), getImpExpKeyName());
		Entity entity = new Entity();
		entity.setAbstract(false);
		entity.setInterface(isInterface);
		if (InputHelper.hasAttribute(entityNode, getEntityNameName())) {
			String name = InputHelper.getAttributeText(entityNode, getEntityNameName());
			// Mixing name with codeName or dbName is rejected, which keeps each entity to exactly
			// one of the two naming forms.
			if (InputHelper.hasAttribute(entityNode, getEntityCodeNameName()) || InputHelper.hasAttribute(entityNode, getEntityDBNameName())) {
				throw new ParseException("Error processing Entity " + name + ": Entities may only have either a name, or a codeName and a dbName");
			}
			log.debug("  Processing Entity name " + name);
			entity.setCodeName(name);
			String dbName = InputHelper.transformCamelCaseForDB(dataModel, name);
			entity.setDBName(dbName);
		} else if (InputHelper.hasAttribute(entityNode, getEntityCodeNameName())) {
			String codeName = InputHelper.getAttributeText(entityNode, getEntityCodeNameName());
			if (InputHelper.hasAttribute(entityNode, getEntityNameName())) {
				throw new ParseException("Error processing Entity " + codeName + ": Entities may only have either a name, or a codeName and a dbName");
			}
			if (!InputHelper.hasAttribute(entityNode, getEntityDBNameName())) {
				throw new ParseException("Error processing Entity " + codeName + ": Entities must have either a name, OR a codeName AND a dbName");
			}
			String dbName = InputHelper.getAttributeText(entityNode, getEntityDBNameName());
			log.debug("  Processing Entity name " + codeName);
			entity.setCodeName(codeName);
			entity.setDBName(dbName);
		} else {
			throw new ParseException("Error processing Entity: Entities must have either a name, OR a codeName AND a dbName");
		}
		if (InputHelper.hasAttribute(entityNode, getEntityGenCodeNameName())) {
			String genCodeName = InputHelper.getAttributeText(entityNode, getEntityGenCodeNameName());
			entity.setGenCodeName(genCodeName);
		} else {
			// Without genCodeName the generated code name equals the code name.
			entity.setGenCodeName(entity.getCodeName());
		}
		if (InputHelper.hasAttribute(entityNode, getEntityAbstractName())) {
			String abstractText = InputHelper.getAttributeText(entityNode, getEntityAbstractName());
			// Only exact "true" or "false" are allowed; entity.setAbstract(false) above already
			// holds the default when the attribute is absent.
			if (abstractText.equals("true")) {
				entity.setAbstract(true);
			} else if (abstractText.equals("false")) {
				entity.setAbstract(false);
			} else {
				throw new ParseException("Illegal value " + abstractText + " for attribute abstract of Entity, allowed are true or false");
			}
		}
		if (InputHelper.hasAttribute(entityNode, getEntityImplementsName())) {
			if(isInterface) {
				throw new ParseException("implements on interface attributes is currently unsupported.");
			}
			String implementsText = InputHelper.getAttributeText(entityNode, getEntityImplementsName());
			List<String> implementedInterfaceCodeNames = new ArrayList<>();
			// Entries are trimmed after splitting, e.g. "Named, java.io.Serializable" gives
			// ["Named", "java.io.Serializable"]. The emptiness check runs before trimming.
			for(String implementedInterfaceCodeName: implementsText.split(",")) {
				if(!implementedInterfaceCodeName.isEmpty()) {
					implementedInterfaceCodeNames.add(implementedInterfaceCodeName.trim());
				}
			}
			entity.setImplementedInterfaceCodeNames(implementedInterfaceCodeNames);
		}
		if (InputHelper.hasAttribute(entityNode, getEntityExtendsName())) {
			String extendsText = InputHelper.getAttributeText(entityNode, getEntityExtendsName());
			List<String> baseInterfaceCodeNames = new ArrayList<>();
			for(String baseInterfaceCodeName: extendsText.split(",")) {
				if(!baseInterfaceCodeName.isEmpty()) {
					baseInterfaceCodeNames.add(baseInterfaceCodeName.trim());
				}
			}
			entity.setBaseInterfaceCodeNames(baseInterfaceCodeNames);
		}
		if (InputHelper.hasAttribute(entityNode, getEntityTransientName())) {
			String transientText = InputHelper.getAttributeText(entityNode, getEntityTransientName());
			entity.setTransient(InputHelper.parseBoolValue(transientText));
		} else {
			entity.setTransient(false);
		}
		if (InputHelper.hasAttribute(entityNode, getEntityBaseName())) {
			String baseEntityCodeName = InputHelper.getAttributeText(entityNode, getEntityBaseName());
			// Only the name of the base entity is stored; postProcessBaseEntities links it once
			// all entities exist.
			entity.setBaseEntityCodeName(baseEntityCodeName);
		}
		
		boolean daoAlreadyFound = false;
		boolean impExpKeyAlreadyFound = false;
		
		NodeList nodeList = entityNode.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			String nodeName = InputHelper.getNodeName(node);
			if (nodeName.equals(getAttributeNodeName())) {
				entity.addAttribute(processAttributeNode(node, dataModel, entity));
			} else if (nodeName.equals("Index")) {
				entity.addIndex(processIndexNode(node));
			} else if (nodeName.equals(getDAONodeName())) {
				// A second DAO child throws, so an entity has at most one DAO; the same rule is
				// applied to ImportExportKey below.
				if (daoAlreadyFound) {
					throw new ParseException("Error: Entities may only contain up to one DAO");
				}
				else {
					entity.setDAO(processDAONode(node, dataModel, entity));
					daoAlreadyFound = true;
				}
			} else if (nodeName.equals(getImpExpKeyName())) {
				if (impExpKeyAlreadyFound) {
					throw new ParseException("Error: Entities may only contain up to one ImpExpKey");
				} else {
					// ImportExportKey resolves its attribute names immediately against the
					// attributes added so far, so it must appear after the Attribute elements it
					// names.
					entity.setImpExpKey(processImpExpKeyNode(node, entity));
					impExpKeyAlreadyFound = true;
				}
			} else if (!nodeName.equals(getTextTagName()) && !nodeName.equals(getCommentTagName())) {
				throw new ParseException("Error: Entity (table) node contains node "+nodeName+": This is not allowed / supported.");
			}
		}
		
		return entity;
	}
	
	/**
	 * Collects the attributes named by ContainsAttribute children in document order. The same
	 * attribute object named twice is rejected, e.g. "id, name, id" fails on the second "id".
	 */
	private List<Attribute> processImpExpKeyNode(Node impExpKeyNode, Entity entity) {
		log.debug("Processing ContainsAttribute node");
		InputHelper.checkForKnownAttributes(impExpKeyNode);
		InputHelper.checkForKnownChildNodes(impExpKeyNode, getImpExpKeyContainsName(), getTextTagName());
		List<Attribute> impExpKeyAttributes = new ArrayList<Attribute>();
		NodeList nodeList = impExpKeyNode.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			String nodeName = InputHelper.getNodeName(node);
			if (nodeName.equals(getImpExpKeyContainsName())) {
				Attribute attribute = processContainsAttributeNode(node, entity);
				for (Attribute attributeBefore: impExpKeyAttributes) {
					if (attributeBefore == attribute) {
						throw new ParseException("While parsing the import/export key of entity " + entity.getCodeName() +  ": Attribute " + attribute.getCodeName() + " is given twice!");
					}
				}
				impExpKeyAttributes.add(attribute);
			} else if (!nodeName.equals(getTextTagName()) && !nodeName.equals(getCommentTagName())) {
				throw new ParseException("Error: ImpExpKey node contains node " + nodeName + ": This is not allowed / supported.");
			}
		}
		return impExpKeyAttributes;
	}
	
	/**
	 * Resolves withCodeName against the entity's own attributes as parsed so far. A missing
	 * withCodeName and an unknown code name produce the same message.
	 */
	private Attribute processContainsAttributeNode(Node containsAttributeNode, Entity entity) {
		log.debug("Processing ContainsAttribute node");
		
		InputHelper.checkForKnownAttributes(containsAttributeNode, getContainsWithCodeNameName());
		InputHelper.checkForKnownChildNodes(containsAttributeNode, getTextTagName());
		
		if (InputHelper.hasAttribute(containsAttributeNode, getContainsWithCodeNameName())) {
			String attributeCodeName = InputHelper.getAttributeText(containsAttributeNode, getContainsWithCodeNameName());
			Attribute attribute = entity.getAttributeByCodeName(attributeCodeName);
			if (attribute == null) {
				throw new ParseException("In a " +getImpExpKeyContainsName() + " node, the code name of an attribute must be given. The attribute will be included into the import/export key of the enclosing entity.");
			}
			return attribute;
		} else {
			throw new ParseException("In a " +getImpExpKeyContainsName() + " node, the code name of an attribute must be given. The attribute will be included into the import/export key of the enclosing entity.");
		}
	}
	
	/**
	 * Builds one Attribute from its element. It requires either name or both codeName and dbName,
	 * and exactly one of type and foreignKeyTo. Only text nodes may appear inside it, so unlike
	 * other elements even an XML comment here throws. It then reads names, types, implements,
	 * feature, primaryKey, nullable, precision, index, indexName, secret and generated, using
	 * their defaults when absent.
	 */
	private Attribute processAttributeNode(Node attributeNode, DataModel dataModel, Entity entity) {
		log.debug("Processing Attribute (column) node with name " + InputHelper.getNodeName(attributeNode));
		InputHelper.checkForKnownAttributes(attributeNode, getAttributeNameName(), getAttributeCodeNameName(), getAttributeDBNameName(), getAttributeTypeName(), getAttributeDBTypeName(), getAttributeFeatureName(), getAttributePrimaryKeyName(), getAttributeForeignKeyName(), getAttributeNullableName(), getAttributePrecisionName(), getAttributeTranslatableName(), getAttributeIndexName(), getAttributeIndexIndexName(), getAttributeImplementsName(), getAttributeSecretName(), getAttributeGeneratedName());

		if (InputHelper.hasAttribute(attributeNode, getAttributeNameName())) {
			if (InputHelper.hasAttribute(attributeNode, getAttributeCodeNameName()) || InputHelper.hasAttribute(attributeNode, getAttributeDBNameName())) {
				throw new ParseException("Either the name or the codename/dbname of an attribute must be given, noth both.");
			}
		} else {
			if (!InputHelper.hasAttribute(attributeNode, getAttributeCodeNameName()) || !InputHelper.hasAttribute(attributeNode, getAttributeDBNameName())) {
				throw new ParseException("Either the name or the codename and dbname of an attribute must be given.");
			}
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeTypeName()) || InputHelper.hasAttribute(attributeNode, getAttributeForeignKeyName())) {
			if (InputHelper.hasAttribute(attributeNode, getAttributeTypeName()) && InputHelper.hasAttribute(attributeNode, getAttributeForeignKeyName())) {
				throw new ParseException("Either the name/type or the foreign key of each node must be given, not both.");
			}
		} else {
			throw new ParseException("Either the name or the foreign key of each node must be given.");
		}
		
		NodeList nodeList = attributeNode.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {// There should be only one node, which is the #text node
			Node node = nodeList.item(n); 
			String nodeName = InputHelper.getNodeName(node);
			if (!nodeName.equals(getTextTagName())) {
				throw new ParseException("Error: Attribute node contains node "+nodeName+": This is not allowed / supported.");
			}
		}
		
		Attribute attribute = new Attribute();
		
		if (InputHelper.hasAttribute(attributeNode, getAttributeNameName())) {
			String name = InputHelper.getAttributeText(attributeNode, getAttributeNameName());
			log.debug("  Processing Attribute name " + name);
			attribute.setCodeName(name);
			// With "name" the DB name is derived from it using the model's camel-case settings;
			// codeName and dbName cannot also be present because of the check above.
			String dbName = InputHelper.transformCamelCaseForDB(dataModel, name);
			attribute.setDBName(dbName);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeCodeNameName())) {
			String name = InputHelper.getAttributeText(attributeNode, getAttributeCodeNameName());
			attribute.setCodeName(name);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeDBNameName())) {
			String name = InputHelper.getAttributeText(attributeNode, getAttributeDBNameName());
			attribute.setDBName(name);
		}

		// dbType is read before type because the DB type computed in the type branch combines the
		// parsed original type with this dbType string.
		if (InputHelper.hasAttribute(attributeNode, getAttributeDBTypeName())) {
			String type = InputHelper.getAttributeText(attributeNode, getAttributeDBTypeName());
			attribute.setDBTypeString(type);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeTypeName())) {
			String type = InputHelper.getAttributeText(attributeNode, getAttributeTypeName());
			attribute.setOriginalCodeType(JavaType.parse(type));
			// Two type views are kept: the original code type parsed from the raw input string,
			// and the code type class parsed from the string that InputTypeStrings maps the input
			// to.
			attribute.setCodeTypeClass(JavaType.parse(InputTypeStrings.mapInputStringToCodeTypeString(type)));
			attribute.setDBType(InputTypeStrings.getDBTypeFromInputString(attribute.getOriginalCodeType(), attribute.getDBTypeString()));
		} else if (InputHelper.hasAttribute(attributeNode, getAttributeForeignKeyName())) {
			String foreignEntityCodeName = InputHelper.getAttributeText(attributeNode, getAttributeForeignKeyName());
			log.debug("  Processing Attribute foreign key to " + foreignEntityCodeName);
			// A foreign-key attribute stores only the target entity's code name here;
			// postProcessForeignKeys links the entity later.
			attribute.setForeignKeyEntityCodeName(foreignEntityCodeName);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeImplementsName())) {
			String implementsText = InputHelper.getAttributeText(attributeNode, getAttributeImplementsName());
			List<String> implementedInterfaceAttributeCodeNames = new ArrayList<>();
			// Unlike the entity-level lists, entries are kept untrimmed, so any spaces after
			// commas stay part of the names that postProcessImplementedInterfaceAttributes looks
			// up.
			for(String implementedInterfaceAttributeCodeName: implementsText.split(",")) {
				if(!implementedInterfaceAttributeCodeName.isEmpty()) {
					implementedInterfaceAttributeCodeNames.add(implementedInterfaceAttributeCodeName);
				}
			}
			attribute.setImplementedInterfaceAttributesCodeNames(implementedInterfaceAttributeCodeNames);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeFeatureName())) {
			String feature = InputHelper.getAttributeText(attributeNode, getAttributeFeatureName());
			// Five feature values are recognised and each requires a Long code type.
			// createMicroTist and createTist choose the MICRO and MILLI variants of the create
			// timestamp. Any other feature value leaves all of these flags untouched.
			if (getAttributeCreateMicroTistFeature().equals(feature)) {
				if (!attribute.getCodeTypeClass().isLong()) {
					throw new ParseException("Only attributes of type Long can be made createTist attributes." + "  Check attribute " + attribute.getCodeName());
				}
				attribute.setCreateTistAttribute(Attribute.CreateTistVariants.MICRO);
			} else if (getAttributeCreateTistFeature().equals(feature)) {
				if (!attribute.getCodeTypeClass().isLong()) {
					throw new ParseException("Only attributes of type Long can be made createTist attributes." + "  Check attribute " + attribute.getCodeName());
				}
				attribute.setCreateTistAttribute(Attribute.CreateTistVariants.MILLI);
			} else if (getAttributeMutTistFeature().equals(feature)) {
				if (!attribute.getCodeTypeClass().isLong()) {
					throw new ParseException("Only attributes of type Long can be made mutTist attributes." + "  Check attribute " + attribute.getCodeName());
				}
				attribute.setMutTistAttribute(true);
			} else if (getCreateTransactionFeature().equals(feature)) {
				if (!attribute.getCodeTypeClass().isLong()) {
					throw new ParseException("Only attributes of type Long can be made transaction attributes (i.e. contain a foreign key to a transaction)." + "  Check attribute " + attribute.getCodeName());
				}
				attribute.setCreateTransactionAttribute(true);				
			} else if (getMutTransactionFeature().equals(feature)) {
				if (!attribute.getCodeTypeClass().isLong()) {
					throw new ParseException("Only attributes of type Long can be made transaction attributes (i.e. contain a foreign key to a transaction)." + "  Check attribute " + attribute.getCodeName());
				}
				attribute.setMutTransactionAttribute(true);
			}
			
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributePrimaryKeyName())) {
			String primaryKeyString = InputHelper.getAttributeText(attributeNode, getAttributePrimaryKeyName());
			// primaryKey accepts only exact "true" or "false"; without the attribute, the
			// Attribute's own default stays in place.
			if (primaryKeyString.equals("true")) {
				attribute.setPrimaryKey(true);
				log.debug("  Declaring attribute a primary key.");
			} else if (primaryKeyString.equals("false")) {
				attribute.setPrimaryKey(false);
			} else {
				throw new ParseException("Error: Invalid String " + primaryKeyString + " for attribute primary-key, expected true or false");
			}
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeNullableName())) {
			String nullableString = InputHelper.getAttributeText(attributeNode, getAttributeNullableName());
			attribute.setNullable(InputHelper.parseBoolValue(nullableString));
		} else {
			// Attributes are nullable unless nullable says otherwise.
			attribute.setNullable(true);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributePrecisionName())) {
			String precisionString = InputHelper.getAttributeText(attributeNode, getAttributePrecisionName());
			attribute.setPrecision(InputHelper.parseIntValue(precisionString));
		} else {
			attribute.setPrecision(null);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeIndexName())) {
			String indexString = InputHelper.getAttributeText(attributeNode, getAttributeIndexName());
			// "true" creates a non-unique index, "unique" a unique one, and "false" or an absent
			// attribute none. This default differs from Index elements, which are unique unless
			// stated otherwise.
			if (indexString.equals("true")) {
				attribute.setCreateIndex(true);
				attribute.setUniqueIndex(false);
			} else if (indexString.equals("unique")) {
				attribute.setCreateIndex(true);
				attribute.setUniqueIndex(true);
			} else if (indexString.equals("false")) {
				attribute.setCreateIndex(false);
				attribute.setUniqueIndex(false);
			} else {
				throw new ParseException("Error: Invalid String " + indexString + " for attribute " + getAttributeIndexName() + ", expected true, unique or false.");
			}
		} else {
			attribute.setCreateIndex(false);
			attribute.setUniqueIndex(false);
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeIndexIndexName())) {
			String indexName = InputHelper.getAttributeText(attributeNode, getAttributeIndexIndexName());
			attribute.setIndexName(indexName);
		} else {
			attribute.setIndexName(null);
		}
		
		if (InputHelper.hasAttribute(attributeNode, getAttributeSecretName())) {
			attribute.setSecret(InputHelper.parseBoolValue(InputHelper.getAttributeText(attributeNode, getAttributeSecretName())));
		}
		if (InputHelper.hasAttribute(attributeNode, getAttributeGeneratedName())) {
			attribute.setGenerated(InputHelper.parseBoolValue(InputHelper.getAttributeText(attributeNode, getAttributeGeneratedName())));
		}
		return attribute;
	}
	
	/**
	 * Builds a named, possibly multi-column index from an Index element. Both name and attributes
	 * are required. Code names are split on commas, trimmed, and empties dropped, e.g. "a, ,b"
	 * gives ["a", "b"]. They stay names until postProcessIndices resolves them.
	 */
	private Index processIndexNode(Node indexNode) {
		InputHelper.checkForKnownAttributes(indexNode, "attributes", "name", "unique");
		if (!InputHelper.hasAttribute(indexNode, "attributes")) {
			throw new ParseException("Tag 'Index' must contain an attribute 'attributes'");
		}
		if (!InputHelper.hasAttribute(indexNode, "name")) {
			throw new ParseException("Index must have a name");
		}
		
		Index index = new Index();
		
		String name = InputHelper.getAttributeText(indexNode, "name");
		index.setName(name);
		if (InputHelper.hasAttribute(indexNode, "unique")) {
			String uniqueAttr = InputHelper.getAttributeText(indexNode, "unique");
			boolean isUnique = InputHelper.parseBoolValue(uniqueAttr);
			index.setIsUnique(isUnique);
		} else {
			// An Index without the unique attribute is unique by default.
			index.setIsUnique(true);
		}
		
		List<String> indexAttributes = new ArrayList<String>();
		String attributesString = InputHelper.getAttributeText(indexNode, "attributes");
		String[] attributes = attributesString.split(",");
		for (String attribute : attributes) {
			String trimmedAttribute = attribute.trim();
			if (trimmedAttribute.length() > 0) {
				indexAttributes.add(trimmedAttribute);
			}
		}
		index.setAttributeCodeNames(indexAttributes);
		return index;
	}

	
	
	
	/**
	 * Builds an entity's DAO by dispatching child elements in document order to the specific
	 * parsers. DeleteByAttribute is checked against the entity at parse time, so the attributes it
	 * names must appear before the DAO element. The abstract flag is read after the children and
	 * defaults to false.
	 */
	private DAO processDAONode(Node daoNode, DataModel dataModel, Entity entity) {
		log.debug("Processing DAO node with name " + InputHelper.getNodeName(daoNode));
		InputHelper.checkForKnownAttributes(daoNode, getDAOAbstractName());
		InputHelper.checkForKnownChildNodes(daoNode, getTextTagName(), getFillJoinDtoName(), getFillInterfaceName(), getJoinName(), getDeleteByAttribute(), "GetReferringInstances");
		
		DAO dao = new DAO();
		
		NodeList nodeList = daoNode.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			String nodeName = InputHelper.getNodeName(node);
			if (nodeName.equals(getFillJoinDtoName())) {
				dao.addFillDto(processFillJoinDtoNode(node));
			} else if(nodeName.equals(getFillInterfaceName())) {
				dao.addFillInterface(processFillInterfaceNode(node));
			} else if (nodeName.equals(getJoinName())) {
				dao.addJoin(processJoinNode(node, dataModel));
			} else if (nodeName.equals(getDeleteByAttribute())) {
				dao.addDeleteByAttributes(processDeleteByAttribute(node, entity));
			} else if (nodeName.equals("GetReferringInstances")) {
				dao.addGetReferringInstances(processGetReferringInstances(node));
			} else if (!nodeName.equals(getTextTagName()) && !nodeName.equals(getCommentTagName())) {
				throw new ParseException("Error: Attribute node contains node "+nodeName+": This is not allowed / supported.");
			}
		}
		if (InputHelper.hasAttribute(daoNode, getDAOAbstractName())) {
			String isAbstractString = InputHelper.getAttributeText(daoNode, getDAOAbstractName());
			boolean isAbstract = InputHelper.parseBoolValue(isAbstractString);
			dao.setAbstract(isAbstract);
		} else {
			dao.setAbstract(false);
		}
		return dao;
	}

	/**
	 * The dto attribute is required and stored as a name. The optional interfaces list is split on
	 * commas, trimmed and filtered of empties, e.g. "A, ,B" gives ["A", "B"]. When absent an empty
	 * list is stored, which postProcessDAOs relies on when it streams the list.
	 */
	private FillJoinDto processFillJoinDtoNode(Node fillJoinDtoNode) {
		log.debug("Processing FillJoinDto node");
		InputHelper.checkForKnownAttributes(fillJoinDtoNode, getDtoName(), getFillJoinDtoInterfacesName());
		InputHelper.checkForKnownChildNodes(fillJoinDtoNode, getTextTagName());
		
		FillJoinDto ret = new FillJoinDto();
		if(InputHelper.hasAttribute(fillJoinDtoNode, getDtoName())) {
			ret.setDtoCodeName(InputHelper.getAttributeText(fillJoinDtoNode, getDtoName()));
		} else {
			throw new ParseException("A " + getFillJoinDtoName() + " node needs a " + getDtoName() + " attribute.");
		}
		if(InputHelper.hasAttribute(fillJoinDtoNode, getFillJoinDtoInterfacesName())) {
			ret.setInterfaceCodeNames(Arrays.stream(InputHelper.getAttributeText(fillJoinDtoNode, getFillJoinDtoInterfacesName()).split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
		} else {
			ret.setInterfaceCodeNames(Collections.emptyList());
		}
		return ret;
	}
	
	/**
	 * Both attributes are required; the one named "dto" holds the entity code name and "interface"
	 * the interface code name. postProcessDAOs resolves both against the model.
	 */
	private FillInterface processFillInterfaceNode(Node fillInterfaceNode) {
		log.debug("Processing FillInterface node");
		InputHelper.checkForKnownAttributes(fillInterfaceNode, getFillInterfaceDtoName(), getFillInterfaceInterfaceName());
		InputHelper.checkForKnownChildNodes(fillInterfaceNode, getTextTagName());
		
		FillInterface ret = new FillInterface();
		if(InputHelper.hasAttribute(fillInterfaceNode, getFillInterfaceDtoName())) {
			ret.setEntityCodeName(InputHelper.getAttributeText(fillInterfaceNode, getFillInterfaceDtoName()));
		} else {
			throw new ParseException("A " + getFillInterfaceName() + " node needs a " + getFillInterfaceDtoName() + " attribute.");
		}
		if(InputHelper.hasAttribute(fillInterfaceNode, getFillInterfaceInterfaceName())) {
			ret.setInterfaceCodeName(InputHelper.getAttributeText(fillInterfaceNode, getFillInterfaceInterfaceName()));
		} else {
			throw new ParseException("A " + getFillInterfaceName() + " node needs a " + getFillInterfaceInterfaceName() + " attribute.");
		}
		return ret;
	}
	
	/**
	 * Both name and attributes are required. Each comma-separated code name is trimmed and must
	 * exist on the entity at parse time, so "status, owner" becomes ["status", "owner"] only if
	 * both are known attributes.
	 */
	private DeleteByAttributes processDeleteByAttribute(Node deleteByAttributeNode, Entity entity) {
		InputHelper.checkForKnownAttributes(deleteByAttributeNode, "attributes", "name");
		InputHelper.checkForMustAttributes(deleteByAttributeNode, "attributes", "name");
		
		String name = InputHelper.getAttributeText(deleteByAttributeNode, "name");
		String attributesString = InputHelper.getAttributeText(deleteByAttributeNode, "attributes");
		String[] attributesArray = attributesString.split(",");
		if (attributesArray.length == 0) {
			throw new ParseException("Generating a delete-method without condition is too dangerous - I will not do this.  Please provide at least one attribute in the DeleteByAttribute clause.");
		}
		List<String> attributes = new ArrayList<String>();
		for (String attribute: attributesArray) {
			attribute = attribute.trim();
			if (entity.getAttributeByCodeNameIncludingBaseEntities(attribute) == null) {
				throw new ParseException("Attribute [" + attribute + "] specified by a DeleteByAttribute node does not exist in entity [" + entity.getCodeName() + "]");
			}
			attributes.add(attribute);
		}
		DeleteByAttributes deleteByAttributes = new DeleteByAttributes();
		deleteByAttributes.setAttributes(attributes);
		deleteByAttributes.setName(name);
		return deleteByAttributes;
	}
	
	/**
	 * Without a name attribute the method name defaults to "getReferringInstances". The optional
	 * entityCodeNames are trimmed into a HashSet, so duplicates collapse and order is lost. When
	 * absent the set stays null and postProcessDAOs skips it.
	 */
	private GetReferringInstances processGetReferringInstances(Node getReferringInstancesNode) {
		InputHelper.checkForKnownAttributes(getReferringInstancesNode, "name", "entityCodeNames");
		
		String entityCodeNamesString = null;
		String name;
		if (InputHelper.hasAttribute(getReferringInstancesNode, "name")) {
			name = InputHelper.getAttributeText(getReferringInstancesNode, "name");
		} else {
			name = "getReferringInstances";
		}
		if (InputHelper.hasAttribute(getReferringInstancesNode, "entityCodeNames")) {
			entityCodeNamesString = InputHelper.getAttributeText(getReferringInstancesNode, "entityCodeNames");
		}
		GetReferringInstances getReferringInstances = new GetReferringInstances();
		getReferringInstances.setName(name);
		if (entityCodeNamesString != null) {
			String[] entityCodeNames = entityCodeNamesString.split(",");
			Set<String> entityCodeNamesSet = new HashSet<>();
			for (String entityCodeName: entityCodeNames) {
				entityCodeNamesSet.add(entityCodeName.trim());
			}
			getReferringInstances.setEntityCodeNames(entityCodeNamesSet);
		}
		return getReferringInstances;
	}
	
	/**
	 * A JoinInterface needs a name; its optional extends text is stored unsplit as the implements
	 * clause. Its entities are parsed exactly like those of a JoinDto, and the isInterface flag is
	 * the only difference.
	 */
	private JoinDto processJoinInterfaceNode(Node joinInterfaceNode, DataModel dataModel) {
		if (log.isDebugEnabled()) log.debug("Processing JoinInterfaceNode with name " + InputHelper.getNodeName(joinInterfaceNode));
		InputHelper.checkForKnownAttributes(joinInterfaceNode, JOIN_INTERFACE_NAME_ATTRIBUTE, JOIN_INTERFACE_EXTENDS_ATTRIBUTE);
		InputHelper.checkForMustAttributes(joinInterfaceNode, JOIN_INTERFACE_NAME_ATTRIBUTE);
		InputHelper.checkForKnownChildNodes(joinInterfaceNode, getTextTagName(), getJoinDtoEntityName());
		
		JoinDto joinDto = new JoinDto();
		String name = InputHelper.getAttributeText(joinInterfaceNode, JOIN_INTERFACE_NAME_ATTRIBUTE);
		joinDto.setName(name);
		joinDto.setIsInterface(true);
		
		if (InputHelper.hasAttribute(joinInterfaceNode, JOIN_INTERFACE_EXTENDS_ATTRIBUTE)) {
			joinDto.setImplementsClause(InputHelper.getAttributeText(joinInterfaceNode, JOIN_INTERFACE_EXTENDS_ATTRIBUTE));
		}
		
		processJoinDtoNodes(joinInterfaceNode, dataModel, joinDto);
		
		return joinDto;
	}
	
	/**
	 * Shared by JoinDto and JoinInterface: only Entity children, whitespace and comments are
	 * allowed, and each Entity is appended in document order.
	 */
	private void processJoinDtoNodes(Node parentNode, DataModel dataModel, JoinDto joinDto) {
		NodeList nodeList = parentNode.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			String nodeName = InputHelper.getNodeName(node);
			if (nodeName.equals(getJoinDtoEntityName())) {
				processJoinDtoEntityNode(node, dataModel, joinDto);
			} else if (!nodeName.equals(getTextTagName()) && !nodeName.equals(getCommentTagName())) {
				throw new ParseException("Error: JoinDto node contains node "+nodeName+": This is not allowed / supported.");
			}
		}
	}
	
	/**
	 * A JoinDto needs a name; its optional implements text is stored unsplit as the implements
	 * clause. Its entities are resolved later by postProcessJoinDtos.
	 */
	private JoinDto processJoinDtoNode(Node joinDtoNode, DataModel dataModel) {
		log.debug("Processing JoinDtoNode with name " + InputHelper.getNodeName(joinDtoNode));
		InputHelper.checkForKnownAttributes(joinDtoNode, getJoinDtoNameName(), JOIN_DTO_IMPLEMENTS_ATTRIBUTE);
		InputHelper.checkForMustAttributes(joinDtoNode, getJoinDtoNameName());
		InputHelper.checkForKnownChildNodes(joinDtoNode, getTextTagName(), getJoinDtoEntityName());
		
		JoinDto joinDto = new JoinDto();
		String name = InputHelper.getAttributeText(joinDtoNode, getJoinDtoNameName());
		joinDto.setName(name);
		joinDto.setIsInterface(false);
		
		if (InputHelper.hasAttribute(joinDtoNode, JOIN_DTO_IMPLEMENTS_ATTRIBUTE)) {
			joinDto.setImplementsClause(InputHelper.getAttributeText(joinDtoNode, JOIN_DTO_IMPLEMENTS_ATTRIBUTE));
		}
		
		processJoinDtoNodes(joinDtoNode, dataModel, joinDto);
		
		return joinDto;
		
	}
	
	/**
	 * Lowers only the first character, e.g. "OrderItem" gives "orderItem". An empty string makes
	 * substring(0, 1) throw StringIndexOutOfBoundsException.
	 */
	private String getWithFirstCharLowered(String s) {
		return s.substring(0, 1).toLowerCase() + s.substring(1);
	}
	
	/**
	 * Reads one DTO entity entry. codeName is required. localName, when given, seeds both derived
	 * names: localCodeName defaults to it and localDBName defaults to its camel-case
	 * transformation, while explicit localCodeName or localDBName win. Without any of the three
	 * both stay null, and postProcessJoinDtos later uses the entity's names.
	 */
	private JoinDtoEntity setupJoinDtoEntityNode(Node joinDtoEntityNode, DataModel dataModel) {
		log.debug("Processing JoinDtoEntityNode with name " + InputHelper.getNodeName(joinDtoEntityNode));
		InputHelper.checkForKnownAttributes(joinDtoEntityNode, getJoinDtoEntityCodeNameName(), getJoinDtoEntityLocalNameName(), getJoinDtoEntityLocalCodeNameName(), getJoinDtoEntityLocalDBNameName(), getJoinDtoEntityAttributeName(), getJoinDtoEntityImplementsName());
		InputHelper.checkForMustAttributes(joinDtoEntityNode, getJoinDtoEntityCodeNameName());
		InputHelper.checkForKnownChildNodes(joinDtoEntityNode, getTextTagName());
		
		JoinDtoEntity joinDtoEntity = new JoinDtoEntity();
		String codeName = InputHelper.getAttributeText(joinDtoEntityNode, getJoinDtoEntityCodeNameName());
		joinDtoEntity.setCodeName(codeName);
		String localName;
		if (InputHelper.hasAttribute(joinDtoEntityNode, getJoinDtoEntityLocalNameName())) {
			localName = InputHelper.getAttributeText(joinDtoEntityNode, getJoinDtoEntityLocalNameName());
		} else {
			localName = null;
		}
		String localDBName;
		if (InputHelper.hasAttribute(joinDtoEntityNode, this.getJoinDtoEntityLocalDBNameName())) {
			localDBName = InputHelper.getAttributeText(joinDtoEntityNode, getJoinDtoEntityLocalDBNameName());
		} else {
			if (localName != null) {
				localDBName = InputHelper.transformCamelCaseForDB(dataModel, localName);
			} else {
				localDBName = null;
			}
		}
		joinDtoEntity.setLocalDBName(localDBName);
		String localCodeName;
		if (InputHelper.hasAttribute(joinDtoEntityNode, this.getJoinDtoEntityLocalCodeNameName())) {
			localCodeName = InputHelper.getAttributeText(joinDtoEntityNode, getJoinDtoEntityLocalCodeNameName());
		} else {
			localCodeName = localName;
		}
		joinDtoEntity.setLocalCodeName(localCodeName);
		if (InputHelper.hasAttribute(joinDtoEntityNode, getJoinDtoEntityAttributeName())) {
			String attributesString = InputHelper.getAttributeText(joinDtoEntityNode, getJoinDtoEntityAttributeName());
			// Listed attribute names are trimmed but empties are not removed; each name is
			// resolved later in postProcessJoinDtos, where an unknown one throws.
			String[] attributeCodeNames = attributesString.split(",");
			for (String attributeCodeName: attributeCodeNames) {
				joinDtoEntity.addAttributeName(attributeCodeName.trim());	
			}
		}
		if (InputHelper.hasAttribute(joinDtoEntityNode, getJoinDtoEntityImplementsName())) {
			String implementsText = InputHelper.getAttributeText(joinDtoEntityNode, getJoinDtoEntityImplementsName());
			List<String> implementedInterfaceEntitiesCodeNames = new ArrayList<>();
			// Entries are trimmed and later looked up by local code name among the DTO's
			// implemented interfaces in postProcessJoinDtos.
			for(String implementedInterfaceEntitiesCodeName: implementsText.split(",")) {
				if(!implementedInterfaceEntitiesCodeName.isEmpty()) {
					implementedInterfaceEntitiesCodeNames.add(implementedInterfaceEntitiesCodeName.trim());
				}
			}
			joinDtoEntity.setImplementedInterfaceEntitiesCodeNames(implementedInterfaceEntitiesCodeNames);
		}
		return joinDtoEntity;
	}
	
	private void processJoinDtoEntityNode(Node joinDtoEntityNode, DataModel dataModel, JoinDto joinDto) {
		
		JoinDtoEntity joinDtoEntity = setupJoinDtoEntityNode(joinDtoEntityNode, dataModel);
		
		// Only appends the entity; registration under its local names happens later through
		// putJoinDtoEntity, because those names may still be null here.
		joinDto.addJoinDtoEntity(joinDtoEntity);
	}


	
	/**
	 * Both dto and name are required. Child elements become parameters and the three kinds of
	 * conditions, appended in document order; all of their references are resolved later in
	 * postProcessDAOs.
	 */
	private Join processJoinNode(Node joinNode, DataModel dataModel) {
		log.debug("Processing JoinDtoNode with name " + InputHelper.getNodeName(joinNode));
		InputHelper.checkForKnownAttributes(joinNode, getJoinDtoAttributeName(), getJoinNameName());
		InputHelper.checkForMustAttributes(joinNode, getJoinDtoAttributeName(), getJoinNameName());
		InputHelper.checkForKnownChildNodes(joinNode, getTextTagName(), getJoinParameterName(), getJoinConditionName(), getValueConditionName(), getConstConditionName());
		
		Join join = new Join();
		String dto = InputHelper.getAttributeText(joinNode, getJoinDtoAttributeName());
		join.setJoinDtoName(dto);
		String name = InputHelper.getAttributeText(joinNode, getJoinNameName());
		join.setName(name);
		NodeList nodeList = joinNode.getChildNodes();
		for (int n=0; n<nodeList.getLength(); n++) {
			Node node = nodeList.item(n);
			String nodeName = InputHelper.getNodeName(node);
			if (nodeName.equals(getJoinParameterName())) {
				join.addJoinParameter(processJoinParameterNode(node));
			} else if (nodeName.equals(getJoinConditionName())) {
				join.addJoinCondition(processJoinConditionNode(node));
			} else if (nodeName.equals(getValueConditionName())) {
				join.addValueCondition(processValueConditionNode(node));
			} else if (nodeName.equals(getConstConditionName())) {
			    join.addConstCondition(processConstConditionNode(node));
			} else if (!nodeName.equals(getTextTagName()) && !nodeName.equals(getCommentTagName())) {
				throw new ParseException("Error: JoinDto node contains node "+nodeName+": This is not allowed / supported.");
			}
		}
		return join;
	}
	
	private JoinParameter processJoinParameterNode(Node joinParameterNode) {
		log.debug("Processing JoinCondition node");
		InputHelper.checkForKnownAttributes(joinParameterNode, getJoinParameterNameName(), getJoinParameterDBTypeName());
		InputHelper.checkForMustAttributes(joinParameterNode, getJoinParameterNameName(), getJoinParameterDBTypeName());
		InputHelper.checkForKnownChildNodes(joinParameterNode, getTextTagName());
		
		JoinParameter joinParameter = new JoinParameter();
		if (InputHelper.hasAttribute(joinParameterNode, getJoinParameterNameName())) {
			String name = InputHelper.getAttributeText(joinParameterNode, getJoinParameterNameName());
			joinParameter.setName(name);
		}
		if (InputHelper.hasAttribute(joinParameterNode, getJoinParameterDBTypeName())) {
			String dbType = InputHelper.getAttributeText(joinParameterNode, getJoinParameterDBTypeName());
			// The DB type comes from the raw type string, the code type class from the string
			// InputTypeStrings maps it to. Array types ending in "[]" are rejected with
			// IllegalArgumentException, not ParseException.
			joinParameter.setDBType(InputTypeStrings.getDBTypeFromInputString(JavaType.parse(dbType), null).getDbType());
			if (dbType.endsWith("[]")) {
				throw new IllegalArgumentException("Arrays are not yet implemented for JoinParameters.  Implement them.");
			}
			joinParameter.setCodeTypeClass(JavaType.parse(InputTypeStrings.mapInputStringToCodeTypeString(dbType)));
		}
		return joinParameter;
	}
	
	/**
	 * foreignKey is required, while from and to stay null when absent; resolveJoinCondition treats
	 * null as "any local name".
	 */
	private JoinCondition processJoinConditionNode(Node joinConditionNode) {
		log.debug("Processing JoinCondition node");
		InputHelper.checkForKnownAttributes(joinConditionNode, getJoinConditionFromLocalNameName(), getJoinConditionForeignKeyNameName(), getJoinConditionToLocalNameName());
		InputHelper.checkForMustAttributes(joinConditionNode, getJoinConditionForeignKeyNameName());
		InputHelper.checkForKnownChildNodes(joinConditionNode, getTextTagName());
		
		JoinCondition joinCondition = new JoinCondition();
		if (InputHelper.hasAttribute(joinConditionNode, this.getJoinConditionFromLocalNameName())) {
			String fromLocalName = InputHelper.getAttributeText(joinConditionNode, getJoinConditionFromLocalNameName());
			joinCondition.setFromLocalName(fromLocalName);
		}
		if (InputHelper.hasAttribute(joinConditionNode, getJoinConditionForeignKeyNameName())) {
			String foreignKey = InputHelper.getAttributeText(joinConditionNode, getJoinConditionForeignKeyNameName());
			joinCondition.setForeignKeyCodeName(foreignKey);
		}
		if (InputHelper.hasAttribute(joinConditionNode, this.getJoinConditionToLocalNameName())) {
			String toLocalName = InputHelper.getAttributeText(joinConditionNode, getJoinConditionToLocalNameName());
			joinCondition.setToLocalName(toLocalName);
		}
		return joinCondition;
	}
	
	/**
	 * attribute and param are required. localName stays null when absent and is then inferred by
	 * resolveLocalName.
	 */
	private ValueCondition processValueConditionNode(Node valueConditionNode) {
		log.debug("Processing ValueCondition node");
		InputHelper.checkForKnownAttributes(valueConditionNode, getValueConditionLocalNameName(), getValueConditionAttributeCodeNameName(), getValueConditionParamNameName());
		InputHelper.checkForMustAttributes(valueConditionNode, getValueConditionAttributeCodeNameName(), getValueConditionParamNameName());
		InputHelper.checkForKnownChildNodes(valueConditionNode, getTextTagName());
		
		ValueCondition valueCondition = new ValueCondition();
		if (InputHelper.hasAttribute(valueConditionNode, getValueConditionLocalNameName())) {
			String localName = InputHelper.getAttributeText(valueConditionNode, getValueConditionLocalNameName());
			valueCondition.setLocalName(localName);
		}
		if (InputHelper.hasAttribute(valueConditionNode, getValueConditionAttributeCodeNameName())) {
			String attributeCodeName = InputHelper.getAttributeText(valueConditionNode, getValueConditionAttributeCodeNameName());
			valueCondition.setAttributeCodeName(attributeCodeName);
		}
		if (InputHelper.hasAttribute(valueConditionNode, getValueConditionParamNameName())) {
			String paramName = InputHelper.getAttributeText(valueConditionNode, getValueConditionParamNameName());
			valueCondition.setParameterName(paramName);
		}
		return valueCondition;
	}
	
	/**
	 * attribute and value are required; the value is stored as the raw attribute text with no type
	 * conversion.
	 */
	private ConstCondition processConstConditionNode(Node constConditionNode) {
		log.debug("Processing ConstCondition node");
		InputHelper.checkForKnownAttributes(constConditionNode, getConstConditionLocalNameName(), getConstConditionAttributeCodeNameName(), getConstConditionValueName());
		InputHelper.checkForMustAttributes(constConditionNode, getConstConditionAttributeCodeNameName(), getConstConditionValueName());
		InputHelper.checkForKnownChildNodes(constConditionNode, getTextTagName());
		
		ConstCondition constCondition = new ConstCondition();
		if (InputHelper.hasAttribute(constConditionNode, getConstConditionLocalNameName())) {
			String localName = InputHelper.getAttributeText(constConditionNode, getConstConditionLocalNameName());
			constCondition.setLocalName(localName);
		}
		if (InputHelper.hasAttribute(constConditionNode, getConstConditionAttributeCodeNameName())) {
			String attributeCodeName = InputHelper.getAttributeText(constConditionNode, getConstConditionAttributeCodeNameName());
			constCondition.setAttributeCodeName(attributeCodeName);
		}
		if (InputHelper.hasAttribute(constConditionNode, getConstConditionValueName())) {
			String value = InputHelper.getAttributeText(constConditionNode, getConstConditionValueName());
			constCondition.setValue(value);
		}
		return constCondition;
	}
	
	
	/**
	 * The only tag name accepted for the root element.
	 */
	private String getDataModelNodeName() {
		return "DataModel";
	}
	
	/**
	 * DOM reports this name for text nodes; the walk loops skip them so whitespace between
	 * elements is allowed.
	 */
	private String getTextTagName() {
		return "#text";
	}

	/**
	 * DOM reports this name for comment nodes; most walk loops skip them, but processAttributeNode
	 * and the known-child lists do not include it.
	 */
	private String getCommentTagName() {
		return "#comment";
	}

	private String getEntityNodeName() {
		return "Entity";
	}
	
	private String getInterfaceNodeName() {
		return "Interface";
	}
	
	private String getImpExpKeyName() {
		return "ImportExportKey";
	}
	
	private String getImpExpKeyContainsName() {
		return "ContainsAttribute";
	}
	
	private String getAttributeNodeName() {
		return "Attribute";
	}
	
	private String getDAONodeName() {
		return "DAO";
	}
	
	private String getFillJoinDtoName() {
		return "FillJoinDto";
	}
	
	private String getFillInterfaceName() {
		return "FillInterface";
	}
	
	private String getJoinDtoName() {
		return "JoinDto";
	}

	/**
	 * Tag of join interface elements, referenced directly rather than through a getter.
	 */
	private static String JOIN_INTERFACE_NAME = "JoinInterface";
	private static final String JOIN_INTERFACE_NAME_ATTRIBUTE = "name";
	private static final String JOIN_INTERFACE_EXTENDS_ATTRIBUTE = "extends";
	private static final String JOIN_DTO_IMPLEMENTS_ATTRIBUTE = "implements";
	
	/**
	 * The same tag as top-level entities; which parser handles an "Entity" element depends only on
	 * whether its parent is the root or a JoinDto or JoinInterface.
	 */
	private String getJoinDtoEntityName() {
		return "Entity";
	}
	
	private String getDeleteByAttribute() {
		return "DeleteByAttribute";
	}
	
	private String getJoinName() {
		return "Join";
	}
	
	private String getJoinParameterName() {
		return "JoinParameter";
	}

	private String getJoinConditionName() {
		return "JoinCondition";
	}

	private String getValueConditionName() {
		return "ValueCondition";
	}

	private String getConstConditionName() {
		return "ConstCondition";
	}

	private String getDataModelCamelNameName() {
		return "transformCamelCaseForDB";
	}
	
	private String getDataModelGenerateToStringName() {
		return "generateToString";
	}
	
	private String getDataModelGenerateEqualsName() {
		return "generateEquals";
	}

	private String getDbNameStyleName() {
		return "dbNameStyle";
	}

	private String getDataModelIdGeneratorName() {
		return "idGenerator";
	}

	private String getDataModelIdGeneratorTableNameName() {
		return "idGeneratorTableName";
	}

	private String getTransactionIdThreadLocalKeyName() {
		return "transactionIdThreadLocalKey";
	}

	private String getAttributeNameName() {
		return "name";
	}
	
	private String getAttributeCodeNameName() {
		return "codeName";
	}
	
	private String getAttributeDBNameName() {
		return "dbName";
	}
	
	private String getAttributeTypeName() {
		return "type";
	}
	
	private String getAttributeDBTypeName() {
		return "dbType";
	}
	
	private String getAttributeFeatureName() {
		return "feature";
	}
	
	/**
	 * The createTist feature selects the MILLI variant, and createMicroTist below selects MICRO.
	 */
	private String getAttributeCreateTistFeature() {
		return "createTist";
	}

	private String getAttributeCreateMicroTistFeature() {
		return "createMicroTist";
	}

	private String getAttributeMutTistFeature() {
		return "mutTist";
	}

	private String getCreateTransactionFeature() {
		return "createTransaction";
	}

	private String getMutTransactionFeature() {
		return "mutTransaction";
	}

	private String getAttributePrimaryKeyName() {
		return "primaryKey";
	}
	
	private String getAttributeImplementsName() {
		return "implements";
	}
	
	private String getAttributeForeignKeyName() {
		return "foreignKeyTo";
	}
	
	private String getAttributeSecretName() {
		return "secret";
	}
	
	private String getAttributeGeneratedName() {
		return "generated";
	}
	
	private String getAttributeNullableName() {
		return "nullable";
	}
	
	private String getAttributePrecisionName() {
		return "precision";
	}
	
	private String getAttributeTranslatableName() {
		return "translatable";
	}
	
	private String getAttributeIndexName() {
		return "index";
	}

	private String getAttributeIndexIndexName() {
		return "indexName";
	}

	/**
	 * The DAO's "abstract" attribute is parsed with InputHelper.parseBoolValue, while the entity
	 * attribute of the same name accepts only exact true or false.
	 */
	private String getDAOAbstractName() {
		return "abstract";
	}

	private String getDtoName() {
		return "dto";
	}
	
	private String getFillJoinDtoInterfacesName() {
		return "interfaces";
	}

	/**
	 * On FillInterface the "dto" attribute carries the entity code name, not a join DTO name.
	 */
	private String getFillInterfaceDtoName() {
		return "dto";
	}
	
	private String getFillInterfaceInterfaceName() {
		return "interface";
	}

	private String getEntityNameName() {
		return "name";
	}

	private String getEntityGenCodeNameName() {
		return "genCodeName";
	}

	private String getEntityCodeNameName() {
		return "codeName";
	}
	
	private String getEntityDBNameName() {
		return "dbName";
	}
	
	private String getEntityAbstractName() {
		return "abstract";
	}
	
	private String getEntityTransientName() {
		return "transient";
	}
	
	private String getEntityBaseName() {
		return "base";
	}

	private String getEntityExtendsName() {
		return "extends";
	}
	
	private String getEntityImplementsName() {
		return "implements";
	}

	private String getContainsWithCodeNameName() {
		return "withCodeName";
	}
	
	private String getJoinDtoNameName() {
		return "name";
	}
	
	private String getJoinDtoEntityCodeNameName() {
		return "codeName";
	}
	
	private String getJoinDtoEntityLocalNameName() {
		return "localName";
	}
	
	private String getJoinDtoEntityLocalCodeNameName() {
		return "localCodeName";
	}
	
	private String getJoinDtoEntityLocalDBNameName() {
		return "localDBName";
	}
	
	private String getJoinDtoEntityAttributeName() {
		return "attributes";
	}
	
	private String getJoinDtoEntityImplementsName() {
		return "implements";
	}

	private String getJoinDtoAttributeName() {
		return "dto";
	}
	
	private String getJoinNameName() {
		return "name";
	}
	
	private String getJoinParameterNameName() {
		return "name";
	}
	
	/**
	 * A JoinParameter's "type" attribute feeds both its DB type and its code type class in
	 * processJoinParameterNode.
	 */
	private String getJoinParameterDBTypeName() {
		return "type";
	}
	
	private String getJoinConditionFromLocalNameName() {
		return "from";
	}
	
	private String getJoinConditionForeignKeyNameName() {
		// The only attribute a JoinCondition must have; from and to merely narrow the search.
		return "foreignKey";
	}
	
	private String getJoinConditionToLocalNameName() {
		return "to";
	}
	
	private String getValueConditionLocalNameName() {
		return "localName";
	}
	
	private String getValueConditionAttributeCodeNameName() {
		// Hm, not sure wheter "attribute" should denote a code name or a name in the db
		return "attribute";
	}
	
	private String getValueConditionParamNameName() {
		return "param";
	}
	
	private String getConstConditionLocalNameName() {
		return "localName";
	}
	
	private String getConstConditionAttributeCodeNameName() {
		// Hm, not sure wheter "attribute" should denote a code name or a name in the db
		return "attribute";
	}
	
	/**
	 * Stored as raw text by processConstConditionNode.
	 */
	private String getConstConditionValueName() {
		return "value";
	}
	
}
