package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.format.FormatReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;

/**
 * Reads SpreadsheetML (xlsx) parts into a document. The nested controls handle the sheet, header, footer,
 * column, style and palette elements.
 */
public class XlsxReader extends FormatReader {
    private static Map addMap;
    private static Map bodyMap;
    private static Map cellMap;
    private static Map styleMap;
    private static Map assignStyleMap;
    private static Map charMap;
    private static Map containsMap;
    private static Map endMap;
    private static Map extensionMap;
    private static Map equalsMap;
    private static Map getMap;
    private static Map alignmentMap;
    private static Map asciiMap;
    private static Map borderMap;
    private static Map defStyleMap;
    private static Map diagonalMap;
    private static Map eastAsiaMap;
    private static Map elementBodyMap;
    private static Map fillMap;
    private static Map fontMap;
    private static Map headerMap;
    private static Map heightMap;
    private static Map listStyleMap;
    private static Map loggerMap;
    private TableStyles tableStyles;
    public ArrayList dxfStyles;
    public TableStyle tableStyle;
    private Document document;
    private ParaStyle paraStyle;
    private ElementWorksheet worksheet;
    private ElementTable table;
    private ArrayList bodies;
    private Map /*String, Object*/ targetElements;
    /**
     * The index of the sheet view to read.
     */
    private int top = -1;
    private int sheetViewCount;

    /**
     * True when the formats read are cell style formats rather than cell formats.
     */
    private boolean cellStyleMode;
    private String headerText = "";
    private net.evsavo.document.element.ElementBlock block;
    private ElementChartNative chart;
    public Relationship relationship;
    private List pendingList;
    protected int depth;
    OpcPackageReader context;

    /**
     * This default is used only when col widths are scaled without a preceding cols element
     * resetting it.
     */
    private float length = 111.5f; // used to scale the column widths
    private static Map parseMap;

