/*
 * Tests XlsDataImporter on a workbook built in the temp directory with Apache POI. The rows use
 * the same Schema and Daten layout as the CSV files, including a blank row between blocks. The
 * second test checks the problem code for a path where no file exists.
 */
package org.evdevia.dmutils.impl.impexp.imp.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.common.ImportProblem;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.impl.impexp.imp.InMemoryImport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XlsDataImporterTest {

	@TempDir
	Path tempDir;

	private final InMemoryImport memory = new InMemoryImport("/import-model.xml");

	/** Writes one sheet; a null row stays blank, a Number becomes a numeric cell. */
	private File workbook(Object[]... rows) throws Exception {
		File file = tempDir.resolve("data.xls").toFile();
		// try-with-resources closes the workbook and the stream even when writing fails.
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream outputStream = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			for (int rowNumber = 0; rowNumber < rows.length; rowNumber++) {
				// The row index is skipped, leaving a blank row in the sheet; the import below
				// must step over it.
				if (rows[rowNumber] == null) {
					continue;
				}
				Row row = sheet.createRow(rowNumber);
				for (int cellNumber = 0; cellNumber < rows[rowNumber].length; cellNumber++) {
					Object value = rows[rowNumber][cellNumber];
					if (value instanceof Number) {
						// POI stores numbers as double, so 30 is written as 30.0; the test below
						// expects it back as the Integer 30.
						row.createCell(cellNumber).setCellValue(((Number) value).doubleValue());
					} else {
						// Any cell value that is neither a Number nor a String throws
						// ClassCastException here.
						row.createCell(cellNumber).setCellValue((String) value);
					}
				}
			}
			workbook.write(outputStream);
		}
		return file;
	}

	@Test
	public void importsTheWorkbook() throws Exception {
		File file = workbook(
				new Object[] { "Schema", "Country", "isoCode", "name" },
				new Object[] { "Daten", "Country", "DE", "Germany" },
				null,
				new Object[] { "Schema", "Person", "firstName", "age", "homeCountry.isoCode" },
				new Object[] { "Daten", "Person", "Alice", 30, "DE" });

		ImportResult result = memory.importFile(new XlsDataImporter(), file);

		// The 2 created instances are one country and one person.
		assertEquals(2, result.getNumberOfCreatedInstances());
		Map<String, Object> germany = memory.rows("Country").get(0);
		assertEquals("Germany", germany.get("name"));
		Map<String, Object> alice = memory.rows("Person").get(0);
		assertEquals("Alice", alice.get("firstName"));
		assertEquals(30, alice.get("age"));
		assertEquals(germany.get("id"), alice.get("homeCountry"));
	}

	@Test
	public void missingFileCannotBeOpened() {
		// Nothing is ever written to missing.xls in the temp directory, so opening it must fail.
		ImportExportException exception = assertThrows(ImportExportException.class,
				() -> memory.importFile(new XlsDataImporter(), tempDir.resolve("missing.xls").toFile()));
		assertEquals(ImportProblem.IMPORT_FILE_COULD_NOT_BE_OPENED, exception.getImportProblem());
	}
}
