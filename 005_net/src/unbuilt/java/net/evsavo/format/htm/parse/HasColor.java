package net.evsavo.format.htm.parse;

import net.evsavo.env.ColorDecoder;

/**
 * <P>
 * This is an interface for all HTML elements that have colors
 * associated with them.  This makes it easier to query specific
 * HTML elements for their color attributes.
 */
interface HasColor {
    /**
     * Returns the color attribute for this element.
     */
    public ColorDecoder getColor();
    }
