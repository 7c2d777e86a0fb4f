/*
 * Turns a shape's text body into an ElementTextbox. startElement creates the textbox, gives it the
 * shape's solid fill when there is one, and pushes a render state whose list body is the textbox's
 * own. It then hands control to the text body handlers, so the body's runs land inside the box.
 * endElement stores the txBody XML and sets position and size from the shape's own transform or an
 * inherited one. It also applies anchor, insets, rotation and border, pops the state, and files
 * the box under the slide or the template.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;

class TextboxShapeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // txBodyNode holds the txBody until endElement stores it on the textbox.
        parser.txBodyNode = ((PptxShape) parser.currentShape).getTxBody();

        // The textbox lives on the parser so that the text body handlers and endElement reach the
        // same object.
        parser.textbox = new ElementTextbox();
        // The textbox border starts with no line: type 0, width 0.
        parser.textbox.getBorder().setType(Border.NONE);
        // Only an a:ln among the shape's spPr children changes these values, in endElement.
        parser.textbox.getBorder().setWidth(0);
        // A shape with a solid fill of its own gives its text box that background.
        if (parser.shapeFill != null && parser.currentShape.getSpPr().findChild("a:solidFill") != null) {
            // A shapeFill left over from an earlier shape is ignored unless this shape's spPr also
            // holds an a:solidFill child.
            parser.textbox.getBackground().getColorBackground().setValue(parser.shapeFill.getRgbColor());
            parser.textbox.getBackground().setBackPattern(Background.SOLID);
        }
        PptxParser.addWholeTableStyle(parser.document.getHeader());
        // From here on, emitted elements go into the textbox rather than the enclosing list, in a
        // render state of its own that endElement pops.
        parser.pushRenderState(parser.currentRenderState());
        parser.currentRenderState().listBody = parser.textbox.getElementBody();
        // For PDF and printer output, a slide's inherited pictures are inserted at sectionIndex
        // (only SlideHandler sets it). The index advances after each one so their order is kept.
        if ((parser.ownerContext instanceof Slide) && ((parser.report instanceof ProcessPdf) || (parser.report instanceof ProcessPrinter))) {
            // pictures inherited from the layout/master are placed ahead of the slide content
            GroupShape inheritedShapes = parser.ownerContext.getShapeTree();
            // Only PictureShape entries are inserted; other shape kinds are passed over. Example:
            // with sectionIndex 3 and two pictures, they land at positions 3 and 4, and
            // sectionIndex ends at 5.
            for (Object inhtObj : inheritedShapes.getShapes()) {
                if (inhtObj instanceof PictureShape) {
                    ElementPict inhtPict = ((PictureShape) inhtObj).getPictElement();
                    inhtPict.setShape((PictureShape) inhtObj);
                    parser.getRootListBody().insertElement(parser.sectionIndex, inhtPict);
                    parser.sectionIndex++;
                }
            }
        }
        // Each text body starts with hasLink false.
        parser.hasLink = false;

        // From here until this element ends, the text body's children are dispatched through
        // textBodyHandlers.
        parser.setHandlers(PptxParser.textBodyHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Must run before txBodyNode is cleared at the end of this method.
        parser.textbox.setTxBody(PptxParser.toXmlElement(parser.txBodyNode));
        XmlElement2 xfrm = parser.currentShape.getTransform();
        // A placeholder without its own xfrm inherits one. On a slide the layout is tried first,
        // then every master. The last master match that has one wins.
        if (xfrm == null && parser.currentShape.hasPlaceholder()) {
            if (parser.ownerContext instanceof Slide) {
                // The layout is found from the slide's own layout file. If the layout has no
                // matching placeholder, xfrm stays null and the masters are tried next.
                SlideLayout myLayout = parser.masterLookup.findSlideLayout(parser.findLayoutFilename(parser.slideRef));
                PptxShape placeholder = (PptxShape) myLayout.findPlaceholder(parser.currentShape.getPhType(), parser.currentShape.getPhIdx());
                if (placeholder != null)
                    xfrm = placeholder.getTransform();
            }
            if (xfrm == null) {
                for (SlideMaster master : parser.masterLookup.getSlideMasters()) {
                    PptxShape placeholder = (PptxShape) master.findPlaceholder(parser.currentShape.getPhType(), parser.currentShape.getPhIdx());
                    if (placeholder != null && placeholder.getTransform() != null)
                        xfrm = placeholder.getTransform();
                }
            }
        }
        // Offsets and extents are read as integer EMU. Without a transform they stay 0.
        int a_offx = 0, a_offy = 0, a_extx = 0, a_exty = 0;
        // Once a transform is found, it must hold both a:off and a:ext; a non-numeric value makes
        // parseInt throw NumberFormatException.
        if (xfrm != null) {
            XmlElement2 ndOff = xfrm.findDescendant("a:off");
            a_offx = Integer.parseInt(ndOff.getAttribute("x").getValue());
            a_offy = Integer.parseInt(ndOff.getAttribute("y").getValue());
            XmlElement2 ndExt = xfrm.findDescendant("a:ext");
            a_extx = Integer.parseInt(ndExt.getAttribute("cx").getValue());
            a_exty = Integer.parseInt(ndExt.getAttribute("cy").getValue());
        }
        // The values passed are raw EMU, where 914400 is one inch. For example, x=914400 places
        // the box one inch from the left.
        parser.applyShapeBounds(a_offx, a_offy, a_extx, a_exty);

        if (parser.ownerContext instanceof Slide) {
            // The anchor lookup follows the owner kind: a slide uses the parser's own chain, a
            // layout goes through layoutRef and a master through masterRef. Unlike the run
            // lookups, it passes no paragraph level tag and the flag false.
            XmlAttribute2 anchor_bodyPr = parser.findPropertyAttr("a:bodyPr", "anchor", (Placeholder) parser.currentShape, null, false);
            parser.applyAnchor(anchor_bodyPr);
        } else if (parser.ownerContext instanceof SlideLayout) {
            XmlAttribute2 anchor_bodyPr = parser.findPropertyAttrInLayout(parser.layoutRef, "a:bodyPr", "anchor", (Placeholder) parser.currentShape, null, false);
            parser.applyAnchor(anchor_bodyPr);
        } else {
            XmlAttribute2 anchor_bodyPr = parser.findPropertyAttrInMaster(parser.masterRef, "a:bodyPr", "anchor", (Placeholder) parser.currentShape, null, false);
            parser.applyAnchor(anchor_bodyPr);
        }


        // Insets use the same three-way lookup. They are passed in the order bottom, right, left,
        // top.
        if (parser.ownerContext instanceof Slide) {
            XmlAttribute2 bIns = parser.findPropertyAttr("a:bodyPr", "bIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 rIns = parser.findPropertyAttr("a:bodyPr", "rIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 lIns = parser.findPropertyAttr("a:bodyPr", "lIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 tIns = parser.findPropertyAttr("a:bodyPr", "tIns", (Placeholder) parser.currentShape, null, false);
            parser.applyInsets(bIns, rIns, lIns, tIns);
        } else if (parser.ownerContext instanceof SlideLayout) {
            XmlAttribute2 bIns = parser.findPropertyAttrInLayout(parser.layoutRef, "a:bodyPr", "bIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 rIns = parser.findPropertyAttrInLayout(parser.layoutRef, "a:bodyPr", "rIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 lIns = parser.findPropertyAttrInLayout(parser.layoutRef, "a:bodyPr", "lIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 tIns = parser.findPropertyAttrInLayout(parser.layoutRef, "a:bodyPr", "tIns", (Placeholder) parser.currentShape, null, false);
            parser.applyInsets(bIns, rIns, lIns, tIns);
        } else {
            XmlAttribute2 bIns = parser.findPropertyAttrInMaster(parser.masterRef, "a:bodyPr", "bIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 rIns = parser.findPropertyAttrInMaster(parser.masterRef, "a:bodyPr", "rIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 lIns = parser.findPropertyAttrInMaster(parser.masterRef, "a:bodyPr", "lIns", (Placeholder) parser.currentShape, null, false);
            XmlAttribute2 tIns = parser.findPropertyAttrInMaster(parser.masterRef, "a:bodyPr", "tIns", (Placeholder) parser.currentShape, null, false);
            parser.applyInsets(bIns, rIns, lIns, tIns);
        }

        // Rotation comes from the same transform, own or inherited. With no transform, no rotation
        // is applied.
        if (xfrm != null)
            parser.applyRotation(xfrm.getAttribute("rot"));

        XmlElement2 ln = null;
        // Only the first a:ln among spPr's direct children counts.
        for (XmlElement2 next : parser.currentShape.getSpPr().getChildren()) {
            if (next.getTagName().equals("a:ln")) {
                ln = next;
                break;
            }
        }
        if (ln != null) {
            // A missing w gives width 0, and a missing cmpd gives the empty string. Example:
            // w=12700 EMU is 1 pt, which is 20 twips.
            int w1 = ln.hasAttribute("w") ? Integer.parseInt(ln.getAttribute("w").getValue()) : 0;
            String cmpd = ln.hasAttribute("cmpd") ? ln.getAttribute("cmpd").getValue() : "";
            int borderType = parser.compoundToBorderType(cmpd);
            // Twips: 1/20 point
            parser.textbox.getBorder().setWidth(Units.emuToTwips((float) w1));
            parser.textbox.getBorder().setType(borderType);
        }
        // shapeTree is the tree set while ShapeContainerHandler's element is open.
        parser.textbox.setGroupShape(parser.shapeTree);
        // The id takes the current imageIndex and the counter then moves on by one. For example, 7
        // here leaves 8 for the next item.
        parser.textbox.getId().setValue(String.valueOf(parser.imageIndex++));
        // The pop must come before the add below, so the textbox goes into the enclosing list
        // rather than into its own body.
        parser.popRenderState();
        // Slides add the textbox to the current list. Layouts and masters keep it among their
        // template shapes, which requires the owner to be a SlideTemplate.
        if (parser.ownerContext instanceof Slide) {
            parser.currentRenderState().listBody.add(parser.textbox);
        } else {
            ((SlideTemplate) parser.ownerContext).getShapes().add(parser.textbox);
        }
        parser.textbox.setShape(parser.currentShape);
        // Both fields stay null until the next text body opens.
        parser.textbox = null;
        parser.txBodyNode = null;
    }
}
