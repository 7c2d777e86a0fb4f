package net.evsavo.format.htm.parse;

/**
 * <P>
 * A superclass for all of the supported style attributes.  Note that
 * all attributes have a String ID that identifies them with the superclass.
 */
abstract class StyleAttribute
    {
    /**
     * The String ID for this StyleAttribute.
     */
    private String name;

    /**
     * Constructs a new StyleAttribute with the given String ID.
     *
     * @param name The String ID.
     */
    protected StyleAttribute(String name)
        {
        this.name = name;
        }

    /**
     * Returns the String ID for this StyleAttribute.
     */
    public String getValue()
        {
        // This returns the property name given to the constructor, such as "width", not the parsed
        // value.
        return name;
        }

    /**
     * Creates and returns a StyleAttribute object from the given
     * arguments if possible.  If this cannot be done, null is
     * returned.  From there, the CSS parser can fail silently
     * and return some sort of HtmlTag with out the information
     * that it would have had.
     * @param t1 The String ID of the tag in question.
     * @param t2 The String arguments to this attribute.
     * @return The constructed StyleAttribute or null if it could not be
     *         constructed with the arguments given.
     * @throws HtmlParseException If a problem occurs attempting to parse the attribute.
     */
    public static StyleAttribute create(String t1, String t2)
            throws HtmlParseException
        {
        // Property names are matched ignoring case, and t1 must not be null. An unknown name
        // returns null instead of throwing.
        if (t1.equalsIgnoreCase("background-color"))
            return new BackgroundColorStyleProperty(t2);
        if (t1.equalsIgnoreCase("color"))
            return new ColorStyleProperty(t2);
        if (t1.equalsIgnoreCase("font-family"))
            return new FontFamilyCssAttribute(t2);
        // t2 reaches the constructor unchanged. FontSizeStyleAttribute turns null into size "3",
        // and WidthAttribute leaves an unmatched value unset.
        if (t1.equalsIgnoreCase("font-size"))
            return new FontSizeStyleAttribute(t2);
        if (t1.equalsIgnoreCase("width"))
            return new WidthAttribute(t2);
        return null;
        }
    }
