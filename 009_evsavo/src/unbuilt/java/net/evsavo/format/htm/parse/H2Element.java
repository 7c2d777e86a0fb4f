package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.CssUnits;

/**
 *   Represents an H2 tag, which is used for level 2 headings. The function {@link #applyH2Style}
 *   specifies how H2 tags should be displaying in the output document.
 */
class H2Element extends HeadingElement
{
    /**
     *   Constructs an H2Element.
     *
     *   @param  text    Text to be used in the heading.
     */
    public H2Element(String text)
    {
        super(HtmlTagNames.H2, text);
    }

    /**
     *   Applies default H2 style to an <code>ElementChar</code>.
     *
     *   @param  ec  <code>ElementChar</code> to apply style to.
     */
    public static void applyH2Style(ElementChar ec)
    {
        // Bold comes from the shared base, and only the size differs per level. 24 here sits
        // between H1's 32 and H3's 19.
        HeadingElement.applyHeadingBase(ec);
        int size=CssUnits.toHalfPoints(24);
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
        // Must stay consistent with the H2 name passed to the constructor.
        return 2;
    }
}
