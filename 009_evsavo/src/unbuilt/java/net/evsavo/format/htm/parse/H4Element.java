package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.CssUnits;

/**
 *   Represents an H4 tag, which is used for level 4 headings. The function {@link #applyH4Style}
 *   specifies how H4 tags should be displaying in the output document.
 */
class H4Element extends HeadingElement
{
    /**
     *   Constructs an H4Element.
     *
     *   @param  text    Text to be used in the heading.
     */
    public H4Element(String text)
    {
        super(HtmlTagNames.H4, text);
    }
    /**
     *   Applies default H4 style to an <code>ElementChar</code>.
     *
     *   @param  ec  <code>ElementChar</code> to apply style to.
     */
    public static void applyH4Style(ElementChar ec)
    {
        // Bold comes from the shared base, and only the size differs per level. 16 here sits
        // between H3's 19 and H5's 13.
        HeadingElement.applyHeadingBase(ec);
        int size=CssUnits.toHalfPoints(16);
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
        // Must stay consistent with the H4 name passed to the constructor.
        return 4;
    }
}
