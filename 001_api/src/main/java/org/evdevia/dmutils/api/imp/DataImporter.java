/*
 * Declares two importData overloads, one taking a file name and one a File, each given an
 * ImportCallback, a DataModel and an ImportContext, and returning an ImportResult.
 */
package org.evdevia.dmutils.api.imp;

import java.io.File;

import org.evdevia.dmutils.api.helper.ImportContext;
import org.evdevia.dmutils.api.model.DataModel;

/**
 * Interface for importing data from files.
 */
public interface DataImporter {

	public ImportResult importData(ImportCallback callback,
								   DataModel dataModel,
								   String fileName,
								   ImportContext context);

	public ImportResult importData(ImportCallback callback,
								   DataModel dataModel,
								   File file,
								   ImportContext context);
}
