/*
 * Shared checks for import strategies that reject a tuple lacking a required value or reference.
 * Each check reads the tuple's attribute data by path key. On failure it throws
 * ImportExportException with a problem code and details naming the entity, the line and the key,
 * so the first failing check ends processing of that tuple.
 */
package org.evdevia.dmutils.impl.impexp.imp;

import java.util.Set;

import org.evdevia.dmutils.api.common.ImportExportException;
import org.evdevia.dmutils.api.common.ImportProblem;
import org.evdevia.dmutils.api.common.ImportProblemDetails;
import org.evdevia.dmutils.api.imp.AttributeData;
import org.evdevia.dmutils.api.imp.DataTuple;
import org.evdevia.dmutils.api.imp.ImportStrategy;

public abstract class AbstractImportStrategy implements ImportStrategy {
	protected void testForMustValue(
			DataTuple dataTuple, String pathKey) {
		AttributeData attributeData = dataTuple.getAttributeData(pathKey);
		// An absent key fails just as data that is not a value does.
		if (attributeData == null ||
				!attributeData.isValue()) {
			String message =
				"In the tuple of table " + dataTuple.getEntityCodeName() + 
				" in line " + dataTuple.getLineNumber() + ", a value for " + 
				"attribute " + pathKey + " is missing.  Please add it.";
			ImportProblemDetails details = new ImportProblemDetails();
			details.setDetailMessage(message);
			details.setEntityCodeName(dataTuple.getEntityCodeName());
			details.setLine(dataTuple.getLineNumber());
			details.setPathKey(pathKey);
			throw new ImportExportException(
					ImportProblem.MISSING_MUST_VALUE,
					details, message);
		}
	}
	
	protected void testForMustFK(
			DataTuple dataTuple, String pathKeyPrefix) {
		boolean wrong = false;
		Set<String> allPathKeys = dataTuple.getAllPathKeys();
		for (String currPathKey : allPathKeys) {
			// A reference is spread over the keys that carry its name as a prefix: prefix a
			// matches a.b and a.c, but not ab or a itself. If no key matches, the check passes.
			if (currPathKey.startsWith(pathKeyPrefix + '.')) {
				AttributeData attributeData =
					dataTuple.getAttributeData(currPathKey);
				// A single null part is enough to reject the whole reference; the loop still
				// visits the remaining keys.
				if (attributeData.isNull()) {
					wrong = true;
				}
			}
		}
		if (wrong) {
			String message =
				"In the tuple in line " + dataTuple.getLineNumber() + " " + 
				"of table " + dataTuple.getEntityCodeName() + ", a reference " + 
				"value with prefix " + pathKeyPrefix + " is " + 
				"missing. The goal of such a reference is establishing a " +
				"connection with some other table.  To achieve this, " +
				"certain values of the destination table must be given " +
				"which specify the destination tuple in a unique manner. " + 
				"A reference with name a could e.g. specify a tuple of " +
				"the destination table in two columns a.b and a.c.  " +
				"The referenced tuple then is exactly the tuple which " +
				"has the given values in columns b and c.";
			ImportProblemDetails details = new ImportProblemDetails();
			details.setLine(dataTuple.getLineNumber());
			details.setEntityCodeName(dataTuple.getEntityCodeName());
			details.setPathKey(pathKeyPrefix);
			details.setDetailMessage(message);
			throw new ImportExportException(
					ImportProblem.MISSING_MUST_FK,
					details, message);
		}
	}

}
