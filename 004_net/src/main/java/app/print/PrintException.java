package app.print;

/**
 * Class used to throw Print exceptions. 
 * 
 * @class PrintException
 */

public class PrintException extends Exception 
{
   /** Default Constructor. */
   public PrintException() { super(); }
   /** Constructor which takes the message to print. */
   public PrintException(String msg) { super(msg); }
}
