/*
 * Builds the document model from the XML parts of an xlsx package. beginElement recognizes each
 * part's root element, clears the per-part flags and selects a static handler map. For worksheet,
 * table and shared-string roots it also creates model objects directly. Nested handlers swap the
 * scope map as children open and pass values to one another through parser fields such as the
 * relationship id, anchor coordinates, the table style, charset and underline flags.
 * initHandlerMaps must have filled the maps before dispatch. Sheet names come from a running index
 * into the workbook's sheet list, so the workbook part must be read before any worksheet part.
 * Theme images and default styles are added through the same document header.
 */
package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.NamedCellStyle;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.PartBase;
import net.evsavo.format.Relationship;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Parses the XML parts of an xlsx package. The root element of each part picks a handler map,
 * keyed by qualified tag name, and nested handlers narrow the scope as elements open.
 */
public class XlsxParser extends PartBase
    {
    /**
     * The handler maps are static and shared by every parser. They are filled once in
     * initHandlerMaps.
     */
    private static Map<String ,ElementHandler> corePropertyHandlers;
    /**
     * Selected by an x:table root. It maps x:table, x:autoFilter and x:tableStyleInfo for the
     * elements under that root.
     */
    private static Map<String ,ElementHandler> tableHandlers;
    /**
     * Selected by an x:workbook root. Because it is assigned only inside the locked block of
     * initHandlerMaps, a non-null value tells later callers that the maps are already built.
     */
    private static Map<String ,ElementHandler> handlersMain;
    private static Map<String ,ElementHandler> styleSheetHandlers;
    private static Map<String ,ElementHandler> sharedStringHandlers;
    private static Map<String ,ElementHandler> drawingHandlers;
    private static Map<String ,ElementHandler> worksheetHandlers;
    /**
     * Holds the single x:pivotCache entry and is created last in initHandlerMaps.
     */
    private static Map<String ,ElementHandler> pivotCachesHandlers;

    private TableStyles tableStyles;
    /**
     * Replaced at every x:table root by ParaStyle.createStyleForHeader, called with the document
     * header and the argument 1.
     */
    private ParaStyle paraStyle;
    /**
     * Holds the header and footer flags and the first and last cell of the current table's ref. It
     * is replaced for each x:table root.
     */
    private TableStyleProps tableStyleProps;
    private XmlSaxHandler stylesheet;
    private ProcessReport report;
    private Document document;
    /**
     * Cleared at the start of every part root. Nothing in beginElement sets it back.
     */
    private boolean inPart;
    /**
     * True only while the most recent root was x:styleSheet, because every root clears it first.
     */
    private boolean inStyleSheet;
    /**
     * The Element2 built for the most recent part root. The same object is also the latest entry
     * in listWrapper and partStack.
     */
    private Element2 currentPart;
    private ListWrapper listWrapper = new ListWrapper();
    private ListWrapper partStack = new ListWrapper();
    /**
     * The sheet created by the latest x:worksheet root. It is added both to the body and to the
     * header's worksheet list.
     */
    private ElementWorksheet worksheet;
    /**
     * Position in the workbook sheet list for the next worksheet part. It is read and then
     * incremented at every x:worksheet root, so the third worksheet part gets sheet 2.
     */
    private int sheetIndex;
    /**
     * Replaced whenever an x:sst root starts.
     */
    private ArrayList<ListBody> sharedStrings;
    /**
     * Set by every recognized root. An unrecognized root throws before reaching any assignment.
     */
    private boolean hasHandlers;
    /**
     * True only between an x:sst root and the next part root, which clears it.
     */
    private boolean inSharedStrings;
    /**
     * Cleared after the first worksheet so document initialization runs only once.
     */
    private boolean firstSheet = true;

    /**
     * Has no endElement override, so closing the x:oleObject element inside mc:Choice does not end
     * an OLE object.
     */
    private static class OleChoiceObjectHandler extends ElementHandler
        {
        private OleChoiceObjectHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs) throws WordMLException, TinyException
            {
            // Only records the relationship id and switches to the object's child handlers. No OLE
            // object is begun or ended here.
            im.oleRelId = attrs.get("r:id");
            im.setScopeHandlers(oleObjectHandlers);
            }
        }

    /**
     * Handles x:oleObject children of x:oleObjects. Every object begun at the start tag is ended
     * at the matching end tag, so the begin and end calls stay paired.
     */
    private static class OleObjectHandler extends ElementHandler
        {
        private OleObjectHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs) throws WordMLException, TinyException
            {
            // The object is begun before the relationship id is stored. Its x:objectPr children
            // are then dispatched through oleObjectHandlers, down to the shared anchor from and to
            // handlers.
            beginOleObject(im);
            im.oleRelId = attrs.get("r:id");
            im.setScopeHandlers(oleObjectHandlers);
            }

        @Override
        void endElement(XlsxParser im, String tagName) throws TinyException, WordMLException
            {
            // Closes the object opened by beginOleObject in handleStart.
            endOleObject(im);
            }
        }

    /**
     * Reached for x:brk only under colBreaksHandlers. It adds one zero-based column index per
     * break element to the parser's columnBreaks.
     */
    private static class ColumnBreakHandler extends ElementHandler
        {
        private ColumnBreakHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // A missing id makes parseInt throw NumberFormatException. For example, id "5" is
            // stored as column 4.
            String colId = attrs.get("id");
            // break ids are 1-based
            im.columnBreaks.add(Integer.valueOf(Integer.parseInt(colId) - 1));
            }
        }

    /**
     * Handles x:rowBreaks. It switches the scope so that child x:brk elements reach
     * RowBreakHandler rather than the column break handler.
     */
    private static class RowBreaksHandler extends ElementHandler
        {
        private RowBreaksHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            im.setScopeHandlers(rowBreaksHandlers);
            }
        }

    /**
     * Handles x:sheetPr. Its only mapped child is x:pageSetUpPr, whose handler is in
     * sheetPropertiesHandlers.
     */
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

    /**
     * Handles each x:cellStyle under x:cellStyles and adds one NamedCellStyle per element to the
     * workbook.
     */
    private static class CellStyleHandler extends ElementHandler
        {
        private CellStyleHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // name is passed on as read, so it is null when the attribute is missing.
            String name = attrs.get("name");
            // xfId is required, and parseInt throws if it is absent. builtinId is -1 when the
            // attribute is missing.
            int xfId = Integer.parseInt(attrs.get("xfId"));

            String builtinStr = attrs.get("builtinId");
            // For example, builtinId "0" gives 0 and a missing attribute gives -1, so 0 stays
            // distinct from absence.
            int builtinId = builtinStr == null ? -1 : Integer.parseInt(builtinStr);

            im.getDocument().getDocHeader().getWorkbook().addCellStyle(new NamedCellStyle(name, xfId, builtinId));
            }
        }

    /**
     * Mapped only in dxfHandlers, so a patternFill inside a differential format writes to the
     * table style. A patternFill inside x:fill uses PatternFillHandler from fillHandlers instead.
     */
    private static class DxfPatternFillHandler extends ElementHandler
        {
        private DxfPatternFillHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // Requires im.tableStyle to be set. The pattern type becomes a new Background that
            // replaces the table style's current background value.
            im.setScopeHandlers(patternFillHandlers);
            // A missing patternType passes null to the Background constructor.
            String patternStyle = attrs.get("patternType");

            Background newValue = new Background(patternStyle);
            im.tableStyle.getBackgroundProperty().setValue(newValue);
            }
        }

    /**
     * Handles x:stop under x:gradientFill and appends one stop per element.
     */
    private static class GradientStopHandler extends ElementHandler
        {
        private GradientStopHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // Stops go to the table style being built if there is one, otherwise to the workbook
            // background.
            Background oldValue;
            if (im.tableStyle != null)
                oldValue = im.tableStyle.getBackground();
            else
                oldValue = im.getDocument().getDocHeader().getWorkbook().getBackground();

            String position = attrs.get("position");
            // The stop list is appended in place and then passed back through mergeWith, so stops
            // stay in document order. A missing position attribute makes Double.parseDouble throw.
            // PRESET_SECOND stays as the color only until a child x:color element replaces it.
            List<Background.GradientStop> stops = oldValue.getGradientStops();
            // the color of the stop is set by the child color element
            stops.add(new Background.GradientStop(Double.parseDouble(position), ColorProperty.PRESET_SECOND));

            // Both branches write the merged value back to the same owner the old value was read
            // from. Every mergeWith argument except the stop list is passed as null.
            if (im.tableStyle != null)
                im.tableStyle.getBackgroundProperty().setValue(im.tableStyle.getBackgroundProperty().getValue().mergeWith(null, null, null, null, null, null, stops, null, null, null, null, null, null));
            else
                im.getDocument().getDocHeader().getWorkbook()
                        .setBackground(im.getDocument().getDocHeader().getWorkbook().getBackground()
                        .mergeWith(null, null, null, null, null, null, stops, null, null, null, null, null, null));

            // Child x:color elements now go to the gradient stop color handler.
            im.setScopeHandlers(gradientStopHandlers);
            }
        }

    /**
     * Stores the font's charset on the parser's charsetValue, which overwrites the value from any
     * earlier x:charset.
     */
    private static class CharsetHandler extends ElementHandler
        {
        private CharsetHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // val is required and must be an integer; parseInt throws otherwise.
            im.charsetValue = Integer.parseInt(attrs.get("val"));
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
            // A missing val attribute stores null and replaces the previous font's scheme name.
            im.schemeName = attrs.get("val");
            }
        }

    private static class UnderlineHandler extends ElementHandler
        {
        private UnderlineHandler()
            {
            super();
            }

        @Override
        public void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // The underline on/off value is kept on the parser for the enclosing font handler to
            // use.
            im.onOffFlag = parseOnOff(attrs.get("val"));
            }
        }

    /**
     * Reached for xdr:pic under either anchor type. It narrows the scope to xdr:nvPicPr and
     * xdr:blipFill.
     */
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

    /**
     * Used for both xdr:to in drawings and x:to in OLE object anchors, since both maps point to
     * this class.
     */
    private static class AnchorToHandler extends ElementHandler
        {
        private AnchorToHandler()
            {
            super();
            }

        @Override
        void handleStart(XlsxParser im, String tagName, OpenXmlFormat.XmlAttributeMap attrs)
            {
            // Reset before the child col, colOff, row and rowOff handlers run, so a missing child
            // yields 0 instead of a value left over from an earlier anchor.
            anchorCol = anchorColOff = anchorRow = anchorRowOff = 0;
            im.setScopeHandlers(anchorToHandlers);
            }

        @Override
        void endElement(XlsxParser im, String tagName) throws TinyException, WordMLException
            {
            // Runs when the to element closes, after its child col, colOff, row and rowOff
            // handlers have set the four coordinates. It replaces both the anchor's cellPosition
            // and its cellOffset.
            im.anchor.cellPosition = new PointInt(anchorCol, anchorRow);
            // xdr offsets are in EMU (914400 per inch). At 1440 twips per inch one twip is 635
            // EMU, so a colOff of 6350 becomes 10 twips. cellPosition stays in zero-based column
            // and row counts.
            im.anchor.cellOffset = new PointInt(LengthUnits.emuToTwips((float) anchorColOff), LengthUnits.emuToTwips((float) anchorRowOff));
            }
        }

    /**
     * Starts the root element of a part and selects the handlers for its children.
     */
    private void beginElement(String localName, XmlAttributes atts) throws WordMLException
        {
        // Every root starts with the per-part flags cleared, so only the branch below that matches
        // can turn inStyleSheet or inSharedStrings back on. The root element is recorded in both
        // listWrapper and partStack.
        inPart = false;
        inStyleSheet = false;
        // The root element and its attributes are kept as an Element2 tree node. Handlers do not
        // read them from the SAX attributes later.
        Element2 newElement = new Element2(localName);
        copyAttributes(atts, newElement);
        listWrapper.add(newElement);
        currentPart = newElement;
        partStack.add(currentPart);
        inSharedStrings = false;

        // Each recognized root sets hasHandlers, selects its map and returns at once, so only one
        // branch runs per root.
        if (localName.equals("cp:coreProperties"))
            {
            hasHandlers = true;
            setScopeHandlers(corePropertyHandlers);
            return;
            }

        // Only this branch leaves inStyleSheet true, so it marks that the stylesheet part is the
        // one being read.
        if (localName.equals("x:styleSheet"))
            {
            inStyleSheet = true;
            hasHandlers = true;
            setScopeHandlers(styleSheetHandlers);
            return;
            }

        // The workbook map includes x:sheets. That fills the sheet list which later worksheet
        // roots read through sheetIndex.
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
            // Each x:sst part starts a fresh list, replacing any strings read from an earlier one.
            sharedStrings = new ArrayList<>();
            setScopeHandlers(sharedStringHandlers);
            return;
            }

        if (localName.equals("x:table"))
            {
            hasHandlers = true;
            setScopeHandlers(tableHandlers);

            // A new paragraph style and new table style props are made for each table part, so
            // nothing carries over from a previous table.
            paraStyle = ParaStyle.createStyleForHeader(getDocument().getDocHeader(), 1);
            String wholeRef = atts.getValue("ref");
            // ref must contain a colon. "A1:D10" gives firstRef "A1" and lastRef "D10". Without a
            // colon, indexOf returns -1 and the substring for firstRef throws
            // StringIndexOutOfBoundsException.
            String lastRef = wholeRef.substring(wholeRef.indexOf(":") + 1, wholeRef.length());
            String firstRef = wholeRef.substring(0, wholeRef.indexOf(":"));
            // A non-numeric headerRowCount makes parseInt throw NumberFormatException.
            String headerRowCount = atts.getValue("headerRowCount");
            // Both flags stay null rather than false when not set. An absent or positive
            // headerRowCount means a header row. footerRow is true only for a totalsRowCount above
            // zero.
            Boolean headerRow = null;
            Boolean footerRow = null;
            // For example, an absent headerRowCount gives true, "1" gives true, and "0" leaves
            // headerRow null.
            if (headerRowCount == null || Integer.parseInt(headerRowCount) > 0)
                headerRow = true;
            String totalsRowCount = atts.getValue("totalsRowCount");
            // For example, an absent totalsRowCount or a value of "0" leaves footerRow null, while
            // "1" sets it to true.
            if (totalsRowCount != null && Integer.parseInt(totalsRowCount) > 0)
                footerRow = true;
            // For a ref of "A1:D10", CellRanges.CellRef.parsePoint gets "A1" as the first corner
            // and "D10" as the last.
            tableStyleProps = new TableStyleProps(headerRow, footerRow, CellRanges.CellRef.parsePoint(firstRef), CellRanges.CellRef.parsePoint(lastRef));
            // Every table part is also registered as a pivot cache source under its displayName.
            addTable(atts);
            return;
            }

        // A drawing part dispatches one-cell and two-cell anchors and mc:AlternateContent from
        // drawingHandlers.
        if (localName.equals("xdr:wsDr"))
            {
            hasHandlers = true;
            setScopeHandlers(drawingHandlers);
            return;
            }

        if (localName.equals("x:worksheet"))
            {
            hasHandlers = true;
            // Spreadsheet mode and the default styles are set up once per parser, on the first
            // worksheet only.
            if (firstSheet)
                {
                initDocument();
                firstSheet = false;
                }
            // Elements of the worksheet are added to the document body, which becomes the current
            // container for this part.
            getParseState().currentContainer = document.getBody();
            // Worksheet names and states come from the workbook's sheet list at sheetIndex, so the
            // workbook part must already have filled that list before a worksheet part starts.
            ElementWorkbook.Sheet sheet = document.getDocHeader().getWorkbook().getSheet(sheetIndex++);
            // The sheet name and state are copied from the workbook entry, so a worksheet part
            // gets no name of its own.
            worksheet = new ElementWorksheet(document.getDocHeader(), sheet.getName());
            worksheet.setState(sheet.getState());
            // The worksheet is added both to the body container and to the header's worksheet
            // list.
            getParseState().currentContainer.addElement(worksheet);
            document.getDocHeader().addWorksheet(worksheet);
            setScopeHandlers(worksheetHandlers);
            return;
            }

        // An unrecognized root stops debug builds here; otherwise it is reported as a
        // WordMLException carrying the tag name.
        Diagnostics.throwIfDebug();
        // The two integer arguments are passed to WordMLException as they stand, with the tag name
        // between them.
        throw new WordMLException(2, localName, 1);
        }

    /**
     * Registers the table as a pivot cache source named by its displayName, with its ref as the
     * reference and the current part's name as the document name.
     */
    private void addTable(XmlAttributes attrs)
        {
        // The table's displayName becomes the pivot cache source name, and table names must be
        // unique within the workbook. The owning document is the name of the current part.
        assert getWorkbook() != null && getPart() != null && attrs.getValue("ref") != null && attrs.getValue("displayName") != null;
        PivotCacheSource pivotCacheSource = new PivotCacheSource();
        pivotCacheSource.setName(attrs.getValue("displayName"));
        pivotCacheSource.setReference(attrs.getValue("ref"));
        String docName = getPart().getName();
        assert docName != null && docName.length() > 0 : docName;
        pivotCacheSource.setDocumentName(docName);
        assert getWorkbook().getPivotCacheSource(pivotCacheSource.getName()) == null;  // table names must be unique
        getWorkbook().addPivotCacheSource(pivotCacheSource);
        // Confirms that a lookup by the same name now returns this exact source object.
        assert getWorkbook().getPivotCacheSource(pivotCacheSource.getName()) == pivotCacheSource;
        }

    /**
     * Requires a document. The assert before the lookup runs only when assertions are enabled.
     */
    private DocHeader getDocHeader()
        {
        assert getDocument() != null;
        return getDocument().getDocHeader();
        }

    /**
     * Reaches the workbook through the document header. It relies on getDocHeader and, through it,
     * on the document being set.
     */
    private ElementWorkbook getWorkbook()
        {
        assert getDocHeader() != null;
        return getDocHeader().getWorkbook();
        }

    /**
     * Marks the header as a spreadsheet before the default styles are added. addDefaultStyle reads
     * the header's default font, so the header properties must already hold it.
     */
    private void initDocument()
        {
        document.getDocHeader().setSpreadsheet(true);
        addDefaultStyles();
        }

    private void initHandlerMaps()
        {
        // Taking the class-object lock means parsers built on different threads cannot fill the
        // shared maps at the same time.
        synchronized (XlsxParser.class)
            {
            // handlersMain is the "already built" marker and the check runs under the class lock,
            // so every map, including the named colors, is built exactly once for all parsers. Any
            // new map must be created inside this block.
            if (handlersMain != null)
                return;
            // The named colors are static as well and are built under the same lock, once for all
            // parsers.
            initNamedColors();
            corePropertyHandlers = new HashMap<>();
            corePropertyHandlers.put("dc:creator", new CreatorHandler());
            corePropertyHandlers.put("dc:description", new DescriptionHandler());
            corePropertyHandlers.put("dc:keywords", new KeywordsHandler());
            corePropertyHandlers.put("dc:subject", new SubjectHandler());
            corePropertyHandlers.put("dc:title", new TitleHandler());
            // emptyHandlers is created with no entries.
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
            styleSheetHandlers = new HashMap<>();
            styleSheetHandlers.put("x:numFmts", new NumFmtsHandler());
            styleSheetHandlers.put("x:fonts", new FontsHandler());
            styleSheetHandlers.put("x:fills", new FillsHandler());
            styleSheetHandlers.put("x:cellStyleXfs", new CellStyleXfsHandler());
            styleSheetHandlers.put("x:cellXfs", new CellXfsHandler());
            styleSheetHandlers.put("x:cellStyles", new CellStylesHandler());
            // x:dxf, x:tableStyle and x:tableStyleElement are mapped both at stylesheet level and
            // inside their container maps, so they are handled whether or not the container scope
            // is active.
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
            // A font in a fonts list uses FontHandler, while a font inside a differential format
            // uses DxfFontHandler from dxfHandlers.
            fontsHandlers.put("x:font", new FontHandler());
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
            // x:fill maps to FillHandler both here and in dxfHandlers, so the same fill handler
            // class also runs for dxf fills.
            fillsHandlers.put("x:fill", new FillHandler());
            fillHandlers = new HashMap<>();
            fillHandlers.put("x:patternFill", new PatternFillHandler());
            fillHandlers.put("x:gradientFill", new GradientFillHandler());
            bordersHandlers = new HashMap<>();
            bordersHandlers.put("x:border", new BorderHandler());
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
            cellStylesHandlers = new HashMap<>();
            cellStylesHandlers.put("x:cellStyle", new CellStyleHandler());
            colorsHandlers = new HashMap<>();
            colorsHandlers.put("x:indexedColors", new IndexedColorsHandler());
            indexedColorsHandlers = new HashMap<>();
            indexedColorsHandlers.put("x:rgbColor", new RgbColorHandler());
            sharedStringHandlers = new HashMap<>();
            // Shared strings go from x:si through StringItemHandler. x:t is handled by TextHandler
            // both directly under x:si and inside a rich run x:r.
            sharedStringHandlers.put("x:si", new StringItemHandler());
            stringItemHandlers = new HashMap<>();
            stringItemHandlers.put("x:t", new TextHandler());
            stringItemHandlers.put("x:r", new RichRunHandler());
            richRunHandlers = new HashMap<>();
            richRunHandlers.put("x:rPr", new RunPropertiesHandler());
            richRunHandlers.put("x:t", new TextHandler());
            runPropertiesHandlers = new HashMap<>();
            // Rich-run properties use their own Run handler classes rather than the stylesheet
            // font handlers, even for the same tags such as x:b and x:u.
            runPropertiesHandlers.put("x:b", new RunBoldHandler());
            runPropertiesHandlers.put("x:u", new RunUnderlineHandler());
            runPropertiesHandlers.put("x:i", new RunItalicHandler());
            runPropertiesHandlers.put("x:sz", new RunSizeHandler());
            runPropertiesHandlers.put("x:color", new RunColorHandler());
            runPropertiesHandlers.put("x:rFont", new RunFontHandler());
            runPropertiesHandlers.put("x:family", new RunFamilyHandler());
            runPropertiesHandlers.put("x:charset", new RunCharsetHandler());
            runPropertiesHandlers.put("x:vertAlign", new RunVertAlignHandler());
            // Drawing parts dispatch from here to the anchor maps, then to pictures, graphic
            // frames and charts.
            drawingHandlers = new HashMap<>();
            drawingHandlers.put("xdr:oneCellAnchor", new OneCellAnchorHandler());
            drawingHandlers.put("xdr:twoCellAnchor", new TwoCellAnchorHandler());
            drawingHandlers.put("mc:AlternateContent", new AlternateContentHandler());
            // Only mc:Choice has a handler here; mc:Fallback has no entry.
            alternateContentHandlers = new HashMap<>();
            alternateContentHandlers.put("mc:Choice", new ChoiceHandler());
            oneCellAnchorHandlers = new HashMap<>();
            oneCellAnchorHandlers.put("xdr:from", new AnchorFromHandler());
            oneCellAnchorHandlers.put("xdr:ext", new AnchorExtentHandler());
            oneCellAnchorHandlers.put("xdr:pic", new PictureHandler());
            oneCellAnchorHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
            twoCellAnchorHandlers = new HashMap<>();
            twoCellAnchorHandlers.put("xdr:from", new AnchorFromHandler());
            // A two-cell anchor ends at an xdr:to cell, while a one-cell anchor uses xdr:ext for
            // its size instead.
            twoCellAnchorHandlers.put("xdr:to", new AnchorToHandler());
            twoCellAnchorHandlers.put("xdr:pic", new PictureHandler());
            twoCellAnchorHandlers.put("xdr:graphicFrame", new GraphicFrameHandler());
            anchorFromHandlers = new HashMap<>();
            anchorFromHandlers.put("xdr:col", new AnchorColumnHandler());
            anchorFromHandlers.put("xdr:colOff", new AnchorColumnOffsetHandler());
            anchorFromHandlers.put("xdr:row", new AnchorRowHandler());
            anchorFromHandlers.put("xdr:rowOff", new AnchorRowOffsetHandler());
            // These are the same four tags as anchorFromHandlers. The difference between start and
            // end cell lies in AnchorFromHandler and AnchorToHandler, which own the resetting and
            // storing.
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
            // x:tablePart appears both directly under the worksheet and inside x:tableParts, and
            // both map to TablePartHandler.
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
            // x:oleObjects can hold plain x:oleObject elements or mc:AlternateContent wrappers.
            // The two routes reach different handler classes.
            oleObjectsHandlers = new HashMap<>();
            oleObjectsHandlers.put("x:oleObject", new OleObjectHandler());
            oleObjectsHandlers.put("mc:AlternateContent", new OleAlternateContentHandler());
            oleAlternateContentHandlers = new HashMap<>();
            oleAlternateContentHandlers.put("mc:Choice", new OleChoiceHandler());
            oleChoiceHandlers = new HashMap<>();
            // Inside mc:Choice an x:oleObject uses OleChoiceObjectHandler, which records r:id
            // without opening an OLE object, unlike x:oleObjects children mapped to
            // OleObjectHandler.
            oleChoiceHandlers.put("x:oleObject", new OleChoiceObjectHandler());
            oleObjectHandlers = new HashMap<>();
            oleObjectHandlers.put("x:objectPr", new ObjectPropertiesHandler());
            objectPropertiesHandlers = new HashMap<>();
            objectPropertiesHandlers.put("x:anchor", new ObjectAnchorHandler());
            objectAnchorHandlers = new HashMap<>();
            // Object anchors reuse the drawing anchor from/to handlers, so they fill the same
            // anchor fields.
            objectAnchorHandlers.put("x:from", new AnchorFromHandler());
            objectAnchorHandlers.put("x:to", new AnchorToHandler());
            // x:table itself is mapped here as well, so a nested x:table element in a table part
            // is dispatched to TableHandler.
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
            // x:brk maps to a row or a column break depending on whether rowBreaks or colBreaks
            // set the scope.
            rowBreaksHandlers.put("x:brk", new RowBreakHandler());
            colBreaksHandlers = new HashMap<>();
            colBreaksHandlers.put("x:brk", new ColumnBreakHandler());
            // Cell data goes from x:row through x:c to the formula, inline string and value
            // handlers.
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

    /**
     * Loads every image relationship of a theme into the document header, through the shared
     * loadImage cache.
     */
    public void loadThemeImages(Theme theme)
        {
        if (theme == null)
            return;
        if (theme.getRelationships() == null)
            return;
        // Only image relationships are loaded. Any other type stops debug builds and is otherwise
        // skipped. A null theme or a theme without relationships loads nothing.
        for (Relationship rel : theme.getRelationships())
            {
            // The relationship type is compared to the full image type URI by exact string
            // equality.
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                {
                loadImage(rel.getTarget());
                continue;
                }
            Diagnostics.throwIfDebug();
            }
        }

    /**
     * Reads one image part from the archive and adds it to the document header as a picture. The
     * resulting picture index is recorded under the part name.
     */
    private void loadImage(String fileFrom)
        {
        // Relationship targets are relative to the theme part. Everything up to and including the
        // last "../" is dropped, so "../../media/a.png" becomes "media/a.png" and is then read as
        // "xl/media/a.png".
        int start = fileFrom.lastIndexOf("../");
        if (start != -1)
            fileFrom = fileFrom.substring(start + 3);
        String partName = "xl/" + fileFrom;
        // The part name is the cache key, so an image referenced several times is read and added
        // only once.
        if (loadedImages.containsKey(partName))
            return; // file already loaded
        // archive.readBytes is given the rebuilt "xl/" part name, not the relative target.
        byte[] buf = archive.readBytes(partName);
        int posExt = partName.indexOf('.');
        String ext;
        if (posExt == -1)
            ext = partName;
        else
            ext = partName.substring(0, posExt);

        // The picture type comes from the part name through HtmlImage.stringToTypeNoError, and the
        // bytes are handed to the header as read.
        int index = document.getDocHeader().addPicture(partName, HtmlImage.stringToTypeNoError(partName), buf);
        // Recording the picture index lets later references to the same part reuse it.
        loadedImages.put(partName, index);
        }

    /**
     * Copies each SAX attribute into an Attribute2 on the element, so the part root keeps every
     * attribute it was given.
     */
    private static void copyAttributes(XmlAttributes xmlAttributes, Element2 element)
        {
        // Attributes are copied in their XML order, as name and value pairs.
        for (int i = 0; i < xmlAttributes.getLength(); i++)
            element.addAttribute(new Attribute2(xmlAttributes.getName(i), xmlAttributes.getValue(i)));
        }

    /**
     * Fills the static named color table, replacing any earlier map. It is called only from inside
     * the locked block of initHandlerMaps.
     */
    private static void initNamedColors()
        {
        // Keys are lower case, and the dark and light shades are stored both with and without the
        // hyphen. For example, "dark-blue" and "darkblue" both give 0,0,128.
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
        // Named and hyphenated names can share a color: "dark-gray", "darkgray" and "gray" all
        // give 128,128,128, and "light-gray" and "silver" both give 192,192,192.
        namedColors.put("dark-gray", new ColorAttributes(128, 128, 128));
        namedColors.put("darkgray", new ColorAttributes(128, 128, 128));
        namedColors.put("light-gray", new ColorAttributes(192, 192, 192));
        namedColors.put("lightgray", new ColorAttributes(192, 192, 192));
        namedColors.put("silver", new ColorAttributes(192, 192, 192));
        namedColors.put("gray", new ColorAttributes(128, 128, 128));
        // Web-style names overlap the shaded ones. For example, "maroon" equals "dark-red", and
        // "navy" equals "dark-blue".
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
     * Ensures the style ids 1 to 4 exist, in this fixed order, each under the given name.
     */
    private void addDefaultStyles()
        {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
        }

    private void addDefaultStyle(String styleName, int styleId)
        {
        // An id that is already defined keeps its existing style; only missing ids 1 to 4 get a
        // default.
        if (getDocument().getDocHeader().getStyle(styleId) == null)
            {
            // Every default style is built from the "Normal" template and then renamed, so all
            // four share its character properties. The debug check expects the template to arrive
            // with font size 20 already.
            ParaStyle style = ParaStyle.createStyle(getDocument(), "Normal", styleId);
            Diagnostics.throwIfDebug();
            // The renamed style is marked built-in, so it takes both the new name and the built-in
            // flag before it is added.
            style.setName(styleName);
            style.setBuiltIn(true);
            Diagnostics.throwIfDebug(style.getCharProps().getFontSize() != 20);
            // The size is set to 20 for both the normal and the complex font size, whatever the
            // template held.
            style.getCharProps().setFontSize(Integer.valueOf(20));
            style.getCharProps().setComplexFontSize(Integer.valueOf(20));
            // The font comes from the document's default font. When the header does not know that
            // font, lookupFont resolves it.
            String fontName = document.getDocHeader().getProperties().getDefaultFont().getName();
            Diagnostics.throwIfDebug(fontName == null);
            FontAttributes attributes = document.getDocHeader().findFont(fontName);
            if (attributes == null)
                attributes = lookupFont(this, fontName);
            // Only the family of the looked-up font is passed to setFonts. Every other font slot
            // argument is null.
            style.getCharProps().setFonts(attributes.getFamily(), null, null, null, null, null, null, null, null);
            // The style is added to the header only in the branch where the id was missing, so an
            // existing style is never replaced here.
            getDocument().getDocHeader().addStyle(style);
            }
        }

    /**
     * Chooses the font slot index for a run from the style name, the run's complex-script flag and
     * the language in its font property.
     */
    public static int chooseLanguage(String styleName, ElementChar ec)
        {
        // Returns the index of the font slot to use for this run.
        FontProperty pros = ec.getFontProperty();
        // a run can name separate fonts per script; pick the slot whose font is set
        int language;
        // A Times New Roman complex-script run whose ASCII and high-ANSI fonts are identical
        // always takes slot 0. complexScript is unboxed here, so it must not be null.
        if (ec.complexScript && pros.getFontName() != null && pros.getFontName().equals("Times New Roman") && pros.getAsciiFont() != null
                && pros.getHighAnsiFont() != null && pros.getAsciiFont().equals(pros.getHighAnsiFont()))
            language = 0;
        else
            language = CharsetNames.chooseFontSlot(styleName, ec.complexScript.booleanValue(), pros.getLanguage(), "EN-US", "CP1252");
        // Fallback order: the chosen slot if its font is non-empty, then slot 0 if an ASCII font
        // is set, then slot 1 if a high-ANSI font is set, otherwise the chosen slot even though it
        // has no font. For example, a chosen slot 2 with no font and an ASCII font of "Arial"
        // returns 0.
        if (ec.getSlotFont(language) != null && ec.getSlotFont(language).length() > 0)
            return language;
        // Reached only when the chosen slot has no font or an empty one.
        if (pros.getAsciiFont() != null && pros.getAsciiFont().length() > 0)
            return 0;
        if (pros.getHighAnsiFont() != null && pros.getHighAnsiFont().length() > 0)
            return 1;
        // Returning the chosen slot even when its font is empty means the caller always gets a
        // slot index and never a failure value.
        return language;
        }
    }
