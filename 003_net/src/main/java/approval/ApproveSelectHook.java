package approval;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;

import org.apache.log4j.Logger;

/**
 * Callback to let user approve a SELECT statement and/or modify it.
 */

public class ApproveSelectHook {
    public static Method approveSelectMethod = null;
    private static Logger logger = Logger.getLogger(ApproveSelectHook.class);

    /**
     * The callback must be a public method named ApproveSelect taking (String, DataSourceProvider,
     * BaseTag). It is invoked without an instance, so it must be static. A failed lookup leaves
     * any earlier callback in place.
     */
    public static void loadCallback(Class cls) {
        try {
            approveSelectMethod = cls.getMethod("ApproveSelect", new Class[]{String.class, DataSourceProvider.class, BaseTag.class});
        } catch (NoSuchMethodException e) {
            logger.info("Approve Select callback could not be loaded: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the callback's result, or the select unchanged when no callback is set or it cannot
     * be called. A DataSourceException from the callback reaches the caller and an
     * IllegalArgumentException is logged; any other throwable is logged and thrown on wrapped in a
     * RuntimeException, so the select does not run.
     */
    public static Object approveSelect(String select, DataSourceProvider ds, BaseTag tag) throws DataSourceException {
        if (approveSelectMethod == null)
            return select;
        try {
            return approveSelectMethod.invoke(null, new Object[]{select, ds, tag});
        } catch (IllegalAccessException e) {
            logger.info("Approve Select callback could not be called: " + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            try {
                throw e.getCause();
            } catch (DataSourceException e2) {
                throw e2;
            } catch (IllegalArgumentException e2) {
                logger.info("Approve Select callback could not be called: " + e.getLocalizedMessage());
            } catch (Throwable e2) {
                logger.info("Approve Select callback could not be called: " + e.getLocalizedMessage());
                throw new RuntimeException("Approve Select callback failed", e2);
            }
            logger.info("Approve Select callback could not be called: " + e.getLocalizedMessage());
        }
        return select;
    }
}
