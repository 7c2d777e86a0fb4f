/*
 * Base for heading open tags: each subclass reports its level, and the static helper marks a
 * character element bold in region 0.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;

abstract class HtmlHeadingOpenTag
    extends HtmlOpenTag
{
    public HtmlHeadingOpenTag(String name, String attributes)
    {
        super (name, attributes);
    }

    public static void applyDefaultStyleToChar(ElementChar ec)
    {
        ec.getBoldByRegion(0).setValue(true);
    }

    public abstract int getLevel();
}
