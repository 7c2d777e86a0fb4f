/*
 * Builds an in-memory document from spreadsheet XML by sending each element's start, character
 * data and end to a handler looked up by element name. A handler often installs the handler map
 * for its children through setScopeHandlers, so the meaning of an element name depends on which
 * element encloses it. Handlers share state on the parser: border side fields, anchor values,
 * textBuffer, cellIndexes, currentTable, worksheet and the document header. Order matters: sides
 * are read before their border closes, anchor parts before their anchor closes, and rows before
 * merges, hyperlinks, hidden rows or cell orders that index currentTable. Tables push a scope of
 * their own and are added to the enclosing body when they close, while drawings gathered in
 * bodyStack are placed into their anchor cells later.
 */
package net.evsavo.format.xlsx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartXml;
import net.evsavo.format.PartBase;
import net.evsavo.format.Relationship;
import net.evsavo.format.XmlReader.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.IoUtils;
import net.evsavo.util.LengthUnits;

/**
 * Parses an Excel document into memory.
 */
public class XlsxParser extends PartBase {
    /**
     * Static tables that map an element name to the handler run for it. Being static, they are
     * shared by every parser instance.
     */
    private static Map<String, ElementHandler> corePropertyHandlers;
    private static Map<String, ElementHandler> colorTags;
    private static Map<String, ElementHandler> topBorderTags;
    /**
     * Installed by AnchorHandler for the children of an anchor, which fill the static anchor
     * values.
     */
    private static Map<String, ElementHandler> anchorHandlers;
    private static Map<String, ElementHandler> cellXfStartHandlers;
    /**
     * Installed by TableHandler for the children of each table element.
     */
    private static Map<String, ElementHandler> cellHandlers;
    /**
     * Installed by DrawingRefHandler after it records the element's r:id.
     */
    private static Map<String, ElementHandler> pageSetupHandlers;
    /**
     * Installed by ListStateHandler, which reads nothing from its element.
     */
    private static Map<String, ElementHandler> sheetElements;
    private static Map<String, ElementHandler> fontHandlers;
    private static Map<String, ElementHandler> cellStartHandlers;
    public ArrayList<TableStyle> tableStyles2;
    /**
     * When non-null, BorderHandler sends the borders it gathers to this style instead of to the
     * sheet defaults.
     */
    public TableStyle tableStyle;
    /**
     * Target document. Its header receives the WR_DATA content, the title, creator and description
     * text, and native charts.
     */
    private Document document;
    private int formatVersion;
    /**
     * Receives the page setup, margins, header and footer slots and the written stylesheet. Its
     * name also picks out the WR_DATA sheet in TableHandler.
     */
    private ElementWorksheet worksheet;
    /**
     * Set at every table start and left unchanged when a table ends. The merge, hyperlink, hidden
     * row and cell order handlers all index rows of this table.
     */
    private ElementTable currentTable;
    /**
     * Depth of the nested tables being parsed.
     */
    private int rowCount = 0;
    public Relationship parseState;
    /**
     * AnchorHandler writes position and offset into this drawing when an anchor closes, so it must
     * be set before an anchor element ends.
     */
    private DrawingState currentDrawing;
    /**
     * Scopes of the open elements. Once a scope's handler map is set, it picks the handlers for
     * the elements nested inside it.
     */
    private List<HandlerScope> elementStack;
    /**
     * Only its low bit is tested: TableHandler copies the WR_DATA text into the header only when
     * this value is odd.
     */
    protected int sourceIndex;
    /**
     * The r:id of the drawing element, recorded as given by DrawingRefHandler and null when the
     * attribute is absent.
     */
    private String imageTargetId;
    /**
     * Starting value only; each table start replaces it with the sheet default.
     */
    private float defaultColumnWidth = 49.72F;

    /**
     * Trivial class to handle cell address handling.
     */
    private static class CellRef {
        /**
         * Pairs the point form of an address with its text. CellRef does no parsing of its own.
         */
        public PointInt position;
        public String text;

