package net.evsavo.format.htm;

class SizeAttribute extends Attribute2 {
    public SizeAttribute(String value, HtmlTag tag) throws HtmlParseException {
        super("size", value, tag);
        // Parsed at construction, so an invalid size fails the whole attribute.
        size = SizeParser.parseSize(value);
    }

    /**
     * Get the size in 1/2 points.
     *
     * @return The size in 1/2 points.
     */
    public int getSize() {
        return size;
    }

    private int size;
}
