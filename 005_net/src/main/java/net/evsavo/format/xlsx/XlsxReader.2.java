package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlCapture;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.ChartTagBuilder;
import net.evsavo.format.FormatReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReferences;
import net.evsavo.util.FileUtils;
import net.evsavo.xmlreport.TextMeasurer;

import org.apache.log4j.Logger;

// Reads xlsx worksheet markup into the document model. The nested controls
// handle the worksheet elements (rows, sheet data, drawings, ole objects,
// page setup, breaks and merged cells).
public class XlsxReader extends FormatReader {

    private static Map rootControls;
    private static Map worksheetControls;
    private static Map colsControls;
    private static Map cellControls;
    private static Map valueControls;
    private static Map formulaControls;
    private static Map inlineStringControls;
    private static Map richTextControls;
    private static Map runControls;
    private static Map runPropsControls;
    private static Map drawingControls;
    private static Map pictureControls;
    private static Map chartControls;
    private static Map hyperlinksControls;
    private static Map headerFooterControls;
    private static Map sheetViewsControls;
    private static Map sheetViewControls;
    private static Map sheetPrControls;
    private static Map dataValidationsControls;
    private static Map sheetDataControls;
    private static Map rowControls;
    private static Map mergeCellsControls;
    private static Map printOptionsControls;
    private static Map rowBreaksControls;
    private static Map colBreaksControls;
    private static Map oleObjectsControls;
    private static Map alternateContentControls;
    private static Map choiceControls;
    private static Map oleObjectControls;
    private static Map objectPrControls;
    private static Map anchorControls;
    private TableStyles tableStyles;
    public ArrayList items;
    public TableStyle tableStyle;
    private XmlCapture xmlCapture;
    private Document document;
    private boolean active;
    private Map cache = new HashMap<>();
    private ParaStyle paraStyle;
    private static Logger log = Logger.getLogger(XlsxReader.class);
    private ElementWorksheet worksheet;
    private ElementTable sheet;
    private ArrayList drawings;
    private Map targets;
    private boolean handled;
    private ArrayList colBreaks;
    private int tableLevel = 0;
    private ElementBlock block;
    public Relationship relationship;
    private Map valueMap;
    private int position;
    protected int options;
    OpcPackageReader archive;

    /** When doing an instance/inline ole object or object declaration, this is used to then find the BIN document. */
    private String oleRelId;

    /** When doing an instance/inline ole object, this is used to then capture the rendered image. */
    private String objectRelId;

    private float defaultWidth = 111.5F;

    private float charWidth = 49.72F;

    private static TextMeasurer measurer = new TextMeasurer(0);
    private boolean firstPass = true;
    private static Map conditionalFormattingControls;
    private static int count;

    /** Portrait paper widths in twips, indexed by paperSize - 1. */
    private static final int[] portraitWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    /** Portrait paper heights in twips, indexed by paperSize - 1. */
    private static final int[] portraitHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    private static class ExcelDrawing {
        public String fileName;
        public ElementPict pict = new ElementPict();
        public PointInt from;
        public PointInt to;
        public PointInt extent;
        ElementDrawing shape;

        public ExcelDrawing() {
            pict.getPositionHorizontalRelative().setValue((byte) 2);
            pict.getPositionVerticalRelative().setValue((byte) 2);
            pict.getPadding().getLeft().setValue(0);
            pict.getPadding().getRight().setValue(0);
            from = new PointInt(0, 0);
            to = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            shape = null;
        }
    }

    private static class XlsxControl {
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {}

        void onText(final XlsxReader d, final String name, final String text) throws WordMLException {}

        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {}
    }

