package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.excel.CellAlignment;
import net.evsavo.document.element.excel.CellFormat;
import net.evsavo.document.element.excel.CellProtection;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.NamedStyle;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.SheetRefs;

/**
 * Parses spreadsheet XML by tag, looking up handlers in the tag maps pushed with pushHandlers. A
 * start tag may push the map that handles its children.
 */
public class XlsxParser extends DocumentParser {
    /**
     * These handler maps are static, so every parser instance shares them.
     */
    private static Map<String, TagHandler> documentHandlers;
    private static Map<String, TagHandler> borderSideHandlers;
    private static Map<String, TagHandler> xfHandlers;
    private static Map<String, TagHandler> xfChildHandlers;
    private static Map<String, TagHandler> fontHandlers;
    private static Map<String, TagHandler> sheetDataHandlers;
    private static Map<String, TagHandler> numFmtHandlers;
    private static Map<String, TagHandler> stylesheetHandlers;
    private static Map<String, TagHandler> drawingHandlers;
    private static Map<String, TagHandler> embeddedObjectHandlers;
    // highest column number a worksheet can hold (column XFD)
    private static final int MAX_COLUMNS = 16384;
    public ArrayList<TableStyle> tableStyles2;
    public TableStyle tableStyle;
    private ElementWorksheet worksheet;
    private int lastIndex = -1;
    private boolean inCellXfs;
    private int depth = 0;
    private ColorProperty borderColor;
    private int borderStyle;
    private int borderWidth;
    private String borderStyleName;
    private Border leftBorder;
    private Border rightBorder;
    private Border topBorder;
    protected int parseFlags;

    private static class FirstYHandler extends TagHandler {
        private FirstYHandler() {
            super();
        }

        @Override
        void characters(XlsxParser c, String tag, String text) {
            // Stores the element text as an integer in a static field, which every parser shares.
            // Surrounding whitespace or non-digits throw NumberFormatException.
            XlsxParser.colorIndexB = Integer.parseInt(text);
        }
    }

