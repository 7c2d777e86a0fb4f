package net.evsavo.format.htm.parse;

/**
 * Represents an H2 tag, which is used for level 2 headings.
 */
class H2Tag extends SimpleTag
{
    /**
     *   Constructs an H2Tag.
     */
    public H2Tag()
    {
        // Only the tag name is supplied; SimpleTag adds no handling.
        super(HtmlTagNames.H2);
    }
}
