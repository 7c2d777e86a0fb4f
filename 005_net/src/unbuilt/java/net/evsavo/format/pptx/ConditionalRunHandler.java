package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class ConditionalRunHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement e = importer.xmlStack.getLast();
        // Attached to runParent only when the static isRunTag accepts the parent's tag name;
        // otherwise it is left unattached.
        if (PptxImporter.isRunTag(importer.xmlStack.getParent().getTagName()))
            importer.runParent.addChild(e);
    }
}
