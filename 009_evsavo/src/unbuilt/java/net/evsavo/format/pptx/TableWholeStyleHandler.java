/*
 * Opens a whole-table style. The element becomes wholeTableElement under tableStylesElement, and a
 * new TableStyle built with "Normal" and given the id wholeTable becomes currentTableStyle, which
 * BorderHandler3 reads. When the element ends, the style is stored in tableStyleMap under the key
 * wholeTable.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * The handler for the whole table style
 * </p>
 */

class TableWholeStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.wholeTableElement = builder.elementStack.getLast();
        builder.tableStylesElement.addChild(builder.wholeTableElement);
        builder.currentTableStyle = new TableStyle(builder.document, "Normal");
        builder.currentTableStyle.setStyleId("wholeTable");
        builder.pushState(PptxOutputBuilder2.TABLE_WHOLE_HANDLER);
    }

    @Override
    public void endElement(PptxOutputBuilder2 builder, String name) throws TinyException {
        builder.tableStyleMap.put("wholeTable", builder.currentTableStyle);
    }
}
