package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FontSchemeHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        XmlElement2 el = (XmlElement2) parser.elementStack.getLast();
        String elParentNode = parser.elementStack.getParent().getTagName();
        // Under a:defRPr the element joins the paragraph properties. Under a major or minor font
        // it goes into the theme font scheme beneath the element named by layoutFontName. Other
        // parents leave it unattached.
        if (elParentNode.equals("a:defRPr"))
            parser.pPrNode.addChild(el);
        else if (elParentNode.equals("a:majorFont") || elParentNode.equals("a:minorFont"))
            parser.themeContext.getFontScheme().addDescendant(parser.layoutFontName, el);
    }
}
