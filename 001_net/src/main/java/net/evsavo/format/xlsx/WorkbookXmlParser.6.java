package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;

import org.apache.log4j.Logger;

/**
 * Parser for the workbook's style XML. When the public tableStyle field is set, the border, fill
 * and font handlers write into that style. Otherwise they write into the workbook's most recently
 * added border, fill or font.
 */
public class WorkbookXmlParser extends SheetParser
{
    private static Logger logger = Logger.getLogger(WorkbookXmlParser.class);

    /**
     * Base handler for one element. Every callback is a no-op, so a subclass overrides only the
     * events its element needs.
     */
    private static class XlsxControl
    {
        void startElement2(WorkbookXmlParser parser, String elementName, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException, TinyException { }
        void handleText(WorkbookXmlParser parser, String elementName, String elementText) throws WordMLException { }
        void handleEnd(WorkbookXmlParser parser, String elementName) throws TinyException, WordMLException { }
    }

    public TableStyle tableStyle;

    private static class excel_diagonalControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Always writes to the workbook's last border, even while a table style is active.
            parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getDiagonal());
        }
    }

    private static class excel_horizontalControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Horizontal and vertical sides are read only for a table style. Without one, the
            // element is ignored.
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getHorizontal());
        }
    }

    private static class excel_verticalControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getVertical());
        }
    }

    private static class excel_bottomControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // With a table style set, the side goes into the style's border. Otherwise it goes
            // into the border added by the enclosing border element.
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getBottom());
            else
                parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getBottom());
        }
    }

    private static class excel_rightControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getRight());
            else
                parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getRight());
        }
    }

    private static class excel_topControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getTop());
            else
                parser.readBorder(attributes,parser.getDocument().getHeader().getWorkbook().getLastBorder().getTop());
        }
    }

    private static class excel_leftControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            if (parser.tableStyle != null)
                parser.readBorder(attributes, parser.tableStyle.getBorder().getLeft());
            else
                parser.readBorder(attributes, parser.getDocument().getHeader().getWorkbook().getLastBorder().getLeft());
        }
    }

    private static class excel_border_colorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // A non-empty theme attribute takes precedence over rgb. An empty or missing rgb
            // leaves the border color unchanged.
            String val = attributes.getAttribute("theme");
            if ((val != null) && (val.length() > 0))
            {
                int index =  Integer.parseInt(val);
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                parser.currentBorder.getColor().setValue(rcol);
                parser.currentBorder.getColor().getThemeColor().setValue(val);
                String tintVal = attributes.getAttribute("tint");
                if (tintVal != null)
                    parser.currentBorder.getColor().setXlsxThemeTint(tintVal);
                // Calculate only after the theme index and tint are both set, so the tint is
                // applied.
                parser.currentBorder.getColor().calculateColor(parser.normalDocument.getHeader().getTheme());
            }
            else
            {
                val = attributes.getAttribute("rgb");
                if ((val == null) || (val.length() == 0))
                    return;
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                RgbColor rgb = new RgbColor("0x" + val);
                parser.currentBorder.getColor().setValue(rgb);
            }
        }
    }

    private static class excel_borderControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The new border must exist before nested elements are handled, because the side
            // handlers write to getLastBorder().
            parser.getDocument().getHeader().getWorkbook().addBorder();
            parser.pushControls(tabMap);
        }
    }

    private static class excel_bordersControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(styleMap);
        }
    }

    private static class excel_fgColorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            String indexStr = attributes.getAttribute("indexed");
            String val = attributes.getAttribute("rgb");
             String tintVal = attributes.getAttribute("tint");
            String themeVal = attributes.getAttribute("theme");
            // Attributes are checked in a fixed order: theme, then rgb, then indexed. The first
            // one present wins and returns, so a theme attribute overrides an rgb attribute on the
            // same element.
            if ((themeVal != null) && (themeVal.length() > 0))
            {
                // With a table style set, the theme color goes into the style's background instead
                // of the workbook's last fill.
                Background bk = parser.tableStyle != null ? parser.tableStyle.getBackground() : parser.getDocument().getHeader().getWorkbook().getLastFill();
                int index =  Integer.parseInt(themeVal);
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                bk.getColorPattern().setValue(rcol);
                bk.getColorPattern().getThemeColor().setValue(themeVal);
                if (tintVal != null)
                    bk.getColorPattern().setXlsxThemeTint(tintVal);
                // Recalculate only after both the theme index and the tint are stored, so the tint
                // is reflected in the computed color.
                bk.calculateColor(parser.normalDocument.getHeader().getTheme());
                return;
            }
            if ((val != null) && (val.length() > 0))
            {
                // Keeps only the last six hex digits. An ARGB value such as "FF336699" becomes
                // "336699", which is then prefixed with "0x".
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                RgbColor rgb = new RgbColor("0x" + val);
                if (parser.tableStyle != null)
                    parser.tableStyle.getBackground().getColorPattern().setValue(rgb);
                else
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().setValue(rgb);
                    parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                }
                return;
            }
            if (indexStr != null)
            {
                int index =  Integer.parseInt(indexStr);
                RgbColor rgb = parser.getDocument().getHeader().getWorkbook().getPalette(index);
                ColorProperty cp = new ColorProperty();
                cp.setIndex(index);
                cp.setValue(rgb);
                // An index with no palette entry falls through to the final check below.
                if (rgb != null)
                {
                    if (parser.tableStyle != null)
                        parser.tableStyle.getBackground().getColorPattern().assign(cp, 47);
                    else
                    {
                        Checks.assertFailed();
                        parser.getDocument().getHeader().getWorkbook().getLastFill().getColorPattern().assign(cp, 47);
                        Checks.assertFailed();
                        parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                    }

                    return;
                }
            }
            // Reached only when no theme, rgb or usable indexed value was found. The element is
            // expected not to carry "auto".
            Checks.assertTrue(attributes.getAttribute("auto") == null);
       }
    }

    private static class excel_bgColorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String elementName, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The order here differs from the foreground handler: rgb first, then indexed, then
            // theme.
            String val = attributes.getAttribute("rgb");
            if ((val != null) && (val.length() > 0))
            {
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                RgbColor rgb = new RgbColor("0x" + val);
                // The workbook's last fill is updated even when a table style is set. The style's
                // background receives the same value as well.
                parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
                if (parser.tableStyle != null)
                    parser.tableStyle.getBackground().getColorBackground().setValue(rgb);
                parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                return;
            }

            val = attributes.getAttribute("indexed");
            if (val != null)
            {
                int index =  Integer.parseInt(val);
                RgbColor rgb = parser.getDocument().getHeader().getWorkbook().getPalette(index);
                if (rgb != null)
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setIndex(index);
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rgb);
                    parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                    return;
                }

                // An indexed value with no palette entry is reported here, then lookup continues
                // with the theme attribute.
                Checks.assertFailed();
            }

            String themeVal = attributes.getAttribute("theme");
            if ((themeVal != null) && (themeVal.length() > 0))
            {
                int index =  Integer.parseInt(themeVal);
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setValue(rcol);
                parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().getThemeColor().setValue(themeVal);
                if (parser.tableStyle != null)
                {
                    parser.tableStyle.getBackground().getColorBackground().setValue(rcol);
                    parser.tableStyle.getBackground().getColorBackground().getThemeColor().setValue(themeVal);
                }
                val = attributes.getAttribute("tint");
                if (val != null)
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFill().getColorBackground().setXlsxThemeTint(val);
                    if (parser.tableStyle != null)
                        parser.tableStyle.getBackground().getColorBackground().setXlsxThemeTint(val);
                }
                // Both targets are recalculated after the theme and tint are stored, because each
                // holds its own copy of the values.
                parser.getDocument().getHeader().getWorkbook().getLastFill().calculateColor(parser.normalDocument.getHeader().getTheme());
                if (parser.tableStyle != null)
                    parser.tableStyle.getBackground().getColorBackground().calculateColor(parser.normalDocument.getHeader().getTheme());
                return;
            }

            Checks.assertTrue(attributes.getAttribute("auto")==null);
        }
    }

    private static class excel_fillControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Table-style fills reuse the style's background, so a workbook fill entry is added
            // only when no table style is active.
            if (parser.tableStyle == null)
            {
                parser.getDocument().getHeader().getWorkbook().addFill();
                parser.getDocument().getHeader().getWorkbook().getLastFill().setShadingPercent(0);	/* clear 100% shading, we assume pattern replaces it */
            }
            parser.pushControls(sheetMap);
        }
    }

    private static class excel_patternFillControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The controls are pushed before any early return, so nested color elements are
            // handled even when the pattern type is "none".
            parser.pushControls(appendMap);

            Background bk = parser.getDocument().getHeader().getWorkbook().getLastFill();
            if (parser.tableStyle != null)
                bk = parser.tableStyle.getBackground();

            String val = attributes.getAttribute("patternType");
            // A missing, empty or "none" pattern type turns every pattern off. An unrecognised
            // name leaves the background unchanged.
            if ((val == null) || (val.length() == 0) || val.equals("none"))
            {
                bk.setBackPattern(-1);	/* set all off */
                return;
            }

            // Only "solid" sets both a pattern and full shading. Shading is in hundredths of a
            // percent: 10000 is 100%, and gray125's 1250 is 12.5%.
            if (val.equals("solid"))
            {
                bk.setBackPattern(0);
                bk.setShadingPercent(10000);
            }
            else if (val.equals("darkDown"))
                bk.setBackPattern(9);
            else if (val.equals("darkGray"))
                bk.setShadingPercent(7500);
            else if (val.equals("darkGrid"))
                bk.setBackPattern(11);
            else if (val.equals("darkHorizontal"))
                bk.setBackPattern(7);
            else if (val.equals("darkTrellis"))
                bk.setBackPattern(13);
            else if (val.equals("darkUp"))
                bk.setBackPattern(10);
            else if (val.equals("darkVertical"))
                bk.setBackPattern(8);
            else if (val.equals("gray0625"))
                bk.setShadingPercent(625);
            else if (val.equals("gray125"))
                bk.setShadingPercent(1250);
            else if (val.equals("lightDown"))
                bk.setBackPattern(3);
            else if (val.equals("lightGray"))
                bk.setShadingPercent(2500);
            else if (val.equals("lightGrid"))
                bk.setBackPattern(5);
            else if (val.equals("lightHorizontal"))
                bk.setBackPattern(1);
            else if (val.equals("lightTrellis"))
                bk.setBackPattern(14);
            else if (val.equals("lightUp"))
                bk.setBackPattern(4);
            else if (val.equals("lightVertical"))
                bk.setBackPattern(2);
            else if (val.equals("mediumGray"))
                bk.setShadingPercent(5000);
        }
    }

    private static class excel_patternFillStyleControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(appendMap);

            Background bk = parser.tableStyle.getBackground();

            String val = attributes.getAttribute("patternType");
            if ((val == null) || (val.length() == 0) || val.equals("none"))
            {
                bk.setBackPattern(-1);	/* set all off */
                return;
            }

            if (parser.tableStyle == null)
                return;

            if (val.equals("solid"))
            {
                bk.setBackPattern(0);
                bk.setShadingPercent(10000);
            }
            else if (val.equals("darkDown"))
                bk.setBackPattern(9);
            else if (val.equals("darkGray"))
                bk.setShadingPercent(7500);
            else if (val.equals("darkGrid"))
                bk.setBackPattern(11);
            else if (val.equals("darkHorizontal"))
                bk.setBackPattern(7);
            else if (val.equals("darkTrellis"))
                bk.setBackPattern(13);
            else if (val.equals("darkUp"))
                bk.setBackPattern(10);
            else if (val.equals("darkVertical"))
                bk.setBackPattern(8);
            else if (val.equals("gray0625"))
                bk.setShadingPercent(625);
            else if (val.equals("gray125"))
                bk.setShadingPercent(1250);
            else if (val.equals("lightDown"))
                bk.setBackPattern(3);
            else if (val.equals("lightGray"))
                bk.setShadingPercent(2500);
            else if (val.equals("lightGrid"))
                bk.setBackPattern(5);
            else if (val.equals("lightHorizontal"))
                bk.setBackPattern(1);
            else if (val.equals("lightTrellis"))
                bk.setBackPattern(14);
            else if (val.equals("lightUp"))
                bk.setBackPattern(4);
            else if (val.equals("lightVertical"))
                bk.setBackPattern(2);
            else if (val.equals("mediumGray"))
                bk.setShadingPercent(5000);
        }
    }

    private static class excel_fillsControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.pushControls(rowMap);
        }
    }

    private static class excel_styleSheet_charsetControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Integer.parseInt throws NumberFormatException when val is missing or not a whole
            // number.
            parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().setCharset(Integer.parseInt(attributes.getAttribute("val")));
        }
    }

    private static class excel_schemeControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.getDocument().getHeader().getWorkbook().getLastFont().getScheme().setValue(attributes.getAttribute("val"));
        }
    }

    private static class excel_uControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The value is read as a boolean into the last font's underline. The bold, italic and
            // strike handlers below follow the same pattern.
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getUnderline());
        }
    }

    private static class excel_strikeControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getStrike());
        }
    }

    private static class excel_iControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getItalic());
        }
    }

    private static class excel_bControl extends XlsxControl
    {
        @Override
        public void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            readBoolProperty(attributes.getAttribute("val"), parser.getDocument().getHeader().getWorkbook().getLastFont().getBold());
        }
    }

    private static class excel_styleSheet_familyControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            FontAttributes fa = parser.getDocument().getHeader().getWorkbook().getLastFont().getFont();
            // Only the values 1 to 5 are mapped. Any other number leaves the family unchanged, and
            // a missing val throws NumberFormatException.
            switch (Integer.parseInt(attributes.getAttribute("val")))
            {
            case 1:
                fa.setFamily(6);
                break;
            case 2:
                fa.setFamily(4);
                break;
            case 3:
                fa.setFamily(3);
                break;
            case 4:
                fa.setFamily(5);
                break;
            case 5:
                fa.setFamily(2);
                break;
            }
        }
    }

    private static class excel_nameControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(attributes.getAttribute("val"));
        }
    }

    private static class excel_colorControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The rgb attribute wins whenever it is present. Unlike the fill handlers, an empty
            // string is not skipped here.
            String val = attributes.getAttribute("rgb");
            if (val != null)
            {
                if (val.length() > 6)
                    val = val.substring(val.length() - 6);
                parser.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(val);
                return;
            }

            val = attributes.getAttribute("indexed");
            if (val != null)
            {
                int index =  Integer.parseInt(val);
                RgbColor rgb = parser.getDocument().getHeader().getWorkbook().getPalette(index);
                // An index with no palette entry falls through to the theme attribute.
                if (rgb != null)
                {
                    parser.getDocument().getHeader().getWorkbook().getLastFont().getColor().setIndexedValue(index, rgb.getJavaColor());
                    return;
                }
            }

            val = attributes.getAttribute("theme");
            // The theme index and tint are stored before calculateColor, so the computed color
            // includes the tint.
            if ((val != null) && (val.length() > 0))
            {
                int index =  Integer.parseInt(val);
                XlsFont font = parser.getDocument().getHeader().getWorkbook().getLastFont();
                RgbColor rcol = parser.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                font.getColor().setValue(rcol);
                font.getColor().getThemeColor().setValue(val);
                String tintVal = attributes.getAttribute("tint");
                if (tintVal != null)
                    font.getColor().setXlsxThemeTint(tintVal);
                font.getColor().calculateColor(parser.normalDocument.getHeader().getTheme());
           }
        }
    }

    private static class excel_szControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // Stores twice the parsed value, rounded half up. For example "11" gives 11*2+0.5 =
            // 22.5, truncated to 22, and "10.25" gives 20.5+0.5 = 21. A missing val attribute
            // throws NullPointerException from Float.parseFloat.
            parser.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (Float.parseFloat(attributes.getAttribute("val")) * 2.0F + 0.5F));
        }
    }

    private static class excel_dxffontControl extends XlsxControl
    {
        @Override
        void startElement2(WorkbookXmlParser parser, String name, OfficeXmlUtil.OfficeMLAttributes attributes)
        {
            // The font is added to the workbook only for the duration of this element, so the
            // nested handlers can reach it through getLastFont().
            parser.getDocument().getHeader().getWorkbook().addFont();
            // The number is zero-based. With three fonts after the add, it becomes 2.
            parser.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(parser.getDocument().getHeader().getWorkbook().getNumFonts() - 1);
            parser.pushControls(pictureMap);
        }

        @Override
        void handleEnd(WorkbookXmlParser parser, String name) throws TinyException, WordMLException
        {
            parser.tableStyle.setFont(parser.getDocument().getHeader().getWorkbook().getLastFont());
            parser.getDocument().getHeader().getWorkbook().removeLastFont();
        }
    }

    private ArrayList pending;
    private boolean hasTheme;
    private Border currentBorder;
    private ElementBlock underlineBlock;
    private ElementList fonts = new ElementList();
    private Map sizeMap;
    /**
     * Theme colors are always calculated against this document's theme, while theme indexes are
     * looked up through getDocument().
     */
    private Document normalDocument;
    private boolean workbookFlag;
    private String topValue = "";
    private static Map rowMap;
    private static Map sheetMap;
    private static Map tabMap;
    private static Map bodyMap;
    private static Map pictureMap;
    private static Map styleMap;
    private static Map appendMap;
    private static Map assignMap;
    private static Map charAtMap;
    private static Map clearMap;
    private static Map equalsMap;
    private static Map borderMap;
    private static Map bottomMap;
    private static Map colorMap;
    private static Map colorBackgroundMap;
    private static Map colorPatternMap;
    private static Map diagonalMap;
    private static Map documentMap;
    private static Map fontMap;
    private static Map headerMap;
    private static Map leftMap;

    private static int sharedCount;
    private final static int [] paperSizes =
    {
         15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838,
    };
}
