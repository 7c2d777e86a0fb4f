package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class GeomAdjustHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 avLstNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // The parent tag picks the owner: text warp, preset geometry or custom geometry. avLstNode
        // is set in every case for the gd children.
        if (outerElement.equals("a:prstTxWarp"))
            parser.prstTxWarpNode.addChild(avLstNode);
        else if (outerElement.equals("a:prstGeom"))
            parser.prstGeomNode.addChild(avLstNode);
        else if (outerElement.equals("a:custGeom"))
            parser.custGeomNode.addChild(avLstNode);

        parser.avLstNode = avLstNode;

        parser.setHandlers(PptxParser.avLstHandlers);
    }
}
