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
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.HorzAnchor;
import net.evsavo.document.element.drawing.VertAnchor;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.BaseParser;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.Relationship;
import net.evsavo.format.ZipArchive;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellRefs;
import net.evsavo.util.LocaleNames;
import net.evsavo.util.xml.XmlAttribute2;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Iterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.NumberFormat2;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;
import net.evsavo.util.Units;
import org.apache.commons.io.IOUtils;
import net.evsavo.document.element.excel.BorderSet;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.format.FormatContext;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.TableStyles;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.excel.CellAlignment;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.CellProtection;
import net.evsavo.document.element.excel.NamedStyle;
import net.evsavo.format.AttributeMap;
import net.evsavo.util.SheetRefs;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.PageHeader;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.excel.CellStyle;
import net.evsavo.document.element.excel.ExcelFont;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.env.Trap;
import net.evsavo.util.ExcelRef;
import net.evsavo.xmlreport.TextMetrics;
import java.io.File;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.element.ElementObject;
import net.evsavo.util.CellRef;
import java.util.Locale;
import net.evsavo.document.TextDirection;
import org.apache.log4j.Logger;

/**
 * xlsx document reader
 */
public class XlsxParser extends FormatParser {

    /**
     * Handler maps keyed by qualified tag name, such as "x:font". They are static, built once by
     * the static initializer and shared by all parser instances, so most handlers keep their
     * per-document values on the parser they are passed.
     */
    private static Map<String, TagHandler> docPropsHandlers;
    private static Map<String, TagHandler> tablePartHandlers;
    private static Map<String, TagHandler> cellHandlers3;
    private static Map<String, TagHandler> fontHandlers;
    private static Map<String, TagHandler> fontPropHandlers;
    private static Map<String, TagHandler> fillHandlers;
    private static Map<String, TagHandler> drawingFromHandlers;
    private static Map<String, TagHandler> borderHandlers;
    private static Map<String, TagHandler> headerFooterHandlers;
    private static Map<String, TagHandler> rowHandlers;
    private static Map<String, TagHandler> sharedStringHandlers;
    private static Map<String, TagHandler> tableHandlers;
    private static Map<String, TagHandler> worksheetHandlers;
    private static Map<String, TagHandler> xfHandlers;
    private static Map<String, TagHandler> sheetHandlers2;
    private static Map<String, TagHandler> patternHandlers;

    static {
        // The content-type root maps are built before any per-tag map, and initHandlers runs next,
        // ahead of the assignments below.
        initContentTypeHandlers();
        initHandlers();
        // Core-property tags. Their handlers append each characters chunk to the header field,
        // because a SAX parser may deliver one element's text in several pieces.
        docPropsHandlers = new HashMap<String, TagHandler>();
        docPropsHandlers.put("dc:creator", new CreatorHandler());
        docPropsHandlers.put("dc:description", new DescriptionHandler());
        docPropsHandlers.put("dc:keywords", new KeywordsHandler());
        docPropsHandlers.put("dc:subject", new SubjectHandler());
        docPropsHandlers.put("dc:title", new TitleHandler());


        cellHandlers2 = new HashMap<String, TagHandler>();
        // Direct children of the workbook root. x:definedNames and x:bookViews get further one-tag
        // maps for their items just below.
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
        // Children of the styleSheet root. Some tags, such as x:dxf, x:tableStyle and
        // x:tableStyleElement, are also entered in the more specific maps below, so they are
        // recognized whichever map is active for the parent.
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

        // Items of x:dxfs, pushed by DxfsHandler.
        dxfHandlers = new HashMap<String, TagHandler>();
        dxfHandlers.put("x:dxf", new DxfHandler());

        // Pushed by BordersHandler for x:borders, and also holding the children of a differential
        // format: x:border for border sets, x:fill, x:patternFill and x:font, whose handlers write
        // into the open table style, plus x:numFmt and x:alignment.
        borderHandlers = new HashMap<String, TagHandler>();
        borderHandlers.put("x:border", new BorderHandler());
        borderHandlers.put("x:fill", new FillHandler());
        borderHandlers.put("x:patternFill", new PatternFillHandler2());
        borderHandlers.put("x:font", new DxfFontHandler());
        borderHandlers.put("x:numFmt", new NumFmtHandler());
        borderHandlers.put("x:alignment", new AlignmentHandler());

        // Table style list items; each x:tableStyle holds x:tableStyleElement entries that point
        // at differential formats by dxfId.
        tableStyleHandlers = new HashMap<String, TagHandler>();
        tableStyleHandlers.put("x:tableStyle", new TableStyleHandler());
        tableStyleHandlers.put("x:tableStyleElement", new TableStyleElementHandler());
        cellHandlers3 = new HashMap<String, TagHandler>();
        cellHandlers3.put("x:numFmt", new NumFmtHandler());
        // x:fonts holds x:font entries, and each font's property tags are routed through
        // fontPropHandlers; FontHandler's start and end bracket them into one workbook font.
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
        // x:fills holds x:fill entries, and a fill holds either a pattern fill or a gradient fill,
        // both mapped in patternHandlers.
        fillHandlers = new HashMap<String, TagHandler>();
        fillHandlers.put("x:fill", new FillHandler());
        patternHandlers = new HashMap<String, TagHandler>();
        patternHandlers.put("x:patternFill", new PatternFillHandler());
        patternHandlers.put("x:gradientFill", new GradientFillHandler());
        // Border edge tags for one x:border. The left, top and right handlers each store a
        // finished Border on the parser when they end, built from the values readBorderStyle and
        // the color handler leave behind.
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
        // The single color child of a border edge.
        colorHandlers = new HashMap<String, TagHandler>();
        colorHandlers.put("x:color", new BorderColorHandler());
        // Foreground and background color children of a pattern fill.
        patternColorHandlers = new HashMap<String, TagHandler>();
        patternColorHandlers.put("x:fgColor", new FgColorHandler());
        patternColorHandlers.put("x:bgColor", new BgColorHandler());
        // Gradient fills list x:stop entries, and each stop carries one x:color.
        stopHandlers = new HashMap<String, TagHandler>();
        stopHandlers.put("x:stop", new GradientStopHandler());
        gradientColorHandlers = new HashMap<String, TagHandler>();
        gradientColorHandlers.put("x:color", new StopColorHandler());
        // x:cellXfs and x:cellStyleXfs both hold x:xf items. CellXfsHandler sets inCellXfs while
        // its list is open, and the format, alignment and protection handlers read it to pick the
        // target list.
        xfHandlers = new HashMap<String, TagHandler>();
        xfHandlers.put("x:xf", new XfHandler());
        // Children of an x:xf.
        alignHandlers = new HashMap<String, TagHandler>();
        alignHandlers.put("x:alignment", new AlignmentHandler());
        alignHandlers.put("x:protection", new ProtectionHandler());
        // Named cell styles, then the custom palette: x:indexedColors holds x:rgbColor entries.
        cellStyleNameHandlers = new HashMap<String, TagHandler>();
        cellStyleNameHandlers.put("x:cellStyle", new CellStyleHandler());
        indexedColorHandlers = new HashMap<String, TagHandler>();
        indexedColorHandlers.put("x:indexedColors", new IndexedColorsHandler());
        rgbColorHandlers = new HashMap<String, TagHandler>();
        rgbColorHandlers.put("x:rgbColor", new RgbColorHandler());
        // Shared-string items: each x:si holds plain x:t text or rich runs x:r, and a run carries
        // its own properties in x:rPr before its text.
        sharedStringHandlers = new HashMap<String, TagHandler>();
        sharedStringHandlers.put("x:si", new SharedStringItemHandler());
        textHandlers = new HashMap<String, TagHandler>();
        textHandlers.put("x:t", new TextHandler());
        textHandlers.put("x:r", new RunHandler());
        runHandlers = new HashMap<String, TagHandler>();
        runHandlers.put("x:rPr", new RunPropsHandler());
        runHandlers.put("x:t", new TextHandler());
        // Run property tags inside x:rPr of a rich-text run.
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
        // Anchors at the root of a drawing part. mc:AlternateContent is mapped so its mc:Choice
        // branch can be read; choiceHandlers has no entry for mc:Fallback.
        anchorHandlers = new HashMap<String, TagHandler>();
        anchorHandlers.put("xdr:oneCellAnchor", new OneCellAnchorHandler());
        anchorHandlers.put("xdr:twoCellAnchor", new TwoCellAnchorHandler());
        anchorHandlers.put("mc:AlternateContent", new DrawingAlternateContentHandler());
        choiceHandlers = new HashMap<String, TagHandler>();
        choiceHandlers.put("mc:Choice", new DrawingChoiceHandler());
        // Children of an anchor: drawingFromHandlers pairs xdr:from with xdr:ext,
        // drawingToHandlers pairs it with xdr:to, and both accept a picture or a graphic frame.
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
        // Cell position tags inside xdr:from and xdr:to; the two maps hold the same entries.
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
        // Picture parts: the non-visual properties carry the name and description, and the blip
        // fill carries the image relationship.
        pictureHandlers = new HashMap<String, TagHandler>();
        pictureHandlers.put("xdr:nvPicPr", new NvPicPrHandler());
        pictureHandlers.put("xdr:blipFill", new BlipFillHandler());
        drawingPropHandlers = new HashMap<String, TagHandler>();
        drawingPropHandlers.put("xdr:cNvPr", new DrawingPropsHandler());
        blipHandlers = new HashMap<String, TagHandler>();
        blipHandlers.put("a:blip", new BlipHandler());
        // A graphic frame holds its non-visual properties and an a:graphic, whose a:graphicData
        // may hold a c:chart reference.
        graphicHandlers = new HashMap<String, TagHandler>();
        graphicHandlers.put("a:graphic", new GraphicHandler());
        graphicHandlers.put("xdr:nvGraphicFramePr", new NvGraphicFramePrHandler());
        drawingPropHandlers2 = new HashMap<String, TagHandler>();
        drawingPropHandlers2.put("xdr:cNvPr", new DrawingPropsHandler());
        graphicDataHandlers = new HashMap<String, TagHandler>();
        graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());
        chartHandlers = new HashMap<String, TagHandler>();
        chartHandlers.put("c:chart", new ChartHandler());

        // Root of the sheet list.
        sheetRootHandlers = new HashMap<String, TagHandler>();
        sheetRootHandlers.put("x:sheet", new SheetHandler());

        // Children of a worksheet root, from sheet properties and views through cell data, merges,
        // page setup and header/footer to drawings, OLE objects, table parts and protection.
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

        // OLE objects may be wrapped in mc:AlternateContent; inside its mc:Choice the object, its
        // x:objectPr and its x:anchor with x:from and x:to are mapped in turn.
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
        oleFromHandlers.put("x:from", new FromHandler());
        oleFromHandlers.put("x:to", new ToHandler());

        // Root and children of a table definition part.
        tableHandlers = new HashMap<String, TagHandler>();
        tableHandlers.put("x:table", new TableHandler());
        tableHandlers.put("x:autoFilter", new TableRangeHandler());
        tableHandlers.put("x:tableStyleInfo", new TableStyleInfoHandler());

