package net.evsavo.format.htm.parse;

/**
 * Represents an attribute having a simple "flag" nature, i.e. "nowrap", "checked", etc.
 */
class FlagAttribute extends HtmlElement2 {
    /**
     * Constructs a FlagAttribute with a name.
     *
     * @param  name  The name of the flag attribute
     */
    public FlagAttribute(String name) {
        // The value is null; the flag is present by name only.
        super(name, null);
    }
}
