/*
 * Sets up an in-memory import target from a spec resource. The spec is parsed once, one
 * InMemoryDAO is made per entity keyed by code name, and they are handed to an ImportContext
 * together with PlainImportStrategy. importFile passes any DataImporter the model, the file and
 * that context. rows then shows what the importer wrote, because the context and the daos map hold
 * the same DAO objects.
 */
package org.evdevia.dmutils.impl.impexp.imp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.common.DBCache;
import org.evdevia.dmutils.api.common.TupleCache;
import org.evdevia.dmutils.api.helper.ImportContext;
import org.evdevia.dmutils.api.imp.DataImporter;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.DataTuple;
import org.evdevia.dmutils.api.imp.ImportCallback;
import org.evdevia.dmutils.api.imp.ImportExportDAO;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.impl.spec.DmGenInputParser;

/**
 * The caller's part of an import, written in memory for the tests: the parsed spec, one
 * {@link InMemoryDAO} per entity and a plain import strategy without caches.
 */
public class InMemoryImport {
	public final DataModel dataModel;
	public final Map<String, InMemoryDAO> daos = new HashMap<>();
	public final ImportContext context;

	public InMemoryImport(String specResource) {
		dataModel = new DmGenInputParser().parseDataModel(InMemoryImport.class.getResourceAsStream(specResource));
		for (Entity entity : dataModel.getAllEntities()) {
			// Each entity must have a primary key attribute here, since its code name tells the
			// DAO which column to number and match on.
			daos.put(entity.getCodeName(), new InMemoryDAO(entity.getPrimaryKeyAttribute().getCodeName()));
		}
		// The context gets a copy of the map but the same DAO objects. Rows written during import
		// are visible through daos, while later changes to the daos map itself do not reach the
		// context.
		context = new ImportContext(new PlainImportStrategy(), new HashMap<>(), new HashMap<String, ImportExportDAO>(daos));
	}

	public ImportResult importFile(DataImporter importer, File file) {
		return importer.importData(new ImportCallback(), dataModel, file, context);
	}

	public List<Map<String, Object>> rows(String entityCodeName) {
		// Returns the live list. An entity code name without a DAO throws NullPointerException.
		return daos.get(entityCodeName).rows;
	}

	/**
	 * The stored rows of one entity; a new row gets the next number as its primary key.
	 */
	public static class InMemoryDAO implements ImportExportDAO {
		public final List<Map<String, Object>> rows = new ArrayList<>();
		private final String primaryKeyCodeName;

		public InMemoryDAO(String primaryKeyCodeName) {
			this.primaryKeyCodeName = primaryKeyCodeName;
		}

		@Override
		public List<Object> getPrimaryKeys(Map<String, Object> values) {
			// A row matches when it contains every given key/value pair with equal values; extra
			// columns in the row are ignored and an empty map matches every row. For example,
			// {isoCode=DE} matches the Germany row whatever its name is. Values compare with
			// equals, so an Integer 30 does not match a Long 30.
			List<Object> primaryKeys = new ArrayList<>();
			for (Map<String, Object> row : rows) {
				if (row.entrySet().containsAll(values.entrySet())) {
					primaryKeys.add(row.get(primaryKeyCodeName));
				}
			}
			return primaryKeys;
		}

		@Override
		public void insertOrUpdate(Map<String, Object> values) {
			// Without a primary key the values count as new. With one, matching rows are updated
			// in place; keys absent from values keep their old data, and an unknown key changes
			// nothing.
			Object primaryKey = values.get(primaryKeyCodeName);
			if (primaryKey == null) {
				// Rows are never removed, so ids run 1, 2, 3 and so on. The id is also put into
				// the caller's map, which therefore must be mutable, and a copy is stored so later
				// changes to that map do not alter the row.
				values.put(primaryKeyCodeName, Long.valueOf(rows.size() + 1));
				rows.add(new HashMap<>(values));
			} else {
				for (Map<String, Object> row : rows) {
					if (primaryKey.equals(row.get(primaryKeyCodeName))) {
						row.putAll(values);
					}
				}
			}
		}
	}

	/**
	 * Inserts or updates by the import/export key, with no caches and no extra checks.
	 */
	public static class PlainImportStrategy extends AbstractImportStrategy {
		/**
		 * No caches are built: both initialize hooks do nothing and both cache getters return
		 * null.
		 */
		@Override
		public void initializeDBCache() {
		}

		@Override
		public DBCache getDBCache() {
			return null;
		}

		@Override
		public void initializeTupleCache(DataSet dataSet) {
		}

		@Override
		public TupleCache getTupleCache() {
			return null;
		}

		/**
		 * Returns false for every tuple.
		 */
		@Override
		public boolean insertAlways(DataTuple tuple) {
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
