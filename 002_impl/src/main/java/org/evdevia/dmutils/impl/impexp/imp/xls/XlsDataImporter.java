package org.evdevia.dmutils.impl.impexp.imp.xls;

import java.io.File;
import java.util.ArrayList;

import org.evdevia.dmutils.api.helper.ImportContext;
import org.evdevia.dmutils.api.imp.DataSet;
import org.evdevia.dmutils.api.imp.ImportResult;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.impl.impexp.imp.AbstractDataImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Importer for XLS input. readData logs the call and builds the data set through parseContents.
 */
public class XlsDataImporter extends AbstractDataImporter {
  private static final Logger log = LoggerFactory.getLogger(XlsDataImporter.class);

  @Override
  protected DataSet readData(DataModel dataModel, File file, ImportContext importContext, ImportResult importResult) {
    log.info("Called XlsDataImporter.readData");
    // parseContents gets a fresh empty list, so the result depends only on the data model passed
    // in.
    final DataSet dataSet = parseContents(dataModel, new ArrayList<>());
    return dataSet;
  }

}
