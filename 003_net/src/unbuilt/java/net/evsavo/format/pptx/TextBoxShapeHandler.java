package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;
import net.evsavo.xmlreport.ProcessPptx;

/**
 * Builds an ElementTextbox for a text shape, routes the text body's content into it, and places it
 * on close.
 */
class TextBoxShapeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        parser.txBodyNode = ((TextBox) parser.currentShape).getTxBody();

        parser.textbox = new ElementTextbox();

        // Starts borderless. Only an a:ln in the shape properties sets a width and type.
        parser.textbox.getBorder().setType(0);
        // The outer position is saved so the text body's content lands in the textbox body. popPos
        // on close restores it.
        parser.pushRenderState(parser.currentRenderState());
        parser.currentRenderState().body = parser.textbox.getElementBody();
        // For other output kinds, every picture in the slide's shape tree is also copied into the
        // textbox body.
        if (!(parser.report instanceof ProcessPptx)) {
            for (Object o : parser.slideRef.getShapeTreeInstance().getShapes()) {
                if (o instanceof PictureShape) {
                    ElementPict picPict = ((PictureShape) o).getPictElement();
                    picPict.setShapeTreeElement(((PictureShape) o));
                    parser.currentRenderState().body.addElement(picPict);
                }
            }
        }

        parser.sldFlag = false;
        parser.setHandlers(PptxParser.textBodyProps);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Set on close, after child handlers have appended to txBodyElem.
        parser.textbox.setTxBody(parser.txBodyNode);
        XmlElement2 ndXfrm = parser.currentShape.getNdXfrm();

        // a placeholder without its own transform inherits it from the layout or master
        if (ndXfrm == null && parser.currentShape.isPlaceholder()) {
            // Only normal slides look in their layout first. Layout and master shapes go straight
            // to the masters.
            if (parser.slideRef instanceof SlideNormal) {
                String layoutfn = parser.findLayoutFile(parser.currentNormal);
                SlideLayout layoutSlide = parser.presentation.getLayout(layoutfn);
                TextBox layoutPH = (TextBox) layoutSlide.getPlaceholder(
                        parser.currentShape.getPHtype(),
                        parser.currentShape.getPHidx());
                if (layoutPH != null)
                    ndXfrm = layoutPH.getNdXfrm();
            }
            if (ndXfrm == null) {
                // The loop has no break, so when several masters hold a match, the last one's
                // transform is used.
                for (SlideMaster master : (List<SlideMaster>) parser.presentation.getMasters()) {
                    TextBox masterPH = (TextBox) master.getPlaceholder(parser.currentShape.getPHtype(),
                            parser.currentShape.getPHidx());
                    if (masterPH != null) {
                        ndXfrm = masterPH.getNdXfrm();
                    }
                }
            }
        }

        XmlElement2 offElem = ndXfrm.findDescendant("a:off");
        // Offset and extent must be present as integer attributes. Integer.parseInt throws
        // NumberFormatException otherwise.
        int x = Integer.parseInt((offElem.getAttribute("x")).getValue());
        int y = Integer.parseInt((offElem.getAttribute("y")).getValue());

        XmlElement2 extElem = ndXfrm.findDescendant("a:ext");
        int cx = Integer.parseInt((extElem.getAttribute("cx")).getValue());
        int cy = Integer.parseInt((extElem.getAttribute("cy")).getValue());

        parser.applyShapeBounds(x, y, cx, cy);

        // The slide kind picks the lookup: normal slides search by shape, layouts go through
        // currentLayout, and anything else goes through currentMaster.
        if (parser.slideRef instanceof SlideNormal)
            parser.applyAnchor(
                    parser.findPropertyAttr("a:bodyPr", "anchor",
                            (ShapeNonTable) parser.currentShape, null, false));
        else if (parser.slideRef instanceof SlideLayout)
            parser.applyAnchor(
                    parser.findLayoutFormattingAttribute(
                            parser.layoutRef,
                            "a:bodyPr",
                            "anchor",
                            (ShapeNonTable) parser.currentShape, null, false));
        else
            parser.applyAnchor(
                    parser.findMasterFormattingAttribute(
                            parser.masterRef,
                            "a:bodyPr",
                            "anchor",
                            (ShapeNonTable) parser.currentShape, null, false));

        // Insets are passed in bottom, right, left, top order. Each is found the same way as the
        // anchor above.
        if (parser.slideRef instanceof SlideNormal)
            parser.applyInsets(
                    parser.findPropertyAttr("a:bodyPr", "bIns",
                            (ShapeNonTable) parser.currentShape,
                            null, false),
                    parser.findPropertyAttr("a:bodyPr", "rIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findPropertyAttr("a:bodyPr", "lIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findPropertyAttr("a:bodyPr", "tIns",
                            (ShapeNonTable) parser.currentShape, null, false)
            );
        else if (parser.slideRef instanceof SlideLayout)
            parser.applyInsets(
                    parser.findLayoutFormattingAttribute(
                            parser.layoutRef,
                            "a:bodyPr",
                            "bIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findLayoutFormattingAttribute(
                            parser.layoutRef,
                            "a:bodyPr",
                            "rIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findLayoutFormattingAttribute(
                            parser.layoutRef,
                            "a:bodyPr",
                            "lIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findLayoutFormattingAttribute(
                            parser.layoutRef,
                            "a:bodyPr",
                            "tIns",
                            (ShapeNonTable) parser.currentShape, null, false)
            );
        else
            parser.applyInsets(
                    parser.findMasterFormattingAttribute(
                            parser.masterRef,
                            "a:bodyPr",
                            "bIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findMasterFormattingAttribute(
                            parser.masterRef,
                            "a:bodyPr",
                            "rIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findMasterFormattingAttribute(
                            parser.masterRef,
                            "a:bodyPr",
                            "lIns",
                            (ShapeNonTable) parser.currentShape, null, false),
                    parser.findMasterFormattingAttribute(
                            parser.masterRef,
                            "a:bodyPr",
                            "tIns",
                            (ShapeNonTable) parser.currentShape, null, false)
            );

        parser.applyRotation(ndXfrm.getAttribute("rot"));

        // Only the first a:ln child of spPr counts.
        XmlElement2 ln = null;
        ArrayList<XmlElement2> ndSpPrCS = parser.currentShape.getNdSpPr().getChildren();
        for (XmlElement2 nd : ndSpPrCS) {
            if (nd.getTagName().equals("a:ln")) {
                ln = nd;
                break;
            }
        }

        if (ln != null) {
            int w = 0;
            String cmpd = "";
            // A missing w or cmpd falls back to zero width and an empty compound name.
            if (ln.hasAttribute("w"))
                w = Integer.parseInt(ln.getAttribute("w").getValue());
            if (ln.hasAttribute("cmpd"))
                cmpd = ln.getAttribute("cmpd").getValue();
            int borderType = parser.compoundToBorderType(cmpd);
            // Width arrives in EMUs and is stored in twips.
            parser.textbox.getBorder().setWidth(OfficeXmlUtil.emuToTwips(w));
            parser.textbox.getBorder().setType(borderType);
        }

        parser.textbox.setSpTree(parser.shapeTree);
        // Each placed textbox takes the next slide index as its z-order, then the counter
        // advances.
        int zindex = parser.sldIdx++;
        parser.textbox.getzIndex().setValue(zindex);
        // Popped before adding, so the textbox goes into the body outside its own.
        parser.popRenderState();
        // Any slide that isn't normal must be a SlideWithPH. Its textboxes become static content.
        if (parser.slideRef instanceof SlideNormal)
            parser.currentRenderState().body.addElement(parser.textbox);
        else
            ((SlideWithPH) parser.slideRef).getStaticContentBody().addElement(parser.textbox);
        parser.textbox.setShapeTreeElement(parser.currentShape);

        // Cleared so handlers after this shape can't write into it.
        parser.textbox = null;
        parser.txBodyNode = null;
    }

}
