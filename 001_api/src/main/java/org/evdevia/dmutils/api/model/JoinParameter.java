/*
 * Describes one named join parameter with a numeric DB type and a code type held both as a raw
 * string and as a JavaType.
 */
package org.evdevia.dmutils.api.model;

import org.evdevia.dmutils.api.common.JavaType;

public class JoinParameter {
	private String name;
	private int dbType;
	private String codeType;
	private JavaType codeTypeClass;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDBType() {
		return dbType;
	}
	public void setDBType(int dbType) {
		this.dbType = dbType;
	}
	public void setCodeTypeString(String codeType) {
		this.codeType = codeType;
	}
	public String getCodeTypeString() {
		return codeType;
	}
	public void setCodeTypeClass(JavaType codeTypeClass) {
		this.codeTypeClass = codeTypeClass;
	}
	/**
	 * Reads the JavaType, not the string, so setCodeTypeClass must run first or this throws
	 * NullPointerException.
	 */
	public String getCodeType() {
		return codeTypeClass.toString();
	}

}
