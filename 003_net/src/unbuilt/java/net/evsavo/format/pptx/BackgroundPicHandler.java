package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

class BackgroundPicHandler extends ElementHandler {
    /**
     * Adds the r:embed image to the current picture, or else uses it as a background picture.
     */
    @Override
    public void startElement(PptxParser p,
                      String name, AttributeMap atts) {
        // The state changes first. The rest only records the element and places the image index.
        p.setHandlers(p.duotoneProps);
        p.tcPrNode = (XmlElement2) p.elementStack.getLast();
        p.bodyStyleElem.addChild(p.tcPrNode);

        int idx;
        // A picture gets the image directly and is added to the shape tree only now, after its
        // image is known.
        if (p.currentShape instanceof PictureShape) {
            idx = p.registerImage(atts.getAttribute("r:embed"), true);
            p.shapeTree.addShape(p.currentShape);
        } else {
            idx = p.registerImage(atts.getAttribute("r:embed"), false);

            // Outside a picture, the image becomes the slide background. Normal slides also set
            // the section background.
            if (p.slideRef != null) {
                p.slideRef.setBgPicInd(idx);

                if (p.slideRef instanceof SlideNormal) {
                    p.currentSection.getBackground().setPicInd(idx);
                }
            } else {
                // With no current slide, the index goes to the theme's last background fill only
                // inside a:theme. Otherwise it is dropped.
                if (p.elementStack.containsTag("a:theme")) {
                    p.themeContext.getLastBgFillStyle().picInd = idx;
                }
            }
        }
    }

    @Override
    void endElement(PptxParser p, String name) throws TinyException, WordMLException {
        p.tcPrNode = null;
    }

}
