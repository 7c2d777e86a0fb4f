/*
 * Turns a text body into a positioned text box. Inside a text box, the start tag wraps the drawing
 * in an ElementTextbox and pushes a frame whose container is the box body. The end tag stores the
 * text body, finds a transform, and applies bounds, anchor, insets, rotation and line border. It
 * then assigns a z-index, pops the frame, adds the box to the outer container, and clears the
 * per-shape fields.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.ListIterator;

import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ppt.ElementShape;
import net.evsavo.document.element.ppt.ElementSlideMaster;
import net.evsavo.document.element.ppt.ShapeTreeElementNonTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextboxShapeHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter parser, String localName, OfficeMLAttributes atts) {
        parser.pushState(PptxImporter.TXBODY);
        // The text body node is opened even outside a text box, so txBody is available to
        // ListItemHandler in both cases.
        parser.txBody = parser.currentShapeNode.newTxBody();
        if (parser.inTextbox) {
            // The new box wraps the current drawing and becomes both currentShape and
            // currentTextbox, with its border type and relative positions reset to 0.
            parser.currentShape = parser.currentTextbox = new ElementTextbox(parser.currentDrawing);
            parser.currentDrawing = null;
            parser.currentTextbox.getBorder().setType(0);
            parser.currentShape.getPositionHorizontalRelative().setValue((byte)0);
            parser.currentShape.getPositionVerticalRelative().setValue((byte)0);
            // lock it into its own inner section
            parser.pushFrame(parser.currentFrame());
            // Content read until the end tag goes into the box body; the end tag pops this frame
            // before adding the box to the outer container.
            parser.currentFrame().container = parser.currentTextbox.getElementBody();
            // Clearing behindLayer makes later pictures take their z-indexes from zIndexCounter
            // rather than behindZIndex.
            parser.behindLayer = false;
        }
    }

    @Override
    void onEndTag(PptxImporter __s, String __name) {
        // Outside a text box, the end tag changes nothing, and txBody and the frames stay as they
        // are.
        if (!__s.inTextbox)
            return;

        // For a placeholder body, the text goes to the shape held by the current frame; otherwise
        // it goes to the text box.
        if (__s.placeholderBody)
          __s.currentFrame().shape.setTxBody(__s.txBody);
        else
          __s.currentTextbox.setTxBody(__s.txBody);

        // position
        XmlElement xfrm = __s.currentShapeNode.getXfrm();
        // The transform is taken from the shape itself first, then from the layout placeholder
        // with the same type and index, then from the masters.
        if (xfrm == null) {
            // inherit from the layout
            String phtype = __s.currentShapeNode.getPHtype();
            String phidx = __s.currentShapeNode.getPHidx();

            ElementShape ns = (ElementShape)__s.presentation.getLayout(__s.getLayoutFilename()).getPlaceholder(phtype, phidx);
            if (ns != null)
                xfrm = ns.getXfrm();

            if (xfrm == null) {
                // try the master
                for (ListIterator master = __s.presentation.getMasters().listIterator() ; master.hasNext() ;   ) {
                    ns = (ElementShape) ((ElementSlideMaster)master.next()).getPlaceholder(phtype, phidx);
                    if (ns != null && ns.getXfrm() != null)
                        xfrm = ns.getXfrm();
                }
            }
        }
        // Offsets and extents are parsed as decimal integers, and a non-numeric value throws
        // NumberFormatException.
        XmlElement elem = xfrm.getFirstDescendent("a:off");
        int x = Integer.parseInt(elem.getAttribute("x").getValue());
        int y = Integer.parseInt(elem.getAttribute("y").getValue());

        elem = xfrm.getFirstDescendent("a:ext");
        // Example: a:off x=100 y=200 with a:ext cx=300 cy=400 gives setBounds(100, 200, 300, 400).
        __s.setBounds(x, y, Integer.parseInt(elem.getAttribute("cx").getValue()),
                Integer.parseInt(elem.getAttribute("cy").getValue()));

        // vertical alignment
        Object anchor = __s.readBodyProp("a:bodyPr", "anchor", (ShapeTreeElementNonTable)__s.currentShapeNode, null, false);
        __s.applyBodyAnchor(anchor);

        // insets
        Object bIns = __s.readBodyProp("a:bodyPr", "bIns", (ShapeTreeElementNonTable)__s.currentShapeNode, null, false);
        Object rIns = __s.readBodyProp("a:bodyPr", "rIns", (ShapeTreeElementNonTable)__s.currentShapeNode, null, false);
        Object lIns = __s.readBodyProp("a:bodyPr", "lIns", (ShapeTreeElementNonTable)__s.currentShapeNode, null, false);
        Object tIns = __s.readBodyProp("a:bodyPr", "tIns", (ShapeTreeElementNonTable)__s.currentShapeNode, null, false);

        // The four insets are passed in bottom, right, left, top order, the same order in which
        // they were read.
        __s.setInsets(bIns, rIns, lIns, tIns);

        // The rotation comes from the rot attribute of whichever transform was chosen, including
        // an inherited one.
        __s.setRotation(xfrm.getAttribute("rot"));

        XmlElement line = null;

        // Only the first a:ln child of the shape's visual properties is used as the outline.
        for (ListIterator vp = __s.currentShapeNode.getVisPr().getChildren().listIterator(); vp.hasNext();) {
            elem = (XmlElement)vp.next();
            if (elem.getTagName().equals("a:ln")) {
                line = elem;
                break;
            }
        }

        // Without an a:ln element, the border keeps the type 0 set at the start tag.
        if (line != null) {
            ArrayList kids = line.getChildren();
            // A missing w leaves the width at 0, and a missing cmpd leaves the style empty, before
            // both are converted.
            int lineWidth = 0;
            String style = "";

            if (line != null && line.containsAttribute("w"))
                lineWidth = Integer.parseInt(line.getAttribute("w").getValue());
            if (line != null && line.containsAttribute("cmpd"))
                style = line.getAttribute("cmpd").getValue();

            for (ListIterator cl = kids.listIterator() ; cl.hasNext() ;  ) {
                XmlElement child = (XmlElement) cl.next();
                if (child.getTagName().equals("a:bevel") ||
                    child.getTagName().equals("a:custDash") ||
                    child.getTagName().equals("a:extList") ||
                    child.getTagName().equals("a:gradFill") ||
                    child.getTagName().equals("a:headEnd") ||
                    child.getTagName().equals("a:miter") ||
                    child.getTagName().equals("a:noFill") ||
                    child.getTagName().equals("a:pattFill") ||
                    child.getTagName().equals("a:prstDash") ||
                    child.getTagName().equals("a:round") ||
                    child.getTagName().equals("a:solidFill"))
                    continue;
                else if (child.getTagName().equals("a:tailEnd"))
                    continue;
                else
                    continue;
            }
            // The cmpd style string selects the border type, and OfficeMLReader.borderWidth
            // converts the w value into the border width.
            int borderType = __s.parseBorderType(style);
            __s.currentShape.getBorder().setWidth(OfficeMLReader.borderWidth(lineWidth));
            __s.currentShape.getBorder().setType(borderType);
        }

        if (__s.currentShape instanceof ElementTextbox) {
            ((ElementTextbox)__s.currentShape).setSpTree(__s.shapeTree);
        } else if (__s.currentShape instanceof ElementPict) {
            ((ElementPict)__s.currentShape).setSpTree(__s.shapeTree);
        }

        // Text boxes share zIndexCounter with front pictures, so their z-indexes follow the order
        // in which the shapes end.
        int zIndex = __s.zIndexCounter++;
        __s.currentShape.getzIndex().setValue(zIndex);
        // we now know we are going to use this shape so can do lowest priority tasks
        __s.applyShapeLayout();
        // The shape is added only after layout is applied, to the frame outside the text box.
        __s.popFrame();
        __s.currentFrame().container.add(__s.currentShape);
        resetShapeState(__s);
    }

    /**
     * Links the current shape to its shape tree node before the references are dropped, so
     * currentShape and currentShapeNode must still be set.
     */
    private void resetShapeState(PptxImporter __s) {
        __s.currentShape.setShapeTreeElement(__s.currentShapeNode);
        __s.currentShape = null;
        __s.currentDrawing = null;
        __s.currentTextbox = null;
        __s.txBody = null;
    }
}
