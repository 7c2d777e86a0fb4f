package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class DefaultTextStyleHandler extends OfficeMLHandler {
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
        String tag = importer.xmlStack.getParent().getTagName();
        // Attached only under p:defaultTextStyle or p:otherStyle, but it becomes currentDefault
        // under any parent.
        if (tag.equals( "p:defaultTextStyle") || tag.equals( "p:otherStyle"))
            importer.defaultStyles.addChild(e);

        importer.currentDefault = e;
        importer.setState(PptxImporter.DEFAULT_TEXT_STYLE);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) {
        // currentDefault is null everywhere outside this element.
        importer.currentDefault = null;
    }

}
