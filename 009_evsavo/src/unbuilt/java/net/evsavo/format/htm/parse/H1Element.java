package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.CssUnits;

/**
 *   Represents an H1 tag, which is used for level 1 headings. The function {@link #applyH1Style}
 *   specifies how H1 tags should be displaying in the output document.
 */
class H1Element extends HeadingElement
{

    /**
     *   Constructs an H1Element.
     *
     *   @param  text    Text to be used in the heading.
     */
    public H1Element(String text)
    {
        super(HtmlTagNames.H1, text);
    }

    /**
     *   Applies default H1 style to an <code>ElementChar</code>.
     *
     *   @param  ec  <code>ElementChar</code> to apply style to.
     */
    public static void applyH1Style(ElementChar ec)
    {
        // Bold comes from the shared base. This method then sets only the size, which is 32 here,
        // decreasing through 24, 19, 16, 13 and 11 for H2 to H6.
        HeadingElement.applyHeadingBase(ec);
        int size=CssUnits.toHalfPoints(32);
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
        // Must stay consistent with the H1 name passed to the constructor.
        return 1;
    }
}
