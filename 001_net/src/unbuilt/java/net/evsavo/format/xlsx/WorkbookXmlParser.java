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
import net.evsavo.format.OfficeML;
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
import diagram.DiagramParser;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Body;
import net.evsavo.document.DocumentContext;
import net.evsavo.document.PageHeader;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FontUtil;
import net.evsavo.util.PathUtils;
import net.evsavo.xmlreport.TextMeasurer;
import java.io.File;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.util.CellRefs;
import net.evsavo.util.FormulaUtil;
import net.evsavo.util.PathUtil;
import net.evsavo.document.BodyIterator;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReference;
import net.evsavo.document.DocumentState;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IntProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;
import net.evsavo.util.ExcelAddress;
import java.util.Iterator;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.XlsNumberFormat;
import net.evsavo.util.NumberFormatter;

/**
 * Excel SAX parser.
 */
public class WorkbookXmlParser extends SheetParser {

    /**
     * Collects one drawing anchor: the picture block, the anchor cell in position, the far anchor
     * cell in size, and the offset inside that far cell. When size and offset are both zero,
     * computeDrawingBounds treats the far corner as not given and derives it from the picture's
     * own width and height. The drawing field stays null unless a diagram is attached;
     * excel_drawingControl adds drawing in place of picture when it is set.
     */
    private static class ExcelDrawing {
        public String name;
        public ElementPict picture;
        public PointInt position;
        public PointInt size;
        public PointInt offset;
        ElementDrawing drawing;

        /**
         * Starts with both relative position codes at 2, zero left and right padding, and all
         * three points at zero. The anchor controls can later replace picture with a chart when
         * one is found inside the anchor.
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
     * One entry per open element, pushed by startElement and popped by endElement. name feeds
     * getStackPath. bodyMap, when set, applies to the element's descendants, because every lookup
     * begins at the parent of the element being matched.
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
     * Base class for the element handlers; each hook does nothing, so a subclass overrides only
     * what it needs. startElement2 runs when the element is found in the nearest map. handleText
     * gets character data only while the element is the current control. handleEnd runs when the
     * element closes and that same map still holds it.
     */
    private static class XlsxControl {
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
        }

        void handleText(WorkbookXmlParser parser, String localName, String characters) throws WordMLException {
        }

        void handleEnd(WorkbookXmlParser parser, String qName) throws TinyException, WordMLException {
        }
    }

    /**
     * Static maps from qualified element name to XlsxControl, shared by every instance of the
     * parser. startRootElement installs one of corePropsMap, styleSheetMap, workbookMap,
     * sharedStringsMap, tableMap, drawingMap or worksheetMap through setBodyMap, according to the
     * part's root element.
     */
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
    /**
     * Reader passed in through startDocument. Its openFragment, endFragment and discardFragment
     * calls capture raw XML for drawings, OLE objects and protection elements.
     */
    private XmlSaxReader xmlReader;
    private ProcessReport process;
    private Document document;
    /**
     * Set to 9 when no loader is given; otherwise it is the loader's format.
     */
    private int templateFormat;
    /**
     * While this flag or styleSheetSection is true, startElement and endElement mirror every
     * element into an XmlElement tree under currentElement. startRootElement clears both flags for
     * each part and sets styleSheetSection only for the styles part.
     */
    private boolean cellSection;
    private boolean styleSheetSection;
    private Map elementCounts = new HashMap<>();
    /**
     * Parent of the next mirrored XmlElement. endElement moves it back to the top of elementStack
     * after each pop.
     */
    private XmlElement currentElement;
    /**
     * Receives the XmlElement of every part's root, in the order the parts are read. The
     * constructor hands this list to the header.
     */
    private ElementList allStructures = new ElementList();
    /**
     * Raw qualified names of the open elements, pushed and popped in step with stackVars.
     */
    private ElementList qNameStack = new ElementList();
    /**
     * Open mirrored XmlElements; it starts at the part root that startRootElement pushes.
     */
    private ElementList elementStack = new ElementList();
    private ParaStyle paraStyle;
    private ElementWorkbook.DefinedName definedName;
    private static Logger LOG = Logger.getLogger(WorkbookXmlParser.class);
    private ElementWorksheet worksheet;
    private ElementTable table;
    private int sheetNumber;
    /**
     * One Body per si element, so a type-0 cell's v text is a zero-based index into this list. It
     * is recreated at each x:sst root.
     */
    private ArrayList sharedStrings;
    /**
     * Receives ExcelDrawing entries from addDiagram. The constructor and beforeParseSheet both
     * start it empty.
     */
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
    /**
     * Bit 1 makes sheetData collect the first column of a sheet named WR_DATA as auto-tag data.
     */
    protected int flags;
    OoxmlPackageLoader packageLoader;
    private String rawText;
    private String lastText;
    private ElementObject oleObject;
    /**
     * Replaced by excel_colsControl with the measured digit width each time a cols element opens.
     */
    private float defaultColWidth = 111.5F;
    private float defaultHeight = 49.72F;
    private final int twipsPerPoint = 20;
    /**
     * Static, so one counter serves every parser instance; close resets it.
     */
    private static ReportCounter cursor = new ReportCounter(0);
    /** True until the first worksheet has been reached. */
    private boolean firstWorksheet = true;
    private static Map shapeMap;
    private static int lengthValue;
    private static int listStart;
    private static int listEnd;
    private static int maxValue;
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /**
     * Worksheet built from the latest x:worksheet root. addTableDefinition reads its name, so a
     * table part is tied to whichever sheet was parsed last.
     */
    public ElementWorksheet getWorksheet() {
        return worksheet;
    }

    /**
     * Resets rows, sizes and sheetIndex (to -1) before each sheet is parsed.
     */
    @Override
    public void beforeParseSheet() {
        rows = new ArrayList<>();
        sheetIndex = -1;
        sizes = new HashMap<>();
    }

    /**
     * startRootElement uses this number to fetch the workbook's sheet entry when x:worksheet
     * starts, so it has to be set before that part is read.
     */
    @Override
    public void setSheetNumber(int sheetNum) {
        sheetNumber = sheetNum;
    }

    /**
     * Seeds positions with a single DocPos; the constructor then points its body at the document
     * body.
     */
    private void initPositions() {
        positions.add(new DocPos());
    }

    /**
     * Pushes new DocPos(pos), a new object built from pos, rather than pos itself.
     */
    private void pushPosition(DocPos pos) {
        positions.add(new DocPos(pos));
    }

    private void popPosition() {
        positions.removeLast();
    }

    private DocPos currentPosition() {
        return (DocPos) positions.last();
    }

    /**
     * Sets the map on the newest StackVars, which belongs to the element now starting. Because
     * startElement searches from the parent outward, the map governs that element's descendants
     * and not the element itself.
     */
    private void setBodyMap(Map map) {
        ((StackVars) stackVars.get(stackVars.size() - 1)).bodyMap = map;
    }

