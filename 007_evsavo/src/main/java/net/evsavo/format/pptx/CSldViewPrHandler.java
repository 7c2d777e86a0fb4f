package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class CSldViewPrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // xfrmNode becomes the parent that ShapeChildHandler and GuideLstHandler append to.
        parser.xfrmNode = parser.elementStack.getLast();
        parser.effectNode.addChild(parser.xfrmNode);

        parser.setHandlers(PptxParser.viewPropsHandlers);
    }

}
