package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the current line element.
 *
 * </p>
 */

class LineFormatHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newChild = builder.elementStack.getLast();

        // lineElement must be set by ParaEndHandler2's startElement; it is null once that element
        // ends.
        builder.lineElement.addChild(newChild);

    }

}
