/*
 * Lets a report class supply a static hook that vets or rewrites an SQL command before it runs.
 * loadApproveSelect looks up a public method named ApproveSelect taking (String,
 * DataSourceProvider, BaseTag) and keeps it in a shared static field. approveSelect then calls it
 * with a null target, so the hook must be static. It returns the hook's result, or the command
 * unchanged when no hook is loaded.
 */
package net.evsavo.util.callback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;

import org.apache.log4j.Logger;

/**
 * Callback for approving SQL calls.
 * <p/>
 */
public class ApproveSelectCallback {

    public static Method approveSelectMethod = null;
    private static Logger logger = Logger.getLogger(ApproveSelectCallback.class);

    public static void loadApproveSelect(Class rptClass) {
        try {
            approveSelectMethod = rptClass.getMethod("ApproveSelect", String.class,
                    net.evsavo.datasource.DataSourceProvider.class,
                    net.evsavo.tags.BaseTag.class);
        } catch (NoSuchMethodException ex) {
            // A failed lookup is only logged and leaves the field as it was.
            logger.info("Approve Select callback could not be loaded: " + ex.getLocalizedMessage());
        }
    }

    private static Method findMethodIgnoreCase(Object obj, String name) {
        Method[] methods = obj.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().toLowerCase().equals(name.toLowerCase()))
                continue;
            return methods[i];
        }
        return null;
    }

    public static Object approveSelect(String command, DataSourceProvider data, BaseTag member)
            throws DataSourceException {
        if (approveSelectMethod == null)
            return command;

        try {
            return approveSelectMethod.invoke(null, command, data, member);
        } catch (java.lang.IllegalAccessException ex) {
            logger.info("Approve Select callback could not be called: " + ex.getLocalizedMessage());
        } catch (InvocationTargetException ex) {
            try {
                // The hook's own exception is unwrapped. A DataSourceException reaches the caller
                // as is, and an IllegalArgumentException is logged with the command returned
                // unchanged. Anything else is wrapped in a RuntimeException.
                throw ex.getCause();
            } catch (DataSourceException dse) {
                throw dse;
            } catch (IllegalArgumentException iae) {
                logger.info("Approve Select callback could not be called: " + ex.getLocalizedMessage());
            } catch (Throwable ex1) {
                logger.info("Approve Select callback could not be called: " + ex.getLocalizedMessage());
                throw new RuntimeException("Approve Select callback failed", ex1);
            }

            logger.info("Approve Select callback could not be called: " + ex.getLocalizedMessage());

        }
        return command;
    }
}
