package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.FormatParser;
import net.evsavo.format.sax.Attributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.CellUtils;

/**
 * xlsx document reader
 */
public class XlsxParser extends FormatParser {

    private static Map<String, TagHandler> docPropsHandlers;
    private static Map<String, TagHandler> tablePartHandlers;
    private static Map<String, TagHandler> cellHandlers3;
    private static Map<String, TagHandler> fontHandlers;
    private static Map<String, TagHandler> fontPropHandlers;
    private static Map<String, TagHandler> fillHandlers;
    private static Map<String, TagHandler> drawingFromHandlers;

    static {
        // Content-type handlers are built before the per-element maps. Every map here is static
        // and shared by all parser instances.
        initContentTypeHandlers();
        initHandlers();
        docPropsHandlers = new HashMap<String, TagHandler>();
        docPropsHandlers.put("dc:creator", new CreatorHandler());
        docPropsHandlers.put("dc:description", new DescriptionHandler());
        docPropsHandlers.put("dc:keywords", new KeywordsHandler());
        docPropsHandlers.put("dc:subject", new SubjectHandler());
        docPropsHandlers.put("dc:title", new TitleHandler());


        cellHandlers2 = new HashMap<String, TagHandler>();
        sheetHandlers2 = new HashMap<String, TagHandler>();
        sheetHandlers2.put("x:workbookPr", new WorkbookPrHandler());
        sheetHandlers2.put("x:bookViews", new BookViewsHandler());
        sheetHandlers2.put("x:sheets", new SheetsHandler());
        sheetHandlers2.put("x:definedNames", new DefinedNamesHandler());
        sheetHandlers2.put("x:workbookProtection", new WorkbookProtectionHandler());
        sheetHandlers2.put("x:pivotCaches", new PivotCachesHandler());
        headerHandlers = new HashMap<String, TagHandler>();
        headerHandlers.put("x:definedName", new DefinedNameHandler());
        firstSheetHandlers = new HashMap<String, TagHandler>();
        firstSheetHandlers.put("x:workbookView", new WorkbookViewHandler());
        cellStyleHandlers = new HashMap<String, TagHandler>();
        cellStyleHandlers.put("x:numFmts", new NumFmtsHandler());
        cellStyleHandlers.put("x:fonts", new FontsHandler());
        cellStyleHandlers.put("x:fills", new FillsHandler());
        cellStyleHandlers.put("x:cellStyleXfs", new CellStyleXfsHandler());
        cellStyleHandlers.put("x:cellXfs", new CellXfsHandler());
        cellStyleHandlers.put("x:cellStyles", new CellStylesHandler());
        cellStyleHandlers.put("x:dxf", new DxfHandler());                // DIFFERENTIAL: for conditional formatting
        cellStyleHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
        cellStyleHandlers.put("x:borders", new BordersHandler());
        cellStyleHandlers.put("x:colors", new ColorsHandler());
        cellStyleHandlers.put("x:tableStyle", new TableStyleHandler());
        cellStyleHandlers.put("x:dxfs", new DxfsHandler());
        cellStyleHandlers.put("x:tableStyles", new TableStylesHandler());

        dxfHandlers = new HashMap<String, TagHandler>();
        dxfHandlers.put("x:dxf", new DxfHandler());

        borderHandlers = new HashMap<String, TagHandler>();
        borderHandlers.put("x:border", new BorderHandler());
        borderHandlers.put("x:fill", new FillHandler());
        // Inside a differential format, patternFill goes to PatternFillHandler2, which writes into
        // the table style instead of the workbook fills.
        borderHandlers.put("x:patternFill", new PatternFillHandler2());
        borderHandlers.put("x:font", new DxfFontHandler());
        borderHandlers.put("x:numFmt", new NumFmtHandler());
        borderHandlers.put("x:alignment", new AlignmentHandler());

        tableStyleHandlers = new HashMap<String, TagHandler>();
        tableStyleHandlers.put("x:tableStyle", new TableStyleHandler());
        tableStyleHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
        cellHandlers3 = new HashMap<String, TagHandler>();
        cellHandlers3.put("x:numFmt", new NumFmtHandler());
        fontHandlers = new HashMap<String, TagHandler>();
        fontHandlers.put("x:font", new FontHandler());
        fontPropHandlers = new HashMap<String, TagHandler>();
        fontPropHandlers.put("x:b", new FontBoldHandler());
        fontPropHandlers.put("x:charset", new FontCharsetHandler());
        fontPropHandlers.put("x:color", new FontColorHandler());
        fontPropHandlers.put("x:family", new FontFamilyHandler());
        fontPropHandlers.put("x:i", new FontItalicHandler());
        fontPropHandlers.put("x:name", new FontNameHandler());
        fontPropHandlers.put("x:scheme", new SchemeHandler());
        fontPropHandlers.put("x:strike", new FontStrikeHandler());
        fontPropHandlers.put("x:sz", new FontSizeHandler());
        fontPropHandlers.put("x:u", new FontUnderlineHandler());
        fontPropHandlers.put("x:vertAlign", new FontVertAlignHandler());
        fillHandlers = new HashMap<String, TagHandler>();
        fillHandlers.put("x:fill", new FillHandler());
        patternHandlers = new HashMap<String, TagHandler>();
        patternHandlers.put("x:patternFill", new PatternFillHandler());
        patternHandlers.put("x:gradientFill", new GradientFillHandler());
        fillBorderHandlers = new HashMap<String, TagHandler>();
        fillBorderHandlers.put("x:border", new BorderHandler());
        sideHandlers = new HashMap<String, TagHandler>();
        sideHandlers.put("x:left", new LeftBorderHandler());
        sideHandlers.put("x:top", new TopBorderHandler());
        sideHandlers.put("x:right", new RightBorderHandler());
        sideHandlers.put("x:bottom", new BottomBorderHandler());
        sideHandlers.put("x:vertical", new VerticalBorderHandler());
        sideHandlers.put("x:horizontal", new HorizontalBorderHandler());
        sideHandlers.put("x:diagonal", new DiagonalBorderHandler());
        colorHandlers = new HashMap<String, TagHandler>();
        colorHandlers.put("x:color", new BorderColorHandler());
        patternColorHandlers = new HashMap<String, TagHandler>();
        patternColorHandlers.put("x:fgColor", new FgColorHandler());
        patternColorHandlers.put("x:bgColor", new BgColorHandler());
        stopHandlers = new HashMap<String, TagHandler>();
        stopHandlers.put("x:stop", new GradientStopHandler());
        gradientColorHandlers = new HashMap<String, TagHandler>();
        gradientColorHandlers.put("x:color", new StopColorHandler());
        xfHandlers = new HashMap<String, TagHandler>();
        xfHandlers.put("x:xf", new XfHandler());
        alignHandlers = new HashMap<String, TagHandler>();
        alignHandlers.put("x:alignment", new AlignmentHandler());
        alignHandlers.put("x:protection", new ProtectionHandler());
        cellStyleNameHandlers = new HashMap<String, TagHandler>();
        cellStyleNameHandlers.put("x:cellStyle", new CellStyleHandler());
        indexedColorHandlers = new HashMap<String, TagHandler>();
        indexedColorHandlers.put("x:indexedColors", new IndexedColorsHandler());
        rgbColorHandlers = new HashMap<String, TagHandler>();
        rgbColorHandlers.put("x:rgbColor", new RgbColorHandler());
        sharedStringHandlers = new HashMap<String, TagHandler>();
        sharedStringHandlers.put("x:si", new SharedStringItemHandler());
        textHandlers = new HashMap<String, TagHandler>();
        textHandlers.put("x:t", new TextHandler());
        textHandlers.put("x:r", new RunHandler());
        runHandlers = new HashMap<String, TagHandler>();
        runHandlers.put("x:rPr", new RunPropsHandler());
        runHandlers.put("x:t", new TextHandler());
        richFontHandlers = new HashMap<String, TagHandler>();
        richFontHandlers.put("x:b", new RunBoldHandler());
        richFontHandlers.put("x:u", new RunUnderlineHandler());
        richFontHandlers.put("x:i", new RunItalicHandler());
        richFontHandlers.put("x:sz", new RunSizeHandler());
        richFontHandlers.put("x:color", new RunColorHandler());
        richFontHandlers.put("x:rFont", new RunFontHandler());
        richFontHandlers.put("x:family", new RunFamilyHandler());
        richFontHandlers.put("x:charset", new RunCharsetHandler());
        richFontHandlers.put("x:vertAlign", new RunVertAlignHandler());
        anchorHandlers = new HashMap<String, TagHandler>();
        anchorHandlers.put("xdr:oneCellAnchor", new OneCellAnchorHandler());
        anchorHandlers.put("xdr:twoCellAnchor", new TwoCellAnchorHandler());
        anchorHandlers.put("mc:AlternateContent", new DrawingAlternateContentHandler());
        choiceHandlers = new HashMap<String, TagHandler>();
        choiceHandlers.put("mc:Choice", new DrawingChoiceHandler());
        // A one-cell anchor gives its size through xdr:ext instead of an end cell, so this map has
        // no xdr:to. The two-cell map below has xdr:to instead of xdr:ext.
        drawingFromHandlers = new HashMap<String, TagHandler>();
        drawingFromHandlers.put("xdr:from", new FromHandler());
        drawingFromHandlers.put("xdr:ext", new ExtHandler());
        drawingFromHandlers.put("xdr:pic", new PicHandler());
        drawingFromHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
        drawingToHandlers = new HashMap<String, TagHandler>();
        drawingToHandlers.put("xdr:from", new FromHandler());
        drawingToHandlers.put("xdr:to", new ToHandler());
        drawingToHandlers.put("xdr:pic", new PicHandler());
        drawingToHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
        positionHandlers = new HashMap<String, TagHandler>();
        positionHandlers.put("xdr:col", new AnchorColHandler());
        positionHandlers.put("xdr:colOff", new AnchorColOffHandler());
        positionHandlers.put("xdr:row", new AnchorRowHandler());
        positionHandlers.put("xdr:rowOff", new AnchorRowOffHandler());
        positionHandlers2 = new HashMap<String, TagHandler>();
        positionHandlers2.put("xdr:col", new AnchorColHandler());
        positionHandlers2.put("xdr:colOff", new AnchorColOffHandler());
        positionHandlers2.put("xdr:row", new AnchorRowHandler());
        positionHandlers2.put("xdr:rowOff", new AnchorRowOffHandler());
        pictureHandlers = new HashMap<String, TagHandler>();
        pictureHandlers.put("xdr:nvPicPr", new NvPicPrHandler());
        pictureHandlers.put("xdr:blipFill", new BlipFillHandler());
        drawingPropHandlers = new HashMap<String, TagHandler>();
        drawingPropHandlers.put("xdr:cNvPr", new DrawingPropsHandler());
        blipHandlers = new HashMap<String, TagHandler>();
        blipHandlers.put("a:blip", new BlipHandler());
        graphicHandlers = new HashMap<String, TagHandler>();
        graphicHandlers.put("a:graphic", new GraphicHandler());
        graphicHandlers.put("xdr:nvGraphicFramePr", new NvGraphicFramePrHandler());
        drawingPropHandlers2 = new HashMap<String, TagHandler>();
        drawingPropHandlers2.put("xdr:cNvPr", new DrawingPropsHandler());
        graphicDataHandlers = new HashMap<String, TagHandler>();
        graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());
        chartHandlers = new HashMap<String, TagHandler>();
        chartHandlers.put("c:chart", new ChartHandler());

