/*
 * Hands the element at the end of elementStack to outlineContext.addLevel and pushes no state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ShapeLevelHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.outlineContext.addLevel(builder.elementStack.getLast());
    }
}
