package net.evsavo.format.xlsx;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.Document;
import net.evsavo.document.Theme;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * This reads a spreadsheet in Excel (xlsx) format.
 */
public class XlsxReader extends SheetCursor {

    private static Map coreControls;
    private static Map pendingControls;

    private static Map workbookControls;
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

    private static Map worksheetControls;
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
    private static Map tableControls;
    private static Map pivotCacheControls;

    /**
     * document, imageIds and archive must all be set before readTheme, because addImage uses each
     * of them.
     */
    private Document document;
    /** Image file name to picture id, so an image is not added twice. */
    private Map imageIds;
    OoxmlPackage archive;
    /** Color name to color. */
    private static Map colorNames;
    /** Page widths in twips for the Excel paper sizes 1 to 10. */
    private static final int[] paperWidths = {12240, 12240, 15840, 24480, 12240, 7920, 10440, 16838, 11906, 11906};

    /** This handles: <is>. */
    private static class isControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The cell's text then comes from the nested x:t and x:r children rather than an x:v
            // value. The flag is set on whichever cell is current when <is> opens.
            ud.pushControls(XlsxReader.textControls);
            ud.currentCell().inlineString = true;
        }
    }

    /** This handles: <anchor>. */
    private static class oleObject_anchorControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // The OLE anchor uses x:from and x:to, not the xdr: names used in drawings, but it
            // maps them to the same from and to control classes.
            ud.pushControls(XlsxReader.anchorRangeControls);
        }
    }

    /** This handles: <objectPr>. */
    private static class objectPrControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // The objectPr r:id is kept in its own field, separate from the oleObject r:id stored
            // by the parent handler.
            ud.objectPrRelId = attrs.getAttribute("r:id");
            ud.pushControls(XlsxReader.anchorOleControls);
        }
    }

    /** This handles: <oleObject>. */

    private static class oleObjectControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            ud.oleObjectRelId = attrs.getAttribute("r:id");
            ud.pushControls(XlsxReader.objectPrControls);
        }
    }

    /** This handles: <mc:Choice>. */
    private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            ud.pushControls(XlsxReader.oleObjectOptionControls);
        }
    }

    /** This handles: <mc:AlternateContent>. */
    private static class oleObjects_AlternateContentControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs)
                throws WordMLException {
            // The object is started at the AlternateContent wrapper, so the inner oleObjectControl
            // only records r:id. Each wrapper pairs one startOleObject here with one endOleObject
            // in handleEnd.
            XlsxReader.startOleObject(ud);
            ud.pushControls(XlsxReader.oleChoiceControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String nodeName) throws TinyException, WordMLException {
            XlsxReader.endOleObject(ud);
        }
    }

    /** This handles: <oleObject>. */
    private static class oleObject2007Control extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
            // The plain form has no wrapper, so this element starts and ends the object itself, in
            // the same way AlternateContent does.
            XlsxReader.startOleObject(ud);

            ud.oleObjectRelId = attrs.getAttribute("r:id");
            ud.pushControls(XlsxReader.objectPrControls);
        }

        @Override
        void handleEnd(XlsxReader ud, String nodeName) throws TinyException, WordMLException {
            XlsxReader.endOleObject(ud);
        }
    }

    /** This handles: <protectedRanges>. */
    private static class protectedRangesControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Only traces and pushes no controls, so no map for the children of protectedRanges is
            // set by this handler.
            DebugTrace.trace();    // skip it
        }
    }

    /** This handles: <oleObjects>. */
    private static class oleObjectsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader ud, String nodeName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            ud.pushControls(XlsxReader.oleObjectHostControls);
        }
    }

    /** Creates all the control maps if they are not there yet. */
    private void initControls() {
        // Every map here is static and shared by all readers, so they are built once under the
        // class lock. workbookControls serves as the built flag. The check and every assignment
        // run inside the same lock, so a second caller waits, then returns with all maps filled.
        synchronized(XlsxReader.class) {
            if (XlsxReader.workbookControls != null)
                return;

            // This is the only place colorNames is built, so the color table is filled together
            // with the control maps, under the same lock.
            initColorNames();
            // The keys are the dc: elements of the document core properties.
            coreControls = new HashMap();
            coreControls.put("dc:creator", new AuthorControl());
            coreControls.put("dc:description", new DescriptionControl());
            coreControls.put("dc:keywords", new KeywordsControl());
            coreControls.put("dc:subject", new SubjectControl());
            coreControls.put("dc:title", new TitleControl());
            // pendingControls is created empty here and gets no entries in this method.
            pendingControls = new HashMap();
            // Assigning workbookControls marks the maps as built for the check above. Setting it
            // before the other maps are filled works only because that check is also made under
            // the lock.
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
            styleControls = new HashMap();
            styleControls.put("x:numFmts", new excel_numFmtsControl());
            styleControls.put("x:fonts", new excel_fontsControl());
            styleControls.put("x:fills", new excel_fillsControl());
            styleControls.put("x:cellStyleXfs", new excel_cellStyleXfsControl());
            styleControls.put("x:cellXfs", new excel_cellXfsControl());
            styleControls.put("x:cellStyles", new excel_cellStylesControl());
            // "x:dxf" is also a key in dxfRefControls, and "x:tableStyle" and
            // "x:tableStyleElement" are also keys in tableStyleRefControls, each with its own
            // instance. The map in force when the element is met decides which handler runs.
            styleControls.put("x:dxf", new excel_dxfControl());
            styleControls.put("x:tableStyleElement", new tabStyleElement_Control());
            styleControls.put("x:borders", new excel_bordersControl());
            styleControls.put("x:colors", new colorsControl());
            styleControls.put("x:tableStyle", new excel_tableStyleControl());
            styleControls.put("x:dxfs", new excel_dxfsControl());
            styleControls.put("x:tableStyles", new tabStyles_Control());
            dxfRefControls = new HashMap();
            dxfRefControls.put("x:dxf", new excel_dxfControl());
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
            importFontControls = new HashMap();
            importFontControls.put("x:font", new excel_fontControl());
            fontPropControls = new HashMap();
            fontPropControls.put("x:sz", new excel_szControl());
            fontPropControls.put("x:color", new excel_colorControl());
            fontPropControls.put("x:name", new excel_nameControl());
            fontPropControls.put("x:family", new excel_styleSheet_familyControl());
            fontPropControls.put("x:charset", new excel_styleSheet_charsetControl());
            // fontPropControls and runPropertyControls share the keys x:b, x:i, x:u, x:sz,
            // x:color, x:family and x:charset, but they use different control classes. The map
            // pushed by the parent decides which set runs.
            fontPropControls.put("x:b", new excel_bControl());
            fontPropControls.put("x:i", new excel_iControl());
            fontPropControls.put("x:strike", new excel_strikeControl());
            fontPropControls.put("x:u", new excel_uControl());

            fontPropControls.put("x:scheme", new excel_schemeControl());
            fillControls = new HashMap();
            fillControls.put("x:fill", new excel_fillControl());
            patternFillControls = new HashMap();
            patternFillControls.put("x:patternFill", new excel_patternFillControl());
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
            cellXfControls = new HashMap();
            cellXfControls.put("x:xf", new excel_xfControl());
            alignmentProtectionControls = new HashMap();
            alignmentProtectionControls.put("x:alignment", new excel_alignmentControl());
            alignmentProtectionControls.put("x:protection", new protectionControl());
            cellStyleNameControls = new HashMap();
            cellStyleNameControls.put("x:cellStyle", new excel_cellStyleControl());
            indexedColorControls = new HashMap();
            indexedColorControls.put("x:indexedColors", new indexedColorsControl());
            paletteControls = new HashMap();
            paletteControls.put("x:rgbColor", new palette_rgbColorControl());
            siControls = new HashMap();
            siControls.put("x:si", new siControl());
            textControls = new HashMap();
            // x:t is in both textControls and runControls with tControl, so text is read the same
            // way directly under <is> or <si> and inside a run. x:r is only in textControls.
            textControls.put("x:t", new tControl());
            textControls.put("x:r", new rControl());
            runControls = new HashMap();
            runControls.put("x:rPr", new rPrControl());
            runControls.put("x:t", new tControl());
            runPropertyControls = new HashMap();
            runPropertyControls.put("x:b", new bControl());
            runPropertyControls.put("x:u", new uControl());
            runPropertyControls.put("x:i", new iControl());
            runPropertyControls.put("x:sz", new szControl());
            runPropertyControls.put("x:color", new colorControl());
            runPropertyControls.put("x:rFont", new fontControl());
            runPropertyControls.put("x:family", new excel_familyControl());
            runPropertyControls.put("x:charset", new charsetControl());
            anchorControls = new HashMap();
            anchorControls.put("xdr:oneCellAnchor", new oneCellAnchorControl());
            anchorControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
            anchorControls.put("mc:AlternateContent", new wsDr_AlternateContentControl());
            choiceControls = new HashMap();
            choiceControls.put("mc:Choice", new wsDr_ChoiceControl());
            drawingChildControls = new HashMap();
            // excel_fromControl is reused in three maps: drawingChildControls pairs it with
            // xdr:ext, twoCellChildControls with xdr:to, and anchorRangeControls with x:to.
            drawingChildControls.put("xdr:from", new excel_fromControl());
            drawingChildControls.put("xdr:ext", new extControl());
            drawingChildControls.put("xdr:pic", new excel_picControl());
            drawingChildControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
            twoCellChildControls = new HashMap();
            twoCellChildControls.put("xdr:from", new excel_fromControl());
            twoCellChildControls.put("xdr:to", new excel_toControl());
            twoCellChildControls.put("xdr:pic", new excel_picControl());
            twoCellChildControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
            fromOffsetControls = new HashMap();
            // fromOffsetControls and toOffsetControls hold the same four keys with separate
            // instances, so a change to one map must be repeated in the other.
            fromOffsetControls.put("xdr:col", new excel_xdr_colControl());
            fromOffsetControls.put("xdr:colOff", new excel_xdr_colOffControl());
            fromOffsetControls.put("xdr:row", new excel_xdr_rowControl());
            fromOffsetControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            toOffsetControls = new HashMap();
            toOffsetControls.put("xdr:col", new excel_xdr_colControl());
            toOffsetControls.put("xdr:colOff", new excel_xdr_colOffControl());
            toOffsetControls.put("xdr:row", new excel_xdr_rowControl());
            toOffsetControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            pictureChildControls = new HashMap();
            pictureChildControls.put("xdr:nvPicPr", new excel_nvPicPrControl());
            pictureChildControls.put("xdr:blipFill", new excel_blipFillControl());
            nvPrControls = new HashMap();
            nvPrControls.put("xdr:cNvPr", new excel_cNvPrControl());
            blipControls = new HashMap();
            blipControls.put("a:blip", new excel_blipControl());
            graphicControls = new HashMap();
            graphicControls.put("a:graphic", new excel_graphicControl());
            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new excel_graphicDataControl());
            chartControls = new HashMap();
            chartControls.put("c:chart", new excel_chartControl());
            sheetControls = new HashMap();
            sheetControls.put("x:sheet", new sheetControl());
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
            // x:tablePart is accepted both directly in the worksheet and inside x:tableParts
            // through tablePartControls.
            worksheetControls.put("x:tablePart", new tablePartControl());
            worksheetControls.put("x:protectedRanges", new protectedRangesControl());
            worksheetControls.put("x:sheetProtection", new sheetProtectionControl());
            worksheetControls.put("x:tableParts", new tablePartsControl());
            tablePartControls = new HashMap();
            tablePartControls.put("x:tablePart", new tablePartControl());
            oleObjectHostControls = new HashMap();
            // An OLE object arrives either as a bare x:oleObject or inside mc:AlternateContent.
            // Each route calls startOleObject and endOleObject exactly once per object.
            oleObjectHostControls.put("x:oleObject", new oleObject2007Control());
            oleObjectHostControls.put("mc:AlternateContent", new oleObjects_AlternateContentControl());
            oleChoiceControls = new HashMap();
            // Only mc:Choice has a control in this map; there is no mc:Fallback key.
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
            tableControls = new HashMap();
            tableControls.put("x:table", new tableControl());
            tableControls.put("x:autoFilter", new autoFilterControl());
            tableControls.put("x:tableStyleInfo", new tableStyleInfoControl());
            sheetViewControls = new HashMap();
            sheetViewControls.put("x:sheetView", new excel_sheetViewControl());
            paneControls = new HashMap();
            paneControls.put("x:pane", new excel_paneControl());
            pageSetUpControls = new HashMap();
            pageSetUpControls.put("x:pageSetUpPr", new excel_pageSetUpPrControl());
            colControls = new HashMap();
            colControls.put("x:col", new excel_colControl());
            rowControls = new HashMap();
            rowControls.put("x:row", new rowControl());
            hyperlinkControls = new HashMap();
            hyperlinkControls.put("x:hyperlink", new excel_hyperlinkControl());
            mergeCellControls = new HashMap();
            mergeCellControls.put("x:mergeCell", new mergeCellControl());
            headerFooterControls = new HashMap();
            headerFooterControls.put("x:oddHeader", new oddHeaderControl());
            headerFooterControls.put("x:evenHeader", new evenHeaderControl());
            headerFooterControls.put("x:firstHeader", new firstHeaderControl());
            headerFooterControls.put("x:oddFooter", new oddFooterControl());
            headerFooterControls.put("x:evenFooter", new evenFooterControl());
            headerFooterControls.put("x:firstFooter", new firstFooterControl());
            rowBreakControls = new HashMap();
            // rowBreakControls and colBreakControls both key "x:brk". Whether a break is read as a
            // row break or a column break depends only on which parent pushed its map.
            rowBreakControls.put("x:brk", new row_brkControl());
            colBreakControls = new HashMap();
            colBreakControls.put("x:brk", new col_brkControl());
            cellRefControls = new HashMap();
            cellRefControls.put("x:c", new cControl());
            cellValueControls = new HashMap();
            cellValueControls.put("x:f", new fControl());
            cellValueControls.put("x:is", new isControl());
            cellValueControls.put("x:v", new vControl());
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
        // A null theme, or one with no relationship list, adds nothing.
        if (null == theme)
            return;

        if (null == theme.getRelsFile()) {
            // no relationships for this theme - ok
            return;
        }

        for (Relationship relation : theme.getRelsFile()) {
            // The type is matched by an exact string compare. Only image relationships add a
            // picture; any other type is only traced.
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
        String filename2;
        // The target keeps only the text after its last "../" and is then prefixed with "xl/". For
        // example, "../media/image1.emf" becomes "xl/media/image1.emf", "media/image2.png" becomes
        // "xl/media/image2.png", and "../../a/../media/x.png" becomes "xl/media/x.png".
        if (ind != -1)
            filename2 = file.substring(ind + 3);
        else
            filename2 = file;
        filename2 = "xl/" + filename2;
        // The key is the archive path built above, so two relationships that reach one image
        // through different relative forms add it only once.
        if (imageIds.containsKey(filename2))
            return;

        byte[] bufNow = archive.readEntry(filename2);
        ind = filename2.indexOf('.');
        String fileName;
        if (ind == -1)
            fileName = filename2;
        else
            fileName = filename2.substring(0, ind);
        int id = document.getHeader().addPicture(filename2, HtmlImage.stringToTypeNoError(filename2), bufNow);

        imageIds.put(filename2, new Integer(id));
    }

    /** This copies all the attributes from the XML file node into the XML structure.
     *
     * @param node  The document node containing the attributes.
     * @param elem  The XmlElement we add all the attributes from node into.
     */
    private static void copyAttributes(final AttributeSet node, final XmlElement elem) {
        // Copies each qualified name and value pair in attribute order, from index 0 to
        // getLength() - 1. An empty set adds nothing.
        for (int ii = 0; ii < node.getLength(); ii++) {
            elem.addAttribute(new XmlAttribute(node.getQNameAt(ii), node.getValueAt(ii)));
        }
    }

    private static void initColorNames() {
        colorNames = new HashMap();
        // Components are red, green and blue, each 0 to 255. Keys are lowercase, and HashMap
        // lookup is case-sensitive, so "Red" finds nothing. Hyphenated and unhyphenated names are
        // aliases, and several names share a value; for example, "maroon", "dark-red" and
        // "darkred" are all 128, 0, 0.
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
        // The four built-in names get the fixed ids 1 to 4, in this order.
        addStyleName("Normal", 1);
        addStyleName("DefaultParagraphFont", 2);
        addStyleName("TableNormal", 3);
        addStyleName("NoList", 4);
    }

}
