package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.GraphicFrame;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Makes the current XML element the graphic of currentShape and sets GRAPHIC state; a
 * ClassCastException follows if currentShape is not a GraphicFrame.
 */
class GraphicHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        ((GraphicFrame) importer.currentShape).setGraphic(element);
        importer.setState(PptxImporter.GRAPHIC);
    }
}
