package net.evsavo.format.htm.parse;

/**
 * Represents an H5 tag, which is used for level 5 headings.
 */
class H5Tag extends SimpleTag
{
    /**
     *   Constructs an H5Tag.
     */
    public H5Tag()
    {
        // Only the tag name is supplied; SimpleTag adds no handling.
        super(HtmlTagNames.H5);
    }
}
