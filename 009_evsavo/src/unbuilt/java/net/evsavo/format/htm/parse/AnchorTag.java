package net.evsavo.format.htm.parse;

/**
 * The "a" tag.
 *
 */
class AnchorTag extends ElementTag
{
    /**
     * The element name is always "a"; this form takes no value.
     */
    public AnchorTag()
    {
        super("a");
    }
}
