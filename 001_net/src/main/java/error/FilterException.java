/*
 * Checked exception for filter failures, built from a cause, a message or nothing.
 */
package error;

public class FilterException extends Exception {
   public FilterException(Exception e) {
      super(e);
   }

   public FilterException() {
      super();
   }

   public FilterException(String msg) {
      super(msg);
   }
}
