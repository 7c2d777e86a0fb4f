/*
 * Turns a picture element into an ElementPict on the page index. Start may insert a paragraph
 * after a table, then creates the picture and its Picture shape. End sets the z-index and the
 * behind-document flag before adding the picture.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

/**
 * Corresponds to the p:pic element.
 */
class PictureHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      // if the last item is a table (not a paragraph) we insert a para.
      if (parser.currentPos().pageIndex != null && parser.currentPos().pageIndex.size() > 0 &&
          (parser.currentPos().pageIndex.last() instanceof ElementTable))
      {
        // The paragraph and the char mean the picture does not directly follow a table. The check
        // needs a non-null, non-empty index, so an empty index gets nothing inserted.
        parser.currentPos().pageIndex.add(new ElementPara(parser.document.getHeader()));
        parser.currentPos().pageIndex.add(new ElementChar());
      }

      parser.pictElem = new ElementPict();
      parser.pushPos(PptxParser.picProps);
      parser.currentShape = new Picture(parser.pictElem);
    }

    @Override
    void endElement(PptxParser parser, String name) {
    parser.currentShape = null;
      // With sldFlag set, the z-index comes from sldPosCursor before it is incremented. For
      // example, a cursor of -2 gives index -2 and leaves -1, which is still negative, so the
      // picture is marked behind the document. A cursor of -1 gives index -1 and leaves 0, so the
      // picture is not marked.
      if (parser.sldFlag) {
          int i = parser.sldPosCursor++;
    parser.pictElem.getzIndex().setValue(i);
            if (parser.sldPosCursor < 0) { parser.pictElem.getBehindDoc().setValue(true); }
      } else {
          // Otherwise the z-index comes from sldIdx before it is incremented, and every such
          // picture is placed behind the document.
          int i = parser.sldIdx++;
    parser.pictElem.getzIndex().setValue(i);
            parser.pictElem.getBehindDoc().setValue(true);
      }

      // Only pictures on normal slides that pass isLegit reach the page index, and pictElem is
      // cleared either way.
      if (parser.currentSlide instanceof SlideNormal && parser.pictElem.isLegit())
        parser.currentPos().pageIndex.add(parser.pictElem);
      parser.pictElem = null;
    }
}
