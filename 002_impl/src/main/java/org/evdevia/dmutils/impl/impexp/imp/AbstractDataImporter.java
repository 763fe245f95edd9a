package org.evdevia.dmutils.impl.impexp.imp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmutils.api.common.DBCache;
import org.evdevia.dmutils.api.common.DBTypeHelper;
import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.common.ImportProblem;
import org.evdevia.dmutils.api.common.ImportProblemDetails;
import org.evdevia.dmutils.api.common.ImportTypes;
import org.evdevia.dmutils.api.common.StatusMessageManager;
import org.evdevia.dmutils.api.common.TupleCache;
import org.evdevia.dmutils.api.helper.ImportContext;
import org.evdevia.dmutils.api.imp.AttributeData;
import org.evdevia.dmutils.api.imp.DataImporter;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.DataTuple;
import org.evdevia.dmutils.api.imp.ForeignKeyEdge;
import org.evdevia.dmutils.api.imp.ForeignKeyGraph;
import org.evdevia.dmutils.api.imp.ForeignKeyNode;
import org.evdevia.dmutils.api.imp.ImpExpSchema;
import org.evdevia.dmutils.api.imp.ImportCallback;
import org.evdevia.dmutils.api.imp.ImportCallback.ImportState;
import org.evdevia.dmutils.api.imp.ImportExportDAO;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.api.imp.ImportStrategy;
import org.evdevia.dmutils.api.imp.Path;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.impl.common.DummyStatusMessageManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataImporter implements DataImporter {

	/** Log for logging the import parsing */
	private static final Logger parseLog = LoggerFactory
			.getLogger("org.evdevia.dmutils.impl.impexp.imp.csv.CSVDataImporter_Parse");

	/**
	 * Log the progress of the import procedure, for example: The start of the
	 * import, and the start of crucial steps.
	 */
	private static final Logger progressLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_Progress");
	/**
	 * Log the information about whether a node is currently finished.
	 */
	private static final Logger nodeFinishLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_NodeFinish");
	/**
	 * Log information about the resolving of references in the import data
	 * set. This is basically the resolveTuple method which determines whether a
	 * tuple already exists in the import data, or on the database.
	 */
	private static final Logger resolveLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_Resolve");
	/**
	 * Log the initialization of the caches.
	 */
	private static final Logger dbAccessLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_DBAccess");
	/**
	 * Log information about the recursive processing of foreign key graphs in
	 * processNode.
	 */
	private static final Logger iterationLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_Iteration");
	/**
	 * Log of the checkAndConvertBeforeResolve method.
	 */
	private static final Logger checkAndConvertLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_CheckAndConvert");
	/**
	 * Used to debug the mapping of the import data onto the database, mainly
	 * method mapToDatabaseTuples.
	 */
	private static final Logger mapToDBLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_MapToDB");
	/**
	 * Used to debug duplicate checking within the import data. Mainly method
	 * checkForDuplicatesInImportData.
	 */
	private static final Logger duplicateCheckLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_DuplicateCheck");

	/** Used to log the writing of tuples to the database in method writeToDatabase */
	private static final Logger writeLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_Write");
	/** Used to debug method updateForeignReferences */
	private static final Logger updateFRLog = LoggerFactory.getLogger("org.evdevia.dmutils.impl.impexp.imp.DataImporter_UpdateForeignReferences");

	private StatusMessageManager statusMessageManager = new DummyStatusMessageManager();

	public void setStatusMessageManager(StatusMessageManager statusMessageManager) {
		this.statusMessageManager = statusMessageManager;
	}

	/**
	 * Parse import data. This is part of the import process. The result is a
	 * DataSet which contains the imported data.
	 * 
	 * @param dataModel
	 *            Data model of the database *AND* - if applicable - the import
	 *            data.
	 * @param file
	 *            Import data.
	 * @param importContext
	 *            {@link ImportContext}
	 * @param importResult
	 *            {@link ImportResult}
	 * @return Imported data.
	 */
	protected abstract DataSet readData(DataModel dataModel, File file, ImportContext importContext, ImportResult importResult);

	@Override
	public ImportResult importData(ImportCallback importCallback, DataModel dataModel, String fileName, ImportContext context) {
		return importData(importCallback, dataModel, new File(fileName), context);
	}

	/**
	 * Sets the import state and the state message to message.
	 * 
	 * @param importCallback
	 *            {@link ImportCallback} which will learn about the new state.
	 * @param newState
	 *            The new import state.
	 * @param message
	 *            The new state message and log entry.
	 */
	protected void logState(ImportCallback importCallback, ImportState newState, String message) {
		logState(importCallback, newState, message, message);
	}

	/**
	 * Set the current state of the import.
	 * 
	 * @param importCallback
	 *            {@link ImportCallback}
	 * @param newState
	 *            Import state.
	 * @param stateMessage
	 *            Message that the import callback will receive.
	 * @param logMessage
	 *            Message that log will receive.
	 */
	protected void logState(ImportCallback importCallback, ImportState newState, String stateMessage, String logMessage) {
		importCallback.setState(newState);
		importCallback.setStateMessage(stateMessage);
		statusMessageManager.generateStatusMessage(logMessage);
	}

	/**
	 * The steps are strictly ordered. Parsing comes first. Preprocessing then resolves references
	 * and maps tuples to rows. writeToDatabase runs before updateForeignReferences so that
	 * referenced tuples have primary keys. Post-processing runs last, on written data. Any
	 * ImportExportException aborts all later steps.
	 */
	public ImportResult importData(ImportCallback importCallback, DataModel dataModel, File file, ImportContext importContext) {
		progressLog.debug("Started import for file " + file.getAbsolutePath());

		ImportResult importResult = new ImportResult();

		logState(importCallback, ImportState.PARSING_DATA, "Starting import, parsing input file.");
		DataSet dataSet = readData(dataModel, file, importContext, importResult);
		// Keeps a copy of the parsed attribute data before conversion. Error messages later report
		// the original file contents through getOriginalPathKeyToData.
		dataSet.saveAttributeData();

		// Preprocessing performs no database writes. An error raised anywhere in it stops the
		// import before writeToDatabase.
		preprocessData(importCallback, importContext, dataModel, dataSet);
		writeToDatabase(importCallback, importContext, dataModel, dataSet, importResult);
		updateForeignReferences(importCallback, importContext, dataModel, dataSet);

		statusMessageManager.generateStatusMessage("Daten geschrieben, beginne mit Nachbearbeitungen");
		postProcessAfterWrite(importCallback, importContext, dataSet, importResult);

		statusMessageManager.generateStatusMessage("Import erfolgreich beendet");
		progressLog.debug("Finished import for file " + file.getAbsolutePath());

		return importResult;
	}

	/**
	 * Sets up a DataSet object from the contents of the import CSV file. The
	 * returned DataSet is very similar to the original file, even the order of
	 * the attributes is preserved.
	 * 
	 * @param dataModel
	 *            Instance of DataModel
	 * @param contents
	 *            CSV File Contents.
	 * @return A DataSet which represents the data from the CSV file.
	 */
	protected DataSet parseContents(DataModel dataModel, List<List<String>> contents) {
		parseLog.debug("Starting to parse csv file contents");

		Map<String, ImpExpSchema> entityCodeNameToSchema = new HashMap<String, ImpExpSchema>();
		// this map's purpose is to save the order in which the path keys
		// appeared in the schema line if applicable
		Map<String, List<String>> entityCodeNameToPathKeys = new HashMap<String, List<String>>();

		parseLog.debug("Starting to inspect schema lines");

		// Line numbers start at 1 and count every line, empty ones too, so they match the line
		// numbers seen in an editor.
		int lineNumber = 1;

		// First pass: only "Schema" lines are read, so data lines may appear before their schema
		// line in the file.
		for (int n = 0; n < contents.size(); n++) {

			List<String> csvLine = contents.get(n);
			if (csvLine.size() > 0) {
				String lineType = csvLine.get(0);
				if ("Schema".equals(lineType)) {
					String entityCodeName = csvLine.get(1);
					parseLog.debug("Inspecting schema line for entity" + entityCodeName);

					// Each entity may have only one schema line. A second one would give ambiguous
					// column order.
					if (entityCodeNameToSchema.containsKey(entityCodeName)) {
						ImportProblemDetails details = new ImportProblemDetails();
						details.setLine(lineNumber);
						details.setEntityCodeName(entityCodeName);

						throw new ImportExportException(ImportProblem.DUPLICATE_SCHEMA_INFORMATION, details,
								"Duplicate schema information: There are multiple lines with schema information for entity (= table) " + entityCodeName
										+ ".  One of the is line " + lineNumber + ".  Schema information for an entity must be specified exactly once.");
					}

					// remove empty columns from the right
					for (int z = csvLine.size() - 1; z >= 2; z--) {
						if (csvLine.get(z).trim().length() == 0) {
							// we skip this element
							csvLine.remove(z);
						} else {
							break;
						}
					}

					List<String> pathKeys = new ArrayList<String>();
					List<Path> paths = new ArrayList<Path>();

					for (int z = 2; z < csvLine.size(); z++) {
						// The length is tested without trimming, so a cell of spaces in the middle
						// passes as a column name, while a truly empty cell is rejected.
						if (csvLine.get(z).length() == 0) {
							ImportProblemDetails details = new ImportProblemDetails();
							details.setLine(lineNumber);
							details.setEntityCodeName(entityCodeName);

							throw new ImportExportException(ImportProblem.EMPTY_SCHEMA_TOKEN, details,
									"The schema description of table " + entityCodeName + " contains an empty token at position " + z
											+ ".  This is not allowed.");
						}

						// we call split with the parameter "\\." because point
						// means "any character" in a regular expression
						String[] splittedLine = csvLine.get(z).split("\\.");
						paths.add(new Path(splittedLine));
						pathKeys.add(csvLine.get(z));
					}

					ImpExpSchema schema = ImpExpSchema.constructFromAttributePaths(dataModel, entityCodeName, paths);
					schema.constructAttributePaths();

					entityCodeNameToSchema.put(entityCodeName, schema);
					entityCodeNameToPathKeys.put(entityCodeName, pathKeys);
				}
			}
			lineNumber++;
		}

		parseLog.debug("Starting to inspect data lines");

		DataSet dataSet = new DataSet();

		lineNumber = 1;

		// Second pass: "Daten" lines are read against the schemas collected above. Lines of any
		// other type are ignored.
		for (int n = 0; n < contents.size(); n++) {
			List<String> csvLine = contents.get(n);

			if (csvLine.size() > 0) {
				String lineType = csvLine.get(0);
				if ("Daten".equals(lineType)) {
					String entityCodeName = csvLine.get(1);

					if (!entityCodeNameToSchema.containsKey(entityCodeName)) {
						ImportProblemDetails details = new ImportProblemDetails();
						details.setEntityCodeName(entityCodeName);
						details.setLine(lineNumber);

						throw new ImportExportException(ImportProblem.MISSING_SCHEMA_INFORMATION, details,
								"No schema information was found for entity (= table) " + entityCodeName + ".  A tuple for that entity is e.g. located in line "
										+ lineNumber);
					} else {
						if (entityCodeNameToSchema.get(entityCodeName).isAbstractEntity()) {
							ImportProblemDetails details = new ImportProblemDetails();
							details.setEntityCodeName(entityCodeName);

							throw new ImportExportException(ImportProblem.TABLE_DOES_NOT_EXIST, details,
									"You tried to import data into the non-existent table " + entityCodeName + ". "
											+ "Hint: An abstract entity " + entityCodeName + " exists.  But for abstract entities, no tables exist!");
						}
					}

					List<String> pathKeys = entityCodeNameToPathKeys.get(entityCodeName);
					// A data line must provide at least one cell for each schema column after the
					// two leading cells. For example, 3 path keys require at least 5 cells.
					if (pathKeys.size() > csvLine.size() - 2) {
						ImportProblemDetails details = new ImportProblemDetails();
						details.setLine(lineNumber);
						details.setEntityCodeName(entityCodeName);

						throw new ImportExportException(ImportProblem.MISSING_PATH_KEY_VALUES, details,
								"The data row " + lineNumber + " of table (= entity) " + entityCodeName + " is too short.  It contains " + (csvLine.size() - 2)
										+ " tuples, expected are " + pathKeys.size());
					}

					// remove empty columns from the right
					for (int z = csvLine.size() - 1; z >= pathKeys.size() + 2; z--) {
						if (csvLine.get(z).trim().length() != 0) {
							ImportProblemDetails details = new ImportProblemDetails();
							details.setLine(lineNumber);
							details.setEntityCodeName(entityCodeName);

							throw new ImportExportException(ImportProblem.TOO_MANY_PATH_KEY_VALUES, details,
									"The line " + lineNumber + " of the csv file has more tuples than expected according to the schema.  Please inspect and correct it.");
						} else {
							// This allows us to read non standard files where
							// some undefined number of empty cells is there
							// at the end of a line; these cells must not be
							// passed to the DataTuple, since there is no such
							// column
							csvLine.remove(z);
						}
					}

					// Both id arguments are the line number, so the line number doubles as the
					// tuple id within the data set.
					DataTuple tuple = new DataTuple(entityCodeName, lineNumber, lineNumber);
					for (int z = 2; z < csvLine.size() && z < pathKeys.size() + 2; z++) {

						// Allow definition of NULL values by omitting them.
						if (csvLine.get(z).length() == 0) {
							tuple.setNull(pathKeys.get(z - 2));
						} else {
							tuple.setValue(pathKeys.get(z - 2), csvLine.get(z));
						}
					}

					dataSet.addDataTuple(entityCodeName, tuple);

					parseLog.debug("Finished reading a DataTuple of entity db name " + entityCodeName);
				}
			}

			lineNumber++;

		}

		// The schemas used from now on are constructed out of the dataSet
		// instead of taking the ones from the schema lines.
		Map<String, ImpExpSchema> realEntityCodeNameToSchema = ImpExpSchema.constructImpExpSchemas(dataModel, dataSet);
		dataSet.setEntityCodeNameToSchemaMap(realEntityCodeNameToSchema);

		parseLog.debug("Finished parseContents(CSVFileContents)");

		return dataSet;

	}

	/**
	 * Preprocessing of the import data. Preprocessing includes
	 * <ul>
	 * <li>Resolving references,</li>
	 * <li>checks of the field syntax,</li>
	 * <li>conversions to the exact data type,</li>
	 * <li>mapping to the database (update/insert) and</li>
	 * <li>checks for duplicates within the import data.</li>
	 * 
	 * @param importCallback
	 *            Import callback.
	 * @param importContext
	 *            Import context.
	 * @param dataModel
	 *            Data model.
	 * @param dataSet
	 *            Imported data.
	 */
	private void preprocessData(ImportCallback importCallback, ImportContext importContext, DataModel dataModel, DataSet dataSet) {
		progressLog.debug("Starting to preprocess data");

		logState(importCallback, ImportState.SYNTAX_CHECK_OF_BASIC_TYPES, "Checking for correct syntax of basic types.");
		// Raw-type conversion runs before the caches are built, so the caches hold typed values
		// that match the lookups done later.
		checkAndConvertRawTypes(dataModel, dataSet);

		logState(importCallback, ImportState.INITIALIZING_CACHES, "Initializing caches.");
		initializeCaches(importCallback, importContext, dataSet);

		logState(importCallback, ImportState.CHECKING_AND_CONVERTING, "Checking and converting before resolving tuples");
		// Strategy checks and path validation must finish before resolving references, because the
		// foreign key graphs assume the path keys are valid.
		checkAndConvertBeforeResolve(importContext, dataSet);
		resolveReferences(importCallback, importContext, dataSet);

		// Mapping to database rows needs resolved references, because the imp/exp key may contain
		// foreign keys. The duplicate check after it likewise compares resolved references.
		mapToDatabaseTuples(importCallback, importContext, dataModel, dataSet);
		checkForDuplicatesInImportData(importCallback, importContext, dataModel, dataSet);

		progressLog.debug("Finished preprocessing data");

	}

	/**
	 * Initializes DB and tuple caches.
	 * 
	 * @param importCallback
	 *            Import callback.
	 * @param importContext
	 *            Import context.
	 * @param dataSet
	 *            Imported data.
	 */
	private void initializeCaches(ImportCallback importCallback, ImportContext importContext, DataSet dataSet) {
		Map<String, ImportStrategy> entityCodeNameToImportStrategy = importContext.getEntityCodeNameToImportStrategy();

		// All database caches are initialized before any tuple cache, so each tuple cache is built
		// only after every database cache exists.
		for (String entityCodeName : entityCodeNameToImportStrategy.keySet()) {
			ImportStrategy importStrategy = entityCodeNameToImportStrategy.get(entityCodeName);
			dbAccessLog.debug("Starting to initialize db cache for entity " + entityCodeName);
			importStrategy.initializeDBCache();
			dbAccessLog.debug("Finished initializing db cache for entity " + entityCodeName);
			logState(importCallback, ImportState.INITIALIZING_CACHES, "Initialized cache for table " + entityCodeName);
		}

		for (String entityCodeName : entityCodeNameToImportStrategy.keySet()) {
			ImportStrategy importStrategy = entityCodeNameToImportStrategy.get(entityCodeName);
			dbAccessLog.debug("Starting to initialize tuple cache for entity " + entityCodeName);
			importStrategy.initializeTupleCache(dataSet);
			dbAccessLog.debug("Finished initializing tuple cache for entity " + entityCodeName);
			logState(importCallback, ImportState.INITIALIZING_CACHES, "Initialized tuple cache for table " + entityCodeName);
		}
	}

	/*
	 * Resolves the references by determining which tuple the reference is to.
	 * This is *not* necessarily a mapping to the database: a reference may be
	 * resolved to a tuple of the import data or to a tuple on the database.
	 * 
	 * It is not unusual that the resolving of the foreign references requires
	 * several runs through the list of tuples. This is because resolving a
	 * foreign key might be a precondition for resolving a different foreign
	 * key. The runs stop when no more progress is made; if there are still
	 * unresolved tuples left then, an exception is thrown.
	 */
	private void resolveReferences(ImportCallback importCallback, ImportContext importContext, DataSet dataSet) {
		progressLog.debug("Starting to resolve references");

		List<DataTuple> tupleVector = dataSet.getAllTuples();

		/*
		 * At the beginning, every tuple from the import data is unfinished.
		 * Later, after specific iterations, there are only the unfinished ones
		 * left.
		 */
		Map<Integer, DataTuple> unfinishedTuples = new HashMap<Integer, DataTuple>();
		Map<Integer, DataTuple> finishedTuples = new HashMap<Integer, DataTuple>();

		for (DataTuple tuple : tupleVector) {
			unfinishedTuples.put(tuple.getTupleId(), tuple);
		}

		resolveLog.debug("Set all tuples to state unfinished");

		int loopNumber = 1;
		boolean progress = false;

		// Repeats until a full pass makes no progress or nothing is left. A pass can make progress
		// either by resolving a node or by finding a tuple already finished; the latter also ends
		// the tuple's stay in the unfinished set. Because every pass shrinks the set or stops the
		// loop, the loop always terminates.
		do {
			importCallback.setIteration(ImportState.RESOLVING_FOREIGN_KEYS, loopNumber, unfinishedTuples.size());
			String msg = "Starting iteration " + loopNumber + ", " + unfinishedTuples.size() + " unfinished tuples are left.";
			resolveLog.debug(msg);
			progress = false;

			Map<Integer, DataTuple> finishedTuplesThisTime = new HashMap<Integer, DataTuple>();

			int innerLoopNumber = 0;

			// Finished tuples are collected in a separate map and removed only after the pass,
			// because unfinishedTuples is being iterated here and must not be modified during
			// iteration.
			for (DataTuple tuple : unfinishedTuples.values()) {
				innerLoopNumber++;
				importCallback.setTupleNumber(innerLoopNumber);
				if (innerLoopNumber % 500 == 0) {
					String message = "Resolving foreign key references: Run " + loopNumber + ", " + innerLoopNumber + " of " + unfinishedTuples.size()
							+ " tuples of the run are processed.";
					importCallback.setStateMessage(message);
					statusMessageManager.generateStatusMessage(message);
				}

				boolean tupleProgress = resolveTuple(importContext, dataSet, tuple);
				boolean finished = isTupleFinished(dataSet, tuple);
				// An already finished tuple counts as progress, so a pass in which tuples only
				// move to the finished set does not end the loop early.
				tupleProgress |= finished;
				int tupleId = tuple.getTupleId();
				if (tupleProgress) {
					resolveLog.debug("There was progress for tuple " + tupleId + " of type " + tuple.getEntityCodeName());
				} else {
					resolveLog.debug("There was no progress for tuple " + tupleId + " of type " + tuple.getEntityCodeName());
				}
				progress |= tupleProgress;

				if (finished) {
					finishedTuplesThisTime.put(tuple.getTupleId(), tuple);
					resolveLog.debug("Tuple " + tupleId + " was finished.");
				}

			}

			// move newly finished tuples from unfinishedTuples to
			// finishedTuples
			Map<Integer, DataTuple> newUnfinishedTuples = new HashMap<Integer, DataTuple>();
			for (DataTuple tuple : unfinishedTuples.values()) {
				int tupleId = tuple.getTupleId();
				if (finishedTuplesThisTime.containsKey(tupleId)) {
					finishedTuples.put(tupleId, tuple);
				} else {
					newUnfinishedTuples.put(tupleId, tuple);
				}

			}

			unfinishedTuples = newUnfinishedTuples;

			resolveLog.debug("There was " + (progress ? "" : "no ") + "progress. Unfinished: " + unfinishedTuples.size() + ". Finished: " + finishedTuples.size());
			statusMessageManager.generateStatusMessage("Loese Fremdschluesselbeziehungen auf: Durchlauf " + loopNumber + ", noch " + unfinishedTuples.size()
					+ " Datensaetze offen");
			loopNumber++;

		} while (progress && (unfinishedTuples.size() > 0));

		if (unfinishedTuples.size() > 0) {
			resolveLog.debug("There are unfinished tuples left, starting to generate error information...");
			List<DataTuple> unfinishedTuplesVector = new ArrayList<DataTuple>();
			for (DataTuple tuple : unfinishedTuples.values()) {
				unfinishedTuplesVector.add(tuple);
			}

			List<ImportProblemDetails> details = new ArrayList<ImportProblemDetails>();
			List<String> messages = new ArrayList<String>();

			fillUnfinishedTuplesErrorInformation(dataSet, unfinishedTuplesVector, messages, details);

			String gesamtMessage = "";

			// Only the first five messages go into the user-facing text; the full list stays in
			// details. For example, 12 unresolved references yield 5 message lines and 12 detail
			// entries.
			for (int n = 0; n < messages.size() && n < 5; n++) {
				gesamtMessage = gesamtMessage + messages.get(n) + "\n";
			}

			String longMessage = "Der Import ist nicht moeglich, da nicht alle Querverweise zwischen"
					+ " (a) Datensaetzen der Importdatei untereinander und (b) Datensaetzen der Importdatei und der Datenbank aufgeloest werden konnten.\n\n"
					+ "Im Detail gab es folgende Probleme: \n" + gesamtMessage;

			throw new ImportExportException(ImportProblem.FOREIGN_KEYS_NOT_RESOLVED, details, longMessage);

		}

		progressLog.debug("Finished resolving references");

	}

	/**
	 * Try to resolve the foreign key references of a tuple by processing the
	 * foreign key graphs of all attributes of the tuple's schema.
	 * 
	 * @param dataSet
	 *            data set
	 * @param dataTuple
	 *            data tuple
	 * @return <code>true</code> if at least one node was processed.
	 */
	private boolean resolveTuple(ImportContext importContext, DataSet dataSet, DataTuple dataTuple) {
		int tupleId = dataTuple.getTupleId();
		resolveLog.debug("resolveTuple called for tuple " + tupleId + " of type " + dataTuple.getEntityCodeName());

		boolean progress = false;

		String entityCodeName = dataTuple.getEntityCodeName();
		ImpExpSchema schema = dataSet.getSchema(entityCodeName);

		Map<String, ForeignKeyGraph> attributeCodeNameToGraph = schema.getAttributeToGraphMap();

		for (String attributeCodeName : attributeCodeNameToGraph.keySet()) {
			ForeignKeyGraph graph = attributeCodeNameToGraph.get(attributeCodeName);

			ForeignKeyNode rootNode = graph.getRootNode();

			resolveLog.debug("resolveTuple will call processNode for the root node of attribute " + attributeCodeName);
			List<ForeignKeyNode> processedNodes = processNode(importContext, dataSet, dataTuple, rootNode, true);

			if (processedNodes.size() > 0) {
				resolveLog.debug("There was progress regarding the graph for attribute " + attributeCodeName);
				progress = true;
			} else {
				resolveLog.debug("There was no progress regarding the graph for attribute " + attributeCodeName);
			}

		}

		resolveLog.debug("resolveTuple finished for tuple " + tupleId + " of type " + dataTuple.getEntityCodeName());

		return progress;

	}

	/**
	 * check whether there is already data registered in the dataset for all
	 * foreign key edges.
	 * 
	 * @param dataSet
	 * @param dataTuple
	 * @return
	 */
	private boolean isTupleFinished(DataSet dataSet, DataTuple dataTuple) {
		String entityCodeName = dataTuple.getEntityCodeName();
		ImpExpSchema schema = dataSet.getSchema(entityCodeName);

		Map<String, ForeignKeyGraph> attributeCodeNameToGraph = schema.getAttributeToGraphMap();

		for (ForeignKeyGraph graph : attributeCodeNameToGraph.values()) {
			ForeignKeyNode rootNode = graph.getRootNode();

			if (!isNodeFinished(rootNode, dataTuple)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * check whether all child edges of this node have data in the given
	 * dataTuple.
	 * 
	 * @param node
	 * @param dataTuple
	 * @return
	 */
	private boolean isNodeFinished(ForeignKeyNode node, DataTuple dataTuple) {
		nodeFinishLog.debug("Calling isNodeFinished");
		List<ForeignKeyEdge> childEdges = node.getChildEdges();

		for (ForeignKeyEdge edge : childEdges) {
			String pathKey = edge.getPathKey();
			if (!dataTuple.hasAttributeData(pathKey)) {
				nodeFinishLog.debug("==> Inspecting pathKey " + pathKey + " ... no AttributeData available, thus node is not finished");
				return false;
			} else {
				nodeFinishLog.debug("==> Inspecting pathKey " + pathKey + " ... there is AttributeData available");
			}
		}

		nodeFinishLog.debug("Node is finished.");
		return true;
	}

	/**
	 * Fill lists of messages and error details for data tuples whose foreign
	 * references could not all be resolved.
	 * 
	 * @param dataSet
	 *            {@link DataSet}
	 * @param unfinishedTuples
	 *            List of unfinished tuples
	 * @param messages
	 *            list of messages.
	 * @param detailList
	 *            list of error details objects.
	 */
	private void fillUnfinishedTuplesErrorInformation(DataSet dataSet, List<DataTuple> unfinishedTuples, List<String> messages, List<ImportProblemDetails> detailList) {
		for (DataTuple dataTuple : unfinishedTuples) {
			int lineNumber = dataTuple.getLineNumber();
			String entityCodeName = dataTuple.getEntityCodeName();
			ImpExpSchema schema = dataSet.getSchema(entityCodeName);

			Map<String, ForeignKeyGraph> attributeCodeNameToGraph = schema.getAttributeToGraphMap();

			for (String attributeCodeName : attributeCodeNameToGraph.keySet()) {
				ForeignKeyGraph graph = attributeCodeNameToGraph.get(attributeCodeName);

				ForeignKeyNode rootNode = graph.getRootNode();
				List<ForeignKeyEdge> childEdges = rootNode.getChildEdges();
				for (ForeignKeyEdge edge : childEdges) {
					String destEntityCodeName = edge.getOutNodeEntityCodeName();

					String pathKey = edge.getPathKey();
					if (!dataTuple.hasAttributeData(pathKey)) {
						ImportProblemDetails details = new ImportProblemDetails();
						Map<String, String> originalPathKeyToData = dataTuple.getOriginalPathKeyToData();
						String detailData = "";
						for (String originalPathKey : originalPathKeyToData.keySet()) {
							if (originalPathKey.startsWith(pathKey)) {
								String originalValue = originalPathKeyToData.get(originalPathKey);
								detailData = detailData + originalPathKey + "=" + originalValue + " ";
							}
						}
						details.setKeyToValue(originalPathKeyToData);
						details.setLine(lineNumber);
						details.setPathKey(pathKey);
						details.setEntityCodeName(destEntityCodeName);
						detailList.add(details);
						String message = "Zeile " + lineNumber + " Der Verweis " + pathKey + " auf die Tabelle " + destEntityCodeName
								+ " konnte nicht aufgeloest werden.  In" + " der Importdatei steht folgendes: " + detailData;
						messages.add(message);
					}
				}
			}
		}
	}

	/**
	 * Try to resolve a node, either on the db or in the import data. If
	 * exactly one matching tuple is found on the database, the node is
	 * resolved to it; otherwise, if exactly one matching tuple is found in the
	 * import data, the node is resolved to that one. If more than one matching
	 * tuple is found on the database or in the import data, an exception is
	 * thrown.
	 * 
	 * @param dataSet
	 *            Data set,
	 * @param dataTuple
	 *            tuple which contains the reference,
	 * @param node
	 *            node to be resolved.
	 * @return Returns a list of processed nodes, empty if the node could not
	 *         be resolved yet.
	 */
	private List<ForeignKeyNode> resolveNode(ImportContext importContext, DataSet dataSet, DataTuple dataTuple, ForeignKeyNode node) {
		String pathKey = node.getPathKey();
		// Fill the result list
		List<ForeignKeyNode> processedNodes = new ArrayList<ForeignKeyNode>();

		/*
		 * First case: It is allowed to declare explicitly that an underlying
		 * record is empty. This is done by replacing all children of a node by
		 * NULL values.
		 */
		if (resolveNullChildren(dataTuple, node)) {
			resolveLog.debug("resolveNode considers node " + node.getPathKey() + " a null node");

			processedNodes.add(node);
			return processedNodes;
		}

		// get results
		List<Object> resultsOnDatabase = resolveOnDatabase(importContext, dataTuple, node);
		List<DataTuple> resultsInImportData = resolveInImportData(importContext, dataSet, dataTuple, node);

		// Database and import-data matches are both counted. At most one hit in each place is
		// accepted. When both have exactly one hit, the database hit wins, so the reference
		// becomes a foreign key to an existing row rather than to a tuple still to be written.
		if (resultsOnDatabase.size() < 2 && resultsInImportData.size() < 2) {

			// at most one result in each place

			if (resultsOnDatabase.size() == 1 && resultsInImportData.size() == 1) {
				// Both import data and the database contain the node
				resolveLog.debug("resolveNode resolves node " + pathKey + " both on db and in the input file");
				dataTuple.setForeignKeyToDB(pathKey, resultsOnDatabase.get(0));
				// After resolving, the child attribute data below this node is removed, so a
				// resolved reference is represented only by its foreign key entry under the node's
				// path key.
				deleteChildren(dataTuple, node);
				processedNodes.add(node);
			} else if (resultsOnDatabase.size() == 1) {
				// Only database contains the node
				resolveLog.debug("resolveNode resolves node " + pathKey + " on db");
				dataTuple.setForeignKeyToDB(pathKey, resultsOnDatabase.get(0));
				deleteChildren(dataTuple, node);
				processedNodes.add(node);
			} else if (resultsInImportData.size() == 1) {
				// Only import data contains the node
				resolveLog.debug("resolveNode resolves node " + pathKey + " in the input data");
				dataTuple.setForeignKeyToDataTuple(pathKey, resultsInImportData.get(0));
				deleteChildren(dataTuple, node);
				processedNodes.add(node);
			}
			return processedNodes;
		} else {
			Map<String, String> pathKeyToValue = new HashMap<String, String>();

			String infoString = "";
			Set<String> pathKeys = dataTuple.getAllPathKeys();
			for (String currPathKey : pathKeys) {
				if (dataTuple.hasAttributeData(currPathKey)) {
					AttributeData attributeData = dataTuple.getAttributeData(currPathKey);
					if (attributeData.isValue()) {
						Object value = attributeData.getValue();
						infoString = infoString + currPathKey + " = " + value.toString() + "\n";
						pathKeyToValue.put(currPathKey, value.toString());
					}
				}
			}

			// Ambiguous result
			String completeMessage = "The reference " + node.getPathKey() + " is not resolvable for a tuple of entity "
					+ dataTuple.getEntityCodeName() + ".  " + resultsOnDatabase.size() + " matching tuples "
					+ "where located on the database, and " + resultsInImportData.size()
					+ " in the import data. Are there duplicates " + "in the import data (e.g. equal lines)?  "
					+ "The offending tuple contains the following data: " + infoString;

			ImportProblemDetails details = new ImportProblemDetails();
			details.setPathKey(node.getPathKey());
			details.setEntityCodeName(dataTuple.getEntityCodeName());
			details.setNumberOfTuplesOnDB(resultsOnDatabase.size());
			details.setNumberOfTuplesInImportData(resultsInImportData.size());
			details.setKeyToValue(pathKeyToValue);

			throw new ImportExportException(ImportProblem.AMBIGUOUS_FOREIGN_KEY, details, completeMessage);
		}
	}

	/**
	 * If all children are null values, we assume that the underlying record
	 * should be empty. In this case, replace record by NULL.
	 * 
	 * @param dataTuple
	 *            Read Tuple.
	 * @param node
	 *            node being processed, NOT empty.
	 * @return <code>true</code> if all children were null and the record was
	 *         replaced by NULL.
	 */
	private boolean resolveNullChildren(DataTuple dataTuple, ForeignKeyNode node) {
		// allChildrenNull starts as true, so a node with no child edges and no present attribute
		// data also counts as all-NULL and is replaced by NULL. anyChildNull is computed but never
		// affects the result.
		boolean anyChildNull = false, allChildrenNull = true;

		resolveLog.debug("Called resolveNullChildren for node " + node.getPathKey());

		// check all direct foreign key children of the record
		List<ForeignKeyEdge> childEdges = node.getChildEdges();
		for (ForeignKeyEdge edge : childEdges) {
			String pathKey = edge.getPathKey();
			resolveLog.debug("==> Checking foreign key edge " + pathKey);
			// it is intended that this AttributeData always exists
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);
			anyChildNull |= attributeData.isNull();
			allChildrenNull &= attributeData.isNull();
		}

		// check all direct value children of the record
		String currNodePathKey = node.getPathKey();
		List<Attribute> attributes = node.getAttributes();
		for (Attribute attribute : attributes) {
			String attributeCodeName = attribute.getCodeName();
			String pathKey = currNodePathKey + "." + attributeCodeName;
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);

			// it is not intended that this AttributeData always exists
			if (attributeData != null) {
				anyChildNull |= attributeData.isNull();
				allChildrenNull &= attributeData.isNull();
				resolveLog.debug("==> Checking attribute " + pathKey + "... is not NULL - anyChildNull = " + (anyChildNull ? "true" : "false")
						+ " - allChildrenNull = " + (allChildrenNull ? "true" : "false"));
			} else {
				resolveLog.debug("==> Checking attribute " + pathKey + "... is NULL.");
			}
		}

		// if all are NULL, replace this one by NULL too, delete children.
		if (allChildrenNull) {
			dataTuple.setNull(currNodePathKey);
			deleteChildren(dataTuple, node);
			resolveLog.debug("==> Finished: Deleting children of " + currNodePathKey + " as they are all null.");
			return true;
		} else {
			resolveLog.debug("==> At least one children of " + currNodePathKey + " is not null.");
			return false;
		}
	}

	/**
	 * Resolve a node on the database by searching for the primary keys of the
	 * database tuples matching the node.
	 * 
	 * @param dataTuple
	 *            data tuple.
	 * @param node
	 *            node we try to resolve.
	 * @return list of the primary keys of all DB rows for which the node
	 *         matches.
	 */
	private List<Object> resolveOnDatabase(ImportContext importContext, DataTuple dataTuple, ForeignKeyNode node) {
		String entityCodeName = node.getEntityCodeName();

		resolveLog.debug("Resolving tuples for node with entity db name " + entityCodeName + " on database...");

		// We are interested in all foreign key children of this node.
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		List<ForeignKeyEdge> childEdges = node.getChildEdges();
		// Every child edge's data is expected to exist here, because resolveNode is reached only
		// for finished nodes.
		for (ForeignKeyEdge edge : childEdges) {
			String pathKey = edge.getPathKey();
			String attributeCodeName = edge.getAttributeCodeName();

			// it is intended that this AttributeData always exists
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);

			if (attributeData.isForeignKeyToDB()) {
				attributeMap.put(attributeCodeName, attributeData.getForeignKeyToDB());
				resolveLog.debug("==> Adding foreign key value " + attributeMap.get(attributeCodeName).toString() + " for attribute " + attributeCodeName
						+ " to attributeMap.");
			} else if (attributeData.isForeignKeyToDataTuple()) {
				// A reference to a tuple in the import data means that there
				// cannot be a matching tuple on the database.
				resolveLog.debug("==> AttributeData for attribute " + attributeCodeName + " references a data tuple, thus there can´t be any matching tuple"
						+ " on the database.");
				return new ArrayList<Object>();
			} else if (attributeData.isValue()) {
				attributeMap.put(attributeCodeName, attributeData.getValue());
				resolveLog.debug("==> Adding value " + attributeMap.get(attributeCodeName).toString() + " for attribute " + attributeCodeName
						+ " to attributeMap.");
			} else if (attributeData.isNull()) {
				// null data does not change the query condition
				resolveLog.debug("==> Null AttributeData for attribute " + attributeCodeName + " doesn´t change the query condition.");
			}
		}

		// We are interested in all direct values of this node itself
		String currNodePathKey = node.getPathKey();
		List<Attribute> attributes = node.getAttributes();
		for (Attribute attribute : attributes) {
			String attributeCodeName = attribute.getCodeName();
			String pathKey = currNodePathKey + "." + attributeCodeName;
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);
			// Unlike the child-edge loop, this dereferences attributeData without a null check. A
			// value column missing from the import data throws NullPointerException here, even
			// though resolveNullChildren tolerates the same absence.
			if (attributeData.isValue()) {
				attributeMap.put(attributeCodeName, attributeData.getValue());
				resolveLog.debug("==> Adding value " + attributeMap.get(attributeCodeName).toString() + " for attribute " + attributeCodeName);
			} else if (attributeData.isNull()) {
				// null values do not change the query condition
			}
		}

		// get results and return
		List<Object> primaryKeysOnDatabase;
		ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);

		DBCache cache = importStrategy.getDBCache();

		// Only a cache that declares it knows the answer for exactly this attribute map is used.
		// Otherwise the query goes to the DAO, so a partially filled cache never produces a false
		// "no match".
		if (cache != null && cache.cacheKnowsAnswer(attributeMap)) {
			primaryKeysOnDatabase = cache.getPrimaryKeys(attributeMap);
		} else {
			ImportExportDAO dao = importContext.getDAO(entityCodeName);
			primaryKeysOnDatabase = dao.getPrimaryKeys(attributeMap);
		}

		// Output
		for (Object primaryKey : primaryKeysOnDatabase) {
			String pkString = primaryKey.toString();
			resolveLog.debug("==> Found database tuple with primary key " + pkString);
		}

		return primaryKeysOnDatabase;
	}

	/**
	 * Throws an exception indicating that an attribute which is part of the
	 * imp/exp key is not set within a data tuple.
	 * 
	 * @param attributeCodeName
	 *            Attribute name.
	 * @param entityCodeName
	 *            Database name of the entity to which the attribute belongs.
	 * @param tuple
	 *            Error tuple.
	 */
	private void throwImpExpKeyAttributeMissingError(String attributeCodeName, String entityCodeName, DataTuple tuple) {
		ImportProblemDetails details = new ImportProblemDetails();
		details.setAttributeCodeName(attributeCodeName);
		details.setEntityCodeName(entityCodeName);
		details.setLine(tuple.getLineNumber());
		String message = "Attribute " + attributeCodeName + " of entity " + entityCodeName + " in line " + tuple.getLineNumber()
				+ " has a null value or is missing at all, and is part of the imp/exp key.";
		throw new ImportExportException(ImportProblem.IMPEXP_ATTRIBUTE_NULL, details, message);
	}

	/**
	 * Find all database tuples that are equal to the import tuple with respect
	 * to the import/export key.
	 * 
	 * @param importContext
	 *            {@link ImportContext}
	 * @param dataModel
	 *            {@link DataModel}
	 * @param tuple
	 *            read tuples.
	 * @return List of the primary keys of all matching DB rows.
	 */
	private List<Object> findEqualTuplesOnDatabase(ImportContext importContext, DataModel dataModel, DataTuple tuple) {
		String entityCodeName = tuple.getEntityCodeName();
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);

		if (entity.hasImpExpKey()) {
			List<Attribute> impExpKeyAttributes = entity.getImpExpKey();

			Map<String, Object> attributeMap = new HashMap<String, Object>();

			for (Attribute attribute : impExpKeyAttributes) {
				String attributeCodeName = attribute.getCodeName();

				// Attribute data is looked up by the plain attribute code name, not by a dotted
				// path. So this matches only after reference resolution has stored foreign keys
				// under the attribute name.
				if (tuple.hasAttributeData(attributeCodeName)) {
					AttributeData attributeData = tuple.getAttributeData(attributeCodeName);

					if (attributeData.isForeignKeyToDB()) {
						if (attributeData.getForeignKeyToDB() == null) {
							throwImpExpKeyAttributeMissingError(attributeCodeName, entityCodeName, tuple);
						}

						attributeMap.put(attributeCodeName, attributeData.getForeignKeyToDB());
					} else if (attributeData.isValue()) {
						if (attributeData.getValue() == null) {
							throwImpExpKeyAttributeMissingError(attributeCodeName, entityCodeName, tuple);
						}

						attributeMap.put(attributeCodeName, attributeData.getValue());
					} else if (attributeData.isForeignKeyToDataTuple()) {
						Object foreignPrimaryKey = attributeData.getForeignKeyToDataTuple().getPrimaryKey();
						if (foreignPrimaryKey != null) {
							attributeMap.put(attributeCodeName, foreignPrimaryKey);
						} else {
							throw new ImportExportException("Search criteria for searching on the database "
									+ "contain references to tuples in the import data.");
						}
					} else if (attributeData.isNull()) {
						// NULL is not allowed within an imp/exp key
						throwImpExpKeyAttributeMissingError(attributeCodeName, entityCodeName, tuple);
					}
				} else {
					// Missing imp/exp key attributes are not allowed
					throwImpExpKeyAttributeMissingError(attributeCodeName, entityCodeName, tuple);
				}
			}

			List<Object> primaryKeys;
			ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);
			DBCache cache = importStrategy.getDBCache();

			if (cache != null && cache.cacheKnowsAnswer(attributeMap)) {
				primaryKeys = cache.getPrimaryKeys(attributeMap);
			} else {
				ImportExportDAO dao = importContext.getDAO(entityCodeName);
				primaryKeys = dao.getPrimaryKeys(attributeMap);
			}

			return primaryKeys;
		} else {
			throw new ImportExportException("No import/export key defined for entity " + entityCodeName);
		}
	}

	/**
	 * Find all tuples from the import data that match the given node.
	 * 
	 * @param node
	 *            node to be resolved.
	 * @param dataSet
	 *            data set.
	 * @param dataTuple
	 *            DataTuple which contains the node.
	 * @return DataTuples for which all value and references match.
	 */
	private List<DataTuple> resolveInImportData(ImportContext importContext, DataSet dataSet, DataTuple dataTuple, ForeignKeyNode node) {
		String entityCodeName = node.getEntityCodeName();
		resolveLog.debug("Resolving tuple of type " + entityCodeName + " in import data...");

		Map<String, DataTuple> pathKeyToTuple = new HashMap<String, DataTuple>();

		List<ForeignKeyEdge> childEdges = node.getChildEdges();
		for (ForeignKeyEdge edge : childEdges) {
			String pathKey = edge.getPathKey();
			String attributeCodeName = edge.getAttributeCodeName();
			// it is intended that this AttributeData always exists
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);

			if (attributeData.isForeignKeyToDataTuple()) {
				pathKeyToTuple.put(attributeCodeName, attributeData.getForeignKeyToDataTuple());
				resolveLog.debug("==> Adding tuple for path key " + pathKey + " and attribute db name " + attributeCodeName);
			}
		}

		Map<String, Object> pathKeyToForeignKey = new HashMap<String, Object>();

		for (ForeignKeyEdge edge : childEdges) {
			String pathKey = edge.getPathKey();
			String attributeCodeName = edge.getAttributeCodeName();
			// it is intended that this AttributeData always exists
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);

			if (attributeData.isForeignKeyToDB()) {
				pathKeyToForeignKey.put(attributeCodeName, attributeData.getForeignKeyToDB());
				resolveLog.debug("==> Adding foreign key to db for path key " + pathKey + " and attribute db name " + attributeCodeName);
			}
		}

		Map<String, Object> pathKeyToValue = new HashMap<String, Object>();

		// We are interested in all direct values of this node
		String currNodePathKey = node.getPathKey();
		List<Attribute> attributes = node.getAttributes();
		for (Attribute attribute : attributes) {
			String attributeCodeName = attribute.getCodeName();
			String pathKey = currNodePathKey + "." + attributeCodeName;
			AttributeData attributeData = dataTuple.getAttributeData(pathKey);
			if (attributeData.isValue()) {
				// A value-type attribute holding null is treated as a broken tuple state, not as a
				// NULL condition. Explicit NULLs use isNull, not isValue.
				if (attributeData.getValue() == null) {
					throw new ImportExportException("No value for AttributeData " + pathKey + " stored in DataTuple " + dataTuple);
				} else {
					pathKeyToValue.put(attributeCodeName, attributeData.getValue());
					resolveLog.debug("==> Adding value " + pathKeyToValue.get(attributeCodeName) + " for path key " + pathKey + " to data tuple "
							+ dataTuple.getTupleId());
				}
			}
		}

		// get results and return
		List<DataTuple> foundTuples;

		ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);
		TupleCache cache = importStrategy.getTupleCache();

		if (cache != null && cache.cacheKnowsAnswer(pathKeyToValue)) {
			// The tuple cache is keyed on plain values only. If references are also part of the
			// criteria, the cache answer would ignore them, so this combination is rejected
			// instead of returning a match that is too broad.
			if (pathKeyToForeignKey.size() > 0 || pathKeyToTuple.size() > 0) {
				throw new UnsupportedOperationException("Caches currently only work for values");
			}

			foundTuples = cache.getTuples(pathKeyToValue);
		} else {
			// Without a usable cache, the data set is searched for tuples that match all three
			// criteria maps at once: values, database foreign keys and tuple references.
			foundTuples = dataSet.getTuplesByContent(entityCodeName, pathKeyToValue, pathKeyToForeignKey, pathKeyToTuple);
		}

		resolveLog.debug("Found " + foundTuples.size() + " tuples in import data.");
		return foundTuples;
	}

	/**
	 * Find all tuples from the import data matching a given tuple with respect
	 * to the import/export key. The import/export key attributes are compared
	 * to the respective attributes of the tuple.
	 * 
	 * @param importContext
	 *            {@link ImportContext}
	 * @param dataModel
	 *            {@link DataModel} of the database.
	 * @param dataSet
	 *            {@link DataSet} of the import data.
	 * @param tuple
	 *            read DataTuple.
	 * @return List of all equal tuple.
	 */
	private List<DataTuple> findEqualTuplesInImportData(ImportContext importContext, DataModel dataModel, DataSet dataSet, DataTuple tuple) {
		String entityCodeName = tuple.getEntityCodeName();
		// The query uses the imp/exp key of the entity.
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);

		Map<String, Object> attributePathKeyToValue = new HashMap<String, Object>();
		Map<String, Object> pathKeyToForeignKey = new HashMap<String, Object>();
		Map<String, DataTuple> pathKeyToTuple = new HashMap<String, DataTuple>();

		List<Attribute> impExpKeyAttributes = entity.getImpExpKey();
		for (Attribute attribute : impExpKeyAttributes) {
			String attributeCodeName = attribute.getCodeName();

			// Unlike findEqualTuplesOnDatabase, a missing imp/exp key attribute is simply left out
			// of the criteria instead of raising an error. The search then matches on fewer
			// attributes.
			if (tuple.hasAttributeData(attributeCodeName)) {
				AttributeData attributeData = tuple.getAttributeData(attributeCodeName);

				if (attributeData.isValue()) {
					attributePathKeyToValue.put(attributeCodeName, attributeData.getValue());
				} else if (attributeData.isForeignKeyToDB()) {
					pathKeyToForeignKey.put(attributeCodeName, attributeData.getForeignKeyToDB());
				} else if (attributeData.isForeignKeyToDataTuple()) {
					pathKeyToTuple.put(attributeCodeName, attributeData.getForeignKeyToDataTuple());
				} else {
					ImportProblemDetails details = new ImportProblemDetails();
					details.setAttributeCodeName(attributeCodeName);
					details.setEntityCodeName(entityCodeName);
					details.setLine(tuple.getLineNumber());
					String message = "attribute " + attributeCodeName + " of entity " + entityCodeName + " in line " + tuple.getLineNumber()
							+ " has a null value and is part of the imp/exp key.";
					throw new ImportExportException(ImportProblem.IMPEXP_ATTRIBUTE_NULL, details, message);
				}
			}
		}

		// get results and return
		List<DataTuple> foundTuples;

		ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);
		TupleCache cache = importStrategy.getTupleCache();

		if (cache != null && cache.cacheKnowsAnswer(attributePathKeyToValue)) {
			if (pathKeyToForeignKey.size() > 0 || pathKeyToTuple.size() > 0) {
				throw new UnsupportedOperationException("Caches currently can only deal with values");
			}

			foundTuples = cache.getTuples(attributePathKeyToValue);
		} else {
			foundTuples = dataSet.getTuplesByContent(entityCodeName, attributePathKeyToValue, pathKeyToForeignKey, pathKeyToTuple);
		}

		resolveLog.debug("Found " + foundTuples.size() + " tuples in import data.");
		return foundTuples;
	}

	/**
	 * Delete the AttributeData data of all children of a given node. This is
	 * called when a node has been resolved, then references below the node are
	 * either useless or even dangerous.
	 * 
	 * @param dataTuple
	 *            data tuple.
	 * @param node
	 *            node for which any child AttributeData will be deleted.
	 */
	private void deleteChildren(DataTuple dataTuple, ForeignKeyNode node) {
		List<ForeignKeyEdge> childEdges = node.getChildEdges();
		for (ForeignKeyEdge edge : childEdges) {
			String pathKey = edge.getPathKey();
			dataTuple.deleteAttributeData(pathKey);
		}

		String currNodePathKey = node.getPathKey();
		List<Attribute> attributes = node.getAttributes();
		for (Attribute attribute : attributes) {
			String attributeCodeName = attribute.getCodeName();
			String pathKey = currNodePathKey + ImpExpSchema.getPathSeparator() + attributeCodeName;
			dataTuple.deleteAttributeData(pathKey);
		}
	}

	/**
	 * Process a foreign key graph. The method is called recursively at
	 * descendants of not yet resolved tree elements. The result is a list of
	 * the tree nodes which were resolved during this call.
	 * 
	 * @param dataSet
	 *            data set
	 * @param dataTuple
	 *            data tuple
	 * @param node
	 *            currently processed node
	 * @param isRootNode
	 *            indicates if the node is a root node of a not yet resolved
	 *            tree.
	 * @return list of processed nodes.
	 */
	private List<ForeignKeyNode> processNode(ImportContext importContext, DataSet dataSet, DataTuple dataTuple, ForeignKeyNode node, boolean isRootNode) {
		iterationLog.debug("ProcessNode started for node " + node.getPathKey());
		// For a root node, "finished" means all its references already hold data, so there is
		// nothing left to do. Any other finished node has all inputs in place and can now be
		// looked up.
		if (isNodeFinished(node, dataTuple)) {
			if (isRootNode) {
				iterationLog.debug("==> ProcessNode considers the root node for entity " + node.getEntityCodeName() + " finished");
				List<ForeignKeyNode> processedNodes = new ArrayList<ForeignKeyNode>();
				return processedNodes;
			} else {
				iterationLog.debug("==> ProcessNode considers node " + node.getPathKey() + " finished, calls resolveNode");
				return resolveNode(importContext, dataSet, dataTuple, node);
			}
		}

		else {
			List<ForeignKeyNode> processedNodes = new ArrayList<ForeignKeyNode>();

			List<ForeignKeyEdge> childEdges = node.getChildEdges();

			for (ForeignKeyEdge edge : childEdges) {
				// This is never the root node
				ForeignKeyNode outNode = edge.getOutNode();
				String edgePathKey = edge.getPathKey();

				iterationLog.debug("==> ProcessNode considers recursive call for edge " + edgePathKey + " to node " + outNode.getPathKey());

				// Edges that already have attribute data were resolved earlier, or nulled, and are
				// not descended again. This keeps repeated passes from redoing work.
				if (!dataTuple.hasAttributeData(edgePathKey)) {
					// Recursion goes depth-first, so the deepest references are resolved first. A
					// parent node becomes resolvable only in a later call, once all its child
					// edges have data.
					List<ForeignKeyNode> currNodes = processNode(importContext, dataSet, dataTuple, outNode, false);
					for (ForeignKeyNode currNode : currNodes) {
						processedNodes.add(currNode);
					}
				}
			}

			return processedNodes;
		}
	}

	/**
	 * Checks and converts all values contained in the data sets. This is done
	 * by checking with information from the {@link DataModel} and
	 * {@link DataSet}. This method iterates all imported data tuples and calls
	 * {@link #checkAndConvertRawTypes(DataModel, DataSet, DataTuple)}.
	 * 
	 * @param dataModel
	 *            Data model.
	 * @param dataSet
	 *            Imported data.
	 */
	private void checkAndConvertRawTypes(DataModel dataModel, DataSet dataSet) {
		progressLog.debug("Starting checkAndConvertRawTypes");

		List<DataTuple> tuples = dataSet.getAllTuples();
		for (DataTuple tuple : tuples) {
			checkAndConvertRawTypes(dataModel, dataSet, tuple);
		}

		progressLog.debug("Finishing checkAndConvertRawTypes");
	}

	/**
	 * This method checks and converts the values of an imported data tuple to
	 * the DB types given by the data model.
	 * 
	 * @param dataModel
	 *            Data model.
	 * @param dataSet
	 *            Imported data.
	 * @param dataTuple
	 *            Tuple to be checked and converted.
	 */
	private void checkAndConvertRawTypes(DataModel dataModel, DataSet dataSet, DataTuple dataTuple) {
		String entityCodeName = dataTuple.getEntityCodeName();

		Set<String> pathKeys = dataTuple.getAllPathKeys();

		for (String pathKey : pathKeys) {
			int dbType = ImpExpSchema.getDBType(dataModel, entityCodeName, pathKey);

			AttributeData attributeData = dataTuple.getAttributeData(pathKey);

			if (attributeData.isValue()) {
				Object value = attributeData.getValue();
				Object convertedVariant = checkAndConvertRawType(dataTuple, pathKey, dbType, value);
				// The converted value replaces the raw string in place. Later matching therefore
				// compares typed values, for example the Integer 42 instead of the text "42".
				dataTuple.setValue(pathKey, convertedVariant);
			}
		}
	}

	/**
	 * Checks a value against the expected type and converts it.
	 * 
	 * @param dataTuple
	 *            data tuple containing the object.
	 * @param pathKey
	 *            path key of the path to the attribute.
	 * @param expectedType
	 *            expected type.
	 * @param value
	 *            object to be checked.
	 * @return converted or type checked object.
	 */
	private Object checkAndConvertRawType(DataTuple dataTuple, String pathKey, int expectedType, Object value) {
		// Null passes through unchanged. Only non-null values are parsed against the expected
		// type.
		if (value == null) {
			return null;
		}

		String str = value.toString();
		ImportProblemDetails details = new ImportProblemDetails();
		details.setPathKey(pathKey);
		details.setEntityCodeName(dataTuple.getEntityCodeName());
		details.setValue(value.toString());

		if (DBTypeHelper.isIntValue(expectedType)) {
			try {
				// Integer.parseInt accepts no surrounding whitespace and no values beyond int
				// range. For example, "2147483648" fails here and is reported as a syntax error.
				return Integer.parseInt(str);
			} catch (NumberFormatException nfe) {
				details.setExpectedType(ImportTypes.INTEGER);
				String message = "For path " + pathKey + " of entity " + dataTuple.getEntityCodeName() + ", an integer value (exact type "
						+ expectedType + ") is expected.  The value " + value + " could not be parsed.";
				throw new ImportExportException(ImportProblem.INCORRECT_VALUE_SYNTAX, details, message);
			}
		} else if (DBTypeHelper.isLongValue(expectedType)) {
			try {
				return Long.parseLong(str);
			} catch (NumberFormatException nfe) {
				details.setExpectedType(ImportTypes.LONG);
				String message = "For path " + pathKey + " of entity " + dataTuple.getEntityCodeName() + ", an long value (exact type "
						+ expectedType + ") is expected.  The value " + value + " could not be parsed.";
				throw new ImportExportException(ImportProblem.INCORRECT_VALUE_SYNTAX, details, message);
			}
		} else if (DBTypeHelper.isDoubleValue(expectedType)) {
			try {
				return Double.parseDouble(str);
			} catch (NumberFormatException nfe) {
				details.setExpectedType(ImportTypes.DOUBLE);
				String message = "For path " + pathKey + " of entity " + dataTuple.getEntityCodeName() + ", an double value (exact type "
						+ expectedType + ") is expected.  The value " + value + " could not be parsed.";
				throw new ImportExportException(ImportProblem.INCORRECT_VALUE_SYNTAX, details, message);
			}
		} else if (DBTypeHelper.isBooleanValue(expectedType)) {
			// Only the exact lowercase strings "true" and "false" are accepted. "TRUE" or "1" are
			// syntax errors.
			if ("true".equals(str)) {
				return Boolean.valueOf(true);
			} else if ("false".equals(str)) {
				return Boolean.valueOf(false);
			} else {
				details.setExpectedType(ImportTypes.BOOLEAN);
				String message = "For path " + pathKey + " of entity " + dataTuple.getEntityCodeName() + ", a boolean value (exact type " + expectedType
						+ ") is expected.  The value " + value + " could not be parsed.";
				throw new ImportExportException(ImportProblem.INCORRECT_VALUE_SYNTAX, details, message);
			}
		} else if (DBTypeHelper.isString(expectedType)) {
			return value;
		} else {
			throw new ImportExportException("For path " + pathKey + " of entity " + dataTuple.getEntityCodeName() + ", a value of type " + expectedType
					+ " is expected.  This is not supported by this code.  Please improve the importer.");
		}
	}

	/**
	 * Checks and converts the values prior to attempting to resolve the
	 * references. The method checks whether all given path keys also do exist
	 * in the schema. Also, certain entity specific operations might be carried
	 * out here.
	 * 
	 * @param importContext
	 *            Import context containing the import strategies for all
	 *            entities involved.
	 * @param dataSet
	 *            Tuples of the import data set.
	 */
	private void checkAndConvertBeforeResolve(ImportContext importContext, DataSet dataSet) {
		checkAndConvertLog.debug("Starting checkAndConvertBeforeResolve");

		List<DataTuple> tuples = dataSet.getAllTuples();

		// PASS 1: Entity specific checks and conversions.
		for (DataTuple dataTuple : tuples) {
			String entityCodeName = dataTuple.getEntityCodeName();

			ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);

			importStrategy.checkAndConvertBeforeResolve(dataTuple);
		}

		// PASS 2: General checks. Check if the attributes in the given tuples
		// are also known by the schema.
		tuples = dataSet.getAllTuples();
		for (DataTuple dataTuple : tuples) {
			String entityCodeName = dataTuple.getEntityCodeName();

			ImpExpSchema schema = dataSet.getSchema(entityCodeName);
			if (schema == null) {
				throw new ImportExportException("No Schema found for entity (= table) " + entityCodeName);
			}

			Map<String, List<Path>> attributeCodeNameToPathKeys = schema.getAttributePaths();
			if (attributeCodeNameToPathKeys == null) {
				throw new ImportExportException("Found no attributeDBNameToPathKeys map for entity " + schema.getEntityCodeName());
			}

			Set<String> knownPathKeys = new HashSet<String>();
			for (List<Path> pathKeyList : attributeCodeNameToPathKeys.values()) {
				for (Path currPathKey : pathKeyList) {
					String currPathKeyString = "";
					// Rebuilds the dotted form of a path to compare with the tuple's path keys.
					// For example, the segments [a, b, c] give "a.b.c", with no trailing dot.
					for (int n = 0; n < currPathKey.size(); n++) {
						currPathKeyString = currPathKeyString + currPathKey.get(n);
						currPathKeyString = currPathKeyString + ((n < currPathKey.size() - 1) ? "." : "");
					}

					knownPathKeys.add(currPathKeyString);
				}
			}

			Set<String> givenPathKeys = dataTuple.getAllPathKeys();

			for (String givenPathKey : givenPathKeys) {
				// Any column path the schema does not know aborts the whole import, so a
				// misspelled header fails early instead of being silently dropped.
				if (!knownPathKeys.contains(givenPathKey)) {
					String knownPathKeyString = "";
					for (String knownPathKey : knownPathKeys) {
						knownPathKeyString = knownPathKeyString + knownPathKey + " ";
					}

					ImportProblemDetails details = new ImportProblemDetails();
					details.setValues(knownPathKeys);
					details.setPathKey(givenPathKey);
					details.setEntityCodeName(entityCodeName);

					String message = "Found an unknown path: " + givenPathKey + " --- This path is not defined for entity " + entityCodeName
							+ " according to the data model.  Known are: " + knownPathKeyString;
					throw new ImportExportException(ImportProblem.UNDEFINED_PATH, details, message);
				}
			}
		}

		checkAndConvertLog.debug("Finishing checkAndConvertBeforeResolve");
	}

	/*
	 * Maps the import data to the database: for every tuple, the tuples with
	 * the same import/export key are searched on the database. If there is
	 * none, the tuple will be inserted; if there is exactly one, it will be
	 * overwritten; if there are several, an exception is thrown. Tuples whose
	 * import/export key references not yet mapped tuples of the import data
	 * are postponed to a later step, until no more progress is made.
	 */
	private void mapToDatabaseTuples(ImportCallback importCallback, ImportContext importContext, DataModel dataModel, DataSet dataSet) {
		// Initialization
		mapToDBLog.debug("Starting mapToDatabaseTuples(DataSet)");

		List<DataTuple> newUnfinishedTuples = dataSet.getAllTuples();

		// Every tuple starts with a null primary key, because
		// containsReferencesToUnMappedDataTuples treats a null primary key on a referenced tuple
		// as "not yet mapped". A stale key left over from earlier processing would let a dependent
		// tuple be matched too early.
		for (DataTuple tuple : newUnfinishedTuples) {
			tuple.setPrimaryKey(null);
		}

		int stepNumber = 1;
		List<DataTuple> unfinishedTuples = new ArrayList<DataTuple>();

		// Step until no more progress is made.
		while (unfinishedTuples.size() != newUnfinishedTuples.size()) {
			importCallback.setIteration(ImportState.MAPPING_TO_DATABASE, stepNumber, newUnfinishedTuples.size());
			mapToDBLog.debug("Step " + stepNumber + ", unfinished tuples last time: " + unfinishedTuples.size() + ", this time: " + newUnfinishedTuples.size());
			unfinishedTuples = new ArrayList<DataTuple>();
			unfinishedTuples.addAll(newUnfinishedTuples);

			int loopNumber = 1;
			newUnfinishedTuples = new ArrayList<DataTuple>();

			// Iterate through all unfinished tuples
			for (DataTuple tuple : unfinishedTuples) {
				String entityCodeName = tuple.getEntityCodeName();
				ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);
				boolean insertAlways = importStrategy.insertAlways(tuple);
				mapToDBLog.debug("Verarbeite Tupel " + loopNumber + " vom Typ " + entityCodeName + ", insertAlways = " + insertAlways);

				if (!insertAlways) {
					// A tuple whose imp/exp key points at an unmapped import tuple cannot be
					// looked up yet: its key value is still unknown. So it is retried in the next
					// step.
					if (containsReferencesToUnMappedDataTuples(dataModel, tuple)) {
						mapToDBLog.debug("Tupel enthaelt Referenzen zu noch nicht verarbeiteten Tupeln, " + "stelle es zurueck.");
						// don't process this tuple now
						newUnfinishedTuples.add(tuple);
					} else {
						List<Object> primaryKeys = findEqualTuplesOnDatabase(importContext, dataModel, tuple);

						// No database match means the tuple is new. A null primary key then makes
						// writeToDatabase insert it.
						if (primaryKeys.size() == 0)
						// no match on the database: it's a new tuple
						{
							mapToDBLog.debug("Kein passendes Tupel auf der Datenbank gefunden, " + "daher wird es neu eingefuegt.");
							tuple.setPrimaryKey(null);
						} else if (primaryKeys.size() != 1)
						// more than one match on the database
						{
							Set<String> pks = new HashSet<String>();

							String ids = "";
							// Only the first ten ids go into the message text, but details
							// receives every id.
							for (int n = 0; n < primaryKeys.size() && n < 10; n++) {
								ids = ids + (n == 0 ? "" : ", ") + primaryKeys.get(n).toString();
							}
							for (int n = 0; n < primaryKeys.size(); n++) {
								pks.add(primaryKeys.get(n).toString());
							}

							mapToDBLog.debug("Mehr als ein passendes Tupel auf der Datenbank gefunden, " + "ids " + ids);
							ImportProblemDetails details = new ImportProblemDetails();
							details.setValues(pks);
							details.setEntityCodeName(entityCodeName);

							String message = "Two or more tuples on the database are equal with respect to the import/export key."
									+ " Have a look on the tuples with primary keys " + ids + " of table " + entityCodeName
									+ " (at most 10 are given in this message).  Thus, the algorithm cannot decide which tuple to overwrite.";
							throw new ImportExportException(ImportProblem.EQUAL_TUPLES_ON_DB, details, message);
						} else {
							mapToDBLog.debug("Genau ein passendes Tupel auf der Datenbank gefunden, " + "id " + primaryKeys.get(0).toString()
									+ ", ueberschreibe es.");
							tuple.setPrimaryKey(primaryKeys.get(0));
						}
					}
				} else {
					// Tuples marked insert-always skip the lookup and are always written as new
					// rows, even if an equal row already exists.
					tuple.setPrimaryKey(null);
				}

				if (loopNumber % 500 == 0) {

					String message = "Mapped " + loopNumber + " tuples to the database.";
					statusMessageManager.generateStatusMessage(message);
					importCallback.setStateMessage(message);
				}
				importCallback.setTupleNumber(loopNumber);
				loopNumber++;
			}
			stepNumber++;
		}

		mapToDBLog.debug("Finishing mapToDatabaseTuples(DataSet)");
	}

	/**
	 * Check whether the import/export key attributes of the data tuple
	 * reference tuples which have not been mapped by mapToDatabaseTuples yet,
	 * i.e. whose primary key is still <code>null</code>.
	 * 
	 * @param tuple
	 *            Tuple to be checked.
	 * @return <code>true</code> if there are references to not yet processed
	 *         tuples.
	 */
	private boolean containsReferencesToUnMappedDataTuples(DataModel dataModel, DataTuple tuple) {
		String entityCodeName = tuple.getEntityCodeName();
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);

		if (entity.hasImpExpKey()) {
			List<Attribute> impExpKeyAttributes = entity.getImpExpKey();

			// check for references to DataTuple
			for (Attribute attribute : impExpKeyAttributes) {
				String attributeCodeName = attribute.getCodeName();

				if (tuple.hasAttributeData(attributeCodeName)) {
					AttributeData attributeData = tuple.getAttributeData(attributeCodeName);

					if (attributeData.isForeignKeyToDataTuple()) {
						DataTuple foreignTuple = attributeData.getForeignKeyToDataTuple();
						Object foreignPrimaryKey = foreignTuple.getPrimaryKey();
						// A null primary key means the referenced tuple has not been matched to an
						// existing row. The key is also null when the match search ended with
						// "insert as new".
						if (foreignPrimaryKey == null) {
							return true;
						}
					}
				}
			}

			return false;
		} else {
			throw new ImportExportException("No import/export key defined for entity (= table) " + entityCodeName + ".  Please define one in the data model.");
		}
	}

	/**
	 * <p>
	 * check the dataSet for duplicates with respect to the import/export key.
	 * If two or more equal tuples are found in the import data, an exception is
	 * thrown.
	 * </p>
	 * <p>
	 * Tuples whose import/export key references not yet checked tuples are
	 * postponed to a later step, until no more progress is made.
	 * </p>
	 */
	private void checkForDuplicatesInImportData(ImportCallback importCallback, ImportContext importContext, DataModel dataModel, DataSet dataSet) {
		duplicateCheckLog.debug("Starting checkForDuplicatesInImportData(DataSet*)");

		List<DataTuple> newUnfinishedTuples = dataSet.getAllTuples();
		// Clearing the flag first is required: containsReferencesToUnfinishedDataTuples postpones
		// a tuple until every tuple referenced by its imp/exp key has this flag set.
		for (DataTuple tuple : newUnfinishedTuples) {
			// Mark tuple as yet not processed
			tuple.setDuplicateCheckPassed(false);
		}

		int stepNumber = 1;
		List<DataTuple> unfinishedTuples = new ArrayList<DataTuple>();
		// Same fixed-point scheme as mapToDatabaseTuples. The loop stops once a step postpones
		// exactly as many tuples as it was given, so tuples whose references never pass the check
		// are silently left unchecked and raise no error.
		while (unfinishedTuples.size() != newUnfinishedTuples.size()) {
			duplicateCheckLog.debug("Step " + stepNumber + ", unfinished tuples last time: " + unfinishedTuples.size() + ", this time: "
					+ newUnfinishedTuples.size());
			unfinishedTuples = new ArrayList<DataTuple>();
			for (DataTuple tuple : newUnfinishedTuples) {
				unfinishedTuples.add(tuple);
			}

			int loopNumber = 1;
			importCallback.setIteration(ImportState.CHECKING_FOR_DUPLICATES, stepNumber, unfinishedTuples.size());
			newUnfinishedTuples = new ArrayList<DataTuple>();
			for (DataTuple tuple : unfinishedTuples) {
				String entityCodeName = tuple.getEntityCodeName();
				ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);
				boolean insertAlways = importStrategy.insertAlways(tuple);
				duplicateCheckLog.debug("Verarbeite Tupel " + loopNumber + " vom Typ " + entityCodeName + ", insertAlways = " + insertAlways);
				// Tuples that are always inserted are neither checked nor flagged as passed. A
				// tuple whose imp/exp key references such a tuple is therefore postponed in every
				// step and ends up unchecked.
				if (!insertAlways) {
					if (containsReferencesToUnfinishedDataTuples(dataModel, tuple)) {
						duplicateCheckLog.debug("Tupel enthaelt Referenzen zu noch nicht geprueften Tupeln, " + "stelle es zurueck.");
						newUnfinishedTuples.add(tuple);
					} else {
						List<DataTuple> equalTuples = findEqualTuplesInImportData(importContext, dataModel, dataSet, tuple);
						// The tuple being checked is itself part of the import data and matches
						// its own key, so exactly one hit is the normal case. Two or more hits
						// mean a real duplicate.
						if (equalTuples.size() >= 2) {
							duplicateCheckLog.debug("Es wurden " + equalTuples.size() + " Tupel gefunden.");
							Map<String, String> originalData = equalTuples.get(0).getOriginalPathKeyToData();
							String originalEntityCodeName = equalTuples.get(0).getEntityCodeName();
							String originalContent = "";
							for (String originalAttributeCodeName : originalData.keySet()) {
								originalContent = originalContent + originalAttributeCodeName + " = " + originalData.get(originalAttributeCodeName) + "\n";
							}

							ImportProblemDetails details = new ImportProblemDetails();
							details.setEntityCodeName(originalEntityCodeName);
							details.setKeyToValue(originalData);

							String message = "Found at least two tuples in the import data which are equal with respect to the "
									+ " import/export key.  One of them belongs to table " + originalEntityCodeName
									+ " and has the following content: \n" + originalContent;
							throw new ImportExportException(ImportProblem.EQUAL_TUPLES_IN_IMPORT_DATA, details, message);
						} else {
							tuple.setDuplicateCheckPassed(true);
						}
					}
				}

				importCallback.setTupleNumber(loopNumber);
				if (loopNumber % 500 == 0) {
					String message = "Checked for duplicates on " + loopNumber + " tuples.";
					statusMessageManager.generateStatusMessage(message);
					importCallback.setStateMessage(message);
				}
				loopNumber++;
			}
			stepNumber++;
		}
		duplicateCheckLog.debug("Finishing checkForDuplicatesInImportData(DataSet*)");
	}

	/**
	 * Checks whether the tuple contains references to not yet processed tuples.
	 * 
	 * @param dataModel
	 *            DataModel of the database.
	 * @param tuple
	 *            Tuple to be checked.
	 * @return <true> if there are references to not yet processed tuples.
	 */
	private boolean containsReferencesToUnfinishedDataTuples(DataModel dataModel, DataTuple tuple) {
		String entityCodeName = tuple.getEntityCodeName();
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);

		if (entity.hasImpExpKey()) {
			List<Attribute> impExpKeyAttributes = entity.getImpExpKey();

			for (Attribute attribute : impExpKeyAttributes) {
				String attributeCodeName = attribute.getCodeName();

				if (tuple.hasAttributeData(attributeCodeName)) {
					AttributeData attributeData = tuple.getAttributeData(attributeCodeName);

					if (attributeData.isForeignKeyToDataTuple()) {
						DataTuple foreignTuple = attributeData.getForeignKeyToDataTuple();
						if (!foreignTuple.isDuplicateCheckPassed()) {
							// 'unresolved reference'
							return true;
						}
					}
				}
			}

			// no unresolved references
			return false;
		} else {
			throw new ImportExportException("No Import/Export Key defined for entity " + entityCodeName + ".  " + "Please define an import/export key in the data model.");
		}
	}

	/**
	 * Execute all necessary steps after save of every entity instance
	 * represented by DataTuples. This method iterates all DataTuples in the
	 * DataSet, gets the respective ImportStrategy from the ImportContext and
	 * calls postProcessAfterWrite for it.
	 * 
	 * @param importContext
	 *            ImportContext.
	 * @param dataSet
	 *            Tuples of the import data.
	 * @param importResult
	 *            Import Result which may be changed by ImportStrategies.
	 * @throws ImportExportException
	 *             (currently) iff the called methods do.
	 */
	private void postProcessAfterWrite(ImportCallback importCallback, ImportContext importContext, DataSet dataSet, ImportResult importResult) {
		logState(importCallback, ImportState.POST_PROCESSING_AFTER_WRITE, "Post processing after writing all data.");
		List<DataTuple> tuples = dataSet.getAllTuples();
		for (DataTuple tuple : tuples) {
			postProcessAfterWrite(importCallback, importContext, dataSet, tuple, importResult);
		}
	}

	/**
	 * Execute post processing steps of a single import. This method simply gets
	 * the ImportStrategy for the importing DataTuple's entity and calls
	 * {@link ImportStrategy#postProcessAfterWrite(DataTuple, ImportResult). }
	 * 
	 * @param importContext
	 *            ImportContext.
	 * @param dataSet
	 *            Tuples of the import data.
	 * @param importResult
	 *            Import result which may be changed by ImportStrategies.
	 * @throws ImportExportException
	 *             (Currently) iff the called methods do.
	 */
	private void postProcessAfterWrite(ImportCallback importCallback, ImportContext importContext, DataSet dataSet, DataTuple dataTuple, ImportResult importResult) {
		String entityCodeName = dataTuple.getEntityCodeName();
		ImportStrategy importStrategy = importContext.getImportStrategy(entityCodeName);
		importStrategy.postProcessAfterWrite(dataTuple, importResult);
	}

	/**
	 * Writes the import data set into the data base using the DAO of each
	 * entity. Tuples mapped to a database tuple overwrite it, the others are
	 * inserted.
	 * 
	 * @param importContext
	 *            import context.
	 * @param dataModel
	 *            data model of the DB.
	 * @param dataSet
	 *            import data which is to be written into the DB.
	 */
	private void writeToDatabase(ImportCallback importCallback, ImportContext importContext, DataModel dataModel, DataSet dataSet, ImportResult importResult) {
		writeLog.debug("Starting writeToDatabase");
		int loopNumber = 1;

		List<DataTuple> tuples = dataSet.getAllTuples();
		importCallback.setTotalTupleNumber(ImportState.WRITING_TO_DATABASE, tuples.size());
		for (DataTuple tuple : tuples) {

			int tupleId = tuple.getTupleId();
			writeLog.debug("Processing tuple " + tupleId);

			// Set (for insertion) or overwrite (for update) the primary key
			// value.
			String entityCodeName = tuple.getEntityCodeName();
			Entity entity = dataModel.getEntityByCodeName(entityCodeName);

			// Every imported entity must have a primary key attribute, because that key is how
			// rows are matched, updated, and later referenced.
			if (entity.hasPrimaryKeyAttribute()) {
				Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();
				String pkCodeName = primaryKeyAttribute.getCodeName();

				Object pk = tuple.getPrimaryKey();
				// A tuple matched to an existing row carries that row's key, so the DAO updates
				// that row instead of inserting a new one.
				if (pk != null) {
					writeLog.debug("==>  Overwriting tuple " + pk.toString());
					tuple.setValue(pkCodeName, tuple.getPrimaryKey());
				} else {
					writeLog.debug("==>  Inserting new tuple");
					tuple.setNull(pkCodeName);
				}
			} else {
				throw new ImportExportException("No primary key detected for entity " + entityCodeName);
			}

			// Write tuple
			ImportExportDAO dao = importContext.getDAO(entityCodeName);

			Map<String, Object> attributeCodeNameToValue = tuple.getAllAttributes();

			// Remember whether this is an insert
			boolean newInstance = !attributeCodeNameToValue.containsKey(entity.getPrimaryKeyAttribute().getCodeName());

			// After this call, the attribute map is expected to contain the primary key, including
			// a newly generated one. updatePrimaryKey reads it from there and throws if it is
			// missing.
			dao.insertOrUpdate(attributeCodeNameToValue);

			// Save primary key
			updatePrimaryKey(dataModel, attributeCodeNameToValue, tuple);

			if (newInstance) {
				importResult.instanceCreated(entityCodeName);
			} else {
				importResult.instanceUpdated(entityCodeName);
			}

			importCallback.setTupleNumber(loopNumber);
			if (loopNumber % 500 == 0) {
				importCallback.setStateMessage(loopNumber + " tuples written.");
				statusMessageManager.generateStatusMessage(loopNumber + " Datensaetze geschrieben.");
			}
			loopNumber++;
		}
		writeLog.debug("Finishing writeToDatabase");
	}

	/**
	 * Checks the blobs of the data set. Not implemented.
	 * 
	 * @param dataSet
	 *            data set.
	 */
	private void checkBLOBs(DataSet dataSet) {
		throw new IllegalArgumentException("Not yet implemented.");
	}

	/**
	 * Load the blobs of a dataTuple. Not implemented.
	 * 
	 * @param dataTuple
	 *            dataTuple.
	 */
	private void loadBLOBs(DataTuple dataTuple) {
		throw new IllegalArgumentException("Not yet implemented.");
	}

	/**
	 * Delete BLOBs from a data tuple. BLOB data, which is read from a CSV file,
	 * may be arbitrary big, which makes keeping it in memory dangerous. This
	 * method replaces the blob data by a NULL value.
	 * 
	 * @param dataModel
	 *            data model, - needed to find out the DB types of attributes
	 * @param dataTuple
	 *            tuple for which all large objects will be deleted.
	 */
	private void removeBLOBDataFromTuple(DataModel dataModel, DataTuple dataTuple) {
		String entityCodeName = dataTuple.getEntityCodeName();
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);
		Set<String> attributeCodeNames = dataTuple.getAllPathKeys();

		for (String attributeCodeName : attributeCodeNames) {
			Attribute attribute = entity.getAttributeByDBName(attributeCodeName);
			if (DBTypeHelper.isBlob(attribute.getDBType())) {
				AttributeData attributeData = dataTuple.getAttributeData(attributeCodeName);
				attributeData.setNull();
			}
		}
	}

	/*
	 * Replaces foreign key references to DataTuples by references to the
	 * database, using the primary keys the referenced tuples got when they
	 * were written, and writes the changed tuples again.
	 */
	private void updateForeignReferences(ImportCallback importCallback, ImportContext importContext, DataModel dataModel, DataSet dataSet) {
		updateFRLog.debug("Starting updateForeignReferences");
		int loopNumber = 1;
		List<DataTuple> tuples = dataSet.getAllTuples();
		importCallback.setTotalTupleNumber(ImportState.UPDATING_FOREIGN_KEYS, tuples.size());
		for (DataTuple tuple : tuples) {

			boolean tupleChanged = false;
			int tupleId = tuple.getTupleId();
			updateFRLog.debug("==>  Processing tuple " + tupleId);

			Set<String> attributeCodeNames = tuple.getAllPathKeys();
			for (String attributeCodeName : attributeCodeNames) {
				AttributeData attributeData = tuple.getAttributeData(attributeCodeName);
				if (attributeData.isForeignKeyToDataTuple()) {
					DataTuple destinationTuple = attributeData.getForeignKeyToDataTuple();
					// The referenced tuple's key is read from its entity's primary key attribute,
					// where updatePrimaryKey stored it when the tuple was written.
					String destinationPrimaryKeyCodeName = dataModel.getEntityByCodeName(destinationTuple.getEntityCodeName()).getPrimaryKeyAttribute().getCodeName();
					Object destinationPrimaryKey = destinationTuple.getAttributeData(destinationPrimaryKeyCodeName).getValue();
					tuple.setForeignKeyToDB(attributeCodeName, destinationPrimaryKey);
					tupleChanged = true;
					updateFRLog.debug("==> Processing attribute " + attributeCodeName + " ... Is a foreign key to DataTuple, " + "set it to fk "
							+ destinationPrimaryKey.toString());
				} else {
					updateFRLog.debug("==> Processing attribute " + attributeCodeName + " ... Is not a foreign key to DataTuple");
				}
			}

			// Only tuples whose references actually changed are written a second time. Tuples
			// without import-data references keep the single write from writeToDatabase.
			if (tupleChanged) {
				// call insertOrUpdate again to store the changed references
				updateFRLog.debug("==> Tuple has changed, calling insertOrUpdate");

				String entityCodeName = tuple.getEntityCodeName();
				ImportExportDAO dao = importContext.getDAO(entityCodeName);

				Map<String, Object> attributeCodeNameToValue = tuple.getAllAttributes();

				dao.insertOrUpdate(attributeCodeNameToValue);

				// Save primary key
				updatePrimaryKey(dataModel, attributeCodeNameToValue, tuple);
			}
			importCallback.setTupleNumber(loopNumber);
			if (loopNumber % 500 == 0) {
				importCallback.setStateMessage("Adjusting foreign keys, processed " + loopNumber + " tuples.");
				statusMessageManager.generateStatusMessage("Passe Fremdschluessel an: " + loopNumber + " Datensaetze bearbeitet");
			}
			loopNumber++;
		}
		updateFRLog.debug("Finishing updateForeignReferences");

	}

	/**
	 * Stores the primary key value found in the written attribute map in the
	 * data tuple.
	 * 
	 * @param dataModel
	 *            data model describing the entities.
	 * @param attributeCodeNameToValue
	 *            attribute values which were written to the database.
	 * @param dataTuple
	 *            data tuple.
	 */
	private void updatePrimaryKey(DataModel dataModel, Map<String, Object> attributeCodeNameToValue, DataTuple dataTuple) {
		String entityCodeName = dataTuple.getEntityCodeName();
		Entity entity = dataModel.getEntityByCodeName(entityCodeName);

		Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();

		if (primaryKeyAttribute == null) {
			throw new ImportExportException("No primary key found for entity " + entityCodeName + ", needing one.");
		}
		String primaryKeyCodeName = primaryKeyAttribute.getCodeName();

		if (!attributeCodeNameToValue.containsKey(primaryKeyCodeName)) {
			throw new ImportExportException("Called updatePrimaryKey for a DataTuple of entity " + dataTuple + " without primary key " + primaryKeyCodeName
					+ " being registered in the " + "attributeDBNameToValue map.");
		} else {
			dataTuple.setValue(primaryKeyCodeName, attributeCodeNameToValue.get(primaryKeyCodeName));
		}
	}

	/**
	 * Sets the value of an attribute of the dataTuple, or NULL if the value is
	 * null or empty.
	 * 
	 * @param dataTuple
	 * @param attributeCodeName
	 * @param value
	 */
	protected void setValue(DataTuple dataTuple, String attributeCodeName, String value) {
		// Both null and the empty string become NULL, the same convention parseContents uses for
		// empty cells.
		if (value == null || value.length() == 0) {
			dataTuple.setNull(attributeCodeName);
		} else {
			dataTuple.setValue(attributeCodeName, value);
		}
	}
}
