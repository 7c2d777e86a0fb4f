/*
 * Reads worksheet XML through callbacks and builds the document's table: rows, cells with their
 * formats, fonts, alignment, values and formulas, plus embedded objects anchored on the sheet.
 * Each nested handler receives the parser and changes its fields directly. A start handler may
 * push another handler map for the element's children. A stack of element scopes holds the current
 * table, row, cell, body, paragraph and run; CellHandler copies the scope on entry and pops it on
 * exit. A row must be open before its cells arrive, and a cell's type must be set before its value
 * or formula is read. Shared formulas, cell properties and drawing capture also keep state across
 * several callbacks.
 */
package net.evsavo.format.xlsx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TextDirection;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.AnchorInfo;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.FillInfo;
import net.evsavo.document.element.drawing.LineInfo;
import net.evsavo.document.element.excel.BorderSet;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.ColumnSet;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.excel.NumberFormatDef;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.PartBase;
import net.evsavo.format.Relationship;
import net.evsavo.format.XmlReader.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.IoUtils;
import net.evsavo.util.FormulaToken;

/**
 * The handler maps are static, so every parser instance shares them. The other fields hold state
 * for a single parse and are read and written by the nested handlers.
 */
public class XlsxParser extends PartBase {
    /**
     * Each map sends a name to its handler. A handler switches to a different map for its children
     * by calling pushHandlers.
     */
    private static Map<String, ElementHandler> handlersMain;
    private static Map<String, ElementHandler> handlersSecond;
    private static Map<String, ElementHandler> handlersBorder;
    private static Map<String, ElementHandler> handlersInline;
    private static Map<String, ElementHandler> handlersNumFmt;
    private static Map<String, ElementHandler> handlersStyle;
    private static Map<String, ElementHandler> handlersSheet;
    public ArrayList<TableStyle> tableStyles2;
    /**
     * While this is non-null, NumberFormatHandler adds number formats to this table style instead
     * of to the document styles.
     */
    public TableStyle tableStyle;
    /**
     * Records the raw XML of an embedded object's anchor, from startCapture in startSheet until
     * endCapture or cancelCapture in endDrawing.
     */
    private XmlSaxHandler stylesheet;
    private Document document;
    /**
     * Passed to each ElementObject that startSheet creates.
     */
    private int formatVersion;
    private boolean inRow;
    /**
     * currentBlock, currentPict, currentDrawing and currentObject are set together by startSheet.
     * endDrawing clears all of them whatever the outcome.
     */
    private ElementBlock currentBlock;
    private ElementPict currentPict;
    private DrawingState currentDrawing;
    /**
     * Reported together with the current path in every WordMLException raised while building a
     * drawing.
     */
    private int elementCount;
    /**
     * Resolves relationship ids to targets and reads the bytes of embedded parts.
     */
    OfficePackage archive;
    /**
     * endDrawing needs both imageRelId and imageTargetId to be non-null to keep an object. It
     * resets both to null afterwards.
     */
    private String imageRelId;
    private String imageTargetId;
    private ElementObject currentObject;

    /**
     * Handles the element that carries an embedded object's image reference. Its children are then
     * read with handlersObjectProps.
     */
    private static class DrawingRefHandler extends ElementHandler {
        private DrawingRefHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException,
                TinyException {
            // The r:id is stored as the image target. endDrawing keeps the object only when this
            // and imageRelId are both set.
            parser.imageTargetId = attrs.get("r:id");
            parser.pushHandlers(XlsxParser.handlersObjectProps);
        }
    }

