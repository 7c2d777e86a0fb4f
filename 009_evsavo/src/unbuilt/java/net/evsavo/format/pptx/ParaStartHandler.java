/*
 * Makes the element the current block and appends it to paraContainer. TextBodyHandler2 attaches
 * text bodies to currentBlock until endElement nulls it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for paragraph start.
 */

class ParaStartHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();
        builder.currentBlock = newNode;
        builder.paraContainer.addChild(newNode);
        builder.pushState(PptxOutputBuilder2.PARA_START_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name){
        builder.currentBlock = null;
    }
}
