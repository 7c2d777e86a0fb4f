package net.evsavo.xmlreport;

/**
 * The value of one report property, held as its text. A value set for a property that has a
 * default keeps that default, which the typed getters fall back on when the text does not read as
 * the type asked for.
 */
public class PropertyValue {

    private final String value;
    private final PropertyValue defaultValue;

    public PropertyValue(String value) {
        this.value = value;
        this.defaultValue = null;
    }

    public PropertyValue(boolean value) {
        this(Boolean.toString(value));
    }

    /**
     * @param defaultValue the default of the property
     * @param value the value set for the property, as text
     */
    public PropertyValue(PropertyValue defaultValue, String value) {
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public String getString() {
        return value;
    }

    /**
     * @return the value as an integer; the default's if the text is not one
     */
    public int getInt() {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            if (defaultValue != null)
                return defaultValue.getInt();
            throw e;
        }
    }

    /**
     * @return the first character of the value; the default's if the value is empty
     */
    public char getChar() {
        if (value != null && !value.isEmpty())
            return value.charAt(0);
        return defaultValue != null ? defaultValue.getChar() : '\0';
    }

    /**
     * @return true for "true", "1", "on" or "yes" and false for "false", "0", "off" or "no" (any case);
     * the default's for any other text
     */
    public boolean getBoolean() {
        String val = value == null ? "" : value.trim().toLowerCase();
        if (val.equals("true") || val.equals("1") || val.equals("on") || val.equals("yes"))
            return true;
        if (val.equals("false") || val.equals("0") || val.equals("off") || val.equals("no"))
            return false;
        return defaultValue != null && defaultValue.getBoolean();
    }
}