        // Sheet view with its pane, page setup properties, columns and rows.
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
        // Hyperlink and merge items, the six header/footer kinds, and row and column page breaks,
        // which need separate maps because both use the tag x:brk.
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
        breakHandlers.put("x:brk", new RowBreakHandler());
        breakHandlers2 = new HashMap<String, TagHandler>();
        breakHandlers2.put("x:brk", new ColBreakHandler());
        // Cells within a row, and the formula, inline string and value children of a cell.
        cellTagHandlers = new HashMap<String, TagHandler>();
        cellTagHandlers.put("x:c", new CellHandler());
        formulaHandlers = new HashMap<String, TagHandler>();
        formulaHandlers.put("x:f", new FormulaHandler());
        formulaHandlers.put("x:is", new InlineStringHandler());
        formulaHandlers.put("x:v", new ValueHandler());
        // Pivot cache references in the workbook.
        pivotHandlers = new HashMap<String, TagHandler>();
        pivotHandlers.put("x:pivotCache", new PivotCacheHandler());
    }

    /**
     * Set until the first worksheet element is seen; WorksheetHandler then calls finishWorksheet
     * once and clears it.
     */
    private boolean firstSheet = true;

    /**
     * Color names to RGB values, filled by initNamedColors; hyphenated and joined spellings such
     * as dark-blue and darkblue map to the same value.
     */
    private static Map<String, ColorAttributes> namedColors;

    /**
     * Scratch values for anchor positions. The from/to handlers zero them at their start, the
     * position text handlers fill them, and the end handlers read A and C as column and row and B
     * and D as their offsets. Being static, they are shared by all parser instances.
     */
    private static int colorIndexA;
    private static int colorIndexB;
    private static int colorIndexC;
    private static int colorIndexD;

    /**
     * Differential styles in document order; DxfEntryHandler looks one up by its dxfId, so a
     * style's position here must match its index in x:dxfs.
     */
    public ArrayList<TableStyle> tableStyles2;
    /**
     * Set by TableStyleHandler when a differential style starts; fill, font, alignment and number
     * format handlers test it to choose between writing into the style and into the workbook
     * lists.
     */
    public TableStyle tableStyle;

    /**
     * While set, endElement resyncs currentContainer from objectStack after each pop, as it does
     * inside the stylesheet.
     */
    private boolean inStyleSheetFills;

    /**
     * Base for every tag handler, with three callback families left empty so subclasses override
     * only what they need: onStart/onCharacters/onEnd fed with SAX Attributes, and two
     * startElement/characters/endElement forms taking BaseParser.AttributeMap or AttributeMap. In
     * this class, endElement calls onEnd and characters calls onCharacters.
     */
    private static class TagHandler {
        void onCharacters(XlsxParser parser, String qName, String ch) {
        }

        void onStart(XlsxParser parser, String qName, Attributes atts) throws WordMLException, TinyException {
        }

        void onEnd(XlsxParser parser, String qName) throws TinyException, WordMLException {
        }

        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {}
        void characters(XlsxParser parser, String qName, String text) {}
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {}

        void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException, TinyException {
        }
    }

    /**
     * Parallel stacks with one entry per open element; endElement pops both before anything else,
     * so each start tag must push exactly one entry onto each.
     */
    private ListWrapper nameStack = new ListWrapper();
    private ListWrapper objectStack = new ListWrapper();
    /**
     * Tracks the top of objectStack while inside the stylesheet; endElement refreshes it after
     * each pop.
     */
    private net.evsavo.util.xml.ElementContainer currentContainer;

    /**
     * One contextStack entry: the element name and the handler map for its children, left null
     * until a handler selects one. endElement skips entries whose map is null and looks up the
     * closing tag in the nearest map it finds.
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
    /**
     * One entry per open element, with the innermost last; endElement searches it from just below
     * the top.
     */
    private List<XlsxParser.NamedHandlers> contextStack;
    /**
     * -1 when no subtree is being skipped. While set, endElement dispatches no end handlers, and
     * skipping ends once contextStack becomes shallower than this depth.
     */
    private int skipDepth = -1;

    /**
     * Receives the characters of the innermost element; it is cleared at every end tag, so text
     * after a child's end is not delivered to that child.
     */
    private TagHandler currentHandler;

    /**
     * keep track of alternate content
     */
    private int alternateDepth = 0;

    protected int state;

    /**
     * True from the start to the end of the styleSheet root (ScopeFlagHandler sets and clears it);
     * endElement runs its palette pass only while it is set.
     */
    private boolean inStyleSheet;

    /**
     * Working record for one anchored picture: where it starts and ends in cell coordinates and
     * its size, with an optional drawing that replaces the picture when set.
     */
    private static class AnchoredPicture {
        public String name;
        public ElementPict picture = new ElementPict();
        public PointInt from;
        public PointInt to;
        public PointInt size;
        ElementDrawing drawing;

        /**
         * Positions get mode 2 and zero margins, and all points start at the origin, so a missing
         * from, to or ext element leaves zeros rather than null.
         */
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

    /**
     * Forwards text to the handler of the innermost element, if any. The buffer slice is copied
     * into a new String, and because SAX may split one element's text over several calls, handlers
     * append rather than assign.
     */
    @Override
    public void characters(char[] buf, int offset, int len) {
        if (currentHandler != null)
            currentHandler.onCharacters(this, currentTagName, new String(buf, offset, len));
    }

    /**
     * Namespace mappings are not tracked; tag lookups use the qualified names built by
     * getQualifiedName instead.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Closes one element: pops the name and object stacks, finishes the stylesheet or worksheet
     * when its root closes, runs the end handler found in the parent's handler map, then pops
     * contextStack and clears per-element state. A WordMLException from a handler is rethrown
     * wrapped in TinyException, the only checked type this SAX callback declares.
     */
    @Override
    public void endElement(String namespaceURI, String lName, String qName) throws TinyException {
        // Both stacks pop first and unconditionally, so a start tag that pushed nothing would
        // unbalance them.
        nameStack.remove(nameStack.size() - 1);
        objectStack.remove(objectStack.size() - 1);
        if (inStyleSheetFills || inStyleSheet) {
            // After the pop, further stylesheet content goes to the container now on top of
            // objectStack, if the stack is not empty.
            if (objectStack.size() != 0)
                currentContainer = (net.evsavo.util.xml.ElementContainer) objectStack.last();
            if (inStyleSheet)
                if (lName.equals("styleSheet")) {
                    ElementWorkbook workbook = getDocument().getHeader().getWorkbook();
                    // A fill is replaced only when at least one of its two colors was indexed; the
                    // copy takes both resolved values and null for the remaining slots. Example: a
                    // fill whose background is indexed 10 and whose pattern color is RGB gets
                    // clrBkgnd from palette entry 10 while clrPattern is null.
                    for (int ind = 0; ind < workbook.getFillCount(); ind++) {
                        Background bkgnd = workbook.getFill(ind);
                        ColorProperty clrBkgnd = resolveIndexedColor(workbook, bkgnd.getBackgroundColor());
                        ColorProperty clrPattern = resolveIndexedColor(workbook, bkgnd.getPatternColor());
                        if (clrPattern != null || clrBkgnd != null)
                            workbook.setFill(ind, bkgnd.copyWith(clrPattern, clrBkgnd, null, null, null, null));
                    }
                    // Each edge whose color is indexed is copied with the palette color; other
                    // edges are passed as null, and the set is written back only if at least one
                    // edge was copied.
                    for (int ind = 0; ind < workbook.getBorderCount(); ind++) {
                        net.evsavo.document.element.excel.CellBorders brdr = workbook.getBorder(ind);
                        ColorProperty clr = resolveIndexedColor(workbook, brdr.getLeft().getColor());
                        Border left = (clr == null) ? null : brdr.getLeft().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getTop().getColor());
                        Border top = (clr == null) ? null : brdr.getTop().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getRight().getColor());
                        Border right = (clr == null) ? null : brdr.getRight().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getBottom().getColor());
                        Border bottom = (clr == null) ? null : brdr.getBottom().copyWith(null, null, clr);
                        clr = resolveIndexedColor(workbook, brdr.getDiagonal().getColor());
                        Border diaganal = (clr == null) ? null : brdr.getDiagonal().copyWith(null, null, clr);
                        if (left != null || top != null || right != null || bottom != null || diaganal != null)
                            workbook.setBorder(ind, brdr.copyWith(left, top, right, bottom, diaganal));
                    }
                    // Fonts with an indexed color are copied with the palette color, and
                    // Monitor.check runs once for each such font.
                    for (int ind = 0; ind < workbook.getFontCount(); ind++) {
                        net.evsavo.document.element.excel.CellFont font = workbook.getFont(ind);
                        ColorProperty clr = resolveIndexedColor(workbook, font.color);
                        if (clr != null) {
                            net.evsavo.env.Monitor.check();
                            workbook.setFont(ind, font.copyWith(null, null, clr, null, null, null, null, null));
                        }
                    }
                }
        }
        try {
            // A closing worksheet root finalizes its table before the end handler runs.
            String name = getQualifiedName(namespaceURI, lName);
            if (name.equals("x:worksheet"))
                finishSheet();  // finish off the sheet
            // End handlers are dispatched only when no subtree is being skipped.
            if (skipDepth == -1) {
                // The iterator starts just below the top entry, which belongs to the element now
                // closing; its handler lives in the parent's map. Example: with entries for
                // x:workbook, x:sheets and x:sheet, the first previous() returns the x:sheets
                // entry, whose map holds the x:sheet handler. Entries with a null map are passed
                // over, and the loop stops at the first non-null map even if it has no handler for
                // the tag. The stack must hold at least the closing element's entry.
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
            // The closing element's own context entry is dropped, and no handler receives
            // characters until the next start tag sets one.
            contextStack.remove(contextStack.size() - 1);
            currentHandler = null;
            // Leaving any alternate-content element ends alternate-content mode, so anchors after
            // it capture their XML again.
            if (name.equals("mc:Choice") || name.equals("mc:Fallback") || name.equals("mc:AlternateContent"))
                alternateDepth = 0;
            // Skipping stops once the stack is shallower than the depth where it began.
            if (contextStack.size() < skipDepth)
                skipDepth = -1;
        } catch (WordMLException e1) {
            throw new TinyException(e1);
        }
    }

    /**
     * Finalizes the current worksheet table: optionally trims trailing empty cells from each row,
     * records the widest row as the worksheet's column count, pads shorter rows with grid-after
     * space, then completes the table. Does nothing when no table exists or it has no rows.
     */
    private void finishSheet() {
        ElementTable table = this.table;
        if (table == null || table.getRowCount() == 0)
            return;
        // With aggressive trimming, each row loses its run of trailing cells that hold no value,
        // no formula and no content, and that neither span columns nor belong to a merge.
        if (trimAggressively) {
            for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                ElementRow row = table.getRow(rowOn);
                int colIndexTrimStart = row.getCellCount();
                // The scan runs from the last cell leftward and stops at the first cell that must
                // stay. Example: in a row of five cells where only the second holds a value, the
                // scan passes cells 4, 3 and 2, stops at index 1, and cells 2 to 4 are removed.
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
        // The column count is taken after trimming, so removed cells do not widen the sheet.
        table.setTrimAggressively(trimAggressively);
        int maxCells = getMaxCellCount(table);
        this.worksheet.setColumnCount(maxCells);
        // finish off any missing cells
        for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
            ElementRow row = table.getRow(rowOn);
            // Rows shorter than the widest get no real cells; instead they record how many grid
            // columns follow them and how wide those are. Example: with five columns and a row of
            // three cells, gridAfter is 2 and widthAfter is the width of column 3 plus that of
            // column 4.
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
        // Completion comes last, after trimming and padding have settled every row.
        table.complete();
    }

    /**
     * Returns the palette color for an indexed color, keeping its index, or null when the color is
     * absent or not indexed; callers treat null as no change. Example: a color with index 10
     * becomes new ColorProperty(workbook.getPaletteColor(10), 10).
     */
    private ColorProperty resolveIndexedColor(ElementWorkbook workbook, ColorProperty clr) {
        return (clr == null || !clr.isIndexed()) ? null : new ColorProperty(workbook.getPaletteColor(clr.getIndex()), clr.getIndex());
    }

    /**
     * Appends creator text to the header, so repeated characters calls for one element add up to
     * the full value.
     */
    private static class CreatorHandler extends TagHandler {
        @Override
        public void onCharacters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setCreator(parser.document.getHeader().getCreator() + ch);
        }
    }


    /**
     * Same append pattern for the description.
     */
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

    /**
     * Keeps the subject in two places, one per callback family: onCharacters appends to the
     * header, characters to the document root.
     */
    private static class SubjectHandler extends TagHandler {
        @Override
        public void onCharacters(XlsxParser parser, String qName, String ch) {
            parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + ch);
        }

        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getRoot().setSubject(parser.document.getRoot().getSubject() + text);
        }
    }

    /**
     * Stores the scheme of the font being read; FontHandler's start resets it and its end passes
     * it into the new XlsFont.
     */
    private static class SchemeHandler extends TagHandler {
        @Override
        public void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.fontScheme = atts.getValue("val");
        }
    }

    /**
     * Asserts, only when assertions are enabled, that a document exists before returning its
     * header.
     */
    private DocHeader getDocHeader() {
        assert getDocument() != null;
        return getDocument().getHeader();
    }

    private ElementWorkbook getWorkbook() {
        assert getDocHeader() != null;
        return getDocHeader().getWorkbook();
    }

    /**
     * Marks the header as being inside a sheet, then calls resetSheet.
     */
    private void beginSheet() {
        document.getHeader().setInSheet(true);
        resetSheet();
    }

    /**
     * Reads a range reference such as ref="B2:D5" into start and end points and stores them in
     * tableStyleProps, creating it or replacing it with withRange's copy; a paragraph style is
     * created first if none exists. The three overrides differ only in attribute API, style
     * factory and reference parser.
     */
    private static class TableRangeHandler extends TagHandler {
        @Override
        public void onStart(XlsxParser parser, String qName, Attributes atts) {
            if (parser.paraStyle == null)
                parser.paraStyle = ParaStyle.create(parser.getDocument().getHeader(), 1);
            String location = atts.getValue("ref");
            // The text after the colon is the end cell and the text before it the start cell, so
            // "B2:D5" yields "B2" and "D5". The ref must contain a colon, since with none
            // substring(0, -1) throws StringIndexOutOfBoundsException.
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellUtils.CellRef.toPoint(startp);
            PointInt ptEnd = CellUtils.CellRef.toPoint(endp);
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);
        }

        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (parser.paraStyle == null) {
                parser.paraStyle = ParaStyle.createDefault(parser.getDocument().getHeader(), 1);
            }

            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellRefs.Converter.toPoint(startp);
            PointInt ptEnd = CellRefs.Converter.toPoint(endp);

            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);

        }

        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            if (parser.paraStyle == null)
                parser.paraStyle = ParaStyle.create(parser.getDocument().getHeader(), 1);
            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = ExcelRef.CellRef.parsePoint(startp);
            PointInt ptEnd = ExcelRef.CellRef.parsePoint(endp);
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);
        }
    }

    /**
     * Copies a drawing's description and name from xdr:cNvPr. A description starting with a "<wr:"
     * or "</wr:" tag is also parsed into a BaseTag, reduced to its object attributes and attached;
     * a TagException is rethrown as WordMLException carrying the file name and rowIndex2.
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

        /**
         * Same as onStart, but writing to pictElement.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            String alt = attrs.getAttribute("descr");
            parser.pictElement.setDescription(alt);
            parser.pictElement.setName(attrs.getAttribute("name"));
            if (alt != null && (alt.startsWith("<wr:") || alt.startsWith("</wr:"))) {
                try {
                    BaseTag tag2 = BaseTag.factory(alt, 0, true);
                    tag2.reduceToObjectAttributes();
                    parser.pictElement.setTag(tag2);
                } catch (TagException te) {
                    throw new WordMLException(te, 2, parser.getFileName(), parser.rowIndex2);
                }
            }
        }
    }

    /**
     * Routes the xdr:cNvPr inside a frame's non-visual properties to DrawingPropsHandler.
     */
    private static class NvGraphicFramePrHandler extends TagHandler {
        @Override
        void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.setChildHandlers(XlsxParser.drawingPropHandlers2);
        }
    }

    /**
     * Starts a pattern fill from its patternType and then reads its fgColor and bgColor children.
     * The fill goes to the open table style's current properties when one exists; otherwise it is
     * appended to the workbook fills, one entry per pattern fill.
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

        /**
         * The AttributeMap form reads colors straight onto the current background through
         * readBackground; a null result leaves the stored background unchanged.
         */
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            Background bkgnd = parser.tableStyle != null ? parser.tableStyle.getCurrentPart().getBackground()
                    : parser.getDocument().getHeader().getSpreadsheetProps().getLastFill();
            bkgnd = parser.readBackground(attrs, bkgnd, true);
            if (bkgnd != null) {
                if (parser.tableStyle != null) {
                    parser.tableStyle.getCurrentPart().setBackground(bkgnd);
                } else {
                    parser.getDocument().getHeader().getSpreadsheetProps().setLastFill(bkgnd);
                }
            }
        }
    }

    /**
     * Pattern fill inside a differential format: the fill always goes to the open table style, so
     * tableStyle must be set when this runs.
     */
    private static class PatternFillHandler2 extends TagHandler {
        @Override
        void onStart(XlsxParser parser, String qName, Attributes atts) {
            parser.setChildHandlers(XlsxParser.patternColorHandlers);
            String type = atts.getValue("patternType");
            Background lastFill = new Background(type);
            parser.tableStyle.getCurrentProps().setFill(lastFill);
        }
    }

    /**
     * The master cell of a shared formula and its text; FormulaHandler shifts the references in
     * this text by each later cell's distance from the master.
     */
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
     * Indexed by paperSize minus one, together with defaultPageWidths; ConnectorHandler accepts
     * paperSize 1 to 10. Example: paperSize 9 reads index 8, giving 11906 wide by 16838 high, and
     * landscape swaps the two.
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
        // The asserts, active only with -ea, require a workbook, a current sheet with a non-empty
        // name, and both ref and displayName; a second table with the same display name trips the
        // uniqueness check.
        assert getWorkbook() != null && getCurrentSheet() != null && tableAttributes.get("ref") != null && tableAttributes.get("displayName") != null;
        net.evsavo.format.xlsx.XlsxTable table = new net.evsavo.format.xlsx.XlsxTable();
        table.setName(tableAttributes.get("displayName"));
        table.setRange(tableAttributes.get("ref"));
        String sheetName = getCurrentSheet().getName();
        assert sheetName != null && sheetName.length() > 0 : sheetName;
        table.setSheetName(sheetName);
        assert getWorkbook().getTable(table.getName()) == null;
        // Registration is by display name, which is what getTable looks up.
        getWorkbook().addTable(table);
        assert getWorkbook().getTable(table.getName()) == table;
    }

    /**
     * Maps each package part content type to the root-tag map for that part. The normal, template
     * and macro-enabled main workbook types share one map, so they are read the same way; a part
     * whose type has no entry gets no root map from here.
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

    private static Map<String, TagHandler> cellHandlers2;
    private static Map<String, TagHandler> workbookHandlers;
    private static Map<String, TagHandler> sheetHandlers;
    private static Map<String, TagHandler> stylesHandlers;
    private static Map<String, TagHandler> drawingHandlers;
    private static Map<String, TagHandler> commentHandlers;
    private static Map<String, TagHandler> themeHandlers;
    private Document document;
    /**
     * Format version that several font, run and color handlers compare with 9 and 11, taking a
     * separate path for those two values.
     */
    private int excelVersion;
    /**
     * Cell properties seen so far, keyed by hashCode; CellHandler2 reuses a stored entry as the
     * base for any later cell whose properties hash the same.
     */
    private Map<Integer, ElementCellProps> cellProps = new HashMap<Integer, ElementCellProps>();
    private int currentRow;
    private FontAttributes currentFont;
    /**
     * Image path to the index returned by addImage, so an image referenced from several places is
     * added to the document only once.
     */
    private Map<String, Integer> imageIndexByName = new HashMap<String, Integer>();
    /**
     * Set by ListStartHandler for the length of a list item; RunHandler then marks runs suppressed
     * and always appends or merges them instead of reusing the last run.
     */
    private boolean inListItem;
    private Border currentBorder;
    /**
     * Bit 1 keeps the WR_DATA sheet: while it is clear, sheet entries named WR_DATA are dropped
     * from the workbook; while set, SheetRowHandler copies that sheet's first-column text into the
     * header data.
     */
    protected int parseFlags;
    private ZipArchive zipFile;
    private String currentTarget;
    /**
     * Collected for one drawing anchor: the part it came from, its top-left cell, its bottom-right
     * cell, its size in twips, and a parsed diagram drawing that, when set, is placed instead of
     * the picture.
     */
    private static class DrawingInfo {
        public String name;
        public ElementPict picture = new ElementPict();
        public PointInt topLeft;
        public PointInt size;
        public PointInt bottomRight;
        ElementDrawing drawing;

        /**
         * Anchors start in mode 2 with zero margins and all points at the origin.
         */
        public DrawingInfo() {
            picture.horzAnchor = new HorzAnchor((byte) 2);
            picture.vertAnchor = new VertAnchor((byte) 2);
            picture.setMargins(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            topLeft = new PointInt(0, 0);
            size = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            drawing = null;
        }
    }
    /**
     * Master cell and text of a shared formula.
     */
    private static class SharedFormula {
        public PointInt refCell;
        public String formula;

        private SharedFormula(PointInt refCell, String formula) {
            this.refCell = refCell;
            this.formula = formula;
        }
    }
    /**
     * Parses the element text as an integer into the static colorIndexA slot; non-numeric text
     * throws NumberFormatException.
     */
    private static class BoldHandler2 extends TagHandler {
        @Override
        void characters(XlsxParser parser, String qName, String text) {
            colorIndexA = Integer.parseInt(text);
        }
    }
    /**
     * Switches the child map to sectionHandlers.
     */
    private static class SectionStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(sectionHandlers);
        }
    }
    private static class FillHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            // outside a table style every fill starts as a new entry
            if (parser.tableStyle == null) {
                parser.getDocument().getHeader().getSpreadsheetProps().addFill(new Background(0));
            }
            // Runs whether or not a table style is open, so fill children are always handled by
            // patternHandlers.
            parser.setProcedures(patternHandlers);
        }
    }
    /**
     * Collects a page-break column from its 1-based id into columnIndexes as a 0-based index, so
     * id "3" adds 2. ColumnListHandler creates the list beforehand and hands it to the table when
     * its element ends.
     */
    private static class ColumnIndexHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String col = attrs.getAttribute("id");
            parser.columnIndexes.add(Integer.parseInt(col) - 1);
        }

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String col = attrs.getAttribute("id");
            parser.columnIndexes.add(Integer.parseInt(col) - 1);
        }
    }
    /**
     * Marks the parser as inside a list item and starts a fresh listBodies list; endElement clears
     * the flag. The two startElement forms differ in which handler map the children get.
     */
    private static class ListStartHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser,qName,attrs);
            parser.inListItem = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(pictureHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            super.endElement(parser,qName);
            parser.inListItem = false;
        }

        private ListStartHandler() {
            super();
           }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException, TinyException {
            super.startElement(c, tag, attr);
            c.inListItem = true;
            c.listBodies = new ArrayList<ListBody>();
            c.pushHandlers(listHandlers);
        }
    }
    /**
     * Hands the cell's children to cellContentHandlers or, in the AttributeMap form, pushes
     * cellHandlers.
     */
    private static class CellHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser,qName,attrs);
            parser.setProcedures(cellContentHandlers);
        }

        private CellHandler() {
            super();
           }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException, TinyException {
            super.startElement(c, tag, attr);
            c.pushHandlers(cellHandlers);
        }
    }
    /**
     * Loads each image the theme refers to through its relationships; other relationship types
     * trap. A null theme, or one with no relationships, loads nothing.
     */
    public void loadTheme(Theme theme){
        if (theme == null)
            return;
        if (theme.getRelationships() == null)
            return;

        for (Relationship relationship : theme.getRelationships()) {
            if (relationship.getRelationshipType()
                    .equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                loadImage(relationship.getTargetPath());
            }
            else{
                Diagnostics.trap();
            }
        }
    }
    /**
     * Maps a relationship target relative to a sub-part to its package path and adds the image
     * once. Example: "../media/image1.png" loses everything up to the last "../" and becomes
     * "xl/media/image1.png". A path already in imageIndexByName is not read again.
     */
    private void loadImage(String filename) {
        int index = filename.lastIndexOf("../");
        if (index != -1)
            filename = filename.substring(index + 3);
        filename = "xl/" + filename;
        if (imageIndexByName.containsKey(filename))
            return;
        byte[] data = zipFile.readBytes(filename);
        int ind = document.getHeader().addImage(filename, HtmlImage.stringToTypeNoError(filename), data, false);
        imageIndexByName.put(filename, ind);
    }
    /**
     * Copies every SAX attribute, by qualified name and value, in order onto the element.
     */
    private static void copyAttributes(XmlAttributes attrs, XmlElement2 element) {
        for (int i = 0; i < attrs.getLength(); i++) {
            element.addAttribute(new XmlAttribute2(attrs.getQName(i), attrs.getValue(i)));
        }
    }
    /**
     * Header, footer, author, keywords and comments text each arrive as characters and are
     * appended to their header field the same way.
     */
    private static class HeaderTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setHeaderText(parser.document.getHeader().getHeaderText() + text);
        }

        private HeaderTextHandler() {
            super();
           }
    }
    private static class FooterTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setFooterText(parser.document.getHeader().getFooterText() + text);
        }

        private FooterTextHandler() {
            super();
           }
    }
    private static class AuthorTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
        }

        private AuthorTextHandler() {
            super();
           }
    }
    private static class DocKeywordsHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
        }
    }
    private static class CommentTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setComments(parser.document.getHeader().getComments() + text);
        }
    }
    /**
     * Registers a font by the name in val and keeps the entry addFont returns as currentFont.
     * Child tags are routed only when the header's font table is not locked.
     */
    private static class FontHandler2 extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            FontAttributes font = new FontAttributes();
            font.setName(attrs.getAttribute("val"));
            parser.currentFont = parser.document.getHeader().addFont(font);
            if (!parser.document.getHeader().isFontTableLocked())
                parser.setProcedures(cellHandlers2);
        }

        /**
         * For versions 9 and 11, currentFont outlives the end tag so RunHandler.endElement can
         * apply its name to the run and then clear it; other versions clear it here.
         */
        @Override
        void endElement(XlsxParser parser, String qName) {
            if (parser.excelVersion != 9 && parser.excelVersion != 11) {
                parser.currentFont = null;
            }
        }
    }
    /**
     * Stores the point size doubled and rounded half up. Example: val "11" gives 22, and val
     * "11.25" gives 22.5 + 0.5, which truncates to 23.
     */
    private static class FontSizeHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontSize = (int) (Float.parseFloat(attributes.getAttribute("val")) * 2.0F + 0.5F);
            }
    }
    /**
     * Maps the family numbers 0 to 5 in val onto the document model's family codes; any other
     * value fails the assertion. Nothing happens when no font is being read.
     */
    private static class AccessHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (parser.currentFont == null)
                return;

            String family = attrs.getAttribute("val");
            switch (family) {
                case "0":
                    parser.currentFont.setFamily(8);
                    break;
                case "1":
                    parser.currentFont.setFamily(6);
                    break;
                case "2":
                    parser.currentFont.setFamily(4);
                    break;
                case "3":
                    parser.currentFont.setFamily(3);
                    break;
                case "4":
                    parser.currentFont.setFamily(5);
                    break;
                case "5":
                    parser.currentFont.setFamily(2);
                    break;
                default:
                    AssertException._assert(false);
                    break;
            }
        }
    }
    /**
     * A rich-text run: startElement begins a new character format copied from the base format and
     * routes children to fontHandlers; endElement decides whether that format becomes a new run,
     * merges into the previous one, or is dropped as identical to it.
     */
    private static class RunHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar = new ElementChar(parser.currentState().baseChar);
            parser.currentState().currentChar.spreadsheet = true;
            // Inside a list item the run's text is suppressed on the state.
            if (parser.inListItem) {
                parser.currentState().suppressed = true;
            }
            parser.setProcedures(fontHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            // For versions 9 and 11 the font registered by FontHandler2 is applied by name here
            // and then released.
            if (parser.excelVersion == 9 || parser.excelVersion == 11) {
                if (parser.currentFont != null)
                    parser.currentState().currentChar.setFont(new FontProperty(parser.currentFont.getName()));
                parser.currentFont = null;
            }
            // A new or merged format is needed inside a list item or when the format differs from
            // the last run's. If the container's last element is type 3, which TextRunHandler
            // treats as an ElementChar, the format merges into lastChar; otherwise it is appended
            // and becomes lastChar. An identical format just reuses lastChar.
            if (parser.inListItem || !parser.currentState().currentChar.equals(parser.currentState().lastChar)) {
                Element elemLast = parser.currentElement();
                if (elemLast != null && elemLast.getType() == 3) {
                    parser.currentState().lastChar.merge(parser.currentState().currentChar);
                    parser.currentState().currentChar = parser.currentState().lastChar;
                } else {
                    parser.currentState().container.appendChild(parser.currentState().currentChar);
                    parser.currentState().lastChar = parser.currentState().currentChar;
                }
            } else {
                parser.currentState().currentChar = parser.currentState().lastChar;
            }
        }
    }
    /**
     * Sets the current run's color by priority: a theme index with optional tint, then, for
     * versions 9 and 11 only, an rgb value trimmed to six digits or an indexed palette color. With
     * no theme attribute under another version, nothing is set.
     */
    private static class ColorHandler4 extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String color = null;
            Integer[] tintShade;
            String tint;
            // With a table style open, a tint triggers a trap, but the color built is the same as
            // in the general theme branch below.
            if(parser.tableStyle!=null){
                String atr = attrs.getAttribute("theme");
                if (atr != null){
                    int ind = Integer.parseInt(atr);
                    RgbProperty clr = new RgbProperty(parser.getDocument().getHeader().getTheme().getColor(ind));
                    tint = attrs.getAttribute("tint");
                    if (tint != null){
                        Diagnostics.trap();
                        tintShade = ColorProperty.splitTint(tint);
                    }
                    else
                        tintShade = new Integer[]{null,null};
                    parser.currentState().currentChar
                            .setColor(new ColorProperty(clr,atr,tintShade[0],tintShade[1]));
                        return;
                }
            }

            String atr = attrs.getAttribute("theme");
            if (atr != null){
                int ind = Integer.parseInt(atr);
                RgbProperty clr = new RgbProperty(parser.getDocument().getHeader().getTheme().getColor(ind));
                // ColorProperty.splitTint splits the tint into the two values the ColorProperty
                // takes; without a tint both are null.
                tint = attrs.getAttribute("tint");
                if (tint != null){
                    tintShade = ColorProperty.splitTint(tint);
                }
                else
                    tintShade = new Integer[]{null,null};
                parser.currentState().currentChar
                    .setColor(new ColorProperty(clr,atr,tintShade[0],tintShade[1]));
                    return;
            }

            if (parser.excelVersion == 9 || parser.excelVersion == 11) {
                color = attrs.getAttribute("rgb");
                // An rgb longer than six characters keeps its last six, so "FF1F497D" becomes
                // "1F497D". An rgb of six characters or fewer is kept as is, but the indexed
                // attribute is still consulted and wins when present.
                if (color != null && color.length() > 6)
                    color = color.substring(color.length() - 6);
                else {
                    String index = attrs.getAttribute("indexed");
                    if (index != null) {
                        int clrIndex = Integer.parseInt(index);
                        // The index is looked up in the workbook palette and kept in the property.
                        RgbColor rgb = parser.getDocument().getHeader()
                                .getSpreadsheetProps().getIndexedColor(clrIndex);
                        parser.currentState().currentChar
                            .setColor(new ColorProperty(new RgbColor(rgb), clrIndex));
                        return;
                    }
                }
            }
            // Reached with a null color when neither a theme nor a usable rgb or index was given.
            if(color==null)
                return;
            parser.currentState().currentChar.setColor(new ColorProperty(color));
        }
    }
    /**
     * Turns bold on for the current run; no val attribute is read.
     */
    private static class ToggleOnHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar.setBold(ToggleProp.ON);
        }
    }
    /**
     * Turns italic on for the current run.
     */
    private static class BlockHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar.setItalic(ToggleProp.ON);
        }
    }
    /**
     * Sets underline style 12 on the current run.
     */
    private static class UnderlineHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar.setUnderline(new UnderlineProperty(12));
        }
    }
    /**
     * Converts val to the run's font size: versions 9 and 11 double it first, then it is rounded
     * half up. Example: val "10.5" becomes 21 under version 11, and 11 under any other version.
     */
    private static class FontHeightHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            float sz = Float.parseFloat(attrs.getAttribute("val"));
            if (parser.excelVersion == 9 || parser.excelVersion == 11)
                sz *= 2;
            parser.currentState().currentChar.setFontSize(Integer.valueOf( (int)(sz + 0.5) ));
        }
    }
    /**
     * Records superscript as 1 and subscript as 2; the first form writes fontVertAlign for a
     * stylesheet font, the second the run properties. Any other value only traps and leaves the
     * setting unchanged.
     */
    private static class VertAlignHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                String value = attributes.getAttribute("val");
                if ("superscript".equals(value)) {
                    parser.fontVertAlign = 1;
                } else if ("subscript".equals(value)) {
                    parser.fontVertAlign = 2;
                } else {
                    Diagnostics.trap();
                }
            }

        @Override
        public void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String value = attrs.get("val");
            if ("superscript".equals(value)) {
                parser.currentState().runProps.setVertAlign(Integer.valueOf(1));
            } else if ("subscript".equals(value)) {
                parser.currentState().runProps.setVertAlign(Integer.valueOf(2));
            } else {
                Trap.trap();
            }
        }
    }
    private static void initNamedColors() {
        namedColors = new HashMap<>();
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
    /**
     * Makes sure the four built-in styles of types 1 to 4 exist, each under its own name.
     */
    private void addDefaultStyles() {
        addStyle("Normal", 1);
        addStyle("DefaultParagraphFont", 2);
        addStyle("TableNormal", 3);
        addStyle("NoList", 4);
    }
    /**
     * Creates and registers a default style only when the header has no style of that type. It
     * gets font size 20 in the doubled-point unit FontSizeHandler produces (a val of 10), for
     * plain and complex text, and the document default font, found among the header's fonts or
     * built and registered by buildFontAttributes.
     */
    private void addStyle(String name, int type) {
        if (getDocument().getHeader().getStyle(type) == null) {
            ParaStyle style = ParaStyle.create(getDocument(), "Normal", type);
            Diagnostics.trap();
            style.setName(name);
            style.setDefault(true);
            int defaultFontSize = 20;
            Diagnostics.trapIf(style.getCharProps().getFontSize() != defaultFontSize);
            style.getCharProps().setFontSize(Integer.valueOf(defaultFontSize));
            style.getCharProps().setComplexFontSize(Integer.valueOf(defaultFontSize));
            String fontName = document.getHeader().getDocDefaults().getFont().getName();
            Diagnostics.trapIf(fontName == null);
            FontAttributes font = document.getHeader().findFont(fontName);
            if (font == null) {
                font = buildFontAttributes(this, fontName);
            }
            // Only the first of the nine font slots is set.
            style.getCharProps().setFonts(font.getName(), null, null, null, null, null, null, null, null);
            getDocument().getHeader().addStyle(style);
        }
    }
    /**
     * Start of a shared-string item. The first form suppresses direct output and routes children
     * to richTextHandlers. The second builds a paragraph, a base character format from cell format
     * 0 and a run format copied from it, then opens a new ListBody and appends it to listBodies.
     */
    private static class RichTextHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(richTextHandlers);
            parser.currentState().suppressed = true;
        }

        private RichTextHandler() {
            super();
           }
           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
             c.pushHandlers(richTextHandlers);
              c.currentState().para = new ElementPara();
              c.currentState().baseChar = new ElementChar();
              c.applyCellFormat(c.currentState().baseChar, 0);
              c.currentState().runChar = new ElementChar(c.currentState().baseChar);
              c.currentState().currentChar = c.currentState().runChar;

              // Shared strings are appended in order, so an item's position in listBodies is its
              // index; CellValueHandler resolves a cell's string value with listBodies.get(index).
              c.currentState().body = new ListBody();
              c.listBodies.add(c.currentState().body);
              c.currentState().pending = true;
           }
    }
    /**
     * Collects the text of one x:t element and adds it to the current container, starting a new
     * run format when needed, joining a preceding text element, and turning each line feed into an
     * end-of-line element.
     */
    private static class TextRunHandler extends TagHandler {
        /**
         * The buffer lives on the handler instance and is emptied at each start tag.
         */
        private StringBuffer buffer;

        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void characters(XlsxParser parser, String qName, String text) {
            buffer.append(text);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            // Mode 2 is asserted not to occur here.
            AssertException._assert(parser.currentState().mode != 2);
            String text = buffer.toString();

            // If this is a new style, not already added to the container, do so
            if (!parser.currentState().suppressed && !parser.currentState().currentChar.equals(parser.currentState().baseChar)) {
                parser.currentState().currentChar = new ElementChar(parser.currentState().baseChar);
                parser.currentState().currentChar.spreadsheet = true;

                // If the container already ends with a character format (type 3), the new format
                // is merged into it and that element becomes both current and last; otherwise the
                // new format is appended.
                Element elem = parser.currentElement();
                if (elem != null && elem.getType() == 3) {
                    ((ElementChar)elem).merge(parser.currentState().currentChar);
                    parser.currentState().currentChar = parser.currentState().lastChar = (ElementChar)elem;
                } else {
                    parser.currentState().container.appendChild(parser.currentState().currentChar);
                }

                parser.currentState().lastChar = parser.currentState().currentChar;
            }
            Element endElem = parser.currentElement();
            ElementChar charOn = parser.currentState().currentChar;

            ElementText elemText;
            // Text after a text element (type 9) is appended to it, so text split over several
            // calls becomes one element, and the region is detected on the joined text.
            if (endElem != null && endElem.getType() == 9) {
                elemText = (ElementText)endElem;
                elemText.appendText(text);
                text = elemText.getText();
            } else {
                elemText = new ElementText(text);
                parser.currentState().container.appendChild(elemText);
            }

            // The script region is chosen from the whole text and stored on the run format.
            charOn.setRegion(detectRegion(text, charOn));

            // Text without line feeds needs no splitting.
            if (text.indexOf('\n') == -1)
                return;

            // split the text at line feeds, one line break element per '\n'
            while (true) {
                int pos = text.indexOf('\n');
                if (pos == -1)
                    break;

                // Example: "ab\n\ncd" leaves "ab" in the current element, appends two
                // ElementEoln(1) and then a new ElementText "cd", after which the search finds no
                // line feed and the loop ends. For "ab\n" the single ElementEoln is followed by
                // the return below, since no text is left.
                elemText.setText(text.substring(0, pos));
                text = text.substring(pos);

                while (text.length() > 0 && text.charAt(0) == '\n') {
                    parser.currentState().container.appendChild(new ElementEoln(1));
                    text = text.substring(1);
                }

                if (text.length() == 0)
                    return;

                elemText = new ElementText(text);
                parser.currentState().container.appendChild(elemText);
            }
        }
    }
    /**
     * Chooses the script region for a run's text. A spreadsheet run in one specific font name
     * whose ascii and hAnsi slots match takes region 0 directly; every other run asks
     * LocaleNames.getRegion, with EN-US and CP1252 as defaults.
     */
    public static int detectRegion(String text, ElementChar charOn) {
        FontProperty font = charOn.getFontProperty();
        String name = font.getName();
        int region;
        if (!charOn.spreadsheet || name == null || !name.equals("Times New Roman")
            || font.getAscii() == null || font.getHAnsi() == null || !font.getAscii().equals(font.getHAnsi())) {
            region = LocaleNames.getRegion(text, charOn.spreadsheet, font.getCharset(), "EN-US", "CP1252");
        } else {
            region = 0;
        }

        // fall back to a region that has a font name set
        if (charOn.getFontName(region) == null || charOn.getFontName(region).length() <= 0) {
            // Example: if the detected region has no font name but the ascii slot is set, region 0
            // is used; with only hAnsi set, region 1; with neither, the detected region stands.
            if (font.getAscii() != null && font.getAscii().length() > 0)
                region = 0;
            else if (font.getHAnsi() != null && font.getHAnsi().length() > 0)
                region = 1;
        }
        return region;
    }
    private static class RowHandler2 extends TagHandler{
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(sheetHandlers3);
        }
    }
    /**
     * Records the r:id of a worksheet part reference on the worksheet.
     */
    private static class ColumnHandler2 extends TagHandler{
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.worksheet.addPartId(attrs.getAttribute("r:id"));
        }
    }
    /**
     * Same range parsing as TableRangeHandler's AttributeMap form: the ref's start and end cells
     * go into tableStyleProps.
     */
    private static class MergeRangeHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (parser.paraStyle == null) {
                parser.paraStyle = ParaStyle.createDefault(parser.getDocument().getHeader(), 1);
            }

            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellRefs.Converter.toPoint(startp);
            PointInt ptEnd = CellRefs.Converter.toPoint(endp);

            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);

        }
    }
    /**
     * Applies x:tableStyleInfo to the current table: the style name, and four tri-state flags that
     * stay null when their attribute is absent. The flags are merged into the tableStyleProps left
     * by the table's ref handler, or into a new one, which is attached to the table and then
     * cleared so the next table starts without them.
     */
    private static class TableStyleInfoHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.table.getTableProps().setStyleName(new StringProperty(attrs.getAttribute("name")));
            Boolean firstCol = null, lastCol = null, bandHorz = null, bandVert = null;
            String val = attrs.getAttribute("showFirstColumn");
            if (val != null) {
                firstCol = parseBool(val);
            }
            val = attrs.getAttribute("showLastColumn");
            if (val != null) {
                lastCol = parseBool(val);
            }
            val = attrs.getAttribute("showRowStripes");
            if (val != null) {
                bandHorz = parseBool(val);
            }
            val = attrs.getAttribute("showColumnStripes");
            if (val != null) {
                bandVert = parseBool(val);
            }

            String styleId = attrs.getAttribute("name");

            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(firstCol, lastCol, bandHorz, bandVert, styleId);
            else
                parser.tableStyleProps = parser.tableStyleProps.withOptions(firstCol, null, lastCol, null,
                    bandHorz, bandVert, styleId);

            parser.table.getTableProps().setStyleProps(parser.tableStyleProps);
            parser.tableStyleProps = null;
        }
    }
    /**
     * Stores a non-empty codeName on the spreadsheet properties; an empty or missing value leaves
     * it untouched.
     */
    private static class BorderHandler2 extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String codeName = attrs.getAttribute("codeName");
            if (codeName != null && codeName.length() > 0)
                parser.getDocument().getHeader().getSpreadsheetProps().getCodeName().setValue(codeName);
        }
    }
    private static class RowCountHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(rowCountHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            // When the element ends, a firstVisibleSheet still at -1, meaning no visible view was
            // seen, is raised to 0.
            parser.firstVisibleSheet = Math.max(0, parser.firstVisibleSheet);
        }
    }

    /**
     * Handle a change in the vertical alignment of a font.
     */
    private static class ShapeHandler extends TagHandler {

        /**
         * Stores 1 for superscript and 2 for subscript in fontVertAlign for the font being read;
         * other values trap and leave it as is.
         */
        @Override
        public void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            String val = attrs.getAttribute("val");
            if ("superscript".equals(val))
                parser.fontVertAlign = 1;
            else if ("subscript".equals(val))
                parser.fontVertAlign = 2;
            else
                Diagnostics.trap();   // new vertAlign property
        }
    }
    /**
     * Handle a change in border attributes.
     */
    private static class BorderHandler extends TagHandler {

        /**
         * Reads the style of an x:border into the pending border values and, when it ends, builds
         * parser.border from them: by style name when one was given, otherwise by style index.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.resetBorderState();
            if (parser.tableStyle != null) {
                parser.applyBorderStyle(attrs);
            } else {
                parser.applyBorderStyle(attrs);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            if (parser.borderStyleName != null)
                parser.border = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
            else
                parser.border = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
        }
    }
    /**
     * Handle a change in left border attributes.
     */
    private static class LeftBorderHandler extends TagHandler {

        /**
         * Left edge of a border. In the AttributeMap form the start resets the pending values and
         * reads the style attribute, and the end turns them into leftBorder; a missing style
         * leaves resetBorder's defaults, so the edge is built from style 0, width 1 and the
         * default color.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.resetBorderState();
            if (parser.tableStyle != null) {
                parser.applyBorderStyle(attrs);
            } else {
                parser.applyBorderStyle(attrs);
            }
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            if (c.borderStyleName != null) {
                c.leftBorder = new Border(c.borderStyleName, c.borderWidth, c.borderColor, null, null, null);
            } else {
                c.leftBorder = new Border(c.borderStyle, c.borderWidth, c.borderColor);
            }
        }

        private LeftBorderHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.resetBorder();
            if (c.tableStyle != null) {
                c.readBorderStyle(attr);
            } else {
                c.readBorderStyle(attr);
            }
        }
    }
    /**
     * Handle a drawing referenced from a worksheet.
     */
    private static class DrawingAnchorHandler extends TagHandler {

        /**
         * Places the drawings collected from a drawing part into the worksheet table. The
         * x:drawing r:id is resolved through the sheet relationships, and each collected drawing
         * whose part name matches is positioned and added to the contents of its top-left anchor
         * cell; drawings from other parts trap and are skipped.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            String relID = attrs.getAttribute("r:id");
            String drawingPath = FileNames.resolve("xl/worksheet/", parser.zipFile.getSheetRelationship(relID).getTargetPath());

            for (DrawingInfo drawingInfo : parser.drawingInfos) {
                if (!drawingInfo.name.equals(FileNames.normalize(drawingPath))) {
                    Diagnostics.trap();
                    continue;
                }

                parser.positionDrawing(drawingInfo);

                ElementRow rowAnchor = parser.table.getRow(drawingInfo.topLeft.getY());
                ElementCell cell = rowAnchor.getCell(rowAnchor.getCellIndex(drawingInfo.topLeft.getX()));
                ListBody lb = cell.getContents();
                // A formula in the anchor cell is turned into literal text before the drawing is
                // added: a formula SUM(A1:A3) becomes the text "=SUM(A1:A3)" in the cell body, and
                // the cell's formula and value type are cleared.
                if (!StringUtil.isNullOrEmpty(cell.getFormula())) {
                    ElementText f = new ElementText("=" + cell.getFormula());
                    lb.add(f);
                    cell.setFormula((String) null);
                    cell.setValueType((byte) 0);
                }

                // A parsed diagram drawing takes the place of the picture when one is present.
                if (drawingInfo.drawing != null) {
                    lb.add(drawingInfo.drawing);
                } else {
                    lb.add(drawingInfo.picture);
                }
            }
        }

        /**
         * The AttributeMap form does the same using the relationship target, fromCell and the
         * alternate element.
         */
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String drawingRelId = attrs.getAttribute("r:id");
            String drawingFileName = FileNames.resolve("xl/worksheet/", parser.zipFile.getRelationship(drawingRelId).getTarget());
            for (DrawingInfo drawing : parser.drawingInfos) {
                if (!drawing.drawingFile.equals(FileNames.normalize(drawingFileName))) {
                    Diagnostics.trap();
                    continue;
                }
                parser.positionDrawing(drawing);
                // get the cell to add to
                ElementRow row = parser.table.getRow(drawing.fromCell.getY());
                ElementCell cell = row.getCell(row.getCellIndex(drawing.fromCell.getX()));
                ListBody body = cell.getContent();
                if (!StringUtil.isNullOrEmpty(cell.getFormula())) {
                    // move the cell's formula into the body as text
                    body.add(new ElementText("=" + cell.getFormula()));
                    cell.setFormula((String) null);
                    cell.setFormulaType((byte) 0);
                }

                if (drawing.alternate != null)
                    body.add(drawing.alternate);
                else
                    body.add(drawing.picture);
            }
        }
    }
    /**
     * Handle a worksheet.
     */
    private static class WorksheetHandler extends TagHandler {

        /**
         * Opens a worksheet part: for the first one finishWorksheet runs once, then the next sheet
         * of the workbook list is taken by position (currentRow counts worksheet parts) and an
         * ElementWorksheet with its name is added to both the document body and the header's
         * worksheet list. Worksheet parts must therefore arrive in the order of the workbook's
         * sheet entries, after that list is complete.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, tag, attrs);
            if (parser.firstSheet) {
                parser.finishWorksheet();
                parser.firstSheet = false;
            }

            parser.currentState().body = parser.document.getBody();
            ElementWorkbook.Sheet sheet2 = parser.document.getHeader().getWorkbook().getSheet(parser.currentRow++);

            parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet2.getName());
            parser.worksheet.setSheetId(sheet2.getSheetId());
            parser.currentState().body.add(parser.worksheet);

            parser.document.getHeader().addWorksheet(parser.worksheet);
            parser.setProcedures(worksheetHandlers);
        }

        private WorksheetHandler() {
            super();
        }
        /**
         * The AttributeMap form records the sheet's relationship id instead of its sheet id.
         */
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);

            if (parser.firstSheet) {
                parser.finishWorksheet();
                parser.firstSheet = false;
            }

            parser.currentState().body = parser.document.getBody();
            ElementWorkbook.Sheet sheet = parser.document.getHeader().getWorkbook().getSheet(parser.currentRow++);
            parser.worksheet = new ElementWorksheet(parser.document.getHeader(), sheet.getName());
            parser.worksheet.setRelId(sheet.getRelId());

            parser.currentState().body.add(parser.worksheet);
            parser.document.getHeader().addWorksheet(parser.worksheet);
            parser.setProcedures(worksheetHandlers);
        }
    }
    /**
     * Handle a workbook view element.
     */
    private static class SheetViewHandler2 extends TagHandler {

        /**
         * Counts workbook views in rowIndex and records the first view that is not hidden: its
         * position as firstVisibleSheet, plus its firstSheet and activeTab values. Example: with a
         * hidden first view and a visible second one, rowIndex is 2 at the second view and
         * firstVisibleSheet becomes 1. Later views only raise the count.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.rowIndex++;
            if (parser.firstVisibleSheet != -1) {
                return;  // already processed a visible sheet
            }

            String val = attrs.getAttribute("visibility");
            if ("hidden".equals(val)) {
                return;  // skip sheets that are hidden
            }

            parser.firstVisibleSheet = parser.rowIndex - 1;
            val = attrs.getAttribute("firstSheet");
            if (val != null && val.length() > 0) {
                parser.firstSheetIndex = Integer.parseInt(val);
            }

            val = attrs.getAttribute("activeTab");
            if (val != null && val.length() > 0) {
                parser.activeTabIndex = Integer.parseInt(val);
            }
        }
    }
    /**
     * Switch to the sheet list handlers and set the sheet number when done.
     */
    private static class ElementBlockHandler extends TagHandler {
        /**
         * When the sheet list ends, the header's sheet number is copied onto the parser.
         */
        @Override
        void startElement(final XlsxParser parser, final String tag, final BaseParser.AttributeMap attrs) {
            parser.setProcedures(sheetListHandlers);
        }

        @Override
        void endElement(final XlsxParser parser, final String tag) {
            parser.setSheetNumber(parser.document.getHeader().getSheetNumber());
        }
    }
    /**
     * Handle a sheet entry in workbook.xml
     */
    private static class SheetEntryHandler extends TagHandler {

        /**
         * Adds one sheet entry to the workbook with its name, numeric sheetId, relationship id and
         * hidden state (state="hidden"). A sheet named WR_DATA is left out unless parseFlags bit 1
         * is set.
         */
        @Override
        void startElement(final XlsxParser parser, final String tag, final BaseParser.AttributeMap attrs) {
            String sheetName = attrs.getAttribute("name");
            if (sheetName.equals("WR_DATA") && (parser.parseFlags & 1) == 0) {
                // remember so we can change other attributes like active & first sheet and defined names
                parser.definedNameSheetIndex = parser.currentRow;
                // Indexes at or after the dropped sheet move down by one. Example: WR_DATA at
                // index 2 with activeTab 3 leaves activeTab 2, while an activeTab of 1 is
                // unchanged.
                if (parser.firstSheetIndex >= parser.definedNameSheetIndex) {
                    parser.firstSheetIndex--;
                }
                if (parser.activeTabIndex >= parser.definedNameSheetIndex) {
                    parser.activeTabIndex--;
                }
                return;
            }
            boolean hidden = attrs.getAttribute("state") != null && attrs.getAttribute("state").equals("hidden");
            parser.getDocument().getHeader().getWorkbook().addSheet(sheetName, Integer.parseInt(attrs.getAttribute("sheetId")), attrs.getAttribute("r:id"), hidden);
        }
    }
    /**
     * Handle sheet defined names. Remove WR_DATA sheet as it is not being included and fix the index to the other sheets.
     */
    private static class DefinedNamesHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(definedNameHandlers);
        }

        /**
         * Runs once all names are read. Example: with WR_DATA dropped at index 2, a name scoped to
         * sheet 3 moves to 2, and a name scoped to sheet 2 itself also moves, to 1. Names without
         * a sheet scope are untouched.
         */
        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            if (parser.definedNameSheetIndex == -1) {
                return; // no data
            }

            // shift the sheet index of names that follow the removed sheet
            for (Iterator<ElementWorkbook.DefinedName> it = parser.getDocument().getHeader().getWorkbook().getDefinedNames(); it.hasNext(); ) {
                ElementWorkbook.DefinedName dn = it.next();
                if (dn.getLocalSheetId().isSet() && dn.getLocalSheetId().getValue() >= parser.definedNameSheetIndex) {
                    dn.getLocalSheetId().setValue(dn.getLocalSheetId().getValue() - 1);
                }
            }
        }

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(definedNameHandlers);
        }
    }
    /**
     * Handle a sheet defined name.
     */
    private static class DefinedNameHandler extends TagHandler {

        /**
         * Creates a defined name with its optional sheet scope and hidden flag ("1" or "true") and
         * registers it at once; its formula is collected from the element text, which may arrive
         * in pieces, and the end tag releases it.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attrs.getAttribute("name"));

            String val = attrs.getAttribute("localSheetId");
            if (val != null) {
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(val));
            }

            val = attrs.getAttribute("hidden");
            if (val != null) {
                parser.currentDefinedName.hidden = val.equals("1") || val.equals("true");
            }

            parser.getDocument().getHeader().getWorkbook().addDefinedName(parser.currentDefinedName);
        }

        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.currentDefinedName.setFormula(parser.currentDefinedName.getFormula() + ch);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            parser.currentDefinedName = null;
        }

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.currentDefinedName = new ElementWorkbook.DefinedName(attrs.get("name"));
            String val = attrs.get("localSheetId");
            if (val != null) {
                parser.currentDefinedName.getLocalSheetId().setValue(Integer.parseInt(val));
            }
            val = attrs.get("hidden");
            if (val != null) {
                parser.currentDefinedName.hidden = val.equals("1") || val.equals("true");
            }
            parser.getDocument().getRoot().getWorkbook().addDefinedName(parser.currentDefinedName);
        }
    }
    /**
     * Capture the xml of the element and store it in the workbook.
     */
    private static class BorderStyleHandler extends TagHandler {

        /**
         * The element's raw XML is captured from start to end and stored on the workbook; an
         * IOException from the capture becomes a WordMLException.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            try {
                parser.xmlHandler.startCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            try {
                parser.getDocument().getHeader().getWorkbook().getRawXml().setValue(parser.xmlHandler.endCapture());
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }
    /**
     * Switch to the number format handlers.
     */
    private static class ColumnsHandler extends TagHandler {

        /**
         * The two forms route children to different maps: numberFormatHandlers or columnsHandlers.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(numberFormatHandlers);
        }

        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.setProcedures(columnsHandlers);
        }
    }
    /**
     * Handle a pivot cache reference.
     */
    private static class PivotCacheHandler extends TagHandler {

        /**
         * Records each pivot cache by numeric cacheId and relationship id; the cache part itself
         * is not read here.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            int cacheId = Integer.parseInt(attrs.getAttribute("cacheId"));
            String relID = attrs.getAttribute("r:id");
            ElementWorkbook wkb = parser.getDocument().getHeader().getWorkbook();
            wkb.addPivotCache(new PivotCache(cacheId, relID));
        }
    }
    /**
     * Capture the xml of the element and parse it as a diagram.
     */
    private static class DrawingBufferHandler extends TagHandler {

        /**
         * Captures the element's XML and parses it as a diagram when the element ends; the drawing
         * state is then cleared so the next anchor starts fresh.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.setProcedures(drawingBufferHandlers);
            try {
                parser.xmlHandler.startCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            try {
                String xml = parser.xmlHandler.endCapture();
                parser.parseDiagram(xml);

                parser.currentDrawing = null;
                parser.blockElement = parser.pictElement = null;
                parser.chart = null;
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }
    /**
     * Switch to the shape handlers.
     */
    private static class ShapeHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(shapeHandlers);
        }
    }
    /**
     * Handle a two cell anchor in a drawing.
     */
    private static class TwoCellAnchorHandler extends TagHandler {

        /**
         * Starts an anchor: a new DrawingInfo named after the current package part, whose picture
         * becomes both blockElement and pictElement, with id 1 and wrap 110. The anchor's XML is
         * captured only outside alternate content, because the end handler may need it to parse a
         * diagram.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.setProcedures(twoCellAnchorHandlers);
            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentFileName();
            parser.blockElement = parser.pictElement = parser.currentDrawing.picture;
            parser.blockElement.setId(1L);
            parser.blockElement.wrap = new WrapType((byte) 110);
            if (parser.alternateDepth == 0) {
                try {
                    parser.xmlHandler.startCapture();
                } catch (IOException ioe) {
                    throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
                }
            }
        }

        /**
         * At the end one of three outcomes applies: a chart replaces the picture and the anchor is
         * kept, a picture with an image is kept, or the captured XML is parsed as a diagram, which
         * adds the anchor itself. The capture is dropped in the first two cases, and every step
         * touching the capture is skipped inside alternate content.
         */
        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // may be diagram or chart or nothing
            try {
                if (parser.chart != null) {
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.currentDrawing.picture = parser.chart;
                    parser.drawingInfos.add(parser.currentDrawing);
                } else if (parser.pictElement.hasImage()) {
                    // we have at least a pict element
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.drawingInfos.add(parser.currentDrawing);
                } else {
                    // probably a diagram
                    if (parser.alternateDepth == 0) {
                        parser.parseDiagram(parser.xmlHandler.endCapture());
                    }
                }

                // Inside alternate content the drawing state is kept; outside it the drawing,
                // picture and chart are released.
                if (parser.alternateDepth == 0) {
                    parser.currentDrawing = null;
                    parser.blockElement = parser.pictElement = null;
                    parser.chart = null;
                }
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }
    /**
     * Parses captured anchor XML as a diagram. If it has a dgm:relIds element, the four parts it
     * names (r:dm, r:lo, r:qs, r:cs) are loaded into a DrawingMLParser; the resulting drawing,
     * carrying the raw XML, is attached to currentDrawing, which is then added to drawingInfos.
     * currentDrawing must be set when this is called.
     */
    private void parseDiagram(final String xml) throws TinyException {
        DrawingMLParser drawingParser;
        try {
            drawingParser = new DrawingMLParser(zipFile);
            // The XML string is encoded as UTF-8 bytes for XmlDocument.parse; an
            // UnsupportedEncodingException is rethrown as TinyException.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            XmlElement2 relIDs = (XmlElement2) doc.selectSingleNode("dgm",
                    "http://schemas.openxmlformats.org/drawingml/2006/diagram", "//dgm:relIds");
            if (relIDs != null) {
                String fileName = relIDs.getAttribute("r:dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);

                fileName = relIDs.getAttribute("r:lo", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);

                fileName = relIDs.getAttribute("r:qs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);

                fileName = relIDs.getAttribute("r:cs", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                drawingParser.addFile(fileName, document.getHeader(), true);
            }

            XlsxParser.this.currentDrawing.drawing = drawingParser.getDrawing();
            XlsxParser.this.currentDrawing.drawing.setXml(xml);
            XlsxParser.this.drawingInfos.add(currentDrawing);
        } catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }
    /**
     * Handle a one cell anchor in a drawing.
     */
    private static class OneCellAnchorHandler extends TagHandler {

        /**
         * Same life cycle as TwoCellAnchorHandler, with oneCellAnchorHandlers for the children:
         * chart, picture or diagram, with XML captured only outside alternate content.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.setProcedures(oneCellAnchorHandlers);
            parser.currentDrawing = new DrawingInfo();
            parser.currentDrawing.name = parser.zipFile.getCurrentFileName();
            parser.blockElement = parser.pictElement = parser.currentDrawing.picture;
            parser.blockElement.setId(1L);
            parser.blockElement.wrap = new WrapType((byte) 110);
            if (parser.alternateDepth == 0) {
                try {
                    parser.xmlHandler.startCapture();
                } catch (IOException ioe) {
                    throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
                }
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            // may be diagram or chart or nothing
            try {
                if (parser.chart != null) {
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.currentDrawing.picture = parser.chart;
                    parser.drawingInfos.add(parser.currentDrawing);
                } else if (parser.pictElement.hasImage()) {
                    // we have at least a pict element
                    if (parser.alternateDepth == 0) {
                        parser.xmlHandler.discardCapture();  // get rid of this element
                    }
                    parser.drawingInfos.add(parser.currentDrawing);
                } else {
                    // probably a diagram
                    if (parser.alternateDepth == 0) {
                        String xml = parser.xmlHandler.endCapture();
                        parser.parseDiagram(xml);
                    }
                }

                if (parser.alternateDepth == 0) {
                    parser.currentDrawing = null;
                    parser.blockElement = parser.pictElement = null;
                    parser.chart = null;
                }
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }
    /**
     * Handle the "from" position of an anchor.
     */
    private static class DrawingAnchorHandler2 extends TagHandler {

        /**
         * The four scratch values are zeroed before the position children fill them, so an absent
         * child counts as 0. At the end the column (A) and row (C) become the top-left cell and
         * anchor, the column and row offsets (B, D) pass through Units.emuToTwips into offsetX and
         * offsetY, and the anchor modes are set to 10 and 20.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.colorIndexA = parser.colorIndexB = parser.colorIndexC = parser.colorIndexD = 0;
            parser.setProcedures(anchorFromHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            parser.currentDrawing.topLeft = new PointInt(parser.colorIndexA, parser.colorIndexC);

            parser.blockElement.setAnchor(new PointInt(parser.colorIndexA, parser.colorIndexC));
            parser.blockElement.horzAnchor = new HorzAnchor((byte) 10);
            parser.blockElement.vertAnchor = new VertAnchor((byte) 20);
            parser.blockElement.offsetX = Units.emuToTwips((float) parser.colorIndexB);
            parser.blockElement.offsetY = Units.emuToTwips((float) parser.colorIndexD);
        }
    }
    /**
     * Handle the "to" position of an anchor.
     */
    private static class ToOffsetHandler extends TagHandler {

        /**
         * The end cell goes to bottomRight, and its two offsets, through Units.emuToTwips, become
         * the size field.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.colorIndexA = parser.colorIndexB = parser.colorIndexC = parser.colorIndexD = 0;
            parser.setProcedures(anchorToHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            parser.currentDrawing.bottomRight = new PointInt(parser.colorIndexA, parser.colorIndexC);
            parser.currentDrawing.size = new PointInt(Units.emuToTwips((float) parser.colorIndexB), Units.emuToTwips((float) parser.colorIndexD));
        }
    }
    /**
     * Handle the extent of a drawing.
     */
    private static class ExtentHandler extends TagHandler {

        /**
         * cx and cy, passed through Units.emuToTwips, set the picture size; both attributes must
         * be present, since Integer.parseInt(null) throws NumberFormatException.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.colorIndexA = parser.colorIndexB = parser.colorIndexC = parser.colorIndexD = 0;
            int cx = Integer.parseInt(attrs.getAttribute("cx"));
            int cy = Integer.parseInt(attrs.getAttribute("cy"));
            parser.blockElement.setSize(new DrawingSize(Integer.valueOf(Units.emuToTwips((float) cx)),
                    Integer.valueOf(Units.emuToTwips((float) cy))));
        }
    }
    /**
     * Handle the column offset in an anchor position.
     */
    private static class FirstYHandler extends TagHandler {

        /**
         * Stores the element text as the column offset in colorIndexB; non-numeric text, including
         * surrounding whitespace, throws NumberFormatException.
         */
        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexB = Integer.parseInt(ch);
        }

        private FirstYHandler() {
            super();
        }
    }
    /**
     * Handle the row index in an anchor position.
     */
    private static class SecondXHandler extends TagHandler {

        /**
         * Stores the row index in colorIndexC.
         */
        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexC = Integer.parseInt(ch);
        }
    }
    /**
     * Handle the row offset in an anchor position.
     */
    private static class ColorHandler3 extends TagHandler {

        /**
         * Stores the row offset in colorIndexD.
         */
        @Override
        void characters(XlsxParser parser, String tag, String ch) {
            parser.colorIndexD = Integer.parseInt(ch);
        }
    }
    /**
     * Switch to the align handlers.
     */
    private static class AlignHandler extends TagHandler {
        /**
         * Both forms route the children to alignHandlers.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(alignHandlers);
        }

        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.setProcedures(alignHandlers);
        }
    }
    /**
     * Switch to the group shape handlers.
     */
    private static class GroupShapeHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(groupShapeHandlers);
        }
    }
    /**
     * Switch to the chart reference handlers.
     */
    private static class ChartRefHandler extends TagHandler {
        /**
         * Routes chart reference children to chartRefHandlers.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(chartRefHandlers);
        }
    }
    /**
     * Handle a picture.
     */
    private static class BlipHandler extends TagHandler {
        /**
         * An a:blip names its image either as an embedded part (r:embed) or an external link
         * (r:link); embed wins when both are present, and the lookup uses the drawing part's
         * relationships.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            String embed = attrs.getAttribute("r:embed");
            if (!StringUtil.isNullOrEmpty(embed)) {
                parser.loadImage(embed, true, false);
            } else {
                embed = attrs.getAttribute("r:link");
                if (!StringUtil.isNullOrEmpty(embed)) {
                    parser.loadImage(embed, true, true);
                }
            }
        }
    }
    /**
     * Handle loading an image.
     *
     * @param relID     The ID of the relationship of the image to get.
     * @param isDrawing True if we use the drawing relationships else we use sheet relationships.
     * @param isLinked  True if we link -- else we embed.
     * @return The index and caches it for next time around (in case the image is used more than once).
     */
    private int loadImage(final String relID, final boolean isDrawing, final boolean isLinked) throws WordMLException {
        Relationship relInfo = isDrawing ? zipFile.getDrawingRelationship(relID) : zipFile.getSheetRelationship(relID);
        // Path: for a linked image, the relationship target as is, treated as a URL; for an
        // embedded one, the target resolved against xl/media/.
        String path = isLinked ? relInfo.getTargetPath() : FileNames.resolve("xl/media/", relInfo.getTargetPath());

        // A path loaded before gives its cached index, and the picture is pointed at it without
        // reading any bytes.
        if (imageIndexByName.containsKey(path)) {
            pictElement.setRelId(relID);
            pictElement.setImageIndex(imageIndexByName.get(path));
            pictElement.setHasImage(true);
            return imageIndexByName.get(path);
        }

        byte[] image;
        // An embedded image missing from the package traps and returns -1 without touching the
        // picture.
        if (!isLinked) {
            image = zipFile.getBytes(path);
            if (image == null) {
                Diagnostics.trap();
                return -1; // should never happen
            }
        } else {
            // A linked image is fetched only when openLinkedImage returns a stream; a null result
            // logs a warning and returns -1, and an IOException from the URL, the name lookup or
            // the transfer becomes a WordMLException naming the link.
            try {
                InputStream stream = openLinkedImage(path);
                if (stream == null) {
                    // A linked image that may not be fetched is left out; the rest is still read.
                    log.warn("Linked file not loaded: " + path);
                    return -1;
                }
                image = IOUtils.toByteArray(stream);
                stream.close();
            } catch (IOException e) {
                throw new WordMLException(e, 2, "Linked file: " + path, getRowIndex());
            }
        }
        // The file extension may be adjusted to the image bytes before the image is registered,
        // and the cache is keyed by that final path.
        path = ImageHandler.ensureCorrectExtension(path, image);

        int ind = document.getHeader().addImage(path, HtmlImage.stringToTypeNoError(path), image, false);
        imageIndexByName.put(path, ind);

        pictElement.setRelId(relID);
        pictElement.setImageIndex(ind);
        pictElement.setHasImage(true);
        return ind;
    }
    /**
     * Open a linked image, or null for one that may not be fetched: not http or https, a local or
     * intranet host, or a redirect.
     */
    private static InputStream openLinkedImage(String path) throws IOException {
        // Checks run in order: scheme, then every address the host name resolves to, then the
        // response status. A host with any one loopback, site-local, link-local, wildcard or
        // multicast address is refused even if its other addresses are not. A malformed URL or an
        // unknown host throws an IOException subtype.
        URL url = new URL(path);
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
            return null;
        for (InetAddress addr : InetAddress.getAllByName(url.getHost())) {
            if (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress()
                    || addr.isAnyLocalAddress() || addr.isMulticastAddress())
                return null;
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are not followed automatically, so a 3xx status is seen here: 301 or 302
        // divided by 100 gives 3 and the link is refused. Other statuses go on to getInputStream,
        // which throws IOException for error responses.
        conn.setInstanceFollowRedirects(false);
        if (conn.getResponseCode() / 100 == 3)
            return null;
        return conn.getInputStream();
    }
    /**
     * Capture the xml of a graphic frame and store it in the chart.
     */
    private static class GraphicFrameXmlHandler extends TagHandler {

        /**
         * Captures a graphic frame's XML and stores it on the chart created while the frame was
         * read; a frame with no chart traps and its capture is discarded.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            try {
                parser.xmlHandler.startCapture();
                parser.setProcedures(graphicFrameHandlers);
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String tag) throws TinyException, WordMLException {
            try {
                if (parser.chart == null) {
                    Diagnostics.trap();  // should always be a chart
                    parser.xmlHandler.discardCapture();
                    return;
                }
                String xml = parser.xmlHandler.endCapture();
                parser.chart.setXml(xml);
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }
    /**
     * Switch to the connector handlers.
     */
    private static class ConnectorHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            // Routes connector children to connectorHandlers.
            parser.setProcedures(connectorHandlers);
        }
    }
    /**
     * Switch to the chart fill handlers.
     */
    private static class FillHandler2 extends TagHandler {

        /**
         * The two forms route children to chartFillHandlers or printHandlers.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            parser.setProcedures(chartFillHandlers);
        }

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(printHandlers);
        }
    }
    /**
     * Switch to the font handlers.
     */
    private static class FontHandler extends TagHandler {

            /**
             * Collects one x:font: the start clears every pending font value so nothing carries
             * over from the previous font, the property handlers fill them, and the end builds an
             * XlsFont.
             */
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.fontPropHandlers);
                parser.fontAttributes = new FontAttributes();
                parser.fontVertAlign = null;
                parser.fontSize = null;
                parser.fontColor = null;
                parser.fontBold = parser.fontItalic = parser.fontStrike = parser.fontOutline = null;
                parser.fontScheme = null;
                parser.fontCharset = null;
            }

            /**
             * The pending attributes take defaults from the workbook default font before the
             * XlsFont is appended; cell formats refer to the font by its position in this list.
             */
            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                parser.fontAttributes.applyDefaults(parser.getDocument().getBody().getWorkbook().getDefaultFont());
                parser.getDocument().getBody().getWorkbook()
                        .addFont(new XlsFont(parser.fontAttributes, parser.fontVertAlign, parser.fontSize, parser.fontColor, parser.fontBold,
                        parser.fontItalic, parser.fontStrike, parser.fontOutline, parser.fontScheme));
                // The document font resolved for the new entry adopts the stored family when the
                // resolved font has family 8, the code AccessHandler assigns to family value 0,
                // and the stored one differs; it also takes the charset when one was given.
                FontAttributes font = parser.getDocument().getBody().resolveFont(parser.getDocument().getBody().getWorkbook().getLastFont().attributes);
                int family = parser.getDocument().getBody().getWorkbook().getLastFont().attributes.getFamily();
                if (family != 8 && font.getFamily() == 8) {
                    font.setFamily(family);
                }
                if (parser.fontCharset != null) {
                    font.setCharset(parser.fontCharset.intValue());
                }
            }
    }
    /**
     * Handle start of a shape description -- create a chart element.
     */
    private static class ShapeCreateHandler extends TagHandler {

        /**
         * Creates the chart element for the current picture from the chart part and makes it both
         * chart and blockElement, which the anchor's end handler then keeps in place of the
         * picture.
         */
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) throws WordMLException {
            parser.blockElement = parser.chart = parser.chartPart.createChart(parser.pictElement, attrs);
        }
    }
    /**
     * Switch to the external link handlers.
     */
    private static class ExternalLinkHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            // Routes external link children to externalLinkHandlers.
            parser.setProcedures(externalLinkHandlers);
        }
    }
    /**
     * Handle a number format, for the table style if there is one, else for the workbook.
     */
    private static class NumberFormatHandler extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String tag, BaseParser.AttributeMap attrs) {
            if (parser.tableStyle != null) {
                int numFmtId = Integer.parseInt(attrs.getAttribute("numFmtId"));
                String formatCode = attrs.getAttribute("formatCode");
                NumberFormat2 format = new NumberFormat2(numFmtId, formatCode);
                parser.tableStyle.addNumberFormat(format);
            } else {
                parser.getDocument().getHeader().getWorkbook().addNumberFormat(Integer.parseInt(attrs.getAttribute("numFmtId")), attrs.getAttribute("formatCode"));
            }
        }
    }
    private static Map<String, TagHandler> externalLinkHandlers;
    private static Map<String, TagHandler> twoCellAnchorHandlers;
    private static Map<String, TagHandler> sheetListHandlers;
    /**
     * The number of workbook views seen so far.
     */
    private int rowIndex = 0;
    /**
     * The first visible sheet.
     */
    private int firstVisibleSheet = -1;
    /**
     * The first sheet index, in terms of 'document'.
     */
    private int firstSheetIndex = -1;
    /**
     * The active sheet index, in terms of 'document'.
     */
    private int activeTabIndex = -1;
    /**
     * Pending font values for the x:font being read, with null meaning the tag was absent.
     * FontHandler and DxfFontHandler reset them at the start and pass them into an XlsFont at the
     * end.
     */
    private Boolean fontBold;

        private static Map<String, TagHandler> styleSheetHandlers;
        private static Map<String, TagHandler> cellXfHandlers;
        public ArrayList<TableStyle> tableStyles;
        public FormatContext formatContext;
        private FontAttributes fontAttributes;
        private Integer fontVertAlign;
        private Integer fontSize;
        private ColorProperty fontColor;
        private Boolean fontItalic;
        private Boolean fontStrike;
        private Boolean fontOutline;
        private String fontScheme;
        private Integer fontCharset;
        /**
         * Name and child handler map of one open element; handlers stays null until set.
         */
        private static class HandlerScope {
            public String name;
            public Map<String, TagHandler> handlers;

            public HandlerScope(String name) {
                this.name = name;
                handlers = null;
            }
        }
        /**
         * Anchor record like DrawingInfo, with the picture's padding set to zero and from, to and
         * extent at the origin.
         */
        private static class DrawingAnchor {
            public String name;
            public ElementPict pict = new ElementPict();
            public PointInt from;
            public PointInt to;
            public PointInt extent;
            ElementDrawing drawing;

            public DrawingAnchor() {
                pict.horzAnchor = new HorzAnchor((byte) 2);
                pict.vertAnchor = new VertAnchor((byte) 2);
                pict.setPadding(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                from = new PointInt(0, 0);
                to = new PointInt(0, 0);
                extent = new PointInt(0, 0);
                drawing = null;
            }
        }
        /**
         * Cell value, formula and inline text are appended to the top entry of stateStack, since
         * characters may arrive in several pieces.
         */
        private static class ValueTextHandler extends TagHandler {
            @Override
            public void characters(XlsxParser parser, String tagName, String chars) {
                parser.stateStack.peek().setValue(parser.stateStack.peek().getValue() + chars);
            }
        }
        private static class FormulaTextHandler extends TagHandler {
            @Override
            public void characters(XlsxParser parser, String tagName, String chars) {
                parser.stateStack.peek().setFormula(parser.stateStack.peek().getFormula() + chars);
            }
        }
        private static class InlineTextHandler extends TagHandler {
            @Override
            public void characters(XlsxParser parser, String tagName, String chars) {
                parser.stateStack.peek().setInlineText(parser.stateStack.peek().getInlineText() + chars);
            }
        }
        /**
         * Turns the toggle on in the current run attributes.
         */
        private static class RunToggleHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.currentState().attributes.setToggle(ToggleProp.ON);
            }
        }
        /**
         * Same rule as FontHeightHandler, written to the run attributes: val "9" becomes 18 under
         * version 9 and 9 under any other version.
         */
        private static class RunSizeHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                float sz = Float.parseFloat(attributes.getAttribute("val"));
                if (parser.excelVersion == 9 || parser.excelVersion == 11) {
                    sz *= 2.0F;
                }
                parser.currentState().attributes.setSize(Integer.valueOf((int) (sz + 0.5)));
            }
        }
        /**
         * Routes x:is children to inlineStringHandlers and, on end, restores the handler map saved
         * on the top state entry.
         */
        private static class InlineStringHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.inlineStringHandlers);
            }

            @Override
            void endElement(XlsxParser parser, String tagName) {
                parser.setProcedures(parser.stateStack.peek().getHandlers());
            }
        }
        /**
         * Sheet list entry, as in SheetEntryHandler, but tracking the dropped sheet with
         * sheetIndex and dataSheetIndex.
         */
        private static class SheetHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                String name = attributes.getAttribute("name");
                // the WR_DATA sheet is not added; the sheet indices after it shift down by one
                if (name.equals("WR_DATA") && (parser.parseFlags & 1) == 0) {
                    parser.dataSheetIndex = parser.sheetIndex;
                    if (parser.activeTabIndex >= parser.dataSheetIndex) {
                        parser.activeTabIndex--;
                    }
                    if (parser.firstSheetIndex >= parser.dataSheetIndex) {
                        parser.firstSheetIndex--;
                    }
                    return;
                }
                boolean isHidden = attributes.getAttribute("state") != null && attributes.getAttribute("state").equals("hidden");
                parser.getDocument().getBody().getWorkbook().addSheet(name, Integer.parseInt(attributes.getAttribute("sheetId")), attributes.getAttribute("r:id"), isHidden);
            }
        }
        /**
         * Same description handling as DrawingPropsHandler, reporting errors with the part name
         * and line number.
         */
        private static class DrawingPropertiesHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) throws WordMLException {
                String desc = attributes.getAttribute("descr");
                parser.pictElement.setDescription(desc);
                parser.pictElement.setName(attributes.getAttribute("name"));
                if (desc != null && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
                    try {
                        BaseTag tag = BaseTag.factory(desc, 0, true);
                        tag.reduceToObjectAttributes();
                        parser.pictElement.setTag(tag);
                    } catch (TagException te) {
                        throw new WordMLException(te, 2, parser.getPartName(), parser.lineNumber);
                    }
                }
            }
        }
        /**
         * Reads one differential style. The AttributeMap start creates tableStyles2 on first use,
         * creates a new TableStyle and pushes differentialStyleHandlers; the end appends the style
         * to tableStyles2 and registers it with the workbook, so styles keep their document order.
         */
        private static class TableStyleHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.tableStyleElementHandlers);
            }

        private TableStyleHandler() {
            super();
        }
        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            if (c.tableStyles2 == null) {
                c.tableStyles2 = new ArrayList<TableStyle>();
            }
            c.tableStyle = new TableStyle(c.document, "Normal");
            c.pushHandlers(differentialStyleHandlers);
        }
        @Override
        void endElement(XlsxParser c, String tag) {
            c.tableStyles2.add(c.tableStyle);
            c.getDocument().getWorkbook().getWorkbookData().addDifferentialStyle(c.tableStyle);
        }
        }
        /**
         * Links a table style part, named by its type, to the differential style at position
         * dxfId; elements without dxfId are ignored, and an id beyond the list throws
         * IndexOutOfBoundsException.
         */
        private static class TableStyleElementHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                String v = attributes.getAttribute("dxfId");
                if (v != null) {
                    int val = Integer.parseInt(attributes.getAttribute("dxfId"));
                    parser.currentTableStyle.setElementStyle(attributes.getAttribute("type"), parser.tableStyles.get(val));
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) {
            }
        }
        /**
         * Like FontHandler, but the XlsFont built at the end goes to the open table style. It is
         * appended to the workbook font list only long enough to read it back with getLastFont and
         * is then removed, so workbook font positions still match the fontId values of cell
         * formats.
         */
        private static class DxfFontHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.fontPropHandlers);
                parser.fontAttributes = new FontAttributes();
                parser.fontVertAlign = null;
                parser.fontSize = null;
                parser.fontColor = null;
                parser.fontBold = parser.fontItalic = parser.fontStrike = parser.fontOutline = null;
                parser.fontScheme = null;
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                Diagnostics.trap();
                parser.fontAttributes.applyDefaults(parser.getDocument().getBody().getWorkbook().getDefaultFont());
                parser.getDocument().getBody().getWorkbook()
                        .addFont(new XlsFont(parser.fontAttributes, parser.fontVertAlign, parser.fontSize, parser.fontColor, parser.fontBold,
                        parser.fontItalic, parser.fontStrike, parser.fontOutline, parser.fontScheme));
                parser.tableStyle.setFont(parser.getDocument().getBody().getWorkbook().getLastFont());
                parser.getDocument().getBody().getWorkbook().removeLastFont();
            }
        }
        /**
         * Picks the font color by priority: rgb, then an indexed color the palette knows, then
         * theme with optional tint. Example: rgb="FF0000FF" keeps the last six digits "0000FF".
         * With none of the three, fontColor stays null.
         */
        private static class FontColorHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                String rgb = attributes.getAttribute("rgb");
                if (rgb != null) {
                    if (rgb.length() > 6) {
                        rgb = rgb.substring(rgb.length() - 6);
                    }
                    parser.fontColor = new ColorProperty(rgb);
                    return;
                }
                String indexed = attributes.getAttribute("indexed");
                // When the index resolves, it becomes the font color; an unknown index falls
                // through to the theme attribute.
                if (indexed != null) {
                    int val = Integer.parseInt(indexed);
                    RgbColor clr = parser.getDocument().getBody().getWorkbook().getIndexedColor(val);
                    if (clr != null) {
                        parser.fontColor = new ColorProperty(clr, val);
                        return;
                    }
                }
                String theme = attributes.getAttribute("theme");
                if (theme != null && theme.length() > 0) {
                    int ind = Integer.parseInt(theme);
                    RgbProperty clr = new RgbProperty(parser.getDocument().getBody().getTheme().getColor(ind));
                    String tint = attributes.getAttribute("tint");
                    Integer[] tintShade;
                    if (tint != null) {
                        tintShade = ColorProperty.splitTint(tint);
                    } else {
                        tintShade = new Integer[]{null, null};
                    }
                    parser.fontColor = new ColorProperty(clr, theme, tintShade[0], tintShade[1]);
                }
            }
        }
        private static class FontNameHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontAttributes.setName(attributes.getAttribute("val"));
            }
        }
        /**
         * Maps family values 1 to 5 to the document family codes as AccessHandler does; 0 and
         * unknown values leave the family unchanged instead of asserting.
         */
        private static class FontFamilyHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                FontAttributes font = parser.fontAttributes;
                switch (Integer.parseInt(attributes.getAttribute("val"))) {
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
        /**
         * Bold, italic, strike and outline each store isOn(val) in their pending font field.
         */
        private static class BoldHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontBold = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }
        private static class ItalicHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontItalic = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }
        private static class StrikeHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontStrike = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }
        private static class OutlineHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontOutline = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }
        // a missing value counts as on
        private static boolean isOn(String attr) {
            // Example: <x:b/> has no val and counts as on; for a given value the result is
            // whatever BaseParser.isTrue returns.
            return BaseParser.isTrue(attr) || attr == null;
        }
        private static class FontSchemeHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontScheme = attributes.getAttribute("val");
            }
        }
        /**
         * The charset is parsed as an integer and applied by FontHandler's end to the resolved
         * document font.
         */
        private static class FontCharsetHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontCharset = Integer.parseInt(attributes.getAttribute("val"));
            }
        }
        private static class FillSectionHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(fillHandlers);
            }
        }
        /**
         * Outside a table style each fill starts as a new workbook fill, Background(0), which the
         * child handlers then replace through setLastFill.
         */
        private static class BackgroundSectionHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                if (parser.tableStyle == null) {
                    parser.getDocument().getBody().getWorkbook().addFill(new Background(0));
                }
                parser.setProcedures(fillContentHandlers);
            }
        }
        /**
         * Builds a gradient background from type and the optional degree, left, top, right and
         * bottom values (absent ones null) and stores it on the table style or as the workbook's
         * last fill; stops are added by GradientStopHandler.
         */
        private static class GradientFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Background bkgnd = new Background(attributes.getAttribute("type"), attributes.getAttribute("degree") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("degree"))), attributes.getAttribute("left") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("left"))), attributes.getAttribute("top") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("top"))), attributes.getAttribute("right") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("right"))), attributes.getAttribute("bottom") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("bottom"))));

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(bkgnd);
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(bkgnd);
                }

                parser.setProcedures(gradientFillHandlers);
            }

            /**
             * At the end the color of the first gradient stop is copied into the background's
             * second color slot; at least one stop must exist by then.
             */
            @Override
            void endElement(XlsxParser parser, String tagName) {
                Background b1;
                if (parser.tableStyle != null) {
                    b1 = parser.tableStyle.getBackground();
                } else {
                    b1 = parser.getDocument().getBody().getWorkbook().getLastFill();
                }
                assert b1 != null;

                b1 = b1.withColors(null, b1.getFirstStop().getColor(), null, null, null, null);

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(b1);
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(b1);
                }
            }
        }
        /**
         * Appends a stop at the given position with white as a placeholder; the stop's x:color
         * child, read by GradientStopColorHandler, replaces that color. The updated stop list is
         * written back through withProperties.
         */
        private static class GradientStopHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Background b1;
                if (parser.tableStyle != null) {
                    b1 = parser.tableStyle.getBackground();
                } else {
                    b1 = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                String attr = attributes.getAttribute("position");
                List<Background.GradientStop> stops = b1.getGradientStops();
                stops.add(new Background.GradientStop(Double.parseDouble(attr), ColorProperty.WHITE));

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(parser.tableStyle.getFormat().getBackground().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(parser.getDocument().getBody().getWorkbook().getLastFill().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                }
                parser.setProcedures(gradientStopHandlers);
            }
        }
        /**
         * Builds the color of the stop added last. Attributes are read as theme, tint, rgb,
         * indexed: rgb replaces the theme's RGB value but keeps the theme index, and indexed
         * overrides everything. Example: theme="4" with rgb="FF112233" gives RGB 112233 tagged
         * with theme 4.
         */
        private static class GradientStopColorHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Diagnostics.trap();
                Background b1;
                if (parser.tableStyle != null) {
                    b1 = parser.tableStyle.getBackground();
                } else {
                    b1 = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                List<Background.GradientStop> stops = b1.getGradientStops();

                ColorProperty color;
                String attr;
                RgbColor rgbColor;

                RgbProperty rgb = null;
                String themeColor = null;
                Integer[] tintShade = {null, null};

                attr = attributes.getAttribute("theme");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    int i = Integer.parseInt(attr);
                    rgb = new RgbProperty(parser.getDocument().getBody().getTheme().getColor(i));
                    themeColor = attr;
                }

                attr = attributes.getAttribute("tint");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    tintShade = ColorProperty.splitTint(attr);
                }

                attr = attributes.getAttribute("rgb");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    attr = attr.substring(attr.length() - 6);
                    rgb = new RgbProperty(attr);
                }

                attr = attributes.getAttribute("indexed");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    int index = Integer.parseInt(attr);
                    rgbColor = parser.getDocument().getBody().getWorkbook().getIndexedColor(index);
                    color = new ColorProperty(rgbColor, index);
                } else {
                    color = new ColorProperty(rgb, themeColor, tintShade[0], tintShade[1]);
                }

                attr = attributes.getAttribute("auto");
                Diagnostics.trapIf(attr != null);

                // the color belongs to the stop added last
                stops.set(stops.size() - 1, new Background.GradientStop(stops.get(stops.size() - 1).getPosition(), color));

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(parser.tableStyle.getFormat().getBackground().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(parser.getDocument().getBody().getWorkbook().getLastFill().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                }
            }
        }
        /**
         * Pattern fill on a table style's format; tableStyle must be open.
         */
        private static class CellFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(patternFillHandlers);

                String strAttribute;
                strAttribute = attributes.getAttribute("patternType");
                Background lastFill = new Background(strAttribute);
                parser.tableStyle.getFormat().setBackground(lastFill);
            }
        }
        /**
         * Reads a pattern fill's foreground color (this handler) or background color
         * (BackgroundFillHandler) onto the current fill through applyFill; a null result keeps the
         * fill as it was.
         */
        private static class BackgroundFillHandler2 extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {

                Background bkgnd;
                if (parser.tableStyle != null) {
                    bkgnd = parser.tableStyle.getFormat().getBackground();
                } else {
                    bkgnd = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                bkgnd = parser.applyFill(attributes, bkgnd, true);
                if (bkgnd != null) {
                    if (parser.tableStyle != null) {
                        parser.tableStyle.getFormat().setBackground(bkgnd);
                    } else {
                        parser.getDocument().getBody().getWorkbook().setLastFill(bkgnd);
                    }
                }
            }
        }
        private static class BackgroundFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Background bkgnd;
                if (parser.tableStyle != null) {
                    bkgnd = parser.tableStyle.getFormat().getBackground();
                } else {
                    bkgnd = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                bkgnd = parser.applyFill(attributes, bkgnd, false);
                if (bkgnd != null) {
                    if (parser.tableStyle != null) {
                        parser.tableStyle.getFormat().setBackground(bkgnd);
                    } else {
                        parser.getDocument().getBody().getWorkbook().setLastFill(bkgnd);
                    }
                }
            }
        }
        /**
         * Returns a copy of background with one color slot set: the first slot when foreground is
         * true, the second otherwise. Sources are tried as theme, rgb, indexed; when none yields a
         * color it traps and returns null, and callers then keep the old background.
         */
        private Background applyFill(BaseParser.AttributeMap attributes, Background background, boolean foreground) {
            Background b1 = background;
            String tintamt, theme;


            ColorProperty color;
            String rgb;
            RgbColor clr;
            int ind;
            Integer[] tintShade;

            tintamt = attributes.getAttribute("tint");
            // theme takes precedence over rgb
            theme = attributes.getAttribute("theme");
            if (theme != null && theme.length() > 0) {
                ind = Integer.parseInt(theme);
                clr = getDocument().getBody().getTheme().getColor(ind);
                // The tint is used only together with a theme color.
                if (tintamt != null)
                    tintShade = ColorProperty.splitTint(tintamt);
                else
                    tintShade = new Integer[]{null, null};
                color = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
                b1 = b1.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                return b1;
            }

            rgb = attributes.getAttribute("rgb");
            if (rgb != null && rgb.length() > 0) {
                // rgb="auto" traps and is kept as the literal value; other values keep their last
                // six digits with a 0x prefix, so "FFC6EFCE" becomes "0xC6EFCE".
                if (rgb.equals("auto")) {
                    Diagnostics.trap();
                    color = new ColorProperty(new RgbProperty(rgb));
                } else {
                    if (rgb.length() > 6)
                        rgb = rgb.substring(rgb.length() - 6);
                    color = new ColorProperty(new RgbColor("0x" + rgb));
                }

                b1 = b1.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                return b1;
            }


            String indexed;

            // An index the palette does not know falls through to the null result.
            indexed = attributes.getAttribute("indexed");
            if (indexed != null) {
                int val = Integer.parseInt(indexed);
                clr = getDocument().getBody().getWorkbook().getIndexedColor(val);
                if (clr != null) {
                    color = new ColorProperty(clr, val);
                    b1 = b1.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                    return b1;
                }
            }

            Diagnostics.trap();
            return null;
        }
        private static class BorderSectionHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(borderHandlers);
            }
        }
        /**
         * Collects one x:border into edges. The start clears all edges and the diagonal; the end
         * hands them to the table style's format together with diagonal start and end, or appends
         * a BorderSet to the workbook with the four edges and parser.border. Unset edges are
         * passed as null.
         */
        private static class BorderSetHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(borderSetHandlers);
                parser.borderLeftEdge = parser.borderRightEdge = parser.borderTopEdge = parser.borderBottomEdge = parser.borderDiagonalStart = parser.borderDiagonalEnd = parser.border = null;
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                super.endElement(parser, tagName);

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBorders(parser.borderLeftEdge, parser.borderRightEdge, parser.borderTopEdge, parser.borderBottomEdge, parser.borderDiagonalStart, parser.borderDiagonalEnd, null);
                } else {
                    parser.getDocument().getBody().getWorkbook().addBorderSet(new BorderSet(parser.borderLeftEdge, parser.borderRightEdge, parser.borderTopEdge, parser.borderBottomEdge, parser.border));
                }
            }
        }
        /**
         * Each edge handler resets the pending style, width and color, reads this edge's
         * attributes, and on its end stores a Border for the edge: by style name when one was
         * given, else by style index.
         */
        private static class BorderLeftHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderLeftEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderLeftEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }
        private static class BorderRightHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderRightEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderRightEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }
        private static class BorderTopHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderTopEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderTopEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }
        private static class BorderBottomHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderBottomEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderBottomEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }

    private static Map<String, TagHandler> documentHandlers;
    private static Map<String, TagHandler> borderSideHandlers;
    private static Map<String, TagHandler> xfChildHandlers;
    private static Map<String, TagHandler> sheetDataHandlers;
    private static Map<String, TagHandler> numFmtHandlers;
    private static Map<String, TagHandler> stylesheetHandlers;
    private static Map<String, TagHandler> embeddedObjectHandlers;
    // highest column number a worksheet can hold (column XFD)
    private static final int MAX_COLUMNS = 16384;
    /**
     * The worksheet being read; sheet-level handlers write to it, so WorksheetHandler must set it
     * before they run.
     */
    private ElementWorksheet worksheet;
    private int lastIndex = -1;
    /**
     * True only inside x:cellXfs; CellFormatHandler, AlignmentHandler and ProtectionHandler use it
     * to pick the cell format list over the cell style format list.
     */
    private boolean inCellXfs;
    private int depth = 0;
    /**
     * Pending values for the border edge being read, set by resetBorder, readBorderStyle and
     * BorderColorHandler; the edge handlers turn them into a Border at their end tag.
     */
    private ColorProperty borderColor;
    private int borderStyle;
    private int borderWidth;
    private String borderStyleName;
    private Border leftBorder;
    private Border rightBorder;
    private Border topBorder;
    private static class NestedStartHandler extends TagHandler {
        private NestedStartHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(nestedHandlers);
        }
    }
    /**
     * Brackets the element as an embedded object: beginEmbeddedObject at the start, with
     * embeddedObjectHandlers for the children, and endEmbeddedObject at the end.
     */
    private static class CellStylesHandler extends TagHandler {
        private CellStylesHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException {
            XlsxParser.beginEmbeddedObject(c);
            c.pushHandlers(embeddedObjectHandlers);
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            XlsxParser.endEmbeddedObject(c);
        }
    }
    private static class ContainerStartHandler extends TagHandler {
        private ContainerStartHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(containerHandlers);
        }
    }
    /**
     * Sets inCellXfs for the length of x:cellXfs, so each x:xf inside lands in the cell format
     * list.
     */
    private static class CellXfsHandler extends TagHandler {
        private CellXfsHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.inCellXfs = true;
            c.pushHandlers(xfHandlers);
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            c.inCellXfs = false;
        }
    }
    /**
     * Enters an xf list with inCellXfs cleared, so its formats go to the cell style format list.
     */
    private static class CellXfsStartHandler extends TagHandler {
        private CellXfsStartHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.inCellXfs = false;
            c.pushHandlers(xfHandlers);
        }
    }
    private static class CellXfsEnterHandler extends TagHandler {
        private CellXfsEnterHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(xfGroupHandlers);
        }
    }
    /**
     * Builds one CellFormat from an x:xf and appends it to the cell format list or, outside
     * x:cellXfs, to the cell style format list. Its alignment and protection children then apply
     * to this last entry.
     */
    private static class CellFormatHandler extends TagHandler {
        private CellFormatHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            CellFormat xcf = new CellFormat();
            // The id properties are paired with their apply flag; xfId, applyProtection,
            // quotePrefix and applyAlignment are plain reads that leave the property untouched
            // when absent.
            readIntProperty(attr, "numFmtId", "applyNumberFormat", xcf.getNumFmtId());
            readIntProperty(attr, "fontId", "applyFont", xcf.getFontId());
            readIntProperty(attr, "fillId", "applyFill", xcf.getFillId());
            readIntProperty(attr, "borderId", "applyBorder", xcf.getBorderId());
            readIntAttribute(attr, "xfId", xcf.getXfId());
            readBoolProperty(attr, "applyProtection", xcf.getApplyProtection());
            readBoolProperty(attr, "quotePrefix", xcf.getQuotePrefix());
            readBoolProperty(attr, "applyAlignment", xcf.getApplyAlignment());

            if (c.inCellXfs)
                c.getDocument().getWorkbook().getWorkbookData().addCellXf(xcf);
            else
                c.getDocument().getWorkbook().getWorkbookData().addCellStyleXf(xcf);
            c.pushHandlers(xfChildHandlers);
        }

        // a zero id that is not applied is stored without marking the property as set
        private void readIntProperty(AttributeMap attr, String aid, String fid, IntProperty prop) {
            // Example: fontId="3" is set; fillId="0" with applyFill="1" is set; fillId="0" with
            // applyFill="0" is stored but not marked set. CellHandler2 copies number format, fill
            // and border only for set properties. A missing id only hits a checkpoint.
            String sid = attr.getAttribute(aid);
            if (sid == null) {
                Diagnostics.checkpoint();
                return;
            }
            int id = Integer.parseInt(sid);
            String sob = attr.getAttribute(fid);
            if (parseBool(sob) || id != 0) prop.setValue(id);
            else prop.setValueNoDirty(id);
        }

        private void readBoolProperty(AttributeMap attr, String aid, BoolProperty prop) {
            String str = attr.getAttribute(aid);
            if (str == null) return;
            boolean bool = parseBool(str);
            prop.setValue(bool);
        }

        private void readIntAttribute(AttributeMap attr, String aid, IntProperty prop) {
            String str = attr.getAttribute(aid);
            if (str == null) return;
            prop.setValue(Integer.parseInt(str));
        }
    }
    /**
     * Builds a CellAlignment whose fields stay null for absent attributes. The target is chosen in
     * a fixed order: the last cell format while inside x:cellXfs, else the open table style, else
     * the last cell style format.
     */
    private static class AlignmentHandler extends TagHandler {
        private AlignmentHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            HorzAlignProperty horizontal = null;
            VertAlignProperty vertical = null;
            Integer indent = null;
            Integer relativeIndent = null;
            Integer textRotation = null;
            Integer readingOrder = null;
            Boolean shrinkToFit = null;
            Boolean wrapText = null;
            Boolean justifyLastLine = null;

            String str = attr.getAttribute("horizontal");
            if (str != null) horizontal = new HorzAlignProperty(HorzAlignProperty.parse(str));
            str = attr.getAttribute("vertical");
            if (str != null) vertical = new VertAlignProperty(VertAlignProperty.parse(str));
            str = attr.getAttribute("indent");
            if (str != null) indent = Integer.valueOf(str);
            str = attr.getAttribute("relativeIndent");
            if (str != null) relativeIndent = Integer.valueOf(str);
            str = attr.getAttribute("textRotation");
            if (str != null) textRotation = Integer.valueOf(str);
            str = attr.getAttribute("readingOrder");
            if (str != null) readingOrder = Integer.valueOf(str);
            str = attr.getAttribute("shrinkToFit");
            if (str != null) shrinkToFit = parseBool(str);
            str = attr.getAttribute("wrapText");
            if (str != null) wrapText = parseBool(str);
            str = attr.getAttribute("justifyLastLine");
            if (str != null) justifyLastLine = parseBool(str);

            CellAlignment prop = new CellAlignment(horizontal, vertical, indent,
                    relativeIndent, textRotation, readingOrder, shrinkToFit, wrapText, justifyLastLine);
            if (c.inCellXfs) {
                c.getDocument().getWorkbook().getWorkbookData().getLastCellXf().alignment = prop;
            } else if (c.tableStyle != null) {
                c.tableStyle.alignment = prop;
            } else {
                c.getDocument().getWorkbook().getWorkbookData().getLastCellStyleXf().alignment = prop;
            }
        }
    }
    /**
     * Sets hidden and locked, for each attribute present, on the protection of the last cell
     * format or cell style format.
     */
    private static class ProtectionHandler extends TagHandler {
        private ProtectionHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            CellProtection protProp;
            if (c.inCellXfs) protProp = c.getDocument().getWorkbook().getWorkbookData().getLastCellXf().getProtection();
            else protProp = c.getDocument().getWorkbook().getWorkbookData().getLastCellStyleXf().getProtection();
            String str = attr.getAttribute("hidden");
            if (str != null)
                protProp.hidden = parseBool(str);
            str = attr.getAttribute("locked");
            if (str != null)
                protProp.locked = parseBool(str);
        }
    }
    private static class AutoFilterHandler extends TagHandler {
        private AutoFilterHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(autoFilterHandlers);
        }

        @Override
        void endElement(XlsxParser c, String tag) {
        }
    }
    private static class DxfsHandler extends TagHandler {
        private DxfsHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(dxfHandlers);
        }
    }
    /**
     * Builds a named table style of type 3 and its TableStyles collection, which DxfEntryHandler
     * fills. The end links style and collection both ways, bases the style on the workbook default
     * style and registers it.
     */
    private static class ParaStyleHandler extends TagHandler {
        private ParaStyleHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String name = attr.getAttribute("name");
            c.paraStyle = ParaStyle.create(c.document, "Normal", 3);
            c.paraStyle.setName(name);
            c.tableStyles = new TableStyles();
        }

        /**
         * The cast requires paraStyle to be a TableStyle instance.
         */
        @Override
        void endElement(XlsxParser c, String tag) {

            ((TableStyle) c.paraStyle).setTableStyles(c.tableStyles);
            c.tableStyles.setParentStyle((ParaStyle) c.paraStyle);

            c.paraStyle.setBasedOn(c.document.getWorkbook().getDefaultStyle());
            c.document.getWorkbook().addStyle(c.paraStyle);
        }
    }
    /**
     * Adds the differential style at position dxfId in tableStyles2 to the current TableStyles
     * under the element's type; tableStyles2 must already hold that many styles.
     */
    private static class DxfEntryHandler extends TagHandler {
        private DxfEntryHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String v = attr.getAttribute("dxfId");
            if (v != null) {
                int val = Integer.parseInt(attr.getAttribute("dxfId"));
                c.tableStyles.addStyle(attr.getAttribute("type"),
                        c.tableStyles2.get(val));
            }
        }

        @Override
        void endElement(XlsxParser c, String tag) {
        }
    }
    private static class NumFmtsHandler extends TagHandler {
        private NumFmtsHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               c.pushHandlers(cellStyleHandlers);
           }
    }
    /**
     * Adds a named cell style with its xfId, and its builtinId or -1 when builtinId is absent.
     */
    private static class NamedCellStyleHandler extends TagHandler {
        private NamedCellStyleHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               String name = attr.getAttribute("name");
               int id = Integer.parseInt(attr.getAttribute("xfId"));
               String builtNum = attr.getAttribute("builtinId");
               int builtInId = builtNum == null ? -1 : Integer.parseInt(builtNum);
               c.getDocument().getWorkbook().getWorkbookData().addCellStyle(new NamedStyle(name, id, builtInId));
           }
    }
    private static class FillsHandler extends TagHandler {
        private FillsHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               c.pushHandlers(fillHandlers);
           }
    }
    private static class BordersHandler extends TagHandler {
        private BordersHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               c.pushHandlers(borderHandlers);
           }
    }
    /**
     * Appends one palette entry from an rgbColor. Example: "FF808080" keeps "808080", which parses
     * as hex 0x808080 and splits into red 128, green 128 and blue 128. An entry without rgb is
     * skipped.
     */
    private static class IndexedColorHandler extends TagHandler {
        private IndexedColorHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String rgb = attr.getAttribute("rgb");
            if (rgb == null) {
                return;
            }
            // color length is 8, last 6 are the rgb values
            if (rgb.length() > 6) rgb = rgb.substring(rgb.length() - 6);
            int val = Integer.parseInt(rgb, 16);
            c.getDocument().getWorkbook().getWorkbookData().addIndexedColor(
                    new RgbColor((val >> 16) & 0xFF, (val >> 8) & 0xFF, val & 0xFF));
        }
    }
    /**
     * Odd-page header: the text collects in parser.textBuffer and at the end is parsed into a
     * PageHeader stored in slot 2 when different odd and even headers are on, otherwise slot 0;
     * the buffer is then emptied for the next header or footer.
     */
    private static class OddHeaderHandler extends TagHandler {
        private OddHeaderHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               c.pushHandlers(headerFooterHandlers);
           }

        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }
        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(parser.getDocument().getRoot().isOddEvenHeaders() ? 2 : 0, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    /**
     * Pushes bodyHandlers and marks the state pending.
     */
    private static class BodyStartHandler extends TagHandler {
        private BodyStartHandler() {
            super();
        }
        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(bodyHandlers);
            c.currentState().pending = true;
        }
    }
    /**
     * Right edge, same pattern as the left edge, ending in rightBorder.
     */
    private static class RightBorderHandler extends TagHandler {
        private RightBorderHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.resetBorder();
            if (c.tableStyle != null) {
                c.readBorderStyle(attr);
            } else {
                c.readBorderStyle(attr);
            }
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            if (c.borderStyleName != null) {
                c.rightBorder = new Border(c.borderStyleName, c.borderWidth, c.borderColor, null, null, null);
            } else {
                c.rightBorder = new Border(c.borderStyle, c.borderWidth, c.borderColor);
            }
        }
    }
    /**
     * Top edge, same pattern, ending in topBorder.
     */
    private static class TopBorderHandler extends TagHandler {
        private TopBorderHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.resetBorder();
            if (c.tableStyle != null) {
                c.readBorderStyle(attr);
            } else {
                c.readBorderStyle(attr);
            }
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            if (c.borderStyleName != null) {
                c.topBorder = new Border(c.borderStyleName, c.borderWidth, c.borderColor, null, null, null);
            } else {
                c.topBorder = new Border(c.borderStyle, c.borderWidth, c.borderColor);
            }
        }
    }
    /**
     * Defaults for an edge without attributes: the default color, style 0, width 1 and no style
     * name.
     */
    private void resetBorder() {
        borderColor = ColorProperty.DEFAULT;
        borderStyle = 0;
        borderWidth = 1;
        borderStyleName = null;
    }
    // reads the style of a border side into the pending border values
    private void readBorderStyle(AttributeMap attr) {
        // Child handlers are pushed before the style check, so an edge without a style still has
        // its color read.
        pushHandlers(borderSideHandlers);
        String style = attr.getAttribute("style");
        if (style == null) {
            return;
        }
        // A named style starts as style 1 with width 24, then the name adjusts it: thin gives 19,
        // thick 57, double becomes style 3 and keeps 24, and any other name, such as medium, gets
        // 29.
        borderStyleName = style;
        borderStyle = 1;
        borderWidth = 24;
        switch (style) {
            case "thin":
                borderWidth = 19;
                break;
            case "thick":
                borderWidth = 57;
                break;
            case "double":
                borderStyle = 3;
                break;
            default:
                borderWidth = 29;
                break;
        }
    }
    /**
     * Sets the pending edge color: a theme index with optional tint wins, else a non-empty rgb
     * trimmed to six digits with a 0x prefix. With neither, the default color from resetBorder
     * stays.
     */
    private static class BorderColorHandler extends TagHandler {
        private BorderColorHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String theme = attr.getAttribute("theme");
            if (theme != null && theme.length() > 0) {
                int ind = Integer.parseInt(theme);
                RgbColor clr = c.getDocument().getWorkbook().getTheme().getColor(ind);
                String tint = attr.getAttribute("tint");
                Integer[] tintShade;
                if (tint != null) {
                    tintShade = ColorProperty.parseTint(tint);
                } else {
                    tintShade = new Integer[]{null, null};
                }
                c.borderColor = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
                return;
            }
            String rgb = attr.getAttribute("rgb");
            if (rgb != null && rgb.length() != 0) {
                // color length is 8, last 6 are the rgb values
                if (rgb.length() > 6) {
                    rgb = rgb.substring(rgb.length() - 6);
                }
                RgbColor clr = new RgbColor("0x" + rgb);
                c.borderColor = new ColorProperty(clr);
            }
        }
    }
    /**
     * Reads one x:col range: flags, width and optional style, added to the column list and applied
     * to each column from min to max.
     */
    private static class ColumnHandler extends TagHandler {
        private ColumnHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            Diagnostics.checkpoint(attr.getAttribute("collapsed") != null);
            // Flag bits: bestFit 1, customWidth 2, hidden 4, so customWidth and hidden together
            // give 6.
            int type = 0;
            if (attr.getAttribute("bestFit") != null && parseBool(attr.getAttribute("bestFit"))) {
                type |= 1;
            }
            if (attr.getAttribute("customWidth") != null && parseBool(attr.getAttribute("customWidth"))) {
                type |= 2;
            }
            if (attr.getAttribute("hidden") != null && parseBool(attr.getAttribute("hidden"))) {
                type |= 4;
            }
            // parseColumnWidth converts the width with defaultCharWidth, which
            // DefaultColumnHandler sets when x:cols starts; an absent width attribute makes
            // Float.parseFloat throw.
            int twips = c.parseColumnWidth(attr.getAttribute("width"));
            int min = Integer.parseInt(attr.getAttribute("min"));
            int max = Integer.parseInt(attr.getAttribute("max"));

            net.evsavo.document.element.excel.ColumnList.Column column = c.worksheet.getColumns().addColumn(type, twips, min, max);
            int style = -1;
            String attribute = attr.getAttribute("style");
            if (!net.evsavo.util.StringUtil.isNullOrEmpty(attribute)) {
                style = Integer.parseInt(attribute);
                column.getStyle().setValue(style);
            }

            // The range is clamped to 1..MAX_COLUMNS and stored 0-based: min 2 and max 4 set
            // columns 1, 2 and 3, and a max of 20000 stops at 16384.
            int first = Math.max(min, 1);
            int last = Math.min(max, MAX_COLUMNS);
            for (int index = first; index <= last; index++) {
                c.worksheet.setColWidth(index-1, type, twips);
                if (style!=-1)
                    c.worksheet.getColWidth(index-1).setStyle(style);
            }
        }
    }
    /**
     * Reads the settings of one sheet view: sheetViewIndex counts views, and only the one whose
     * position matches firstVisibleSheet is used. Example: with firstVisibleSheet 0, the first
     * view brings the count to 1, and 1 - 1 = 0 matches.
     */
    private static class SheetViewHandler extends TagHandler {
        private SheetViewHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.sheetViewIndex++;

            // only the view of the first visible sheet is read
            if (c.sheetViewIndex - 1 != c.firstVisibleSheet) {
               return;
            }

            Boolean showFormulas = parseBoolAttribute(attr, "showFormulas");
            Boolean showGridLines = parseBoolAttribute(attr, "showGridLines");
            Boolean showOutlineSymbols = parseBoolAttribute(attr, "showOutlineSymbols");
            Boolean showRowColHeaders = parseBoolAttribute(attr, "showRowColHeaders");
            Boolean showRuler = parseBoolAttribute(attr, "showRuler");
            Boolean showWhiteSpace = parseBoolAttribute(attr, "showWhiteSpace");
            Boolean showZeros = parseBoolAttribute(attr, "showZeros");

            SheetRefs.CellRef topLeftCell = null;
            String str = attr.getAttribute("topLeftCell");
            if (str != null) {
                topLeftCell = new SheetRefs.CellRef(str);
            }
            Integer zoomScale = null;
            str = attr.getAttribute("zoomScale");
            if ( str != null) {
                zoomScale = Integer.parseInt(str);
            }

            // don't bother if nothing set
            if ( showFormulas != null || showGridLines != null || showOutlineSymbols != null || showRowColHeaders != null ||
                    showRuler != null || showWhiteSpace != null || showZeros != null || topLeftCell != null || zoomScale != null) {

                ElementWorksheet.SheetView sheetView = new ElementWorksheet.SheetView(showFormulas, showGridLines,
                        showOutlineSymbols, showRowColHeaders, showRuler, showWhiteSpace, showZeros, topLeftCell,
                        zoomScale, null);

                c.worksheet.setSheetView(sheetView);
            }

            // Pane children are routed only for the matching view.
            c.pushHandlers(sheetViewChildHandlers);
        }

        /**
         * An absent attribute gives null; a present one is true only for "1" or "true".
         */
        private Boolean parseBoolAttribute(AttributeMap attr, String attrName) {
            String attrValue = attr.getAttribute(attrName);
            return attrValue == null ? null : Boolean.valueOf(isTruthy(attrValue));
        }
    }
    /**
     * Reads an x:pane: active pane, state, top-left cell and optional x and y split sizes. The
     * pane is merged into the existing sheet view by rebuilding that view with it, or a view
     * holding only the pane is created.
     */
    private static class CellStyleHandler extends TagHandler {
        private CellStyleHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            Diagnostics.checkpoint();

            String activePane = attr.getAttribute("activePane");
            String state = attr.getAttribute("state");

            String str = attr.getAttribute("topLeftCell");
            SheetRefs.CellRef topLeftCell = null;
            if ( str != null) {
                Diagnostics.checkpoint();
                topLeftCell = new SheetRefs.CellRef(str);
            }

            String split = attr.getAttribute("xSplit");
            Float xSplit = null;
            if ( split != null && split.length() != 0 ) {
                Diagnostics.checkpoint();
                xSplit = Float.parseFloat(split);
            }
            split = attr.getAttribute("ySplit");
            Float ySplit = null;
            if ( split != null && split.length() != 0 ) {
                Diagnostics.checkpoint();
                ySplit = Float.parseFloat(split);
            }

            ElementWorksheet.SheetView.Pane pane = new ElementWorksheet.SheetView.Pane(activePane, state, topLeftCell, xSplit, ySplit);

            ElementWorksheet.SheetView sheetView = c.worksheet.getSheetView();
            if ( sheetView == null) {
                Diagnostics.checkpoint();
                c.worksheet.setSheetView(new ElementWorksheet.SheetView(null, null,
                        null, null, null, null, null, null,
                        null, pane));
            } else {
                Diagnostics.checkpoint();
                c.worksheet.setSheetView(new ElementWorksheet.SheetView(sheetView.showFormulas,
                        sheetView.showGridLines, sheetView.showOutlineSymbols, sheetView.showRowColHeaders,
                        sheetView.showRuler, sheetView.showWhiteSpace, sheetView.showZeros, sheetView.topLeftCell,
                        sheetView.zoomScale, pane));
            }
        }
    }
    private static class SheetFormatHandler extends TagHandler {
        private SheetFormatHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            // Example: defaultRowHeight "12.75" gives 255, with any fractional twips truncated.
            String num = attr.getAttribute("defaultRowHeight");
            if (num != null) {
                // (convert points to twips, 20 twips per point)
                c.worksheet.getDefaultRowHeight().setValue((int)(Float.parseFloat(num)*20));
            }
        }
    }
    /**
     * Measures the default character width before any x:col is read, because parseColumnWidth
     * converts every column width with it.
     */
    private static class DefaultColumnHandler extends TagHandler {
        private DefaultColumnHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(columnHandlers);
            c.defaultCharWidth = getDefaultFontTwips(c.getDocument().getWorkbook().getWorkbookData());
        }
    }
    /**
     * fitToPage is true only for "1" or "true"; an absent attribute sets false.
     */
    private static class PageSetUpHandler extends TagHandler {
        private PageSetUpHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String val = attr.getAttribute("fitToPage");
            c.worksheet.getFitToPage().setValue(val!=null && (val.equals("1") || val.equals("true")));
        }
    }
    private static class SheetDataHandler extends TagHandler {
        private SheetDataHandler() {
            super();
        }

        /**
         * Handle the sheetData tag.
         */
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(sheetDataHandlers);
            // rowIndex, the same counter SheetViewHandler2 uses for workbook views, restarts at 0
            // for this sheet's rows.
            parser.rowIndex = 0;
        }
    }

    private static Map<String, TagHandler> cellHandlers;
    private static Map<String, TagHandler> cellXfsHandlers;
    private static Map<String, TagHandler> borderStyleHandlers;
    private static Map<String, TagHandler> columnHandlers;
    /**
     * Collects header or footer text across characters calls; each header/footer end handler
     * parses and then empties it.
     */
    private String textBuffer = "";
    private ElementChartBase chart;
    private DrawingInfo drawing;
    private static final int MODE_FIRST = 0;
    private static final int MODE_SECOND = 1;
    /**
     * Width in twips of "0" in the default font; 111.5 is also the fallback getDefaultFontTwips
     * returns.
     */
    private float defaultCharWidth = 111.5F;
    /**
     * For getting metrics.
     */
    private static TextMetrics textMetrics = TextMetrics.DEFAULT;
    /**
     * Appends the tag text to the document title.
     */
    private static class TitleHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getRoot().setTitle(parser.document.getRoot().getTitle() + text);
        }
    }
    /**
     * Reads the workbook's code name.
     */
    private static class WorkbookPrHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String str = attrs.get("codeName");
            if (str != null && str.length() > 0) {
                parser.getDocument().getRoot().getWorkbook().getCodeName().setValue(str);
            }
        }
    }
    /**
     * Converts a width in character units to twips. wid is the character width in pixels at 96 per
     * inch (1440 twips per inch); the width gets 128/wid padding in 1/256 units and is scaled back
     * at 15 twips per pixel. Example with the default 111.5: wid is about 7.433 and the padding
     * (int)17.22 = 17, so width "8.43" gives (2158.08 + 17) / 256, about 8.496 characters, about
     * 63.16 pixels, about 947 twips.
     */
    private int parseColumnWidth(String width) {
        float wid = defaultCharWidth / 1440.0F * 96.0F;
        return (int) ((256.0F * Float.parseFloat(width) + (int) (128.0F / wid)) / 256.0F * wid * 15.0F);
    }
    /**
     * Compute the width of the character "0" in the workbook's default font.
     *
     * @return The width in twips.
     */
    public static float getDefaultFontTwips(ElementWorkbook wrkbk) {
        // The font comes from the Normal cell style's format, and its stored size is halved back
        // to points for measuring. A missing Normal style or any measuring exception traps and
        // falls back to 111.5.
        CellStyle style = wrkbk.getNormalStyle();
        if (style != null) {
            CellFormat cellFormat = wrkbk.getCellFormat(style.getFormatIndex());

            ExcelFont font = wrkbk.getFont(cellFormat.getFontId().getValue());
            // the * 20 at the end is because a twip is 1/20 of a point.
            try {
                return textMetrics.measureString(font.attributes.getName(), font.getSize() / 2.0F,
                                                 font.attributes.getStyle(), 0, "0", true) * 20.0F;
            } catch (Exception e) {
                Trap.trap();
                return 111.5F;
            }
        }

        Trap.trap();
        return 111.5F;
    }
    /**
     * Handle a dimension tag. e.g.<br>
     * <pre>
     * &lt;worksheet&gt;
     *     &lt;dimension ref="A1:C5"/&gt;
     *     ...
     * &lt;/worksheet&gt;</pre>
     */
    private static class DimensionHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            // A range ref sets both corners, and one that fails to parse changes nothing; a
            // single-cell ref such as "A1" sets the same point as both corners.
            String dimen = attrs.get("ref");
            if (dimen.indexOf(':') != -1) {
                ExcelRef.Cell[] ref = ExcelRef.parseRange(dimen);
                if (ref != null) {
                    parser.worksheet.setUpperLeft(ref[0].toPoint());
                    parser.worksheet.setLowerRight(ref[1].toPoint());
                }
                return;
            }

            PointInt ref = new ExcelRef.Cell(dimen).toPoint();
            parser.worksheet.setUpperLeft(ref);
            parser.worksheet.setLowerRight(ref);
        }
    }
    /**
     * Handle a headerFooter tag.
     */
    private static class HeaderFooterHandler extends TagHandler {
        /**
         * The layout switches sit on the x:headerFooter start tag, before its header and footer
         * children, so their end handlers can already pick slots by the odd/even setting.
         * differentOddEven is stored on the document, differentFirst on the worksheet, and only
         * "1" or "true" turns them on.
         */
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String val = attrs.get("differentOddEven");
            if (val != null && (val.equals("1") || val.equals("true"))) {
                parser.getDocument().getRoot().setOddEvenHeaders(true);
            }
            val = attrs.get("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true"))) {
                parser.worksheet.getDifferentFirst().setValue(true);
            }
            parser.setProcedures(headerFooterHandlers);
        }
    }
    /**
     * Handle a header/footer tag stored as type 3.
     */
    private static class ColumnWidthHandler extends TagHandler {
        /**
         * Stores its text in header slot 3 whatever the odd/even setting.
         */
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            Trap.trap();
            parser.worksheet.setHeader(3, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    /**
     * Handle a evenHeader tag.
     */
    private static class EvenHeaderHandler extends TagHandler {
        /**
         * Stores its text in header slot 1.
         */
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            Trap.trap();
            parser.worksheet.setHeader(1, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    /**
     * Handle an oddFooter tag.
     */
    private static class OddFooterHandler extends TagHandler {
        /**
         * Stores its text in slot 6 when odd and even headers differ, otherwise slot 4.
         */
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(parser.getDocument().getRoot().isOddEvenHeaders() ? 6 : 4, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    /**
     * Handle a header/footer tag stored as type 7.
     */
    private static class BreakHandler extends TagHandler {
        /**
         * Stores its text in header slot 7.
         */
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(7, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    /**
     * Handle an evenFooter tag.
     */
    private static class EvenFooterHandler extends TagHandler {
        /**
         * Stores its text in header slot 5.
         */
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.textBuffer += text;
        }

        @Override
        public void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.worksheet.setHeader(5, parser.parseHeaderText(parser.textBuffer));
            parser.textBuffer = "";
        }
    }
    /**
     * Parse a header (footer) string into a document paragraph.
     *
     * @param text The header text.
     * @return The result.
     */
    private PageHeader parseHeaderText(String text)
    {
        // The header starts with one paragraph whose only child is a character format; the loop
        // appends text, fields and tabs after it, and trailing character formats are stripped at
        // the end.
        PageHeader hdr = new PageHeader(worksheet);
        hdr.setActive(true);
        ListBody listBody = hdr.getBody();

        ElementParaProps paraProps = new ElementParaProps(document.getRoot());
        ElementPara para = new ElementPara(paraProps);
        listBody.add(para); // set this up so it picks up changes to paraProps along the way.
        para.getChildren().add(new ElementChar(paraProps));
        para = (ElementPara)hdr.getBody().getFirst();

        // Tab stops for the centre and right sections: centred at half the text width and
        // right-aligned at the full width.
        List<TabAttributes> tabs = new ArrayList<>();
        tabs.add(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' '));
        tabs.add(new TabAttributes(worksheet.getTextWidth(), 'r', ' '));
        para.getProps().setTabs(tabs);
        ElementChar charOn = (ElementChar)para.getChildren().getFirst();

        // pos is where unread text starts; position is the section reached so far: -1 none, 0
        // left, 1 centre, 2 right. Sections only move forward.
        int pos = 0, position = -1;
        while (true)
        {
            // Example: "&LLeft&CPage &P" adds "Left" in the left section, then a centre tab, "Page
            // " and a page field; the next search finds no & and the loop ends.
            boolean handled = false;
            int offset = text.indexOf('&', pos);
            Trap.trapIf(offset >= text.length() - 1);
            // Text that does not open with &L, &C or &R goes in the centre section, so a centre
            // tab and a fresh format are added first. Example: "Page &P" has its first & at offset
            // 5 and starts centred.
            if ((position == -1) && ((offset != 0) || ((text.length() > 1) && ((text.charAt(1) != 'L') && (text.charAt(1) != 'C') && (text.charAt(1) != 'R')))))
            {
                hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                hdr.add(charOn = new ElementChar());
                position = 1;
            }
            // Stops when no & remains or the & is the last character and so has no code after it.
            if ((offset == -1) || (offset >= text.length() - 1))
                break;
            // Literal text before the & is added, followed by a copy of the current format so
            // later codes change only what follows.
            if (pos < offset)
            {
                if (position == -1)
                {
                    hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                    position = 1;
                }
                hdr.add(new ElementText(text.substring(pos, offset)));
                hdr.add(charOn = new ElementChar(charOn));
            }
            // offset now points at the code character after the &.
            offset++;
            switch (text.charAt(offset))
            {
                // &L only sets the section on first use, since the left section needs no tab.
                case 'L':
                    if (position < 0)
                        position = 0;
                    offset++;
                    handled = true;
                    break;

                // &C and &R add their tab and a fresh plain format only when moving forward; a
                // repeated or backward code adds nothing.
                case 'C':
                    if (position < 1)
                    {
                        hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth() / 2, 'c', ' ')));
                        hdr.add(charOn = new ElementChar());
                        position = 1;
                    }
                    offset++;
                    handled = true;
                    break;

                case 'R':
                    if (position < 2)
                    {
                        hdr.add(new ElementTab(new TabAttributes(worksheet.getTextWidth(), 'r', ' ')));
                        hdr.add(charOn = new ElementChar());
                        position = 2;
                    }
                    offset++;
                    handled = true;
                    break;

                case 'B':
                    charOn.setBold(ToggleProp.ON);
                    offset++;
                    handled = true;
                    break;

                // Date and time codes become print-date fields with a fixed placeholder result; &P
                // and &N become page-number and page-count fields showing 1.
                case 'D':
                {
                    ElementFieldPrintDate fldPrintDate = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    fldPrintDate.getResult().add(new ElementText("01/01/2007"));
                    hdr.add(fldPrintDate);
                    offset++;
                    handled = true;
                    break;
                }

                case 'T':
                {
                    ElementFieldPrintDate fldPrintTime = new ElementFieldPrintDate(true, "PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    fldPrintTime.getResult().add(new ElementText("1:01:01 AM"));
                    hdr.add(fldPrintTime);
                    offset++;
                    handled = true;
                    break;
                }

                case 'P':
                {
                    ListBody listBody2 = new ListBody();
                    listBody2.add(new ElementText("1"));
                    hdr.add(new ElementFieldPage(true, "PAGE", listBody2));
                    offset++;
                    handled = true;
                    break;
                }

                case 'N':
                {
                    ListBody listBody2 = new ListBody();
                    listBody2.add(new ElementText("1"));
                    hdr.add(new ElementFieldNumPages(true, "NUMPAGES", listBody2));
                    offset++;
                    handled = true;
                    break;
                }

                case 'A':
                    // &A inserts the worksheet name as plain text.
                    hdr.add(new ElementText(worksheet.getName()));
                    offset++;
                    handled = true;
                    break;

                // [file name] and other codes that are skipped
                case 'F':
                case 'G':
                case 'H':
                case 'O':
                case 'Z':
                    // should warn and/or handle that this is not supported!
                    offset++;
                    handled = true;
                    break;

                case 'U':
                    charOn.setUnderline(new UnderlineProperty(12));
                    offset++;
                    handled = true;
                    break;

                case 'E':
                    Trap.trap(); // should test that this is right.
                    charOn.setUnderline(new UnderlineProperty(11));
                    offset++;
                    handled = true;
                    break;

                // &X turns superscript (1) off when on, else on; &Y turns superscript off when on,
                // else sets 2, so from subscript it stays subscript.
                case 'X':
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(1);
                    offset++;
                    handled = true;
                    break;

                case 'Y':
                    if (charOn.getVertAlign() == 1)
                        charOn.setVertAlign(0);
                    else
                        charOn.setVertAlign(2);
                    offset++;
                    handled = true;
                    break;

                case 'I':
                    Trap.trap(); // should test that this is right.
                    charOn.setItalic(ToggleProp.ON);
                    offset++;
                    handled = true;
                    break;

                case 'S':
                    // &S toggles strikeout between 0 and 1.
                    charOn.setStrike((charOn.getStrike() == 0) ? 1 : 0);    // toggle
                    offset++;
                    handled = true;
                    break;

                case 'K':
                    // &K is followed by six color characters, and offset moves past the K and
                    // those six. Example: "&KFF0000x" takes "FF0000" as the color and resumes at
                    // "x".
                    Trap.trap();
                    charOn.setColor(new ColorProperty(text.substring(offset + 1, offset + 7)));
                    handled = true;
                    offset += 7;
                    break;

                case '"':
                {
                    int end = text.indexOf('"', offset + 1);
                    String fontname = text.substring(offset + 1, end).trim();
                    String attr = null;
                    int comma = fontname.indexOf(',');
                    if (comma != -1)
                    {
                        attr = fontname.substring(comma + 1);
                        fontname = fontname.substring(0, comma).trim();
                        if (fontname.length() <= 1)
                            fontname = null;
                    }
                    if (fontname != null)
                    {
                        FontAttributes font = document.getRoot().findFont(fontname);
                        if (font == null)
                        {
                            font = new FontAttributes();
                            font.setName(fontname);
                            font = document.getRoot().addFont(font);
                        }
                        charOn.setFont(font.getName(), null, null, null, null, null, null, null, null);
                    }
                    if (attr != null)
                    {
                        switch (attr.toLowerCase())
                        {
                            case "bold":
                                charOn.setBold(ToggleProp.ON);
                                charOn.setItalic(ToggleProp.OFF);
                                break;
                            case "bold italic":
                                charOn.setBold(ToggleProp.ON);
                                charOn.setItalic(ToggleProp.ON);
                                break;
                            case "italic":
                                charOn.setBold(ToggleProp.OFF);
                                charOn.setItalic(ToggleProp.ON);
                                break;
                            case "regular":
                                charOn.setBold(ToggleProp.OFF);
                                charOn.setItalic(ToggleProp.OFF);
                                break;
                            default:
                                break;
                        }
                    }
                    handled = true;
                    offset = end + 1;
                }
            }
            // a number after the & is the font size in points
            if (!handled && Character.isDigit(text.charAt(offset)))
            {
                int end = offset + 1;
                while ((end < text.length()) && Character.isDigit(text.charAt(end)))
                    end++;
                charOn.setFontSize(Integer.parseInt(text.substring(offset, end)) * 2);
                offset = end;
            }
            pos = offset;
        }

        if (pos < text.length())
            hdr.add(new ElementText(text.substring(pos)));

        while ((hdr.getBody().size() > 0) && (hdr.getBody().getLast() instanceof ElementChar))
            hdr.getBody().removeLast();     // remove the paragraph mark

        return hdr;
    }
    /**
     * Handle a hyperlinks tag.
     */
    private static class HyperlinksHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(hyperlinkHandlers);
        }
    }
    /**
     * Handle a hyperlink tag, attaching the link to its cell.
     */
    private static class HyperlinkHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String refVal = attrs.get("ref");
            ElementCell targetCell;
            if (refVal.indexOf(':') != -1) {
                ExcelRef.Cell[] points = ExcelRef.parseRange(refVal);
                ElementRow targetRow = parser.table.getRow(points[0].getRow().getIndex());
                targetCell = targetRow.getCellAtColumn(points[0].getColumn().getIndex());
            } else {
                PointInt point = new ExcelRef.Cell(refVal).toPoint();
                ElementRow targetRow = parser.table.getRow(point.getY());
                targetCell = targetRow.getCellAtColumn(point.getX());
            }
            String display = attrs.get("display");
            String tooltip = attrs.get("tooltip");
            String location = attrs.get("location");
            if (location != null && location.length() > 0) {
                targetCell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }
            String id = attrs.get("r:id");
            String hlink = parser.zipFile.getRelationship(id).getTarget();
            targetCell.setHyperlink(new Hyperlink(3, hlink, display, tooltip));
        }
    }
    /**
     * Handle a mergeCells tag.
     */
    private static class MergeCellsHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(mergeHandlers);
        }
    }
    /**
     * Handle the mergeCell tag, e.g. &lt;mergeCell ref="C5:T5"/&gt;.
     */
    private static class mergeCellHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            ExcelRef.Cell[] ref = ExcelRef.parseRange(attrs.get("ref"));
            AssertException._assert(!ref[0].isWholeRowOrColumn() && !ref[1].isWholeRowOrColumn());
            PointInt ptStart = ref[0].toPoint();
            PointInt ptEnd = ref[1].toPoint();

            // merge across: widen the first cell of each row and drop the cells it now covers
            int numHoriz = ptEnd.getX() - ptStart.getX();
            if (numHoriz > 0) {
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); rowOn++) {
                    ElementRow row = parser.table.getRow(rowOn);
                    int cellOn = 0;
                    int index = 0;
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        index++;
                    }
                    ElementCell cell = row.getCell(index);
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    cell.setColSpan(cell.getColSpan() + numHoriz);
                    if (row.getCellCount() > index + numHoriz) {
                        for (int col = index + 1; col < index + 1 + numHoriz; col++) {
                            cell.getProps().setWidth(null,
                                    Integer.valueOf(cell.getProps().getWidth().getTwips().intValue() + row.getCell(col).getProps().getWidth().getTwips().intValue()));
                        }
                    } else if (parser.worksheet.getColumnCount() > index + numHoriz) {
                        Trap.trap();
                        for (int col = index + 1; col < index + 1 + numHoriz; col++) {
                            cell.getProps().setWidth(null, Integer.valueOf(cell.getProps().getWidth().getTwips().intValue() + parser.worksheet.getColumn(col).getWidth()));
                        }
                    } else {
                        AssertException._assert(false);
                    }
                    ElementCell endCell = row.getCell(index + numHoriz);
                    cell.getProps().setBorders(cell.getProps().getBorders().getLeft(), cell.getProps().getBorders().getTop(),
                            endCell.getProps().getBorders().getRight(), cell.getProps().getBorders().getBottom());
                    int num = Math.min(numHoriz, row.getCellCount() - index - 1);
                    if (num > 0) {
                        row.removeCells(index + 1, num);
                    }
                }
            }

            // merge down: the top cell spans the rows, the cells below point to it
            int numVert = ptEnd.getY() - ptStart.getY();
            if (numVert > 0) {
                ElementCell parent = null;
                for (int rowOn = ptStart.getY(); rowOn <= ptEnd.getY(); rowOn++) {
                    ElementRow row = parser.table.getRow(rowOn);
                    int cellOn = 0;
                    int index = 0;
                    while (cellOn < ptStart.getX()) {
                        cellOn += row.getCell(index).getColSpan();
                        index++;
                    }
                    ElementCell cell = row.getCell(index);
                    cell.setProps(new ElementCellProps(cell, cell.getProps()));
                    if (parent == null) {
                        cell.setRowSpan(numVert + 1);
                        parent = cell;
                    } else {
                        cell.getContents().clear();
                        cell.setMergeParent(parent);
                        if (rowOn == ptEnd.getY()) {
                            cell.setMergeEnd(true);
                            parent.getProps().setBorders(parent.getProps().getBorders().getLeft(), parent.getProps().getBorders().getTop(),
                                    parent.getProps().getBorders().getRight(), cell.getProps().getBorders().getBottom());
                        }
                    }
                }
            }
        }
    }

    private TableStyleProps tableStyleProps;
    private static Map<String, TagHandler> sheetHandlers3;
    private static Map<String, TagHandler> footerHandlers;
    private static Map<String, TagHandler> pageHandlers;
    private static Map<String, TagHandler> rowHandlers2;
    private static Map<String, TagHandler> relHandlers;
    private static Map<String, TagHandler> embedHandlers;
    private static class ScopeFlagHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.inStyleSheet = true;
            parser.setProcedures(styleSheetHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            super.endElement(parser, qName);
            parser.inStyleSheet = false;
        }
    }
    private static class ElementStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(elementHandlers);
        }
    }
    static private class RowFlagHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            String idAttr = attrs.getAttribute("id");
            int rowIndex = Integer.parseInt(idAttr);
            rowIndex--;
            int lastRowIndex = parser.table.getRowCount() - 1;
            if (rowIndex <= lastRowIndex) {
                ElementRow row = parser.table.getRow(rowIndex);
                row.setFlags(1);
            }
        }
    }
    private static class ConnectorHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {

            String value = attrs.getAttribute("orientation");
            if ((value != null) && value.equals("landscape")) {
                parser.worksheet.getLandscape().setValue(true);
                parser.worksheet.getPageWidth().setValue(792 * 20);
                parser.worksheet.getPageHeight().setValue(612 * 20);
            }

            // pageOrder - downThenOver | overThenDown
            value = attrs.getAttribute("pageOrder");
            if (value != null)
                parser.worksheet.getDownThenOver().setValue(value.equals("downThenOver"));

            // fitToWidth - Fit Printing to One Page Wide
            value = attrs.getAttribute("fitToWidth");
            if (value != null) {
                int numPages = Integer.parseInt(value);
                parser.worksheet.getFitToWidth().setValue(numPages);
            }

            // fitToHeight - Fit Printing to One Page High
            value = attrs.getAttribute("fitToHeight");
            if (value != null) {
                int numPages = Integer.parseInt(value);
                parser.worksheet.getFitToHeight().setValue(numPages);
            }

            // scale - Print at X% of Normal Size
            value = attrs.getAttribute("scale");
            if (value != null)
                parser.worksheet.getScale().setValue(Integer.parseInt(value));

            // paperSize - 1=Letter paper, 5=Legal Paper
            value = attrs.getAttribute("paperSize");
            if ((value != null) && (value.length() > 0)) {
                int num = Integer.parseInt(value);
                if ((1 <= num) && (num <= defaultPageHeights.length)) {
                    if (!parser.worksheet.getLandscape().getValue()) {
                        parser.worksheet.getPageWidth().setValue(defaultPageWidths[num - 1]);
                        parser.worksheet.getPageHeight().setValue(defaultPageHeights[num - 1]);
                    } else {
                        parser.worksheet.getPageWidth().setValue(defaultPageHeights[num - 1]);
                        parser.worksheet.getPageHeight().setValue(defaultPageWidths[num - 1]);
                    }
                } else
                    Diagnostics.trap();
            }
        }
    }
    private static class GroupShapeHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.setProcedures(embedHandlers);
        }
    }
    private static class UnsupportedHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            Diagnostics.trap();
        }
    }
    private static class ColumnListHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.columnIndexes = new ArrayList<>();
            parser.setProcedures(columnListHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            parser.table.getProperties().setColumnBreaks(parser.columnIndexes);
        }
    }
    private static class TableStyleHandler2 extends TagHandler {

        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, qName, attrs);
            parser.setProcedures(tableHandlers);

            parser.paraStyle = ParaStyle.create(parser.getDocument().getHeader(), 1);

            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            String val = attrs.getAttribute("headerRowCount");
            Boolean firstRow = null;
            Boolean lastRow = null;
            if (val == null || Integer.parseInt(val) > 0)
                firstRow = true;
            val = attrs.getAttribute("totalsRowCount");
            if ((val != null) && (Integer.parseInt(val) > 0))
                lastRow = true;
            parser.tableStyleProps = new TableStyleProps(firstRow, lastRow, CellRef.Parser.parse(startp), CellRef.Parser.parse(endp));
        }
    }
    private static class ObjectIdHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.oleRelId = attrs.getAttribute("r:id");
            parser.setProcedures(objectHandlers);
        }
    }
    private static class EmbedDataHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException {
            try {
                parser.xmlHandler.startCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            try {
                parser.worksheet.getSourceXml().setValue(parser.xmlHandler.endCapture());
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }
        }
    }
    private static class PictureRelHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.sheetName = attrs.getAttribute("r:id");
            parser.setProcedures(pictureHandlers);
        }
    }
    private static class ObjectRelHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) throws WordMLException {
            beginEmbeddedObject(parser);
            parser.oleRelId = attrs.getAttribute("r:id");
            parser.setProcedures(objectHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            endEmbeddedObject(parser);
        }
    }
    static private void beginEmbeddedObject(XlsxParser parser) throws WordMLException {
        try {
            parser.xmlHandler.startCapture();
            parser.currentDrawing = new DrawingInfo();
            DrawingInfo drawing = parser.currentDrawing;
            ElementObject object = new ElementObject(parser.excelVersion);
            parser.oleObject = object;
            parser.pictElement = object;
            drawing.picture = object;
            parser.blockElement = object;
            parser.blockElement.setFlags(1L);
            parser.blockElement.wrap = new WrapType((byte) 110);
        } catch (IOException ioe) {
            throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
        }
    }
    static private void endEmbeddedObject(XlsxParser parser) throws WordMLException {
        try {
            // finish up picture. The XML is simply the XML between the beginning and ending tags.
            parser.positionDrawing(parser.currentDrawing);
            parser.oleObject.setObjectRelId(parser.oleRelId);
            parser.oleObject.setImageRelId(parser.sheetName);
            parser.oleObject.setEmbedded(true);
            String xml;
            try {
                if ((parser.oleRelId == null) || (parser.sheetName == null) || (parser.oleObject.getWidth() == 0)) {
                    parser.xmlHandler.cancelCapture();
                    return;
                }
                xml = parser.xmlHandler.endCapture();
            } catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.getFileName(), parser.rowIndex2);
            }

            Relationship relation = parser.zipFile.getRelationship(parser.oleRelId);
            String filename = FileNames.resolve("xl/embeddings/", relation.getTarget());
            byte[] fileContents = parser.zipFile.readFile(filename);
            Diagnostics.trap();
            int num = parser.document.getHeader().addEmbedding(filename, fileContents, relation);
            parser.oleObject.setEmbeddingIndex(num);

            Relationship relationship = parser.zipFile.getRelationship(parser.sheetName);
            filename = FileNames.resolve("xl/media/", relationship.getTarget());
            parser.oleObject.setImageName(new File(filename).getName());
            int pictNum = parser.addPicture(parser.sheetName, false, false);
            parser.oleObject.setPictureIndex(pictNum);
            parser.oleObject.setXml(xml);

            ListBody body = parser.getDrawingCellBody(parser.currentDrawing);
            Diagnostics.trap();
            body.add(parser.oleObject);

        } finally {
            parser.currentDrawing = null;
            parser.oleObject = null;
            parser.pictElement = null;
            parser.blockElement = null;

            parser.sheetName = null;
            parser.oleRelId = null;
        }
    }
    private static class SheetRowHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            parser.pushState(parser.currentState());
            parser.currentState().table = new ElementTable();
            parser.currentState().tableProps = parser.currentState().table.getProperties();
            parser.currentState().elements = new ArrayList<>();
            parser.currentState().table.setLevel(parser.elementCount + 1);
            parser.table = parser.currentState().table;
            parser.setProcedures(sheetBodyHandlers);
            parser.elementCount++;

            parser.defaultHeight = parser.getDocument().getHeader().getWorkbook().getDefaultRowHeight();
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            ElementTable table = parser.currentState().table;

            // make sure all cells in all rows are present
            parser.ensureColumnCount(countColumns(table));

            if (parser.worksheet.getName().equals("WR_DATA") && (parser.parseFlags & 1) != 0) {
                StringBuilder buf = new StringBuilder();
                for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                    DocIterator it = new DocIterator(table.getRow(rowOn).getCell(0).getChildren());
                    while (it.hasNext()) {
                        Element elem = it.nextElement();
                        if (elem instanceof ElementText)
                            buf.append(((ElementText) elem).getText());
                    }
                }
                if (buf.length() > 0)
                    parser.document.getHeader().setData(buf.toString());
            }

            table.finish();
            parser.popState();
            parser.currentState().body.add(table);
            parser.elementCount--;
        }
    }
    private static class RowHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, AttributeMap attrs) {
            int rowNum = Integer.parseInt(attrs.getAttribute("r")) - 1;
            parser.ensureRowCount(rowNum);
            parser.currentState().row = new ElementRow(parser.currentState().table.getLevel());
            parser.currentState().table.addRow(parser.currentState().row);

            String ht = attrs.getAttribute("ht");
            int height;
            if ((ht != null) && ht.length() > 0)
                height = (int) (Float.parseFloat(ht) * 20f);
            else
                height = parser.worksheet.getDefaultRowHeight().getValue();
            if (hasCustomHeight(attrs))
                parser.currentState().row.getProperties().setHeight(-height);
            else
                parser.currentState().row.getProperties().setHeight(height);
            // style for this row
            String custFmt = attrs.getAttribute("customFormat");
            if ((custFmt != null) && (custFmt.equals("1") || custFmt.equals("on"))) {
                String style = attrs.getAttribute("s");
                if ((style != null) && (style.length() > 0)) {
                    int id = Integer.parseInt(style);
                    parser.currentState().row.getProperties().setStyle(id);
                }
            }
            String hidden = attrs.getAttribute("hidden");
            if ((hidden != null) && (hidden.length() > 0))
                parser.currentState().row.setHidden(toBoolean(hidden));

            parser.setProcedures(rowHandlers);
        }

        private boolean hasCustomHeight(AttributeMap attrs) {
            if (attrs.hasAttribute("customHeight") && attrs.getAttribute("customHeight").equals("1"))
                return true;
            if (attrs.hasAttribute("x14ac:dyDescent"))
                return true;

            return false;
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            parser.currentState().row = null;
        }
    }
    private void ensureRowCount(int numRows) {
        if (numRows > MAX_ROW_COUNT)
            throw new IllegalArgumentException("Row number " + numRows + " exceeds the worksheet maximum of " + MAX_ROW_COUNT);
        while (currentState().table.getRowCount() < numRows) {
            currentState().row = new ElementRow(currentState().table.getLevel());
            Integer height = -worksheet.getDefaultRowHeight().getValue();
            currentState().row.getProperties().setHeight(height);
            currentState().table.addRow(currentState().row);
        }
    }
    /**
     * Pad every row with empty cells up to the given number of columns.
     *
     * @param numCols The number of columns these rows should have.
     */
    private void ensureColumnCount(int numCols) {
        for (int rowOn = 0; rowOn < currentState().table.getRowCount(); rowOn++) {
            currentState().row = currentState().table.getRow(rowOn);
            int numAdd = numCols;
            for (int cellOn = 0; cellOn < currentState().row.getCellCount(); cellOn++)
                numAdd -= currentState().row.getCell(cellOn).getColumnSpan();
            while (numAdd-- > 0)
                appendEmptyCell();
        }
    }
    /** The largest number of rows a SpreadsheetML worksheet can hold. */
    private static final int MAX_ROW_COUNT = 1048576;
    public static int closestPaperSize(int width, int height) {
        int rtn = 1;
        int diff = Integer.MAX_VALUE;
        for (int ind = 0; ind < defaultPageHeights.length; ind++) {
            int distance = Math.abs(width - defaultPageWidths[ind]) + Math.abs(height - defaultPageHeights[ind]);
            if (distance == 0)
                return ind + 1;
            if (distance < diff) {
                diff = distance;
                rtn = ind + 1;
            }
        }
        return rtn;
    }
    private ListBody getDrawingCellBody(DrawingInfo drawing) {
        ElementRow row = table.getRow(drawing.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(drawing.fromCell.getX()));
        ListIterator<Element> it = cell.getChildren().listIterator(cell.getChildren().size());
        while (it.hasPrevious()) {
            Element element = it.previous();
            if (element instanceof IElementBody)
                return ((IElementBody) element).getBody();
            else
                Diagnostics.trap();
        }
        // there's no paragraph, so insert one to hold the picture inline
        currentState().para = new ElementPara();
        cell.addChild(currentState().para);
        currentState().run = new ElementChar();
        currentState().para.getBody().add(currentState().run);
        return currentState().para.getBody();
    }
    // Assumes drawing.fromCell set to cell in table. Sets up toCell and toOffset when both are zero.
    private void positionDrawing(DrawingInfo drawing) {
        ElementTable table = this.table;
        currentState().table = table;
        if (drawing.toCell.isZero() && drawing.toOffset.isZero()) {
            drawing.toCell = new PointInt(drawing.fromCell);
            drawing.toOffset = new PointInt();
            int ht = drawing.picture.getHeight();
            int rowOn = drawing.fromCell.getY();
            for (;;) {
                ensureRowCount(rowOn + 1);
                int rowHt = Math.abs(table.getRow(rowOn).getProperties().getHeight());
                if (rowHt == 0)
                    rowHt = worksheet.getDefaultRowHeight().getValue();
                if (ht < rowHt)
                    break;
                drawing.toCell = new PointInt(drawing.toCell.getX(), drawing.toCell.getY() + 1);
                ht -= rowHt;
                rowOn++;
            }
            drawing.toOffset = new PointInt(drawing.toOffset.getX(), ht);
            int width = drawing.picture.getWidth();
            int colOn = drawing.fromCell.getX();
            for (;;) {
                ensureColumnCount(colOn + 1);
                int colWidth;
                if (colOn < worksheet.getColumnCount())
                    colWidth = worksheet.getColumn(colOn).getWidth();
                else
                    colWidth = 1057;
                if (width < colWidth)
                    break;
                drawing.toCell = new PointInt(drawing.toCell.getX() + 1, drawing.toCell.getY());
                width -= colWidth;
                colOn++;
            }
            drawing.toOffset = new PointInt(width, drawing.toOffset.getY());
        } else {

            ensureRowCount(drawing.toCell.getY() + 1);
            ensureColumnCount(drawing.toCell.getX() + 1);

            // set up the image sizes and position
            int ht = drawing.toOffset.getY() - drawing.picture.getTop();
            for (int rowOn = drawing.fromCell.getY(); rowOn < drawing.toCell.getY(); rowOn++) {
                int rowHt = Math.abs(table.getRow(rowOn).getProperties().getHeight());
                if (rowHt == 0)
                    rowHt = worksheet.getDefaultRowHeight().getValue();
                ht += rowHt;
            }
            drawing.picture.setSize(new DrawingSize(drawing.picture.getSize().getWidth(), Math.max(ht, 1)));
            int wid = drawing.toOffset.getX() - drawing.picture.getLeft();
            for (int cellOn = drawing.fromCell.getX(); cellOn < drawing.toCell.getX(); cellOn++) {
                if (cellOn < worksheet.getColumnCount())
                    wid += worksheet.getColumn(cellOn).getWidth();
                else
                    wid += 1057;
            }
            wid = (int) (wid * 0.9389f);
            drawing.picture.setSize(new DrawingSize(Math.max(wid, 1), drawing.picture.getSize().getHeight()));
        }

        ElementRow row = table.getRow(drawing.fromCell.getY());
        ElementCell cell = row.getCell(row.getCellIndex(drawing.fromCell.getX()));
        drawing.picture.cellOffsetX = drawing.picture.getLeft() - cell.getLayout().getPosition().getLeft();
        drawing.picture.cellOffsetY = drawing.picture.getTop() - cell.getLayout().getPosition().getTop();
    }

    private static Map<String, TagHandler> listBodiesHandlers;
    private static Map<String, TagHandler> endHandlers;
    private static Logger log = Logger.getLogger(XlsxParser.class);
    private ElementTable table;
    private int sharedFormulaIndex = -1;
    private PointInt cellRef;
    public net.evsavo.format.FormatSettings settings;
    private int phase;
    protected int flags;
    // width of one indent level, doubled when applied to a paragraph
    private float indentWidth = 49.72F;
    private static class SharedStringsHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.setProcedures(docPropsHandlers);
        }
    }
    private static class ListBodiesHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.inListBodies = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(listBodiesHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            super.endElement(parser, localName);
            parser.inListBodies = false;
        }
    }
    private static class ContainerHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser, localName, attrs);
            parser.setProcedures(containerHandlers);
        }
    }
    private static class AnchorHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            XlsxParser.anchorColumn = XlsxParser.anchorColumnOffset = XlsxParser.anchorRow = XlsxParser.anchorRowOffset = 0;
            parser.setProcedures(anchorPositionHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            parser.currentDrawing.topLeft = new PointInt(XlsxParser.anchorColumn, XlsxParser.anchorRow);
            parser.blockElement.setAnchorCell(new PointInt(XlsxParser.anchorColumn, XlsxParser.anchorRow));
            parser.blockElement.horzAnchor = new net.evsavo.document.element.drawing.HorzAnchor((byte) 10);
            parser.blockElement.vertAnchor = new net.evsavo.document.element.drawing.VertAnchor((byte) 20);
            parser.blockElement.xOffset = Units.convertOffset((float) XlsxParser.anchorColumnOffset);
            parser.blockElement.yOffset = Units.convertOffset((float) XlsxParser.anchorRowOffset);
        }
    }
    private static boolean isTruthy(String attrVal) {
        return attrVal != null && (attrVal.equals("1") || attrVal.equals("true"));
    }
    private static class CellHandler2 extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.cellRef = new ExcelRef.CellRef(attrs.getAttribute("r")).toPoint();
            while (parser.cellRef.getX() > parser.currentState().row.getCellCount())
                parser.appendEmptyCell();
            ElementCell cell;
            if (parser.cellRef.getX() == parser.currentState().row.getCellCount())
                cell = parser.createCell(new ElementCell(), (byte) 5);
            else
                cell = parser.currentState().row.getCell(parser.cellRef.getX());
            parser.pushState(parser.currentState());
            parser.currentState().cell = cell;
            parser.currentState().container = cell.getContent();
            parser.currentState().kind = 5;
            String str = attrs.getAttribute("s");
            net.evsavo.document.element.excel.CellFormat xcf = null;
            if (str != null) {
                int id = Integer.parseInt(str);
                cell.getProps().setStyleIndex(Integer.valueOf(id));
                xcf = parser.getDocument().getHeader().getWorkbook().getCellFormat(id);
            }
            if (xcf != null) {
                if (xcf.getNumFormatId().isSet())
                    cell.getProps().setNumberFormat(Integer.valueOf(xcf.getNumFormatId().getValue()));
                if (xcf.getFillId().isSet())
                    cell.getProps().setFill(parser.getDocument().getHeader().getWorkbook().getFill(xcf.getFillId().getValue()));
                if (xcf.getBorderId().isSet()) {
                    net.evsavo.document.element.excel.BorderSet brdr = parser.getDocument().getHeader().getWorkbook().getBorder(xcf.getBorderId().getValue());
                    cell.getProps().setBorders(brdr.getLeft(), brdr.getTop(), brdr.getRight(), brdr.getBottom());
                }
                cell.getProps().setHorzAlign(xcf.getAlignment().getHorzAlign());
                cell.getProps().setVertAlign(xcf.getAlignment().getVertAlign());
                cell.getProps().setTextDirection(new TextDirection(xcf.getAlignment().getTextRotation() == null ? 0 : xcf.getAlignment().getTextRotation().intValue(), false, false));
                cell.getProps().setWrapText(xcf.getAlignment().getWrapText());
                cell.getProps().setShrinkToFit(xcf.getAlignment().getShrinkToFit());
            }

            str = attrs.getAttribute("t");
            if (str != null && str.length() > 0) {
                switch (str) {
                    case "n":
                        net.evsavo.env.Diagnostics.checkpoint();
                        parser.currentState().cell.setCellType((byte) 1);
                        break;
                    case "e":
                        parser.currentState().cell.setCellType((byte) 4);
                        break;
                    case "b":
                        parser.currentState().cell.setCellType((byte) 3);
                        break;
                    case "s":
                        parser.currentState().cell.setCellType((byte) 0);
                        break;
                    case "inlineStr":
                        parser.currentState().cell.setCellType((byte) 0);
                        break;
                    case "str":
                        parser.currentState().cell.setCellType((byte) 2);
                        break;
                    default:
                        net.evsavo.env.Diagnostics.checkpoint();
                        log.warn("cell [" + parser.cellRef.getX() + ":" + parser.cellRef.getY() + "] is unsupported type " + str);
                        break;
                }
            } else
                parser.currentState().cell.setCellType((byte) 1);

            parser.currentState().para = new ElementPara();
            if (parser.currentState().cell.getProps().getHorzAlign().getAlign() == '*') {
                if (parser.currentState().cell.getCellType() != 2) {
                    if (parser.currentState().cell.getCellType() == 1)
                        parser.currentState().para.getProps().setHorzAlign(new HorzAlignProperty('r'));
                    else
                        parser.currentState().para.getProps().setHorzAlign(new HorzAlignProperty('l'));
                }
            } else
                parser.currentState().para.getProps().setHorzAlign(new HorzAlignProperty(cell.getProps().getHorzAlign().getAlign()));

            if (xcf != null) {
                int indent = (int) ((xcf.getAlignment().getIndent() == null ? 0 : xcf.getAlignment().getIndent().intValue()) * parser.indentWidth * 2);
                if (indent > 0)
                    parser.currentState().para.getProps().setIndents(Integer.valueOf(indent), null, null, null);
            }
            parser.currentState().cell.addPara(parser.currentState().para);

            parser.currentState().run = new ElementChar();
            parser.applyCellFormat(parser.currentState().run, cell.getProps().getFormatIndex());
            if (xcf != null && xcf.getFontId().isSet()) {
                net.evsavo.document.element.excel.XlsFont font = parser.getDocument().getHeader().getWorkbook().getFont(xcf.getFontId().getValue());
                if (font.bold != null)
                    parser.currentState().run.setBold(new ToggleProp(font.isBold()));
                if (font.italic != null)
                    parser.currentState().run.setItalic(new ToggleProp(font.isItalic()));
                if (font.strikeout != null && font.strikeout)
                    parser.currentState().run.setStrikeout(Integer.valueOf(1));
                if (font.underline != null && font.underline)
                    parser.currentState().run.setUnderline(new UnderlineProperty(12));
                if (font.color != null)
                    parser.currentState().run.setColor(font.color);
                if (font.size != null) {
                    parser.currentState().run.setSize(font.size);
                    parser.currentState().run.setComplexSize(font.size);
                }
                if ((font.vertAlign != null) && (font.vertAlign.intValue() != 0))
                    parser.currentState().run.setVertAlign(Integer.valueOf((font.vertAlign.intValue() == 1) ? 1 : 2));
                parser.currentState().run.setFont(new FontProperty(font.font.getName(), font.font.getName(), null, null, null, null, null, null, null));
            }

            parser.currentState().container = parser.currentState().para.getContent();
            parser.currentState().runCopy = new ElementChar(parser.currentState().run);
            parser.currentState().container.add(parser.currentState().runCopy);
            parser.currentState().lastRun = parser.currentState().runCopy;
            parser.setProcedures(endHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String localName) {
            ElementCell cell = parser.currentState().cell;
            Integer hash = cell.getProps().hashCode();
            Object props = parser.cellProps.get(hash);
            if (props == null)
                parser.cellProps.put(hash, cell.getProps());
            else
                cell.setProps(new ElementCellProps(cell, (ElementCellProps) props));

            // formula results are right aligned unless the format sets the alignment
            if (parser.currentState().cell.getCellType() == 2) {
                if ((cell.getProps().getStyleIndex() == null) || (!parser.getDocument().getHeader().getWorkbook().getCellFormat(cell.getProps().getStyleIndex().intValue()).getAlignment().isHorzAlignSet())) {
                    String value = cell.getFormula();
                    if ((value != null) && (value.length() > 0) && (!value.toLowerCase().contains("autotag"))) {
                        HorzAlignProperty horiz = new HorzAlignProperty('r');
                        parser.currentState().para.getProps().setHorzAlign(horiz);
                        cell.getProps().setHorzAlign(horiz);
                    }
                }
            }
            parser.popState();
            parser.currentState().cell = null;
        }
    }
    private static class FormulaHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.currentState().cell.setCellType((byte) 2);
            boolean handled = false;

            // shared formulas
            String si = attrs.getAttribute("si");
            if ((si != null) && (si.length() > 0)) {
                String chk = attrs.getAttribute("t");
                if ((chk != null) && (chk.equals("shared"))) {
                    handled = true;
                    Integer index = Integer.valueOf(si);
                    CellFormula formula = parser.sharedFormulas.get(index);
                    if (formula == null)
                        parser.sharedFormulaIndex = index;
                    else {
                        net.evsavo.util.formula.FormulaToken[] items = net.evsavo.util.formula.FormulaToken.tokenize(formula.formula);
                        int xDiff = parser.cellRef.getX() - formula.cell.getX();
                        int yDiff = parser.cellRef.getY() - formula.cell.getY();
                        StringBuilder buf = new StringBuilder();
                        for (net.evsavo.util.formula.FormulaToken item : items) {
                            switch (item.getType()) {
                                case 1: {
                                    buf.append(item.getText());
                                    break;
                                }
                                case 2: {
                                    ExcelRef.CellRef xlRef = new ExcelRef.CellRef(item.getText());
                                    xlRef.getColumn().offset(xDiff);
                                    xlRef.getRow().offset(yDiff);
                                    buf.append(xlRef.getRef());
                                    break;
                                }
                                case 3: {
                                    ExcelRef.CellRef[] refArr = ExcelRef.parseRange(item.getText());
                                    refArr[0].getColumn().offset(xDiff);
                                    refArr[0].getRow().offset(yDiff);
                                    refArr[1].getColumn().offset(xDiff);
                                    refArr[1].getRow().offset(yDiff);
                                    buf.append(ExcelRef.RangeRef.format(refArr[0], refArr[1]));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        parser.currentState().cell.setFormula(buf.toString());
                        parser.currentState().cell.setCellType((byte)2);
                    }
                }
            }

            // array formulas
            String typ = attrs.getAttribute("t");
            if (typ != null) {
                if (typ.equals("array")) {
                    String ref = attrs.getAttribute("ref");
                    if ((ref != null) && (ref.indexOf(':') != -1)) {
                        handled = true;
                        parser.currentState().cell.setArrayRange(new ExcelRef.RangeRef(ref));
                    }
                }
            }

            if (!handled) {
                String type = attrs.getAttribute("t");
                if (type != null && type.length() > 0) {
                    log.warn("cell [" + parser.cellRef.getX() + ":" + parser.cellRef.getY() + "] formula is unsupported type " + type);
                }
            }
        }

        @Override
        void characters(XlsxParser parser, String localName, String text) {
            if (parser.currentState().cell.getFormula() != null)
                text = parser.currentState().cell.getFormula() + text;
            parser.currentState().cell.setFormula(text);
            if ((parser.sharedFormulaIndex != -1))
                parser.sharedFormulas.put(parser.sharedFormulaIndex, new CellFormula(new PointInt(parser.cellRef), text));
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            parser.sharedFormulaIndex = -1;

            String text = parser.currentState().cell.getFormula();
            if (text == null)
                return;
            int posAt = text.indexOf("autotag(");
            if (posAt == -1)
                return;
            int posOpen = text.indexOf('[');
            int posClose = text.indexOf("]!");
            if ((posOpen == -1) || (posClose == -1) || (posOpen >= posClose) || (posClose >= posAt))
                return;
            text = text.substring(0, posOpen) + text.substring(posAt);
            parser.currentState().cell.setFormula(text);
        }
    }
    private static class BodyHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            parser.setProcedures(bodyHandlers);
            parser.currentState().flagged = true;
        }
    }
    private static class CellValueHandler extends TagHandler {
        private StringBuffer buffer;

        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) {
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void characters(XlsxParser parser, String localName, String text) {
            buffer.append(text);
        }

        @Override
        void endElement(XlsxParser parser, String localName) throws TinyException, WordMLException {
            switch (parser.currentState().cell.getCellType()) {
                case 0:
                    // the value is an index into the shared strings
                    try {
                        int index = Integer.parseInt(buffer.toString());
                        ListBody body = parser.listBodies.get(index);
                        parser.currentState().cell.setStringBody(body);
                        break;
                    } catch (Exception e) {
                        net.evsavo.env.Diagnostics.checkpoint();
                        break;
                    }
                case 1: {
                    String text = buffer.toString();
                    Number val = net.evsavo.util.StringUtil.parseNumber(text, (Locale) null);
                    if (val != null) {
                        parser.currentState().cell.setNumber(val);
                    } else {
                        parser.currentState().cell.setCellType((byte) 0);
                        parser.currentState().cell.setText(text);
                    }
                    return;
                }
                case 3:
                case 4:
                    return;
                default:
                    break;
            }
        }
    }
    private static class ImageDataHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String localName, AttributeMap attrs) throws WordMLException {
            String embedId = attrs.getAttribute("r:embed");
            if (!net.evsavo.util.StringUtil.isNullOrEmpty(embedId)) {
                parser.loadImage(embedId, true, false);
                return;
            }

            embedId = attrs.getAttribute("r:link");
            if (!net.evsavo.util.StringUtil.isNullOrEmpty(embedId))
                parser.loadImage(embedId, true, true);
        }
    }
    private void applyCellFormat(ElementChar chr, int formatIndex) {
        int fontIndex = document.getHeader().getWorkbook().getCellFormat(formatIndex).getFontId().getValue();
        net.evsavo.document.element.excel.XlsFont font = document.getHeader().getWorkbook().getFont(fontIndex);
        chr.setSize(Integer.valueOf(font.getSize()));
        chr.setComplexSize(Integer.valueOf(font.getSize()));
        chr.setFont(new FontProperty(font.font.getName()));
        if (font.color != null)
            chr.setColor(font.color);
    }
    private ElementCell appendEmptyCell() {
        return createCell(new ElementCell(), (byte) 7);
    }
    private ElementCell createCell(ElementCell cell, byte cellType) {
        ElementRow row = currentState().row;
        int nCol = row.getColumnCount();
        net.evsavo.document.element.excel.ColumnList.Column gridColumn = worksheet.getColumnList().findColumn(nCol);
        cell.setCellType(cellType);
        int width = (gridColumn != null) ? gridColumn.getWidth() : 1057;
        cell.getProps().setWidth(Character.valueOf('d'), Integer.valueOf(width));
        currentState().row.addCell(cell);
        return cell;
    }
    private Element lastElement() {
        if (currentState().container.size() == 0)
            return null;
        return currentState().container.getLast();
    }
    private static FontAttributes buildFontAttributes(XlsxParser parser, String name) {
        FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharSet(0);
        switch (name) {
            case "Times New Roman":
                font.setFamily(6);
                font.setPitch(2);
                break;
            case "Arial":
                font.setFamily(4);
                font.setPitch(2);
                break;
            case "Courier New":
                font.setFamily(3);
                font.setPitch(1);
                break;
            case "Symbol":
                font.setFamily(7);
                font.setPitch(2);
                font.setCharSet(2);
                break;
            case "MS Mincho":
                font.setFamily(3);
                font.setPitch(1);
                font.setCharSet(128);
                break;
            default:
                font.setFamily(4);
                font.setPitch(2);
                break;
        }
        return parser.document.getHeader().addFont(font);
    }
    private static int maxCellCount(ElementTable table) {
        int maxCells = 0;
        for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
            maxCells = Math.max(maxCells, table.getRow(rowOn).getCellCount());
        }
        return maxCells;
    }
}
