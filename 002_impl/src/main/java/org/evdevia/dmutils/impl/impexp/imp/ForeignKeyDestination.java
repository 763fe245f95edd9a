/*
 * Records where an imported reference points: nowhere, to a database key, or to a loaded data
 * tuple, with isNull and the two pointsTo checks telling these apart.
 */
package org.evdevia.dmutils.impl.impexp.imp;

import org.evdevia.dmutils.api.imp.DataTuple;

public class ForeignKeyDestination {
	private boolean fkIsNull;
	
	private Object keyInDatabase;
	
	private DataTuple loadedTuple;
	
	public ForeignKeyDestination() {
		fkIsNull = true;
		keyInDatabase = null;
		loadedTuple = null;
	}
	
	/**
	 * A null key here gives a destination that is neither null nor pointing to the database.
	 */
	public ForeignKeyDestination(Object keyInDatabase) {
		fkIsNull = false;
		this.keyInDatabase = keyInDatabase;
		loadedTuple = null;
	}
	
	public ForeignKeyDestination(DataTuple loadedTuple) {
		fkIsNull = false;
		keyInDatabase = null;
		this.loadedTuple = loadedTuple;
	}
	
	public boolean isNull() {
		return fkIsNull;
	}
	
	public boolean pointsToDatabase() {
		return keyInDatabase != null;
	}
	
	public Object getKeyInDatabase() {
		return keyInDatabase;
	}
	
	/**
	 * Both setters clear the null flag but leave the other target as it was, so both targets can
	 * be set at once.
	 */
	public void setKeyInDatabase(Object keyInDatabase) {
		this.keyInDatabase = keyInDatabase;
		fkIsNull = false;
	}
	
	public boolean pointsToTuple() {
		return loadedTuple != null;
	}
	
	public DataTuple getLoadedTuple() {
		return loadedTuple;
	}
	
	public void setLoadedTuple(DataTuple loadedTuple) {
		this.loadedTuple = loadedTuple;
		fkIsNull = false;
	}

}
