/*
 * Appends the element at the end of elementStack to shapeMeta, as ShapeNameHandler does.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ShapeDescHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.shapeMeta.addChild(builder.elementStack.getLast());
    }
}