        private CellRef(PointInt position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    /**
     * Parser scope.
     */
    private static class HandlerScope {
        /**
         * Name of the element that opened this scope.
         */
        public String name;
        /**
         * Handler map for elements nested in this scope. A null value means no handler has set
         * one.
         */
        public Map<String, ElementHandler> handlers;

        /**
         * handlers starts null until a handler sets the map for this scope.
         */
        public HandlerScope(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

    /**
     * A handler for xml elements.
     */
    private static class ElementHandler {
        /**
         * Called at start of element.
         *
         * @param parser
         * @param elementName
         * @param atrs
         */
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
        }

        /**
         * Called for characters in the element.
         *
         * @param parser
         * @param elementName
         * @param data
         */
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
        }

        /**
         * Called at end of element.
         *
         * @param parser
         * @param elementName
         */
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
        }
    }

    /**
     * The border style is cleared before reading, so attributes missing from this element do not
     * carry over from the last side. A theme color, when present, is used in place of the plain
     * color.
     */
    private static class DiagonalBorderHandler extends ElementHandler {
        /**
         * Runs when the diagonal element opens. The read fills the shared borderColor,
         * borderThemeColor, borderWidth and borderStyle fields, and endElement turns them into a
         * Border.
         */
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.clearBorderStyle();
            if (parser.tableStyle != null) {
                parser.readBorderStyle(atrs);
            } else {
                parser.readBorderStyle(atrs);
            }
        }

