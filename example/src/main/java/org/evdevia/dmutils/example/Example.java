/*
 * Parses a data model spec, imports a data file into in-memory stores and exports those stores'
 * rows back to CSV, printing what each step produced. run gives each entity that has a primary key
 * its own InMemoryDAO. The same DAO objects are handed to the importer through the ImportContext
 * and are then read by the export loop and by putReferencedKeyValues, so the rows the import
 * writes are the rows that get exported. The data set can only be built after importData returns,
 * because rows exist only once insertOrUpdate has run. A library import/export or parse failure is
 * printed and ends the process with status 1.
 */
package org.evdevia.dmutils.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.common.DBCache;
import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.common.TupleCache;
import org.evdevia.dmutils.api.helper.ImportContext;
import org.evdevia.dmutils.api.imp.DataImporter;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.DataTuple;
import org.evdevia.dmutils.api.imp.ImportCallback;
import org.evdevia.dmutils.api.imp.ImportExportDAO;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.impl.impexp.exp.csv.CSVDataExporter;
import org.evdevia.dmutils.impl.impexp.imp.AbstractImportStrategy;
import org.evdevia.dmutils.impl.impexp.imp.csv.CSVDataImporter;
import org.evdevia.dmutils.impl.impexp.imp.xls.XlsDataImporter;
import org.evdevia.dmutils.impl.spec.DmGenInputParser;

