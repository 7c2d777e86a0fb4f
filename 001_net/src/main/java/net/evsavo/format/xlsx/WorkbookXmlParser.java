package net.evsavo.format.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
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
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsBorder;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.AttributeAccessor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackageLoader;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.SheetUtil;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportCounter;

import org.apache.log4j.Logger;

/**
 * Excel SAX parser.
 */
public class WorkbookXmlParser extends SheetParser {

    /**
     * Picture state collected while an anchor in a drawing part is read.
     */
    private static class ExcelDrawing {
        public String name;
        public ElementPict picture;
        public PointInt position;
        public PointInt size;
        public PointInt offset;
        ElementDrawing drawing;

        /**
         * A new drawing starts at zero position, size and offset, with no left or right padding.
         */
        public ExcelDrawing() {
            picture = new ElementPict();
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);
            position = new PointInt(0, 0);
            size = new PointInt(0, 0);
            offset = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * Per-nesting state, one entry for each open element.
     */
    private static class StackVars {
        public String name;

        /** Element name to control mapping in effect for this nesting (null if none). */
        public Map bodyMap;

        public StackVars(String name) {
            this.name = name;
            bodyMap = null;
        }
    }

    /**
     * Base control with no-op handlers. A control overrides only the events it handles, for
     * elements mapped to it in a body map.
     */
    private static class XlsxControl {
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
        }

        void handleText(WorkbookXmlParser parser, String localName, String characters) throws WordMLException {
        }

        void handleEnd(WorkbookXmlParser parser, String qName) throws TinyException, WordMLException {
        }
    }

    private static Map corePropsMap;
    private static Map definedNamesMap;
    private static Map tableMap;
    private static Map workbookMap;
    private static Map sheetsMap;
    private static Map workbookPrMap;
    private static Map styleSheetMap;
    private static Map externalReferencesMap;
    private static Map calcPrMap;
    private static Map bookViewsMap;
    private static Map numFmtsMap;
    private static Map fontsMap;
    private static Map fontMap;
    private static Map fillsMap;
    private static Map fillMap;
    private static Map patternFillMap;
    private static Map gradientFillMap;
    private static Map bordersMap;
    private static Map borderMap;
    private static Map cellStyleXfsMap;
    private static Map cellXfsMap;
    private static Map xfMap;
    private static Map sharedStringsMap;
    private static Map cellStylesMap;
    private static Map dxfsMap;
    private static Map tableStylesMap;
    private static Map drawingMap;
    private static Map colorsMap;
    private static Map indexedColorsMap;
    private static Map mruColorsMap;
    private static Map stringItemMap;
    private static Map richRunMap;
    private static Map runPropsMap;
    private static Map phoneticRunMap;
    private static Map sheetPrMap;
    private static Map dimensionMap;
    private static Map sheetViewsMap;
    private static Map sheetFormatPrMap;
    private static Map colsMap;
    private static Map sheetDataMap;
    private static Map worksheetMap;
    private static Map rowMap;
    private static Map cellMap;
    private static Map mergeCellsMap;
    private static Map hyperlinksMap;
    private static Map printOptionsMap;
    private static Map pageMarginsMap;
    private static Map pageSetupMap;
    private static Map headerFooterMap;
    private static Map rowBreaksMap;
    private static Map colBreaksMap;
    private static Map drawingRelMap;
    private static Map tablePartsMap;
    private static Map tableColumnsMap;
    private static Map autoFilterMap;
    private static Map twoCellAnchorMap;
    private static Map oneCellAnchorMap;
    private static Map absoluteAnchorMap;
    private static Map anchorFromMap;
    private static Map anchorToMap;
    private static Map pictureMap;
    private static Map graphicFrameMap;
    private TableStyles tableStyles;
    private ParaStyle tableParaStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList items;
    public TableStyle tableStyle;
    private XmlSaxReader xmlReader;
    private ProcessReport process;
    private Document document;
    private int templateFormat;
    private boolean cellSection;
    private boolean styleSheetSection;
    private Map elementCounts = new HashMap<>();
    private XmlElement currentElement;
    private ElementList allStructures = new ElementList();
    private ElementList qNameStack = new ElementList();
    private ElementList elementStack = new ElementList();
    private ParaStyle paraStyle;
    private ElementWorkbook.DefinedName definedName;
    private static Logger LOG = Logger.getLogger(WorkbookXmlParser.class);
    private ElementWorksheet worksheet;
    private ElementTable table;
    private int sheetNumber;
    private ArrayList sharedStrings;
    private ArrayList rows;
    private int sheetIndex;
    private Map sizes;
    private PointInt origin;
    private int strikeThrough = 0;
    private int styleIndex = -1;
    private int tableIndex;
    private int tabIndex = -1;
    private FontAttributes fontAttributes;
    private Border border;
    private boolean themeLoaded;
    private String cellText = "";
    private ArrayList cellList;
    private int type = 0;
    private ElementBlock block;
    private ElementPict picture;
    private ElementChartNative chart;
    public Relationship relationship;
    private ExcelDrawing drawing;
    private String pendingValue;
    private Map widths;
    /** Set once the root element of the part has been recognized. */
    private boolean rootFound;
    private boolean sharedStringsSection;
    /** The stack of map variables for each nesting. */
    private List stackVars;
    /** The number of elements parsed. */
    private int elementCount;
    /** Stack depth from which elements are ignored, -1 if not ignoring. */
    private int ignoreDepth;
    /** The control handling the current element. */
    private XlsxControl currentControl;
    /** The qualified name of the element that started the current control. */
    private String currentName;
    /** 0 outside mc:AlternateContent, 1 in mc:Choice and 2 in mc:Fallback. */
    private int alternateState = 0;
    /** Current position in document. */
    private ElementList positions;
    protected int flags;
    OoxmlPackageLoader packageLoader;
    private String rawText;
    private String lastText;
    private ElementObject oleObject;
    private float defaultColWidth = 111.5F;
    private float defaultHeight = 49.72F;
    private final int twipsPerPoint = 20;
    private static ReportCounter cursor = new ReportCounter(0);
    /** True until the first worksheet has been reached. */
    private boolean firstWorksheet = true;
    private static Map shapeMap;
    private static int lengthValue;
    private static int listStart;
    private static int listEnd;
    private static int maxValue;
    /**
     * Paper widths and heights are parallel arrays. An entry at one index pairs with the entry at
     * the same index in the other.
     */
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    public ElementWorksheet getWorksheet() {
        return worksheet;
    }

