package org.evdevia.dmutils.api.exp;

import java.util.List;
import java.util.Map;

/**
 * Collection of export parameters that determine which files will be written in which way.
 *
 */
public class ExportParameters {
	private boolean exportLineSpecifiers;
	private boolean exportEntityNames;
	private boolean exportSchema;
	/**
	 * Maps a key to the attribute paths selected for it; stored as given, so later changes by the
	 * caller show here too.
	 */
	private Map<String,List<ExportPath>> exportPaths;
	
	/**
	 * @param exportLineSpecifiers include line specifiers in export
	 * @param exportEntityNames whether to include columns for entity names
	 * @param exportSchema whether to export the schema file too
	 * @param exportPaths to select specific attributes from entities
	 */
	public ExportParameters(boolean exportLineSpecifiers, boolean exportEntityNames, boolean exportSchema, Map<String,List<ExportPath>> exportPaths) {
		// Flags only are stored; each getter returns the value given here.
		this.exportLineSpecifiers = exportLineSpecifiers;
		this.exportEntityNames = exportEntityNames;
		this.exportSchema = exportSchema;
		this.exportPaths = exportPaths;
	}
	
	public boolean doExportLineSpecifiers() {
		return exportLineSpecifiers;	
	}
	
	public boolean doExportEntityNames() {
		return exportEntityNames;
	}
	
	public boolean doExportSchema() {
		return exportSchema;
	}
	
	public Map<String,List<ExportPath>> getExportPaths() {
		return exportPaths;
	}
}
