package net.evsavo.util;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.xmlreport.EvsavoReports;

/**
 * Public interface for looking up various properties. A value explicitly set for the current thread is used first,
 * then the value from EvsavoReports, then the property's default.
 *
 */
public class Props
{
    /**
     * Each thread has its own Props, so set and clear affect only the calling thread, and values
     * stay for the thread's lifetime until cleared.
     */
    private static final ThreadLocal<Props> instances = new ThreadLocal<Props>()
    {
        protected Props createInstance()
        {
            return new Props();
        }

        @Override
        protected Props initialValue()
        {
            return createInstance();
        }
    };

    public static <T> T get(Property property)
    {
        return instances.get().lookup(property);
    }

    /**
     * The provided value overrides the default value and any value from EvsavoReports for the current thread.
     */
    public static <T> void set(Property property, T value)
    {
        instances.get().store(property, value);
    }

    /**
     * Clears any values explicitly set.
     */
    public static void clear()
    {
        // Only this thread's explicit values are removed; lookups then fall back to
        // EvsavoReports and the defaults.
        instances.get().values.clear();
    }

    private Map<Property, Object> values = new HashMap<Property, Object>();

    private Props()
    {
    }

    @SuppressWarnings({"unchecked"})
    private <T> T lookup(Property property)
    {
        // containsKey is used, so an explicitly set null still overrides EvsavoReports and the
        // default.
        if (values.containsKey(property))
        {
            return (T) values.get(property);
        }
        else
        {
            String value = EvsavoReports.getProperty(property.getName());
            // An empty property value counts as unset and gives the default.
            if (value != null && value.length() > 0)
                return property.convertValue(value);
            else
                return property.getDefault();
        }
    }

    private <T> void store(Property property, T value)
    {
        values.put(property, value);
    }
}
