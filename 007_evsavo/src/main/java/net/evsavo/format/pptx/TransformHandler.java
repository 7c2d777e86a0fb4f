/*
 * Stores p:xfrm on the current graphic frame shape, which must be a GraphicFrameShape. At element
 * end, it copies the frame's size and offset onto the picture in twips. The a:ext child supplies
 * cx and cy, and the a:off child supplies x and y. All four must be integer strings.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlElement2;

/**
 * Graphic frame transform (p:xfrm).
 */
class TransformHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // <p:xfrm>
        XmlElement2 ndXfrm = par.elementStack.getLast();
        ((GraphicFrameShape) par.currentShape).setXfrm(ndXfrm);
        par.setHandlers(PptxParser.xfrmHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) throws TinyException, WordMLException {
        // get the graphic frame size and save it onto the picture (if there is one).
        XmlElement2 xfrm = par.currentShape.getTransform();
        // Without a transform, the picture is left unchanged.
        if (xfrm != null) {
            XmlElement2 temp = xfrm.findDescendant("a:ext");
            int a_extx = Integer.parseInt(temp.getAttribute("cx").getValue());
            int a_exty = Integer.parseInt(temp.getAttribute("cy").getValue());
            // Math.max keeps both sizes at least 1, so a zero extent that converts to 0 becomes 1.
            par.picture.getWidth().setValue(Math.max(Units.emuToTwips(a_extx), 1));
            par.picture.getHeight().setValue(Math.max(Units.emuToTwips(a_exty), 1));
            // the frame's place too, as PictureHandler keeps a picture's
            temp = xfrm.findDescendant("a:off");
            par.picture.getLeft().setValue(Units.emuToTwips(Integer.parseInt(temp.getAttribute("x").getValue())));
            par.picture.getTop().setValue(Units.emuToTwips(Integer.parseInt(temp.getAttribute("y").getValue())));
            // Both axes get the same relative-position value as the left and top offsets.
            par.picture.getPositionHorizontalRelative().setValue((byte) 0x02);
            par.picture.getPositionVerticalRelative().setValue((byte) 0x02);
        }
    }
}
