/*
 * On a start tag, switches the parser to duotoneProps, keeps the element as tcPrElem under
 * bodyStyleElem and registers the r:embed image through addImage. For a Picture shape the image is
 * added with true and the shape joins the shape tree. Otherwise it is added with false, and the
 * index becomes the current slide's background picture. With no slide but an a:theme ancestor, it
 * becomes the picture of the theme's last background fill style. endElement clears tcPrElem.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class BackgroundPicHandler extends ElementHandler {
    /**
     * Adds the r:embed image to the current picture, or else uses it as a background picture.
     */
    @Override
    public void startElement(PptxParser p,
                      String name, OfficeMLAttributes atts) {
        p.setState(p.duotoneProps);
        p.tcPrElem = (XmlElement) p.elementStack.getLast();
        p.bodyStyleElem.addChild(p.tcPrElem);

        int idx;
        if (p.currentShape instanceof Picture) {
            idx = p.addImage(atts.getAttribute("r:embed"), true);
            p.shapeTree.addShape(p.currentShape);
        } else {
            idx = p.addImage(atts.getAttribute("r:embed"), false);

            if (p.currentSlide != null) {
                p.currentSlide.setBgPicInd(idx);

                if (p.currentSlide instanceof SlideNormal) {
                    p.section.getBackground().setPicInd(idx);
                }
            } else {
                if (p.elementStack.containsTag("a:theme")) {
                    p.currentTheme.getBgFillStyleLast().picInd = idx;
                }
            }
        }
    }

    @Override
    void endElement(PptxParser p, String name) throws TinyException, WordMLException {
        p.tcPrElem = null;
    }

}
