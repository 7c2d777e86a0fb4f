/*
 * Only pushes the picture-end state; it attaches nothing and changes no builder field.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class PictureEndHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.pushState(PptxOutputBuilder2.PICTURE_END_HANDLER);
    }
}
