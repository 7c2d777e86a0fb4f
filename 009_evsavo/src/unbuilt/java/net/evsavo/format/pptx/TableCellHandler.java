/*
 * Passes the element at the end of elementStack to fontScheme.addCell; it pushes no state and
 * keeps no field.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class TableCellHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        Element2 newNode = builder.elementStack.getLast();
        builder.fontScheme.addCell(newNode);

    }

}