        sheetRootHandlers = new HashMap<String, TagHandler>();
        sheetRootHandlers.put("x:sheet", new SheetHandler());

        worksheetHandlers = new HashMap<String, TagHandler>();
        worksheetHandlers.put("x:sheetPr", new SheetPrHandler());
        worksheetHandlers.put("x:sheetViews", new SheetViewsHandler());
        worksheetHandlers.put("x:sheetFormatPr", new SheetFormatPrHandler());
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

        tablePartHandlers = new HashMap<String, TagHandler>();
        tablePartHandlers.put("x:tablePart", new TablePartHandler());

        oleHandlers = new HashMap<String, TagHandler>();
        oleHandlers.put("x:oleObject", new OleObjectHandler());
        oleHandlers.put("mc:AlternateContent", new OleAlternateContentHandler());
        oleChoiceHandlers = new HashMap<String, TagHandler>();
        oleChoiceHandlers.put("mc:Choice", new OleChoiceHandler());
        oleObjectHandlers = new HashMap<String, TagHandler>();
        oleObjectHandlers.put("x:oleObject", new ChoiceOleObjectHandler());
        objectPrHandlers = new HashMap<String, TagHandler>();
        objectPrHandlers.put("x:objectPr", new ObjectPrHandler());
        anchorTagHandlers = new HashMap<String, TagHandler>();
        anchorTagHandlers.put("x:anchor", new OleAnchorHandler());
        oleFromHandlers = new HashMap<String, TagHandler>();
        // OLE object anchors reuse the drawing from/to handlers.
        oleFromHandlers.put("x:from", new FromHandler());
        oleFromHandlers.put("x:to", new ToHandler());

