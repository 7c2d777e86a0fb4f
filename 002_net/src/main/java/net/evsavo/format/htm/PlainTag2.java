package net.evsavo.format.htm;

/**
 * A tag that is asserted to be a plain tag meaning that it is just the name of a tag with no attributes.
 */
class PlainTag2 extends HtmlTag {
    /**
     * Create a new plain tag.
     *
     * @param name The name of the tag.
     * @param text The text describing the HTML tag; it is not used.
     * @throws HtmlParseException Thrown if the tag could not be created.
     */
    public PlainTag2(String name, String text) throws HtmlParseException {
        // Passes null attribute text, so any attributes in text are dropped.
        super(name, null);
    }
}
