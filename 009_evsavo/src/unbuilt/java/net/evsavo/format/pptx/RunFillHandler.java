/*
 * Appends the element at the end of elementStack to currentRun, which RunStartHandler sets. No
 * state is pushed, so an open run is required.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the current run.
 *
 * </p>
 */
class RunFillHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newNode = builder.elementStack.getLast();
        builder.currentRun.addChild(newNode);
    }
}
