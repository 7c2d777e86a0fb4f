package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletNoneHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buNoneNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // The parent tag selects lvlPPrNode, pPrNode or defRPrNode. Any unlisted parent means the
        // node is dropped.
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(buNoneNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(buNoneNode);
        } else if (outerElement.equals("a:defRPr")) {
            parser.defRPrNode.addChild(buNoneNode);
        }
    }
}
