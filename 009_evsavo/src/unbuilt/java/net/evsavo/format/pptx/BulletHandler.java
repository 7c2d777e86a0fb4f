/*
 * Makes the element at the end of elementStack the current block and appends it to the outline.
 * TextBodyHandler2 attaches text bodies to that block until endElement clears it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class BulletHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();

        builder.currentBlock = newNode;
        builder.outlineContext.getOutline().addChild(newNode);
        builder.pushState(PptxOutputBuilder2.BULLET_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name){
        builder.currentBlock = null;
    }
}
