package net.evsavo.format.xlsx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Body;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsBorder;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.PackagePart;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRefs;
import net.evsavo.util.FormulaUtil;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Worksheet.xml and sharedStrings.xml parser
 */
public class WorkbookXmlParser extends SheetParser {

    private static Map rootTags;
    private static Map worksheetTags;
    private static Map sheetDataTags;
    private static Map rowTags;
    private static Map colsTags;
    private static Map mergeCellsTags;
    private static Map hyperlinksTags;
    private static Map sharedStringTags;
    private static Map stringItemTags;
    private static Map runTags;
    // children of <is>
    private static Map inlineStringTags;
    private static Map runPropsTags;
    private static Map drawingTags;
    private static Map anchorTags;
    private static Map fromTags;
    private static Map toTags;
    private static Map picTags;
    private static Map blipFillTags;
    private static Map spPrTags;
    private static Map graphicFrameTags;
    private static Map chartTags;
    private static Map legacyDrawingTags;
    private static Map oleObjectsTags;
    private static Map controlsTags;
    private static Map sheetViewsTags;
    // children of <c>
    private static Map cellTags;
    private static Map sheetFormatTags;
    private static Map pageSetupTags;
    private static Map headerFooterTags;
    private static Map dimensionTags;
    private static Map conditionalFormatTags;
    private static Map dataValidationTags;
    public ArrayList images;
    public TableStyle tableStyle;
    private XmlSaxReader xmlReader;
    private ProcessReport processReport;
    private Document document;
    private boolean inSheetData;
    /**
     * Maps a cell props hash code to the first props object seen with that hash.
     */
    private Map numElements = new HashMap();

