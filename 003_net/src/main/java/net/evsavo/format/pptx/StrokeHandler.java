package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * handles the stroke element in slide, masters.
 */
class StrokeHandler extends ElementHandler {
 @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes) {
      // Only switches the position to xfrmHandlers; the element itself is not stored.
      parser.setHandlers(PptxParser.xfrmHandlers);
    }
}
