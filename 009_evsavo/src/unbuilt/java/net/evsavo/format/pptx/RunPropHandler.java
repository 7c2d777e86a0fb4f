/*
 * Appends the element at the end of elementStack to the currentRun that RunStartHandler set, and
 * pushes no state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class RunPropHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newChild = builder.elementStack.getLast();

        builder.currentRun.addChild(newChild);
    }
}
