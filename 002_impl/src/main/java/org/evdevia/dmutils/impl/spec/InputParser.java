/*
 * Defines how a DataModel is parsed from an input stream.
 */
package org.evdevia.dmutils.impl.spec;

import java.io.InputStream;

import org.evdevia.dmutils.api.model.DataModel;

public interface InputParser {
  DataModel parseDataModel(InputStream inputStream);
}
