/*
 * Wraps any exception in an unchecked one that reports as the wrapped exception, taking its
 * message, localized message, text form and stack traces from it, with a prefix added only when
 * the wrapped exception is checked.
 */
package error;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ExceptionConverter extends RuntimeException {
   private Exception mException;
   private String prefix;

   public ExceptionConverter(Exception ex) {
      mException = ex;
      prefix = (ex instanceof RuntimeException) ? "" : "ExceptionConverter: ";
   }

   public String getMessage() {
      return mException.getMessage();
   }

   public String getLocalizedMessage() {
      return mException.getLocalizedMessage();
   }

   public String toString() {
      return prefix + mException;
   }

   public void printStackTrace() {
      printStackTrace(System.err);
   }

   public void printStackTrace(PrintStream s) {
      synchronized (s) {
         s.print(prefix);
         mException.printStackTrace(s);
      }
   }

   public void printStackTrace(PrintWriter s) {
      synchronized (s) {
         s.print(prefix);
         mException.printStackTrace(s);
      }
   }

   /**
    * Returns without recording a trace, since every printed trace is the wrapped exception's own.
    */
   public Throwable fillInStackTrace() {
      // overriden to do nothing
      return this;
   }
}
