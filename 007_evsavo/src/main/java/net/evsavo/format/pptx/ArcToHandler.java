package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ArcToHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 arcToNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Attached only under a:path. Unlike the other path commands, it sets no pathCommandNode and no
        // child handlers.
        if (outerElement.equals("a:path")) {
            parser.pathNode.addChild(arcToNode);
        }

    }

}
