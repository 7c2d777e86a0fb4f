package net.evsavo.util;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Per-thread property values.
 *
 * A value set with set() is returned by get(). Otherwise the configured property of the same name is converted
 * and returned, and if that is not set either, the property's default.
 *
 * Usage:
 * -> Get a property: Props.get(Property.PROPERTY_NAME)
 * -> Set a property: Props.set(Property.PROPERTY_NAME, <value>)
 *
 */
public class Props {

    ////////// Properties ///////////////////////////////////////////////////////////////////////////////////////////

    private static final ThreadLocal<Props> instances = new ThreadLocal<Props>() {
        protected Props createInstance() {
            return new Props();
        }

        @Override protected Props initialValue() {
            return createInstance();
        }
    };

    /**
     * Each thread has its own Props. A set() is never seen by another thread, and clear() affects
     * only the calling thread.
     */
    private Map<Property, Object> values = new HashMap<Property, Object>();

    /**
     * Return the value for the given property.
     */
    public static <T> T get(Property p) {
        return instances.get().lookup(p);
    }

    /**
     * Return the value for the given property and report.
     * If a property value is not set it's read from the configured properties.
     *
     * @param report The report for which to return the property (currently unused).
     * @param prop The property to return.
     * @return The property's value.
     */
    public static <T> T get(ProcessReport report, Property prop) {
        return instances.get().lookup(prop);
    }

    /**
     * Set the value for a property.
     */
    public static <T> void set(Property p, T v) {
        instances.get().store(p,v);
    }

    /**
     * Clear all cached values
     */
    public static void clear() {
        instances.get().values.clear();
    }

    @SuppressWarnings({"UNCHECKED_CAST"})
    private <T> T lookup(Property p) {
        // containsKey is used so that a stored null is returned as null instead of falling back to
        // the configuration.
        if (values.containsKey(p))
            return (T) values.get(p);

        // The configured value is read and converted on every call, not cached. An empty value
        // counts as unset and gives the default.
        String v = EvsavoReports.getProperty(p.getName());
        if (v != null && v.length() > 0)
            return p.convert(v);
        return p.getDefault();
    }

    private <T> void store(Property p, T v) {
        values.put(p, v);
    }

    private Props() {
    }
}
