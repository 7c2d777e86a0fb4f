package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AhXYHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndAhXY = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The node is added to roundNode only when the direct parent is a:ahLst. satModNode is set
        // in either case for the position handlers.
        if (outerElement.equals("a:ahLst"))
            parser.roundNode.addChild(ndAhXY);

        parser.satModNode = ndAhXY;

        parser.setHandlers(PptxParser.ahPosHandlers2);

    }

}
