/*
 * Expected value kinds for imported data, as stored in ImportProblemDetails.expectedType.
 */
package org.evdevia.dmutils.api.common;

public enum ImportTypes {
   INTEGER,
   LONG,
   DOUBLE,
   BOOLEAN,
   STRING
}
