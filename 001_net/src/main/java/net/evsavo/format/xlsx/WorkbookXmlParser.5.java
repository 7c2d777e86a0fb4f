package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Body;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentState;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackageLoader;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.ExcelAddress;

// Handlers for xlsx sheet layout, style and palette elements.
public class WorkbookXmlParser extends SheetParser {
    /**
     * Static dispatch tables shared by every instance. Per-parse state lives in the instance
     * fields below.
     */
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

    private Document document;
    private ParaStyle paraStyle;

    private ElementWorksheet worksheet;
    private ElementTable table;

    private ArrayList bodies;
    private ArrayList rowList;

    /**
     * Initial -1 matches no sheetView position.
     */
    private int activeSheet = -1;

    private int sheetViewIndex;

    private FontAttributes fontAttributes;

    /**
     * True only while inside cellStyleXfs; selects which format list xf, alignment and protection
     * write to.
     */
    private boolean inStyleXfs;

    /**
     * Holds header and footer text between chunks; must be empty when a new header or footer
     * element starts.
     */
    private String pendingText = "";
    public ArrayList elements;
    public Relationship relationship;
    public TableStyle tableStyle;
    private TableStyles tableStyles;
    private boolean parsingWorkbook;
    private DocumentState documentState;
    protected int nestLevel;
    OoxmlPackageLoader drawingSource;
    private float defaultColWidth = 111.5F;
    private List itemList;
    private static int instanceCount;
    // page heights in twips, indexed by paper size code
    private static final int[] paperHeights = {15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838};
    // xlsx worksheets hold at most 16384 columns (A through XFD)
    private static final int MAX_COLUMNS = 16384;

    /**
     * No-op defaults, so each control overrides only the callbacks it needs. Controls are static
     * and shared, so all state is reached through self.
     */
    private static class XlsxControl {
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs)
                throws WordMLException, TinyException {}

        void handleText(WorkbookXmlParser self, String uri, String text)
                throws WordMLException {}

