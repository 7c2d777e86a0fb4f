/*
 * Reads the parts of an XLSX package into an Evsavo Document. OoxmlPackage.convertDocument feeds
 * each part to this reader as SAX events, and startPart uses the part's root element to choose a
 * map of XlsxControl handlers. Each element's handler comes from the map set by its nearest
 * ancestor on varStack, and a handler may set a narrower map for its own children through
 * setControls. Style, shared string and drawing parts fill the workbook styles, sharedStrings and
 * pendingDrawings, which worksheet parts then look up by index or by name, so those parts must be
 * read first. The docPositions stack of DocPos tracks where content goes, from the body down to
 * the current cell and run.
 */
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
import net.evsavo.document.FontAttributes;
import net.evsavo.document.DequeList;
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
import net.evsavo.document.XlsBorder;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;
import net.evsavo.document.ColorAttributes;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.xml.XmlAttribute;
import app.diagram.DrawingImporter;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.ElementList;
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
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.util.FileUtil;
import net.evsavo.util.CellReferences;
import net.evsavo.util.LocaleUtil;
import net.evsavo.format.wordml.WordMLReader;
import java.io.File;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.util.FormulaCalculator;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IntProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;
import net.evsavo.format.Relationships;
import net.evsavo.document.model.DocumentState;
import java.util.Iterator;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.NumberFormat2;
import net.evsavo.util.NumberFormatter;
import net.evsavo.document.DocumentGroup;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.format.FormatContext;
import net.evsavo.util.AssertException;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Property;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

/**
 * Read Open Xml Spreadsheet Document files into Evsavo internal classes.
 */
public class XlsxReader extends SheetCursor {

    /** A picture anchored in a worksheet. */
    private static class ExcelDrawing {
        /**
         * Name of the drawing part the anchor came from, taken from archive.getCurrentPartName().
         * excel_drawingControl places the drawing only in a worksheet whose x:drawing relationship
         * target, in Windows separator form, equals this string exactly.
         */
        public String drawingName;
        /**
         * The block that ends up in the cell. initDrawing replaces it with an ElementObject, and
         * the anchor controls replace it with the chart when the anchor held one.
         */
        public ElementPict picture = new ElementPict();
        /**
         * Set only by addDiagram. When it is non-null, excel_drawingControl adds this drawing to
         * the cell instead of picture.
         */
        ElementDrawing drawing;

        /**
         * Zero-based column (x) and row (y) of the anchor's top-left cell, copied from the xdr:col
         * and xdr:row text when xdr:from ends.
         */
        public PointInt fromAnchor;
        /**
         * Column and row of the xdr:to cell. While this and endOffset are both zero,
         * computeDrawingPosition treats the drawing as having no end cell and works one out from
         * the picture's size.
         */
        public PointInt bottomRight;
        /**
         * Offset of the bottom-right corner inside the bottomRight cell, in twips once
         * excel_toControl has converted it from EMUs.
         */
        public PointInt endOffset;

        public ExcelDrawing() {
            // Starting relative-position codes for the picture. excel_fromControl sets different
            // codes on the current block when an xdr:from element ends.
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.setPadding(0, null, 0, null);

            // All three points start at zero, so computeDrawingPosition's isZero test is true for
            // an anchor that never sets an end cell, such as xdr:oneCellAnchor.
            fromAnchor = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            endOffset = new PointInt(0, 0);
            drawing = null;
        }

        public String id;
    }

    /**
     * An element on the path to the current element, with the tag controls for its children.
     */
    private static class StackVars {
        /**
         * Qualified name of the element, such as x:row. getPath joins these names to report where
         * an error happened.
         */
        public String name;
        /**
         * Controls for the children of this element, keyed by qualified name. It stays null unless
         * a control or startPart calls setControls while this element is innermost, and in that
         * case startElement keeps searching outward for the nearest non-null map.
         */
        public Map vars;

        /**
         * One entry is pushed in startElement and popped in endElement for every element, so
         * varStack's size is always the current nesting depth.
         */
        public StackVars(String name) {
            this.name = name;
            vars = null;
        }
    }

    /**
     * Controller for XLSX tags. All handlers do nothing by default.
     */
    private static class XlsxControl {
        /**
         * A new element is starting.
         * @param name The qualified name of the element.
         * @param attributes The attributes associated with the element.
         */
        void handleStart(XlsxReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException, TinyException {
        }

        /**
         * Text inside the element.
         */
        void handleText(XlsxReader reader, String name, String text) throws WordMLException {
        }

        /**
         * The element is ending.
         */
        void handleEnd(XlsxReader reader, String name) throws TinyException, WordMLException {
        }
    }

    /** Tag controls for the children of cp:coreProperties. */
    private static Map coreControls;
    private static Map tagControls01;
    /** Tag controls for the children of x:table. */
    private static Map tableControls;
    /** Tag controls for the children of x:workbook. */
    private static Map workbookControls;
    private static Map tagControls02;
    private static Map tagControls03;
    /** Tag controls for the children of x:styleSheet. */
    private static Map styleSheetControls;
    private static Map tagControls04;
    private static Map tagControls05;
    private static Map tagControls06;
    private static Map tagControls07;
    private static Map tagControls08;
    private static Map tagControls09;
    private static Map tagControls10;
    private static Map tagControls11;
    private static Map tagControls12;
    private static Map tagControls13;
    private static Map tagControls14;
    private static Map tagControls15;
    private static Map tagControls16;
    private static Map tagControls17;
    private static Map tagControls18;
    /** Tag controls for the children of x:sst. */
    private static Map sharedStringControls;
    private static Map tagControls19;
    private static Map tagControls20;
    private static Map tagControls21;
    /** Tag controls for the children of xdr:wsDr. */
    private static Map drawingControls;
    private static Map tagControls22;
    private static Map tagControls23;
    private static Map tagControls24;
    private static Map tagControls25;
    private static Map tagControls26;
    private static Map tagControls27;
    private static Map tagControls28;
    private static Map tagControls29;
    private static Map tagControls30;
    private static Map tagControls31;
    private static Map tagControls32;
    private static Map tagControls33;
    private static Map tagControls34;
    /** Tag controls for the children of x:worksheet. */
    private static Map worksheetControls;
    private static Map tagControls35;
    private static Map tagControls36;
    private static Map tagControls37;
    private static Map tagControls38;
    private static Map tagControls39;
    private static Map tagControls40;
    private static Map tagControls41;
    private static Map tagControls42;
    private static Map tagControls43;
    private static Map tagControls44;
    private static Map tagControls45;
    private static Map tagControls46;
    private static Map tagControls47;
    private static Map tagControls48;
    private static Map tagControls49;
    private static Map tagControls50;
    private static Map tagControls51;
    private static Map tagControls52;
    private static Map tagControls53;
    private static Map tagControls54;
    private static Map tagControls55;

    /** All base styles for the document. */
    private TableStyles tableStyles;

    /** Current style we are working on. */
    private ParaStyle tableParaStyle;

    /** Current table properties we are working on. */
    private TableStyleProps tableProps;

    /**
     * Holds the TableStyle built for each x:dxf, in the order the dxfs appear. This makes a dxfId
     * on x:tableStyleElement an index into this list.
     */
    public ArrayList drawings;

    /**
     * Replaced by a new TableStyle at each x:dxf start. Whenever it is non-null, the fill,
     * pattern, border, alignment, number format and color controls write into it rather than into
     * the workbook's last fill, border, format or font.
     */
    public TableStyle tableStyle;

    private XmlSaxHandler normalCellStyle;

    /** Report parms and output */
    private ProcessReport report;

    /**
     * The document being processed.
     */
    private Document document;

    /**
     * If true we are doing fills or fonts. These tags are not handled by controls, they are just added to the
     * elements we build up.
     */
    private boolean inFills;
    /**
     * Set from the x:styleSheet root until the next part starts. While it is true, every element
     * is also mirrored into an XmlElement tree under the part's root, and the end of styleSheet
     * triggers the indexed color pass in endElement.
     */
    private boolean inFonts;

    private Map cellMerges = new HashMap<>();

    /** The XML element we are currently building. */
    private XmlElement currentElement;

    /** This holds the list of sublists - we put it into the document as the root of the structure lists. */
    private DequeList sublist = new DequeList();

    /** This holds the raw names on the path to the element we are working on. */
    private DequeList pathStack = new DequeList();

    /** The XML elements being built, innermost last. */
    private DequeList elementStack = new DequeList();

    /** The style for the current element. */
    private ParaStyle paraStyle;

    /**
     * The defined name being read. Its text can arrive in several character calls, so each piece
     * is appended to this object's value until the element ends and the field is cleared.
     */
    private ElementWorkbook.DefinedName definedName;

    private static Logger log = Logger.getLogger(XlsxReader.class);

    /** Current worksheet we are working on. */
    private ElementWorksheet currentSheet;

    /** Current table we are working on. */
    private ElementTable currentTable;

    /** Number of the current sheet. */
    private int sheetIndex;

    /** All shared string blocks in this document. */
    private ArrayList sharedStrings;

    /**
     * Reset to an empty list by resetStyles. The same method also sets currentStyleIndex to -1 and
     * styleTable to an empty map.
     */
    private ArrayList charProps;

    private int currentStyleIndex;

    private Map styleTable;

    private PointInt currentPoint;

    private int targetCount = 0;

    /**
     * Zero-based index of the first x:workbookView that is not hidden, or -1 while none has been
     * seen. bookViewsControl raises a remaining -1 to 0 when x:bookViews ends.
     */
    private int textWidth = -1;

    private int themeIndex;

    private int topIndex = -1;

    private FontAttributes fontAttributes;

    private Border border;

    private boolean underline;

    private String textValue = "";

    private ArrayList values;

    private int vertAlign = 0;

    private ElementBlock block;

    private ElementChartNative chart;

    public Relationship relationship;

    /**
     * The drawing whose anchor is being read. The anchor, from, to and ext controls fill it, and
     * when the anchor ends it goes to pendingDrawings or addDiagram and the field is cleared.
     */
    private ExcelDrawing currentDrawing;

    private String pendingText;

    private Map ansi;

    /** True once the root element of the current part has been handled. */
    private boolean handled;

    /** True while reading the shared strings table. */
    private boolean readingStrings;

    /** Values of the current variables - passed back and forth to control. */
    private List varStack;

    /** Number of elements started so far. */
    private int elementCount;

    /** Depth at which elements are being skipped, or -1 if none are. */
    private int skipDepth;

    /**
     * The control whose handleStart ran for the innermost element. startElement and endElement
     * both clear it, so characters reach a control only between its element's start and the start
     * or end of the next element; text that follows a child element is not delivered.
     */
    private XlsxControl control;

    /** Name of the element the current control handles. */
    private String currentName;

    /** 0 outside mc:AlternateContent, 1 in mc:Choice, 2 in mc:Fallback. */
    private int hiddenState = 0;

    /**
     * This list tracks the positions in the document hierarchy we are currently working with.
     */
    private DequeList docPositions;

    /**
     * Kept from the constructor. Bit 1 decides whether a sheet named WR_DATA is skipped in the
     * sheet list, and whether its first column becomes the header's autotag data.
     */
    protected int flags;

    /**
     * The package being read. Every relationship and entry lookup made by the image, drawing,
     * chart, OLE and hyperlink code goes through it.
     */
    OoxmlPackage archive;

    private String pendingName;

    private String pendingValue;

    private ElementObject elementObject;

    private float defaultColWidth = 111.5F;

    /**
     * Replaced at each x:sheetData start by getDefaultRowHeight for the workbook's normal cell
     * style.
     */
    private float defaultRowHeight = 49.72F;

    private final int lengthLimit = 20;

    private static TextMetrics metrics = new TextMetrics(0);

    /** True until the first worksheet has been started. */
    private boolean firstWorksheet = true;

    private static Map topControls;

    private static int nextIndex;

    private static int floatIndex;

    private static int intIndex;

    private static int previousIndex;

    /** Paper widths, in twips, by paper size index. */
    static private final int[] paperWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    /** Paper heights, in twips, by paper size index. */
    static private final int[] paperHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /**
     * The current worksheet.
     */
    public ElementWorksheet getWorksheet() {
        // Returns the field that startPart sets when an x:worksheet root arrives. It is null
        // before the first worksheet part and afterwards names the most recent one.
        return worksheet;
    }

    @Override
    public void resetStyles() {
        // Starts a fresh character property list and style map, and sets currentStyleIndex to -1
        // so that no style is current.
        charProps = new ArrayList<>();
        currentStyleIndex = -1;
        styleTable = new HashMap<>();
    }

    @Override
    public void setSheetIndex(int sheetIndex) {
        // Chooses which workbook sheet the next x:worksheet root describes. startPart reads it to
        // fetch that sheet's name and hidden flag, so it must be set before each worksheet part
        // starts.
        this.sheetIndex = sheetIndex;
    }

    private void pushEmptyPos() {
        // Called once, by the constructor, to give docPositions its bottom entry, whose container
        // is the document body.
        docPositions.add(new DocPos());
    }

    private void pushPos(DocPos pos) {
        // Pushes a copy rather than pos itself, so fields changed on the new top (cell, container,
        // para) revert to their old values when popPos removes it.
        docPositions.add(new DocPos(pos));
    }

    private void popPos() {
        // Each pushPos in cControl and excel_sheetDataControl is matched by a popPos in the same
        // control's handleEnd, which keeps the bottom entry in place.
        docPositions.pop();
    }

    private DocPos currentPos() {
        // The innermost position. Controls read and write its cell, row, para and run fields
        // instead of passing them to each other.
        return (DocPos) docPositions.getLast();
    }

    /** Set the tag controls for the children of the current element. */
    private void setControls(Map map) {
        ((StackVars) varStack.get(varStack.size() - 1)).vars = map;
    }

    /**
     * Create an XlsxReader.
     * @param archive The actual package (null if we are converting from html).
     * @param flags Stored as passed in.
     */
    public XlsxReader(OoxmlPackage archive, int flags) {
        // The archive is kept for the entry and relationship lookups made by later callbacks.
        this.archive = archive;
        // templateFormat comes from the package when there is one, otherwise a fixed value, and is
        // copied into the header.
        this.templateFormat = (archive != null) ? archive.getTemplateType() : ProcessReport.TEMPLATE_TYPE_XLSX;

        // The new Document's header records the template format, the widows setting and sublist,
        // the list to which startPart adds each part's root XmlElement.
        document = new Document();
        document.getHeader().setTemplateFormat(this.templateFormat);
        document.getHeader().setWidows(true);
        document.getHeader().setAllStructures(sublist);
        this.handled = false;
        this.readingStrings = false;
        // Parse state starts empty: no part root handled yet, no elements started and nothing
        // being skipped.
        varStack = new ArrayList<>();
        elementCount = 0;
        skipDepth = -1;
        control = null;
        this.drawings = new ArrayList<>();
        docPositions = new DequeList();
        // The bottom position points at the document body, so worksheets and their tables are
        // added there in the order their parts are read.
        pushEmptyPos();
        currentPos().container = document.getBody();
        ansi = new HashMap<>();
        this.charProps = new ArrayList<>();
        this.flags = flags;

        // initialize the mapping table and set up to handle elements
        initControls();

        if (archive != null)
            // register external links, stopping at the first one that is missing
            for (int ii = 1; ; ii++) {
                // Entries are read in pairs: externalLink1.xml with its .rels, then
                // externalLink2.xml, and so on. With links 1, 2 and 4 present, only 1 and 2 are
                // registered.
                byte[] externalLink = archive.readEntry("xl\\externalLinks\\externalLink" + ii + ".xml");
                byte[] relationship = archive.readEntry("xl\\externalLinks\\_rels\\externalLink" + ii + ".xml.rels");
                if (externalLink == null || relationship == null)
                    break;
                document.getHeader().addExternalLink(externalLink, relationship);
            }
    }

    /**
     * Gets the document.  Only valid after the document has been fully read in.
     */
    @Override
    public Document getDocument() {
        return document;
    }

    /**
     * Set the parms for this report.
     *
     * @param report Report parm object.
     */
    @Override
    public void setReport(ProcessReport report) {
        this.report = report;
    }

    @Override
    public void load(InputStream inputStream) throws WordMLException, IOException {
        try {
            // Builds a package from the stream and lets it drive this reader through its parts.
            // clear2 is called only when conversion finishes without an exception.
            OoxmlPackage ooxmlPackage = new OoxmlPackage(9, inputStream);
            ooxmlPackage.convertDocument(this);
            ooxmlPackage.clear2();
        } catch (TinyException e) {
            // A WordMLException raised inside a control reaches here wrapped in a TinyException by
            // the SAX callbacks, so it is unwrapped and rethrown unchanged. Any other
            // TinyException is wrapped with the current element path and element count.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            throw new WordMLException(e, 2, getPath(), getLine2());
        }
    }

    @Override
    public String getPath() {
        // Joins the names on varStack, each followed by '/'. Inside a cell the result looks like
        // x:worksheet/x:sheetData/x:row/x:c/; the substring call keeps the whole buffer, trailing
        // slash included.
        StringBuffer path = new StringBuffer();
        for (int ii = 0; ii < varStack.size(); ii++)
            path.append(((StackVars) varStack.get(ii)).name).append('/');
        return path.substring(0, path.length());
    }

    @Override
    public int getLine2() {
        // Counts the elements started so far, not source lines. Errors report this count where a
        // line number would go.
        return elementCount;
    }

    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    @Override
    public void setNormalCellStyle(XmlSaxHandler normalCellStyle) {
        // Clearing handled makes startElement treat the next element as the root of a new part.
        this.normalCellStyle = normalCellStyle;
        handled = false;
    }

    /**
     * Give each worksheet at least as many columns as the first row of the table that follows it.
     */
    @Override
    public void completeColumns() {
        // Walks the body in order, pairing each worksheet with the table after it. A table with no
        // worksheet before it is left alone, and the pairing is dropped after one table so a
        // second table is not matched to the same worksheet.
        ElementWorksheet worksheet = null;
        for (Element element : (Iterable<Element>) document.getBody()) {
            if (element instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet) element;
                continue;
            }
            if (element instanceof ElementTable && worksheet != null) {
                ElementTable table = (ElementTable) element;
                // Missing columns get flags 0 and width 1057. For example, a worksheet with 3
                // columns whose table starts with a 5-cell row gains columns 3 and 4.
                if (table.getNumRows() != 0 && worksheet.getNumCols() < table.getRow(0).getNumCells()) {
                    for (int col = worksheet.getNumCols(); col < table.getRow(0).getNumCells(); col++)
                        worksheet.setCol(col, 0, 1057);
                }
                worksheet = null;
                continue;
            }
            DebugTrace.trace();
        }
    }

    /**
     * Each part of the package is parsed as a document of its own; drawings and shapes are
     * collected as fragments through its handler.
     */
    @Override
    public void startDocument(XmlSaxHandler saxHandler) {
        // Called at the start of each part. setNormalCellStyle also resets handled, so the first
        // element of every part goes to startPart.
        this.saxHandler = saxHandler;
        setNormalCellStyle(saxHandler);
    }

