/*
 * Builds a Document from the XML parts of an XLSX package, one part after another, as a streaming
 * parse handler. Each part's first element goes to startRootElement, which picks a static control
 * map for that part and attaches it to the top of stackVars. Each later element is looked up by
 * name in the nearest enclosing map, and the matching XlsxControl receives onStart, text and
 * endElement calls. Unmatched elements in the x, o or v namespaces switch off dispatch for their
 * whole subtree through skipDepth_. setCellSource re-arms root detection between parts, and
 * setSize must name the workbook sheet before a worksheet part is read.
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
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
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
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.DocHandler;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.TextMeasurer;

import org.apache.log4j.Logger;

public class XlsxDocHandler extends DocHandler {

    /**
     * Placement state for one drawing anchor: the picture is set up relative on both axes with
     * zero left and right padding, and start, end and extent begin at the origin until the
     * anchor's child elements fill them in.
     */
    private static class ExcelDrawing {
        public String name;
        public ElementPict pict = new ElementPict();
        public PointInt start;
        public PointInt end;
        public PointInt extent;
        ElementDrawing drawing;

        public ExcelDrawing() {
            pict.getPositionHorizontalRelative().setValue((byte) 2);
            pict.getPositionVerticalRelative().setValue((byte) 2);
            pict.getPadding().getLeft().setValue(0);
            pict.getPadding().getRight().setValue(0);
            start = new PointInt(0, 0);
            end = new PointInt(0, 0);
            extent = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * One entry per open element: the resolved name, used by getNestingPath, and an optional
     * dispatch map that stays null unless setCurrentMap assigns it, so most entries are skipped by
     * the backward map search.
     */
    private static class StackVars {
        public String name;
        public Map map;

        public StackVars(String name) {
            this.name = name;
            map = null;
        }
    }

    /**
     * Callback set for one element name, stored as a value in the dispatch maps; every base method
     * is a no-op, so a control overrides only the events its element needs.
     */
    private static class XlsxControl {

        void onStart(XlsxDocHandler DocHandler_, String sName, OfficeMLReader.OfficeMLAttributes attributes) throws WordMLException, TinyException {
        }

        void handleText(XlsxDocHandler DocHandler_, String sName, String sText) throws WordMLException {
        }

        void endElement(XlsxDocHandler DocHandler_, String sName) throws TinyException, WordMLException {
        }

    }

    /**
     * Returns the worksheet created by the most recent x:worksheet root, or null before any has
     * been read.
     */
    public ElementWorksheet getWorksheet() {
        return worksheet;
    }

    @Override
    public void resetSheetState() {
        // Clears per-sheet tables so styles, tab count and targets from the previous sheet do not
        // leak into the next one.
        cellStyles = new ArrayList();
        tabCount = -1;
        targets = new HashMap();
    }

    /**
     * Sets the index of the sheet being read.
     *
     * @param size The index of the sheet being read.
     */
    @Override
    public void setSize(int size) {
        size_ = size;
    }


    /**
     * Static dispatch tables shared by every instance, each mapping a resolved element name to the
     * XlsxControl that handles it under a given parent.
     */
    private static Map coreProperties;
    private static Map anchorMap;
    private static Map tableMap;
    private static Map workbookMap;
    private static Map autoFilterMap;
    private static Map blipFillMap;
    private static Map styleSheetMap;
    private static Map bookViewsMap;
    private static Map borderMap;
    private static Map bordersMap;
    private static Map calcPrMap;
    private static Map cellStyleXfsMap;
    private static Map cellStylesMap;
    private static Map cellXfsMap;
    private static Map chartMap;
    private static Map colMap;
    private static Map colsMap;
    private static Map colorsMap;
    private static Map conditionalFormattingMap;
    private static Map dataValidationsMap;
    private static Map definedNamesMap;
    private static Map dimensionMap;
    private static Map sharedStringsMap;
    private static Map dxfsMap;
    private static Map extLstMap;
    private static Map fillMap;
    private static Map drawingMap;
    private static Map fillsMap;
    private static Map fontMap;
    private static Map fontsMap;
    private static Map graphicFrameMap;
    private static Map headerFooterMap;
    private static Map hyperlinksMap;
    private static Map mergeCellsMap;
    private static Map numFmtsMap;
    private static Map oleObjectsMap;
    private static Map oneCellAnchorMap;
    private static Map pageMarginsMap;
    private static Map pageSetupMap;
    private static Map patternFillMap;
    private static Map worksheetMap;
    private static Map picMap;
    private static Map printOptionsMap;
    private static Map richTextMap;
    private static Map rowMap;
    private static Map runPropsMap;
    private static Map sheetDataMap;
    private static Map sheetFormatMap;
    private static Map sheetPrMap;
    private static Map sheetViewsMap;
    private static Map sheetsMap;
    private static Map shapeMap;
    private static Map sharedItemMap;
    private static Map tableColumnsMap;
    private static Map tableStyleInfoMap;
    private static Map tableStylesMap;
    private static Map twoCellAnchorMap;
    private static Map xfMap;
    private static Map cellMap;
    private static Map formulaMap;
    private static Map legacyDrawingMap;
    private static Map drawingRefMap;
    private TableStyles tableStyles;
    private ParaStyle normalCellStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList objectList;
    public TableStyle tableStyle;
    private XmlSaxHandler cellSource_;
    private Document document;
    private int templateFormat;
    private boolean inFonts_;
    private boolean inStyleSheet_;
    private Map cachedValues = new HashMap();
    private XmlElement currentElement;
    /**
     * Root XmlElement of every part read; the same deque is handed to the header as its structure
     * list in the constructor, so later additions show up there.
     */
    private ElementDeque rootElements = new ElementDeque();
    /**
     * Raw element names, pushed and popped in step with stackVars.
     */
    private ElementDeque nameStack = new ElementDeque();
    /**
     * Ancestry of XmlElement copies, kept in step with the XML only while inside a style sheet, so
     * currentElement always names the parent for the next copy.
     */
    private ElementDeque parentStack = new ElementDeque();
    private ParaStyle paraStyle;
    private ElementWorkbook.DefinedName definedName;
    private static Logger log = Logger.getLogger(XlsxDocHandler.class);
    private ElementWorksheet worksheet;
    private ElementTable table;
    private int size_;
    private ArrayList sharedStrings;
    private ArrayList cellStyles;
    private int tabCount;
    private Map targets;
    private PointInt cellPosition;
    private int columnIndex = 0;
    private int topRow = -1;
    private int trueCellCount;
    private int currentType = -1;
    private FontAttributes fontAttributes;
    private Border border;
    private boolean valueSet;
    private String pendingText = "";
    private ArrayList alignments;
    private int width = 0;
    private ElementBlock block;
    private ElementPict picture;
    private ElementChartNative chart;
    public Relationship relationship;
    private ExcelDrawing currentDrawing;
    private String drawingId;
    private Map nextRows;
    private boolean rootStarted;
    private boolean inSharedStrings;
    private List stackVars;
    private int elementCount;
    /**
     * Stack size of the unhandled element whose subtree is being ignored, or -1 when nothing is
     * skipped.
     */
    private int skipDepth_;
    private XlsxControl currentControl;
    private String currentName;
    // 0 = outside mc:AlternateContent, 1 = in mc:Choice, 2 = in mc:Fallback
    private int choiceState_ = 0;
    private ElementDeque docPosStack;
    protected int options;
    OpcPackageReader packageReader;
    private String sheetPath;
    private String targetPath;
    private ElementObject embeddedObject;
    private float widthFactor = 111.5F;
    private float heightFactor = 49.72F;
    private final int defaultCount = 20;
    private static TextMeasurer textMeasurer = new TextMeasurer(0);
    private boolean needsExternalLinks_ = true;
    private static Map gradientFillMap;
    private static int lastSheetIndex;
    private static int drawingCount;
    private static int pictureCount;
    private static int fontCount;
    /**
     * Paired by index with paperHeights; both tables hold ten entries.
     */
    private static final int[] paperWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    private static final int[] paperHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /**
     * docPosStack holds nested build positions; the constructor pushes the first one and points
     * its body builder at the document body.
     */
    private void pushDocPos() {
        docPosStack.add(new DocPos());
    }

    private void pushDocPosFrom(DocPos docPos) {
        docPosStack.add(new DocPos(docPos));
    }

    private void popDocPos() {
        docPosStack.popLast();
    }

    private DocPos currentDocPos() {
        return (DocPos) docPosStack.peekLast();
    }

    /**
     * Attaches a map to the newest stack entry, which is the element now being started, so its
     * descendants find their controls in that map.
     */
    private void setCurrentMap(Map map) {
        ((StackVars) stackVars.get(stackVars.size() - 1)).map = map;
    }

    public XlsxDocHandler(OpcPackageReader packageReader, int options) {
        this.packageReader = packageReader;
        // Without a package reader the template format falls back to 9, the same value load passes
        // to its own reader.
        templateFormat = packageReader != null ? packageReader.getTemplateFormat() : 9;
        document = new Document();
        document.getHeader().setTemplateFormat(templateFormat);
        document.getHeader().setWidows(true);
        document.getHeader().setAllStructures(rootElements);
        rootStarted = false;
        inSharedStrings = false;
        stackVars = new ArrayList();
        elementCount = 0;
        skipDepth_ = -1;
        currentControl = null;
        objectList = new ArrayList();
        docPosStack = new ElementDeque();
        pushDocPos();
        currentDocPos().bodyBuilder = document.getBody();
        nextRows = new HashMap();
        cellStyles = new ArrayList();
        this.options = options;
        // Defaults are set up before the external-link loop, because that loop leaves the
        // constructor through a return.
        initDefaults();
        if (packageReader != null) {
            int linkNum = 1;
            // Reads externalLink1, externalLink2 and so on until either the part or its rels entry
            // is missing; with links 1 and 2 present and 3 absent, exactly two links are added to
            // the header.
            while (true) {
                byte[] linkData = packageReader.getEntry("xl\\externalLinks\\externalLink" + linkNum + ".xml");
                byte[] relsData = packageReader.getEntry("xl\\externalLinks\\_rels\\externalLink" + linkNum + ".xml.rels");
                if (linkData == null || relsData == null)
                    return;
                document.getHeader().addExternalLink(linkData, relsData);
                linkNum++;
            }
        }
    }

    /**
     * Called to start the element - does top level processing.
     *
     * @param name
     * @param attributes
     */
    private void startRootElement(String name, XmlAttributes attributes) throws WordMLException {
        // These flags belong to the previous part, so they are cleared before the new root decides
        // which of them to set.
        inFonts_ = false;
        inStyleSheet_ = false;
        XmlElement element = new XmlElement(name);
        // The root is copied into an XmlElement, recorded and made the current parent, so that
        // style sheet children mirrored by startElement attach below it.
        copyAttributes(attributes, element);
        rootElements.add(element);
        currentElement = element;
        parentStack.add(currentElement);

        Map currentMap = null;
        inSharedStrings = false;

        // Each known root sets rootStarted so later elements of the part skip this method, and
        // picks the map whose controls handle the root's children.
        if (name.equals("cp:coreProperties")) {
            rootStarted = true;
            setCurrentMap(coreProperties);
            return; // already started
        }
        if (name.equals("x:styleSheet")) {
            inStyleSheet_ = true;
            rootStarted = true;
            setCurrentMap(styleSheetMap);
            return; // already started
        }
        if (name.equals("x:workbook")) {
            currentMap = workbookMap;
            rootStarted = true;
            setCurrentMap(currentMap);
            return; // already started
        }
        // A fresh shared-string list is started for each x:sst part, and inSharedStrings stays
        // true until the next root element arrives.
        if (name.equals("x:sst")) {
            currentMap = sharedStringsMap;
            rootStarted = true;
            inSharedStrings = true;
            sharedStrings = new ArrayList();
            setCurrentMap(currentMap);
            return; // already started
        }
        if (name.equals("x:table")) {
            currentMap = tableMap;
            rootStarted = true;
            setCurrentMap(currentMap);
            // A table part gets its own cell style and style properties, which the table controls
            // fill in while its children are read.
            normalCellStyle = new ParaStyle(getDocument().getHeader());
            tableStyleProps = new TableStyleProps();

            // The ref range is split at its colon: "A1:D10" yields start "A1" and end "D10", each
            // parsed into a cell point.
            String tableRange = attributes.getValueByName("ref");
            String endRange = tableRange.substring(tableRange.indexOf(":") + 1, tableRange.length());
            String startRange = tableRange.substring(0, tableRange.indexOf(":"));
            tableStyleProps.startp = net.evsavo.util.CellReferences.Cell.parsePoint(startRange);
            tableStyleProps.endp = net.evsavo.util.CellReferences.Cell.parsePoint(endRange);
            String headerRow = attributes.getValueByName("headerRowCount");
            // A missing headerRowCount counts as a header row, while a missing totalsRowCount
            // counts as none; headerRowCount="0" leaves firstRow unset.
            if (headerRow == null || Integer.parseInt(headerRow) > 0)
                tableStyleProps.firstRow = true;

            String totalsRow = attributes.getValueByName("totalsRowCount");
            if (totalsRow != null && Integer.parseInt(totalsRow) > 0)
                tableStyleProps.lastRow = true;

            return; // already started
        }
        if (name.equals("xdr:wsDr")) {
            currentMap = drawingMap;
            rootStarted = true;
            setCurrentMap(currentMap);
            return; // already started
        }
        if (name.equals("x:worksheet")) {
            currentMap = worksheetMap;
            rootStarted = true;
            // The first worksheet finishes the header exactly once, so the styles and lists
            // gathered from the workbook and style sheet parts are complete before any cell uses
            // them.
            if (needsExternalLinks_) {
                finishHeader();
                needsExternalLinks_ = false;
            }

            currentDocPos().bodyBuilder = document.getBody();
            // size_ from setSize selects the sheet entry read from the workbook part, which
            // supplies the new worksheet's name and hidden flag.
            ElementWorkbook.Sheet sheet = document.getHeader().getWorkbook().getSheet(size_);

            worksheet = new ElementWorksheet(document.getHeader(), sheet.getName());
            worksheet.setHidden(sheet.isHidden());
            currentDocPos().bodyBuilder.appendElement(worksheet);
            document.getHeader().addSheet(worksheet);
            setCurrentMap(currentMap);
            return; // already started
        }

        // Any other root aborts the load; startElement wraps this exception in a TinyException and
        // load unwraps it again.
        Checks.trap(); // unknown root element
        throw new WordMLException(2, name, 1);
    }

    /**
     * Marks the header complete and sets up styles, then gives each list that has a list style but
     * no sublists the definition of the list referenced by that style's paragraph list index.
     */
    private void finishHeader() {
        document.getHeader().headerComplete(true);
        setupStyles();
        for (ParaList list : (Collection<ParaList>) document.getHeader().listValues()) {
            if (list.getListStyle().isSet() && list.getNumSublist() <= 0) {
                ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
                list.assignFromStyle(document.getHeader().getListByIndex(style.getPara().getListIndex().getValue()));
            }
        }
    }

    /**
     * Returns the document being built.
     *
     * @return The document.
     */
    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void load(InputStream is) throws WordMLException, IOException {
        try {
            // Parsing feeds every part through this handler's callbacks; the reader is reset after
            // a successful parse only.
            OpcPackageReader reader = new OpcPackageReader(9, is);
            reader.parse(this);
            reader.reset();
        } catch (TinyException e) {
            // Callbacks wrap WordMLException in TinyException to cross the parser, so it is
            // unwrapped here; any other cause is wrapped together with the current nesting path
            // and element count.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            else
                throw new WordMLException(e, 2, getNestingPath(), getPositionId());
        }
    }

    /**
     * Gets the nesting string (path) of the current marked position in the doc.
     *
     * @return Nesting String.
     */
    @Override
    public String getNestingPath() {
        // Joins the open element names with a trailing slash each, e.g. x:worksheet then
        // x:sheetData gives "x:worksheet/x:sheetData/".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < stackVars.size(); i++)
            buffer.append(((StackVars) stackVars.get(i)).name).append('/');
        return buffer.substring(0, buffer.length());
    }

    /**
     * Gets the Id of the current marked position in the doc.
     *
     * @return Id.
     */
    @Override
    public int getPositionId() {
        // elementCount grows on every startElement since construction and is not cleared by
        // resetSheetState, so the id is unique across all parts.
        return elementCount;
    }

    /**
     * Returns the theme for the package. Only makes sense to call while parsing is in progress.
     *
     * @return Theme.
     */
    @Override
    public Theme getTheme() {
        return document.getHeader().getTheme();
    }

    /**
     * Sets the cell source and resets the root element state.
     *
     * @param source
     */
    @Override
    public void setCellSource(XmlSaxHandler source) {
        cellSource_ = source;
        // The next element seen is treated as the root of a new part.
        rootStarted = false;
    }

    @Override
    public void onFinish() {
    }


    @Override
    public void startElement(String strURI, String strLocalName, String strRawName, XmlAttributes attributes) throws TinyException {
        try {
            String name = resolveName(strURI, strLocalName);
            nameStack.add(strRawName);
            elementCount++;
            // The entry is pushed before the root check so that startRootElement's setCurrentMap
            // lands on the root's own entry.
            stackVars.add(new StackVars(name));
            // Cleared first so text inside an unhandled element is not sent to the previous
            // element's control.
            currentControl = null;
            if (!rootStarted) {
                startRootElement(name, attributes);
                return;
            }

            // Style sheet elements are mirrored into the XmlElement tree even when dispatch skips
            // them, because this runs before the skip test.
            if (inFonts_ || inStyleSheet_) {
                XmlElement newElement = new XmlElement(name);
                copyAttributes(attributes, newElement);
                parentStack.add(newElement);
                currentElement.addChild(newElement);
                currentElement = newElement;
            }

            // choiceState_ is set before the skip test, so it tracks mc:Choice and mc:Fallback
            // inside skipped subtrees too.
            if (name.equals("mc:Choice"))
                choiceState_ = 1;
            else if (name.equals("mc:Fallback"))
                choiceState_ = 2;

            // see if we need to ignore this
            if (skipDepth_ != -1 && stackVars.size() >= skipDepth_)
                return;
            // search backwards in the stack for the nearest map defining child elements.
            ListIterator i = stackVars.listIterator(stackVars.size() - 1);
            StackVars stackVar;
            do {
                if (!i.hasPrevious())
                    return;
                stackVar = (StackVars) i.previous();
            } while (stackVar.map == null);
            currentControl = (XlsxControl) stackVar.map.get(name);
            if (currentControl == null) {
                int pos = name.indexOf(':');
                if (pos > 0) {
                    String prefix = name.substring(0, pos);
                    // Unknown names from other prefixes are not skipped, so their children are
                    // still looked up in the same ancestor map.
                    if (prefix.equals("x") || prefix.equals("o") || prefix.equals("v")) {
                        skipDepth_ = stackVars.size(); // unhandled element in a known namespace - skip its children.
                    }
                }
                return;
            }
            currentName = name;
            currentControl.onStart(this, name, new OfficeMLReader.OfficeMLAttributes(attributes));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String strURI, String strLocalName, String strRawName) throws TinyException {
        // Popped unconditionally, keeping nameStack in step with the element nesting even for
        // skipped or unhandled elements.
        nameStack.remove(nameStack.size() - 1);
        if (inFonts_ || inStyleSheet_) {
            parentStack.remove(parentStack.size() - 1);
            // After the root is popped the stack is empty, and currentElement is left on the root.
            if (parentStack.size() != 0)
                currentElement = (XmlElement) parentStack.peekLast();

            // Indexed colors are resolved only when the style sheet closes, after its palette has
            // been read, replacing the palette index in each fill, each of the five border sides
            // and each font color.
            if (inStyleSheet_ && strLocalName.equals("styleSheet")) {
                // add any colors that are indexed to the palette color.
                ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                for (int i = 0; i < workbook.getNumFills(); i++) {
                    Background fill = workbook.getFill(i);
                    resolveIndexedColor(workbook, fill.getColorBackground());
                    resolveIndexedColor(workbook, fill.getColorPattern());
                }
                for (int i = 0; i < workbook.getNumBorders(); i++) {
                    XlsBorder border = workbook.getBorder(i);
                    resolveIndexedColor(workbook, border.getTop().getColor());
                    resolveIndexedColor(workbook, border.getRight().getColor());
                    resolveIndexedColor(workbook, border.getBottom().getColor());
                    resolveIndexedColor(workbook, border.getLeft().getColor());
                    resolveIndexedColor(workbook, border.getDiagonal().getColor());
                }
                for (int i = 0; i < workbook.getNumFonts(); i++)
                    resolveIndexedColor(workbook, workbook.getFont(i).getColor());
            }
        }

        try {
            String name = resolveName(strURI, strLocalName);

            findControl:
            if (skipDepth_ == -1) {
                ListIterator i = stackVars.listIterator(stackVars.size() - 1);
                StackVars stackVar;
                do {
                    if (!i.hasPrevious())
                        break findControl;
                    stackVar = (StackVars) i.previous();
                } while (stackVar.map == null);
                XlsxControl control = (XlsxControl) stackVar.map.get(name);
                if (control != null)
                    control.endElement(this, name);
            }

            // Popped after the callback, so the control still sees the element's entry and nesting
            // path.
            stackVars.remove(stackVars.size() - 1);
            // Cleared so that text following this element inside its parent is not routed to this
            // element's control.
            currentControl = null;

            if (name.equals("mc:Choice"))
                choiceState_ = 0;
            else if (name.equals("mc:Fallback"))
                choiceState_ = 0;
            else if (name.equals("mc:AlternateContent"))
                choiceState_ = 0;

            // Ends skipping once the skipped element itself has been popped.
            if (stackVars.size() < skipDepth_)
                skipDepth_ = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Colors that refer to a palette slot are replaced by the palette entry; others are left as
     * they are.
     */
    private void resolveIndexedColor(ElementWorkbook workbook, ColorProperty colorProperty) {
        if (colorProperty.isIndexed())
            colorProperty.setValue(workbook.getPalette(colorProperty.getIndex()));
    }

    @Override
    public void characters(char[] cbuf, int start, int len) throws TinyException {
        try {
            // Text reaches a control only while the latest started element matched one and no
            // element has ended since.
            if (currentControl != null)
                currentControl.handleText(this, currentName, new String(cbuf, start, len));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }


    @Override
    public void onPrefix(String s, String s1) throws TinyException {

    }

    @Override
    public void onComment(String s) throws TinyException {
    }


}
