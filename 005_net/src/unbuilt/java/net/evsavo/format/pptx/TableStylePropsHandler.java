package net.evsavo.format.pptx;

import net.evsavo.document.TableStyleProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class TableStylePropsHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // Each tag starts a fresh TableStyleProps, so flags set by an earlier table never carry
        // over. Absent attributes keep the new object's defaults.
        importer.tableStyleProps = new TableStyleProps();
        // The integer 1 or the word true turns a flag on; any other integer or the word false
        // turns it off. Any other value makes parseInt throw NumberFormatException.
        if (attributes.get( "bandCol") != null) {
            int val = flagValue( attributes.get( "bandCol"));
            // bandCol drives both vertical band flags together.
            importer.tableStyleProps.band1Vert = (val == 1);
            importer.tableStyleProps.band2Vert = (val == 1);
        }
        if (attributes.get( "bandRow") != null) {
            int val = flagValue( attributes.get( "bandRow"));
            // bandRow drives both horizontal band flags together.
            importer.tableStyleProps.band1Horz = (val == 1);
            importer.tableStyleProps.band2Horz = (val == 1);
        }
        if (attributes.get( "firstRow") != null) {
            int val = flagValue( attributes.get( "firstRow"));
            importer.tableStyleProps.firstRow = (val == 1);
        }
        if (attributes.get( "lastRow") != null) {
            int val = flagValue( attributes.get( "lastRow"));
            importer.tableStyleProps.lastRow = (val == 1);
        }
        if (attributes.get( "firstCol") != null) {
            int val = flagValue( attributes.get( "firstCol"));
            importer.tableStyleProps.firstCol = (val == 1);
        }
        if (attributes.get( "lastCol") != null) {
            int val = flagValue( attributes.get( "lastCol"));
            importer.tableStyleProps.lastCol = (val == 1);
        }
        if (attributes.get( "rtl") != null) {
            int val = flagValue( attributes.get( "rtl"));
            importer.tableStyleProps.rtl = (val == 1);
        }

        XmlElement e = importer.xmlStack.getLast();
        // The element on top of the XML stack is the one being opened; it is kept under the
        // table's graphic parent.
        importer.tableGraphicParent.addChild(e);

        // mark the table as auto-fit.
        importer.getDocPos().tableProps = importer.getDocPos().table.getProps();
        importer.getDocPos().tableProps.getIsAutoFit().setValue(true);

        // Held until the end tag, so TableStyleIdHandler can add its element here first.
        importer.tblPrElement = e;

        importer.setState(PptxImporter.TABLE_STYLE_PROPS_END);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) throws TinyException, WordMLException {
        // Runs after the children, so the tblStyleId written by TableStyleIdHandler is already in
        // tableStyleProps.
        importer.getDocPos().table.setTblPr(importer.tblPrElement);
        importer.getDocPos().table.getProps().setTblStyleProps(importer.tableStyleProps);
    }

    /**
     * Reads a boolean flag attribute as an integer, mapping true to 1 and false to 0.
     */
    private static int flagValue(String value) {
        if ("true".equals(value)) {
            return 1;
        }
        if ("false".equals(value)) {
            return 0;
        }
        return Integer.parseInt(value);
    }
}
