package net.evsavo.format.htm.parse;

/**
 * The "a" tag with a value.
 *
 */
class AnchorTagWithValue extends ContainerElement
{
    public AnchorTagWithValue(String id)
    {
        // The element name is fixed to "a"; only the id varies.
        super("a",id);
    }
}