    /** The 'row' element. */
    private static class rowControl extends XlsxControl {
        private rowControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.padRows(Integer.parseInt(attribs.getValue("r")) - 1);
            d.currentPos().row = new ElementRow();
            d.currentPos().table.addRow(d.currentPos().row);
            final String ht = attribs.getValue("ht");
            int height;
            if (ht != null && ht.length() > 0) {
                height = (int) (Float.parseFloat(ht) * 20.0F);
            } else {
                height = d.worksheet.getHeight().getValue();
            }
            final String customHeight = attribs.getValue("customHeight");
            if (customHeight != null && customHeight.equals("1")) {
                // custom heights are stored negated
                d.currentPos().row.getProps().getHeight().setValue(-height);
            } else {
                d.currentPos().row.getProps().getHeight().setValueNoDirty(height);
            }
            final String customFormat = attribs.getValue("customFormat");
            if (customFormat != null && (customFormat.equals("1") || customFormat.equals("on"))) {
                final String style = attribs.getValue("s");
                if (style != null && style.length() > 0) {
                    int styleIndex = Integer.parseInt(style);
                    d.currentPos().row.getProps().getRowStyle().setValue(styleIndex);
                }
            }
            final String hidden = attribs.getValue("hidden");
            if (hidden != null && hidden.length() > 0) {
                d.currentPos().row.setHidden(XlsxReader.parseBoolean(hidden));
            }
            d.pushControls(XlsxReader.rowControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) {
            d.currentPos().row = null;
        }
    }

