/*
 * Adds the effect style list directly under the theme's format scheme and switches to
 * effectStyleLstHandlers for its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectStyleListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 effectStyleLstNode = parser.elementStack.getLast();
        parser.themeContext.getFmtScheme().addChild(effectStyleLstNode);

        parser.setHandlers(PptxParser.effectStyleLstHandlers);

    }

    @Override
    void endElement(PptxParser parser, String qName) {
    }
}
