/*
 * Plain container that the parser fills: entities and join DTOs through the add methods, and the
 * root settings through setters. The lookups scan the lists in order and compare names with
 * equals. The boolean settings are read through methods named like the fields, without an "is"
 * prefix.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.dmutils.api.common.DbNameStyle;

/**
 * The parsed data model: entities, interfaces and join DTOs in document order, and the settings
 * of the spec's root element. A lookup of an unknown name gives null.
 */
public class DataModel {
	private List<Entity> entities = new ArrayList<Entity>();
	private List<JoinDto> joinDtos = new ArrayList<JoinDto>();
	
	/**
	 * Root settings have only Java defaults, false or null, until the parser sets them.
	 */
	private boolean transformCamelCaseForDB;
	private DbNameStyle dbNameStyle;
	private boolean generateEquals;
	private boolean generateToString;
	private String idGenerator;
	private String idGeneratorTableName;
	private String transactionIdThreadLocalKey;
	
	public void addEntity(Entity entity) {
		entities.add(entity);
	}
	/**
	 * Returns the live list; changes made through it change this model.
	 */
	public List<Entity> getAllEntities() {
		return entities;
	}
	/**
	 * Linear scan in list order, so with duplicate code names the earliest added entity wins. A
	 * null argument matches nothing, but an entity stored with a null code name makes the scan
	 * throw NullPointerException when it is reached.
	 */
	public Entity getEntityByCodeName(String codeName) {
		for (Entity entity: entities)
			if (entity.getCodeName().equals(codeName))
				return entity;
		return null;
	}
	
	public void addJoinDto(JoinDto joinDto) {
		joinDtos.add(joinDto);
	}
	public List<JoinDto> getJoinDtos() {
		return joinDtos;
	}
	/**
	 * Same scan as getEntityByCodeName: the first join DTO with an equal name wins, and null is
	 * returned when none matches.
	 */
	public JoinDto getJoinDtoByName(String name) {
		for (JoinDto joinDto: joinDtos)
			if (joinDto.getName().equals(name))
				return joinDto;
		return null;
	}
	
	public void setTransformCamelCaseForDB(boolean transformCamelCaseForDB) {
		this.transformCamelCaseForDB = transformCamelCaseForDB;
	}
	public boolean transformCamelCaseForDB() {
		return transformCamelCaseForDB;
	}
	public void setDbNameStyle(DbNameStyle dbNameStyle) {
		this.dbNameStyle = dbNameStyle;
	}
	public DbNameStyle getDbNameStyle() {
		return dbNameStyle;
	}
	public void setGenerateEquals(boolean generateEquals) {
		this.generateEquals = generateEquals;
	}
	public boolean generateEquals() {
		return generateEquals;
	}
	public void setGenerateToString(boolean generateToString) {
		this.generateToString = generateToString;
	}
	public boolean generateToString() {
		return generateToString;
	}
	public void setIdGenerator(String idGenerator) {
		this.idGenerator = idGenerator;
	}
	public String getIdGenerator() {
		return idGenerator;
	}
	/**
	 * The constant is on the left, so a null idGenerator gives false. The match is exact and
	 * case-sensitive: "HiLo" also gives false.
	 */
	public boolean useHiLoIdGenerator() {
		return "hilo".equals(idGenerator);
	}
	public void setIdGeneratorTableName(String idGeneratorTableName) {
		this.idGeneratorTableName = idGeneratorTableName;
	}
	public String getIdGeneratorTableName() {
		return idGeneratorTableName;
	}
	public void setTransactionIdThreadLocalKey(String transactionIdThreadLocalKey) {
		this.transactionIdThreadLocalKey = transactionIdThreadLocalKey;
	}
	public String getTransactionIdThreadLocalKey() {
		return transactionIdThreadLocalKey;
	}
}
