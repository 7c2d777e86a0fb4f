package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A child of a custom geometry. Added to the custom geometry when directly under a:custGeom.
 */
class CustomGeomHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (output.elementStack.getParent().getName().equals("a:custGeom"))
            output.custGeomList.addChild(elem);
        // Becomes geomParent, the element that ConnectionListHandler appends connection sites to.
        // This holds even when it is not directly under a:custGeom.
        output.geomParent = elem;
        output.enterState(PptxOutputBuilder2.STATE_CUSTOM_GEOM);
    }

}
