package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

/**
 * handles the stroke element in slide, masters.
 */
class StrokeHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes) {
      // Only switches the position to xfrmProps; the element itself is not stored.
      parser.pushPos(PptxParser.xfrmProps);
    }
}
