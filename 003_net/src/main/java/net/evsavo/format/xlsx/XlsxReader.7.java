package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentState;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.wordml.WordMLException;

// XLSX reader. The handlers below read border, fill, font and colour settings
// from the styles part of a workbook.
public class XlsxReader extends SheetCursor {
    /**
     * The handler maps are static and so shared by every reader instance; each container element
     * pushes one of them to handle its children.
     */
    private static Map bodyMap;
    private static Map pictureMap;
    private static Map rowMap;
    private static Map sheetMap;
    private static Map styleMap;
    private static Map tabMap;
    private static Map appendMap;
    private static Map assignMap;
    private static Map charAtMap;
    private static Map containsKeyMap;
    private static Map equalsMap;
    private static Map borderMap;
    private static Map bottomMap;
    private static Map colorMap;
    private static Map colorBackgroundMap;
    private static Map colorPatternMap;
    private static Map diagonalMap;
    private static Map fontMap;
    private static Map headerMap;
    private static Map leftMap;
    public TableStyle tableStyle;
    private Document document;
    private boolean hasNumFonts;
    private DocumentState documentState = new DocumentState();
    private ElementWorksheet worksheet;
    private ArrayList entryList;
    private int currentIndex;
    private int lastIndex = -1;
    private Border border;
    private boolean pendingFlag;
    private ElementChartNative chart;
    OoxmlPackage officePackage;
    private final int defaultLength = 20;
    private static int sharedCount;
    private static int sharedIndex;

    /**
     * Base handler whose methods do nothing; each element handler overrides only the events it
     * needs, and the unhandled events are ignored.
     */
    private static class XlsxControl {
        // Call this when this element is found.
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException, TinyException {
        }

        // Call this when text is found.
        void handleText(XlsxReader parent, String elementName, String text) throws WordMLException {
        }

        // Call this when this element end is found.
        void handleEnd(XlsxReader parent, String elementName) throws TinyException, WordMLException {
        }
    }

    // <left style="thin">
    //   <color auto="1"/>
    //   <color theme="1" tint="0.499984740745262"/>
    private static class excel_border_colorControl extends XlsxControl {
        private excel_border_colorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {

            String themeNum = attrs.getAttribute("theme");
            if ((themeNum != null) && (themeNum.length() > 0)) {
                int themeColor = Integer.parseInt(themeNum);
                // A theme number that is not an integer makes parseInt throw NumberFormatException
                // out of this handler.
                RgbColor rgb = parent.archive().getHeader().getTheme().getIndexedThemeColor(themeColor);
                // Writes to parent.border, the border side currently being read, which must
                // already be set.
                parent.border.getColor().setValue(rgb);
                // The theme index is kept beside the resolved RGB and the tint is set before
                // calculateColor runs, so the final colour can be derived from theme plus tint.
                parent.border.getColor().getThemeColor().setValue(themeNum);
                String tint = attrs.getAttribute("tint");
                if (tint != null)
                    parent.border.getColor().setXlsxThemeTint(tint);
                parent.border.getColor().calculateColor(parent.document.getHeader().getTheme());

            } else {
                String rgb = attrs.getAttribute("rgb");
                // With neither a theme nor an rgb attribute (for example auto="1" or indexed) the
                // border colour is left as it was.
                if ((rgb == null) || (rgb.length() == 0))
                    return;

                // Only the last six hex digits are kept, so an ARGB value such as "FF95B3D7"
                // becomes "95B3D7" and the alpha byte is dropped.
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                RgbColor clr = new RgbColor("0x" + rgb);
                parent.border.getColor().setValue(clr);
            }
        }
    }

