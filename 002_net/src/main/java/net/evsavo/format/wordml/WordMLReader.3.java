package net.evsavo.format.wordml;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.CharStyleInfo;
import net.evsavo.document.ClipPathInfo;
import net.evsavo.document.ColorValue;
import net.evsavo.document.ContentTypeInfo;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontNames;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.SizeInfo;
import net.evsavo.document.TableStyles;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Check;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.OfficeDocument;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.AssertException;

/**
 * Reads WordML files.
 */
public class WordMLReader implements OfficeDocument {
    private static Map documentTags;
    private static Map bodyTags;
    private static Map sectionTags;
    private static Map paragraphTags;
    private static Map runTags;
    private static Map paragraphPropertyTags;
    private static Map runPropertyTags;
    private static Map tableTags;
    private static Map tablePropertyTags;
    private static Map tableRowTags;
    private static Map tableRowPropertyTags;
    private static Map tableCellTags;
    private static Map tableCellPropertyTags;
    private static Map tableBorderTags;
    private static Map cellBorderTags;
    private static Map paragraphBorderTags;
    private static Map tableGridTags;
    private static Map stylesTags;
    private static Map styleTags;
    private static Map fontsTags;
    private static Map fontTags;
    private static Map listsTags;
    private static Map listDefinitionTags;
    private static Map listLevelTags;
    private static Map listTags;
    private static Map numberingTags;
    private static Map headerTags;
    private static Map footerTags;
    private static Map footnoteTags;
    private static Map endnoteTags;
    private static Map pictureTags;
    private static Map shapeTags;
    private static Map imageDataTags;
    private static Map textBoxTags;
    private static Map fieldTags;
    private static Map hyperlinkTags;
    private static Map bookmarkTags;
    private static Map annotationTags;
    private static Map documentPropertyTags;
    private static Map documentInfoTags;
    private static Map settingsTags;
    private static Map compatibilityTags;
    private static Map smartTagTags;
    private static Map structuredTags;
    private static Map binaryDataTags;
    private static Map ignoredTags;
    private static Map rootTags;
    private ReportDocument reportDocument;

    private pptTheme theme;

    private PptxAttrProperty shadowed;
    private PptxAttrProperty spacing;
    private PptxAttrProperty styleApplied;
    private PptxAttrProperty type;
    private SizeInfo size;

    private TableStyles tableStyles;

    private int depth;

    public ArrayList items;

    private DifferentialStyleBuilder currentStyle2;
    private FontNames currentStyle;
    private CharStyleInfo currentCharStyle;

    private ContentTypeInfo contentType;
    private ClipPathInfo clipPath;

    private int currentIndex = -1;
    private boolean boldCond;

    private String currentText;

    private List pendingItems = new ArrayList<>();

    private boolean autoColorSet;
    private int bufferStart;

    protected ArrayList children;

    private boolean flagged;
    private int dpi = 96;

    /**
     * Prefixes the document uses for the aml, o, v, w and w10 namespaces.
     */
    private String amlPrefix = "aml";
    private String officePrefix = "o";
    private String vmlPrefix = "v";
    private String wordPrefix = "w";
    private String w10Prefix = "w10";

    private Map contentTypes = new HashMap<>();
    private Map charStyles = new HashMap<>();
    private Map clipPaths = new HashMap<>();

    /**
     * Sets the bitmap type of the current block's picture from the extension of currentText.
     */
    private void setPictureBitmapType() {
        // Only the text after the last dot counts, so "chart.v2.png" gives "png"; a name with no
        // dot gets bitmap type 0. currentText must not be null.
        int pos = currentText.lastIndexOf('.');
        if (pos == -1)
            currentBlock().pict.setBitmapType(0);
        else
            currentBlock().pict.setBitmapType(HtmlImage.stringToTypeNoError(currentText.substring(pos + 1)));
    }

    /**
     * Return the last pending element of the current position.
     *
     * @return null if there are none.
     */
    private Element getLastElement() {
        // pendingRuns is a LinkedList, so getLast is a direct read.
        if (currentPos().pendingRuns.size() == 0)
            return null;
        return (Element) currentPos().pendingRuns.getLast();
    }

    /**
     * This goes the other way from normalizeName: it builds the name with the document's own
     * prefix, for looking up attributes as they appear in the file.
     */
    private String wordName(String name) {
        return new StringBuffer().append(wordPrefix).append(":").append(name).toString();
    }