    /**
     * Nothing is left to do at the end of a part: the header and the columns are finished when
     * the parts that complete them end.
     */
    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, AttributeSet attributes) throws TinyException {
        try {
            // Control maps are keyed by the name qualifyName builds from the URI and local name,
            // while pathStack keeps the raw qName from the file.
            String name = qualifyName(uri, localName);
            pathStack.add(qName);
            elementCount++;
            // The entry is pushed before any of the returns below, so endElement can pop exactly
            // one entry per element, whether the element was handled, skipped or unknown.
            varStack.add(new StackVars(name));
            control = null;
            // The first element of each part is its root. startPart sets up that part and its
            // control map in place of the normal lookup.
            if (!handled) {
                startPart(name, attributes);
                return;
            }
            // Inside the styles part, each element becomes a child of the current mirrored element
            // and then becomes current itself, so endElement must pop elementStack in step.
            if (inFills || inFonts) {
                XmlElement element = new XmlElement(name);
                copyAttributes(attributes, element);
                elementStack.add(element);
                currentElement.addChild(element);
                currentElement = element;
            }
            // Records which branch of mc:AlternateContent is being read. endElement resets this to
            // 0 when either branch, or the AlternateContent itself, ends.
            if (name.equals("mc:Choice"))
                hiddenState = 1;
            else if (name.equals("mc:Fallback"))
                hiddenState = 2;
            // Descendants of a skipped element are deeper than skipDepth and are dropped here
            // before any lookup, so none of their controls run.
            if (skipDepth != -1 && varStack.size() >= skipDepth)
                return;

            // find the closest parent that has controls for its children
            ListIterator iterator = varStack.listIterator(varStack.size() - 1);
            // The iterator starts just below the new entry, so the search begins at the parent and
            // moves outward until some ancestor has a control map. If no ancestor has one, the
            // element is ignored.
            StackVars vars;
            do {
                if (!iterator.hasPrevious())
                    return;
                vars = (StackVars) iterator.previous();
            } while (vars.vars == null);
            control = (XlsxControl) vars.vars.get(name);
            if (control == null) {
                // an unhandled x, o or v element is skipped together with everything inside it
                int colon = name.indexOf(':');
                // Names with any other prefix, or with no prefix, are ignored without setting
                // skipDepth. Their children are still looked up in the same ancestor's map, which
                // lets known elements inside an unknown a: or mc: wrapper through.
                if (colon > 0) {
                    String prefix = name.substring(0, colon);
                    if (!prefix.equals("x") && !prefix.equals("o") && !prefix.equals("v"))
                        return;
                    // skipDepth is the depth of the skipped element itself, for example 4 when its
                    // entry made varStack's size 4.
                    skipDepth = varStack.size();
                }
                return;
            }
            // currentName is passed back to this control with every characters call until the next
            // element starts or ends.
            currentName = name;
            // The wrapper lets controls read attributes by qualified name, such as r:id. The
            // control may call setControls here to choose the map for this element's children.
            control.handleStart(this, name, new OfficeXmlUtil.OfficeMLAttributes(attributes));
        } catch (WordMLException e) {
            // Controls throw WordMLException, which the SAX callbacks cannot declare, so it
            // travels wrapped and load unwraps it.
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        // pathStack is popped for every element, handled or not, matching the push in
        // startElement.
        pathStack.remove(pathStack.size() - 1);
        if (inFills || inFonts) {
            elementStack.remove(elementStack.size() - 1);
            if (elementStack.size() != 0)
                currentElement = (XmlElement) elementStack.getLast();
            // The palette filled from x:colors comes after fonts, fills and borders in the styles
            // part. Once the whole styleSheet has ended, every color recorded by palette index is
            // therefore looked up again in the finished palette.
            if (inFonts && localName.equals("styleSheet")) {
                // the styles are complete, replace indexed colors by palette colors
                ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                for (int ii = 0; ii < workbook.getNumFills(); ii++) {
                    Background fill = workbook.getFill(ii);
                    resolveIndexedColor(workbook, fill.getColorBackground());
                    resolveIndexedColor(workbook, fill.getColorPattern());
                }
                for (int ii = 0; ii < workbook.getNumBorders(); ii++) {
                    XlsBorder xlsBorder = workbook.getBorder(ii);
                    resolveIndexedColor(workbook, xlsBorder.getTop().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getRight().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getBottom().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getLeft().getColor());
                    resolveIndexedColor(workbook, xlsBorder.getDiagonal().getColor());
                }
                for (int ii = 0; ii < workbook.getNumFonts(); ii++)
                    resolveIndexedColor(workbook, workbook.getFont(ii).getColor());
            }
        }
        try {
            String name = qualifyName(uri, localName);
            // End handlers are not called while skipping. The lookup mirrors startElement: it
            // stops at the first ancestor with a map, even if that map has no entry for this
            // element.
            if (skipDepth == -1) {
                ListIterator iterator = varStack.listIterator(varStack.size() - 1);
                while (iterator.hasPrevious()) {
                    StackVars vars = (StackVars) iterator.previous();
                    if (vars.vars != null) {
                        XlsxControl endControl = (XlsxControl) vars.vars.get(name);
                        if (endControl != null)
                            endControl.handleEnd(this, name);
                        break;
                    }
                }
            }
            // The entry is popped only after handleEnd, so a handler still runs with its own
            // element on top of varStack.
            varStack.remove(varStack.size() - 1);
            control = null;
            if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent"))
                hiddenState = 0;
            // When the skipped element itself ends, the pop leaves varStack one below skipDepth,
            // which ends the skip. With skipDepth 4, the size becomes 3.
            if (varStack.size() < skipDepth)
                skipDepth = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    private void resolveIndexedColor(ElementWorkbook workbook, ColorProperty property) {
        // Only colors recorded with a palette index are changed, and the index kept on the
        // property picks the palette entry.
        if (property.isIndexed())
            property.setValue(workbook.getPalette(property.getIndex()));
    }

    @Override
    public void characters(char[] chars, int start, int length) throws TinyException {
        try {
            // Text goes to the active control as it arrives, possibly in several pieces for one
            // element, so controls that need the whole text append the pieces.
            if (control != null)
                control.handleText(this, currentName, new String(chars, start, length));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws TinyException {
    }

    @Override
    public void comment(String text) throws TinyException {
    }

    /**
     * Handle the root element of a package part.
     */
    private void startPart(String name, AttributeSet attributes) throws WordMLException {
        // Resets the per-part flags, then records the root as an XmlElement in sublist and on
        // elementStack; for the styles part this is the top of the mirrored tree.
        inFills = false;
        inFonts = false;
        XmlElement element = new XmlElement(name);
        copyAttributes(attributes, element);
        sublist.add(element);
        currentElement = element;
        elementStack.add(currentElement);
        readingStrings = false;
        // Each recognised root sets handled, so later elements go through control maps, and
        // installs the map for the root's children on the root's varStack entry.
        if (name.equals("cp:coreProperties")) {
            handled = true;
            setControls(coreControls);
            return;
        }
        // Only the styles part mirrors its elements, and only its end resolves indexed colors.
        if (name.equals("x:styleSheet")) {
            inFonts = true;
            handled = true;
            setControls(styleControls);
            return;
        }
        if (name.equals("x:workbook")) {
            handled = true;
            setControls(workbookControls);
            return;
        }
        // Each shared string part starts a new list. x:si entries are appended in order, so a
        // string's position in the list is the index that cells of type s refer to.
        if (name.equals("x:sst")) {
            handled = true;
            readingStrings = true;
            sharedStrings = new ArrayList<>();
            setControls(siControls);
            return;
        }
        // For a table part, tableProps gets the corner cells of ref and the header and totals row
        // flags before the table is registered.
        if (name.equals("x:table")) {
            handled = true;
            setControls(tableControls);
            tableParaStyle = new ParaStyle(getDocument().getHeader());
            tableProps = new TableStyleProps();
            String ref = attributes.getValueByName("ref");
            // ref must contain a colon. For "A1:D10" the start is "A1" and the end "D10", and each
            // is turned into a cell by WordMLReader.toCell.
            String end = ref.substring(ref.indexOf(":") + 1, ref.length());
            String start = ref.substring(0, ref.indexOf(":"));
            tableProps.startp = WordMLReader.toCell(start);
            tableProps.endp = WordMLReader.toCell(end);
            // The header row flag is set when headerRowCount is absent or positive.
            String headerRowCount = attributes.getValueByName("headerRowCount");
            if (headerRowCount == null || Integer.parseInt(headerRowCount) > 0)
                tableProps.firstRow = true;
            String totalsRowCount = attributes.getValueByName("totalsRowCount");
            // A totals row is recorded only when totalsRowCount is present and positive, the
            // opposite default to the header row's.
            if (totalsRowCount != null && Integer.parseInt(totalsRowCount) > 0)
                tableProps.lastRow = true;
            // The table definition is tied to whichever worksheet was started last, through
            // getWorksheet.
            addTableDefinition(attributes);
            return;
        }
        if (name.equals("xdr:wsDr")) {
            handled = true;
            setControls(anchorControls);
            return;
        }
        if (name.equals("x:worksheet")) {
            handled = true;
            // finishHeader runs once, when the first worksheet root arrives, so workbook and style
            // data read before that point are in the header when it is completed.
            if (firstWorksheet) {
                finishHeader();
                firstWorksheet = false;
            }
            // Worksheets always go into the body, whatever container an earlier part left on the
            // current position.
            currentPos().container = document.getBody();
            // sheetIndex, set through setSheetIndex, selects the workbook entry that supplies the
            // worksheet's name and hidden flag.
            ElementWorkbook.Sheet sheet = document.getHeader().getWorkbook().getSheet(sheetIndex);
            worksheet = new ElementWorksheet(document.getHeader(), sheet.getName());
            worksheet.setHidden(sheet.isHidden());
            currentPos().container.addLinked(worksheet);
            document.getHeader().addSheet(worksheet);
            // Shared formulas are numbered per worksheet, so each worksheet starts with an empty
            // map.
            formulas = new HashMap<>();
            setControls(worksheetControls);
            return;
        }
        // Any other root element is an error, so the load stops on a part this reader does not
        // know.
        DebugTrace.trace();
        throw new WordMLException(2, name, 1);
    }

    /**
     * Register the table defined by an x:table element with the workbook.
     */
    private void addTableDefinition(AttributeSet attributes) {
        // The assertions require the workbook and a worksheet to exist and the displayName to be
        // new in the workbook. They run only when Java assertions are enabled.
        assert getWorkbook() != null && getWorksheet() != null && attributes.getValueByName("ref") != null && attributes.getValueByName("displayName") != null;
        TableDefinition table = new TableDefinition();
        table.setDisplayName(attributes.getValueByName("displayName"));
        table.setRef(attributes.getValueByName("ref"));
        String name = getWorksheet().getName();
        assert name != null && name.length() > 0 : name;
        table.setSheetName(name);
        assert getWorkbook().getTable(table.getDisplayName()) == null;
        getWorkbook().addTable(table);
        assert getWorkbook().getTable(table.getDisplayName()) == table;
    }

    private DocHeader getDocHeader() {
        assert getDocument() != null;
        return getDocument().getHeader();
    }

    private ElementWorkbook getWorkbook() {
        assert getDocHeader() != null;
        return getDocHeader().getWorkbook();
    }

    /**
     * Mark the header complete and give lists that only reference a style the list of that style.
     */
    private void finishHeader() {
        // Marks the header complete and adds any missing built-in styles before the lists are
        // fixed up.
        document.getHeader().headerComplete(true);
        addDefaultStyles();
        for (ParaList list : (Collection<ParaList>) document.getHeader().listValues()) {
            // A list that names a list style but has no sublists of its own takes its definition
            // from the list that style's paragraph list index selects. For example, a list
            // pointing at a style whose paragraph list index is 2 is assigned from list 2.
            if (list.getListStyle().isSet() && list.getNumSublist() <= 0) {
                ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
                list.assignFromStyle(document.getHeader().getListByIndex(style.getPara().getListIndex().getValue()));
            }
        }
    }

    private static Map pendingControls;
    private static Map drawingChildControls;
    private static Map definedNameControls;
    private static Map workbookViewControls;
    private static Map tablePartControls;
    private static Map styleControls;
    private static Map numFmtControls;
    private static Map importFontControls;
    private static Map fontPropControls;
    private static Map fillControls;
    private static Map patternFillControls;
    private static Map borderControls;
    private static Map borderSideControls;
    private static Map borderColorControls;
    private static Map fgBgColorControls;
    private static Map cellXfControls;
    private static Map alignmentProtectionControls;
    private static Map cellStyleNameControls;
    private static Map indexedColorControls;
    private static Map paletteControls;
    private static Map dxfControls;
    private static Map siControls;
    private static Map textControls;
    private static Map runControls;
    private static Map runPropertyControls;
    private static Map anchorControls;
    private static Map choiceControls;
    private static Map twoCellChildControls;
    private static Map fromOffsetControls;
    private static Map toOffsetControls;
    private static Map pictureChildControls;
    private static Map nvPrControls;
    private static Map blipControls;
    private static Map graphicControls;
    private static Map graphicDataControls;
    private static Map chartControls;
    private static Map sheetControls;
    private static Map tableStyleRefControls;
    private static Map dxfRefControls;
    private static Map sheetViewControls;
    private static Map paneControls;
    private static Map pageSetUpControls;
    private static Map colControls;
    private static Map rowControls;
    private static Map hyperlinkControls;
    private static Map mergeCellControls;
    private static Map headerFooterControls;
    private static Map rowBreakControls;
    private static Map colBreakControls;
    private static Map cellRefControls;
    private static Map cellValueControls;
    private static Map oleObjectHostControls;
    private static Map oleChoiceControls;
    private static Map oleObjectOptionControls;
    private static Map objectPrControls;
    private static Map anchorOleControls;
    private static Map anchorRangeControls;
    private static Map pivotCacheControls;
    /** Image file name to picture id, so an image is not added twice. */
    private Map imageIds = new HashMap();
    /** Color name to color. */
    private static Map colorNames;
    /** This handles: <is>. */
    private static class isControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The cell's text then comes from the nested x:t and x:r children rather than an x:v
            // value, into the cell's paragraph after its run (as a shared string's goes). The flag
            // is set on whichever cell is current when <is> opens.
            ud.setControls(XlsxReader.textControls);
            ud.currentPos().inlineString = true;
            ud.currentPos().container = ud.currentPos().para.getElementBody();
        }
    }
    /** This handles: <anchor>. */
    private static class oleObject_anchorControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // Routes x:from and x:to inside the OLE object's x:anchor to the same from and to
            // controls that drawing anchors use, so the position lands in the current drawing.
            ud.setControls(XlsxReader.anchorRangeControls);
        }
    }
    /** This handles: <objectPr>. */
    private static class objectPrControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // The objectPr relationship id is stored, and its x:anchor child is then routed to
            // anchorOleControls.
            ud.objectPrRelId = attrs.getAttribute("r:id");
            ud.setControls(XlsxReader.anchorOleControls);
        }
    }
    private static class oleObjectControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // Handles an x:oleObject inside mc:Choice. It keeps the object's relationship id and
            // looks for an x:objectPr child.
            ud.oleObjectRelId = attrs.getAttribute("r:id");
            ud.setControls(XlsxReader.objectPrControls);
        }
    }
    /** This handles: <mc:Choice>. */
    private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // Only mc:Choice has an entry in oleChoiceControls. mc:Fallback is ignored, and the
            // x:oleObject inside it is not found in that map and is skipped with its subtree.
            ud.setControls(XlsxReader.oleObjectOptionControls);
        }
    }
    /** This handles: <mc:AlternateContent>. */
    private static class oleObjects_AlternateContentControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs)
                throws WordMLException {
            // An mc:AlternateContent under x:oleObjects starts a drawing and fragment capture
            // before either branch is read. embedPicture then embeds the object, or discards the
            // capture, when it ends.
            XlsxReader.initDrawing(ud);
            ud.setControls(XlsxReader.oleChoiceControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String nodeName) throws TinyException, WordMLException {
            XlsxReader.embedPicture(ud);
        }
    }
    /** This handles: <oleObject>. */
    private static class oleObject2007Control extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // An x:oleObject placed directly under x:oleObjects starts its own drawing and
            // capture, and is embedded when it ends.
            XlsxReader.initDrawing(ud);

            ud.oleObjectRelId = attrs.getAttribute("r:id");
            ud.setControls(XlsxReader.objectPrControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String nodeName) throws TinyException, WordMLException {
            XlsxReader.embedPicture(ud);
        }
    }
    /** This handles: <protectedRanges>. */
    private static class protectedRangesControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // No map is set, so children such as x:protectedRange are looked up in the worksheet
            // map, are not found, and as x: elements are skipped with their subtrees.
            DebugTrace.trace();    // skip it
        }
    }
    /** This handles: <oleObjects>. */
    private static class oleObjectsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Both the plain x:oleObject form and the mc:AlternateContent form are accepted under
            // x:oleObjects.
            ud.setControls(XlsxReader.oleObjectHostControls);
        }
    }
    /** Creates all the control maps if they are not there yet. */
    private void initControls() {
        // The maps are static and shared by every reader, as are the control objects in them,
        // including vControl's and tControl's text buffers. The lock and the null check make sure
        // the maps are built only once.
        synchronized(XlsxReader.class) {
            if (XlsxReader.workbookControls != null)
                return;

            initColorNames();
            // Document properties: each dc: element's text is appended to the matching header
            // field.
            coreControls = new HashMap();
            coreControls.put("dc:creator", new AuthorControl());
            coreControls.put("dc:description", new DescriptionControl());
            coreControls.put("dc:keywords", new KeywordsControl());
            coreControls.put("dc:subject", new SubjectControl());
            coreControls.put("dc:title", new TitleControl());
            pendingControls = new HashMap();
            // Children of x:workbook: file properties, views, the sheet list, defined names,
            // protection and pivot caches.
            workbookControls = new HashMap();
            workbookControls.put("x:workbookPr", new workbookPrControl());
            workbookControls.put("x:bookViews", new bookViewsControl());
            workbookControls.put("x:sheets", new sheetsControl());
            workbookControls.put("x:definedNames", new definedNamesControl());
            workbookControls.put("x:workbookProtection", new workbookProtectionControl());
            workbookControls.put("x:pivotCaches", new workbookPivotCachesControl());
            definedNameControls = new HashMap();
            definedNameControls.put("x:definedName", new definedNameControl());
            workbookViewControls = new HashMap();
            workbookViewControls.put("x:workbookView", new workbookViewControl());
            // Children of x:styleSheet. x:dxf and x:tableStyleElement are listed here directly as
            // well as in the maps their usual parents set.
            styleControls = new HashMap();
            styleControls.put("x:numFmts", new excel_numFmtsControl());
            styleControls.put("x:fonts", new excel_fontsControl());
            styleControls.put("x:fills", new excel_fillsControl());
            styleControls.put("x:cellStyleXfs", new excel_cellStyleXfsControl());
            styleControls.put("x:cellXfs", new excel_cellXfsControl());
            styleControls.put("x:cellStyles", new excel_cellStylesControl());
            styleControls.put("x:dxf", new excel_dxfControl());
            styleControls.put("x:tableStyleElement", new tabStyleElement_Control());
            styleControls.put("x:borders", new excel_bordersControl());
            styleControls.put("x:colors", new colorsControl());
            styleControls.put("x:tableStyle", new excel_tableStyleControl());
            styleControls.put("x:dxfs", new excel_dxfsControl());
            styleControls.put("x:tableStyles", new tabStyles_Control());
            // Set by x:dxfs, so each x:dxf child starts a new TableStyle.
            dxfRefControls = new HashMap();
            dxfRefControls.put("x:dxf", new excel_dxfControl());
            // Children of one x:dxf: border, fill, pattern, font, number format and alignment,
            // each written into the current tableStyle.
            dxfControls = new HashMap();
            dxfControls.put("x:border", new excel_borderControl());
            dxfControls.put("x:fill", new excel_fillControl());
            dxfControls.put("x:patternFill", new excel_patternFillStyleControl());
            dxfControls.put("x:font", new excel_dxffontControl());
            dxfControls.put("x:numFmt", new excel_numFmtControl());
            dxfControls.put("x:alignment", new excel_alignmentControl());
            tableStyleRefControls = new HashMap();
            tableStyleRefControls.put("x:tableStyle", new excel_tableStyleControl());
            tableStyleRefControls.put("x:tableStyleElement", new tabStyleElement_Control());
            numFmtControls = new HashMap();
            numFmtControls.put("x:numFmt", new excel_numFmtControl());
            // Set by x:fonts. Each x:font adds a workbook font, which the fontPropControls entries
            // then fill.
            importFontControls = new HashMap();
            importFontControls.put("x:font", new excel_fontControl());
            // Font properties shared by workbook fonts and dxf fonts. Each writes to the
            // workbook's last font.
            fontPropControls = new HashMap();
            fontPropControls.put("x:sz", new excel_szControl());
            fontPropControls.put("x:color", new excel_colorControl());
            fontPropControls.put("x:name", new excel_nameControl());
            fontPropControls.put("x:family", new excel_styleSheet_familyControl());
            fontPropControls.put("x:charset", new excel_styleSheet_charsetControl());
            fontPropControls.put("x:b", new excel_bControl());
            fontPropControls.put("x:i", new excel_iControl());
            fontPropControls.put("x:strike", new excel_strikeControl());
            fontPropControls.put("x:u", new excel_uControl());

            fontPropControls.put("x:scheme", new excel_schemeControl());
            // The fill path is x:fills, then x:fill, then x:patternFill, then x:fgColor or
            // x:bgColor, with each level setting the map for the next.
            fillControls = new HashMap();
            fillControls.put("x:fill", new excel_fillControl());
            patternFillControls = new HashMap();
            patternFillControls.put("x:patternFill", new excel_patternFillControl());
            // The border path is x:borders, then x:border, then one entry per side, and each
            // side's x:color goes through borderColorControls.
            borderControls = new HashMap();
            borderControls.put("x:border", new excel_borderControl());
            borderSideControls = new HashMap();
            borderSideControls.put("x:left", new excel_leftControl());
            borderSideControls.put("x:top", new excel_topControl());
            borderSideControls.put("x:right", new excel_rightControl());
            borderSideControls.put("x:bottom", new excel_bottomControl());
            borderSideControls.put("x:vertical", new excel_verticalControl());
            borderSideControls.put("x:horizontal", new excel_horizontalControl());
            borderSideControls.put("x:diagonal", new excel_diagonalControl());
            borderColorControls = new HashMap();
            borderColorControls.put("x:color", new excel_border_colorControl());
            fgBgColorControls = new HashMap();
            fgBgColorControls.put("x:fgColor", new excel_fgColorControl());
            fgBgColorControls.put("x:bgColor", new excel_bgColorControl());
            // Used for both x:cellStyleXfs and x:cellXfs. inCellStyleXfs decides which workbook
            // list each x:xf goes to.
            cellXfControls = new HashMap();
            cellXfControls.put("x:xf", new excel_xfControl());
            alignmentProtectionControls = new HashMap();
            alignmentProtectionControls.put("x:alignment", new excel_alignmentControl());
            alignmentProtectionControls.put("x:protection", new protectionControl());
            cellStyleNameControls = new HashMap();
            cellStyleNameControls.put("x:cellStyle", new excel_cellStyleControl());
            // x:colors leads to x:indexedColors and then x:rgbColor, which fills the palette in
            // order.
            indexedColorControls = new HashMap();
            indexedColorControls.put("x:indexedColors", new indexedColorsControl());
            paletteControls = new HashMap();
            paletteControls.put("x:rgbColor", new palette_rgbColorControl());
            // Shared strings: each x:si starts a string, whose text comes from a plain x:t or from
            // rich text runs x:r.
            siControls = new HashMap();
            siControls.put("x:si", new siControl());
            textControls = new HashMap();
            textControls.put("x:t", new tControl());
            textControls.put("x:r", new rControl());
            // Inside a rich text run: its properties x:rPr and its text x:t.
            runControls = new HashMap();
            runControls.put("x:rPr", new rPrControl());
            runControls.put("x:t", new tControl());
            // Run properties, each applied to currentPos().currentChar.
            runPropertyControls = new HashMap();
            runPropertyControls.put("x:b", new bControl());
            runPropertyControls.put("x:u", new uControl());
            runPropertyControls.put("x:i", new iControl());
            runPropertyControls.put("x:sz", new szControl());
            runPropertyControls.put("x:color", new colorControl());
            runPropertyControls.put("x:rFont", new fontControl());
            runPropertyControls.put("x:family", new excel_familyControl());
            runPropertyControls.put("x:charset", new charsetControl());
            // Children of xdr:wsDr: the two anchor kinds and mc:AlternateContent.
            // wsDr_ChoiceControl sets this same map again for the children of mc:Choice.
            anchorControls = new HashMap();
            anchorControls.put("xdr:oneCellAnchor", new oneCellAnchorControl());
            anchorControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
            anchorControls.put("mc:AlternateContent", new wsDr_AlternateContentControl());
            choiceControls = new HashMap();
            choiceControls.put("mc:Choice", new wsDr_ChoiceControl());
            // xdr:oneCellAnchor has xdr:from and a size in xdr:ext. The twoCellChildControls below
            // serve xdr:twoCellAnchor, which has xdr:from and xdr:to instead.
            drawingChildControls = new HashMap();
            drawingChildControls.put("xdr:from", new excel_fromControl());
            drawingChildControls.put("xdr:ext", new extControl());
            drawingChildControls.put("xdr:pic", new excel_picControl());
            drawingChildControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
            twoCellChildControls = new HashMap();
            twoCellChildControls.put("xdr:from", new excel_fromControl());
            twoCellChildControls.put("xdr:to", new excel_toControl());
            twoCellChildControls.put("xdr:pic", new excel_picControl());
            twoCellChildControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
            // The same four controls fill the shared static col, colOffset, row and rowOffset
            // fields for both xdr:from and xdr:to. The parent's handleEnd then copies them into
            // the drawing.
            fromOffsetControls = new HashMap();
            fromOffsetControls.put("xdr:col", new excel_xdr_colControl());
            fromOffsetControls.put("xdr:colOff", new excel_xdr_colOffControl());
            fromOffsetControls.put("xdr:row", new excel_xdr_rowControl());
            fromOffsetControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            toOffsetControls = new HashMap();
            toOffsetControls.put("xdr:col", new excel_xdr_colControl());
            toOffsetControls.put("xdr:colOff", new excel_xdr_colOffControl());
            toOffsetControls.put("xdr:row", new excel_xdr_rowControl());
            toOffsetControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            // Picture path: xdr:pic, then xdr:nvPicPr and xdr:cNvPr for the name, and xdr:pic,
            // then xdr:blipFill and a:blip for the image.
            pictureChildControls = new HashMap();
            pictureChildControls.put("xdr:nvPicPr", new excel_nvPicPrControl());
            pictureChildControls.put("xdr:blipFill", new excel_blipFillControl());
            nvPrControls = new HashMap();
            nvPrControls.put("xdr:cNvPr", new excel_cNvPrControl());
            blipControls = new HashMap();
            blipControls.put("a:blip", new excel_blipControl());
            // Chart path: xdr:graphicFrame, then a:graphic, then a:graphicData, then c:chart.
            graphicControls = new HashMap();
            graphicControls.put("a:graphic", new excel_graphicControl());
            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new excel_graphicDataControl());
            chartControls = new HashMap();
            chartControls.put("c:chart", new excel_chartControl());
            // Set by x:sheets for its x:sheet children.
            sheetControls = new HashMap();
            sheetControls.put("x:sheet", new sheetControl());
            // Children of x:worksheet. x:tablePart is listed both here and under x:tableParts.
            worksheetControls = new HashMap();
            worksheetControls.put("x:sheetPr", new excel_sheetPrControl());
            worksheetControls.put("x:sheetViews", new excel_sheetViewsControl());
            worksheetControls.put("x:sheetFormatPr", new excel_sheetFormatPrControl());
            worksheetControls.put("x:cols", new excel_colsControl());
            worksheetControls.put("x:dimension", new dimensionControl());
            worksheetControls.put("x:sheetData", new excel_sheetDataControl());
            worksheetControls.put("x:hyperlinks", new excel_hyperlinksControl());
            worksheetControls.put("x:mergeCells", new excel_mergeCellsControl());
            worksheetControls.put("x:pageMargins", new excel_pageMarginsControl());
            worksheetControls.put("x:pageSetup", new excel_pageSetupControl());
            worksheetControls.put("x:headerFooter", new excel_headerFooterControl());
            worksheetControls.put("x:rowBreaks", new excel_rowBreaksControl());
            worksheetControls.put("x:colBreaks", new excel_colBreaksControl());
            worksheetControls.put("x:drawing", new excel_drawingControl());
            worksheetControls.put("x:oleObjects", new oleObjectsControl());
            worksheetControls.put("x:tablePart", new tablePartControl());
            worksheetControls.put("x:protectedRanges", new protectedRangesControl());
            worksheetControls.put("x:sheetProtection", new sheetProtectionControl());
            worksheetControls.put("x:tableParts", new tablePartsControl());
            tablePartControls = new HashMap();
            tablePartControls.put("x:tablePart", new tablePartControl());
            // OLE path: x:oleObjects, then x:oleObject or mc:AlternateContent and mc:Choice, then
            // x:oleObject, x:objectPr, x:anchor, and finally x:from and x:to.
            oleObjectHostControls = new HashMap();
            oleObjectHostControls.put("x:oleObject", new oleObject2007Control());
            oleObjectHostControls.put("mc:AlternateContent", new oleObjects_AlternateContentControl());
            oleChoiceControls = new HashMap();
            oleChoiceControls.put("mc:Choice", new oleObjects_AlternateContent_ChoiceControl());
            oleObjectOptionControls = new HashMap();
            oleObjectOptionControls.put("x:oleObject", new oleObjectControl());
            objectPrControls = new HashMap();
            objectPrControls.put("x:objectPr", new objectPrControl());
            anchorOleControls = new HashMap();
            anchorOleControls.put("x:anchor", new oleObject_anchorControl());
            anchorRangeControls = new HashMap();
            anchorRangeControls.put("x:from", new excel_fromControl());
            anchorRangeControls.put("x:to", new excel_toControl());
            // Children of a table part. The part's root x:table is handled by startPart, so the
            // x:table entry here is reached only by an x:table nested inside it.
            tableControls = new HashMap();
            tableControls.put("x:table", new tableControl());
            tableControls.put("x:autoFilter", new autoFilterControl());
            tableControls.put("x:tableStyleInfo", new tableStyleInfoControl());
            // Sheet view path x:sheetViews, then x:sheetView, then x:pane; the page setup path
            // below is x:sheetPr, then x:pageSetUpPr.
            sheetViewControls = new HashMap();
            sheetViewControls.put("x:sheetView", new excel_sheetViewControl());
            paneControls = new HashMap();
            paneControls.put("x:pane", new excel_paneControl());
            pageSetUpControls = new HashMap();
            pageSetUpControls.put("x:pageSetUpPr", new excel_pageSetUpPrControl());
            // Row data path: x:sheetData, then x:row, then x:c, then x:f, x:is or x:v.
            colControls = new HashMap();
            colControls.put("x:col", new excel_colControl());
            rowControls = new HashMap();
            rowControls.put("x:row", new rowControl());
            hyperlinkControls = new HashMap();
            hyperlinkControls.put("x:hyperlink", new excel_hyperlinkControl());
            mergeCellControls = new HashMap();
            mergeCellControls.put("x:mergeCell", new mergeCellControl());
            // Each header and footer element collects its text and parses it when it ends.
            headerFooterControls = new HashMap();
            headerFooterControls.put("x:oddHeader", new oddHeaderControl());
            headerFooterControls.put("x:evenHeader", new evenHeaderControl());
            headerFooterControls.put("x:firstHeader", new firstHeaderControl());
            headerFooterControls.put("x:oddFooter", new oddFooterControl());
            headerFooterControls.put("x:evenFooter", new evenFooterControl());
            headerFooterControls.put("x:firstFooter", new firstFooterControl());
            // x:rowBreaks and x:colBreaks both contain x:brk, so each parent sets its own map to
            // tell the two apart.
            rowBreakControls = new HashMap();
            rowBreakControls.put("x:brk", new row_brkControl());
            colBreakControls = new HashMap();
            colBreakControls.put("x:brk", new col_brkControl());
            cellRefControls = new HashMap();
            cellRefControls.put("x:c", new cControl());
            cellValueControls = new HashMap();
            cellValueControls.put("x:f", new fControl());
            cellValueControls.put("x:is", new isControl());
            cellValueControls.put("x:v", new vControl());
            // Set by x:pivotCaches for its x:pivotCache children.
            pivotCacheControls = new HashMap();
            pivotCacheControls.put("x:pivotCache", new pivotCacheControl());
        }
    }
    /**
     * This adds the images the theme's relationships point to into the document.
     *
     * @param theme  The theme whose relationships are read.
     */
    public void readTheme(final Theme theme) {
        // Called when x:sheets ends. A null theme, or a theme with no relationships, adds nothing.
        if (null == theme)
            return;

        if (null == theme.getRelsFile()) {
            // no relationships for this theme - ok
            return;
        }

        for (Relationship relation : (Iterable<Relationship>) theme.getRelsFile()) {
            // Only image relationships are loaded; every other type is passed over.
            if (relation.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                addImage(relation.getTarget());
            else
                DebugTrace.trace();

        }
    }
    /** This adds an image to the document. It is added to the hashtable, so it is not added again
     * if used later.
     *
     * @param file  The relationship target of the image.
     */
    private void addImage(final String file) {
        /* a relative target (ie ../media/image1.emf) loses everything up to the last "../" */
        int ind = file.lastIndexOf("../");
        // For "../media/image1.emf" this gives "media/image1.emf" and then "xl/media/image1.emf".
        // A target without "../" only gets the "xl/" prefix.
        String filename2;
        if (ind != -1)
            filename2 = file.substring(ind + 3);
        else
            filename2 = file;
        filename2 = "xl/" + filename2;
        // Keyed by the final "xl/" path, so an image named by several theme relationships is added
        // once.
        if (imageIds.containsKey(filename2))
            return;

        byte[] bufNow = archive.readEntry(filename2);
        ind = filename2.indexOf('.');
        String fileName;
        if (ind == -1)
            fileName = filename2;
        else
            fileName = filename2.substring(0, ind);
        // The picture type comes from the file extension, and the index returned by the header is
        // what imageIds stores.
        int id = document.getHeader().addPicture(filename2, HtmlImage.stringToTypeNoError(filename2), bufNow);

        imageIds.put(filename2, new Integer(id));
    }
    /** This copies all the attributes from the XML file node into the XML structure.
     *
     * @param node  The document node containing the attributes.
     * @param elem  The XmlElement we add all the attributes from node into.
     */
    private static void copyAttributes(final AttributeSet node, final XmlElement elem) {
        // Attributes keep their raw qualified names, such as r:id, in the mirrored tree.
        for (int ii = 0; ii < node.getLength(); ii++) {
            elem.addAttribute(new XmlAttribute(node.getQNameAt(ii), node.getValueAt(ii)));
        }
    }
    private static void initColorNames() {
        // Hyphenated and joined spellings, such as dark-blue and darkblue, give equal colors, and
        // so do some plain names, such as gray and dark-gray, or purple and dark-magenta.
        colorNames = new HashMap();
        colorNames.put("black", new ColorAttributes(0, 0, 0));
        colorNames.put("blue", new ColorAttributes(0, 0, 255));
        colorNames.put("cyan", new ColorAttributes(0, 255, 255));
        colorNames.put("green", new ColorAttributes(0, 255, 0));
        colorNames.put("magenta", new ColorAttributes(255, 0, 255));
        colorNames.put("red", new ColorAttributes(255, 0, 0));
        colorNames.put("yellow", new ColorAttributes(255, 255, 0));
        colorNames.put("white", new ColorAttributes(255, 255, 255));
        colorNames.put("dark-blue", new ColorAttributes(0, 0, 128));
        colorNames.put("darkblue", new ColorAttributes(0, 0, 128));
        colorNames.put("dark-cyan", new ColorAttributes(0, 128, 128));
        colorNames.put("darkcyan", new ColorAttributes(0, 128, 128));
        colorNames.put("dark-green", new ColorAttributes(0, 128, 0));
        colorNames.put("darkgreen", new ColorAttributes(0, 128, 0));
        colorNames.put("dark-magenta", new ColorAttributes(128, 0, 128));
        colorNames.put("darkmagenta", new ColorAttributes(128, 0, 128));
        colorNames.put("dark-red", new ColorAttributes(128, 0, 0));
        colorNames.put("darkred", new ColorAttributes(128, 0, 0));
        colorNames.put("dark-yellow", new ColorAttributes(128, 128, 0));
        colorNames.put("darkyellow", new ColorAttributes(128, 128, 0));
        colorNames.put("dark-gray", new ColorAttributes(128, 128, 128));
        colorNames.put("darkgray", new ColorAttributes(128, 128, 128));
        colorNames.put("light-gray", new ColorAttributes(192, 192, 192));
        colorNames.put("lightgray", new ColorAttributes(192, 192, 192));
        colorNames.put("silver", new ColorAttributes(192, 192, 192));
        colorNames.put("gray", new ColorAttributes(128, 128, 128));
        colorNames.put("maroon", new ColorAttributes(128, 0, 0));
        colorNames.put("purple", new ColorAttributes(128, 0, 128));
        colorNames.put("fuchsia", new ColorAttributes(255, 0, 255));
        colorNames.put("lime", new ColorAttributes(0, 255, 0));
        colorNames.put("olive", new ColorAttributes(128, 128, 0));
        colorNames.put("navy", new ColorAttributes(0, 0, 128));
        colorNames.put("teal", new ColorAttributes(0, 128, 128));
        colorNames.put("aqua", new ColorAttributes(0, 255, 255));
    }
    /** Registers the built-in style names with their ids. */
    private void addDefaultStyles() {
        // Each style is added only if the header has no default style of that type yet.
        ensureDefaultStyle("Normal", 1);
        ensureDefaultStyle("DefaultParagraphFont", 2);
        ensureDefaultStyle("TableNormal", 3);
        ensureDefaultStyle("NoList", 4);
    }

    private static Map workbookHandlers;
    private static Map sheetHandlers;
    private static Map sheetDataHandlers;
    private static Map borderHandlers;
    private static Map rowHandlers;
    private static Map cellHandlers;
    private static Map stylesHandlers;
    private static Map fontHandlers;
    private static Map fillHandlers;
    private static Map numFmtHandlers;
    private static Map cellXfsHandlers;
    private static Map sharedStringHandlers;
    private static Map drawingHandlers;
    private static Map anchorHandlers;
    private static Map pictureHandlers;
    private static Map relationshipHandlers;
    private static Map headerFooterHandlers;
    private ElementWorksheet worksheet;
    /**
     * Table of the most recent x:sheetData. Hyperlinks, breaks, merges, table style info and
     * drawings index its rows, so those worksheet elements depend on x:sheetData having been read
     * first.
     */
    private ElementTable table;
    /**
     * Taken from the package's template type, or TEMPLATE_TYPE_XLSX when no package is given.
     * Several run controls branch on whether it is the XLSX or XLSM type.
     */
    private int templateFormat;
    /**
     * The current part's SAX handler, used to begin, end or discard captured XML fragments for
     * drawings, OLE objects and protection elements.
     */
    private XmlSaxHandler saxHandler;
    /** Drawings found for this worksheet. */
    private ArrayList pendingDrawings = new ArrayList();
    /**
     * The border side most recently passed to readBorder. excel_border_colorControl writes that
     * side's x:color into it.
     */
    private Border currentBorder;
    /**
     * Maps a media path to its image index, so an image used by several drawings is stored once.
     */
    private Map imageIndexes = new HashMap();
    private boolean inDrawing;
    private int lineNumber;
	private int currentIndex = 0;
	/** Default character width in twips. The column width attribute is expressed in number of characters. */
	private float defaultCharWidth = 111.5F;
    private static TextMetrics textMetrics = new TextMetrics(0);
    private void ensureDefaultStyle(String name, int type) {
        // Nothing is added if a default style of this type already exists.
        if (getDocument().getHeader().getDefStyle(type) != null)
            return;

        ParaStyle style = new ParaStyle(getDocument());
        DebugTrace.trace();

        style.setName(name);
        style.setStyleType(type);
        style.setDefaultStyle(true);
        style.setLegit();
        DebugTrace.traceIf(style.getChar().getFontSizeByRegion(0).getValue() != 20);
        // Font sizes are in half points, so 10 * 2 gives 10-point text in regions 0 and 2.
        style.getChar().getFontSizeByRegion(0).setValue(10 * 2);
        style.getChar().getFontSizeByRegion(2).setValue(10 * 2);
        String defFontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
        DebugTrace.traceIf(defFontName == null);
        // If the header's default ASCII font has no font entry, fontAttributesFor imports one with
        // a family and pitch chosen from the name.
        FontAttributes defFont = document.getHeader().getFont(defFontName);
        if (defFont == null)
            defFont = fontAttributesFor(this, defFontName);

        style.getChar().getFont().getAscii().setValue(defFont.getName());

        getDocument().getHeader().addStyle(style);
    }
    public static int fontIndexFor(String value, ElementChar char1) {
        // Picks the font region for text. It stays at region 0, without asking LocaleUtil, when
        // the run is left to right, its East Asian font is Times New Roman and its ASCII and hAnsi
        // fonts are equal and non-null; otherwise LocaleUtil chooses from the text.
        int regionNo = 0;
        if (!char1.getLtr().getValue() ||
                (char1.getFont().getEastAsia().getValue() == null) ||
                !char1.getFont().getEastAsia().getValue().equals("Times New Roman") ||
                (char1.getFont().getAscii().getValue() == null) ||
                (char1.getFont().gethAnsi().getValue() == null) ||
                !char1.getFont().getAscii().getValue().equals(char1.getFont().gethAnsi().getValue()))
            regionNo = LocaleUtil.getFontIndex(value, char1.getLtr().getValue(),
                    char1.getFont().getHint().getValue(), "EN-US",
                    "CP1252");

        // The chosen region is kept only if it has a font name. Otherwise ASCII (0) and then hAnsi
        // (1) are tried, and if neither is named the region is returned anyway; region 2 with only
        // an ASCII font named gives 0.
        if (char1.getFont().getFont(regionNo).getValue() != null &&
                char1.getFont().getFont(regionNo).getValue().length() > 0)
            return regionNo;
        if (char1.getFont().getAscii().getValue() != null &&
                char1.getFont().getAscii().getValue().length() > 0)
            return 0;
        if (char1.getFont().gethAnsi().getValue() != null &&
                char1.getFont().gethAnsi().getValue().length() > 0)
            return 1;
        return regionNo;
    }
    private void addDiagram(String xml) throws TinyException {
        // Parses the captured fragment and, if it holds a dgm:relIds element, imports the four
        // parts named by its r:dm, r:lo, r:qs and r:cs relationship ids into the header.
        try {
            DrawingImporter importer = new DrawingImporter(archive);
            XmlElement2 relIds = (XmlElement2) XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8"))).selectNodeWithNamespaces("dgm", "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (relIds != null) {
                importer.importDiagram(relIds.readAttributeNs("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                importer.importDiagram(relIds.readAttributeNs("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                importer.importDiagram(relIds.readAttributeNs("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
                importer.importDiagram(relIds.readAttributeNs("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"), document.getHeader(), true);
            }

            // The importer's drawing keeps the fragment's XML and is queued in pendingDrawings
            // with the current drawing, whether or not relIds were found.
            currentDrawing.drawing = importer.getDrawing();
            currentDrawing.drawing.setXmlDrawing(xml);
            pendingDrawings.add(currentDrawing);
        } catch (UnsupportedEncodingException e) {
            // getBytes declares this exception even for UTF8, which the Java platform always
            // supports, so it is wrapped.
            throw new TinyException(e);
        }
    }
    /**
     * power selects the drawing part's relationships (findRecordsRelationship) rather than
     * findRelationship. The target is joined to xl/media/ to give the entry name.
     */
    private int loadPicture(String picId, boolean power) {
        String name = FileUtil.joinPath("xl/media/",
                (power ? archive.findRecordsRelationship(picId) : archive.findRelationship(picId)).getTarget());
        // An image already loaded under this name is reused: the current picture takes its index
        // and is marked legit without the entry being read again.
        if (imageIndexes.containsKey(name)) {
            currentPict.set_rId(picId);
            currentPict.setImageIndex((Integer) imageIndexes.get(name));
            currentPict.setLegit(true);
            return (Integer) imageIndexes.get(name);
        }

        byte[] imageData = archive.readEntry(name);
        // A missing entry returns -1 and leaves the picture not legit, which makes the anchor's
        // end treat the captured XML as a diagram instead.
        if (imageData == null) {
            DebugTrace.trace();
            return -1;
        }

        // The extension may be corrected from the image bytes before the name becomes the
        // picture's key and the source of its type.
        String name2 = ImageHandler.ensureCorrectExtension(name, imageData);
        int imageIdx = document.getHeader().addPicture(name2, HtmlImage.stringToTypeNoError(name2), imageData);
        this.imageIndexes.put(name2, new Integer(imageIdx));
        currentPict.set_rId(picId);
        currentPict.setImageIndex(imageIdx);
        // The anchor controls test this legit flag to decide whether to queue the picture.
        currentPict.setLegit(true);
        return imageIdx;
    }
    private static void setBoolean(String value, BoolProperty property) {
        // An absent val means true, because an element such as <b/> on its own turns the property
        // on; otherwise the value is parsed, so <b val="0"/> sets false.
        if (((value != null) && OfficeXmlUtil.parseBoolean(value)) ||
                (value == null))
            property.setValue(true);
        else
            property.setValue(false);
    }
    private void readBorder(OfficeXmlUtil.OfficeMLAttributes atts, Border border1) {
        // The side's x:color child is routed to borderColorControls, which writes into
        // currentBorder, so currentBorder is set before that child can start.
        setControls(borderColorControls);
        currentBorder = border1;
        String value = atts.getAttribute("style");
        // Without a style attribute, only the side's color can change.
        if (value == null)
            return;

        border1.setType(1);
        border1.getVal().setValue(value);
        // thin gives width 19, thick gives 57 and any other style 29, while double keeps the width
        // and sets type 4 instead.
        if (value.equals("thin"))
            border1.setWidth(19);
        else if (value.equals("thick"))
            border1.setWidth(57);
        else if (value.equals("double"))
            border1.setType(4);
        else
            border1.setWidth(29);
    }
	/**
	 * Computes the width of a column expressed in number of characters and returns an int where each char is 1/20 of a point.
	 *
	 * @param charToWorkWith the column width in number of characters
	 */
	private int convertWidth(String charToWorkWith) {
		// Converts the default character width from twips to pixels at 96 per inch; 111.5 twips
		// gives about 7.4333 pixels.
		float charWidth = defaultCharWidth / 1440.0F * 96.0F;
		// The padding is the whole number of characters in 128 pixels, 17 for a 7.4333-pixel
		// character, added in 1/256-character units.
		int padding = (int) (128.0F / charWidth);
		float fchars = Float.parseFloat(charToWorkWith);
		fchars = (fchars * 256) + padding;
		float fchars2 = fchars;
		fchars2 /= 256;
		fchars2 *= charWidth;
		// Pixels times 15 give twips at 96 pixels per inch. With the default width, "8.43" gives
		// (8.43*256 + 17) / 256 = 8.4964 characters, then 63.16 pixels, then (int) 947.35 = 947
		// twips.
		return (int) (fchars2 * 15);
	}
    public static float getDefaultCharWidth(ElementWorkbook book) {
        // Measures the digit 0 in the normal cell style's font. The style's id selects a cell
        // format, whose font index selects the workbook font, whose half-point size is halved to
        // points before measuring.
        XlsCellStyle cellStyle = book.getNormalCellStyle();
        // Without a normal cell style, or on any exception while measuring, 111.5 is returned, the
        // same value defaultCharWidth starts with.
        if (cellStyle == null) {
            DebugTrace.trace();
            return 111.5F;
        }

        XlsFont xlsFont = book.getFont(book.getCellFormat(cellStyle.getId()).getFont().getValue());
        try {
            float retLen = textMetrics.measureWidth(xlsFont.getFont().getName(), xlsFont.getSize().getValue() / (float) 2, xlsFont.getFont().getFamily(),
                    0, "0", true) * 20;
            return retLen;
        } catch (Exception e) {
            DebugTrace.trace();
            return 111.5F;
        }
    }
    public static float getDefaultRowHeight(ElementWorkbook book) {
        // Uses the same font lookup as getDefaultCharWidth but measures a space with the last flag
        // false. A non-positive result, a missing normal style or an exception all give 49.72.
        XlsCellStyle cellStyle = book.getNormalCellStyle();
        if (cellStyle == null) {
            DebugTrace.trace();
            return (float) 49.72;
        }

        XlsFont xlsFont = book.getFont(book.getCellFormat(cellStyle.getId()).getFont().getValue());
        try {
            float retLen = textMetrics.measureWidth(xlsFont.getFont().getName(), xlsFont.getSize().getValue() / (float) 2, xlsFont.getFont().getFamily(),
                    0, " ", false) * 20;
            if (retLen > 0)
                return retLen;
            return (float) 49.72;
        } catch (Exception e) {
            DebugTrace.trace();
            return (float) 49.72;
        }
    }
    private PageHeader parseHeaderFooter(String headerFooterXml) {
        // Turns a header or footer string with & codes into a PageHeader whose single paragraph
        // has a center tab at half the text width and a right tab at the full text width.
        PageHeader pageHeader = new PageHeader(document);
        pageHeader.setFirst(true);
        ElementPara paragraph = (ElementPara) pageHeader.getBody().getFirstElement();
        paragraph.getProps().getTabs().addTab(worksheet.getTextWidth() / 2, 'c', ' ');
        paragraph.getProps().getTabs().addTab(worksheet.getTextWidth(), 'r', ' ');
        // currentChar is the run that formatting codes change. It is replaced by a fresh
        // ElementChar whenever text is added or a new alignment section starts.
        ElementChar currentChar = (ElementChar) paragraph.getElementBody().getFirstElement();

        // In the header, a section starts with a &C, &L or &R. Text that does not start with one of these is centered.
        // &C centers the text, &L left justifies the text, &R right justifies the text.
        // As we execute them, we track where we are:
        //      -1 means haven't used a tab yet.
        //      0 means haven't used any tabs yet, but tab is ahead (on L).
        //      1 means we are on the center tab.
        //      2 means we have passed the right tab.
        int i = 0;
        int whichTab = -1;

        while (true) {
            // Each pass finds the next '&' from i, emits the text before it and applies the one
            // code after it; i then moves past that code.
            int codePos = headerFooterXml.indexOf('&', i);
            DebugTrace.traceIf(codePos >= (headerFooterXml.length() - 1));
            // On the first pass, a string that does not begin with &L, &C or &R starts in the
            // center section, so a center tab and a fresh run are added. For "Page &P", codePos is
            // 5 and the text is centered.
            if (whichTab == -1 && (codePos != 0
                    || headerFooterXml.length() > 1 && headerFooterXml.charAt(1) != 'L'
                    && headerFooterXml.charAt(1) != 'C' && headerFooterXml.charAt(1) != 'R')) {
                pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                pageHeader.addBody(currentChar = new ElementChar(paragraph));
                whichTab = 1;
            }
            // When there is no further '&', or an '&' is the last character, the scan ends;
            // whatever is left is added as text after the loop.
            if (codePos == -1 || codePos >= (headerFooterXml.length() - 1))
                break;
            if (i < codePos) {
                if (whichTab == -1) {
                    // if on left (or left/center), add tab to center
                    pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    whichTab = 1;
                }
                // Text between codes gets its own element, followed by a new run copied from
                // currentChar, so formatting set before the text carries on into what follows.
                pageHeader.addBody(new ElementText(headerFooterXml.substring(i, codePos)));
                pageHeader.addBody(currentChar = new ElementChar(currentChar));
            }

            boolean piece = false;
            // codePos now points at the code character. Each case below advances codePos past everything
            // it consumed.
            codePos++;
            // A code letter not listed below leaves codePos on that letter, so unless it is a
            // digit it becomes the start of the next text.
            switch (headerFooterXml.charAt(codePos)) {
                case '"': { // Font Family String, in the form: &"font,style"
                    // &"Arial,Bold" sets the ASCII font to Arial, turns bold on and italic off. A
                    // font part of at most one character before the comma, as in "-,Bold", leaves
                    // the font unchanged, and a string without a comma is all font name.
                    int quoteEnd = headerFooterXml.indexOf('"', codePos + 1);
                    String fontName = headerFooterXml.substring(codePos + 1, quoteEnd).trim();
                    int index = fontName.indexOf(',');
                    String fontStyle = null;
                    if (index != -1) {
                        fontStyle = fontName.substring(index + 1);
                        fontName = fontName.substring(0, index).trim();
                        if (fontName.length() <= 1)
                            fontName = null;
                    }

                    if (fontName != null) {
                        // An unknown font name is imported into the header so the run can refer to
                        // it by name.
                        FontAttributes font = document.getHeader().getFont(fontName);
                        if (font == null) {
                            FontAttributes faFont = new FontAttributes();
                            faFont.setName(fontName);
                            font = document.getHeader().addImportFont(faFont);
                        }
                        currentChar.getFont().getAscii().setValue(font.getName());
                    }

                    if (fontStyle != null) {
                        // Style names are compared without regard to case. regular, bold, italic
                        // and bold italic each set both bold and italic; any other style name
                        // changes neither.
                        String fontStyleLower = fontStyle.toLowerCase();
                        if (fontStyleLower.equals("regular")) {
                            currentChar.getBoldByRegion(0).setValue(false);
                            currentChar.getItalicByRegion(0).setValue(false);
                        } else if (fontStyleLower.equals("bold")) {
                            currentChar.getBoldByRegion(0).setValue(true);
                            currentChar.getItalicByRegion(0).setValue(false);
                        } else if (fontStyleLower.equals("italic")) {
                            currentChar.getBoldByRegion(0).setValue(false);
                            currentChar.getItalicByRegion(0).setValue(true);
                        } else if (fontStyleLower.equals("bold italic")) {
                            currentChar.getBoldByRegion(0).setValue(true);
                            currentChar.getItalicByRegion(0).setValue(true);
                        }
                    }
                    piece = true;
                    // Scanning resumes after the closing quote.
                    codePos = quoteEnd + 1;
                    break;
                }

                case 'A': // Sheet name
                    // &A inserts the worksheet's name as text.
                    pageHeader.addBody(new ElementText(worksheet.getName()));
                    piece = true;
                    codePos++;
                    break;

                case 'B': // Bold
                    piece = true;
                    currentChar.getBoldByRegion(0).setValue(true);
                    codePos++;
                    break;

                case 'C': // Center the next text as per the tabs
                    // &C adds the center tab and a run with only the paragraph's attributes, but
                    // only when no center or right section has started; a second &C adds nothing.
                    if (whichTab < 1) {
                        pageHeader.addBody(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                        pageHeader.addBody(currentChar = new ElementChar(paragraph));
                        whichTab = 1;
                    }
                    piece = true;
                    codePos++;
                    break;

                case 'D': // Date
                    // &D inserts a print date field with fixed placeholder text, and &T below does
                    // the same for the time.
                    ElementFieldPrintDate elemDate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    // assume the date is 1/1/2007 so we have something.
                    elemDate.getElementBody().addLinked(new ElementText("01/01/2007"));
                    pageHeader.addBody(elemDate);
                    piece = true;
                    codePos++;
                    break;

                case 'E': // 'E' underline (double)
                    DebugTrace.trace();
                    piece = true;
                    currentChar.getUnderline().getType().setValue(2);
                    codePos++;
                    break;

                // &F, &G, &H, &O and &Z are consumed and produce nothing.
                case 'F':
                case 'G':
                case 'H':
                case 'O':
                case 'Z':
                    piece = true;
                    codePos++;
                    break;

                case 'I': // Italics
                    DebugTrace.trace();
                    piece = true;
                    currentChar.getItalicByRegion(0).setValue(true);
                    codePos++;
                    break;

                case 'K': // Color is specified as RRGGBB after K. Specifically, three two-digit hexadecimal numbers, representing the red, green, and blue color components, are used.
                    DebugTrace.trace();
                    // &KFF0000 sets the run's color string to FF0000 and moves codePos past the K
                    // and all six digits.
                    currentChar.getForeColor().setValue(headerFooterXml.substring(codePos + 1, codePos + 7));
                    piece = true;
                    codePos += 7;
                    break;

                case 'L': // Align left the text that follows
                    // &L only records that the left section was named. No tab is added because the
                    // left section starts at the beginning of the paragraph.
                    if (whichTab < 0)
                        whichTab = 0;
                    piece = true;
                    codePos++;
                    break;

                case 'N': // Number of pages
                    // &N and &P insert NUMPAGES and PAGE fields holding "1" as placeholder text.
                    ElementList body = new ElementList();
                    body.addLinked(new ElementText("1"));       // just so it has the right format.
                    pageHeader.addBody(new ElementFieldNumPages(true, "NUMPAGES", body));
                    piece = true;
                    codePos++;
                    break;

                case 'P': // Page number
                    body = new ElementList();
                    body.addLinked(new ElementText("1"));       // just so it has the right format.
                    pageHeader.addBody(new ElementFieldPage(true, "PAGE", body));
                    piece = true;
                    codePos++;
                    break;


                case 'R': // Align right the text that follows
                    // &R adds the right tab only once. A later &C is then ignored, because
                    // whichTab is already 2.
                    if (whichTab < 2) {
                        ElementTab rightTab = new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' '));
                        // Absolute, so the layout keeps it right aligned at the text width instead
                        // of moving it to the paragraph's next stop (the center one when no &C came first).
                        rightTab.setAbsolute(true);
                        pageHeader.addBody(rightTab);
                        pageHeader.addBody(currentChar = new ElementChar(paragraph));
                        whichTab = 2;
                    }
                    piece = true;
                    codePos++;
                    break;

                case 'S': // Strikethrough
                    piece = true;
                    // &S toggles strike-through between 0 and 1 rather than setting it.
                    currentChar.getStrikeThrough().setValue((currentChar.getStrikeThrough().getValue() == 0) ? 1 : 0);
                    codePos++;
                    break;

                case 'T': // Time
                    elemDate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    // assume the time is 1:01:01 AM so we have something.
                    elemDate.getElementBody().addLinked(new ElementText("1:01:01 AM"));
                    pageHeader.addBody(elemDate);
                    piece = true;
                    codePos++;
                    break;

                case 'U': // 'U' underline
                    piece = true;
                    currentChar.getUnderline().getType().setValue(1);
                    codePos++;
                    break;

                case 'X': // superscript (toggle)
                    piece = true;
                    // &X and &Y toggle vertical alignment, between 1 and 0 and between 2 and 0;
                    // going straight from one to the other sets the new value.
                    if (currentChar.getVertAlign().getValue() == 1)
                        currentChar.getVertAlign().setValue(0);
                    else
                        currentChar.getVertAlign().setValue(1);
                    codePos++;
                    break;

                case 'Y': // subscript (toggle)
                    piece = true;
                    if (currentChar.getVertAlign().getValue() == 2)
                        currentChar.getVertAlign().setValue(0);
                    else
                        currentChar.getVertAlign().setValue(2);
                    codePos++;
                    break;


            }

            // Point size
            if (!piece && Character.isDigit(headerFooterXml.charAt(codePos))) {
                // A number after '&' sets the font size in half points, so &12 gives 24, and all
                // its digits are consumed.
                int digitEnd;
                for (digitEnd = codePos + 1; (digitEnd < headerFooterXml.length()) && Character.isDigit(headerFooterXml.charAt(digitEnd)); digitEnd++) ;
                currentChar.getFontSizeByRegion(0).setValue(Integer.parseInt(headerFooterXml.substring(codePos, digitEnd)) * 2);
                codePos = digitEnd;
            }
            // i moves past everything the code used, so the next search starts after it.
            i = codePos;
        }

        // Text after the last code is appended as it is.
        if (i < headerFooterXml.length())
            pageHeader.addBody(new ElementText(headerFooterXml.substring(i)));
        // Runs at the end have no text after them, so they are removed; a trailing code such as &B
        // leaves one behind.
        while ((pageHeader.getBody().size() > 0) && (pageHeader.getBody().getLastElement() instanceof ElementChar))
            pageHeader.getBody().removeLastElement();
        return pageHeader;
    }
    public static int closestPaperSize(int width, int height) {
        // Returns the 1-based index of the size nearest to width and height, measured as the sum
        // of absolute differences in twips. An exact match returns at once and a tie keeps the
        // earlier size; 12000 by 16000 is 400 from both sizes 1 and 2, so 1 is returned.
        int sizeIdx = 1;     // just default to letter.
        int bestSize = Integer.MAX_VALUE;
        for (int i = 0; i < paperHeights.length; i++) {
            int size = Math.abs(width - paperWidths[i]) + Math.abs(height - paperHeights[i]);
            if (size == 0)
                return i + 1;
            if (size < bestSize) {
                sizeIdx = i + 1;
                bestSize = size;
            }
        }

        return sizeIdx;
    }
    private ElementList ensureCellParagraph(ExcelDrawing drawing) {
        // Finds the anchor's cell from fromAnchor: the row by y, and the cell index through
        // row.getColIndex(x).
        ElementRow row = table.getRow(drawing.fromAnchor.y);
        ElementCell cell = row.getCell(row.getColIndex(drawing.fromAnchor.x));
        ElementList body = cell.getBody();
        // If the cell does not start with a paragraph, one with an empty run is added and also
        // becomes currentPos().para and currentChar. Otherwise the first paragraph's body is used
        // and the position is left unchanged.
        if ((body.size() == 0) || (!(body.getFirstElement() instanceof ElementPara))) {
            currentPos().para = new ElementPara(document.getHeader());
            cell.addBody(currentPos().para);
            currentPos().currentChar = new ElementChar(currentPos().para);
            currentPos().para.getElementBody().addLinked(currentPos().currentChar);
            return currentPos().para.getElementBody();
        }

        return ((ElementPara) cell.getBody().getFirstElement()).getElementBody();
    }
    /**
     * computes the width and height of the element.
     */
    private void computeDrawingPosition(ExcelDrawing drawing1) {
        ElementTable table = this.table;
        // Sets currentPos().table because ensureRows and padCells below work on the current
        // position's table and row.
        currentPos().table = table;
        // With no end cell and no end offset, the end is found from the picture's size: rows are
        // walked from the anchor row, subtracting each row's height until what remains fits inside
        // one row.
        if (drawing1.bottomRight.isZero() && drawing1.endOffset.isZero()) {
            // if no bottom/right then compute based on picture size and anchor.
            int picHeight = drawing1.picture.getHeight().getValue();
            drawing1.bottomRight = new PointInt(drawing1.fromAnchor);
            drawing1.endOffset = new PointInt();
            ElementRow row;

            for (int row2 = drawing1.fromAnchor.y; ; row2++) {
                ensureRows(row2 + 1);
                row = table.getRow(row2);
                // Row heights can be stored negative (custom heights and rows added by
                // ensureRows), so the absolute value is used, and a zero height means the
                // worksheet's default.
                int height = Math.abs(row.getProps().getHeight().getValue());
                if (height == 0)
                    height = worksheet.getHeight().getValue();
                // A 1000-twip picture starting in row 2 with 300-twip rows passes rows 2, 3 and 4
                // (leaving 700, 400 and then 100) and ends in row 5 at offset 100.
                if (picHeight < height) {
                    drawing1.endOffset.y = picHeight;
                    break;
                }
                drawing1.bottomRight.y++;
                picHeight -= height;
            }

            int picWidth = drawing1.picture.getWidth().getValue();
            for (int col2 = drawing1.fromAnchor.x; ; col2++) {
                // padCells makes every row reach this column. Columns past the worksheet's defined
                // ones count as 1057 twips wide.
                padCells(col2 + 1);
                int width = (col2 < worksheet.getNumCols()) ? worksheet.getCol(col2).getWidth() : 1057;
                if (picWidth < width) {
                    drawing1.endOffset.x = picWidth;
                    break;
                }
                drawing1.bottomRight.x++;
                picWidth -= width;
            }
        } else {
            // With an end cell, rows and columns up to it are created first, then the picture's
            // size is summed over the rows and columns it spans.
            ensureRows(drawing1.bottomRight.y + 1);
            padCells(drawing1.bottomRight.x + 1);
            ElementRow row;
            // Height starts at the end offset minus the top offset and adds every row from the
            // start row up to, but not including, the end row. Top 100 in row 1 and end offset 50
            // in row 3, with 300-twip rows, gives 550.
            int height = drawing1.endOffset.y - drawing1.picture.getTop().getValue();
            for (int row2 = drawing1.fromAnchor.y; row2 < drawing1.bottomRight.y; row2++) {
                row = table.getRow(row2);
                int height2 = Math.abs(row.getProps().getHeight().getValue());
                if (height2 == 0)
                    height2 = worksheet.getHeight().getValue();
                height += height2;
            }
            drawing1.picture.getHeight().setValue(Math.max(height, 1));

            int width = drawing1.endOffset.x - drawing1.picture.getLeft().getValue();
            for (int col2 = drawing1.fromAnchor.x; col2 < drawing1.bottomRight.x; col2++) {
                width += (col2 < worksheet.getNumCols()) ? worksheet.getCol(col2).getWidth() : 1057;
            }
            // The summed width is scaled by 0.9389, and both the width and the height are kept at
            // least 1.
            drawing1.picture.getWidth().setValue(Math.max((int) (width * 0.9389F), 1));
        }

        // The picture's left and top offsets are then reduced by the anchor cell's left and top
        // padding.
        ElementRow row = table.getRow(drawing1.fromAnchor.y);
        ElementCell cell = row.getCell(row.getColIndex(drawing1.fromAnchor.x));
        drawing1.picture.getLeft().setValue(drawing1.picture.getLeft().getValue() - cell.getProps().getPadding().getLeft());
        drawing1.picture.getTop().setValue(drawing1.picture.getTop().getValue() - cell.getProps().getPadding().getTop());
    }
    private static void initDrawing(XlsxReader ud) throws WordMLException {
        // Starts capturing an OLE object's XML, and makes one new ElementObject the current
        // drawing's picture, currentPict, block and elementObject, so later controls reach it
        // through any of these fields.
        try {
            ud.saxHandler.beginFragment();
            ud.currentDrawing = new ExcelDrawing();
            ud.currentDrawing.picture = ud.elementObject = new ElementObject(ud.templateFormat);
            ud.currentPict = ud.elementObject;
            ud.block = ud.elementObject;
            ud.block.getzIndex().setValue(1);
            ud.block.getWrap().setValue((byte) 110);
        } catch (IOException e) {
            throw new WordMLException(e, 2, ud.getPath(), ud.lineNumber);
        }
    }

    private static Map sheetsControls;
    private static Map sheetDataControls;
    private static Map colsControls;
    private static Map mergeCellsControls;
    private static Map hyperlinksControls;
    private static Map sharedStringsControls;
    private static Map stringItemControls;
    private static Map inlineStringControls;
    private static Map runPropsControls;
    private static Map stylesControls;
    private static Map numFmtsControls;
    private static Map fontsControls;
    private static Map fontControls;
    private static Map fillsControls;
    private static Map bordersControls;
    private static Map cellXfsControls;
    private static Map xfControls;
    private static Map cellStylesControls;
    private static Map cellControls;
    private static Map pictureControls;
    private static Map relsControls;
    /**
     * Built by tableControl or autoFilterControl, completed by tableStyleInfoControl, handed to
     * the table there and then cleared.
     */
    private TableStyleProps tableStyleProps;
    public ArrayList sheetList;
    private XmlSaxHandler xmlHandler;
    // shared cell properties, keyed by their hash code
    private Map cellPropsCache = new HashMap<>();
    private static Logger logger = Logger.getLogger(XlsxReader.class);
    private ArrayList elements;
    private ArrayList drawingList;
    /**
     * The si number of a shared formula whose master text is being read, or -1.
     * fControl.handleText stores the text under it and handleEnd resets it.
     */
    private int sharedIndex = -1;
    /** Shared formulas of the current worksheet, by their si index. */
    private Map formulas;
    /**
     * Cell reference of the x:c being read, as a point. x is compared with the row's cell count,
     * so it works as the cell's index in the row.
     */
    private PointInt position;
    private int target = 0;
    private int lastIndex = -1;
    private boolean active;
    private ArrayList pending;
    private ExcelDrawing drawing;
    private String currentPart;
    private Map fontMap;
    private int rowIndex;
    protected int depth;
    private String embedRelId;
    private String imageRelId;
    private ElementObject object;
    // multiplied by 3 and by the indent level to get the paragraph indent
    private float charWidth = 49.72F;
    private final int chunkSize = 20;
    private static int counter;
    // page dimensions in twips
    private static final int[] paperSizes = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    /**
     * Holds grid information for parsing.
     */
    private static class PointFormula
    {
        /**
         * Where the shared formula's master was read; dependent cells shift its references by
         * their distance from this point.
         */
        public PointInt point;
        public String formula;

        private PointFormula(PointInt point, String formula)
        {
            this.point = point;
            this.formula = formula;
        }
    }
    private static class vControl extends XlsxControl
    {
        /**
         * One vControl serves every x:v in every reader, so this buffer is emptied at each start
         * and refilled as text arrives.
         */
        private StringBuffer text;

        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att) throws WordMLException,
            TinyException
        {
            // a single buffer is reused for every value
            if (text == null)
                text = new StringBuffer();
            else
                text.delete(0, text.length()); // empty it
        }

        @Override
        void handleText(XlsxReader ud, String name, String value) throws WordMLException
        {
            text.append(value);
        }

        @Override
        void handleEnd(XlsxReader ud, String name) throws TinyException, WordMLException
        {
            // The value's meaning depends on the type cControl set from the cell's t attribute: 0
            // for s and inlineStr, 1 for numbers, 2 for str and formulas, 3 for b and 4 for e.
            String val = text.toString();
            Number num;

            switch (ud.currentPos().cell.getCellType())
            {
            // The value is an index into sharedStrings, and that string's runs are added to the
            // cell's last paragraph. A bad number or index is only traced, and the cell stays
            // empty.
            case 0:
                // index into the shared strings
                try
                {
                    int i = Integer.parseInt(val);
                    net.evsavo.document.ElementList p = (net.evsavo.document.ElementList) ud.sharedStrings.get(i);
                    ud.currentPos().cell.addToLastPara(p);
                }
                catch (Exception ex)
                {
                    DebugTrace.trace();
                }
                break;
            // A number without '.' is tried as a Long first, so "42" keeps an integer value. "1e5"
            // fails as a Long and becomes the Double 100000.0, and "abc" turns the cell into text.
            case 1:
                num = null;
                if (val.indexOf('.') == -1)
                {
                    // it has no decimals, could be a long
                    try
                    {
                        num = Long.valueOf(val);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // doesn't fit in a long, will attempt a double
                    }
                }
                if (num == null)
                {
                    // not a long, must be a double
                    try
                    {
                        num = Double.valueOf(val);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // the value isn't numeric, keep it as text
                        ud.currentPos().cell.setCellType(0);
                        ud.currentPos().cell.setValue(val);
                        return;
                    }
                }
                ud.currentPos().cell.setValue(num);
                break;
            // Boolean and error values are not stored, and formula cells (type 2) ignore their
            // cached x:v value through the default case.
            case 3:
                // boolean contents
            case 4:
                // error contents
                break;
            default:
                break;
            }
        }
    }
    private static class fControl extends XlsxControl
    {
        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att) throws WordMLException
        {
            // formula key will be set then text collected on handleText
            ud.currentPos().cell.setCellType(2);
            // supported records whether t named a form this control handles, so the warning below
            // is given only for other forms.
            boolean supported = false;

            String si = att.getAttribute("si");
            if ((si != null) && (si.length() > 0))
            {
                //ok, do we have the formula?
                String t = att.getAttribute("t");
                // Only t="shared" with an si is handled. The first cell with that si is the master
                // and its text is stored; later cells rebuild the master's formula at their own
                // position.
                if ((t != null) && (t.equals("shared")))
                {
                    supported = true;
                    Integer key = Integer.valueOf(si);
                    PointFormula pf = (PointFormula) ud.formulas.get(key);
                    if (pf == null)
                    {
                        // will be filled in during handleText
                        ud.sharedIndex = key.intValue();
                    }
                    else
                    {
                        // we have to convert this formula into current location before using it
                        FormulaCalculator.FormulaItem[] pieces;
                        StringBuffer newFormula = new StringBuffer();

                        // The master formula is split into pieces: plain text (type 1) is copied,
                        // while a cell reference (type 2) and both ends of a range (type 3) are
                        // shifted by this cell's distance from the master. A master at B2 holding
                        // A1+C1 gives A3+C3 in cell B4.
                        pieces = FormulaCalculator.FormulaItem.parse(pf.formula);
                        int nc = ud.position.x - pf.point.x;
                        int nr = ud.position.y - pf.point.y;
                        CellReferences.Cell adjcell;
                        for (int i = 0; i < pieces.length; i++)
                        {
                            switch (pieces[i].getType())
                            {
                            case 1:
                                newFormula.append(pieces[i].getText());
                                break;
                            case 2:
                                adjcell = CellReferences.Cell.parseCell(pieces[i].getText());
                                adjcell.getColumn().offset(nc);
                                adjcell.getRow().offset(nr);
                                newFormula.append(adjcell.format());
                                break;
                            case 3:
                                DebugTrace.traceIf(pieces[i].getText().indexOf('$') != -1);
                                CellReferences.Cell[] adjrange = CellReferences.Range.parseRange(pieces[i].getText());
                                adjrange[0].getColumn().offset(nc);
                                adjrange[0].getRow().offset(nr);
                                adjrange[1].getColumn().offset(nc);
                                adjrange[1].getRow().offset(nr);
                                newFormula.append(CellReferences.Range.toRangeReferenceFromCells(adjrange[0], adjrange[1]));
                                break;
                            default:
                                ;
                            }
                        }
                        ud.currentPos().cell.setFormula(newFormula.toString());
                        ud.currentPos().cell.setCellType(2);
                    }
                }
            }

            // array formula over a range
            String t = att.getAttribute("t");
            // An array formula over a range records that range on the cell. A ref without a colon
            // is not recorded.
            if ((t != null) && (t.equals("array")))
            {
                String ref = att.getAttribute("ref");
                if ((ref != null) && (ref.indexOf(':') != -1))
                {
                    supported = true;
                    ud.currentPos().cell.setRange(new CellReferences.Range(ref));
                }
            }
            // Any other non-empty t, such as a shared formula without si, is logged with the cell
            // position.
            if (!supported)
            {
                String type = att.getAttribute("t");
                if ((type != null) && (type.length() > 0))
                    logger.warn("cell [" + ud.position.x + ":" + ud.position.y + "] formula is unsupported type " +
                        type);
            }
        }

        @Override
        void handleText(XlsxReader ud, String name, String value) throws WordMLException
        {
            // Formula text can arrive in several pieces, so each piece is added to what the cell
            // already holds.
            if (ud.currentPos().cell.getFormula() != null)
                value = ud.currentPos().cell.getFormula() + value;
            ud.currentPos().cell.setFormula(value);

            // While a master is being read, its text so far is stored under its si at this cell's
            // position, and each call replaces the entry with the longer text.
            if (ud.sharedIndex != -1)
            {
                ud.formulas.put(new Integer(ud.sharedIndex), new PointFormula(new PointInt(ud.position), value));
            }
        }

        @Override
        void handleEnd(XlsxReader ud, String name) throws TinyException, WordMLException
        {
            // Clearing sharedIndex stops the next f element from storing its text as a master.
            ud.sharedIndex = -1;

            // drop a [...]! prefix that comes before an autotag call
            String formula = ud.currentPos().cell.getFormula();
            if (formula == null)
                return;

            // For A1+[1]!autotag(B1), the "[1]!" prefix is removed, giving A1+autotag(B1). Only
            // the first '[' and the first "]!" are used, and both must come before autotag(.
            int autoIndex = formula.indexOf("autotag(");
            if (autoIndex == -1)
                return;

            int open = formula.indexOf('[');
            int close = formula.indexOf("]!");
            if ((open == -1) || (close == -1) || (open > close) || (close > autoIndex))
                return;

            formula = formula.substring(0, open) + formula.substring(autoIndex);
            ud.currentPos().cell.setFormula(formula);

        }
    }
    private static class cControl extends XlsxControl
    {
        @Override
        void handleStart(XlsxReader ud, String name, OfficeXmlUtil.OfficeMLAttributes att)
        {
            // The r attribute, such as C5, becomes the cell position.
            ud.position = CellReferences.Cell.parseCell(att.getAttribute("r")).toPoint();
            // fill in any skipped cells
            while (ud.position.x > ud.currentPos().row.getNumCells())
                ud.appendCell();
            // Cells missing before this column are appended so that cell index equals column. If a
            // cell already exists at this index, it is reused rather than replaced.
            if (ud.position.x == ud.currentPos().row.getNumCells())
                ud.newCell();
            ElementCell cell = ud.currentPos().row.getCell(ud.position.x);
            // A position is pushed whose cell and container are this cell, and handleEnd pops it.
            ud.pushPos(ud.currentPos());
            ud.currentPos().cell = cell;
            ud.currentPos().container = cell.getBody();
            ud.currentPos().mode = 5;

            // s is an index into the workbook's cell formats (cellXfs), so the styles part must be
            // read before any worksheet.
            String style = att.getAttribute("s");
            XlsCellFormat cellFormat;
            if (style != null)
            {
                int styleIndex = Integer.parseInt(style);
                cell.getProps().getCellStyle().setValue(styleIndex);
                cellFormat = ud.getDocument().getHeader().getWorkbook().getCellFormat(styleIndex);
            }
            else
                cellFormat = null;

            // Number format, fill and border are copied only when the format marks them as set,
            // which excel_xfControl does when the matching apply attribute is true. Alignment,
            // rotation and wrapping are always copied.
            if (cellFormat != null)
            {
                if (cellFormat.getNumFormat().isSet())
                    cell.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                if (cellFormat.getFill().isSet())
                    cell.getProps().getBackground()
                        .assign(ud.getDocument().getHeader().getWorkbook().getFill(cellFormat.getFill().getValue()), Property.MODE_ASSIGN);
                if (cellFormat.getBorder().isSet())
                {
                    XlsBorder xlsBorder = ud.getDocument().getHeader().getWorkbook().getBorder(cellFormat.getBorder().getValue());
                    cell.getProps().getBorder().getLeft().assign(xlsBorder.getLeft(), Property.MODE_ASSIGN);
                    cell.getProps().getBorder().getTop().assign(xlsBorder.getTop(), Property.MODE_ASSIGN);
                    cell.getProps().getBorder().getRight().assign(xlsBorder.getRight(), Property.MODE_ASSIGN);
                    cell.getProps().getBorder().getBottom().assign(xlsBorder.getBottom(), Property.MODE_ASSIGN);
                }
                cell.getProps().getVerticalAlignment().assign(cellFormat.getAlignment().getVertical(), Property.MODE_ASSIGN);
                cell.getProps().getAlignment().assign(cellFormat.getAlignment().getHorizontal(), Property.MODE_ASSIGN);
                cell.getProps().getTextDirection().setAngle(cellFormat.getAlignment().getTextRotation().getValue());
                cell.getProps().getWrapText().assign(cellFormat.getAlignment().getWrapText(), Property.MODE_ASSIGN);
            }

            // Type letters map to cell types: b to 3, e to 4, inlineStr and s to 0, n to 1, str to
            // 2. With no t the cell is a number (1), and an unknown letter keeps initCell's type 5
            // and is logged.
            String type = att.getAttribute("t");
            if ((type != null) && (type.length() > 0))
            {
                if (type.equals("b"))
                    ud.currentPos().cell.setCellType(3);
                else if (type.equals("e"))
                    ud.currentPos().cell.setCellType(4);
                else if (type.equals("inlineStr"))
                    ud.currentPos().cell.setCellType(0);
                else if (type.equals("n"))
                {
                    DebugTrace.trace();
                    ud.currentPos().cell.setCellType(1);
                }
                else if (type.equals("s"))
                    ud.currentPos().cell.setCellType(0);
                else if (type.equals("str"))
                    ud.currentPos().cell.setCellType(2);
                else
                {
                    DebugTrace.trace();
                    logger.warn("cell [" + ud.position.x + ":" + ud.position.y + "] is unsupported type " + type);
                }
            }
            else
                ud.currentPos().cell.setCellType(1);

            // General alignment ('*') gives numbers a right-aligned paragraph and text a
            // left-aligned one. Formula paragraphs are left to handleEnd, which right-aligns them
            // unless they contain autotag.
            ud.currentPos().para = new ElementPara(ud.document.getHeader());
            if (ud.currentPos().cell.getProps().getAlignment().getValue() == '*')
            {
                // general alignment: numbers right, text left, formulas decided at the end
                if (ud.currentPos().cell.getCellType() != 2)
                {
                    if (ud.currentPos().cell.getCellType() == 1)
                        ud.currentPos().para.getProps().getAlignment().setValue('r');
                    else
                        ud.currentPos().para.getProps().getAlignment().setValue('l');
                }
            }
            else
                ud.currentPos().para.getProps().getAlignment().setValue(cell.getProps().getAlignment().getValue());

            if (cellFormat != null)
            {
                // The indent is the format's indent level times charWidth times 3. Level 2 gives
                // (int)(2 * 49.72 * 3) = 298 for both the first-line and the left indent.
                int indent = (int) (cellFormat.getAlignment().getIndent().getValue() * ud.charWidth * 3.0F);
                if (indent > 0)
                {
                    ud.currentPos().para.getProps().getIndent().getFirst().setValue(indent);
                    ud.currentPos().para.getProps().getIndent().getLeft().setValue(indent);
                }
            }
            // The paragraph goes into the cell, and runChar starts from the font of the cell's
            // style index, the same cell format as above.
            ud.currentPos().cell.addBody(ud.currentPos().para);
            ud.currentPos().runChar = new ElementChar(ud.currentPos().para);
            ud.applyCellFont(ud.currentPos().runChar, cell.getProps().getCellStyle().getValue());
            // The cell format's font is then laid over runChar: bold, italic, strike and underline
            // are turned on when set in the font, and color, size and font name are copied.
            if ((cellFormat != null) && cellFormat.getFont().isSet())
            {
                XlsFont font = ud.getDocument().getHeader().getWorkbook().getFont(cellFormat.getFont().getValue());
                if (font.getBold().isSet())
                    ud.currentPos().runChar.getBoldByRegion(0).setValue(true);
                if (font.getItalic().isSet())
                    ud.currentPos().runChar.getItalicByRegion(0).setValue(true);
                if (font.getStrike().isSet())
                    ud.currentPos().runChar.getStrikeThrough().setValue(1);
                if (font.getUnderline().isSet())
                    ud.currentPos().runChar.getUnderline().getType().setValue(1);
                if (font.getColor().isSet())
                    ud.currentPos().runChar.getForeColor().assign(font.getColor(), Property.MODE_ASSIGN);
                if (font.getSize().isSet())
                {
                    ud.currentPos().runChar.getFontSize().setValue(font.getSize().getValue());
                    ud.currentPos().runChar.getFontSizeCs().setValue(font.getSize().getValue());
                }
                ud.currentPos().runChar.getFont().getAscii().setValue(font.getFont().getName());
                ud.currentPos().runChar.getFont().getAscii().setValue(font.getFont().getName());
                ud.currentPos().runChar.getFont().gethAnsi().setValue(font.getFont().getName());
            }
            // The run inherits from runChar and becomes the element that later text is written
            // to.
            ud.currentPos().currentChar = new ElementChar(ud.currentPos().runChar);
            ud.currentPos().para.getElementBody().addLinked(ud.currentPos().currentChar);
            ud.currentPos().lastChar = ud.currentPos().currentChar;
            // Children of x:c are looked up in cellValueControls: the formula, inline string and
            // value elements.
            ud.setControls(cellValueControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String name)
        {
            // Cells whose properties have the same hash code share one properties object, so code
            // that later changes one cell's properties, such as mergeCellControl, gives that cell
            // a copy first.
            ElementCell cell = ud.currentPos().cell;
            // share identical cell properties
            Integer key = new Integer(cell.getProps().hashCode());
            Object props = ud.cellPropsCache.get(key);
            if (props == null)
                ud.cellPropsCache.put(key, cell.getProps());
            else
                cell.setProps((ElementCellProps) props);

            // A non-empty formula without autotag, in any letter case, right-aligns the cell's
            // paragraph whatever alignment was set before.
            if (ud.currentPos().cell.getCellType() == 2)
            {
                String formula = cell.getFormula();
                if ((formula != null) && (formula.length() > 0) && (formula.toLowerCase().indexOf("autotag") == -1))
                    ud.currentPos().para.getProps().getAlignment().setValue('r');
            }
            // Popping returns to the row's position, and its cell is cleared as well.
            ud.popPos();
            ud.currentPos().cell = null;
        }
    }
    /**
     * Finishes an OLE object: it positions the object and records its relationship ids, then, when
     * both ids and a width exist, embeds the object's data and preview image and adds it to the
     * anchor cell's first paragraph.
     */
    private static void embedPicture(XlsxReader ud) throws WordMLException
    {
        try
        {
            ud.computeDrawingPosition(ud.drawing);
            ud.object.set_rIdObject(ud.embedRelId);
            ud.object.set_rId(ud.imageRelId);
            ud.object.setLegit(true);

            // nothing can be embedded without both relationships and a width.
            String xml;  // the xml fragment we captured
            try
            {
                // Without both relationship ids, or with a zero width, the captured XML is dropped
                // and nothing is added; the finally block still clears the fields.
                if ((ud.embedRelId == null) || (ud.imageRelId == null) || (0 == ud.object.getWidth().getValue()))
                {
                    ud.xmlHandler.discardFragment();
                    return;
                }
                xml = ud.xmlHandler.endFragment();
            }
            catch (IOException e)
            {
                throw new WordMLException(e, 2, ud.getPath(), ud.lineNumber);
            }

            // get the embed
            Relationship rel = ud.archive.findRelationship(ud.embedRelId);
            // The embedding's data is read from xl/embeddings/ by its relationship target and
            // stored in the header, which returns the index kept on the object.
            String name = net.evsavo.util.FileUtil.joinPath("xl/embeddings/", rel.getTarget());
            byte[] data = ud.archive.readEntry(name);
            int index;
            DebugTrace.trace();
            index = ud.document.getHeader().addEmbed(name, data, rel);
            ud.object.setEmbedIndex(index);

            // get the dummy image
            String imgName = net.evsavo.util.FileUtil.joinPath("xl/media/", ud.archive
                .findRelationship(ud.imageRelId).getTarget());
            // The object is named after the preview image's file name, and loadPicture with power
            // false resolves the image through the worksheet's own relationships.
            ud.object.setName(new File(imgName).getName());
            int idx = ud.loadPicture(ud.imageRelId, false);
            ud.object.setImageIndex(idx);

            // The captured XML is kept on the object before the object is placed in the cell.
            ud.object.setXmlObject(xml);
            net.evsavo.document.ElementList motherArray = ud.ensureCellParagraph(ud.drawing);
            DebugTrace.trace();
            motherArray.addLinked(ud.object);
        }
        finally
        {
            // Every field is cleared in finally, so the next OLE object starts from nothing even
            // after an exception or an early return.
            ud.drawing = null;
            ud.object = null;
            ud.currentPict = null;
            ud.block = null;
            ud.imageRelId = null;
            ud.embedRelId = null;
        }
    }
    /**
     * Appends rows until the table has at least rows rows. Each new row becomes the position's
     * current row and gets the worksheet's default height stored negated, the same sign rowControl
     * uses for custom heights.
     */
    private void ensureRows(int rows)
    {
        while (currentPos().table.getNumRows() < rows)
        {
            currentPos().row = new ElementRow();
            currentPos().row.getProps().getHeight().setValueNoDirty(-worksheet.getHeight().getValue());
            currentPos().table.addRow(currentPos().row);
        }
    }
    private void padCells(int cols)
    {
        // For every row, appends cells until the columns covered reach cols, counting a merged
        // cell by its horizontal merge count. For cols 5 and cells covering 1 and 2 columns, two
        // cells are added; the position's row ends on the last row.
        for (int i = 0; i < currentPos().table.getNumRows(); i++)
        {
            currentPos().row = currentPos().table.getRow(i);

            int col = cols;
            for (int j = 0; j < currentPos().row.getNumCells(); j++)
                col -= currentPos().row.getCell(j).getNumHorzMerge();
            while (col-- > 0)
                appendCell();
        }
    }
    private void applyCellFont(ElementChar el, int styleIndex)
    {
        // Looks up the font of cell format styleIndex and copies its half-point size into regions
        // 0 and 2, its name into every font slot and, if set, its color.
        int fontIdx = document.getHeader().getWorkbook().getCellFormat(styleIndex).getFont().getValue();
        XlsFont xlsFont = document.getHeader().getWorkbook().getFont(fontIdx);
        el.getFontSizeByRegion(0).setValue(xlsFont.getSize().getValue());
        el.getFontSizeByRegion(2).setValue(xlsFont.getSize().getValue());
        el.getFont().setAllFonts(xlsFont.getFont().getName());
        if (xlsFont.getColor().isSet())
            el.getForeColor().assign(xlsFont.getColor(), Property.MODE_ASSIGN);
    }
    /**
     * Creates a new cell and adds it to the current row.
     *
     * @return The new cell.
     */
    private ElementCell newCell()
    {
        return initCell(new ElementCell());
    }
    /**
     * Creates a new cell and adds it to the current row.
     *
     * @return The new cell.
     */
    private ElementCell appendCell()
    {
        return initCell(new ElementCell());
    }
    private ElementCell initCell(ElementCell cell)
    {
        // Fills a new cell with defaults: placeholder type 5, width type 'd', no wrapping, general
        // horizontal alignment '*' and vertical alignment 'b'.
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);
        // The width comes from the worksheet column at the row's true cell count, the column this
        // cell will cover, or is 1057 past the defined columns.
        int col = currentPos().row.getTrueNumCells();
        if (col < worksheet.getNumCols())
            cell.getProps().getWidth().getWidth().setValue(worksheet.getCol(col).getWidth());
        else
            cell.getProps().getWidth().getWidth().setValue(1057);
        cell.getProps().getAlignment().setValueNoDirty('*');
        cell.getProps().getVerticalAlignment().setValueNoDirty('b');
        currentPos().row.addCell(cell);
        return cell;
    }
    private Element lastBodyElement()
    {
        // Returns the element last added to the current container, or null when the container is
        // empty. The run controls use it to merge with a trailing run or text.
        if (currentPos().container.size() == 0)
            return null;
        return currentPos().container.getLastElement();
    }
    private static FontAttributes fontAttributesFor(XlsxReader ud, String fontName)
    {
        // Builds a font with charset 0 and a family and pitch set for a few known names (Symbol
        // and MS Mincho also get their own charsets), or family 4 and pitch 2 otherwise, and
        // returns whatever addImportFont gives back for it.
        FontAttributes fa = new FontAttributes();
        fa.setName(fontName);
        fa.setCharset(0);
        if (fontName.equals("Times New Roman"))
        {
            fa.setFamily(6);
            fa.setPitch(2);
        }
        else if (fontName.equals("Arial"))
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        else if (fontName.equals("Courier New"))
        {
            fa.setFamily(3);
            fa.setPitch(1);
        }
        else if (fontName.equals("Symbol"))
        {
            fa.setFamily(7);
            fa.setPitch(2);
            fa.setCharset(2);
        }
        else if (fontName.equals("MS Mincho"))
        {
            fa.setFamily(3);
            fa.setPitch(1);
            fa.setCharset(128);
        }
        else
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        return ud.document.getHeader().addImportFont(fa);
    }

    private ArrayList elementLists;
    private int count = 0;
    /**
     * Zero-based position of the sheet view whose zoom and pane are read. It starts at -1.
     */
    private int selectedSheet = -1;
    /**
     * True between the start and end of x:cellStyleXfs, so x:xf, alignment and protection go to
     * the cell style formats instead of the cell formats.
     */
    private boolean inCellStyleXfs;
    /**
     * Header or footer text collected by appendValue. Each header or footer control parses it at
     * its end and then resets it to empty.
     */
    private String text = "";

    /**
     * Adds text of a header or footer element to the text read so far; the element's end parses
     * it and clears it.
     */
    private static void appendValue(XlsxReader ud, String value) {
        ud.text += value;
    }

    private String stringValue;
    private int index;
    protected int state;
    private final int twipsPerPoint = 20;
    private static int sharedCount;
    private static Map bodyAdd;
    private static Map bodyAddAttribute;
    private static Map bodyAddBody;
    private static Map bodyAddStyle;
    private static Map bodyAssign;
    private static Map bodyAssignFromStyle;
    private static Map bodyCharAt;
    private static Map bodyContainsKey;
    private static Map bodyDesiredAssertionStatus;
    private static Map bodyEndp;
    private static Map bodyEquals;
    private static Map bodyGet;
    private static Map bodyGetAlignment;
    private static Map bodyGetBody;
    private static Map bodyGetBorder;
    private static Map bodyGetColorBackground;
    private static Map bodyGetColorPattern;
    private static Map bodyGetDefStyle;
    private static Map bodyGetDiagonal;
    private static Map bodyGetElementBody;
    private static Map bodyGetFill;
    private static Map bodyGetFont;
    private static Map bodyGetFontSizeByRegion;
    private static Map bodyGetHeader;
    private static Map bodyGetHeight;
    private static Map bodyGetListByIndex;
    private static Map bodyGetListIndex;
    private static class excel_hyperlinkControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // ref is a cell such as B3 or a range such as B3:D3. For a range, only its top-left
            // cell gets the link.
            java.lang.String ref=atts.getAttribute("ref");
            ElementCell cell;
            if (ref.indexOf(':') != -1) {
                CellReferences.Cell[] cells=CellReferences.Range.parseRange(ref);
                cell=ud.table.getRow(cells[0].getRow().getIndex()).getTrueCell(cells[0].getColumn().getIndex());
            } else {
                PointInt pt=CellReferences.Cell.parseCell(ref).toPoint();
                cell=ud.table.getRow(pt.y).getTrueCell(pt.x);
            }
            java.lang.String display=atts.getAttribute("display");
            java.lang.String tooltip=atts.getAttribute("tooltip");
            java.lang.String location=atts.getAttribute("location");
            // location is a place inside the workbook and becomes the target as it is. Otherwise
            // r:id is resolved through the worksheet's relationships to an external target.
            if (location != null && location.length() > 0) {
                cell.setHyperlink(new Hyperlink(3,location,display,tooltip));
                return;
            }
            // an external link is resolved through the part's relationships
            java.lang.String relId=atts.getAttribute("r:id");
            java.lang.String target=ud.archive.findRelationship(relId).getTarget();
            cell.setHyperlink(new Hyperlink(3,target,display,tooltip));
        }
        
    }
    private static class excel_hyperlinksControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(hyperlinkControls);
        }
        
    }
    private static class excel_cellXfsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // Formats under x:cellXfs go to the workbook's cell format list, the list that a
            // cell's s attribute indexes.
            ud.inCellStyleXfs=false;
            ud.setControls(cellXfControls);
        }
        
    }
    private static class excel_cellStyleXfsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // Formats under x:cellStyleXfs go to the cell style format list until the element
            // ends.
            ud.inCellStyleXfs=true;
            ud.setControls(cellXfControls);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.inCellStyleXfs=false;
        }
        
    }
    private static class excel_cellStyleControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String name=atts.getAttribute("name");
            // xfId refers to a cell style format, and an absent builtinId is stored as -1.
            int xfId=java.lang.Integer.parseInt(atts.getAttribute("xfId"));
            java.lang.String builtin=atts.getAttribute("builtinId");
            int builtinId=builtin == null ? -1 : java.lang.Integer.parseInt(builtin);
            ud.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(name,xfId,builtinId));
        }
        
    }
    private static class excel_cellStylesControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(cellStyleNameControls);
        }
        
    }
    private static class firstFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            // Footer slots are 5 for the first page, 7 for even pages, and 6 for odd pages when
            // facing pages are on, otherwise 4; headers use 1, 3 and 2 or 0 in the same way. The
            // collected text is parsed and then cleared for the next element.
            ud.worksheet.setHeader(5,ud.parseHeaderFooter(ud.text));
            ud.text="";
        }
        
    }
    private static class evenFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            ud.worksheet.setHeader(7,ud.parseHeaderFooter(ud.text));
            ud.text="";
        }
        
    }
    private static class oddFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            // isFacingPages is a document-wide flag set by x:headerFooter's differentOddEven on
            // this or an earlier worksheet, and it decides which slot the odd footer takes.
            ud.worksheet.setHeader(ud.getDocument().getHeader().isFacingPages() ? 6 : 4,ud.parseHeaderFooter(ud.text));
            ud.text="";
        }
        
    }
    private static class firstHeaderControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            net.evsavo.env.DebugTrace.trace();
            ud.worksheet.setHeader(1,ud.parseHeaderFooter(ud.text));
            ud.text="";
        }
        
    }
    private static class evenHeaderControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            net.evsavo.env.DebugTrace.trace();
            ud.worksheet.setHeader(3,ud.parseHeaderFooter(ud.text));
            ud.text="";
        }
        
    }
    private static class oddHeaderControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleText(XlsxReader ud,java.lang.String name,java.lang.String elementText) throws net.evsavo.format.wordml.WordMLException{
            XlsxReader.appendValue(ud,elementText);
        }
        
        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException{
            // The odd header takes slot 2 with facing pages on and slot 0 otherwise.
            ud.worksheet.setHeader(ud.getDocument().getHeader().isFacingPages() ? 2 : 0,ud.parseHeaderFooter(ud.text));
            ud.text="";
        }
        
    }
    private static class excel_headerFooterControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String differentOddEven=atts.getAttribute("differentOddEven");
            // differentOddEven turns on facing pages for the whole document, while differentFirst
            // turns on the title page of this worksheet only; "1" and "true" both count.
            if (differentOddEven != null && (differentOddEven.equals("1") || differentOddEven.equals("true"))) 
                  {
                ud.getDocument().getHeader().setFacingPages(true);
            }
            java.lang.String differentFirst=atts.getAttribute("differentFirst");
            if (differentFirst != null && (differentFirst.equals("1") || differentFirst.equals("true"))) 
                  {
                ud.worksheet.getTitlePage().setValue(true);
            }
            ud.setControls(headerFooterControls);
        }
        
    }
    private static class dimensionControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // A range such as A1:F20 sets the worksheet's used area from its two corners. A single
            // cell such as A1 sets both corners to that cell, and a range that does not parse sets
            // nothing.
            java.lang.String rng=atts.getAttribute("ref");
            if (rng.indexOf(':') != -1) 
                  {
                CellReferences.Cell[] cells=CellReferences.Range.parseRange(rng);
                if (cells != null) 
                      {
                    ud.worksheet.setUpperLeft(cells[0].toPoint());
                    ud.worksheet.setLowerRight(cells[1].toPoint());
                }
                return;
            }
            CellReferences.Cell cell=CellReferences.Cell.parseCell(rng);
            PointInt pt=cell.toPoint();
            ud.worksheet.setUpperLeft(pt);
            ud.worksheet.setLowerRight(pt);
        }
        
    }
    private static class excel_colControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            net.evsavo.env.DebugTrace.traceIf(atts.getAttribute("collapsed") != null);
            // Flags combine bestFit 1, customWidth 2 and hidden 4, so customWidth together with
            // hidden gives 6.
            int flags=0;
            if (atts.getAttribute("bestFit") != null && XlsxReader.parseBoolean(atts.getAttribute("bestFit"))) 
                  {
                flags|=1;
            }
            if (atts.getAttribute("customWidth") != null && XlsxReader.parseBoolean(atts.getAttribute("customWidth"))) 
                  {
                flags|=2;
            }
            if (atts.getAttribute("hidden") != null && XlsxReader.parseBoolean(atts.getAttribute("hidden"))) 
                  {
                flags|=4;
            }
            // width is given in characters and is converted to twips with the default character
            // width computed when x:cols started.
            int width=ud.convertWidth(atts.getAttribute("width"));
            // min and max are 1-based. min is raised to at least 1 and columns min-1 through max-1
            // are set, so min 2 and max 4 set columns 1, 2 and 3.
            int beginCol=java.lang.Math.max(java.lang.Integer.parseInt(atts.getAttribute("min")),1);
            int endCol=java.lang.Integer.parseInt(atts.getAttribute("max"));
            for(int curCol=beginCol - 1; curCol < endCol; curCol++) {
                ud.worksheet.setCol(curCol,flags,width);
            }
        }
        
    }
    private static class excel_colsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(colControls);
            // The default character width is computed from the workbook's normal cell style when
            // x:cols starts, before any x:col is converted.
            ud.defaultCharWidth=XlsxReader.getDefaultCharWidth(ud.getDocument().getHeader().getWorkbook());
        }
        
    }
    private static class excel_sheetFormatPrControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String defRowHeight=atts.getAttribute("defaultRowHeight");
            if (defRowHeight != null) 
                  {
                // defaultRowHeight is in points and is stored in twips, so 15 becomes 300.
                ud.worksheet.getHeight().setValue((int)(java.lang.Float.parseFloat(defRowHeight) * ud.twipsPerPoint));
            }
        }
        
    }
    private static class excel_pageSetUpPrControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String fitToPage=atts.getAttribute("fitToPage");
            // fitToPage is true only for "1" or "true"; an absent attribute means false.
            ud.worksheet.getFitToPage().setValue(fitToPage != null && (fitToPage.equals("1") || fitToPage.equals("true")));
        }
        
    }
    private static class excel_sheetPrControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(pageSetUpControls);
        }
        
    }
    private static class excel_sheetViewsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(sheetViewControls);
            // sheetIndex is reused here as a count of x:sheetView elements, so from this point on
            // it no longer holds the workbook sheet number.
            ud.sheetIndex=0;
        }
        
    }
    private static class excel_sheetViewControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // Views are counted from 1, and only the view at zero-based position selectedSheet has
            // its zoom read and its x:pane child handled.
            ud.sheetIndex++;
            // only the selected view is read
            if (ud.sheetIndex - 1 != ud.selectedSheet) 
                  return ;
          
            java.lang.String zoomScale=atts.getAttribute("zoomScale");
            if (zoomScale != null) 
                  {
                ud.worksheet.getZoom().setValue(java.lang.Integer.parseInt(zoomScale));
            }
            ud.setControls(paneControls);
        }
        
    }
    private static class excel_paneControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // Only frozen panes are kept. A frozen pane without topLeftCell is traced and ignored.
            java.lang.String state=atts.getAttribute("state");
            if (state == null || !state.equals("frozen")) 
                  return ;
          
            java.lang.String locStr=atts.getAttribute("topLeftCell");
            if (locStr == null || locStr.length() == 0) 
                 {
                net.evsavo.env.DebugTrace.trace();
                return ;
            }
            ud.worksheet.setTopLeftCell(CellReferences.Cell.parseCell(locStr).toPoint());
            // xSplit and ySplit are read as whole numbers.
            java.lang.String xSplit=atts.getAttribute("xSplit");
            if (xSplit != null && xSplit.length() != 0) 
                  ud.worksheet.setxSplit(java.lang.Integer.parseInt(xSplit));
            
            java.lang.String ySplit=atts.getAttribute("ySplit");
            if (ySplit != null && ySplit.length() != 0) 
                  ud.worksheet.setySplit(java.lang.Integer.parseInt(ySplit));
            else  net.evsavo.env.DebugTrace.trace();
            
        }
        
    }
    private static class siControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // Sets up a fresh paragraph, a run based on cell format 0's font, and a new container
            // that collects this string's runs and text. The container is appended to
            // sharedStrings, so the first x:si becomes index 0.
            ud.setControls(textControls);
            ud.currentPos().para=new ElementPara(ud.document.getHeader());
            ud.currentPos().runChar=new ElementChar(ud.currentPos().para);
            ud.applyCellFont(ud.currentPos().runChar,0);
            ud.currentPos().currentChar=new ElementChar(ud.currentPos().runChar);
            ud.currentPos().lastChar=ud.currentPos().currentChar;
            ud.currentPos().container=new net.evsavo.document.ElementList();
            ud.sharedStrings.add(ud.currentPos().container);
            // keepRun starts true, so the first x:t uses the run just created instead of resetting
            // to runChar.
            ud.currentPos().keepRun=true;
        }
        
    }
    private static class palette_rgbColorControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            java.lang.String rgb=atts.getAttribute("rgb");
            if (rgb == null) 
                  return ;
          
            // keep only the last six hex digits (RGB without alpha)
            if (rgb.length() > 6) 
                  rgb=rgb.substring(rgb.length() - 6);
            
            // FFFF0000 keeps FF0000 and becomes red 255, green 0, blue 0. Colors are appended in
            // order, so the nth x:rgbColor is palette index n-1.
            int argb=java.lang.Integer.parseInt(rgb,16);
            ud.getDocument().getHeader().getWorkbook().addPalette(new RgbColor((argb >> 16) & 255,(argb >> 8) & 255,argb & 255));
        }
        
    }
    private static class indexedColorsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(paletteControls);
        }
        
    }
    private static class colorsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            ud.setControls(indexedColorControls);
        }
        
    }
    private static class excel_xfControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            // Each x:xf becomes one format whose font, fill, border and number format indexes
            // refer to the lists read earlier in the styles part.
            XlsCellFormat cellFormat=new XlsCellFormat();
            setIndexValue(atts,"numFmtId","applyNumberFormat",cellFormat.getNumFormat());
            setIndexValue(atts,"fontId","applyFont",cellFormat.getFont());
            setIndexValue(atts,"fillId","applyFill",cellFormat.getFill());
            setIndexValue(atts,"borderId","applyBorder",cellFormat.getBorder());
            setIntValue(atts,"xfId",cellFormat.getStyleId());
            setBoolValue(atts,"applyProtection",cellFormat.getApplyProtection());
            setBoolValue(atts,"quotePrefix",cellFormat.getQuotePrefix());
            setBoolValue(atts,"applyAlignment",cellFormat.getApplyAlignment());
            // The list depends on inCellStyleXfs, and the alignment and protection controls then
            // change the last format in that same list.
            if (ud.inCellStyleXfs) 
                  ud.getDocument().getHeader().getWorkbook().addCellStyleFormat(cellFormat);
            else  ud.getDocument().getHeader().getWorkbook().addCellFormat(cellFormat);
            
            ud.setControls(alignmentProtectionControls);
        }
        
        // The index is marked as set only when its apply attribute is true.
        private void setIndexValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,java.lang.String applyName,IntProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str == null) 
                 {
                net.evsavo.env.DebugTrace.trace();
                return ;
            }
            int value=java.lang.Integer.parseInt(str);
            java.lang.String apply=atts.getAttribute(applyName);
            if (apply != null && XlsxReader.parseBoolean(apply)) 
                  property.setValue(value);
            else  property.setValueNoDirty(value);
            
        }
        
        /**
         * An absent attribute leaves the property as it is.
         */
        private void setBoolValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,BoolProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(XlsxReader.parseBoolean(str));
            
        }
        
        private void setIntValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,IntProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(java.lang.Integer.parseInt(str));
            
        }
        
    }
    private static class excel_alignmentControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            CellAlignmentProperty cellAlignProperty;
            // The alignment goes to the last cell style format, otherwise to tableStyle if one has
            // been started, otherwise to the last cell format.
            if (ud.inCellStyleXfs) 
                  cellAlignProperty=ud.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getAlignment();
            else  if (ud.tableStyle != null) 
                  cellAlignProperty=ud.tableStyle.getAlignment();
            else  cellAlignProperty=ud.getDocument().getHeader().getWorkbook().getLastCellFormat().getAlignment();
            
            // horizontal is stored through setXlsxJustify and vertical through parseVertAlignAlt;
            // the other attributes are copied only when present.
            java.lang.String align=atts.getAttribute("horizontal");
            if (align != null) 
                  cellAlignProperty.getHorizontal().setXlsxJustify(align);
            
            java.lang.String valign=atts.getAttribute("vertical");
            if (valign != null) 
                  cellAlignProperty.getVertical().setValue(net.evsavo.document.VertAlignProperty.parseVertAlignAlt(valign));
            
            setIntValue(atts,"indent",cellAlignProperty.getIndent());
            setBoolValue(atts,"justifyLastLine",cellAlignProperty.getJustifyLastLine());
            setIntValue(atts,"readingOrder",cellAlignProperty.getReadingOrder());
            setIntValue(atts,"relativeIndent",cellAlignProperty.getRelativeIndent());
            setBoolValue(atts,"shrinkToFit",cellAlignProperty.getShrinkToFit());
            setIntValue(atts,"textRotation",cellAlignProperty.getTextRotation());
            setBoolValue(atts,"wrapText",cellAlignProperty.getWrapText());
        }
        
        private void setIntValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,IntProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(java.lang.Integer.parseInt(str));
            
        }
        
        private void setBoolValue(net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts,java.lang.String name,BoolProperty property){
            java.lang.String str=atts.getAttribute(name);
            if (str != null) 
                  property.setValue(XlsxReader.parseBoolean(str));
            
        }
        
    }
    private static class protectionControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts){
            CellProtectionProperty cellProtectionProperty;
            // Protection follows the same choice as alignment, but without a table style case.
            if (ud.inCellStyleXfs) 
                  cellProtectionProperty=ud.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getProtection();
            else   cellProtectionProperty=ud.getDocument().getHeader().getWorkbook().getLastCellFormat().getProtection();
            
            java.lang.String hidden=atts.getAttribute("hidden");
            if (hidden != null) 
                  cellProtectionProperty.getHidden().setValue(XlsxReader.parseBoolean(hidden));
            
            java.lang.String locked=atts.getAttribute("locked");
            if (locked != null) 
                  cellProtectionProperty.getLocked().setValue(XlsxReader.parseBoolean(locked));
            
        }
        
    }
    /**
     * Sets the dxf style for one element type of an Excel table style.
     */
    private static class tabStyleElement_Control extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            // dxfId picks the TableStyle built for that dxf, which tableStyles stores under the
            // element's type. This needs x:dxfs to have been read before x:tableStyles.
            if (atts.getAttribute("dxfId") != null) {
                int num = Integer.parseInt(atts.getAttribute("dxfId"));
                TableStyle style = (TableStyle) ud.drawings.get(num);
                ud.tableStyles.setTableStyle(atts.getAttribute("type"), style);
            }
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
        }
    }
    private static class tabStyles_Control extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            ud.setControls(tableStyleRefControls);
        }
    }
    /**
     * A table style
     * 
     */
    private static class excel_tableStyleControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {

        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            String name = atts.getAttribute("name");
            // Each x:tableStyle gets a new named ParaStyle and a new TableStyles, which its
            // x:tableStyleElement children fill.
            ud.paraStyle = new ParaStyle(ud.document);
            ud.paraStyle.setName(name);
            ud.tableStyles = new TableStyles();            
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
            // At the end the two are linked both ways, and the style is numbered with the current
            // style count before it is added, so it takes the next number.
            ud.paraStyle.setTblStyles(ud.tableStyles);
            ud.tableStyles.style = ud.paraStyle;
            ud.paraStyle.setNum(ud.document.getHeader().getNumStyles());            
            ud.document.getHeader().addStyle(ud.paraStyle);
        }
    }
    private static class excel_dxfsControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {
        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            ud.setControls(dxfRefControls);
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
        }
    }
    private static class excel_dxfControl extends net.evsavo.format.xlsx.XlsxReader.XlsxControl {

        @Override
         public void handleStart(XlsxReader ud,java.lang.String localName,net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes atts) {
            // Each x:dxf starts a new empty TableStyle as tableStyle. At its end that style is
            // appended both to drawings and to the workbook's dxf styles, keeping both lists in
            // dxf order.
            if (ud.drawings == null)
                ud.drawings = new ArrayList();
            ud.tableStyle = new TableStyle("");
            ud.setControls(dxfControls);
        }

        @Override
         void handleEnd(XlsxReader ud,java.lang.String localName) {
            ud.drawings.add(ud.tableStyle);
            ud.getDocument().getHeader().getWorkbook().addDxfStyle(ud.tableStyle);
        }
    }

    private static Map bodyMap;
    private static Map pictureMap;
    private static Map rowMap;
    private static Map sheetMap;
    private static Map styleMap;
    private static Map tabMap;
    private static Map appendMap;
    private static Map assignMap;
    private static Map charAtMap;
    private static Map containsKeyMap;
    private static Map equalsMap;
    private static Map borderMap;
    private static Map bottomMap;
    private static Map colorMap;
    private static Map colorBackgroundMap;
    private static Map colorPatternMap;
    private static Map diagonalMap;
    private static Map headerMap;
    private static Map leftMap;
    private boolean hasNumFonts;
    private DocumentState documentState = new DocumentState();
    private ArrayList entryList;
    private boolean pendingFlag;
    OoxmlPackage officePackage;
    private final int defaultLength = 20;
    //   <color theme="1" tint="0.499984740745262"/>
    private static class excel_border_colorControl extends XlsxControl {
        private excel_border_colorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {

            // A theme color takes the theme's indexed color, records the theme number and tint,
            // and is recalculated from the theme. Otherwise an rgb value keeps its last six
            // digits, so FF000000 becomes 0x000000.
            String themeNum = attrs.getAttribute("theme");
            if ((themeNum != null) && (themeNum.length() > 0)) {
                int themeColor = Integer.parseInt(themeNum);
                RgbColor rgb = parent.getDocument().getHeader().getTheme().getIndexedThemeColor(themeColor);
                // Writes to parent.currentBorder, the border side currently being read, which
                // readBorder has set.
                parent.currentBorder.getColor().setValue(rgb);
                parent.currentBorder.getColor().getThemeColor().setValue(themeNum);
                String tint = attrs.getAttribute("tint");
                if (tint != null)
                    parent.currentBorder.getColor().setXlsxThemeTint(tint);
                parent.currentBorder.getColor().calculateColor(parent.document.getHeader().getTheme());

            } else {
                String rgb = attrs.getAttribute("rgb");
                // An empty or missing rgb leaves the side's color unchanged when no theme is
                // given.
                if ((rgb == null) || (rgb.length() == 0))
                    return;

                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                RgbColor clr = new RgbColor("0x" + rgb);
                parent.currentBorder.getColor().setValue(clr);
            }
        }
    }
    //	</diagonal>
    private static class excel_diagonalControl extends XlsxControl {
        private excel_diagonalControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // A diagonal always goes to the workbook's last border, even inside a dxf.
            parent.readBorder(attrs, parent.getDocument().getHeader().getWorkbook().getLastBorder().getDiagonal());
        }
    }
    //	</horizontal>
    private static class excel_horizontalControl extends XlsxControl {
        private excel_horizontalControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Horizontal and vertical inner borders are read only for table styles; in a workbook
            // border they are ignored.
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getHorizontal());
        }
    }
    //	</vertical>
    private static class excel_verticalControl extends XlsxControl {
        private excel_verticalControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getVertical());
        }
    }
    //	</bottom>
    private static class excel_bottomControl extends XlsxControl {
        private excel_bottomControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The other sides go to the table style once a dxf has started, and to the workbook's
            // last border before that.
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getBottom());
            else
                parent.readBorder(attrs, parent.getDocument().getHeader().getWorkbook().getLastBorder().getBottom());
        }
    }
    //	</right>
    private static class excel_rightControl extends XlsxControl {
        private excel_rightControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getRight());
            else
                parent.readBorder(attrs, parent.getDocument().getHeader().getWorkbook().getLastBorder().getRight());
        }
    }
    //	</top>
    private static class excel_topControl extends XlsxControl {
        private excel_topControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getTop());
            else
                parent.readBorder(attrs, parent.getDocument().getHeader().getWorkbook().getLastBorder().getTop());
        }
    }
    // <left style="thin">
    private static class excel_leftControl extends XlsxControl {
        private excel_leftControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getLeft());
            else
                parent.readBorder(attrs, parent.getDocument().getHeader().getWorkbook().getLastBorder().getLeft());
        }
    }
    // <border diagonalDown="0" diagonalUp="0">
    private static class excel_borderControl extends XlsxControl {
        private excel_borderControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // A workbook border is added for every x:border, including one inside a dxf, whose
            // sides then go to tableStyle.
            parent.getDocument().getHeader().getWorkbook().addBorder();
            // Child elements of the border are dispatched through the borderSideControls handlers.
            parent.setControls(XlsxReader.borderSideControls);
        }
    }
    // <borders count="4">
    private static class excel_bordersControl extends XlsxControl {
        private excel_bordersControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Child border elements are dispatched through the borderControls handlers.
            parent.setControls(XlsxReader.borderControls);
        }
    }
    // <bgColor rgb="FF95B3D7"/>
    private static class excel_bgColorControl extends XlsxControl {
        private excel_bgColorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The background color is tried as rgb, then as a palette index, then as a theme
            // color, and the first that applies wins.
            String rgb = attrs.getAttribute("rgb");
            if ((rgb != null) && (rgb.length() > 0)) {
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                RgbColor clr = new RgbColor("0x" + rgb);
                // rgb always sets the workbook's last fill, and also the table style's background
                // when one is current.
                parent.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(clr);
                if (parent.tableStyle != null)
                    parent.tableStyle.getBackground().getColorBackground().setValue(clr);
                parent.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                return;
            }

            String indexedNum = attrs.getAttribute("indexed");
            if (indexedNum != null) {
                int index = Integer.parseInt(indexedNum);
                RgbColor clr = parent.getDocument().getHeader().getWorkbook().getPalette(index);
                if (clr != null) {
                    // The palette index is recorded with the color so the styleSheet end pass can
                    // look it up again. An index the palette does not have yet is only traced and
                    // falls through to the theme check.
                    parent.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setIndex(index);
                    parent.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(clr);
                    parent.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                    return;
                } else {
                    DebugTrace.trace();
                }
            }

            String themeNum = attrs.getAttribute("theme");
            if ((themeNum != null) && (themeNum.length() > 0)) {
                int themeColor = Integer.parseInt(themeNum);
                // A theme color and its tint go to the last fill and, when present, to the table
                // style, and both are recalculated from the theme.
                RgbColor clr = parent.getDocument().getHeader().getTheme().getIndexedThemeColor(themeColor);
                parent.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(clr);
                parent.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().getThemeColor().setValue(themeNum);
                if (parent.tableStyle != null) {
                    parent.tableStyle.getBackground().getColorBackground().setValue(clr);
                    parent.tableStyle.getBackground().getColorBackground().getThemeColor().setValue(themeNum);
                }
                String tint = attrs.getAttribute("tint");
                if (tint != null) {
                    parent.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setXlsxThemeTint(tint);
                    if (parent.tableStyle != null) 
                        parent.tableStyle.getBackground().getColorBackground().setXlsxThemeTint(tint);
                }
                parent.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                if (parent.tableStyle != null) 
                    parent.tableStyle.getBackground().getColorBackground().calculateColor(parent.document.getHeader().getTheme());
                return;
            }

            // A color with none of rgb, indexed or theme is expected to be auto.
            DebugTrace.traceIf(attrs.getAttribute("auto") == null);
        }
    }
    // <fgColor rgb="FFFF99CC"/>
    private static class excel_fgColorControl extends XlsxControl {
        private excel_fgColorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The pattern color is tried in the order theme, rgb, palette index, so theme comes
            // before rgb here, unlike in bgColor.
            String indexedNum = attrs.getAttribute("indexed");
            String rgb = attrs.getAttribute("rgb");
            String tint = attrs.getAttribute("tint");
            String themeNum = attrs.getAttribute("theme");
            if ((themeNum != null) && (themeNum.length() > 0)) {
                Background bg;
                // A theme color goes to the table style's background when one is current,
                // otherwise to the last fill.
                if (parent.tableStyle != null)
                    bg = parent.tableStyle.getBackground();
                else
                    bg = parent.getDocument().getHeader().getWorkbook().getLastFill();

                int themeColor = Integer.parseInt(themeNum);
                RgbColor clr = parent.getDocument().getHeader().getTheme().getIndexedThemeColor(themeColor);
                bg.getColorPattern().setValue(clr);
                bg.getColorPattern().getThemeColor().setValue(themeNum);
                if (tint != null)
                    bg.getColorPattern().setXlsxThemeTint(tint);
                bg.calculateColor(parent.document.getHeader().getTheme());
                return;
            }

            if ((rgb != null) && (rgb.length() > 0)) {
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                RgbColor clr = new RgbColor("0x" + rgb);

                if (parent.tableStyle != null)
                    parent.tableStyle.getBackground().getColorPattern().setValue(clr);
                else {
                    parent.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().setValue(clr);
                    parent.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                }
                return;
            }

            // For an indexed color, a ColorProperty holding both index and color is assigned, so
            // the index is still there for the styleSheet end pass.
            if (indexedNum != null) {
                int index = Integer.parseInt(indexedNum);
                RgbColor clr = parent.getDocument().getHeader().getWorkbook().getPalette(index);
                ColorProperty bgc = new ColorProperty();
                bgc.setIndex(index);
                bgc.setValue(clr);
                if (clr != null) {
                    if (parent.tableStyle != null)
                        parent.tableStyle.getBackground().getColorPattern().assign(bgc, Property.MODE_ASSIGN);
                    else {
                        DebugTrace.trace();
                        parent.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().assign(bgc, Property.MODE_ASSIGN);
                        DebugTrace.trace();
                        parent.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                    }
                    return;
                }
            }

            DebugTrace.traceIf(attrs.getAttribute("auto") == null);
        }
    }
    // <patternFill patternType="solid">
    private static class excel_patternFillStyleControl extends XlsxControl {
        private excel_patternFillStyleControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parent.setControls(XlsxReader.fgBgColorControls);

            // Inside a dxf the pattern goes to tableStyle's background; a missing or empty
            // patternType, or none, sets pattern -1.
            Background bg = parent.tableStyle.getBackground();
            String pattern = attrs.getAttribute("patternType");
            if ((pattern == null) || (pattern.length() == 0) || pattern.equals("none")) {
                bg.setBackPattern(-1);
                return;
            }

            if (parent.tableStyle == null)
                return;

            // solid sets pattern 0 with shading 10000. The gray patterns set only shading, with
            // values equal to the percentage in their name times 100 (gray125 gives 1250), the
            // directional patterns set a pattern code, and unknown names change nothing.
            if (pattern.equals("solid")) {
                bg.setBackPattern(0);
                bg.setShadingPercent(10000);
            } else if (pattern.equals("darkDown")) {
                bg.setBackPattern(9);
            } else if (pattern.equals("darkGray")) {
                bg.setShadingPercent(7500);
            } else if (pattern.equals("darkGrid")) {
                bg.setBackPattern(11);
            } else if (pattern.equals("darkHorizontal")) {
                bg.setBackPattern(7);
            } else if (pattern.equals("darkTrellis")) {
                bg.setBackPattern(13);
            } else if (pattern.equals("darkUp")) {
                bg.setBackPattern(10);
            } else if (pattern.equals("darkVertical")) {
                bg.setBackPattern(8);
            } else if (pattern.equals("gray0625")) {
                bg.setShadingPercent(625);
            } else if (pattern.equals("gray125")) {
                bg.setShadingPercent(1250);
            } else if (pattern.equals("lightDown")) {
                bg.setBackPattern(3);
            } else if (pattern.equals("lightGray")) {
                bg.setShadingPercent(2500);
            } else if (pattern.equals("lightGrid")) {
                bg.setBackPattern(5);
            } else if (pattern.equals("lightHorizontal")) {
                bg.setBackPattern(1);
            } else if (pattern.equals("lightTrellis")) {
                bg.setBackPattern(14);
            } else if (pattern.equals("lightUp")) {
                bg.setBackPattern(4);
            } else if (pattern.equals("lightVertical")) {
                bg.setBackPattern(2);
            } else if (pattern.equals("mediumGray")) {
                bg.setShadingPercent(5000);
            }
        }
    }
    // <patternFill patternType="solid">
    private static class excel_patternFillControl extends XlsxControl {
        private excel_patternFillControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parent.setControls(XlsxReader.fgBgColorControls);

            // The workbook's last fill is used unless a table style is current.
            Background bg = parent.getDocument().getHeader().getWorkbook().getLastFill();
            if (parent.tableStyle != null)
                bg = parent.tableStyle.getBackground();
            String pattern = attrs.getAttribute("patternType");
            if ((pattern == null) || (pattern.length() == 0) || pattern.equals("none")) {
                bg.setBackPattern(-1);
                return;
            }

            if (pattern.equals("solid")) {
                bg.setBackPattern(0);
                bg.setShadingPercent(10000);
            } else if (pattern.equals("darkDown")) {
                bg.setBackPattern(9);
            } else if (pattern.equals("darkGray")) {
                bg.setShadingPercent(7500);
            } else if (pattern.equals("darkGrid")) {
                bg.setBackPattern(11);
            } else if (pattern.equals("darkHorizontal")) {
                bg.setBackPattern(7);
            } else if (pattern.equals("darkTrellis")) {
                bg.setBackPattern(13);
            } else if (pattern.equals("darkUp")) {
                bg.setBackPattern(10);
            } else if (pattern.equals("darkVertical")) {
                bg.setBackPattern(8);
            } else if (pattern.equals("gray0625")) {
                bg.setShadingPercent(625);
            } else if (pattern.equals("gray125")) {
                bg.setShadingPercent(1250);
            } else if (pattern.equals("lightDown")) {
                bg.setBackPattern(3);
            } else if (pattern.equals("lightGray")) {
                bg.setShadingPercent(2500);
            } else if (pattern.equals("lightGrid")) {
                bg.setBackPattern(5);
            } else if (pattern.equals("lightHorizontal")) {
                bg.setBackPattern(1);
            } else if (pattern.equals("lightTrellis")) {
                bg.setBackPattern(14);
            } else if (pattern.equals("lightUp")) {
                bg.setBackPattern(4);
            } else if (pattern.equals("lightVertical")) {
                bg.setBackPattern(2);
            } else if (pattern.equals("mediumGray")) {
                bg.setShadingPercent(5000);
            }
        }
    }
    // <fill>
    private static class excel_fillControl extends XlsxControl {
        private excel_fillControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Outside a dxf, each x:fill adds a workbook fill with shading 0, so fills are
            // numbered in file order, the order fillId relies on.
            if (parent.tableStyle == null) {
                parent.getDocument().getHeader().getWorkbook().addFill();
                parent.getDocument().getHeader().getWorkbook().getLastFill().setShadingPercent(0);
            }
            // Child elements of the fill are dispatched through the patternFillControls handlers.
            parent.setControls(XlsxReader.patternFillControls);
        }
    }
    // <fills count="4">
    private static class excel_fillsControl extends XlsxControl {
        private excel_fillsControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Child fill elements are dispatched through the fillControls handlers.
            parent.setControls(XlsxReader.fillControls);
        }
    }
    // <charset val="134"/>
    private static class excel_styleSheet_charsetControl extends XlsxControl {
        private excel_styleSheet_charsetControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The charset val is read as a decimal number into the last font.
            parent.getDocument().getHeader().getWorkbook().getLastFont().getFont().setCharset(Integer.parseInt(attrs.getAttribute("val")));
        }
    }
    // <scheme val="minor"/>
    private static class excel_schemeControl extends XlsxControl {
        private excel_schemeControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parent.getDocument().getHeader().getWorkbook().getLastFont().getScheme().setValue(attrs.getAttribute("val"));
        }
    }
    private static class excel_uControl extends XlsxControl {
        private excel_uControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Through setBoolean, an x:u without val turns underline on.
            XlsxReader.setBoolean(attrs.getAttribute("val"), parent.getDocument().getHeader().getWorkbook().getLastFont().getUnderline());
        }
    }
    private static class excel_strikeControl extends XlsxControl {
        private excel_strikeControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            XlsxReader.setBoolean(attrs.getAttribute("val"), parent.getDocument().getHeader().getWorkbook().getLastFont().getStrike());
        }
    }
    private static class excel_iControl extends XlsxControl {
        private excel_iControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            XlsxReader.setBoolean(attrs.getAttribute("val"), parent.getDocument().getHeader().getWorkbook().getLastFont().getItalic());
        }
    }
    private static class excel_bControl extends XlsxControl {
        private excel_bControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            XlsxReader.setBoolean(attrs.getAttribute("val"), parent.getDocument().getHeader().getWorkbook().getLastFont().getBold());
        }
    }
    //   <family val="2"/>
    private static class excel_styleSheet_familyControl extends XlsxControl {
        private excel_styleSheet_familyControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Family numbers are translated: 1 to 6, 2 to 4, 3 to 3, 4 to 5 and 5 to 2. Other
            // values leave the family unchanged.
            FontAttributes font = parent.getDocument().getHeader().getWorkbook().getLastFont().getFont();
            switch (Integer.parseInt(attrs.getAttribute("val"))) {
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
    // <name val="CMDTI10"/>
    private static class excel_nameControl extends XlsxControl {
        private excel_nameControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parent.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(attrs.getAttribute("val"));
        }
    }
    //  <color indexed="2"/>
    private static class excel_colorControl extends XlsxControl {
        private excel_colorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // rgb keeps its last six digits and is stored as a string. Otherwise a palette index
            // is used if the palette has that entry, and failing that a theme color with its tint
            // is calculated from the theme.
            String rgb = attrs.getAttribute("rgb");
            if (rgb != null) {
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                parent.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(rgb);
                return;
            }

            String indexedNum = attrs.getAttribute("indexed");
            if (indexedNum != null) {
                int index = Integer.parseInt(indexedNum);
                RgbColor clr = parent.getDocument().getHeader().getWorkbook().getPalette(index);
                if (clr != null) {
                    parent.getDocument().getHeader().getWorkbook().getLastFont().getColor().setIndexedValue(index, clr.getJavaColor());
                    return;
                }
            }

            String themeNum = attrs.getAttribute("theme");
            if ((themeNum != null) && (themeNum.length() > 0)) {
                int themeColor = Integer.parseInt(themeNum);
                XlsFont lastFont = parent.getDocument().getHeader().getWorkbook().getLastFont();
                RgbColor clr = parent.getDocument().getHeader().getTheme().getIndexedThemeColor(themeColor);
                lastFont.getColor().setValue(clr);
                lastFont.getColor().getThemeColor().setValue(themeNum);
                String tint = attrs.getAttribute("tint");
                if (tint != null)
                    lastFont.getColor().setXlsxThemeTint(tint);
                lastFont.getColor().calculateColor(parent.document.getHeader().getTheme());
            }
        }
    }
    // <sz val="11"/>
    private static class excel_szControl extends XlsxControl {
        private excel_szControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Point sizes become half points rounded half up: 11 gives 22, and 10.25 gives 21.
            parent.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (Float.parseFloat(attrs.getAttribute("val")) * 2.0F + 0.5F));
        }
    }
    private static class excel_dxffontControl extends XlsxControl {
        private excel_dxffontControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // A workbook font is added only so the shared font property controls have a last font
            // to fill. At the end it is moved to tableStyle and removed, so workbook font indexes
            // still match fontId.
            parent.getDocument().getHeader().getWorkbook().addFont();
            parent.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(parent.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
            parent.setControls(XlsxReader.fontPropControls);
        }

        // Call this when this element end is found.
        @Override
        void handleEnd(XlsxReader parent, String elementName) throws TinyException, WordMLException {
            parent.tableStyle.setFont(parent.getDocument().getHeader().getWorkbook().getLastFont());
            parent.getDocument().getHeader().getWorkbook().removeLastFont();
        }
    }

	private static Map addControls;
	private static Map bodyControls;
	/**
	 * Element control objects for the definedNames section.
	 */
	private static Map definedNamesControls;
	private static Map assignControls;
	private static Map assignFromStyleControls;
	private static Map extraControls;
	/**
	 * Element control objects for under the wsDr/xdr:oneCellAnchor.
	 */
	private static Map oneCellAnchorControls;
	/**
	 * Element control objects for under the wsDr/xdr:twoCellAnchor.
	 */
	private static Map twoCellAnchorControls;
	/**
	 * Element control objects for under the wsDr/xdr:oneCellAnchor/xdr:from/ or under wsDr/xdr:twoCellAnchor/xdr:from.
	 */
	private static Map fromControls;
	/**
	 * Element control objects for under the wsDr/xdr:twoCellAnchor/xdr:to.
	 */
	private static Map toControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:pic.
	 */
	private static Map picControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:pic/xdr:nvPicPr.
	 */
	private static Map nvPicPrControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:pic/xdr:blipFill.
	 */
	private static Map blipFillControls;
	/**
	 * Element control objects for under the wsDr/xdr:(two/one)CellAnchor/xdr:graphicFrame.
	 */
	private static Map graphicFrameControls;
	private static Map familyControls;
	private static Map fontPropertyControls;
	private static Map headerControls;
	private static Map heightControls;
	private static Map leftControls;
	/**
	 * Element control objects for under the workbook/pivotCaches.
	 */
	private static Map workbookPivotCachesControls;
	public ArrayList items;
	private boolean fontsRead;
	private int deletedSheetIndex = -1;
	private ElementBlock currentBlock;
	private ElementPict currentPict;
	private ElementChartNative currentChart;
	private boolean inAnchor;
	private boolean hasMore;
	private int hidden = 0;
	protected int level;
	private ElementObject currentObject;
	private float defaultWidth = 111.5F;
	private final int defaultSize = 20;
	private static class excel_fontControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// The new font's number is its index in the workbook, which is what fontId in x:xf
			// refers to.
			reader.getDocument().getHeader().getWorkbook().addFont();
			reader.getDocument().getHeader().getWorkbook().getLastFont().getFont()
					.setNum(reader.getDocument().getHeader().getWorkbook().getNumFonts() - 1);

			reader.setControls(fontPropControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// The finished font is imported into the header, which may hand back an existing font.
			FontAttributes fa = reader.getDocument().getHeader().addImportFont(reader.getDocument().getHeader().
					getWorkbook().getLastFont().getFont());

			// if the font.family is set, but we did not find a definite family, and the default had one, use default.
			int family = reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().getFamily();
			if ((family != 8) && (fa.getFamily() == 8))
				fa.setFamily(family);
		}
	}
	private static class excel_fontsControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(importFontControls);
		}
	}
	private static class excel_numFmtControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// Inside a dxf the format belongs to tableStyle; otherwise it is registered in the
			// workbook under numFmtId. In both cases the Office format code is converted first.
			if (reader.tableStyle != null) {
				int numFmtId = Integer.parseInt(attributes.getAttribute("numFmtId"));
				String nfmt = NumberFormatter.convertFromNativeOffice(attributes.getAttribute("formatCode"));
				NumberFormat2 f = new NumberFormat2(numFmtId, nfmt);
				reader.tableStyle.setNumberFormat(f);
			} else
				reader.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(attributes.getAttribute("numFmtId")),
						NumberFormatter.convertFromNativeOffice(attributes.getAttribute("formatCode")));
		}
	}
	private static class excel_numFmtsControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(numFmtControls);
		}
	}
	private static class excel_chartControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			try {
				// The chart wraps the current picture and becomes currentChart and currentBlock,
				// so the anchor's end queues the chart instead of the picture.
				reader.currentChart = new ElementChartNative(reader.currentPict, reader.document);
				reader.currentBlock = reader.currentChart;

				String relId = attributes.getAttribute("r:id");
				// this is a part from the drawing itself
				String chartName = FileUtil.joinPath("xl/drawings/", reader.archive.findRecordsRelationship(relId).getTarget());
				// The chart part is read as UTF-8. An empty or missing part leaves the chart
				// without XML or relationship id.
				byte[] bytes = reader.archive.readEntry(chartName);
				if ((bytes != null) && (bytes.length > 0)) {
					String chartString = new String(bytes, "UTF8");
					reader.currentChart.setChartXmlString(chartString);
					reader.currentChart.setAxisTitles();
					reader.currentChart.set_rId(relId);
				}

				// In Windows separator form, the rels path is built by inserting \_rels before the
				// file name, so xl\charts\chart1.xml gives xl\charts\_rels\chart1.xml.rels.
				chartName = FileUtil.toWindowsSeparators(chartName);
				int pos = chartName.lastIndexOf('\\');
				String relChartsPart = chartName.substring(0, pos) + "\\_rels" + chartName.substring(pos) + ".rels";
				bytes = reader.archive.readEntry(relChartsPart);
				if (bytes != null) {
					String chartRelsXml = new String(bytes, "UTF8");
					reader.currentChart.setChartRels(FileUtil.toWindowsSeparators(relChartsPart), chartRelsXml);

					XmlDocument relFileXml = null;
					try {
						relFileXml = XmlDocument.parse(new ByteArrayInputStream(bytes));
					} catch (TinyException e) {
						throw new RuntimeException(e.getMessage(), e);
					}
					// Each of the chart's relationships is checked: user shapes parts become chart
					// drawing parts and images become image parts, both resolved against
					// xl/charts/ and read in full.
					for (Iterator iterator = relFileXml.selectNodesWithNamespaces("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
							"//ns:Relationship").iterator(); iterator.hasNext();) {
						XmlElement2 relationElement = (XmlElement2) iterator.next();
						String type = relationElement.readAttribute("Type");
						if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
							// xl\charts\chart1.xml
							String id = relationElement.readAttribute("Id");             // "rId2"
							String dtarget = relationElement.readAttribute("Target");       // "..\drawings\drawing1.xml"
							String target = FileUtil.joinPath("xl/charts/", dtarget);
							bytes = reader.archive.readEntry(target);
							String mlstring = new String(bytes, "UTF8");
							reader.currentChart.setChartDrawingPart(new ElementChartNative.ChartDrawingPart(id, target, mlstring));
						} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
							// xl\charts\chart1.xml
							String id = relationElement.readAttribute("Id");           // "rId1"
							String dtarget = relationElement.readAttribute("Target");     // "../media/image1.png"
							String target = FileUtil.joinPath("xl/charts/", dtarget);
							bytes = reader.archive.readEntry(target);
							ElementChartNative.ImagePart ip = new ElementChartNative.ImagePart(id, target, bytes);
							reader.currentChart.addImagePart(ip);
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			} catch (TinyException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}
	private static class excel_graphicDataControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(chartControls);
		}
	}
	private static class excel_graphicControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(graphicDataControls);
		}
	}
	private static class excel_graphicFrameControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(graphicControls);
		}
	}
	private static class excel_blipControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			// r:embed names the image in the drawing part's relationships, which is why power is
			// true.
			reader.loadPicture(attributes.getAttribute("r:embed"), true);
		}
	}
	private static class excel_blipFillControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(blipControls);
		}
	}
	private static class excel_cNvPrControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// descr is preferred over name, and the chosen text also replaces currentName.
			String name = attributes.getAttribute("descr");
			if (name == null)
				name = attributes.getAttribute("name");
			if (name != null) {
				reader.currentName = name;
				reader.currentPict.setName(name);
			} else
				DebugTrace.trace();         // what name attribute should we pick off?
		}
	}
	private static class excel_nvPicPrControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(nvPrControls);
		}
	}
	private static class excel_picControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(pictureChildControls);
		}
	}
	/**
	 * Static scratch values shared by every reader: the xdr:col, xdr:colOff, xdr:row and
	 * xdr:rowOff text of the from or to element being read. The from, to and ext controls reset
	 * them to zero before use.
	 */
	private static int col;
	private static int colOffset;
	private static int row;
	private static int rowOffset;
	private static class excel_xdr_rowOffControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			// Offsets stay in EMUs here and are converted to twips only when the from or to
			// element ends.
			rowOffset = Integer.parseInt(text);
		}
	}
	private static class excel_xdr_rowControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			row = Integer.parseInt(text);
		}
	}
	private static class excel_xdr_colOffControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			colOffset = Integer.parseInt(text);
		}
	}
	private static class excel_xdr_colControl extends XlsxControl {
		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			col = Integer.parseInt(text);
		}
	}
	private static class extControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// cx and cy are EMUs, converted with emuToTwips into the block's width and height.
			col = colOffset = row = rowOffset = 0;
			int l = Integer.parseInt(attributes.getAttribute("cx"));
			reader.currentBlock.getWidth().setValue(OfficeXmlUtil.emuToTwips(l));
			l = Integer.parseInt(attributes.getAttribute("cy"));
			reader.currentBlock.getHeight().setValue(OfficeXmlUtil.emuToTwips(l));
		}
	}
	private static class excel_toControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			col = colOffset = row = rowOffset = 0;
			reader.setControls(toOffsetControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// The to cell and the end offset, in twips, go to the current drawing.
			reader.currentDrawing.bottomRight.x = col;
			reader.currentDrawing.bottomRight.y = row;
			reader.currentDrawing.endOffset.x = OfficeXmlUtil.emuToTwips(colOffset);
			reader.currentDrawing.endOffset.y = OfficeXmlUtil.emuToTwips(rowOffset);
		}
	}
	private static class excel_fromControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			col = colOffset = row = rowOffset = 0;
			reader.setControls(fromOffsetControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// The from cell goes to fromAnchor, and the offsets, in twips, become the block's left
			// and top.
			reader.currentDrawing.fromAnchor.x = col;
			reader.currentDrawing.fromAnchor.y = row;
			reader.currentBlock.getPositionHorizontalRelative().setValue((byte) 10);
			reader.currentBlock.getPositionVerticalRelative().setValue((byte) 20);
			reader.currentBlock.getLeft().setValue(OfficeXmlUtil.emuToTwips(colOffset));
			reader.currentBlock.getTop().setValue(OfficeXmlUtil.emuToTwips(rowOffset));
		}
	}
	private static class excel_twoCellAnchorControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			// Each anchor starts a new drawing named after the current drawing part, whose picture
			// is current as both block and pict.
			reader.setControls(twoCellChildControls);

			// start standard drawing save
			reader.currentDrawing = new ExcelDrawing();
			reader.currentDrawing.drawingName = reader.archive.getCurrentPartName();
			reader.currentBlock = reader.currentPict = reader.currentDrawing.picture;
			reader.currentBlock.getzIndex().setValue(1);
			reader.currentBlock.getWrap().setValue((byte) 110);
			// While hidden is 0, the anchor's XML is captured so that it can be kept as a diagram
			// if no picture or chart is found.
			if (reader.hidden == 0) {
				try {
					reader.saxHandler.beginFragment();
				} catch (IOException e) {
					throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
				}
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// end standard drawing save
			try {
				// A chart or a loaded picture makes the captured XML unnecessary. Only an anchor
				// with neither hands its XML to addDiagram.
				if (reader.currentChart != null) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents

					reader.currentDrawing.picture = reader.currentChart;
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.currentPict.isLegit()) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.hidden == 0)
					reader.addDiagram(reader.saxHandler.endFragment());

				if (reader.hidden == 0) {
					reader.currentDrawing = null;
					reader.currentBlock = reader.currentPict = null;
					reader.currentName = null;
					reader.currentChart = null;
				}
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}
	private static class oneCellAnchorControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			// Works like xdr:twoCellAnchor, but its size comes from xdr:ext rather than xdr:to.
			reader.setControls(drawingChildControls);

			// start standard drawing save
			reader.currentDrawing = new ExcelDrawing();
			reader.currentDrawing.drawingName = reader.archive.getCurrentPartName();
			reader.currentBlock = reader.currentPict = reader.currentDrawing.picture;
			reader.currentBlock.getzIndex().setValue(1);
			reader.currentBlock.getWrap().setValue((byte) 110);
			if (reader.hidden == 0) {
				try {
					reader.saxHandler.beginFragment();
				} catch (IOException e) {
					throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
				}
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// end standard drawing save
			try {
				if (reader.currentChart != null) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents

					reader.currentDrawing.picture = reader.currentChart;
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.currentPict.isLegit()) {
					if (reader.hidden == 0)
						reader.saxHandler.discardFragment();           // drop any contents
					reader.pendingDrawings.add(reader.currentDrawing);
				} else if (reader.hidden == 0)
					reader.addDiagram(reader.saxHandler.endFragment());

				if (reader.hidden == 0) {
					reader.currentDrawing = null;
					reader.currentBlock = reader.currentPict = null;
					reader.currentName = null;
					reader.currentChart = null;
				}
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}
	/**
	 * Element control objects for under the wsDr/mc:Choice element.
	 */
	private static Map wsDrChoiceControls;
	private static class wsDr_ChoiceControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			// Anchors inside mc:Choice are read like anchors directly under xdr:wsDr.
			reader.setControls(anchorControls);
		}
	}
	/**
	 * Element control objects for under the wsDr/mc:AlternateContent element.
	 */
	private static Map wsDrAlternateContentControls;
	private static class wsDr_AlternateContentControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			// Capture starts at mc:AlternateContent, so the XML of both branches is in the
			// fragment given to addDiagram at the end. mc:Fallback has no entry, so its anchors
			// are captured but not read.
			reader.setControls(choiceControls);

			// we save the drawing till we know what to do with it.
			try {
				reader.saxHandler.beginFragment();
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// end standard drawing save
			try {
				reader.addDiagram(reader.saxHandler.endFragment());
				reader.currentDrawing = null;
				reader.currentBlock = reader.currentPict = null;
				reader.currentName = null;
				reader.currentChart = null;
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}
	private static class pivotCacheControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// cacheId and r:id are stored together so the pivot cache part can be found by its
			// relationship.
			int cacheId = Integer.parseInt(attributes.getAttribute("cacheId"));
			String id = attributes.getAttribute("r:id");
			reader.getDocument().getHeader().getWorkbook().addPivotCache(new PivotCache(cacheId, id));
		}
	}
	private static class workbookPivotCachesControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(pivotCacheControls);
		}
	}
	private static class workbookProtectionControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
			try {
				// The element's XML is captured from its start and stored unchanged on the
				// workbook at its end.
				reader.saxHandler.beginFragment();
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			try {
				reader.getDocument().getHeader().getWorkbook().getWorkbookProtection().setValue(reader.saxHandler.endFragment());
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
			}
		}
	}
	/**
	 * Reads one defined name and adds it to the workbook.
	 */
	private static class definedNameControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// The name is added to the workbook at once, so text arriving later fills the same
			// object. localSheetId is stored only when present, which marks the name as local to
			// one sheet.
			reader.definedName = new ElementWorkbook.DefinedName(attributes.getAttribute("name"));
			String s = attributes.getAttribute("localSheetId");
			if (s != null)
				reader.definedName.getLocalSheetId().setValue(Integer.parseInt(s));
			// hidden is true for "1" or "true".
			s = attributes.getAttribute("hidden");
			if (s != null)
				reader.definedName.getHidden().setValue((s.equals("1")) || (s.equals("true")));
			reader.getDocument().getHeader().getWorkbook().addDefinedName(reader.definedName);
		}

		@Override
		void handleText(XlsxReader reader, String uri, String text) throws WordMLException {
			reader.definedName.setValue(reader.definedName.getValue() + text);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			reader.definedName = null;
		}
	}
	/**
	 * Reads the definedNames section; at its end, shifts down local sheet ids at or past the removed sheet.
	 */
	private static class definedNamesControl extends XlsxControl {
		@Override
		void handleStart(XlsxReader reader, String uri, OfficeXmlUtil.OfficeMLAttributes attributes) {
			reader.setControls(definedNameControls);
		}

		@Override
		void handleEnd(XlsxReader reader, String uri) throws TinyException, WordMLException {
			// Only when deletedSheetIndex is not -1 are sheet-local ids at or above it lowered by
			// one. For deletedSheetIndex 2, ids 2 and 3 become 1 and 2.
			if (reader.deletedSheetIndex == -1)
				return;

			Iterator iterator = reader.getDocument().getHeader().getWorkbook().definedNamesIterator();
			while (iterator.hasNext()) {
				ElementWorkbook.DefinedName el = (ElementWorkbook.DefinedName) iterator.next();
				if (!el.getLocalSheetId().isSet())
					continue;                 // global to workbook
				if (el.getLocalSheetId().getValue() >= reader.deletedSheetIndex)
					el.getLocalSheetId().setValue(el.getLocalSheetId().getValue() - 1);
			}
		}
	}

    private static Map addMap;
    private static Map addAttributeMap;
    private static Map childMap;
    private static Map importFontMap;
    private static Map endpMap;
    private static Map firstRowMap;
    private static Map getMap;
    private static Map boldMap;
    private static Map bytesMap;
    private static Map colMap;
    private static Map colIndexMap;
    private static Map fontSizeMap;
    private static Map foreColorMap;
    private static Map italicMap;
    public ArrayList entries;
    private DocumentGroup documentGroup = new DocumentGroup();
    private int sheet;
    private int top = -1;
    private FontAttributes font;
    private boolean hasNext;
    FormatContext formatContext;
    private final int length = 20;
    private static Map maxMap;
    private static int floatValue;
    private static int intValue;
    /**
     * One level of the position stack: where content is being added and the run attributes in
     * force there.
     */
    private static class DocPos {
        public ArrayList pending;
        public PageHeader header;
        public ElementPara para;
        public ElementChar currentChar; //current char attribute
        public ElementChar lastChar; //last char attribute
        public ElementChar runChar; //char attribute new run chars are copied from
        public ElementList container; //current node list
        public ElementTable table;
        public ArrayList rows;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;    //current table properties
        public ElementRowProps rowProps;    //current row properties
        public ElementCellProps cellProps;    //current cell properties
        public boolean keepRun; //true if keep going in a run
        public StringBuffer text;    //text for the char
        public int paraIndex;
        /**
         * cControl sets it to 5 for a cell, and tControl asserts that it is not 2.
         */
        public int mode;
        public boolean inlineString;    //true if the cell's text is an inline string (<is>)


        /**
         * Starts with nothing current and an empty pending list and text buffer; inlineString
         * keeps Java's default of false.
         */
        public DocPos() {
            para = null;
            currentChar = null;
            lastChar = null;
            runChar = null;
            table = null;
            rows = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pending = new ArrayList();
            keepRun = false;
            container = null;
            text = new StringBuffer();
            paraIndex = -1;
            header = null;
            mode = 0;
        }

        /**
         * copy constructor
         */
        public DocPos(DocPos old) {
            // Copies the references as they are, but gives the copy its own pending list and text
            // buffer with the same contents.
            para = old.para;
            runChar = old.runChar;
            lastChar = old.lastChar;
            currentChar = old.currentChar;
            container = old.container;
            table = old.table;
            rows = old.rows;
            row = old.row;
            cell = old.cell;
            tableProps = old.tableProps;
            rowProps = old.rowProps;
            cellProps = old.cellProps;
            pending = new ArrayList();
            pending.addAll(old.pending);
            keepRun = old.keepRun;
            text = old.text;
            text = new StringBuffer(old.text.toString());
            paraIndex = old.paraIndex;
            header = old.header;
            mode = old.mode;
            inlineString = old.inlineString;
        }
    }
    private static class AuthorControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            // Text can arrive in pieces, so each piece is appended to what the header already
            // holds; the other document property controls work the same way.
            reader.document.getHeader().setAuthor(reader.document.getHeader().getAuthor() + text);
        }
    }
    private static class DescriptionControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setDescription(reader.document.getHeader().getDescription() + text);
        }
    }
    private static class KeywordsControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setKeywords(reader.document.getHeader().getKeywords() + text);
        }
    }
    private static class SubjectControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setSubject(reader.document.getHeader().getSubject() + text);
        }
    }
    private static class TitleControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setTitle(reader.document.getHeader().getTitle() + text);
        }
    }
    private static class fontControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The run's x:rFont becomes a header font, and reader.font holds it so the charset and
            // family controls that follow can update it.
            FontAttributes newFont = new FontAttributes();
            newFont.setName(attr.getAttribute("val"));

            reader.font = reader.document.getHeader().addImportFont(newFont);

            if (!reader.document.getHeader().isExcelTemplate())
                reader.setControls(addMap);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) {
            // With templateFormat 9 or 11 the font must survive until rPrControl.handleEnd, which applies
            // and clears it. In all other cases it is dropped at once.
            if (reader.templateFormat != ProcessReport.TEMPLATE_TYPE_XLSX && reader.templateFormat != ProcessReport.TEMPLATE_TYPE_XLSM) {
                reader.font = null;
            }
        }
    }
    private static class charsetControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The radix depends on templateFormat: base 10 for 9 or 11, otherwise base 16. For example
            // "20" gives 20 in the first case and 32 in the second.
            reader.font.setCharset(Integer.parseInt(attr.getAttribute("val"), reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSX
                    || reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSM ? 10 : 16));
        }
    }
    private static class excel_familyControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // Run family numbers map 5 to 2, 3 to 3, 1 to 6, 4 to 5, 2 to 4 and 0 to 8, and
            // anything else fails the assertion. Nothing happens when no x:rFont came before.
            if (reader.font == null)
                return;

            String family = attr.getAttribute("val").toLowerCase();

            if (family.equals("5"))
                reader.font.setFamily(2);
            else if (family.equals("3"))
                reader.font.setFamily(3);
            else if (family.equals("1"))
                reader.font.setFamily(6);
            else if (family.equals("4"))
                reader.font.setFamily(5);
            else if (family.equals("2"))
                reader.font.setFamily(4);
            else if (family.equals("0"))
                reader.font.setFamily(8);
            else
                AssertException._assert(false);
        }
    }
    private static class rPrControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The run's attributes start from runChar, not from the previous run, with
            // left-to-right set.
            reader.currentPos().currentChar = new ElementChar(reader.currentPos().runChar);
            reader.currentPos().currentChar.getLtr().setValue(true);

            if (reader.hasNext)
                reader.currentPos().keepRun = true;

            reader.setControls(runPropertyControls);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) {
            // For templateFormat 9 or 11 the font named inside this rPr is applied here and then cleared.
            // This is why fontControl keeps it alive in that case.
            if (reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSX || reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSM) {
                if (reader.font != null)
                    reader.currentPos().currentChar.getFont().setAllFonts(reader.font.getName());
                reader.font = null;
            }

            // A run that differs from the last one, or hasNext, needs a run element. If the
            // container already ends with a run, with no text after it, that run is overwritten;
            // otherwise the new run is added.
            if (reader.hasNext || !reader.currentPos().currentChar.equals(reader.currentPos().lastChar)) {
                Element elementChar = reader.lastBodyElement();
                if (elementChar != null && elementChar.getType() == Element.TYPE_CHAR) {
                    reader.currentPos().lastChar.assign(reader.currentPos().currentChar, Property.MODE_ASSIGN);
                    reader.currentPos().currentChar = reader.currentPos().lastChar;
                } else {
                    reader.currentPos().container.addLinked(reader.currentPos().currentChar);
                    reader.currentPos().lastChar = reader.currentPos().currentChar;
                }
            } else
                reader.currentPos().currentChar = reader.currentPos().lastChar;
            // keepRun makes the x:t that follows use these attributes instead of resetting to
            // runChar.
            reader.currentPos().keepRun = true;
        }
    }
    private static class rControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.setControls(runControls);
            // A run without rPr falls back to runChar, not to the attributes of the run before.
            reader.currentPos().keepRun = false;
        }
    }
    private static class tControl extends XlsxControl {
        private StringBuffer buffer;

        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) throws WordMLException,
                TinyException {
            // One tControl, and so one buffer, is shared by all readers, so the buffer is emptied
            // at each start.
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void handleText(XlsxReader reader, String tag, String text) {
            buffer.append(text);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) throws TinyException, WordMLException {
            // The assertion keeps text out of positions whose mode is 2.
            AssertException._assert(reader.currentPos().mode != 2);
            String str = buffer.toString();

            // Without a kept run, if the current attributes differ from runChar the text switches
            // back to runChar's attributes, reusing a trailing run element or adding a new one.
            if (!reader.currentPos().keepRun && !reader.currentPos().currentChar.equals(reader.currentPos().runChar)) {
                reader.currentPos().currentChar = new ElementChar(reader.currentPos().runChar);
                reader.currentPos().currentChar.getLtr().setValue(true);

                Element elementChar = reader.lastBodyElement();
                if (elementChar != null && elementChar.getType() == Element.TYPE_CHAR) {
                    ((ElementChar) elementChar).assign(reader.currentPos().currentChar, Property.MODE_ASSIGN);
                    reader.currentPos().currentChar = reader.currentPos().lastChar = (ElementChar) elementChar;
                } else
                    reader.currentPos().container.addLinked(reader.currentPos().currentChar);
                reader.currentPos().lastChar = reader.currentPos().currentChar;
            }

            //add the text to the current text element
            Element textElement = reader.lastBodyElement();
            ElementText textElem;
            ElementChar charElem = reader.currentPos().currentChar;
            // Text that directly follows text in the same container is merged into that element,
            // and str then holds the merged text.
            if (textElement != null && textElement.getType() == Element.TYPE_TEXT) {
                textElem = (ElementText) textElement;
                textElem.append(str);
                str = textElem.getText();
            } else {
                textElem = new ElementText(str);
                reader.currentPos().container.addLinked(textElem);
            }
            // The run's charset is set to the font region fontIndexFor picks for the text.
            charElem.setCharset(fontIndexFor(str, charElem));
            int pos = str.indexOf('\n');
            if (pos == -1)
                return;

            //was multiple lines in one text, so insert eolns
            while (true) {
                // Line breaks split the text: "a\n\nb" becomes text a, two ElementEoln and text b.
                pos = str.indexOf('\n');
                if (pos == -1)
                    return;

                //the text before the line break
                textElem.setText(str.substring(0, pos));
                str = str.substring(pos);
                //add an eoln for each leading line break
                for (; str.length() > 0 && str.charAt(0) == '\n'; str = str.substring(1))
                    reader.currentPos().container.addLinked(new ElementEoln(1));

                //more text follows, create the next text element
                if (str.length() == 0)
                    return; //no more to do
                textElem = new ElementText(str);
                reader.currentPos().container.addLinked(textElem);
            }
        }
    }
    private static class iControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.currentPos().currentChar.getItalicByRegion(0).setValue(true);
        }
    }
    private static class bControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.currentPos().currentChar.getBoldByRegion(0).setValue(true);
        }
    }
    private static class szControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // For templateFormat 9 or 11 the value is doubled before rounding half up. For example
            // "11.25" gives 23, while otherwise "10.5" gives 11.
            float sz = Float.parseFloat(attr.getAttribute("val"));
            if (reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSX || reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSM)
                sz *= 2;
            reader.currentPos().currentChar.getFontSizeByRegion(0).setValue((int) (sz + 0.5));
        }
    }
    private static class uControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.currentPos().currentChar.getUnderline().getType().setValue(1);
        }
    }
    private static class colorControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            String str = null, themeIndex;

            RgbColor tcolor;
            // within a table style a theme color is handled first
            if (reader.tableStyle != null) {
                // Theme colors are handled the same way inside and outside a table style: the
                // theme color, the theme number and any tint are recorded and the color is
                // recalculated.
                if ((themeIndex = attr.getAttribute("theme")) != null) {
                    int index = Integer.parseInt(themeIndex);
                    DebugTrace.trace();
                    tcolor = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(index);

                    reader.currentPos().currentChar.getForeColor().setValue(tcolor);
                    reader.currentPos().currentChar.getForeColor().getThemeColor().setValue(themeIndex);
                    String tint = attr.getAttribute("tint");

                    if (tint != null) {
                        DebugTrace.trace();
                        ColorAttributes colorAttributes = new ColorAttributes();
                        colorAttributes.setTintDecimal(tint);
                        reader.currentPos().currentChar.getForeColor().setXlsxThemeTint(tint);
                        DebugTrace.trace();
                    }

                    reader.currentPos().currentChar.getForeColor().calculateColor(reader.document.getHeader().getTheme());
                    return;
                }
            }

            if ((themeIndex = attr.getAttribute("theme")) != null) {
                int i = Integer.parseInt(themeIndex);
                tcolor = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(i);
                reader.currentPos().currentChar.getForeColor().setValue(tcolor);
                reader.currentPos().currentChar.getForeColor().getThemeColor().setValue(themeIndex);
                String tint = attr.getAttribute("tint");

                if (tint != null) {
                    DebugTrace.trace();
                    ColorAttributes colorAttributes = new ColorAttributes();
                    colorAttributes.setTintDecimal(tint);
                    reader.currentPos().currentChar.getForeColor().setXlsxThemeTint(tint);
                    DebugTrace.trace();
                }

                reader.currentPos().currentChar.getForeColor().calculateColor(reader.document.getHeader().getTheme());
                return;
            }

            // no theme: rgb or indexed color
            if (reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSX || reader.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSM) {
                // Only for the XLSX and XLSM template types: an rgb longer than six digits keeps
                // its last six; otherwise an indexed value, if present, is turned into a string
                // from the palette. For other template types str stays null and the color is left
                // unchanged.
                if ((str = attr.getAttribute("rgb")) != null && str.length() > 6)
                    str = str.substring(str.length() - 6);
                else {
                    String indexStr = attr.getAttribute("indexed");
                    if (indexStr != null) {
                        DebugTrace.trace();
                        int mo;
                        ColorAttributes colorAttributes = new ColorAttributes((mo = Integer.parseInt(indexStr)), reader.getDocument().getHeader().getWorkbook().getPalette(mo));
                        str = colorAttributes.fullString();
                    }
                }
            }
            if (str == null)
                return;
            reader.currentPos().currentChar.getForeColor().setValue(str);
        }
    }
    private static class sheetControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            String tmp = attr.getAttribute("name");
            // A sheet named WR_DATA is dropped unless flags bit 1 is set. top records how many
            // sheets came before it, and firstSheet and activeTab at or past it are lowered by
            // one; with WR_DATA as the second sheet, activeTab 2 becomes 1.
            if (tmp.equals("WR_DATA") && (reader.flags & 1) == 0) {
                reader.top = reader.sheet;                //indicates was WR_DATA tab
                if (reader.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= reader.top)
                    reader.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(reader.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                if (reader.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= reader.top)
                    reader.getDocument().getHeader().getWorkbook().getActiveTab().setValue(reader.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
            } else {
                // Other sheets are added with their sheetId, relationship id and hidden state, and
                // the count that top reads advances only for them.
                boolean hidden = (attr.getAttribute("state") != null && attr.getAttribute("state").equals("hidden"));
                reader.getDocument().getHeader().getWorkbook().addSheet(tmp, Integer.parseInt(attr.getAttribute("sheetId")), attr.getAttribute("r:id"), hidden);
                reader.sheet++;
            }
        }
    }
    private static class sheetsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.setControls(sheetControls);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) {
            // The theme's images are loaded once the sheet list has been read.
            reader.readTheme(reader.document.getHeader().getTheme());
        }
    }
    private static class bookViewsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.setControls(workbookViewControls);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) throws TinyException, WordMLException {
            // If every view was hidden, textWidth is still -1 here and becomes 0.
            reader.textWidth = Math.max(0, reader.textWidth);
        }
    }
    private static class workbookViewControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            /*get the first visible workbook view, ignore the rest*/
            reader.target++;
            if (reader.textWidth != -1)
                return;
            if ("hidden".equals(attr.getAttribute("visibility")))
                return;
            // target counts views from 1, so the first visible view's zero-based index is target -
            // 1. firstSheet and activeTab are read only from that view.
            reader.textWidth = reader.target - 1;
            String fontName;
            if ((fontName = attr.getAttribute("firstSheet")) != null && fontName.length() > 0)
                reader.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(fontName));
            if ((fontName = attr.getAttribute("activeTab")) != null && fontName.length() > 0)
                reader.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(fontName));
        }
    }
    private static class workbookPrControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            String str;
            // An empty codeName is not stored.
            if ((str = attr.getAttribute("codeName")) != null && str.length() > 0)
                reader.getDocument().getHeader().getWorkbook().getCodeName().setValue(str);
        }
    }
    private static class tableStyleInfoControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The style name goes on the current worksheet table, and the first and last column
            // and stripe flags fill the tableStyleProps started by tableControl or
            // autoFilterControl. Row stripes set both horizontal bands and column stripes both
            // vertical bands.
            reader.table.getProps().addToTblStylesList(new StringProperty(attr.getAttribute("name")));
            String regex;

            if ((regex = attr.getAttribute("showFirstColumn")) != null)
                reader.tableStyleProps.firstCol = parseBoolean(regex);
            if ((regex = attr.getAttribute("showLastColumn")) != null)
                reader.tableStyleProps.lastCol = parseBoolean(regex);

            if ((regex = attr.getAttribute("showRowStripes")) != null) {
                reader.tableStyleProps.band1Horz = parseBoolean(regex);
                reader.tableStyleProps.band2Horz = parseBoolean(regex);
            }

            if ((regex = attr.getAttribute("showColumnStripes")) != null) {
                reader.tableStyleProps.band1Vert = parseBoolean(regex);
                reader.tableStyleProps.band2Vert = parseBoolean(regex);
            }

            if ((regex = attr.getAttribute("name")) != null)
                reader.tableStyleProps.tblStyleId = regex;

            // The props are handed to the table and the field is cleared, so the next table builds
            // its own.
            reader.table.getProps().addToTblStylesPropsList(reader.tableStyleProps);
            reader.tableStyleProps = null;
        }
    }
    private static class autoFilterControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            if (reader.paraStyle == null)
                reader.paraStyle = new ParaStyle(reader.getDocument().getHeader());

            if (reader.tableStyleProps == null)
                reader.tableStyleProps = new TableStyleProps();

            // ref must be a range such as A1:D10, and its two corners become startp and endp.
            String a = attr.getAttribute("ref");
            String b = a.substring(a.indexOf(":") + 1, a.length());
            String c = a.substring(0, a.indexOf(":"));

            reader.tableStyleProps.startp = WordMLReader.toCell(c);
            reader.tableStyleProps.endp = WordMLReader.toCell(b);
        }
    }
    private static class tablePartsControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.setControls(tablePartControls);
        }
    }
    private static class tablePartControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // Each table part's relationship id is recorded on the worksheet.
            reader.worksheet.addTbPart(attr.getAttribute("r:id"));
        }
    }
    private static class tableControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            if (reader.paraStyle == null)
                reader.paraStyle = new ParaStyle(reader.getDocument().getHeader());

            if (reader.tableStyleProps == null)
                reader.tableStyleProps = new TableStyleProps();

            // Same corner parsing as autoFilterControl: ref must contain a colon.
            String a = attr.getAttribute("ref");
            String b = a.substring(a.indexOf(":") + 1, a.length());
            String c = a.substring(0, a.indexOf(":"));

            reader.tableStyleProps.startp = WordMLReader.toCell(c);
            reader.tableStyleProps.endp = WordMLReader.toCell(b);
        }
    }

    private static Map rowBreaksControls;
    private static Map colBreaksControls;
    /**
     * Zero-based column break positions, built when x:colBreaks starts and given to the table when
     * it ends.
     */
    private ArrayList colBreaks;
    /** nesting level of the tables being parsed. */
    private int tableLevel = 0;
    /**
     * Relationship ids recorded by the OLE object controls.
     */
    private String oleObjectRelId, objectPrRelId;
    /** Paper widths by Excel paper size (1-based). */
    private static final int[] PAPER_WIDTHS = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    /** Paper heights by Excel paper size (1-based). */
    private static final int[] PAPER_HEIGHTS = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};
    /** A row of the sheet data. */
    private static class rowControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName,  OfficeXmlUtil.OfficeMLAttributes atts) {
            int heightPoints ;

            // move to the row's position (rows are 1-based in the file)
            ud.ensureRows(Integer.parseInt(atts.getAttribute("r"))-1) ;

            // Rows 1, 2 and 5 in the file become table rows 0 and 1, two filler rows at 2 and 3,
            // and then row 4.
            ud.currentPos().row = new ElementRow();
            ud.currentPos().table.addRow(ud.currentPos().row) ;

            // ht is in points and becomes twips, so 15 gives 300; without ht the worksheet's
            // default height is used.
            String s = atts.getAttribute("ht") ;
            if(s == null  ||  s.length() <= 0) {
                heightPoints = ud.worksheet.getHeight().getValue() ;
            } else {
                float ht = Float.parseFloat(s) ;
                heightPoints = (int)(ht * 20.0f) ;
            }
            // A custom height is stored negated with setValue; other heights are stored positive
            // with setValueNoDirty.
            String xml = atts.getAttribute("customHeight") ;
            if(xml != null  &&  xml.equals("1")) {
                ud.currentPos().row.getProps().getHeight().setValue(-(heightPoints)) ;
            } else {
                ud.currentPos().row.getProps().getHeight().setValueNoDirty(heightPoints) ;
            }
            // The row style s is read only when customFormat is "1" or "on".
            xml = atts.getAttribute("customFormat") ;
            if(xml != null  &&  (xml.equals(("1"))  ||  xml.equals("on")) ) {
                xml = atts.getAttribute("s") ;
                if(xml != null  &&  xml.length() > 0) {
                    int r = Integer.parseInt(xml) ;
                    ud.currentPos().row.getProps().getRowStyle().setValue(r) ;
                }
            }
            xml = atts.getAttribute("hidden") ;
            if(xml != null  &&  xml.length() > 0) {
                ud.currentPos().row.setHidden(XlsxReader.parseBoolean(xml)) ;
            }
            ud.setControls(XlsxReader.cellRefControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String qName) {
            ud.currentPos().row = null ;
        }
    }
    /** Body of a table (worksheet). */
    private static class excel_sheetDataControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            // A position is pushed for the table and popped at the end, so the table's rows and
            // cells do not reach the body position.
            ud.pushPos(ud.currentPos()) ;

            ud.currentPos().table = new ElementTable(); // in case nothing is made under this table.
            ud.currentPos().tableProps = ud.currentPos().table.getProps() ;
            ud.currentPos().rows = new ArrayList();

            // The table's level is one deeper than the current nesting of tables.
            ud.currentPos().table.setLevel(ud.tableLevel+1);
            ud.table = ud.currentPos().table ;

            ud.setControls(XlsxReader.rowControls);
            ud.tableLevel++ ;
            // The default row height is recomputed from the workbook's normal cell style for each
            // sheet.
            ud.defaultRowHeight = XlsxReader.getDefaultRowHeight(ud.getDocument().getHeader().getWorkbook()) ;
        }

        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            ElementTable table = ud.currentPos().table;

            // For WR_DATA with flags bit 1 set, the text of each row's first cell is joined
            // without separators into the header's autotag data.
            if(ud.worksheet.getName().equals("WR_DATA")) {
                if((ud.flags & 1) != 0) {
                    StringBuffer sb = new StringBuffer() ;
                    for(int r = 0 ; r < table.getNumRows() ; r++) {
                        if(table.getRow(r).getNumCells() == 0)
                            continue ;
                        DocumentElementIterator deit = new DocumentElementIterator(table.getRow(r).getCell(0).getBody()) ;
                        while (deit.hasNext()) {
                            Element docele = deit.next();
                            if (docele instanceof ElementText) {
                                sb.append(((ElementText)docele).getText()) ;
                            }
                        }
                    }
                    if(sb.length() > 0)
                        ud.document.getHeader().setAutoTagData(sb.toString()) ;
                }
            }

            ud.popPos();

            // The finished table goes into the restored container, the body, right after its
            // worksheet.
            ud.currentPos().container.addLinked(table);
            ud.tableLevel-- ;

            if(ud.tableLevel == 0) {

                // we do not allow empty rows at the end of the table.
                int r;
                // Rows with no cells at the end of the table, such as fillers from ensureRows, are
                // deleted.
                for(r = table.getNumRows()-1 ; r >= 0; r--) {
                    if(table.getRow(r).getNumCells() > 0)
                        break ;
                    table.deleteRows(r, 1);
                }

                // The widest row sets the worksheet's column count, and shorter rows are padded
                // with default cells so that every row has maxCols cells.
                int maxCols = 0 ;
                for(r = 0 ; r < table.getNumRows() ; r++) {
                    maxCols = Math.max(maxCols, table.getRow(r).getNumCells()) ;
                }
                ud.worksheet.setNumColumns(maxCols);

                // fill out any cells missing (excel would handle it with the default cell style.
                for(r = 0 ; r < table.getNumRows() ; r++) {
                    ud.currentPos().row = table.getRow(r);
                    while(ud.currentPos().row.getNumCells() < maxCols)
                        ud.appendCell();
                }
            }
        }
    }
    /** Sheet protection, kept as an xml fragment. */
    private static class sheetProtectionControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) throws WordMLException {
            try {
                // The element's XML is captured from its start and stored unchanged on the
                // worksheet at its end.
                ud.saxHandler.beginFragment();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, ud.getPath(), ud.lineNumber);
            }
        }
        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            try {
                ud.worksheet.getSheetProtection().setValue(ud.saxHandler.endFragment()) ;
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, ud.getPath(), ud.lineNumber);
            }
        }
    }
    /** Picture on the worksheet. */
    private static class excel_drawingControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName,  OfficeXmlUtil.OfficeMLAttributes atts) throws TinyException {
            // The worksheet's drawing relationship target, joined to xl/worksheet/ and put in
            // Windows separator form, is compared with each pending drawing's part name, and
            // pending drawings from other parts are skipped.
            String relId = atts.getAttribute("r:id") ;
            String pictureName = FileUtil.joinPath("xl/worksheet/", ud.archive.findRelationship(relId).getTarget()) ;

            for(ExcelDrawing pict : (ArrayList<ExcelDrawing>) ud.pendingDrawings)
            {
                if(!pict.drawingName.equals(FileUtil.toWindowsSeparators(pictureName))) {
                    DebugTrace.trace() ;
                    continue ;
                }

                // Each match is positioned in the current table and added to the first paragraph
                // of its anchor cell.
                ud.computeDrawingPosition(pict);
                ElementList list = ud.ensureCellParagraph(pict) ;
                // An imported diagram is added in place of the picture.
                if(pict.drawing != null) {
                    list.addLinked(pict.drawing);
                    continue ;
                }

                // Extract the chart tag XML for the chart, and add to the filled in chart
                if (pict.picture instanceof ElementChartNative) {
                    ElementChartNative ecn = (ElementChartNative) pict.picture;

                    // Parse the ecn's xml into a ChartTag.
                    ChartTag tag = null;
                    try {
                        // A chart gets a ChartTag built from an empty wr:chart tag and the chart's
                        // XML, with its width and height as attributes.
                        tag = (ChartTag)BaseTag.factory("<wr:chart/>", 0, true);
                    }
                    catch (TagException te) {
                        throw new RuntimeException(te.getMessage(), te);
                    }
                    // Extract the chart data to populate the tag
                    try {
                        tag = ChartTagXmlConverter.extractChartTag(ud.document.getHeader(), tag, ecn.getChartXmlString());
                        tag.getAttributes().put("width", Integer.toString(ecn.getWidth().getValue()));
                        tag.getAttributes().put("height", Integer.toString(ecn.getHeight().getValue()));
                    }
                    catch (TagException te) {
                        throw new RuntimeException(te.getMessage(), te);
                    }
                    catch (TinyException te) {
                        throw new RuntimeException(te.getMessage(), te);
                    }
                    catch (UnsupportedEncodingException uee) {
                        throw new RuntimeException(uee.getMessage(), uee);
                    }

                    // We also want to preserve the anchor point of each chart so we dont lose any
                    // positioning information
                    byte[] contents = ud.archive.readEntry(pictureName);
                    if (contents != null && contents.length > 0) {
                        XmlDocument xmlDoc;
                        try {
                            String drawingxml = new String(contents, "UTF8");
                            xmlDoc = XmlDocument.parse(new ByteArrayInputStream(drawingxml.getBytes("UTF8")));
                        }
                        catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                        HashMap namespaceMap = new HashMap();
                        namespaceMap.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
                        namespaceMap.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                        namespaceMap.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        // Intercept the anchor tag for the chart using it's relationship id
                        XmlElement2 elem = (XmlElement2)xmlDoc.selectNodeWithContext(namespaceMap, "/xdr:wsDr/*[.//c:chart/@r:id='" + ecn.get_rId() + "']");

                        // Set the xml
                        ecn.setXlsxAnchorXmlString(elem.toXml());
                    }

                    // The chart is also registered with the header before it is placed in the
                    // cell.
                    ud.document.getHeader().addXlsxNativeChart(ecn);
                }
                list.addLinked(pict.picture);
            }
        }
    }
    /** single break specification (where the break is). */
    private static class col_brkControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            String id = atts.getAttribute("id");
            // Break ids are 1-based, so id 5 is stored as column 4.
            ud.colBreaks.add(new Integer(Integer.parseInt(id)-1)) ;
        }
    }
    /** list of breaks in this table. */
    private static class excel_colBreaksControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            ud.colBreaks = new ArrayList() ;
            ud.setControls(XlsxReader.colBreakControls);
        }
        @Override
        void handleEnd(XlsxReader ud, String qName) throws TinyException, WordMLException {
            ud.table.getProps().setCellBreaks(ud.colBreaks) ;
        }
    }
    /** single break specification (where the break is). */
    private static class row_brkControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            String id = atts.getAttribute("id");
            // A row break with id 20 marks table row 19 to break after it.
            ud.table.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
        }
    }
    /** list of breaks in this table. */
    private static class excel_rowBreaksControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            ud.setControls(XlsxReader.rowBreakControls);
        }
    }
    /** Page set up (including Landscape ) */
    private static class excel_pageSetupControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            String s ;
            // Landscape sets 15840 by 12240 twips (11 by 8.5 inches) first, so a paperSize read
            // afterwards is swapped for landscape.
            s = atts.getAttribute("orientation") ;
            if(s != null  &&  s.equals("landscape")) {
                ud.worksheet.getLandscape().setValue(true);
                ud.worksheet.getPaperWidth().setValue(15840) ;
                ud.worksheet.getPaperHeight().setValue(12240) ;
            }

            s = atts.getAttribute("pageOrder") ;
            if(s != null)
                ud.worksheet.getDownThenOver().setValue(s.equals("downThenOver"));

            s = atts.getAttribute("fitToWidth") ;
            if(s != null)
                ud.worksheet.getFitToWidth().setValue(Integer.parseInt(s));

            s = atts.getAttribute("fitToHeight") ;
            if(s != null)
                ud.worksheet.getFitToHeight().setValue(Integer.parseInt(s));

            s = atts.getAttribute("scale") ;
            if(s != null)
                ud.worksheet.getScale().setValue(Integer.parseInt(s));

            s = atts.getAttribute("paperSize") ;
            if(s != null  &&  s.length() > 0) {
                int size = Integer.parseInt(s) ;
                // Sizes 1 to 10 come from PAPER_WIDTHS and PAPER_HEIGHTS, swapped when landscape;
                // size 9 in portrait gives 11906 by 16838. Other sizes are traced and keep the
                // size set earlier.
                if(1 <= size  &&  size <= XlsxReader.PAPER_HEIGHTS.length) {
                    if(!ud.worksheet.getLandscape().getValue()) {
                        ud.worksheet.getPaperWidth().setValue(XlsxReader.PAPER_WIDTHS[size-1]) ;
                        ud.worksheet.getPaperHeight().setValue(XlsxReader.PAPER_HEIGHTS[size-1]) ;
                    } else {
                        ud.worksheet.getPaperWidth().setValue(XlsxReader.PAPER_HEIGHTS[size-1]) ;
                        ud.worksheet.getPaperHeight().setValue(XlsxReader.PAPER_WIDTHS[size-1]) ;
                    }
                } else {
                    DebugTrace.trace() ;
                }
            }
        }
    }
    /** Page margins. */
    private static class excel_pageMarginsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            String s ;

            // Margins are given in inches and become twips rounded half up, so 0.75 gives 1080.
            s = atts.getAttribute("left") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginLeft().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getAttribute("top") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginTop().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getAttribute("right") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginRight().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getAttribute("bottom") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginBottom().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getAttribute("header") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginHeader().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));

            s = atts.getAttribute("footer") ;
            if(s != null  &&  s.length() > 0)
                ud.worksheet.getMarginFooter().setValue((int)((Float.parseFloat(s) * 1440) + 0.5));
        }
    }
    /** single merge creation element (part of list) within worksheet. */
    private static class mergeCellControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            // Horizontal merging is done first, row by row, and vertical merging after it, so a
            // block such as A1:B2 is first joined across each row and then linked down.
            CellReferences.Cell[] second = CellReferences.Range.parseRange(atts.getAttribute("ref")) ;
            // Both corners must parse (parseRange gives null otherwise); a single-cell or malformed
            // ref stops here.
            AssertException._assert(second != null);
            PointInt first = second[0].toPoint() ;
            PointInt last = second[1].toPoint() ;
            ElementRow rowProps ;
            ElementCell cellProps, toolbar ;

            // In each row, the loop steps over cells by their horizontal merge count to find the
            // index c of the cell that covers column first.x.
            int colSpan = last.x - first.x ;
            if(colSpan > 0) {
                for(int r = first.y ; r <= last.y; r++) {
                    rowProps = ud.table.getRow(r);

                    // find the main cell to expand for the right size and set the size.
                    int col = 0, c = 0 ;
                    for( ; col < first.x ; c++)
                        col += rowProps.getCell(c).getNumHorzMerge() ;

                    // Make a copy and attach it, so when we add in the extra bits for width this cell's
                    // property is its own.
                    cellProps = rowProps.getCell(c) ;
                    cellProps.setProps(new ElementCellProps(cellProps.getProps())) ;
                    // For A1:C1 in a row of cells A to D, 1000 twips each, A covers 3 columns,
                    // becomes 3000 wide and takes C's right border, and B and C are deleted.
                    cellProps.setNumHorzMerge(cellProps.getNumHorzMerge() + colSpan);

                    // expand all cells to include the merged cells' widths.
                    if(rowProps.getNumCells() > c + colSpan) {
                        for(int col2 = c+1 ; col2 < c + 1 + colSpan ; col2++) {
                            cellProps.getProps().getWidth().getWidth().setValue(
                                    cellProps.getProps().getWidth().getWidth().getValue() +
                                            rowProps.getCell(col2).getProps().getWidth().getWidth().getValue());
                        }
                    } else if(ud.worksheet.getNumCols() > c + colSpan) {
                        // When the row does not have the cells being absorbed, the worksheet's
                        // column widths are added instead.
                        DebugTrace.trace() ;
                        for(int col2 = c+1 ; col2 < c + 1 + colSpan ; col2++) {
                            cellProps.getProps().getWidth().getWidth().setValue(
                                    cellProps.getProps().getWidth().getWidth().getValue() +
                                            ud.worksheet.getCol(col2).getWidth());
                        }
                    } else {
                        AssertException._assert(false);
                    }

                    toolbar = rowProps.getCell(c + colSpan) ;

                    // copy in the end's right border.
                    cellProps.getProps().getBorder().getRight().assign(toolbar.getProps().getBorder().getRight(),
                            47) ;

                    // delete the extra cells we have joined together.
                    int min = Math.min(colSpan, rowProps.getNumCells() - c - 1) ;
                    // At most as many cells as exist after c are deleted.
                    if(min > 0) rowProps.deleteCells(c + 1, min) ;
                }
            }

            // The first row's cell becomes the parent, spanning rowSpan + 1 rows; lower cells are
            // emptied and linked to it, and the last one's bottom border is copied to the parent.
            // For A1:A3, A1 spans 3 rows and A3 is marked last.
            int rowSpan = last.y - first.y ;
            if(rowSpan > 0) {
                ElementCell mainRow = null ;
                for(int r = first.y ; r <= last.y; r++) {
                    rowProps = ud.table.getRow(r);

                    // find the main cell to expand and set the size.
                    int col = 0, c = 0 ;
                    for( ; col < first.x ; c++)
                        col += rowProps.getCell(c).getNumHorzMerge() ;

                    // Make a copy and attach it, so this cell's property is its own.
                    cellProps = rowProps.getCell(c) ;
                    cellProps.setProps(new ElementCellProps(cellProps.getProps())) ;

                    if(mainRow == null) {
                        cellProps.setNumVertMerged(rowSpan + 1);
                        mainRow = cellProps ;
                    } else {
                        cellProps.getBody().clear() ;
                        cellProps.setVertMergeParent(mainRow) ;
                        if(r == last.y) {
                            cellProps.setLastVertMerged(true) ;
                            // copy in the end's bottom border.
                            mainRow.getProps().getBorder().getBottom().assign(cellProps.getProps().getBorder().getBottom(),
                                    47) ;
                        }
                    }
                }
            }
        }
    }
    /** Table's merged cells worksheet. */
    private static class excel_mergeCellsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String qName, OfficeXmlUtil.OfficeMLAttributes atts) {
            // Each x:mergeCell child merges one range in the current table.
            ud.setControls(XlsxReader.mergeCellControls);
        }
    }
}
