/*
 * Carries one attribute's settings as read from the spec, filled in two stages. First the parser
 * stores names: the foreign key entity's code name and the code names of implemented interface
 * attributes. Later these are resolved into objects through setForeignEntity and
 * setImplementedInterfaceAttributes. isForeignKeyAttribute looks only at the stored code name,
 * while getDBType switches to the referenced entity's primary key only once that entity is set.
 * Most other members are plain getters and setters with no checks.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.dmutils.api.common.DBTypeHelper;
import org.evdevia.dmutils.api.common.JavaType;

/**
 * Model of one attribute (column) of an entity. A foreign key attribute is declared with the code
 * name of the entity it refers to and has no type of its own: once that entity is resolved, it
 * takes the db type of the entity's primary key.
 */
public class Attribute {
	public enum CreateTistVariants { MICRO, MILLI }
	
	private String codeName;
	private String dbName;
	private Entity parentEntity;
	private boolean primaryKey = false;
	private boolean nullable;
	private Integer precision;
	private boolean createIndex;
	private boolean uniqueIndex;
	private String indexName;
	private boolean secret = false;
	private boolean generated = false;
	/**
	 * Null until set, unlike the boolean flags around it, which start false; when set it holds one
	 * of the two enum variants.
	 */
	private CreateTistVariants createTist = null;
	private boolean mutTist = false;
	private boolean createTransaction = false;
	private boolean mutTransaction = false;
	
	private JavaType originalCodeType;
	private JavaType codeTypeClass;
	/**
	 * Both db type fields are kept: toString prints the string form, while getDBType and
	 * isTransient read the DbType object.
	 */
	private String dbTypeString;
	private DbType dbType;
	
	/**
	 * A non-null code name alone makes this a foreign key attribute; foreignKeyEntity stays null
	 * until setForeignEntity resolves it.
	 */
	private String foreignKeyEntityCodeName = null;
	private Entity foreignKeyEntity = null;
	
	/**
	 * The code-name list starts null, but the resolved list starts as an empty ArrayList, so the
	 * resolved getter gives an empty list rather than null unless a caller sets null.
	 */
	private List<String> implementedInterfaceAttributesCodeNames = null;
	private List<Attribute> implementedInterfaceAttributes = new ArrayList<Attribute>();
	
	public Attribute() {
	}
	
