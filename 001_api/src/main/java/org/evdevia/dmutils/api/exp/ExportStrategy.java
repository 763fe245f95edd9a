package org.evdevia.dmutils.api.exp;

/**
 * This class defines the exportable attributes.
 * 
 *
 */
public interface ExportStrategy {
	/**
	 * Decides per entity and attribute code name whether that attribute is exported.
	 */
	public boolean exportAttribute(String entityCodeName, String attributeCodeName); 
}
