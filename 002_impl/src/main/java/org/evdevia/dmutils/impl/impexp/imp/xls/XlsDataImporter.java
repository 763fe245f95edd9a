/*
 * Reads a binary Excel workbook (the older .xls format) into rows of cell texts, then passes them
 * to the parseContents method it inherits, which builds the DataSet. readData is the hook the base
 * importer calls. Any read or format failure becomes an ImportExportException that carries the
 * file's absolute path.
 */
package org.evdevia.dmutils.impl.impexp.imp.xls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.common.ImportProblem;
import org.evdevia.dmutils.api.common.ImportProblemDetails;
import org.evdevia.dmutils.api.helper.ImportContext;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.impl.impexp.imp.AbstractDataImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlsDataImporter extends AbstractDataImporter {
  private static final Logger log = LoggerFactory.getLogger(XlsDataImporter.class);

  @Override
  protected DataSet readData(DataModel dataModel, File file, ImportContext importContext, ImportResult importResult) {
    log.info("Called XlsDataImporter.readData");
    // Every row of the workbook's sheets, in order, becomes one list of cell texts as the sheet
    // shows them, in the layout of a CSV line. A blank row gives an empty list, as in
    // CSVDataImporter, so line numbers in messages match the rows.
    final List<List<String>> contents = new ArrayList<>();
    // The formatter applies each cell's number or date format, so 3.5 shown with format "0.00"
    // reads as "3.50".
    final DataFormatter dataFormatter = new DataFormatter();
    try (InputStream inputStream = new FileInputStream(file); HSSFWorkbook workbook = new HSSFWorkbook(inputStream)) {
      for (Sheet sheet : workbook) {
        // getLastRowNum is a zero-based index of the last row, hence <=; getRow returns null for
        // rows never written.
        for (int rowNumber = 0; rowNumber <= sheet.getLastRowNum(); rowNumber++) {
          final Row row = sheet.getRow(rowNumber);
          final List<String> line = new ArrayList<>();
          // getLastCellNum is one past the last cell index, and -1 for a row without cells; null
          // rows and null cells both end up as empty text.
          for (int cellNumber = 0; row != null && cellNumber < row.getLastCellNum(); cellNumber++) {
            line.add(dataFormatter.formatCellValue(row.getCell(cellNumber)));
          }
          if (line.stream().allMatch(String::isEmpty)) {
            line.clear();
          }
          contents.add(line);
        }
      }
    } catch (IOException | RuntimeException e) {
      ImportProblemDetails details = new ImportProblemDetails();
      details.setValue(file.getAbsolutePath());
      throw new ImportExportException(ImportProblem.IMPORT_FILE_COULD_NOT_BE_OPENED, details, "File could not be opened: " + e);
    }
    // Parsing runs only after the stream and the workbook are closed.
    final DataSet dataSet = parseContents(dataModel, contents);
    return dataSet;
  }

}
