/*
 * Turns a data set into CSV text. For each schema it builds one block of columns, fills it from
 * the tuples of that schema's entity, and places it below the previous block in a shared grid of
 * cells. The grid is then written out row by row. initializeExportColumns picks the columns: up to
 * two constant leading columns, then either the configured export paths or every attribute path
 * the export strategy allows. generateExportBlock fills and converts those columns, and writeData
 * places the blocks and joins the cells with the format's delimiter.
 */
package org.evdevia.dmutils.impl.impexp.exp.csv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.exp.CSVFileData;
import org.evdevia.dmutils.api.exp.DataExportColumn;
import org.evdevia.dmutils.api.exp.ExportBlock;
import org.evdevia.dmutils.api.exp.ExportColumn;
import org.evdevia.dmutils.api.exp.ExportParameters;
import org.evdevia.dmutils.api.exp.ExportPath;
import org.evdevia.dmutils.api.exp.ExportStrategy;
import org.evdevia.dmutils.api.imp.AttributeData;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.DataTuple;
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
	/**
	 * Supplies the delimiter, and the caption and constant value of the leading line-specifier
	 * column.
	 */
	private CSVFormat csvFormat = new CSVFormat();

	/**
	 * Writes one block per schema, in the format CSVDataImporter reads: the caption row, then one
	 * data row per tuple of the schema's entity. The file is written in UTF-8.
	 */
	@Override
	protected void writeData(File file,
			Map<String, ImpExpSchema> entityDBNameToSchema, DataSet dataSet,
			ExportParameters exportParameters) {
		progressLog.debug("Starting to write file " + file.getAbsolutePath());
		CSVFileData csvFileData = new CSVFileData();
		// Next free row in the shared grid; blocks are stacked in the iteration order of the
		// schema map.
		int row = 0;
		for (ImpExpSchema schema : entityDBNameToSchema.values()) {
			ExportBlock exportBlock = generateExportBlock(schema, dataSet, exportParameters, file);
			exportBlock.setCaptionCoordinates(row, 0);
			exportBlock.calculateCaptions(csvFileData);
			// The data rows of a block follow its caption row, and the next block follows them.
			row = exportBlock.getMaxCaptionRow() + 1;
			exportBlock.calculateContents(csvFileData, row);
			row += exportBlock.getMaxDataRow() + 1;
		}
		List<String> lines = new ArrayList<String>();
		// The content map is keyed by row, then by column; copying each level into a TreeMap emits
		// rows top to bottom and cells left to right, whatever order the map keeps. A row with no
		// entry in the map produces no line.
		for (Map<Integer, String> columnToData : new TreeMap<>(csvFileData.getContentMap()).values()) {
			List<String> cells = new ArrayList<String>();
			for (String cell : new TreeMap<>(columnToData).values()) {
				// A cell holding the delimiter is quoted, so the importer reads it as one token.
				cells.add(cell.contains(csvFormat.getDelimiter()) ? "\"" + cell + "\"" : cell);
			}
			lines.add(String.join(csvFormat.getDelimiter(), cells));
		}
		try {
			// Files.write creates or truncates the file and ends every line with the platform line
			// separator.
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ImportExportException("File " + file.getAbsolutePath() + " could not be written: " + e);
		}
		progressLog.debug("Finished writing file " + file.getAbsolutePath());
	}
	
	/**
	 * Fills each column from each tuple of the schema's entity by the column's key, the path
	 * string such as homeCountry.isoCode. A path the tuple holds no value for, or a null, gives an
	 * empty cell. The converters run last, so the constant columns span all data rows.
	 */
	private ExportBlock generateExportBlock(
			ImpExpSchema schema, DataSet dataSet,
			ExportParameters exportParameters,
			File file) {
		ExportBlock exportBlock = new ExportBlock();
		initializeExportColumns(exportBlock, schema, exportParameters);
		// Row indices in the block are tuple indices, so tuple 0 fills data row 0 of every column.
		List<DataTuple> tuples = dataSet.getTuples(schema.getEntityCodeName());
		for (ExportColumn column : exportBlock.getAllColumns()) {
			for (int row = 0; row < tuples.size(); row++) {
				AttributeData attributeData = tuples.get(row).getAttributeData(column.getKey());
				boolean hasValue = attributeData != null && attributeData.isValue() && attributeData.getValue() != null;
				((DataExportColumn) column).setValue(row, hasValue ? attributeData.getValue().toString() : "");
			}
		}
		exportBlock.processConverters();
		return exportBlock;
	}
	
	/**
	 * Adds the block's columns and returns their export paths in the order they were added. With
	 * null parameters both constant columns are added and the columns come from the schema.
	 * Otherwise the two flags choose the constant columns, and a path list configured for this
	 * entity replaces the columns derived from the schema.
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
			if (exportPaths.containsKey(entityDBName)) {
				exportPathsForEntity = exportPaths.get(entityDBName);
				hasExportPaths = true;
			}
		}
		List<ExportPath> paths = new ArrayList<ExportPath>();
		if (exportParameters == null ||
				exportParameters.doExportLineSpecifiers()) {
			// Line-specifier column, keyed and captioned by the schema descriptor, with an empty
			// path; its converter fills every data row with the data descriptor.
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
			// Entity-name column: its key and caption are the entity's code name, and its
			// converter repeats that name in every data row.
			ExportPath path = new ExportPath(
					new ArrayList<String>(), entityDBName,
					new ConstantValueFillConverter(entityDBName));
			ExportColumn column = new DataExportColumn(entityDBName, path);
			exportBlock.addColumn(entityDBName, column);
			paths.add(path);			
		}
		// The strategy only decides anything when no paths are configured for the entity.
		ExportStrategy exportStrategy = getExportStrategy(entityDBName);
		// The configured paths follow the two constant columns added above, keyed by path string
		// and captioned by the path's caption.
		if (hasExportPaths) {
			for (ExportPath exportPath : exportPathsForEntity) {
				paths.add(exportPath);
			}
			for (ExportPath exportPath : exportPathsForEntity) {
				String caption = exportPath.getCaption();
				String pathString = exportPath.getPathString();
				ExportColumn column = new DataExportColumn(caption, exportPath);
				exportBlock.addColumn(pathString, column);
			}
		} else {
			List<Attribute> attributes = schema.getAllAttributes();
			for (Attribute attribute : attributes) {
				String attributeCodeName = attribute.getCodeName();
				// Only attributes the strategy accepts get columns; one attribute can yield
				// several columns, one per path.
				if (exportStrategy.exportAttribute(
						entityDBName, attributeCodeName)) {
					List<Path> pathLists = schema.getAttributePaths(attributeCodeName);
					for (Path path : pathLists) {
						// Joins the path elements with dots. For the path homeCountry, isoCode,
						// n=0 appends "homeCountry." and n=1 appends "isoCode", giving
						// homeCountry.isoCode, which serves as both the column key and the
						// caption.
						String pathString = "";
						for (int n = 0; n < path.size(); n++) {
							pathString += path.get(n) + (n < path.size() - 1 ? "." : "");
						}
						// Schema-derived columns carry no converter, so their cells keep the tuple
						// values.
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
