package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the shape properties; inside p:pic it is also added to the current picture.
 * </p>
 */
class PictureHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newNode = builder.elementStack.getLast();
        // currentStyleContext must be set; the element always goes under its SpPr.
        builder.currentStyleContext.getSpPr().addChild(newNode);
        builder.pushState(PptxOutputBuilder2.PICTURE_HANDLER);
        builder.pictureNode = newNode;

        // Any p:pic ancestor, not only the direct parent, also adds it to currentPict.
        if (builder.elementStack.hasAncestorNamed("p:pic")) {
            builder.currentPict.addChild(newNode);
        }

    }


}
