package net.evsavo.format.htm.parse;

/**
 * The "acronym" tag with a value.
 *
 */
class AcronymTagWithValue extends ContainerElement
{
    public AcronymTagWithValue(String id)
    {
        // The element name is fixed to "acronym"; only the id varies.
        super("acronym",id);
    }
}
