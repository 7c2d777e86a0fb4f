package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class PPrDefRPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // lt2Node is the target for a:defRPr children until this element ends. Level paragraph
        // properties attach to lnPropsNode, and a:pPr to rPrNode.
        parser.lt2Node = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        if (parser.isLevelPPr(outerElement)) {
            parser.lnPropsNode.addChild(parser.lt2Node);
        } else if (outerElement.equals("a:pPr")) {
            parser.rPrNode.addChild(parser.lt2Node);
        }

        parser.setHandlers(PptxParser.rPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.lt2Node = null;
    }
}