    /**
     * Replaces the document's namespace prefix of an element name with the standard one.
     */
    private String normalizeName(String qName, String localName) {
        // An empty qName falls back to the local name. A name without a prefix, or with a prefix
        // not listed here, is returned unchanged.
        String name = qName.length() > 0 ? qName : localName;
        int colon = name.indexOf(':');
        String prefix;
        String local;
        if (colon == -1) {
            prefix = "";
            local = name;
        } else {
            prefix = name.substring(0, colon);
            local = name.substring(colon + 1);
        }
        // If two of the document's prefixes are the same string, the first match here wins.
        if (prefix.equals(wordPrefix))
            return new StringBuffer().append("w:").append(local).toString();
        if (prefix.equals(officePrefix))
            return new StringBuffer().append("o:").append(local).toString();
        if (prefix.equals(vmlPrefix))
            return new StringBuffer().append("v:").append(local).toString();
        if (prefix.equals(w10Prefix))
            return new StringBuffer().append("w10:").append(local).toString();
        if (prefix.equals(amlPrefix))
            return new StringBuffer().append("aml:").append(local).toString();
        return name;
    }

    /**
     * Returns the name of an attribute with the document's namespace prefix replaced by the standard one.
     */
    private String attributeName(XmlAttributes attrs, int index) {
        String name = attrs.getQName(index);
        // Same mapping as normalizeName, applied to an attribute name.
        if (name.length() == 0)
            name = attrs.getLocalName(index);
        int colon = name.indexOf(':');
        if (colon == -1)
            return name;
        String prefix = name.substring(0, colon);
        String local = name.substring(colon + 1);
        if (prefix.equals(wordPrefix))
            return new StringBuffer().append("w:").append(local).toString();
        if (prefix.equals(officePrefix))
            return new StringBuffer().append("o:").append(local).toString();
        if (prefix.equals(vmlPrefix))
            return new StringBuffer().append("v:").append(local).toString();
        if (prefix.equals(w10Prefix))
            return new StringBuffer().append("w10:").append(local).toString();
        if (prefix.equals(amlPrefix))
            return new StringBuffer().append("aml:").append(local).toString();
        return name;
    }