	/**
	 * Shallow copy: every field is copied, lists and referenced objects are shared.
	 */
	public Attribute(Attribute attribute) {
		codeName = attribute.codeName;
		dbName = attribute.dbName;
		parentEntity = attribute.parentEntity;
		primaryKey = attribute.primaryKey;
		nullable = attribute.nullable;
		precision = attribute.precision;
		createIndex = attribute.createIndex;
		uniqueIndex = attribute.uniqueIndex;
		indexName = attribute.indexName;
		secret = attribute.secret;
		generated = attribute.generated;
		createTist = attribute.createTist;
		mutTist = attribute.mutTist;
		createTransaction = attribute.createTransaction;
		mutTransaction = attribute.mutTransaction;
		originalCodeType = attribute.originalCodeType;
		codeTypeClass = attribute.codeTypeClass;
		dbTypeString = attribute.dbTypeString;
		dbType = attribute.dbType;
		foreignKeyEntityCodeName = attribute.foreignKeyEntityCodeName;
		foreignKeyEntity = attribute.foreignKeyEntity;
		implementedInterfaceAttributesCodeNames = attribute.implementedInterfaceAttributesCodeNames;
		// The list object is shared, so adding an interface attribute through the copy also adds
		// it to the original.
		implementedInterfaceAttributes = attribute.implementedInterfaceAttributes;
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
	public void setParentEntity(Entity parentEntity) {
		this.parentEntity = parentEntity;
	}
	public Entity getParentEntity() {
		return parentEntity;
	}
	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
	public boolean isPrimaryKey() {
		return primaryKey;
	}
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	public boolean isNullable() {
		return nullable;
	}
	public void setPrecision(Integer precision) {
		this.precision = precision;
	}
	public Integer getPrecision() {
		return precision;
	}
	public void setCreateIndex(boolean createIndex) {
		this.createIndex = createIndex;
	}
	public boolean isCreateIndex() {
		return createIndex;
	}
	public void setUniqueIndex(boolean uniqueIndex) {
		this.uniqueIndex = uniqueIndex;
	}
	public boolean isUniqueIndex() {
		return uniqueIndex;
	}
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	public String getIndexName() {
		return indexName;
	}
	public void setSecret(boolean secret) {
		this.secret = secret;
	}
	public boolean isSecret() {
		return secret;
	}
	public void setGenerated(boolean generated) {
		this.generated = generated;
	}
	public boolean isGenerated() {
		return generated;
	}
	public void setCreateTistAttribute(CreateTistVariants createTist) {
		this.createTist = createTist;
	}
	public CreateTistVariants getCreateTistAttribute() {
		return createTist;
	}
	public void setMutTistAttribute(boolean mutTist) {
		this.mutTist = mutTist;
	}
	public boolean isMutTistAttribute() {
		return mutTist;
	}
	public void setCreateTransactionAttribute(boolean createTransaction) {
		this.createTransaction = createTransaction;
	}
	public boolean isCreateTransactionAttribute() {
		return createTransaction;
	}
	public void setMutTransactionAttribute(boolean mutTransaction) {
		this.mutTransaction = mutTransaction;
	}
	public boolean isMutTransactionAttribute() {
		return mutTransaction;
	}
	
	/**
	 * The code type as written in the spec.
	 */
	public void setOriginalCodeType(JavaType originalCodeType) {
		this.originalCodeType = originalCodeType;
	}
	public JavaType getOriginalCodeType() {
		return originalCodeType;
	}
	/**
	 * The code type used in generated code, after InputTypeStrings.mapInputStringToCodeTypeString.
	 */
	public void setCodeTypeClass(JavaType codeTypeClass) {
		this.codeTypeClass = codeTypeClass;
	}
	public JavaType getCodeTypeClass() {
		return codeTypeClass;
	}
	/**
	 * Null for a foreign key attribute, which has no code type of its own.
	 */
	public String getCodeType() {
		return codeTypeClass != null ? codeTypeClass.toString() : null;
	}
	public String getCodeTypeString() {
		return originalCodeType != null ? originalCodeType.toString() : null;
	}
	public void setDBTypeString(String dbTypeString) {
		this.dbTypeString = dbTypeString;
	}
	public String getDBTypeString() {
		return dbTypeString;
	}
	public void setDBType(DbType dbType) {
		this.dbType = dbType;
	}
	/**
	 * Returns the java.sql.Types code; a resolved foreign key answers with the type of the
	 * referenced entity's primary key.
	 */
	public int getDBType() {
		// Before the foreign entity is set, a foreign key attribute falls through to its own
		// dbType, which must then be non-null or this throws NullPointerException. Once set, the
		// call recurses into the target's primary key, so a chain of foreign keys is followed to
		// its end. For example, Person.homeCountry pointing at Country, whose primary key is
		// BIGINT, answers Types.BIGINT.
		if (isForeignKeyAttribute() && foreignKeyEntity != null)
			return foreignKeyEntity.getPrimaryKeyAttribute().getDBType();
		return dbType.getDbType();
	}
	public boolean isTransient() {
		// Unlike getDBType, this is null-safe, and it never looks through a foreign key: an
		// unresolved or resolved foreign key with no own dbType is not transient.
		return dbType != null && dbType.getDbType() == DBTypeHelper.TYPE_TRANSIENT;
	}
	
	public void setForeignKeyEntityCodeName(String foreignKeyEntityCodeName) {
		this.foreignKeyEntityCodeName = foreignKeyEntityCodeName;
	}
	public String getForeignEntityCodeName() {
		return foreignKeyEntityCodeName;
	}
	public boolean isForeignKeyAttribute() {
		return foreignKeyEntityCodeName != null;
	}
	public void setForeignEntity(Entity foreignKeyEntity) {
		this.foreignKeyEntity = foreignKeyEntity;
	}
	public Entity getForeignKeyEntity() {
		return foreignKeyEntity;
	}
	
	public void setImplementedInterfaceAttributesCodeNames(List<String> implementedInterfaceAttributesCodeNames) {
		this.implementedInterfaceAttributesCodeNames = implementedInterfaceAttributesCodeNames;
	}
	public List<String> getImplementedInterfaceAttributesCodeNames() {
		return implementedInterfaceAttributesCodeNames;
	}
	public void setImplementedInterfaceAttributes(List<Attribute> implementedInterfaceAttributes) {
		this.implementedInterfaceAttributes = implementedInterfaceAttributes;
	}
	public List<Attribute> getImplementedInterfaceAttributes() {
		return implementedInterfaceAttributes;
	}
	
	/**
	 * Uses getCodeType, so a foreign key attribute prints codeType = null and shows its target in
	 * foreignKeyTo instead.
	 */
	public String toString() {
		return "Attribute(" +
				"codeName = " + codeName +
				", dbName = " + dbName +
				", codeType = " + getCodeType() +
				", dbTypeString = " + dbTypeString +
				", primaryKey = " + primaryKey +
				", nullable = " + nullable +
				", foreignKeyTo = " + foreignKeyEntityCodeName +
				")";
	}
}
