package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EastAsianFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 eaNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Under a:defRPr it joins defRPrNode. Under a:majorFont or a:minorFont it goes into the theme
        // font scheme under layoutFontName. Otherwise it is dropped.
        if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(eaNode);
        else if (outerElement.equals("a:majorFont") || outerElement.equals("a:minorFont"))
            parser.themeContext.getFontScheme().addDescendant(parser.layoutFontName, eaNode);
    }
}
