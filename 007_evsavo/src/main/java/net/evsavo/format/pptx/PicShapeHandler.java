/*
 * Brackets a picture shape. Start may insert an empty paragraph after a trailing table, creates
 * the picture via newPict and wraps it as the current PictureShape for picHandlers. End numbers
 * the picture from one of two counters and, on slides, inserts legitimate pictures into the root
 * list body.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Opens a picture shape. On end it numbers the image and, on slides, inserts it into the root list
 * body.
 */
class PicShapeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        if ((par.currentRenderState().listBody != null) && (par.currentRenderState().listBody.size() > 0) && (par.currentRenderState().listBody.getLastElement() instanceof ElementTable)) {
            // do not let the picture directly follow a table - add an empty paragraph between them.
            par.currentRenderState().listBody.add(new ElementPara(par.document));
            // An ElementChar follows the ElementPara, so the list body gains two entries before
            // the picture.
            par.currentRenderState().listBody.add(new ElementChar());
        }
        par.newPict();
        par.currentShape = new PictureShape(par.picture);
        par.setHandlers(PptxParser.picHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) {
        // currentShape is cleared first, but picture stays set until the last line because
        // numbering and insertion both use it.
        par.currentShape = null;
        // Linked pictures draw numbers from imageOffset and embedded ones from imageIndex. Each
        // counter is post-incremented, so the next picture of the same kind gets the following
        // number.
        if (par.hasLink) {
            // Checked after the increment: offset -2 gives image -2 and sets the flag, while -1
            // gives image -1 and does not.
            par.picture.setNum(par.imageOffset++);
            if (par.imageOffset < 0)
                par.picture.setPopulated(true);
        } else {
            par.picture.setNum(par.imageIndex++);
            par.picture.setPopulated(true);
        }

        if ((par.ownerContext instanceof Slide) && (par.picture.isLegit())) {
            // sectionIndex is advanced so the next picture goes after this one.
            par.getRootListBody().add(par.sectionIndex++, par.picture);
        }

        par.picture = null;
    }
}
