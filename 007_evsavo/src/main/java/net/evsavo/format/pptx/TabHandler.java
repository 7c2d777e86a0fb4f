/*
 * Appends each tab node to lvlNode as it opens. The handler set is not switched, so sibling tabs
 * all land under the same list node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Appends the element just opened to lvlNode, which TabLstHandler sets.
 */
class TabHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndTab = parser.elementStack.getLast();
        parser.lvlNode.addChild(ndTab);
    }
}
