package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Processes each paragraph that uses direct formatting, or has an available duplicate property list.
 */
class ParagraphHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // tblPrElem holds this paragraph element and is appended under paragraphElem for later data.
      parser.tblPrElem = (XmlElement) parser.elementStack.getLast();
      parser.paragraphElem.addChild(parser.tblPrElem); // will append data while parsing

      // new line.
      if (parser.currentSlide instanceof SlideNormal) {
          // if last is para, add a char before the end of line.
          if (parser.currentPos().pageIndex.last() instanceof ElementPara)
              parser.currentPos().pageIndex.add(new ElementChar(parser.currentPos().charProps));
          // On normal slides only: after a paragraph item, a character with the current props
          // precedes the single end of line; other slides add nothing.
          parser.currentPos().pageIndex.add(new ElementEoln(1));
      }

      parser.pushPos(PptxParser.rPrProps);
    }
}
