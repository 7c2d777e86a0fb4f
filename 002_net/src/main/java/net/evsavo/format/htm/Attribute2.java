package net.evsavo.format.htm;

/**
 * An HTML attribute in an HTML tag.
 */

abstract class Attribute2 {
    /**
     * Create a new attribute.
     *
     * @param name  The name of the attribute.
     * @param value The value of the attribute as a string.
     * @param tag   The HTML tag to which the attribute is being attached.
     * @return An attribute or null if the attribute name is not a supported one.
     * @throws HtmlParseException If one of the attributes was invalid.
     */
    public static Attribute2 create(String name, String value, HtmlTag tag) throws HtmlParseException {
        // Names match case-insensitively, but each subclass stores its own fixed lowercase name. A
        // null name throws NullPointerException here.
        if (name.equalsIgnoreCase("alt"))
            return new AltAttribute(value, tag);

        if (name.equalsIgnoreCase("align"))
            return new HtmlAlignAttribute(value, tag);

        if (name.equalsIgnoreCase("border"))
            return new BorderAttribute(value, tag);

        if (name.equalsIgnoreCase("class"))
            return new ClassAttribute(value, tag);

        if (name.equalsIgnoreCase("colspan"))
            return new HtmlColspanAttribute(value, tag);

        if (name.equalsIgnoreCase("color"))
            return new HtmlColorAttribute(value, tag);

        if (name.equalsIgnoreCase("face"))
            return new FaceAttribute(value, tag);

        if (name.equalsIgnoreCase("href"))
            return new HrefAttribute(value, tag);

        if (name.equalsIgnoreCase("rowspan"))
            return new HtmlRowspanAttribute(value, tag);

        if (name.equalsIgnoreCase("size"))
            return new SizeAttribute(value, tag);

        if (name.equalsIgnoreCase("src"))
            return new ImgSrcAttribute(value, tag);

        if (name.equalsIgnoreCase("style"))
            return new StyleAttribute(value, tag);

        if (name.equalsIgnoreCase("width"))
            return new WidthAttribute(value, tag);

        // Unsupported names give null rather than an error, so callers must skip null results
        // instead of treating them as failures.
        return null;
    }

    /**
     * Get the name of the attribute.
     *
     * @return The name of the attribute.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the value of the attribute.
     *
     * @return The value of the attribute.
     */
    public String getValue() {
        return value;
    }

    /**
     * Get the tag to which this attribute is being applied.
     *
     * @return The HTML tag to which this attribute is being applied.
     */
    public HtmlTag getTag() {
        return tag;
    }

    /**
     * Subclasses pass a fixed lowercase name. The stored value is always the raw string, even when
     * a subclass also parses it.
     */
    protected Attribute2(String name, String value, HtmlTag tag) {
        this.name = name;
        this.value = value;
        this.tag = tag;
    }

    private HtmlTag tag;
    private String name;
    private String value;
}