    private static class XlsxControl {
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) throws net.evsavo.format.wordml.WordMLException, net.evsavo.env.xml.TinyException {
        }

        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
        }

        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
        }
    }

    private static class indexedColorsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(extensionMap);
        }
    }

    private static class dimensionControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String ref = attr.getValueByName("ref");
            PointInt pi;
            // A ref such as "A1:D10" sets both corners from the range. A single cell such as "B2"
            // becomes both the upper left and the lower right. If the range does not parse, the
            // worksheet extent stays unchanged.
            if (ref.indexOf(':') != -1) {
                net.evsavo.util.CellReferences.Cell[] cells = net.evsavo.util.CellReferences.Range.parseRange(ref);
                if (cells != null) {
                    r.worksheet.setUpperLeft(cells[0].toPoint());
                    r.worksheet.setLowerRight(cells[1].toPoint());
                }
            } else {
                pi = net.evsavo.util.CellReferences.Cell.parseCell(ref).toPoint();
                r.worksheet.setUpperLeft(pi);
                r.worksheet.setLowerRight(pi);
            }
        }
    }

    private static class palette_rgbColorControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String rgb = attr.getValueByName("rgb");
            if (rgb == null)
                return;
            // An ARGB value such as "FF112233" keeps only its last six digits, "112233", which
            // gives red 17, green 34, blue 51. Shorter values parse as given, with the missing
            // high bytes treated as zero.
            if (rgb.length() > 6) // keep only the RGB part
                rgb = rgb.substring(rgb.length() - 6);
            // Non-hex text throws NumberFormatException.
            int color = Integer.parseInt(rgb, 16);
            r.getDocument().getHeader().getWorkbook().addPalette(new RgbColor((color >> 16) & 0xff, (color >> 8) & 0xff,
                    color & 0xff));
        }
    }

    private static class siControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(getMap);
            r.addBody().para = new net.evsavo.document.element.ElementPara(r.document.getHeader());
            r.addBody().startChar = new net.evsavo.document.element.ElementChar(r.addBody().para);
            r.applyAscii(r.addBody().startChar, 0);
            r.addBody().currentChar = new net.evsavo.document.element.ElementChar(r.addBody().startChar);
            r.addBody().lastChar = r.addBody().currentChar;
            r.addBody().bodyBuilder = new ElementList();

            r.bodies.add(r.addBody().bodyBuilder);
            r.addBody().hasText = true;
        }
    }

    private static class excel_sheetPrControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(eastAsiaMap);
        }
    }

    private static class excel_pageSetUpPrControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String fit = attr.getValueByName("fitToPage");
            // Only "1" or "true" turns fitting on. Any other value, or no attribute, sets it to
            // false.
            r.worksheet.getFitToPage().setValue(fit != null && (fit.equals("1") || fit.equals("true")));
        }
    }

    private static class excel_hyperlinksControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(fillMap);
        }
    }

    private static class excel_hyperlinkControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            Object o = null;
            String ref = attr.getValueByName("ref");
            ElementCell trueCell;
            // For a range, the link is put only on its first cell.
            if (ref.indexOf(':') != -1) {
                net.evsavo.util.CellReferences.Cell[] cells = net.evsavo.util.CellReferences.Range.parseRange(ref);
                trueCell = r.table.getRow(cells[0].getRow().getIndex()).getTrueCell(cells[0].getColumn().getIndex());
            } else {
                PointInt pi = net.evsavo.util.CellReferences.Cell.parseCell(ref).toPoint();
                trueCell = r.table.getRow(pi.y).getTrueCell(pi.x);
            }
            net.evsavo.util.CellReferences.Cell.parseCell(attr.getValueByName("ref")).toPoint();
            String display = attr.getValueByName("display");
            String tooltip = attr.getValueByName("tooltip");
            String location = attr.getValueByName("location");
            // A non-empty location links inside the workbook and returns before any relationship
            // lookup. Otherwise r:id must name a relationship of this part.
            if (location != null && location.length() > 0) {
                // link inside the workbook
                trueCell.setHyperlink(new Hyperlink(3, location, display, tooltip));
                return;
            }
            String id = attr.getValueByName("r:id");
            String target = r.context.getRelationship((Object) id).getTarget();
            trueCell.setHyperlink(new Hyperlink(3, target, display, tooltip));
        }
    }

    private static class excel_cellStylesControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(containsMap);
        }
    }

    private static class colorsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(endMap);
        }
    }

    private static class excel_sheetViewsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(defStyleMap);
            // The count restarts for every sheetViews element, so the index compared with top is
            // per sheet.
            r.sheetViewCount = 0;
        }
    }

    private static class excel_sheetViewControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.sheetViewCount++;
            // sheetViewCount is incremented first, so subtracting 1 gives the zero-based index of
            // this view. Since top starts at -1, no view matches unless top is set. Views that do
            // not match also skip addCell.
            if (r.sheetViewCount - 1 != r.top)
                return;

            String s;
            s = attr.getValueByName("zoomScale");
            if (s != null)
                r.worksheet.getZoom().setValue(Integer.parseInt(s));

            r.addCell(diagonalMap);
        }
    }

    private static class excel_paneControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String state = attr.getValueByName("state");
            // Only frozen panes are recorded. Without a topLeftCell nothing is set at all. xSplit
            // and ySplit are each optional.
            if (state == null || !state.equals("frozen"))
                return;

            String topLeft = attr.getValueByName("topLeftCell");
            if (topLeft == null || topLeft.length() == 0) {
                Checks.check();
                return;
            }
            r.worksheet.setTopLeftCell(net.evsavo.util.CellReferences.Cell.parseCell(topLeft).toPoint());
            String xSplit = attr.getValueByName("xSplit");
            if (xSplit != null && xSplit.length() != 0)
                r.worksheet.setxSplit(Integer.parseInt(xSplit));
            String ySplit = attr.getValueByName("ySplit");
            if (ySplit != null && ySplit.length() != 0)
                r.worksheet.setySplit(Integer.parseInt(ySplit));
            else
                Checks.check();
        }
    }

    private static class excel_sheetFormatPrControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String h = attr.getValueByName("defaultRowHeight");
            if (h != null)
                r.worksheet.getHeight().setValue((int) (Float.parseFloat(h) * 20.0f)); // points to twips
        }
    }

    private static class excel_colsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(elementBodyMap);
            // This runs before any col element, so every width in this cols block uses this
            // character width instead of the 111.5 default.
            r.length = normalCharWidth(r.getDocument().getHeader().getWorkbook());
        }
    }

    private static class excel_colControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            Checks.check(attr.getValueByName("collapsed") != null);

            // The flag bits are 1 for bestFit, 2 for customWidth and 4 for hidden. An absent
            // attribute leaves its bit clear.
            int flags = 0;
            if ((attr.getValueByName("bestFit") != null) && toBoolean(attr.getValueByName("bestFit")))
                flags |= 1;
            if ((attr.getValueByName("customWidth") != null) && toBoolean(attr.getValueByName("customWidth")))
                flags |= 2;
            if ((attr.getValueByName("hidden") != null) && toBoolean(attr.getValueByName("hidden")))
                flags |= 4;

            // Excel gives column widths in characters, in units of 1/256th of a character's width.
            float widthScalar = (r.length / 1440.0f) * 96;

            // The 128/256 term pads the width by half a character unit before scaling, and its
            // (int) cast drops the fraction. With the default length of 111.5 the scalar is about
            // 7.4333 and the padding is 17, so width="10" gives (2560 + 17) / 256 × 7.4333 × 15 ≈
            // 1122 twips.
            int colWidth = (int) (((256.0f * Float.parseFloat(attr.getValueByName("width")) + (int) (128.0f / widthScalar)) / 256.0f) * widthScalar * 15.0f);

            // SpreadsheetML columns are numbered from 1 to 16384 (A to XFD).
            int min = Math.max(1, Integer.parseInt(attr.getValueByName("min")));
            // Values outside 1 to 16384 are clamped rather than rejected. If min ends up above
            // max, the loop sets no column. setCol takes zero-based indexes, hence i - 1.
            int max = Math.min(16384, Integer.parseInt(attr.getValueByName("max")));
            for (int i = min; i <= max; i++)
                r.worksheet.setCol(i - 1, flags, colWidth);
        }
    }

    private static class excel_xfControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            XlsCellFormat cellFormat = new XlsCellFormat();
            setFormatId(attr, "numFmtId", "applyNumberFormat", cellFormat.getNumFormat());
            setFormatId(attr, "fontId", "applyFont", cellFormat.getFont());
            setFormatId(attr, "fillId", "applyFill", cellFormat.getFill());
            setFormatId(attr, "borderId", "applyBorder", cellFormat.getBorder());
            setIntAttribute(attr, "xfId", cellFormat.getStyleId());
            setBoolAttribute(attr, "applyProtection", cellFormat.getApplyProtection());
            setBoolAttribute(attr, "quotePrefix", cellFormat.getQuotePrefix());
            setBoolAttribute(attr, "applyAlignment", cellFormat.getApplyAlignment());

            // cellStyleMode decides which list the format goes to. It is added at the start of the
            // xf, so its child elements can reach it as the last format.
            if (r.cellStyleMode)
                r.getDocument().getHeader().getWorkbook().addCellStyleFormat(cellFormat);
            else
                r.getDocument().getHeader().getWorkbook().addCellFormat(cellFormat);
            r.addCell(charMap);
        }

        /**
         * Sets an id; it is only marked as set when the matching apply attribute is true.
         */
        private void setFormatId(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String idKey, String applyKey, IntProperty val) {
            String id = attr.getValueByName(idKey);
            if (id == null) {
                Checks.check();
                return;
            }
            // The id is stored either way. Only an apply attribute that reads true goes through
            // setValue instead of setValueNoDirty. A missing id leaves the property untouched.
            int ix = Integer.parseInt(id);
            String apply = attr.getValueByName(applyKey);
            if (apply != null && toBoolean(apply))
                val.setValue(ix);
            else
                val.setValueNoDirty(ix);
        }

        private void setBoolAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, BoolProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(toBoolean(like));
        }

        private void setIntAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, IntProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(Integer.parseInt(like));
        }
    }

    private static class excel_cellXfsControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.cellStyleMode = false;
            r.addCell(assignStyleMap);
        }
    }

    private static class excel_cellStyleControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String name = attr.getValueByName("name");
            int setId = Integer.parseInt(attr.getValueByName("xfId"));
            String id = attr.getValueByName("builtinId");
            // A missing builtinId is stored as -1. xfId is required, and a missing one makes
            // parseInt throw.
            int builtinId = (id == null) ? -1 : Integer.parseInt(id);
            r.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(name, setId, builtinId));
        }
    }

    private static class protectionControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            CellProtectionProperty protect;
            // Protection applies to the most recently added format of the current mode, so it has
            // to come after the xf it belongs to.
            if (r.cellStyleMode)
                protect = r.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getProtection();
            else
                protect = r.getDocument().getHeader().getWorkbook().getLastCellFormat().getProtection();

            // hidden and locked are read independently. An absent attribute leaves that flag as it
            // was.
            String locked = attr.getValueByName("hidden");
            if (locked != null)
                protect.getHidden().setValue(toBoolean(locked));
            locked = attr.getValueByName("locked");
            if (locked != null)
                protect.getLocked().setValue(toBoolean(locked));
        }
    }

    private static class excel_alignmentControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            CellAlignmentProperty align;
            // Precedence is: cell style formats first, then the current dxf table style, then the
            // last cell format. The format being changed is always the one added most recently, so
            // alignment must follow its own xf.
            if (r.cellStyleMode)
                align = r.getDocument().getHeader().getWorkbook().getLastCellStyleFormat().getAlignment();
            else if (r.tableStyle != null)
                align = r.tableStyle.getAlignment();
            else
                align = r.getDocument().getHeader().getWorkbook().getLastCellFormat().getAlignment();

            String like = attr.getValueByName("horizontal");
            if (like != null)
                align.getHorizontal().setXlsxJustify(like);
            like = attr.getValueByName("vertical");
            if (like != null)
                align.getVertical().setXlsxVertAlign(like);

            setIntAttribute(attr, "indent", align.getIndent());
            setBoolAttribute(attr, "justifyLastLine", align.getJustifyLastLine());
            setIntAttribute(attr, "readingOrder", align.getReadingOrder());
            setIntAttribute(attr, "relativeIndent", align.getRelativeIndent());
            setBoolAttribute(attr, "shrinkToFit", align.getShrinkToFit());
            setIntAttribute(attr, "textRotation", align.getTextRotation());
            setBoolAttribute(attr, "wrapText", align.getWrapText());
        }

        private void setIntAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, IntProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(Integer.parseInt(like));
        }

        private void setBoolAttribute(net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr, String key, BoolProperty val) {
            String like = attr.getValueByName(key);
            if (like != null)
                val.setValue(toBoolean(like));
        }
    }

    private static class excel_headerFooterControl extends XlsxControl {
        @Override
        void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            // differentOddEven is applied here, at the start of headerFooter, so the odd header
            // and footer that end later already see whether facing pages are on. Values other than
            // "1" or "true" leave the current settings unchanged.
            String value = attr.getValueByName("differentOddEven");
            if (value != null)
                if ((value.equals("1") || value.equals("true")))
                    r.getDocument().getHeader().setFacingPages(true);
            value = attr.getValueByName("differentFirst");
            if (value != null)
                if ((value.equals("1") || value.equals("true")))
                    r.worksheet.getTitlePage().setValue(true);
            r.addCell(headerMap);
        }
    }

    private static class oddHeaderControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            // The odd header goes to slot 2 when facing pages are on and to slot 0 otherwise.
            // Other slots are 1 for the first header, 3 for the even header, 4 or 6 for the odd
            // footer, 5 for the first footer and 7 for the even footer.
            r.worksheet.setHeader(r.getDocument().getHeader().isFacingPages() ? 2 : 0, r.pageHeader(r.headerText));
            // Clearing the collected text here keeps the next header or footer from starting with
            // this one's text, because appendText accumulates across text callbacks.
            r.headerText = "";
        }
    }

    private static class evenHeaderControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            Checks.check();
            r.worksheet.setHeader(3, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }

    private static class firstHeaderControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            Checks.check();
            r.worksheet.setHeader(1, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }

    private static class oddFooterControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(r.getDocument().getHeader().isFacingPages() ? 6 : 4, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }

    private static class evenFooterControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(7, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }

    private static class firstFooterControl extends XlsxControl {
        @Override
        void handleText(XlsxReader r, String tag, String txt) throws net.evsavo.format.wordml.WordMLException {
            appendText(r, txt);
        }

        @Override
        void endElement(XlsxReader r, String tag) throws net.evsavo.env.xml.TinyException, net.evsavo.format.wordml.WordMLException {
            r.worksheet.setHeader(5, r.pageHeader(r.headerText));
            r.headerText = "";
        }
    }

    private static class excel_dxfsControl extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(loggerMap);
        }

        @Override
        void endElement(XlsxReader r, String tag) {
        }
    }

    private static class excel_dxfControl extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            if (r.dxfStyles == null)
                r.dxfStyles = new ArrayList<>();
            // Every dxf starts a fresh style. Alignment read inside it goes to this object rather
            // than to a cell format.
            r.tableStyle = new TableStyle("");
            r.addCell(equalsMap);
        }

        @Override
        void endElement(XlsxReader r, String tag) {
            // Appending at end keeps the list position equal to the dxf's index, which
            // tabStyleElement_Control looks up by dxfId.
            r.dxfStyles.add(r.tableStyle);
            r.getDocument().getHeader().getWorkbook().addDxfStyle(r.tableStyle);
        }
    }

    private static class tabStyles_Control extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            r.addCell(listStyleMap);
        }
    }

    private static class excel_tableStyleControl extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            String le = attr.getValueByName("name");
            r.paraStyle = new ParaStyle(r.document);
            r.paraStyle.setName(le);
            // Each table style collects its elements into its own TableStyles, which is attached
            // to the style and added to the header only at the end of the element.
            r.tableStyles = new TableStyles();
        }

        @Override
        void endElement(XlsxReader r, String tag) {
            r.paraStyle.setTblStyles(r.tableStyles);
            r.document.getHeader().addStyle(r.paraStyle);
        }
    }

    private static class tabStyleElement_Control extends XlsxControl {
        @Override
        public void onStart(XlsxReader r, String tag, net.evsavo.format.OfficeMLReader.OfficeMLAttributes attr) {
            // An element without a dxfId is ignored.
            if (attr.getValueByName("dxfId") != null) {
                int indx = Integer.parseInt(attr.getValueByName("dxfId"));
                // The dxfId indexes dxfStyles in the order the dxf elements were read, so the dxfs
                // must be read before any table style that refers to them. An id past the list
                // end, or a missing list, throws.
                r.tableStyles.setTableStyle(attr.getValueByName("type"), ((TableStyle) (r.dxfStyles.get(indx))));
            }
        }

        @Override
        void endElement(XlsxReader r, String tag) {
        }
    }
}
