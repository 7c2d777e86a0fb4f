/*
 * Mirrors a table row element into tableRowList and copies its attributes onto the last
 * graphic-data child. It also creates a model row whose height comes from the h attribute.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Element2;

class TableRowHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){


        Element2 newNode = builder.elementStack.getLast();
        // After this line, the cast requires currentStyleContext to be a GraphicFrameShape, or it
        // throws ClassCastException.
        builder.tableRowList.addChild(newNode);

        ((GraphicFrameShape) builder.currentStyleContext).getGraphic().getGraphicData().getLastChild().addAttributes(attributes);

        // The new row is appended to rowList and held in rowRef until endElement clears it.
        builder.currentState().rowRef = new ElementRow();
        builder.currentState().rowList.add(builder.currentState().rowRef);
        String hStr = attributes.get("h");
        // A missing h passes null to parseInt, which throws NumberFormatException. The value is
        // run through emuToTwips before it is stored as the row height.
        int h = Integer.parseInt(hStr);
        h = LengthUnits.emuToTwips((float) h);
        builder.currentState().rowRef.getHeightProp().setValue(h);
        builder.pushState(PptxOutputBuilder2.TABLE_ROW_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        builder.currentState().rowRef = null;
    }
}
