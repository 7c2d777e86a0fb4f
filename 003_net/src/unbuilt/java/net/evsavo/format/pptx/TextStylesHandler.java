package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Corresponds to the p:txStyles element in slideMaster.xml
 */
class TextStylesHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      XmlElement2 element = (XmlElement2) parser.elementStack.getLast();
      // will attach data while parsing then take from current master
      parser.nvSpElem = element;
      parser.masterRef.getNdTxStyles().addChild(element);
      parser.pushRenderState(PptxParser.lvlStylesC);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        parser.nvSpElem = null;
    }
}
