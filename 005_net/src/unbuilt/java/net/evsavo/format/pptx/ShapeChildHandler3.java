/*
 * Appends the current XML element to childContainer only if isShapeChildTag accepts the tag name
 * returned by xmlStack.peek().
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class ShapeChildHandler3 extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        String cameFrom = importer.xmlStack.peek().getTagName();

        if (importer.isShapeChildTag(cameFrom))
            importer.childContainer.addChild(element);

    }
}
