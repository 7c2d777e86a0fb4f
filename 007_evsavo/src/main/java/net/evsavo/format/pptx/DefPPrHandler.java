/*
 * Opens a default paragraph properties element. Start records it as lt1Node for its children,
 * attaches it to lstNode under the two text-style parents and switches to defPPrHandlers. End
 * clears lt1Node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class DefPPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // lt1Node stays set until the end so a:defPPr children can attach. It joins lstNode only
        // under p:defaultTextStyle or p:otherStyle.
        parser.lt1Node = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("p:defaultTextStyle") || outerElement.equals("p:otherStyle")) {
            parser.lstNode.addChild(parser.lt1Node);
        }

        parser.setHandlers(PptxParser.defPPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // After this, lt1Node no longer refers to the finished element.
        parser.lt1Node = null;
    }
}
