package org.evdevia.dmutils.api.model;

/**
 * A java.sql.Types code with its base type. A plain type is its own base type; an ARRAY carries
 * the base type of its elements.
 */
public class DbType {
	private int dbType;
	private int baseDbType;
	
	/**
	 * A plain type is its own base, e.g. new DbType(Types.INTEGER) answers INTEGER to both
	 * getters.
	 */
	public DbType(int dbType) {
		this(dbType, dbType);
	}
	/**
	 * No check links the two codes.
	 */
	public DbType(int dbType, int baseDbType) {
		this.dbType = dbType;
		this.baseDbType = baseDbType;
	}
	public int getDbType() {
		return dbType;
	}
	public int getBaseDbType() {
		return baseDbType;
	}
}
