package net.evsavo.format.htm.parse;

/**
 * The "body" tag.
 *
 */
class BodyTag extends ElementTag
{
    public BodyTag()
    {
        // The element name is always "body"; this form takes no value.
        super("body");
    }
}
