/*
 * Holds the element as lineElement while it is open, so FillHandler's edge and diagonal line fills
 * attach to it. When the element ends, it is added to the current cell state's borders and the
 * field is cleared.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Collects a line element and adds it to the current cell's borders when it ends.
 */

class ParaEndHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.lineElement = builder.elementStack.getLast();
        builder.pushState(PptxOutputBuilder2.PARA_END_HANDLER);

    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) throws TinyException, WordMLException
    {
        builder.currentState().
                        cellState.
                        getBorders().
                        addChild(builder.lineElement);
        // After the field is nulled, the next element of this kind starts with its own
        // lineElement.
        builder.lineElement = null;
    }
}
