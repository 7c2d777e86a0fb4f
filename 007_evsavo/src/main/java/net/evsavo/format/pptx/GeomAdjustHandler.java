package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GeomAdjustHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 avLstNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // The parent tag picks the owner: text warp, preset geometry or custom geometry. rotNode
        // is set in every case for the gd children.
        if (outerElement.equals("a:prstTxWarp"))
            parser.rightNode.addChild(avLstNode);
        else if (outerElement.equals("a:prstGeom"))
            parser.posNode.addChild(avLstNode);
        else if (outerElement.equals("a:custGeom"))
            parser.prstClrNode.addChild(avLstNode);

        parser.rotNode = avLstNode;

        parser.setHandlers(PptxParser.gdHandlers);
    }
}