    /** The 'sheetData' element holds the rows of the worksheet. */
    private static class excel_sheetDataControl extends XlsxControl {
        private excel_sheetDataControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushPos(d.currentPos());
            d.currentPos().table = new ElementTable();
            d.currentPos().tableProps = d.currentPos().table.getProps();
            d.currentPos().list = new ArrayList<>();
            d.currentPos().table.setLevel(d.tableLevel + 1);
            d.sheet = d.currentPos().table;
            d.pushControls(XlsxReader.sheetDataControls);
            d.tableLevel++;
            d.charWidth = XlsxReader.getCharWidth(d.getDocument().getHeader().getWorkbook());
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            ElementTable table = d.currentPos().table;
            // the text of the first column of a WR_DATA sheet becomes the auto-tag data
            if (d.worksheet.getName().equals("WR_DATA") && (d.options & 1) != 0) {
                StringBuffer buffer = new StringBuffer();
                for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                    Iterator iterator = table.getRow(rowIndex).getCell(0).iterator();
                    while (iterator.hasNext()) {
                        Element element = (Element) iterator.next();
                        if (element instanceof ElementText) {
                            buffer.append(((ElementText) element).getText());
                        }
                    }
                }
                if (buffer.length() > 0) {
                    d.document.getHeader().setAutoTagData(buffer.toString());
                }
            }
            d.popPos();
            d.currentPos().elements.add(table);
            d.tableLevel--;
            if (d.tableLevel == 0) {
                for (int rowIndex = table.getNumRows() - 1; rowIndex >= 0 && table.getRow(rowIndex).getNumCells() <= 0; rowIndex--) {
                    table.deleteRows(rowIndex, 1);
                }
                int maxCells = 0;
                for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                    maxCells = Math.max(maxCells, table.getRow(rowIndex).getNumCells());
                }
                d.worksheet.setNumColumns(maxCells);
                // pad every row to the widest row
                for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++) {
                    d.currentPos().row = table.getRow(rowIndex);
                    while (d.currentPos().row.getNumCells() < maxCells) {
                        d.addEmptyCell();
                    }
                }
            }
        }
    }

    private static class oleObject_anchorControl extends XlsxControl {
        private oleObject_anchorControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.pushControls(XlsxReader.anchorControls);
        }
    }

    private static class objectPrControl extends XlsxControl {
        private objectPrControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.objectRelId = attribs.getValue("r:id");
            d.pushControls(XlsxReader.objectPrControls);
        }
    }

    private static class oleObjectControl extends XlsxControl {
        private oleObjectControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.oleRelId = attribs.getValue("r:id");
            d.pushControls(XlsxReader.oleObjectControls);
        }
    }

    private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
        private oleObjects_AlternateContent_ChoiceControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            d.pushControls(XlsxReader.choiceControls);
        }
    }

    private static class oleObjects_AlternateContentControl extends XlsxControl {
        private oleObjects_AlternateContentControl() {
            super();
        }

        @Override
        public void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException {
            XlsxReader.beginOleObject(d);
            d.pushControls(XlsxReader.alternateContentControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            XlsxReader.endOleObject(d);
        }
    }

    private static class oleObject2007Control extends XlsxControl {
        private oleObject2007Control() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException, TinyException {
            XlsxReader.beginOleObject(d);
            d.oleRelId = attribs.getValue("r:id");
            d.pushControls(XlsxReader.oleObjectControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            XlsxReader.endOleObject(d);
        }
    }

    /** The 'sheetProtection' element is captured as a whole and stored on the worksheet. */
    private static class sheetProtectionControl extends XlsxControl {
        private sheetProtectionControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws WordMLException {
            try {
                d.xmlCapture.start();
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, d.getPath(), d.position);
            }
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            try {
                d.worksheet.getSheetProtection().setValue(d.xmlCapture.finish());
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, d.getPath(), d.position);
            }
        }
    }

    /** The 'protectedRanges' tag contains a list of protected ranges. */
    private static class protectedRangesControl extends XlsxControl {
        private protectedRangesControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            Checks.trap();
        }
    }

    private static class oleObjectsControl extends XlsxControl {
        private oleObjectsControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushControls(XlsxReader.oleObjectsControls);
        }
    }

    /** The 'drawing' element places the drawings of the referenced drawing part. */
    private static class excel_drawingControl extends XlsxControl {
        private excel_drawingControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) throws TinyException {
            final String id = attribs.getValue("r:id");
            final String path = FileUtils.joinPath("xl/worksheet/", d.archive.getRelationship((Object) id).getTarget());
            for (ExcelDrawing drawing : (ArrayList<ExcelDrawing>) d.drawings) {
                if (!drawing.fileName.equals(FileUtils.getFileName(path))) {
                    Checks.trap();
                    continue;
                }
                d.prepareDrawing(drawing);
                ElementList container = d.getDrawingContainer(drawing);
                if (drawing.shape != null) {
                    container.add(drawing.shape);
                    continue;
                }
                if (drawing.pict instanceof ElementChartNative) {
                    ElementChartNative chart = (ElementChartNative) drawing.pict;
                    Object o = null;
                    ChartTag tag;
                    try {
                        tag = (ChartTag) BaseTag.factory("<wr:chart/>", 0, true);
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
                        ChartTag chartTag = ChartTagBuilder.build(d.document.getHeader(), tag, chart.getChartXmlString());
                        chartTag.getAttributes().put("width", Integer.toString(chart.getWidth().getValue()));
                        chartTag.getAttributes().put("height", Integer.toString(chart.getHeight().getValue()));
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (TinyException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    byte[] bytes = d.archive.getBytes(path);
                    if (bytes != null && bytes.length > 0) {
                        XmlDocument xml;
                        try {
                            String text = new String(bytes, "UTF8");
                            xml = XmlDocument.parse(new ByteArrayInputStream(text.getBytes("UTF8")));
                        } catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        HashMap namespaces = new HashMap<>();
                        namespaces.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                        namespaces.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                        namespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        chart.setXlsxAnchorXmlString(((XmlNode) xml.selectNode(namespaces,
                                "/xdr:wsDr/*[.//c:chart/@r:id='" + chart.get_rId() + "']")).getXml());
                    }
                    d.document.getHeader().addXlsxNativeChart(chart);
                }
                container.add(drawing.pict);
            }
        }
    }

    /** The 'brk' tag of 'colBreaks' defines the vertical page break before the given column. */
    private static class col_brkControl extends XlsxControl {
        private col_brkControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String id = attribs.getValue("id");
            d.colBreaks.add(new Integer(Integer.parseInt(id) - 1));
        }
    }

    /** The 'colBreaks' tag contains the vertical page breaks on the worksheet. */
    private static class excel_colBreaksControl extends XlsxControl {
        private excel_colBreaksControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.colBreaks = new ArrayList<>();
            d.pushControls(XlsxReader.colBreaksControls);
        }

        @Override
        void endElement(final XlsxReader d, final String name) throws TinyException, WordMLException {
            d.sheet.getProps().setCellBreaks(d.colBreaks);
        }
    }

    /** The 'brk' tag of 'rowBreaks' defines a page break after the given row. */
    private static class row_brkControl extends XlsxControl {
        private row_brkControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String id = attribs.getValue("id");
            d.sheet.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
        }
    }

    private static class excel_rowBreaksControl extends XlsxControl {
        private excel_rowBreaksControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushControls(XlsxReader.rowBreaksControls);
        }
    }

    /** The 'pageSetup' element holds the paper and print settings of the worksheet. */
    private static class excel_pageSetupControl extends XlsxControl {
        private excel_pageSetupControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String orientation = attribs.getValue("orientation");
            if (orientation != null && orientation.equals("landscape")) {
                d.worksheet.getLandscape().setValue(true);
                d.worksheet.getPaperWidth().setValue(15840);
                d.worksheet.getPaperHeight().setValue(12240);
            }
            final String pageOrder = attribs.getValue("pageOrder");
            if (pageOrder != null) {
                d.worksheet.getDownThenOver().setValue(pageOrder.equals("downThenOver"));
            }
            final String fitToWidth = attribs.getValue("fitToWidth");
            if (fitToWidth != null) {
                d.worksheet.getFitToWidth().setValue(Integer.parseInt(fitToWidth));
            }
            final String fitToHeight = attribs.getValue("fitToHeight");
            if (fitToHeight != null) {
                d.worksheet.getFitToHeight().setValue(Integer.parseInt(fitToHeight));
            }
            final String scale = attribs.getValue("scale");
            if (scale != null) {
                d.worksheet.getScale().setValue(Integer.parseInt(scale));
            }
            final String paperSize = attribs.getValue("paperSize");
            if (paperSize != null && paperSize.length() > 0) {
                int sizeIndex = Integer.parseInt(paperSize);
                if (1 <= sizeIndex && sizeIndex <= XlsxReader.portraitHeights.length) {
                    if (!d.worksheet.getLandscape().getValue()) {
                        d.worksheet.getPaperWidth().setValue(XlsxReader.portraitWidths[sizeIndex - 1]);
                        d.worksheet.getPaperHeight().setValue(XlsxReader.portraitHeights[sizeIndex - 1]);
                    } else {
                        d.worksheet.getPaperWidth().setValue(XlsxReader.portraitHeights[sizeIndex - 1]);
                        d.worksheet.getPaperHeight().setValue(XlsxReader.portraitWidths[sizeIndex - 1]);
                    }
                } else {
                    Checks.trap();
                }
            }
        }
    }

    /** The 'pageMargins' element; margins are given in inches and stored in twips. */
    private static class excel_pageMarginsControl extends XlsxControl {
        private excel_pageMarginsControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            final String left = attribs.getValue("left");
            if (left != null && left.length() > 0) {
                d.worksheet.getMarginLeft().setValue((int) (Float.parseFloat(left) * 1440.0F + 0.5));
            }
            final String top = attribs.getValue("top");
            if (top != null && top.length() > 0) {
                d.worksheet.getMarginTop().setValue((int) (Float.parseFloat(top) * 1440.0F + 0.5));
            }
            final String right = attribs.getValue("right");
            if (right != null && right.length() > 0) {
                d.worksheet.getMarginRight().setValue((int) (Float.parseFloat(right) * 1440.0F + 0.5));
            }
            final String bottom = attribs.getValue("bottom");
            if (bottom != null && bottom.length() > 0) {
                d.worksheet.getMarginBottom().setValue((int) (Float.parseFloat(bottom) * 1440.0F + 0.5));
            }
            final String header = attribs.getValue("header");
            if (header != null && header.length() > 0) {
                d.worksheet.getMarginHeader().setValue((int) (Float.parseFloat(header) * 1440.0F + 0.5));
            }
            final String footer = attribs.getValue("footer");
            if (footer != null && footer.length() > 0) {
                d.worksheet.getMarginFooter().setValue((int) (Float.parseFloat(footer) * 1440.0F + 0.5));
            }
        }
    }

    /** The 'mergeCell' element merges the cells of the given range. */
    private static class mergeCellControl extends XlsxControl {
        private mergeCellControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            CellReferences.Cell[] cells = CellReferences.Range.parse(attribs.getValue("ref"));
            AssertException._assert(!cells[0].isPartial() && !cells[1].isPartial());
            PointInt start = cells[0].getPoint();
            PointInt end = cells[1].getPoint();
            int colSpan = end.x - start.x;
            if (colSpan > 0) {
                for (int y = start.y; y <= end.y; y++) {
                    ElementRow row = d.sheet.getRow(y);
                    int column = 0;
                    int cellIndex = 0;
                    // find the cell that covers the start column
                    while (column < start.x) {
                        column += row.getCell(cellIndex).getNumHorzMerge();
                        cellIndex++;
                    }
                    ElementCell cell = row.getCell(cellIndex);
                    cell.setProps(new ElementCellProps(cell.getProps()));
                    cell.setNumHorzMerge(cell.getNumHorzMerge() + colSpan);
                    if (row.getNumCells() > cellIndex + colSpan) {
                        for (int merged = cellIndex + 1; merged < cellIndex + 1 + colSpan; merged++) {
                            cell.getProps().getWidth().getWidth()
                                    .setValue(cell.getProps().getWidth().getWidth().getValue()
                                    + row.getCell(merged).getProps().getWidth().getWidth().getValue());
                        }
                    } else if (d.worksheet.getNumCols() > cellIndex + colSpan) {
                        Checks.trap();
                        for (int merged = cellIndex + 1; merged < cellIndex + 1 + colSpan; merged++) {
                            cell.getProps().getWidth().getWidth()
                                    .setValue(cell.getProps().getWidth().getWidth().getValue()
                                    + d.worksheet.getCol(merged).getWidth());
                        }
                    } else {
                        AssertException._assert(false);
                    }
                    ElementCell lastCell = row.getCell(cellIndex + colSpan);
                    cell.getProps().getBorder().getRight().assign(lastCell.getProps().getBorder().getRight(), 47);
                    int toDelete = Math.min(colSpan, row.getNumCells() - cellIndex - 1);
                    if (toDelete > 0) {
                        row.deleteCells(cellIndex + 1, toDelete);
                    }
                }
            }
            int rowSpan = end.y - start.y;
            if (rowSpan > 0) {
                ElementCell parent = null;
                for (int y = start.y; y <= end.y; y++) {
                    ElementRow row = d.sheet.getRow(y);
                    int column = 0;
                    int cellIndex = 0;
                    while (column < start.x) {
                        column += row.getCell(cellIndex).getNumHorzMerge();
                        cellIndex++;
                    }
                    ElementCell cell = row.getCell(cellIndex);
                    cell.setProps(new ElementCellProps(cell.getProps()));
                    if (parent == null) {
                        cell.setNumVertMerged(rowSpan + 1);
                        parent = cell;
                    } else {
                        cell.getBody().clear();
                        cell.setVertMergeParent(parent);
                        if (y == end.y) {
                            cell.setLastVertMerged(true);
                            parent.getProps().getBorder().getBottom().assign(cell.getProps().getBorder().getBottom(), 47);
                        }
                    }
                }
            }
        }
    }

    private static class excel_mergeCellsControl extends XlsxControl {
        private excel_mergeCellsControl() {
            super();
        }

        @Override
        void onStart(final XlsxReader d, final String name, final OfficeMLReader.OfficeMLAttributes attribs) {
            d.pushControls(XlsxReader.mergeCellsControls);
        }
    }
}
