/*
 * Tests CSVDataImporter against the in-memory store. It imports resource files or text lines
 * written to a temp file, then checks created and updated counts, foreign keys resolved from path
 * columns to stored ids, and the ImportProblem raised for each kind of bad input. Each test starts
 * with empty rows, because JUnit makes a new instance and therefore a new InMemoryImport per test.
 */
package org.evdevia.dmutils.impl.impexp.imp.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.common.ImportProblem;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.impl.impexp.imp.InMemoryImport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CSVDataImporterTest {

	@TempDir
	Path tempDir;

	private final InMemoryImport memory = new InMemoryImport("/import-model.xml");

	private static File resource(String name) throws URISyntaxException {
		return new File(CSVDataImporterTest.class.getResource(name).toURI());
	}

	/**
	 * Files.write adds a line separator after each line and replaces data.csv on every call.
	 */
	private ImportResult importText(String... lines) throws IOException {
		File file = Files.write(tempDir.resolve("data.csv"), List.of(lines)).toFile();
		return memory.importFile(new CSVDataImporter(), file);
	}

	/**
	 * Returns the first stored row whose column equals the value. The comparison is
	 * type-sensitive, and an AssertionError names the missing row.
	 */
	private Map<String, Object> row(String entityCodeName, String key, Object value) {
		for (Map<String, Object> row : memory.rows(entityCodeName)) {
			if (value.equals(row.get(key))) {
				return row;
			}
		}
		throw new AssertionError("no " + entityCodeName + " with " + key + " = " + value);
	}

	/**
	 * Fails the test if no ImportExportException is thrown; otherwise returns its problem code.
	 */
	private ImportProblem problemOf(String... lines) {
		return assertThrows(ImportExportException.class, () -> importText(lines)).getImportProblem();
	}

	@Test
	public void importsAndUpdatesOnSecondImport() throws Exception {
		ImportResult result = memory.importFile(new CSVDataImporter(), resource("/persons.csv"));

		// The 4 created instances are 2 countries and 2 persons.
		assertEquals(4, result.getNumberOfCreatedInstances());
		assertEquals(2, result.getEntityCodeNameToCreatedNumberMap().get("Person"));
		Map<String, Object> alice = row("Person", "firstName", "Alice");
		// 30 boxes to an Integer, so this also checks that the importer stores age as Integer, not
		// Long.
		assertEquals(30, alice.get("age"));
		assertEquals(row("Country", "isoCode", "DE").get("id"), alice.get("homeCountry"));
		assertEquals(row("Country", "isoCode", "FR").get("id"), row("Person", "firstName", "Bob").get("homeCountry"));
		assertNull(row("Person", "firstName", "Bob").get("age"));
		assertEquals("Germany", row("Country", "isoCode", "DE").get("name"));

		// Every key now matches a stored row, so all 4 tuples become updates and the row counts
		// stay at 2 and 2.
		result = memory.importFile(new CSVDataImporter(), resource("/persons.csv"));

		assertEquals(0, result.getNumberOfCreatedInstances());
		assertEquals(4, result.getNumberOfUpdatedInstances());
		assertEquals(2, memory.rows("Country").size());
		assertEquals(2, memory.rows("Person").size());
	}

	@Test
	public void resolvesReferencesThroughPathsAndStoredRows() throws Exception {
		// A mutable HashMap is needed because insertOrUpdate puts the new id into the map it is
		// given. The seeded Germany gets id 1.
		memory.daos.get("Country").insertOrUpdate(new HashMap<>(Map.of("isoCode", "DE", "name", "Germany")));
		Object germany = row("Country", "isoCode", "DE").get("id");

		// The file refers to Germany without a Country line of its own, so the reference can only
		// resolve through rows already stored.
		memory.importFile(new CSVDataImporter(), resource("/references.csv"));

		Map<String, Object> berlin = row("City", "name", "Berlin");
		assertEquals(germany, berlin.get("country"));
		assertEquals(berlin.get("cityId"), row("Resident", "firstName", "Alice").get("homeCity"));

		// No stored or imported country has isoCode XX.
		assertEquals(ImportProblem.FOREIGN_KEYS_NOT_RESOLVED, problemOf(
				"Schema;Person;firstName;homeCountry.isoCode", "Daten;Person;Carl;XX"));
	}

	@Test
	public void rejectsBadInput() throws Exception {
		// "thirty" cannot be read as age; the trailing empty field leaves homeCountry empty.
		assertEquals(ImportProblem.INCORRECT_VALUE_SYNTAX, problemOf(
				"Schema;Person;firstName;age;homeCountry.isoCode", "Daten;Person;Alice;thirty;"));
		// The same key, DE, appears twice within one file.
		assertEquals(ImportProblem.EQUAL_TUPLES_IN_IMPORT_DATA, problemOf(
				"Schema;Country;isoCode;name", "Daten;Country;DE;Germany", "Daten;Country;DE;Deutschland"));
		// A data line comes before any Schema line.
		assertEquals(ImportProblem.MISSING_SCHEMA_INFORMATION, problemOf(
				"Daten;Country;DE;Germany"));
		// An unknown column is checked by message text, not by problem code.
		ImportExportException unknownColumn = assertThrows(ImportExportException.class, () -> importText(
				"Schema;Person;firstName;shoeSize;homeCountry.isoCode", "Daten;Person;Alice;42;"));
		assertTrue(unknownColumn.getMessage().contains("no attribute named shoeSize"));
		ImportExportException duplicateColumn = assertThrows(ImportExportException.class, () -> importText(
				"Schema;Person;firstName;homeCountry.isoCode;homeCountry.isoCode", "Daten;Person;Alice;DE;DE"));
		assertTrue(duplicateColumn.getMessage().contains("duplicate entry"));
		// The line type must be Daten or Schema; "Data" is rejected.
		assertEquals(ImportProblem.ILLEGAL_CSV_LINE_TYPE, problemOf(
				"Data;Country;DE;Germany"));
		// The opening quote is never closed.
		assertEquals(ImportProblem.INVALID_CSV_QUOTES, problemOf(
				"Schema;Country;isoCode;name", "Daten;Country;BA;\"Bosnia;Herzegovina"));
		// No failed import above stored a Country row, not even the first DE line of the duplicate
		// case.
		assertEquals(0, memory.rows("Country").size());

		// Inside closed quotes the separator stays part of the value.
		importText("Schema;Country;isoCode;name", "Daten;Country;BA;\"Bosnia; Herzegovina\"");
		assertEquals("Bosnia; Herzegovina", row("Country", "isoCode", "BA").get("name"));
	}
}
