package net.evsavo.format.htm.parse;

/**
 * The "address" tag with a value.
 *
 */
class AddressTagWithValue extends ContainerElement
{
    public AddressTagWithValue(String id)
    {
        // The element name is fixed to "address"; only the id varies.
        super("address",id);
    }
}
