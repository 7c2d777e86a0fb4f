package net.evsavo.format.htm.parse;

/**
 * Represents an H6 tag, which is used for level 6 headings.
 */
class H6Tag extends SimpleTag
{
    /**
     *   Constructs an H6Tag.
     */
    public H6Tag()
    {
        // Only the tag name is supplied; SimpleTag adds no handling.
        super(HtmlTagNames.H6);
    }
}
