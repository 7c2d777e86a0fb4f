/*
 * Lets a host class supply an optional static hook that approves or replaces a selected value
 * before it is used. loadCallback must run first to look up the hook by reflection, and
 * approveSelect then calls it or, if it is absent or fails, returns the input unchanged. Both
 * share the static approveMethod field.
 */
package callback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;

import org.apache.log4j.Logger;

public class ApproveSelectCallback {
	/**
	 * Stays null until loadCallback finds a matching method, and a failed lookup does not clear an
	 * earlier one.
	 */
	public static Method approveMethod = null;

	private static Logger logger = Logger
			.getLogger(ApproveSelectCallback.class);

	public static void loadCallback(Class callbackClass) {
		try {
			// The method must be public and named ApproveSelect, taking exactly a String, a
			// DataSourceProvider and a BaseTag.
			approveMethod = callbackClass.getMethod("ApproveSelect",
					new Class[] { String.class, DataSourceProvider.class,
							BaseTag.class });
		} catch (NoSuchMethodException e) {
			logger.info("Approve Select callback could not be loaded: "
					+ e.getLocalizedMessage());
		}
	}

	public static Object approveSelect(String value, DataSourceProvider cd,
			BaseTag tag) throws DataSourceException {
		// With no hook loaded, the value passes through untouched.
		if (approveMethod == null)
			return value;

		try {
			// The null target means the hook must be static, because Method.invoke accepts no
			// target only for static methods.
			return approveMethod.invoke(null, new Object[] { value, cd, tag });
		} catch (IllegalAccessException e) {
			logger.info("Approve Select callback could not be called: "
					+ e.getLocalizedMessage());
			return value;
		} catch (InvocationTargetException e) {
			// Rethrowing the cause lets a DataSourceException from the hook reach the caller,
			// while any other cause is logged and the original value is returned.
			try {
				throw e.getCause();
			} catch (DataSourceException dse) {
				throw dse;
			} catch (IllegalArgumentException iae) {
				logger.info("Approve Select callback could not be called: "
						+ e.getLocalizedMessage());
			} catch (Throwable t) {
				logger.info("Approve Select callback could not be called: "
						+ e.getLocalizedMessage());
			}
			logger.info("Approve Select callback could not be called: "
					+ e.getLocalizedMessage());
			return value;
		}
	}

}
