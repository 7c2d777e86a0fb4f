/*
 * Represents the address element by passing its tag name to ElementTag.
 */
package net.evsavo.format.htm.parse;

/**
 * The "address" tag.
 *
 */
class AddressTag extends ElementTag
{
    public AddressTag()
    {
        super("address");
    }
}
