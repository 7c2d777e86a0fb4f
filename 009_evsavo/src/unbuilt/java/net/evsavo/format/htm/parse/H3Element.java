package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.CssUnits;

/**
 *   Represents an H3 tag, which is used for level 3 headings. The function {@link #applyH3Style}
 *   specifies how H3 tags should be displaying in the output document.
 */
class H3Element extends HeadingElement
{
    /**
     *   Constructs an H3Element.
     *
     *   @param  text    Text to be used in the heading.
     */
    public H3Element(String text)
    {
        super(HtmlTagNames.H3, text);
    }

    /**
     *   Applies default H3 style to an <code>ElementChar</code>.
     *
     *   @param  ec  <code>ElementChar</code> to apply style to.
     */
    public static void applyH3Style(ElementChar ec)
    {
        // Bold comes from the shared base, and only the size differs per level. 19 here sits
        // between H2's 24 and H4's 16.
        HeadingElement.applyHeadingBase(ec);
        int size=CssUnits.toHalfPoints(19);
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
        // Must stay consistent with the H3 name passed to the constructor.
        return 3;
    }
}
