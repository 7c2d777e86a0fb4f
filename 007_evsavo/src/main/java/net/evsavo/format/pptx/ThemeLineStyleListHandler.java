package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:lnStyleLst to the theme.
 */
class ThemeLineStyleListHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLnStyleLst = parser.elementStack.getLast();

        parser.themeContext.getFmtScheme().addChild(ndLnStyleLst);
        // LineStyleListHandler attaches each a:ln found under a:lnStyleLst to lnStyleNode.
        parser.lnStyleNode = ndLnStyleLst;
        parser.setHandlers(PptxParser.lnStyleLstHandlers);
    }

}
