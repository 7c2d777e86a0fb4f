/*
 * Adds each effect style found under a:effectStyleLst to the theme's format scheme, then hands its
 * children to effectStyleHandlers. End clears effectStyleNode so nothing attaches to a closed
 * style.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 effectStyleNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Under any other parent the node is not added to the theme, though effectStyleNode is
        // still set below.
        if (outerElement.equals("a:effectStyleLst")) {
            parser.themeContext.getFmtScheme().addDescendant("a:effectStyleLst", effectStyleNode);
        }

        parser.setHandlers(PptxParser.effectStyleHandlers);

        // effectStyleNode lets nested effect lists attach to this style. It is cleared at the end.
        parser.effectStyleNode = effectStyleNode;

    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.effectStyleNode = null;
    }
}
