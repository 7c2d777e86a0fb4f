/*
 * Represents the acronym element by passing its tag name to ElementTag.
 */
package net.evsavo.format.htm.parse;

/**
 * The "acronym" tag.
 *
 */
class AcronymTag extends ElementTag
{
    public AcronymTag()
    {
        super("acronym");
    }
}
