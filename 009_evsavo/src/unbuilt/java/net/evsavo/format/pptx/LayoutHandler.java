package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Starts a new layout element and adds it to the current master element.
 *
 */
class LayoutHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap){
        builder.currentLayoutElement = builder.elementStack.getLast();
        // ContainerHandler must have set the current master element first.
        builder.currentMasterElement.addChild(builder.currentLayoutElement);
        builder.pushState(PptxOutputBuilder2.STATE_LAYOUT);
    }
}
