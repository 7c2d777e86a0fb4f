package net.evsavo.format.htm.parse;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.CssUnits;

/**
 *   Represents an H5 tag, which is used for level 5 headings. The function {@link #applyH5Style}
 *   specifies how H5 tags should be displaying in the output document.
 */
class H5Element extends HeadingElement
{
    /**
     *   Constructs an H5Element.
     *
     *   @param  text    Text to be used in the heading.
     */
    public H5Element(String text)
    {
        super(HtmlTagNames.H5, text);
    }
    /**
     *   Applies default H5 style to an <code>ElementChar</code>.
     *
     *   @param  ec  <code>ElementChar</code> to apply style to.
     */
    public static void applyH5Style(ElementChar ec)
    {
        // Bold comes from the shared base, and only the size differs per level. 13 here sits
        // between H4's 16 and H6's 11.
        HeadingElement.applyHeadingBase(ec);
        int size=CssUnits.toHalfPoints(13);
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
        // Must stay consistent with the H5 name passed to the constructor.
        return 5;
    }
}
