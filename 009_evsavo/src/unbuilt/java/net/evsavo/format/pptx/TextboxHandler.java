/*
 * Handles a text box element while a pptx part is read. On start it opens an ElementTextbox with a
 * zero border, points the collected children at the box and pushes the textbox state. On end it
 * resolves the box's position, size, anchor, insets, rotation and outline from the current shape,
 * and for the location it falls back to matching placeholder shapes. It then pops the state and
 * adds the finished box either to the slide state or to the part's body. Between the two calls the
 * builder's textbox and textBody fields belong to this box, and they are cleared at the end.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Element2;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;

class TextboxHandler extends ElementHandler {
    public void startElement(PptxOutputBuilder2 b, String localName, XmlAttributeMap attributes) {
        // The current style context must be a ShapeElement here, or the cast fails.
        b.textBody = ((ShapeElement) b.currentStyleContext).getTextBody2();
        b.textbox = new ElementTextbox();
        b.textbox.border = new Border(0, 0, null);
        // The current state is pushed again before its children list is pointed at the text box,
        // so the content that follows is collected inside the box.
        b.pushState(b.currentState());
        // text is now added to the text box
        b.currentState().children = b.textbox.getChildList();
        // for PDF and printer output the pictures of the part's shape tree are inserted into the body
        if (b.report instanceof ProcessPdf || b.report instanceof ProcessPrinter) {
            // Each Picture2 child is linked back from its picture element and inserted at the
            // current section index. The index is advanced after each insert, so the pictures keep
            // their shape-tree order.
            for (Object child : b.part.getShapeTree().getChildren()) {
                if (child instanceof Picture2) {
                    ElementPict p = ((Picture2) child).getPicture();
                    p.setPicture((Picture2) child);
                    b.getListBody().insert(b.currentSectionIndex, p);
                    b.currentSectionIndex++;
                }
            }
        }
        b.inTextbox = true;
        b.pushState(b.STATE_TEXTBOX);
    }

    void endElement(PptxOutputBuilder2 b, String localName) {
        b.textbox.setAnchor(b.textBody);
        Element2 xfrm = b.currentStyleContext.getLocation();
        // TODO this part seems redundant and could be redone
        if (xfrm == null && b.currentStyleContext.hasPlaceholder()) {
            // A placeholder without its own a:xfrm on a slide first takes its location from the
            // matching shape in the entry that findMaster returns for the slide's layout name.
            if (b.part instanceof Slide) {
                ShapeElement ph = (ShapeElement) b.presentationContext.findMaster(b.findSlideLayoutName(b.currentSlide)).
                        findShape(b.currentStyleContext.getPlaceholderName(),
                                b.currentStyleContext.getPlaceholderType());
                if (ph != null)
                    xfrm = ph.getLocation();
            }
            if (xfrm == null) {
                // If no location has been found yet, every entry of getSlides is searched, and the
                // last matching shape that was found supplies the location.
                for (MasterSlide m : b.presentationContext.getSlides()) {
                    ShapeElement ph = (ShapeElement) m.findShape(b.currentStyleContext.getPlaceholderName(),
                            b.currentStyleContext.getPlaceholderType());
                    if (ph != null)
                        xfrm = ph.getLocation();
                }
            }
        }
        // From here on, xfrm must be non-null and must hold a:off and a:ext. Their x, y, cx and cy
        // values are parsed as ints and passed unchanged to setBounds.
        Element2 off = xfrm.findDescendant("a:off");
        int x = Integer.parseInt(off.getAttribute("x").getValue());
        int y = Integer.parseInt(off.getAttribute("y").getValue());
        Element2 extents = xfrm.findDescendant("a:ext");
        int width = Integer.parseInt(extents.getAttribute("cx").getValue());
        int height = Integer.parseInt(extents.getAttribute("cy").getValue());
        b.setBounds(x, y, width, height);
        // Slides pass no starting part to findAttribute, layout parts start from currentLayout,
        // and any other part starts from currentMaster.
        if (b.part instanceof Slide)
            b.setAnchor(b.findAttribute("a:bodyPr", "anchor",
                    (PlaceholderShape) b.currentStyleContext, null, false));
        else if (b.part instanceof LayoutSlide)
            b.setAnchor(b.findAttribute(b.currentLayout, "a:bodyPr", "anchor",
                    (PlaceholderShape) b.currentStyleContext, null, false));
        else
            b.setAnchor(b.findAttribute(b.currentMaster, "a:bodyPr", "anchor",
                    (PlaceholderShape) b.currentStyleContext, null, false));
        // The insets use the same three-way split as the anchor, applied to the bIns, rIns, lIns
        // and tIns attributes of a:bodyPr.
        if (b.part instanceof Slide)
            b.setInsets(b.findAttribute("a:bodyPr", "bIns",
                    (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute("a:bodyPr", "rIns",
                            (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute("a:bodyPr", "lIns",
                            (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute("a:bodyPr", "tIns",
                            (PlaceholderShape) b.currentStyleContext, null, false));
        else if (b.part instanceof LayoutSlide)
            b.setInsets(b.findAttribute(b.currentLayout, "a:bodyPr", "bIns",
                    (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute(b.currentLayout, "a:bodyPr", "rIns",
                            (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute(b.currentLayout, "a:bodyPr", "lIns",
                            (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute(b.currentLayout, "a:bodyPr", "tIns",
                            (PlaceholderShape) b.currentStyleContext, null, false));
        else
            b.setInsets(b.findAttribute(b.currentMaster, "a:bodyPr", "bIns",
                    (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute(b.currentMaster, "a:bodyPr", "rIns",
                            (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute(b.currentMaster, "a:bodyPr", "lIns",
                            (PlaceholderShape) b.currentStyleContext, null, false),
                    b.findAttribute(b.currentMaster, "a:bodyPr", "tIns",
                            (PlaceholderShape) b.currentStyleContext, null, false));
        b.setRotation(xfrm.getAttribute("rot"));
        Element2 lnEl = null;
        // Only the first direct a:ln child of spPr sets the outline, and deeper a:ln elements are
        // not considered.
        for (Element2 e : b.currentStyleContext.getSpPr().getChildren()) {
            if (e.getName().equals("a:ln")) {
                lnEl = e;
                break;
            }
        }
        if (lnEl != null) {
            // A missing w gives a width of 0, and a missing cmpd passes an empty string to
            // borderStyleOf.
            int lineWid = lnEl.hasAttribute("w") ? Integer.parseInt(lnEl.getAttribute("w").getValue()) : 0;
            String cmpd = lnEl.hasAttribute("cmpd") ? lnEl.getAttribute("cmpd").getValue() : "";
            int lineStyle = b.borderStyleOf(cmpd);
            b.textbox.border = b.textbox.border.derive
                    (null, Integer.valueOf(LengthUnits.emuToTwips((float) lineWid)), null);
            b.textbox.border = b.textbox.border.derive
                    (Integer.valueOf(lineStyle), null, null);

        }
        b.textbox.setLayout(b.currentShapeTree);
        // Each finished box takes the builder's next shape id as its z-index, so the boxes stack
        // in the order in which they close.
        int id = b.nextShapeId++;
        b.textbox.getZIndex2().setValue(id);
        b.popState();
        // On a slide the box joins the children of the current state. Any other part must be a
        // SlideBody and receives the box in its list body.
        if (b.part instanceof Slide)
            b.currentState().children.add(b.textbox);
        else
            ((SlideBody) b.part).getListBody().add(b.textbox);
        // The shape is attached after the box has been inserted, and clearing textbox and textBody
        // lets the next text box start fresh.
        b.textbox.setShape(b.currentStyleContext);
        b.textbox = null;
        b.textBody = null;
    }
}
