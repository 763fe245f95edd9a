/*
 * Bundles the lookups an import or export needs: a per-entity import strategy with a standard
 * fallback, a per-entity DAO that must be registered, and free-form string parameters. The maps
 * are stored as passed, not copied, so later changes by the caller show up here. The setters
 * replace the maps whole.
 */
package org.evdevia.dmutils.api.helper;

import java.util.HashMap;
import java.util.Map;

import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.imp.ImportExportDAO;
import org.evdevia.dmutils.api.imp.ImportStrategy;

/**
 * Parameters that influence an import or export. 
 *
 */
public class ImportContext {
	private ImportStrategy standardImportStrategy;
	private Map<String, ImportStrategy> entityCodeNameToImportStrategy;
	private Map<String, ImportExportDAO> entityCodeNameToDAO;
	private Map<String,String> parameterMap;
	
	public ImportContext(
		ImportStrategy standardImportStrategy,
		Map<String, ImportStrategy> entityCodeNameToImportStrategy, 
		Map<String, ImportExportDAO> entityCodeNameToDAO
	) {
		// Without a parameter map an empty one is used, so hasParameter is false and getParameter
		// returns null for every name.
		this(standardImportStrategy,entityCodeNameToImportStrategy,entityCodeNameToDAO,new HashMap<String,String>());
	}
	
	public ImportContext(
		ImportStrategy standardImportStrategy,
		Map<String, ImportStrategy> entityCodeNameToImportStrategy,
		Map<String, ImportExportDAO> entityCodeNameToDAO,
		Map<String,String> parameterMap
	) {
		this.standardImportStrategy = standardImportStrategy;
		this.entityCodeNameToDAO = entityCodeNameToDAO;
		this.entityCodeNameToImportStrategy = entityCodeNameToImportStrategy;
		this.parameterMap = parameterMap;
	}

	public ImportStrategy getStandardImportStrategy() {
		return standardImportStrategy;
	}

	public void setStandardImportStrategy(ImportStrategy standardImportStrategy) {
		this.standardImportStrategy = standardImportStrategy;
	}

	public Map<String, ImportStrategy> getEntityCodeNameToImportStrategy() {
		return entityCodeNameToImportStrategy;
	}

	public void setEntityCodeNameToImportStrategy(Map<String, ImportStrategy> entityCodeNameToImportStrategy) {
		this.entityCodeNameToImportStrategy = entityCodeNameToImportStrategy;
	}

	public Map<String, ImportExportDAO> getEntityCodeNameToDAO() {
		return entityCodeNameToDAO;
	}

	public void setEntityCodeNameToDAO(Map<String, ImportExportDAO> entityCodeNameToDAO) {
		this.entityCodeNameToDAO = entityCodeNameToDAO;
	}
	
	public ImportExportDAO getDAO(String entityCodeName) {
		// Unlike strategies there is no fallback: an unregistered entity throws
		// ImportExportException, while a key mapped to null returns null.
		if(entityCodeNameToDAO.containsKey(entityCodeName)) {
			return entityCodeNameToDAO.get(entityCodeName);
		} else {
			throw new ImportExportException("Requesting ImportExportDAO for entity "+entityCodeName+", but none is registered.");
		}
	}
	
	public ImportStrategy getImportStrategy(String entityCodeName) {
		// Entities without their own strategy get the standard one, which may itself be null.
		if(entityCodeNameToImportStrategy.containsKey(entityCodeName)) {
			return entityCodeNameToImportStrategy.get(entityCodeName);
		} else {
			return standardImportStrategy;
		}
	}
	
	public boolean hasParameter(String name) {
		return parameterMap.containsKey(name);
	}
	
	/**
	 * Returns null both for unknown names and for names mapped to null; use hasParameter to tell
	 * them apart.
	 */
	public String getParameter(String name) {
		return parameterMap.get(name);
	}
}
