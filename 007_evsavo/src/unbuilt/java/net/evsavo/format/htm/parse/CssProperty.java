/*
 * Maps a CSS property name, compared without regard to case, to one of six property classes built
 * from the raw value, and keeps the name each subclass passes to its constructor.
 */
package net.evsavo.format.htm.parse;

/**
 * Base class for a CSS property.
 */
abstract class CssProperty {

    /**
     * Creates a property from a name and value.
     *
     * @param name The name of the property.
     * @param value The value of the property.
     *
     * @return The property, or null if an unsupported property name was used.
     *
     * @throws HtmlParseException Error creating the property of the specified value.
     */
    public static CssProperty create(String name, String value) throws HtmlParseException {
        // Lowercasing first lets "Color" and "COLOR" both reach ColorAttribute. A null name fails
        // here with a NullPointerException before any comparison.
        name = name.toLowerCase();
        if (name.equals("background-color"))
            return new BackgroundColorAttribute(value);
        else if (name.equals("color"))
            return new ColorAttribute(value);
        else if (name.equals("font-family"))
            return new FontFamilyAttribute(value);
        else if (name.equals("font-size"))
            return new FontSizeAttribute(value);
        else if (name.equals("width"))
            return new WidthAttribute2(value);
        else if (name.equals("text-decoration"))
            return new TextDecorationAttribute(value);

        // Unsupported property.
        return null;
    }

    /**
     * Holds whatever name the subclass constructor passed; create hands the subclasses only the
     * value.
     */
    private String name;

    /**
     * Constructs a CSS property.
     *
     * @param name the name of the property.
     */
    protected CssProperty(String name) {
        this.name = name;
    }

    /**
     * Gets the name of the property.
     *
     * @return The name.
     */
    public String getName() { return name; }

}
