/*
 * Appends the current top element to builder.dataElements, pushing no state and defining no end
 * handling.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the data elements.
 *
 */
class DataHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap){
        Element2 parent = builder.elementStack.getLast();
        builder.dataElements.addChild(parent);
    }
}
