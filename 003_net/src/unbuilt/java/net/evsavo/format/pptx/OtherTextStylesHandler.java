package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the p:otherStyle element in slideMaster.xml
 */
class OtherTextStylesHandler extends ElementHandler {
@Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      XmlElement element = (XmlElement) parser.elementStack.getLast();
      // will attach data while parsing, then take from current master.
      parser.nvSpElem = element;
      parser.currentMaster.getNdTxStyles().addChild(element);
      parser.pushPos(PptxParser.lvlStylesB);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        parser.nvSpElem = null;
    }
}