/**
 * A caller of the library: parses a spec, imports a data file, exports the stored rows to CSV and
 * prints what each step did. Its DAOs and import strategy are the caller's part, written in
 * memory.
 * <p>
 * Arguments: the spec, the data file (CSV, or a workbook whose name ends in .xls) and the output
 * file.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		try {
			// Expects the spec, data and output paths in this order; with fewer than three
			// arguments the array access throws before anything is read.
			run(new File(args[0]), new File(args[1]), new File(args[2]));
		} catch (ImportExportException e) {
			System.out.println("Failed with " + e.getImportProblem() + ": " + e.getMessage());
			System.exit(1);
		} catch (ParseException e) {
			System.out.println("Failed with ParseException: " + e.getMessage());
			System.exit(1);
		}
	}

	private static void run(File specFile, File dataFile, File outputFile) throws IOException {
		DataModel dataModel;
		try (InputStream inputStream = new FileInputStream(specFile)) {
			dataModel = new DmGenInputParser().parseDataModel(inputStream);
		}
		System.out.println("1. Parsed " + specFile);
		// The LinkedHashMap keeps the model's entity order, so stored rows are printed and added
		// to the data set in that order. Entities without a primary key get no store and are never
		// exported.
		Map<String, InMemoryDAO> daos = new LinkedHashMap<>();
		for (Entity entity : dataModel.getAllEntities()) {
			System.out.println("   Entity " + entity.getCodeName() + " (db name " + entity.getDBName() + ")");
			for (Attribute attribute : entity.getAllAttributesIncludingBaseEntities()) {
				System.out.println("      " + attribute.getCodeName() + " (db name " + attribute.getDBName() + ", db type "
						+ attribute.getDBType()
						+ (attribute.isForeignKeyAttribute() ? ", refers to " + attribute.getForeignKeyEntity().getCodeName() : "") + ")");
			}
			if (entity.hasPrimaryKeyAttribute()) {
				daos.put(entity.getCodeName(), new InMemoryDAO(entity.getPrimaryKeyAttribute().getCodeName()));
			}
		}

		// Only the map is copied into one typed for ImportExportDAO; it holds the same InMemoryDAO
		// instances, so the importer's writes land in daos.
		ImportContext importContext = new ImportContext(new PlainImportStrategy(), new HashMap<>(), new HashMap<String, ImportExportDAO>(daos));
		// The choice rests on the file name alone: only names ending in .xls use the workbook
		// importer, and every other name, including .xlsx, goes to the CSV importer.
		DataImporter importer = dataFile.getName().endsWith(".xls") ? new XlsDataImporter() : new CSVDataImporter();
		ImportResult importResult = importer.importData(new ImportCallback(), dataModel, dataFile, importContext);
		System.out.println("2. Imported " + dataFile + ": " + importResult.getNumberOfCreatedInstances() + " created "
				+ importResult.getEntityCodeNameToCreatedNumberMap() + ", " + importResult.getNumberOfUpdatedInstances() + " updated");
		DataSet dataSet = new DataSet();
		for (String entityCodeName : daos.keySet()) {
			Entity entity = dataModel.getEntityByCodeName(entityCodeName);
			for (Map<String, Object> row : daos.get(entityCodeName).rows) {
				System.out.println("   " + entityCodeName + " " + row);
				Map<String, Object> values = new HashMap<>();
				for (Attribute attribute : entity.getAllAttributesIncludingBaseEntities()) {
					if (attribute.isForeignKeyAttribute()) {
						// A foreign key holds a number assigned by the referenced entity's store.
						// It is written as that row's key values instead, under paths built from
						// this attribute's code name.
						putReferencedKeyValues(daos, attribute, row.get(attribute.getCodeName()), attribute.getCodeName(), values);
					} else {
						values.put(attribute.getCodeName(), row.get(attribute.getCodeName()));
					}
				}
				dataSet.addDataTuple(entityCodeName, new DataTuple(entityCodeName, values, row.get(entity.getPrimaryKeyAttribute().getCodeName())));
			}
		}

		CSVDataExporter exporter = new CSVDataExporter();
		// The lambda answers false only for primary key attributes, which hold numbers assigned by
		// InMemoryDAO, and true for every other attribute.
		exporter.setStandardExportStrategy((entityCodeName, attributeCodeName) ->
				!dataModel.getEntityByCodeName(entityCodeName).getAttributeByCodeNameIncludingBaseEntities(attributeCodeName).isPrimaryKey());
		exporter.exportData(dataModel, outputFile, dataSet);
		System.out.println("3. Exported the stored rows to " + outputFile + ":");
		for (String line : Files.readAllLines(outputFile.toPath())) {
			System.out.println("   " + line);
		}
	}

	/**
	 * Puts the import/export key values of the row a foreign key refers to under their paths, such
	 * as homeCountry.isoCode, so that the exported file imports again. A key that is itself a
	 * foreign key is followed further.
	 */
	private static void putReferencedKeyValues(Map<String, InMemoryDAO> daos, Attribute foreignKey, Object primaryKey, String path,
			Map<String, Object> values) {
		Entity foreignEntity = foreignKey.getForeignKeyEntity();
		// referencedRow is null when no stored row has that primary key; every key path then gets
		// a null value.
		Map<String, Object> referencedRow = daos.get(foreignEntity.getCodeName()).getRow(primaryKey);
		for (Attribute keyAttribute : foreignEntity.getImpExpKey()) {
			Object value = referencedRow != null ? referencedRow.get(keyAttribute.getCodeName()) : null;
			String keyPath = path + "." + keyAttribute.getCodeName();
			if (keyAttribute.isForeignKeyAttribute()) {
				// Paths grow with each hop. If Country's key were a foreign key region into an
				// entity keyed by code, homeCountry would produce homeCountry.region.code.
				putReferencedKeyValues(daos, keyAttribute, value, keyPath, values);
			} else {
				values.put(keyPath, value);
			}
		}
	}

	/**
	 * The stored rows of one entity; a new row gets the next number as its primary key.
	 */
	static class InMemoryDAO implements ImportExportDAO {
		final List<Map<String, Object>> rows = new ArrayList<>();
		private final String primaryKeyCodeName;

		InMemoryDAO(String primaryKeyCodeName) {
			this.primaryKeyCodeName = primaryKeyCodeName;
		}

		/**
		 * Linear scan comparing each row's stored primary key with equals; the first match is
		 * returned, or null if none matches.
		 */
		Map<String, Object> getRow(Object primaryKey) {
			for (Map<String, Object> row : rows) {
				if (row.get(primaryKeyCodeName).equals(primaryKey)) {
					return row;
				}
			}
			return null;
		}

		@Override
		public List<Object> getPrimaryKeys(Map<String, Object> values) {
			List<Object> primaryKeys = new ArrayList<>();
			for (Map<String, Object> row : rows) {
				// A row matches when it holds every given entry with an equal value. For example,
				// {isoCode=DE} matches {id=1, isoCode=DE, name=Germany}. An empty map matches
				// every row, and several matches give several keys.
				if (row.entrySet().containsAll(values.entrySet())) {
					primaryKeys.add(row.get(primaryKeyCodeName));
				}
			}
			return primaryKeys;
		}

		@Override
		public void insertOrUpdate(Map<String, Object> values) {
			// Values without a primary key find no row, since no stored key equals null, and so
			// are inserted.
			Map<String, Object> row = getRow(values.get(primaryKeyCodeName));
			if (row == null) {
				// Keys run from the row count: the first insert gets 1L and the third gets 3L. The
				// caller's map also receives the key before the row is copied.
				values.put(primaryKeyCodeName, Long.valueOf(rows.size() + 1));
				rows.add(new LinkedHashMap<>(values));
			} else {
				// An update merges the given values into the stored row, overwriting equal keys
				// and keeping any others.
				row.putAll(values);
			}
		}
	}

	/**
	 * Inserts or updates by the import/export key, with no caches and no extra checks.
	 */
	static class PlainImportStrategy extends AbstractImportStrategy {
		@Override
		public void initializeDBCache() {
		}

		@Override
		public DBCache getDBCache() {
			// No database cache is kept, so this always returns null.
			return null;
		}

		@Override
		public void initializeTupleCache(DataSet dataSet) {
		}

		@Override
		public TupleCache getTupleCache() {
			// No tuple cache is kept either; initializeTupleCache ignores the data set.
			return null;
		}

		@Override
		public boolean insertAlways(DataTuple tuple) {
			// Returning false means no tuple is forced to be inserted; AbstractImportStrategy's
			// own handling decides between insert and update.
			return false;
		}

		@Override
		public void checkAndConvertBeforeResolve(DataTuple tuple) {
		}

		@Override
		public void postProcessAfterWrite(DataTuple tuple, ImportResult importResult) {
		}
	}
}
