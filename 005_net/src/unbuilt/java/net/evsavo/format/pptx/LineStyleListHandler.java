package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class LineStyleListHandler extends OfficeMLHandler {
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
        // Routed by parent: a:lnStyleLst or a:defRPr. Under any other parent it is attached
        // nowhere.
        if (tag.equals( "a:lnStyleLst"))
            importer.lineStyleListParent.addChild(e);
        else if (tag.equals( "a:defRPr"))
            importer.defRprParent.addChild(e);

        // Shares LINE_STYLE with LineStyleHandler but does not set inLine.
        importer.setState(PptxImporter.LINE_STYLE);
        importer.currentLine = e;
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) throws TinyException, WordMLException {
        // currentLine is null once this element closes.
        importer.currentLine = null;
    }

}
