/*
 * Passes the element at the end of elementStack to the current slide's addColor and pushes no
 * state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ColorAddHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){
        builder.currentSlide.addColor(builder.elementStack.getLast());
    }
}
