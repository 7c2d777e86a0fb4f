package net.evsavo.format.pptx;

import java.util.ArrayList;

import net.evsavo.document.element.ppt.GraphicFrame;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Attaches the current XML element under the graphic of currentShape, which is cast to
 * GraphicFrame, and sets GRAPHIC_DATA state.
 */
class GraphicDataHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        ((GraphicFrame) importer.currentShape).getGraphic().addChild(element);

        // Only a uri equal to the DrawingML table namespace opens a table context.
        if (attributes.getAttribute("uri").equals("http://schemas.openxmlformats.org/drawingml/2006/table")) {
            // The position is pushed before the new ElementTable and row list are set. tableLevel
            // is pre-incremented, so from 0 the new table gets level 1 and the field stays 1.
            importer.pushDocPos(importer.currentDocPos());
            importer.currentDocPos().table = new ElementTable();
            importer.currentDocPos().tableRows = new ArrayList<>();
            importer.currentDocPos().table.setLevel(++importer.tableLevel);
        }
        importer.setState(PptxImporter.GRAPHIC_DATA);
    }
}
