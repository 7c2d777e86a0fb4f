package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class AhPolarHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndAhPolar = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The node is added to ahLstNode only when the direct parent is a:ahLst. ahPolarNode is set in
        // either case for the position handlers.
        if (outerElement.equals("a:ahLst"))
            parser.ahLstNode.addChild(ndAhPolar);

        parser.ahPolarNode = ndAhPolar;

        parser.setHandlers(PptxParser.ahPolarHandlers);

    }

}
