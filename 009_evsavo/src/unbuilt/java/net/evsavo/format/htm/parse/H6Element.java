package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.CssUnits;

/**
 *   Represents an H6 tag, which is used for level 6 headings. The function {@link #applyH6Style}
 *   specifies how H6 tags should be displaying in the output document.
 */
class H6Element extends HeadingElement
{
    /**
     *   Constructs an H6Element.
     *
     *   @param  text    Text to be used in the heading.
     */
    public H6Element(String text)
    {
        super(HtmlTagNames.H6, text);
    }
    /**
     *   Applies default H6 style to an <code>ElementChar</code>.
     *
     *   @param  ec  <code>ElementChar</code> to apply style to.
     */
    public static void applyH6Style(ElementChar ec)
    {
        // Bold comes from the shared base, and only the size differs per level. 11 is the smallest
        // of the six heading sizes.
        HeadingElement.applyHeadingBase(ec);
        int size=CssUnits.toHalfPoints(11);
        // The regular and complex font sizes both get the same value.
        ec.setFontSize(Integer.valueOf(size));
        ec.setComplexFontSize(Integer.valueOf(size));
    }

    /**
     *   Gets the level of this heading, which is specified by an integer value from
     *   1 to 6. The lowest number corresponds to the most important heading.
     *
     *   @return  level of the heading.
     */
    @Override
    public int getHeadingLevel()
    {
        // Must stay consistent with the H6 name passed to the constructor.
        return 6;
    }
}
