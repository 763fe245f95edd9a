package org.evdevia.dmutils.api.imp;

import java.io.Serializable;
import java.util.List;

import org.evdevia.dmutils.api.common.ImportProblem;
import org.evdevia.dmutils.api.common.ImportProblemDetails;

/**
 * Progress and outcome of an import, shared between the importing thread and readers, so every
 * accessor is synchronized.
 */
public class ImportCallback implements Serializable {
	private static final long serialVersionUID = 140044550923340997L;

	public enum ImportState {
		/*
		 * all states in correct order.
		 */
		NOT_RUNNING,
		/*
		 * Basic check of file data content
		 */
		STARTED,
		/**
		 * These three states carry no comment and keep their place in the declared order.
		 */
		CONVERTING_TO_CSV,
		CONVERTING_TO_ODS,
		PARSING_DATA,
		/*
		 * checking basic data types, such as proper formatting of numbers and date fields.
		 */
		SYNTAX_CHECK_OF_BASIC_TYPES,
		/*
		 * Pre-fill caches in order to avoid querying the database in the next step.
		 */
		INITIALIZING_CACHES,
		/*
		 * Step: is checking honoring schema constraints, such as ensuring that no null is written into a NOT NULL field.
		 * Convert types from strings to actual types.
		 */
		CHECKING_AND_CONVERTING,
		/*
		 * resolve all foreign keys to integer values out of caches.
		 * The check in the previous step might already have failed, but all foreign keys which are non-nullable are
		 * being checked, as well as foreign keys which are referenced by other attributes are being checked as well.
		 */
		RESOLVING_FOREIGN_KEYS,
		/*
		 * convert from ImportExport value to database value.
		 */
		MAPPING_TO_DATABASE,
		/**
		 * Placed after mapping and before writing.
		 */
		CHECKING_FOR_DUPLICATES,
		/*
		 * write all tuples to the database, if the importOnError flag is set to true. Otherwise, only write after
		 * "all" checked and previous steps succeeded, and check for foreign keys again if they have become non existant
		 * during that time (usually abnormal situation).
		 */
		WRITING_TO_DATABASE,
		/*
		 * Make sure the 2nd pass attributes get updated.
		 */
		UPDATING_FOREIGN_KEYS,
		/*
		 * postprocess: do some job after the write.
		 */
		POST_PROCESSING_AFTER_WRITE,
		FINISHED
	};

	private ImportState state = ImportState.NOT_RUNNING;
	/**
	 * Null means no iteration or tuple count applies to the current state.
	 */
	private Integer iteration = null;
	private Integer tupleNumber = null;
	private Integer totalTupleNumber = null;
	private String stateMessage;
	private boolean isCancelled;
	private boolean isDone;
	private boolean isFailed = false;
	private long finishedMillis;
	private ImportResult importResult;
	private String exceptionMessage;
	private ImportProblem importProblem;
	private List<ImportProblemDetails> exceptionDetails;

	public synchronized void setTupleNumber(Integer tupleNumber) {
		this.tupleNumber = tupleNumber;
	}

	public synchronized Integer getTupleNumber() {
		return tupleNumber;
	}

	/**
	 * Changes the state but leaves iteration and tupleNumber as they were.
	 */
	public synchronized void setTotalTupleNumber(ImportState importState, Integer totalTupleNumber) {
		this.state = importState;
		this.totalTupleNumber = totalTupleNumber;
	}

	public synchronized Integer getTotalTupleNumber() {
		return totalTupleNumber;
	}

	public synchronized void setIteration(Integer iteration) {
		this.iteration = iteration;
	}

	public synchronized Integer getIteration() {
		return iteration;
	}

	/**
	 * Starts an iteration within a state, so the tuple count restarts at 0.
	 */
	public synchronized void setIteration(ImportState importState, Integer iteration, Integer totalTupleNumber) {
		this.state = importState;
		this.iteration = iteration;
		this.totalTupleNumber = totalTupleNumber;
		this.tupleNumber = 0;
	}

	/**
	 * Starts a single tuple loop without iterations and keeps the current state.
	 */
	public synchronized void setTupleLoop(Integer totalTupleNumber) {
		this.iteration = null;
		this.totalTupleNumber = totalTupleNumber;
		this.tupleNumber = 0;
	}

	public synchronized ImportState getState() {
		return state;
	}

	/**
	 * A new state clears iteration and tuple progress.
	 */
	public synchronized void setState(ImportState state) {
		this.state = state;
		this.iteration = null;
		this.tupleNumber = null;
	}

	public synchronized void setState(ImportState state, Integer tupleNumber) {
		this.state = state;
		this.iteration = null;
		this.tupleNumber = tupleNumber;
	}

	/**
	 * Updates progress only; the state is kept.
	 */
	public synchronized void setState(Integer iteration, Integer tupleNumber) {
		this.iteration = iteration;
		this.tupleNumber = tupleNumber;
	}

	public synchronized void setState(Integer tupleNumber) {
		this.tupleNumber = tupleNumber;
	}

	public synchronized void setStateMessage(String stateMessage) {
		this.stateMessage = stateMessage;
	}

	public synchronized String getStateMessage() {
		return stateMessage;
	}

	public synchronized void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

	public synchronized boolean isCancelled() {
		return isCancelled;
	}

	public synchronized void setDone(boolean isDone) {
		this.isDone = isDone;
	}

	public synchronized boolean isDone() {
		return isDone;
	}

	public synchronized void setFinishedMillis(long finishedMillis) {
		this.finishedMillis = finishedMillis;
	}

	public synchronized long getFinishedMillis() {
		return finishedMillis;
	}

	public synchronized void setFailed(boolean failed) {
		this.isFailed = failed;
	}

	public synchronized boolean isFailed() {
		return isFailed;
	}

	public synchronized void setResult(ImportResult importResult) {
		this.importResult = importResult;
	}

	public synchronized ImportResult getResult() {
		return importResult;
	}

	public synchronized void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public synchronized String getExceptionMessage() {
		return exceptionMessage;
	}

	public synchronized void setImportProblem(ImportProblem importProblem) {
		this.importProblem = importProblem;
	}

	public synchronized ImportProblem getImportProblem() {
		return importProblem;
	}

	public synchronized void setExceptionDetails(List<ImportProblemDetails> exceptionDetails) {
		this.exceptionDetails = exceptionDetails;
	}

	public synchronized List<ImportProblemDetails> getExceptionDetails() {
		return exceptionDetails;
	}
}
