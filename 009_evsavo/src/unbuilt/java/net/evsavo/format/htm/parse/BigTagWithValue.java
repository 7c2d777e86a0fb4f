package net.evsavo.format.htm.parse;

/**
 * The "big" tag with a value.
 *
 */
class BigTagWithValue extends ContainerElement
{
    public BigTagWithValue(String id)
    {
        // The element name is fixed to "big"; only the id varies.
        super("big",id);
    }
}
