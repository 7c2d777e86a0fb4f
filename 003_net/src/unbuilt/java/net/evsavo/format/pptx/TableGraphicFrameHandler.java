/*
 * Reads the table flag attributes of a start tag into a fresh TableStyleProps. It records the
 * element as spPrElem under nvElem and as the last table's tblPr node, enables auto-fit on the
 * current table's props, and switches to tableProps. At the end tag the element and the flags are
 * stored on the current table, and the style fallback below applies.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

class TableGraphicFrameHandler extends ElementHandler
{
    /**
     * bandCol, bandRow, firstRow, lastRow, firstCol, lastCol, rtl
     */
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.tableStyleProps = new TableStyleProps();
        int val;

        if (atts.getAttribute("bandCol") != null) {
            // Only the integer 1 or the word "true" counts as true. Any other non-numeric value
            // makes parseInt throw.
            val = parseFlag(atts.getAttribute("bandCol"));
            // One bandCol value drives both vertical bands alike; for example, bandCol="1" sets
            // band1Vert and band2Vert to true.
            p.tableStyleProps.band1Vert = val == 1;
            p.tableStyleProps.band2Vert = val == 1;
        }

        if (atts.getAttribute("bandRow") != null) {
            // bandRow drives both horizontal bands in the same way.
            val = parseFlag(atts.getAttribute("bandRow"));
            p.tableStyleProps.band1Horz = val == 1;
            p.tableStyleProps.band2Horz = val == 1;
        }

        if (atts.getAttribute("firstRow") != null) {
            val = parseFlag(atts.getAttribute("firstRow"));
            p.tableStyleProps.firstRow = val == 1;
        }

        if (atts.getAttribute("lastRow") != null) {
            val = parseFlag(atts.getAttribute("lastRow"));
            p.tableStyleProps.lastRow = val == 1;
        }

        if (atts.getAttribute("firstCol") != null) {
            val = parseFlag(atts.getAttribute("firstCol"));
            p.tableStyleProps.firstCol = val == 1;
        }

        if (atts.getAttribute("lastCol") != null) {
            val = parseFlag(atts.getAttribute("lastCol"));
            p.tableStyleProps.lastCol = val == 1;
        }

        if (atts.getAttribute("rtl") != null) {
            val = parseFlag(atts.getAttribute("rtl"));
            p.tableStyleProps.rtl = val == 1;
        }

        // spPrElem must stay set until endElement, which hands it to the current table as its
        // tblPr.
        p.spPrElem = (XmlElement) p.elementStack.getLast();
        p.nvElem.addChild(p.spPrElem);
        ((GraphicFrame)p.currentShape).getGraphic().getGraphicData().getLastTable().setNdTblPr(p.spPrElem);

        /* for a:tblPr */
        p.currentPos().tableProps = p.currentPos().currentTable.getProps();
        // Auto-fit is switched on for every table opened here, whatever the attributes say.
        p.currentPos().tableProps.getIsAutoFit().setValue(true);

        p.setState(p.tableProps);
    }

    /**
     * Maps "false" to 0 and parses other non-"true" text as a decimal int, so "2" yields 2, which
     * callers read as false. Callers check for null before calling.
     */
    private static int parseFlag(String s)
    {
        if ("true".equals(s)) {
            return 1;
        }
        if ("false".equals(s)) {
            return 0;
        }
        return Integer.parseInt(s);
    }

    @Override
    void endElement(PptxParser p, String name)
            throws TinyException, WordMLException {
        p.currentPos().currentTable.setTblPr(p.spPrElem);
        p.currentPos().currentTable.getProps().setTblStyleProps(p.tableStyleProps);
        // A table with no style gets evsavo-default. Each such table imports another paragraph
        // style with that id, holding the default table styles.
        if (!p.currentPos().currentTable.getProps().getStyle().isSet()) {
            p.currentPos().currentTable.getProps().getStyle().setValue("evsavo-default");
            // addImportStyle returns the name under which the new style was stored, and that name,
            // not the id, fetches it back.
            String styleName = p.document.getHeader().addImportStyle(new ParaStyle(p.document));
            ParaStyle style = p.document.getHeader().getStyle(styleName);
            style.setId("evsavo-default");
            style.setTblStyles(PptxParser.defaultTableStyles);
        }
    }
}
