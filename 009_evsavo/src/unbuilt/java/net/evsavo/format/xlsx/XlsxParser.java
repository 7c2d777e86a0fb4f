/*
 * Turns the XML parts of a spreadsheet package into a Document model: workbook, styles, shared
 * strings, worksheets, tables and drawings, all received as SAX-style callbacks from an
 * OfficePackage. Each opened element pushes a HandlerScope. The root element of a part goes to
 * beginElement, which picks the handler map for its children. Every later element goes to the
 * handler found in the nearest enclosing scope that has a map, and handlers call setScopeHandlers
 * to choose the map for their own children. Handlers keep their results on shared parser fields
 * and on a stack of ParseState objects that tracks the current body, table, row, cell and run.
 * Cells look up cell formats, fonts and shared strings that earlier parts filled in, so the styles
 * and shared strings parts must be parsed before the worksheets, and worksheets in the order of
 * the workbook's sheet list.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.excel.CellBorders;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.TextStyle;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.PartBase;
import net.evsavo.format.Relationship;
import net.evsavo.format.pptx.ThemeElement;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.xml.Element2;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;
import net.evsavo.document.DocHeader;
import net.evsavo.document.FontProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.excel.NamedCellStyle;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Attribute2;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.excel.WorkbookFont;
import net.evsavo.document.element.excel.WorkbookStyle;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlReader;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.util.PathUtil;
import java.io.File;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.drawing.AnchorInfo;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.FillInfo;
import net.evsavo.document.element.drawing.LineInfo;
import net.evsavo.document.element.excel.BorderSet;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.ColumnSet;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.excel.NumberFormatDef;
import net.evsavo.util.IoUtils;
import net.evsavo.util.FormulaToken;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Hyperlink;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.ChartXml;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.document.IntProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.excel.Alignment;
import net.evsavo.document.element.excel.ColumnFormats;
import net.evsavo.document.element.excel.FlagProperty;
import net.evsavo.document.element.excel.NamedStyle;
import net.evsavo.document.element.excel.SheetProperties;
import net.evsavo.util.StringUtils2;
import net.evsavo.env.xml.XmlHandler;
import net.evsavo.format.FormatParser;
import net.evsavo.format.attr.TagAttributes;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.excel.IdNamePair;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.xml.AbstractXmlElement;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Receives every start tag, text chunk and end tag of each part through the startElement,
 * characters and endElement overrides. The nested handler classes below do the actual conversion,
 * and each one reaches parser state only through the XlsxParser instance it is passed, so the
 * parser's fields act as the shared working memory of one parse.
 */
public class XlsxParser extends PartBase {

