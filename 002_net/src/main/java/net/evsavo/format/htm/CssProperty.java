package net.evsavo.format.htm;

/**
 * Holds (and parses) a CSS value.
 */
abstract class CssProperty {
    private String name;
    private String value;

    /**
     * Return the appropriate CssProperty for name/value or null if we don't support it.
     *
     * @param name  The name
     * @param value The value.
     * @return A new CssProperty from name/value.
     * @throws HtmlParseException
     */
    static public CssProperty create(String name, String value) throws HtmlParseException {
        // Names match case-insensitively, so "Font-Size" works. Only color, font-size and width
        // are recognized.
        if (name.equalsIgnoreCase("color")) {
            return (new ColorAttribute(value));
        } else if (name.equalsIgnoreCase("font-size")) {
            return (new FontSizeStyle(value));
        } else if (name.equalsIgnoreCase("width")) {
            return (new CssWidth(value));
        }

        // Any other property name returns null, so callers must check for null.
        return null;
    }

    protected CssProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

  }