    /**
     * Builds an empty Document whose header carries the template format, widows turned on and the
     * allStructures list. The first position is then pointed at the document body.
     */
    public WorkbookXmlParser(OoxmlPackageLoader loader, int flags) {
        packageLoader = loader;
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
        initPositions();
        currentPosition().body = document.getBody();
        widths = new HashMap<>();
        rows = new ArrayList<>();
        this.flags = flags;
        addRowList();
        // External links are read as numbered pairs starting at 1. The loop ends at the first
        // number that lacks either the link part or its rels part, so a gap stops the scan and any
        // later numbers are never loaded. The loop exits with return, so this must stay the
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

    /**
     * Empties positions and stackVars and resets the static cursor, so these objects carry nothing
     * over into the next parse.
     */
    @Override
    public void close() {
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

    /**
     * Creates a loader with format 9 over the stream and sets this parser as its handler, so all
     * callbacks below run inside loader.parse. A TinyException whose cause is a WordMLException is
     * unwrapped and rethrown as it is. Any other TinyException becomes a WordMLException that
     * carries the stack path and element count at the point of failure.
     */
    @Override
    public void parse(InputStream stream) throws WordMLException, IOException {
        try {
            OoxmlPackageLoader loader = new OoxmlPackageLoader(9, stream);
            loader.setHandler(this);
            loader.parse();
        } catch (TinyException e) {
            if (e.getCause() instanceof WordMLException) {
                throw (WordMLException) e.getCause();
            }
            throw new WordMLException(e, 2, getStackPath(), getNumElements());
        }
    }

    /**
     * Joins the names of the open elements, each followed by a slash, for example
     * x:worksheet/x:sheetData/x:row/. The trailing slash remains because the substring spans the
     * whole buffer.
     */
    @Override
    public String getStackPath() {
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

    /**
     * Clears rootFound so that the first element of the part is routed to startRootElement.
     */
    @Override
    public void startDocument(XmlSaxReader xmlReader) {
        this.xmlReader = xmlReader;
        rootFound = false;
    }

    /**
     * Walks the body expecting each worksheet to be followed by its table. When the table's first
     * row has more cells than the sheet has columns, columns of width 1057 are added to match. For
     * example, a sheet with 2 columns and a first row of 4 cells gets setCol(2, 0, 1057) and
     * setCol(3, 0, 1057). sheet is cleared after every table, so a table pairs only with the
     * worksheet directly before it.
     */
    @Override
    public void endDocument() {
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
                    for (int numCols = sheet.getNumCols(); numCols < sheetTable.getRow(0).getNumCells(); numCols++) {
                        sheet.setCol(numCols, 0, 1057);
                    }
                    sheet = null;
                    continue;
                }
                sheet = null;
                continue;
            }
            // Any other element, or a table with no worksheet right before it, goes to
            // Checks.unexpected.
            Checks.unexpected();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, AttributeAccessor attrs) throws TinyException {
        // The name, the element count and a new StackVars are pushed before any test. This keeps
        // the stacks balanced with endElement even when the element is skipped or ignored.
        try {
            String name = qualifiedName(uri, localName);
            qNameStack.add(qName);
            elementCount++;
            stackVars.add(new StackVars(name));
            currentControl = null;
            // The first element of a part is its root. startRootElement picks the control map, and
            // no control runs for the root element itself.
            if (!rootFound) {
                startRootElement(name, attrs);
                return;
            }
            // The XmlElement tree is mirrored before the ignore check, so ignored elements still
            // appear in the tree.
            if (cellSection || styleSheetSection) {
                XmlElement element = new XmlElement(name);
                copyAttributes(attrs, element);
                elementStack.add(element);
                currentElement.addChild(element);
                currentElement = element;
            }
            // alternateState is updated even while elements are being ignored; endElement sets it
            // back to 0.
            if (name.equals("mc:Choice")) {
                alternateState = 1;
            } else if (name.equals("mc:Fallback")) {
                alternateState = 2;
            }
            // ignoreDepth is the stack size of the skipped element, and that element and every
            // deeper one return here. For example, a skip at depth 5 sets ignoreDepth to 5, and
            // its children at depth 6 also return.
            if (ignoreDepth != -1 && stackVars.size() >= ignoreDepth) {
                return;
            }
            // The iterator starts just below the newest entry, so the search begins at the parent
            // and walks outward to the nearest ancestor that holds a bodyMap. If no ancestor has
            // one, nothing handles the element.
            ListIterator it = stackVars.listIterator(stackVars.size() - 1);
            StackVars vars;
            do {
                if (!it.hasPrevious()) {
                    return;
                }
                vars = (StackVars) it.previous();
            } while (vars.bodyMap == null);
            // Only the nearest map is consulted. An outer map is never searched once a nearer one
            // exists, even if the outer map holds the name.
            currentControl = (XlsxControl) vars.bodyMap.get(name);
            if (currentControl == null) {
                // unhandled x:, o: and v: elements are skipped along with their children
                int colon = name.indexOf(':');
                // Names without a prefix, and prefixes other than x, o and v, return without
                // setting ignoreDepth. Their children are therefore still matched against the same
                // map.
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
            // currentName is the name that characters passes to handleText for this element's
            // text.
            currentName = name;
            currentControl.startElement2(this, name, new OfficeXmlUtil.OfficeMLAttributes(attrs));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        qNameStack.remove(qNameStack.size() - 1);
        // Pops the mirrored XmlElement. When the stack empties, currentElement keeps its last
        // value.
        if (cellSection || styleSheetSection) {
            elementStack.remove(elementStack.size() - 1);
            if (elementStack.size() != 0) {
                currentElement = (XmlElement) elementStack.last();
            }
            // When the styles part ends, every fill, border and font color still marked indexed is
            // replaced from the palette. This is done here because the colors element holding the
            // palette can come after the fonts, fills and borders that refer to it.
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
            // handleEnd is skipped while elements are being ignored, including for the ignored
            // element itself.
            if (ignoreDepth == -1) {
                // The ending element's own entry is still last, so the search again starts at its
                // parent and finds the control that handled the start. Only the first map found is
                // used, and the loop stops there even if that map lacks the name.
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
            // The pop comes after handleEnd, so a handler still sees this element in getStackPath.
            stackVars.remove(stackVars.size() - 1);
            // With currentControl cleared, any text after a child's end tag reaches no handler. A
            // control receives only the text that comes before its first child.
            currentControl = null;
            if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent")) {
                alternateState = 0;
            }
            // Ignoring ends once the stack is shallower than the skipped element. With ignoreDepth
            // 5, the skipped element's own end leaves size 4 and resets ignoreDepth to -1.
            if (stackVars.size() < ignoreDepth) {
                ignoreDepth = -1;
            }
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /** Replaces an indexed color with its value from the workbook palette. */
    private void resolveIndexedColor(ElementWorkbook workbook, ColorProperty property) {
        // Colors that are not indexed are left as they are.
        if (property.isIndexed()) {
            property.setValue(workbook.getPalette(property.getIndex()));
        }
    }

    @Override
    public void characters(char[] cs, int start, int length) throws TinyException {
        try {
            // Text goes only to the control that the latest start tag matched. SAX may split one
            // text node across several calls, so the handlers append rather than replace.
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
        // Both mirroring flags start off for each part. The root's XmlElement joins allStructures
        // and becomes the base of elementStack before the name is tested.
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
        // Starts a new list for each shared strings part. siControl appends one Body per si, so a
        // list index matches the si order that cell values refer to.
        if (name.equals("x:sst")) {
            rootFound = true;
            sharedStringsSection = true;
            sharedStrings = new ArrayList<>();
            setBodyMap(sharedStringsMap);
            return;
        }
        // The ref is split at its colon into corners: A1:D10 gives start A1 and end D10. A missing
        // headerRowCount, or one above 0, turns on firstRow; a totalsRowCount above 0 turns on
        // lastRow. A ref with no colon makes indexOf return -1, and the substring call then
        // throws.
        if (name.equals("x:table")) {
            rootFound = true;
            setBodyMap(tableMap);
            tableParaStyle = new ParaStyle(getDocument().getHeader());
            tableStyleProps = new TableStyleProps();
            String ref = attrs.getValue("ref");
            String end = ref.substring(ref.indexOf(":") + 1, ref.length());
            String start = ref.substring(0, ref.indexOf(":"));
            tableStyleProps.startp = SheetUtil.Cell.parse(start);
            tableStyleProps.endp = SheetUtil.Cell.parse(end);
            if (attrs.getValue("headerRowCount") == null || Integer.parseInt(attrs.getValue("headerRowCount")) > 0) {
                tableStyleProps.firstRow = true;
            }
            String totalsRowCount = attrs.getValue("totalsRowCount");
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
        // finishStyles runs only at the first worksheet, so every style read so far is completed
        // before any cell uses it. Each worksheet builds an ElementWorksheet from the workbook
        // sheet entry at sheetNumber, named and hidden to match. It is appended to the document
        // body and registered with the header.
        if (name.equals("x:worksheet")) {
            rootFound = true;
            if (firstWorksheet) {
                finishStyles();
                firstWorksheet = false;
            }
            currentPosition().body = document.getBody();
            ElementWorkbook.Sheet sheet = document.getHeader().getWorkbook().getSheet(sheetNumber);
            worksheet = new ElementWorksheet(document.getHeader(), sheet.getName());
            worksheet.setHidden(sheet.isHidden());
            currentPosition().body.add(worksheet);
            document.getHeader().addSheet(worksheet);
            setBodyMap(worksheetMap);
            return;
        }
        // Any other root is refused: Checks.unexpected runs and a WordMLException is thrown.
        // startElement wraps it in a TinyException, and parse unwraps it again.
        Checks.unexpected();
        throw new WordMLException(2, name, 1);
    }

    /** Registers the table described by a table part with the workbook. */
    private void addTableDefinition(AttributeAccessor attrs) {
        // The asserts require a workbook, a current worksheet, both ref and displayName, and a
        // displayName not yet registered. With assertions disabled, none of these are checked. The
        // definition takes its sheet name from the latest worksheet.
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
        // headerComplete and applyStyles run before the list pass, which looks styles up by their
        // list style. A list with a list style and no sublists copies its settings from the list
        // that the style's paragraph list index names. Lists that already have sublists are left
        // alone.
        document.getHeader().headerComplete(true);
        applyStyles();
        for (ParaList list : (Collection<ParaList>) document.getHeader().listValues()) {
            if (list.getListStyle().isSet() && list.getNumSublist() <= 0) {
                ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
                list.assignFromStyle(document.getHeader()
                        .getListByIndex(style.getPara().getListIndex().getValue()));
            }
        }
    }

    private static Map workbookTags;
    private static Map sheetTags;
    private static Map sheetDataTags;
    private static Map borderTags;
    private static Map fontTags;
    private static Map fillTags;
    private static Map cellStyleTags;
    private static Map numFmtTags;
    private static Map sharedStringTags;
    private static Map richTextTags;
    private static Map drawingTags;
    private static Map anchorTags;
    private static Map pictureTags;
    private static Map chartTags;
    private static Map headerFooterTags;
    private static Map pageSetupTags;
    private static Map relationshipTags;
    private static Map commentTags;
    /** handler for extracting measurements. */
    private static TextMeasurer measurer = new TextMeasurer(0);
    /** size of each paper type, in 1440/inch. */
    private static final int[] paperWidths = {
        612 * 20, // letter
        12240,
        15840,
        24480,
        12240,
        7920,
        10440,
        16838,
        11906,
        11906
    };
    /**
     * Paired by index with paperWidths. getPaperSizeIndex returns the index plus one. The letter
     * entry at index 0 is 612*20 = 12240 wide and 792*20 = 15840 tall.
     */
    private static final int[] paperHeights = {
        792 * 20, // letter
        15840,
        24480,
        15840,
        20160,
        12240,
        15120,
        23811,
        16838,
        16838
    };
    /**
     * current drawing (undefined if not defined).
     */
    private ExcelDrawing currentDrawing;
    /**
     * current picture.
     */
    private ElementPict currentPicture;
    /**
     * current object.
     */
    private ElementObject hiddenObject;
    private boolean wrap;
    private PointInt cellPos;
    /**
     * The border currently being read.
     */
    private Border textBorder;
    /**
     * image file name to image index.
     */
    private Map imageIndexes = new HashMap();
    private int errorCode;
    private int zOrder;
    private DocumentContext context;
    private int numBorders;
    /**
     * Make the given style the default style if there isn't one already
     *
     * @param name      name of the style
     * @param styleType style type
     */
    private void addDefaultStyle(String name, int styleType) {
        // Runs only when the header has no default style of this type, so a second call for the
        // same type adds nothing. The new style is 10 points, stored as 20 half-points in regions
        // 0 and 2. It uses the header's ASCII font, which is imported first when the header holds
        // no font of that name.
        if (getDocument().getHeader().getDefStyle(styleType) == null) {
            ParaStyle style = new ParaStyle(getDocument());
            Checks.trap();
            style.setName(name);
            style.setStyleType(styleType);
            style.setDefaultStyle(true);
            style.setLegit();

            Checks.trap(style.getChar().getFontSizeByRegion(0).getValue() != 10 * 2);
            //noinspection CheckReturnValue
            style.getChar().getFontSizeByRegion(0).setValue(10 * 2);
            //noinspection CheckReturnValue
            style.getChar().getFontSizeByRegion(2).setValue(10 * 2);
            String fontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
            Checks.trap(fontName == null);
            FontAttributes font = document.getHeader().getFont(fontName);
            if (font == null)
                font = importFont(this, fontName);
            //noinspection CheckReturnValue
            style.getChar().getFont().getAscii().setValue(font.getName());
            getDocument().getHeader().addStyle(style);
        }
    }
    /**
     * Find the proper font index for the given character.
     *
     * @param text text containing character to test.
     * @param ec   character element (defines fonts specified by document).
     * @return Index into ec.getFont() for the given font type for the given character.
     */
    public static int charFontIndex(String text, ElementChar ec) {
        // Starts from font slot 0 when the run is left-to-right, uses Times New Roman as its
        // east-Asian font, and has identical ASCII and hAnsi names. Otherwise FontUtil picks a
        // slot from the text, direction and hint. That slot wins if it names a font; failing that,
        // ASCII (0) is tried, then hAnsi (1). If none of them names a font, the first choice is
        // returned unchanged.
        int fontIndex;
        if (ec.getLtr().getValue() && ec.getFont().getEastAsia().getValue() != null && ec.getFont().getEastAsia().getValue().equals("Times New Roman") && ec.getFont().getAscii().getValue() != null && ec.getFont().gethAnsi().getValue() != null && ec.getFont().getAscii().getValue().equals(ec.getFont().gethAnsi().getValue()))
            fontIndex = 0;
        else
            fontIndex = FontUtil.getFontIndex(text, ec.getLtr().getValue(), ec.getFont().getHint().getValue(), "EN-US", "CP1252");
        //noinspection CheckReturnValue
        if (ec.getFont().getFont(fontIndex).getValue() != null && ec.getFont().getFont(fontIndex).getValue().length() > 0)
            return fontIndex; // the font we think it is is defined
        // try to find one that is defined in this character's font list
        //noinspection CheckReturnValue
        if (ec.getFont().getAscii().getValue() != null && ec.getFont().getAscii().getValue().length() > 0)
            return 0; // ascii defined (try it)
        //noinspection CheckReturnValue
        if (ec.getFont().gethAnsi().getValue() != null && ec.getFont().gethAnsi().getValue().length() > 0)
            return 1;  // hAnsi defined (try it)
        // neither defined (try the one we tried first)
        return fontIndex;
    }
    /**
     * Parse a diagram drawing and add it to the drawings.
     *
     * @param drawingName the drawing XML.
     */
    private void addDiagram(String drawingName) throws TinyException {
        // The XML text is parsed to find dgm:relIds, whose r:dm, r:lo, r:qs and r:cs ids name the
        // four parts DiagramParser loads. If there is no relIds element, nothing is loaded but the
        // parser's drawing is still taken. currentDrawing must already be set, because it receives
        // the drawing and is then appended to rows.
        try {
            DiagramParser parser = new DiagramParser(this.packageLoader);

            DomElement ref = (DomElement) DomDocument.parse(new ByteArrayInputStream(drawingName.getBytes("UTF8")))
                    .selectNodeNs("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (ref != null) {
                parser.loadPart(ref.getNamespacedAttributeValue("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                parser.loadPart(ref.getNamespacedAttributeValue("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                parser.loadPart(ref.getNamespacedAttributeValue("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                parser.loadPart(ref.getNamespacedAttributeValue("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
            }

            currentDrawing.drawing = parser.getDrawing();
            currentDrawing.drawing.setXmlDrawing(drawingName);
            rows.add(currentDrawing);
        }
        catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }
    /**
     * Add the given image using the given relationship id.
     *
     * @param rId      relationship ID to the media resource.
     * @param external if true, rid is an external link relation.
     * @return id in Resources[] to this item (bytes there), -1 if the image is not found.
     */
    private int addImage(String rId, boolean external) {
        // The target of the package relationship, or the external one, is combined under
        // xl/media/. A name seen before reuses its image index without reading the part again.
        // Otherwise the bytes are read, the extension is adjusted to match them, the picture is
        // added to the header and its index is cached under the adjusted name. A missing part
        // returns -1 and leaves currentPicture untouched.
        String name = PathUtils.combine("xl/media/", (external ? packageLoader.getExternalRelationship(rId) : packageLoader.getRelationship(rId)).getTarget());

        if (imageIndexes.containsKey(name)) {
            currentPicture.set_rId(rId);
            currentPicture.setImageIndex((Integer)imageIndexes.get(name));
            currentPicture.setLegit(true);
            return (Integer)imageIndexes.get(name);
        }

        // image not found - process it
        byte[] bits = packageLoader.readPart(name);
        if (bits == null) {
            Checks.trap(); // image not found
            return -1;
        }

        name = ImageHandler.ensureCorrectExtension(name, bits);

        int imageIndex = document.getHeader().addPicture(name, HtmlImage.stringToTypeNoError(name), bits);
        // just in case we are called again
        imageIndexes.put(name, new Integer(imageIndex));

        currentPicture.set_rId(rId);
        currentPicture.setImageIndex(imageIndex);
        currentPicture.setLegit(true);

        return imageIndex;
    }
    /**
     * Set a boolean value.
     *
     * @param val  the boolean value in string form.
     * @param prop the property to set with the boolean value.
     */
    private static void applyBoolean(String val, BoolProperty prop) {
        // An absent value counts as true; otherwise OfficeXmlUtil.isTrue decides. So null gives
        // true, and any value isTrue rejects gives false.
        prop.setValue((val != null && OfficeXmlUtil.isTrue(val)) || val == null);
    }
    /**
     * Handle a line style.
     *
     * @param attr   attributes.
     * @param border set with the style.
     */
    private void applyBorder(OfficeXmlUtil.OfficeMLAttributes attr, Border border) {
        String style;

        // borderTags and textBorder are set before the style test. Even an element with no style
        // attribute therefore leaves borderTags installed and textBorder pointing at border.
        pushHandlers(borderTags);

        textBorder = border;

        style = attr.getAttribute("style");
        if (style == null)
            return; // no border

        // Any named style makes the border type 1. The double style then switches the type to 4
        // and keeps whatever width the border already had.
        border.setType(1);
        border.getVal().setValue(style);
        if (style.equals("thin"))
            border.setWidth(19); // 19=1 point (out of 72)
        else if (style.equals("thick"))
            border.setWidth(57); // 57=3 point (out of 72)
        else if (style.equals("double"))
            border.setType(4);
        else
            border.setWidth(29); // default: 29=1.5 point (out of 72)
    }
    /**
     * The default width.
     */
    private float defaultWidth = 111.5F;
    /**
     * Convert an Excel column width to 1440/inch.
     *
     * @param widthStr the width string from Excel.
     * @return the 1440 / inch version of that
     */
    private int parseWidth(String widthStr) {
        // With defaultWidth 111.5, dpi is 111.5/1440*96 ≈ 7.433 and extra is (int)(128/7.433) =
        // 17. The width is taken to 256ths, raised by extra, scaled by dpi and then by 1440/96 =
        // 15. For 8.43: 8.43*256 = 2158.08, plus 17 is 2175.08, divided by 256 is ≈ 8.496, times
        // 7.433 is ≈ 63.16, times 15 is ≈ 947.3, truncated to 947.
        float dpi = defaultWidth / 1440.0F * 96.0F;
        int extra = (int) (128 / dpi); // rounding
        float widthFloat = Float.parseFloat(widthStr);
        widthFloat *= 256;
        widthFloat += extra;
        widthFloat /= 256;
        widthFloat *= dpi;
        widthFloat *= 1440.0F / 96.0F;
        return (int) widthFloat;
    }
    /**
     * Get the width of the digit 0 in the normal cell font.
     */
    public static float getDigitWidth(ElementWorkbook wb) {
        // Measures the digit 0 in the normal cell style's font, at the stored half-point size
        // halved, and multiplies the result by 20. It falls back to 111.5 when there is no normal
        // style or when measuring throws.
        XlsCellStyle normal = wb.getNormalCellStyle();
        if (normal != null) {
            XlsFont font = wb.getFont(wb.getCellFormat(normal.getId()).getFont().getValue());

            try {
                float widthFloat = measurer.measureText(font.getFont().getName(), font.getSize().getValue() / 2.0F, font.getFont().getFamily(), 0, "0", true);
                widthFloat *= 20.0F;
                return widthFloat;

            }
            catch (Exception e) {
                Checks.trap();
                return 111.5F;
            }
        }

        Checks.trap();
        return 111.5F;
    }
    /**
     * Get the width of a space.
     */
    public static float getSpaceWidth(ElementWorkbook wb) {
        // Same measurement as getDigitWidth but for a space. A result that is zero or negative
        // also falls back to 49.72.
        XlsCellStyle normal = wb.getNormalCellStyle();
        if (normal != null) {
            XlsFont font = wb.getFont(wb.getCellFormat(normal.getId()).getFont().getValue());

            try {
                float widthFloat = measurer.measureText(font.getFont().getName(), font.getSize().getValue() / 2.0F, font.getFont().getFamily(), 0, " ", false);
                widthFloat *= 20.0F;
                return widthFloat > 0 ? widthFloat : 49.72F;
            }
            catch (Exception e) {
                Checks.trap();
                return 49.72F;
            }
        }

        Checks.trap();
        return 49.72F;
    }
    /**
     * Build a PageHeader from an Excel format header (&L&"Times New Roman"&10Page &P of &N&C&"Times New Roman"&10Book 1&R&"Times New Roman"&10&K000000Sheet 1) >> Page P of N   Book 1   Sheet 1
     *
     * @param strHeader the Excel header string.
     * @return the resulting PageHeader.
     */
    private PageHeader buildPageHeader(String strHeader) {
        // Scans the &-codes from left to right: ii marks the start of literal text not yet
        // emitted, and startLoc marks the next &. The first paragraph gets a center tab at half
        // the text width and a right tab at the full width. For example, &CTitle: &C adds a center
        // tab and a fresh character element, ii moves past the code, no further & is found, and
        // Title is appended as text.
        int startLoc; // start of text for the following tag
        int curTag; // section we are in (-1 none yet, 0 left, 1 center, 2 right)

        // start w/a style paragraph for the header
        PageHeader header = new PageHeader(document);
        header.setFirst(true);
        ElementPara par = (ElementPara) header.getBody().getFirst();
        // center tab
        par.getProps().getTabs().addTab(worksheet.getTextWidth() / 2, 'c', ' ');

        // right tab
        par.getProps().getTabs().addTab(worksheet.getTextWidth(), 'r', ' ');

        int ii = 0;
        ElementChar ch = (ElementChar) par.getElementBody().getFirst();
        curTag = -1;
        while (true) {
            // find next &
            startLoc = strHeader.indexOf('&', ii);

            Checks.trap(startLoc >= strHeader.length() - 1);

            // if curTag still -1 and this isn't &L, &C or &R, add center
            if (curTag == -1 && (startLoc != 0 || strHeader.length() > 1 && strHeader.charAt(1) != 'L' && strHeader.charAt(1) != 'C' && strHeader.charAt(1) != 'R')) {
                header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                ch = new ElementChar(par);
                header.addBody(ch);
                curTag = 1;
            }

            // The loop stops when no & remains or when the & is the last character. The remaining
            // text from ii is added after the loop.
            if (startLoc == -1 || startLoc >= strHeader.length() - 1)
                break;

            // Literal text between the previous code and this & is emitted, followed by a new
            // ElementChar built from ch. Formatting codes after this point therefore affect only
            // the text that follows.
            if (ii < startLoc) {
                // if curTag still -1, &c must be next
                if (curTag == -1) {
                    header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    curTag = 1;
                }

                header.addBody(new ElementText(strHeader.substring(ii, startLoc)));
                ch = new ElementChar(ch);
                header.addBody(ch);
            }

            boolean processed = false;
            startLoc++;
            // Each case consumes its letter. Section codes add a tab only when moving to the
            // right, so &C after &R adds nothing, and &L never adds a tab.
            switch (strHeader.charAt(startLoc)) {
            case 'L':
                if (curTag < 0)
                    curTag = 0;
                startLoc++;
                processed = true;
                break;
            case 'R':
                if (curTag < 2) {
                    // right tab
                    header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
                    ch = new ElementChar(par);
                    header.addBody(ch);
                    curTag = 2;
                }
                startLoc++;
                processed = true;
                break;
            case 'C':
                if (curTag < 1) {
                    // center tab
                    header.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    ch = new ElementChar(par);
                    header.addBody(ch);
                    curTag = 1;
                }
                startLoc++;
                processed = true;
                break;
            case 'A':
                header.addBody(new ElementText(worksheet.getName()));
                startLoc++;
                processed = true;
                break;
            case 'T':
                {
                    // Date and time fields get fixed placeholder result text as their body.
                    ElementFieldPrintDate ftime = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    ftime.getElementBody().add(new ElementText("1:01:01 AM"));
                    header.addBody(ftime);
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'D':
                {
                    ElementFieldPrintDate fdate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    fdate.getElementBody().add(new ElementText("01/01/2007"));
                    header.addBody(fdate);
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'F':
            case 'G':
            case 'H':
            case 'O':
            case 'Z':
                // not supported, skipped
                startLoc++;
                processed = true;
                break;
            case 'P':
                {
                    Body fr = new Body();
                    fr.add(new ElementText("1"));
                    header.addBody(new ElementFieldPage(true, "PAGE", fr));
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'N':
                {
                    Body fr = new Body();
                    fr.add(new ElementText("1"));
                    header.addBody(new ElementFieldNumPages(true, "NUMPAGES", fr));
                    startLoc++;
                    processed = true;
                    break;
                }
            case 'E':
                // double underline.
                Checks.trap();
                ch.getUnderline().getType().setValue(2);
                startLoc++;
                processed = true;
                break;
            // &S toggles strike-through between 0 and 1. &X and &Y below likewise toggle their
            // vertical alignment back to 0 when it is already set, so a repeated &X ends
            // superscript.
            case 'S':
                // strikethru
                ch.getStrikeThrough().setValue(ch.getStrikeThrough().getValue() == 0 ? 1 : 0);
                startLoc++;
                processed = true;
                break;
            case 'X':
                // superscript
                if (ch.getVertAlign().getValue() == 1)
                    ch.getVertAlign().setValue(0);
                else
                    ch.getVertAlign().setValue(1);
                startLoc++;
                processed = true;
                break;
            case 'Y':
                // subscript
                if (ch.getVertAlign().getValue() == 2)
                    ch.getVertAlign().setValue(0);
                else
                    ch.getVertAlign().setValue(2);
                startLoc++;
                processed = true;
                break;
            case 'B':
                // bold
                ch.getBoldByRegion(0).setValue(true);
                startLoc++;
                processed = true;
                break;
            case 'I':
                // italic
                Checks.trap();
                ch.getItalicByRegion(0).setValue(true);
                startLoc++;
                processed = true;
                break;
            case 'U':
                // underline.
                ch.getUnderline().getType().setValue(1);
                startLoc++;
                processed = true;
                break;
            case 'K':
                // color
                // 6 following characters
                Checks.trap();
                // The six characters after K are the color, so startLoc skips K and those six,
                // seven in all.
                String colorStr = strHeader.substring(startLoc + 1, startLoc + 7);
                ch.getForeColor().setValue(colorStr);
                startLoc += 7;
                processed = true;
                break;
            case '"':


                // FName,Style
                int eof = strHeader.indexOf('\"', startLoc + 1);
                // &"Name,Style" runs to the next quote. "Arial,Bold Italic" gives font Arial and
                // style bold italic, which turns both bold and italic on. A name of one character
                // or less before the comma, as in "-,Bold", becomes null and leaves the font
                // unchanged. A name the header does not know is imported.
                String val = strHeader.substring(startLoc + 1, eof);
                val = val.trim();
                // see if style is included
                int c = val.indexOf(',');
                String style;
                String fname;
                if (c != -1) {
                    style = val.substring(c + 1);
                    fname = val.substring(0, c).trim();
                    if (fname.length() <= 1)
                        fname = null;
                }
                else {
                    fname = val;
                    style = null;
                }
                if (fname != null) {
                    FontAttributes font = document.getHeader().getFont(fname);
                    if (font == null) {
                        font = new FontAttributes();
                        font.setName(fname);
                        font = document.getHeader().addImportFont(font);
                    }
                    //noinspection CheckReturnValue
                    ch.getFont().getAscii().setValue(font.getName());
                }
                if (style != null) {
                    String sc = style.toLowerCase();
                    if (sc.equals("regular")) {
                        ch.getBoldByRegion(0).setValue(false);
                        ch.getItalicByRegion(0).setValue(false);
                    }
                    else if (sc.equals("bold")) {
                        ch.getBoldByRegion(0).setValue(true);
                        ch.getItalicByRegion(0).setValue(false);
                    }
                    else if (sc.equals("italic")) {
                        ch.getBoldByRegion(0).setValue(false);
                        ch.getItalicByRegion(0).setValue(true);
                    }
                    else if (sc.equals("bold italic")) {
                        ch.getBoldByRegion(0).setValue(true);
                        ch.getItalicByRegion(0).setValue(true);
                    }
                }
                startLoc = eof + 1;
                processed = true;
                break;
            default:
                break;
            }

            // font size
            if (!processed && Character.isDigit(strHeader.charAt(startLoc))) {
                // A digit after & that no case consumed is a point size, stored doubled as
                // half-points: &10 gives 20.
                int s = startLoc + 1;

                while (s < strHeader.length() && Character.isDigit(strHeader.charAt(s)))
                    ++s;
                ch.getFontSizeByRegion(0).setValue(Integer.parseInt(strHeader.substring(startLoc, s)) * 2);
                startLoc = s;
            }
            // ii catches up with startLoc, so the next pass treats everything after the code as
            // literal text.
            ii = startLoc;
        }

        if (ii < strHeader.length())
            header.addBody(new ElementText(strHeader.substring(ii)));

        // Trailing ElementChar entries carry no text, so they are dropped from the end until some
        // other element is reached.
        boolean blank = true;
        // remove trailing character elements
        while (blank && header.getBody().size() > 0)
            if (!(header.getBody().getLast() instanceof ElementChar))
                blank = false;
            else
                header.getBody().removeLast();


        return header;
    }
    /**
     * get the paper size index for a paper of the given width and height (both in 1440/inch)
     *
     * @param width  width (in 1440/inch).
     * @param height height (in 1440/inch).
     * @return the 1-based index of the closest paper size.
     */
    public static int getPaperSizeIndex(int width, int height) {
        // Returns the 1-based index of the entry with the smallest sum of width and height
        // differences, stopping at an exact match; on a tie the earlier entry is kept. For
        // example, 12000 by 15800 is 240 + 40 = 280 from entry 0 and the same from entry 1, so 1
        // is returned. Width and height are compared as given and never swapped.
        int papertype = 1; // letter - default
        int lowv = Integer.MAX_VALUE;
        for (int ii = 0; ii < paperHeights.length; ++ii) {
            int cv = Math.abs(width - paperWidths[ii]) + Math.abs(height - paperHeights[ii]);
            if (cv == 0) {
                papertype = ii + 1;
                break;
            }
            else if (cv < lowv) {
                lowv = cv;
                papertype = ii + 1;
            }
        }

        return papertype;
    }
    /**
     * Find the body spot to put some text for the given cell and return.
     *
     * @param info contains the drawing information.
     */
    private Body getCellBody(ExcelDrawing info) {
        // Takes the cell at the anchor row and row.getColIndex(x). If that cell's body does not
        // start with a paragraph, a paragraph with an empty start character is added and its
        // element body is returned. Otherwise the element body of the first paragraph is returned.
        ElementRow row = table.getRow(info.position.y);
        ElementCell cell = row.getCell(row.getColIndex(info.position.x));
        Body b = cell.getBody();
        if (b.size() == 0 || !(b.getFirst() instanceof ElementPara)) {
            getDocPos().para = new ElementPara(document.getHeader());
            cell.addBody(getDocPos().para);
            getDocPos().startChar = new ElementChar(getDocPos().para);
            getDocPos().para.getElementBody().add(getDocPos().startChar);
            return getDocPos().para.getElementBody();
        }

        return ((ElementPara) cell.getBody().getFirst()).getElementBody();
    }
    /**
     * Add the size of the chart. We figure this out by the size of the chart and the size of the cells.
     *
     * @param info contains the drawing information.
     */
    private void computeDrawingBounds(ExcelDrawing info) {
        ElementTable table = this.table;
        getDocPos().table = table;
        // if they did not give us any dimension, figure out approriate size based on cell size
        if (info.size.isZero() && info.offset.isZero()) {
            // Without a far corner, rows are walked from the anchor row, subtracting each row
            // height from the picture height until the remainder fits; the rows passed and the
            // remainder become size and offset. For example, a height of 500 with rows of 300: the
            // first row leaves 200 and raises size.y by one, the next row exceeds 200, so offset.y
            // becomes 200. A zero height falls back to the sheet default, and columns beyond those
            // defined count as 1057.
            int y = info.picture.getHeight().getValue();
            info.size = new PointInt(info.position);
            info.offset = new PointInt();

            int pos;
            for (pos = info.position.y; ; ++pos) {
                ensureRows(pos + 1);
                int hh = Math.abs(table.getRow(pos).getProps().getHeight().getValue());
                if (hh == 0)
                    hh = worksheet.getHeight().getValue(); // default
                if (y >= hh)
                    y -= hh;
                else {
                    info.offset.y = y;
                    break;
                }
                ++info.size.y;
            }

            y = info.picture.getWidth().getValue();
            for (pos = info.position.x; ; ++pos) {
                ensureColumns(pos + 1);
                int hh = (pos < worksheet.getNumCols() ? worksheet.getCol(pos).getWidth() : 1057); // default width about 3/4"
                if (y >= hh)
                    y -= hh;
                else {
                    info.offset.x = y;
                    break;
                }
                ++info.size.x;
            }
        }
        else {
            // With a far corner, the height is the row heights from the anchor row up to, but not
            // including, size.y, plus the far offset, minus the top, with a minimum of 1. The
            // width is computed the same way over columns and then scaled by 0.9389. For example,
            // columns of 1000 and 1200 with a far offset of 100 and left 50 give 2250, which
            // scales to 2112.
            ensureRows(info.size.y + 1);
            ensureColumns(info.size.x + 1);

            int y = info.offset.y - info.picture.getTop().getValue();
            for (int ii = info.position.y; ii < info.size.y; ++ii) {
                int h = Math.abs(table.getRow(ii).getProps().getHeight().getValue());
                if (h == 0)
                    h = worksheet.getHeight().getValue();
                y += h;
            }
            info.picture.getHeight().setValue(Math.max(y, 1));
            int x = info.offset.x - info.picture.getLeft().getValue();
            for (int ii = info.position.x; ii < info.size.x; ++ii)
                if (ii < worksheet.getNumCols())
                    x += worksheet.getCol(ii).getWidth();
                else
                    x += 1057;
            info.picture.getWidth().setValue(Math.max((int) (x * 0.9389F), 1)); // scale off average
        }

        // The anchor cell's left and top padding are subtracted from the picture's left and top.
        ElementRow row = table.getRow(info.position.y);
        ElementCell cell = row.getCell(row.getColIndex(info.position.x));
        info.picture.getLeft().setValue(info.picture.getLeft().getValue() - cell.getProps().getPadding().getLeft().getValue());
        info.picture.getTop().setValue(info.picture.getTop().getValue() - cell.getProps().getPadding().getTop().getValue());
    }
    /**
     * Start a new drawing object.
     */
    private static void initDrawing(WorkbookXmlParser stack) throws WordMLException {
        // Opens a reader fragment, so a matching endFragment or discardFragment must follow, as
        // addDrawing does. One ElementObject serves as currentPicture, hiddenObject, the drawing's
        // picture and the block. It is given z-index 1 and wrap code 110, the same values the
        // anchor controls use.
        try {
            stack.xmlReader.openFragment();

            stack.currentDrawing = new ExcelDrawing();
            stack.currentPicture = stack.hiddenObject = new ElementObject(stack.numBorders);
            stack.currentDrawing.picture = stack.hiddenObject;
            stack.block = stack.hiddenObject;

            stack.block.getzIndex().setValue(1);
            stack.block.getWrap().setValue((byte) 110);
        }
        catch (IOException e) {
            throw new WordMLException(e, 2, stack.getStackPath(), stack.errorCode);
        }
    }

    private static Map rootTags;
    private static Map worksheetTags;
    private static Map rowTags;
    private static Map colsTags;
    private static Map mergeCellsTags;
    private static Map hyperlinksTags;
    private static Map stringItemTags;
    private static Map runTags;
    // children of <is>
    private static Map inlineStringTags;
    private static Map runPropsTags;
    private static Map fromTags;
    private static Map toTags;
    private static Map picTags;
    private static Map blipFillTags;
    private static Map spPrTags;
    private static Map graphicFrameTags;
    private static Map legacyDrawingTags;
    private static Map oleObjectsTags;
    private static Map controlsTags;
    private static Map sheetViewsTags;
    // children of <c>
    private static Map cellTags;
    private static Map sheetFormatTags;
    private static Map dimensionTags;
    private static Map conditionalFormatTags;
    private static Map dataValidationTags;
    public ArrayList images;
    private ProcessReport processReport;
    private boolean inSheetData;
    /**
     * Cell properties keyed by hash code. cControl.handleEnd uses it so that cells whose
     * properties hash alike share the first such props object.
     */
    private Map numElements = new HashMap();
    /**
     * The master of a shared formula: its text and the cell it sits in. fControl shifts the
     * master's references by each follower's distance from this point.
     */
    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(PointInt pi, String f) {
            point = pi;
            formula = f;
        }
    }
    private static Logger logger = Logger.getLogger(WorkbookXmlParser.class);
    /**
     * si of a master formula whose text is still being read, or -1 when none is.
     * fControl.handleEnd clears it.
     */
    private int pendingSharedIndex = -1;
    /**
     * PointFormula masters keyed by si, so later cells with the same si can rebuild the formula.
     */
    private Map sharedFormulas;
    private PointInt cellPosition;
    private FontAttributes targetFont;
    private String text = "";
    private ElementBlock underlineBlock;
    private ElementPict pict;
    private String verticalAlignment;
    private boolean workbookSeen;
    private List wrapTexts;
    private int hAnsiFont;
    private ElementList elementList;
  /** Package the parts and relationships of the sheet are read from. */
    OoxmlPackageLoader drawingSource;
    private String objectRelId;
    private String imageRelId;
    private ElementObject object;
    /**
     * Multiplied by 3 and by a cell format's indent level to give the paragraph indent in
     * cControl.
     */
    private float indentScale = 49.72F;
    private static int sheetCount;
    // the last column of a SpreadsheetML worksheet is XFD
    private static final int MAX_COLUMNS = 16384;
    /**
     * prepareDrawing runs first. The object is recorded only when both relationship ids are
     * present and its width is nonzero; otherwise the fragment is discarded. A recorded object
     * gets its embedding from xl/embeddings/ added to the header along with its relationship, and
     * its preview image from xl/media/ goes through addImage. The captured XML is kept on the
     * object, which then joins the drawing's body. The finally block clears the drawing state on
     * every path, including the early return and exceptions.
     */
    private static void addDrawing(WorkbookXmlParser parser) throws WordMLException {
        try {
            parser.prepareDrawing(parser.drawing);
            parser.object.set_rIdObject(parser.objectRelId);    // embedded object
            parser.object.set_rId(parser.imageRelId);   // preview image
            parser.object.setLegit(true);


            String xml = null;

            try {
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
     * Adds rows until the table holds num of them. Each new row's height is the negated sheet
     * default, stored without marking it changed. Code that reads row heights takes Math.abs, so
     * the sign does not affect sizing.
     */
    private void ensureRows(int num) {
        while (currentPos().table.getNumRows() < num) {
            currentPos().row = new ElementRow();
            currentPos().row.getProps().getHeight().setValueNoDirty(-worksheet.getHeight().getValue());
            currentPos().table.addRow(currentPos().row);
        }
    }
    /**
     * For each row, num minus the spans of its existing cells is the number of cells to append.
     * num 5 with cells spanning 1 and 2 appends 2; a row that already spans num or more gets none.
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
     * Copies the size to regions 0 and 2, the font name to every font slot, and, when set, the
     * color, all taken from the font that cell format xf points to.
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
    /**
     * A new cell starts as type 5, with wrapping off and width taken from the column definition at
     * getTrueNumCells, or 1057 past the defined columns. The '*' alignment marks general
     * alignment, which cControl later resolves from the value type; vertical alignment defaults to
     * bottom. The no-dirty setters record these defaults without marking them changed.
     */
    private ElementCell initCell(ElementCell cell) {
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        // by default we don't wrap text
        cell.getProps().getWrapText().setValueNoDirty(false);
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
     * Returns null for an empty container rather than throwing.
     */
    private Element currentElement() {
        if (currentPos().container.size() == 0)
            return null;

        return currentPos().container.lastElement();
    }
    /**
     * Builds import font attributes for a few known names, each with fixed family, pitch and
     * charset codes; any other name takes family 4 and pitch 2, the same as Arial. Callers receive
     * the object addImportFont returns, not fa.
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
    /**
     * Collects the v text across SAX chunks and interprets it when the element ends, according to
     * the cell type cControl set: 0 for s or inlineStr, 1 for numbers.
     */
    private static class vControl extends XlsxControl {
        private StringBuffer text;

        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // The buffer is created once and emptied at each later start, so text from a previous
            // v never carries over.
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
            switch(parser.currentPos().cell.getCellType())
            {
            // The text is a zero-based index into sharedStrings, and the Body stored there is
            // added to the cell's last paragraph. A bad number or an out-of-range index is caught
            // and only trapped, which leaves the cell without text.
            case 0:
                // the value is an index into the shared strings
                try {
                    int index = Integer.parseInt(text.toString());
                    Body body = (Body) parser.sharedStrings.get(index);
                    parser.currentPos().cell.addToLastPara(body);
                }
                catch (Exception ignore) {
                    Checks.trap();
                }
                break;
            // Integers without a dot parse as Long and everything else as Double. 42 gives 42L,
            // 3.5 gives 3.5, and 1E5 fails as a Long and gives 100000.0. Text that neither accepts
            // turns the cell into type 0, holding the raw string.
            case 1:
                Number ch = null;
                String s = text.toString();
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
                    parser.currentPos().cell.setCellType(0);
                    parser.currentPos().cell.setValue(s);
                }
                break;
            // Boolean (3) and error (4) values are not stored by this handler.
            case 3:
                break;
            case 4:
                break;
            }
        }
    }
    /**
     * An inline string switches to inlineStringTags and marks the position as cell content.
     */
    private static class isControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parser.pushState(WorkbookXmlParser.inlineStringTags);
            parser.currentPos().inCell = true;
        }
    }
    private static class fControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser parser, String qName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            // Any f element makes the cell type 2. A shared formula whose si is already stored is
            // rebuilt from the master; the first cell with a given si becomes the master once its
            // text arrives.
            parser.currentPos().cell.setCellType(2);
            boolean handled = false;
            String sharedIndex = attrs.getValue("si");
            if (sharedIndex != null && sharedIndex.length() > 0) {
                String formulaType = attrs.getValue("t");
                if (formulaType != null && formulaType.equals("shared")) {
                    handled = true;
                    Integer index = Integer.valueOf(sharedIndex);
                    PointFormula master = (PointFormula) parser.sharedFormulas.get(index);
                    if (master == null) {
                        // this cell holds the master formula, stored when its text is read
                        parser.pendingSharedIndex = index;
                    }
                    else {
                        // shift the master formula's references by this cell's offset
                        FormulaUtil.FormulaItem[] items = FormulaUtil.FormulaItem.parse(master.formula);
                        // dx and dy are the distance from the master to this cell. A master at
                        // column 1, row 1 and this cell at column 1, row 3 give dx 0 and dy 2.
                        // Items of type 1 are copied as they are; type 2 is a single reference and
                        // type 3 a range, and each is shifted through CellRefs before being
                        // written back.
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
            // An array formula whose ref spans a range records that range on the cell; a
            // single-cell ref records nothing.
            String formulaType = attrs.getValue("t");
            if (formulaType != null && formulaType.equals("array")) {
                String ref = attrs.getValue("ref");
                if (ref != null && ref.indexOf(':') != -1) {
                    handled = true;
                    parser.currentPos().cell.setRange(new CellRefs.Range(ref));
                }
            }
            // A t value that nothing handled, such as shared with an empty si, is only logged; the
            // formula text is still stored.
            if (!handled) {
                String unknownType = attrs.getValue("t");
                if (unknownType != null && unknownType.length() > 0)
                    logger.warn("cell [" + parser.cellPosition.x + ":" + parser.cellPosition.y
                            + "] formula is unsupported type " + unknownType);
            }
        }

        @Override
        void handleText(WorkbookXmlParser parser, String qName, String s) throws WordMLException {
            // Chunks are appended to any formula already on the cell. While this cell is a master,
            // its PointFormula is replaced on each chunk with the text so far, so it holds the
            // whole formula once the element ends.
            if (parser.currentPos().cell.getFormula() != null)
                s = parser.currentPos().cell.getFormula() + s;
            parser.currentPos().cell.setFormula(s);
            if (parser.pendingSharedIndex != -1)
                parser.sharedFormulas.put(new Integer(parser.pendingSharedIndex), new PointFormula(new PointInt(parser.cellPosition), s));
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String qName) throws TinyException, WordMLException {
            // pendingSharedIndex is cleared first so that the next f is not taken for a master.
            parser.pendingSharedIndex = -1;
            String formula = parser.currentPos().cell.getFormula();
            if (formula == null)
                return;
            // Only formulas containing autotag( are changed. A bracketed prefix ending in ]!
            // before it is cut out, and any text before the bracket is kept: [1]!autotag(A1)
            // becomes autotag(A1).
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
            // The reference becomes a zero-based point with x as the column. Columns outside 0 to
            // MAX_COLUMNS-1 throw.
            parser.cellPosition = CellRefs.Cell.parse(attrs.getValue("r")).toPoint();
            if (parser.cellPosition.x < 0 || parser.cellPosition.x >= MAX_COLUMNS)
                throw new IllegalArgumentException("cell reference out of range: " + attrs.getValue("r"));
            // Missing cells before this one are filled with default cells so that this cell lands
            // at index x. C5 (x 2) in an empty row appends two cells and then a new one at index
            // 2. An x below the row's size reuses the existing cell.
            while (parser.cellPosition.x > parser.currentPos().row.getNumCells())
                parser.appendCell();
            if (parser.cellPosition.x == parser.currentPos().row.getNumCells())
                parser.appendNewCell();
            ElementCell cell = parser.currentPos().row.getCell(parser.cellPosition.x);
            // The position is pushed before it is pointed at the cell, and handleEnd pops it to
            // restore the row-level position.
            parser.pushPos(parser.currentPos());
            parser.currentPos().cell = cell;
            parser.currentPos().container = cell.getBody();
            parser.currentPos().mode = 5;
            String style = attrs.getValue("s");
            XlsCellFormat cellFormat;
            // s is an index into the workbook's cell formats. Without it no format is applied and
            // cellFormat stays null.
            if (style != null) {
                int xf = Integer.parseInt(style);
                cell.getProps().getCellStyle().setValue(xf);
                cellFormat = parser.getDocument().getHeader().getWorkbook().getCellFormat(xf);
            }
            else
                cellFormat = null;
            // The number format, fill and border are copied only when set in the format. Vertical
            // and horizontal alignment, rotation and wrap are assigned from the format in every
            // case.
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
            // t maps to the types used below: s and inlineStr to 0, n or an absent t to 1, str to
            // 2, b to 3, and e to 4. Other values keep the cell's current type and are logged.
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
                // Under general alignment, formula cells (type 2) get no alignment here;
                // cControl.handleEnd sets it once the formula is known.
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
                // The format's indent level is scaled by indentScale times 3. Indent 1 gives
                // (int)(49.72*3) = 149 for both the first-line and the left indent.
                int indent = (int) (cellFormat.getAlignment().getIndent().getValue() * parser.indentScale * 3.0F);
                if (indent > 0) {
                    parser.currentPos().para.getProps().getIndent().getFirst().setValue(indent);
                    parser.currentPos().para.getProps().getIndent().getLeft().setValue(indent);
                }
            }
            parser.currentPos().cell.addBody(parser.currentPos().para);
            parser.currentPos().baseChar = new ElementChar(parser.currentPos().para);
            // baseChar starts from applyCellFont. Bold, italic, strike, underline, color, size and
            // font names are then set again from the format's font when that font is set.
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
            // Text goes into textChar, a child of baseChar, so the runs inherit the cell font.
            // lastChar tracks where further text is appended.
            parser.currentPos().textChar = new ElementChar(parser.currentPos().baseChar);
            parser.currentPos().para.getElementBody().add(parser.currentPos().textChar);
            parser.currentPos().lastChar = parser.currentPos().textChar;
            parser.pushState(WorkbookXmlParser.cellTags);
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String qName) {
            // The cell's props are replaced by the first props stored under the same hash code.
            // Because of this sharing, mergeCellControl copies a cell's props before changing
            // them.
            ElementCell cell = parser.currentPos().cell;
            // share identical cell properties between cells
            Integer key = new Integer(cell.getProps().hashCode());
            Object props = parser.numElements.get(key);
            if (props == null)
                parser.numElements.put(key, cell.getProps());
            else
                cell.setProps((ElementCellProps) props);
            // Formula cells are right-aligned here, except formulas containing autotag.
            if (parser.currentPos().cell.getCellType() == 2) {
                String formula = cell.getFormula();
                if (formula != null && formula.length() > 0 && formula.toLowerCase().indexOf("autotag") == -1)
                    parser.currentPos().para.getProps().getAlignment().setValue('r');
            }
            // popPos restores the row-level position, whose cell is then cleared.
            parser.popPos();
            parser.currentPos().cell = null;
        }
    }

  private ElementList numHorzMerge = new ElementList();
  private ElementList numRows = new ElementList();
  /** Current table being processed. */
  private ElementTable currentTable;
  private ArrayList rightList;
  /** List of all of the drawings in the current worksheet. */
  private ArrayList drawings;
  private PointInt stackPosition;
  /**
   * Zero-based column break indexes gathered while a colBreaks element is open.
   */
  private ArrayList cellBreaks;
  /**
   * Nesting depth of sheetData tables. Removing empty rows and padding columns happens only when
   * the outermost one closes.
   */
  private int depth = 0;
  private ElementChartNative chartNative;
  /** The r:id of the current OLE object. */
  private String oleObjectRelId;
  public ArrayList elements;
  private boolean workbook;
  /** The line number that an error occurred on. */
  private int errorLine;
  /** The r:id of the current objectPr. */
  private String objectPrRelId;
  private boolean numCols;
  private boolean numCells;
  private static Map abs;
  private static Map oleObjectChildControls;
  private static Map append;
  private static Map addBody;
  private static Map objectPrChildControls;
  private static Map assign;
  private static Map getDocument;
  private static Map clear;
  private static Map sheetDataChildControls;
  private static Map equals;
  private static Map endp;
  private static Map oleObjectAnchorChildControls;
  private static Map oleObjectsChildControls;
  private static Map add;
  private static Map get;
  private static Map getBody;
  private static Map alternateContentChoiceChildControls;
  private static Map mergeCellsChildControls;
  private static Map getCol;
  private static Map rowBreaksChildControls;
  private static Map rowChildControls;
  private static Map ensureCorrectExtension;
  private static Map getBoldByRegion;
  private static Map colBreaksChildControls;
  private static Map getBytes;
  private static Map getCell;
  private static Map alternateContentChildControls;
  private static Map getBorder;
  private static Map addAttribute;
  private static Map firstRow;
  private static Map getBottom;
  private static Map addRow;
  /**
   * Measured once per sheetData from the normal style's font.
   */
  private float spaceWidth = 49.72F;
  private static int length;
  private static int max;
  /**
   * Portrait paper widths, and heights in the next array, both indexed by paperSize minus one.
   * excel_pageSetupControl swaps the two for landscape.
   */
  private static final int[] portraitWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
  private static final int[] portraitHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};
  private static class rowControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // r is 1-based, so fillRowsTo receives r-1, this row's zero-based index, before the new row
      // is appended.
      ud.fillRowsTo(Integer.parseInt(atts.getAttribute("r")) - 1);
      int height;
      ud.currentPos().row = new ElementRow();
      ud.currentPos().table.addRow(ud.currentPos().row);
      // ht is in points and becomes twips, so ht 15 gives 300; without ht the sheet's default
      // height is used. A customHeight of 1 stores the height negated, for example -300, and marks
      // it changed; otherwise the height is stored positive without marking.
      String str = atts.getAttribute("ht");
      if (str != null && str.length() > 0)
        height = (int) (Float.parseFloat(str) * 20f);
      else
        height = ud.worksheet.getHeight().getValue();
      str = atts.getAttribute("customHeight");
      if (str != null && str.equals("1"))
        ud.currentPos().row.getProps().getHeight().setValue(-height);
      else
        ud.currentPos().row.getProps().getHeight().setValueNoDirty(height);
      // A row style is recorded only when customFormat is 1 or on and s is not empty.
      str = atts.getAttribute("customFormat");
      if (str != null && (str.equals("1") || str.equals("on"))) {
        str = atts.getAttribute("s");
        if (str != null && str.length() > 0) {
          int n = Integer.parseInt(str);
          ud.currentPos().row.getProps().getRowStyle().setValue(n);
        }
      }
      str = atts.getAttribute("hidden");
      if (str != null && str.length() > 0)
        ud.currentPos().row.setHidden(WorkbookXmlParser.toBoolean(str));
      ud.pushControls(WorkbookXmlParser.rowChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name) {
      ud.currentPos().row = null;
    }
  }
  private static class excel_sheetDataControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Each sheetData opens a new table at depth+1 on a pushed position and records it as
      // currentTable. Merge cells, breaks and hyperlinks read currentTable after sheetData has
      // ended.
      ud.pushPos(ud.currentPos());
      ud.currentPos().table = new ElementTable();
      ud.currentPos().tableProps = ud.currentPos().table.getProps();
      ud.currentPos().tableList = new ArrayList();
      ud.currentPos().table.setLevel(ud.depth + 1);
      ud.currentTable = ud.currentPos().table;
      ud.pushControls(WorkbookXmlParser.sheetDataChildControls);
      ud.depth++;
      ud.spaceWidth = WorkbookXmlParser.getSpaceWidth(ud.getDocument().getHeader().getWorkbook());
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      // save the new table
      ElementTable table = ud.currentPos().table;
      // When flag bit 1 is set and the sheet is named WR_DATA, the text elements of each row's
      // first cell are joined with no separator and, if the result is not empty, stored as
      // auto-tag data.
      if (ud.worksheet.getName().equals("WR_DATA") && (ud.flags & 1) != 0) {
        // collect the text of the first column and store it as the auto tag data
        StringBuffer sb = new StringBuffer();
        for (int irow = 0; irow != table.getNumRows(); irow++) {
          BodyIterator bodyiter = new BodyIterator(table.getRow(irow).getCell(0).getBody());
          while (bodyiter.hasNext()) {
            Element elem = bodyiter.next();
            if (elem instanceof ElementText)
              sb.append(((ElementText) elem).getText());
          }
        }
        if (sb.length() > 0)
          ud.document.getHeader().setAutoTagData(sb.toString());
      }

      // The table goes into the container of the restored position, after the pop.
      ud.popPos();
      ud.currentPos().container.add(table);
      ud.depth--;
      // At the outermost level, trailing rows with no cells are deleted, every row is padded with
      // addEmptyCell to the widest row's cell count, and that count becomes the sheet's column
      // count. Rows of 3, 5 and 0 cells, for example, lose the last row, and the first row gets
      // two more cells.
      if (ud.depth == 0) {
        // remove empty rows at the bottom of the table
        for (int irow = table.getNumRows() - 1; irow >= 0 && table.getRow(irow).getNumCells() <= 0; irow--)
          table.deleteRows(irow, 1);

        int maxcols = 0;
        for (int irow = 0; irow < table.getNumRows(); irow++)
          maxcols = Math.max(maxcols, table.getRow(irow).getNumCells());
        ud.worksheet.setNumColumns(maxcols);

        for (int irow = 0; irow < table.getNumRows(); irow++) {
          ud.currentPos().row = table.getRow(irow);
          while (ud.currentPos().row.getNumCells() < maxcols)
            ud.addEmptyCell();
        }
      }
    }
  }
  private static class oleObject_anchorControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.pushControls(WorkbookXmlParser.oleObjectAnchorChildControls);
    }
  }
  private static class objectPrControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      // Keeps the objectPr relationship id for the OLE object currently being read.
      ud.objectPrRelId = atts.getAttribute("r:id");
      ud.pushControls(WorkbookXmlParser.objectPrChildControls);
    }
  }
  private static class oleObjectControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.oleObjectRelId = atts.getAttribute("r:id");
      ud.pushControls(WorkbookXmlParser.oleObjectChildControls);
    }
  }
  private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      ud.pushControls(WorkbookXmlParser.alternateContentChoiceChildControls);
    }
  }
  private static class oleObjects_AlternateContentControl extends XlsxControl {
    @Override
    public void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException {
      // startOleObject runs before any child is matched, and endOleObject runs after all of them,
      // so Choice and Fallback both fall between the two calls.
      WorkbookXmlParser.startOleObject(ud);
      ud.pushControls(WorkbookXmlParser.alternateContentChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      WorkbookXmlParser.endOleObject(ud);
    }

  }
  private static class oleObject2007Control extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException, TinyException {
      // startOleObject runs before the relationship id is stored.
      WorkbookXmlParser.startOleObject(ud);
      ud.oleObjectRelId = atts.getAttribute("r:id");
      ud.pushControls(WorkbookXmlParser.oleObjectChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      WorkbookXmlParser.endOleObject(ud);
    }

  }
  private static class sheetProtectionControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws WordMLException {
      // The whole sheetProtection element is captured as raw XML between openFragment here and
      // endFragment in handleEnd, then stored on the worksheet unchanged.
      try {
        ud.xmlReader.openFragment();
      } catch (IOException ex) {
        throw new WordMLException(ex, 2, ud.getStackPath(), ud.errorLine);
      }
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      String fragment = null;
      try {
        fragment = ud.xmlReader.endFragment();
      } catch (IOException ex) {
        throw new WordMLException(ex, 2, ud.getStackPath(), ud.errorLine);
      }
      ud.worksheet.getSheetProtection().setValue(fragment);
    }

  }
  private static class protectedRangesControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Only calls Checks.trap; the element's content is not stored.
      Checks.trap();

    }

  }
  private static class oleObjectsControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushControls(WorkbookXmlParser.oleObjectsChildControls);
    }

  }
  private static class excel_drawingControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) throws TinyException {
      // The r:id names the drawing part, combined under xl/worksheet/. Each gathered drawing whose
      // name equals that file name goes into its body: the diagram drawing if there is one,
      // otherwise the picture. A chart is also converted with NativeChartConverter, given the
      // anchor XML and registered with the header. Entries with other names only trap.
      String rid = atts.getAttribute("r:id");
      Relationship rel = ud.drawingSource.getRelationship(rid);
      String filename = net.evsavo.util.PathUtils.combine("xl/worksheet/", rel.getTarget());
      for (ExcelDrawing ed : (ArrayList<ExcelDrawing>) ud.drawings) {
        if (!ed.name.equals(net.evsavo.util.PathUtils.getFileName(filename)))
          Checks.trap();
        else {
          ud.ensureCorrectExtension(ed);
          Body body = ud.getDrawingBody(ed);
          if (ed.drawing != null)
            body.add(ed.drawing);
          else {
            if (ed.picture instanceof ElementChartNative) {
              ElementChartNative ec = (ElementChartNative) ed.picture;
              ChartTag ct = null;
              try {
                ct = (ChartTag)BaseTag.factory("<wr:chart/>", 0, true);
              } catch (TagException e) {
                throw new RuntimeException(e.getMessage(), e);
              }
              try {
                ct = net.evsavo.format.NativeChartConverter.toChartTag(ud.document.getHeader(), ct, ec.getChartXmlString());
                ct.getAttributes().put("width", Integer.toString(ec.getWidth().getValue()));
                ct.getAttributes().put("height", Integer.toString(ec.getHeight().getValue()));
              } catch (TagException e) {
                throw new RuntimeException(e.getMessage(), e);
              } catch (TinyException e) {
                throw new RuntimeException(e.getMessage(), e);
              } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
              }

              byte[] bytes = ud.drawingSource.getPartBytes(filename);
              if (bytes != null && bytes.length > 0) {
                DomDocument dDoc = null;
                try {
                  String drawingXml = new String(bytes, "UTF8");
                  dDoc = DomDocument.parse(new ByteArrayInputStream(drawingXml.getBytes("UTF8")));
                } catch (Exception e) {
                  throw new RuntimeException(e.getMessage(), e);
                }
                Map prefixes = new HashMap();
                prefixes.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                prefixes.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                prefixes.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                // The XPath selects the direct child of xdr:wsDr, an anchor element, that contains
                // a c:chart whose r:id equals this chart's.
                DomElement anchorElement = (DomElement) dDoc.selectNodeInContext(prefixes, "/xdr:wsDr/*[.//c:chart/@r:id='" + ec.get_rId() + "']");
                ec.setXlsxAnchorXmlString(anchorElement.toXml());
              }
              ud.document.getHeader().addXlsxNativeChart(ec);
            }
            body.add(ed.picture);
          }
        }
      }
    }
  }
  private static class col_brkControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Break ids are 1-based, so id 10 is stored as 9.
      String id = atts.getAttribute("id");
      ud.cellBreaks.add(new Integer(Integer.parseInt(id) - 1));
    }
  }
  private static class excel_colBreaksControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.cellBreaks = new ArrayList();
      ud.pushControls(WorkbookXmlParser.colBreaksChildControls);
    }

    @Override
    void handleEnd(WorkbookXmlParser ud, String name)
            throws TinyException, WordMLException {
      ud.currentTable.getProps().setCellBreaks(ud.cellBreaks);
    }
  }
  private static class row_brkControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Marks row id-1 to break after it, so the row must already exist in currentTable; id 10
      // marks row 9.
      String id = atts.getAttribute("id");
      ud.currentTable.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
    }
  }
  private static class excel_rowBreaksControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushControls(WorkbookXmlParser.rowBreaksChildControls);
    }
  }
  private static class excel_pageSetupControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Landscape first sets letter size turned sideways. A paperSize in the same element then
      // replaces it with the table entry, swapped because landscape is already set.
      String attName = atts.getAttribute("orientation");
      if (attName != null && attName.equals("landscape")) {
        ud.worksheet.getLandscape().setValue(true);
        ud.worksheet.getPaperWidth().setValue(15840);
        ud.worksheet.getPaperHeight().setValue(12240);
      }

      attName = atts.getAttribute("pageOrder");
      if (attName != null)
        ud.worksheet.getDownThenOver().setValue(attName.equals("downThenOver"));

      attName = atts.getAttribute("fitToWidth");
      if (attName != null)
        ud.worksheet.getFitToWidth().setValue(Integer.parseInt(attName));
      attName = atts.getAttribute("fitToHeight");
      if (attName != null)
        ud.worksheet.getFitToHeight().setValue(Integer.parseInt(attName));
      attName = atts.getAttribute("scale");
      if (attName != null)
        ud.worksheet.getScale().setValue(Integer.parseInt(attName));

      attName = atts.getAttribute("paperSize");
      if (attName != null && attName.length() > 0) {
        int n = Integer.parseInt(attName);
        // paperSize n selects entry n-1 of the portrait tables when 1 <= n <= 10. For n 9 that is
        // 11906 wide by 16838 tall, or the reverse in landscape. Any other n keeps the earlier
        // paper size.
        if (1 <= n && n <= portraitHeights.length) {
          if (!ud.worksheet.getLandscape().getValue()) {
            ud.worksheet.getPaperWidth().setValue(portraitWidths[n - 1]);
            ud.worksheet.getPaperHeight().setValue(portraitHeights[n - 1]);
          } else {
            ud.worksheet.getPaperWidth().setValue(portraitHeights[n - 1]);
            ud.worksheet.getPaperHeight().setValue(portraitWidths[n - 1]);
          }
        } else {
          Checks.trap();          // paper size not in the "portraitWidths" table
        }
      }
    }
  }
  private static class excel_pageMarginsControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Margins are given in inches and become twips rounded to the nearest unit: 0.75 gives
      // 1080.5, truncated to 1080, and 0.7 gives 1008.
      String attName = atts.getAttribute("left");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginLeft().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("top");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginTop().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("right");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginRight().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("bottom");
      if (attName != null && attName.length() > 0) {
        ud.worksheet.getMarginBottom().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }

      attName = atts.getAttribute("header");
      if (attName != null && attName.length() > 0) {
          ud.worksheet.getMarginHeader().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
      attName = atts.getAttribute("footer");
      if (attName != null && attName.length() > 0) {
          ud.worksheet.getMarginFooter().setValue((int) (1440 * Float.parseFloat(attName) + .5));
      }
    }
  }
  private static class mergeCellControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      // Both corners must be valid. The horizontal pass runs before the vertical one, so a block
      // such as B2:C3 is first merged across in each row and then merged down from its top row.
      CellReference.Cell[] cells = CellReference.Range.parse(atts.getAttribute("ref"));
      AssertException._assert(!cells[0].isInvalid() && !cells[1].isInvalid());
      PointInt c0 = cells[0].toPoint();
      PointInt c1 = cells[1].toPoint();
      int ncells = c1.x - c0.x;
      if (ncells > 0) {
        for (int yrow = c0.y; yrow <= c1.y; yrow++) {
          ElementRow row = ud.currentTable.getRow(yrow);
          int xreal = 0;
          int xcell = 0;
          // Cells may already span several columns, so xcell is found by summing spans until
          // column c0.x is reached. Spans [1,2,1] with c0.x 3 stop at xcell 2.
          while (xreal < c0.x) {
            xreal += row.getCell(xcell).getNumHorzMerge();
            xcell++;
          }
          ElementCell cell = row.getCell(xcell);
          // Props are copied before editing because cControl.handleEnd lets cells share one props
          // object.
          cell.setProps(new ElementCellProps(cell.getProps()));
          cell.setNumHorzMerge(cell.getNumHorzMerge() + ncells);
          // The merged cell's width grows by the widths of the ncells cells after it, or by the
          // column widths when the row is too short.
          if (row.getNumCells() > xcell + ncells) {
            for (int ir = xcell + 1; ir < xcell + 1 + ncells; ir++)
              cell.getProps().getWidth().getWidth().setValue(cell.getProps().getWidth().getWidth().getValue() + row.getCell(ir).getProps().getWidth().getWidth().getValue());
          } else if (ud.worksheet.getNumCols() > xcell + ncells) {
            Checks.trap();
            for (int ir = xcell + 1; ir < xcell + 1 + ncells; ir++)
              cell.getProps().getWidth().getWidth().setValue(cell.getProps().getWidth().getWidth().getValue() + ud.worksheet.getCol(ir).getWidth());
          } else
            AssertException._assert(false);   // width not specified anywhere!

          // The right border is taken from the last merged cell, read before that cell is deleted.
          ElementCell rightCell = row.getCell(xcell + ncells);
          cell.getProps().getBorder().getRight().assign(rightCell.getProps().getBorder().getRight(), 47);

          // No more cells are deleted than exist after xcell.
          int ndelete = Math.min(ncells, row.getNumCells() - xcell - 1);
          if (ndelete > 0)
            row.deleteCells(xcell + 1, ndelete);
        }
      }
      // Vertical merges work on the cell at the same column index in each row of the range.
      ncells = c1.y - c0.y;
      if (ncells > 0) {
        ElementCell mainCell = null;
        for (int yrow = c0.y; yrow <= c1.y; yrow++) {
          ElementRow row = ud.currentTable.getRow(yrow);
          int xreal = 0;
          int xcell = 0;
          while (xreal < c0.x) {
            xreal += row.getCell(xcell).getNumHorzMerge();
            xcell++;
          }
          ElementCell cell = row.getCell(xcell);
          cell.setProps(new ElementCellProps(cell.getProps()));
          // The top cell records how many rows it spans (ncells+1). Each lower cell loses its
          // content and points at the top cell, and the bottom cell is flagged as last and hands
          // its bottom border to the top cell.
          if (mainCell == null) {
            cell.setNumVertMerged(ncells + 1);
            mainCell = cell;
          } else {
            cell.getBody().clear();
            cell.setVertMergeParent(mainCell);
            if (yrow == c1.y) {
              cell.setLastVertMerged(true);
              mainCell.getProps().getBorder().getBottom().assign(cell.getProps().getBorder().getBottom(), 47);
            }
          }
        }
      } // have some vertical merges (ncells > 0)
    }
  }
  private static class excel_mergeCellsControl extends XlsxControl {
    @Override
    void startElement2(WorkbookXmlParser ud, String name,
                       OfficeML.OfficeMLAttributes atts) {
      ud.pushControls(WorkbookXmlParser.mergeCellsChildControls);
    }
  }

    private static Map workbookControls;
    private static Map worksheetControls;
    private static Map sheetDataControls;
    private static Map rowControls;
    private static Map xfListControls;
    private static Map xfControls;
    private static Map cellStylesControls;
    private static Map colorsControls;
    private static Map indexedColorsControls;
    private static Map dxfControls;
    private static Map siControls;
    private static Map cellControls;
    private static Map styleSheetControls;
    private static Map fontsControls;
    private static Map fontControls;
    private static Map fillsControls;
    private static Map sheetViewsControls;
    private static Map sheetViewControls;
    private static Map sheetPrControls;
    private static Map colsControls;
    private static Map hyperlinksControls;
    private static Map headerFooterControls;
    private static Map bordersControls;
    private static Map sharedStringsControls;
    private static Map numFmtsControls;
    private static Map tableStylesControls;
    private static Map dxfsControls;
    private ArrayList bodies;
    private ArrayList rowList;
    private int activeSheet = -1;
    private int sheetViewIndex;
    private boolean inStyleXfs;
    private String pendingText = "";
    private boolean parsingWorkbook;
    private DocumentState documentState;
    protected int nestLevel;
    private List itemList;
    private static int instanceCount;
    private static class excel_hyperlinkControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            ElementCell cell = null;
            // A range ref links its top-left cell. A location attribute makes a link to that
            // place; otherwise r:id names a relationship whose target becomes the link. Both kinds
            // use link type 3.
            String range = attrs.getAttribute("ref");
            if (range.indexOf(':') != -1) {
                ExcelAddress.Cell[] rect = ExcelAddress.Range.parse(range);
                cell = self.currentTable.getRow(rect[0].getRow().getIndex()).getTrueCell(rect[0].getCol().getIndex());
            } else {
                PointInt pref = ExcelAddress.Cell.parse(range).toPoint();
                cell = self.currentTable.getRow(pref.y).getTrueCell(pref.x);
            }

            ExcelAddress.Cell.parse(attrs.getAttribute("ref")).toPoint();
            String display = attrs.getAttribute("display");
            String tooltip = attrs.getAttribute("tooltip");

            String location = attrs.getAttribute("location");
            if ((location != null) && (location.length() > 0)) {
                cell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }

            String relId = attrs.getAttribute("r:id");
            String uuu = self.drawingSource.getRelationship(relId).getTarget();
            cell.setHyperlink(new Hyperlink(3, uuu, display, tooltip));
        }
    }
    private static class excel_hyperlinksControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(hyperlinksControls);
        }
    }
    private static class firstFooterControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            // Text arrives in chunks and gathers in pendingText. At the end it is parsed and
            // stored in header slot 5, and pendingText is emptied for the next header or footer
            // element, which uses the same field.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            self.worksheet.setHeader(5, self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }
    private static class evenFooterControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            // Stored in slot 7 when the element ends.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            self.worksheet.setHeader(7, self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }
    private static class oddFooterControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            // Stored in slot 6 when odd and even pages differ, otherwise in slot 4. Facing pages
            // is set from headerFooter's attributes before any of its children are read.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            self.worksheet.setHeader((self.getDocument().getHeader().isFacingPages()) ? 6 : 4,
                    self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }
    private static class firstHeaderControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            // Stored in slot 1 when the element ends.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            Checks.trap();
            self.worksheet.setHeader(1, self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }
    private static class evenHeaderControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            // Stored in slot 3 when the element ends.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            Checks.trap();
            self.worksheet.setHeader(3, self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }
    private static class oddHeaderControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            // Stored in slot 2 when odd and even pages differ, otherwise in slot 0.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            self.worksheet.setHeader((self.getDocument().getHeader().isFacingPages()) ? 2 : 0,
                    self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }
    private static class excel_headerFooterControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // These attributes are read before pushing the child map, so the header and footer
            // children already see facing pages and title page.
            String differentOddEven = attrs.getAttribute("differentOddEven");
            if ((differentOddEven != null) && (differentOddEven.equals("1") || differentOddEven.equals("true")))
                self.getDocument().getHeader().setFacingPages(true);

            String differentFirst = attrs.getAttribute("differentFirst");
            if ((differentFirst != null) && (differentFirst.equals("1") || differentFirst.equals("true")))
                self.worksheet.getTitlePage().setValue(true);

            self.pushControls(headerFooterControls);
        }
    }
    private static class dimensionControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // A range sets both corners; a single cell sets both corners to the same point.
            String ref = attrs.getAttribute("ref");
            if (ref.indexOf(':') != -1) {
                ExcelAddress.Cell[] rect = ExcelAddress.Range.parse(ref);
                if (rect != null) {
                    self.worksheet.setUpperLeft(rect[0].toPoint());
                    self.worksheet.setLowerRight(rect[1].toPoint());
                }
            } else {
                PointInt pref = ExcelAddress.Cell.parse(ref).toPoint();
                self.worksheet.setUpperLeft(pref);
                self.worksheet.setLowerRight(pref);
            }
        }
    }
    private static class excel_colControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The bits combine, so a best-fit hidden column gets options 5.
            Checks.trapIf(attrs.getAttribute("collapsed") != null);
            // column flags: 1 best fit, 2 custom width, 4 hidden
            int options = 0;
            if ((attrs.getAttribute("bestFit") != null) && WorkbookXmlParser.parseBoolean(attrs.getAttribute("bestFit")))
                options |= 1;
            if ((attrs.getAttribute("customWidth") != null) && WorkbookXmlParser.parseBoolean(attrs.getAttribute("customWidth")))
                options |= 2;
            if ((attrs.getAttribute("hidden") != null) && WorkbookXmlParser.parseBoolean(attrs.getAttribute("hidden")))
                options |= 4;
            int len = self.parseColWidth(attrs.getAttribute("width"));
            // min and max are 1-based and inclusive. They are clamped to 1 through MAX_COLUMNS,
            // and each column is set at index c-1: min 2, max 4 sets columns 1, 2 and 3.
            int from = Math.max(1, Integer.parseInt(attrs.getAttribute("min")));
            int to = Math.min(MAX_COLUMNS, Integer.parseInt(attrs.getAttribute("max")));
            for(int c = from; c <= to; c++)
                self.worksheet.setCol(c - 1, options, len);
        }
    }
    private static class excel_colsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(colsControls);

            // defaultColWidth is refreshed from the normal style's digit width each time a cols
            // element opens, before its col children are read.
            self.defaultColWidth = WorkbookXmlParser.getDigitWidth(self.getDocument().getHeader().getWorkbook());
        }
    }
    private static class excel_sheetFormatPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Points become twips, so 15 gives 300. Rows without ht and rows added by ensureRows
            // use this height.
            String sdefaultRowHeight = attrs.getAttribute("defaultRowHeight");   //points
            if (sdefaultRowHeight != null)
                self.worksheet.getHeight().setValue((int) (Float.parseFloat(sdefaultRowHeight) * 20)); //twips
        }

    }
    private static class excel_paneControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            //     <pane xSplit="2" ySplit="4" topLeftCell="C5" activePane="bottomRight" state="frozen"/>
            String state = attrs.getAttribute("state");
            // Only frozen panes with a topLeftCell are recorded; split panes are ignored.
            if ((state == null) || !state.equals("frozen"))
                return;

            String topLeftCell = attrs.getAttribute("topLeftCell");
            if ((topLeftCell == null) || (topLeftCell.length() == 0)) {
                Checks.trap();
                return;
            }
            self.worksheet.setTopLeftCell(ExcelAddress.Cell.parse(topLeftCell).toPoint());

            String xSplit = attrs.getAttribute("xSplit");
            if ((xSplit != null) && xSplit.length() != 0)
                self.worksheet.setxSplit(Integer.parseInt(xSplit));

            String ySplit = attrs.getAttribute("ySplit");
            if ((ySplit != null) && ySplit.length() != 0)
                self.worksheet.setySplit(Integer.parseInt(ySplit));
            else
                Checks.trap();

        }
    }
    private static class excel_sheetViewControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // sheetViewIndex counts the views from 1 as each opens. Only the view whose zero-based
            // position equals activeSheet sets the zoom and gets sheetViewControls for its
            // children.
            self.sheetViewIndex++;
            if ((self.sheetViewIndex - 1) != self.activeSheet)
                return;

            String zoom = attrs.getAttribute("zoomScale");
            if (zoom != null)
                self.worksheet.getZoom().setValue(Integer.parseInt(zoom));
            self.pushControls(WorkbookXmlParser.sheetViewControls);
        }
    }
    private static class excel_sheetViewsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {

            self.pushControls(sheetViewsControls);
            self.sheetViewIndex = 0;
        }
    }
    private static class excel_pageSetUpPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String fitToPage = attrs.getAttribute("fitToPage");
            // Only 1 or true turns fitToPage on; an absent attribute turns it off.
            self.worksheet.getFitToPage().setValue((fitToPage != null) &&
                    (fitToPage.equals("1") || fitToPage.equals("true")));
        }
    }
    private static class excel_sheetPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(WorkbookXmlParser.sheetPrControls);
        }
    }
    private static class siControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Each si gets its own paragraph and Body, appended to sharedStrings in document order.
            // The position in sharedStrings therefore follows si order. The first char takes font 0, and
            // inCell marks the content as cell text.
            self.pushControls(siControls);
            self.currentPos().para = new ElementPara(self.document.getHeader());
            self.currentPos().startChar = new ElementChar(self.currentPos().para);
            self.applyCharFont(self.currentPos().startChar, 0);
            self.currentPos().currentChar = new ElementChar(self.currentPos().startChar);
            self.currentPos().lastChar = self.currentPos().currentChar;
            self.currentPos().container = new Body();
            self.sharedStrings.add(self.currentPos().container);

            self.currentPos().inCell = true;
        }
    }
    private static class palette_rgbColorControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String rgb = attrs.getAttribute("rgb");
            if (rgb == null)
                return;
            // Palette entries are appended in document order, so indexed n means the nth rgbColor.
            // An eight-digit value keeps its last six digits: FF00FF00 becomes 00FF00, which is
            // red 0, green 255, blue 0.
            if (rgb.length() > 6)
                rgb = rgb.substring(rgb.length() - 6);
            int irgb = Integer.parseInt(rgb, 16);
            self.getDocument().getHeader().getWorkbook().addPalette(new RgbColor((irgb >> 16) & 0xff, (irgb >> 8) & 0xff, irgb & 0xff));
        }
    }
    private static class indexedColorsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(indexedColorsControls);
        }
    }
    private static class colorsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(colorsControls);
        }
    }
    private static class excel_cellStyleControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            int xf = Integer.parseInt(attrs.getAttribute("xfId"));
            String biss = attrs.getAttribute("builtinId");
            // A missing builtinId is stored as -1.
            int bi = (biss == null) ? -1 : Integer.parseInt(biss);
            self.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(attrs.getAttribute("name"), xf, bi));
        }
    }
    private static class excel_cellStylesControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(cellStylesControls);
        }
    }
    private static class tabStyleElement_Control extends XlsxControl {

        @Override
        public void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // dxfId indexes elements, which excel_dxfControl fills in dxf order, so the dxfs must
            // be read before the table styles. The TableStyle of that dxf is stored under this
            // element's type.
            if (attrs.getAttribute("dxfId") != null) {
                int index = Integer.parseInt(attrs.getAttribute("dxfId"));
                self.tableStyles.setTableStyle(attrs.getAttribute("type"), (TableStyle) self.elements.get(index));
            }
        }


        @Override
        void handleEnd(WorkbookXmlParser self, String uri) {
        }
    }
    private static class excel_tableStyleControl extends XlsxControl {

        @Override
        public void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The ParaStyle named after the table style and a fresh TableStyles are filled by the
            // child elements.
            String name = attrs.getAttribute("name");
            self.paraStyle = new ParaStyle(self.document);
            self.paraStyle.setName(name);
            self.tableStyles = new TableStyles();
        }


        @Override
        void handleEnd(WorkbookXmlParser self, String uri) {
            // At the end the two are linked to each other, and the style is numbered after the
            // styles already in the header and added.
            self.paraStyle.setTblStyles(self.tableStyles);
            self.tableStyles.style = self.paraStyle;
            self.paraStyle.setNum(self.document.getHeader().getNumStyles());
            self.document.getHeader().addStyle(self.paraStyle);
        }
    }
    private static class tabStyles_Control extends XlsxControl {

        @Override
        public void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(tableStylesControls);
        }
    }
    private static class excel_dxfsControl extends XlsxControl {

        @Override
        public void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            self.pushControls(dxfsControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) {
        }
    }
    private static class excel_dxfControl extends XlsxControl {

        @Override
        public void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (null == self.elements)
                self.elements = new ArrayList();
            // Each dxf gets a fresh TableStyle that the alignment, border, fill, font and number
            // format controls write into while tableStyle is set.
            self.tableStyle = new TableStyle("");
            self.pushControls(dxfControls);
        }


        @Override
        void handleEnd(WorkbookXmlParser self, String uri) {
            // Appending to elements and to the workbook's dxf styles together keeps both lists in
            // the same order.
            self.elements.add(self.tableStyle);

            self.getDocument().getHeader().getWorkbook().addDxfStyle(self.tableStyle);
        }
    }
    private static class protectionControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            CellProtectionProperty protection;
            // Inside cellStyleXfs the last cell style format is changed; otherwise the last cell
            // format is. Only attributes that are present are written.
            if (self.inStyleXfs)
                protection = self.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getProtection();
            else
                protection = self.getDocument().getHeader().getWorkbook().getLastCellFormat().getProtection();

            String hidden = attrs.getAttribute("hidden");
            if (hidden != null)
                protection.getHidden().setValue(WorkbookXmlParser.parseBoolean(hidden));

            String locked = attrs.getAttribute("locked");
            if (locked != null)
                protection.getLocked().setValue(WorkbookXmlParser.parseBoolean(locked));
        }
    }
    private static class excel_alignmentControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            CellAlignmentProperty align;
            // The target is the last cell style format inside cellStyleXfs, the dxf's TableStyle
            // when tableStyle is set, and otherwise the last cell format. Only attributes that are
            // present are written.
            if (self.inStyleXfs)
                align = self.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getAlignment();
            else if (self.tableStyle != null)
                align = self.tableStyle.getAlignment();
            else
                align = self.getDocument().getHeader().getWorkbook().getLastCellFormat().getAlignment();

            String horiz = attrs.getAttribute("horizontal");
            if (horiz != null)
                align.getHorizontal().setXlsxJustify(horiz);

            String vertical = attrs.getAttribute("vertical");
            if (vertical != null)
                align.getVertical().setXlsxVertAlign(vertical);

            setIntAttribute(attrs, "indent", align.getIndent());
            setBoolAttribute(attrs, "justifyLastLine", align.getJustifyLastLine());
            setIntAttribute(attrs, "readingOrder", align.getReadingOrder());
            setIntAttribute(attrs, "relativeIndent", align.getRelativeIndent());
            setBoolAttribute(attrs, "shrinkToFit", align.getShrinkToFit());
            setIntAttribute(attrs, "textRotation", align.getTextRotation());
            setBoolAttribute(attrs, "wrapText", align.getWrapText());
        }

        private void setIntAttribute(OfficeXmlUtil.OfficeMLAttributes attrs, String name, IntProperty prop) {
            String src = attrs.getAttribute(name);
            if (src != null)
                prop.setValue(Integer.parseInt(src));
        }

        private void setBoolAttribute(OfficeXmlUtil.OfficeMLAttributes attrs, String name, BoolProperty prop) {
            String src = attrs.getAttribute(name);
            if (src != null)
                prop.setValue(WorkbookXmlParser.parseBoolean(src));
        }
    }
    private static class excel_xfControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Each xf is appended to the style formats or the cell formats, so a cell's s
            // attribute is its position in the cellXfs list.
            XlsCellFormat cf = new XlsCellFormat();
            setIntFormat(attrs, "numFmtId", "applyNumberFormat", cf.getNumFormat());
            setIntFormat(attrs, "fontId", "applyFont", cf.getFont());
            setIntFormat(attrs, "fillId", "applyFill", cf.getFill());
            setIntFormat(attrs, "borderId", "applyBorder", cf.getBorder());

            setIntAttribute(attrs, "xfId", cf.getStyleId());
            setBoolAttribute(attrs, "applyProtection", cf.getApplyProtection());
            setBoolAttribute(attrs, "quotePrefix", cf.getQuotePrefix());
            setBoolAttribute(attrs, "applyAlignment", cf.getApplyAlignment());

            if (self.inStyleXfs)
                self.getDocument().getHeader().getWorkbook().addCellStyleFormat(cf);
            else
                self.getDocument().getHeader().getWorkbook().addCellFormat(cf);

            self.pushControls(xfControls);
        }

        private void setIntFormat(OfficeXmlUtil.OfficeMLAttributes attrs, String refname, String applyName, IntProperty prop) {
            // The id is stored either way: with setValue when its apply flag parses true, for
            // example fontId 3 with applyFont 1, and with setValueNoDirty otherwise. A missing id
            // only traps and leaves the property untouched.
            String src = attrs.getAttribute(refname);
            if (src == null) {
                Checks.trap();
                return;
            }
            int val = Integer.parseInt(src);

            String src2 = attrs.getAttribute(applyName);
            if ((src2 == null) || !WorkbookXmlParser.parseBoolean(src2))
                prop.setValueNoDirty(val);
            else
                prop.setValue(val);
        }

        private void setBoolAttribute(OfficeXmlUtil.OfficeMLAttributes attrs, String name, BoolProperty prop) {
            String src = attrs.getAttribute(name);
            if (src != null)
                prop.setValue(WorkbookXmlParser.parseBoolean(src));
        }

        private void setIntAttribute(OfficeXmlUtil.OfficeMLAttributes attrs, String name, IntProperty prop) {
            String src = attrs.getAttribute(name);
            if (src != null)
                prop.setValue(Integer.parseInt(src));
        }
    }
    private static class excel_cellXfsControl extends XlsxControl {
        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Cell formats follow; inStyleXfs stays false for them.
            self.inStyleXfs = false;
            self.pushControls(xfListControls);
        }
    }
    private static class excel_cellStyleXfsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Style formats follow; handleEnd switches back to cell formats.
            self.inStyleXfs = true;
            self.pushControls(xfListControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            self.inStyleXfs = false;
        }
    }

    private static class excel_diagonalControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The diagonal always goes to the last workbook border, even inside a dxf.
            parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getDiagonal());
        }
    }
    private static class excel_horizontalControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Horizontal and vertical borders are read only inside a dxf's TableStyle.
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getHorizontal());
        }
    }
    private static class excel_verticalControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getVertical());
        }
    }
    private static class excel_bottomControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The bottom, right, top and left sides go to the dxf's TableStyle while tableStyle is
            // set, and otherwise to the last workbook border.
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getBottom());
            else
                parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getBottom());
        }
    }
    private static class excel_rightControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getRight());
            else
                parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getRight());
        }
    }
    private static class excel_topControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getTop());
            else
                parser.readBorder(attributes,parser.getDocument().getHeader().getWorkbook().getLastBorder().getTop());
        }
    }
    private static class excel_leftControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getLeft());
            else
                parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getLeft());
        }
    }
    private static class excel_border_colorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // A theme index takes its color from the header theme, records the index and any tint,
            // and computes the final color against normalDocument's theme. Otherwise an rgb value
            // keeps its last six digits, and a missing rgb changes nothing. The color is written
            // to currentBorder.
            String val = attributes.getAttribute("theme");
            if ((val != null) && (val.length() > 0))
            {
                int index =  Integer.parseInt(val);
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                parser.currentBorder.getColor().setValue(rcol);
                parser.currentBorder.getColor().getThemeColor().setValue(val);
                String tintVal = attributes.getAttribute("tint");
                if (tintVal != null)
                    parser.currentBorder.getColor().setXlsxThemeTint(tintVal);
                parser.currentBorder.getColor().calculateColor(parser.normalDocument.getHeader().getTheme());
            }
            else
            {
                val = attributes.getAttribute("rgb");
                if ((val == null) || (val.length() == 0))
                    return;
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                RgbColor rgb = new RgbColor("0x" + val);
                parser.currentBorder.getColor().setValue(rgb);
            }
        }
    }
    private static class excel_borderControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Each border element appends a workbook border that the side controls fill through
            // getLastBorder, so border ids in cell formats count borders in document order.
            parser.getDocument().getHeader().getWorkbook().addBorder();
            parser.pushControls(tabMap);
        }
    }
    private static class excel_bordersControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(styleMap);
        }
    }
    private static class excel_fgColorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            String indexStr = attributes.getAttribute("indexed");
            String val = attributes.getAttribute("rgb");
             String tintVal = attributes.getAttribute("tint");
            String themeVal = attributes.getAttribute("theme");
            // The sources are checked in the order theme, rgb, indexed, and the first present one
            // is used. Theme and rgb go to the dxf background while tableStyle is set, and to the
            // last fill otherwise.
            if ((themeVal != null) && (themeVal.length() > 0))
            {
                Background bk = parser.tableStyle != null ? parser.tableStyle.getBackground() : parser.getDocument().getHeader().getWorkbook().getLastFill();
                int index =  Integer.parseInt(themeVal);
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                bk.getColorPattern().setValue(rcol);
                bk.getColorPattern().getThemeColor().setValue(themeVal);
                if (tintVal != null)
                    bk.getColorPattern().setXlsxThemeTint(tintVal);
                bk.calculateColor(parser.normalDocument.getHeader().getTheme());
                return;
            }
            if ((val != null) && (val.length() > 0))
            {
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                RgbColor rgb = new RgbColor("0x" + val);
                if (parser.tableStyle != null)
                    parser.tableStyle.getBackground().getColorPattern().setValue(rgb);
                else
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().setValue(rgb);
                    parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                }
                return;
            }
            // The index is kept with the palette color, and endElement re-resolves indexed colors
            // when the styles part ends. A palette miss changes nothing.
            if (indexStr != null)
            {
                int index =  Integer.parseInt(indexStr);
                RgbColor rgb = parser.getDocument().getHeader().getWorkbook().getPalette(index);
                ColorProperty cp = new ColorProperty();
                cp.setIndex(index);
                cp.setValue(rgb);
                if (rgb != null)
                {
                    if (parser.tableStyle != null)
                        parser.tableStyle.getBackground().getColorPattern().assign(cp, 47);
                    else
                    {
                        Checks.assertFailed();
                        parser.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().assign(cp, 47);
                        Checks.assertFailed();
                        parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                    }

                    return;
                }
            }
            Checks.assertTrue(attributes.getAttribute("auto") == null);
       }
    }
    private static class excel_bgColorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String elementName, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The sources are checked in the order rgb, indexed, theme. An rgb color always goes
            // to the last workbook fill, and also to the dxf background while tableStyle is set.
            String val = attributes.getAttribute("rgb");
            if ((val != null) && (val.length() > 0))
            {
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                RgbColor rgb = new RgbColor("0x" + val);
                parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
                if (parser.tableStyle != null)
                    parser.tableStyle.getBackground().getColorBackground().setValue(rgb);
                parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                return;
            }

            // Indexed colors go only to the last workbook fill and keep their index for later
            // resolving.
            val = attributes.getAttribute("indexed");
            if (val != null)
            {
                int index =  Integer.parseInt(val);
                RgbColor rgb = parser.getDocument().getHeader().getWorkbook().getPalette(index);
                if (rgb != null)
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setIndex(index);
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
                    parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                    return;
                }

                Checks.assertFailed();
            }

            String themeVal = attributes.getAttribute("theme");
            if ((themeVal != null) && (themeVal.length() > 0))
            {
                int index =  Integer.parseInt(themeVal);
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rcol);
                parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().getThemeColor().setValue(themeVal);
                if (parser.tableStyle != null)
                {
                    parser.tableStyle.getBackground().getColorBackground().setValue(rcol);
                    parser.tableStyle.getBackground().getColorBackground().getThemeColor().setValue(themeVal);
                }
                val = attributes.getAttribute("tint");
                if (val != null)
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setXlsxThemeTint(val);
                    if (parser.tableStyle != null)
                        parser.tableStyle.getBackground().getColorBackground().setXlsxThemeTint(val);
                }
                parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                if (parser.tableStyle != null)
                    parser.tableStyle.getBackground().getColorBackground().calculateColor(parser.normalDocument.getHeader().getTheme());
                return;
            }

            Checks.assertTrue(attributes.getAttribute("auto")==null);
        }
    }
    private static class excel_fillControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Outside a dxf each fill appends a workbook fill with its shading cleared. Inside a
            // dxf the TableStyle's background receives the pattern and colors instead.
            if (parser.tableStyle == null)
            {
                parser.getDocument().getHeader().getWorkbook().addFill();
                parser.getDocument().getHeader().getWorkbook().getLastFill().setShadingPercent(0);	/* clear 100% shading, we assume pattern replaces it */
            }
            parser.pushControls(sheetMap);
        }
    }
    private static class excel_patternFillControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(appendMap);

            Background bk = parser.getDocument().getHeader().getWorkbook().getLastFill();
            if (parser.tableStyle != null)
                bk = parser.tableStyle.getBackground();

            // Each pattern name sets either a pattern code or a shading percent in hundredths.
            // solid gives pattern 0 at 10000, which is 100%, and gray125 gives 1250, which is
            // 12.5%. none or a missing type sets pattern -1, and unknown names change nothing.
            String val = attributes.getAttribute("patternType");
            if ((val == null) || (val.length() == 0) || val.equals("none"))
            {
                bk.setBackPattern(-1);	/* set all off */
                return;
            }

            if (val.equals("solid"))
            {
                bk.setBackPattern(0);
                bk.setShadingPercent(10000);
            }
            else if (val.equals("darkDown"))
                bk.setBackPattern(9);
            else if (val.equals("darkGray"))
                bk.setShadingPercent(7500);
            else if (val.equals("darkGrid"))
                bk.setBackPattern(11);
            else if (val.equals("darkHorizontal"))
                bk.setBackPattern(7);
            else if (val.equals("darkTrellis"))
                bk.setBackPattern(13);
            else if (val.equals("darkUp"))
                bk.setBackPattern(10);
            else if (val.equals("darkVertical"))
                bk.setBackPattern(8);
            else if (val.equals("gray0625"))
                bk.setShadingPercent(625);
            else if (val.equals("gray125"))
                bk.setShadingPercent(1250);
            else if (val.equals("lightDown"))
                bk.setBackPattern(3);
            else if (val.equals("lightGray"))
                bk.setShadingPercent(2500);
            else if (val.equals("lightGrid"))
                bk.setBackPattern(5);
            else if (val.equals("lightHorizontal"))
                bk.setBackPattern(1);
            else if (val.equals("lightTrellis"))
                bk.setBackPattern(14);
            else if (val.equals("lightUp"))
                bk.setBackPattern(4);
            else if (val.equals("lightVertical"))
                bk.setBackPattern(2);
            else if (val.equals("mediumGray"))
                bk.setShadingPercent(5000);
        }
    }
    private static class excel_patternFillStyleControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(appendMap);

            // Uses the same mapping, written only to the dxf background, and relies on tableStyle
            // being set when the element starts.
            Background bk = parser.tableStyle.getBackground();

            String val = attributes.getAttribute("patternType");
            if ((val == null) || (val.length() == 0) || val.equals("none"))
            {
                bk.setBackPattern(-1);	/* set all off */
                return;
            }

            if (parser.tableStyle == null)
                return;

            if (val.equals("solid"))
            {
                bk.setBackPattern(0);
                bk.setShadingPercent(10000);
            }
            else if (val.equals("darkDown"))
                bk.setBackPattern(9);
            else if (val.equals("darkGray"))
                bk.setShadingPercent(7500);
            else if (val.equals("darkGrid"))
                bk.setBackPattern(11);
            else if (val.equals("darkHorizontal"))
                bk.setBackPattern(7);
            else if (val.equals("darkTrellis"))
                bk.setBackPattern(13);
            else if (val.equals("darkUp"))
                bk.setBackPattern(10);
            else if (val.equals("darkVertical"))
                bk.setBackPattern(8);
            else if (val.equals("gray0625"))
                bk.setShadingPercent(625);
            else if (val.equals("gray125"))
                bk.setShadingPercent(1250);
            else if (val.equals("lightDown"))
                bk.setBackPattern(3);
            else if (val.equals("lightGray"))
                bk.setShadingPercent(2500);
            else if (val.equals("lightGrid"))
                bk.setBackPattern(5);
            else if (val.equals("lightHorizontal"))
                bk.setBackPattern(1);
            else if (val.equals("lightTrellis"))
                bk.setBackPattern(14);
            else if (val.equals("lightUp"))
                bk.setBackPattern(4);
            else if (val.equals("lightVertical"))
                bk.setBackPattern(2);
            else if (val.equals("mediumGray"))
                bk.setShadingPercent(5000);
        }
    }
    private static class excel_fillsControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(rowMap);
        }
    }
    private static class excel_styleSheet_charsetControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The charset number is stored on the last workbook font as it appears in val.
            parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().setCharset(Integer.parseInt(attributes.getAttribute("val")));
        }
    }
    private static class excel_schemeControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.getDocument().getHeader().getWorkbook().getLastFont().getScheme().setValue(attributes.getAttribute("val"));
        }
    }
    private static class excel_uControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // u, strike, i and b each pass their val to readBoolProperty for the matching flag of
            // the last workbook font.
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getUnderline());
        }
    }
    private static class excel_strikeControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getStrike());
        }
    }
    private static class excel_iControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getItalic());
        }
    }
    private static class excel_bControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getBold());
        }
    }
    private static class excel_styleSheet_familyControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            FontAttributes fa = parser.getDocument().getHeader().getWorkbook().getLastFont().getFont();
            // Family numbers 1 to 5 are mapped to the model's own family codes; any other value
            // leaves the family unchanged.
            switch (Integer.parseInt(attributes.getAttribute("val")))
            {
            case 1:
                fa.setFamily(6);
                break;
            case 2:
                fa.setFamily(4);
                break;
            case 3:
                fa.setFamily(3);
                break;
            case 4:
                fa.setFamily(5);
                break;
            case 5:
                fa.setFamily(2);
                break;
            }
        }
    }
    private static class excel_nameControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(attributes.getAttribute("val"));
        }
    }
    private static class excel_colorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // rgb wins and keeps its last six digits. Next comes an indexed color found in the
            // palette, then a theme color whose tint is computed against normalDocument's theme.
            // An index missing from the palette falls through to the theme test.
            String val = attributes.getAttribute("rgb");
            if (val != null)
            {
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                parser.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(val);
                return;
            }

            val = attributes.getAttribute("indexed");
            if (val != null)
            {
                int index =  Integer.parseInt(val);
                RgbColor rgb = parser.getDocument().getHeader().getWorkbook().getPalette(index);
                if (rgb != null)
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFont().getColor().setIndexedValue(index, rgb.getJavaColor());
                    return;
                }
            }

            val = attributes.getAttribute("theme");
            if ((val != null) && (val.length() > 0))
            {
                int index =  Integer.parseInt(val);
                XlsFont font = parser.getDocument().getHeader().getWorkbook().getLastFont();
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                font.getColor().setValue(rcol);
                font.getColor().getThemeColor().setValue(val);
                String tintVal = attributes.getAttribute("tint");
                if (tintVal != null)
                    font.getColor().setXlsxThemeTint(tintVal);
                font.getColor().calculateColor(parser.normalDocument.getHeader().getTheme());
           }
        }
    }
    private static class excel_szControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Points become half-points rounded to nearest: 11 gives 22 and 10.5 gives 21.
            parser.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (Float.parseFloat(attributes.getAttribute("val")) * 2.0F + 0.5F));
        }
    }
    private static class excel_dxffontControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // A dxf font is built as a temporary workbook font so that the font child controls,
            // which write to getLastFont, can fill it.
            parser.getDocument().getHeader().getWorkbook().addFont();
            parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(parser.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
            parser.pushControls(pictureMap);
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String name) throws TinyException, WordMLException
        {
            // The font then moves to the TableStyle and is removed from the workbook, so fontId
            // values in cell formats still index the workbook's own fonts.
            parser.tableStyle.setFont(parser.getDocument().getHeader().getWorkbook().getLastFont());
            parser.getDocument().getHeader().getWorkbook().removeLastFont();
        }
    }
    private ArrayList pending;
    private boolean hasTheme;
    /**
     * Border side that excel_border_colorControl writes colors into.
     */
    private Border currentBorder;
    private ElementList fonts = new ElementList();
    private Map sizeMap;
    /**
     * Its theme is the one calculateColor uses for theme and tinted colors.
     */
    private Document normalDocument;
    private boolean workbookFlag;
    private String topValue = "";
    private static Map sheetMap;
    private static Map tabMap;
    private static Map bodyMap;
    private static Map styleMap;
    private static Map appendMap;
    private static Map assignMap;
    private static Map charAtMap;
    private static Map clearMap;
    private static Map equalsMap;
    private static Map bottomMap;
    private static Map colorMap;
    private static Map colorBackgroundMap;
    private static Map colorPatternMap;
    private static Map diagonalMap;
    private static Map documentMap;
    private static Map headerMap;
    private static Map leftMap;
    private static int sharedCount;
    private final static int [] paperSizes =
    {
         15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838,
    };

    private static Map rootControls;
    private static Map definedNamesControls;
    private static Map sheetsControls;
    private static Map cellXfsControls;
    private static Map choiceControls;
    private static Map alternateContentControls;
    private static Map oneCellAnchorControls;
    private static Map twoCellAnchorControls;
    private static Map fromControls;
    private static Map toControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private static Map graphicFrameControls;
    private static Map graphicControls;
    private static Map graphicDataControls;
    private static Map drawingControls;
    private static Map pivotCachesControls;
    private Document normalCellStyle;
    private DocumentContext documentContext = new DocumentContext();
    /**
     * Anchors whose content is a chart or a legitimate picture are added here as ExcelDrawing
     * entries.
     */
    private ArrayList rowElements;
    private PointInt stackPoint;
    private int tabs = -1;
    private String top = "";
    private ElementBlock currentBlock;
    private ElementPict currentPict;
    private boolean workbookFound;
    private int ansiCodePage;
    private int zIndex;
    /**
     * Count of open wsDr AlternateContent elements. Anchors open and close their own reader
     * fragment only at depth 0, because an enclosing AlternateContent already holds one.
     */
    private int fragmentDepth = 0;
    private float columnWidthScale = 49.72F;
    private static ReportCounter reportCounter = new ReportCounter(0);
    private boolean firstPass = true;
    // anchor cell and offset read from the xdr:from and xdr:to elements
    private static int colIndex;
    private static int colOffset;
    private static int rowIndex;
    private static int rowOffset;
    private static class excel_fontControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // Each font appends a workbook font numbered by its position, which the font child
            // controls fill.
            handler.getDocument().getHeader().getWorkbook().addFont();
            handler.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(handler.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
            handler.pushControls(fontControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // At the end the font is registered as an import font. If the header returns a font
            // with family 8 while the workbook font has another family, that family is copied
            // over.
            FontAttributes fontFromImportFont = handler.getDocument().getHeader().addImportFont(handler.getDocument().getHeader().getWorkbook().getLastFont().getFont());
            int wi_family = handler.getDocument().getHeader().getWorkbook().getLastFont().getFont().getFamily();
            if (wi_family != 8 && fontFromImportFont.getFamily() == 8)
                fontFromImportFont.setFamily(wi_family);
        }
    }
    private static class excel_fontsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(fontsControls);
        }
    }
    private static class excel_numFmtControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // Inside a dxf the format goes to the TableStyle; otherwise it is added to the
            // workbook under its id. Either way the format code is converted first.
            if (handler.tableStyle != null) {
                int numFmtId = Integer.parseInt(proxy.getAttribute("numFmtId"));
                String formatCode = NumberFormatter.convertFromNativeOffice(proxy.getAttribute("formatCode"));
                XlsNumberFormat fmt = new XlsNumberFormat(numFmtId, formatCode);
                handler.tableStyle.setNumberFormat(fmt);
            } else {
                handler.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(proxy.getAttribute("numFmtId")), NumberFormatter.convertFromNativeOffice(proxy.getAttribute("formatCode")));
            }
        }
    }
    private static class excel_numFmtsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(numFmtsControls);
        }
    }
    private static class excel_chartControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            try {
                // The chart becomes currentBlock, so ext, from and to write its size and position.
                handler.currentBlock = handler.chartNative = new ElementChartNative(handler.currentPict, handler.normalCellStyle);
                String rId = proxy.getAttribute("r:id");
                Relationship r = handler.drawingSource.getRecordsRelationship(rId);
                String cpn = net.evsavo.util.PathUtils.resolve("xl/drawings/", r.getTarget());
                byte[] bytes = handler.drawingSource.getPartBytes(cpn);
                if (bytes != null && bytes.length > 0) {
                    String s = new String(bytes, "UTF8");

                    handler.chartNative.setChartXmlString(s);
                    handler.chartNative.setAxisTitles();
                    handler.chartNative.set_rId(rId);
                }

                // The rels part sits in _rels beside the chart part, using backslash paths:
                // xl/charts/chart1.xml becomes xl\charts\_rels\chart1.xml.rels.
                cpn = net.evsavo.util.PathUtils.toBackslashPath(cpn);
                int prevPos = cpn.lastIndexOf('\\');
                cpn = cpn.substring(0, prevPos) + "\\_rels" + cpn.substring(prevPos) + ".rels";
                bytes = handler.drawingSource.getPartBytes(cpn);
                if (bytes != null) {
                    String s = new String(bytes, "UTF8");
                    handler.chartNative.setChartRels(net.evsavo.util.PathUtils.toBackslashPath(cpn), s);

                    DomDocument drels = null;
                    try {
                        drels = DomDocument.parse(new ByteArrayInputStream(bytes));
                    } catch (TinyException ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }

                    String relPath = "http://schemas.openxmlformats.org/package/2006/relationships";
                    String relQuery = "//ns:Relationship";


                    // Each chartUserShapes relationship loads a chart drawing part, and each image
                    // relationship loads image bytes, both resolved against xl/charts/. Other
                    // relationship types are skipped.
                    List elist = drels.selectNodeListNs("ns", relPath, relQuery);
                    for (Iterator it = elist.iterator(); it.hasNext();) {
                        DomElement node = (DomElement) it.next();
                        String type = node.getAttributeValueOf("Type");
                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
                            String id = node.getAttributeValueOf("Id");
                            String url = node.getAttributeValueOf("Target");
                            url = net.evsavo.util.PathUtils.resolve("xl/charts/", url);
                            bytes = handler.drawingSource.getPartBytes(url);
                            s = new String(bytes, "UTF8");
                            ElementChartNative.ChartDrawingPart drawingPart = new ElementChartNative.ChartDrawingPart(id, url, s);

                            handler.chartNative.setChartDrawingPart(drawingPart);
                        } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                            String id = node.getAttributeValueOf("Id");
                            String url = node.getAttributeValueOf("Target");
                            url = net.evsavo.util.PathUtils.resolve("xl/charts/", url);
                            bytes = handler.drawingSource.getPartBytes(url);
                            ElementChartNative.ImagePart imagePart = new ElementChartNative.ImagePart(id, url, bytes);

                            handler.chartNative.addImagePart(imagePart);
                        }
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            } catch (TinyException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }
    private static class excel_graphicDataControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(graphicDataControls);
        }
    }
    private static class excel_graphicControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(graphicControls);
        }
    }
    private static class excel_graphicFrameControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(graphicFrameControls);
        }
    }
    private static class excel_blipControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            String r_embed = proxy.getAttribute("r:embed");

            handler.loadImage(r_embed, true);
        }
    }
    private static class excel_blipFillControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(blipFillControls);
        }
    }
    private static class excel_cNvPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // descr is preferred and name is the fallback; the value becomes both currentName and
            // the picture's name.
            String description = proxy.getAttribute("descr");
            if (description == null)
                description = proxy.getAttribute("name");
            if (description != null) {
                handler.currentName = description;
                handler.currentPict.setName(description);
            } else {
                net.evsavo.env.Checks.trap();
            }
        }
    }
    private static class excel_nvPicPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(nvPicPrControls);
        }
    }
    private static class excel_picControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(picControls);
        }
    }
    private static class excel_xdr_rowOffControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            // The anchor indexes and offsets are static, so they are shared by every parser
            // instance. They are reset to 0 when from, to or ext opens and read when from or to
            // closes.
            rowOffset = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_rowControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            rowIndex = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_colOffControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            colOffset = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_colControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            colIndex = Integer.parseInt(text);
        }
    }
    private static class extControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // cx and cy are EMU extents, converted to twips by OfficeML.toTwips and set as the
            // block's width and height.
            colIndex = colOffset = rowIndex = rowOffset = 0;
            int amt = Integer.parseInt(proxy.getAttribute("cx"));
            handler.currentBlock.getWidth().setValue(OfficeML.toTwips(amt));
            amt = Integer.parseInt(proxy.getAttribute("cy"));
            handler.currentBlock.getHeight().setValue(OfficeML.toTwips(amt));
        }
    }
    private static class excel_toControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            colIndex = colOffset = rowIndex = rowOffset = 0;
            handler.pushControls(toControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // The far cell becomes size and its EMU offsets become twips. A to element that gives
            // cell 0 with zero offsets leaves computeDrawingBounds to size the picture itself.
            handler.currentDrawing.size.x = colIndex;
            handler.currentDrawing.size.y = rowIndex;
            handler.currentDrawing.offset.x = OfficeML.toTwips(colOffset);
            handler.currentDrawing.offset.y = OfficeML.toTwips(rowOffset);
        }
    }
    private static class excel_fromControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            colIndex = colOffset = rowIndex = rowOffset = 0;
            handler.pushControls(fromControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // The near cell becomes the anchor position. The block's left and top are the offsets
            // in twips, relative to the position codes 10 and 20.
            handler.currentDrawing.position.x = colIndex;
            handler.currentDrawing.position.y = rowIndex;
            handler.currentBlock.getPositionHorizontalRelative().setValue((byte) 10);
            handler.currentBlock.getPositionVerticalRelative().setValue((byte) 20);
            handler.currentBlock.getLeft().setValue(OfficeML.toTwips(colOffset));
            handler.currentBlock.getTop().setValue(OfficeML.toTwips(rowOffset));
        }
    }
    private static class excel_twoCellAnchorControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            // Each anchor builds a fresh ExcelDrawing named after the current part. Its picture
            // becomes both currentBlock and currentPict, with z-index 1 and wrap code 110.
            handler.pushControls(twoCellAnchorControls);
            handler.currentDrawing = new ExcelDrawing();
            handler.currentDrawing.name = handler.drawingSource.getCurrentPartName();
            handler.currentBlock = handler.currentPict = handler.currentDrawing.picture;
            handler.currentBlock.getzIndex().setValue(1);
            handler.currentBlock.getWrap().setValue((byte) 110);

        	// The anchor opens its own fragment only when no AlternateContent is open, since
        	// otherwise that control holds the fragment.
        	if (handler.fragmentDepth == 0) {
            	try {
					handler.xmlReader.openFragment();
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
				}
        	}
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            try {
                // A chart found inside replaces the picture and the captured XML is dropped. A
                // legitimate picture is kept the same way. Anything else keeps its raw XML through
                // addRawFragment. Fragment handling and the clearing of state happen only at depth
                // 0.
                if (handler.chartNative != null) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.currentDrawing.picture = handler.chartNative;
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.currentPict.isLegit()) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.fragmentDepth == 0)
                    handler.addRawFragment(handler.xmlReader.endFragment());
                if (handler.fragmentDepth == 0) {
                    handler.currentDrawing = null;
                    handler.currentBlock = handler.currentPict = null;
                    handler.currentName = null;
                    handler.chartNative = null;
                }
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }
    private static class oneCellAnchorControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            // Works exactly like excel_twoCellAnchorControl, including the fragment handling,
            // except that the child map is oneCellAnchorControls.
            handler.pushControls(oneCellAnchorControls);
            handler.currentDrawing = new ExcelDrawing();
            handler.currentDrawing.name = handler.drawingSource.getCurrentPartName();
            handler.currentBlock = handler.currentPict = handler.currentDrawing.picture;
            handler.currentBlock.getzIndex().setValue(1);
            handler.currentBlock.getWrap().setValue((byte) 110);
                
        	if (handler.fragmentDepth == 0) {
            	try {
					handler.xmlReader.openFragment();
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
				}
        	}
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            try {
                if (handler.chartNative != null) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.currentDrawing.picture = handler.chartNative;
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.currentPict.isLegit()) {
                    if (handler.fragmentDepth == 0)
                        handler.xmlReader.discardFragment();
                    handler.rowElements.add(handler.currentDrawing);
                } else if (handler.fragmentDepth == 0)
                    handler.addRawFragment(handler.xmlReader.endFragment());
                if (handler.fragmentDepth == 0) {
                	handler.currentDrawing = null;
                    handler.currentBlock = handler.currentPict = null;
                    handler.currentName = null;
                    handler.chartNative = null;
                }
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }
    private static class wsDr_ChoiceControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            handler.pushControls(choiceControls);
        }
    }
    private static class wsDr_AlternateContentControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            // Choice and Fallback both fall inside one fragment. At the end the whole block is
            // kept as raw XML whatever the anchors inside recorded, and the drawing state is
            // cleared.
            handler.pushControls(alternateContentControls);
            handler.fragmentDepth++;
            try {
                handler.xmlReader.openFragment();
			} catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
			}
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
        	try {
                handler.fragmentDepth--;
                handler.addRawFragment(handler.xmlReader.endFragment());
        		handler.currentDrawing = null;
                handler.currentBlock = handler.currentPict = null;
                handler.currentName = null;
                handler.chartNative = null;
            } catch (IOException ex) {
            	throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
        }
    }
    private static class pivotCacheControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
			// cacheId and r:id are stored on the workbook as a PivotCache.
			int id = Integer.parseInt(proxy.getAttribute("cacheId"));
			String rId = proxy.getAttribute("r:id");
			handler.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(id, rId));
        }
	}
	private static class workbookPivotCachesControl extends XlsxControl {

    	@Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
			handler.pushControls(pivotCachesControls);
		}
	}
    private static class workbookProtectionControl extends XlsxControl {

    	@Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) throws WordMLException {
            try {
                // The whole workbookProtection element is captured as raw XML and stored on the
                // workbook when it ends.
                handler.xmlReader.openFragment();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
		}

    	@Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            try {
                handler.getDocument().getHeader().getWorkbook().getWorkbookProtection().setValue(handler.xmlReader.endFragment());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, handler.getStackPath(), handler.ansiCodePage);
            }
		}
	}
    private static class definedNameControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            // format is <definedName name="SAMP_TEAM" localSheetId="0">'Sheet 1'!$A$3</definedName
            handler.definedName = new ElementWorkbook.DefinedName(proxy.getAttribute("name"));
            // The name is registered at start, and its value is built from text chunks appended by
            // handleText.
            String val = proxy.getAttribute("localSheetId");
            if (val != null)
                handler.definedName.getLocalSheetId().setValue(Integer.parseInt(val));
            val = proxy.getAttribute("hidden");
            if (val != null)
                handler.definedName.getHidden().setValue(val.equals("1") || val.equals("true"));
            handler.getDocument().getHeader().getWorkbook().addDefinedName(handler.definedName);
        }

        @Override
        void handleText(WorkbookXmlParser handler, String name, String text) throws WordMLException {
            handler.definedName.setValue(handler.definedName.getValue() + text);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            handler.definedName = null;
        }
    }
    private static class definedNamesControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser handler, String name, OfficeML.OfficeMLAttributes proxy) {
            handler.pushControls(definedNamesControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser handler, String name) throws TinyException, WordMLException {
            // Nothing changes while tabs is -1. Otherwise every local sheet id at or above tabs
            // drops by one: with tabs 2, ids 2 and 3 become 1 and 2, and id 1 stays.
            if (handler.tabs == -1)
                return;

            // if sheets are excluded, the index of the tab has to change
            Iterator it = handler.getDocument().getHeader().getWorkbook().definedNamesIterator();
            while (it.hasNext()) {
                ElementWorkbook.DefinedName definedName = (ElementWorkbook.DefinedName) it.next();
                if (definedName.getLocalSheetId().isSet() && definedName.getLocalSheetId().getValue() >= handler.tabs)
                    definedName.getLocalSheetId().setValue(definedName.getLocalSheetId().getValue() - 1);
            }
        }
    }
}
