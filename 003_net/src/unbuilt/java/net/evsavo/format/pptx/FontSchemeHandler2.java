/*
 * Routes the started element by its parent's tag. Under a:defRPr it joins pPrElem, and under
 * either theme font element it is placed within the theme's font scheme. Any other parent leaves
 * it unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FontSchemeHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        String elParentNode = parser.elementStack.getParent().getTagName();
        // For the font case, lastRunText names the descendant to add beneath; MinorFontHandler
        // sets it only while a:minorFont is open.
        if (elParentNode.equals("a:defRPr"))
            parser.pPrElem.addChild(el);
        else if (elParentNode.equals("a:majorFont") || elParentNode.equals("a:minorFont"))
            parser.currentTheme.getNdFontScheme().addToDescendent(parser.lastRunText, el);
    }
}