    /**
     * Hands everything under this element to handlersSheetData, which reads the rows and cells.
     */
    private static class SheetDataHandler extends ElementHandler {
        private SheetDataHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersSheetData);
        }
    }

    /**
     * Hands the merge-range children of this element to handlersMergeCells.
     */
    private static class MergeCellsHandler extends ElementHandler {
        private MergeCellsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersMergeCells);
        }
    }

    /**
     * Sets the inCellXfs flag for the whole element so that the shared child handlers can tell
     * which list they are reading.
     */
    private static class CellXfsHandler extends ElementHandler {
        private CellXfsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // inCellXfs is true only between the start and end of this element.
            parser.inCellXfs = true;
            // While inCellXfs is true, the children are read with handlersBorder.
            parser.pushHandlers(XlsxParser.handlersBorder);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            parser.inCellXfs = false;
        }
    }

    /**
     * Collects one border side into the parser's border fields at start. At end it turns those
     * fields into currentBorder, which later handlers read.
     */
    private static class BorderHandler2 extends ElementHandler {
        private BorderHandler2() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // Border fields are reset first so values from the previous border do not carry over.
            parser.resetBorderState();
            if (parser.tableStyle != null) {
                parser.parseBorderSide(attrs);
            } else
                parser.parseBorderSide(attrs);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // Style properties, when present, take precedence over the plain style value.
            if (parser.borderStyleProps != null)
                parser.currentBorder = new Border(parser.borderStyleProps, parser.borderWidth, parser.borderColor, null, null, null);
            else
                parser.currentBorder = new Border(parser.borderStyle, parser.borderWidth, parser.borderColor);
        }
    }

    /**
     * Stores the val attribute in valAttribute. Whichever handler runs next reads that field.
     */
    private static class ValueHandler extends ElementHandler {
        private ValueHandler() {
        }

        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.valAttribute = attrs.get("val");
        }
    }

    /**
     * Each number format carries an integer id and its format code, and both come from the same
     * element's attributes.
     */
    private static class NumberFormatHandler extends ElementHandler {
        private NumberFormatHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // Number formats go to the table style while one is active, and to the document styles
            // otherwise. numFmtId must parse as an integer.
            if (parser.tableStyle != null) {
                int numFmtId = Integer.parseInt(attrs.get("numFmtId"));
                String fmt = attrs.get("formatCode");
                NumberFormatDef fmtCode = new NumberFormatDef(numFmtId, fmt);
                parser.tableStyle.addNumberFormat(fmtCode);
            } else
                parser.getDocument().getHeader().getStyles().defineNumberFormat(Integer.parseInt(attrs.get("numFmtId")), attrs.get("formatCode"));
        }
    }

    /**
     * Hands the column definitions to handlersColumns. initCell later reads cell widths from these
     * definitions.
     */
    private static class ColumnsHandler extends ElementHandler {
        private ColumnsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersColumns);
        }
    }

    /**
     * Hands the embedded-object children to handlersOleObjects.
     */
    private static class OleObjectsHandler extends ElementHandler {
        private OleObjectsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersOleObjects);
        }
    }

    /**
     * Hands the chart children to chartElements.
     */
    private static class ChartHandler extends ElementHandler {
        private ChartHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException {
            parser.pushHandlers(XlsxParser.chartElements);
        }
    }

    private static class ToggleHandler extends ElementHandler {
        private ToggleHandler() {
        }

        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // Any element bound to this handler turns bold on for the current run without reading
            // its attributes.
            parser.currentElementScope().currentChar.setBold(ToggleProp.ON);
        }
    }

    /**
     * setFontName is called once for every text chunk, so the name is only complete once the
     * element ends.
     */
    private static class AppendFontNameHandler extends ElementHandler {
        private AppendFontNameHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String elementName, String what) {
            // The name may arrive in chunks, so each chunk is appended to the name read so far.
            parser.document.getHeader().setFontName(parser.document.getHeader().getFontName() + what);
        }
    }

    private static class AppendFontFamilyHandler extends ElementHandler {
        private AppendFontFamilyHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String elementName, String what) {
            // The family may arrive in chunks, so each chunk is appended to the family read so
            // far.
            parser.document.getHeader().setFontFamily(parser.document.getHeader().getFontFamily() + what);
        }
    }

    /**
     * Holds the geometry of one anchored object while it is being read: the offset, bottom-right
     * corner and extent. resizeAnchor and getCellBody use these to size the object and pick the
     * body it goes into.
     */
    private static class DrawingState {
        public String drawingName;
        /**
         * startSheet replaces this picture with the ElementObject it creates, so the state and the
         * parser refer to the same element.
         */
        public ElementPict pict = new ElementPict();
        public PointInt offset;
        public PointInt bottomRight;
        public PointInt extent;
        ElementDrawing drawing;

        public DrawingState() {
            // A new state starts with zero crop and all points at the origin; drawing is set
            // later.
            pict.fill = new FillInfo((byte) 2);
            pict.line = new LineInfo((byte) 2);
            pict.setCrop(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            offset = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * Pairs a name with the handler map that is active under it.
     */
    private static class HandlerScope {
        public String name;
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String name) {
            this.name = name;
            // handlers stays null until a map is assigned.
            handlers = null;
        }
    }

    /**
     * Begins an embedded object: it starts XML capture, makes a new DrawingState and
     * ElementObject, and sets that object as the current object, picture and block. It must be
     * followed by endDrawing, which ends or cancels the capture.
     */
    private static void startSheet(XlsxParser parser) throws WordMLException {
        try {
            // From here the stylesheet captures the anchor's XML. endDrawing either ends the
            // capture and keeps the text or cancels it.
            parser.stylesheet.startCapture();
            // Each object gets its own state, so geometry from an earlier anchor never carries
            // over.
            parser.currentDrawing = new DrawingState();
            DrawingState state = parser.currentDrawing;
            ElementObject pict = new ElementObject(parser.formatVersion);
            parser.currentObject = pict;
            parser.currentPict = pict;
            // The same ElementObject is shared by the drawing state and the parser's
            // currentObject, currentPict and currentBlock.
            state.pict = pict;
            parser.currentBlock = parser.currentObject;
            parser.currentBlock.getWrapType().setValue(1);
            parser.currentBlock.anchor = new AnchorInfo((byte) 110);
        } catch (IOException ioe) {
            // An IOException from startCapture is wrapped with the current path and element count.
            throw new WordMLException(ioe, 2, parser.getCurrentPath(), parser.elementCount);
        }
    }

    /**
     * Ends an embedded object. It sizes the anchor, attaches the relationship ids and keeps the
     * object only if both ids are set and the width is non-zero. A kept object gets its embedded
     * part, its image and its captured XML, and is then appended to the body chosen from the
     * drawing state.
     */
    private static void endDrawing(XlsxParser parser) throws WordMLException {
        try {
            // This runs first, so the width test below sees the object after its anchor has been
            // sized.
            parser.resizeAnchor(parser.currentDrawing);
            // The ids are set on the object before the keep test. An object that is dropped still
            // carries them, but it is never appended.
            parser.currentObject.setObjectRelId(parser.imageRelId);
            parser.currentObject.setImageRelId(parser.imageTargetId);
            parser.currentObject.setOleObject(true);
            String anchor;
            try {
                // the object is only kept when both parts are referenced
                if (parser.imageRelId != null && parser.imageTargetId != null && 0 != parser.currentObject.getWidth()) {
                    anchor = parser.stylesheet.endCapture();
                } else {
                    // A zero-width object is dropped the same way, and its captured XML is
                    // discarded.
                    parser.stylesheet.cancelCapture();
                    return;
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(), parser.elementCount);
            }
            // imageRelId names the embedded part. Its relationship target is resolved under
            // xl/embeddings/.
            Relationship ri = parser.archive.getRelationship(parser.imageRelId);
            // The embedded part is read from xl/embeddings/ and its image from xl/media/. Only the
            // file name of the image path is kept.
            String stName = IoUtils.combinePath("xl/embeddings/", ri.getTarget());
            byte[] bs = parser.archive.readPart(stName);
            Diagnostics.checkpoint();
            // The header stores the embedding bytes and returns an index, and the object refers to
            // the embedding by that index.
            int stIdx = parser.document.getHeader().addEmbedding(stName, bs, ri);
            parser.currentObject.setEmbeddingIndex(stIdx);
            String pn = IoUtils.combinePath("xl/media/", parser.archive.getRelationship(parser.imageTargetId).getTarget());
            parser.currentObject.setImageName(new File(pn).getName());
            // loadImage resolves imageTargetId and returns the image index that the object stores.
            int idx = parser.loadImage(parser.imageTargetId, false);
            parser.currentObject.setImageIndex(idx);
            parser.currentObject.setObjectXml(anchor);
            // getCellBody uses the drawing state to decide which body receives the object.
            ListBody body = parser.getCellBody(parser.currentDrawing);
            Diagnostics.checkpoint();
            body.append(parser.currentObject);
        } finally {
            parser.currentDrawing = null;
            parser.currentObject = null;
            parser.currentPict = null;
            parser.currentBlock = null;
            parser.imageTargetId = null;
            parser.imageRelId = null;
        }
    }

    /**
     * Appends filler rows to the current table until it has rowCount rows. When the table already
     * has that many, nothing happens. The row each filler creates is left as the scope's current
     * row.
     */
    private void padRows(int rowCount) {
        // Filler rows get the sheet's default row height, negated.
        while (currentElementScope().table.getRowCount() < rowCount) {
            currentElementScope().row = new ElementRow(currentElementScope().table.getDepth());
            // With a default row height of 300, each filler row gets a height of -300.
            Integer height = -worksheet.getDefaultRowHeight().getValue();
            currentElementScope().row.getRowProps().setHeight(height);
            currentElementScope().table.addRow(currentElementScope().row);
        }
    }

    /**
     * Widens every row of the current table to colCount columns by appending empty cells. The
     * scope's row is moved to each row in turn because addEmptyCell appends to that row, and it is
     * left pointing at the last row.
     */
    private void padCells(int colCount) {
        for (int row = 0; row < currentElementScope().table.getRowCount(); ++row) {
            currentElementScope().row = currentElementScope().table.getRow(row);
            int toPad = colCount;
            for (int col = 0; col < currentElementScope().row.getCellCount(); ++col) {
                // Column spans are subtracted, so a merged cell counts for every column it covers.
                // A row that is already as wide or wider gets no new cells.
                toPad -= currentElementScope().row.getCell(col).getColSpan();
            }
            // With colCount 5 and a row holding cells of span 1 and 2, toPad ends at 2, so two
            // empty cells are added. A zero or negative toPad adds none.
            while (toPad-- > 0)
                addEmptyCell();
        }
    }

    /**
     * Sets the run's size, complex-script size and face from the font. The colour is set only when
     * the font defines one, so an existing colour is otherwise kept.
     */
    private void applyFont(ElementChar ec, int fontId) {
        // The id is looked up as a cell format index, and that format's font id then picks the
        // font.
        int fontIndex = document.getHeader().getStyles().getCellFormat(fontId).getFontId().getValue();
        ExcelFont font = document.getHeader().getStyles().getFont(fontIndex);
        ec.setFontSize(Integer.valueOf(font.getSizeValue()));
        ec.setComplexFontSize(Integer.valueOf(font.getSizeValue()));
        ec.setFont(new FontProperty(font.face.getName()));
        if (font.color != null)
            ec.setColor(font.color);
    }

    /**
     * Appends a blank cell at the scope row's next column and returns it.
     */
    private ElementCell addEmptyCell() {
        // Filler cells use flags 7, while cells read from the sheet use 5 (see CellHandler).
        return initCell(new ElementCell(), (byte) 7);
    }

    /**
     * Appends the cell to the scope's current row and sets its type flags and its width. The width
     * comes from the column definition at the row's current column position.
     */
    private ElementCell initCell(ElementCell cell, byte flags) {
        // The position is read before addCell, so it is the column the new cell will occupy.
        int pos = currentElementScope().row.getColumnPosition();
        ColumnSet.Column rc = worksheet.getColumns().getColumnAt(pos);
        cell.setCellType(flags);
        // A column with no definition gets a width of 1057, stored with unit 'd'.
        int cellWidth = rc != null ? rc.getWidth() : 1057;
        cell.getCellProps().width.setSize(Integer.valueOf(cellWidth));
        cell.getCellProps().width.setUnit(Character.valueOf('d'));
        currentElementScope().row.addCell(cell);
        return cell;
    }

    private static boolean isTrueValue(String trueVal) {
        // Only "1" and "true" count as true; null and every other string are false.
        return (trueVal != null && (trueVal.equals("1") || trueVal.equals("true")));
    }

    /**
     * Returns the last element of the current body without removing it.
     */
    private Element pollElement() {
        // An empty body gives null instead of failing.
        if (currentElementScope().body.size() == 0)
            return null;
        return currentElementScope().body.getLast();
    }

    /**
     * Builds font attributes for a face name and registers them with the document header,
     * returning what registerFont returns. The known names get their own family, pitch and
     * charset. Any other name gets family 4, pitch 2 and charset 0, the same as Arial. fontName
     * must not be null, because equals is called on it.
     */
    private static FontAttributes buildFontAttributes(XlsxParser parser, String fontName) {
        FontAttributes fa = new FontAttributes();
        fa.setFaceName(fontName);
        fa.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            fa.setFamily(6);
            fa.setPitch(2);
        } else if (fontName.equals("Arial")) {
            fa.setFamily(4);
            fa.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            fa.setFamily(3);
            fa.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            fa.setFamily(7);
            fa.setPitch(2);
            fa.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            fa.setFamily(3);
            fa.setPitch(1);
            fa.setCharset(128);
        } else {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        return parser.document.getHeader().registerFont(fa);
    }

    /**
     * This counts cells per row, not column spans.
     */
    private static int maxColumnCount(ElementTable table) {
        // An empty table gives 0. Rows of 3 and 5 cells give 5.
        int nMaxColumns = 0;
        for (int i = 0; i < table.getRowCount(); i++) {
            ElementRow row = table.getRow(i);
            nMaxColumns = Math.max(nMaxColumns, row.getCellCount());
        }
        return nMaxColumns;
    }

    /**
     * Collects a cell's value text. At the end it stores that text on the scope's cell in the form
     * its type calls for: shared-string text, a number, or raw text.
     */
    private static class CellValueHandler extends ElementHandler {
        private StringBuffer buffer;

        private CellValueHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException, TinyException {
            // One instance serves every cell, so the buffer is cleared at each start instead of
            // being recreated.
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void characters(XlsxParser parser, String elementName, String what) throws WordMLException {
            // Text can arrive in several chunks, and the value is used only once it is complete in
            // endElement.
            buffer.append(what);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The value is read according to the type set by CellHandler or FormulaHandler. Type 2
            // and any other type not listed store nothing from the value.
            switch (parser.currentElementScope().cell.getCellType()) {
                case 0:
                    // the value is an index into the shared strings
                    try {
                        // A non-numeric value, an index out of range or a non-ListBody entry is
                        // caught, and the cell is left without text.
                        int id = Integer.parseInt(buffer.toString());
                        ListBody body = (ListBody) parser.sharedStrings.get(id);
                        parser.currentElementScope().cell.setText(body);
                        break;
                    } catch (Exception e) {
                        Diagnostics.checkpoint();
                        break;
                    }
                case 1: {
                    Number numValue = null;
                    String chars = buffer.toString();
                    // A value without a decimal point is tried as a Long first, so large integers
                    // stay exact. "1E5" has no point but fails as a Long, so it is read as a
                    // Double.
                    if (chars.indexOf(46) == -1) {
                        try {
                            numValue = Long.valueOf(chars);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // This also runs when the Long parse failed, so "12" becomes a Long, while
                    // "1.5" and "1E5" become Doubles.
                    if (numValue == null) {
                        try {
                            numValue = Double.valueOf(chars);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (numValue != null) {
                        parser.currentElementScope().cell.setNumber(numValue);
                    } else {
                        // Text that parses as neither number turns the cell into a text cell
                        // holding the raw characters, so "abc" is stored as the value "abc" with
                        // type 0.
                        parser.currentElementScope().cell.setCellType((byte) 0);
                        parser.currentElementScope().cell.setValue((Object) chars);
                    }
                    return;
                }
                // Boolean (3) and error (4) cells keep no value.
                case 3:
                case 4:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Handles an inline string. It marks the scope so the run handlers know the text belongs in
     * the cell, and switches to handlersInline.
     */
    private static class CellStyleFlagHandler extends ElementHandler {
        private CellStyleFlagHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersInline);
            parser.currentElementScope().inlineString = true;
        }
    }

    /**
     * Reads a cell's formula. Shared formulas have only their first cell's text in the file. Later
     * cells of the group rebuild their text from that origin, moving each reference. Array
     * formulas keep their range, and other typed formulas are logged.
     */
    private static class FormulaHandler extends ElementHandler {
        private FormulaHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException {
            // Any cell with a formula element becomes type 2, whatever its t attribute said.
            parser.currentElementScope().cell.setCellType((byte) 2);
            boolean handled = false;
            // si names a shared-formula group. blockMap maps that number to the origin's position
            // and text.
            String si = attrs.get("si");
            if (si != null && si.length() > 0) {
                String type = attrs.get("t");
                if (type != null && type.equals("shared")) {
                    handled = true;
                    Integer siInt = Integer.valueOf(si);
                    CellRef r = (CellRef) parser.blockMap.get(siInt);
                    if (r == null) {
                        // first cell of the shared formula, its text is stored once read
                        parser.fontIndex = siInt;
                    } else {
                        // move the shared formula's references by this cell's offset
                        FormulaToken[] tokens = FormulaToken.tokenize(r.text);
                        // The first cell of a shared formula is its origin, and every later cell
                        // in the group moves each reference by its distance from that origin. If
                        // the origin is B2 holding "A1+1", cell B4 gets dx 0 and dy 2, so its
                        // formula becomes "A3+1".
                        int dx = parser.cellPosition.getX() - r.position.getX();
                        int dy = parser.cellPosition.getY() - r.position.getY();
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < tokens.length; i++) {
                            // Only tokens of kind 1 (copied as text), 2 (a single address) and 3
                            // (a range) are written to the result. Tokens of any other kind add
                            // nothing.
                            switch (tokens[i].getKind()) {
                                case 1:
                                    sb.append(tokens[i].getText());
                                    break;
                                case 2:
                                    CellRanges.CellAddress cr = new CellRanges.CellAddress(tokens[i].getText());
                                    // Offsets move the column and the row of the address
                                    // separately.
                                    cr.getColumnRef().offset(dx);
                                    cr.getRowRef().offset(dy);
                                    sb.append(cr.toText());
                                    break;
                                case 3:
                                    // Both corners of a range shift by the same dx and dy, so
                                    // "A1:B2" moved down one row becomes "A2:B3".
                                    CellRanges.CellAddress[] cra = CellRanges.parseRange(tokens[i].getText());
                                    cra[0].getColumnRef().offset(dx);
                                    cra[0].getRowRef().offset(dy);
                                    cra[1].getColumnRef().offset(dx);
                                    cra[1].getRowRef().offset(dy);
                                    sb.append(CellRanges.CellRange.format(cra[0], cra[1]));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A rebuilt formula is set here in full, and characters then appends any
                        // text that this element holds.
                        parser.currentElementScope().cell.setFormula(sb.toString());
                        parser.currentElementScope().cell.setCellType((byte) 2);
                    }
                }
            }

            if (!handled) {
                String frType = attrs.get("t");
                if (frType != null && frType.equals("array")) {
                    String rng = attrs.get("ref");
                    // Only an array formula whose ref holds a ':' range is kept as an array range.
                    // A single-cell ref falls through to the warning below.
                    if (rng != null && rng.indexOf(58) != -1) {
                        handled = true;
                        // An array range such as "C1:C3" is stored on the cell, and its text is
                        // read by characters as usual.
                        parser.currentElementScope().cell.setArrayRange(new CellRanges.CellRange(rng));
                    }
                }
                if (!handled) {
                    String type = attrs.get("t");
                    if (type != null && type.length() > 0) {
                        logger.warn("cell [" + parser.cellPosition.getX() + ":" + parser.cellPosition.getY() + "] formula is unsupported type " + type);
                    }
                }
            }
        }

        @Override
        void characters(XlsxParser parser, String elementName, String what) throws WordMLException {
            // The text of one element can arrive in several chunks, so each chunk is appended to
            // the formula read so far.
            if (parser.currentElementScope().cell.getFormula() != null) {
                what = parser.currentElementScope().cell.getFormula() + what;
            }
            parser.currentElementScope().cell.setFormula(what);
            // The origin's entry is rewritten on every chunk, so it ends up holding the full
            // formula text and the origin position.
            if (parser.fontIndex != -1)
                parser.blockMap.put(parser.fontIndex, new CellRef(new PointInt(parser.cellPosition), what));
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // This is cleared first, so the next cell does not overwrite the group's origin.
            parser.fontIndex = -1;
            String form = parser.currentElementScope().cell.getFormula();
            if (form == null)
                return;
            // Only formulas containing "autotag(" are changed here. Every other formula is kept
            // exactly as read.
            int pos1 = form.indexOf("autotag(");
            if (pos1 == -1)
                return;
            // drop a workbook reference "[...]!" that stands in front of the autotag call
            int pos2 = form.indexOf(91);
            int pos3 = form.indexOf("]!");
            // The formula is left unchanged when there is no '[' or "]!", or when they do not
            // appear in that order before "autotag(".
            if (pos2 == -1 || pos3 == -1 || pos2 >= pos3 || pos3 >= pos1)
                return;
            // From "1+[2]!autotag(x)", pos2 is 2, pos3 is 4 and pos1 is 6, so the result is
            // "1+autotag(x)".
            String form2 = form.substring(0, pos2) + form.substring(pos1);
            parser.currentElementScope().cell.setFormula(form2);
        }
    }

    /**
     * Opens one cell. It places the cell at its column in the current row, copies its format into
     * cell and paragraph properties, sets its type, and prepares the paragraph and first run that
     * the value, inline-string and formula handlers fill. endElement settles formula alignment,
     * shares equal properties and restores the row scope.
     */
    private static class CellHandler extends ElementHandler {
        private CellHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // cellPosition is kept on the parser, so FormulaHandler and the warnings read the same
            // position.
            parser.cellPosition = (new CellRanges.CellAddress(attrs.get("r"))).toPoint();

            // Missing columns before this one are filled with empty cells, so a cell's index in
            // the row equals its column. For "D5" in an empty row, three empty cells are added
            // first.
            while (parser.cellPosition.getX() > parser.currentElementScope().row.getCellCount())
                parser.addEmptyCell();

            ElementCell dc;
            // A cell at the next free column is created. A cell at a lower column already exists
            // from padding and is reused.
            if (parser.cellPosition.getX() == parser.currentElementScope().row.getCellCount())
                dc = parser.initCell(new ElementCell(), (byte) 5);
            else
                dc = parser.currentElementScope().row.getCell(parser.cellPosition.getX());

            // The enclosing scope is copied onto the stack before the cell fields are set, so
            // popElementScope in endElement returns to the row's scope.
            parser.pushStateCopy(parser.currentElementScope());
            parser.currentElementScope().cell = dc;
            parser.currentElementScope().body = dc.getBody();
            parser.currentElementScope().scopeKind = 5;
            String s = attrs.get("s");
            CellFormat style;
            if (s != null) {
                // s must parse as an integer. It is stored as the cell's format index and picks
                // the format used below.
                int ii = Integer.parseInt(s);
                dc.getCellProps().setXfIndex(Integer.valueOf(ii));
                style = parser.getDocument().getHeader().getStyles().getCellFormat(ii);
            } else
                style = null;

            if (style != null) {
                // Only the number format, fill and border that the format actually sets are
                // copied, so the cell's other defaults stay in place.
                if (style.getNumFmtId().isSet()) {
                    dc.getCellProps().setNumberFormatId(Integer.valueOf(style.getNumFmtId().getValue()));
                }

                if (style.getFillId().isSet()) {
                    dc.getCellProps().setShading(parser.getDocument().getHeader().getStyles().getFill(style.getFillId().getValue()));
                }

                if (style.getBorderId().isSet()) {
                    BorderSet border = parser.getDocument().getHeader().getStyles().getBorder(style.getBorderId().getValue());
                    // The border set is applied in left, right, top, bottom order.
                    dc.getCellProps().setBorders(border.getLeft(), border.getRight(), border.getTop(), border.getBottom());
                }

                dc.getCellProps().setHorzAlign(style.getAlignment().getHorizontal());
                dc.getCellProps().setVertAlign(style.getAlignment().getVertical());
                // A missing rotation counts as 0.
                dc.getCellProps().setTextDirection(new TextDirection(style.getAlignment().getRotation() == null ? 0 : style.getAlignment().getRotation(), false, false));
                dc.getCellProps().setWrapText(style.getAlignment().getWrapText());
            }

            // No t attribute and "n" both mean a number (type 1). "s" and "inlineStr" both mean
            // text (type 0), and "str" means a formula string (type 2). An unknown type keeps
            // whatever type the cell already had and only logs a warning.
            String type = attrs.get("t");
            if (type == null || type.length() <= 0) {
                parser.currentElementScope().cell.setCellType((byte) 1);
            } else if (type.equals("b")) {
                parser.currentElementScope().cell.setCellType((byte) 3);
            } else if (type.equals("e")) {
                parser.currentElementScope().cell.setCellType((byte) 4);
            } else if (type.equals("inlineStr")) {
                parser.currentElementScope().cell.setCellType((byte) 0);
            } else if (type.equals("n")) {
                Diagnostics.checkpoint();
                parser.currentElementScope().cell.setCellType((byte) 1);
            } else if (type.equals("s")) {
                parser.currentElementScope().cell.setCellType((byte) 0);
            } else if (type.equals("str")) {
                parser.currentElementScope().cell.setCellType((byte) 2);
            } else {
                Diagnostics.checkpoint();
                logger.warn("cell [" + parser.cellPosition.getX() + ":" + parser.cellPosition.getY() + "] is unsupported type " + type);
            }

            parser.currentElementScope().paragraph = new ElementPara();
            // '*' is general alignment: numbers go right, text goes left
            if (parser.currentElementScope().cell.getCellProps().getHorzAlign().getAlignment() == 42) {
                // Formula cells get no alignment here. endElement decides it once the formula text
                // is known.
                if (parser.currentElementScope().cell.getCellType() != 2) {
                    if (parser.currentElementScope().cell.getCellType() == 1) {
                        parser.currentElementScope().paragraph.getParaProps().setAlignment(new HorzAlignProperty('r'));
                    } else {
                        parser.currentElementScope().paragraph.getParaProps().setAlignment(new HorzAlignProperty('l'));
                    }
                }
            } else {
                parser.currentElementScope().paragraph.getParaProps().setAlignment(new HorzAlignProperty(dc.getCellProps().getHorzAlign().getAlignment()));
            }

            // Indentation is applied only when the cell names a format.
            if (style != null) {
                // The indent level is scaled by three character widths. Indent 2 with a character
                // width of 7 gives 2 × 7 × 3 = 42; zero or no indent sets nothing.
                int indentPts = (int) ((float) (style.getAlignment().getIndent() == null ? 0 : style
                        .getAlignment().getIndent()) * parser.defaultCharWidth * 3.0F);
                if (indentPts > 0)
                    parser.currentElementScope().paragraph.getParaProps().setIndents(Integer.valueOf(indentPts), null, null, null);
            }

            parser.currentElementScope().cell.addParagraph(parser.currentElementScope().paragraph);
            parser.currentElementScope().cellChar = new ElementChar();
            // The font of the cell's format, or of the default format when the cell has none, is
            // applied first. The steps below then set only what the font states explicitly.
            parser.applyFont(parser.currentElementScope().cellChar, dc.getCellProps().getXfIndexOrDefault());
            if (style != null && style.getFontId().isSet()) {
                ExcelFont font = parser.getDocument().getHeader().getStyles().getFont(style.getFontId().getValue());
                if (font.bold != null) {
                    parser.currentElementScope().cellChar.setBold(new ToggleProp(font.isBold()));
                }

                if (font.italic != null) {
                    parser.currentElementScope().cellChar.setItalic(new ToggleProp(font.isItalic()));
                }

                // Strikeout and underline are only switched on when the font has them set to true,
                // and a false value leaves them as they are.
                if (font.strike != null && font
                        .strike) {
                    parser.currentElementScope().cellChar.setStrikeout(Integer.valueOf(1));
                }

                if (font.underline != null && font
                        .underline) {
                    parser.currentElementScope().cellChar.setUnderline(new UnderlineProperty(12));
                }

                if (font.color != null) {
                    parser.currentElementScope().cellChar.setColor(font.color);
                }

                if (font.size != null) {
                    parser.currentElementScope().cellChar.setFontSize(font.size);
                    parser.currentElementScope().cellChar.setComplexFontSize(font.size);
                }

                // A vertAlign of 1 maps to position 1, and any other non-zero value maps to 2.
                if (font.vertAlign != null && font.vertAlign != 0) {
                    parser.currentElementScope().cellChar.setVertPosition(Integer.valueOf(font
                            .vertAlign == 1 ? 1 : 2));
                }

                // The face name fills both of the first two font slots, which replaces the face
                // that applyFont set.
                parser.currentElementScope().cellChar.setFont(new FontProperty(font.face.getName(), font.face.getName(), null, null, null,
                        null, null, null, null));
            }

            // From here on, runs go into the paragraph, and each run starts as a copy of cellChar
            // so it inherits the cell font.
            parser.currentElementScope().body = parser.currentElementScope().paragraph.getRuns();
            parser.currentElementScope().currentChar = new ElementChar(parser.currentElementScope().cellChar);
            parser.currentElementScope().body.append(parser.currentElementScope().currentChar);
            parser.currentElementScope().lastChar = parser.currentElementScope().currentChar;
            // The cell's children are read with handlersCell until the cell ends.
            parser.pushHandlers(XlsxParser.handlersCell);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) {
            // The cell handled here is always the one set in handleStart, since handleStart pushed
            // its own scope.
            ElementCell dc = parser.currentElementScope().cell;
            // A formula cell whose format has no horizontal alignment is right-aligned, unless the
            // formula mentions autotag in any letter case.
            if (parser.currentElementScope().cell.getCellType() == 2 && (dc.getCellProps().getXfIndex() == null || !parser.getDocument()
                    .getHeader().getStyles().getCellFormat(dc.getCellProps().getXfIndex().intValue()).getAlignment().hasHorizontal())) {
                String val = dc.getFormula();
                // An empty formula or one without autotag keeps the alignment chosen in
                // handleStart.
                if (val != null && val.length() > 0 && !val.toLowerCase().contains("autotag")) {
                    HorzAlignProperty hap = new HorzAlignProperty('r');
                    parser.currentElementScope().paragraph.getParaProps().setAlignment(hap);
                    dc.getCellProps().setHorzAlign(hap);
                }
            }

            // cells with equal properties share one properties object
            Integer propsHash = dc.getCellProps().hashCode();
            // Props are keyed by hash code alone. A cell whose props hash matches a stored one
            // gets a new props object built from the stored one.
            Object cp = parser.cellPropsByIndex.get(propsHash);
            if (cp == null) {
                parser.cellPropsByIndex.put(propsHash, dc.getCellProps());
            } else {
                // The map keeps the first props object stored for each hash. Later cells with that
                // hash get props built from it, with dc passed in as the owner.
                dc.setCellProps(new ElementCellProps(dc, (ElementCellProps) cp));
            }

            parser.popElementScope();
            // After the pop, the current scope is the row's scope, which must not keep pointing at
            // the finished cell.
            parser.currentElementScope().cell = null;
        }
    }

    /**
     * Opens a row at its 1-based number, with filler rows before it. It sets the height, the style
     * index and the hidden flag, and reads the cells through handlersRow.
     */
    private static class RowHandler extends ElementHandler {
        private RowHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // r is 1-based, so rows are padded up to r - 1 and the new row lands at index r - 1.
            // With two rows already read, a row with r 5 first adds rows 3 and 4.
            parser.padRows(Integer.parseInt(attrs.get("r")) - 1);
            parser.currentElementScope().row = new ElementRow(parser.currentElementScope().table.getDepth());
            parser.currentElementScope().table.addRow(parser.currentElementScope().row);
            String ht = attrs.get("ht");
            int rh;
            // ht is in points and is stored at twenty units per point, so 15 becomes 300.
            if (ht != null && ht.length() > 0)
                rh = (int) (Float.parseFloat(ht) * 20.0F);
            else
                rh = parser.worksheet.getDefaultRowHeight().getValue();
            ht = attrs.get("customHeight");
            // A custom height is stored negated, the same sign padRows uses for filler rows.
            if (ht != null && ht.equals("1")) {
                Integer r = -rh;
                parser.currentElementScope().row.getRowProps().setHeight(r);
            } else {
                parser.currentElementScope().row.getRowProps().setHeight(Integer.valueOf(rh));
            }
            ht = attrs.get("customFormat");
            // The row's style index is only kept when customFormat is "1" or "on".
            if (ht != null && (ht.equals("1") || ht.equals("on"))) {
                ht = attrs.get("s");
                if (ht != null && ht.length() > 0) {
                    int i = Integer.parseInt(ht);
                    parser.currentElementScope().row.getRowProps().setStyleIndex(Integer.valueOf(i));
                }
            }
            ht = attrs.get("hidden");
            if (ht != null && ht.length() > 0) {
                // hidden is only applied when present and non-empty, so rows are otherwise left at
                // their default.
                parser.currentElementScope().row.setHidden(parseBoolean(ht));
            }

            parser.pushHandlers(XlsxParser.handlersRow);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) {
            // This is cleared so that nothing appends to a finished row before the next row
            // starts.
            parser.currentElementScope().row = null;
        }
    }
}
