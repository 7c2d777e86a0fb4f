package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {

        XmlElement2 effectLstNode = parser.elementStack.getLast();

        // The parent tag picks the owner, and an unlisted parent leaves the node unattached.
        // p:spPr needs currentShape, and a:effectStyle needs effectStyleNode, which EffectStyleHandler
        // sets.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:defRPr")) {
            parser.defRPrNode.addChild(effectLstNode);
        } else if (outerElement.equals("a:rPr")) {
            parser.rPrNode.addChild(effectLstNode);
        } else if (outerElement.equals("p:spPr")) {
            parser.currentShape.getSpPr().addChild(effectLstNode);
        } else if (outerElement.equals("a:endParaRPr")) {
            parser.endParaRPrNode.addChild(effectLstNode);
        } else if (outerElement.equals("p:bgPr")) {
            parser.bgPrNode.addChild(effectLstNode);
        } else if (outerElement.equals("a:effectStyle")) {
            parser.effectStyleNode.addChild(effectLstNode);
        }

        // effectLstNode is set even when the node was not attached.
        parser.effectLstNode = effectLstNode;

        parser.setHandlers(PptxParser.effectStyleHandlers);
    }
}