    private static class NestedStartHandler extends TagHandler {
        private NestedStartHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(nestedHandlers);
        }
    }

    private static class CellStylesHandler extends TagHandler {
        private CellStylesHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException {
            // Begin and end bracket the embedded object, so the children handled by
            // embeddedObjectHandlers fall between them.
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

    private static class CellXfsHandler extends TagHandler {
        private CellXfsHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            // This flag decides whether each xf and its alignment and protection go to the cellXfs
            // list or to the cellStyleXfs list. It is cleared again when the element ends.
            c.inCellXfs = true;
            c.pushHandlers(xfHandlers);
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            c.inCellXfs = false;
        }
    }

    private static class CellXfsStartHandler extends TagHandler {
        private CellXfsStartHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            // Clears the flag, so the xf entries that follow are filed as style xfs.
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

    private static class CellFormatHandler extends TagHandler {
        private CellFormatHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            CellFormat xcf = new CellFormat();
            // The apply flag is passed with each id. An id of 0 counts as set only when its apply
            // flag is true.
            readIntProperty(attr, "numFmtId", "applyNumberFormat", xcf.getNumFmtId());
            readIntProperty(attr, "fontId", "applyFont", xcf.getFontId());
            readIntProperty(attr, "fillId", "applyFill", xcf.getFillId());
            readIntProperty(attr, "borderId", "applyBorder", xcf.getBorderId());
            // xfId has no apply flag, so when present it is always marked as set.
            readIntAttribute(attr, "xfId", xcf.getXfId());
            readBoolProperty(attr, "applyProtection", xcf.getApplyProtection());
            readBoolProperty(attr, "quotePrefix", xcf.getQuotePrefix());
            readBoolProperty(attr, "applyAlignment", xcf.getApplyAlignment());

            // The xf must be added before its children are handled. The alignment and protection
            // handlers write into the last added entry of the list chosen here.
            if (c.inCellXfs)
                c.getDocument().getWorkbook().getWorkbookData().addCellXf(xcf);
            else
                c.getDocument().getWorkbook().getWorkbookData().addCellStyleXf(xcf);
            c.pushHandlers(xfChildHandlers);
        }

        // a zero id that is not applied is stored without marking the property as set
        private void readIntProperty(AttributeMap attr, String aid, String fid, IntProperty prop) {
            String sid = attr.getAttribute(aid);
            if (sid == null) {
                Diagnostics.checkpoint();
                return;
            }
            int id = Integer.parseInt(sid);
            String sob = attr.getAttribute(fid);
            // For example, fontId="2" is marked as set, fontId="0" with applyFont="1" is marked as
            // set, and fontId="0" alone is stored quietly.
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

            // Each attribute that is absent stays null, so CellAlignment can tell "not given" from
            // a real value.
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
            // The target is chosen in this order: the current cell xf, then the current table
            // style if one has been started, then the last cell style xf.
            if (c.inCellXfs) {
                c.getDocument().getWorkbook().getWorkbookData().getLastCellXf().alignment = prop;
            } else if (c.tableStyle != null) {
                c.tableStyle.alignment = prop;
            } else {
                c.getDocument().getWorkbook().getWorkbookData().getLastCellStyleXf().alignment = prop;
            }
        }
    }

    private static class ProtectionHandler extends TagHandler {
        private ProtectionHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            CellProtection protProp;
            // There is no table style branch here. Protection always goes to the last xf of the
            // list chosen by inCellXfs, so an xf must already exist.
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

    private static class TableStyleHandler extends TagHandler {
        private TableStyleHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            // The list is created lazily on the first table style. Its order is what
            // DxfEntryHandler indexes into.
            if (c.tableStyles2 == null) {
                c.tableStyles2 = new ArrayList<TableStyle>();
            }
            c.tableStyle = new TableStyle(c.document, "Normal");
            c.pushHandlers(differentialStyleHandlers);
        }

        @Override
        void endElement(XlsxParser c, String tag) {
            // Appending at the end keeps a style's position equal to its zero-based dxf index.
            c.tableStyles2.add(c.tableStyle);
            c.getDocument().getWorkbook().getWorkbookData().addDifferentialStyle(c.tableStyle);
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

    private static class ParaStyleHandler extends TagHandler {
        private ParaStyleHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String name = attr.getAttribute("name");
            // Each named style gets a fresh TableStyles. DxfEntryHandler fills it before
            // endElement links it to the style.
            c.paraStyle = ParaStyle.create(c.document, "Normal", 3);
            c.paraStyle.setName(name);
            c.tableStyles = new TableStyles();
        }

        @Override
        void endElement(XlsxParser c, String tag) {

            ((TableStyle) c.paraStyle).setTableStyles(c.tableStyles);
            c.tableStyles.setParentStyle((ParaStyle) c.paraStyle);

            // Every style read here is based on the workbook default style before it is
            // registered.
            c.paraStyle.setBasedOn(c.document.getWorkbook().getDefaultStyle());
            c.document.getWorkbook().addStyle(c.paraStyle);
        }
    }

    private static class DxfEntryHandler extends TagHandler {
        private DxfEntryHandler() {
            super();
        }

        @Override
        public void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String v = attr.getAttribute("dxfId");
            // An entry without dxfId is skipped. An index past the collected styles throws
            // IndexOutOfBoundsException.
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

    private static class NamedCellStyleHandler extends TagHandler {
        private NamedCellStyleHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               String name = attr.getAttribute("name");
               // xfId is required, since parseInt on a missing value throws NumberFormatException.
               // A missing builtinId becomes -1.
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
            // For example, "FF1F4E79" is cut to "1F4E79", giving red 31, green 78 and blue 121.
            // Shorter values are parsed as they are, so "FF" gives blue 255.
            int val = Integer.parseInt(rgb, 16);
            c.getDocument().getWorkbook().getWorkbookData().addIndexedColor(
                    new RgbColor((val >> 16) & 0xFF, (val >> 8) & 0xFF, val & 0xFF));
        }
    }

    private static class RichTextHandler extends TagHandler {
        private RichTextHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
             c.pushHandlers(richTextHandlers);
              c.currentState().para = new ElementPara();
              c.currentState().baseChar = new ElementChar();
              // The base character takes cell format 0. The run and current character start from
              // it.
              c.applyCellFormat(c.currentState().baseChar, 0);
              c.currentState().runChar = new ElementChar(c.currentState().baseChar);
              c.currentState().currentChar = c.currentState().runChar;

              c.currentState().body = new ListBody();
              // This relies on listBodies having been created, as ListStartHandler does.
              c.listBodies.add(c.currentState().body);
              c.currentState().pending = true;
           }


    }

    private static class OddHeaderHandler extends TagHandler {
        private OddHeaderHandler() {
            super();
           }

           @Override
           void startElement(XlsxParser c, String tag, AttributeMap attr) {
               c.pushHandlers(headerFooterHandlers);
           }
    }

    private static class HeaderTextHandler extends TagHandler {
        private HeaderTextHandler() {
            super();
           }

           @Override
           public void characters(XlsxParser c, String tag, String text) {
               // Text is appended rather than replaced, so text delivered in several characters
               // calls is joined. The same holds for footer and author.
               c.document.getWorkbook().setHeaderText(c.document.getWorkbook().getHeaderText() + text);
           }
    }

    private static class FooterTextHandler extends TagHandler {
        private FooterTextHandler() {
            super();
           }

           @Override
           public void characters(XlsxParser c, String tag, String text) {
               c.document.getWorkbook().setFooterText(c.document.getWorkbook().getFooterText() + text);
           }
    }

    private static class AuthorTextHandler extends TagHandler {
        private AuthorTextHandler() {
            super();
           }

           @Override
           public void characters(XlsxParser c, String tag, String text) {
               c.document.getWorkbook().setAuthor(c.document.getWorkbook().getAuthor() + text);
           }
    }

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

    private static class CellHandler extends TagHandler {
        private CellHandler() {
            super();
           }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException, TinyException {
            super.startElement(c, tag, attr);
            c.pushHandlers(cellHandlers);
        }
    }

    private static class WorksheetHandler extends TagHandler {
        private WorksheetHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException, TinyException {
            super.startElement(c, tag, attr);
            // The previous worksheet is finished before the next one is created, and only when one
            // is still pending.
            if (c.worksheetPending) {
                c.finishWorksheet();
                c.worksheetPending = false;
            }
            c.currentState().body = c.document.getBody();
            // The name and visibility state come from the workbook's sheet list entry at
            // sheetNumber.
            ElementWorkbook.Sheet sheet = c.document.getWorkbook().getWorkbookData().getSheet(c.sheetNumber);
            c.worksheet = new ElementWorksheet(c.document.getWorkbook(), sheet.getName());
            c.worksheet.setSheetState(sheet.getSheetState());
            c.currentState().body.addElement(c.worksheet);
            c.document.getWorkbook().addWorksheet(c.worksheet);
            c.pushHandlers(worksheetHandlers);
        }
    }

    private static class RightBorderHandler extends TagHandler {
        private RightBorderHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            // Resetting first keeps a side with no style attribute from inheriting the previous
            // side's values.
            c.resetBorder();
            if (c.tableStyle != null) {
                c.readBorderStyle(attr);
            } else {
                c.readBorderStyle(attr);
            }
        }

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            // A named style uses the name-based constructor. Otherwise the reset values are used,
            // which are style 0 and width 1 unless readBorderStyle changed them.
            if (c.borderStyleName != null) {
                c.rightBorder = new Border(c.borderStyleName, c.borderWidth, c.borderColor, null, null, null);
            } else {
                c.rightBorder = new Border(c.borderStyle, c.borderWidth, c.borderColor);
            }
        }
    }

    private static class LeftBorderHandler extends TagHandler {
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

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            if (c.borderStyleName != null) {
                c.leftBorder = new Border(c.borderStyleName, c.borderWidth, c.borderColor, null, null, null);
            } else {
                c.leftBorder = new Border(c.borderStyle, c.borderWidth, c.borderColor);
            }
        }
    }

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

    private void resetBorder() {
        // These are the values a border side gets when it has no style attribute.
        borderColor = ColorProperty.DEFAULT;
        borderStyle = 0;
        borderWidth = 1;
        borderStyleName = null;
    }

    // reads the style of a border side into the pending border values
    private void readBorderStyle(AttributeMap attr) {
        // Handlers are pushed before the early return, so a color child is still read for a side
        // with no style.
        pushHandlers(borderSideHandlers);
        String style = attr.getAttribute("style");
        if (style == null) {
            return;
        }
        borderStyleName = style;
        // Every named style gets style 1 and width 24, except as changed below. "double" keeps
        // width 24 and gets style 3. Any unlisted name gets width 29.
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

    private static class BorderColorHandler extends TagHandler {
        private BorderColorHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String theme = attr.getAttribute("theme");
            // A theme color takes precedence over rgb. An empty theme attribute falls through to
            // rgb.
            if (theme != null && theme.length() > 0) {
                int ind = Integer.parseInt(theme);
                RgbColor clr = c.getDocument().getWorkbook().getTheme().getColor(ind);
                String tint = attr.getAttribute("tint");
                Integer[] tintShade;
                if (tint != null) {
                    tintShade = ColorProperty.parseTint(tint);
                } else {
                    // Without a tint, both tint and shade are null.
                    tintShade = new Integer[]{null, null};
                }
                c.borderColor = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
                return;
            }
            String rgb = attr.getAttribute("rgb");
            // An empty or missing rgb leaves borderColor as it was, which is the default after a
            // reset.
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

    private static class ListStartHandler extends TagHandler {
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

        @Override
        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
            super.endElement(c, tag);
            c.inListItem = false;
        }
    }

    private static class ColumnHandler extends TagHandler {
        private ColumnHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            Diagnostics.checkpoint(attr.getAttribute("collapsed") != null);
            // The flags combine as 1 for bestFit, 2 for customWidth and 4 for hidden. For example,
            // bestFit with hidden gives 5.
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
            int twips = c.parseColumnWidth(attr.getAttribute("width"));
            // min and max are required. A missing value throws NumberFormatException.
            int min = Integer.parseInt(attr.getAttribute("min"));
            int max = Integer.parseInt(attr.getAttribute("max"));

            // The column list keeps the unclamped min and max. Only the per-index widths below are
            // clamped.
            net.evsavo.document.element.excel.ColumnList.Column column = c.worksheet.getColumns().addColumn(type, twips, min, max);
            // -1 means the column has no style. An empty style attribute is treated as absent.
            int style = -1;
            String attribute = attr.getAttribute("style");
            if (!net.evsavo.util.StringUtil.isNullOrEmpty(attribute)) {
                style = Integer.parseInt(attribute);
                column.getStyle().setValue(style);
            }

            // Clamps the range to 1..MAX_COLUMNS and converts it to zero-based indexes. For
            // example, min=0 and max=20000 sets indexes 0 to 16383. If min > max, nothing is set.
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
     * Base handler whose callbacks do nothing. Subclasses override only the ones they need.
     */
    private static class TagHandler {

        void startElement(XlsxParser c, String tag, AttributeMap attr) throws WordMLException, TinyException {
        }

        void characters(XlsxParser c, String tag, String text) {
        }

        void endElement(XlsxParser c, String tag) throws TinyException, WordMLException {
        }

    }

    private static class SheetViewHandler extends TagHandler {
        private SheetViewHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            // The counter is incremented for every view, reset by SheetDataHandler. For example,
            // with firstVisibleSheet=1 the first view is skipped and the second is read. Skipped
            // views push no child handlers.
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

            c.pushHandlers(sheetViewChildHandlers);
        }

        private Boolean parseBoolAttribute(AttributeMap attr, String attrName) {
            String attrValue = attr.getAttribute(attrName);
            // Sheet view flags go through isTruthy. The other handlers use parseBool.
            return attrValue == null ? null : Boolean.valueOf(isTruthy(attrValue));
        }
    }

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
            // An empty split attribute counts as absent.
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

            // The pane is attached to the current view by building a new view that copies the
            // existing fields. If there is no view yet, every field except the pane is null.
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
            String num = attr.getAttribute("defaultRowHeight");
            if (num != null) {
                // (convert points to twips, 20 twips per point)
                c.worksheet.getDefaultRowHeight().setValue((int)(Float.parseFloat(num)*20));
            }
        }
    }

    private static class DefaultColumnHandler extends TagHandler {
        private DefaultColumnHandler() {
            super();
        }
        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(columnHandlers);
            // Computed on entering the column list, ahead of the column entries it contains.
            c.defaultCharWidth = getDefaultFontTwips(c.getDocument().getWorkbook().getWorkbookData());
        }
    }

    private static class PageSetUpHandler extends TagHandler {
        private PageSetUpHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            String val = attr.getAttribute("fitToPage");
            // Only "1" or "true" turn fitToPage on. A missing attribute explicitly stores false.
            c.worksheet.getFitToPage().setValue(val!=null && (val.equals("1") || val.equals("true")));
        }
    }

    private static class SheetDataHandler extends TagHandler {
        private SheetDataHandler() {
            super();
        }

        @Override
        void startElement(XlsxParser c, String tag, AttributeMap attr) {
            c.pushHandlers(sheetViewHandlers);
            // Restarts view counting, so the first-visible-sheet check is made per worksheet.
            c.sheetViewIndex = 0;
        }
    }
}
