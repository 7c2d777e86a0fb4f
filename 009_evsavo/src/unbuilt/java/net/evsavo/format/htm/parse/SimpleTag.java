package net.evsavo.format.htm.parse;

/**
 *   Tag with no handling of its own; used as the base class of the heading tags.
 */
class SimpleTag extends ElementTag
{
    /**
     *   Constructs a SimpleTag.
     *
     *   @param  tagName  Name of the tag.
     */
    public SimpleTag(String tagName)
    {
        // Passes the name on unchanged; all behaviour comes from ElementTag.
        super(tagName);
    }
}