    //	<diagonal style="double">
    //		<color theme="1" tint="0.34998626667073579"/>
    //	</diagonal>
    private static class excel_diagonalControl extends XlsxControl {
        private excel_diagonalControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The diagonal always goes to the workbook's last border, even while a table style is
            // active.
            parent.readBorder(attrs, parent.archive().getHeader().getWorkbook().getLastBorder().getDiagonal());
        }
    }

    //	<horizontal style="thin">
    //		<color auto="1"/>
    //	</horizontal>
    private static class excel_horizontalControl extends XlsxControl {
        private excel_horizontalControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Horizontal inner borders are read only for a table style; outside one this element
            // is ignored.
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getHorizontal());
        }
    }

    //	<vertical style="thin">
    //		<color auto="1"/>
    //	</vertical>
    private static class excel_verticalControl extends XlsxControl {
        private excel_verticalControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Vertical inner borders are read only for a table style; outside one this element is
            // ignored.
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getVertical());
        }
    }

    //	<bottom style="thin">
    //		<color theme="1" tint="0.499984740745262"/>
    //	</bottom>
    private static class excel_bottomControl extends XlsxControl {
        private excel_bottomControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Inside a table style the side goes to its border; otherwise it goes to the border
            // added by the enclosing border element.
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getBottom());
            else
                parent.readBorder(attrs, parent.archive().getHeader().getWorkbook().getLastBorder().getBottom());
        }
    }

    //	<right style="thin">
    //		<color auto="1"/>
    //	</right>
    private static class excel_rightControl extends XlsxControl {
        private excel_rightControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getRight());
            else
                parent.readBorder(attrs, parent.archive().getHeader().getWorkbook().getLastBorder().getRight());
        }
    }

    //	<top style="thin">
    //		<color auto="1"/>
    //	</top>
    private static class excel_topControl extends XlsxControl {
        private excel_topControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getTop());
            else
                parent.readBorder(attrs, parent.archive().getHeader().getWorkbook().getLastBorder().getTop());
        }
    }

    // <left style="thin">
    private static class excel_leftControl extends XlsxControl {
        private excel_leftControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            if (parent.tableStyle != null)
                parent.readBorder(attrs, parent.tableStyle.getBorder().getLeft());
            else
                parent.readBorder(attrs, parent.archive().getHeader().getWorkbook().getLastBorder().getLeft());
        }
    }

    // <border diagonalDown="0" diagonalUp="0">
    private static class excel_borderControl extends XlsxControl {
        private excel_borderControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Creates the border that the left, right, top, bottom and diagonal handlers then fill
            // through getLastBorder, so this must run before any of them.
            parent.archive().getHeader().getWorkbook().addBorder();
            // Child elements of the border are dispatched through the tabMap handlers.
            parent.pushControls(XlsxReader.tabMap);
        }
    }

    // <borders count="4">
    private static class excel_bordersControl extends XlsxControl {
        private excel_bordersControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Child border elements are dispatched through the styleMap handlers.
            parent.pushControls(XlsxReader.styleMap);
        }
    }

    // <gradientFill degree="30">
    // <fgColor auto="1"/>
    // <bgColor indexed="64"/>
    // <bgColor rgb="FF95B3D7"/>
    private static class excel_bgColorControl extends XlsxControl {
        private excel_bgColorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String rgb = attrs.getAttribute("rgb");
            // Background colour sources are tried in the order rgb, indexed, theme; the first that
            // applies wins and returns.
            if ((rgb != null) && (rgb.length() > 0)) {
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                RgbColor clr = new RgbColor("0x" + rgb);
                // The workbook's last fill is written here even when a table style is active.
                parent.archive().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(clr);
                if (parent.tableStyle != null)
                    parent.tableStyle.getBackground().getColorBackground().setValue(clr);
                parent.archive().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                return;
            }

            String indexedNum = attrs.getAttribute("indexed");
            if (indexedNum != null) {
                int index = Integer.parseInt(indexedNum);
                RgbColor clr = parent.archive().getHeader().getWorkbook().getPalette(index);
                // A palette miss does not stop the lookup; it traces and falls through to the
                // theme attribute.
                if (clr != null) {
                    parent.archive().getHeader().getWorkbook().getLastFill().getColorBackground().setIndex(index);
                    parent.archive().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(clr);
                    parent.archive().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                    return;
                } else {
                    DebugTrace.trace();
                }
            }

            String themeNum = attrs.getAttribute("theme");
            if ((themeNum != null) && (themeNum.length() > 0)) {
                int themeColor = Integer.parseInt(themeNum);
                RgbColor clr = parent.archive().getHeader().getTheme().getIndexedThemeColor(themeColor);
                parent.archive().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(clr);
                parent.archive().getHeader().getWorkbook().getLastFill().getColorBackground().getThemeColor().setValue(themeNum);
                if (parent.tableStyle != null) {
                    parent.tableStyle.getBackground().getColorBackground().setValue(clr);
                    parent.tableStyle.getBackground().getColorBackground().getThemeColor().setValue(themeNum);
                }
                String tint = attrs.getAttribute("tint");
                if (tint != null) {
                    parent.archive().getHeader().getWorkbook().getLastFill().getColorBackground().setXlsxThemeTint(tint);
                    if (parent.tableStyle != null) 
                        parent.tableStyle.getBackground().getColorBackground().setXlsxThemeTint(tint);
                }
                parent.archive().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                if (parent.tableStyle != null) 
                    parent.tableStyle.getBackground().getColorBackground().calculateColor(parent.document.getHeader().getTheme());
                return;
            }

            // Reaching here means no rgb, usable index or theme was found; auto="1" is accepted
            // silently, anything else is traced.
            DebugTrace.traceIf(attrs.getAttribute("auto") == null);
        }
    }

    // <fgColor auto="1"/>
    // <fgColor rgb="FFFF99CC"/>
    private static class excel_fgColorControl extends XlsxControl {
        private excel_fgColorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // All four attributes are read up front, but the order of precedence here is theme,
            // rgb, indexed, which differs from the background colour handler.
            String indexedNum = attrs.getAttribute("indexed");
            String rgb = attrs.getAttribute("rgb");
            String tint = attrs.getAttribute("tint");
            String themeNum = attrs.getAttribute("theme");
            // The foreground colour goes to the pattern colour of the table style background if
            // one is active, otherwise of the workbook's last fill.
            if ((themeNum != null) && (themeNum.length() > 0)) {
                Background bg;
                if (parent.tableStyle != null)
                    bg = parent.tableStyle.getBackground();
                else
                    bg = parent.archive().getHeader().getWorkbook().getLastFill();

                int themeColor = Integer.parseInt(themeNum);
                RgbColor clr = parent.archive().getHeader().getTheme().getIndexedThemeColor(themeColor);
                bg.getColorPattern().setValue(clr);
                bg.getColorPattern().getThemeColor().setValue(themeNum);
                if (tint != null)
                    bg.getColorPattern().setXlsxThemeTint(tint);
                bg.calculateColor(parent.document.getHeader().getTheme());
                return;
            }

            if ((rgb != null) && (rgb.length() > 0)) {
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                RgbColor clr = new RgbColor("0x" + rgb);

                if (parent.tableStyle != null)
                    parent.tableStyle.getBackground().getColorPattern().setValue(clr);
                else {
                    parent.archive().getHeader().getWorkbook().getLastFill().getColorPattern().setValue(clr);
                    parent.archive().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                }
                return;
            }

            if (indexedNum != null) {
                int index = Integer.parseInt(indexedNum);
                RgbColor clr = parent.archive().getHeader().getWorkbook().getPalette(index);
                // The property is built before the palette check but is only assigned when the
                // palette has an entry for the index.
                ColorProperty bgc = new ColorProperty();
                bgc.setIndex(index);
                bgc.setValue(clr);
                if (clr != null) {
                    if (parent.tableStyle != null)
                        parent.tableStyle.getBackground().getColorPattern().assign(bgc, 47);
                    else {
                        DebugTrace.trace();
                        parent.archive().getHeader().getWorkbook().getLastFill().getColorPattern().assign(bgc, 47);
                        DebugTrace.trace();
                        parent.archive().getHeader().getWorkbook().getLastFill().calculateColor(parent.document.getHeader().getTheme());
                    }
                    return;
                }
            }

            // As with the background colour, only a colour with none of theme, rgb or a usable
            // index and no auto attribute is traced.
            DebugTrace.traceIf(attrs.getAttribute("auto") == null);
        }
    }

    // <patternFill patternType="gray125">
    // <patternFill patternType="solid">
    private static class excel_patternFillStyleControl extends XlsxControl {
        private excel_patternFillStyleControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The handler set for child elements is pushed before any early return, so children
            // dispatch correctly even for patternType "none".
            parent.pushControls(XlsxReader.appendMap);

            Background bg = parent.tableStyle.getBackground();
            String pattern = attrs.getAttribute("patternType");
            // A missing, empty or "none" pattern type clears the back pattern to -1.
            if ((pattern == null) || (pattern.length() == 0) || pattern.equals("none")) {
                bg.setBackPattern(-1);
                return;
            }

            if (parent.tableStyle == null)
                return;

            // Shading values are in hundredths of a percent: gray125 becomes 1250 (12.5%),
            // gray0625 becomes 625 and solid becomes 10000 (100%). The gray types set only
            // shading, the hatch types set only the back pattern, and unknown types leave the
            // background unchanged.
            if (pattern.equals("solid")) {
                bg.setBackPattern(0);
                bg.setShadingPercent(10000);
            } else if (pattern.equals("darkDown")) {
                bg.setBackPattern(9);
            } else if (pattern.equals("darkGray")) {
                bg.setShadingPercent(7500);
            } else if (pattern.equals("darkGrid")) {
                bg.setBackPattern(11);
            } else if (pattern.equals("darkHorizontal")) {
                bg.setBackPattern(7);
            } else if (pattern.equals("darkTrellis")) {
                bg.setBackPattern(13);
            } else if (pattern.equals("darkUp")) {
                bg.setBackPattern(10);
            } else if (pattern.equals("darkVertical")) {
                bg.setBackPattern(8);
            } else if (pattern.equals("gray0625")) {
                bg.setShadingPercent(625);
            } else if (pattern.equals("gray125")) {
                bg.setShadingPercent(1250);
            } else if (pattern.equals("lightDown")) {
                bg.setBackPattern(3);
            } else if (pattern.equals("lightGray")) {
                bg.setShadingPercent(2500);
            } else if (pattern.equals("lightGrid")) {
                bg.setBackPattern(5);
            } else if (pattern.equals("lightHorizontal")) {
                bg.setBackPattern(1);
            } else if (pattern.equals("lightTrellis")) {
                bg.setBackPattern(14);
            } else if (pattern.equals("lightUp")) {
                bg.setBackPattern(4);
            } else if (pattern.equals("lightVertical")) {
                bg.setBackPattern(2);
            } else if (pattern.equals("mediumGray")) {
                bg.setShadingPercent(5000);
            }
        }
    }

    // <patternFill patternType="gray125">
    // <patternFill patternType="solid">
    private static class excel_patternFillControl extends XlsxControl {
        private excel_patternFillControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Pushed first so the fgColor and bgColor children are handled even when the pattern
            // type returns early.
            parent.pushControls(XlsxReader.appendMap);

            // The target is the table style background when one is active, otherwise the fill just
            // added by the fill element.
            Background bg = parent.archive().getHeader().getWorkbook().getLastFill();
            if (parent.tableStyle != null)
                bg = parent.tableStyle.getBackground();
            String pattern = attrs.getAttribute("patternType");
            // A missing, empty or "none" pattern type clears the back pattern to -1.
            if ((pattern == null) || (pattern.length() == 0) || pattern.equals("none")) {
                bg.setBackPattern(-1);
                return;
            }

            // Same mapping as the table style variant: shading in hundredths of a percent (gray125
            // → 1250, solid → 10000), hatch types set only the back pattern, unknown types change
            // nothing.
            if (pattern.equals("solid")) {
                bg.setBackPattern(0);
                bg.setShadingPercent(10000);
            } else if (pattern.equals("darkDown")) {
                bg.setBackPattern(9);
            } else if (pattern.equals("darkGray")) {
                bg.setShadingPercent(7500);
            } else if (pattern.equals("darkGrid")) {
                bg.setBackPattern(11);
            } else if (pattern.equals("darkHorizontal")) {
                bg.setBackPattern(7);
            } else if (pattern.equals("darkTrellis")) {
                bg.setBackPattern(13);
            } else if (pattern.equals("darkUp")) {
                bg.setBackPattern(10);
            } else if (pattern.equals("darkVertical")) {
                bg.setBackPattern(8);
            } else if (pattern.equals("gray0625")) {
                bg.setShadingPercent(625);
            } else if (pattern.equals("gray125")) {
                bg.setShadingPercent(1250);
            } else if (pattern.equals("lightDown")) {
                bg.setBackPattern(3);
            } else if (pattern.equals("lightGray")) {
                bg.setShadingPercent(2500);
            } else if (pattern.equals("lightGrid")) {
                bg.setBackPattern(5);
            } else if (pattern.equals("lightHorizontal")) {
                bg.setBackPattern(1);
            } else if (pattern.equals("lightTrellis")) {
                bg.setBackPattern(14);
            } else if (pattern.equals("lightUp")) {
                bg.setBackPattern(4);
            } else if (pattern.equals("lightVertical")) {
                bg.setBackPattern(2);
            } else if (pattern.equals("mediumGray")) {
                bg.setShadingPercent(5000);
            }
        }
    }

    // <fill>
    private static class excel_fillControl extends XlsxControl {
        private excel_fillControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // A new workbook fill is created only outside a table style; inside one the fill
            // children write to the table style background instead.
            if (parent.tableStyle == null) {
                parent.archive().getHeader().getWorkbook().addFill();
                // A new fill starts with zero shading, so a fill without a shaded pattern stays
                // unshaded.
                parent.archive().getHeader().getWorkbook().getLastFill().setShadingPercent(0);
            }
            // Child elements of the fill are dispatched through the sheetMap handlers.
            parent.pushControls(XlsxReader.sheetMap);
        }
    }

    // <fills count="4">
    private static class excel_fillsControl extends XlsxControl {
        private excel_fillsControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Child fill elements are dispatched through the rowMap handlers.
            parent.pushControls(XlsxReader.rowMap);
        }
    }

    // <charset val="134"/>
    private static class excel_styleSheet_charsetControl extends XlsxControl {
        private excel_styleSheet_charsetControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // A missing or non-numeric val makes parseInt throw NumberFormatException.
            parent.archive().getHeader().getWorkbook().getLastFont().getFont().setCharset(Integer.parseInt(attrs.getAttribute("val")));
        }
    }

    // <scheme val="minor"/>
    private static class excel_schemeControl extends XlsxControl {
        private excel_schemeControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parent.archive().getHeader().getWorkbook().getLastFont().getScheme().setValue(attrs.getAttribute("val"));
        }
    }

    private static class excel_uControl extends XlsxControl {
        private excel_uControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // The val attribute is passed as read, so a bare element such as <u/> passes null to
            // readBoolProperty.
            XlsxReader.readBoolProperty(attrs.getAttribute("val"), parent.archive().getHeader().getWorkbook().getLastFont().getUnderline());
        }
    }

    private static class excel_strikeControl extends XlsxControl {
        private excel_strikeControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            XlsxReader.readBoolProperty(attrs.getAttribute("val"), parent.archive().getHeader().getWorkbook().getLastFont().getStrike());
        }
    }

    private static class excel_iControl extends XlsxControl {
        private excel_iControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            XlsxReader.readBoolProperty(attrs.getAttribute("val"), parent.archive().getHeader().getWorkbook().getLastFont().getItalic());
        }
    }

    private static class excel_bControl extends XlsxControl {
        private excel_bControl() {
        }

        // Call this when this element is found.
        @Override
        public void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            XlsxReader.readBoolProperty(attrs.getAttribute("val"), parent.archive().getHeader().getWorkbook().getLastFont().getBold());
        }
    }

    //   <family val="2"/>
    private static class excel_styleSheet_familyControl extends XlsxControl {
        private excel_styleSheet_familyControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            FontAttributes font = parent.archive().getHeader().getWorkbook().getLastFont().getFont();
            // A missing or non-numeric val makes parseInt throw; values outside 1 to 5 leave the
            // family unchanged.
            switch (Integer.parseInt(attrs.getAttribute("val"))) {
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

    // <name val="CMDTI10"/>
    private static class excel_nameControl extends XlsxControl {
        private excel_nameControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            parent.archive().getHeader().getWorkbook().getLastFont().getFont().setName(attrs.getAttribute("val"));
        }
    }

    //  <color indexed="2"/>
    private static class excel_colorControl extends XlsxControl {
        private excel_colorControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String rgb = attrs.getAttribute("rgb");
            // Font colour precedence is rgb, then indexed, then theme. The rgb is stored as
            // trimmed hex text without a "0x" prefix, e.g. "FFFF0000" becomes "FF0000".
            if (rgb != null) {
                if (rgb.length() > 6)
                    rgb = rgb.substring(rgb.length() - 6);
                parent.archive().getHeader().getWorkbook().getLastFont().getColor().setValue(rgb);
                return;
            }

            String indexedNum = attrs.getAttribute("indexed");
            // The index is kept alongside the palette colour; an index with no palette entry falls
            // through to the theme attribute.
            if (indexedNum != null) {
                int index = Integer.parseInt(indexedNum);
                RgbColor clr = parent.archive().getHeader().getWorkbook().getPalette(index);
                if (clr != null) {
                    parent.archive().getHeader().getWorkbook().getLastFont().getColor().setIndexedValue(index, clr.getJavaColor());
                    return;
                }
            }

            String themeNum = attrs.getAttribute("theme");
            // If no attribute applies, the font colour is left unchanged and nothing is traced.
            if ((themeNum != null) && (themeNum.length() > 0)) {
                int themeColor = Integer.parseInt(themeNum);
                XlsFont lastFont = parent.archive().getHeader().getWorkbook().getLastFont();
                RgbColor clr = parent.archive().getHeader().getTheme().getIndexedThemeColor(themeColor);
                lastFont.getColor().setValue(clr);
                lastFont.getColor().getThemeColor().setValue(themeNum);
                String tint = attrs.getAttribute("tint");
                if (tint != null)
                    lastFont.getColor().setXlsxThemeTint(tint);
                lastFont.getColor().calculateColor(parent.document.getHeader().getTheme());
            }
        }
    }

    // <sz val="11"/>
    private static class excel_szControl extends XlsxControl {
        private excel_szControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Converts the point size to half-points, rounding halves up: val="11" gives 11 * 2 +
            // 0.5 = 22.5, stored as 22, and val="10.25" gives 21.
            parent.archive().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (Float.parseFloat(attrs.getAttribute("val")) * 2.0F + 0.5F));
        }
    }

    private static class excel_dxffontControl extends XlsxControl {
        private excel_dxffontControl() {
        }

        // Call this when this element is found.
        @Override
        void handleStart(XlsxReader parent, String elementName, OfficeXmlUtil.OfficeMLAttributes attrs) {
            // Each dxf font is added to the workbook font list so the font child handlers, which
            // all write to getLastFont, fill it in.
            parent.archive().getHeader().getWorkbook().addFont();
            // The new font's number is its zero-based position in the workbook list, e.g. with 5
            // fonts after addFont it gets number 4.
            parent.archive().getHeader().getWorkbook().getLastFont().getFont().setNum(parent.archive().getHeader().getWorkbook().getNumFonts() - 1);
            parent.pushControls(XlsxReader.pictureMap);
        }

        // Call this when this element end is found.
        @Override
        void handleEnd(XlsxReader parent, String elementName) throws TinyException, WordMLException {
            // The dxf font is handed to the table style before it is removed from the workbook
            // list; reversing the two calls would make getLastFont read after the removal. A table
            // style must be set by the time this element ends.
            parent.tableStyle.setFont(parent.archive().getHeader().getWorkbook().getLastFont());
            parent.archive().getHeader().getWorkbook().removeLastFont();
        }
    }

}
