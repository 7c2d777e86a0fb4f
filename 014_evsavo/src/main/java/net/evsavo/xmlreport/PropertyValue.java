/*
 * Holds one report property value as text, together with the rules that limit it: an allowed list,
 * optionally ';' separated, or an integer range. Defaults are built with the limiting
 * constructors. A set value is built from its default, copies that default's limits and keeps a
 * link to it. isValidValue checks text against the limits, while getInt, getChar and getBoolean
 * read the text and fall back through that link when it cannot be read.
 */
package net.evsavo.xmlreport;

/**
 * The value of one report property, held as its text. A value set for a property that has a
 * default keeps that default, which the typed getters fall back on when the text does not read as
 * the type asked for.
 */
public class PropertyValue {

    private final String value;
    private final PropertyValue defaultValue;
    /** The values a default allows, or null if any value is allowed. */
    private final String[] allowedValues;
    /** True if the value is a ';' separated list of allowed values. */
    private final boolean multiValue;
    /** True if the value must be an integer in [min, max]. */
    private final boolean hasRange;
    private final int min;
    private final int max;

    public PropertyValue(String value) {
        // The plain String constructor, and the boolean, int and char ones through it, set no
        // limits, so isValidValue accepts any text for them.
        this(value, false, null);
    }

    public PropertyValue(boolean value) {
        this(Boolean.toString(value));
    }

    public PropertyValue(int value) {
        this(Integer.toString(value));
    }

    public PropertyValue(char value) {
        this(String.valueOf(value));
    }

    /**
     * A default that allows only integers from min to max (inclusive).
     */
    public PropertyValue(int value, int min, int max) {
        this.value = Integer.toString(value);
        this.defaultValue = null;
        this.allowedValues = null;
        this.multiValue = false;
        this.hasRange = true;
        this.min = min;
        this.max = max;
    }

    /**
     * A default that allows only the listed values.
     */
    public PropertyValue(String value, String[] allowedValues) {
        this(value, false, allowedValues);
    }

    /**
     * A default that allows only the listed values; with multiValue, a ';' separated list of them.
     */
    public PropertyValue(String value, boolean multiValue, String[] allowedValues) {
        this.value = value;
        this.defaultValue = null;
        this.allowedValues = allowedValues;
        this.multiValue = multiValue;
        this.hasRange = false;
        this.min = 0;
        this.max = 0;
    }

    /**
     * @param defaultValue the default of the property
     * @param value the value set for the property, as text
     */
    public PropertyValue(PropertyValue defaultValue, String value) {
        this.value = value;
        this.defaultValue = defaultValue;
        // Copying the limits means a set value is validated by the same rules as its default.
        this.allowedValues = defaultValue.allowedValues;
        this.multiValue = defaultValue.multiValue;
        this.hasRange = defaultValue.hasRange;
        this.min = defaultValue.min;
        this.max = defaultValue.max;
    }

    /**
     * @return the values allowed, or null if the property is not limited to a list
     */
    public String[] getAllowedValues() {
        return allowedValues;
    }

    /**
     * @return true if the value is a ';' separated list of allowed values
     */
    public boolean isMultiValue() {
        return multiValue;
    }

    /**
     * @param val a value to set for this property
     * @return true if the value is allowed: in the allowed list (each ';' separated item of a
     * multi-value in it), or an integer in the range; true if the property has no limit
     */
    public boolean isValidValue(String val) {
        if (hasRange) {
            try {
                // A null val throws inside the try and is caught, so it counts as invalid; with
                // min 1 and max 10, " 5" is valid and "12" or "x" is not.
                int num = Integer.parseInt(val.trim());
                return min <= num && num <= max;
            } catch (RuntimeException e) {
                return false;
            }
        }
        if (allowedValues == null)
            return true;
        if (val == null)
            return false;
        if (!multiValue)
            return isAllowed(val);
        for (String item : val.split(";")) {
            // Empty items are skipped, so with allowed {"a","b"} the text "a;;b" is valid, and so
            // is "", whose split gives one empty item.
            if (!item.isEmpty() && !isAllowed(item))
                return false;
        }
        return true;
    }

    private boolean isAllowed(String val) {
        for (String allowed : allowedValues) {
            if (allowed.equals(val))
                return true;
        }
        return false;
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
            // With no default, the parse error (or the NullPointerException of a null value) is
            // rethrown. A default that also fails repeats this one level up. For example, "abc"
            // over a default of 3 gives 3.
            throw e;
        }
    }

    /**
     * @return the first character of the value; the default's if the value is empty
     */
    public char getChar() {
        // A leading blank counts, so " x" gives a space; with no default, an empty or null value
        // gives the zero character.
        if (value != null && !value.isEmpty())
            return value.charAt(0);
        return defaultValue != null ? defaultValue.getChar() : '\0';
    }

    /**
     * @return true for "true", "1", "on" or "yes" and false for "false", "0", "off" or "no" (any case);
     * the default's for any other text
     */
    public boolean getBoolean() {
        // Case and surrounding blanks are ignored, so " YES " is true; "maybe" or a null value
        // takes the default's answer, or false with no default.
        String val = value == null ? "" : value.trim().toLowerCase();
        if (val.equals("true") || val.equals("1") || val.equals("on") || val.equals("yes"))
            return true;
        if (val.equals("false") || val.equals("0") || val.equals("off") || val.equals("no"))
            return false;
        return defaultValue != null && defaultValue.getBoolean();
    }
}
