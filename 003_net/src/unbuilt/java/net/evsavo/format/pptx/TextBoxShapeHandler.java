/*
 * Builds an ElementTextbox for a text shape. Start creates it, puts the shape's text body into
 * txBodyElem for nested handlers, pushes the current position, and points currentPos().body at the
 * textbox's own body so content parsed inside lands there. End lays the box out from the shape's
 * transform, or one inherited for placeholders, and reads anchor, insets and outline from
 * formatting. It then pops the position, adds the textbox to the slide, and clears the textbox and
 * txBodyElem slots.
 */
package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.ProcessPptx;

class TextBoxShapeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.txBodyElem = ((TextBox) parser.currentShape).getTxBody();

        parser.textbox = new ElementTextbox();

        // Border type starts at 0 and is replaced in endElement only when the shape has an a:ln.
        parser.textbox.getBorder().setType(0);
        // The push is undone by popPos in endElement, before the finished textbox is added to the
        // outer body.
        parser.pushPos(parser.currentPos());
        parser.currentPos().body = parser.textbox.getElementBody();
        // Unless the report processor is a ProcessPptx, every Picture in the current slide's shape
        // tree has its container pict added to the textbox body, linked back to that Picture.
        if (!(parser.processReport instanceof ProcessPptx)) {
            for (Object o : parser.currentSlide.getShapeTreeInstance().getShapes()) {
                if (o instanceof Picture) {
                    ElementPict picPict = ((Picture) o).getContainerPict();
                    picPict.setShapeTreeElement(((Picture) o));
                    parser.currentPos().body.addElement(picPict);
                }
            }
        }

        // sldFlag is cleared here, and nothing in this handler sets it back.
        parser.sldFlag = false;
        parser.setState(PptxParser.textBodyProps);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.textbox.setTxBody(parser.txBodyElem);
        XmlElement ndXfrm = parser.currentShape.getNdXfrm();

        // a placeholder without its own transform inherits it from the layout or master
        if (ndXfrm == null && parser.currentShape.isPlaceholder()) {
            // Only a SlideNormal looks at its layout first; on layouts and masters the search goes
            // straight to the masters. The master loop has no break, so the last master holding a
            // matching placeholder with a transform wins.
            if (parser.currentSlide instanceof SlideNormal) {
                String layoutfn = parser.findLayoutFile(parser.currentNormal);
                SlideLayout layoutSlide = parser.presentation.getLayout(layoutfn);
                TextBox layoutPH = (TextBox) layoutSlide.getPlaceholder(
                        parser.currentShape.getPHtype(),
                        parser.currentShape.getPHidx());
                if (layoutPH != null)
                    ndXfrm = layoutPH.getNdXfrm();
            }
            if (ndXfrm == null) {
                for (SlideMaster master : (List<SlideMaster>) parser.presentation.getMasters()) {
                    TextBox masterPH = (TextBox) master.getPlaceholder(parser.currentShape.getPHtype(),
                            parser.currentShape.getPHidx());
                    if (masterPH != null && masterPH.getNdXfrm() != null) {
                        ndXfrm = masterPH.getNdXfrm();
                    }
                }
            }
        }

        if (ndXfrm != null) {
            XmlElement offElem = ndXfrm.getFirstDescendent("a:off");
            // Offsets and extents go to setBounds as raw integers, unlike PictureShapeHandler,
            // which converts them itself. A non-integer attribute makes parseInt throw
            // NumberFormatException.
            int x = Integer.parseInt((offElem.getAttribute("x")).getValue());
            int y = Integer.parseInt((offElem.getAttribute("y")).getValue());

            XmlElement extElem = ndXfrm.getFirstDescendent("a:ext");
            int cx = Integer.parseInt((extElem.getAttribute("cx")).getValue());
            int cy = Integer.parseInt((extElem.getAttribute("cy")).getValue());

            parser.setBounds(x, y, cx, cy);
        }

        // The anchor lookup follows the slide kind: normal slides use findFormattingAttribute,
        // layouts pass currentLayout, and anything else passes currentMaster.
        if (parser.currentSlide instanceof SlideNormal)
            parser.setVerticalAlign(
                    parser.findFormattingAttribute("a:bodyPr", "anchor",
                            (ShapeNonTable) parser.currentShape, null, false));
        else if (parser.currentSlide instanceof SlideLayout)
            parser.setVerticalAlign(
                    parser.findLayoutFormattingAttribute(
                            parser.currentLayout,
                            "a:bodyPr",
                            "anchor",
                            (ShapeNonTable) parser.currentShape, null, false));
        else
            parser.setVerticalAlign(
                    parser.findMasterFormattingAttribute(
                            parser.currentMaster,
                            "a:bodyPr",
                            "anchor",
                            (ShapeNonTable) parser.currentShape, null, false));

        // setPadding receives the insets in the order bottom, right, left, top, each found with
        // the same slide-kind dispatch as the anchor.
        if (parser.currentSlide instanceof SlideNormal)
            parser.setPadding(
                    parser.findFormattingAttribute("a:bodyPr", "bIns",
                            (ShapeNonTable) parser.currentShape,
                            null, false),
                    parser.findFormattingAttribute("a:bodyPr", "rIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findFormattingAttribute("a:bodyPr", "lIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findFormattingAttribute("a:bodyPr", "tIns",
                            (ShapeNonTable) parser.currentShape, null, false)
            );
        else if (parser.currentSlide instanceof SlideLayout)
            parser.setPadding(
                    parser.findLayoutFormattingAttribute(
                            parser.currentLayout,
                            "a:bodyPr",
                            "bIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findLayoutFormattingAttribute(
                            parser.currentLayout,
                            "a:bodyPr",
                            "rIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findLayoutFormattingAttribute(
                            parser.currentLayout,
                            "a:bodyPr",
                            "lIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findLayoutFormattingAttribute(
                            parser.currentLayout,
                            "a:bodyPr",
                            "tIns",
                            (ShapeNonTable) parser.currentShape, null, false)
            );
        else
            parser.setPadding(
                    parser.findMasterFormattingAttribute(
                            parser.currentMaster,
                            "a:bodyPr",
                            "bIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findMasterFormattingAttribute(
                            parser.currentMaster,
                            "a:bodyPr",
                            "rIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findMasterFormattingAttribute(
                            parser.currentMaster,
                            "a:bodyPr",
                            "lIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findMasterFormattingAttribute(
                            parser.currentMaster,
                            "a:bodyPr",
                            "tIns",
                            (ShapeNonTable) parser.currentShape, null, false)
            );

        // Rotation is read only from the transform actually used, so an inherited transform also
        // supplies rot.
        if (ndXfrm != null)
            parser.setRotation(ndXfrm.getAttribute("rot"));

        XmlElement ln = null;
        ArrayList<XmlElement> ndSpPrCS = parser.currentShape.getNdSpPr().getChildren();
        // Only the first a:ln child of spPr is used, and later ones are ignored.
        for (XmlElement nd : ndSpPrCS) {
            if (nd.getTagName().equals("a:ln")) {
                ln = nd;
                break;
            }
        }

        if (ln != null) {
            // Missing attributes leave the width at 0 and cmpd blank. parseCompoundType turns cmpd
            // into the border type, and the width is converted to twips.
            int w = 0;
            String cmpd = "";
            if (ln.containsAttribute("w"))
                w = Integer.parseInt(ln.getAttribute("w").getValue());
            if (ln.containsAttribute("cmpd"))
                cmpd = ln.getAttribute("cmpd").getValue();
            int borderType = parser.parseCompoundType(cmpd);
            parser.textbox.getBorder().setWidth(OfficeXmlUtil.emuToTwips(w));
            parser.textbox.getBorder().setType(borderType);
        }

        parser.textbox.setSpTree(parser.shapeTree);
        // Post-increment gives each text box the current sldIdx as its z-order: with sldIdx at 3,
        // this box gets 3 and the next one gets 4.
        int zindex = parser.sldIdx++;
        parser.textbox.getzIndex().setValue(zindex);
        parser.popPos();
        // Normal slides add the box to the restored outer position's body. Layouts and masters put
        // it in the static content body, which requires the slide to be a SlideWithPH.
        if (parser.currentSlide instanceof SlideNormal)
            parser.currentPos().body.addElement(parser.textbox);
        else
            ((SlideWithPH) parser.currentSlide).getStaticContentBody().addElement(parser.textbox);
        parser.textbox.setShapeTreeElement(parser.currentShape);

        parser.textbox = null;
        parser.txBodyElem = null;
    }

}
