/*
 * Reads a UTF-8 CSV file into token lists, one list per physical line, and hands them to
 * parseContents to build the data set. checkFileAndSplit reads the lines and stores an empty list
 * for comment and empty lines. It splits every other line with splitLine, which joins tokens
 * between double quotes and strips unescaped quotes. When checking is on, it rejects lines that
 * are too short or that start with an unknown token. Subclasses can change the separator through
 * getSeparator.
 */
package org.evdevia.dmutils.impl.impexp.imp.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class CSVDataImporter extends AbstractDataImporter {
	private static final Logger splitLog = 
		LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.csv.CSVDataImporter_Split");

	@Override
	protected DataSet readData(DataModel dataModel, File file, ImportContext importContext, ImportResult importResult) {
		CSVFormat csvFormat = new CSVFormat();
		List<List<String>> contents = checkFileAndSplit(file, csvFormat, true);
		DataSet dataSet = parseContents(dataModel, contents);
		return dataSet;
	}
	
	/**
	 * Hook for subclasses; returning null keeps the format's delimiter.
	 */
	protected String getSeparator() {
		return null;
	}
	
	/**
	 * Returns one entry per line read, so entry i belongs to line i + 1, and skipped lines get an
	 * empty list to keep that alignment. With check false, short lines and lines of unknown kind
	 * are kept as they are instead of raising an error.
	 */
	protected List<List<String>> checkFileAndSplit(File file, CSVFormat csvFormat, boolean check) {
		String separator = getSeparator();
		if (separator == null) {
			separator = csvFormat.getDelimiter();
		}
		String commentStart = csvFormat.getCommentStart();
		String schemaType = csvFormat.getSchemaDescriptor();
		String dataType = csvFormat.getDataDescriptor();
		
		splitLog.debug("Starting to split csv file into tokens");
		List<List<String>> contents = new ArrayList<List<String>>();
		int lineNumber = 1;
		boolean endReached = false;
		FileInputStream fileInputStream = null;
		try {
			try {
				fileInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				ImportProblemDetails details = new ImportProblemDetails();
				details.setValue(file.getAbsolutePath());
				throw new ImportExportException(
						ImportProblem.IMPORT_FILE_COULD_NOT_BE_OPENED,
						details, "File could not be opened: " + e);
			}
			InputStreamReader inputStreamReader = 
				new InputStreamReader(
						fileInputStream, Charset.forName("UTF-8"));
			BufferedReader reader = new BufferedReader(inputStreamReader);
			while (!endReached) {
				String line = null;
				try {
					line = reader.readLine();
				} catch (IOException e) {
					ImportProblemDetails details = new ImportProblemDetails();
					details.setLine(lineNumber);
					throw new ImportExportException(
							ImportProblem.TECHNICAL_READ_PROBLEM, details,
							"While reading line " + lineNumber + ": " + e);
				}
				if (line == null) {
					endReached = true;
				} else if (line.length() == 0 || line.startsWith(commentStart)) {
					lineNumber++;
					contents.add(new ArrayList<String>());
				} else {
					List<String> lineParts = 
						splitLine(lineNumber, line, separator);
					// A line made only of separators, such as ;;;, counts as blank.
					if (isLineEmpty(lineParts)) {
						lineNumber++;
						contents.add(new ArrayList<String>());
						continue;
					}
					if (lineParts.size() < 2) {
						if (check) {
							ImportProblemDetails details = new ImportProblemDetails();
							details.setLine(lineNumber);
							String longMessage = 
								"Lines with less than two tokens are never valid.  " +
								"Please check line " + lineNumber;
							throw new ImportExportException(
									ImportProblem.TOO_SHORT_CSV_LINE, details,
									longMessage);
						}
						contents.add(lineParts);
					} else if (!(schemaType.equals(lineParts.get(0)) ||
								 dataType.equals(lineParts.get(0)) ||
								 csvFormat.getDataModelVersionDescriptor().equals(lineParts.get(0)) ||
								 csvFormat.getGeneratorVersionDescriptor().equals(lineParts.get(0)) ||
								 csvFormat.getWrittenAtDescriptor().equals(lineParts.get(0)))) {
						// Reached when the first token is none of the five line-kind descriptors
						// of the format.
						if (check) {
							ImportProblemDetails details = new ImportProblemDetails();
							details.setLine(lineNumber);
							details.setValue(lineParts.get(0));
							Set<String> supportedTypes = new HashSet<String>();
							supportedTypes.add(schemaType);
							supportedTypes.add(dataType);
							details.setValues(supportedTypes);
							String longMessage = 
								"The first token in each line of the csv file must specify " +
								"the kind of the line. " +
								"Allowed are: " + schemaType + ", " + 
								dataType + ". The first token of line " + lineNumber + 
								" --- " + lineParts.get(0) + " --- is none of these. " + 
								"Please correct it.";
							throw new ImportExportException(
									ImportProblem.ILLEGAL_CSV_LINE_TYPE,
									details, longMessage);
						}
						contents.add(lineParts);
					} else {
						contents.add(lineParts);
					}
					lineNumber++;
				}
			}
			splitLog.debug("Finished splitting file up into tokens");
		} finally {
			try {
				// the stream is null if the file could not be opened
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				throw new ImportExportException(e.getMessage());
			}
		}
		return contents;
	}

	/**
	 * Splits on the separator, then merges the parts that lie between unescaped double quotes. For
	 * Daten;"x;y";z the raw parts are Daten, "x and y". The part "x has one quote, which opens a
	 * run; y" is appended as ;y" and closes the run. The tokens are therefore Daten, x;y and z.
	 * Every token is trimmed and has its unescaped quotes removed.
	 */
	private List<String> splitLine(int lineNumber, String line,
			String separator) {
		List<String> linePartsAfterQuotes = new ArrayList<String>();
		// String.split takes a regular expression; the limit Integer.MAX_VALUE keeps trailing
		// empty tokens, so a;b;; yields four tokens.
		String[] lineParts = line.split(separator, Integer.MAX_VALUE);
		String quote = "\"";
		String escapedQuote = "\\\"";
		boolean withinQuotes = false;
		String appendedString = "";
		for (int n = 0; n < lineParts.length; n++) {
			String linePart = lineParts[n];
			if (withinQuotes) {
				// Inside a run, the separator consumed by split is put back before the part.
				appendedString += separator + linePart;
			}
			// A backslash-quote is not counted, so only an odd number of plain quotes opens or
			// closes a quoted run.
			if ((getNumberOfOccurrences(linePart, quote) - 
				 getNumberOfOccurrences(linePart, escapedQuote)) % 2 == 1) {
				withinQuotes = !withinQuotes;
				if (!withinQuotes) {
					appendedString = appendedString.trim();
					appendedString = removeNonEscapedQuotes(appendedString);
					linePartsAfterQuotes.add(appendedString);
					appendedString = "";
				} else {
					appendedString = linePart;
				}
			} else if (!withinQuotes) {
				linePart = linePart.trim();
				linePart = removeNonEscapedQuotes(linePart);
				linePartsAfterQuotes.add(linePart);
			}
		}
		if (withinQuotes) {
			ImportProblemDetails details = new ImportProblemDetails();
			details.setLine(lineNumber);
			String message = 
				"Line " + lineNumber + " of the csv file contains an odd " +
				"number of quotation marks. Anything within a pair of " +
				"quotation marks is being regarded as one token. " +
				"Thus, as at the end of the line we are within quotation " +
				"marks, the line is invalid.";
			throw new ImportExportException(
					ImportProblem.INVALID_CSV_QUOTES, details, message);
		}
		return linePartsAfterQuotes;
	}

	/**
	 * Counts every index where searchToken starts, moving one character past each find; for
	 * example, the quote occurs 2 times in a"b"c.
	 */
	private int getNumberOfOccurrences(String str, String searchToken) {
		int position = 0;
		int numberOfOccurrences = 0;
		do {
			position = str.indexOf(searchToken, position);
			if (position != -1) {
				numberOfOccurrences++;
				position++;
			}
		} while (position != -1);
		return numberOfOccurrences;
	}
	
	/**
	 * Deletes each double quote that is not directly preceded by a backslash, and keeps the
	 * backslash itself. After a deletion n steps back, so the character that moved into place is
	 * checked too; two adjacent quotes therefore both vanish. For example, "say \"hi\"" becomes
	 * say \"hi\".
	 */
	private String removeNonEscapedQuotes(String s) {
		for (int n = 0; n < s.length(); n++) {
			String character = s.substring(n, n + 1);
			if (character.equals("\"")) {
				String characterBefore = (n == 0 ? "" : s.substring(n - 1, n));
				if (!characterBefore.equals("\\")) {
					s = s.substring(0, n) + s.substring(n + 1);
					n--;
				}
			}
		}
		return s;
	}
	
	/**
	 * Also true for an empty list.
	 */
	private boolean isLineEmpty(List<String> lineParts) {
		boolean isEmpty = true;
		for (String linePart : lineParts) {
			if (linePart.length() > 0) {
				isEmpty = false;
			}
		}
		return isEmpty;
	}
}
