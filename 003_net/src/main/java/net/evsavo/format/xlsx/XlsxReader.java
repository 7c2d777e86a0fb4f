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
import net.evsavo.document.element.excel.XlsBorder;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.SheetUtil;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Read Open Xml Spreadsheet Document files into Evsavo internal classes.
 */
public class XlsxReader extends SheetCursor {

    /** A picture anchored in a worksheet. */
    private static class ExcelDrawing {
        public String drawingName;
        public ElementPict picture = new ElementPict();
        ElementDrawing drawing;

        public PointInt fromAnchor;
        public PointInt bottomRight;
        public PointInt endOffset;

        public ExcelDrawing() {
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);

            fromAnchor = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            endOffset = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * An element on the path to the current element, with the tag controls for its children.
     */
    private static class StackVars {
        public String name;
        public Map vars;

        /**
         * vars starts null, meaning this element has no controls for its children. Lookups then
         * pass on to its ancestors.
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

    public ArrayList drawings;

    public TableStyle tableStyle;

    private XmlSaxHandler normalCellStyle;

    /** Report parms and output */
    private ProcessReport report;

    /**
     * The document being processed.
     */
    private Document document;

    private int templateCols;

    /**
     * If true we are doing fills or fonts. These tags are not handled by controls, they are just added to the
     * elements we build up.
     */
    private boolean inFills;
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

    private ArrayList charProps;

    private int currentStyleIndex;

    private Map styleTable;

    private PointInt currentPoint;

    private int targetCount = 0;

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

    private ElementPict picture;

    private ElementChartNative chart;

    public Relationship relationship;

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

    private XlsxControl control;

    /** Name of the element the current control handles. */
    private String currentName;

    /** 0 outside mc:AlternateContent, 1 in mc:Choice, 2 in mc:Fallback. */
    private int hiddenState = 0;

    /**
     * This list tracks the positions in the document hierarchy we are currently working with.
     */
    private DequeList docPositions;

    protected int flags;

    OoxmlPackage archive;

    private String pendingName;

    private String pendingValue;

    private ElementObject elementObject;

    private float defaultColWidth = 111.5F;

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
        return currentSheet;
    }

    @Override
    public void resetStyles() {
        charProps = new ArrayList<>();
        // -1 means no style entry has been started yet.
        currentStyleIndex = -1;
        styleTable = new HashMap<>();
    }

    @Override
    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    private void pushEmptyPos() {
        docPositions.add(new DocPos());
    }

    private void pushPos(DocPos pos) {
        docPositions.add(new DocPos(pos));
    }

    private void popPos() {
        docPositions.pop();
    }

    private DocPos currentPos() {
        return (DocPos) docPositions.last();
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
        this.archive = archive;
        // templateCols comes from the package when there is one, otherwise a fixed value, and is
        // copied into the header.
        this.templateCols = (archive != null) ? archive.getTemplateType() : 9;

        document = new Document();
        document.getHeader().setTemplateFormat(this.templateCols);
        document.getHeader().setWidows(true);
        // The sublist starts empty. startPart adds the root of every part read.
        document.getHeader().setAllStructures(sublist);
        this.handled = false;
        this.readingStrings = false;
        varStack = new ArrayList<>();
        elementCount = 0;
        skipDepth = -1;
        control = null;
        this.drawings = new ArrayList<>();
        docPositions = new DequeList();
        // The base position targets the body. Worksheets reset to it, and it is never meant to be
        // popped.
        pushEmptyPos();
        currentPos().container = document.getBody();
        ansi = new HashMap<>();
        this.charProps = new ArrayList<>();
        this.flags = flags;

        // initialize the mapping table and set up to handle elements
        initMaps();

        // Links are numbered from 1. The scan stops at the first number where either the link or
        // its relationships part is missing, so links after a gap are not registered.
        if (archive != null)
            // register external links, stopping at the first one that is missing
            for (int ii = 1; ; ii++) {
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
            OoxmlPackage ooxmlPackage = new OoxmlPackage(9, inputStream);
            ooxmlPackage.convertDocument(this);
            ooxmlPackage.clear2();
        } catch (TinyException e) {
            // Handlers wrap WordMLException in TinyException to pass through the SAX interface.
            // Unwrapping here gives callers the original exception.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            // Any other parse failure is reported with the element path and count at the point it
            // happened.
            throw new WordMLException(e, 2, getPath(), getLine2());
        }
    }

    @Override
    public String getPath() {
        StringBuffer path = new StringBuffer();
        for (int ii = 0; ii < varStack.size(); ii++)
            path.append(((StackVars) varStack.get(ii)).name).append('/');
        // The result keeps the trailing slash, for example "x:worksheet/x:sheetData/".
        return path.substring(0, path.length());
    }

