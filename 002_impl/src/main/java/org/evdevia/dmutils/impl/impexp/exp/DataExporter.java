/*
 * Exports a DataSet to a file, with the actual format written by a subclass. Every public
 * exportData overload ends in the File and ExportParameters variant, which builds one ImpExpSchema
 * per entity from the model and the data set and then passes them to writeData. Subclasses call
 * getExportStrategy for each entity's DB name. A strategy registered for that name is used in
 * place of the standard one.
 */
package org.evdevia.dmutils.impl.impexp.exp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.dmutils.api.exp.ExportParameters;
import org.evdevia.dmutils.api.exp.ExportStrategy;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.ImpExpSchema;
import org.evdevia.dmutils.api.model.DataModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataExporter {

	/**
	 * A separate named logger carries only start and finish progress messages.
	 */
	private static final Logger progressLog = LoggerFactory
			.getLogger("org.evdevia.dmutils.impl.impexp.exp.DataExporter_Progress");

	/**
	 * Returned for entities without their own entry; stays null until the setter is called.
	 */
	private ExportStrategy standardExportStrategy;

	private Map<String, ExportStrategy> entityDBNameToExportStrategy = new HashMap<String, ExportStrategy>();

	public void setStandardExportStrategy(ExportStrategy standardExportStrategy) {
		this.standardExportStrategy = standardExportStrategy;
	}

	public void setEntityDBNameToExportStrategy(Map<String, ExportStrategy> entityDBNameToExportStrategy) {
		// Stores the caller's map itself, so later changes to that map still affect the lookup.
		this.entityDBNameToExportStrategy = entityDBNameToExportStrategy;
	}

	public void exportData(DataModel dataModel, String fileName, DataSet dataSet) {
		// Overloads without parameters pass null through to writeData.
		exportData(dataModel, fileName, dataSet, null);
	}

	public void exportData(DataModel dataModel, String fileName, DataSet dataSet, ExportParameters exportParameters) {
		File file = new File(fileName);
		exportData(dataModel, file, dataSet, exportParameters);
	}

	public void exportData(DataModel dataModel, File file, DataSet dataSet) {
		exportData(dataModel, file, dataSet, null);
	}

	public void exportData(DataModel dataModel, File file, DataSet dataSet, ExportParameters exportParameters) {

		progressLog.debug("Starting to export data");

		Map<String, ImpExpSchema> entityDBNameToSchema = ImpExpSchema.constructImpExpSchemas(dataModel, dataSet);

		writeData(file, entityDBNameToSchema, dataSet, exportParameters);

		progressLog.debug("Finished exporting data");
	}

	protected abstract void writeData(File file, Map<String, ImpExpSchema> entityDBNameToSchema, DataSet dataSet,
			ExportParameters exportParameters);

	public static DataSet constructDataSetForExport() {
		return new DataSet();
	}

	protected ExportStrategy getExportStrategy(String entityDBName) {

		// containsKey is used rather than a null check, so a name mapped to null returns null
		// instead of the standard strategy.
		if (entityDBNameToExportStrategy.containsKey(entityDBName)) {
			return entityDBNameToExportStrategy.get(entityDBName);
		}
		return standardExportStrategy;
	}

}
