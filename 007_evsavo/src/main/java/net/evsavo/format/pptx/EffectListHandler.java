package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {

        XmlElement2 effectLstNode = parser.elementStack.getLast();

        // The parent tag picks the owner, and an unlisted parent leaves the node unattached.
        // p:spPr needs currentShape, and a:effectStyle needs pathLstNode, which EffectStyleHandler
        // sets.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:defRPr")) {
            parser.lt2Node.addChild(effectLstNode);
        } else if (outerElement.equals("a:rPr")) {
            parser.bgNode.addChild(effectLstNode);
        } else if (outerElement.equals("p:spPr")) {
            parser.currentShape.getSpPr().addChild(effectLstNode);
        } else if (outerElement.equals("a:endParaRPr")) {
            parser.styleNode.addChild(effectLstNode);
        } else if (outerElement.equals("p:bgPr")) {
            parser.moveNode.addChild(effectLstNode);
        } else if (outerElement.equals("a:effectStyle")) {
            parser.pathLstNode.addChild(effectLstNode);
        }

        // pathNode2 is set even when the node was not attached.
        parser.pathNode2 = effectLstNode;

        parser.setHandlers(PptxParser.accent2Handlers);
    }
}