    @Override
    public int getLine2() {
        // This counts elements started, not text lines.
        return elementCount;
    }

    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    @Override
    public void setNormalCellStyle(XmlSaxHandler normalCellStyle) {
        this.normalCellStyle = normalCellStyle;
        handled = false;
    }

    /**
     * Give each worksheet at least as many columns as the first row of the table that follows it.
     */
    @Override
    public void completeColumns() {
        ElementWorksheet worksheet = null;
        // A worksheet is paired only with the table that directly follows it in the body.
        for (Element element : (Iterable<Element>) document.getBody()) {
            if (element instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet) element;
                continue;
            }
            if (element instanceof ElementTable && worksheet != null) {
                ElementTable table = (ElementTable) element;
                // Example: a sheet with 3 columns before a table whose first row has 5 cells gets
                // columns 3 and 4 added. An empty table adds nothing.
                if (table.getNumRows() != 0 && worksheet.getNumCols() < table.getRow(0).getNumCells()) {
                    for (int col = worksheet.getNumCols(); col < table.getRow(0).getNumCells(); col++)
                        worksheet.setCol(col, 0, 1057);
                }
                // Cleared so that a second table does not match the same worksheet.
                worksheet = null;
                continue;
            }
            // Reached for any other body element, including a table with no worksheet before it.
            DebugTrace.trap();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, AttributeSet attributes) throws TinyException {
        try {
            String name = getQualifiedName(uri, localName);
            pathStack.add(qName);
            elementCount++;
            varStack.add(new StackVars(name));
            control = null;
            // Until a part's root has been handled, the element goes to startPart, which picks the
            // controls for the whole part. setNormalCellStyle clears handled so the next part's
            // root also goes there.
            if (!handled) {
                startPart(name, attributes);
                return;
            }
            // Inside the stylesheet every element is also copied into the XML tree. This runs
            // before the skip test, so elements skipped by the controls are still copied.
            if (inFills || inFonts) {
                XmlElement element = new XmlElement(name);
                copyAttributes(attributes, element);
                elementStack.add(element);
                currentElement.addChild(element);
                currentElement = element;
            }
            // Set before the skip test, so the Choice or Fallback state is tracked even inside
            // skipped content.
            if (name.equals("mc:Choice"))
                hiddenState = 1;
            else if (name.equals("mc:Fallback"))
                hiddenState = 2;
            // The element whose start set skipDepth sits at that depth. Anything at or below it
            // gets no control, so its text is dropped too.
            if (skipDepth != -1 && varStack.size() >= skipDepth)
                return;

            // find the closest parent that has controls for its children
            ListIterator iterator = varStack.listIterator(varStack.size() - 1);
            StackVars vars;
            do {
                if (!iterator.hasPrevious())
                    return;
                vars = (StackVars) iterator.previous();
            } while (vars.vars == null);
            // Only the nearest ancestor with controls is consulted. A tag it does not list is not
            // looked up further up the stack.
            control = (XlsxControl) vars.vars.get(name);
            if (control == null) {
                // an unhandled x, o or v element is skipped together with everything inside it
                int colon = name.indexOf(':');
                if (colon > 0) {
                    String prefix = name.substring(0, colon);
                    if (!prefix.equals("x") && !prefix.equals("o") && !prefix.equals("v"))
                        return;
                    // Example: an unknown x element started at stack depth 4 sets skipDepth 4.
                    // Everything inside it is skipped until its own end pops the stack to 3.
                    skipDepth = varStack.size();
                }
                return;
            }
            currentName = name;
            control.handleStart(this, name, new OfficeXmlUtil.OfficeMLAttributes(attributes));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        pathStack.remove(pathStack.size() - 1);
        if (inFills || inFonts) {
            elementStack.remove(elementStack.size() - 1);
            if (elementStack.size() != 0)
                currentElement = (XmlElement) elementStack.last();
            // The palette may be read after the fills, borders and fonts that refer to it. Indexed
            // colors are therefore only resolved once the whole stylesheet has been read.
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
            String name = getQualifiedName(uri, localName);
            // End handlers follow the same lookup as start handlers, so the end of a skipped
            // element is not reported either. The search stops at the first ancestor with
            // controls, whether or not it has a handler for this tag.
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
            // Popped only after the end handler, so during handleEnd getPath still includes the
            // ending element.
            varStack.remove(varStack.size() - 1);
            control = null;
            // Leaving a Choice, a Fallback or the AlternateContent itself always returns to the
            // outside state.
            if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent"))
                hiddenState = 0;
            // After the pop the depth is one less than at the skipped element's start, which ends
            // the skip.
            if (varStack.size() < skipDepth)
                skipDepth = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    private void resolveIndexedColor(ElementWorkbook workbook, ColorProperty property) {
        // Colors not given as a palette index are left as they are.
        if (property.isIndexed())
            property.setValue(workbook.getPalette(property.getIndex()));
    }

    @Override
    public void characters(char[] chars, int start, int length) throws TinyException {
        try {
            // Text reaches only the element most recently started. Control is cleared at every
            // start and end, so text after a child element ends is not delivered. Text may arrive
            // in several calls, and each is passed on separately.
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
        // State is reset per part. The root becomes both a new entry in the document's structure
        // list and the base of the XML tree built for fills and fonts.
        inFills = false;
        inFonts = false;
        XmlElement element = new XmlElement(name);
        copyAttributes(attributes, element);
        sublist.add(element);
        currentElement = element;
        elementStack.add(currentElement);
        readingStrings = false;
        if (name.equals("cp:coreProperties")) {
            handled = true;
            setControls(coreControls);
            return;
        }
        if (name.equals("x:styleSheet")) {
            inFonts = true;
            handled = true;
            setControls(styleSheetControls);
            return;
        }
        if (name.equals("x:workbook")) {
            handled = true;
            setControls(workbookControls);
            return;
        }
        if (name.equals("x:sst")) {
            handled = true;
            readingStrings = true;
            sharedStrings = new ArrayList<>();
            setControls(sharedStringControls);
            return;
        }
        if (name.equals("x:table")) {
            handled = true;
            setControls(tableControls);
            tableParaStyle = new ParaStyle(getDocument().getHeader());
            tableProps = new TableStyleProps();
            // ref must be a range such as "A1:D10", giving start "A1" and end "D10".
            String ref = attributes.getValue("ref");
            String end = ref.substring(ref.indexOf(":") + 1, ref.length());
            String start = ref.substring(0, ref.indexOf(":"));
            tableProps.startp = SheetUtil.Cell.parse(start);
            tableProps.endp = SheetUtil.Cell.parse(end);
            // The header row flag is set only when headerRowCount is absent. A given value leaves
            // firstRow as it was.
            if (attributes.getValue("headerRowCount") == null)
                tableProps.firstRow = true;
            String totalsRowCount = attributes.getValue("totalsRowCount");
            // Only a positive totalsRowCount marks a totals row. A non-numeric value throws
            // NumberFormatException.
            if (totalsRowCount != null && Integer.parseInt(totalsRowCount) > 0)
                tableProps.lastRow = true;
            // Uses the current worksheet's name, so a worksheet must already have been started.
            addTableDefinition(attributes);
            return;
        }
        if (name.equals("xdr:wsDr")) {
            handled = true;
            setControls(drawingControls);
            return;
        }
        if (name.equals("x:worksheet")) {
            handled = true;
            // The header is finished once, before the first sheet. Styles, lists and the workbook
            // must be read before any worksheet.
            if (firstWorksheet) {
                finishHeader();
                firstWorksheet = false;
            }
            // Each sheet is appended to the body, whatever container the previous part left
            // current.
            currentPos().container = document.getBody();
            // sheetIndex must be set through setSheetIndex before each worksheet part is read.
            ElementWorkbook.Sheet sheet = document.getHeader().getWorkbook().getSheet(sheetIndex);
            currentSheet = new ElementWorksheet(document.getHeader(), sheet.getName());
            currentSheet.setHidden(sheet.isHidden());
            currentPos().container.append(currentSheet);
            document.getHeader().addSheet(currentSheet);
            setControls(worksheetControls);
            return;
        }
        DebugTrace.trap();
        // A part whose root is not one of the above stops the load.
        throw new WordMLException(2, name, 1);
    }

    /**
     * Register the table defined by an x:table element with the workbook.
     */
    private void addTableDefinition(AttributeSet attributes) {
        // A table part needs a current worksheet, plus ref and displayName. Display names must be
        // unique within the workbook.
        assert getWorkbook() != null && getWorksheet() != null && attributes.getValue("ref") != null && attributes.getValue("displayName") != null;
        TableDefinition table = new TableDefinition();
        table.setDisplayName(attributes.getValue("displayName"));
        table.setRef(attributes.getValue("ref"));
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
        document.getHeader().headerComplete(true);
        completeStyles();
        for (ParaList list : (Collection<ParaList>) document.getHeader().listValues()) {
            // A list that only names a style, and has no sublists of its own, takes its definition
            // from the list index of that style's paragraph properties.
            if (list.getListStyle().isSet() && list.getNumSublist() <= 0) {
                ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
                list.assignFromStyle(document.getHeader().getListByIndex(style.getPara().getListIndex().getValue()));
            }
        }
    }
}
