/*
 * Exports a fixed data set to CSV and checks the exact text. The export strategy keeps every
 * attribute except primary keys. The first test then reads the file back through CSVDataImporter
 * into the same in-memory store and compares the rows with an import of persons.csv, so export and
 * import must agree on the format. The second test varies ExportParameters and checks which lines
 * and columns appear.
 */
package org.evdevia.dmutils.impl.impexp.exp.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.dmutils.api.exp.ExportParameters;
import org.evdevia.dmutils.api.exp.ExportPath;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.DataTuple;
import org.evdevia.dmutils.impl.impexp.imp.InMemoryImport;
import org.evdevia.dmutils.impl.impexp.imp.csv.CSVDataImporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CSVDataExporterTest {

	@TempDir
	Path tempDir;

	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh model and
	 * empty stores. The model serves the export strategy's lookups, and the store receives the
	 * reimported rows.
	 */
	private final InMemoryImport memory = new InMemoryImport("/import-model.xml");

	private DataSet dataSet() {
		DataSet dataSet = new DataSet();
		dataSet.addDataTuple("Country", new DataTuple("Country", Map.of("id", 1L, "isoCode", "DE", "name", "Germany"), 1L));
		dataSet.addDataTuple("Country", new DataTuple("Country", Map.of("id", 2L, "isoCode", "FR", "name", "France"), 2L));
		// The name contains the field separator, so the exporter must quote it and the importer
		// must read it back whole.
		dataSet.addDataTuple("Country", new DataTuple("Country", Map.of("id", 3L, "isoCode", "BA", "name", "Bosnia; Herzegovina"), 3L));
		// Person refers to its country by the path homeCountry.isoCode rather than by a stored id;
		// age is the Integer 30.
		dataSet.addDataTuple("Person", new DataTuple("Person", Map.of("firstName", "Alice", "age", 30, "homeCountry.isoCode", "DE"), 1L));
		// Map.of rejects null values, so Bob is built in a HashMap to carry an explicit null age,
		// which exports as an empty field between two separators.
		Map<String, Object> bob = new HashMap<>(Map.of("firstName", "Bob", "homeCountry.isoCode", "FR"));
		bob.put("age", null);
		dataSet.addDataTuple("Person", new DataTuple("Person", bob, 2L));
		return dataSet;
	}

	/** Exports the data set and returns the file's text; primary keys are left out. */
	private String export(ExportParameters exportParameters) throws Exception {
		CSVDataExporter exporter = new CSVDataExporter();
		// True means export the attribute. An entity code name missing from the model makes
		// getEntityByCodeName return null and this lambda throw.
		exporter.setStandardExportStrategy((entityCodeName, attributeCodeName) ->
				!memory.dataModel.getEntityByCodeName(entityCodeName).getAttributeByCodeName(attributeCodeName).isPrimaryKey());
		// Every call writes to the same path in the test's temp directory, and the file is read
		// back right after writing.
		File file = tempDir.resolve("export.csv").toFile();
		exporter.exportData(memory.dataModel, file, dataSet(), exportParameters);
		return Files.readString(file.toPath());
	}

	@Test
	public void exportsWhatTheImporterReads() throws Exception {
		String text = export(null);

		// There are 7 lines: one Schema line and three Daten lines for Country, plus one Schema
		// line and two Daten lines for Person.
		assertEquals(7, text.lines().count());
		assertTrue(text.contains("Schema;Country;isoCode;name\nDaten;Country;DE;Germany\nDaten;Country;FR;France\nDaten;Country;BA;\"Bosnia; Herzegovina\"\n"), text);
		assertTrue(text.contains("Schema;Person;firstName;age;homeCountry.isoCode\nDaten;Person;Alice;30;DE\nDaten;Person;Bob;;FR\n"), text);

		memory.importFile(new CSVDataImporter(), tempDir.resolve("export.csv").toFile());
		InMemoryImport original = new InMemoryImport("/import-model.xml");
		original.importFile(new CSVDataImporter(), new File(getClass().getResource("/persons.csv").toURI()));
		// Both stores number new rows from 1, so the generated ids and the resolved homeCountry
		// ids line up. persons.csv holds only the first two countries, so only those are compared.
		assertEquals(original.rows("Country"), memory.rows("Country").subList(0, 2));
		assertEquals("Bosnia; Herzegovina", memory.rows("Country").get(2).get("name"));
		assertEquals(original.rows("Person"), memory.rows("Person"));
	}

	@Test
	public void followsExportParameters() throws Exception {
		// With these flags the data lines carry neither the line type nor the entity name; the
		// assertions pin this down and do not check the header line.
		String text = export(new ExportParameters(false, false, false, Map.of()));
		assertTrue(text.contains("isoCode;name\nDE;Germany\nFR;France\n"), text);
		assertTrue(text.contains("firstName;age;homeCountry.isoCode\nAlice;30;DE\nBob;;FR\n"), text);

		// The path list chooses and orders Person's columns: homeCountry.isoCode first, then
		// firstName, with age left out. Country has no entry and keeps its default columns.
		text = export(new ExportParameters(true, true, false, Map.of("Person", List.of(
				new ExportPath(List.of("homeCountry", "isoCode"), "homeCountry.isoCode"),
				new ExportPath(List.of("firstName"), "firstName")))));
		assertTrue(text.contains("Schema;Country;isoCode;name\nDaten;Country;DE;Germany\n"), text);
		assertTrue(text.contains("Schema;Person;homeCountry.isoCode;firstName\nDaten;Person;DE;Alice\nDaten;Person;FR;Bob\n"), text);
	}
}