    @Override
    public void beforeParseSheet() {
        rows = new ArrayList<>();
        sheetIndex = -1;
        sizes = new HashMap<>();
    }

    @Override
    public void setSheetNumber(int sheetNum) {
        sheetNumber = sheetNum;
    }

    private void initPositions() {
        positions.add(new DocPos());
    }

    private void pushPosition(DocPos pos) {
        positions.add(new DocPos(pos));
    }

    private void popPosition() {
        positions.removeLast();
    }

    private DocPos currentPosition() {
        return (DocPos) positions.last();
    }

    private void setBodyMap(Map map) {
        ((StackVars) stackVars.get(stackVars.size() - 1)).bodyMap = map;
    }

    public WorkbookXmlParser(OoxmlPackageLoader loader, int flags) {
        packageLoader = loader;
        // Without a loader the format falls back to a fixed default.
        templateFormat = loader != null ? loader.getFormat() : 9;
        document = new Document();
        document.getHeader().setTemplateFormat(templateFormat);
        document.getHeader().setWidows(true);
        document.getHeader().setAllStructures(allStructures);
        rootFound = false;
        sharedStringsSection = false;
        stackVars = new ArrayList<>();
        elementCount = 0;
        ignoreDepth = -1;
        currentControl = null;
        items = new ArrayList<>();
        positions = new ElementList();
        // A base position must exist before currentPosition() is called on the next line.
        initPositions();
        currentPosition().body = document.getBody();
        widths = new HashMap<>();
        rows = new ArrayList<>();
        this.flags = flags;
        addRowList();
        // The loop always ends with return when a loader is given, so this must stay the
        // constructor's last step.
        if (loader != null) {
            // load external links until the next numbered part is missing
            int linkNum = 1;
            while (true) {
                byte[] link = loader.getPart("xl\\externalLinks\\externalLink" + linkNum + ".xml");
                byte[] linkRels = loader.getPart("xl\\externalLinks\\_rels\\externalLink" + linkNum + ".xml.rels");
                if (link == null || linkRels == null) {
                    return;
                }
                document.getHeader().addExternalLink(link, linkRels);
                linkNum++;
            }
        }
    }