        void handleEnd(WorkbookXmlParser self, String uri)
                throws TinyException, WordMLException {}

    }

    private static class excel_hyperlinkControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // For a range ref, the link attaches only to its top-left cell.
            ElementCell cell = null;
            String range = attrs.getAttribute("ref");
            if (range.indexOf(':') != -1) {
                ExcelAddress.Cell[] rect = ExcelAddress.Range.parse(range);
                cell = self.table.getRow(rect[0].getRow().getIndex()).getTrueCell(rect[0].getCol().getIndex());
            } else {
                PointInt pref = ExcelAddress.Cell.parse(range).toPoint();
                cell = self.table.getRow(pref.y).getTrueCell(pref.x);
            }

            ExcelAddress.Cell.parse(attrs.getAttribute("ref")).toPoint();
            String display = attrs.getAttribute("display");
            String tooltip = attrs.getAttribute("tooltip");

            // An in-workbook location takes precedence, and returning skips the r:id lookup.
            String location = attrs.getAttribute("location");
            if ((location != null) && (location.length() > 0)) {
                cell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }

            // An external target is resolved through the relationship part by its id.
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
            // Text may arrive in several chunks, so it is accumulated until the element ends.
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            // The footer slot numbers: first is 5, even is 7.
            self.worksheet.setHeader(5, self.parseHeaderFooter(self.pendingText));
            // Cleared so the next header or footer element starts empty.
            self.pendingText = "";
        }
    }

    private static class evenFooterControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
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
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            // Odd footer goes to slot 6 with facing pages, else slot 4. This relies on the same
            // ordering as the odd header.
            self.worksheet.setHeader((self.getDocument().getHeader().isFacingPages()) ? 6 : 4,
                    self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }

    private static class firstHeaderControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            Checks.trap();
            // The header slot numbers: first is 1, even is 3.
            self.worksheet.setHeader(1, self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }

    private static class evenHeaderControl extends XlsxControl {

        @Override
        void handleText(WorkbookXmlParser self, String uri, String text) throws WordMLException {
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
            self.pendingText += text;
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            // Odd header goes to slot 2 when facing pages are on, else slot 0. Facing pages is set
            // by the enclosing headerFooter start, so that element's attributes must be read
            // before this end fires.
            self.worksheet.setHeader((self.getDocument().getHeader().isFacingPages()) ? 2 : 0,
                    self.parseHeaderFooter(self.pendingText));
            self.pendingText = "";
        }
    }

    private static class excel_headerFooterControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Read before the children are pushed so the odd header and footer ends see the
            // facing-pages flag. Only "1" and "true" count as on.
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
            // "A1:D10" sets both corners. A single "A1" sets both corners to the same point. If
            // the range parse yields null, the corners are left as they were.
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
            Checks.trapIf(attrs.getAttribute("collapsed") != null);
            // column flags: 1 best fit, 2 custom width, 4 hidden
            int options = 0;
            if ((attrs.getAttribute("bestFit") != null) && WorkbookXmlParser.parseBoolean(attrs.getAttribute("bestFit")))
                options |= 1;
            if ((attrs.getAttribute("customWidth") != null) && WorkbookXmlParser.parseBoolean(attrs.getAttribute("customWidth")))
                options |= 2;
            if ((attrs.getAttribute("hidden") != null) && WorkbookXmlParser.parseBoolean(attrs.getAttribute("hidden")))
                options |= 4;
            // Width is parsed once and applied to every column in the span.
            int len = self.parseColWidth(attrs.getAttribute("width"));
            // min and max are 1-based and inclusive, clamped to 1..16384, while setCol takes
            // 0-based indexes. Example: min=2 max=4 sets columns 1, 2 and 3. If min ends up
            // greater than max, nothing is set.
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

            // Set while the cols start is handled, before any col child parses its width.
            self.defaultColWidth = WorkbookXmlParser.getDigitWidth(self.getDocument().getHeader().getWorkbook());
        }
    }

    private static class excel_sheetFormatPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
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
            // Only frozen panes are recorded; split panes are ignored.
            if ((state == null) || !state.equals("frozen"))
                return;

            String topLeftCell = attrs.getAttribute("topLeftCell");
            // Without topLeftCell nothing is recorded, not even the splits.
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
            // Counts sheetView elements within the current sheetViews, 0-based after the
            // decrement. Only the view whose position equals activeSheet sets zoom and routes its
            // children, such as pane, through sheetViewControls. With activeSheet at its initial
            // -1, no view matches.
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
            // Restarted for each sheetViews so positions are counted per sheet.
            self.sheetViewIndex = 0;
        }
    }

    private static class excel_pageSetUpPrControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String fitToPage = attrs.getAttribute("fitToPage");
            // Always assigned, so an absent attribute sets false rather than leaving an earlier
            // value.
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
            // Each si gets its own paragraph and Body, appended to bodies in document order. The
            // position in bodies therefore follows si order. The first char takes font 0, and
            // inCell marks the content as cell text.
            self.pushControls(siControls);
            self.currentPos().para = new ElementPara(self.document.getHeader());
            self.currentPos().startChar = new ElementChar(self.currentPos().para);
            self.applyCharFont(self.currentPos().startChar, 0);
            self.currentPos().currentChar = new ElementChar(self.currentPos().startChar);
            self.currentPos().lastChar = self.currentPos().currentChar;
            self.currentPos().container = new Body();
            self.bodies.add(self.currentPos().container);

            self.currentPos().inCell = true;
        }
    }

    private static class palette_rgbColorControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String rgb = attrs.getAttribute("rgb");
            if (rgb == null)
                return;
            // rgb is ARGB hex, so only the last 6 digits are kept and alpha is dropped. Example:
            // "FF1F497D" gives 0x1F497D, so r=31, g=73, b=125. Shorter values are parsed as they
            // are.
            if (rgb.length() > 6)
                rgb = rgb.substring(rgb.length() - 6);
            int irgb = Integer.parseInt(rgb, 16);
            // Entries are appended in document order, so palette index follows rgbColor order.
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
            // builtinId is optional; -1 stands for absent. xfId is required.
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

    /**
     * dxfId indexes elements, which excel_dxfControl fills in dxf order. So the dxfs must already
     * have been read when a tableStyleElement arrives.
     */
    private static class tabStyleElement_Control extends XlsxControl {

        @Override
        public void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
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
            String name = attrs.getAttribute("name");
            // A fresh style and TableStyles per tableStyle element. The tableStyleElement children
            // fill the TableStyles.
            self.paraStyle = new ParaStyle(self.document);
            self.paraStyle.setName(name);
            self.tableStyles = new TableStyles();
        }


        @Override
        void handleEnd(WorkbookXmlParser self, String uri) {
            self.paraStyle.setTblStyles(self.tableStyles);
            self.tableStyles.style = self.paraStyle;
            // Numbered with the style count before adding. For example, with 5 existing styles
            // this one gets 5, which matches its position.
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
            // One TableStyle per dxf. The list is created lazily on the first dxf.
            self.tableStyle = new TableStyle("");
            self.pushControls(dxfControls);
        }


        @Override
        void handleEnd(WorkbookXmlParser self, String uri) {
            // Appended at end so the position in elements equals the dxf's position, which is what
            // tableStyleElement dxfId refers to. The same object is also registered with the
            // workbook.
            self.elements.add(self.tableStyle);

            self.getDocument().getHeader().getWorkbook().addDxfStyle(self.tableStyle);
        }
    }

    private static class protectionControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Unlike alignment there is no dxf branch. Protection always goes to the last style or
            // cell format.
            CellProtectionProperty protection;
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

    /**
     * The target depends on context: cellStyleXfs goes to the last style format, and a set
     * tableStyle goes to the dxf being read. Otherwise it goes to the last cell format. Nothing in
     * this class clears tableStyle after a dxf, so alignment read after any dxf lands on that
     * table style.
     */
    private static class excel_alignmentControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            CellAlignmentProperty align;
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
            XlsCellFormat cf = new XlsCellFormat();
            setIntFormat(attrs, "numFmtId", "applyNumberFormat", cf.getNumFormat());
            setIntFormat(attrs, "fontId", "applyFont", cf.getFont());
            setIntFormat(attrs, "fillId", "applyFill", cf.getFill());
            setIntFormat(attrs, "borderId", "applyBorder", cf.getBorder());

            setIntAttribute(attrs, "xfId", cf.getStyleId());
            setBoolAttribute(attrs, "applyProtection", cf.getApplyProtection());
            setBoolAttribute(attrs, "quotePrefix", cf.getQuotePrefix());
            setBoolAttribute(attrs, "applyAlignment", cf.getApplyAlignment());

            // The xf is appended to the list chosen by inStyleXfs, so its position in that list is
            // its xf index.
            if (self.inStyleXfs)
                self.getDocument().getHeader().getWorkbook().addCellStyleFormat(cf);
            else
                self.getDocument().getHeader().getWorkbook().addCellFormat(cf);

            // Pushed after the format is added because alignment and protection children write
            // into the last added format.
            self.pushControls(xfControls);
        }

        /**
         * The id is always recorded when present. When the apply flag is absent or false it is
         * stored without marking dirty, which keeps it distinguishable from an applied value. A
         * missing id attribute leaves the property untouched.
         */
        private void setIntFormat(OfficeXmlUtil.OfficeMLAttributes attrs, String refname, String applyName, IntProperty prop) {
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
            // Cleared explicitly so cellXfs always fills the cell format list.
            self.inStyleXfs = false;
            self.pushControls(xfListControls);
        }
    }

    private static class excel_cellStyleXfsControl extends XlsxControl {

        @Override
        void startElement2(WorkbookXmlParser self, String uri, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Routes the following xf, alignment and protection elements to the cell style format
            // list.
            self.inStyleXfs = true;
            self.pushControls(xfListControls);
        }

        @Override
        void handleEnd(WorkbookXmlParser self, String uri) throws TinyException, WordMLException {
            // Reset on end so later elements target cell formats again.
            self.inStyleXfs = false;
        }
    }

}
