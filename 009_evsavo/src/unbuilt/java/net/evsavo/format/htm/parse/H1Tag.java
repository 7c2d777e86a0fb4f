package net.evsavo.format.htm.parse;

/**
 *   Represents an H1 tag, which is used for level 1 headings.
 */
class H1Tag extends SimpleTag
{

    /**
     *   Constructs an H1Tag.
     */
    public H1Tag()
    {
        // Only the tag name is supplied; SimpleTag adds no handling.
        super(HtmlTagNames.H1);
    }
}
