/*
 * Reads a line element. At start it attaches the element under geomElem, marks the line visible,
 * sets the lineBorder width and type from the w and cmpd attributes, and switches to lineProps. At
 * end it puts the fill color into the border color and clears the visible flag.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Reads the width and compound type of a line.
 */
class LineStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.defPPrElem = (XmlElement) pptx.elementStack.getLast();
        pptx.geomElem.addChild(pptx.defPPrElem);

        // a line is defined for the shape.
        pptx.lineVisible = true;

        String w = xmlAttributes.getAttribute("w");
        // Without a w attribute the border keeps the width it already had.
        if (w != null)
            pptx.lineBorder.setWidth(net.evsavo.format.OfficeXmlUtil.emuToTwips(Integer.parseInt(w)));
        String s = xmlAttributes.getAttribute("cmpd");
        // cmpd maps dbl, thickThin and thinThick to 4, sng to 1 and tri to 8. A missing or any
        // other value leaves 0.
        int lineType = 0;
        if (s != null) {
            if (s.equals("dbl"))
                lineType = 4;
            else if (s.equals("sng"))
                lineType = 1;
            else if (s.equals("thickThin"))
                lineType = 4;
            else if (s.equals("thinThick"))
                lineType = 4;
            else if (s.equals("tri"))
                lineType = 8;
        }
        pptx.lineBorder.setType(lineType);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.lineProps);
    }

    @Override
    void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) {
        // fillColor, filled by the lineProps child handlers, becomes the border color through
        // assign with 47.
        pptx.fillColor.setValue(pptx.fillColor.getRgbColor());
        pptx.lineBorder.getColor().assign(pptx.fillColor, 47);
        pptx.lineVisible = false;
    }
}
