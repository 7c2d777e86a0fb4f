package net.evsavo.format.htm.parse;

/**
 * Represents an H4 tag, which is used for level 4 headings.
 */
class H4Tag extends SimpleTag
{
    /**
     *   Constructs an H4Tag.
     */
    public H4Tag()
    {
        // Only the tag name is supplied; SimpleTag adds no handling.
        super(HtmlTagNames.H4);
    }
}