        tableHandlers = new HashMap<String, TagHandler>();
        tableHandlers.put("x:table", new TableHandler());
        tableHandlers.put("x:autoFilter", new TableRangeHandler());
        tableHandlers.put("x:tableStyleInfo", new TableStyleInfoHandler());

        sheetViewHandlers = new HashMap<String, TagHandler>();
        sheetViewHandlers.put("x:sheetView", new SheetViewHandler());
        paneHandlers = new HashMap<String, TagHandler>();
        paneHandlers.put("x:pane", new PaneHandler());
        pageSetUpHandlers = new HashMap<String, TagHandler>();
        pageSetUpHandlers.put("x:pageSetUpPr", new PageSetUpPrHandler());
        colHandlers = new HashMap<String, TagHandler>();
        colHandlers.put("x:col", new ColHandler());
        rowHandlers = new HashMap<String, TagHandler>();
        rowHandlers.put("x:row", new RowHandler());
        hyperlinkHandlers = new HashMap<String, TagHandler>();
        hyperlinkHandlers.put("x:hyperlink", new HyperlinkHandler());
        mergeHandlers = new HashMap<String, TagHandler>();
        mergeHandlers.put("x:mergeCell", new MergeCellHandler());
        headerFooterHandlers = new HashMap<String, TagHandler>();
        headerFooterHandlers.put("x:oddHeader", new OddHeaderHandler());
        headerFooterHandlers.put("x:evenHeader", new EvenHeaderHandler());
        headerFooterHandlers.put("x:firstHeader", new FirstHeaderHandler());
        headerFooterHandlers.put("x:oddFooter", new OddFooterHandler());
        headerFooterHandlers.put("x:evenFooter", new EvenFooterHandler());
        headerFooterHandlers.put("x:firstFooter", new FirstFooterHandler());
        breakHandlers = new HashMap<String, TagHandler>();
        // Row and column breaks share the tag name "x:brk", so they are told apart only by which
        // map is active.
        breakHandlers.put("x:brk", new RowBreakHandler());
        breakHandlers2 = new HashMap<String, TagHandler>();
        breakHandlers2.put("x:brk", new ColBreakHandler());
        cellTagHandlers = new HashMap<String, TagHandler>();
        cellTagHandlers.put("x:c", new CellHandler());
        formulaHandlers = new HashMap<String, TagHandler>();
        formulaHandlers.put("x:f", new FormulaHandler());
        // A cell can hold an inline string instead of a value, so x:is sits beside x:f and x:v.
        formulaHandlers.put("x:is", new InlineStringHandler());
        formulaHandlers.put("x:v", new ValueHandler());
        pivotHandlers = new HashMap<String, TagHandler>();
        pivotHandlers.put("x:pivotCache", new PivotCacheHandler());
    }

    private boolean firstSheet = true;

    private static Map<String, ColorAttributes> namedColors;

    private static int colorIndexA;
    private static int colorIndexB;
    private static int colorIndexC;
    private static int colorIndexD;

    public ArrayList<TableStyle> tableStyles2;
    public TableStyle tableStyle;

    private boolean inStyleSheetFills;

    /**
     * Default no-op callbacks; each handler overrides only the events it needs.
     */
    private static class TagHandler {
        void onCharacters(XlsxParser parser, String qName, String ch) {
        }

        void onStart(XlsxParser parser, String qName, Attributes atts) throws WordMLException, TinyException {
        }

        void onEnd(XlsxParser parser, String qName) throws TinyException, WordMLException {
        }
    }

    private ListWrapper nameStack = new ListWrapper();
    private ListWrapper objectStack = new ListWrapper();
    private net.evsavo.util.xml.ElementContainer currentContainer;

    /**
     * A null handler map marks a frame with no child handlers, and end-handler lookup passes over
     * it.
     */
    private static class NamedHandlers {
        public String name;
        public Map<String, TagHandler> handlers;

        public NamedHandlers(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

    public net.evsavo.format.ParseContext context;
    private List<XlsxParser.NamedHandlers> contextStack;
    /**
     * A value of -1 means no subtree is being skipped. Otherwise it is the stack depth at which
     * skipping began.
     */
    private int skipDepth;

    private TagHandler currentHandler;

    /**
     * keep track of alternate content
     */
    private int alternateDepth = 0;

    protected int state;

    private boolean inStyleSheet;

    /**
     * The from, to and size points all start at (0, 0), so any anchor part that never appears
     * reads as zero. Margins start at zero as well.
     */
    private static class AnchoredPicture {
        public String name;
        public ElementPict picture = new ElementPict();
        public PointInt from;
        public PointInt to;
        public PointInt size;
        ElementDrawing drawing;

        public AnchoredPicture() {
            picture.horizontalPosition = new net.evsavo.document.element.drawing.HorizontalPosition((byte) 2);
            picture.verticalPosition = new net.evsavo.document.element.drawing.VerticalPosition((byte) 2);
            picture.setMargins(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            from = new PointInt(0, 0);
            to = new PointInt(0, 0);
            size = new PointInt(0, 0);
            drawing = null;
        }
    }

    @Override
    public void characters(char[] buf, int offset, int len) {
        // Character data is dropped when no handler is active.
        if (currentHandler != null)
            currentHandler.onCharacters(this, currentTagName, new String(buf, offset, len));
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void endElement(String namespaceURI, String lName, String qName) throws TinyException {
        // The name and object stacks are popped on every end tag, so they stay in step with
        // element nesting.
        nameStack.remove(nameStack.size() - 1);
        objectStack.remove(objectStack.size() - 1);
        if (inStyleSheetFills || inStyleSheet) {
            // After the pop, the current container goes back to the parent's object, as long as
            // one remains.
            if (objectStack.size() != 0)
                currentContainer = (net.evsavo.util.xml.ElementContainer) objectStack.last();
            // Indexed colors are resolved only when the whole styleSheet element closes, so every
            // palette entry read anywhere in the stylesheet is in place before fills, borders and
            // fonts look one up.
            if (inStyleSheet)
                if (lName.equals("styleSheet")) {
                    ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                    for (int ind = 0; ind < workbook.getFillCount(); ind++) {
                        Background bkgnd = workbook.getFill(ind);
                        ColorProperty clrBkgnd = resolveIndexedColor(workbook, bkgnd.getBackgroundColor());
                        ColorProperty clrPattern = resolveIndexedColor(workbook, bkgnd.getPatternColor());
                        // A fill is replaced only when at least one of its colors is indexed;
                        // fills with no indexed color keep the object that was read.
                        if (clrPattern != null || clrBkgnd != null)
                            workbook.setFill(ind, bkgnd.copyWith(clrPattern, clrBkgnd, null, null, null, null));
                    }
                    for (int ind = 0; ind < workbook.getBorderCount(); ind++) {
                        net.evsavo.document.element.excel.CellBorders brdr = workbook.getBorder(ind);
                        ColorProperty clr = resolveIndexedColor(workbook, brdr.getLeft().getColor());
                        // Each side is rebuilt only when its own color is indexed; otherwise it
                        // stays null here and is passed as null to copyWith.
                        Border left = (clr == null) ? null : brdr.getLeft().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getTop().getColor());
                        Border top = (clr == null) ? null : brdr.getTop().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getRight().getColor());
                        Border right = (clr == null) ? null : brdr.getRight().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getBottom().getColor());
                        Border bottom = (clr == null) ? null : brdr.getBottom().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getDiagonal().getColor());
                        Border diaganal = (clr == null) ? null : brdr.getDiagonal().copyWith(null, null, clr);
                        // The border is replaced only if at least one side had an indexed color.
                        if (left != null || top != null || right != null || bottom != null || diaganal != null)
                            workbook.setBorder(ind, brdr.copyWith(left, top, right, bottom, diaganal));
                    }
                    for (int ind = 0; ind < workbook.getFontCount(); ind++) {
                        net.evsavo.document.element.excel.CellFont font = workbook.getFont(ind);
                        ColorProperty clr = resolveIndexedColor(workbook, font.color);
                        // Fonts without an indexed color are left untouched.
                        if (clr != null) {
                            net.evsavo.env.Monitor.check();
                            workbook.setFont(ind, font.copyWith(null, null, clr, null, null, null, null, null));
                        }
                    }
                }
        }
        try {
            String name = getQualifiedName(namespaceURI, lName);
            // The sheet is finished before the end-handler lookup, so trimming and padding happen
            // as soon as the worksheet element closes.
            if (name.equals("x:worksheet"))
                finishSheet();  // finish off the sheet
            // Children of an element run only while nothing is being skipped (skipDepth of -1).
            // The iterator opens at size - 1, so the first previous() returns the parent frame's
            // map. For example, with a stack of 4 frames the lookup starts at index 2. Frames with
            // null maps are passed over. The first frame that has a map decides, even when it
            // holds no handler for this name.
            if (skipDepth == -1) {
                ListIterator<XlsxParser.NamedHandlers> it = contextStack.listIterator(contextStack.size() - 1);
                while (it.hasPrevious()) {
                    NamedHandlers var = it.previous();
                    Map<String, TagHandler> h = var.handlers;
                    if (h == null)
                        continue;
                    TagHandler ctrl = h.get(name);
                    if (ctrl != null)
                        ctrl.onEnd(this, name);
                    break;
                }
            }
            // The frame is popped only after its end handler has run, so that handler still sees
            // the context it started in.
            contextStack.remove(contextStack.size() - 1);
            // Cleared so that character data after the close tag is not sent to the handler of the
            // element that just ended.
            currentHandler = null;
            // Closing any mc:Choice, mc:Fallback or mc:AlternateContent element resets
            // alternateDepth to 0.
            if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent"))
                alternateDepth = 0;
            // Skipping ends once the stack has shrunk below the depth where it began. For example,
            // with skipDepth 5, popping down to 4 frames lets end handlers run again.
            if (contextStack.size() < skipDepth)
                skipDepth = -1;
        } catch (WordMLException e1) {
            throw new TinyException(e1);
        }
    }

    /**
     * Completes the current sheet's table. An optional aggressive trim removes trailing empty
     * cells; then every row is padded to the widest row using gridAfter and widthAfter.
     */
    private void finishSheet() {
        ElementTable table = this.table;
        // If there is no table or it has no rows, nothing is trimmed, padded or completed.
        if (table == null || table.getRowCount() == 0)
            return;
        if (trimAggressively) {
            for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                ElementRow row = table.getRow(rowOn);
                int colIndexTrimStart = row.getCellCount();
                // The scan runs from the right and stops at the first cell that has a value, a
                // formula or content, spans more than one column, or is merged. For example, in a
                // six-cell row where only cells 4 and 5 are blank, colIndexTrimStart ends at 4 and
                // 2 cells are removed.
                for (int colOn = row.getCellCount() - 1; colOn >= 0; colOn--) {
                    ElementCell cell = row.getCell(colOn);
                    if (cell.getValue() != null)
                        break;
                    if (cell.getFormula() != null)
                        break;
                    if (!cell.isEmpty(true))
                        break;
                    if (cell.getColumnSpan() > 1)
                        break;
                    if (cell.isMerged())
                        break;
                    colIndexTrimStart = colOn;
                }
                if (colIndexTrimStart < row.getCellCount()) {
                    row.removeCells(colIndexTrimStart, row.getCellCount() - colIndexTrimStart);
                }
            }
        }
        table.setTrimAggressively(trimAggressively);
        // The widest row is measured after trimming, so trimmed cells do not widen the sheet.
        int maxCells = getMaxCellCount(table);
        this.worksheet.setColumnCount(maxCells);
        // finish off any missing cells
        for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
            ElementRow row = table.getRow(rowOn);
            // For example, with maxCells 5 and a row of 3 cells that are 1440 twips wide each,
            // gridAfter becomes 2 and widthAfter becomes 2880.
            int numCellsShort = maxCells - row.getCellCount();
            if (numCellsShort > 0) {
                if (this.worksheet != null) {
                    int twipsAfter = 0;
                    for (int column = row.getCellCount(); column < maxCells; column++)
                        twipsAfter += this.worksheet.getColumnWidth(column);
                    row.getProps().setWidthAfter(twipsAfter);
                }
                row.getProps().setGridAfter(numCellsShort);
            }
        }
        table.complete();
    }

    /**
     * Returns null for a missing or non-indexed color, and callers read null as "leave unchanged".
     * For an indexed color it returns the palette color and keeps the index with it.
     */
    private ColorProperty resolveIndexedColor(ElementWorkbook workbook, ColorProperty clr) {
        return (clr == null || !clr.isIndexed()) ? null : new ColorProperty(workbook.getPaletteColor(clr.getIndex()), clr.getIndex());
    }

    /**
     * SAX may deliver an element's text in several chunks, so each chunk is appended to what was
     * stored before. The same applies to the other header-text handlers.
     */
    private static class CreatorHandler extends TagHandler {
        @Override
        public void onCharacters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setCreator(parser.document.getHeader().getCreator() + ch);
        }
    }


    private static class DescriptionHandler extends TagHandler {
        @Override
        public void onCharacters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + ch);
        }
    }

    private static class KeywordsHandler extends TagHandler {
        @Override
        public void onCharacters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + ch);
        }
    }

    private static class SubjectHandler extends TagHandler {
        @Override
        public void onCharacters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + ch);
        }
    }

    private static class SchemeHandler extends TagHandler {
        @Override
        public void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.fontScheme = atts.getValue("val");
        }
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
     * Marks the header as inside a sheet before resetting per-sheet state.
     */
    private void beginSheet() {
        document.getHeader().setInSheet(true);
        resetSheet();
    }

    /**
     * Splits a ref such as "A1:D10" at the colon into "A1" and "D10" and converts both to points.
     * The range is stored on new table style props, or set through withRange on the props already
     * present.
     */
    private static class TableRangeHandler extends TagHandler {
        @Override
        public void onStart(XlsxParser parser, String qName, Attributes atts) {
            // A paragraph style is created here if none exists yet.
            if (parser.paraStyle == null)
                parser.paraStyle = ParaStyle.create(parser.getDocument().getHeader(), 1);
            String location = atts.getValue("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellUtils.CellRef.toPoint(startp);
            PointInt ptEnd = CellUtils.CellRef.toPoint(endp);
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);
        }
    }

    /**
     * The description and name are always recorded. A description that starts with "<wr:" or
     * "</wr:" is also parsed as a tag, and a parse failure is rethrown as WordMLException with the
     * file name and row index.
     */
    private static class DrawingPropsHandler extends TagHandler {
        @Override
        void onStart(XlsxParser parser, String qName, Attributes atts) throws WordMLException {
            String desc = atts.getValue("descr");
            parser.drawingInfos.setDescription(desc);
            parser.drawingInfos.setName(atts.getValue("name"));
            if (desc != null && ((desc.startsWith("<wr:") || desc.startsWith("</wr:")))) {
                try {
                    BaseTag tag = BaseTag.factory(desc, 0, true);
                    tag.reduceToObjectAttributes();
                    parser.drawingInfos.setTag(tag);
                } catch (TagException te) {
                    throw new WordMLException(te, 2, parser.getFilename(), parser.rowIndex2);
                }
            }
        }
    }

    /**
     * The graphic frame's cNvPr is handled by the same DrawingPropsHandler that pictures use.
     */
    private static class NvGraphicFramePrHandler extends TagHandler {
        @Override
        void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.setChildHandlers(XlsxParser.drawingPropHandlers2);
        }
    }

    /**
     * Inside a table style the fill goes to that style's current props. Otherwise it is appended
     * to the workbook's fill list, so its position in document order becomes its index, as read by
     * getFill.
     */
    private static class PatternFillHandler extends TagHandler {
        @Override
        void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.setChildHandlers(XlsxParser.patternColorHandlers);
            String type = atts.getValue("patternType");
            if (parser.tableStyle != null)
                parser.tableStyle.getCurrentProps().setFill(new Background(type));
            else
                parser.getDocument().getHeader().getWorkbook().addFill(new Background(type));
        }
    }

    /**
     * Needs tableStyle to be set. It is registered only under borderHandlers, beside the
     * differential-format children.
     */
    private static class PatternFillHandler2 extends TagHandler {
        @Override
        void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.setChildHandlers(XlsxParser.patternColorHandlers);
            String type = atts.getValue("patternType");
            Background lastFill = new Background(type);
            // Unlike PatternFillHandler, this one never adds to the workbook fill list.
            parser.tableStyle.getCurrentProps().setFill(lastFill);
        }
    }

    private static class CellFormula {
        public PointInt cell;
        public String formula;

        private CellFormula(PointInt refCell, String formula) {
            this.cell = refCell;
            this.formula = formula;
        }
    }

    // default page sizes in twips
    private static final int[] defaultPageWidths = new int[]{12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};
    /**
     * Widths and heights are paired by index, so both arrays must keep the same length and order.
     * For example, 12240 x 15840 twips is 8.5 x 11 inches at 1440 twips per inch.
     */
    private static final int[] defaultPageHeights = new int[]{15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};

    /**
     * store table information
     * check table element for correct values
     * create table
     *
     * @param tableAttributes attributes from current tag
     */
    private void addTableDefinition(net.evsavo.format.AttributeMap tableAttributes) {
        // Requires a workbook, a current sheet, and both ref and displayName attributes. Table
        // names must be unique within the workbook.
        assert getWorkbook() != null && getCurrentSheet() != null && tableAttributes.get("ref") != null && tableAttributes.get("displayName") != null;
        net.evsavo.format.xlsx.XlsxTable table = new net.evsavo.format.xlsx.XlsxTable();
        table.setName(tableAttributes.get("displayName"));
        table.setRange(tableAttributes.get("ref"));
        String sheetName = getCurrentSheet().getName();
        assert sheetName != null && sheetName.length() > 0 : sheetName;
        table.setSheetName(sheetName);
        // Adding a second table with the same display name would trip this assertion.
        assert getWorkbook().getTable(table.getName()) == null;
        getWorkbook().addTable(table);
        assert getWorkbook().getTable(table.getName()) == table;
    }

    /**
     * Maps each package part's content type to the handler for that part's single root element.
     * Template and macro-enabled workbooks share the plain workbook map.
     */
    private static void initContentTypeHandlers() {
        Map<String, TagHandler> coreFileProperties = new HashMap<>();
        coreFileProperties.put("cp:coreProperties", new CorePropertiesHandler());
        Map<String, TagHandler> styles = new HashMap<>();
        styles.put("x:styleSheet", new StyleSheetHandler());
        Map<String, TagHandler> workbook = new HashMap<>();
        workbook.put("x:workbook", new WorkbookHandler());
        Map<String, TagHandler> sharedStringTable = new HashMap<>();
        sharedStringTable.put("x:sst", new SharedStringTableHandler());
        Map<String, TagHandler> tableDefinition = new HashMap<>();
        tableDefinition.put("x:table", new TablePartRootHandler());
        Map<String, TagHandler> drawings = new HashMap<>();
        drawings.put("xdr:wsDr", new DrawingRootHandler());
        Map<String, TagHandler> worksheet = new HashMap<>();
        worksheet.put("x:worksheet", new WorksheetHandler());
        contentTypeHandlers = new HashMap<>();
        contentTypeHandlers.put("application/vnd.openxmlformats-package.core-properties+xml", coreFileProperties);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", styles);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", workbook);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template.main+xml", workbook);
        contentTypeHandlers.put("application/vnd.ms-excel.sheet.macroEnabled.main+xml", workbook);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", sharedStringTable);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml", tableDefinition);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.drawing+xml", drawings);
        contentTypeHandlers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", worksheet);
    }
}
