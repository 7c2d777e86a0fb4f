package net.evsavo.format.htm.parse;

/**
 * The "big" tag.
 *
 */
class BigTag extends ElementTag
{
    public BigTag()
    {
        // The element name is always "big"; this form takes no value.
        super("big");
    }
}