        /**
         * The Border is built at close rather than at start, so it uses whatever the shared border
         * fields hold when the element ends.
         */
        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            if (parser.borderThemeColor != null) {
                parser.diagonalBorder = new Border(parser.borderThemeColor, parser.borderWidth, parser.borderStyle, null, null, null);
            } else {
                parser.diagonalBorder = new Border(parser.borderColor, parser.borderWidth, parser.borderStyle);
            }
        }
    }

    /**
     * Same rules as the diagonal side: style cleared first, and the theme color preferred over the
     * plain color.
     */
    private static class RightBorderHandler extends ElementHandler {
        /**
         * Fills the shared border fields for the right side, with the same steps as the diagonal
         * handler.
         */
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.clearBorderStyle();
            if (parser.tableStyle != null) {
                parser.readBorderStyle(atrs);
            } else {
                parser.readBorderStyle(atrs);
            }
        }

        /**
         * The result goes into rightBorder, which BorderHandler reads when the enclosing border
         * element closes.
         */
        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            if (parser.borderThemeColor != null) {
                parser.rightBorder = new Border(parser.borderThemeColor, parser.borderWidth, parser.borderStyle, null, null, null);
            } else {
                parser.rightBorder = new Border(parser.borderColor, parser.borderWidth, parser.borderStyle);
            }
        }
    }

    /**
     * All seven sides are cleared at start, so a side absent from this border stays null instead
     * of keeping the previous border's value. A table style gets no diagonal, and its last side is
     * null. The sheet defaults get no inside borders.
     */
    private static class BorderHandler extends ElementHandler {
        /**
         * Installs borderHandlers for the side elements inside this border, so each side handler
         * writes its own field of the parser.
         */
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.borderHandlers);
            parser.leftBorder = parser.rightBorder = parser.topBorder = parser.bottomBorder = parser.insideHorizontalBorder = parser.insideVerticalBorder = parser.diagonalBorder = null;
        }

        /**
         * Runs after all side elements have closed, so every side field is final by the time it is
         * read here.
         */
        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            super.endElement(parser, elementName);
            // the borders go to the table style being read, else to the sheet defaults
            if (parser.tableStyle != null) {
                parser.tableStyle.getProps().setBorders(parser.leftBorder, parser.rightBorder, parser.topBorder, parser.bottomBorder, parser.insideHorizontalBorder, parser.insideVerticalBorder, null);
            } else {
                // Every border element that closes outside a table style adds a new CellBorders
                // built from left, right, top, bottom and diagonal.
                parser.getDocument().getHeader().getSheetDefaults().addBorders(new CellBorders(parser.leftBorder, parser.rightBorder, parser.topBorder, parser.bottomBorder, parser.diagonalBorder));
            }
        }
    }

    /**
     * Keeps the val attribute in valueAttribute for a later handler to read. Each such element
     * overwrites the value stored by the one before it.
     */
    private static class ValueHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // val is stored as given, and is null when absent.
            parser.valueAttribute = atrs.get("val");
        }
    }

    /**
     * Only switches the child handler map to sectionHandlers. Nothing is read from the element
     * itself.
     */
    private static class SectionHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.sectionHandlers);
        }
    }

    /**
     * Only switches the child handler map to groupHandlers.
     */
    private static class GroupHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.groupHandlers);
        }
    }

    /**
     * The anchor column, row and offsets are static fields. The handlers in anchorHandlers fill
     * them between this start and the matching end.
     */
    private static class AnchorHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // The anchor values are reset to 0 at each anchor, so a part missing from this anchor
            // reads as 0 rather than the previous anchor's value.
            XlsxParser.anchorCol = XlsxParser.anchorColOffset = XlsxParser.anchorRow = XlsxParser.anchorRowOffset = 0;
            parser.setScopeHandlers(XlsxParser.anchorHandlers);
        }

        /**
         * Requires currentDrawing to be set. The column and row become its cell position, and the
         * converted offsets become its offset.
         */
        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            parser.currentDrawing.position = new PointInt(XlsxParser.anchorCol, XlsxParser.anchorRow);
            // Offsets arrive in EMU and are converted when the anchor closes, after all of its
            // parts are read.
            parser.currentDrawing.offset = new PointInt(LengthUnits.fromEmu((float) XlsxParser.anchorColOffset), LengthUnits.fromEmu((float) XlsxParser.anchorRowOffset));
        }
    }

    /**
     * The presence of the element alone turns the toggle on; its attributes are not read.
     */
    private static class ToggleHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.currentElementScope().currentChar.setToggle(ToggleProp.ON);
        }
    }

    /**
     * Opens a new element scope holding a new table. On close it finishes the table and adds it to
     * the enclosing scope's body. rowCount goes up here and down in endElement, so it equals the
     * nesting depth while tables are open.
     */
    private static class TableHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // The scope pushed here is popped in endElement, so the table is built in a scope of
            // its own.
            parser.pushStateCopy(parser.currentElementScope());

            // Create a new table object for this table.
            parser.currentElementScope().table = new ElementTable();
            // tableProps points at the new table's props, so later handlers in this scope can
            // reach them through the scope.
            parser.currentElementScope().tableProps = parser.currentElementScope().table.getProps();
            // Each table starts with an empty tableStack of its own, separate from the one in the
            // copied scope.
            parser.currentElementScope().tableStack = new ArrayList<>();

            // Nesting level of this table.
            parser.currentElementScope().table.setLevel(parser.rowCount + 1);

            // currentTable is set here for the handlers that index rows by number, such as merges,
            // hyperlinks and hidden rows.
            parser.currentTable = parser.currentElementScope().table;
            parser.setScopeHandlers(XlsxParser.cellHandlers);
            parser.rowCount++;
            // The default column width is read again at each table start, so it follows the sheet
            // defaults known at that point.
            parser.defaultColumnWidth = parser.getDocument().getHeader().getSheetDefaults().getDefaultColumnWidth();
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The table is read before popElementScope, because after the pop currentElementScope
            // returns the enclosing scope.
            ElementTable table = parser.currentElementScope().table;
            // padCells runs with the table's largest column count before the WR_DATA pass and
            // updatePositions, so both work on the padded rows.
            parser.padCells(XlsxParser.maxColumnCount(table));

            // The text in the first column of the WR_DATA sheet goes into the document header.
            if (parser.worksheet.getName().equals("WR_DATA") && ((parser.sourceIndex & 1) != 0)) {
                StringBuffer buffer = new StringBuffer();
                // Rows are read top to bottom, and only ElementText elements are appended, with no
                // separator between rows. First cells holding "A" and "B" give "AB".
                for (int index = 0; index < table.getRowCount(); index++) {
                    DocIterator iter = new DocIterator(table.getRow(index).getCell(0).getBody());
                    while (iter.hasNext()) {
                        Element element = iter.nextElement();
                        if (element instanceof ElementText)
                            buffer.append(((ElementText) element).getBuffer());
                    }
                }
                // An empty buffer leaves the existing header content as it is.
                if (buffer.length() > 0)
                    parser.document.getHeader().setContent(buffer.toString());
            }
            table.updatePositions();

            // Put the completed table into the enclosing body.
            parser.popElementScope();
            // After the pop, currentElementScope is the scope that was current when this table
            // began, and its body receives the finished table.
            parser.currentElementScope().body.addLinked(table);
            // This decrement matches the increment at table start, so the depth returns to its
            // value from before the table.
            parser.rowCount--;
        }
    }

    /**
     * Only switches the child handler map to sheetElements.
     */
    private static class ListStateHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            parser.setScopeHandlers(XlsxParser.sheetElements);
        }
    }

    private static class DrawingRefHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            // The r:id is stored as given, before the child handlers switch to pageSetupHandlers.
            parser.imageTargetId = atrs.get("r:id");
            parser.setScopeHandlers(XlsxParser.pageSetupHandlers);
        }
    }

    /**
     * Records r:id into imageRelId and switches the children to sheetViewElements. Unlike
     * ChartHandler, it does not call startSheet.
     */
    private static class ChartRelationHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            parser.imageRelId = atrs.get("r:id");
            parser.setScopeHandlers(XlsxParser.sheetViewElements);
        }
    }

    /**
     * Only switches the child handler map to handlersStyle.
     */
    private static class PrepHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            parser.setScopeHandlers(XlsxParser.handlersStyle);
        }
    }

    /**
     * startSheet runs before the child map is set, and endDrawing runs when the element closes, so
     * each start is paired with one end.
     */
    private static class DrawingStartHandler2 extends ElementHandler {
        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException {
            XlsxParser.startSheet(parser);
            parser.setScopeHandlers(XlsxParser.handlersNumFmt);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            XlsxParser.endDrawing(parser);
        }
    }

    /**
     * Works like DrawingStartHandler2, but it also records r:id into imageRelId and gives its
     * children sheetViewElements.
     */
    private static class ChartHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            XlsxParser.startSheet(parser);
            parser.imageRelId = atrs.get("r:id");
            parser.setScopeHandlers(XlsxParser.sheetViewElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            XlsxParser.endDrawing(parser);
        }
    }

    /**
     * The stylesheet is read when the element opens, and its written form is stored as the
     * worksheet source when it closes. IO errors are wrapped with the current path and element
     * count.
     */
    private static class StreamHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException {
            try {
                // The stylesheet is read at start, so the child elements see a loaded stylesheet.
                parser.stylesheet.read();
            } catch (IOException e) {
                // Code 2 is passed with the current path and element count to locate the failure.
                throw new WordMLException(e, 2, parser.getCurrentPath(), parser.elementCount);
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            try {
                parser.worksheet.getSource().setValue(parser.stylesheet.write());
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(), parser.elementCount);
            }
        }
    }

    /**
     * Only calls Diagnostics.throwIfDebug. It reads nothing and changes no parser state.
     */
    private static class LogHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            Diagnostics.throwIfDebug();
        }
    }

    /**
     * Only switches the child handler map to sheetDataHandlers.
     */
    private static class ActionHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.sheetDataHandlers);
        }
    }

    /**
     * Puts the drawings gathered in bodyStack into their anchor cells. Only states whose
     * drawingName matches the part named by r:id are used. A state holding a drawing is added as
     * is. A native chart is also registered in the document header, with its style XML, before its
     * pict is added.
     */
    private static class ChartDrawingHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws TinyException {
            String relId = atrs.get("r:id");
            // The relationship target is joined onto xl/worksheet/. The comparison below uses the
            // backslash form of that path.
            String drawingName = IoUtils.joinPath("xl/worksheet/", parser.archive.findRelationship(relId).getTarget());
            // put each drawing of this part into the cell at its anchor
            for (DrawingState state1 : parser.bodyStack) {
                // A state that belongs to another drawing part is skipped after the debug call,
                // and nothing is added for it.
                if (!state1.drawingName.equals(IoUtils.toBackslashes(drawingName))) {
                    Diagnostics.throwIfDebug();
                    continue;
                }

                // Called before getCellBody, so any change it makes to the state is seen when the
                // cell is looked up.
                parser.resizeAnchor(state1);

                ListBody body = parser.getCellBody(state1);
                // A state that already holds a drawing skips all chart handling.
                if (state1.drawing != null) {
                    body.addLinked(state1.drawing);
                    continue;
                }
                // Only a native chart gets a chart tag, a style and a header entry. Any other pict
                // goes straight to the cell at the end of the loop.
                if (state1.pict instanceof ElementChartNative) {
                    ElementChartNative native1 = (ElementChartNative) state1.pict;
                    Object chart = null;
                    ChartTag tag;
                    try {
                        // A new tag is made for each chart, so the width and height set below
                        // belong to this chart alone.
                        tag = (ChartTag) BaseTag.factory("<wr:chart/>", 0, true);
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
                        // The chart tag gets the native chart's width and height as attributes.
                        // Checked exceptions here and in tag creation are rethrown unchecked, so a
                        // bad chart stops the parse.
                        ChartTag chartTag = ChartXml.readChartTag(parser.document.getHeader(), tag, native1.getChartSource());
                        chartTag.getAttributes().put("width", Integer.toString(native1.getWidth()));
                        chartTag.getAttributes().put("height", Integer.toString(native1.getHeight()));
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (TinyException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }

                    // now get the style for this chart (if it has one).
                    byte[] arrayBytes = parser.archive.getPartBytes(drawingName);
                    // A missing or empty part leaves the chart style unset, but the chart is still
                    // registered and added to its cell.
                    if ((arrayBytes != null) && (arrayBytes.length > 0)) {
                        XmlDocument drawingXml;
                        try {
                            // The bytes are decoded as UTF-8 and encoded again before parsing. Any
                            // failure, including a parse error, is rethrown unchecked.
                            String streamString = new String(arrayBytes, "UTF8");
                            drawingXml = XmlDocument.parse(new ByteArrayInputStream(streamString.getBytes("UTF8")));
                        } catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        // Prefix bindings for the XPath below: the spreadsheet drawing, chart and
                        // relationship namespaces.
                        HashMap nsMap = new HashMap();
                        nsMap.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                        nsMap.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                        nsMap.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        // Picks the top-level child of xdr:wsDr that contains a chart reference
                        // with this chart's relId, and stores its text content as the style.
                        XmlElement2 element = (XmlElement2) drawingXml.selectNode(nsMap, "/xdr:wsDr/*[.//c:chart/@r:id='" + native1.getRelId() + "']");
                        native1.setChartStyleXml(element.getTextContent());
                    }

                    // The chart is registered in the header before its pict is placed, whether or
                    // not a style was found.
                    parser.document.getHeader().addElement(native1);
                }
                // Reached for every state without a drawing, both native charts and other picts.
                body.addLinked(state1.pict);
            }
        }
    }

    private static class CellIdHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // Ids are stored 0-based, so id "1" gives index 0.
            String ref = atrs.get("id");
            // Ids are appended in element order, so ids "3" then "1" give the list [2, 0]. A
            // missing or non-numeric id makes parseInt throw.
            parser.cellIndexes.add(Integer.valueOf(Integer.parseInt(ref) - 1));
        }
    }

    /**
     * Starts a fresh list of cell ids, which replaces the table's cell order when the element
     * closes.
     */
    private static class RowIndexListHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // Each start makes a new list, so ids from an earlier list element are never carried
            // over.
            parser.cellIndexes = new ArrayList<>();
            parser.setScopeHandlers(XlsxParser.cellElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // Uses currentTable, so a table must have started before this element closes.
            parser.currentTable.getProps().setCellOrder(parser.cellIndexes);
        }
    }

    private static class HiddenRowHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // Row ids are 1-based. Ids past the last row are ignored.
            String ref = atrs.get("id");
            // The id is parsed as given, so id "3" becomes index 2 after the decrement below.
            int index = Integer.parseInt(ref);
            // ignore row numbers past the end of the table.
            index--;
            // With 5 rows, id 5 hides index 4, while id 6 gives index 5, fails this test and
            // changes nothing.
            if (index <= parser.currentTable.getRowCount() - 1)
                parser.currentTable.getRow(index).setHidden(1);
        }
    }

    /**
     * Only switches the child handler map to colHandlers.
     */
    private static class ColumnsHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.colHandlers);
        }
    }

    /**
     * orientation is read before paperSize because paperSize uses the landscape flag to decide
     * whether width and height are swapped.
     */
    private static class PageSetupHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // Only "landscape" changes the flag, and any other orientation leaves it as it was.
            // The landscape defaults of width 15840 and height 12240 are replaced when a valid
            // paperSize follows.
            String value = atrs.get("orientation");
            if ((value != null) && value.equals("landscape")) {
                parser.worksheet.getLandscape().setValue(true);

                // set defaults
                parser.worksheet.getPageWidth().setValue(15840);
                parser.worksheet.getPageHeight().setValue(12240);
            }

            // handle pageOrder
            value = atrs.get("pageOrder");
            // downThenOver sets the flag to true, and any other pageOrder sets it to false.
            if (value != null)
                parser.worksheet.getVisible().setValue(value.equals("downThenOver"));

            // fitToWidth is stored in the worksheet's start row field, and fitToHeight in its
            // start column field.
            value = atrs.get("fitToWidth");
            if (value != null) {
                // Integer.parseInt throws NumberFormatException on a value that is not an integer.
                int fit = Integer.parseInt(value);
                parser.worksheet.getStartRow().setValue(fit);
            }
            value = atrs.get("fitToHeight");
            if (value != null) {
                int fit = Integer.parseInt(value);
                parser.worksheet.getStartCol().setValue(fit);
            }

            value = atrs.get("scale");
            if (value != null)
                parser.worksheet.getScale2().setValue(Integer.parseInt(value));

            // handle paperSize
            value = atrs.get("paperSize");
            // An empty paperSize is skipped before parsing, unlike the fit and scale values, which
            // are parsed whenever present.
            if ((value != null) && (value.length() > 0)) {
                int size = Integer.parseInt(value);
                // paperSize is a 1-based index into the standard size tables. Out-of-range values
                // keep the current page size.
                if ((1 <= size) && (size <= XlsxParser.standardPageHeights.length)) {
                    if (!parser.worksheet.getLandscape().getValue()) {
                        parser.worksheet.getPageWidth().setValue(XlsxParser.standardPageWidths[size - 1]);
                        parser.worksheet.getPageHeight().setValue(XlsxParser.standardPageHeights[size - 1]);
                    } else {
                        parser.worksheet.getPageWidth().setValue(XlsxParser.standardPageHeights[size - 1]);
                        parser.worksheet.getPageHeight().setValue(XlsxParser.standardPageWidths[size - 1]);
                    }
                } else {
                    Diagnostics.throwIfDebug();
                }
            }
        }
    }

    /**
     * Margins come in inches and are stored in twips, 1440 per inch, rounded half up. For example,
     * 0.75 gives 1080, and 0.7 gives 1008.5, which becomes 1008. A missing or empty attribute
     * leaves that margin unchanged. A non-numeric value throws NumberFormatException.
     */
    private static class PageMarginsHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // left
            String value = atrs.get("left");
            // Each margin is tested and set on its own, so a missing left margin does not stop the
            // top margin from being read.
            if ((value != null) && (value.length() > 0))
                parser.worksheet.setLeftMargin((int) ((Float.parseFloat(value) * 1440) + .5));

            // top
            value = atrs.get("top");
            if ((value != null) && (value.length() > 0))
                parser.worksheet.setTopMargin((int) ((Float.parseFloat(value) * 1440) + .5));

            // right
            value = atrs.get("right");
            if ((value != null) && (value.length() > 0))
                parser.worksheet.setRightMargin((int) ((Float.parseFloat(value) * 1440) + .5));

            // bottom
            value = atrs.get("bottom");
            if ((value != null) && (value.length() > 0))
                parser.worksheet.setBottomMargin((int) ((Float.parseFloat(value) * 1440) + .5));

            // header
            value = atrs.get("header");
            if ((value != null) && (value.length() > 0))
                parser.worksheet.setHeaderMargin((int) ((Float.parseFloat(value) * 1440) + .5));

            // footer
            value = atrs.get("footer");
            if ((value != null) && (value.length() > 0))
                parser.worksheet.setFooterMargin((int) ((Float.parseFloat(value) * 1440) + .5));
        }
    }

    private static class MergeCellsHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // get the range of the cell
            CellRanges.CellAddress[] range = CellRanges.parseRanges(atrs.get("ref"));

            // Merge ranges are accepted as relative addresses only.
            AssertException._assert(!range[0].isAbsolute() && !range[1].isAbsolute());
            // x is the column and y is the row, as the getRow calls below show.
            PointInt pt1 = range[0].toPoint();
            PointInt pt2 = range[1].toPoint();
            // The span counts extra columns only: a merge of C5:E5 gives columnSpan 2, and the
            // first cell's colspan grows by 2.
            int columnSpan = pt2.getX() - pt1.getX();
            if (columnSpan > 0) {
                // Every row of the range gets the horizontal change, so A1:C3 widens the first
                // cell in rows 0, 1 and 2.
                for (int index2 = pt1.getY(); index2 <= pt2.getY(); index2++) {
                    ElementRow row = parser.currentTable.getRow(index2);
                    int totalSpan = 0;
                    int spanCount = 0;
                    // Cell index and column differ once earlier merges widened cells, so this adds
                    // up colspans until it reaches column pt1.x. With colspans 1, 2, 1 and pt1.x
                    // of 3, the loop stops with spanCount 2, the cell that starts at column 3.
                    while (totalSpan < pt1.getX()) {
                        totalSpan += row.getCell(spanCount).getColSpan();
                        spanCount++;
                    }
                    ElementCell cell = row.getCell(spanCount);
                    // The cell gets a new ElementCellProps built from its current props before its
                    // span, widths and borders are changed.
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    cell.setColSpan(cell.getColSpan() + columnSpan);

                    // sum cell widths and store it for each column that was merged
                    int widthSum = cell.getProps().getWidthProp().getValue().intValue();
                    if (row.getCellCount() > (spanCount + columnSpan)) {
                        // widthSum starts at the merged cell's own width, and widthSpans gets a
                        // running total for each absorbed column. With widths 100, 50 and 70, the
                        // entries are 150 and 220.
                        for (int index3 = spanCount + 1; index3 < (spanCount + 1 + columnSpan); index3++) {
                            widthSum += row.getCell(index3).getProps().getWidthProp().getValue().intValue();
                            cell.getProps().widthSpans.add(Integer.valueOf(widthSum));
                        }
                    } else if (parser.worksheet.getColWidthCount() > (spanCount + columnSpan)) {
                        Diagnostics.throwIfDebug();
                        for (int index3 = spanCount + 1; index3 < (spanCount + 1 + columnSpan); index3++) {
                            widthSum += parser.worksheet.getColWidth(index3).getWidth();
                            cell.getProps().widthSpans.add(Integer.valueOf(widthSum));
                        }
                    } else {
                        // Neither the row nor the worksheet holds enough widths for this span.
                        AssertException._assert(false);

                    }

                    // set the right of the new cell to the right of the cell we are merging and
                    // the left to be the left edge of this cell
                    ElementCell cell2 = row.getCell(spanCount + columnSpan);
                    cell.getProps().setBorderSides(cell.getProps().getEffectiveBorder().getTop(), cell.getProps().getEffectiveBorder().getLeft(), cell2.getProps().getEffectiveBorder().getRight(), cell.getProps().getEffectiveBorder().getBottom());

                    // make sure cell does not wrap past the end of the row
                    int skip = Math.min(columnSpan, (row.getCellCount() - spanCount) - 1);
                    if (skip > 0)
                        row.removeCells(spanCount + 1, skip);
                }
            }

            // now do the vertical side
            int rowSpan = pt2.getY() - pt1.getY();
            if (rowSpan > 0) {
                // basis holds the top cell of the range once it has been found, and later rows
                // merge into it.
                ElementCell basis = null;
                for (int index2 = pt1.getY(); index2 <= pt2.getY(); index2++) {
                    ElementRow row = parser.currentTable.getRow(index2);
                    int totalSpan = 0;
                    int spanCount = 0;
                    // Uses the same column search as the horizontal pass, which has already run,
                    // so the search sees the widened cells and the removed cells.
                    while (totalSpan < pt1.getX()) {
                        totalSpan += row.getCell(spanCount).getColSpan();
                        spanCount++;
                    }
                    ElementCell cell = row.getCell(spanCount);
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    // The top cell of the range is the basis and spans rowSpan + 1 rows, for
                    // example 4 for A2:A5. Lower cells lose their content and point to the basis.
                    if (basis == null) {
                        cell.setRowSpan(rowSpan + 1);
                        basis = cell;
                    } else {
                        cell.getBody().clear();
                        cell.setMergeTarget(basis);

                        // set the bottom of the new cell to the bottom of the cell we are merging and
                        // the top to be the top edge of this cell
                        if (index2 == pt2.getY()) {
                            // Only the cell in the last row of the range is flagged as last, and
                            // only its bottom border is passed to the basis.
                            cell.setMergeLast(true);
                            basis.getProps().setBorderSides(basis.getProps().getEffectiveBorder().getTop(), basis.getProps().getEffectiveBorder().getLeft(), basis.getProps().getEffectiveBorder().getRight(), cell.getProps().getEffectiveBorder().getBottom());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only switches the child handler map to hyperlinkHandlers.
     */
    private static class SheetDataHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.hyperlinkHandlers);
        }
    }

    /**
     * Links the cell at ref to location when location is not empty, else to the target of the r:id
     * relationship. For a range, only the top-left cell gets the link.
     */
    private static class HyperlinkHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // ref is required. For a range, only its first address selects the cell.
            String ref = atrs.get("ref");
            ElementCell cell = null;
            if (ref.indexOf(':') != -1) {
                CellRanges.CellAddress[] refs = CellRanges.parseRanges(ref);
                // Unlike the colspan walk in the merge handler, this lookup passes the column
                // number to getCellAtColumn.
                cell = parser.currentTable.getRow(refs[0].getRow().getIndex()).getCellAtColumn(refs[0].getColumn().getIndex());
            } else {
                PointInt point = new CellRanges.CellAddress(ref).toPoint();
                cell = parser.currentTable.getRow(point.getY()).getCellAtColumn(point.getX());
            }
            PointInt cellId = new CellRanges.CellAddress(atrs.get("ref")).toPoint();

            // Set the hyperlink, to the location if there is one, else to the relationship's target.
            String ink1 = atrs.get("display");
            String tip = atrs.get("tooltip");
            String value = atrs.get("location");
            if ((value != null) && (value.length() > 0)) {
                // Both branches use link type 3 with the same display text and tooltip. Only the
                // target differs.
                cell.setHyperlink(new Hyperlink(3, value, ink1, tip));
            } else {
                String rid = atrs.get("r:id");
                // When location is missing or empty, r:id must name a relationship in the archive.
                value = parser.archive.findRelationship(rid).getTarget();

                cell.setHyperlink(new Hyperlink(3, value, ink1, tip));
            }
        }
    }

    /**
     * Only switches the child handler map to formulaHandlers.
     */
    private static class ColsHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.formulaHandlers);
        }
    }

    /**
     * Characters can arrive in several chunks, so the text is gathered in textBuffer. It is
     * cleared after being stored so the next header or footer element starts empty.
     */
    private static class TextCellHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            // textBuffer is shared by all the header and footer handlers, and each chunk is
            // appended with string concatenation.
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // This element's gathered text goes to slot 5.
            parser.worksheet.setHeaderFooter(5, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    private static class HeaderTextHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            // Gathers text the same way as TextCellHandler.
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The gathered text goes to slot 7, and the buffer is cleared for the next element.
            parser.worksheet.setHeaderFooter(7, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    private static class FormulaCellHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            // Gathers text the same way as the other header and footer handlers.
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The slot depends on whether the document header is in spreadsheet mode.
            parser.worksheet.setHeaderFooter(parser.getDocument().getHeader().isSpreadsheetMode() ? 6 : 4, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    private static class FooterTextHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            // Gathers text the same way as the other header and footer handlers.
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            // Slot 1 gets the text after the debug call, and the buffer is then cleared.
            parser.worksheet.setHeaderFooter(1, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /**
     * Each chunk is appended to the header title, so text split across calls is joined back
     * together.
     */
    private static class AppendFontAltHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String elementName, String data) {
            // The chunk is appended rather than assigned, so any title the header held before this
            // element stays as a prefix.
            parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + data);
        }
    }

    /**
     * Each chunk is appended to the header creator.
     */
    private static class AppendFontCharsetHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String elementName, String data) {
            // Like the title handler, this appends each chunk to the existing creator text.
            parser.document.getHeader().setCreator(parser.document.getHeader().getCreator() + data);
        }
    }

    /**
     * Each chunk is appended to the header description.
     */
    private static class AppendFontFamilyHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String elementName, String data) {
            // Like the title handler, this appends each chunk to the existing description text.
            parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + data);
        }
    }
}
