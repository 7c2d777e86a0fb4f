/*
 * Parses the parts of an Excel XLSX package by looking up each XML element name in static tables
 * that map names to control objects. A control's startElement2 runs when its element opens and may
 * push the table used for the elements nested inside it; some controls also override handleEnd,
 * which pairs with the start step at the element's close. The tables are built once, under the
 * class lock, when the first reader is constructed, and every reader instance then shares them.
 * Controls read and write per-reader state such as the current cell and sheet, OLE relationship
 * ids and the element recorder. Theme images are loaded into the document header's pictures, keyed
 * by archive path so that each path is added only once.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.Document;
import net.evsavo.document.Theme;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.AttributeAccessor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLParser;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * High-level parser for Microsoft Excel XLSX documents.
 */
public class XlsxReader extends SheetParser {
    /**
     * Its keys carry the dc: prefix, so this table covers the Dublin Core document properties:
     * creator, description, keywords, subject and title.
     */
    private static Map docPropsControls;
    /**
     * Built with no entries, so no element name looked up here finds a control.
     */
    private static Map emptyControls;
    /**
     * Besides holding the workbook part's top-level elements, this field is the flag that
     * initControls tests: once it is non-null, the tables count as built.
     */
    private static Map workbookControls;
    private static Map definedNamesControls;
    private static Map bookViewsControls;
    private static Map styleSheetControls;
    private static Map dxfsControls;
    private static Map dxfControls;
    private static Map tableStylesControls;
    private static Map numFmtsControls;
    private static Map fontsControls;
    private static Map fontControls;
    private static Map fillsControls;
    private static Map fillControls;
    private static Map bordersControls;
    private static Map borderControls;
    /**
     * Its single key, x:color, maps to a border-specific color control that is separate from the
     * font and run color controls.
     */
    private static Map borderSideControls;
    private static Map patternFillControls;
    private static Map cellXfsControls;
    private static Map xfControls;
    private static Map cellStylesControls;
    private static Map colorsControls;
    private static Map indexedColorsControls;
    /**
     * Each x:si in the shared-string part is one string item.
     */
    private static Map sstControls;
    /**
     * isControl pushes this same table, so a cell's inline x:is content goes through the same x:t
     * and x:r controls as a shared-string item.
     */
    private static Map siControls;
    /**
     * A rich-text run holds both its properties and its text, so x:t appears here as well as in
     * siControls, with a separate tControl instance in each.
     */
    private static Map runControls;
    private static Map runPropertiesControls;
    /**
     * Covers the children of a drawing part's root: one-cell anchors, two-cell anchors and an
     * mc:AlternateContent wrapper whose table lists only mc:Choice.
     */
    private static Map wsDrControls;
    private static Map wsDrAlternateContentControls;
    private static Map oneCellAnchorControls;
    private static Map twoCellAnchorControls;
    /**
     * anchorFromControls and anchorToControls have the same four keys mapped to the same control
     * classes.
     */
    private static Map anchorFromControls;
    private static Map anchorToControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private static Map graphicFrameControls;
    private static Map graphicControls;
    private static Map graphicDataControls;
    private static Map sheetsControls;
    private static Map worksheetControls;
    private static Map tablePartsControls;
    private static Map sheetViewsControls;
    private static Map sheetViewControls;
    private static Map sheetPrControls;
    private static Map colsControls;
    private static Map sheetDataControls;
    private static Map hyperlinksControls;
    private static Map mergeCellsControls;
    private static Map headerFooterControls;
    private static Map rowBreaksControls;
    private static Map colBreaksControls;
    /**
     * The OLE tables form a chain: x:oleObjects leads either to a bare x:oleObject or to
     * mc:AlternateContent, then mc:Choice, x:oleObject, x:objectPr, x:anchor and finally x:from
     * and x:to.
     */
    private static Map oleObjectsControls;
    private static Map oleAlternateContentControls;
    private static Map oleChoiceControls;
    private static Map oleObjectControls;
    private static Map objectPrControls;
    private static Map oleAnchorControls;
    /**
     * Used for a table part; its root x:table sits in one flat table beside x:autoFilter and
     * x:tableStyleInfo.
     */
    private static Map tableFileControls;
    /**
     * sheetData holds x:row, each row holds x:c, and each cell's children are looked up in
     * cellControls as x:f, x:is or x:v.
     */
    private static Map rowControls;
    private static Map cellControls;
    private static Map pivotCachesControls;
    /**
     * loadImage adds pictures to this document's header.
     */
    private Document document;