    /** Adds the zero-based value of the "id" attribute to the referenced ids. */
    private static class IdListHandler extends ElementHandler {
        private IdListHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // The id is parsed as a decimal integer and lowered by one before it is stored, so id
            // "1" is kept as 0 and id "12" as 11. A missing or non-numeric id makes
            // Integer.parseInt throw NumberFormatException, which is not caught here or in
            // startElement.
            String id = attributeMap.getValue("id");
            parser.referencedIds.add(Integer.valueOf(Integer.parseInt(id) - 1));
        }
    }

    /** Collects the element text and hands it to the worksheet as a page header. */
    private static class HeaderFooterTextHandler extends ElementHandler {
        private HeaderFooterTextHandler() {
            super();
        }

        @Override
        void characters(XlsxParser parser, String tag, String charData) throws WordMLException {
            // Text of one element can arrive in several chunks, so each chunk is appended to the
            // buffer. The whole string is only parsed when the element ends, because a header code
            // such as "&12" could otherwise be split between two chunks.
            parser.textBuffer = parser.textBuffer + charData;
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            // The parsed header is stored in slot 3 of the worksheet's page headers. The buffer is
            // emptied right after, so the next header or footer element does not inherit this
            // element's text.
            parser.worksheet.setPageHeader(3, parser.parsePageHeader(parser.textBuffer));
            parser.textBuffer = "";
        }
    }

    /** Reads the "ref" attribute (a range or a single cell) as the worksheet's extent. */
    private static class DimensionHandler extends ElementHandler {
        private DimensionHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // A ref without a colon, such as "B3", names one cell and becomes both the top-left
            // and the bottom-right corner of the extent. A ref such as "A1:D10" is split into two
            // cell references, one for each corner. If parseRanges returns null, the worksheet
            // keeps whatever extent it had before.
            String ref = attrs.get("ref");
            if (ref.indexOf(':') == -1) { //  single cell reference
                PointInt pt = new CellRanges.CellRef(ref).toPoint();
                parser.worksheet.setTopLeft(pt);
                parser.worksheet.setBottomRight(pt);
            }
            else {
                CellRanges.CellRef[] range = CellRanges.parseRanges(ref);
                if (range != null) {
                    parser.worksheet.setTopLeft(range[0].toPoint());
                    parser.worksheet.setBottomRight(range[1].toPoint());
                }
            }
        }
    }

    private static class SheetViewsHandler extends ElementHandler {
        private SheetViewsHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // The sheetView children of this element are dispatched through sheetViewsHandlers
            // from here on. The map is attached to this element's own scope, so it no longer
            // applies once the element closes.
            parser.setScopeHandlers(XlsxParser.sheetViewsHandlers);
        }
    }

    private static class BooleanHandler extends ElementHandler {
        private BooleanHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // The parsed "val" value is left on the shared booleanValue field for the enclosing
            // handler to read. Each boolean element overwrites the value of the one before it.
            parser.booleanValue = XlsxParser.parseBoolean(attributeMap.getValue("val"));
        }
    }

    private static class DefinedNameHandler extends ElementHandler {
        private DefinedNameHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // The defined name is created and registered with the workbook at the start tag,
            // before its formula text has been read. The workbook therefore holds the same object
            // that characters() fills in afterwards.
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attributeMap.getValue("name"));
            String localSheetId = attributeMap.getValue("localSheetId");
            // localSheetId is optional. When present, it scopes the name to one sheet by
            // zero-based position, and the end handlers of the sheets and workbook elements lower
            // it when an earlier sheet was dropped.
            if (localSheetId != null) {
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(localSheetId));
            }
            String hidden = attributeMap.getValue("hidden");
            if (hidden != null) {
                // Only "1" and "true" mark the name hidden. Any other value, including "0" and
                // "false", leaves the flag false.
                parser.currentDefinedName.hidden = hidden.equals("1") || hidden.equals("true");
            }
            parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String tag, String charData) throws WordMLException {
            // Formula text is accumulated chunk by chunk, since a long formula may be delivered in
            // several character events.
            parser.currentDefinedName.setFormula(parser.currentDefinedName.getFormula() + charData);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // Clearing the reference at the end tag ends this name's scope, so the next
            // definedName element starts with its own fresh object.
            parser.currentDefinedName = null;
        }
    }

    private static class WorkbookHandler extends ElementHandler {
        private WorkbookHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // Selects workbookHandlers as the map for the children of the workbook element.
            parser.setScopeHandlers(XlsxParser.workbookHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // removedSheetIndex stays -1 unless SheetHandler dropped a sheet, and only in that
            // case do sheet-scoped names need renumbering.
            if (parser.removedSheetIndex == -1) {
                return;
            }
            // Shift the local sheet ids of defined names that follow the removed sheet.
            Iterator iterator = parser.getDocument().getHeader().getWorkbook().getDefinedNames();
            while (iterator.hasNext()) {
                ElementWorkbook.DefinedName name = (ElementWorkbook.DefinedName) iterator.next();
                // Every sheet-local name whose sheet position is at or after the dropped one moves
                // down by one. Example: with sheet 2 dropped, a name on sheet 3 becomes 2, a name
                // on sheet 2 becomes 1, and a name on sheet 1 is left as it is.
                if (name.getLocalSheetId().isSet() && name.getLocalSheetId().getValue() >= parser.removedSheetIndex) {
                    name.getLocalSheetId().setValue(name.getLocalSheetId().getValue() - 1);
                }
            }
        }
    }

    private static class BookViewsHandler extends ElementHandler {
        private BookViewsHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            parser.setScopeHandlers(XlsxParser.bookViewsHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // activeTab starts at -1. Clamping it here means that a workbook whose views never set
            // it ends up pointing at the first sheet.
            parser.activeTab = Math.max(0, parser.activeTab);
        }
    }

    /** Reads the "ref" range and extends the table style properties by it. */
    private static class TableRefHandler extends ElementHandler {
        private TableRefHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // The paragraph style for table headers is created lazily, once, the first time any
            // ref is handled.
            if (parser.tableParaStyle == null) {
                parser.tableParaStyle = ParaStyle.createDefault(parser.getDocument().getHeader(), 1);
            }
            // The ref is split at its colon, so "A1:C5" gives "A1" as the start cell and "C5" as
            // the end cell. A ref without a colon makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            String ref = attributeMap.getValue("ref");
            String end = ref.substring(ref.indexOf(":") + 1, ref.length());
            PointInt startPoint = CellRanges.CellAddress.parsePoint(ref.substring(0, ref.indexOf(":")));
            PointInt endPoint = CellRanges.CellAddress.parsePoint(end);
            // The first ref creates the props. Later refs for the same table widen the existing
            // range through expand instead of replacing it.
            if (parser.tableStyleProps == null) {
                parser.tableStyleProps = new TableStyleProps(startPoint, endPoint);
            } else {
                parser.tableStyleProps = parser.tableStyleProps.expand(startPoint, endPoint);
            }
        }
    }

    /** The "val" attribute is decimal for document types 9 and 11, hexadecimal otherwise. */
    private static class FontValueHandler extends ElementHandler {
        private FontValueHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            // Example: a "val" of "10" gives 10 for document types 9 and 11 and 16 for any other
            // type. A value with hex letters, such as "1A", parses only in the hexadecimal case
            // and throws NumberFormatException for types 9 and 11.
            parser.currentFont.setValue(Integer.parseInt(attributeMap.getValue("val"),
                    parser.formatVersion != 9 && parser.formatVersion != 11 ? 16 : 10));
        }
    }

    /**
     * One HandlerScope exists for every element that is currently open, kept in document order in
     * elementStack. This includes elements that are skipped or that have no handler, so the stack
     * depth always equals the XML nesting depth.
     */
    private static class HandlerScope {
        public String name;
        /**
         * Stays null until the handler for this element calls setScopeHandlers. A scope with null
         * handlers is passed over when a child element looks for its handler.
         */
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String name) {
            this.name = name;
            this.handlers = null;
        }

        public String elementName;
    }

    /**
     * Base class whose callbacks all do nothing, so each handler overrides only the events it
     * needs. The parser's own dispatch calls handleStart, characters and endElement.
     */
    private static class ElementHandler {
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) throws WordMLException,
                TinyException {
        }

        void characters(XlsxParser parser, String tag, String charData) throws WordMLException {
        }

        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
        }

        /**
         * A second start callback that takes TagAttributes. The dispatch in startElement calls
         * handleStart, not this method.
         */
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) throws WordMLException, TinyException {
        }
    }

    /**
     * The handler maps are static. initHandlerMaps fills them once for the class, and every parser
     * instance dispatches through the same maps and the same handler objects.
     */
    private static Map<String, ElementHandler> documentHandlers;
    private static Map<String, ElementHandler> contentTypesHandlers;
    private static Map<String, ElementHandler> relationshipsHandlers;
    private static Map<String, ElementHandler> workbookRootHandlers;
    private static Map<String, ElementHandler> workbookHandlers;
    private static Map<String, ElementHandler> sheetsHandlers;
    private static Map<String, ElementHandler> definedNamesHandlers;
    private static Map<String, ElementHandler> worksheetRootHandlers;
    private static Map<String, ElementHandler> worksheetHandlers;
    private static Map<String, ElementHandler> sheetDataHandlers;
    private static Map<String, ElementHandler> rowHandlers;
    private static Map<String, ElementHandler> cellHandlers;
    private static Map<String, ElementHandler> inlineStringHandlers;
    private static Map<String, ElementHandler> richRunHandlers;
    private static Map<String, ElementHandler> runPropertiesHandlers;
    private static Map<String, ElementHandler> colsHandlers;
    private static Map<String, ElementHandler> mergeCellsHandlers;
    private static Map<String, ElementHandler> hyperlinksHandlers;
    private static Map<String, ElementHandler> pageSetupHandlers;
    private static Map<String, ElementHandler> headerFooterHandlers;
    private static Map<String, ElementHandler> printOptionsHandlers;
    private static Map<String, ElementHandler> sheetViewsHandlers;
    private static Map<String, ElementHandler> sheetViewHandlers;
    private static Map<String, ElementHandler> paneHandlers;
    private static Map<String, ElementHandler> selectionHandlers;
    private static Map<String, ElementHandler> conditionalFormattingHandlers;
    private static Map<String, ElementHandler> cfRuleHandlers;
    private static Map<String, ElementHandler> dataValidationsHandlers;
    private static Map<String, ElementHandler> dataValidationHandlers;
    private static Map<String, ElementHandler> drawingRootHandlers;
    private static Map<String, ElementHandler> anchorHandlers;
    private static Map<String, ElementHandler> picHandlers;
    private static Map<String, ElementHandler> graphicFrameHandlers;
    private static Map<String, ElementHandler> shapeHandlers;
    private static Map<String, ElementHandler> textBodyHandlers;
    private static Map<String, ElementHandler> paragraphHandlers;
    private static Map<String, ElementHandler> textRunHandlers;
    private static Map<String, ElementHandler> stylesRootHandlers;
    private static Map<String, ElementHandler> numFmtsHandlers;
    private static Map<String, ElementHandler> fontsHandlers;
    private static Map<String, ElementHandler> fontHandlers;
    private static Map<String, ElementHandler> bookViewsHandlers;
    private static Map<String, ElementHandler> fillsHandlers;
    private static Map<String, ElementHandler> fillHandlers;
    private static Map<String, ElementHandler> patternFillHandlers;
    private static Map<String, ElementHandler> gradientFillHandlers;
    private static Map<String, ElementHandler> bordersHandlers;
    private static Map<String, ElementHandler> borderHandlers;
    private static Map<String, ElementHandler> borderSideHandlers;
    private static Map<String, ElementHandler> cellStyleXfsHandlers;
    private static Map<String, ElementHandler> cellXfsHandlers;
    private static Map<String, ElementHandler> xfHandlers;
    private static Map<String, ElementHandler> cellStylesHandlers;
    private static Map<String, ElementHandler> dxfsHandlers;
    private static Map<String, ElementHandler> dxfHandlers;
    private static Map<String, ElementHandler> tableStylesHandlers;
    private static Map<String, ElementHandler> tableStyleHandlers;
    private static Map<String, ElementHandler> colorsHandlers;
    private static Map<String, ElementHandler> indexedColorsHandlers;
    private static Map<String, ElementHandler> mruColorsHandlers;
    private static Map<String, ElementHandler> sharedStringsHandlers;
    private static Map<String, ElementHandler> stringItemHandlers;
    private static Map<String, ElementHandler> commentsHandlers;
    private static Map<String, ElementHandler> commentListHandlers;
    private static Map<String, ElementHandler> oleObjectHandlers;
    private TableStyles tableStyles;
    private ParaStyle tableParaStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList<TableStyle> styleList;
    public TableStyle currentTableStyle;
    private XmlSaxHandler saxHandler;
    private ProcessReport report;
    private Document document;
    /**
     * Document type taken from the archive, or 9 when the parser is built without one. Several
     * handlers branch on types 9 and 11 to choose number bases, font size doubling and how run
     * fonts are applied.
     */
    private int formatVersion;
    private ThemeElement pptxGroup;
    /**
     * While inPart or inStyleSheet is set, startElement copies every element and its attributes
     * into an Element2 tree under currentPart, and partStack tracks the open element of that tree.
     */
    private boolean inPart;
    private boolean inStyleSheet;
    /**
     * Keyed by ElementCellProps.hashCode(). The first props object seen for a hash is kept, and
     * later cells with the same hash get props built from it in CellHandler.endElement.
     */
    private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<Integer, ElementCellProps>();
    private Element2 currentPart;
    private ListWrapper headerItems = new ListWrapper();
    /**
     * Holds the qualified names of open elements. It is pushed in startElement and popped in
     * endElement, so its size follows the element depth.
     */
    private ListWrapper nameStack = new ListWrapper();
    private ListWrapper partStack = new ListWrapper();
    private ParaStyle paraStyle;
    private ElementWorkbook.DefinedName currentDefinedName;
    private static Logger log = Logger.getLogger(XlsxParser.class);
    private ElementWorksheet worksheet;
    private ElementTable currentTable;
    private int partIndex;
    /**
     * Shared strings in the order of their si elements, so a cell value of "3" refers to the
     * fourth entry. beginElement replaces the list with a new one each time an sst root is seen.
     */
    private ArrayList<ListBody> sharedStrings;
    private ArrayList<DrawingState> drawingStates;
    private int currentDrawingIndex;
    /**
     * Maps a shared formula's si number to the position and text of the cell that first defined
     * it. reset() clears the map.
     */
    private Map<Integer, CellRef> blockMap;
    private PointInt cellPoint;
    private int rowIndex = 0;
    /**
     * -1 until a book view sets it; BookViewsHandler clamps it to at least 0 at the end of
     * bookViews.
     */
    private int activeTab = -1;
    private int sheetIndex;
    /**
     * Position of the sheet dropped by SheetHandler, or -1 when no sheet was dropped. The end
     * handlers of sheets and workbook use it to renumber sheet-local defined names.
     */
    private int removedSheetIndex = -1;
    private FontAttributes currentFont;
    private boolean inCell;
    /**
     * Collects header and footer text across character events. Each text handler resets it to ""
     * once it has used the text.
     */
    private String textBuffer = "";
    private ArrayList<Integer> referencedIds;
    /**
     * In TableHandler this counts the tables that are currently open and sets the nesting level of
     * a new table.
     */
    private int rowCount = 0;
    private ElementBlock currentBlock;
    private ElementPict currentPict;
    private ElementChartNative currentChart;
    public Relationship relationship;
    private DrawingState currentDrawing;
    private String imageRelId;
    private Map<String, Integer> attributeIndexes;
    /**
     * False until beginElement recognizes a part's root element. While it is false, every start
     * element is treated as a possible root.
     */
    private boolean hasHandlers;
    private boolean nestedParse;
    /**
     * Stack of open element scopes. Its size is the current depth that skipDepth and the handler
     * lookup compare against.
     */
    private List<HandlerScope> elementStack;
    /**
     * Counts start elements across the whole parse. The count is reported in WordMLException so
     * that an error can be located in the input.
     */
    private int elementCount;
    /**
     * -1 when nothing is skipped. Otherwise it holds the depth of an element without a handler
     * whose whole subtree is ignored until the stack shrinks below that depth again.
     */
    private int skipDepth;
    /**
     * Handler of the most recent start element, or null. characters() forwards text only while
     * this is set.
     */
    private ElementHandler currentHandler;
    private String currentElementName;
    private static final int ALTERNATE_NONE = 0;
    private static final int ALTERNATE_CHOICE = 1;
    private static final int ALTERNATE_FALLBACK = 2;
    /**
     * Set while inside mc:Choice or mc:Fallback and cleared when either one, or the enclosing
     * mc:AlternateContent, ends. The drawing handlers capture XML only while it is ALTERNATE_NONE.
     */
    private int alternateState = ALTERNATE_NONE;
    private ColorProperty currentColor;
    private int borderStyle;
    private int borderWidth;
    private String borderStyleName;
    private Border leftBorder;
    private Border rightBorder;
    private Border topBorder;
    private Border bottomBorder;
    private Border diagonalBorder;
    private Border verticalBorder;
    private Border horizontalBorder;
    private FontAttributes fontAttributes;
    private Integer indentLeft;
    private Integer indentRight;
    private ColorProperty borderColor;
    private Boolean booleanValue;
    private Boolean shrinkToFit;
    private Boolean wrapText;
    private Boolean hidden;
    private String numFmt;
    private Integer numFmtIndex;
    /**
     * Stack of ParseState objects. The constructor pushes the first one, whose body is the
     * document body, and the cell and table handlers push copies and pop them again.
     */
    private ListWrapper stateStack;
    /**
     * Holds the flags passed to the constructor. TableHandler tests bit 1 of it before copying the
     * first column of the WR_DATA sheet into the document header.
     */
    protected int sourceIndex;
    OfficePackage archive;
    private String imageTargetId;
    private String objectRelId;
    private String oleRelId;
    private ElementObject currentObject;
    private float defaultCharWidth = 4 * 27.875f;
    private float defaultRowHeight = 49.72F;
    private final int twipsPerPoint = 20;
    private static TextMetrics measurer = TextMetrics.DEFAULT;
    /**
     * Set from the "trim.tables" report property. When true, trimTable also drops trailing empty
     * cells from each row before the table is padded.
     */
    private boolean trimAggressively = false;
    /**
     * Cleared after the first worksheet, so initDocument runs only once per parser.
     */
    private boolean firstSheet = true;
    private static Map<String, ColorAttributes> namedColors;
    private static int paperWidthIndex;
    private static int paperHeightIndex;
    private static int marginIndex;
    private static int scaleIndex;
    /**
     * PageSetupHandler indexes this table with paperSize minus one, together with
     * standardPageHeights. For landscape sheets the two tables swap roles.
     */
    private static final int[] standardPageWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] standardPageHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /**
     * Returns the worksheet most recently created by beginElement, or null before any worksheet
     * root has been read.
     */
    public ElementWorksheet getWorksheet() {
        return worksheet;
    }

    @Override
    public void reset() {
        // Clears the per-part drawing list and the shared formula map, so a new part does not see
        // anchors or shared formula origins from the previous part.
        drawingStates = new ArrayList<DrawingState>();
        currentDrawingIndex = -1;
        blockMap = new HashMap<Integer, CellRef>();
    }

    @Override
    public void setIndex(int index) {
        this.partIndex = index;
    }

    private void pushElementScope() {
        // Pushes an empty ParseState, in which every reference is null and there is no body.
        stateStack.add(new ParseState());
    }

    private void pushStateCopy(ParseState currentState) {
        // Pushes a copy of the given state. A handler can then change body, cell or table in the
        // inner scope, and popElementScope brings the outer values back unchanged.
        stateStack.add(new ParseState(currentState));
    }

    private void popElementScope() {
        stateStack.pop();
    }

    private ParseState currentElementScope() {
        // Returns the innermost ParseState without removing it. The stack must not be empty; the
        // constructor ensures this by pushing one state.
        return (ParseState) stateStack.peek();
    }

    private void setScopeHandlers(Map<String, ElementHandler> handlersTableRef) {
        // Attaches the map to the innermost open element, which during handleStart is the element
        // being handled, so its children are looked up in this map. The map goes away together
        // with that element's scope at its end tag.
        elementStack.get(elementStack.size() - 1).handlers = handlersTableRef;
    }

    private String parentElementName() {
        // Needs at least two open elements, and returns the name of the element that encloses the
        // current one.
        return elementStack.get(elementStack.size() - 2).name;
    }

    public XlsxParser(OfficePackage archive, int flags) {
        this.archive = archive;
        // Without an archive the parser assumes type 9, and the external link scan below does not
        // run.
        this.formatVersion = (archive != null ? archive.getDocumentType() : 9);
        this.document = new Document();
        document.getHeader().setDocumentType(formatVersion);
        document.getHeader().setSpreadsheet(true);
        document.getHeader().setItems(headerItems);
        hasHandlers = false;
        nestedParse = false;
        elementStack = new ArrayList<HandlerScope>();
        elementCount = 0;
        skipDepth = -1;
        currentHandler = null;
        styleList = new ArrayList<TableStyle>();
        stateStack = new ListWrapper();
        // The first scope writes into the document body. It must exist before any handler calls
        // currentElementScope.
        pushElementScope();
        currentElementScope().body = document.getBody();
        attributeIndexes = new HashMap<String, Integer>();
        drawingStates = new ArrayList<DrawingState>();
        sourceIndex = flags;
        String trim = EvsavoReports.getProperty("trim.tables");
        // Only the value "aggressively", ignoring case and surrounding spaces, enables aggressive
        // trimming. Any other value, or an absent property, leaves it off.
        if (trim != null)
            trimAggressively = trim.toLowerCase().trim().equals("aggressively");
        initHandlerMaps();
        if (archive != null)
            for (int i = 1; ; i++) {
                byte[] bytes = archive.getPartBytes("xl\\externalLinks\\externalLink" + i + ".xml");
                byte[] bytes2 = archive.getPartBytes("xl\\externalLinks\\_rels\\externalLink" + i + ".xml.rels");
                if (bytes == null || bytes2 == null)
                    break;
                document.getHeader().addExternalLink(bytes, bytes2);
            }
    }

    @Override
    public void clearState() {
        // Empties both stacks and resets the shared text measurer. After this call no ParseState
        // is on the stack until one is pushed again.
        stateStack.clear();
        elementStack.clear();
        measurer.reset();
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setProcessReport(ProcessReport report2) {
        this.report = report2;
    }

    @Override
    public void parse(InputStream stream) throws WordMLException, IOException {
        // The parser's own archive is swapped for one built from the stream while the stream is
        // processed. The finally block puts the original back even when parsing fails.
        OfficePackage savedArchive = archive;
        try {
            OfficePackage tempArchive = new OfficePackage(9, stream);
            archive = tempArchive;
            tempArchive.setHandler(this);
            tempArchive.process();
        } catch (TinyException e) {
            // A WordMLException thrown by a handler reaches this point wrapped in a TinyException
            // by the SAX callbacks, and it is unwrapped so callers see the original. Any other
            // TinyException is wrapped with the current element path and the element count.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            throw new WordMLException(e, 2, getCurrentPath(), this.getElementCount());
        } finally {
            archive = savedArchive;
        }
    }

    @Override
    public String getCurrentPath() {
        // Joins the names of all open elements with '/' and leaves a trailing slash. Example:
        // inside a row the result is "x:worksheet/x:sheetData/x:row/".
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < elementStack.size(); i++)
            sbuf.append(elementStack.get(i).name).append('/');
        return sbuf.substring(0, sbuf.length());
    }

    @Override
    public int getElementCount() {
        return elementCount;
    }

    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    @Override
    public void setSaxHandler(XmlSaxHandler xmlSaxHandler) {
        saxHandler = xmlSaxHandler;
        hasHandlers = false;
    }

    @Override
    public void fixWorksheetRows() {
        ElementWorksheet sheet = null;
        for (Iterator i = this.document.getBody().iterator(); i.hasNext(); ) {
            Element elem = (Element) i.next();
            if (elem instanceof ElementWorksheet) {
                sheet = (ElementWorksheet) elem;
                continue;
            }
            if (elem instanceof ElementTable && sheet != null) {
                ElementTable table = (ElementTable) elem;
                // When the table's first row has more cells than the worksheet has columns, the
                // missing columns are added with width 1057. Example: 3 columns and a first row of
                // 5 cells add columns 3 and 4.
                if (table.getRowCount() != 0 && sheet.getColumnCount() < table.getRow(0).getCellCount()) {
                    for (int j = sheet.getColumnCount(); j < table.getRow(0).getCellCount(); j++)
                        sheet.addColumn(j, 0, 1057);
                    sheet = null;// Don't reference worksheet for another table
                    continue;
                }
                sheet = null;
                continue;
            }
            // Reached for body elements that are neither a worksheet nor a table.
            Diagnostics.throwIfDebug();
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, XmlAttributes xmlAttributes) throws TinyException {
        try {
            String tag = qualifiedName(namespaceURI, localName);
            // The name stack and a new HandlerScope are pushed for every element, skipped or not,
            // so endElement can always pop exactly one entry.
            nameStack.add(qName);
            this.elementCount++;
            elementStack.add(new HandlerScope(tag));
            currentHandler = null;
            // Until a root has been recognized, the element goes to beginElement, which sets
            // hasHandlers and the root's handler map.
            if (!hasHandlers) {
                beginElement(tag, xmlAttributes);
                return;
            }
            // Mirroring happens before the skip check, so skipped elements still appear in the
            // captured part tree.
            if (inPart || inStyleSheet) {
                Element2 element = new Element2(tag);
                copyAttributes(xmlAttributes, element);
                partStack.add(element);
                currentPart.addChild(element);
                currentPart = element;
            }
            // The alternate-content state is set before the skip check, so it is known even when
            // the choice's content itself is skipped.
            if (tag.equals("mc:Choice"))
                alternateState = ALTERNATE_CHOICE;
            else if (tag.equals("mc:Fallback"))
                alternateState = ALTERNATE_FALLBACK;
            // Elements at or below a skipped element's depth are ignored. Example: with skipDepth
            // 4, elements at depth 4, 5 and deeper get no handler.
            if (skipDepth != -1 && elementStack.size() >= skipDepth)
                return;
            // Use the handler map of the nearest enclosing element that has one.
            for (ListIterator<HandlerScope> it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious(); ) {
                HandlerScope state = it.previous();
                if (state.handlers == null)
                    continue;
                currentHandler = state.handlers.get(tag);
                // A tag absent from that nearest map gets no handler. For prefixes x, o and v the
                // whole subtree is skipped; for any other prefix the children are still looked up
                // in the same enclosing map.
                if (currentHandler == null) {
                    int colon = tag.indexOf(':');
                    if (colon > 0) {
                        String prefix = tag.substring(0, colon);
                        if (prefix.equals("x") || prefix.equals("o") || prefix.equals("v"))
                            skipDepth = elementStack.size();
                    }
                    return;
                }
                // Kept so that characters() can pass the tag name to the handler.
                currentElementName = tag;
                currentHandler.handleStart(this, tag, new OpenXmlFormat.XmlAttributeMap(xmlAttributes));
                break;
            }
        } catch (WordMLException e) {
            // Handler exceptions are wrapped because the SAX callback signature allows only
            // TinyException; parse() unwraps them again.
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws TinyException {
        nameStack.remove(nameStack.size() - 1);
        // Keeps the mirrored part tree in step with the element stack while inside a captured
        // part.
        if (inPart || inStyleSheet) {
            partStack.remove(partStack.size() - 1);
            if (partStack.size() != 0)
                currentPart = (Element2) partStack.peek();
            // Theme colors are resolved at the end of the styles part, when all fills, borders and
            // text styles are known.
            if (inStyleSheet && localName.equals("styleSheet")) {
                // Replace theme color references with the theme's actual colors.
                ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                for (int i = 0;i < workbook.getFillCount();i++) {
                    Background fill = workbook.getFill(i);
                    ColorProperty foreColor = resolveColor(workbook, fill.getForeColor());
                    ColorProperty backColor = resolveColor(workbook, fill.getBackColor());
                    // A fill is replaced only when at least one of its colors was themed.
                    // Non-themed colors come back null from resolveColor and are left as they
                    // were.
                    if (backColor != null || foreColor != null)
                        workbook.setFill(i, fill.copyWith(backColor, foreColor, null, null, null, null));
                }
                for (int i = 0; i < workbook.getBorderCount(); i++) {
                    CellBorders orig = workbook.getCellBorders(i);
                    ColorProperty leftColor = resolveColor(workbook, orig.getLeft().getColor());
                    // For each side, a resolved color produces a copy of that side with the new
                    // color. Sides without a themed color stay null, so copyWith keeps the
                    // original side.
                    Border leftBorder = leftColor == null ? null : orig.getLeft().copyWith(null,  null,  leftColor);
                    ColorProperty rightColor = resolveColor(workbook, orig.getRight().getColor());
                    Border rightBorder = rightColor == null ? null : orig.getRight().copyWith(null,  null,  rightColor);
                    ColorProperty topColor = resolveColor(workbook, orig.getTop().getColor());
                    Border topBorder = topColor == null ? null : orig.getTop().copyWith(null,  null,  topColor);
                    ColorProperty bottomColor = resolveColor(workbook, orig.getBottom().getColor());
                    Border bottomBorder = bottomColor == null ? null : orig.getBottom().copyWith(null, null, bottomColor);
                    ColorProperty diagonalColor = resolveColor(workbook, orig.getDiagonal().getColor());
                    Border diagonalBorder = diagonalColor == null ? null : orig.getDiagonal().copyWith(null,null,diagonalColor);
                    if (leftBorder != null || rightBorder != null || topBorder != null || bottomBorder != null || diagonalBorder != null) {
                        workbook.setCellBorders(i, orig.copyWith(leftBorder, rightBorder, topBorder, bottomBorder, diagonalBorder));
                    }
                }
                for (int i = 0; i < workbook.getTextStyleCount(); i++) {
                    TextStyle tstyle = workbook.getTextStyle(i);
                    ColorProperty textColor = resolveColor(workbook, tstyle.color);
                    if (textColor != null) {
                        Diagnostics.throwIfDebug();
                        workbook.setTextStyle(i, tstyle.copyWith(null, null, textColor, null, null, null, null, null));
                    }
                }
            }
        }
        try {
            String tag = qualifiedName(namespaceURI, localName);
            // The worksheet's table is trimmed and padded at the end of the worksheet part, after
            // all rows, merges and breaks have been read.
            if (tag.equals("x:worksheet"))
                trimTable();
            // End handlers run only when nothing is being skipped. The lookup mirrors
            // startElement, so the end callback reaches the same handler object that saw the
            // start.
            if (skipDepth == -1)
                // Use the handler map of the nearest enclosing element that has one.
                for (ListIterator<HandlerScope> it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious(); ) {
                    HandlerScope state = it.previous();
                    if (state.handlers == null)
                        continue;
                    ElementHandler handler = state.handlers.get(tag);
                    if (handler != null)
                        handler.endElement(this, tag);
                    break;
                }
            // The scope is popped after the end handler, so the handler still sees its own element
            // on top of the stack.
            elementStack.remove(elementStack.size() - 1);
            currentHandler = null;
            if (tag.equals("mc:Choice") || tag.equals("mc:Fallback") || tag.equals("mc:AlternateContent"))
                alternateState = ALTERNATE_NONE;
            // Leaving the element that started a skip brings the stack below skipDepth and ends
            // the skip. Example: a skip began at depth 4; popping that element leaves depth 3 and
            // skipDepth returns to -1.
            if (elementStack.size() < skipDepth)
                skipDepth = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * If trimAggressively, remove trailing empty cells from each row. Then pad every row that is shorter
     * than the widest row.
     */
    private void trimTable() {
        ElementTable table2 = currentTable;
        if (table2 == null || table2.getRowCount() == 0)
            return;
        // With aggressive trimming, trailing empty cells are cut off each row before table.trim
        // runs.
        if (trimAggressively) {
            // Start at the right and drop empty cells until a cell that holds something.
            for (int i = 0; i < table2.getRowCount(); i++) {
                ElementRow row2 = table2.getRow(i);
                int fixedSize = row2.getCellCount();
                // Walks from the last cell leftward and stops at the first cell that has a value,
                // a formula, content, a column span above 1 or a merge. Example: cells [A, B,
                // empty, empty] give fixedSize 2, and the two empty cells are removed.
                for (int j = row2.getCellCount() - 1; j >= 0; j--) {
                    ElementCell cell = row2.getCell(j);
                    if (cell.getValue() != null || cell.getFormula() != null)
                        break;
                    if (!cell.isEmpty(true))
                        break;
                    if (cell.getColSpan() > 1)
                        break;
                    if (cell.isMerged())
                        break;
                    fixedSize = j;
                }
                if (fixedSize < row2.getCellCount())
                    row2.removeCells(fixedSize, row2.getCellCount() - fixedSize);
            }
        }
        table2.trim(trimAggressively);
        // The padding width is the widest row after trimming, and it also becomes the worksheet's
        // column count.
        int initWidth = maxColumnCount(table2);
        this.worksheet.setColumnCount(initWidth);
        for (int k = 0; k < table2.getRowCount(); k++) {
            ElementRow row = table2.getRow(k);
            // Rows shorter than the widest row are not given extra cells; they record how many
            // cells are missing and the summed width of those columns. Example: a width of 5 and a
            // 3-cell row record 2 missing cells and the widths of columns 3 and 4.
            int missing = initWidth - row.getCellCount();
            if (missing > 0) {
                if (worksheet != null)
                {
					int width = 0;
					for (int i = row.getCellCount(); i < initWidth; i++)
                        width += worksheet.getColumnWidth(i);
                    row.getProps().setMissingWidth(width);
                }
                row.getProps().setMissingCells(missing);
            }
        }
        // Layout runs last, so it sees the trimmed rows and the missing-cell data.
        table2.layout();
    }

    private ColorProperty resolveColor(ElementWorkbook workbook, ColorProperty orig) {
        // Returns null for an absent or non-themed color, so callers can tell that nothing
        // changed. A themed color becomes a new property that holds the workbook's theme color for
        // the same index.
        if (orig == null || !orig.isThemed()) {
            return null;
        }
        return new ColorProperty(workbook.getThemeColor(orig.getThemeIndex()), orig.getThemeIndex());
    }

    @Override
    public void characters(char[] chars, int i, int i1) throws TinyException {
        try {
            // Text is forwarded only while the current start element has a handler. currentHandler
            // is cleared at every start and end tag, so text that follows a child element's end
            // tag is not delivered to the parent.
            if (currentHandler != null)
                currentHandler.characters(this, currentElementName, new String(chars, i, i1));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void startPrefixMapping(String s, String s1) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String s) throws TinyException {
    }

    private static Map<String ,ElementHandler> corePropertyHandlers;
    private static Map<String ,ElementHandler> tableHandlers;
    private static Map<String ,ElementHandler> handlersMain;
    private static Map<String ,ElementHandler> styleSheetHandlers;
    private static Map<String ,ElementHandler> sharedStringHandlers;
    private static Map<String ,ElementHandler> drawingHandlers;
    private static Map<String ,ElementHandler> pivotCachesHandlers;
    private XmlSaxHandler stylesheet;
    private ListWrapper listWrapper = new ListWrapper();
    private boolean inSharedStrings;
    private static class OleChoiceObjectHandler extends ElementHandler
        {
        private OleChoiceObjectHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs) throws WordMLException, TinyException
            {
            // The relationship id is recorded, and the object's children use oleObjectHandlers.
            // Unlike OleObjectHandler, this handler calls neither beginOleObject nor endOleObject.
            im.oleRelId = attrs.get("r:id");
            im.setScopeHandlers(oleObjectHandlers);
            }
        }
    private static class OleObjectHandler extends ElementHandler
        {
        private OleObjectHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs) throws WordMLException, TinyException
            {
            // beginOleObject runs before the id is read, and endOleObject runs at the matching end
            // tag.
            beginOleObject(im);
            im.oleRelId = attrs.get("r:id");
            im.setScopeHandlers(oleObjectHandlers);
            }

        @Override
        void endElement(XlsxParser im, String tagName) throws TinyException, WordMLException
            {
            endOleObject(im);
            }
        }
    private static class ColumnBreakHandler extends ElementHandler
        {
        private ColumnBreakHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // Example: a break id of "5" becomes column index 4.
            String colId = attrs.get("id");
            // break ids are 1-based
            im.columnBreaks.add(Integer.valueOf(Integer.parseInt(colId) - 1));
            }
        }
    private static class RowBreaksHandler extends ElementHandler
        {
        private RowBreaksHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // The brk children of rowBreaks go to rowBreaksHandlers, where RowBreakHandler marks
            // the rows.
            im.setScopeHandlers(rowBreaksHandlers);
            }
        }
    private static class SheetPropertiesHandler extends ElementHandler
        {
        private SheetPropertiesHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            im.setScopeHandlers(sheetPropertiesHandlers);
            }
        }
    private static class CellStyleHandler extends ElementHandler
        {
        private CellStyleHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // name and xfId are read as given, and xfId must be numeric. builtinId is optional and
            // becomes -1 when absent.
            String styleName = attrs.get("name");
            int xfId = Integer.parseInt(attrs.get("xfId"));
            String sId = attrs.get("builtinId");
            int builtinId = (sId == null) ? -1 : Integer.parseInt(sId);
            parser.getDocument().getSection().getStyleSheet().addNamedStyle(new NamedStyle(styleName, xfId, builtinId));
        }
        }
    private static class DxfPatternFillHandler extends ElementHandler
        {
        private DxfPatternFillHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // The pattern fill goes to the table style being read, so tableStyle must be set while
            // a dxf is parsed.
            im.setScopeHandlers(patternFillHandlers);
            String patternStyle = attrs.get("patternType");

            Background newValue = new Background(patternStyle);
            im.tableStyle.getBackgroundProperty().setValue(newValue);
            }
        }
    private static class GradientStopHandler extends ElementHandler
        {
        private GradientStopHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // The gradient is built on the table style's background when a table style is being
            // read, and on the workbook background otherwise.
            Background oldValue;
            if (im.tableStyle != null)
                oldValue = im.tableStyle.getBackground();
            else
                oldValue = im.getDocument().getDocHeader().getWorkbook().getBackground();

            String position = attrs.get("position");
            List<Background.GradientStop> stops = oldValue.getGradientStops();
            // the color of the stop is set by the child color element
            stops.add(new Background.GradientStop(Double.parseDouble(position), ColorProperty.PRESET_SECOND));

            if (im.tableStyle != null)
                im.tableStyle.getBackgroundProperty().setValue(im.tableStyle.getBackgroundProperty().getValue().mergeWith(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            else
                im.getDocument().getDocHeader().getWorkbook()
                        .setBackground(im.getDocument().getDocHeader().getWorkbook().getBackground()
                        .mergeWith(null, null, null, null, null, null, stops, null, null, null, null, null, null));

            // The stop's color child is dispatched through gradientStopHandlers.
            im.setScopeHandlers(gradientStopHandlers);
            }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            Background oldBg;
            if (ps.currentTableStyle != null)
                oldBg = ps.currentTableStyle.getBackground();
            else
                oldBg = ps.getDocument().getDocumentData().getStyleState().getBackground();
            String positionStr = attrs.getValue("position");
            List gradList = oldBg.getGradientStops();
            gradList.add(new Background.GradientStop(Double.parseDouble(positionStr), ColorProperty.PRESET_SECOND));
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(ps.currentTableStyle.getFormat().getBackground().mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(ps.getDocument().getDocumentData().getStyleState().getBackground()
                        .mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
            ps.enterState(XlsxParser.gradientStopTags);
        }
        }
    private static class CharsetHandler extends ElementHandler
        {
        private CharsetHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // The charset is kept on the parser as a decimal integer.
            im.charsetValue = Integer.parseInt(attrs.get("val"));
            }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.charset = Integer.parseInt(attrs.getValue("val"));
        }
        }
    private static class FontSchemeHandler extends ElementHandler
        {
        private FontSchemeHandler()
            {
            super();
            }

        @Override
        public void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            im.schemeName = attrs.get("val");
            }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.currentFont.setScheme(attrs.getValue("val"));
        }
        }
    private static class UnderlineHandler extends ElementHandler
        {
        private UnderlineHandler()
            {
            super();
            }

        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // Sets underline style 12 on the current run, whatever the val attribute says.
            thiz.currentElementScope().currentChar.setUnderline(new UnderlineProperty(12));
        }
        }
    private static class PictureHandler extends ElementHandler
        {
        private PictureHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            im.setScopeHandlers(pictureHandlers);
            }
        }
    private static class AnchorToHandler extends ElementHandler
        {
        private AnchorToHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // The anchor coordinates are reset first, so values from an earlier from or to element
            // do not carry over when a child element is absent.
            anchorCol = anchorColOff = anchorRow = anchorRowOff = 0;
            im.setScopeHandlers(anchorToHandlers);
            }

        @Override
        void endElement(XlsxParser im, String tagName) throws TinyException, WordMLException
            {
            im.anchor.cellPosition = new PointInt(anchorCol, anchorRow);
            // The offsets arrive in EMU and are converted to twips; the cell position is stored as
            // column first, then row.
            im.anchor.cellOffset = new PointInt(LengthUnits.emuToTwips((float) anchorColOff), LengthUnits.emuToTwips((float) anchorRowOff));
            }
        }
    /**
     * Starts the root element of a part and selects the handlers for its children.
     */
    private void beginElement(String localName, XmlAttributes atts) throws WordMLException
        {
        // Each root element starts a new mirrored part tree. The flags are reset so that only a
        // styles root turns mirroring on again.
        inPart = false;
        inStyleSheet = false;
        Element2 newElement = new Element2(localName);
        copyAttributes(atts, newElement);
        listWrapper.add(newElement);
        currentPart = newElement;
        partStack.add(currentPart);
        inSharedStrings = false;

        if (localName.equals("cp:coreProperties"))
            {
            // Core properties are read by element name: creator, description, keywords, subject
            // and title.
            hasHandlers = true;
            setScopeHandlers(corePropertyHandlers);
            return;
            }

        if (localName.equals("x:styleSheet"))
            {
            inStyleSheet = true;
            hasHandlers = true;
            setScopeHandlers(styleSheetHandlers);
            return;
            }

        if (localName.equals("x:workbook"))
            {
            hasHandlers = true;
            setScopeHandlers(handlersMain);
            return;
            }

        if (localName.equals("x:sst"))
            {
            hasHandlers = true;
            inSharedStrings = true;
            // A new list is created for each sst part, so the shared strings of an earlier part
            // are not kept.
            sharedStrings = new ArrayList<>();
            setScopeHandlers(sharedStringHandlers);
            return;
            }

        if (localName.equals("x:table"))
            {
            hasHandlers = true;
            setScopeHandlers(tableHandlers);

            paraStyle = ParaStyle.createStyleForHeader(getDocument().getDocHeader(), 1);
            // The table ref is split at its colon into a first and a last cell. A ref without a
            // colon makes substring(0, -1) throw.
            String wholeRef = atts.getValue("ref");
            String lastRef = wholeRef.substring(wholeRef.indexOf(":") + 1, wholeRef.length());
            String firstRef = wholeRef.substring(0, wholeRef.indexOf(":"));
            String headerRowCount = atts.getValue("headerRowCount");
            // Both flags stay null rather than false when not set. An absent or positive
            // headerRowCount means a header row. footerRow is true only for a totalsRowCount above
            // zero.
            Boolean headerRow = null;
            Boolean footerRow = null;
            // Example: headerRowCount absent or "1" gives headerRow true, while "0" leaves it
            // null. totalsRowCount "1" gives footerRow true, while "0" or an absent attribute
            // leaves it null.
            if (headerRowCount == null || Integer.parseInt(headerRowCount) > 0)
                headerRow = true;
            String totalsRowCount = atts.getValue("totalsRowCount");
            if (totalsRowCount != null && Integer.parseInt(totalsRowCount) > 0)
                footerRow = true;
            tableStyleProps = new TableStyleProps(headerRow, footerRow, CellRanges.CellRef.parsePoint(firstRef), CellRanges.CellRef.parsePoint(lastRef));
            addTable(atts);
            return;
            }

        if (localName.equals("xdr:wsDr"))
            {
            hasHandlers = true;
            setScopeHandlers(drawingHandlers);
            return;
            }

        if (localName.equals("x:worksheet"))
            {
            hasHandlers = true;
            if (firstSheet)
                {
                initDocument();
                firstSheet = false;
                }
            getParseState().currentContainer = document.getBody();
            // Each worksheet takes the next entry of the workbook's sheet list, so worksheet parts
            // must be parsed in the sheet list's order and after the workbook part.
            ElementWorkbook.Sheet sheet = document.getDocHeader().getWorkbook().getSheet(sheetIndex++);
            worksheet = new ElementWorksheet(document.getDocHeader(), sheet.getName());
            worksheet.setState(sheet.getState());
            // The worksheet is added to the body, where the table that follows becomes its data,
            // and it is also registered with the header.
            getParseState().currentContainer.addElement(worksheet);
            document.getDocHeader().addWorksheet(worksheet);
            setScopeHandlers(worksheetHandlers);
            return;
            }

        // Any other root element is unsupported. A debug build fails here, and otherwise a
        // WordMLException stops the parse of this part.
        Diagnostics.throwIfDebug();
        throw new WordMLException(2, localName, 1);
        }
    private void addTable(XmlAttributes attrs)
        {
        // The assertions run only when assertions are enabled. They expect a workbook, a current
        // part, and both the ref and displayName attributes.
        assert getWorkbook() != null && getPart() != null && attrs.getValue("ref") != null && attrs.getValue("displayName") != null;
        // The table is registered under its displayName as a pivot cache source that names the
        // range and the part holding it. Table names must be unique within the workbook.
        PivotCacheSource pivotCacheSource = new PivotCacheSource();
        pivotCacheSource.setName(attrs.getValue("displayName"));
        pivotCacheSource.setReference(attrs.getValue("ref"));
        String docName = getPart().getName();
        assert docName != null && docName.length() > 0 : docName;
        pivotCacheSource.setDocumentName(docName);
        assert getWorkbook().getPivotCacheSource(pivotCacheSource.getName()) == null;  // table names must be unique
        getWorkbook().addPivotCacheSource(pivotCacheSource);
        assert getWorkbook().getPivotCacheSource(pivotCacheSource.getName()) == pivotCacheSource;
        }
    private DocHeader getDocHeader()
        {
        assert getDocument() != null;
        return getDocument().getDocHeader();
        }
    private ElementWorkbook getWorkbook()
        {
        assert getDocHeader() != null;
        return getDocHeader().getWorkbook();
        }
    private void initDocument()
        {
        // Runs once, before the first worksheet, to mark the document as a spreadsheet and add the
        // four built-in styles.
        document.getDocHeader().setSpreadsheet(true);
        addDefaultStyles();
        }
    private void initHandlerMaps()
        {
        // Guarded by the class lock, so two parsers created at the same time do not both build the
        // shared maps. handlersMain being set marks the maps as built.
        synchronized (XlsxParser.class)
            {
            if (handlersMain != null)
                return;
            // The named color table is built inside the same guard, once per class.
            initNamedColors();
            corePropertyHandlers = new HashMap<>();
            corePropertyHandlers.put("dc:creator", new CreatorHandler());
            corePropertyHandlers.put("dc:description", new DescriptionHandler());
            corePropertyHandlers.put("dc:keywords", new KeywordsHandler());
            corePropertyHandlers.put("dc:subject", new SubjectHandler());
            corePropertyHandlers.put("dc:title", new TitleHandler());
            emptyHandlers = new HashMap<>();
            handlersMain = new HashMap<>();
            handlersMain.put("x:workbookPr", new WorkbookPropertiesHandler());
            handlersMain.put("x:bookViews", new BookViewsHandler());
            handlersMain.put("x:sheets", new SheetsHandler());
            handlersMain.put("x:definedNames", new DefinedNamesHandler());
            handlersMain.put("x:workbookProtection", new WorkbookProtectionHandler());
            handlersMain.put("x:pivotCaches", new PivotCachesHandler());
            definedNamesHandlers = new HashMap<>();
            definedNamesHandlers.put("x:definedName", new DefinedNameHandler());
            bookViewsHandlers = new HashMap<>();
            bookViewsHandlers.put("x:workbookView", new WorkbookViewHandler());
            // Children of the styleSheet root. dxf and tableStyleElement appear here as well, so
            // they are found when they sit directly under the root.
            styleSheetHandlers = new HashMap<>();
            styleSheetHandlers.put("x:numFmts", new NumFmtsHandler());
            styleSheetHandlers.put("x:fonts", new FontsHandler());
            styleSheetHandlers.put("x:fills", new FillsHandler());
            styleSheetHandlers.put("x:cellStyleXfs", new CellStyleXfsHandler());
            styleSheetHandlers.put("x:cellXfs", new CellXfsHandler());
            styleSheetHandlers.put("x:cellStyles", new CellStylesHandler());
            styleSheetHandlers.put("x:dxf", new DxfHandler());
            styleSheetHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
            styleSheetHandlers.put("x:borders", new BordersHandler());
            styleSheetHandlers.put("x:colors", new ColorsHandler());
            styleSheetHandlers.put("x:tableStyle", new TableStyleHandler());
            styleSheetHandlers.put("x:dxfs", new DxfsHandler());
            styleSheetHandlers.put("x:tableStyles", new TableStylesHandler());
            dxfsHandlers = new HashMap<>();
            dxfsHandlers.put("x:dxf", new DxfHandler());
            dxfHandlers = new HashMap<>();
            dxfHandlers.put("x:border", new BorderHandler());
            dxfHandlers.put("x:fill", new FillHandler());
            dxfHandlers.put("x:patternFill", new DxfPatternFillHandler());
            dxfHandlers.put("x:font", new DxfFontHandler());
            dxfHandlers.put("x:numFmt", new NumFmtHandler());
            dxfHandlers.put("x:alignment", new AlignmentHandler());
            tableStylesHandlers = new HashMap<>();
            tableStylesHandlers.put("x:tableStyle", new TableStyleHandler());
            tableStylesHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
            numFmtsHandlers = new HashMap<>();
            numFmtsHandlers.put("x:numFmt", new NumFmtHandler());
            fontsHandlers = new HashMap<>();
            fontsHandlers.put("x:font", new FontHandler());
            // Font children; all of them work on the current run or on the font being read.
            fontHandlers = new HashMap<>();
            fontHandlers.put("x:b", new BoldHandler());
            fontHandlers.put("x:charset", new CharsetHandler());
            fontHandlers.put("x:color", new FontColorHandler());
            fontHandlers.put("x:family", new FontFamilyHandler());
            fontHandlers.put("x:i", new ItalicHandler());
            fontHandlers.put("x:name", new FontNameHandler());
            fontHandlers.put("x:scheme", new FontSchemeHandler());
            fontHandlers.put("x:strike", new StrikeHandler());
            fontHandlers.put("x:sz", new FontSizeHandler());
            fontHandlers.put("x:u", new UnderlineHandler());
            fontHandlers.put("x:vertAlign", new VertAlignHandler());
            fillsHandlers = new HashMap<>();
            fillsHandlers.put("x:fill", new FillHandler());
            fillHandlers = new HashMap<>();
            fillHandlers.put("x:patternFill", new PatternFillHandler());
            fillHandlers.put("x:gradientFill", new GradientFillHandler());
            bordersHandlers = new HashMap<>();
            bordersHandlers.put("x:border", new BorderHandler());
            // Each side of a border element has its own handler, and the color children of the
            // sides go through borderSideHandlers.
            borderHandlers = new HashMap<>();
            borderHandlers.put("x:left", new LeftBorderHandler());
            borderHandlers.put("x:top", new TopBorderHandler());
            borderHandlers.put("x:right", new RightBorderHandler());
            borderHandlers.put("x:bottom", new BottomBorderHandler());
            borderHandlers.put("x:vertical", new VerticalBorderHandler());
            borderHandlers.put("x:horizontal", new HorizontalBorderHandler());
            borderHandlers.put("x:diagonal", new DiagonalBorderHandler());
            borderSideHandlers = new HashMap<>();
            borderSideHandlers.put("x:color", new BorderColorHandler());
            patternFillHandlers = new HashMap<>();
            patternFillHandlers.put("x:fgColor", new FgColorHandler());
            patternFillHandlers.put("x:bgColor", new BgColorHandler());
            gradientFillHandlers = new HashMap<>();
            gradientFillHandlers.put("x:stop", new GradientStopHandler());
            gradientStopHandlers = new HashMap<>();
            gradientStopHandlers.put("x:color", new GradientStopColorHandler());
            xfsHandlers = new HashMap<>();
            xfsHandlers.put("x:xf", new XfHandler());
            xfHandlers = new HashMap<>();
            xfHandlers.put("x:alignment", new AlignmentHandler());
            xfHandlers.put("x:protection", new ProtectionHandler());
            // x:xf under both cellXfs and cellStyleXfs is handled by CellFormatHandler. The inDxf
            // flag set by the parent element decides where the format is stored.
            handlersBorder = new HashMap<>();
            handlersBorder.put("x:xf", new CellFormatHandler());
            cellStylesHandlers = new HashMap<>();
            cellStylesHandlers.put("x:cellStyle", new CellStyleHandler());
            colorsHandlers = new HashMap<>();
            colorsHandlers.put("x:indexedColors", new IndexedColorsHandler());
            indexedColorsHandlers = new HashMap<>();
            indexedColorsHandlers.put("x:rgbColor", new RgbColorHandler());
            // Shared string items carry plain text in x:t, or rich runs in x:r with their run
            // properties in x:rPr.
            sharedStringHandlers = new HashMap<>();
            sharedStringHandlers.put("x:si", new StringItemHandler());
            stringItemHandlers = new HashMap<>();
            stringItemHandlers.put("x:t", new TextHandler());
            stringItemHandlers.put("x:r", new RichRunHandler());
            richRunHandlers = new HashMap<>();
            richRunHandlers.put("x:rPr", new RunPropertiesHandler());
            richRunHandlers.put("x:t", new TextHandler());
            runPropertiesHandlers = new HashMap<>();
            runPropertiesHandlers.put("x:b", new RunBoldHandler());
            runPropertiesHandlers.put("x:u", new RunUnderlineHandler());
            runPropertiesHandlers.put("x:i", new RunItalicHandler());
            runPropertiesHandlers.put("x:sz", new RunSizeHandler());
            runPropertiesHandlers.put("x:color", new RunColorHandler());
            runPropertiesHandlers.put("x:rFont", new RunFontHandler());
            runPropertiesHandlers.put("x:family", new RunFamilyHandler());
            runPropertiesHandlers.put("x:charset", new RunCharsetHandler());
            runPropertiesHandlers.put("x:vertAlign", new RunVertAlignHandler());
            // Drawing anchors are one-cell and two-cell anchors, with from, to, ext, pictures and
            // chart frames as children.
            drawingHandlers = new HashMap<>();
            drawingHandlers.put("xdr:oneCellAnchor", new OneCellAnchorHandler());
            drawingHandlers.put("xdr:twoCellAnchor", new TwoCellAnchorHandler());
            drawingHandlers.put("mc:AlternateContent", new AlternateContentHandler());
            alternateContentHandlers = new HashMap<>();
            alternateContentHandlers.put("mc:Choice", new ChoiceHandler());
            oneCellAnchorHandlers = new HashMap<>();
            oneCellAnchorHandlers.put("xdr:from", new AnchorFromHandler());
            oneCellAnchorHandlers.put("xdr:ext", new AnchorExtentHandler());
            oneCellAnchorHandlers.put("xdr:pic", new PictureHandler());
            oneCellAnchorHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
            twoCellAnchorHandlers = new HashMap<>();
            twoCellAnchorHandlers.put("xdr:from", new AnchorFromHandler());
            twoCellAnchorHandlers.put("xdr:to", new AnchorToHandler());
            twoCellAnchorHandlers.put("xdr:pic", new PictureHandler());
            twoCellAnchorHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
            anchorFromHandlers = new HashMap<>();
            anchorFromHandlers.put("xdr:col", new AnchorColumnHandler());
            anchorFromHandlers.put("xdr:colOff", new AnchorColumnOffsetHandler());
            anchorFromHandlers.put("xdr:row", new AnchorRowHandler());
            anchorFromHandlers.put("xdr:rowOff", new AnchorRowOffsetHandler());
            anchorToHandlers = new HashMap<>();
            anchorToHandlers.put("xdr:col", new AnchorColumnHandler());
            anchorToHandlers.put("xdr:colOff", new AnchorColumnOffsetHandler());
            anchorToHandlers.put("xdr:row", new AnchorRowHandler());
            anchorToHandlers.put("xdr:rowOff", new AnchorRowOffsetHandler());
            pictureHandlers = new HashMap<>();
            pictureHandlers.put("xdr:nvPicPr", new NonVisualPictureHandler());
            pictureHandlers.put("xdr:blipFill", new BlipFillHandler());
            nonVisualPictureHandlers = new HashMap<>();
            nonVisualPictureHandlers.put("xdr:cNvPr", new NonVisualPropertiesHandler());
            blipFillHandlers = new HashMap<>();
            blipFillHandlers.put("a:blip", new BlipHandler());
            graphicFrameHandlers = new HashMap<>();
            graphicFrameHandlers.put("a:graphic", new GraphicHandler());
            graphicHandlers = new HashMap<>();
            graphicHandlers.put("a:graphicData", new GraphicDataHandler());
            graphicDataHandlers = new HashMap<>();
            graphicDataHandlers.put("c:chart", new ChartHandler());
            sheetsHandlers = new HashMap<>();
            sheetsHandlers.put("x:sheet", new SheetHandler());
            // Worksheet children recognized at the top level of a worksheet part. Any other x:
            // child is skipped together with its whole subtree.
            worksheetHandlers = new HashMap<>();
            worksheetHandlers.put("x:sheetPr", new SheetPropertiesHandler());
            worksheetHandlers.put("x:sheetViews", new SheetViewsHandler());
            worksheetHandlers.put("x:sheetFormatPr", new SheetFormatHandler());
            worksheetHandlers.put("x:cols", new ColsHandler());
            worksheetHandlers.put("x:dimension", new DimensionHandler());
            worksheetHandlers.put("x:sheetData", new SheetDataHandler());
            worksheetHandlers.put("x:hyperlinks", new HyperlinksHandler());
            worksheetHandlers.put("x:mergeCells", new MergeCellsHandler());
            worksheetHandlers.put("x:pageMargins", new PageMarginsHandler());
            worksheetHandlers.put("x:pageSetup", new PageSetupHandler());
            worksheetHandlers.put("x:headerFooter", new HeaderFooterHandler());
            worksheetHandlers.put("x:rowBreaks", new RowBreaksHandler());
            worksheetHandlers.put("x:colBreaks", new ColBreaksHandler());
            worksheetHandlers.put("x:drawing", new DrawingHandler());
            worksheetHandlers.put("x:oleObjects", new OleObjectsHandler());
            worksheetHandlers.put("x:tablePart", new TablePartHandler());
            worksheetHandlers.put("x:protectedRanges", new ProtectedRangesHandler());
            worksheetHandlers.put("x:sheetProtection", new SheetProtectionHandler());
            worksheetHandlers.put("x:tableParts", new TablePartsHandler());
            tablePartsHandlers = new HashMap<>();
            tablePartsHandlers.put("x:tablePart", new TablePartHandler());
            oleObjectsHandlers = new HashMap<>();
            oleObjectsHandlers.put("x:oleObject", new OleObjectHandler());
            oleObjectsHandlers.put("mc:AlternateContent", new OleAlternateContentHandler());
            oleAlternateContentHandlers = new HashMap<>();
            oleAlternateContentHandlers.put("mc:Choice", new OleChoiceHandler());
            oleChoiceHandlers = new HashMap<>();
            oleChoiceHandlers.put("x:oleObject", new OleChoiceObjectHandler());
            oleObjectHandlers = new HashMap<>();
            oleObjectHandlers.put("x:objectPr", new ObjectPropertiesHandler());
            objectPropertiesHandlers = new HashMap<>();
            objectPropertiesHandlers.put("x:anchor", new ObjectAnchorHandler());
            objectAnchorHandlers = new HashMap<>();
            objectAnchorHandlers.put("x:from", new AnchorFromHandler());
            objectAnchorHandlers.put("x:to", new AnchorToHandler());
            tableHandlers = new HashMap<>();
            tableHandlers.put("x:table", new TableHandler());
            tableHandlers.put("x:autoFilter", new AutoFilterHandler());
            tableHandlers.put("x:tableStyleInfo", new TableStyleInfoHandler());
            sheetViewsHandlers = new HashMap<>();
            sheetViewsHandlers.put("x:sheetView", new SheetViewHandler());
            sheetViewHandlers = new HashMap<>();
            sheetViewHandlers.put("x:pane", new PaneHandler());
            sheetPropertiesHandlers = new HashMap<>();
            sheetPropertiesHandlers.put("x:pageSetUpPr", new PageSetUpPropertiesHandler());
            colsHandlers = new HashMap<>();
            colsHandlers.put("x:col", new ColHandler());
            sheetDataHandlers = new HashMap<>();
            sheetDataHandlers.put("x:row", new RowHandler());
            hyperlinksHandlers = new HashMap<>();
            hyperlinksHandlers.put("x:hyperlink", new HyperlinkHandler());
            mergeCellsHandlers = new HashMap<>();
            mergeCellsHandlers.put("x:mergeCell", new MergeCellHandler());
            headerFooterHandlers = new HashMap<>();
            headerFooterHandlers.put("x:oddHeader", new OddHeaderHandler());
            headerFooterHandlers.put("x:evenHeader", new EvenHeaderHandler());
            headerFooterHandlers.put("x:firstHeader", new FirstHeaderHandler());
            headerFooterHandlers.put("x:oddFooter", new OddFooterHandler());
            headerFooterHandlers.put("x:evenFooter", new EvenFooterHandler());
            headerFooterHandlers.put("x:firstFooter", new FirstFooterHandler());
            rowBreaksHandlers = new HashMap<>();
            rowBreaksHandlers.put("x:brk", new RowBreakHandler());
            colBreaksHandlers = new HashMap<>();
            colBreaksHandlers.put("x:brk", new ColumnBreakHandler());
            rowHandlers = new HashMap<>();
            rowHandlers.put("x:c", new CellHandler());
            cellHandlers = new HashMap<>();
            cellHandlers.put("x:f", new FormulaHandler());
            cellHandlers.put("x:is", new InlineStringHandler());
            cellHandlers.put("x:v", new ValueHandler());
            pivotCachesHandlers = new HashMap<>();
            pivotCachesHandlers.put("x:pivotCache", new PivotCacheHandler());
            }
        }
    public void loadThemeImages(Theme theme)
        {
        // Nothing happens for a missing theme or for a theme without relationships.
        if (theme == null)
            return;
        if (theme.getRelationships() == null)
            return;
        for (Relationship rel : theme.getRelationships())
            {
            // Only image relationships are loaded; any other type trips the debug check and is
            // skipped.
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                {
                loadImage(rel.getTarget());
                continue;
                }
            Diagnostics.throwIfDebug();
            }
        }
    private void loadImage(String fileFrom)
        {
        // Everything up to and including the last "../" is dropped, and the rest is placed under
        // "xl/". Example: "../media/image1.png" becomes "xl/media/image1.png".
        int start = fileFrom.lastIndexOf("../");
        if (start != -1)
            fileFrom = fileFrom.substring(start + 3);
        String partName = "xl/" + fileFrom;
        // Each part name is loaded once, and later references reuse the stored picture index.
        if (loadedImages.containsKey(partName))
            return; // file already loaded
        byte[] buf = archive.readBytes(partName);
        int posExt = partName.indexOf('.');
        String ext;
        if (posExt == -1)
            ext = partName;
        else
            ext = partName.substring(0, posExt);

        // The image type is taken from the part name, and the returned index is cached under that
        // name.
        int index = document.getDocHeader().addPicture(partName, HtmlImage.stringToTypeNoError(partName), buf);
        loadedImages.put(partName, index);
        }
    private static void copyAttributes(XmlAttributes xmlAttributes, Element2 element)
        {
        // Copies each attribute's name and value, in order, into the mirrored element.
        for (int i = 0; i < xmlAttributes.getLength(); i++)
            element.addAttribute(new Attribute2(xmlAttributes.getName(i), xmlAttributes.getValue(i)));
        }
    private static void initNamedColors()
        {
        namedColors = new HashMap<>();
        // Both hyphenated and joined spellings are stored for the dark and light colors, so
        // "dark-blue" and "darkblue" give the same (0, 0, 128).
        namedColors.put("black", new ColorAttributes(0, 0, 0));
        namedColors.put("blue", new ColorAttributes(0, 0, 255));
        namedColors.put("cyan", new ColorAttributes(0, 255, 255));
        namedColors.put("green", new ColorAttributes(0, 255, 0));
        namedColors.put("magenta", new ColorAttributes(255, 0, 255));
        namedColors.put("red", new ColorAttributes(255, 0, 0));
        namedColors.put("yellow", new ColorAttributes(255, 255, 0));
        namedColors.put("white", new ColorAttributes(255, 255, 255));
        namedColors.put("dark-blue", new ColorAttributes(0, 0, 128));
        namedColors.put("darkblue", new ColorAttributes(0, 0, 128));
        namedColors.put("dark-cyan", new ColorAttributes(0, 128, 128));
        namedColors.put("darkcyan", new ColorAttributes(0, 128, 128));
        namedColors.put("dark-green", new ColorAttributes(0, 128, 0));
        namedColors.put("darkgreen", new ColorAttributes(0, 128, 0));
        namedColors.put("dark-magenta", new ColorAttributes(128, 0, 128));
        namedColors.put("darkmagenta", new ColorAttributes(128, 0, 128));
        namedColors.put("dark-red", new ColorAttributes(128, 0, 0));
        namedColors.put("darkred", new ColorAttributes(128, 0, 0));
        namedColors.put("dark-yellow", new ColorAttributes(128, 128, 0));
        namedColors.put("darkyellow", new ColorAttributes(128, 128, 0));
        namedColors.put("dark-gray", new ColorAttributes(128, 128, 128));
        namedColors.put("darkgray", new ColorAttributes(128, 128, 128));
        namedColors.put("light-gray", new ColorAttributes(192, 192, 192));
        namedColors.put("lightgray", new ColorAttributes(192, 192, 192));
        namedColors.put("silver", new ColorAttributes(192, 192, 192));
        namedColors.put("gray", new ColorAttributes(128, 128, 128));
        namedColors.put("maroon", new ColorAttributes(128, 0, 0));
        namedColors.put("purple", new ColorAttributes(128, 0, 128));
        namedColors.put("fuchsia", new ColorAttributes(255, 0, 255));
        namedColors.put("lime", new ColorAttributes(0, 255, 0));
        namedColors.put("olive", new ColorAttributes(128, 128, 0));
        namedColors.put("navy", new ColorAttributes(0, 0, 128));
        namedColors.put("teal", new ColorAttributes(0, 128, 128));
        namedColors.put("aqua", new ColorAttributes(0, 255, 255));
        }
    private void addDefaultStyles()
        {
        // Adds four built-in styles with ids 1 to 4. Each one is added only if no style with that
        // id exists yet.
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
        }
    private void addDefaultStyle(String styleName, int styleId)
        {
        if (getDocument().getDocHeader().getStyle(styleId) == null)
            {
            // Every default style starts from the "Normal" template and is then renamed, so all
            // four share its character properties.
            ParaStyle style = ParaStyle.createStyle(getDocument(), "Normal", styleId);
            Diagnostics.throwIfDebug();
            style.setName(styleName);
            style.setBuiltIn(true);
            Diagnostics.throwIfDebug(style.getCharProps().getFontSize() != 20);
            // Font size and complex-script font size are both forced to 20.
            style.getCharProps().setFontSize(Integer.valueOf(20));
            style.getCharProps().setComplexFontSize(Integer.valueOf(20));
            String fontName = document.getDocHeader().getProperties().getDefaultFont().getName();
            Diagnostics.throwIfDebug(fontName == null);
            // The default font is looked up in the header's font table first, and lookupFont is
            // used when it is not found there.
            FontAttributes attributes = document.getDocHeader().findFont(fontName);
            if (attributes == null)
                attributes = lookupFont(this, fontName);
            style.getCharProps().setFonts(attributes.getFamily(), null, null, null, null, null, null, null, null);
            getDocument().getDocHeader().addStyle(style);
            }
        }
    public static int chooseLanguage(String styleName, ElementChar ec)
        {
        FontProperty pros = ec.getFontProperty();
        // a run can name separate fonts per script; pick the slot whose font is set
        int language;
        // A complex-script run whose font name is Times New Roman and whose ASCII and high-ANSI
        // fonts are equal uses slot 0. Every other run gets its slot from chooseFontSlot.
        if (ec.complexScript && pros.getFontName() != null && pros.getFontName().equals("Times New Roman") && pros.getAsciiFont() != null
                && pros.getHighAnsiFont() != null && pros.getAsciiFont().equals(pros.getHighAnsiFont()))
            language = 0;
        else
            language = CharsetNames.chooseFontSlot(styleName, ec.complexScript.booleanValue(), pros.getLanguage(), "EN-US", "CP1252");
        // The chosen slot is kept if it names a font. Otherwise the ASCII font (slot 0) and then
        // the high-ANSI font (slot 1) are tried, and if neither is set the chosen slot is returned
        // anyway.
        if (ec.getSlotFont(language) != null && ec.getSlotFont(language).length() > 0)
            return language;
        if (pros.getAsciiFont() != null && pros.getAsciiFont().length() > 0)
            return 0;
        if (pros.getHighAnsiFont() != null && pros.getHighAnsiFont().length() > 0)
            return 1;
        return language;
        }

    private static Map<String, ElementHandler> sheetHandlers;
    private static Map<String, ElementHandler> borderColorHandlers;
    private boolean active;
    private ElementTable table;
    private ArrayList<DrawingAnchor> drawingAnchors;
    private ElementPict picture;
    private DrawingAnchor currentAnchor;
    private Map<String, Integer> imageIndexes = new HashMap<String, Integer>();
    /**
     * Default width of the digit "0" in twips. It is the same value getMaxDigitWidth falls back
     * to, and columnWidthToTwips converts widths with it.
     */
    private float maxDigitWidth = 111.5F;
    private static TextMetrics textMetrics = TextMetrics.DEFAULT;
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static class BorderEndHandler extends ElementHandler {
        private BorderEndHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.setScopeHandlers(XlsxParser.borderEndHandlers);
            // Marks the scope as text, so enclosed content is treated as text.
            parser.currentElementScope().inText = true;
        }
    }
    private static class DrawingRelIdHandler extends ElementHandler {
        private DrawingRelIdHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException, TinyException {
            parser.imageTargetId = atts.get("r:id");
            parser.setScopeHandlers(XlsxParser.pushSState);
        }
    }
    private static class RowBreakHandler extends ElementHandler {
        private RowBreakHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            // the id is 1-based
            int rowIndex = Integer.parseInt(atts.get("id"));
            // Example: id "3" becomes index 2. The page break is set only when that row exists, so
            // breaks past the last row are ignored.
            rowIndex--;
            if (rowIndex <= parser.currentTable.getRowCount() - 1) {
                parser.currentTable.getRow(rowIndex).setPageBreak(1);
            }
        }
    }
    private static class SecondaryHeaderTextHandler extends ElementHandler {
        private SecondaryHeaderTextHandler() {
            super();
        }

        @Override
        void characters(XlsxParser parser, String elem, String text) throws WordMLException {
            XlsxParser target = parser;
            // Header text chunks are appended here and parsed only at the end tag.
            target.headerText = target.headerText + text;
        }

        @Override
        void endElement(XlsxParser parser, String elem) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            // The parsed text fills header slot 3, and the buffer is cleared for the next element.
            parser.worksheet.setHeader(3, parser.parseHeaderFooter(parser.headerText));
            parser.headerText = "";
        }
    }
    private static class HeaderTextHandler extends ElementHandler {
        private HeaderTextHandler() {
            super();
        }

        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The text is built into slot 7 of the header/footer set, and the buffer is then
            // cleared.
            parser.worksheet.setHeaderFooter(7, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    private static class ChildScopeHandler extends ElementHandler {
        private ChildScopeHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.setScopeHandlers(XlsxParser.childHandlers);
        }
    }
    private static class StringValHandler extends ElementHandler {
        private StringValHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.stringVal = atts.get("val");
        }
    }
    private static class VertAlignHandler2 extends ElementHandler {
        private VertAlignHandler2() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            // "superscript" stores 1 and "subscript" stores 2 in indentLeft. Any other value
            // leaves the field unchanged and trips the debug check.
            String val = atts.get("val");
            if ("superscript".equals(val)) {
                parser.indentLeft = 1;
            } else if ("subscript".equals(val)) {
                parser.indentLeft = 2;
            } else {
                Diagnostics.throwIfDebug();
            }
        }
    }
    private static class BoolValHandler extends ElementHandler {
        private BoolValHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            // A missing val counts as true, so an empty element such as <b/> turns the flag on.
            parser.boolVal = XlsxParser.parseBool(atts.get("val"));
        }
    }
    private static class TextScopeHandler extends ElementHandler {
        private TextScopeHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            parser.setScopeHandlers(XlsxParser.textScopeHandlers);
            parser.currentElementScope().inText = true;
        }
    }
    private static class ElementCharHandler extends ElementHandler {
        private ElementCharHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String elem, OpenXmlFormat.XmlAttributeMap atts) {
            // Each run starts as a copy of the paragraph's character properties and is marked as
            // modified.
            parser.currentElementScope().newChar = new ElementChar(parser.currentElementScope().paraChar);
            parser.currentElementScope().newChar.modified = true;
            if (parser.richText) {
                parser.currentElementScope().inText = true;
            }
            parser.setScopeHandlers(XlsxParser.colorTags);
        }

        @Override
        void endElement(XlsxParser parser, String elem) {
            // For document types 9 and 11, the run font read by the run's font child is applied
            // here and then cleared, so it does not leak into the next run.
            if (parser.formatVersion == 9 || parser.formatVersion == 11) {
                if (parser.runFont != null) {
                    parser.currentElementScope().newChar.setFont(new FontProperty(parser.runFont.getName()));
                }
                parser.runFont = null;
            }
            // an unchanged run reuses the current character properties
            if (!parser.richText && parser.currentElementScope().newChar.equals(parser.currentElementScope().currentChar)) {
                parser.currentElementScope().newChar = parser.currentElementScope().currentChar;
                return;
            }
            // When the body ends with an element of type 3, the new properties are merged into the
            // current run instead of adding another run. Otherwise the new run is appended and
            // becomes current.
            Element element = parser.getLastElement();
            if (element != null && element.getType() == 3) {
                parser.currentElementScope().currentChar.mergeFrom(parser.currentElementScope().newChar);
                parser.currentElementScope().newChar = parser.currentElementScope().currentChar;
                return;
            }
            parser.currentElementScope().body.add(parser.currentElementScope().newChar);
            parser.currentElementScope().currentChar = parser.currentElementScope().newChar;
        }
    }
    private static class DocumentTextHandler extends ElementHandler {
        private DocumentTextHandler() {
            super();
        }

        @Override
        public void characters(XlsxParser parser, String elem, String text) {
            // Document text is appended to the document info chunk by chunk.
            parser.document.getDocInfo().setText(parser.document.getDocInfo().getText() + text);
        }
    }
    private void readDiagram(String xml) throws TinyException {
        try {
            DrawingMLParser parser = new DrawingMLParser(archive);
            // The diagram XML is parsed to find dgm:relIds. The four parts named by its r:dm,
            // r:lo, r:qs and r:cs attributes are added to the drawing parser.
            XmlElement2 relIds = (XmlElement2) XmlReader.read(new ByteArrayInputStream(xml.getBytes("UTF8")))
                    .selectSingleNode("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (relIds != null) {
                parser.addFile(relIds.getAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
                parser.addFile(relIds.getAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
                parser.addFile(relIds.getAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
                parser.addFile(relIds.getAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"),
                        document.getDocInfo(), true);
            }
            // Whether or not relIds was found, the drawing built so far is attached to the current
            // anchor, keeps the diagram XML as its source, and the anchor is recorded.
            currentAnchor.drawing = parser.getDrawing();
            currentAnchor.drawing.setSource(xml);
            drawingAnchors.add(currentAnchor);
            return;
        } catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }
    /**
     * Adds the image of a relationship to the document, once per media file.
     *
     * @return the image index, or -1 if the media file is missing.
     */
    private int loadImage(String relId, boolean documentRelationship) {
        // The relationship's target is resolved under "xl/media/". documentRelationship decides
        // whether the document's relationships or the current part's relationships are used.
        String path = PathUtil.combine("xl/media/",
                (documentRelationship ? archive.getDocumentRelationship(relId) : archive.getRelationship(relId)).getTarget());
        // A cached path reuses the stored index, and the picture's relation id, index and embedded
        // flag are set exactly as for a fresh load.
        if (imageIndexes.containsKey(path)) {
            picture.setRelationId(relId);
            picture.setImageIndex(imageIndexes.get(path).intValue());
            picture.setEmbedded(true);
            return imageIndexes.get(path).intValue();
        }
        byte[] bytes = archive.readEntry(path);
        // A missing media file leaves the picture untouched and returns -1.
        if (bytes == null) {
            Diagnostics.throwIfDebug();
            return -1;
        }
        // The extension is corrected from the image bytes before the image is added and cached,
        // and the corrected path is the cache key.
        String correctedPath = ImageHandler.ensureCorrectExtension(path, bytes);
        int index = document.getDocInfo().addImage(correctedPath, HtmlImage.stringToTypeNoError(correctedPath), bytes);
        imageIndexes.put(correctedPath, index);
        picture.setRelationId(relId);
        picture.setImageIndex(index);
        picture.setEmbedded(true);
        return index;
    }
    private static void setBool(String value, BoolProperty property) {
        // A missing value counts as true, matching parseBool; otherwise OpenXmlFormat.isTrue
        // decides.
        property.setValue(value != null && OpenXmlFormat.isTrue(value) || value == null);
    }
    /**
     * A missing value counts as true.
     */
    private static boolean parseBool(String value) {
        return value != null && OpenXmlFormat.isTrue(value) || value == null;
    }
    private Background readBackgroundColor(OpenXmlFormat.XmlAttributeMap atts, Background background, boolean foreground) {
        // Color sources are tried in the order theme, rgb, indexed. The first one present wins and
        // the rest are ignored.
        String tint = atts.get("tint");
        String theme = atts.get("theme");
        if (theme != null && theme.length() > 0) {
            int themeIndex = Integer.parseInt(theme);
            RgbColor color = getDocument().getDocInfo().getTheme().getColor(themeIndex);
            Integer[] tints;
            if (tint != null) {
                tints = ColorProperty.parseTint(tint);
            } else {
                tints = new Integer[]{null, null};
            }
            ColorProperty property = new ColorProperty(new RgbProperty(color), theme, tints[0], tints[1]);
            // foreground decides which of the first two mergeWith slots receives the color; the
            // other slot is passed as null and stays untouched.
            return background.mergeWith(foreground ? property : null, foreground ? null : property, null, null, null, null);
        }
        String rgb = atts.get("rgb");
        if (rgb != null && rgb.length() > 0) {
            ColorProperty property;
            // "auto" is passed through as it is. Any longer value keeps only its last six hex
            // digits. Example: "FF00B050" becomes "00B050" and then "0x00B050".
            if (rgb.equals("auto")) {
                Diagnostics.throwIfDebug();
                property = new ColorProperty(new RgbProperty(rgb));
            } else {
                // drop the alpha channel
                if (rgb.length() > 6) {
                    rgb = rgb.substring(rgb.length() - 6);
                }
                property = new ColorProperty(new RgbColor("0x" + rgb));
            }
            return background.mergeWith(foreground ? property : null, foreground ? null : property, null, null, null, null);
        }
        String indexed = atts.get("indexed");
        // An indexed color is taken from the palette. When the palette has no color for that
        // index, the method falls through to return null.
        if (indexed != null) {
            int colorIndex = Integer.parseInt(indexed);
            RgbColor color = getDocument().getDocInfo().getPalette().getColor(colorIndex);
            if (color != null) {
                ColorProperty property = new ColorProperty(color, colorIndex);
                return background.mergeWith(foreground ? property : null, foreground ? null : property, null, null, null, null);
            }
        }
        Diagnostics.throwIfDebug();
        // Null tells the caller that no color was read, and callers then keep their previous
        // background.
        return null;
    }
    private void resetBorderState() {
        // Called before each border side, so a side without style or color gets these defaults
        // instead of values left over from the previous side.
        currentColor = ColorProperty.DEFAULT;
        borderStyle = 0;
        borderWidth = 1;
        borderStyleName = null;
    }
    private void readBorderStyle(OpenXmlFormat.XmlAttributeMap atts) {
        // The color child map is set first, so a side's color is read even when the side has no
        // style attribute.
        setScopeHandlers(borderColorHandlers);
        String style = atts.get("style");
        if (style == null) {
            return;
        }
        borderStyleName = style;
        // Any named style sets style 1 and width 24. thin changes the width to 19, thick to 57,
        // double keeps width 24 with style 3, and any other name sets width 29. Example: "medium"
        // gives style 1 with width 29.
        borderStyle = 1;
        borderWidth = 24;
        if (style.equals("thin")) {
            borderWidth = 19;
        } else if (style.equals("thick")) {
            borderWidth = 57;
        } else if (style.equals("double")) {
            borderStyle = 3;
        } else {
            borderWidth = 29;
        }
    }
    /**
     * Converts a column width in characters to twips.
     */
    private int columnWidthToTwips(String width) {
        // maxDigitWidth is in twips; dividing by 1440 and multiplying by 96 gives the digit width
        // in pixels at 96 per inch. Example: 111.5 gives about 7.433 pixels.
        float pixels = maxDigitWidth / 1440.0F * 96.0F;
        // The width in characters is scaled to 1/256 units, a padding term of 128 divided by the
        // pixel width (truncated) is added, and the result is turned back into pixels and then
        // into twips at 15 per pixel. Example: "8.43" at 7.433 pixels gives (2158.08 + 17) / 256 ×
        // 7.433 × 15, which truncates to 947.
        return (int) ((256.0F * Float.parseFloat(width) + (int) (128.0F / pixels)) / 256.0F * pixels * 15.0F);
    }
    /**
     * Returns the width of the digit "0" in the workbook's normal font, in twips.
     */
    public static float getMaxDigitWidth(ElementWorkbook workbook) {
        WorkbookStyle style = workbook.getNormalStyle();
        if (style != null) {
            // The normal style's cell format gives the font, and the font's size is halved before
            // the digit "0" is measured.
            WorkbookFont font = workbook.getFont(workbook.getCellFormat(style.getFormatIndex()).getFontId().getValue());
            try {
                // The measured width is multiplied by 20. Any exception while measuring falls back
                // to 111.5.
                return textMetrics.getTextWidth(font.attributes.getName(), font.getSize() / 2.0F, font.attributes.getStyle(), 0, "0", true) * 20.0F;
            } catch (Exception e) {
                Diagnostics.throwIfDebug();
                return 111.5F;
            }
        }
        Diagnostics.throwIfDebug();
        // Without a normal style the default of 111.5 is returned.
        return 111.5F;
    }
    /**
     * Builds a page header from Excel's header/footer codes (&L, &C, &R, &P, ...).
     */
    private PageHeader parseHeaderFooter(String text) {
        // The header gets one paragraph with a centre tab at half the page width and a right tab
        // at the page width, so the &C and &R sections can be reached by tabs.
        PageHeader header = new PageHeader(worksheet);
        header.setEnabled(true);
        ListBody body = header.getBody();
        ElementParaProps props = new ElementParaProps(document.getDocInfo());
        ElementPara para = new ElementPara(props);
        body.add(para);
        para.getBody().add(new ElementChar(props));
        ElementPara firstPara = (ElementPara) header.getBody().getFirst();
        List list = new ArrayList<>();
        list.add(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' '));
        list.add(new TabAttributes(worksheet.getPageWidth(), 'r', ' '));
        firstPara.getParaProps().setTabs(list);
        ElementChar ec = (ElementChar) firstPara.getBody().getFirst();
        int pos = 0;
        // -1 before any section, 0 left, 1 center, 2 right
        int section = -1;
        while (true) {
            // 38 is '&', which starts each code. Example: "&LPage &P of &N" gives a left section
            // holding "Page ", a page field, " of " and a page count field.
            int index = text.indexOf(38, pos);
            Diagnostics.throwIfDebug(index >= text.length() - 1);
            // Text that does not open with &L, &C or &R starts in the centre section. Example:
            // "Confidential" gets a centre tab before its text, and so does "x&R…", whose first
            // code is not at position 0.
            if (section == -1 && (index != 0
                    || text.length() > 1 && text.charAt(1) != 'L' && text.charAt(1) != 'C' && text.charAt(1) != 'R')) {
                header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' ')));
                header.add(ec = new ElementChar());
                section = 1;
            }
            // The loop ends when no '&' remains or when the '&' is the last character. A trailing
            // lone '&' is then kept as text by the code after the loop.
            if (index == -1 || index >= text.length() - 1) {
                break;
            }
            // Literal text before the code is added, followed by a fresh run that copies the
            // current one, so later format codes do not change text that was already added.
            if (pos < index) {
                if (section == -1) {
                    header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' ')));
                    section = 1;
                }
                header.add(new ElementText(text.substring(pos, index)));
                header.add(ec = new ElementChar(ec));
            }
            int handled = 0;
            // index moves onto the code letter, and each case below moves it past whatever that
            // code consumed.
            index++;
            switch (text.charAt(index)) {
                case '"':
                    {
                        // &"font,style" sets the font and the style; a font part of one character
                        // or less is ignored. Example: &"-,Bold" keeps the font and turns bold on,
                        // and &"Arial,Bold Italic" sets Arial with bold and italic.
                        int closeQuote = text.indexOf(34, index + 1);
                        String fontName = text.substring(index + 1, closeQuote).trim();
                        int comma = fontName.indexOf(44);
                        String fontStyle;
                        if (comma != -1) {
                            fontStyle = fontName.substring(comma + 1);
                            fontName = fontName.substring(0, comma).trim();
                            if (fontName.length() <= 1) {
                                fontName = null;
                            }
                        } else {
                            fontStyle = null;
                        }
                        // A font name that is not in the document's font table is added to it
                        // before use.
                        if (fontName != null) {
                            FontAttributes attributes = document.getDocInfo().findFont(fontName);
                            if (attributes == null) {
                                FontAttributes newAttributes = new FontAttributes();
                                newAttributes.setName(fontName);
                                attributes = document.getDocInfo().addFont(newAttributes);
                            }
                            ec.setProperties(attributes.getName(), null, null, null, null, null, null, null, null);
                        }
                        if (fontStyle != null) {
                            String lower = fontStyle.toLowerCase();
                            if (lower.equals("regular")) {
                                ec.setBold(ToggleProp.OFF);
                                ec.setItalic(ToggleProp.OFF);
                            } else if (lower.equals("bold")) {
                                ec.setBold(ToggleProp.ON);
                                ec.setItalic(ToggleProp.OFF);
                            } else if (lower.equals("italic")) {
                                ec.setBold(ToggleProp.OFF);
                                ec.setItalic(ToggleProp.ON);
                            } else if (lower.equals("bold italic")) {
                                ec.setBold(ToggleProp.ON);
                                ec.setItalic(ToggleProp.ON);
                            }
                        }
                        handled = 1;
                        // Parsing continues after the closing quote.
                        index = closeQuote + 1;
                        break;
                    }
                case 'A':
                    header.add(new ElementText(worksheet.getName()));
                    index++;
                    handled = 1;
                    break;
                case 'B':
                    ec.setBold(ToggleProp.ON);
                    index++;
                    handled = 1;
                    break;
                case 'C':
                    // &C switches to the centre section only when coming from before it or from
                    // the left section; a repeated &C adds nothing.
                    if (section < 1) {
                        header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth() / 2, 'c', ' ')));
                        header.add(ec = new ElementChar());
                        section = 1;
                    }
                    index++;
                    handled = 1;
                    break;
                case 'D':
                    {
                        ElementFieldPrintDate date = new ElementFieldPrintDate(true,
                                "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                        // The date field gets a fixed placeholder result until the field is
                        // updated.
                        date.getResult().add(new ElementText("01/01/2007"));
                        header.add(date);
                        index++;
                        handled = 1;
                        break;
                    }
                case 'E':
                    Diagnostics.throwIfDebug();
                    ec.setUnderline(new UnderlineProperty(11));
                    index++;
                    handled = 1;
                    break;
                case 'F':
                case 'G':
                case 'H':
                case 'O':
                case 'Z':
                    // These codes are consumed without producing any output.
                    index++;
                    handled = 1;
                    break;
                case 'I':
                    Diagnostics.throwIfDebug();
                    ec.setItalic(ToggleProp.ON);
                    index++;
                    handled = 1;
                    break;
                case 'K':
                    Diagnostics.throwIfDebug();
                    // &K is followed by six hex digits of color, and index moves past the K and
                    // the six digits.
                    ec.setColor(new ColorProperty(text.substring(index + 1, index + 7)));
                    handled = 1;
                    index += 7;
                    break;
                case 'L':
                    // &L only marks the left section; no tab is needed because the paragraph
                    // already starts at the left.
                    if (section < 0) {
                        section = 0;
                    }
                    index++;
                    handled = 1;
                    break;
                case 'N':
                    {
                        ListBody fieldBody = new ListBody();
                        fieldBody.add(new ElementText("1"));
                        header.add(new ElementFieldNumPages(true, "NUMPAGES", fieldBody));
                        index++;
                        handled = 1;
                        break;
                    }
                case 'P':
                    {
                        ListBody fieldBody = new ListBody();
                        fieldBody.add(new ElementText("1"));
                        header.add(new ElementFieldPage(true, "PAGE", fieldBody));
                        index++;
                        handled = 1;
                        break;
                    }
                case 'R':
                    // &R adds a right tab and a new run unless the right section is already open.
                    if (section < 2) {
                        header.add(new ElementTab(new TabAttributes(worksheet.getPageWidth(), 'r', ' ')));
                        header.add(ec = new ElementChar());
                        section = 2;
                    }
                    index++;
                    handled = 1;
                    break;
                case 'S':
                    // &S toggles strike-through, so two &S codes cancel each other.
                    ec.setStrike(Integer.valueOf(ec.getStrike().intValue() == 0 ? 1 : 0));
                    index++;
                    handled = 1;
                    break;
                case 'T':
                    {
                        ElementFieldPrintDate date = new ElementFieldPrintDate(true,
                                "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                        date.getResult().add(new ElementText("1:01:01 AM"));
                        header.add(date);
                        index++;
                        handled = 1;
                        break;
                    }
                case 'U':
                    ec.setUnderline(new UnderlineProperty(12));
                    index++;
                    handled = 1;
                    break;
                case 'X':
                    // &X toggles superscript (vertical alignment 1) and &Y toggles subscript (2);
                    // a second use of either returns to 0.
                    if (ec.getVertAlign().intValue() == 1) {
                        ec.setVertAlign(Integer.valueOf(0));
                    } else {
                        ec.setVertAlign(Integer.valueOf(1));
                    }
                    index++;
                    handled = 1;
                    break;
                case 'Y':
                    if (ec.getVertAlign().intValue() == 2) {
                        ec.setVertAlign(Integer.valueOf(0));
                    } else {
                        ec.setVertAlign(Integer.valueOf(2));
                    }
                    index++;
                    handled = 1;
                    break;
                // An unknown letter is not consumed. pos stays on it, so the letter is emitted as
                // text and only the '&' is dropped.
                default:
                    break;
            }
            // &nn sets the font size in points
            if (handled == 0 && Character.isDigit(text.charAt(index))) {
                int end;
                // &12 reads all the digits that follow and doubles the number, so 12 gives 24.
                for (end = index + 1; end < text.length() && Character.isDigit(text.charAt(end)); end++) {}
                ec.setFontSize(Integer.valueOf(Integer.parseInt(text.substring(index, end)) * 2));
                index = end;
            }
            pos = index;
        }
        // Any text after the last code is added as a final text element.
        if (pos < text.length()) {
            header.add(new ElementText(text.substring(pos)));
        }
        // Trailing run elements carry no text and are removed.
        while (header.getBody().size() > 0 && header.getBody().getLast() instanceof ElementChar) {
            header.getBody().removeLast();
        }
        return header;
    }
    /**
     * Returns the 1-based index of the paper size closest to the given width and height.
     */
    public static int getPaperSize(int width, int height) {
        int best = 1;
        int bestDistance = Integer.MAX_VALUE;
        for (int ii = 0; ii < PAPER_HEIGHTS.length; ii++) {
            // The distance is the sum of the width and height differences. An exact match returns
            // at once; otherwise the first closest size wins, and the result is 1-based.
            int distance = Math.abs(width - PAPER_WIDTHS[ii]) + Math.abs(height - PAPER_HEIGHTS[ii]);
            if (distance == 0) {
                return ii + 1;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = ii + 1;
            }
        }
        return best;
    }
    private ListBody getCellBody(DrawingAnchor anchor) {
        // The cell is found at the anchor's start column within its start row.
        ElementRow row = table.getRow(anchor.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(anchor.fromCell.getX()));
        ListBody body = cell.getBody();
        // A cell without a leading paragraph gets a new paragraph holding one run, and these also
        // become the current scope's paragraph and run. Otherwise the first paragraph's body is
        // returned.
        if (body.size() == 0 || !(body.getFirst() instanceof ElementPara)) {
            currentElementScope().para = new ElementPara();
            cell.addElement(currentElementScope().para);
            currentElementScope().paraChar = new ElementChar();
            currentElementScope().para.getBody().add(currentElementScope().paraChar);
            return currentElementScope().para.getBody();
        }
        return ((ElementPara) cell.getBody().getFirst()).getBody();
    }
    /**
     * Computes the end cell of an anchor from the picture size, or the picture size from the end cell,
     * and sets the picture's offset within its start cell.
     */
    private void positionAnchor(DrawingAnchor anchor) {
        ElementTable sheetTable = table;
        currentElementScope().table = sheetTable;
        // An end cell and an end offset that are both zero mean only the picture size is known, so
        // the end cell is found by walking the rows and then the columns.
        if (anchor.toCell.isZero() && anchor.toOffset.isZero()) {
            int remainingHeight = anchor.picture.getHeight();
            anchor.toCell = new PointInt(anchor.fromCell);
            anchor.toOffset = new PointInt();
            int y = anchor.fromCell.getY();
            while (true) {
                ensureRows(y + 1);
                // Custom row heights are stored negated, so the absolute value is used; a height
                // of 0 means the worksheet's default row height.
                int rowHeight = Math.abs(sheetTable.getRow(y).getRowProps().getHeight());
                if (rowHeight == 0) {
                    rowHeight = worksheet.getDefaultRowHeight().getValue();
                }
                // Example: a picture 1000 high starting at row 2, with rows 300 high. Rows 2, 3
                // and 4 take 900, leaving 100, so the end is row 5 with an offset of 100.
                if (remainingHeight < rowHeight) {
                    anchor.toOffset = new PointInt(anchor.toOffset.getX(), remainingHeight);
                    int remainingWidth = anchor.picture.getWidth();
                    int x = anchor.fromCell.getX();
                    while (true) {
                        ensureColumns(x + 1);
                        int columnWidth;
                        if (x < worksheet.getColumnCount()) {
                            columnWidth = worksheet.getColumn(x).getWidth();
                        } else {
                            // Columns beyond the worksheet's known columns count as 1057 wide.
                            columnWidth = 1057;
                        }
                        if (remainingWidth < columnWidth) {
                            anchor.toOffset = new PointInt(remainingWidth, anchor.toOffset.getY());
                            break;
                        }
                        anchor.toCell = new PointInt(anchor.toCell.getX() + 1, anchor.toCell.getY());
                        remainingWidth -= columnWidth;
                        x++;
                    }
                    break;
                }
                anchor.toCell = new PointInt(anchor.toCell.getX(), anchor.toCell.getY() + 1);
                remainingHeight -= rowHeight;
                y++;
            }
        } else {
            ensureRows(anchor.toCell.getY() + 1);
            ensureColumns(anchor.toCell.getX() + 1);
            // With an end cell given, the height is the end offset minus the picture's top, plus
            // every row height from the start row up to the row before the end, and at least 1.
            int height = anchor.toOffset.getY() - anchor.picture.getTop();
            for (int y = anchor.fromCell.getY(); y < anchor.toCell.getY(); y++) {
                int rowHeight = Math.abs(sheetTable.getRow(y).getRowProps().getHeight());
                if (rowHeight == 0) {
                    rowHeight = worksheet.getDefaultRowHeight().getValue();
                }
                height += rowHeight;
            }
            anchor.picture.setSize(new DrawingSize(Integer.valueOf(anchor.picture.getSize().getWidth()),
                    Integer.valueOf(Math.max(height, 1))));
            int width = anchor.toOffset.getX() - anchor.picture.getLeft();
            for (int x = anchor.fromCell.getX(); x < anchor.toCell.getX(); x++) {
                if (x < worksheet.getColumnCount()) {
                    width += worksheet.getColumn(x).getWidth();
                } else {
                    width += 1057;
                }
            }
            // The width is built the same way over the columns, then scaled by 0.9389 and kept at
            // least 1.
            anchor.picture.setSize(new DrawingSize(Integer.valueOf(Math.max((int) (width * 0.9389F), 1)),
                    Integer.valueOf(anchor.picture.getSize().getHeight())));
        }
        ElementRow row = sheetTable.getRow(anchor.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(anchor.fromCell.getX()));
        // The picture's offsets are stored relative to the origin of its start cell.
        anchor.picture.offsetX = anchor.picture.getLeft() - cell.getCellProps().getOrigin().getX();
        anchor.picture.offsetY = anchor.picture.getTop() - cell.getCellProps().getOrigin().getY();
    }

    private static Map<String, ElementHandler> handlersSecond;
    private static Map<String, ElementHandler> handlersBorder;
    private static Map<String, ElementHandler> handlersInline;
    private static Map<String, ElementHandler> handlersNumFmt;
    private static Map<String, ElementHandler> handlersStyle;
    private static Map<String, ElementHandler> handlersSheet;
    public ArrayList<TableStyle> tableStyles2;
    public TableStyle tableStyle;
    private boolean inRow;
    private static class DrawingRefHandler extends ElementHandler {
        private DrawingRefHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            parser.imageTargetId = atrs.get("r:id");
            parser.setScopeHandlers(XlsxParser.pageSetupHandlers);
        }
    }
    private static class SheetDataHandler extends ElementHandler {
        private SheetDataHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersSheetData);
        }
    }
    private static class MergeCellsHandler extends ElementHandler {
        private MergeCellsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersMergeCells);
        }
    }
    private static class CellXfsHandler extends ElementHandler {
        private CellXfsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // While cellXfs is open inDxf is true, so each xf read by CellFormatHandler is stored
            // as a cell style rather than as a cell style xf.
            parser.inDxf = true;
            parser.setScopeHandlers(handlersBorder);
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            parser.inDxf = false;
        }
    }
    private static class BorderHandler2 extends ElementHandler {
        private BorderHandler2() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // Border state is reset before the side's style is read; both branches make the same
            // call.
            parser.resetBorderState();
            if (parser.tableStyle != null) {
                parser.parseBorderSide(attrs);
            } else
                parser.parseBorderSide(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            // A named style builds the border from its name; otherwise it is built from the
            // numeric style, the width and the color.
            if (ps.borderStyleName != null)
                ps.topBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.topBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }
    }
    private static class ValueHandler extends ElementHandler {
        private ValueHandler() {
        }

        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.valAttribute = attrs.get("val");
        }

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.faceName = attrs.getValue("val");
        }
    }
    private static class NumberFormatHandler extends ElementHandler {
        private NumberFormatHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            // Number formats go into the table style being read, if there is one, and into the
            // workbook's table keyed by numFmtId otherwise. Example: numFmtId "164" with
            // formatCode "0.00%" is stored under 164.
            if (parser.tableStyle != null) {

                int id = Integer.parseInt(attrs.get("numFmtId"));
                String format = attrs.get("formatCode");
                IdNamePair number = new IdNamePair(id, format);
                parser.tableStyle.addNumberFormat(number);
            } else {

                parser.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(
                        attrs.get("numFmtId")), attrs.get("formatCode"));
            }
        }
    }
    private static class ColumnsHandler extends ElementHandler {
        private ColumnsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersColumns);
        }
    }
    private static class OleObjectsHandler extends ElementHandler {
        private OleObjectsHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            parser.pushHandlers(XlsxParser.handlersOleObjects);
        }
    }
    private static class ChartHandler extends ElementHandler {
        private ChartHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException {
            parser.pushHandlers(XlsxParser.chartElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The end of a chart element finishes the current embedded object through endDrawing.
            XlsxParser.endDrawing(parser);
        }
    }
    private static class ToggleHandler extends ElementHandler {
        private ToggleHandler() {
        }

        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // Sets bold on the current run, whatever the val attribute says.
            parser.currentElementScope().currentChar.setBold(ToggleProp.ON);
        }
    }
    private static class AppendFontNameHandler extends ElementHandler {
        private AppendFontNameHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String elementName, String what) {
            // Character data is appended to the header's font name, so a name split over several
            // events is joined.
            parser.document.getHeader().setFontName(parser.document.getHeader().getFontName() + what);
        }
    }
    private static class AppendFontFamilyHandler extends ElementHandler {
        private AppendFontFamilyHandler() {
        }

        @Override
        public void characters(XlsxParser parser, String elementName, String what) {
            parser.document.getHeader().setFontFamily(parser.document.getHeader().getFontFamily() + what);
        }
    }
    private static class DrawingState {
        public String drawingName;
        public ElementPict pict = new ElementPict();
        public PointInt offset;
        public PointInt bottomRight;
        public PointInt extent;
        ElementDrawing drawing;

        /**
         * A new state starts with a picture whose fill and line use code 2 and whose crop is zero
         * on all sides, and with zero offset, end cell and extent.
         */
        public DrawingState() {
            pict.fill = new FillInfo((byte) 2);
            pict.line = new LineInfo((byte) 2);
            pict.setCrop(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            offset = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }
    }
    private static void startSheet(XlsxParser parser) throws WordMLException {
        try {
            // Starts capturing the raw XML of the object; endDrawing later either keeps the
            // capture or cancels it.
            parser.stylesheet.startCapture();
            parser.currentDrawing = new DrawingState();
            DrawingState state = parser.currentDrawing;
            // The drawing state's picture is replaced by an ElementObject, which also becomes the
            // current picture and block so that later handlers write into it.
            ElementObject pict = new ElementObject(parser.formatVersion);
            parser.currentObject = pict;
            parser.currentPict = pict;
            state.pict = pict;
            parser.currentBlock = parser.currentObject;
            parser.currentBlock.getWrapType().setValue(1);
            parser.currentBlock.anchor = new AnchorInfo((byte) 110);
        } catch (IOException ioe) {
            throw new WordMLException(ioe, 2, parser.getCurrentPath(), parser.elementCount);
        }
    }
    private static void endDrawing(XlsxParser parser) throws WordMLException {
        try {
            // The anchor is resized first, so the object's width is known for the check that
            // decides whether the object is kept.
            parser.resizeAnchor(parser.currentDrawing);
            parser.currentObject.setObjectRelId(parser.imageRelId);
            parser.currentObject.setImageRelId(parser.imageTargetId);
            parser.currentObject.setOleObject(true);
            String anchor;
            try {
                // the object is only kept when both parts are referenced
                if (parser.imageRelId != null && parser.imageTargetId != null && 0 != parser.currentObject.getWidth()) {
                    anchor = parser.stylesheet.endCapture();
                } else {
                    // Without both relationship ids, or with zero width, the capture is dropped
                    // and nothing is added; the finally block still clears the state.
                    parser.stylesheet.cancelCapture();
                    return;
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(), parser.elementCount);
            }
            // The embedded part is read from "xl/embeddings/" and the preview image from
            // "xl/media/", both through relationships of the current part.
            Relationship ri = parser.archive.getRelationship(parser.imageRelId);
            String stName = IoUtils.combinePath("xl/embeddings/", ri.getTarget());
            byte[] bs = parser.archive.readPart(stName);
            Diagnostics.checkpoint();
            int stIdx = parser.document.getHeader().addEmbedding(stName, bs, ri);
            parser.currentObject.setEmbeddingIndex(stIdx);
            String pn = IoUtils.combinePath("xl/media/", parser.archive.getRelationship(parser.imageTargetId).getTarget());
            parser.currentObject.setImageName(new File(pn).getName());
            int idx = parser.loadImage(parser.imageTargetId, false);
            parser.currentObject.setImageIndex(idx);
            parser.currentObject.setObjectXml(anchor);
            // The object is appended to the body of the cell at its anchor.
            ListBody body = parser.getCellBody(parser.currentDrawing);
            Diagnostics.checkpoint();
            body.append(parser.currentObject);
        } finally {
            // The finally block clears all per-object state whether the object was kept, dropped
            // or failed, so the next object starts clean.
            parser.currentDrawing = null;
            parser.currentObject = null;
            parser.currentPict = null;
            parser.currentBlock = null;
            parser.imageTargetId = null;
            parser.imageRelId = null;
        }
    }
    private void padRows(int rowCount) {
        // Adds empty rows until the table has rowCount rows. Each new row gets the default row
        // height stored negated, the same form RowHandler uses for custom heights. Example: 2 rows
        // and a call with 4 add rows at indexes 2 and 3.
        while (currentElementScope().table.getRowCount() < rowCount) {
            currentElementScope().row = new ElementRow(currentElementScope().table.getDepth());
            Integer height = -worksheet.getDefaultRowHeight().getValue();
            currentElementScope().row.getRowProps().setHeight(height);
            currentElementScope().table.addRow(currentElementScope().row);
        }
    }
    private void padCells(int colCount) {
        for (int row = 0; row < currentElementScope().table.getRowCount(); ++row) {
            currentElementScope().row = currentElementScope().table.getRow(row);
            // Each row is filled up to colCount columns, counting column spans. Example: colCount
            // 4 and cells spanning 1 and 2 columns add one empty cell.
            int toPad = colCount;
            for (int col = 0; col < currentElementScope().row.getCellCount(); ++col) {
                toPad -= currentElementScope().row.getCell(col).getColSpan();
            }
            while (toPad-- > 0)
                addEmptyCell();
        }
    }
    private void applyFont(ElementChar ec, int fontId) {
        // The argument is a cell format index. Its font id selects the font whose size, face and
        // color are copied to the run.
        int fontIndex = document.getHeader().getStyles().getCellFormat(fontId).getFontId().getValue();
        ExcelFont font = document.getHeader().getStyles().getFont(fontIndex);
        ec.setFontSize(Integer.valueOf(font.getSizeValue()));
        ec.setComplexFontSize(Integer.valueOf(font.getSizeValue()));
        ec.setFont(new FontProperty(font.face.getName()));
        if (font.color != null)
            ec.setColor(font.color);
    }
    private ElementCell addEmptyCell() {
        // Empty filler cells use cell type 7.
        return initCell(new ElementCell(), (byte) 7);
    }
    private ElementCell initCell(ElementCell cell, byte flags) {
        // The cell's width comes from the worksheet column at the row's current position, or is
        // 1057 when that column is not defined; the unit is set to 'd'.
        int pos = currentElementScope().row.getColumnPosition();
        ColumnSet.Column rc = worksheet.getColumns().getColumnAt(pos);
        cell.setCellType(flags);
        int cellWidth = rc != null ? rc.getWidth() : 1057;
        cell.getCellProps().width.setSize(Integer.valueOf(cellWidth));
        cell.getCellProps().width.setUnit(Character.valueOf('d'));
        currentElementScope().row.addCell(cell);
        return cell;
    }
    private static boolean isTrueValue(String trueVal) {
        // Only "1" and "true" count as true and null is false, unlike parseBool, where a missing
        // value counts as true.
        return (trueVal != null && (trueVal.equals("1") || trueVal.equals("true")));
    }
    private Element pollElement() {
        // Returns the last element of the current body, or null when the body is empty.
        if (currentElementScope().body.size() == 0)
            return null;
        return currentElementScope().body.getLast();
    }
    private static FontAttributes buildFontAttributes(XlsxParser parser, String fontName) {
        FontAttributes fa = new FontAttributes();
        // Charset 0 is the default. A few well-known font names get fixed family and pitch values,
        // and any other name gets the same values as Arial.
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
        // The font is registered with the header, which returns the entry to use.
        return parser.document.getHeader().registerFont(fa);
    }
    private static int maxColumnCount(ElementTable table) {
        // Counts cells per row without looking at column spans, and returns 0 for a table without
        // rows.
        int nMaxColumns = 0;
        for (int i = 0; i < table.getRowCount(); i++) {
            ElementRow row = table.getRow(i);
            nMaxColumns = Math.max(nMaxColumns, row.getCellCount());
        }
        return nMaxColumns;
    }
    private static class CellValueHandler extends ElementHandler {
        private StringBuffer buffer;

        private CellValueHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException, TinyException {
            // The buffer is kept in the handler object and emptied at each start tag, so only this
            // element's text is collected.
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void characters(XlsxParser parser, String elementName, String what) throws WordMLException {
            buffer.append(what);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // What the collected text means depends on the cell type that CellHandler set from the
            // cell's "t" attribute.
            switch (parser.currentElementScope().cell.getCellType()) {
                case 0:
                    // the value is an index into the shared strings
                    try {
                        // The value is the index of a shared string. A bad number or an index
                        // outside the list is caught, and the cell keeps no text.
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
                    // Text without a '.' is tried as a Long first, so "42" stays integral.
                    // Otherwise, or if that fails, it is parsed as a Double. Example: "1.5" and
                    // "1E3" both become Doubles.
                    if (chars.indexOf(46) == -1) {
                        try {
                            numValue = Long.valueOf(chars);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (numValue == null) {
                        try {
                            numValue = Double.valueOf(chars);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (numValue != null) {
                        parser.currentElementScope().cell.setNumber(numValue);
                    } else {
                        // Text that is no number at all turns the cell into a text cell that holds
                        // the raw string.
                        parser.currentElementScope().cell.setCellType((byte) 0);
                        parser.currentElementScope().cell.setValue((Object) chars);
                    }
                    return;
                }
                // Boolean and error cells keep their type and are given no value here.
                case 3:
                case 4:
                    return;
                default:
                    break;
            }
        }
    }
    private static class CellStyleFlagHandler extends ElementHandler {
        private CellStyleFlagHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // Children are dispatched through handlersInline, and the scope is marked as pending.
            parser.setScopeHandlers(handlersInline);
            parser.currentElementScope().pending = true;
        }
    }
    private static class FormulaHandler extends ElementHandler {
        private FormulaHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) throws WordMLException {
            // Every formula element makes the cell a formula cell (type 2).
            parser.currentElementScope().cell.setCellType((byte) 2);
            boolean handled = false;
            String si = attrs.get("si");
            if (si != null && si.length() > 0) {
                String type = attrs.get("t");
                // For a shared formula, the first cell with a given si stores its own text, and
                // later cells with the same si get that text with their references moved.
                if (type != null && type.equals("shared")) {
                    handled = true;
                    Integer siInt = Integer.valueOf(si);
                    CellRef r = (CellRef) parser.blockMap.get(siInt);
                    // No entry yet means this is the defining cell. Its si is kept in fontIndex so
                    // that characters() records the position and text under that number.
                    if (r == null) {
                        // first cell of the shared formula, its text is stored once read
                        parser.fontIndex = siInt;
                    } else {
                        // move the shared formula's references by this cell's offset
                        FormulaToken[] tokens = FormulaToken.tokenize(r.text);
                        // The offset from the defining cell to this cell moves every reference.
                        // Example: a formula defined in B2 as "A1+C1" becomes "A3+C3" in B4.
                        int dx = parser.cellPosition.getX() - r.position.getX();
                        int dy = parser.cellPosition.getY() - r.position.getY();
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < tokens.length; i++) {
                            // Kind 1 tokens are copied as they are. Kind 2 tokens are moved as one
                            // address, and kind 3 tokens as a range with both ends moved. Tokens
                            // of any other kind are left out.
                            switch (tokens[i].getKind()) {
                                case 1:
                                    sb.append(tokens[i].getText());
                                    break;
                                case 2:
                                    CellRanges.CellAddress cr = new CellRanges.CellAddress(tokens[i].getText());
                                    cr.getColumnRef().offset(dx);
                                    cr.getRowRef().offset(dy);
                                    sb.append(cr.toText());
                                    break;
                                case 3:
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
                        parser.currentElementScope().cell.setFormula(sb.toString());
                        parser.currentElementScope().cell.setCellType((byte) 2);
                    }
                }
            }

            if (!handled) {
                String frType = attrs.get("t");
                // An array formula whose ref contains ':' (code 58) gives the cell its array
                // range.
                if (frType != null && frType.equals("array")) {
                    String rng = attrs.get("ref");
                    if (rng != null && rng.indexOf(58) != -1) {
                        handled = true;
                        parser.currentElementScope().cell.setArrayRange(new CellRanges.CellRange(rng));
                    }
                }
                if (!handled) {
                    // Any other formula type is logged, and the formula text is kept as read.
                    String type = attrs.get("t");
                    if (type != null && type.length() > 0) {
                        logger.warn("cell [" + parser.cellPosition.getX() + ":" + parser.cellPosition.getY() + "] formula is unsupported type " + type);
                    }
                }
            }
        }

        @Override
        void characters(XlsxParser parser, String elementName, String what) throws WordMLException {
            // Formula text is accumulated over character events.
            if (parser.currentElementScope().cell.getFormula() != null) {
                what = parser.currentElementScope().cell.getFormula() + what;
            }
            parser.currentElementScope().cell.setFormula(what);
            // While a shared formula is being defined, the whole text so far is stored as its
            // origin after each chunk, so the last entry holds the full formula.
            if (parser.fontIndex != -1)
                parser.blockMap.put(parser.fontIndex, new CellRef(new PointInt(parser.cellPosition), what));
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // Clearing fontIndex stops later formulas from being recorded as shared formula
            // origins.
            parser.fontIndex = -1;
            String form = parser.currentElementScope().cell.getFormula();
            if (form == null)
                return;
            // A workbook reference in front of an autotag call is removed: everything from the
            // first '[' up to "autotag(" is dropped when a "]!" lies between them. Example:
            // "[1]!autotag(A1)" becomes "autotag(A1)".
            int pos1 = form.indexOf("autotag(");
            if (pos1 == -1)
                return;
            // drop a workbook reference "[...]!" that stands in front of the autotag call
            int pos2 = form.indexOf(91);
            int pos3 = form.indexOf("]!");
            if (pos2 == -1 || pos3 == -1 || pos2 >= pos3 || pos3 >= pos1)
                return;
            String form2 = form.substring(0, pos2) + form.substring(pos1);
            parser.currentElementScope().cell.setFormula(form2);
        }
    }
    private static class CellHandler extends ElementHandler {
        private CellHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // The "r" attribute gives the cell's column and row; for "C5" the column index is 2.
            parser.cellPosition = (new CellRanges.CellAddress(attrs.get("r"))).toPoint();

            // Missing cells before this column are filled with empty cells, so the column index
            // equals the cell index.
            while (parser.cellPosition.getX() > parser.currentElementScope().row.getCellCount())
                parser.addEmptyCell();

            ElementCell dc;
            // A cell at the next free position is created. A cell that already exists at the
            // column, such as one created by padding, is reused.
            if (parser.cellPosition.getX() == parser.currentElementScope().row.getCellCount())
                dc = parser.initCell(new ElementCell(), (byte) 5);
            else
                dc = parser.currentElementScope().row.getCell(parser.cellPosition.getX());

            // A copy of the scope is pushed holding the cell and its body, and endElement pops it
            // again.
            parser.pushStateCopy(parser.currentElementScope());
            parser.currentElementScope().cell = dc;
            parser.currentElementScope().body = dc.getBody();
            parser.currentElementScope().scopeKind = 5;
            String s = attrs.get("s");
            CellFormat style;
            if (s != null) {
                // The "s" attribute is a cell format index. That format's number format, fill,
                // borders and alignment are copied to the cell.
                int ii = Integer.parseInt(s);
                dc.getCellProps().setXfIndex(Integer.valueOf(ii));
                style = parser.getDocument().getHeader().getStyles().getCellFormat(ii);
            } else
                style = null;

            if (style != null) {
                if (style.getNumFmtId().isSet()) {
                    dc.getCellProps().setNumberFormatId(Integer.valueOf(style.getNumFmtId().getValue()));
                }

                if (style.getFillId().isSet()) {
                    dc.getCellProps().setShading(parser.getDocument().getHeader().getStyles().getFill(style.getFillId().getValue()));
                }

                if (style.getBorderId().isSet()) {
                    BorderSet border = parser.getDocument().getHeader().getStyles().getBorder(style.getBorderId().getValue());
                    dc.getCellProps().setBorders(border.getLeft(), border.getRight(), border.getTop(), border.getBottom());
                }

                dc.getCellProps().setHorzAlign(style.getAlignment().getHorizontal());
                dc.getCellProps().setVertAlign(style.getAlignment().getVertical());
                dc.getCellProps().setTextDirection(new TextDirection(style.getAlignment().getRotation() == null ? 0 : style.getAlignment().getRotation(), false, false));
                dc.getCellProps().setWrapText(style.getAlignment().getWrapText());
            }

            String type = attrs.get("t");
            // An absent or empty "t", and "n", mean a number (1); "b" means boolean (3), "e" error
            // (4), "s" and "inlineStr" text (0), and "str" formula (2). Any other value is logged.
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
                // General alignment right-aligns numbers and left-aligns everything else, except
                // formula cells, whose alignment is settled at the end of the cell.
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

            if (style != null) {
                // The indent is counted in characters and scaled by defaultCharWidth times 3.
                // Example: an indent of 1 with the default 111.5 gives 334.
                int indentPts = (int) ((float) (style.getAlignment().getIndent() == null ? 0 : style
                        .getAlignment().getIndent()) * parser.defaultCharWidth * 3.0F);
                if (indentPts > 0)
                    parser.currentElementScope().paragraph.getParaProps().setIndents(Integer.valueOf(indentPts), null, null, null);
            }

            parser.currentElementScope().cell.addParagraph(parser.currentElementScope().paragraph);
            parser.currentElementScope().cellChar = new ElementChar();
            // The run first takes the font of the cell's xf, or the default, and the xf's own font
            // then overrides each property it sets.
            parser.applyFont(parser.currentElementScope().cellChar, dc.getCellProps().getXfIndexOrDefault());
            if (style != null && style.getFontId().isSet()) {
                ExcelFont font = parser.getDocument().getHeader().getStyles().getFont(style.getFontId().getValue());
                if (font.bold != null) {
                    parser.currentElementScope().cellChar.setBold(new ToggleProp(font.isBold()));
                }

                if (font.italic != null) {
                    parser.currentElementScope().cellChar.setItalic(new ToggleProp(font.isItalic()));
                }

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

                // vertAlign 1 maps to position 1, and any other non-zero value maps to 2.
                if (font.vertAlign != null && font.vertAlign != 0) {
                    parser.currentElementScope().cellChar.setVertPosition(Integer.valueOf(font
                            .vertAlign == 1 ? 1 : 2));
                }

                parser.currentElementScope().cellChar.setFont(new FontProperty(font.face.getName(), font.face.getName(), null, null, null,
                        null, null, null, null));
            }

            // Further content goes into the runs of the cell's paragraph, and one run that starts
            // from the cell's character properties is added at once.
            parser.currentElementScope().body = parser.currentElementScope().paragraph.getRuns();
            parser.currentElementScope().currentChar = new ElementChar(parser.currentElementScope().cellChar);
            parser.currentElementScope().body.append(parser.currentElementScope().currentChar);
            parser.currentElementScope().lastChar = parser.currentElementScope().currentChar;
            parser.pushHandlers(XlsxParser.handlersCell);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) {
            ElementCell dc = parser.currentElementScope().cell;
            // cells with equal properties share one properties object
            Integer propsHash = dc.getCellProps().hashCode();
            // Equality is judged by hash code alone. The first props object seen for a hash is
            // stored, and later cells get new props built from it.
            Object cp = parser.cellPropsByIndex.get(propsHash);
            if (cp == null) {
                parser.cellPropsByIndex.put(propsHash, dc.getCellProps());
            } else {
                dc.setCellProps(new ElementCellProps(dc, (ElementCellProps) cp));
            }

            // Formula cells whose xf sets no horizontal alignment are right-aligned, unless the
            // formula is empty or contains "autotag" in any letter case.
            if (parser.currentElementScope().cell.getCellType() == 2 && (dc.getCellProps().getXfIndex() == null || !parser.getDocument()
                    .getHeader().getStyles().getCellFormat(dc.getCellProps().getXfIndex().intValue()).getAlignment().hasHorizontal())) {
                String val = dc.getFormula();
                if (val != null && val.length() > 0 && !val.toLowerCase().contains("autotag")) {
                    HorzAlignProperty hap = new HorzAlignProperty('r');
                    parser.currentElementScope().paragraph.getParaProps().setAlignment(hap);
                    dc.getCellProps().setHorzAlign(hap);
                }
            }

            // Popping restores the row scope, and the cell reference of that scope is then
            // cleared.
            parser.popElementScope();
            parser.currentElementScope().cell = null;
        }
    }
    private static class RowHandler extends ElementHandler {
        private RowHandler() {
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap attrs) {
            // Row numbers are 1-based, so rows are padded up to r-1 and the new row lands at index
            // r-1. Example: r="5" with 2 existing rows pads two rows and adds the new one at index
            // 4.
            parser.padRows(Integer.parseInt(attrs.get("r")) - 1);
            parser.currentElementScope().row = new ElementRow(parser.currentElementScope().table.getDepth());
            parser.currentElementScope().table.addRow(parser.currentElementScope().row);
            String ht = attrs.get("ht");
            int rh;
            // The height is given in points and stored multiplied by 20. Example: ht="15" gives
            // 300; without ht, the worksheet's default row height is used.
            if (ht != null && ht.length() > 0)
                rh = (int) (Float.parseFloat(ht) * 20.0F);
            else
                rh = parser.worksheet.getDefaultRowHeight().getValue();
            ht = attrs.get("customHeight");
            // A custom height is stored negated, which is the form the other row code treats as a
            // fixed height.
            if (ht != null && ht.equals("1")) {
                Integer r = -rh;
                parser.currentElementScope().row.getRowProps().setHeight(r);
            } else {
                parser.currentElementScope().row.getRowProps().setHeight(Integer.valueOf(rh));
            }
            ht = attrs.get("customFormat");
            // A row style index is kept only when customFormat is "1" or "on" and s is given.
            if (ht != null && (ht.equals("1") || ht.equals("on"))) {
                ht = attrs.get("s");
                if (ht != null && ht.length() > 0) {
                    int i = Integer.parseInt(ht);
                    parser.currentElementScope().row.getRowProps().setStyleIndex(Integer.valueOf(i));
                }
            }
            ht = attrs.get("hidden");
            if (ht != null && ht.length() > 0) {
                parser.currentElementScope().row.setHidden(parseBoolean(ht));
            }

            parser.pushHandlers(XlsxParser.handlersRow);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) {
            // The row reference is cleared, so cells that come after the row cannot add to it.
            parser.currentElementScope().row = null;
        }
    }

    private static Map<String, ElementHandler> colorTags;
    private static Map<String, ElementHandler> topBorderTags;
    private static Map<String, ElementHandler> cellXfStartHandlers;
    private static Map<String, ElementHandler> sheetElements;
    private static Map<String, ElementHandler> cellStartHandlers;
    public Relationship parseState;
    private float defaultColumnWidth = 49.72F;
    /**
     * Trivial class to handle cell address handling.
     */
    private static class CellRef {
        /**
         * Origin of a shared formula: where the defining cell is and its formula text, stored in
         * blockMap under the si number.
         */
        public PointInt position;
        public String text;

        private CellRef(PointInt position, String text) {
            this.position = position;
            this.text = text;
        }
    }
    private static class DiagonalBorderHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // Both branches read the side's style in the same way.
            parser.clearBorderStyle();
            if (parser.tableStyle != null) {
                parser.readBorderStyle(atrs);
            } else {
                parser.readBorderStyle(atrs);
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // A theme color builds the border from the theme color; otherwise the plain border
            // color is used.
            if (parser.borderThemeColor != null) {
                parser.diagonalBorder = new Border(parser.borderThemeColor, parser.borderWidth, parser.borderStyle, null, null, null);
            } else {
                parser.diagonalBorder = new Border(parser.borderColor, parser.borderWidth, parser.borderStyle);
            }
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }
    }
    private static class RightBorderHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.clearBorderStyle();
            if (parser.tableStyle != null) {
                parser.readBorderStyle(atrs);
            } else {
                parser.readBorderStyle(atrs);
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            if (parser.borderThemeColor != null) {
                parser.rightBorder = new Border(parser.borderThemeColor, parser.borderWidth, parser.borderStyle, null, null, null);
            } else {
                parser.rightBorder = new Border(parser.borderColor, parser.borderWidth, parser.borderStyle);
            }
        }
    }
    private static class BorderHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.borderHandlers);
            // All sides are cleared first, so a side absent from this border stays null instead of
            // keeping the previous border's value.
            parser.leftBorder = parser.rightBorder = parser.topBorder = parser.bottomBorder = parser.insideHorizontalBorder = parser.insideVerticalBorder = parser.diagonalBorder = null;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The sides read by the child handlers are stored together once the border element
            // ends.
            super.endElement(parser, elementName);
            // the borders go to the table style being read, else to the sheet defaults
            if (parser.tableStyle != null) {
                parser.tableStyle.getProps().setBorders(parser.leftBorder, parser.rightBorder, parser.topBorder, parser.bottomBorder, parser.insideHorizontalBorder, parser.insideVerticalBorder, null);
            } else {
                // Outside a table style, each border is appended to the sheet defaults, so borders
                // are stored in the order they appear.
                parser.getDocument().getHeader().getSheetDefaults().addBorders(new CellBorders(parser.leftBorder, parser.rightBorder, parser.topBorder, parser.bottomBorder, parser.diagonalBorder));
            }
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }
    }
    private static class SectionHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.sectionHandlers);
        }
    }
    private static class GroupHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.groupHandlers);
        }
    }
    private static class AnchorHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // The anchor coordinates are static fields, reset here before the child elements set
            // them.
            XlsxParser.anchorCol = XlsxParser.anchorColOffset = XlsxParser.anchorRow = XlsxParser.anchorRowOffset = 0;
            parser.setScopeHandlers(XlsxParser.anchorHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            // The end cell is stored as column and row, and the offsets are converted from EMU to
            // twips.
            parser.currentDrawing.bottomRight = new PointInt(anchorCol, anchorRow);
            parser.currentDrawing.extent = new PointInt(LengthUnits.emuToTwips((float) anchorColOffset), LengthUnits.emuToTwips((float) anchorRowOffset));
        }
    }
    private static class TableHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // A copy scope holds the new table so that rows and cells go into it; endElement pops
            // it again.
            parser.pushStateCopy(parser.currentElementScope());

            // Create a new table object for this table.
            parser.currentElementScope().table = new ElementTable();
            parser.currentElementScope().tableProps = parser.currentElementScope().table.getProps();
            parser.currentElementScope().tableStack = new ArrayList<>();

            // Nesting level of this table.
            parser.currentElementScope().table.setLevel(parser.rowCount + 1);

            // The table is also kept in currentTable for handlers that work outside the scope,
            // such as breaks and hyperlinks.
            parser.currentTable = parser.currentElementScope().table;
            parser.setScopeHandlers(XlsxParser.cellHandlers);
            // rowCount counts open tables and is lowered again at the end tag.
            parser.rowCount++;
            parser.defaultColumnWidth = parser.getDocument().getHeader().getSheetDefaults().getDefaultColumnWidth();
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            ElementTable table = parser.currentElementScope().table;
            // All rows are padded to the widest row before positions are computed.
            parser.padCells(XlsxParser.maxColumnCount(table));

            // The text in the first column of the WR_DATA sheet goes into the document header.
            if (parser.worksheet.getName().equals("WR_DATA") && ((parser.sourceIndex & 1) != 0)) {
                // This runs only when the sheet is named WR_DATA and bit 1 of the flags is set.
                // The text of the first cell of each row is joined without separators.
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < table.getRowCount(); index++) {
                    DocIterator iter = new DocIterator(table.getRow(index).getCell(0).getBody());
                    while (iter.hasNext()) {
                        Element element = iter.nextElement();
                        if (element instanceof ElementText)
                            buffer.append(((ElementText) element).getBuffer());
                    }
                }
                if (buffer.length() > 0)
                    parser.document.getHeader().setContent(buffer.toString());
            }
            // Positions are updated before the table is added to the outer body.
            table.updatePositions();

            // Put the completed table into the enclosing body.
            parser.popElementScope();
            // The finished table goes into the body of the outer scope that the pop restored.
            parser.currentElementScope().body.addLinked(table);
            parser.rowCount--;
        }
    }
    private static class ListStateHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            parser.setScopeHandlers(XlsxParser.sheetElements);
        }
    }
    private static class ChartRelationHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            // The relationship id is recorded for the object that the drawing handlers build.
            parser.imageRelId = atrs.get("r:id");
            parser.setScopeHandlers(XlsxParser.sheetViewElements);
        }
    }
    private static class PrepHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException, TinyException {
            parser.setScopeHandlers(XlsxParser.handlersStyle);
        }
    }
    private static class DrawingStartHandler2 extends ElementHandler {
        @Override
        public void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException {
            // startSheet begins the object and the XML capture, and the matching endDrawing at the
            // end tag keeps or drops the object.
            XlsxParser.startSheet(parser);
            parser.setScopeHandlers(XlsxParser.handlersNumFmt);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            XlsxParser.endDrawing(parser);
        }
    }
    private static class StreamHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws WordMLException {
            try {
                // The stylesheet reader is started at the start tag, and its written result is
                // stored as the worksheet's source at the end tag.
                parser.stylesheet.read();
            } catch (IOException e) {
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
    private static class LogHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            Diagnostics.throwIfDebug();
        }
    }
    private static class ActionHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.sheetDataHandlers);
        }
    }
    private static class ChartDrawingHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) throws TinyException {
            String relId = atrs.get("r:id");
            // The drawing part's path is built under "xl/worksheet/" from the relationship's
            // target.
            String drawingName = IoUtils.joinPath("xl/worksheet/", parser.archive.findRelationship(relId).getTarget());
            // put each drawing of this part into the cell at its anchor
            for (DrawingState state1 : parser.bodyStack) {
                // Only drawing states read from this drawing part are placed; the others trip the
                // debug check and are passed over.
                if (!state1.drawingName.equals(IoUtils.toBackslashes(drawingName))) {
                    Diagnostics.throwIfDebug();
                    continue;
                }

                // Each matching state is resized and then placed in the cell at its anchor.
                parser.resizeAnchor(state1);

                ListBody body = parser.getCellBody(state1);
                // A prepared drawing is linked into the cell as it is.
                if (state1.drawing != null) {
                    body.addLinked(state1.drawing);
                    continue;
                }
                if (state1.pict instanceof ElementChartNative) {
                    ElementChartNative native1 = (ElementChartNative) state1.pict;
                    Object chart = null;
                    ChartTag tag;
                    try {
                        // A chart tag is created and filled from the chart's source, with its
                        // width and height. Any tag or XML error becomes a RuntimeException.
                        tag = (ChartTag) BaseTag.factory("<wr:chart/>", 0, true);
                    } catch (TagException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    try {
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
                    // The drawing part is searched for the anchor whose chart has this
                    // relationship id, and that anchor's text content is stored as the chart's
                    // style XML.
                    if ((arrayBytes != null) && (arrayBytes.length > 0)) {
                        XmlDocument drawingXml;
                        try {
                            String streamString = new String(arrayBytes, "UTF8");
                            drawingXml = XmlDocument.parse(new ByteArrayInputStream(streamString.getBytes("UTF8")));
                        } catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        HashMap nsMap = new HashMap();
                        nsMap.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                        nsMap.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                        nsMap.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        XmlElement2 element = (XmlElement2) drawingXml.selectNode(nsMap, "/xdr:wsDr/*[.//c:chart/@r:id='" + native1.getRelId() + "']");
                        native1.setChartStyleXml(element.getTextContent());
                    }

                    // The chart is registered with the header before the picture is linked into
                    // the cell.
                    parser.document.getHeader().addElement(native1);
                }
                body.addLinked(state1.pict);
            }
        }
    }
    private static class CellIdHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            String ref = atrs.get("id");
            // Cell ids are 1-based and stored 0-based.
            parser.cellIndexes.add(Integer.valueOf(Integer.parseInt(ref) - 1));
        }
    }
    private static class RowIndexListHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // The list is started fresh at each start tag and handed to the table as its cell
            // order at the end tag.
            parser.cellIndexes = new ArrayList<>();
            parser.setScopeHandlers(XlsxParser.cellElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            parser.currentTable.getProps().setCellOrder(parser.cellIndexes);
        }
    }
    private static class HiddenRowHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // Example: id "4" hides row index 3; ids past the last row are ignored.
            String ref = atrs.get("id");
            int index = Integer.parseInt(ref);
            // ignore row numbers past the end of the table.
            index--;
            if (index <= parser.currentTable.getRowCount() - 1)
                parser.currentTable.getRow(index).setHidden(1);
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            int rowNum = Integer.parseInt(attrs.getValue("id"));
            --rowNum;   // -1 for 0-based index of row.
            if (rowNum <= ps.currentTable.getRowCount() - 1) {
                ps.currentTable.getRow(rowNum).setVisibility(1);
            }
        }
    }
    private static class PageSetupHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            String value = atrs.get("orientation");
            // Landscape sets the landscape flag and a default page size. A paperSize attribute,
            // read later, replaces that size with the swapped table values.
            if ((value != null) && value.equals("landscape")) {
                parser.worksheet.getLandscape().setValue(true);

                // set defaults
                parser.worksheet.getPageWidth().setValue(15840);
                parser.worksheet.getPageHeight().setValue(12240);
            }

            // handle pageOrder
            value = atrs.get("pageOrder");
            // Stores whether the page order is "downThenOver".
            if (value != null)
                parser.worksheet.getVisible().setValue(value.equals("downThenOver"));

            // fitToWidth is stored in startRow and fitToHeight in startCol, as given.
            value = atrs.get("fitToWidth");
            if (value != null) {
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
            if ((value != null) && (value.length() > 0)) {
                int size = Integer.parseInt(value);
                // Example: paperSize "9" in portrait uses index 8, so width 11906 and height
                // 16838; in landscape the two are swapped. Sizes outside 1 to the table's length
                // trip the debug check and keep the earlier size.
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

        @Override
        void endElement(XlsxParser parser, String elementName) {
        }
    }
    private static class PageMarginsHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            // left
            String value = atrs.get("left");
            // Margins are given in inches and stored as twips rounded to the nearest. Example:
            // "0.7" gives 1008. Empty or absent values leave the margin unchanged.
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
    private static class HyperlinkHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            String ref = atrs.get("ref");
            ElementCell cell = null;
            // For a range ref the link goes on the range's top-left cell; for a single ref it goes
            // on that cell.
            if (ref.indexOf(':') != -1) {
                CellRanges.CellAddress[] refs = CellRanges.parseRanges(ref);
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
            // A location attribute makes the link point inside the workbook; otherwise the target
            // of the r:id relationship is used. The display text and the tooltip are kept in both
            // cases.
            if ((value != null) && (value.length() > 0)) {
                cell.setHyperlink(new Hyperlink(3, value, ink1, tip));
            } else {
                String rid = atrs.get("r:id");
                value = parser.archive.findRelationship(rid).getTarget();

                cell.setHyperlink(new Hyperlink(3, value, ink1, tip));
            }
        }
    }
    private static class ColsHandler extends ElementHandler {
        @Override
        void handleStart(XlsxParser parser, String elementName, XmlAttributeMap atrs) {
            parser.setScopeHandlers(XlsxParser.formulaHandlers);
        }
    }
    private static class TextCellHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            parser.worksheet.setHeaderFooter(5, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    private static class FormulaCellHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            // The slot is 6 in spreadsheet mode and 4 otherwise.
            parser.worksheet.setHeaderFooter(parser.getDocument().getHeader().isSpreadsheetMode() ? 6 : 4, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    private static class FooterTextHandler extends ElementHandler {
        @Override
        void characters(XlsxParser parser, String elementName, String data) throws WordMLException {
            parser.textBuffer += data;
        }

        @Override
        void endElement(XlsxParser parser, String elementName) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            parser.worksheet.setHeaderFooter(1, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    private static class AppendFontAltHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String elementName, String data) {
            parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + data);
        }
    }
    private static class AppendFontCharsetHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser parser, String elementName, String data) {
            parser.document.getHeader().setCreator(parser.document.getHeader().getCreator() + data);
        }
    }

    private static Map<String, ElementHandler> fileElements;
    private static Map<String, ElementHandler> workbookElements;
    private static Map<String, ElementHandler> fontFamilyHandlers;
    private static Map<String, ElementHandler> rPrHandlers;
    private static Map<String, ElementHandler> pageMarginHandlers;
    private static Map<String, ElementHandler> pictureElements;
    private static Map<String, ElementHandler> columnHandlers;
    private static Map<String, ElementHandler> cellFormatHandlers;
    /** current number of sheetViews */
    private int sheetViewCount;
    private static class ChildStateHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(drawingElements);
        }
    }
    private static class AltHeaderTextHandler extends ElementHandler
    {
        @Override
        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
            parser.textBuffer += text;
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            Diagnostics.throwIfDebug();
            parser.worksheet.setHeaderFooter(1, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    private static class BackgroundHandler2 extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            Background background = parser.readBackgroundColor(attrs, (parser.tableStyle != null) ?
                    parser.tableStyle.getCellProps().getBackground() :
                    parser.getDocument().getSection().getStyleSheet().getDefaultBackground(), false);
            if (background != null) {
                if (parser.tableStyle != null)
                    parser.tableStyle.getCellProps().setBackground(background);
                else
                    parser.getDocument().getSection().getStyleSheet().setDefaultBackground(background);
            }
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            Background oldBg = ps.readBackgroundColor(attrs, (ps.currentTableStyle != null) ? ps.currentTableStyle.getFormat().getBackground()
                    : ps.getDocument().getDocumentData().getStyleState().getBackground(), false);
            if (oldBg != null) {
                if (ps.currentTableStyle != null)
                    ps.currentTableStyle.getFormat().setBackground(oldBg);
                else
                    ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
            }
        }
    }
    private static class OnOffValueHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.onOffValue = parseOnOff(attrs.get("val"));
        }
    }
    private static class PushStateHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(sheetDataElements);
        }
    }
    private static class SectionTextHandler extends ElementHandler
    {
        @Override
        public void characters(XlsxParser parser, String name, String text)
        {
            parser.document.getSection().setText(parser.document.getSection().getText() + text);
        }
    }
    private static class CellText
    {
        public PointInt position;
        public String text;

        private CellText(PointInt position, String text)
        {
            this.position = position;
            this.text = text;
        }
    }
    private static class AltFooterTextHandler extends ElementHandler
    {
        @Override
        void characters(XlsxParser parser, String name, String text) throws WordMLException
        {
            parser.textBuffer += text;
        }

        @Override
        void endElement(XlsxParser parser, String name) throws TinyException, WordMLException
        {
            Diagnostics.throwIfDebug();
            parser.worksheet.setHeaderFooter(3, parser.buildHeaderFooter(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    private static class HeaderFlagsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // Only "1" or "true" turn each flag on. differentOddEven goes to the section and
            // differentFirst goes to the worksheet.
            String flag = attrs.get("differentOddEven");
            if (flag != null && (flag.equals("1") || flag.equals("true")))
                parser.getDocument().getSection().setDifferentOddEven(true);
            flag = attrs.get("differentFirst");
            if (flag != null && (flag.equals("1") || flag.equals("true")))
                parser.worksheet.getDifferentFirst().setValue(true);
            // Children are dispatched through dxfHandlers.
            parser.setScopeHandlers(dxfHandlers);
        }
    }
    private static class ColumnInfoHandler extends ElementHandler
    {
        /** number of columns in a worksheet (A through XFD) */
        private static final int MAX_COLUMNS = 16384;

        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            Diagnostics.throwIfDebugWhen(attrs.get("collapsed") != null);
            // column format flags: 1 = best fit, 2 = custom width, 4 = hidden
            int flags = 0;
            // Example: customWidth="1" together with hidden="1" gives flags 6.
            if (attrs.get("bestFit") != null && parseBooleanValue(attrs.get("bestFit")))
                flags |= 1;
            if (attrs.get("customWidth") != null && parseBooleanValue(attrs.get("customWidth")))
                flags |= 2;
            if (attrs.get("hidden") != null && parseBooleanValue(attrs.get("hidden")))
                flags |= 4;
            // The width is converted to twips; min is raised to at least 1 and max is lowered to
            // at most 16384.
            int width = parser.toTwips(attrs.get("width"));
            int firstCol = Math.max(Integer.parseInt(attrs.get("min")), 1);
            int endCol = Math.min(Integer.parseInt(attrs.get("max")), MAX_COLUMNS);
            // The range records the flags, the width and the optional style index.
            ColumnFormats.ColumnRange range = parser.worksheet.getColFormats().addColumn(flags, width, firstCol, endCol);
            int style = -1;
            String sStyle = attrs.get("style");
            if (!StringUtils2.isNullOrEmpty(sStyle)) {
                style = Integer.parseInt(sStyle);
                range.getStyle().setValue(style);
            }
            // Each column in the range gets the width and the style. min and max are 1-based, so
            // min=3 max=5 sets zero-based columns 2, 3 and 4, and a min greater than max sets
            // none.
            for (int col = firstCol; col <= endCol; col++) {
                parser.worksheet.setColWidth(col - 1, flags, width);
                if (style != -1)
                    parser.worksheet.getColWidth(col - 1).setStyle(style);
            }
        }
    }
    private static class DefaultColumnWidthHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(columnHandlers);
            parser.defaultCharWidth = getDefaultColumnWidth(parser.getDocument().getSection().getStyleSheet());
        }
    }
    private static class DefaultRowHeightHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String height = attrs.get("defaultRowHeight");
            // Example: a defaultRowHeight of "15" is stored as 300.
            if (height != null)
                parser.worksheet.getDefaultRowHeight().setValue((int) (Float.parseFloat(height) * 20));
        }
    }
    private static class PaneHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            Diagnostics.throwIfDebug();
            // A new pane keeps all other settings of the current sheet view, or starts a view that
            // holds only the pane.
            String activePane = attrs.get("activePane");
            String state = attrs.get("state");
            String sTopLeft = attrs.get("topLeftCell");
            CellRanges.CellRef topLeftCell;
            if (sTopLeft != null) {
                Diagnostics.throwIfDebug();
                topLeftCell = new CellRanges.CellRef(sTopLeft);
            }
            else
                topLeftCell = null;
            String sXSplit = attrs.get("xSplit");
            Float xSplit;
            // Empty xSplit and ySplit values are treated as absent.
            if (sXSplit != null && sXSplit.length() != 0) {
                Diagnostics.throwIfDebug();
                xSplit = Float.parseFloat(sXSplit);
            }
            else
                xSplit = null;
            String sYSplit = attrs.get("ySplit");
            Float ySplit;
            if (sYSplit == null || sYSplit.length() == 0)
                ySplit = null;
            else {
                Diagnostics.throwIfDebug();
                ySplit = Float.parseFloat(sYSplit);
            }

            ElementWorksheet.SheetView.Pane pane = new ElementWorksheet.SheetView.Pane(activePane, state, topLeftCell, xSplit, ySplit);
            ElementWorksheet.SheetView lastSV = parser.worksheet.getSheetView();
            if (lastSV == null) {
                Diagnostics.throwIfDebug();
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(null, null, null, null,
                        null, null, null, null, null, pane));
            }
            else {
                Diagnostics.throwIfDebug();
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(lastSV.showFormulas, lastSV.showGridLines,
                        lastSV.showOutlineSymbols, lastSV.showRowColHeaders, lastSV.showRuler, lastSV.showWhiteSpace,
                        lastSV.showZeros, lastSV.topLeftCell, lastSV.zoomScale, pane));
            }
        }
    }
    private static class SheetViewHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // only the sheet view at the wanted index is applied
            parser.sheetViewCount++;
            // Example: with columnCount 0, only the first sheetView is applied. ResetHandler
            // resets sheetViewCount for each sheetViews element.
            if (parser.sheetViewCount - 1 != parser.columnCount)
                return;

            Boolean showFormulas = readBoolAttr(attrs, "showFormulas");

            Boolean showGridlines = readBoolAttr(attrs, "showGridLines");

            Boolean showOutline = readBoolAttr(attrs, "showOutlineSymbols");

            Boolean showRowColHeaders = readBoolAttr(attrs, "showRowColHeaders");

            Boolean showRuler = readBoolAttr(attrs, "showRuler");

            Boolean showWhiteSpace = readBoolAttr(attrs, "showWhiteSpace");

            Boolean showZeros = readBoolAttr(attrs, "showZeros");

            String sTLCell = attrs.get("topLeftCell");
            CellRanges.CellRef topLeftCell;
            if (sTLCell != null)
                topLeftCell = new CellRanges.CellRef(sTLCell);
            else
                topLeftCell = null;

            String sZoomScale = attrs.get("zoomScale");
            Integer zoomScale;
            if (sZoomScale != null)
                zoomScale = Integer.parseInt(sZoomScale);
            else
                zoomScale = null;

            // A SheetView is set only when at least one attribute is present; otherwise the
            // worksheet keeps its earlier view.
            if (showFormulas != null || showGridlines != null || showOutline != null ||
                    showRowColHeaders != null || showRuler != null || showWhiteSpace != null ||
                    showZeros != null || topLeftCell != null || zoomScale != null)
                parser.worksheet.setSheetView(new ElementWorksheet.SheetView(showFormulas, showGridlines, showOutline,
                        showRowColHeaders,
                        showRuler, showWhiteSpace, showZeros, topLeftCell, zoomScale, null));
            // Children such as pane are dispatched through sheetViewElements.
            parser.setScopeHandlers(sheetViewElements);
        }

        private Boolean readBoolAttr(XmlAttributeMap attrs, String boolName)
        {
            String sBool = attrs.get(boolName);
            // An absent attribute gives null, "1" or "true" gives true, and anything else gives
            // false.
            return (sBool == null) ? null : isTrueValue(sBool);
        }
    }
    private static class ResetHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(sheetElements);
            // The view counter restarts for each sheetViews element.
            parser.sheetViewCount = 0;
        }
    }
    private static class FitToPageHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String flag = attrs.get("fitToPage");
            // Only "1" or "true" turn fitting on; an absent attribute or any other value sets it
            // off.
            parser.worksheet.getFitToPage().setValue((flag != null && (flag.equals("1") || flag.equals("true"))));
        }
    }
    private static class DxfsSectionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(fitToPageHandlers2);
        }
    }
    private static class ParagraphStartHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(handlersInline);
            // A fresh paragraph, base run and list body are made for each string item. The body is
            // appended to sharedStrings, so its position is the index that cells refer to.
            parser.currentElementScope().para = new ElementPara();
            parser.currentElementScope().baseChar = new ElementChar();
            // The base run takes its font from cell format 0.
            parser.applyFont(parser.currentElementScope().baseChar, 0);
            parser.currentElementScope().runChar = new ElementChar(parser.currentElementScope().baseChar);
            parser.currentElementScope().currentChar = parser.currentElementScope().runChar;
            parser.currentElementScope().listBody = new ListBody();
            parser.sharedStrings.add(parser.currentElementScope().listBody);
            parser.currentElementScope().inSharedString = true;
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {

            ps.enterState(XlsxParser.paragraphTags);
            ps.currentElementScope().paragraph = new ElementPara();
            ps.currentElementScope().baseChar = new ElementChar();
            ps.addDefaultStyle(ps.currentElementScope().baseChar, 0);
            ps.currentElementScope().currentChar = new ElementChar(ps.currentElementScope().baseChar);
            ps.currentElementScope().lastChar = ps.currentElementScope().currentChar;
            ps.currentElementScope().body = new ListBody();

            ps.sharedStrings.add(ps.currentElementScope().body);
            ps.currentElementScope().styled = true;
        }
    }
    private static class RgbColorHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String color = attrs.get("rgb");
            if (color == null)
                return;
            // Example: "FF1F497D" keeps 1F497D, giving red 31, green 73 and blue 125, and the
            // color is appended in order to the style sheet's colors.
            if (color.length() > 6)             // keep only the RGB part of an ARGB value
                color = color.substring(color.length() - 6);
            int ndx = Integer.parseInt(color, 16);
            parser.getDocument().getSection().getStyleSheet().addColor(new RgbColor((ndx >> 16) & 0xff, (ndx >> 8) & 0xff, ndx & 0xff));
        }
    }
    private static class FontTagsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(fontTags);
        }
    }
    private static class BorderSectionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(borderTags);
        }
    }
    private static class CellStylesEndHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(colorHandlers);
        }
    }
    private static class DifferentialFormatHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            // A tableStyleElement with a dxfId maps its type to the entry at that position in
            // tableStyles2, which TableStyleHandler fills in document order.
            if (attrs.get("dxfId") != null) {
                int id = Integer.parseInt(attrs.get("dxfId"));
                parser.tableStyles.putStyle(attrs.get("type"), parser.tableStyles2.get(id));
            }
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
        }

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            if (attrs.getValue("dxfId") != null) {
                int dxfIdx = Integer.parseInt(attrs.getValue("dxfId"));
                ps.tableStyleBuilder.addElement(attrs.getValue("type"), ps.differentialFormats.get(dxfIdx));
            }
        }
    }
    private static class ParaStyleHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            String name = attrs.get("name");
            // Each paragraph style starts from the "Normal" template with a new TableStyles set.
            // At the end tag the set is attached and the style is added to the section.
            parser.currentParaStyle = ParaStyle.createStyleForHeader(parser.document, "Normal", 3);
            parser.currentParaStyle.setName(name);
            parser.tableStyles = new TableStyles();
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
            ((TableStyle) parser.currentParaStyle).setTableStyles(parser.tableStyles);
            parser.tableStyles.setParagraphStyle(parser.currentParaStyle);
            parser.currentParaStyle.setOrder(parser.document.getSection().getNextOrder());
            parser.document.getSection().addStyle(parser.currentParaStyle);
        }
    }
    private static class BlockStartHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(fitToPageHandlers);
        }

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.blockTags);
        }
    }
    private static class SheetScopeHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            parser.setScopeHandlers(handlersSheet);
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
        }
    }
    private static class TableStyleHandler extends ElementHandler
    {
        @Override
        public void handleStart(XlsxParser parser, String tagName, XmlAttributeMap attrs)
        {
            if (parser.tableStyles2 == null)
                parser.tableStyles2 = new ArrayList<>();

            // Each table style is created at the start tag. At the end tag it is appended to
            // tableStyles2 and to the style sheet, and its position in tableStyles2 is the index
            // that dxfId refers to.
            parser.tableStyle = new TableStyle(parser.document, "Normal");
            parser.setScopeHandlers(handlersSecond);
        }

        @Override
        void endElement(XlsxParser parser, String name)
        {
            parser.tableStyles2.add(parser.tableStyle);
            parser.getDocument().getSection().getStyleSheet().addStyle(parser.tableStyle);
        }
    }
    private static class ProtectionHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            FlagProperty protection;
            // Inside cellXfs the protection goes to the cell protection, and otherwise to the
            // default protection. Each flag changes only when its attribute is present.
            if (parser.inDxf)
                protection = parser.getDocument().getSection().getStyleSheet().getCellProtection().getFlags();
            else
                protection = parser.getDocument().getSection().getStyleSheet().getDefaultProtection().getFlags();
            String txtVal = attrs.get("hidden");
            if (txtVal != null)
                protection.first = parseBooleanValue(txtVal);
            txtVal = attrs.get("locked");
            if (txtVal != null)
                protection.second = parseBooleanValue(txtVal);
        }
    }
    private static class AlignmentHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            HorzAlignProperty horz;
            VertAlignProperty vert;
            Integer indent;
            Integer relativeIndent;
            Integer textRotation;
            Integer readingOrder;
            Boolean shrinkToFit;
            Boolean wrapText;
            Boolean justifyLastLine;

            horz = null;
            vert = null;
            indent = null;
            relativeIndent = null;
            textRotation = null;
            readingOrder = null;
            shrinkToFit = null;
            wrapText = null;
            justifyLastLine = null;

            // Only present attributes become non-null, so an absent attribute leaves that
            // alignment property unset.
            String horzTxt = attrs.get("horizontal");
            if (horzTxt != null)
                horz = new HorzAlignProperty(HorzAlignProperty.parseDocxAlign(horzTxt));
            String vertTxt = attrs.get("vertical");
            if (vertTxt != null)
                vert = new VertAlignProperty(VertAlignProperty.parseVertAlignAlt(vertTxt));
            String indentTxt = attrs.get("indent");
            if (indentTxt != null)
                indent = Integer.valueOf(indentTxt);
            String relativeIndentTxt = attrs.get("relativeIndent");
            if (relativeIndentTxt != null)
                relativeIndent = Integer.valueOf(relativeIndentTxt);
            String textRotationTxt = attrs.get("textRotation");
            if (textRotationTxt != null)
                textRotation = Integer.valueOf(textRotationTxt);
            String readingOrderTxt = attrs.get("readingOrder");
            if (readingOrderTxt != null)
                readingOrder = Integer.valueOf(readingOrderTxt);
            String shrinkTxt = attrs.get("shrinkToFit");
            if (shrinkTxt != null)
                shrinkToFit = parseBooleanValue(shrinkTxt);
            String justifyLastTxt = attrs.get("justifyLastLine");
            if (justifyLastTxt != null)
                justifyLastLine = parseBooleanValue(justifyLastTxt);
            String wrapTxt = attrs.get("wrapText");
            if (wrapTxt != null)
                wrapText = parseBooleanValue(wrapTxt);
            Alignment align = new Alignment(horz, vert, indent, relativeIndent, textRotation,
                    readingOrder, shrinkToFit, wrapText, justifyLastLine);
            // The alignment goes to the cell protection inside cellXfs, else to the table style
            // being read, and else to the default protection.
            if (parser.inDxf)
                parser.getDocument().getSection().getStyleSheet().getCellProtection().alignment = align;
            else if (parser.tableStyle != null)
                parser.tableStyle.alignment = align;
            else
                parser.getDocument().getSection().getStyleSheet().getDefaultProtection().alignment = align;
        }
    }
    private static class CellFormatHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            SheetProperties props = new SheetProperties();
            // Each index is applied together with its matching "apply" flag. The xf id and three
            // boolean flags are copied when present.
            applyIntAttr(attrs, "numFmtId", "applyNumberFormat", props.numberFormat());
            applyIntAttr(attrs, "fontId", "applyFont", props.font());
            applyIntAttr(attrs, "fillId", "applyFill", props.fill());
            applyIntAttr(attrs, "borderId", "applyBorder", props.border());
            setIntAttr(attrs, "xfId", props.xfId());
            applyBoolAttr(attrs, "applyProtection", props.protection());
            applyBoolAttr(attrs, "quotePrefix", props.quotePrefix());
            applyBoolAttr(attrs, "applyAlignment", props.alignment());

            // Inside cellXfs the format is added as a cell style, and otherwise as a cell style
            // xf. Each list grows in document order.
            if (parser.inDxf)
                parser.getDocument().getSection().getStyleSheet().addCellStyle(props);
            else
                parser.getDocument().getSection().getStyleSheet().addCellStyleXf(props);

            parser.setScopeHandlers(cellStyleXfsHandlers);
        }

        private void applyIntAttr(XmlAttributeMap attrs, String intName, String boolName, IntProperty prop)
        {
            String sNum = attrs.get(intName);
            // A missing index attribute trips the debug check and leaves the property unset.
            if (sNum == null) {
                Diagnostics.throwIfDebug();
                return;
            }
            int num = Integer.parseInt(sNum);
            String apply = attrs.get(boolName);
            // The value is marked as set when its apply flag is true or the value is not 0.
            // Example: fontId "0" without applyFont is stored quietly, while fontId "2" always
            // counts as set.
            if ((apply != null && parseBooleanValue(apply)) || num != 0)
                prop.setValue(num);
            else
                prop.setValueNoDirty(num);
        }

        private void applyBoolAttr(XmlAttributeMap attrs, String boolName, BoolProperty prop)
        {
            String sBool = attrs.get(boolName);
            if (sBool != null) {
                prop.setValue(parseBooleanValue(sBool));
            }
        }

        private void setIntAttr(XmlAttributeMap attrs, String intName, IntProperty prop)
        {
            String sNum = attrs.get(intName);
            if (sNum != null) {
                prop.setValue(Integer.parseInt(sNum));
            }
        }
    }
    private static class CellStyleXfsHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            // cellStyleXfs turns inDxf off, so its xf children are stored as cell style xfs.
            parser.inDxf = false;
            parser.setScopeHandlers(handlersBorder);
        }
    }
    private static class ThemeColorHandler extends ElementHandler
    {
        @Override
        void handleStart(XlsxParser parser, String name, XmlAttributeMap attrs)
        {
            String themeId = attrs.get("theme");
            // A theme index wins over rgb, and a tint adds two parsed values. When neither theme
            // nor rgb is present, currentColor keeps its previous value.
            if (themeId != null && themeId.length() > 0) {
                int id = Integer.parseInt(themeId);
                RgbColor col = parser.getDocument().getSection().getTheme().getColor(id);
                String stint = attrs.get("tint");
                Integer[] tint;
                if (stint != null)
                    tint = ColorProperty.parseLumPair(stint);
                else
                    tint = new Integer[]{null, null};
                parser.currentColor = new ColorProperty(new RgbProperty(col), themeId, tint[0], tint[1]);
            }
            else {
                String rgb = attrs.get("rgb");
                if (rgb != null && rgb.length() != 0) {
                    if (rgb.length() > 6)             // keep only the RGB part of an ARGB value
                        rgb = rgb.substring(rgb.length() - 6);
                    RgbColor col = new RgbColor("0x" + rgb);
                    parser.currentColor = new ColorProperty(col);
                }
            }
        }
    }

    private static Map<String, ElementHandler> rootTags;
    private static Map<String, ElementHandler> workbookTags;
    private static Map<String, ElementHandler> cellXfTags;
    // child elements of the border list
    private static Map<String, ElementHandler> pageTagHandlers;
    // child elements of a border element (left, right, top, bottom, diagonal, ...)
    private static Map<String, ElementHandler> borderTags;
    // child elements of a gradient fill
    private static Map<String, ElementHandler> gradientFillTags;
    private static Map<String, ElementHandler> styleSheetTags;
    private static Map<String, ElementHandler> numFmtTags;
    private static Map<String, ElementHandler> fontListTags;
    private static Map<String, ElementHandler> fillListTags;
    private static Map<String, ElementHandler> borderListTags;
    private static Map<String, ElementHandler> cellXfListTags;
    private static Map<String, ElementHandler> dxfListTags;
    private static Map<String, ElementHandler> tableStyleTags;
    private XmlHandler xmlHandler;
    private int fontIndex = -1;
    private Border bottomBorder2;
    private Border cellDiagonalBorder;
    private static class ThemeHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.themeTags);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) {
            ps.applyTheme(ps.document.getDocumentData().getTheme());
        }
    }
    private static class ListItemHandler extends ElementHandler {
        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.listItemTags);
            ps.currentElementScope().styled = true;
        }

        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(tableRangeHandlers);
            thiz.currentElementScope().inText = true;
        }
    }
    private static class FontSizeHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // For document types 9 and 11 the size is doubled, and it is then rounded. Example:
            // "11" gives 22 and "10.5" gives 21.
            float ptSize = Float.parseFloat(attrs.getValue("val"));
            if (ps.formatVersion == 9 || ps.formatVersion == 11)
                ptSize *= 2f;
            ps.currentElementScope().currentChar.setFontSize(Integer.valueOf((int) (ptSize + 0.5)));
        }

        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            float size = Float.parseFloat(attributes.get("val"));
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11)
                size *= 2f;
            thiz.currentElementScope().currentChar.setFontSize((int) (size + 0.5));
        }
    }
    private static class RunHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // Each run starts from the base run's properties.
            ps.currentElementScope().currentChar = new ElementChar(ps.currentElementScope().baseChar);
            ps.currentElementScope().currentChar.hasStyle = true;

            if (ps.inSharedStrings)
                ps.currentElementScope().styled = true;

            ps.enterState(XlsxParser.runTags);
        }

        @Override
        void endElement(XlsxParser thiz, String name) {
            // For types 9 and 11, the font read by FontHandler is applied to the run here and then
            // cleared.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11) {
                if (thiz.fontAttributes != null)
                    thiz.currentElementScope().currentChar.setFont(new FontProperty(thiz.fontAttributes.getResolvedName()));
                thiz.fontAttributes = null;
            }
            // Outside shared strings, a run equal to the previous one is dropped, and the previous
            // run stays current.
            if (!thiz.inSharedStrings) {
                // reuse the previous run if its properties are the same
                if (thiz.currentElementScope().currentChar.equals(thiz.currentElementScope().lastChar)) {
                    thiz.currentElementScope().currentChar = thiz.currentElementScope().lastChar;
                    return;
                }
            }

            Element element = thiz.pollElement();
            // When the body ends with an element of type 3, the run's properties are merged into
            // the last run; otherwise the run is appended.
            if (element != null && element.getType() == 3) {
                thiz.currentElementScope().lastChar.merge(thiz.currentElementScope().currentChar);
                thiz.currentElementScope().currentChar = thiz.currentElementScope().lastChar;
            } else {
                thiz.currentElementScope().body.addLinked(thiz.currentElementScope().currentChar);
                thiz.currentElementScope().lastChar = thiz.currentElementScope().currentChar;
            }
        }

        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // The generated flag marks runs built by the parser. Inside shared strings the scope
            // is also marked as text.
            thiz.currentElementScope().currentChar = new ElementChar(thiz.currentElementScope().charStart);
            thiz.currentElementScope().currentChar.generated = true;
            if (thiz.inSharedStrings)
                thiz.currentElementScope().inText = true;

            thiz.setScopeHandlers(rowHandlers);
        }
    }
    // child elements of any cell border element (left, right, top bottom, diagonal).
    private static class CellBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            if (ps.borderStyleName != null)
                ps.cellDiagonalBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.cellDiagonalBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }
    private static class BottomBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            // This side is stored in diagonalBorder, and a named style takes precedence over the
            // numeric style.
            if (ps.borderStyleName != null)
                ps.diagonalBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.diagonalBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }
    private static class LeftBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            // This side is stored in bottomBorder.
            if (ps.borderStyleName != null)
                ps.bottomBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.bottomBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }
    private static class EndBorderHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.resetBorderState();
            if (ps.currentTableStyle != null)
                ps.addTable(attrs);
            else
                ps.addTable(attrs);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            // This side is stored in leftBorder.
            if (ps.borderStyleName != null)
                ps.leftBorder = new Border(ps.borderStyleName, ps.borderWidth, ps.borderColor, null, null, null);
            else
                ps.leftBorder = new Border(ps.borderStyle, ps.borderWidth, ps.borderColor);
        }
    }
    // the border element; its children set the single borders.
    private static class BorderApplyHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.borderTags);
            // Every side, including the two extra fields, is cleared before the child elements set
            // them.
            ps.leftBorder = ps.rightBorder = ps.topBorder = ps.bottomBorder = ps.diagonalBorder = ps.bottomBorder2 = ps.cellDiagonalBorder = null;
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            super.endElement(ps, rawXml);
            // With a table style, the sides go to the style's format. Otherwise a CellBorders
            // built from the four sides and cellDiagonalBorder is added.
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBorders(ps.leftBorder, ps.rightBorder, ps.topBorder, ps.bottomBorder, ps.diagonalBorder, ps.bottomBorder2, null);
            else
                ps.getDocument().getDocumentData().getStyleState().addBorders(new CellBorders(ps.leftBorder, ps.rightBorder, ps.topBorder, ps.bottomBorder, ps.cellDiagonalBorder));
        }
    }
    private static class PageTagHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.pageTagHandlers);
        }
    }
    private static class BackgroundHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            Background oldBg = ps.readBackgroundColor(attrs, (ps.currentTableStyle != null) ? ps.currentTableStyle.getFormat().getBackground()
                    : ps.getDocument().getDocumentData().getStyleState().getBackground(), true);
            if (oldBg != null) {
                if (ps.currentTableStyle != null)
                    ps.currentTableStyle.getFormat().setBackground(oldBg);
                else
                    ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
            }
        }

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            Background defColor = null;
            if (parser.tableStyle != null) {

                defColor = parser.tableStyle.getCellProps().getBackground();
            } else {

                defColor = parser.getDocument().getHeader().getWorkbook().getBackground();
            }

            // Passing true sends the color to the first slot of mergeWith. A null result keeps the
            // old background.
            defColor = parser.readBackgroundColor(attrs, defColor, true);

            if (defColor != null) {

                if (parser.tableStyle != null) {
                    parser.tableStyle.getCellProps().setBackground(defColor);
                } else {
                    parser.getDocument().getHeader().getWorkbook().setBackground(defColor);
                }
            }
        }
    }
    private static class PatternFillHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.patternFillTags);

            String pattern = attrs.getValue("patternType");
            Background oldBg = new Background(pattern);
            // This variant writes into currentTableStyle, which must be set.
            ps.currentTableStyle.getFormat().setBackground(oldBg);
        }

        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(patternFillHandlers);
            // The fill goes to the table style when one is set, otherwise to the workbook. The
            // patternType string is passed to Background as it stands, including null when absent.
            String value = attributes.get("patternType");
            Background bg = new Background(value);
            if (thiz.tableStyle != null)
                thiz.tableStyle.getCellProps().setBackground(bg);
            else
                thiz.getDocument().getHeader().getWorkbook().setBackground(bg);
        }
    }
    private static class GradientStopColorHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            Diagnostics.throwIfDebug();
            Background background;
            if (ps.currentTableStyle != null)
                background = ps.currentTableStyle.getBackground();
            else
                background = ps.getDocument().getDocumentData().getStyleState().getBackground();
            List gradList = background.getGradientStops();
            RgbProperty rgb = null;
            String theme = null;
            // The defaults are no color, no theme and no tint.
            Integer[] lums = new Integer[] {null, null};

            String themeStr = attrs.getValue("theme");
            if (!StringUtils2.isNullOrEmpty(themeStr)) {
                int themeInt = Integer.parseInt(themeStr);
                rgb = new RgbProperty(ps.getDocument().getDocumentData().getTheme().getColor(themeInt));
                theme = themeStr;
            }

            String lum = attrs.getValue("tint");
            if (!StringUtils2.isNullOrEmpty(lum))
                lums = ColorProperty.parseLumPair(lum);

            // An rgb value, read after theme, replaces the theme color but keeps the theme name
            // and tint; only its last six digits are used.
            String argb = attrs.getValue("rgb");
            if (!StringUtils2.isNullOrEmpty(argb)) {
                String hex = argb.substring(argb.length() - 6);
                rgb = new RgbProperty(hex);
            }

            ColorProperty cp;
            String indexStr = attrs.getValue("indexed");
            // An indexed color overrides both and is taken from the indexed colors.
            if (!StringUtils2.isNullOrEmpty(indexStr)) {
                int colorIdx = Integer.parseInt(indexStr);
                RgbColor rc = ps.getDocument().getDocumentData().getStyleState().getIndexedColor(colorIdx);
                cp = new ColorProperty(rc, colorIdx);
            } else
                cp = new ColorProperty(rgb, theme, lums[0], lums[1]);

            Diagnostics.throwIfDebugWhen(attrs.getValue("auto") != null);

            // the color belongs to the last stop added.
            gradList.set(gradList.size() - 1,
                    new Background.GradientStop(((Background.GradientStop) gradList.get(gradList.size() - 1)).getPosition(), cp));
            // The last stop, added by the stop handler, keeps its position and gets this color.
            // The list is then merged back into the background.
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(ps.currentTableStyle.getFormat().getBackground().mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(ps.getDocument().getDocumentData().getStyleState().getBackground()
                        .mergeWith(null, null, null, null, null, null, gradList, null, null, null, null, null, null));
        }
    }
    private static class GradientFillHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The gradient type, its degree and the four fill-to values are read; absent numbers
            // stay null.
            Background oldBg = new Background(attrs.getValue("type"), (attrs.getValue("degree") == null) ? null : Double.parseDouble(attrs.getValue("degree")),
                    (attrs.getValue("left") == null) ? null : Double.parseDouble(attrs.getValue("left")), (attrs.getValue("top") == null) ? null : Double.parseDouble(attrs.getValue("top")),
                    (attrs.getValue("right") == null) ? null : Double.parseDouble(attrs.getValue("right")), (attrs.getValue("bottom") == null) ? null : Double.parseDouble(attrs.getValue("bottom")));
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(oldBg);
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
            ps.enterState(XlsxParser.gradientFillTags);
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) {
            Background oldBg = (ps.currentTableStyle != null) ? ps.currentTableStyle.getBackground()
                    : ps.getDocument().getDocumentData().getStyleState().getBackground();
            assert oldBg != null;
            // At the end tag the gradient is merged again with its degree.
            oldBg = oldBg.mergeGradient(null, oldBg.getGradient().getDegree(), null, null, null, null);
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(oldBg);
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(oldBg);
        }
    }
    private static class PatternFillStartHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.patternFillTags);

            String pattern = attrs.getValue("patternType");
            if (ps.currentTableStyle != null)
                ps.currentTableStyle.getFormat().setBackground(new Background(pattern));
            else
                ps.getDocument().getDocumentData().getStyleState().setBackground(new Background(pattern));
        }
    }
    private static class NoFillHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // A no-fill background is added only outside a table style.
            if (ps.currentTableStyle == null)
                ps.getDocument().getDocumentData().getStyleState().addBackground(new Background(0));
            ps.enterState(XlsxParser.fillTags);
        }
    }
    private static class FillEndHandler extends ElementHandler {

        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.fillEndTags);
        }
    }
    private static class VertAlignHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            String type = attrs.getValue("val");
            // superscript sets 1 and subscript sets 2. Any other value trips the debug check and
            // leaves vertAlign unchanged.
            if ("superscript".equals(type))
                ps.vertAlign = 1;
            else if ("subscript".equals(type))
                ps.vertAlign = 2;
            else
                Diagnostics.throwIfDebug(); // unknown style
        }
    }
    private static class FontUnderlineHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The flag is stored in the hidden field, which FontStartHandler passes to TextStyle
            // as the last of the four flags.
            ps.hidden = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }
    private static class FontItalicHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.italic = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }
    private static class FontBoldHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The flag is stored in shrinkToFit, the second of the four flags passed to TextStyle.
            ps.shrinkToFit = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }
    private static class BoolValueHandler extends ElementHandler {

        @Override
        public void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.boolValue = XlsxParser.parseOnOff(attrs.getValue("val"));
        }
    }
    private static class FontFamilyHandler2 extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            FontAttributes font = ps.currentFont;
            // val 1 gives family 6, 2 gives 4, 3 gives 3, 4 gives 5 and 5 gives 2; any other value
            // leaves the family unchanged.
            switch (Integer.parseInt(attrs.getValue("val"))) {
                case 1:
                    font.setFamily(6);
                    break;
                case 2:
                    font.setFamily(4);
                    break;
                case 3:
                    font.setFamily(3);
                    break;
                case 4:
                    font.setFamily(5);
                    break;
                case 5:
                    font.setFamily(2);
                    break;
                default:
                    break;
            }
        }
    }
    private static class ColorHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            String rgb = attrs.getValue("rgb");
            // rgb is tried first, then a known indexed color, then theme with an optional tint.
            // The first source that yields a color sets fontColor.
            if (rgb != null) {
                // string is in aarrggbb format
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                ps.fontColor = new ColorProperty(rgb);
                return;
            }

            String idx = attrs.getValue("indexed");
            if (idx != null) {
                int i = Integer.parseInt(idx);

                RgbColor c = ps.getDocument().getDocumentData().getStyleState().getIndexedColor(i);
                // A known indexed color sets fontColor. An unknown index falls through to the theme
                // attribute.
                if (c != null) {
                    ps.fontColor = new ColorProperty(c, i);
                    return;
                }
            }
            String theme = attrs.getValue("theme");
            if (theme != null && theme.length() > 0) {
                int themeNum = Integer.parseInt(theme);
                RgbProperty rgb2 = new RgbProperty(ps.getDocument().getDocumentData().getTheme().getColor(themeNum));
                String lumMod = attrs.getValue("tint");
                Integer[] lumOffset;
                if (lumMod != null)
                    lumOffset = ColorProperty.parseLumPair(lumMod);
                else
                    lumOffset = new Integer[] {null, null};
                ps.fontColor = new ColorProperty(rgb2, theme, lumOffset[0], lumOffset[1]);
            }
        }
    }
    private static class FontSizeScaleHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            // The point size is doubled and rounded. Example: "11" gives 22 and "10.5" gives 21.
            ps.fontSize = (int) (Float.parseFloat(attrs.getValue("val")) * 2f + 0.5f);
        }
    }
    private static class FontStartHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.fontTags);
            // All per-font fields are reset, so each font element starts with nothing set.
            ps.currentFont = new FontAttributes();
            ps.vertAlign = null;
            ps.fontSize = null;
            ps.fontColor = null;
            ps.boolValue = ps.shrinkToFit = ps.italic = ps.hidden = null;
            ps.faceName = null;
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            // Unset properties are taken from the default font before the text style is added.
            ps.currentFont.merge(ps.getDocument().getDocumentData().getStyleState().getDefaultFont());
            ps.getDocument().getDocumentData().getStyleState().addTextStyle(new TextStyle(ps.currentFont, ps.vertAlign,
                    ps.fontSize, ps.fontColor, ps.boolValue, ps.shrinkToFit, ps.italic, ps.hidden, ps.faceName));
            // The text style is given to the current table style and then popped from the style
            // state.
            ps.currentTableStyle.setTextStyle(ps.getDocument().getDocumentData().getStyleState().getTextStyle());
            ps.getDocument().getDocumentData().getStyleState().popTextStyle();
        }
    }
    private static class FontEndHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.fontTags);
            ps.currentFont = new FontAttributes();
            ps.vertAlign = null;
            ps.fontSize = null;
            ps.fontColor = null;
            ps.boolValue = ps.shrinkToFit = ps.italic = ps.hidden = null;
            ps.faceName = null;
            ps.charset = null;
        }

        @Override
        void endElement(XlsxParser ps, String rawXml) throws TinyException, WordMLException {
            ps.currentFont.merge(ps.getDocument().getDocumentData().getStyleState().getDefaultFont());
            ps.getDocument().getDocumentData().getStyleState().addTextStyle(new TextStyle(ps.currentFont, ps.vertAlign,
                    ps.fontSize, ps.fontColor, ps.boolValue, ps.shrinkToFit, ps.italic, ps.hidden, ps.faceName));

            FontAttributes font = ps.getDocument().getDocumentData().getFont(ps.getDocument().getDocumentData().getStyleState().getTextStyle().font);

            // take over the family of the new style where the stored font has none set.
            int otherFamily = ps.getDocument().getDocumentData().getStyleState().getTextStyle().font.getFamily();
            // A stored font with family 8 takes the new style's family when that family is not 8.
            // A charset read from the font's children is applied as well.
            if (otherFamily != 8 && font.getFamily() == 8)
                font.setFamily(otherFamily);
            if (ps.charset != null)
                font.setCharset(ps.charset.intValue());
        }
    }
    private static class CellXfStartHandler extends ElementHandler {
        @Override
        void startElement(XlsxParser ps, String tagName, TagAttributes attrs) {
            ps.enterState(XlsxParser.cellXfTags);
        }
    }

    private static Map<String, ElementHandler> fontElements;
    private static Map<String, ElementHandler> paraElements;
    private static Map<String, ElementHandler> anchorElements;
    private static Map<String, ElementHandler> formatElements;
    private static Map<String, ElementHandler> pictureHandlers;
    private static Map<String, ElementHandler> colorHandlers;
    private static Map<String, ElementHandler> sheetDataElements;
    private static Map<String, ElementHandler> sheetViewElements;
    private static Map<String, ElementHandler> defNameElements;
    private static Map<String, ElementHandler> chartsheetHandlers;
    private static Map<String, ElementHandler> relationshipElements;
    private static Map<String, ElementHandler> themeElements;
    private static Map<String, ElementHandler> fillElements;
    private static Map<String, ElementHandler> drawingElements;
    private static class SheetDataStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetDataHandlers);
        }
    }
    private static class BottomBorderStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(bottomBorderTags);
        }
    }
    private static class BorderStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(borderTags);
        }
    }
    private static class CellStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetViewElements);
        }
    }
    private static class DrawingNameHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // try description first;
            String name = attrs.get("descr");
            // name is the fallback when descr is absent. With neither attribute, the debug check
            // trips and the picture keeps no name.
            if (name == null) {
                name = attrs.get("name");
            }
            if (name != null) {
                parser.drawingName = name;
                parser.currentPict.setName2(name);
            } else {
                Diagnostics.throwIfDebug();
            }
        }
    }
    private static class EmbedImageHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            String blipIdent = attrs.get("r:embed");
            // The image is resolved through the document's relationships.
            parser.loadImage(blipIdent, true);
        }
    }
    private static class ImageStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            parser.setScopeHandlers(XlsxParser.borderHandlers);
            parser.currentDrawing = new DrawingState();
            // The state is named after the current part, so ChartDrawingHandler can later match it
            // to its drawing part.
            parser.currentDrawing.drawingName = parser.archive.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.getZIndex2().setValue(1);
            parser.currentBlock.textWrapping = (new TextWrapping((byte) 110));

            // XML is captured only outside mc:Choice and mc:Fallback.
            if (parser.alternateState == 0) {
                try {
                    parser.stylesheet.beginCapture();
                } catch (IOException e) {
                    throw new WordMLException(e, 2, parser.getCurrentPath(),
                            parser.elementCount);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            try {
                // An embedded object or a locked picture is kept as it is, and its capture is
                // discarded. Otherwise the captured XML is loaded as a drawing.
                if (parser.currentObject != null) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.currentDrawing.pict = parser.currentObject;
                    parser.bodyStack.add(parser.currentDrawing);
                } else if (parser.currentPict.isLocked()) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.bodyStack.add(parser.currentDrawing);
                } else if (parser.alternateState == 0) {
                    parser.loadDrawing(parser.stylesheet.endCapture());
                }

                // Outside alternate content, the per-drawing state is cleared for the next anchor.
                if (parser.alternateState == 0) {
                    parser.currentDrawing = null;
                    parser.currentBlock = parser.currentPict = null;
                    parser.drawingName = null;
                    parser.currentObject = null;
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }
    private static class ChartPartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {

            try {
                // The current picture is wrapped as a chart object, which becomes both the current
                // block and the current object.
                parser.currentBlock = parser.currentObject = new ElementChartNative(parser.currentPict,
                        parser.document);

                String id = attrs.get("r:id");
                // The chart part's XML is read through the relationship, stored and parsed, and
                // the relationship id is kept.
                String file = IoUtils.joinPath("xl/drawings/", parser.archive.getRelationship(id).getTarget());
                byte[] txt = parser.archive.readPart(file);
                if (txt != null && txt.length > 0) {
                    String docTxt = new String(txt, "UTF8");
                    parser.currentObject.setDrawingXmlText(docTxt);
                    parser.currentObject.parseDrawingXml();
                    parser.currentObject.setDrawingRelId(id);
                }

                // now find and deal with the rels of this part;
                final String BACKSLASH = IoUtils.toBackslashes(file);
                int n = BACKSLASH.lastIndexOf('\\');

                // The relationships part sits in a "_rels" folder next to the part. Example:
                // "xl\charts\chart1.xml" gives "xl\charts\_rels\chart1.xml.rels".
                final String path =
                        BACKSLASH.substring(0, n) + "\\_rels" + BACKSLASH.substring(n) + ".rels";
                final byte[] colorsTxt = parser.archive.readPart(path);
                if (colorsTxt != null) {

                    final String s = new String(colorsTxt, "UTF8");
                    parser.currentObject.setColorsPart(IoUtils.toBackslashes(path), s);
                    XmlDocument xdoc = null;
                    try {
                        xdoc = XmlDocument.parse(new ByteArrayInputStream(colorsTxt));
                    } catch (TinyException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }

                    Iterator c = xdoc.selectNodes("ns",
                            "http://schemas.openxmlformats.org/package/2006/relationships", // $NON-NLS-1$
                            "//ns:Relationship").getNodes(); // $NON-NLS-1$
                    while (c.hasNext()) {
                        AbstractXmlElement node = (AbstractXmlElement) c.next();
                        String filename = node.readAttributeValue("Target");
                        String type = node.readAttributeValue("Type");
                        // User shape parts are kept as the chart's drawing part, and image parts
                        // as image parts. Of the other targets, only names starting with "colors"
                        // or "style" are kept.
                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(
                                type)) {
                            id = node.readAttributeValue("Id");
                            final String name = IoUtils.joinPath("xl/charts/", filename);

                            byte[] bytes = parser.archive.readPart(name);
                            final String txtStyle = new String(bytes, "UTF8");
                            parser.currentObject.setDrawingPart(new ElementChartNative.ChartDrawingPart(id, name,
                                    txtStyle));
                        } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(
                                type)) {
                            id = node.readAttributeValue("Id");
                            final String name = IoUtils.joinPath("xl/charts/", filename);

                            byte[] bytes = parser.archive.readPart(name);
                            parser.currentObject.addImagePart(new ElementChartNative.ImagePart(id, name, bytes));
                        } else if (filename != null) {
                            final String name = IoUtils.joinPath("xl/charts/", filename);

                            byte[] bytes = parser.archive.readPart(name);
                            // only the colors and style parts are kept;
                            if (filename.startsWith("colors") || filename.startsWith("style")) {
                                parser.currentObject.addImage(name, bytes);
                            }
                        }
                    }
                }

            } catch (UnsupportedEncodingException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            } catch (TinyException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }
    private static class ChartSizeHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            // The static offsets and extents are reset, and cx and cy are converted from EMU to
            // twips.
            offsetX = extentWidth = offsetY = extentHeight = 0;
            final int cx = Integer.parseInt(attrs.get("cx"));
            final int cy = Integer.parseInt(attrs.get("cy"));
            parser.currentBlock.setExtent(new Dimensions(LengthUnits.emuToTwips(cx), LengthUnits.emuToTwips(cy)));
        }

    }
    private static class AnchorPositionHandler extends ElementHandler {

        private AnchorPositionHandler() {

        }

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            offsetX = extentWidth = offsetY = extentHeight = 0;
            parser.setScopeHandlers(XlsxParser.cellFormatHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {

            // At the end tag the collected offsets set the anchor cell, and the width and height
            // are converted from EMU to twips.
            parser.currentDrawing.offset = new PointInt(offsetX, offsetY);

            parser.currentBlock.getAnchorCellX().setValue(offsetX);
            parser.currentBlock.getAnchorCellY().setValue(offsetY);
            parser.currentBlock.horizontalRelativeTo = (new RelativeTo((byte) 10));
            parser.currentBlock.verticalRelativeTo = new ReferenceFrame((byte) 20);

            parser.currentBlock.width = LengthUnits.emuToTwips(extentWidth);
            parser.currentBlock.height = LengthUnits.emuToTwips(extentHeight);
        }

    }
    private static class DrawingStartHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            // Follows the same flow as ImageStartHandler, but the children use colorHandlers.
            parser.setScopeHandlers(XlsxParser.colorHandlers);
            parser.currentDrawing = new DrawingState();
            parser.currentDrawing.drawingName = parser.archive.getCurrentPath();
            parser.currentBlock = parser.currentPict = parser.currentDrawing.pict;
            parser.currentBlock.getZIndex2().setValue(1);
            parser.currentBlock.textWrapping = (new TextWrapping((byte) 110));

            if (parser.alternateState == 0) {
                try {
                    parser.stylesheet.beginCapture();
                } catch (IOException e) {
                    throw new WordMLException(e, 2, parser.getCurrentPath(),
                            parser.elementCount);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            try {

                if (parser.currentObject != null) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.currentDrawing.pict = parser.currentObject;
                    parser.bodyStack.add(parser.currentDrawing);

                } else if (parser.currentPict.isLocked()) {
                    if (parser.alternateState == 0) {
                        parser.stylesheet.discardCapture();
                    }
                    parser.bodyStack.add(parser.currentDrawing);

                } else if (parser.alternateState == 0) {
                    parser.loadDrawing(parser.stylesheet.endCapture());
                }

                if (parser.alternateState == 0) {
                    parser.currentDrawing = null;
                    parser.currentBlock = parser.currentPict = null;
                    parser.drawingName = null;
                    parser.currentObject = null;
                }

            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }
    private static class ExtentWidthHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            // Each call replaces the value, so the number must arrive in one character event.
            extentWidth = Integer.parseInt(text);
        }
    }
    private static class ExtentHeightHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            extentHeight = Integer.parseInt(text);
        }
    }
    private static class OffsetXHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            offsetX = Integer.parseInt(text);
        }
    }
    private static class OffsetYHandler extends ElementHandler {

        @Override
        void characters(XlsxParser parser, String elementName, String text)
                throws WordMLException {

            offsetY = Integer.parseInt(text);
        }
    }
    // table range;
    private static class TableRangeHandler extends ElementHandler {

        @Override
        public void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            if (parser.paraStyle == null) {
                parser.paraStyle = ParaStyle.createStyleForHeader(parser.getDocument().getHeader(), 1);
            }

            // The ref is split at its colon as in TableRefHandler, but an existing range is
            // replaced through withOriginAndSize instead of being expanded.
            String startEnd = attrs.get("ref");
            String endString = startEnd.substring(startEnd.indexOf(":") + 1, startEnd.length());
            PointInt startPoint = CellRanges.CellRef.parsePoint(startEnd.substring(0, startEnd.indexOf(":")));
            PointInt EndPoint = CellRanges.CellRef.parsePoint(endString);

            if (parser.tableStyleProps == null) {
                parser.tableStyleProps = new TableStyleProps(startPoint, EndPoint);
            } else {
                parser.tableStyleProps = parser.tableStyleProps.withOriginAndSize(startPoint, EndPoint);

            }
        }
    }
    private static class NumberFormatsHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(handlersStyle);
        }
    }
    private static class DefinedNamesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(defNameElements);
        }
    }
    private static class CellStylesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetViewElements);
        }
    }
    private static class SheetDataElementsHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetDataElements);
        }
    }
    private static class PivotCacheHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            int cacheId = Integer.parseInt(attrs.get("cacheId"));
            String relId = attrs.get("r:id");
            // Each pivot cache is recorded with its numeric id and its relationship id.
            parser.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(cacheId, relId));
        }
    }
    private static class PivotCachesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(pivotCacheElements);
        }
    }
    // the element's XML is captured and stored on the workbook as is;
    private static class WorkbookXmlHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs)
                throws WordMLException {
            try {
                parser.stylesheet.beginCapture();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            try {
                // The captured XML of the element is stored unchanged on the workbook.
                parser.getDocument().getHeader().getWorkbook().getPreservedXml().setValue(
                        parser.stylesheet.endCapture());
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getCurrentPath(),
                        parser.elementCount);
            }
        }
    }
    private static class SheetsHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(sheetHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String elementName)
                throws TinyException, WordMLException {
            // Renumbers names the same way WorkbookHandler does. Example: with sheet 2 dropped, a
            // name on sheet 3 becomes 2.
            if (parser.removedSheetIndex == -1) {
                return;
            }
            // sheet-local names after the removed sheet move down one sheet;
            Iterator iterator = parser.getDocument().getHeader().getWorkbook().getDefinedNames();
            while (iterator.hasNext()) {
                ElementWorkbook.DefinedName name = (ElementWorkbook.DefinedName) iterator.next();
                if (name.getLocalSheetId().isSet() && name.getLocalSheetId().getValue() >= parser.removedSheetIndex) {
                    name.getLocalSheetId().setValue(name.getLocalSheetId().getValue() - 1);
                }
            }
        }
    }
    private static class SheetHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {

            String name = attrs.get("name");
            // the WR_DATA sheet is dropped unless the first option bit is set;
            if (name.equals("WR_DATA") && (parser.options & 1) == 0) {
                // The dropped sheet's position is remembered, and the first sheet and active tab
                // move down by one when they are at or after it. Example: with removed index 1 and
                // active tab 2, the active tab becomes 1.
                parser.removedSheetIndex = parser.sheetCount;
                if (parser.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= parser.removedSheetIndex) {
                    parser.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(
                            parser.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                }
                if (parser.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= parser.removedSheetIndex) {
                    parser.getDocument().getHeader().getWorkbook().getActiveTab().setValue(
                            parser.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
                }
                return;
            }
            // Only the state "hidden" marks the sheet hidden; other states, such as "veryHidden",
            // do not.
            boolean hidden = attrs.get("state") != null && attrs.get("state").equals("hidden");
            parser.getDocument().getHeader().getWorkbook().addSheet(name, Integer.parseInt(attrs.get("sheetId")),
                    attrs.get("r:id"), hidden);
        }
    }
    private static class WorkbookPropertiesHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.setScopeHandlers(workbookPropertyElements);
        }

        @Override
        void endElement(XlsxParser parser, String elementName) {
            parser.applyWorkbookProperties(parser.document.getHeader().getWorkbookProperties());
        }
    }
    private static class BookViewHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            parser.viewCount++;
            // Only the first visible view sets the first sheet and the active tab; later views are
            // only counted.
            if (parser.activeViewIndex != -1) {
                return;
            }
            if ("hidden".equals(attrs.get("visibility"))) {
                return;
            }
            // the first visible view sets the first and active sheets;
            parser.activeViewIndex = parser.viewCount - 1;
            String firstSheet = attrs.get("firstSheet");
            if (firstSheet != null && firstSheet.length() > 0) {
                parser.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(firstSheet));
            }
            String activeTab = attrs.get("activeTab");
            if (activeTab != null && activeTab.length() > 0) {
                parser.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(activeTab));
            }
        }
    }
    private static class CodeNameHandler extends ElementHandler {

        @Override
        void handleStart(XlsxParser parser, String elementName, OpenXmlFormat.XmlAttributeMap attrs) {
            String codeName = attrs.get("codeName");
            if (codeName != null && codeName.length() > 0) {
                parser.getDocument().getHeader().getWorkbook().getCodeName().setValue(codeName);
            }
        }
    }

    private static Map<String, ElementHandler> styleHandlers;
    private static Map<String, ElementHandler> tableRangeHandlers;
    private Boolean hiddenFlag;
    private static class TableStyleInfoHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.currentTable.getProps().addCellProps(new StringProperty(attributes.get("name")));
            Boolean firstColumn = null, lastColumn = null, rowStripes = null, columnStripes = null;
            String value = attributes.get("showFirstColumn");
            // Each show flag is parsed only when present and stays null otherwise.
            if (value != null)
                firstColumn = parseBoolean(value);
            value = attributes.get("showLastColumn");
            if (value != null)
                lastColumn = parseBoolean(value);
            value = attributes.get("showRowStripes");
            if (value != null)
                rowStripes = parseBoolean(value);
            value = attributes.get("showColumnStripes");
            if (value != null)
                columnStripes = parseBoolean(value);
            String name2 = attributes.get("name");
            // The flags are merged into range props read earlier for this table, or they start new
            // props. After the props are handed to the table, the field is cleared for the next
            // table.
            if (thiz.tableStyleProps == null)
                thiz.tableStyleProps = new TableStyleProps(firstColumn, lastColumn, rowStripes, columnStripes, name2);
            else
                thiz.tableStyleProps = thiz.tableStyleProps.merge(firstColumn, null, lastColumn, null, rowStripes,
                        columnStripes, name2);
            thiz.currentTable.getProps().addTableStyle(thiz.tableStyleProps);
            thiz.tableStyleProps = null;
        }
    }
    private static class AutoFilterRefHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            if (thiz.paraStyle == null)
                thiz.paraStyle = ParaStyle.createStyleForHeader(thiz.getDocument().getSettings(), 1);
            // Handles the range the same way as TableRangeHandler.
            String ref = attributes.get("ref"), ref2 = ref.substring(ref.indexOf(":") + 1, ref.length());
            PointInt start = CellRanges.Address.parsePoint(ref.substring(0, ref.indexOf(":"))),
                    end = CellRanges.Address.parsePoint(ref2);
            if (thiz.tableStyleProps == null)
                thiz.tableStyleProps = new TableStyleProps(start, end);
            else
                thiz.tableStyleProps = thiz.tableStyleProps.withOriginAndSize(start, end);
        }
    }
    private static class WorksheetRelHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.worksheet.addSharedString(attributes.get("r:id"));
        }
    }
    private static class StateOHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            thiz.setScopeHandlers(styleHandlers);
        }
    }
    /**
     * A parse state defines where parsing is.
     */
    private static class ParseState {
        public ElementPara para;
        public ElementChar charStart;
        public ElementChar lastChar;
        public ElementChar currentChar;
        public ListBody body;
        public ElementTable table;
        public ArrayList tableStack;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public ArrayList pendingStates;
        public boolean inText;
        public StringBuffer textBuffer;
        public int depth;
        public PageHeader header;
        public int state;

        public static final int STATE_NONE = 0;
        public static final int STATE_RUN = 1;
        public static final int STATE_TEXT = 2;
        public static final int STATE_CHAR = 3;
        public static final int STATE_PARA = 4;
        public static final int STATE_TABLE = 5;

        public ParseState() {
            para = null;
            currentChar = null;
            lastChar = null;
            charStart = null;
            table = null;
            tableStack = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pendingStates = new ArrayList();
            inText = false;
            body = null;
            textBuffer = new StringBuffer();
            depth = -1;
            header = null;
            state = STATE_NONE;
        }

        /**
         * The copy shares the body, table, row, cell and props objects with the original. It gets
         * its own pendingStates list and a new buffer with the same contents, so edits to the list
         * and buffer stay in the inner scope.
         */
        public ParseState(ParseState copy) {
            this.para = copy.para;
            this.charStart = copy.charStart;
            this.lastChar = copy.lastChar;
            this.currentChar = copy.currentChar;
            this.body = copy.body;
            this.table = copy.table;
            this.tableStack = copy.tableStack;
            this.row = copy.row;
            this.cell = copy.cell;
            this.tableProps = copy.tableProps;
            this.rowProps = copy.rowProps;
            this.cellProps = copy.cellProps;
            this.pendingStates = new ArrayList();
            this.pendingStates.addAll(copy.pendingStates);
            this.inText = copy.inText;
            this.textBuffer = copy.textBuffer;
            this.textBuffer = new StringBuffer(copy.textBuffer.toString());
            this.depth = copy.depth;
            this.header = copy.header;
            this.state = copy.state;
        }
    }
    private static class TextRunHandler extends ElementHandler {
        private StringBuffer textBuffer;

        @Override
        void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) throws WordMLException, TinyException {
            // The buffer is emptied at each start tag, so only this element's text is collected.
            if (textBuffer == null)
                textBuffer = new StringBuffer();
            else
                textBuffer.delete(0, textBuffer.length());
        }

        @Override
        void characters(XlsxParser thiz, String name, String text) {
            textBuffer.append(text);
        }

        @Override
        void endElement(XlsxParser thiz, String name) throws TinyException, WordMLException {
            AssertException._assert(thiz.currentElementScope().state != ParseState.STATE_TEXT);
            String text = textBuffer.toString();
            // When not in text and the current run differs from the start run, a generated run
            // built from charStart is merged into a trailing type 3 element or appended.
            if (!thiz.currentElementScope().inText && !thiz.currentElementScope().currentChar.equals(thiz.currentElementScope().charStart)) {
                // get new currentChar
                thiz.currentElementScope().currentChar = new ElementChar(thiz.currentElementScope().charStart);
                thiz.currentElementScope().currentChar.generated = true;
                // already a run element in there?
                Element element = thiz.pollElement();
                if (element != null && element.getType() == 3) {
                    ((ElementChar) element).merge(thiz.currentElementScope().currentChar);
                    thiz.currentElementScope().currentChar = thiz.currentElementScope().lastChar = (ElementChar) element;
                } else {
                    thiz.currentElementScope().body.addLinked(thiz.currentElementScope().currentChar);
                }
                thiz.currentElementScope().lastChar = thiz.currentElementScope().currentChar;
            }
            Element poll = thiz.pollElement();
            ElementChar currentRun = thiz.currentElementScope().currentChar;
            ElementText element = null;
            // Text that directly follows a text element (type 9) is appended to it instead of
            // starting a new element.
            if (poll != null && poll.getType() == 9) {
                element = (ElementText) poll;
                element.append2(text);
                text = element.getText();
            } else {
                element = new ElementText(text);
                thiz.currentElementScope().body.addLinked(element);
            }
            // The run's language slot is chosen from the text.
            currentRun.setLanguage(chooseLanguage(text, currentRun));

            // if the text contains linebreaks we have to chop it up
            int idx = text.indexOf('\n');
            if (idx == -1)
                return;
            // Example: "a\n\nb" becomes text "a", two line ends and text "b", while "a\n" becomes
            // "a" and one line end.
            while (true) {
                idx = text.indexOf('\n');
                if (idx == -1)
                    return;
                element.setText(text.substring(0, idx));
                for (text = text.substring(idx); text.length() > 0 && text.charAt(0) == '\n'; text = text.substring(1))
                    thiz.currentElementScope().body.addLinked(new ElementEoln(1));
                if (text.length() == 0)
                    return;
                element = new ElementText(text);
                thiz.currentElementScope().body.addLinked(element);
            }
        }
    }
    // Handles the font attributes.
    private static class StrikeOffHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // Strike-through is turned on, whatever the val attribute says.
            thiz.currentElementScope().currentChar.setStrikeout(ToggleProp.ON);
        }
    }
    // Handles the font attributes.
    private static class ColorHandler2 extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // A theme color is used whether or not a table style is open, and a tint adds two
            // values.
            if (thiz.tableStyle != null) {
                String theme = attributes.get("theme");
                if (theme != null) {
                    int idx = Integer.parseInt(theme);
                    RgbProperty rgb = new RgbProperty(thiz.getDocument().getSettings().getTheme().getColor(idx));
                    String value = attributes.get("tint");
                    Integer[] tints;
                    if (value != null) {
                        Diagnostics.throwIfDebug();
                        tints = ColorProperty.parseLumPair(value);
                    } else {
                        tints = new Integer[]{null, null};
                    }
                    thiz.currentElementScope().currentChar.setColor(new ColorProperty(rgb, theme, tints[0], tints[1]));
                    return;
                }
            }
            String theme = attributes.get("theme");
            if (theme != null) {
                int idx = Integer.parseInt(theme);
                RgbProperty rgb = new RgbProperty(thiz.getDocument().getSettings().getTheme().getColor(idx));
                String value = attributes.get("tint");
                Integer[] tints;
                if (value != null)
                    tints = ColorProperty.parseLumPair(value);
                else
                    tints = new Integer[]{null, null};
                thiz.currentElementScope().currentChar.setColor(new ColorProperty(rgb, theme, tints[0], tints[1]));
                return;
            }
            String color = null;
            // For types 9 and 11, an rgb value longer than six digits is cut to its last six;
            // otherwise an indexed color, if present, is taken from the palette and wins. Other
            // document types use only theme colors.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11) {
                color = attributes.get("rgb");
                if (color != null && color.length() > 6)
                    color = color.substring(color.length() - 6);
                else {
                    String value = attributes.get("indexed");
                    if (value != null) {
                        int i = Integer.parseInt(value);
                        RgbColor rgb = thiz.getDocument().getSettings().getPalette().getIndexedColor(i);
                        thiz.currentElementScope().currentChar.setColor(new ColorProperty(new RgbColor(rgb), i));
                        return;
                    }
                }
            }
            if (color == null)
                return;
            thiz.currentElementScope().currentChar.setColor(new ColorProperty(color));
        }
    }
    private static class FontFamilyHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            if (thiz.fontAttributes == null)
                return;
            // Uses the same family mapping as FontFamilyHandler2, plus "0" giving 8; any other
            // value fails the assertion.
            String value = attributes.get("val").toLowerCase();
            if (value.equals("5"))
                thiz.fontAttributes.setFamily(2);
            else if (value.equals("3"))
                thiz.fontAttributes.setFamily(3);
            else if (value.equals("1"))
                thiz.fontAttributes.setFamily(6);
            else if (value.equals("4"))
                thiz.fontAttributes.setFamily(5);
            else if (value.equals("2"))
                thiz.fontAttributes.setFamily(4);
            else if (value.equals("0"))
                thiz.fontAttributes.setFamily(8);
            else
                AssertException._assert(false);
        }
    }
    private static class ColorIndexHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            // The value is parsed as decimal for types 9 and 11 and as hexadecimal otherwise.
            thiz.fontAttributes.setColorIndex(Integer.parseInt(attributes.get("val"), thiz.formatVersion == 9 || thiz.formatVersion == 11 ? 10 : 16));
        }
    }
    private static class FontHandler extends ElementHandler {
        @Override
        public void handleStart(XlsxParser thiz, String name, XmlAttributeMap attributes) {
            FontAttributes font = new FontAttributes();
            font.setName(attributes.get("val"));
            // The resolved font stays on fontAttributes for the run handlers. Without a font
            // table, the children use sheetElements.
            thiz.fontAttributes = thiz.document.getSettings().resolveFont(font);
            if (!thiz.document.getSettings().hasFontTable())
                thiz.setScopeHandlers(sheetElements);
        }

        @Override
        void endElement(XlsxParser thiz, String name) {
            // For types 9 and 11 the font is kept past the end tag, so the run's end handler can
            // apply it and then clear it.
            if (thiz.formatVersion == 9 || thiz.formatVersion == 11)
                return;

            thiz.fontAttributes = null;
        }
    }
    private static class AppendFontSchemeHandler extends ElementHandler {
        @Override
        public void characters(XlsxParser thiz, String name, String text) {
            thiz.document.getSettings().setFontScheme(thiz.document.getSettings().getFontScheme() + text);
        }
    }
}
