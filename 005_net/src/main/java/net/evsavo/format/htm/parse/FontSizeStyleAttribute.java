package net.evsavo.format.htm.parse;

/**
 * <P>
 * The css style specified font size is detected and stored via this class.
 */
class FontSizeStyleAttribute extends StyleAttribute
    {
    /**
     * The font size, in half-points.
     */
    private double fontSize;

    /**
     * Constructs a new instance of the fontSize attribute given the String
     * representation.
     * @param value String representation of the fontSize attribute.
     */
    public FontSizeStyleAttribute(String value)
        {
        super("font-size");
        // A missing value falls back to named size "3", which is 20 half-points.
        if(value == null)
            value = "3";
        value = value.trim().toLowerCase();
        try
            {
            // parseSize does not accept percentages, so a value like "120%" also ends up at the
            // size "3" default.
            fontSize = HtmlSizeParser.parseSize(value);
            }
        catch(HtmlParseException hpe)
            {
            try
                {
                fontSize = HtmlSizeParser.parseNamedSize("3");
                }
            catch(HtmlParseException hpe2)
                {
                // This is only reachable if the named-size table has no "3" entry.
                throw new RuntimeException("Internal error setting default font size in HtmlParser.");
                }
            }
        }

    /**
     * Returns the fontSize specified for this object.
     */
    public double getFontSize()
        {
        return fontSize;
        }
    }