    {
        // Runs for every new reader before its constructor body, but only the first call builds
        // the tables; later calls return at the guard.
        initControls();
    }

    /**
     * Handles x:is, a cell whose string is stored inline rather than in the shared-string table.
     */
    private static class isControl extends XlsxControl {
        private isControl() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) {
            uRead.pushControls(XlsxReader.siControls);
            // The flag goes on the cell being read when x:is opens, before any nested x:t or x:r
            // is seen.
            uRead.currentCell().inlineString = true;
        }
    }

    /**
     * Handles x:anchor inside x:objectPr; its x:from and x:to children use the same control
     * classes as drawing anchors.
     */
    private static class oleObject_anchorControl extends XlsxControl {
        private oleObject_anchorControl() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException, TinyException {
            uRead.pushControls(XlsxReader.oleAnchorControls);
        }
    }

    private static class objectPrControl extends XlsxControl {
        private objectPrControl() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException, TinyException {
            // The objectPr r:id is kept in its own field, separate from the enclosing
            // x:oleObject's r:id, so later controls can use both relationships.
            uRead.objectPrRelId = officeMLAttributes.getValue("r:id");
            uRead.pushControls(XlsxReader.objectPrControls);
        }
    }

    /**
     * In the tables built here, this control is only reached under mc:Choice; unlike
     * oleObject2007Control, it does not call enterAlternateContent itself.
     */
    private static class oleObjectControl extends XlsxControl {
        private oleObjectControl() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException, TinyException {
            uRead.oleObjectRelId = officeMLAttributes.getValue("r:id");
            uRead.pushControls(XlsxReader.oleObjectControls);
        }
    }

    /**
     * mc:Choice is the only key in the OLE AlternateContent table, so mc:Fallback has no control
     * there.
     */
    private static class oleObjects_AlternateContent_ChoiceControl extends XlsxControl {
        private oleObjects_AlternateContent_ChoiceControl() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException, TinyException {
            uRead.pushControls(XlsxReader.oleChoiceControls);
        }
    }

    private static class oleObjects_AlternateContentControl extends XlsxControl {
        private oleObjects_AlternateContentControl() {
        }

        @Override
        public void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException {
            // enterAlternateContent here is matched by exitAlternateContent in handleEnd; the two
            // calls bracket the element and must stay paired.
            XlsxReader.enterAlternateContent(uRead);
            uRead.pushControls(XlsxReader.oleAlternateContentControls);
        }

        @Override
        void handleEnd(XlsxReader uRead, String str) throws TinyException, WordMLException {
            XlsxReader.exitAlternateContent(uRead);
        }
    }

    /**
     * Mapped to an x:oleObject written directly under x:oleObjects: it records r:id and pushes the
     * same child table as oleObjectControl.
     */
    private static class oleObject2007Control extends XlsxControl {
        private oleObject2007Control() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException, TinyException {
            // Brackets the element with enterAlternateContent and exitAlternateContent, the same
            // way the AlternateContent control does.
            XlsxReader.enterAlternateContent(uRead);
            uRead.oleObjectRelId = officeMLAttributes.getValue("r:id");
            uRead.pushControls(XlsxReader.oleObjectControls);
        }

        @Override
        void handleEnd(XlsxReader uRead, String str) throws TinyException, WordMLException {
            XlsxReader.exitAlternateContent(uRead);
        }
    }

    /**
     * No child table is pushed; the recorder captures the x:sheetProtection element between its
     * start and its end.
     */
    private static class sheetProtectionControl extends XlsxControl {
        private sheetProtectionControl() {
        }

        @Override
        void startElement2(XlsxReader uRead, String str, OfficeMLParser.OfficeMLAttributes officeMLAttributes) throws WordMLException {
            try {
                // start must come before finish in handleEnd; an IOException is wrapped with code
                // 2, the stack path and the part name, so the error shows where it arose.
                uRead.elementRecorder.start();
            } catch (IOException e) {
                throw new WordMLException(e, 2, uRead.getStackPath(), uRead.partName);
            }
        }

        @Override
        void handleEnd(XlsxReader uRead, String str) throws TinyException, WordMLException {
            try {
                // The recorder's finished result becomes the current sheet's protection value.
                uRead.currentSheet.getSheetProtection().setValue(uRead.elementRecorder.finish());
            } catch (IOException e) {
                throw new WordMLException(e, 2, uRead.getStackPath(), uRead.partName);
            }
        }
    }

    // Builds the element-to-control tables once for all readers.
    private void initControls() {
        // The class lock makes concurrent first constructions wait here, and the test on
        // workbookControls stops every later caller from rebuilding the tables.
        synchronized (XlsxReader.class) {
            if (workbookControls != null) {
                return;
            }
            // Filled first, inside the same lock and guard, so the named-color map is also built
            // only once.
            initNamedColors();
            docPropsControls = new HashMap();
            docPropsControls.put("dc:creator", new AuthorControl());
            docPropsControls.put("dc:description", new DescriptionControl());
            docPropsControls.put("dc:keywords", new KeywordsControl());
            docPropsControls.put("dc:subject", new SubjectControl());
            docPropsControls.put("dc:title", new TitleControl());
            emptyControls = new HashMap();
            // From here on the guard field is non-null, but other callers of initControls still
            // wait on the lock until the whole block ends.
            workbookControls = new HashMap();
            workbookControls.put("x:workbookPr", new workbookPrControl());
            workbookControls.put("x:bookViews", new bookViewsControl());
            workbookControls.put("x:sheets", new sheetsControl());
            workbookControls.put("x:definedNames", new definedNamesControl());
            workbookControls.put("x:workbookProtection", new workbookProtectionControl());
            workbookControls.put("x:pivotCaches", new workbookPivotCachesControl());
            definedNamesControls = new HashMap();
            definedNamesControls.put("x:definedName", new definedNameControl());
            bookViewsControls = new HashMap();
            bookViewsControls.put("x:workbookView", new workbookViewControl());
            styleSheetControls = new HashMap();
            styleSheetControls.put("x:numFmts", new excel_numFmtsControl());
            styleSheetControls.put("x:fonts", new excel_fontsControl());
            styleSheetControls.put("x:fills", new excel_fillsControl());
            styleSheetControls.put("x:cellStyleXfs", new excel_cellStyleXfsControl());
            styleSheetControls.put("x:cellXfs", new excel_cellXfsControl());
            styleSheetControls.put("x:cellStyles", new excel_cellStylesControl());
            // x:dxf is registered here and in dxfsControls, each time with its own control, so it
            // has an entry whether it sits directly in the stylesheet or inside x:dxfs.
            styleSheetControls.put("x:dxf", new excel_dxfControl());
            styleSheetControls.put("x:tableStyleElement", new tabStyleElement_Control());
            styleSheetControls.put("x:borders", new excel_bordersControl());
            styleSheetControls.put("x:colors", new colorsControl());
            // x:tableStyle and x:tableStyleElement are likewise listed both at the stylesheet
            // level and under x:tableStyles.
            styleSheetControls.put("x:tableStyle", new excel_tableStyleControl());
            styleSheetControls.put("x:dxfs", new excel_dxfsControl());
            styleSheetControls.put("x:tableStyles", new tabStyles_Control());
            dxfsControls = new HashMap();
            dxfsControls.put("x:dxf", new excel_dxfControl());
            dxfControls = new HashMap();
            // Differential formats reuse the general border, fill and alignment controls, but they
            // use excel_dxffontControl for x:font and list x:patternFill directly with a
            // style-specific control.
            dxfControls.put("x:border", new excel_borderControl());
            dxfControls.put("x:fill", new excel_fillControl());
            dxfControls.put("x:patternFill", new excel_patternFillStyleControl());
            dxfControls.put("x:font", new excel_dxffontControl());
            dxfControls.put("x:numFmt", new excel_numFmtControl());
            dxfControls.put("x:alignment", new excel_alignmentControl());
            tableStylesControls = new HashMap();
            tableStylesControls.put("x:tableStyle", new excel_tableStyleControl());
            tableStylesControls.put("x:tableStyleElement", new tabStyleElement_Control());
            numFmtsControls = new HashMap();
            numFmtsControls.put("x:numFmt", new excel_numFmtControl());
            fontsControls = new HashMap();
            fontsControls.put("x:font", new excel_fontControl());
            fontControls = new HashMap();
            // Stylesheet fonts use excel_ controls, while run properties in runPropertiesControls
            // map many of the same names to their own classes.
            fontControls.put("x:sz", new excel_szControl());
            fontControls.put("x:color", new excel_colorControl());
            fontControls.put("x:name", new excel_nameControl());
            fontControls.put("x:family", new excel_styleSheet_familyControl());
            fontControls.put("x:charset", new excel_styleSheet_charsetControl());
            fontControls.put("x:b", new excel_bControl());
            fontControls.put("x:i", new excel_iControl());
            fontControls.put("x:strike", new excel_strikeControl());
            fontControls.put("x:u", new excel_uControl());
            fontControls.put("x:scheme", new excel_schemeControl());
            fillsControls = new HashMap();
            fillsControls.put("x:fill", new excel_fillControl());
            fillControls = new HashMap();
            fillControls.put("x:patternFill", new excel_patternFillControl());
            bordersControls = new HashMap();
            bordersControls.put("x:border", new excel_borderControl());
            borderControls = new HashMap();
            borderControls.put("x:left", new excel_leftControl());
            borderControls.put("x:top", new excel_topControl());
            borderControls.put("x:right", new excel_rightControl());
            borderControls.put("x:bottom", new excel_bottomControl());
            borderControls.put("x:vertical", new excel_verticalControl());
            borderControls.put("x:horizontal", new excel_horizontalControl());
            borderControls.put("x:diagonal", new excel_diagonalControl());
            borderSideControls = new HashMap();
            borderSideControls.put("x:color", new excel_border_colorControl());
            patternFillControls = new HashMap();
            patternFillControls.put("x:fgColor", new excel_fgColorControl());
            patternFillControls.put("x:bgColor", new excel_bgColorControl());
            cellXfsControls = new HashMap();
            cellXfsControls.put("x:xf", new excel_xfControl());
            xfControls = new HashMap();
            xfControls.put("x:alignment", new excel_alignmentControl());
            xfControls.put("x:protection", new protectionControl());
            cellStylesControls = new HashMap();
            cellStylesControls.put("x:cellStyle", new excel_cellStyleControl());
            colorsControls = new HashMap();
            colorsControls.put("x:indexedColors", new indexedColorsControl());
            indexedColorsControls = new HashMap();
            indexedColorsControls.put("x:rgbColor", new palette_rgbColorControl());
            sstControls = new HashMap();
            sstControls.put("x:si", new siControl());
            siControls = new HashMap();
            siControls.put("x:t", new tControl());
            siControls.put("x:r", new rControl());
            runControls = new HashMap();
            runControls.put("x:rPr", new rPrControl());
            runControls.put("x:t", new tControl());
            runPropertiesControls = new HashMap();
            runPropertiesControls.put("x:b", new bControl());
            runPropertiesControls.put("x:u", new uControl());
            runPropertiesControls.put("x:i", new iControl());
            runPropertiesControls.put("x:sz", new szControl());
            runPropertiesControls.put("x:color", new colorControl());
            // In run properties the font name element is x:rFont, not x:name as in stylesheet
            // fonts.
            runPropertiesControls.put("x:rFont", new fontControl());
            runPropertiesControls.put("x:family", new excel_familyControl());
            runPropertiesControls.put("x:charset", new charsetControl());
            wsDrControls = new HashMap();
            wsDrControls.put("xdr:oneCellAnchor", new oneCellAnchorControl());
            wsDrControls.put("xdr:twoCellAnchor", new excel_twoCellAnchorControl());
            wsDrControls.put("mc:AlternateContent", new wsDr_AlternateContentControl());
            wsDrAlternateContentControls = new HashMap();
            wsDrAlternateContentControls.put("mc:Choice", new wsDr_ChoiceControl());
            oneCellAnchorControls = new HashMap();
            // A one-cell anchor has x:ext for its extent, where a two-cell anchor has x:to.
            oneCellAnchorControls.put("xdr:from", new excel_fromControl());
            oneCellAnchorControls.put("xdr:ext", new extControl());
            oneCellAnchorControls.put("xdr:pic", new excel_picControl());
            oneCellAnchorControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
            twoCellAnchorControls = new HashMap();
            twoCellAnchorControls.put("xdr:from", new excel_fromControl());
            twoCellAnchorControls.put("xdr:to", new excel_toControl());
            twoCellAnchorControls.put("xdr:pic", new excel_picControl());
            twoCellAnchorControls.put("xdr:graphicFrame", new excel_graphicFrameControl());
            anchorFromControls = new HashMap();
            anchorFromControls.put("xdr:col", new excel_xdr_colControl());
            anchorFromControls.put("xdr:colOff", new excel_xdr_colOffControl());
            anchorFromControls.put("xdr:row", new excel_xdr_rowControl());
            anchorFromControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            anchorToControls = new HashMap();
            anchorToControls.put("xdr:col", new excel_xdr_colControl());
            anchorToControls.put("xdr:colOff", new excel_xdr_colOffControl());
            anchorToControls.put("xdr:row", new excel_xdr_rowControl());
            anchorToControls.put("xdr:rowOff", new excel_xdr_rowOffControl());
            picControls = new HashMap();
            picControls.put("xdr:nvPicPr", new excel_nvPicPrControl());
            picControls.put("xdr:blipFill", new excel_blipFillControl());
            nvPicPrControls = new HashMap();
            nvPicPrControls.put("xdr:cNvPr", new excel_cNvPrControl());
            blipFillControls = new HashMap();
            blipFillControls.put("a:blip", new excel_blipControl());
            graphicFrameControls = new HashMap();
            graphicFrameControls.put("a:graphic", new excel_graphicControl());
            graphicControls = new HashMap();
            graphicControls.put("a:graphicData", new excel_graphicDataControl());
            graphicDataControls = new HashMap();
            graphicDataControls.put("c:chart", new excel_chartControl());
            sheetsControls = new HashMap();
            sheetsControls.put("x:sheet", new sheetControl());
            // Children of a worksheet part's root element.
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
            // x:tablePart is registered directly here and again under x:tableParts in
            // tablePartsControls.
            worksheetControls.put("x:tablePart", new tablePartControl());
            worksheetControls.put("x:protectedRanges", new protectedRangesControl());
            worksheetControls.put("x:sheetProtection", new sheetProtectionControl());
            worksheetControls.put("x:tableParts", new tablePartsControl());
            tablePartsControls = new HashMap();
            tablePartsControls.put("x:tablePart", new tablePartControl());
            oleObjectsControls = new HashMap();
            // Both paths, the bare x:oleObject and the one through mc:AlternateContent, reach
            // x:objectPr through oleObjectControls.
            oleObjectsControls.put("x:oleObject", new oleObject2007Control());
            oleObjectsControls.put("mc:AlternateContent", new oleObjects_AlternateContentControl());
            oleAlternateContentControls = new HashMap();
            oleAlternateContentControls.put("mc:Choice", new oleObjects_AlternateContent_ChoiceControl());
            oleChoiceControls = new HashMap();
            oleChoiceControls.put("x:oleObject", new oleObjectControl());
            oleObjectControls = new HashMap();
            oleObjectControls.put("x:objectPr", new objectPrControl());
            objectPrControls = new HashMap();
            objectPrControls.put("x:anchor", new oleObject_anchorControl());
            oleAnchorControls = new HashMap();
            oleAnchorControls.put("x:from", new excel_fromControl());
            oleAnchorControls.put("x:to", new excel_toControl());
            tableFileControls = new HashMap();
            tableFileControls.put("x:table", new tableControl());
            tableFileControls.put("x:autoFilter", new autoFilterControl());
            tableFileControls.put("x:tableStyleInfo", new tableStyleInfoControl());
            sheetViewsControls = new HashMap();
            sheetViewsControls.put("x:sheetView", new excel_sheetViewControl());
            sheetViewControls = new HashMap();
            sheetViewControls.put("x:pane", new excel_paneControl());
            sheetPrControls = new HashMap();
            sheetPrControls.put("x:pageSetUpPr", new excel_pageSetUpPrControl());
            colsControls = new HashMap();
            colsControls.put("x:col", new excel_colControl());
            sheetDataControls = new HashMap();
            sheetDataControls.put("x:row", new rowControl());
            hyperlinksControls = new HashMap();
            hyperlinksControls.put("x:hyperlink", new excel_hyperlinkControl());
            mergeCellsControls = new HashMap();
            mergeCellsControls.put("x:mergeCell", new mergeCellControl());
            headerFooterControls = new HashMap();
            headerFooterControls.put("x:oddHeader", new oddHeaderControl());
            headerFooterControls.put("x:evenHeader", new evenHeaderControl());
            headerFooterControls.put("x:firstHeader", new firstHeaderControl());
            headerFooterControls.put("x:oddFooter", new oddFooterControl());
            headerFooterControls.put("x:evenFooter", new evenFooterControl());
            headerFooterControls.put("x:firstFooter", new firstFooterControl());
            rowBreaksControls = new HashMap();
            rowBreaksControls.put("x:brk", new row_brkControl());
            colBreaksControls = new HashMap();
            colBreaksControls.put("x:brk", new col_brkControl());
            rowControls = new HashMap();
            rowControls.put("x:c", new cControl());
            cellControls = new HashMap();
            cellControls.put("x:f", new fControl());
            cellControls.put("x:is", new isControl());
            cellControls.put("x:v", new vControl());
            pivotCachesControls = new HashMap();
            pivotCachesControls.put("x:pivotCache", new pivotCacheControl());
        }
    }

    /**
     * Loads every image that a theme's relationships file targets into the document, so theme
     * pictures join the header's picture list.
     */
    public void loadThemeImages(Theme theme) {
        // A null theme, or a theme with no relationships file, loads nothing.
        if (theme == null) {
            return;
        }
        if (theme.getRelsFile() != null) {
            for (Relationship next : (Iterable<Relationship>) theme.getRelsFile()) {
                // Only the image relationship type is loaded; any other type is passed to
                // Checks.unexpectedCase instead.
                if (next.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                    loadImage(next.getTarget());
                } else {
                    Checks.unexpectedCase();
                }
            }
        }
    }

    /**
     * Turns a relationship target into an archive path under xl/ and adds that file's bytes once
     * as a header picture.
     */
    private void loadImage(String str) {
        // Everything up to and including the last ../ is dropped. For example, ../media/image1.png
        // becomes media/image1.png and then xl/media/image1.png, and a target with no ../ such as
        // media/x.png becomes xl/media/x.png.
        int lastIndexOf = str.lastIndexOf("../");
        if (lastIndexOf != -1) {
            str = str.substring(lastIndexOf + 3);
        }
        String str2 = "xl/" + str;
        // Keyed by the full archive path, so two targets that resolve to the same path share one
        // picture and the second returns here.
        if (imageIndexes.containsKey(str2)) {
            return;
        }
        byte[] imageBytes = archive.readBytes(str2);
        int dotIndex = str2.indexOf(46);
        String baseName = dotIndex == -1 ? str2 : str2.substring(0, dotIndex);
        // The picture type comes from the path through HtmlImage.stringToTypeNoError, and the
        // index that addPicture returns is kept in imageIndexes under the same path.
        int pictureIndex = document.getHeader().addPicture(str2, HtmlImage.stringToTypeNoError(str2), imageBytes);
        imageIndexes.put(str2, new Integer(pictureIndex));
    }

    /**
     * Copies the attributes in index order, each with its qualified name and value, so the element
     * keeps the source's attribute order.
     */
    private static void copyAttributes(AttributeAccessor attributeAccessor, XmlElement xmlElement) {
        for (int i = 0; i < attributeAccessor.getLength(); i++) {
            xmlElement.addAttribute(new XmlAttribute(attributeAccessor.getQNameAt(i), attributeAccessor.getValueAt(i)));
        }
    }

    /**
     * Replaces namedColors with a new map on each call; initControls calls it only inside its
     * guard. Keys are lower case and HashMap lookup is case-sensitive, so a lookup must use the
     * same case.
     */
    private static void initNamedColors() {
        namedColors = new HashMap();
        namedColors.put("black", new ColorAttributes(0, 0, 0));
        namedColors.put("blue", new ColorAttributes(0, 0, 255));
        namedColors.put("cyan", new ColorAttributes(0, 255, 255));
        namedColors.put("green", new ColorAttributes(0, 255, 0));
        namedColors.put("magenta", new ColorAttributes(255, 0, 255));
        namedColors.put("red", new ColorAttributes(255, 0, 0));
        namedColors.put("yellow", new ColorAttributes(255, 255, 0));
        namedColors.put("white", new ColorAttributes(255, 255, 255));
        // Each dark-, and light- name is stored both with and without the hyphen, for example
        // dark-blue and darkblue, and both map to the same RGB values.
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
        // Several aliases share one value: silver equals light-gray (192, 192, 192), and navy
        // equals dark-blue (0, 0, 128).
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
     * Registers four fixed style names with ids 1 through 4, in that order.
     */
    private void addDefaultStyles() {
        registerStyle("Normal", 1);
        registerStyle("DefaultParagraphFont", 2);
        registerStyle("TableNormal", 3);
        registerStyle("NoList", 4);
    }
}
