/*
 * Builds a picture shape. The start tag makes a new ElementPict both currentShape and
 * currentDrawing, enters PICT, raises inPicture and inShape, and opens a picture node in the shape
 * tree. The end tag assigns a z-index and sets behind-document where its branch calls for it.
 * Inside a text box it adds a legit drawing to the current frame, then it clears the per-shape
 * fields.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ppt.ElementPresentation;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class PictShapeHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter __s, String __name, OfficeMLAttributes __atts) {
        // If the frame's container ends with a table, a paragraph and a char element are appended
        // after the table first.
        if (__s.currentFrame().container != null && __s.currentFrame().container.size() > 0 && __s.currentFrame().container.getLast() instanceof ElementTable) {
          __s.currentFrame().container.add(new ElementPara(__s.document.getHeader()));
          __s.currentFrame().container.add(new ElementChar());
        }

        __s.currentShape = __s.currentDrawing = new ElementPict();
        __s.pushState(PptxImporter.PICT);
        __s.inPicture = true;
        __s.inShape = true;

        __s.currentShapeNode = __s.shapeTree.newPic();
    }

    @Override
    void onEndTag(PptxImporter __s, String __name) {
        __s.inShape = false;
        __s.currentShapeNode = null;

        if (__s.behindLayer) {
            // Example: with behindZIndex at -2 the picture gets -2 and the counter becomes -1,
            // still negative, so behindDoc is set. Starting from -1, the counter reaches 0 and
            // behindDoc is left unchanged.
            int zIndex = __s.behindZIndex++;
            __s.currentShape.getzIndex().setValue(zIndex);
            if (__s.behindZIndex < 0)
                __s.currentDrawing.getBehindDoc().setValue(true);
        }
        else {
            int zIndex = (__s.zIndexCounter++);
            __s.currentShape.getzIndex().setValue(zIndex);
            __s.currentDrawing.getBehindDoc().setValue(true);
        }

        if (__s.inTextbox && __s.currentDrawing.isLegit())
            __s.currentFrame().container.add(__s.currentShape);

        __s.currentShape = null;
        ElementPresentation ns = __s.presentation;
        __s.inPicture = false;
    }
}