    @Override
    public void close() {
        // The cursor is static and shared by all parser instances, so closing any parser resets it
        // for all of them.
        positions.clear();
        stackVars.clear();
        cursor.reset();
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setProc(ProcessReport process) {
        this.process = process;
    }

    @Override
    public void parse(InputStream stream) throws WordMLException, IOException {
        try {
            OoxmlPackageLoader loader = new OoxmlPackageLoader(9, stream);
            loader.setHandler(this);
            loader.parse();
        } catch (TinyException e) {
            // Controls throw WordMLException, which the SAX callbacks wrap in TinyException. It is
            // unwrapped here so callers get the original error.
            if (e.getCause() instanceof WordMLException) {
                throw (WordMLException) e.getCause();
            }
            throw new WordMLException(e, 2, getStackPath(), getNumElements());
        }
    }

    @Override
    public String getStackPath() {
        // Builds a path such as "x:worksheet/x:sheetData/x:row/", with a trailing slash, for error
        // reports.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < stackVars.size(); i++) {
            buffer.append(((StackVars) stackVars.get(i)).name).append('/');
        }
        return buffer.substring(0, buffer.length());
    }

    @Override
    public int getNumElements() {
        return elementCount;
    }

    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    @Override
    public void startDocument(XmlSaxReader xmlReader) {
        this.xmlReader = xmlReader;
        rootFound = false;
    }

