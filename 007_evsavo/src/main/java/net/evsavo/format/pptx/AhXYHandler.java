package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AhXYHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndAhXY = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The node is added to ahLstNode only when the direct parent is a:ahLst. ahXYNode is set
        // in either case for the position handlers.
        if (outerElement.equals("a:ahLst"))
            parser.ahLstNode.addChild(ndAhXY);

        parser.ahXYNode = ndAhXY;

        parser.setHandlers(PptxParser.ahXYHandlers);

    }

}
