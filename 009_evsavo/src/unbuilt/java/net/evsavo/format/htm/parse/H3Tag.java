package net.evsavo.format.htm.parse;

/**
 * Represents an H3 tag, which is used for level 3 headings.
 */
class H3Tag extends SimpleTag
{
    /**
     *   Constructs an H3Tag.
     */
    public H3Tag()
    {
        // Only the tag name is supplied; SimpleTag adds no handling.
        super(HtmlTagNames.H3);
    }
}