    /**
     * Adds a font with the given name to the document's style sheet and returns the stored font.
     */
    private static FontNames createFont(WordMLReader reader, String name) {
        FontNames font = new FontNames();
        font.setName(name);
        font.setCharSet(0);
        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharSet(2);
        } else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharSet(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }
        // The font returned is the one the style sheet holds, looked up from the result of
        // addFont, not the local instance.
        return reader.reportDocument.getStyleSheet().getFont(reader.reportDocument.getStyleSheet().addFont(font));
    }

    /**
     * Reads the shading attributes into the background.
     *
     * @param skipAutoFlags true to not mark auto colors as auto on the background.
     */
    private void readShading(XmlAttributes attrs, Background background, boolean skipAutoFlags) {
        int count = 0;
        if (skipAutoFlags)
            count++;
        String themeColor = attrs.getAttrProp("w:themeColor");
        String themeTint = attrs.getAttrProp("w:themeTint");
        String themeShade = attrs.getAttrProp("w:themeShade");
        String themeFill = attrs.getAttrProp("w:themeFill");
        String themeFillShade = attrs.getAttrProp("w:themeFillShade");
        String themeFillTint = attrs.getAttrProp("w:themeFillTint");
        String color = attrs.getAttrProp(new StringBuffer().append(wordPrefix).append(":color").toString());
        String fill = attrs.getAttrProp(new StringBuffer().append(wordPrefix).append(":fill").toString());
        String val = attrs.getAttrProp(new StringBuffer().append(wordPrefix).append(":val").toString());
        // A clear pattern with an auto fill leaves the background untouched, without even setting
        // the pattern. val must be present, and fill must be present whenever val is "clear".
        if (val.equals("clear") && fill.equals("auto"))
            return;
        // A theme color always wins over w:color, and themeFill over w:fill. Tint is applied
        // before shade.
        if (themeColor != null) {
            ColorValue value = new ColorValue(theme.getColorFromClrMap(new StringBuffer().append("a:").append(themeColor).toString()));
            if (themeTint != null) {
                value.setThemeTint(themeTint);
                value.applyTint(themeTint);
            }
            if (themeShade != null) {
                value.setThemeShade(themeShade);
                value.applyShade(themeShade);
            }
            value.setThemeColor(themeColor);
            background.setFillColor(value);
        } else if (color != null) {
            if (color.equals("auto")) {
                background.setFillColor(ColorValue.AUTO_FOREGROUND);
                if (!skipAutoFlags)
                    background.setFillColorAuto();
            } else {
                // The hex value is RRGGBB, so "FF8000" becomes 255, 128, 0.
                int rgb = Integer.parseInt(color, 16);
                background.setFillColor(new ColorValue(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff));
            }
        }
        if (themeFill != null) {
            ColorValue value = new ColorValue(theme.getColorFromClrMap(new StringBuffer().append("a:").append(themeFill).toString()));
            if (themeFillTint != null) {
                value.setThemeTint(themeFillTint);
                value.applyTint(themeFillTint);
            }
            if (themeFillShade != null) {
                value.setThemeShade(themeFillShade);
                value.applyShade(themeFillShade);
            }
            value.setThemeColor(themeFill);
            background.setBackColor(value);
        } else if (fill != null) {
            if (fill.equals("auto")) {
                background.setBackColor(ColorValue.AUTO_BACKGROUND);
                if (!skipAutoFlags)
                    background.setBackColorAuto();
            } else {
                int rgb = Integer.parseInt(fill, 16);
                background.setBackColor(new ColorValue(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff));
            }
        }
        setShadingPattern(background, val);
    }

    /**
     * Style shading still stores the auto colors but does not flag the background as auto.
     */
    private void readStyleShading(XmlAttributes attrs, Background background) {
        readShading(attrs, background, true);
    }

    /**
     * Sets the shading percent or pattern for a w:val shading value.
     */
    private void setShadingPattern(Background background, String val) {
        // The hyphenated and camelCase spellings of each pattern map to the same value. Any other
        // value trips the assertion.
        if (val.equals("clear") || val.equals("nil"))
            background.setShadingPercent(0);
        else if (val.equals("solid"))
            background.setShadingPercent(10000);
        else if (val.equals("horz-stripe") || val.equals("horzStripe"))
            background.setBackPattern(7);
        else if (val.equals("vert-stripe") || val.equals("vertStripe"))
            background.setBackPattern(8);
        else if (val.equals("reverse-diag-stripe") || val.equals("reverseDiagStripe"))
            background.setBackPattern(9);
        else if (val.equals("diag-stripe") || val.equals("diagStripe"))
            background.setBackPattern(10);
        else if (val.equals("horz-cross") || val.equals("horzCross"))
            background.setBackPattern(11);
        else if (val.equals("diag-cross") || val.equals("diagCross"))
            background.setBackPattern(12);
        else if (val.equals("thin-horz-stripe") || val.equals("thinHorzStripe"))
            background.setBackPattern(1);
        else if (val.equals("thin-vert-stripe") || val.equals("thinVertStripe"))
            background.setBackPattern(2);
        else if (val.equals("thin-reverse-diag-stripe") || val.equals("thinReverseDiagStripe"))
            background.setBackPattern(3);
        else if (val.equals("thin-diag-stripe") || val.equals("thinDiagStripe"))
            background.setBackPattern(4);
        else if (val.equals("thin-horz-cross") || val.equals("thinHorzCross"))
            background.setBackPattern(5);
        else if (val.equals("thin-diag-cross") || val.equals("thinDiagCross"))
            background.setBackPattern(6);
        else if (val.startsWith("pct-"))
            background.setShadingPercent(Integer.parseInt(val.substring(4)) * 100);
        else if (val.startsWith("pct"))
            background.setShadingPercent(Integer.parseInt(val.substring(3)) * 100);
        else
            AssertException._assert(false);
    }

    private void readBorder(XmlAttributes effl, Border direction) {
        direction.setLegit();
        int subtype = 0;
        String attrProp = effl.getAttrProp("w:themeColor");
        // This loop runs once; break works as an early exit so a theme color takes priority over
        // w:color. Here shade is applied before tint.
        while (true) {
            if (attrProp != null) {
                ColorValue defByte = new ColorValue(theme.getColorFromClrMap(new StringBuffer().append("a:").append(attrProp).toString()));
                defByte.setThemeColor(attrProp);
                String string2 = effl.getAttrProp("w:themeShade");
                if (string2 != null) {
                    defByte.setThemeShade(string2);
                    defByte.applyShade(string2);
                }
                String string3 = effl.getAttrProp("w:themeTint");
                if (string3 != null) {
                    defByte.applyTint(string3);
                    defByte.setThemeTint(string3);
                }
                direction.setColor(defByte);
                break;
            }
            String string2 = effl.getAttrProp(new StringBuffer().append(this.wordPrefix).append(":color").toString());
            if (string2 != null) {
                if (string2.equals("auto"))
                    direction.getColor().setAuto(true, ColorValue.AUTO_FOREGROUND);
                else {
                    // The hex value is RRGGBB, as in readShading.
                    int thickness = Integer.parseInt(string2, 16);
                    direction.setColor(new ColorValue(thickness >> 16 & 0xff, thickness >> 8 & 0xff, thickness & 0xff));
                }
            }
            break;
        }
        // Multiplying before dividing keeps the fraction: w:sz 4 gives 4*20/8 = 10 twips. A
        // missing size sets the width to 0.
        String b = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":sz").toString());
        // w:sz is in eighths of a point
        if (b != null)
            direction.setRtfWidth((Integer.parseInt(b) * 20) / 8);
        else
            direction.setRtfWidth(0);
        // w:space is in points, so 4 gives 80 twips. Without it the spacing is left as it was.
        String string = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":space").toString());
        if (string != null)
            direction.setSpacing(Integer.parseInt(string) * 20);
        String string2 = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":shadow").toString());
        if (string2 != null) {
            Check.verify();
            direction.setShadowed(string2.equals("on"));
        }
        String string3 = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":val").toString());
        // w:val must be present. Any value not listed here becomes type 1.
        if (string3.equals("nil") || string3.equals("none"))
            subtype = 0;
        else if (string3.equals("thick"))
            subtype = 2;
        else if (string3.equals("double"))
            subtype = 4;
        else if (string3.equals("dotted"))
            subtype = 9;
        else if (string3.equals("dashed"))
            subtype = 11;
        else if (string3.equals("triple"))
            subtype = 8;
        else if (string3.equals("outset"))
            subtype = 7;
        else if (string3.equals("inset"))
            subtype = 6;
        else
            subtype = 1;
        direction.setType(subtype);
    }

    private static char toHorizontalAlign(String align) {
        if (align.equals("center"))
            return 'c';
        if (align.equals("right"))
            return 'r';
        if (align.equals("both"))
            return 'j';
        // Any value not listed, "left" included, gives 'l'.
        return 'l';
    }

    private static char toVerticalAlign(String align) {
        if (align.equals("center"))
            return 'c';
        if (align.equals("bottom"))
            return 'b';
        if (align.equals("both"))
            return 'j';
        // Any value not listed gives 't'. "both" maps to 'j' here as well.
        return 't';
    }

    /**
     * Builds the field elements for the current field code and restores the run and paragraph formatting
     * that was in effect before the field.
     */
    private void endField() {
        // list is the same list as pendingRuns, so the field elements added below are part of it.
        String code = currentPos().fieldCode.toString();
        LinkedList list = currentPos().pendingRuns;
        assignFromStyle();
        Element[] elements = ElementField.factory(reportDocument.getStyleSheet(), currentPos().charProps, code, list);
        for (int index = 0; index < elements.length; index++)
            currentPos().pendingRuns.add(elements[index]);
        int lookingForChar = 1;
        // The backward walk starts after the field elements have been appended, so they are
        // examined first.
        ListIterator iterator = list.listIterator(list.size());
        while (iterator.hasPrevious()) {
            Element element = (Element) iterator.previous();
            if (element instanceof ElementChar) {
                // Only the nearest ElementChar restores the run formatting, and only if just text,
                // link ends or mark ends lie between it and the end. Any other element stops the
                // search for a char.
                if (lookingForChar != 0) {
                    currentPos().runChar = new ElementChar((ElementChar) element);
                    applyRunChar();
                    lookingForChar = 0;
                }
                continue;
            }
            if (!(element instanceof ElementPara)) {
                if (!(element instanceof ElementText) && !(element instanceof ElementLinkEnd)
                        && !(element instanceof ElementMarkEnd))
                    lookingForChar = 0;
                continue;
            }
            // The walk stops at the nearest paragraph. Its style's char props, if the style
            // exists, replace the paragraph formatting.
            ElementPara para = (ElementPara) element;
            currentPos().paraChar = new ElementChar(reportDocument.getStyleSheet());
            if (para.getProps().getStyle().getValue() != null) {
                DifferentialStyleBuilder style = reportDocument.getStyleSheet().getStyle(para.getProps().getStyle().getValue());
                if (style != null)
                    currentPos().paraChar.assign(style.getCharProps(), 23);
            }
            break;
        }
    }

    /**
     * Converts a measurement with a pt, f, in or mm suffix to twips.
     */
    private static int toTwips(String value) {
        // A bare "0" has no unit, so it is handled before the suffix tests.
        if (value.equals("0"))
            return 0;
        // "12pt" gives 240 twips, "0.5in" gives 720 and "10mm" gives 566. Results are truncated
        // toward zero.
        if (value.endsWith("pt"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 20.0F);
        // An "f" value is divided by 33.375.
        if (value.endsWith("f"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 1)) / 33.375F);
        if (value.endsWith("in"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 1440.0F);
        if (value.endsWith("mm"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 56.692917F);
        // An unknown suffix trips the assertion and gives 0.
        AssertException._assert(false);
        return 0;
    }

    private int toWidthType(String widthType) {
        // "nil" is treated the same as "dxa". Any other unknown type trips the assertion and gives
        // 0.
        if (widthType.equals("nil") || widthType.equals("dxa"))
            return 3;
        if (widthType.equals("pct"))
            return 2;
        if (widthType.equals("auto"))
            return 1;
        AssertException._assert(false);
        return 0;
    }

    /**
     * Parses a cell range like "A1:C3".
     *
     * @return the top-left and bottom-right cells, or null if the range can't be parsed.
     */
    public static Point[] toCellRange(String range) {
        if (range != null && range.length() != 0) {
            int colon = range.indexOf(':');
            Point[] points = new Point[2];
            // Either half failing to parse makes the whole range null.
            points[0] = toCell(range.substring(0, colon));
            if (points[0] == null)
                return null;
            points[1] = toCell(range.substring(colon + 1));
            if (points[1] == null)
                return null;
            return points;
        }
        return null;
    }

    /**
     * Parses a cell name like "B7" into a zero-based (column, row) point.
     *
     * @return null if the name can't be parsed.
     */
    public static Point toCell(String name) {
        int pos = 0;
        int column = 0;
        // Letters count A=1 to Z=26 in base 26, so "AB7" builds 1*26+2=28 and returns column 27,
        // row 6. Every character before the first digit is folded in.
        for (; pos < name.length() && !Character.isDigit(name.charAt(pos)); pos++)
            column = column * 26 + (Character.toUpperCase(name.charAt(pos)) - 65 + 1);
        // A name with no digits, including an empty one, gives null.
        if (pos >= name.length())
            return null;
        try {
            return new Point(column - 1, Integer.parseInt(name.substring(pos)) - 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toRangeName(int row1, int column1, int row2, int column2) {
        return new StringBuffer().append(toCellName(row1, column1)).append(":").append(toCellName(row2, column2)).toString();
    }

    /**
     * Returns the name ("A1" style) of the cell at the zero-based row and column.
     */
    public static String toCellName(int row, int column) {
        StringBuffer buffer = new StringBuffer();
        column++;
        do {
            column--;
            // Bijective base 26 with no zero digit: column 0 is "A", 25 is "Z", 26 is "AA" and 27
            // is "AB". Decrementing before each digit is what makes 26 roll over to "AA" rather
            // than "BA".
            buffer.insert(0, (char) (65 + column % 26));
            column /= 26;
        } while (column > 0);
        // Rows are zero-based here, so toCellName(6, 27) gives "AB7".
        buffer.append(Integer.toString(row + 1));
        return buffer.toString();
    }

    private static boolean isSet(String value) {
        // Only these three values count as set. Anything else, "off" and "0" included, is false,
        // and a null value throws.
        return value.equals("on") || value.equals("1") || value.equals("true");
    }
}