    @Override
    public void endDocument() {
        // The body is expected to hold each worksheet followed by its table. A table without a
        // preceding worksheet, or any other element, is reported as unexpected.
        ElementWorksheet sheet = null;
        for (Element element : (Iterable<Element>) document.getBody()) {
            if (element instanceof ElementWorksheet) {
                sheet = (ElementWorksheet) element;
                continue;
            }
            if (element instanceof ElementTable && sheet != null) {
                ElementTable sheetTable = (ElementTable) element;
                // give the worksheet a column for every cell of the table's first row
                if (sheetTable.getNumRows() != 0 && sheet.getNumCols() < sheetTable.getRow(0).getNumCells()) {
                    // Widens the sheet with default columns up to the table's first-row cell
                    // count. For example, a sheet with 2 columns and a 5-cell first row gains
                    // columns 2, 3 and 4.
                    for (int numCols = sheet.getNumCols(); numCols < sheetTable.getRow(0).getNumCells(); numCols++) {
                        sheet.setCol(numCols, 0, 1057);
                    }
                    // Each worksheet is paired with at most one table.
                    sheet = null;
                    continue;
                }
                sheet = null;
                continue;
            }
            Checks.unexpected();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, AttributeAccessor attrs) throws TinyException {
        try {
            String name = qualifiedName(uri, localName);
            qNameStack.add(qName);
            elementCount++;
            stackVars.add(new StackVars(name));
            // Cleared first, so text inside an element with no control never reaches the control
            // of an earlier element.
            currentControl = null;
            if (!rootFound) {
                startRootElement(name, attrs);
                return;
            }
            if (cellSection || styleSheetSection) {
                XmlElement element = new XmlElement(name);
                copyAttributes(attrs, element);
                elementStack.add(element);
                currentElement.addChild(element);
                currentElement = element;
            }
            if (name.equals("mc:Choice")) {
                alternateState = 1;
            } else if (name.equals("mc:Fallback")) {
                alternateState = 2;
            }
            // While ignoring, this element and all its descendants are skipped. The depth counts
            // the element just pushed, so the ignored element itself is also skipped.
            if (ignoreDepth != -1 && stackVars.size() >= ignoreDepth) {
                return;
            }
            // The iterator starts below the entry just pushed, so the lookup begins at the
            // parent's nesting and walks outward to the nearest body map. The new element's own
            // map, set later by its control, only applies to its children.
            ListIterator it = stackVars.listIterator(stackVars.size() - 1);
            StackVars vars;
            do {
                if (!it.hasPrevious()) {
                    return;
                }
                vars = (StackVars) it.previous();
            } while (vars.bodyMap == null);
            currentControl = (XlsxControl) vars.bodyMap.get(name);
            // Only unhandled elements with an x:, o: or v: prefix are skipped together with their
            // whole subtree. Any other unknown element is skipped alone, and its children are
            // still looked up normally.
            if (currentControl == null) {
                // unhandled x:, o: and v: elements are skipped along with their children
                int colon = name.indexOf(':');
                if (colon > 0) {
                    String prefix = name.substring(0, colon);
                    if (!prefix.equals("x") && !prefix.equals("o") && !prefix.equals("v")) {
                        return;
                    }
                    ignoreDepth = stackVars.size();
                    return;
                }
                return;
            }
            currentName = name;
            currentControl.startElement2(this, name, new OfficeXmlUtil.OfficeMLAttributes(attrs));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        qNameStack.remove(qNameStack.size() - 1);
        if (cellSection || styleSheetSection) {
            elementStack.remove(elementStack.size() - 1);
            if (elementStack.size() != 0) {
                currentElement = (XmlElement) elementStack.last();
            }
            // Indexed colors are resolved only once the whole style sheet has been read. In
            // SpreadsheetML the colors element, which can override the palette, comes after fonts,
            // fills and borders.
            if (styleSheetSection && localName.equals("styleSheet")) {
                ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                for (int i = 0; i < workbook.getNumFills(); i++) {
                    Background fill = workbook.getFill(i);
                    resolveIndexedColor(workbook, fill.getColorBackground());
                    resolveIndexedColor(workbook, fill.getColorPattern());
                }
                for (int i = 0; i < workbook.getNumBorders(); i++) {
                    XlsBorder xlsBorder = workbook.getBorder(i);
                    resolveIndexedColor(workbook, xlsBorder.getTop().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getRight().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getBottom().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getLeft().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getDiagonal().getColor());
                }
                for (int i = 0; i < workbook.getNumFonts(); i++) {
                    resolveIndexedColor(workbook, workbook.getFont(i).getColor());
                }
            }
        }
        try {
            String name = qualifiedName(uri, localName);
            if (ignoreDepth == -1) {
                // Only the nearest body map is consulted, matching the lookup in startElement. If
                // that map has no control for the name, the search stops there rather than trying
                // outer maps.
                ListIterator it = stackVars.listIterator(stackVars.size() - 1);
                while (it.hasPrevious()) {
                    StackVars vars = (StackVars) it.previous();
                    if (vars.bodyMap != null) {
                        XlsxControl control = (XlsxControl) vars.bodyMap.get(name);
                        if (control != null) {
                            control.handleEnd(this, name);
                        }
                        break;
                    }
                }
            }
            // The pop must come after handleEnd, so the control still sees its own nesting on the
            // stack.
            stackVars.remove(stackVars.size() - 1);
            currentControl = null;
            // Leaving any part of mc:AlternateContent restores the outside state. A nested Choice
            // or Fallback is not tracked separately.
            if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent")) {
                alternateState = 0;
            }
            // Ignoring ends once the stack drops below the depth of the element that started it.
            // Its end tag is therefore also swallowed.
            if (stackVars.size() < ignoreDepth) {
                ignoreDepth = -1;
            }
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /** Replaces an indexed color with its value from the workbook palette. */
    private void resolveIndexedColor(ElementWorkbook workbook, ColorProperty property) {
        if (property.isIndexed()) {
            property.setValue(workbook.getPalette(property.getIndex()));
        }
    }

    @Override
    public void characters(char[] cs, int start, int length) throws TinyException {
        try {
            if (currentControl != null) {
                currentControl.handleText(this, currentName, new String(cs, start, length));
            }
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {}

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {}

    /** Handles the root element of a part and selects the control map for it. */
    private void startRootElement(String name, AttributeAccessor attrs) throws WordMLException {
        cellSection = false;
        styleSheetSection = false;
        XmlElement element = new XmlElement(name);
        copyAttributes(attrs, element);
        allStructures.add(element);
        currentElement = element;
        elementStack.add(currentElement);
        sharedStringsSection = false;
        if (name.equals("cp:coreProperties")) {
            rootFound = true;
            setBodyMap(corePropsMap);
            return;
        }
        if (name.equals("x:styleSheet")) {
            styleSheetSection = true;
            rootFound = true;
            setBodyMap(styleSheetMap);
            return;
        }
        if (name.equals("x:workbook")) {
            rootFound = true;
            setBodyMap(workbookMap);
            return;
        }
        if (name.equals("x:sst")) {
            rootFound = true;
            sharedStringsSection = true;
            sharedStrings = new ArrayList<>();
            setBodyMap(sharedStringsMap);
            return;
        }
        if (name.equals("x:table")) {
            rootFound = true;
            setBodyMap(tableMap);
            tableParaStyle = new ParaStyle(getDocument().getHeader());
            tableStyleProps = new TableStyleProps();
            String ref = attrs.getValue("ref");
            // The table's ref is split at the colon into its first and last cells.
            String end = ref.substring(ref.indexOf(":") + 1, ref.length());
            String start = ref.substring(0, ref.indexOf(":"));
            tableStyleProps.startp = SheetUtil.Cell.parse(start);
            tableStyleProps.endp = SheetUtil.Cell.parse(end);
            // When headerRowCount is absent, the table is taken to have a header row.
            if (attrs.getValue("headerRowCount") == null) {
                tableStyleProps.firstRow = true;
            }
            String totalsRowCount = attrs.getValue("totalsRowCount");
            // Only a positive totalsRowCount marks a totals row.
            if (totalsRowCount != null && Integer.parseInt(totalsRowCount) > 0) {
                tableStyleProps.lastRow = true;
            }
            addTableDefinition(attrs);
            return;
        }
        if (name.equals("xdr:wsDr")) {
            rootFound = true;
            setBodyMap(drawingMap);
            return;
        }
        if (name.equals("x:worksheet")) {
            rootFound = true;
            // Styles are finished once, before the first worksheet, since sheets rely on the
            // completed header styles.
            if (firstWorksheet) {
                finishStyles();
                firstWorksheet = false;
            }
            currentPosition().body = document.getBody();
            // The sheet number must have been set through setSheetNumber before the worksheet part
            // is parsed.
            ElementWorkbook.Sheet sheet = document.getHeader().getWorkbook().getSheet(sheetNumber);
            worksheet = new ElementWorksheet(document.getHeader(), sheet.getName());
            worksheet.setHidden(sheet.isHidden());
            currentPosition().body.add(worksheet);
            document.getHeader().addSheet(worksheet);
            setBodyMap(worksheetMap);
            return;
        }
        // Any other root element aborts the parse.
        Checks.unexpected();
        throw new WordMLException(2, name, 1);
    }

    /** Registers the table described by a table part with the workbook. */
    private void addTableDefinition(AttributeAccessor attrs) {
        assert getWorkbookElement() != null && getWorksheet() != null && attrs.getValue("ref") != null && attrs.getValue("displayName") != null;
        TableDefinition definition = new TableDefinition();
        definition.setDisplayName(attrs.getValue("displayName"));
        definition.setRef(attrs.getValue("ref"));
        String name = getWorksheet().getName();
        assert name != null && name.length() > 0 : name;
        definition.setSheetName(name);
        assert getWorkbookElement().getTable(definition.getDisplayName()) == null;
        getWorkbookElement().addTable(definition);
        assert getWorkbookElement().getTable(definition.getDisplayName()) == definition;
    }

    private DocHeader getDocHeader() {
        assert getDocument() != null;
        return getDocument().getHeader();
    }

    private ElementWorkbook getWorkbookElement() {
        assert getDocHeader() != null;
        return getDocHeader().getWorkbook();
    }

    /** Completes the header styles and assigns list styles to lists that have no sublists yet. */
    private void finishStyles() {
        // The header must be complete before list styles are looked up by style index.
        document.getHeader().headerComplete(true);
        applyStyles();
        for (ParaList list : (Collection<ParaList>) document.getHeader().listValues()) {
            // Only lists that have a list style and no sublists yet take their definition from the
            // style's list. Lists that already have sublists are left as they are.
            if (list.getListStyle().isSet() && list.getNumSublist() <= 0) {
                ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
                list.assignFromStyle(document.getHeader()
                        .getListByIndex(style.getPara().getListIndex().getValue()));
            }
        }
    }
}
