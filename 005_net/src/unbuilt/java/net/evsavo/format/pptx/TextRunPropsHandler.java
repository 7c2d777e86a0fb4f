package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class TextRunPropsHandler extends OfficeMLHandler {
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
        // Attached under runPropsParent and kept as currentRunProps for the nested elements.
        importer.runPropsParent.addChild(e);
        importer.currentRunProps = e;

        // inRunProps stays true until onEndTag clears it.
        importer.inRunProps = true;
        importer.setState(PptxImporter.TEXT_RUN_PROPS);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    public void onEndTag(PptxImporter importer, String localName) throws TinyException {
        // The element is closed before inRunProps is cleared.
        importer.closeElement();
        importer.inRunProps = false;
    }
}
