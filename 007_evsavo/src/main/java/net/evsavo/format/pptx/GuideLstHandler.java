package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class GuideLstHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // geomNode is set before the switch so ViewGuideHandler can append to it.
        parser.geomNode = parser.elementStack.getLast();
        parser.xfrmNode.addChild(parser.geomNode);

        parser.setHandlers(PptxParser.guideHandlers);

    }

}
