/*
 * Unchecked exception carrying a problem category and a list of per-item details for import or
 * export failures. The message-only constructor defaults to TECHNICAL_PROBLEM with an empty detail
 * list. Constructors taking one detail wrap it in a new list, while the list constructor keeps the
 * caller's list as given.
 */
package org.evdevia.dmutils.api.common;

import java.util.ArrayList;
import java.util.List;

public class ImportExportException extends RuntimeException {
	private static final long serialVersionUID = 5741734947990732273L;
	private ImportProblem importProblem;
	private List<ImportProblemDetails> details;
   
   /**
    * The no-argument form leaves category and details null, so getDetails can return null.
    */
   public ImportExportException() {
      super();
   }
   
   public ImportExportException(String message) {
      super(message);
      this.importProblem = ImportProblem.TECHNICAL_PROBLEM;
      this.details = new ArrayList<>();
   }
   
   public ImportExportException(ImportProblem importProblem, ImportProblemDetails details, String message) {
      super(message);
      this.importProblem = importProblem;
      this.details = new ArrayList<>();
      // A null details argument is still added, giving a one-element list that holds null.
      this.details.add(details);
   }
   
   public ImportExportException(ImportProblem importProblem, ImportProblemDetails details, String message, Exception e) {
      super(message, e);
      this.importProblem = importProblem;
      this.details = new ArrayList<>();
      this.details.add(details);
   }
   
   public ImportExportException(ImportProblem importProblem, List<ImportProblemDetails> details, String message) {
      super(message);
      this.importProblem = importProblem;
      // Stored by reference, so later changes to the caller's list show through getDetails.
      this.details = details;
   }

   public ImportProblem getImportProblem() {
      return importProblem;
   }

   public List<ImportProblemDetails> getDetails() {
      return details;
   }
}
