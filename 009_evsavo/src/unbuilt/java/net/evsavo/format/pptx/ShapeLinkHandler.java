/*
 * Like ShapeLinkEndHandler, adds the element under the imageRelNode that ImageRelHandler recorded.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ShapeLinkHandler extends ElementHandler {

    @Override
    public void  startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {
        builder.imageRelNode.addChild(builder.elementStack.getLast());
    }

}
