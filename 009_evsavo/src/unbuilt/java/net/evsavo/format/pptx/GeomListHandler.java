package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the geometry list.
 */
class GeomListHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Every element handled here is appended to geomList, whatever its parent. geomList must
        // already be set.
        Element2 elem = output.elementStack.getLast();

        // add the element
        output.geomList.addChild(elem);
    }
}
