package approval;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;

import org.apache.log4j.Logger;

/**
 * Call an external function to verify the results of an approve select.
 */
public class ApproveSelectCallback {

  /**
   * Stays null until loadApproveSelect finds a public ApproveSelect(String, DataSourceProvider,
   * BaseTag); while it is null, approveSelect returns mark unchanged.
   */
  public static Method approveSelectMethod = null;

  private static Logger logger = Logger.getLogger(ApproveSelectCallback.class);

  /**
   * Load the approve select callback (if available).
   * 
   * @param approveSelectClass The class to load the callback from.
   */
  public static void loadApproveSelect(Class approveSelectClass) {
    try {
      // getMethod finds only public methods, inherited ones included; if none matches, the field
      // keeps whatever value it already had.
      approveSelectMethod = approveSelectClass.getMethod("ApproveSelect", String.class,
          DataSourceProvider.class, BaseTag.class);
    }
    catch (NoSuchMethodException ex) {
      // if no match then we just leave approveSelect null.
      logger.info("Approve Select callback could not be loaded: "+ex.getLocalizedMessage());
    }
  }

  /**
   * Call the external approve select function (if available).
   * 
   * @param mark The mark being searched for. 
   * @param dsp The data source provider.
   * @param table The table being processed.
   * @return The new mark for this select. If the callback is not loaded
   *          we simply return mark.
   * @throws DataSourceException thrown if the function throws this.
   */
  public static Object approveSelect(String mark, DataSourceProvider dsp, BaseTag table) throws DataSourceException {
    if (approveSelectMethod != null) {
      try {
        // The target is null, so the method must be static; for an instance method invoke throws
        // NullPointerException, which is not caught here.
        return approveSelectMethod.invoke(null, mark, dsp, table);
      }
      catch (IllegalAccessException ex) {
        logger.info("Approve Select callback could not be called: "+ex.getLocalizedMessage());
        return mark;
      }
      catch (InvocationTargetException ex) {
        try {
          // The cause is rethrown only to sort it: a DataSourceException reaches the caller, and
          // any other failure is logged and mark is returned.
          throw ex.getCause();
        }
        catch (DataSourceException ex1) {
          throw (DataSourceException) ex1;
        }
        catch (IllegalArgumentException ex1) {
          logger.info("Approve Select callback could not be called: "+ex.getLocalizedMessage());
        }
        catch (Throwable e) {
          logger.info("Approve Select callback could not be called: "+ex.getLocalizedMessage());
        }
        logger.info("Approve Select callback could not be called: "+ex.getLocalizedMessage());
        return mark;
      }
    }
    else
      return mark;
  }
}