    /**
     * Position and text of a shared formula's master cell, the base for shifting its references
     * into other cells.
     */
    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(PointInt pi, String f) {
            point = pi;
            formula = f;
        }
    }

    /**
     * Base handler whose hooks do nothing, so each tag handler overrides only the events it uses.
     */
    private static class XlsxControl {
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
        }

        void handleText(WorkbookXmlParser parser, String qName, String s) throws WordMLException {
        }

        void handleEnd(WorkbookXmlParser parser, String qName) throws TinyException, WordMLException {
        }
    }

    private static Logger logger = Logger.getLogger(WorkbookXmlParser.class);

    private ElementWorksheet worksheet;
    private ElementTable table;
    private ArrayList sharedStrings;
    /**
     * Holds the si of a master formula while its text is being read; the f handler resets it to -1
     * when the element ends.
     */
    private int pendingSharedIndex;
    private Map sharedFormulas;
    private PointInt cellPosition;
    private int strikeThrough = 0;
    private FontAttributes targetFont;
    private String text = "";
    private int type = 0;
    private ElementBlock underlineBlock;
    private ElementPict pict;
    private ElementChartNative chart;
    public Relationship relationship;
    private ExcelDrawing drawing;
    private String verticalAlignment;
    private Map widths;
    private boolean workbookSeen;
    private List wrapTexts;
    private int hAnsiFont;
    private ElementList elementList;
    protected int flags;
    PackagePart drawingSource; // the source of relationships and part bytes
    private String objectRelId;
    private String imageRelId;
    private ElementObject object;
    private float indentScale = 49.72F;
    /**
     * Static, so it is shared by every parser instance.
     */
    private static int sheetCount;
    // the last column of a SpreadsheetML worksheet is XFD
    private static final int MAX_COLUMNS = 16384;

    /**
     * Builds an embedded OLE object from the captured XML fragment, its embedding part and its
     * preview image, then adds it to the drawing body. The finally block clears all per-object
     * state even on an early return or an exception, so the next anchor never sees a half-built
     * object.
     */
    private static void addDrawing(WorkbookXmlParser parser) throws WordMLException {
        try {
            parser.prepareDrawing(parser.drawing);
            parser.object.set_rIdObject(parser.objectRelId);    // embedded object
            parser.object.set_rId(parser.imageRelId);   // preview image
            parser.object.setLegit(true);


            String xml = null;

            try {
                // Both relationship ids and a nonzero width are required; if any is missing, the
                // fragment is thrown away and nothing is added, though the finally block still
                // resets state.
                if (parser.objectRelId == null || parser.imageRelId == null || parser.object.getWidth().getValue() == 0) {
                    parser.xmlReader.discardFragment();
                    return;
                }
                xml = parser.xmlReader.endFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, parser.getStackPath(), parser.hAnsiFont);
            }

            Relationship rel = parser.drawingSource.getRelationship(parser.objectRelId);
            // The embedding target is resolved under xl/embeddings/ and the preview under
            // xl/media/; only the file name of the preview path becomes the object name.
            String file = PathUtil.combine("xl/embeddings/", rel.getTarget());
            byte[] bytes = parser.drawingSource.getPartBytes(file);
            Checks.trap();

            int embedIndex = parser.document.getHeader().addEmbed(file, bytes, rel);
            parser.object.setEmbedIndex(embedIndex);

            file = PathUtil.combine("xl/media/", parser.drawingSource.getRelationship(parser.imageRelId).getTarget());
            parser.object.setName(new File(file).getName());
            int imageIndex = parser.addImage(parser.imageRelId, false);
            parser.object.setImageIndex(imageIndex);

            parser.object.setXmlObject(xml);

            Body body = parser.getDrawingBody(parser.drawing);

            Checks.trap();
            body.add(parser.object);
        }
        finally {
            // always reset the object state
            parser.drawing = null;
            parser.object = null;
            parser.pict = null;
            parser.underlineBlock = null;
            parser.imageRelId = null;
            parser.objectRelId = null;
        }
    }

    /**
     * Appends rows until the table has num rows. Each new row stores the negated default row
     * height of the worksheet.
     */
    private void ensureRows(int num) {
        while (currentPos().table.getNumRows() < num) {
            currentPos().row = new ElementRow();
            currentPos().row.getProps().getHeight().setValueNoDirty(-worksheet.getHeight().getValue());
            currentPos().table.addRow(currentPos().row);
        }
    }

    /**
     * Pads every row to num grid columns, counting a merged cell by its horizontal span. For
     * example, with num 5, a row whose cells span 2 and 1 gets 2 more cells. This leaves
     * currentPos().row at the last row.
     */
    private void padRow(int num) {
        for (int r = 0; r < currentPos().table.getNumRows(); r++) {
            currentPos().row = currentPos().table.getRow(r);
            // if row is short then pad it with cells
            int did = num;
            for (int c = 0; c < currentPos().row.getNumCells(); c++) {
                did -= currentPos().row.getCell(c).getNumHorzMerge();
            }
            while (did-- > 0)
                appendCell();
        }
    }

    /**
     * Applies the font of cell format xf to both size regions 0 and 2; the colour is copied only
     * when the font sets one.
     */
    private void applyCellFont(ElementChar character, int xf) {
        int id = document.getHeader().getWorkbook().getCellFormat(xf).getFont().getValue();
        XlsFont xlf = document.getHeader().getWorkbook().getFont(id);
        character.getFontSizeByRegion(0).setValue(xlf.getSize().getValue());
        character.getFontSizeByRegion(2).setValue(xlf.getSize().getValue());
        character.getFont().setAllFonts(xlf.getFont().getName());
        if (xlf.getColor().isSet())
            character.getForeColor().assign(xlf.getColor(), 47);
    }

    private ElementCell appendNewCell() {
        return initCell(new ElementCell());
    }

    private ElementCell appendCell() {
        ElementCell cell = new ElementCell();
        return initCell(cell);
    }

    private ElementCell initCell(ElementCell cell) {
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        // by default we don't wrap text
        cell.getProps().getWrapText().setValueNoDirty(false);
        // The new cell takes the width of the column at its own index, or 1057 when the worksheet
        // defines fewer columns.
        int numCells = currentPos().row.getTrueNumCells();
        if (numCells < worksheet.getNumCols())
            cell.getProps().getWidth().getWidth().setValue(worksheet.getCol(numCells).getWidth());
        else
            cell.getProps().getWidth().getWidth().setValue(1057);

        cell.getProps().getAlignment().setValueNoDirty('*');

        // default is align bottom
        cell.getProps().getVerticalAlignment().setValueNoDirty('b');
        currentPos().row.addCell(cell);
        return cell;
    }

    /**
     * Returns null when the current container is empty.
     */
    private Element currentElement() {
        if (currentPos().container.size() == 0)
            return null;

        return currentPos().container.lastElement();
    }

    /**
     * Family, pitch and charset come from a few known names; any other name gets the same family
     * and pitch as Arial. The returned attributes are whatever the header's import-font list
     * yields for them.
     */
    private static FontAttributes fontFor(WorkbookXmlParser parser, String fontName) {
        FontAttributes fa = new FontAttributes();
        fa.setName(fontName);
        fa.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            fa.setFamily(6);
            fa.setPitch(2);
        }
        else if (fontName.equals("Arial")) {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        else if (fontName.equals("Courier New")) {
            fa.setFamily(3);
            fa.setPitch(1);
        }
        else if (fontName.equals("Symbol")) {
            fa.setFamily(7);
            fa.setPitch(2);
            fa.setCharset(2);
        }
        else if (fontName.equals("MS Mincho")) {
            fa.setFamily(3);
            fa.setPitch(1);
            fa.setCharset(128);
        }
        else {     // default to something
            fa.setFamily(4);
            fa.setPitch(2);
        }

        return parser.document.getHeader().addImportFont(fa);
    }

    private static class vControl extends XlsxControl {
        private StringBuffer text;

        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // One buffer is reused for every v element and cleared at the start of each.
            if (text == null)
                text = new StringBuffer();
            else
                text.delete(0, text.length());
        }

        @Override
        void handleText(WorkbookXmlParser parser, String qName, String s) throws WordMLException {
            text.append(s);
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String qName) throws TinyException, WordMLException {
            // The v text is read according to the type set by the c element or its f child.
            // Booleans (3), errors (4) and formula results (2) are not stored as values.
            switch(parser.currentPos().cell.getCellType())
            {
            case 0:
                // the value is an index into the shared strings
                try {
                    // A non-numeric or out-of-range shared-string index is ignored, and the cell
                    // is left with no text.
                    int index = Integer.parseInt(text.toString());
                    Body body = (Body) parser.sharedStrings.get(index);
                    parser.currentPos().cell.addToLastPara(body);
                }
                catch (Exception ignore) {
                    Checks.trap();
                }
                break;
            case 1:
                Number ch = null;
                String s = text.toString();
                // Text with no '.' is tried as a Long first. Text such as "1E5" fails that and
                // falls back to Double, giving 100000.0.
                if (s.indexOf('.') == -1) {
                    try {
                        ch = Long.valueOf(s);
                    }
                    catch (NumberFormatException ignore) {
                    }
                }

                if (ch == null) {
                    try {
                        ch = Double.valueOf(s);
                    }
                    catch (NumberFormatException ignore) {
                    }
                }

                if (ch != null)
                    parser.currentPos().cell.setValue(ch);
                else { // the number didn't parse. default to string
                    // Text that parses as neither a Long nor a Double is kept as a string cell.
                    parser.currentPos().cell.setCellType(0);
                    parser.currentPos().cell.setValue(s);
                }
                break;
            case 3:
                break;
            case 4:
                break;
            }
        }
    }

    private static class isControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Inline string runs are parsed with their own tag table, with the position marked as
            // inside a cell.
            parser.pushState(WorkbookXmlParser.inlineStringTags);
            parser.currentPos().inCell = true;
        }
    }

    private static class fControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            parser.currentPos().cell.setCellType(2);
            boolean handled = false;
            // A shared formula is stored whole only on its master cell; later cells with the same
            // si carry no text and get the master's formula shifted by their offset from the
            // master.
            String sharedIndex = attrs.getValue("si");
            if (sharedIndex != null && sharedIndex.length() > 0) {
                String formulaType = attrs.getValue("t");
                if (formulaType != null && formulaType.equals("shared")) {
                    handled = true;
                    // A non-numeric si throws NumberFormatException out of this handler.
                    Integer index = Integer.valueOf(sharedIndex);
                    PointFormula master = (PointFormula) parser.sharedFormulas.get(index);
                    if (master == null) {
                        // this cell holds the master formula, stored when its text is read
                        parser.pendingSharedIndex = index;
                    }
                    else {
                        // shift the master formula's references by this cell's offset
                        FormulaUtil.FormulaItem[] items = FormulaUtil.FormulaItem.parse(master.formula);
                        // For example, a master at column 2, row 1 and this cell at column 2, row
                        // 4 give dx 0 and dy 3, so every cell and range reference in the master is
                        // shifted three rows.
                        int dx = parser.cellPosition.x - master.point.x;
                        int dy = parser.cellPosition.y - master.point.y;
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < items.length; i++) {
                            switch (items[i].getType()) {
                            case 1:
                                buffer.append(items[i].getText());
                                break;
                            case 2:
                                CellRefs.Cell ref = CellRefs.Cell.parse(items[i].getText());
                                ref.getColumn().offset(dx);
                                ref.getRow().offset(dy);
                                buffer.append(ref.toRef());
                                break;
                            case 3:
                                Checks.check(items[i].getText().indexOf('$') != -1);
                                CellRefs.Cell[] refs = CellRefs.Range.parseCells(items[i].getText());
                                refs[0].getColumn().offset(dx);
                                refs[0].getRow().offset(dy);
                                refs[1].getColumn().offset(dx);
                                refs[1].getRow().offset(dy);
                                buffer.append(CellRefs.Range.toRef(refs[0], refs[1]));
                                break;
                            default:
                                break;
                            }
                        }
                        parser.currentPos().cell.setFormula(buffer.toString());
                        parser.currentPos().cell.setCellType(2);
                    }
                }
            }
            String formulaType = attrs.getValue("t");
            if (formulaType != null && formulaType.equals("array")) {
                String ref = attrs.getValue("ref");
                if (ref != null && ref.indexOf(':') != -1) {
                    handled = true;
                    parser.currentPos().cell.setRange(new CellRefs.Range(ref));
                }
            }
            if (!handled) {
                String unknownType = attrs.getValue("t");
                if (unknownType != null && unknownType.length() > 0)
                    logger.warn("cell [" + parser.cellPosition.x + ":" + parser.cellPosition.y
                            + "] formula is unsupported type " + unknownType);
            }
        }

        @Override
        void handleText(WorkbookXmlParser parser, String qName, String s) throws WordMLException {
            // Text may arrive in several chunks, so each chunk is appended to what is already
            // stored rather than replacing it.
            if (parser.currentPos().cell.getFormula() != null)
                s = parser.currentPos().cell.getFormula() + s;
            parser.currentPos().cell.setFormula(s);
            // While a master is pending, the map entry is rewritten with the formula read so far,
            // so it holds the full text once the last chunk is in.
            if (parser.pendingSharedIndex != -1)
                parser.sharedFormulas.put(new Integer(parser.pendingSharedIndex), new PointFormula(new PointInt(parser.cellPosition), s));
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String qName) throws TinyException, WordMLException {
            // Closing the formula ends any pending master, so a later cell's text cannot overwrite
            // it.
            parser.pendingSharedIndex = -1;
            String formula = parser.currentPos().cell.getFormula();
            if (formula == null)
                return;
            int autotagStart = formula.indexOf("autotag(");
            if (autotagStart == -1)
                return;
            // drop an external workbook reference in front of autotag(
            int bookStart = formula.indexOf('[');
            int bookEnd = formula.indexOf("]!");
            if (bookStart != -1 && bookEnd != -1 && bookStart < bookEnd && bookEnd < autotagStart) {
                String stripped = formula.substring(0, bookStart) + formula.substring(autotagStart);
                parser.currentPos().cell.setFormula(stripped);
                return;
            }
        }
    }

    private static class cControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The column must lie within 0..16383; anything else aborts parsing of the sheet.
            parser.cellPosition = CellRefs.Cell.parse(attrs.getValue("r")).toPoint();
            if (parser.cellPosition.x < 0 || parser.cellPosition.x >= MAX_COLUMNS)
                throw new IllegalArgumentException("cell reference out of range: " + attrs.getValue("r"));
            // Gaps before this column are padded with empty cells. A column below the current cell
            // count reuses the existing cell instead of adding one.
            while (parser.cellPosition.x > parser.currentPos().row.getNumCells())
                parser.appendCell();
            if (parser.cellPosition.x == parser.currentPos().row.getNumCells())
                parser.appendNewCell();
            ElementCell cell = parser.currentPos().row.getCell(parser.cellPosition.x);
            // The outer position is saved here and restored by popPos in handleEnd, so the cell,
            // container and para set below stay local to this cell.
            parser.pushPos(parser.currentPos());
            parser.currentPos().cell = cell;
            parser.currentPos().container = cell.getBody();
            parser.currentPos().mode = 5;
            String style = attrs.getValue("s");
            XlsCellFormat cellFormat;
            if (style != null) {
                int xf = Integer.parseInt(style);
                cell.getProps().getCellStyle().setValue(xf);
                cellFormat = parser.getDocument().getHeader().getWorkbook().getCellFormat(xf);
            }
            else
                cellFormat = null;
            if (cellFormat != null) {
                if (cellFormat.getNumFormat().isSet())
                    cell.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                if (cellFormat.getFill().isSet())
                    cell.getProps().getBackground()
                            .assign(parser.getDocument().getHeader().getWorkbook().getFill(cellFormat.getFill().getValue()), 47);
                if (cellFormat.getBorder().isSet()) {
                    XlsBorder border = parser.getDocument().getHeader().getWorkbook()
                            .getBorder(cellFormat.getBorder().getValue());
                    cell.getProps().getBorder().getLeft().assign(border.getLeft(), 47);
                    cell.getProps().getBorder().getTop().assign(border.getTop(), 47);
                    cell.getProps().getBorder().getRight().assign(border.getRight(), 47);
                    cell.getProps().getBorder().getBottom().assign(border.getBottom(), 47);
                }
                cell.getProps().getVerticalAlignment().assign(cellFormat.getAlignment().getVertical(), 47);
                cell.getProps().getAlignment().assign(cellFormat.getAlignment().getHorizontal(), 47);
                cell.getProps().getTextDirection().setAngle(cellFormat.getAlignment().getTextRotation().getValue());
                cell.getProps().getWrapText().assign(cellFormat.getAlignment().getWrapText(), 47);
            }
            // A missing t attribute means a number. Both "s" and "inlineStr" map to type 0; the v
            // handler then reads a shared-string index and the is handler reads inline runs.
            String cellType = attrs.getValue("t");
            if (cellType != null && cellType.length() > 0) {
                if (cellType.equals("b"))
                    parser.currentPos().cell.setCellType(3);
                else if (cellType.equals("e"))
                    parser.currentPos().cell.setCellType(4);
                else if (cellType.equals("inlineStr"))
                    parser.currentPos().cell.setCellType(0);
                else if (cellType.equals("n")) {
                    Checks.trap();
                    parser.currentPos().cell.setCellType(1);
                }
                else if (cellType.equals("s"))
                    parser.currentPos().cell.setCellType(0);
                else if (cellType.equals("str"))
                    parser.currentPos().cell.setCellType(2);
                else {
                    Checks.trap();
                    logger.warn("cell [" + parser.cellPosition.x + ":" + parser.cellPosition.y + "] is unsupported type "
                            + cellType);
                }
            }
            else
                parser.currentPos().cell.setCellType(1);

            parser.currentPos().para = new ElementPara(parser.document.getHeader());
            // general alignment: numbers go right, text goes left
            if (parser.currentPos().cell.getProps().getAlignment().getValue() == '*') {
                if (parser.currentPos().cell.getCellType() != 2) {
                    if (parser.currentPos().cell.getCellType() == 1)
                        parser.currentPos().para.getProps().getAlignment().setValue('r');
                    else
                        parser.currentPos().para.getProps().getAlignment().setValue('l');
                }
            }
            else
                parser.currentPos().para.getProps().getAlignment().setValue(cell.getProps().getAlignment().getValue());
            if (cellFormat != null) {
                // Each indent level is scaled by indentScale times 3; for example, level 2 gives
                // (int)(2 * 49.72 * 3) = 298.
                int indent = (int) (cellFormat.getAlignment().getIndent().getValue() * parser.indentScale * 3.0F);
                if (indent > 0) {
                    parser.currentPos().para.getProps().getIndent().getFirst().setValue(indent);
                    parser.currentPos().para.getProps().getIndent().getLeft().setValue(indent);
                }
            }
            parser.currentPos().cell.addBody(parser.currentPos().para);
            parser.currentPos().baseChar = new ElementChar(parser.currentPos().para);
            parser.applyCellFont(parser.currentPos().baseChar, cell.getProps().getCellStyle().getValue());
            if (cellFormat != null && cellFormat.getFont().isSet()) {
                XlsFont font = parser.getDocument().getHeader().getWorkbook().getFont(cellFormat.getFont().getValue());
                if (font.getBold().isSet())
                    parser.currentPos().baseChar.getBoldByRegion(0).setValue(true);
                if (font.getItalic().isSet())
                    parser.currentPos().baseChar.getItalicByRegion(0).setValue(true);
                if (font.getStrike().isSet())
                    parser.currentPos().baseChar.getStrikeThrough().setValue(1);
                if (font.getUnderline().isSet())
                    parser.currentPos().baseChar.getUnderline().getType().setValue(1);
                if (font.getColor().isSet())
                    parser.currentPos().baseChar.getForeColor().assign(font.getColor(), 47);
                if (font.getSize().isSet()) {
                    parser.currentPos().baseChar.getFontSize().setValue(font.getSize().getValue());
                    parser.currentPos().baseChar.getFontSizeCs().setValue(font.getSize().getValue());
                }
                parser.currentPos().baseChar.getFont().getAscii().setValue(font.getFont().getName());
                parser.currentPos().baseChar.getFont().getAscii().setValue(font.getFont().getName());
                parser.currentPos().baseChar.getFont().gethAnsi().setValue(font.getFont().getName());
            }
            // Text runs are based on a copy of the cell's base character, so run formatting builds
            // on the cell font.
            parser.currentPos().textChar = new ElementChar(parser.currentPos().baseChar);
            parser.currentPos().para.getElementBody().add(parser.currentPos().textChar);
            parser.currentPos().lastChar = parser.currentPos().textChar;
            parser.pushState(WorkbookXmlParser.cellTags);
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String qName) {
            ElementCell cell = parser.currentPos().cell;
            // share identical cell properties between cells
            Integer key = new Integer(cell.getProps().hashCode());
            Object props = parser.numElements.get(key);
            if (props == null)
                parser.numElements.put(key, cell.getProps());
            else
                cell.setProps((ElementCellProps) props);
            // This sets the para, not the shared props, so it does not leak into other cells.
            if (parser.currentPos().cell.getCellType() == 2) {
                String formula = cell.getFormula();
                if (formula != null && formula.length() > 0 && formula.toLowerCase().indexOf("autotag") == -1)
                    parser.currentPos().para.getProps().getAlignment().setValue('r');
            }
            parser.popPos();
            parser.currentPos().cell = null;
        }
    }
}
