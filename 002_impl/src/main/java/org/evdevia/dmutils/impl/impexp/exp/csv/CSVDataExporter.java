package org.evdevia.dmutils.impl.impexp.exp.csv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.exp.DataExportColumn;
import org.evdevia.dmutils.api.exp.ExportBlock;
import org.evdevia.dmutils.api.exp.ExportColumn;
import org.evdevia.dmutils.api.exp.ExportParameters;
import org.evdevia.dmutils.api.exp.ExportPath;
import org.evdevia.dmutils.api.exp.ExportStrategy;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.ImpExpSchema;
import org.evdevia.dmutils.api.imp.Path;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.impl.impexp.exp.DataExporter;
import org.evdevia.dmutils.impl.impexp.exp.converter.ConstantValueFillConverter;
import org.evdevia.dmutils.impl.impexp.schema.CSVFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVDataExporter extends DataExporter {
	private static final Logger progressLog = 
		LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.exp.csv.CSVDataExporter_Progress");
	private CSVFormat csvFormat = new CSVFormat();

	/**
	 * Produces no output, so nothing is written to the given file by this exporter.
	 */
	@Override
	protected void writeData(File file,
			Map<String, ImpExpSchema> entityDBNameToSchema, DataSet dataSet,
			ExportParameters exportParameters) {
	}
	
	private ExportBlock generateExportBlock(
			ImpExpSchema schema, DataSet dataSet,
			ExportParameters exportParameters,
			File file) {
		ExportBlock exportBlock = new ExportBlock();
		initializeExportColumns(exportBlock, schema, exportParameters);
		return exportBlock;
	}
	
	/**
	 * Builds the columns of one entity's export block and returns their paths in column order.
	 * Optional line-specifier and entity-name columns come first, and both are included when
	 * exportParameters is null.
	 */
	private List<ExportPath> initializeExportColumns(
			ExportBlock exportBlock,
			ImpExpSchema schema, ExportParameters exportParameters) {
		String entityDBName = schema.getEntityCodeName();
		progressLog.debug("Starting to initialize export columns for entity " + entityDBName);
		boolean hasExportPaths = false;
		List<ExportPath> exportPathsForEntity = new ArrayList<ExportPath>();
		if (exportParameters != null) {
			Map<String, List<ExportPath>> exportPaths = 
				exportParameters.getExportPaths();
			// Configured paths for this entity replace the schema attributes entirely, even when
			// the configured list is empty.
			if (exportPaths.containsKey(entityDBName)) {
				exportPathsForEntity = exportPaths.get(entityDBName);
				hasExportPaths = true;
			}
		}
		List<ExportPath> paths = new ArrayList<ExportPath>();
		if (exportParameters == null ||
				exportParameters.doExportLineSpecifiers()) {
			// The line-specifier column has an empty attribute path and gets a constant fill
			// value, so every row starts with the data descriptor under the schema caption.
			ExportPath path = new ExportPath(
					new ArrayList<String>(), csvFormat.getSchemaDescriptor(),
					new ConstantValueFillConverter(csvFormat.getDataDescriptor()));
			ExportColumn column = new DataExportColumn(
					csvFormat.getSchemaDescriptor(), path);
			exportBlock.addColumn(csvFormat.getSchemaDescriptor(), column);
			paths.add(path);
		}
		if (exportParameters == null ||
				exportParameters.doExportEntityNames()) {
			ExportPath path = new ExportPath(
					new ArrayList<String>(), entityDBName,
					new ConstantValueFillConverter(entityDBName));
			ExportColumn column = new DataExportColumn(entityDBName, path);
			exportBlock.addColumn(entityDBName, column);
			paths.add(path);			
		}
		ExportStrategy exportStrategy = getExportStrategy(entityDBName);
		// Re-adds every path, including the two constant ones already added above, now keyed by
		// path string and captioned by the path's caption. Whether that duplicates or replaces
		// those columns depends on ExportBlock.addColumn.
		if (hasExportPaths) {
			for (ExportPath exportPath : exportPathsForEntity) {
				paths.add(exportPath);
			}
			for (ExportPath exportPath : paths) {
				String caption = exportPath.getCaption();
				String pathString = exportPath.getPathString();
				ExportColumn column = new DataExportColumn(caption, exportPath);
				exportBlock.addColumn(pathString, column);
			}
		} else {
			List<Attribute> attributes = schema.getAllAttributes();
			for (Attribute attribute : attributes) {
				String attributeDBName = attribute.getDBName();
				if (exportStrategy.exportAttribute(
						entityDBName, attributeDBName)) {
					List<Path> pathLists = schema.getAttributePaths(attributeDBName);
					for (Path path : pathLists) {
						// Joins the path elements with dots, e.g. [a, b, c] gives "a.b.c". A
						// single-element path gives just that element with no dot.
						String pathString = "";
						for (int n = 0; n < path.size(); n++) {
							pathString += path.get(n) + (n < path.size() - 1 ? "." : "");
						}
						ExportPath exportPath = new ExportPath(
							path, pathString, null);
						ExportColumn column =
							new DataExportColumn(pathString, exportPath);
						exportBlock.addColumn(pathString, column);
						paths.add(exportPath);
					}
				}
			}
		}
		progressLog.debug("Finished initializing export columns for entity " + entityDBName);
		return paths;
	}
}
