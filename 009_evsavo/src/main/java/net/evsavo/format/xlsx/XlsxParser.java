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

public class XlsxParser extends PartBase {

    /** Adds the zero-based value of the "id" attribute to the referenced ids. */
    private static class IdListHandler extends ElementHandler {
        private IdListHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            String id = attributeMap.getValue("id");
            // Ids in the file are one-based: "id" 3 is stored as 2. A missing or non-numeric id
            // makes parseInt throw NumberFormatException.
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
            // SAX may split text across several callbacks, so the pieces are appended until the
            // element ends.
            parser.textBuffer = parser.textBuffer + charData;
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            Diagnostics.throwIfDebug();
            parser.worksheet.setPageHeader(3, parser.parsePageHeader(parser.textBuffer));
            // The buffer is cleared so the next header element starts empty.
            parser.textBuffer = "";
        }
    }

    /** Reads the "ref" attribute (a range or a single cell) as the worksheet's extent. */
    private static class DimensionHandler extends ElementHandler {
        private DimensionHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            String ref = attributeMap.getValue("ref");
            // If parseRange returns null, the dimension is left unchanged. A single cell becomes
            // both the start and the end.
            if (ref.indexOf(':') != -1) {
                CellRanges.CellAddress[] range = CellRanges.parseRange(ref);
                if (range != null) {
                    parser.worksheet.setDimensionStart(range[0].toPoint());
                    parser.worksheet.setDimensionEnd(range[1].toPoint());
                }
                return;
            }
            PointInt point = new CellRanges.CellAddress(ref).toPoint();
            parser.worksheet.setDimensionStart(point);
            parser.worksheet.setDimensionEnd(point);
        }
    }

    private static class SheetViewsHandler extends ElementHandler {
        private SheetViewsHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            parser.setScopeHandlers(XlsxParser.sheetViewsHandlers);
        }
    }

    private static class BooleanHandler extends ElementHandler {
        private BooleanHandler() {
            super();
        }

        @Override
        public void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            parser.booleanValue = XlsxParser.parseBoolean(attributeMap.getValue("val"));
        }
    }

    private static class DefinedNameHandler extends ElementHandler {
        private DefinedNameHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attributeMap.getValue("name"));
            String localSheetId = attributeMap.getValue("localSheetId");
            if (localSheetId != null) {
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(localSheetId));
            }
            String hidden = attributeMap.getValue("hidden");
            if (hidden != null) {
                // Only "1" or "true" mark the name hidden; any other value clears the flag.
                parser.currentDefinedName.hidden = hidden.equals("1") || hidden.equals("true");
            }
            // The name is added to the workbook at its start tag, and its formula text is filled
            // in by later callbacks.
            parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String tag, String charData) throws WordMLException {
            parser.currentDefinedName.setFormula(parser.currentDefinedName.getFormula() + charData);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // Only this reference is dropped; the name stays in the workbook.
            parser.currentDefinedName = null;
        }
    }

    private static class WorkbookHandler extends ElementHandler {
        private WorkbookHandler() {
            super();
        }

        @Override
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) {
            parser.setScopeHandlers(XlsxParser.workbookHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // A value of -1 means no sheet was removed, so local sheet ids stay as read.
            if (parser.removedSheetIndex == -1) {
                return;
            }
            // Shift the local sheet ids of defined names that follow the removed sheet.
            Iterator iterator = parser.getDocument().getHeader().getWorkbook().getDefinedNames();
            while (iterator.hasNext()) {
                ElementWorkbook.DefinedName name = (ElementWorkbook.DefinedName) iterator.next();
                // Ids at or after the removed index move down by one. For example, with removed
                // index 1, id 3 becomes 2 and id 0 is unchanged.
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
            // activeTab starts at -1, so a workbook whose views never set it ends up on tab 0.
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
            if (parser.tableParaStyle == null) {
                parser.tableParaStyle = ParaStyle.createDefault(parser.getDocument().getHeader(), 1);
            }
            String ref = attributeMap.getValue("ref");
            // ref must contain a colon: without one, substring(0, -1) on the next line throws
            // StringIndexOutOfBoundsException.
            String end = ref.substring(ref.indexOf(":") + 1, ref.length());
            PointInt startPoint = CellRanges.CellAddress.parsePoint(ref.substring(0, ref.indexOf(":")));
            PointInt endPoint = CellRanges.CellAddress.parsePoint(end);
            if (parser.tableStyleProps == null) {
                parser.tableStyleProps = new TableStyleProps(startPoint, endPoint);
            } else {
                // A later ref widens the existing properties instead of replacing them.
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
            // With radix 16, "FF" parses as 255; with radix 10 the same text throws
            // NumberFormatException.
            parser.currentFont.setValue(Integer.parseInt(attributeMap.getValue("val"),
                    parser.formatVersion != 9 && parser.formatVersion != 11 ? 16 : 10));
        }
    }

    /**
     * Pairs an open element's name with the handler map for its children. A null map means the
     * nearest enclosing scope's map applies.
     */
    private static class HandlerScope {
        public String name;
        public Map<String, ElementHandler> handlers;

        public HandlerScope(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

    /**
     * Base handler whose callbacks do nothing; subclasses override only the ones they need.
     */
    private static class ElementHandler {
        void handleStart(XlsxParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributeMap) throws WordMLException,
                TinyException {
        }

        void characters(XlsxParser parser, String tag, String charData) throws WordMLException {
        }

        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
        }
    }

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
    private TableStyles tableStyles;
    private ParaStyle tableParaStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList<TableStyle> styleList;
    public TableStyle currentTableStyle;
    private XmlSaxHandler saxHandler;
    private ProcessReport report;
    private Document document;
    private int formatVersion;
    private ThemeElement pptxGroup;
    private boolean inPart;
    private boolean inStyleSheet;
    private Map<Integer, ElementCellProps> cellPropsByIndex = new HashMap<Integer, ElementCellProps>();
    private Element2 currentPart;
    private ListWrapper headerItems = new ListWrapper();
    private ListWrapper nameStack = new ListWrapper();
    private ListWrapper partStack = new ListWrapper();
    private ParaStyle paraStyle;
    private ElementWorkbook.DefinedName currentDefinedName;
    private static Logger log = Logger.getLogger(XlsxParser.class);
    private ElementWorksheet worksheet;
    private ElementTable currentTable;
    private int partIndex;
    private ArrayList<ListBody> sharedStrings;
    private ArrayList<DrawingState> drawingStates;
    private int currentDrawingIndex;
    private Map<Integer, CellRef> blockMap;
    private PointInt cellPoint;
    private int rowIndex = 0;
    /**
     * -1 means no view has set the active tab yet.
     */
    private int activeTab = -1;
    private int sheetIndex;
    /**
     * -1 means no sheet was removed.
     */
    private int removedSheetIndex = -1;
    private FontAttributes currentFont;
    private boolean inCell;
    private String textBuffer = "";
    private ArrayList<Integer> referencedIds;
    private int rowCount = 0;
    private ElementBlock currentBlock;
    private ElementPict currentPict;
    private ElementChartNative currentChart;
    public Relationship relationship;
    private DrawingState currentDrawing;
    private String imageRelId;
    private Map<String, Integer> attributeIndexes;
    private boolean hasHandlers;
    private boolean nestedParse;
    private List<HandlerScope> elementStack;
    private int elementCount;
    /**
     * -1 means nothing is being skipped; otherwise it is the depth where skipping began.
     */
    private int skipDepth;
    private ElementHandler currentHandler;
    private String currentElementName;
    private static final int ALTERNATE_NONE = 0;
    private static final int ALTERNATE_CHOICE = 1;
    private static final int ALTERNATE_FALLBACK = 2;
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
    private ListWrapper stateStack;
    protected int sourceIndex;
    OfficePackage archive;
    private String imageTargetId;
    private String objectRelId;
    private ElementObject currentObject;
    private float defaultCharWidth = 4 * 27.875f;
    private float defaultRowHeight = 49.72F;
    private final int twipsPerPoint = 20;
    private static TextMetrics measurer = TextMetrics.DEFAULT;
    private boolean trimAggressively = false;
    private boolean firstSheet = true;
    private static Map<String, ColorAttributes> namedColors;
    private static int paperWidthIndex;
    private static int paperHeightIndex;
    private static int marginIndex;
    private static int scaleIndex;
    /**
     * These two tables are read by index together: widths[i] pairs with heights[i].
     */
    private static final int[] standardPageWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] standardPageHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    public ElementWorksheet getWorksheet() {
        return worksheet;
    }

    @Override
    public void reset() {
        // This clears the drawing and block state for a new part; -1 means no current drawing.
        drawingStates = new ArrayList<DrawingState>();
        currentDrawingIndex = -1;
        blockMap = new HashMap<Integer, CellRef>();
    }

    @Override
    public void setIndex(int index) {
        this.partIndex = index;
    }

    private void pushElementScope() {
        stateStack.add(new ParseState());
    }

    private void pushStateCopy(ParseState currentState) {
        stateStack.add(new ParseState(currentState));
    }

    private void popElementScope() {
        stateStack.pop();
    }

    private ParseState currentElementScope() {
        return (ParseState) stateStack.peek();
    }

    /**
     * This sets the map on the innermost open element, so it governs that element's descendants
     * and ends with that element.
     */
    private void setScopeHandlers(Map<String, ElementHandler> handlersTableRef) {
        elementStack.get(elementStack.size() - 1).handlers = handlersTableRef;
    }

    private String parentElementName() {
        // This needs at least two open elements.
        return elementStack.get(elementStack.size() - 2).name;
    }

    public XlsxParser(OfficePackage archive, int flags) {
        this.archive = archive;
        // Without an archive, the document type defaults to 9.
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
        pushElementScope();
        // The root scope writes into the document body.
        currentElementScope().body = document.getBody();
        attributeIndexes = new HashMap<String, Integer>();
        drawingStates = new ArrayList<DrawingState>();
        sourceIndex = flags;
        String trim = EvsavoReports.getProperty("trim.tables");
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
        // The temporary archive is used only for this stream; finally restores the previous one
        // even when parsing fails.
        OfficePackage savedArchive = archive;
        try {
            OfficePackage tempArchive = new OfficePackage(9, stream);
            archive = tempArchive;
            tempArchive.setHandler(this);
            tempArchive.process();
        } catch (TinyException e) {
            // A wrapped WordMLException is rethrown as is; any other failure is wrapped with the
            // current element path and count.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            throw new WordMLException(e, 2, getCurrentPath(), this.getElementCount());
        } finally {
            archive = savedArchive;
        }
    }

    @Override
    public String getCurrentPath() {
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < elementStack.size(); i++)
            sbuf.append(elementStack.get(i).name).append('/');
        // The path keeps its trailing slash, for example "x:worksheet/x:sheetData/". It is empty
        // when no element is open.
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
        // A new SAX handler sends the following elements through beginElement again.
        hasHandlers = false;
    }

    @Override
    public void fixWorksheetRows() {
        ElementWorksheet sheet = null;
        // Each table is paired with the worksheet just before it, and the sheet is widened to the
        // table's first row.
        for (Iterator i = this.document.getBody().iterator(); i.hasNext(); ) {
            Element elem = (Element) i.next();
            if (elem instanceof ElementWorksheet) {
                sheet = (ElementWorksheet) elem;
                continue;
            }
            if (elem instanceof ElementTable && sheet != null) {
                ElementTable table = (ElementTable) elem;
                if (table.getRowCount() != 0 && sheet.getColumnCount() < table.getRow(0).getCellCount()) {
                    for (int j = sheet.getColumnCount(); j < table.getRow(0).getCellCount(); j++)
                        sheet.addColumn(j, 0, 1057);
                    // After one table the pairing is cleared, so a worksheet widens at most the
                    // table right after it.
                    sheet = null;// Don't reference worksheet for another table
                    continue;
                }
                sheet = null;
                continue;
            }
            Diagnostics.throwIfDebug();
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, XmlAttributes xmlAttributes) throws TinyException {
        try {
            // The name and scope are pushed for every element, even skipped or unhandled ones, so
            // they stay balanced with the unconditional pops in endElement.
            String tag = qualifiedName(namespaceURI, localName);
            nameStack.add(qName);
            this.elementCount++;
            elementStack.add(new HandlerScope(tag));
            currentHandler = null;
            if (!hasHandlers) {
                beginElement(tag, xmlAttributes);
                return;
            }
            // While inside a part or the style sheet, every element is also copied into an
            // Element2 tree, including skipped ones.
            if (inPart || inStyleSheet) {
                Element2 element = new Element2(tag);
                copyAttributes(xmlAttributes, element);
                partStack.add(element);
                currentPart.addChild(element);
                currentPart = element;
            }
            // The alternate-content state is set before the skip check, so it is tracked inside
            // skipped subtrees too.
            if (tag.equals("mc:Choice"))
                alternateState = ALTERNATE_CHOICE;
            else if (tag.equals("mc:Fallback"))
                alternateState = ALTERNATE_FALLBACK;
            if (skipDepth != -1 && elementStack.size() >= skipDepth)
                return;
            // Use the handler map of the nearest enclosing element that has one.
            for (ListIterator<HandlerScope> it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious(); ) {
                HandlerScope state = it.previous();
                if (state.handlers == null)
                    continue;
                currentHandler = state.handlers.get(tag);
                if (currentHandler == null) {
                    int colon = tag.indexOf(':');
                    if (colon > 0) {
                        String prefix = tag.substring(0, colon);
                        // An unknown tag with prefix x, o or v starts skipping its whole subtree.
                        // Any other unknown tag is ignored alone, and its children are still
                        // looked up.
                        if (prefix.equals("x") || prefix.equals("o") || prefix.equals("v"))
                            skipDepth = elementStack.size();
                    }
                    return;
                }
                currentElementName = tag;
                // currentElementName is set first so that text callbacks for this element carry
                // its tag.
                currentHandler.handleStart(this, tag, new OpenXmlFormat.XmlAttributeMap(xmlAttributes));
                break;
            }
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws TinyException {
        nameStack.remove(nameStack.size() - 1);
        if (inPart || inStyleSheet) {
            partStack.remove(partStack.size() - 1);
            // When the mirror stack empties, currentPart stays on the last root element.
            if (partStack.size() != 0)
                currentPart = (Element2) partStack.peek();
            // Theme colors are resolved only when styleSheet closes, so every fill, border and
            // text style has been read. Only entries with at least one themed color are rewritten.
            if (inStyleSheet && localName.equals("styleSheet")) {
                // Replace theme color references with the theme's actual colors.
                ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                for (int i = 0;i < workbook.getFillCount();i++) {
                    Background fill = workbook.getFill(i);
                    ColorProperty foreColor = resolveColor(workbook, fill.getForeColor());
                    ColorProperty backColor = resolveColor(workbook, fill.getBackColor());
                    if (backColor != null || foreColor != null)
                        workbook.setFill(i, fill.copyWith(backColor, foreColor, null, null, null, null));
                }
                for (int i = 0; i < workbook.getBorderCount(); i++) {
                    CellBorders orig = workbook.getCellBorders(i);
                    ColorProperty leftColor = resolveColor(workbook, orig.getLeft().getColor());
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
            // trimTable runs before the worksheet handler's own endElement.
            if (tag.equals("x:worksheet"))
                trimTable();
            // Elements inside a skipped subtree get no endElement callback, matching the missing
            // handleStart.
            if (skipDepth == -1)
                // Use the handler map of the nearest enclosing element that has one.
                for (ListIterator<HandlerScope> it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious(); ) {
                    HandlerScope state = it.previous();
                    if (state.handlers == null)
                        continue;
                    ElementHandler handler = state.handlers.get(tag);
                    if (handler != null)
                        handler.endElement(this, tag);
                    // The search stops at the first scope with a map, whether or not it has a
                    // handler, just as startElement does.
                    break;
                }
            // The scope is popped only after the handler runs, so the handler still sees its own
            // scope and parentElementName works.
            elementStack.remove(elementStack.size() - 1);
            currentHandler = null;
            // Leaving any alternate-content element resets the state, including a Choice nested in
            // AlternateContent.
            if (tag.equals("mc:Choice") || tag.equals("mc:Fallback") || tag.equals("mc:AlternateContent"))
                alternateState = ALTERNATE_NONE;
            // Skipping ends when the skipped element itself is popped. For example, with skipDepth
            // 4, closing that element leaves size 3.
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
        // With no table or no rows, the worksheet's column count is left unchanged.
        if (table2 == null || table2.getRowCount() == 0)
            return;
        if (trimAggressively) {
            // Start at the right and drop empty cells until a cell that holds something.
            for (int i = 0; i < table2.getRowCount(); i++) {
                ElementRow row2 = table2.getRow(i);
                int fixedSize = row2.getCellCount();
                // Cells are dropped from the right until one has a value, a formula, content, a
                // column span or a merge. For example, 5 cells with the last two empty give
                // fixedSize 3, and 2 cells are removed.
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
        int initWidth = maxColumnCount(table2);
        this.worksheet.setColumnCount(initWidth);
        for (int k = 0; k < table2.getRowCount(); k++) {
            ElementRow row = table2.getRow(k);
            // For example, a 3-cell row in a 5-column table lacks 2 cells. Its missing width is
            // the sum of the widths of columns 3 and 4.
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
        // Layout runs only after every row has been trimmed and padded.
        table2.layout();
    }

    private ColorProperty resolveColor(ElementWorkbook workbook, ColorProperty orig) {
        // This returns null for absent or non-themed colors so callers keep the original entry.
        // The resolved color keeps its theme index.
        if (orig == null || !orig.isThemed()) {
            return null;
        }
        return new ColorProperty(workbook.getThemeColor(orig.getThemeIndex()), orig.getThemeIndex());
    }

    @Override
    public void characters(char[] chars, int i, int i1) throws TinyException {
        try {
            // currentHandler is cleared at every start and end tag. Only text that comes before
            // the first child element reaches the handler; text after a child and text of
            // unhandled elements is dropped.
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
}
