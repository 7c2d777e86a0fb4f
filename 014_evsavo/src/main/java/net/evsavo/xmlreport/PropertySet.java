package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtil;

/**
 * A set of properties or default values for those properties. A value set on this object takes
 * precedence over a system level property, which takes precedence over the default value.
 */
public abstract class PropertySet {
    protected static final PropertyValue VALUE_EMPTY = new PropertyValue("");
    protected static final PropertyValue VALUE_FALSE = new PropertyValue(false);
    protected static final PropertyValue VALUE_TRUE = new PropertyValue(true);
    /**
     * Any set or overriden properties.
     */
    protected final Map<String, PropertyValue> current = new HashMap<String, PropertyValue>();


    public PropertySet() {
    }

    /**
     * putAll copies the map entries, not the PropertyValue objects they refer to.
     */
    public PropertySet(PropertySet src) {
        current.putAll(src.current);
    }

    protected abstract Map<String, PropertyValue> getDefaultProps();


    /**
     * Lookup order is a value set on this object, then the EvsavoWrapper property, then the
     * default. When a default exists, the found string is wrapped with it. A name with no default
     * and no value returns null.
     */
    public PropertyValue get(String name) {
        PropertyValue defaultVal = getDefaultProps().get(name);

        if (current.containsKey(name)) {
            if (defaultVal != null)
                return new PropertyValue(defaultVal, current.get(name).getString());
            return current.get(name);
        }

        String value = EvsavoWrapper.getProperty(name);
        // An empty property string counts as unset and falls through to the default.
        if (!StringUtil.isNullOrEmpty(value)) {
            if (defaultVal != null)
                return new PropertyValue(defaultVal, value);
            return new PropertyValue(value);
        }

        return defaultVal;
    }

    public boolean isDefinedName(String name) {
        return getDefaultProps().containsKey(name);
    }


    /**
     * Convience method for string version (whether that is propertyValue or not).
     */
    public String getString(String name) {
        // A null lookup throws IllegalArgumentException, so the typed getters never return a
        // fallback.
        PropertyValue pv = get(name);
        if (pv == null)
            throw new IllegalArgumentException("Unknown property " + name);
        return pv.getString();
    }


    /**
     * Convience method for integer version (whether that is propertyValue or not).
     */
    public int getInt(String name) {
        PropertyValue pv = get(name);
        if (pv == null)
            throw new IllegalArgumentException("Unknown property " + name);
        return pv.getInt();
    }


    /**
     * Convience method for single character version (whether that is propertyValue or not).
     */
    public char getChar(String name) {
        Checks.trap();
        PropertyValue pv = get(name);
        if (pv == null)
            throw new IllegalArgumentException("Unknown property " + name);
        return pv.getChar();
    }


    /**
     * Convience method for boolean version (whether that is propertyValue or not).
     */
    public boolean getBoolean(String name) {
        PropertyValue pv = get(name);
        if (pv == null)
            throw new IllegalArgumentException("Unknown property " + name);
        return pv.getBoolean();
    }

    /**
     * @return Any current set properties.
     */
    public Map<String, PropertyValue> getCurrent() {
        // This is the live map, so changes made by the caller affect later get calls.
        return current;
    }

}
