/*
 * Records the element as imageRelNode and appends it to relsList. ShapeLinkHandler and
 * ShapeLinkEndHandler later add their elements under this node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class ImageRelHandler extends ElementHandler {

    @Override
    public void  startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.imageRelNode = builder.elementStack.getLast();
        builder.relsList.addChild(builder.imageRelNode);
        builder.pushState(PptxOutputBuilder2.IMAGE_REL_HANDLER);
    }

}
