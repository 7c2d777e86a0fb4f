/*
 * Makes the opened tab list the current lvlNode and attaches it according to its parent tag. It
 * then switches to tabLstHandlers for the tabs inside it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Makes the opened element the current level node and attaches it to a parent chosen by the
 * enclosing tag.
 */
class TabLstHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.lvlNode = parser.elementStack.getLast();
        // getParentElement supplies the enclosing tag. Level properties are checked before a:pPr
        // and a:defRPr.
        String outerElement = parser.elementStack.getParentElement().getTagName();
        // With any other enclosing tag, lvlNode stays current but is attached nowhere.
        if (parser.isLevelPPr(outerElement))
            parser.lvlPPrNode.addChild(parser.lvlNode);
        else if (outerElement.equals("a:pPr"))
            parser.pPrNode.addChild(parser.lvlNode);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(parser.lvlNode);
        parser.setHandlers(PptxParser.tabLstHandlers);
    }
}
