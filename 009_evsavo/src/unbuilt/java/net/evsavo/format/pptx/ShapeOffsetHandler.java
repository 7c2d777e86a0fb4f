/*
 * Sets the element as the style context's NvPr, replacing any earlier one. ConnectorHandler's
 * descendant lookups then search this element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class ShapeOffsetHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();
        builder.currentStyleContext.setNvPr(newNode);

        builder.pushState(PptxOutputBuilder2.SHAPE_OFFSET_HANDLER);
    }
}
