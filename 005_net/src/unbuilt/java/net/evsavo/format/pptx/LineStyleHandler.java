package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class LineStyleHandler extends OfficeMLHandler {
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
        // Attached under lineParent and kept as currentLine for the child elements.
        importer.lineParent.addChild(e);
        importer.currentLine = e;

        // inLine stays true until onEndTag clears it.
        importer.inLine = true;
        importer.setState(PptxImporter.LINE_STYLE);

        String val = attributes.get( "w");
        // Width is converted with toTwips; a non-integer w throws NumberFormatException.
        if (val != null)
            importer.lineProps.setWidth(OfficeMLReader.toTwips(Integer.parseInt(val)));

        // Starts at 0, so a missing or unrecognised cmpd still sets type 0 and overwrites any
        // earlier type. dbl, thickThin and thinThick share one value.
        int lineType = 0;
        val = attributes.get( "cmpd");
        if (val != null) {
            //dbl (Double Lines), sng (Single Line), thickThin, thinThick, tri (Triple Lines)
            if (val.equals( "dbl"))
                lineType = 4;
            else if (val.equals( "sng"))
                lineType = 1;
            else if (val.equals( "thickThin"))
                lineType = 4;
            else if (val.equals( "thinThick"))
                lineType = 4;
            else if (val.equals( "tri"))
                lineType = 8;
        }
        importer.lineProps.setType(lineType);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) {
        // The element is closed before inLine is cleared.
        importer.closeElement();
        importer.inLine = false;
    }
}
