/*
 * Keeps the element as lineRoot while it is open and appends it to currentBlock. ParaStartHandler,
 * BulletHandler or ShadowHandler must have set currentBlock; endElement clears lineRoot.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for text body
 * </p>
 */
class TextBodyHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();
        builder.lineRoot = newNode;

        builder.currentBlock.addChild(newNode);
        builder.pushState(PptxOutputBuilder2.TEXT_BODY_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name){
        builder.lineRoot = null;
    }
}
