/*
 * Reads the XML parts of an XLSX package (workbook, styles, theme, worksheets, drawings and
 * document properties) into a ReportDocument by handing each XML tag to a small XlsxControl
 * object. A control's apply runs when its tag opens, addText receives the tag's text, and end runs
 * when the tag closes. Many apply methods push a tag-to-control map, so the tag's children are
 * looked up in the table for that nesting level. The controls share state only through fields of
 * the reader: the current position, current font, current drawing and picture, the section being
 * filled, and the static anchor values. An end handler therefore depends on what its own apply and
 * its child controls stored before it, while static helpers parse cell references, convert units,
 * pick paper sizes and choose a font slot for text.
 */
package net.evsavo.format.xlsx;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.ColorValue;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.DocumentPart;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementFieldNumPages;
import net.evsavo.document.ElementFieldPage;
import net.evsavo.document.ElementFieldPrintDate;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontNames;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.SheetInfo;
import net.evsavo.document.TabStop;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Worksheet;
import net.evsavo.document.XlsCellStyle;
import net.evsavo.document.XlsFont;
import net.evsavo.document.XlsStyleTable;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Check;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.CharsetUtil;
import net.evsavo.xmlreport.TextMeasure;
import java.util.Iterator;
import java.util.List;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.StyleInfo;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.ControlRegistry;
import java.awt.Color;
import net.evsavo.document.Background;
import net.evsavo.document.StringProperty;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.NumberFormatter;
import net.evsavo.xmlreport.ReportSettings;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementTableProps;
import net.evsavo.xmlreport.ReportSupport;

/**
 * Holds the mutable parse state that all the control classes below read and write; getContext()
 * supplies the document and style tables most controls fill.
 */
public class WorkbookStylesReader extends AbstractFormatReader {
    private static Map addCell;
    private static Map addRow;
    private static Map addTab;
    private static Map append;
    private static Map assignFromStyle;
    private static Map charAt;
    private static Map classMap;
    private static Map equals;
    private static Map getBackColor;
    private static Map getBottom;
    private static Map getBuiltInId;
    private static Map getCause;
    private static Map getCell;
    private static Map getChildren;
    private static Map getColor;
    private static Map getDiagonal;
    private static Map getElementBody;
    private static Map getFillColor;
    private static Map getFont;
    private static Map getFontHint;
    private static Map getFontSize;
    private static Map getForeColor;
    private static Map getHeight;
    private static Map getId;
    private static Map getItalic;
    private static Map getLast;
    private static Map getLeft;
    private static Map getLtr;
    private static Map getName;

    private DifferentialStyleBuilder getTop;
    private TableStyleProps getTrueNumCells;
    public ArrayList items;
    public TableStyle tableStyle;
    /**
     * Document whose style table getBuiltInId, getColor, getFillColor and getId read fonts and
     * cell formats from, and add new fonts to.
     */
    private ReportDocument getUnderline;
    private int getValue;
    private pptTheme getWidth;
    private SheetInfo indexOf;
    /**
     * Worksheet being read. Its text width places the header/footer tab stops in getColor, its
     * default row height sizes rows added by getDiagonal, and its column widths size cells added
     * by getFontSize.
     */
    private Worksheet isSet;
    private ElementTable iterator;
    private ArrayList length;
    private FontNames previous;
    /**
     * Border currently being filled; getChildren stores its argument here before applying the
     * style attribute to it.
     */
    private Border put;
    private ElementBlock setCellType;
    /**
     * Picture whose bitmap type getCell sets from the file extension found in setLocation.
     */
    private ElementPict setFilename;
    private ExcelDrawing setLegit;
    private String setLocation;
    private boolean setType;

    /**
     * Package used to turn relationship ids (r:id, r:embed) into part targets and to read part
     * bytes; the drawing, hyperlink and blip controls resolve their ids through it.
     */
    OpcPackage relations;

    private String currentValue = "";

    /**
     * Static, so every reader shares one measuring helper; defaultCellHeight uses it to measure
     * the Normal font.
     */
    private static TextMeasure toString = new TextMeasure();

    private static int defaultWidth;

    private static int colIndex;

    private static int cellDepth = 0;

    private static int borderIndex = 0;

    /**
     * Page widths in twips, paired by index with fontSizeScale, which closestPaperSize reads as
     * the matching heights; entry i describes paper size number i + 1.
     */
    private static final int[] pageWidths = { 12240,
             12240,
             15840,
             24480,
             12240,
             7920,
             10440,
             16838,
             11906,
             11906
    };

    /**
     * closestPaperSize reads this as the page height paired with pageWidths at the same index, so
     * both arrays must keep the same length and order.
     */
    private static final int[] fontSizeScale = { 15840,
             15840,
             24480,
             15840,
             20160,
             12240,
             15120,
             23811,
             16838,
             16838
    };

    /**
     * One picture anchored between two sheet cells. excel_fromControl fills fromCell and the
     * picture's left/top offsets, excel_toControl fills toCell and extentPoint (the offsets inside
     * the end cell), and excel_drawingControl later turns these into a display size and places the
     * picture in the start cell. Each point holds the 0-based column in x and the 0-based row in
     * y.
     */
    private static class ExcelDrawing {
        public String name;
        public ElementPict picture = new ElementPict();
        public Point fromCell;
        public Point toCell;
        public Point extent;
        public Point extentPoint;

        /**
         * Starts every point at the origin, so a drawing whose from or to tags are missing still
         * has numbers rather than null points.
         */
        public ExcelDrawing() {
            picture.setPosFromX(1);
            picture.setPosFromY(1);
            fromCell = new Point(0, 0);
            toCell = new Point(0, 0);
            extent = new Point(0, 0);
            extentPoint = new Point(0, 0);
        }
    }

    /**
     * Takes a width that is in EMUs and convert it RTF's twips.
     *
     * @param emu width in EMUs.
     * @return width in RTFs twips.
     */
    private static int getCause(float emu) {
        // Rounds half up, using 914400 EMUs and 1440 twips per inch. For example, 457200 EMUs
        // gives 457200 * 1440 / 914400 = 720, plus 0.5, truncated to 720; 1000 EMUs gives 1.575 +
        // 0.5, truncated to 2.
        int twip = (int) (emu * 1440.0F / 914400.0F + 0.5F);
        return twip;
    }

    /**
     * Adds the built-in style with this id if the document does not have it yet.
     */
    private void getBuiltInId(String xmlns, int builtInId) {
        // Returns at once when a style with this built-in id already exists, so repeated calls
        // never add duplicates; a new style takes its name from the xmlns argument.
        if (getContext().getStyles().findByBuiltInId(builtInId) != null) return;
        DifferentialStyleBuilder di = new DifferentialStyleBuilder(getContext());
        Check.trap();
        String name = xmlns;
        di.setName(name);
        di.setBuiltInId(builtInId);
        di.setBuiltIn(true);
        di.initDefaults();
        Check.trap(di.getCharProps().getFontSize(0).getValue() != 20);
        // Size slots 0 and 1 are both forced to 20 after initDefaults, whatever the defaults set.
        di.getCharProps().getFontSize(0).setValue(20);
        di.getCharProps().getFontSize(1).setValue(20);
        // The style's font follows the document's default character font in slot 3. When that name
        // is not yet in the font table, getId first registers it with family, pitch and charset,
        // so the name set below refers to a table entry.
        String fn = getUnderline.getStyles().getDefaultCharProps().getFont(3).getValue();
        Check.trap(fn == null);
        FontNames ff = getUnderline.getStyles().findFont(fn);
        if (ff == null)
            ff = getId(this, fn);
        di.getCharProps().getFont(3).setValue(ff.getName());
        getContext().getStyles().addStyle(di);
    }

    /**
     * Determine the most appropriate font index for this text in this character run.
     */
    public static int findFontIndex(String fullText, ElementChar context) {
        // Picks one of the run's five font slots (0 to 4), then falls back so the returned slot
        // has a name whenever the chosen slot, slot 3 or slot 4 has one. Example: CharsetUtil
        // returns 1, slot 1 is empty and slot 3 holds Arial, so 3 is returned; if slots 1, 3 and 4
        // are all empty, 1 is still returned.
        int fontTodoIndx;
        // Short-cut: a left-to-right run with Times New Roman in slot 2 and the same non-null name
        // in slots 3 and 4 uses slot 3 without scanning the text. Every other run asks CharsetUtil
        // which slot suits the text, direction and font hint, with a fixed EN-US locale and CP1252
        // code page.
        if (context.getLtr().getValue() && context.getFont(2).getValue() != null && context.getFont(2).getValue().equals("Times New Roman") && context.getFont(3).getValue() != null && context.getFont(4).getValue() != null && context.getFont(3).getValue().equals(context.getFont(4).getValue()))
            fontTodoIndx = 3;
        else
            fontTodoIndx = CharsetUtil.getFontIndex(fullText, context.getLtr().getValue(), context.getFontHint().getValue(), "EN-US", "CP1252");

        // see if it is here
        if (context.getFont(fontTodoIndx).getValue() != null && context.getFont(fontTodoIndx).getValue().length() > 0)
            return fontTodoIndx;

        // if not return the main text font - hopefully it is already there
        if (context.getFont(3).getValue() != null && context.getFont(3).getValue().length() > 0)
            return 3;
        if (context.getFont(4).getValue() != null && context.getFont(4).getValue().length() > 0)
            return 4;

        // if we still can't find the font use the one searched for
        return fontTodoIndx;
    }

    // bitmap type from the file extension of the picture location
    private void getCell() {
        // Uses the text after the last dot as the type name, so "xl/media/image1.png" gives "png";
        // a location with no dot gets bitmap type 0.
        int l = setLocation.lastIndexOf('.');
        if (l == -1)
            setFilename.setBitmapType(0);
        else
            setFilename.setBitmapType(HtmlImage.stringToTypeNoError(setLocation.substring(l + 1)));
    }

    /**
     * Applies a border element's style attribute. With no style attribute the border is only
     * stored in put and is otherwise left unchanged.
     */
    private void getChildren(XmlAttributes attrs, Border border) {
        append(getBottom);
        put = border;
        String stylename = attrs.getValue("style");
        if (stylename == null)
            return;
        put.setLegit();
        // Any style present makes the border type 1 and then picks a width: thin gives 20, thick
        // gives 80, and any other style such as medium or dashed gives 40. double instead switches
        // the type to 4 and keeps whatever width the border already had.
        put.setType(1);
        if (stylename.equals("thin"))
            put.setRtfWidth(20);
        else if (stylename.equals("thick"))
            put.setRtfWidth(80);
        else if (stylename.equals("double"))
            put.setType(4);
        else
            put.setRtfWidth(40);
        put.setLegit();
    }

    /**
     * Find a default cell height by finding the "Normal" font and return the height of that font.
     */
    public static float defaultCellHeight(XlsStyleTable styleSheet) {
        // built-in id 0 is the "Normal" style.
        for (int i = 0; i < styleSheet.getNumCellStyles(); i++) {
            // Only the first cell style whose built-in id is 0 is used, because the loop either
            // returns or breaks on it.
            XlsCellStyle xfStyle = styleSheet.getCellStyle(i);
            if (xfStyle.getBuiltInId() != 0)
                continue;
            // The style's id indexes a cell format, and that format's font value is an index into
            // the stylesheet's font list.
            XlsFont normFont = styleSheet.getXlsFont(styleSheet.getCellFormat(xfStyle.getId()).getFont().getValue());
            try {
                // Measures the digit "0" at half the stored font size (excel_szControl stores
                // sizes doubled) and multiplies the result by 20. A measured width of 7 returns
                // 140.
                return toString.measureWidth(normFont.getFont().getName(), normFont.getSize().getValue() / 2.0F, normFont.getFont().getFontStyle(), "0") * 20.0F;
            } catch (IOException e) {
            }
            // A measuring failure is swallowed, and the loop stops, so the fixed fallback below is
            // returned instead of another style being tried.
            break;
        }
        Check.trap();
        // Reached when no cell style has built-in id 0 or when the measurement threw.
        return 111.5f;
    }

    /**
     * Builds a paragraph part from an Excel header/footer format string, in which &L, &C and &R
     * start the left, center and right sections and other &-codes set formatting or insert fields.
     * The new part must hold a paragraph at index 0 and a run at index 1, as the casts require. It
     * gets a center and a right tab stop, then receives tabs, text, fields and runs in reading
     * order. Example: "Page &P" has no section code, so a center tab and run are added, then the
     * text "Page " and a PAGE field.
     */
    private DocumentPart getColor(String preFormat) {
        DocumentPart retVal = new DocumentPart(getUnderline);
        retVal.setRtf(true);
        ElementPara para = (ElementPara) retVal.getElements().get(0);

        // tab stops for the center and right sections.
        para.getProps().addTab(isSet.getTextWidth() / 2, 'c', ' ');
        para.getProps().addTab(isSet.getTextWidth(), 'r', ' ');
        // chr is the run that formatting codes change. It is replaced whenever a section starts or
        // literal text is added, so earlier text keeps the formatting it already had.
        ElementChar chr = (ElementChar) retVal.getElements().get(1);

        // section we are in: -1 none yet, 0 left, 1 center, 2 right.
        int tabPosition = -1;
        int tab;
        // lastpos is the index just past the last consumed code; text from lastpos up to the next
        // '&' is literal.
        int lastpos = 0;
        while (true) {
            tab = preFormat.indexOf('&', lastpos);
            Check.trap(tab >= preFormat.length() - 1);
            // Before any section code, text belongs to the center section. A center tab is
            // inserted when the first '&' is not at the start, when the string has no '&' at all,
            // or when it starts with an '&' not followed by L, C or R. So "&LLeft" skips this
            // step, while "Title" is centered.
            if (tabPosition == -1 && (tab != 0 || (preFormat.length() > 1 && preFormat.charAt(1) != 'L' && preFormat.charAt(1) != 'C' && preFormat.charAt(1) != 'R'))) {
                retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth() / 2, 'c', ' ')));
                retVal.addElement(chr = new ElementChar(para));
                tabPosition = 1;
            }
            // The loop stops when no '&' remains or when the '&' is the last character; such a
            // trailing '&' is then kept as literal text by the tail step below.
            if (tab == -1 || tab >= preFormat.length() - 1)
                break;
            // Literal text before this code is added under the current run. A run built from chr
            // is then appended and becomes chr, so the code that follows affects only text after
            // it. A center tab is added first if no section has started.
            if (lastpos < tab) {
                if (tabPosition == -1) {
                    retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth() / 2, 'c', ' ')));
                    tabPosition = 1;
                }
                retVal.addElement(new ElementText(preFormat.substring(lastpos, tab)));
                retVal.addElement(chr = new ElementChar(chr));
            }
            boolean done1 = false;
            // Each recognised letter sets lastpos just past what it consumed and sets done1, which
            // keeps the font-size and unknown-code handling below from running.
            switch (preFormat.charAt(tab + 1)) {
                case '\"':
                    // change font
                    int end = preFormat.indexOf('"', tab + 2);
                    // For &"name,style" the text between the quotes is split at the first comma,
                    // so "Arial,Bold" gives font Arial and style Bold. A closing quote is
                    // required: without one, indexOf returns -1 and substring throws. lastpos
                    // moves past the closing quote.
                    String fontName = preFormat.substring(tab + 2, end).trim();
                    String font_style = null;
                    int comma = fontName.indexOf(',');
                    if (comma != -1) {
                        font_style = fontName.substring(comma + 1);
                        fontName = fontName.substring(0, comma).trim();
                        // A name of at most one character before the comma, such as "-,Bold",
                        // leaves the font unchanged and applies only the style.
                        if (fontName.length() <= 1)
                            fontName = null;
                    }

                    // Unknown font names are first added to the document's font table, so slot 3
                    // always names a table entry.
                    if (fontName != null) {
                        FontNames fn = getUnderline.getStyles().findFont(fontName);
                        if (fn == null) {
                            fn = new FontNames();
                            fn.setName(fontName);
                            fn = getUnderline.getStyles().getFontAt(getUnderline.getStyles().addFont(fn));
                        }
                        chr.getFont(3).setValue(fn.getName());
                    }
                    // Style names are compared in lower case. Any style other than regular, bold,
                    // italic or bold italic leaves bold and italic as they were.
                    if (font_style != null) {
                        font_style = font_style.toLowerCase();
                        if (font_style.equals("regular")) {
                            chr.getBold(0).setValue(false);
                            chr.getItalic(0).setValue(false);
                        } else if (font_style.equals("bold")) {
                            chr.getBold(0).setValue(true);
                            chr.getItalic(0).setValue(false);
                        } else if (font_style.equals("italic")) {
                            chr.getBold(0).setValue(false);
                            chr.getItalic(0).setValue(true);
                        } else if (font_style.equals("bold italic")) {
                            chr.getBold(0).setValue(true);
                            chr.getItalic(0).setValue(true);
                        }
                    }

                    lastpos = end + 1;
                    done1 = true;
                    break;

                case 'A': // sheet name
                    // &A inserts the sheet name as plain text at the current position.
                    retVal.addElement(new ElementText(isSet.getSheetName()));
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                // &B only turns bold on; unlike &S, &X and &Y it does not toggle.
                case 'B':
                    chr.getBold(0).setValue(true);
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'C':
                    // &C and &R only move forward: a section that is already current or already
                    // passed adds no tab, so a second &C adds nothing. The new run is built from
                    // the paragraph rather than from chr.
                    if (tabPosition < 1) {
                        retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth() / 2, 'c', ' ')));
                        retVal.addElement(chr = new ElementChar(para));
                        tabPosition = 1;
                    }
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'D':
                    // &D and &T insert PRINTDATE fields with a fixed date or time format, each
                    // with fixed placeholder text as the field body.
                    ElementFieldPrintDate field1 = new ElementFieldPrintDate("PRINTDATE  \\@ \"M/d/yyyy\"  \\* MERGEFORMAT", null);
                    field1.getElementBody().add(new ElementText("01/01/2007"));
                    retVal.addElement(field1);
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'E': // double underline
                    Check.trap();
                    chr.getUnderline().setValue(2);
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'F':
                case 'G':
                case 'H':
                case 'O':
                case 'Z':
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'I':
                    Check.trap();
                    chr.getItalic(0).setValue(true);
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'K': // text color RRGGBB
                    // &K takes exactly the next six characters as an RRGGBB color; "&KFF0000" sets
                    // the run's color, and lastpos jumps eight characters past the '&'.
                    chr.getForeColor().setValue(new ColorValue(preFormat.substring(tab + 2, tab + 8)));
                    done1 = true;
                    lastpos = tab + 8;
                    break;
                case 'L':
                    // &L marks the left section only when no section has started yet, and it
                    // inserts no tab; after a center or right code it changes nothing.
                    if (tabPosition < 0)
                        tabPosition = 0;
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'N':
                    LinkedList list = new LinkedList();
                    // &N and &P insert NUMPAGES and PAGE fields whose body text is "1".
                    list.add(new ElementText("1"));
                    ElementFieldNumPages field = new ElementFieldNumPages("NUMPAGES", list);
                    retVal.addElement(field);
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'P':
                    LinkedList list1 = new LinkedList();
                    list1.add(new ElementText("1"));
                    retVal.addElement(new ElementFieldPage("PAGE", list1));
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'R':
                    if (tabPosition < 2) {
                        retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth(), 'r', ' ')));
                        retVal.addElement(chr = new ElementChar(para));
                        tabPosition = 2;
                    }
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'S': // toggle strikethrough
                    // &S, &X and &Y toggle, so a second identical code turns the effect off again.
                    chr.getStrikeThrough().setValue(chr.getStrikeThrough().getValue() == 0 ? 1 : 0);
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'T':
                    ElementFieldPrintDate field2 = new ElementFieldPrintDate("PRINTDATE  \\@ \"h:mm:ss am/pm\"  \\* MERGEFORMAT", null);
                    field2.getElementBody().add(new ElementText("1:01:01 AM"));
                    retVal.addElement(field2);
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'U': // set underline
                    chr.getUnderline().setValue(1);
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'X':
                    chr.getSuperscript().setValue(!chr.getSuperscript().getValue());
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'Y':
                    chr.getSubscript().setValue(!chr.getSubscript().getValue());
                    lastpos = tab + 2;
                    done1 = true;
                    break;
            }
            // A code that no case above handled is either a font size or an unknown code.
            if (!done1) {
                // font size
                if (Character.isDigit(preFormat.charAt(tab + 1))) {
                    // Reads all digits after the '&'; "&14" sets size slot 0 to 28, twice the
                    // number written.
                    int sl = tab + 1;
                    while (sl < preFormat.length()) {
                        if (!Character.isDigit(preFormat.charAt(sl)))
                            break;
                        sl++;
                    }
                    chr.getFontSize(0).setValue(Integer.parseInt(preFormat.substring(tab + 1, sl)) * 2);
                    lastpos = sl;
                }
                else {
                    Check.trap();
                    // An unknown code consumes only the '&', so its letter is read as literal text
                    // on the next pass; "&Qx" yields the text "Qx".
                    lastpos = tab + 1;
                }
            }
        }
        // Text after the last code is added as it stands. Trailing runs with no content after them
        // are then removed, so the part does not end in an empty run.
        if (lastpos < preFormat.length())
            retVal.addElement(new ElementText(preFormat.substring(lastpos)));

        // remove empty elements at end
        while (retVal.getElements().size() > 0 && retVal.getElements().getLast() instanceof ElementChar)
            retVal.getElements().removeLast();

        return retVal;
    }

    /**
     * Figure out which paper size is closest in size and return it's index + 1.
     *
     * @param width  page width (in twips).
     * @param height page height (in twips).
     * @return page size number (1 based).
     */
    public static int closestPaperSize(int width, int height) {
        // Scores each entry by the sum of the absolute width and height differences. An exact
        // match returns at once, and on a tie the earlier entry wins because only a strictly
        // smaller distance replaces best. Example: 12240 by 15840 matches entry 0 exactly and
        // returns 1.
        int retVal = 1;
        int best = Integer.MAX_VALUE;
        for (int ii = 0; ii < fontSizeScale.length; ii++) {
            int dist = Math.abs(width - pageWidths[ii]) + Math.abs(height - fontSizeScale[ii]);
            if (dist == 0)
                return ii + 1;
            if (dist < best) {
                best = dist;
                retVal = ii + 1;
            }
        }
        return retVal;
    }

    // append empty rows until the table has numRows rows
    private void getDiagonal(int numRows) {
        // Each new row stores the sheet's default height negated; excel_drawingControl sums row
        // heights with Math.abs, so the sign does not change picture sizes there.
        while (addTab().table.getNumRows() < numRows) {
            addTab().row = new ElementRow();
            addTab().row.getProps().getHeight().setValueNoDirty(-isSet.getDefaultRowHeight().getValue());
            addTab().table.addRow(addTab().row);
        }
    }

    // pad every row with empty cells up to numCols columns
    private void getElementBody(int numCols) {
        // Pads every row of addTab().table to numCols columns, counting a merged cell by the
        // number of columns it spans. Example: with numCols 5, a row whose two cells span 1 and 3
        // columns gets one more cell.
        for (int rowIndex = 0; rowIndex < addTab().table.getNumRows(); rowIndex++) {
            // addTab().row must point at the row being padded, because getFontHint appends through
            // getFontSize to that row and sizes the new cell from its current cell count.
            addTab().row = addTab().table.getRow(rowIndex);
            int missing = numCols;
            for (int cellIndex = 0; cellIndex < addTab().row.getNumCells(); cellIndex++) {
                missing -= addTab().row.getCell(cellIndex).getNumHorzMerge();
            }
            while (missing-- > 0) {
                getFontHint();
            }
        }
    }

    /**
     * Copies a cell format's font onto a run: the size into slots 0 to 2, the name into all five
     * font slots, and the color only when the font has one set, so an unset font color leaves the
     * run's color alone.
     */
    private void getFillColor(ElementChar chr, int styleIndex) {
        int fontIndex = getUnderline.getStyles().getXlsStyles().getCellFormat(styleIndex).getFont().getValue();
        XlsFont font = getUnderline.getStyles().getXlsStyles().getXlsFont(fontIndex);
        for (int n = 0; n < 3; n++) {
            chr.getFontSize(n).setValue(font.getSize().getValue());
        }
        for (int n = 0; n < 5; n++) {
            chr.getFont(n).setValue(font.getFont().getName());
        }
        if (font.getColor().isSet()) {
            chr.getForeColor().setValue(font.getColor().getValue());
        }
    }

    /**
     * getFont and getFontHint both add a fresh empty cell to the current row through getFontSize
     * and return it.
     */
    private ElementCell getFont() {
        return getFontSize(new ElementCell());
    }

    private ElementCell getFontHint() {
        return getFontSize(new ElementCell());
    }

    // set up the cell with the column's width and add it to the current row
    private ElementCell getFontSize(ElementCell cell) {
        cell.setCellType(5);
        cell.getProps().setWidthUnits(3);
        cell.getProps().getWrapText().setValueNoDirty(false);
        // The new cell takes the width of the worksheet column at index getTrueNumCells. Columns
        // beyond the worksheet's list get 1057, the same fallback excel_drawingControl adds for
        // such columns.
        int trueNumCells = addTab().row.getTrueNumCells();
        if (trueNumCells < isSet.getNumColumns()) {
            cell.getProps().setWidth(isSet.getColumn(trueNumCells).getWidth());
        } else {
            cell.getProps().setWidth(1057);
        }
        addTab().row.addCell(cell);
        return cell;
    }

    /**
     * Returns the last element of addTab().elements, or null when that list is empty, so callers
     * must check for null.
     */
    private Element getForeColor() {
        if (addTab().elements.size() == 0)
            return null;
        return (Element) addTab().elements.getLast();
    }

    /**
     * Prefers the local name and uses xlns only when local is empty; local must not be null.
     */
    private String getHeight(String local, String xlns) {
        return local.length() > 0 ? local : xlns;
    }

    /**
     * Case-sensitive: "on", "1" and "true" are true, while "TRUE", "0" or "off" are false; s must
     * not be null.
     */
    private static boolean getItalic(String s) {
        return s.equals("on") || s.equals("1") || s.equals("true");
    }

    /**
     * Parse a cell reference (e.g., C3) into a 0 based column and row.
     *
     * @return null if not a valid cell reference, otherwise the cell location (0 based).
     */
    public static Point parseCellRef(String cellName) {
        Point p = new Point();
        int col = 0;
        int i;
        // Every character before the first digit is read as a base-26 digit with A=1. "AB12" gives
        // col 1, then 1 * 26 + 2 = 28, returned as x 27 and y 11.
        for (i = 0; i < cellName.length(); i++) {
            if (Character.isDigit(cellName.charAt(i)))
                break;
            col = col * 26 + (Character.toUpperCase(cellName.charAt(i)) - 'A' + 1);
        }
        // A reference with no digit, such as "AB", has no row and returns null. A row part that is
        // not a plain integer, such as "1B" in "A1B", also returns null.
        if (i >= cellName.length())
            return null;
        int row = 0;
        try {
            row = Integer.parseInt(cellName.substring(i));
        } catch (NumberFormatException e) {
            return null;
        }

        // Both parts become 0 based, so "A1" gives (0, 0); a row written as 0 would give -1.
        p.setLocation(col - 1, row - 1);
        return p;
    }

    /**
     * Convert a cell reference into a point with a 1 based column and the row number as written.
     */
    public static Point parseCellLocation(String cell) {
        String upper = cell.toUpperCase();
        int col = 0;
        int pow = 1;
        int i;
        int startRow = 0;
        // Scans right to left, so startRow ends at the leftmost digit and each letter is weighted
        // by a growing power of 26. "AB12" gives col 2 + 1 * 26 = 28 and row 12; unlike
        // parseCellRef, the column stays 1 based and the row stays as written.
        for (i = upper.length() - 1; i >= 0; i--) {
            if (Character.isDigit(upper.charAt(i)))
                startRow = i;
            else if (Character.isLetter(upper.charAt(i))) {
                col = col + (upper.charAt(i) - 'A' + 1) * pow;
                pow = pow * 26;
            }
        }

        Point loc = new Point();
        // A reference with no digit leaves startRow at 0, so the whole string is parsed as the row
        // and Integer.parseInt throws NumberFormatException.
        loc.setLocation(col, Integer.parseInt(upper.substring(startRow)));
        return loc;
    }

    /**
     * Parse a range (e.g., D5:E6) and return a length 2 array with the start and end cells (0 based).
     *
     * @param ref range (e.g., D5:E6) to parse.
     * @return null if an invalid cell, otherwise the start and end cells (0 based).
     */
    public static Point[] parseAreaRef(String ref) {
        if (ref == null || ref.length() == 0)
            return null;
        // ref must contain a colon: for a single cell such as "A1", indexOf returns -1 and
        // substring(0, -1) throws, which is why dimensionControl checks for the colon before
        // calling. Example: "D5:E6" gives (3, 4) and (4, 5).
        int colon = ref.indexOf(':');
        Point[] area = new Point[2];
        area[0] = parseCellRef(ref.substring(0, colon));
        if (area[0] == null)
            return null;
        area[1] = parseCellRef(ref.substring(colon + 1));
        if (area[1] == null)
            return null;
        return area;
    }

    /**
     * Add a font with family, pitch and charset set for a few well-known font names.
     */
    private static FontNames getId(WorkbookStylesReader reader, String fontName) {
        // Registers a new font entry and returns the table's entry at the index addFont reports,
        // not the local object.
        FontNames font = new FontNames();
        font.setName(fontName);
        // Charset is 0 unless the name is Symbol (2) or MS Mincho (128). Names not listed get the
        // same family and pitch as Arial.
        font.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (fontName.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharset(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }
        return reader.getUnderline.getStyles().getFontAt(reader.getUnderline.getStyles().addFont(font));
    }

    // tag to control maps, one for each level of the sheet being parsed
	private static Map worksheetControls;
	private static Map sheetLevelControls;
	private static Map sheetDataControls;
	private static Map rowControls;
	private static Map cellControls;
	private static Map inlineStringControls;
	private static Map richRunControls;
	private static Map colsControls;
	private static Map mergeCellsControls;
	private static Map hyperlinksControls;
	private static Map headerFooterControls;
	private static Map rowBreaksControls;
	private static Map colBreaksControls;
	private static Map drawingControls;
    /**
     * Created on first use by tableControl and reused for later tables.
     */
    private DifferentialStyleBuilder styleBuilder;
    public ArrayList drawings;
    // width of a digit in the default font, in twips
    private int digitWidth;
    /**
     * Theme that clrScheme_srgbClrControl and clrScheme_sysClrControl add colors to;
     * themeElementsControl.end hands it to the document.
     */
    private pptTheme theme;
    private boolean inCell;
    private StyleInfo styleInfo;
    /**
     * Table of the sheet being read, set by excel_sheetDataControl. The break, merge, hyperlink
     * and drawing controls index its rows and cells, so they need the sheet data's rows to exist
     * already.
     */
    private ElementTable sheet;
    // temp while processing break tags
    private ArrayList colBreaks;
    private Map cellStyles;
    private Point cellRef;
    private List excelDrawings;
    // depth of nested sheets
    private int sheetLevel;
    // text of the header/footer being read
	private String headerFooterText = "";
	/**
	 * Bit 1 decides whether a sheet named WR_DATA is read at all (sheetControl) and whether its
	 * first-column text becomes the document's plain text (excel_sheetDataControl.end).
	 */
	protected int flags;
	private String lastFormula = "";
    private static ControlRegistry registry = new ControlRegistry();
    private static int sheetCount;
    private static int rowCount;
    private static int cellCount;
    private static int drawingCount;
    // an XLSX worksheet has at most 16384 columns (A through XFD)
    private static final int MAX_SHEET_COLUMNS = 16384;
    /**
     * Base control whose hooks do nothing; each subclass overrides only the hooks its tag needs,
     * so a subclass that overrides only apply ignores the tag's text and its closing.
     */
    private static class XlsxControl
    {
        // called when the tag starts
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs) throws WordMLException
        {
        }

        // called with the text inside the tag
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
        }

        // called when the tag ends
        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
        }

    }
    /**
     * Opens a sheet table. It saves the current position, starts a new table one level deeper than
     * sheetLevel, makes that table src.sheet and pushes the sheetData tag map.
     */
    private static class excel_sheetDataControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // pushPos saves the current position before pos.table is replaced; end calls popPos
            // and adds the finished table to the body of the restored position.
            src.pushPos(src.pos);
            src.pos.table = new ElementTable();
            src.pos.tableProps = src.pos.table.getProps();
            src.pos.cellList = new ArrayList();
            src.pos.table.setLevel(src.sheetLevel + 1);
            src.sheet = src.pos.table;

            src.pushControls(WorkbookStylesReader.sheetDataControls);
            src.sheetLevel++;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            ElementTable table = src.pos.table;
            // For the WR_DATA sheet read under flag bit 1, the text of each row's first cell is
            // concatenated with no separator into the document's plain text. Non-text elements are
            // skipped, and an empty result leaves the plain text unchanged.
            if (src.section.getMode().equals("WR_DATA") && (src.flags & 1) != 0)
            {
                StringBuffer toString = new StringBuffer();
                for (int r = 0; r<table.getNumRows(); r++)
                {
                    for (Iterator itr = table.getRow(r).getCell(0).iterator(); itr.hasNext(); )
                    {
                        Element ele = (Element) itr.next();
                        if (ele instanceof ElementText)
                            toString.append(((ElementText) ele).getText());
                    }
                }
                if (toString.length() > 0)
                    src.context.getDocument().setPlainText(toString.toString());
            }

            src.popPos();
            src.pos.body.add(table);

            src.sheetLevel--;
            // Runs only when the outermost sheet closes: trailing rows with no cells are deleted,
            // the widest row sets the section's column count, and shorter rows are padded.
            // Example: rows of 3, 5 and 0 cells lose the last row, maxCols becomes 5 and the first
            // row gets two empty cells.
            if (src.sheetLevel == 0)
            {
                // remove any empty rows at bottom
                for (int r = table.getNumRows() - 1; r>=0 && table.getRow(r).getNumCells() <= 0; r--)
                    table.deleteRows(r, 1);

                int maxCols = 0;
                for (int r = 0; r<table.getNumRows(); r++)
                    maxCols = Math.max(maxCols, table.getRow(r).getNumCells());
                src.section.setColumnCount(maxCols);
                for (int r = 0; r<table.getNumRows(); r++)
                {
                    src.pos.row = table.getRow(r);
                    while (src.pos.row.getNumCells() < maxCols)
                        src.addEmptyCell();
                }
            }
        }

    }
    /**
     * Places every collected drawing whose part name matches this drawing relationship into the
     * sheet table, sizing each picture from its anchor cells and offsets.
     */
    private static class excel_drawingControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // The r:id target is resolved against "xl/worksheet" and normalized, so it can be
            // compared with the part names excel_twoCellAnchorControl stored in ExcelDrawing.name.
            String val = xAttrs.get("r:id");
            String val2 = PathUtil.normalize(PathUtil.resolve("xl/worksheet", src.relations.getRelationship((Object) val).getTarget()));

            for (Iterator itr = src.sheetDrawings.iterator(); itr.hasNext();)
            {
                ExcelDrawing drawing = (ExcelDrawing) itr.next();

                if (!drawing.name.equals(val2))
                {
                    Check.trap();
                    continue;
                }

                ElementTable sheet = src.sheet;
                src.pos.table = sheet;
                // Called with the to-cell's row and column plus one before the loops below read
                // rows up to toCell.y and the cell at fromCell.
                src.ensureRows(drawing.toCell.y + 1);
                src.ensureColumns(drawing.toCell.x + 1);

                // Height is the end offset minus the picture's top offset, times 15 (1440 twips
                // per inch over 96 pixels, the factor excel_colControl also uses), plus the full
                // height of every row from fromCell.y up to but not including toCell.y. Example:
                // top 10, end offset 20 and rows of 300 and -255 give 150 + 300 + 255 = 705.
                int height = (drawing.extentPoint.y - drawing.picture.getTop()) * 15;
                for (int r = drawing.fromCell.y; r < drawing.toCell.y; r++)
                    height += Math.abs(sheet.getRow(r).getProps().getHeight().getValue());
                drawing.picture.setDisplayHeight(height);

                // Width is found the same way across columns fromCell.x up to toCell.x, using
                // section column widths and 1057 for columns past the section's list.
                int width = (drawing.extentPoint.x - drawing.picture.getLeft()) * 15;
                ElementRow row = sheet.getRow(drawing.fromCell.y);
                for (int c = drawing.fromCell.x; c < drawing.toCell.x; c++)
                {
                    if (c < src.section.getNumColumns())
                        width += src.section.getColumn(c).getWidth();
                    else
                        width += 1057;
                }
                drawing.picture.setDisplayWidth(width);

                // The start column is mapped through row.getColIndex rather than used directly as
                // a cell index.
                ElementCell cell = row.getCell(row.getColIndex(drawing.fromCell.x));
                LinkedList body = cell.getBody();
                // Gives the cell a leading paragraph and run when its body does not already start
                // with them, so the picture can then be inserted at index 2, right after them.
                if (body.size() < 2 || !(body.get(0) instanceof ElementPara) || !(body.get(1) instanceof ElementChar))
                {
                    src.pos.para = new ElementPara(src.context.getDocument());
                    cell.addBody(src.pos.para);
                    src.pos.ch = new ElementChar(src.pos.para);
                    cell.addBody(src.pos.ch);
                }
                // The anchor offsets are reduced by the cell's left and top padding before the
                // picture is inserted.
                drawing.picture.setLeft(drawing.picture.getLeft() - cell.getProps().getPadLeft().getValue());
                drawing.picture.setTop(drawing.picture.getTop() - cell.getProps().getPadTop().getValue());

                body.add(2, drawing.picture);
            }
        }

    }
    private static class col_brkControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Break ids are 1 based, so "5" is stored as 4; the list belongs to the enclosing
            // colBreaks element.
            String id = xAttrs.get("id");
            src.colBreaks.add(new Integer(Integer.parseInt(id) - 1));
        }

    }
    private static class excel_colBreaksControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Starts a fresh list for each colBreaks element; end hands the whole list to the
            // sheet table's properties.
            src.colBreaks = new ArrayList();
            src.pushControls(WorkbookStylesReader.colBreaksControls);
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.sheet.getProps().setCellBreaks(src.colBreaks);
        }

    }
    private static class row_brkControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String id = xAttrs.get("id");
            // Marks the row with 0-based index id - 1 as having a break after it; that row must
            // already exist in src.sheet.
            src.sheet.getRow(Integer.parseInt(id) - 1).setBreakAfter(1);
        }

    }
    private static class excel_rowBreaksControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushControls(WorkbookStylesReader.rowBreaksControls);
        }
    }
    private static class excel_pageSetupControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Orientation is read first and landscape sets 792*20 by 612*20 twips, so a paperSize
            // attribute in the same tag can then override the size with its sides swapped.
            String val = xAttrs.get("orientation");
            if (val != null && val.equals("landscape"))
            {
                src.section.getLandscape().setValue(true);
                src.section.getPaperWidth().setValue(792 * 20);
                src.section.getPaperHeight().setValue(612 * 20);
            }

            val = xAttrs.get("fitToWidth");
            if (val != null)
                src.section.getFitToWidth().setValue(Integer.parseInt(val));

            val = xAttrs.get("fitToHeight");
            if (val != null)
                src.section.getFitToHeight().setValue(Integer.parseInt(val));

            val = xAttrs.get("scale");
            if (val != null)
                src.section.getScale().setValue(Integer.parseInt(val));

            val = xAttrs.get("paperSize");
            if (val != null && val.length() > 0)
            {
                int pos = Integer.parseInt(val);
                // Paper sizes are 1 based; a number outside the table's range keeps the size set
                // so far.
                if (1 <= pos && pos <= WorkbookStylesReader.paperHeights.length)
                {
                    // In landscape the table's height becomes the width and its width becomes the
                    // height.
                    if (!src.section.getLandscape().getValue())
                    {
                        src.section.getPaperWidth().setValue(WorkbookStylesReader.paperWidths[pos - 1]);
                        src.section.getPaperHeight().setValue(WorkbookStylesReader.paperHeights[pos - 1]);
                    }
                    else
                    {
                        src.section.getPaperWidth().setValue(WorkbookStylesReader.paperHeights[pos - 1]);
                        src.section.getPaperHeight().setValue(WorkbookStylesReader.paperWidths[pos - 1]);
                    }
                }
                else
                    Check.trap();
            }
        }

    }
    private static class excel_pageMarginsControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Margins are given in inches and stored in twips, rounded: "0.75" gives 0.75 * 1440 +
            // 0.5 = 1080.5, truncated to 1080. A missing or empty attribute keeps the earlier
            // value.
            String val = xAttrs.get("left");
            if (val != null && val.length() > 0)
                src.section.getMarginLeft().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("top");
            if (val != null && val.length() > 0)
                src.section.getMarginTop().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("right");
            if (val != null && val.length() > 0)
                src.section.getMarginRight().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("bottom");
            if (val != null && val.length() > 0)
                src.section.getMarginBottom().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("header");
            if (val != null && val.length() > 0)
                src.section.getMarginHeader().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));

            val = xAttrs.get("footer");
            if (val != null && val.length() > 0)
                src.section.getMarginFooter().setValue((int) (Float.parseFloat(val) * 1440 + 0.5));
        }

    }
    /**
     * Merges a ref range in two passes over the sheet table. First, each row in the range has its
     * start cell widened across the range's columns; then the start cells of all rows in the range
     * are linked vertically to the top one.
     */
    private static class mergeCellControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            Point[] pts = WorkbookStylesReader.parseAreaRef(xAttrs.get("ref"));
            // delta is the number of extra columns, so "B2:D3" gives 3 - 1 = 2.
            int delta = pts[1].x - pts[0].x;
            if (delta > 0)
            {
				for (int r = pts[0].y; r<=pts[1].y; r++)
				{
	                ElementRow row = src.sheet.getRow(r);
					int col = 0;
	                int cur = 0;
					// Walks the cells, adding each cell's column span, until the total reaches the
					// range's start column; cur is then the index of the cell where that column
					// starts, even when earlier cells are merged. Example: cells spanning 2 and 1
					// columns with start column 2 give cur 1.
					while (col < pts[0].x)
					{
						col += row.getCell(cur).getNumHorzMerge();
						cur++;
					}
	            	ElementCell cell = row.getCell(cur);
	                // The cell gets a new ElementCellProps built from its current one before its
	                // merge count, width and borders are changed.
	                cell.setProps(new ElementCellProps(cell.getProps()));
	                cell.setNumHorzMerge(cell.getNumHorzMerge() + delta);
	                // adjust the width of the merged cell
	                if (row.getNumCells() > cur + delta)
	                {
	                	// Width grows by the widths of the delta cells after cur when the row has
	                	// them; otherwise the section's column widths at those indexes are added.
	                	for (int i = cur + 1; i<cur + 1 + delta; i++)
							cell.getProps().setWidth(cell.getProps().getWidth() + row.getCell(i).getProps().getWidth());
	                }
	                else
	                {
		                if (src.section.getNumColumns() > cur + delta)
		                {
		                	Check.trap();
		                	for (int i = cur + 1; i<cur + 1 + delta; i++)
								cell.getProps().setWidth(cell.getProps().getWidth() + src.section.getColumn(i).getWidth());
		                }
		                else
		                	AssertException._assert(false);
	                }
	                // fix right border
	                ElementCell act = row.getCell(cur + delta);
	                // The right border is taken from the last merged cell, which is read before
	                // deleteCells removes it.
	                cell.getProps().getRightBorder().assign(act.getProps().getRightBorder(), 47);
	                // delete the merged cells
	                int count = Math.min(delta, row.getNumCells() - cur - 1);
	                // count is capped by the cells actually present after cur, so a short row
	                // loses only the cells it has.
	                if (count > 0)
	                	row.deleteCells(cur + 1, count);
				}
            }

            // The vertical pass runs after the horizontal one, so in a rectangular range the cell
            // found in each row is the already widened cell.
            delta = pts[1].y - pts[0].y;
            if (delta > 0)
            {
            	ElementCell topCell = null;
				for (int r = pts[0].y; r<=pts[1].y; r++)
				{
	                ElementRow row = src.sheet.getRow(r);
					int col = 0;
	                int cur = 0;
					while (col < pts[0].x)
					{
						col += row.getCell(cur).getNumHorzMerge();
						cur++;
					}
	            	ElementCell cell = row.getCell(cur);
	                cell.setProps(new ElementCellProps(cell.getProps()));
	               	// The first row's cell becomes the top cell spanning delta + 1 rows, so
	               	// "A1:A3" gives 3. Cells below it have their body cleared and point to the top
	               	// cell as parent.
	               	if (topCell == null)
	               	{
	                    cell.setNumVertMerged(delta + 1);
	                	topCell = cell;
	               	}
	               	else
	               	{
	               		cell.getBody().clear();
	               		cell.setVertMergeParent(topCell);
	               		// The bottom row's cell is flagged as the last merged cell, and its bottom
	               		// border is assigned to the top cell.
	               		if (r == pts[1].y)
	               		{
		    	            cell.setLastVertMerged(true);
	               			topCell.getProps().getBottomBorder().assign(cell.getProps().getBottomBorder(), 47);
	               		}
	               	}

				}
            }
        }

    }
    private static class excel_mergeCellsControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushControls(WorkbookStylesReader.mergeCellsControls);
        }
    }
    private static class excel_hyperlinkControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String ref = xAttrs.get("ref");
            int colon = ref.indexOf(':');
            // Only the first cell of a range gets the link; links with no r:id, or with an
            // unreadable reference, are skipped.
            Point pt = WorkbookStylesReader.parseCellRef(colon == -1 ? ref : ref.substring(0, colon));
            String id = xAttrs.get("r:id");
            if (pt == null || id == null)
                return;
            String url = src.relations.getRelationship((Object) id).getTarget();
            src.sheet.getRow(pt.y).getCell(pt.x).setHyperlink(url);
        }

    }
    private static class excel_hyperlinksControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            src.pushControls(WorkbookStylesReader.hyperlinksControls);
        }
    }
    private static class firstFooterControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            // Text is accumulated because it can arrive in several addText calls; end parses the
            // whole string once and clears it for the next header or footer.
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            // The first-page footer goes to header slot 5 and the even-page footer to slot 7. The
            // odd-page footer goes to slot 6 when odd and even pages differ and to slot 4
            // otherwise; headers use slots 1, 3, and 2 or 0 in the same way.
            src.section.setHeader(5, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }
    private static class evenFooterControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.section.setHeader(7, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }
    private static class oddFooterControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            // Relies on excel_headerFooterControl having set differentOddEven from its attribute
            // before the child tags are read.
            src.section.setHeader(src.getContext().getDocument().isDifferentOddEven() ? 6 : 4, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }
    private static class firstHeaderControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
        	Check.trap();
            src.section.setHeader(1, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }
    private static class evenHeaderControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            Check.trap();
            src.section.setHeader(3, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }
    private static class oddHeaderControl extends XlsxControl
    {
        void addText(WorkbookStylesReader src, String tagName, String text) throws WordMLException
        {
            src.headerFooterText += text;
        }

        void end(WorkbookStylesReader src, String tagName) throws TinyException, WordMLException
        {
            src.section.setHeader(src.getContext().getDocument().isDifferentOddEven() ? 2 : 0, src.parseHeaderFooter(src.headerFooterText));
            src.headerFooterText = "";
        }

    }
    private static class excel_headerFooterControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Attributes are read in apply, before the children, so the odd header and footer
            // controls already see the differentOddEven setting; only "1" or "true" switch either
            // flag on.
            String val = xAttrs.get("differentOddEven");
            if (val != null && (val.equals("1") || val.equals("true")))
                src.getContext().getDocument().setDifferentOddEven(true);
            val = xAttrs.get("differentFirst");
            if (val != null && (val.equals("1") || val.equals("true")))
                src.section.getTitlePage().setValue(true);
            src.pushControls(WorkbookStylesReader.headerFooterControls);
        }

    }
    private static class dimensionControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            String val = xAttrs.get("ref");
            int colon = val.indexOf(':');
            // A range sets the first and last cell separately, while a single reference such as
            // "A1" sets both to (0, 0). An unreadable range leaves the section unchanged, but an
            // unreadable single cell stores null in both.
            if (colon != -1)
            {
	            Point[] pts = WorkbookStylesReader.parseAreaRef(val);
	            if (pts == null)
	            	return;
				src.section.setFirstCell(pts[0]);
				src.section.setLastCell(pts[1]);
        	}
        	else
        	{
            	Point pt = WorkbookStylesReader.parseCellRef(val);
				src.section.setFirstCell(pt);
				src.section.setLastCell(pt);
            }
        }

    }
    private static class excel_colControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Only one flag is kept, taken in the order bestFit, collapsed, customWidth, hidden;
            // the attribute's presence counts, whatever its value.
            int bestFit = 0;
            if (xAttrs.get("bestFit") != null)
                bestFit = 1;
            else if (xAttrs.get("collapsed") != null)
                bestFit = 2;
            else if (xAttrs.get("customWidth") != null)
                bestFit = 3;
            else if (xAttrs.get("hidden") != null)
                bestFit = 4;

            // digit width in pixels at 96 dpi
            float pixPerDigit = src.digitWidth / 1440.0F * 96.0F;
            // Converts a width in Excel characters to twips. pixPerDigit comes from digitWidth,
            // padding is 128 / pixPerDigit truncated, and width = (256 * w + padding) / 256 *
            // pixPerDigit * 15. Example: digitWidth 105 gives 7 pixels per digit and padding 18,
            // so a width of 8.43 gives (2158.08 + 18) / 256 * 7 * 15 = 892 after truncation.
            int padding = (int) (128.0F / pixPerDigit);
            int width = (int) ((256.0F * Float.parseFloat(xAttrs.get("width")) + padding) / 256.0F * pixPerDigit * 15.0F);

            int startIndx = Integer.parseInt(xAttrs.get("min"));
            // min and max are 1 based and max is capped at 16384; each column in between is stored
            // at index i - 1.
            int endIndx = Math.min(Integer.parseInt(xAttrs.get("max")), WorkbookStylesReader.MAX_SHEET_COLUMNS);
            for (int i = startIndx; i <= endIndx; i++)
            {
                src.section.setColumn(i-1, bestFit, width);
            }
        }

    }
    private static class excel_colsControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // switching over to the columns
            src.pushControls(WorkbookStylesReader.colsControls);
            // digitWidth is set here, before any child col tag is read, because excel_colControl
            // divides by it.
            src.digitWidth = WorkbookStylesReader.getDigitWidth(src.getContext().getDocument().getDefaultFont());
        }

    }
    private static class excel_sheetFormatPrControl extends XlsxControl
    {
        void apply(WorkbookStylesReader src, String tagName, XmlAttributes xAttrs)
        {
            // Converts points to twips with truncation rather than rounding, so "15" stores 300.
            String val = xAttrs.get("defaultRowHeight");
            if (val != null)
                src.section.getDefaultRowHeight().setValue((int)(Float.parseFloat(val) * 20.0F));
        }

    }

    private static ReportSettings reportSettings = new ReportSettings();
    private String drawingName = "";
    // anchor cell and offsets read from the xdr:col, xdr:colOff, xdr:row and xdr:rowOff tags
    private static int anchorCol;
    /**
     * These anchor fields are static, so every reader instance shares them; excel_fromControl and
     * excel_toControl reset them to 0 before reading their children.
     */
    private static int anchorColOffset;
    private static int anchorRow;
    private static int anchorRowOffset;
    private ReportDocument report;
    private Border border;
    private int currentIndex;
    private LinkedList controlStack;
    private Point anchorPoint;
    private List values;
    private ExcelDrawing currentDrawing;
    /**
     * Drawings kept by excel_twoCellAnchorControl.end, which excel_drawingControl later places
     * into the sheet.
     */
    private ArrayList sheetDrawings = new ArrayList();
    private static Map workbookTags;
    private static Map styleSheetTags;
    private static Map cellXfsTags;
    private static Map xfTags;
    private static Map bordersTags;
    private static Map borderTags;
    private static Map dxfsTags;
    private static Map dxfTags;
    private static Map tableTags;
    private static Map drawingTags;
    private static Map sheetDataTags;
    private static Map rowTags;
    /**
     * Adds each sheet listed in the workbook part, except that a sheet named WR_DATA is skipped
     * unless flag bit 1 is set.
     */
    private static class sheetControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {

            String name = attrs.getValue("name");

            if (name.equals("WR_DATA")) {
                // A skipped sheet is not counted, so firstSheet and activeTab are shifted down
                // when they point past the sheets kept so far. With one sheet kept and firstSheet
                // 2, firstSheet becomes 1. This relies on the workbook view having been read
                // before the sheet list.
                if ((zd.flags & 1) == 0) {
                    // if was before this sheet, decrement the location by 1
                    if (zd.getContext().getDocument().getWorkbook().getSheetCount() < zd.getContext().getDocument().getWorkbook().getFirstSheet().getValue())
                        zd.getContext().getDocument().getWorkbook().getFirstSheet().setValue(zd.getContext().getDocument().getWorkbook().getFirstSheet().getValue() - 1);
                    if (zd.getContext().getDocument().getWorkbook().getSheetCount() < zd.getContext().getDocument().getWorkbook().getActiveTab().getValue())
                        zd.getContext().getDocument().getWorkbook().getActiveTab().setValue(zd.getContext().getDocument().getWorkbook().getActiveTab().getValue() - 1);

                    return;
                }
            }

            // Only state="hidden" counts as hidden; any other state value, or no state attribute,
            // is treated as visible.
            boolean hidden = (attrs.getValue("state") != null && attrs.getValue("state").equals("hidden"));
            // The relationship id attribute name is built from relationshipPrefix, so a prefix of
            // "r" reads "r:id".
            zd.getContext().getDocument().getWorkbook().addSheet(name, Integer.parseInt(attrs.getValue("sheetId")), attrs.getValue(zd.relationshipPrefix + ":id"), hidden);
        }

    }
    private static class sheetsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(sheetsTags);
        }

        /**
         * After all sheets are listed, the reader's sheet index is taken from the report document.
         */
        void end(WorkbookStylesReader zd, String tag) {
            zd.setSheetIndex(zd.report.getDocument().getSheetIndex());
        }

    }
    private static class workbookViewControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            String idx = attrs.getValue("firstSheet");
            if (idx != null && idx.length() > 0)
                zd.getContext().getDocument().getWorkbook().getFirstSheet().setValue(Integer.parseInt(idx));
            idx = attrs.getValue("activeTab");
            if (idx != null && idx.length() > 0)
                zd.getContext().getDocument().getWorkbook().getActiveTab().setValue(Integer.parseInt(idx));
        }

    }
    private static class tableStyleInfoControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // Adds the style name to the current table and fills a TableStyleProps, reusing the
            // one autoFilterControl created with the filter range or making a new one. After the
            // props are added to the table the field is cleared, so the next table starts fresh.
            zd.currentTable.getProps().addToTblStylesList(new StringProperty(attrs.getValue("name")));
            if (zd.tableStyleProps == null) {
                zd.tableStyleProps = new TableStyleProps();
            }
            String value;
            if ((value = attrs.getValue("showFirstColumn")) != null) {
                zd.tableStyleProps.firstCol = isTrue(value);
            }
            if ((value = attrs.getValue("showLastColumn")) != null) {
                zd.tableStyleProps.lastCol = isTrue(value);
            }
            // Row stripes switch both horizontal bands on or off together; column stripes do the
            // same for the two vertical bands.
            if ((value = attrs.getValue("showRowStripes")) != null) {
                zd.tableStyleProps.band1Horz = isTrue(value);
                zd.tableStyleProps.band2Horz = isTrue(value);
            }

            if ((value = attrs.getValue("showColumnStripes")) != null) {
                zd.tableStyleProps.band1Vert = isTrue(value);
                zd.tableStyleProps.band2Vert = isTrue(value);
            }

            if ((value = attrs.getValue("name")) != null) {
                zd.tableStyleProps.tblStyleId = value;
            }
            zd.currentTable.getProps().addToTblStylesPropsList(zd.tableStyleProps);
            zd.tableStyleProps = null;
        }
    }
    private static class autoFilterControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // Creates the differential style and the table props on first use; the range stored
            // here waits for tableStyleInfoControl to add the props to the table.
            if (zd.differentialStyle == null) {
                zd.differentialStyle = new DifferentialStyleBuilder(zd.getContext().getDocument());
            }
            if (zd.tableStyleProps == null) {
                zd.tableStyleProps = new TableStyleProps();
            }

            // sample: <ns:autoFilter ref="C2:G11"/>
            String cellRef = attrs.getValue("ref");
            // ref must contain a colon. "C2:G11" gives startp (3, 2) and endp (7, 11) through
            // parseCellLocation: 1-based columns, with rows as written.
            String cellDataRead = cellRef.substring(cellRef.indexOf(":") + 1, cellRef.length());
            String substring = cellRef.substring(0, cellRef.indexOf(":"));

            zd.tableStyleProps.startp = WorkbookStylesReader.parseCellLocation(substring);
            zd.tableStyleProps.endp = WorkbookStylesReader.parseCellLocation(cellDataRead);

        }

    }
    private static class bookViewsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(bookViewsTags);
        }

    }
    private static class excel_fillsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(fillsTags);
        }

    }
    private static class excel_fillControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // A workbook fill entry, with shading 0, is added only outside a table style; inside
            // one, excel_patternFillControl writes to the table style's background instead.
            if (zd.tableStyle == null) {
                zd.getContext().getDocument().getWorkbook().addFill();
                zd.getContext().getDocument().getWorkbook().getFill().setShadingPercent(0);
            }

            zd.pushControls(fillTags);
        }

    }
    private static class excel_patternFillControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(patternFillTags);

            // A missing, empty or "none" pattern type leaves the background as it was; the child
            // tag map has already been pushed by then.
            String value = attrs.getValue("patternType");
            if (value == null || value.length() == 0 || value.equals("none"))
                return;
            Background br = zd.getContext().getDocument().getWorkbook().getFill();
            if (zd.tableStyle != null)
                br = zd.tableStyle.getBackground();
            // Solid and gray types set a shading percent (solid 10000, gray125 1250, gray0625
            // 625), while the striped, grid and trellis types set a pattern code; unknown names
            // change nothing.
            if (value.equals("solid"))
                br.setShadingPercent(10000);
            else if (value.equals("darkDown"))
                br.setBackPattern(9);
            else if (value.equals("darkGray"))
                br.setShadingPercent(7500);
            else if (value.equals("darkGrid"))
                br.setBackPattern(11);
            else if (value.equals("darkHorizontal"))
                br.setBackPattern(7);
            else if (value.equals("darkTrellis"))
                br.setBackPattern(13);
            else if (value.equals("darkUp"))
                br.setBackPattern(10);
            else if (value.equals("darkVertical"))
                br.setBackPattern(8);
            else if (value.equals("gray0625"))
                br.setShadingPercent(625);
            else if (value.equals("gray125"))
                br.setShadingPercent(1250);
            else if (value.equals("lightDown"))
                br.setBackPattern(3);
            else if (value.equals("lightGray"))
                br.setShadingPercent(2500);
            else if (value.equals("lightGrid"))
                br.setBackPattern(5);
            else if (value.equals("lightHorizontal"))
                br.setBackPattern(1);
            else if (value.equals("lightTrellis"))
                br.setBackPattern(14);
            else if (value.equals("lightUp"))
                br.setBackPattern(4);
            else if (value.equals("lightVertical"))
                br.setBackPattern(2);
            else if (value.equals("mediumGray"))
                br.setShadingPercent(5000);
        }

    }
    private static class excel_fontsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(fontsTags);
        }

    }
    private static class excel_fontControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().addFont();
            // The new font's index is its position in the workbook's font list, which is the count
            // minus 1.
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().setIndex(zd.getContext().getDocument().getWorkbook().getFontCount() - 1);

            zd.pushControls(fontTags);
        }

        /**
         * Looks up the document font entry that matches the parsed font. If that entry has family
         * 8 (what excel_familyControl stores for family "0") and the parsed font has another
         * family, the entry takes the parsed family.
         */
        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            int newIdx = zd.getContext().getDocument().getFontIndex(zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont());
            FontNames srcFont = zd.getContext().getDocument().getFont(newIdx);
            int fontid = zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().getFamily();
            if (fontid != 8 && srcFont.getFamily() == 8) {
                srcFont.setFamily(fontid);
            }
        }

    }
    private static class excel_dxffontControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(dxfFontTags);
            // The dxf font's properties collect in this run; end moves the run to the table
            // style's rPr and clears the builder's slot.
            zd.differentialBuilder.elementChar = new ElementChar();

        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            zd.tableStyle.rPr = zd.differentialBuilder.elementChar;
            zd.differentialBuilder.elementChar = null;

        }

    }
    private static class excel_blipControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) throws WordMLException {
            String rId = attrs.getValue("r:embed");

            // The r:embed id is resolved through the drawing relationships, and its target is
            // combined with "xl/media/".
            String imgFilePath = zd.relations.getDrawingRelationship(rId).getTarget();
            imgFilePath = PathUtil.combine("xl/media/", imgFilePath);
            // An image already stored is found by its path, so its index is reused and the image
            // is not added again.
            if (zd.imageIndexes.containsKey(imgFilePath)) {
                zd.currentPicture.setImageIndex((Integer) zd.imageIndexes.get(imgFilePath));
                zd.currentPicture.setLegit();
            } else {
                byte[] imgData = zd.relations.getEntryBytes(imgFilePath);
                // When the image bytes cannot be read, the picture is not marked legit, so
                // excel_twoCellAnchorControl.end drops the drawing.
                if (imgData == null) {
                    Check.trap();
                } else {
                    // The new image index is cached under the name determineFileType returns.
                    String name = ImageHandler.determineFileType(zd.currentPicture, imgFilePath, imgData);
                    int idx = zd.report.getDocument().addImage(zd.currentPicture.getName(), zd.currentPicture.getBitmapType(), imgData);
                    zd.imageIndexes.put(name, new Integer(idx));
                    zd.currentPicture.setImageIndex(idx);
                    zd.currentPicture.setLegit();
                }
            }
        }

    }
    private static class excel_blipFillControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(blipFillTags);
        }

    }
    private static class excel_picControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(picTags);
        }

    }
    private static class excel_nvPicPrControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(nvPicPrTags);
        }

    }
    private static class excel_cNvPrControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // descr is preferred over name; the chosen value is also kept in drawingName for
            // updateDrawingName.
            String name = attrs.getValue("descr");
            if (name == null)
                name = attrs.getValue("name");
            if (name != null) {
                zd.drawingName = name;
                zd.currentPicture.setName(name);
                zd.updateDrawingName();
            } else {
                Check.trap();
            }

        }

    }
    private static class excel_numFmtsControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(numFmtsTags);
        }

    }
    private static class excel_numFmtControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().addNumberFormat(Integer.parseInt(attrs.getValue("numFmtId")), NumberFormatter.convertFromNativeOffice(attrs.getValue("formatCode")));
        }

    }
    private static class excel_twoCellAnchorControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.pushControls(twoCellAnchorTags);
            zd.currentDrawing = new ExcelDrawing();
            // The drawing is tagged with the part now being read; excel_drawingControl matches
            // this against the drawing target of a sheet's r:id.
            zd.currentDrawing.name = zd.relations.getCurrentPartName();
            // currentBlock and currentPicture both refer to the drawing's picture, so the anchor
            // and blip controls write to the same object.
            zd.currentBlock = zd.currentPicture = zd.currentDrawing.picture;
            zd.currentBlock.setZlevel(1);
            zd.currentBlock.setWrap(3);
        }

        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            // Only a picture whose image was found (marked legit) is kept; the shared current
            // fields are cleared either way.
            if (zd.currentPicture.isLegit())
                zd.sheetDrawings.add(zd.currentDrawing);
            zd.currentDrawing = null;
            zd.currentBlock = zd.currentPicture = null;
            zd.drawingName = null;
        }

    }
    private static class excel_fromControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            // Resets the static anchor fields so that a missing col, colOff, row or rowOff child
            // reads as 0.
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            zd.pushControls(fromTags);
        }

        /**
         * The start cell becomes fromCell, and its offsets, converted by emuToPixels, become the
         * picture's left and top.
         */
        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            zd.currentDrawing.fromCell.x = anchorCol;
            zd.currentDrawing.fromCell.y = anchorRow;
            zd.currentBlock.setPosFromX(2);
            zd.currentBlock.setPosFromY(4);
            zd.currentBlock.setLeft(emuToPixels(anchorColOffset));
            zd.currentBlock.setTop(emuToPixels(anchorRowOffset));
        }

    }
    private static class excel_toControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            anchorCol = anchorColOffset = anchorRow = anchorRowOffset = 0;
            zd.pushControls(toTags);
        }

        /**
         * Stores the end cell and the offset inside it; excel_drawingControl subtracts the
         * picture's left/top from extentPoint when it sizes the picture.
         */
        void end(WorkbookStylesReader zd, String tag) throws TinyException, WordMLException {
            zd.currentDrawing.toCell.x = anchorCol;
            zd.currentDrawing.toCell.y = anchorRow;
            zd.currentDrawing.extentPoint.x = emuToPixels(anchorColOffset);
            zd.currentDrawing.extentPoint.y = emuToPixels(anchorRowOffset);
        }

    }
    private static class excel_xdr_colControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            // Each call overwrites the value, so the whole text must arrive as one integer.
            anchorCol = Integer.parseInt(text);
        }

    }
    private static class excel_xdr_colOffControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorColOffset = Integer.parseInt(text);
        }

    }
    private static class excel_xdr_rowControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorRow = Integer.parseInt(text);
        }
    }
    private static class excel_xdr_rowOffControl extends XlsxControl {

        void addText(WorkbookStylesReader zd, String tag, String text) throws WordMLException {
            anchorRowOffset = Integer.parseInt(text);
        }

    }
    private static class excel_schemeControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getScheme().setValue(attrs.getValue("val"));
        }

    }
    private static class excel_colorControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            String colorVal = attrs.getValue("rgb");
            // Color sources are tried in the order rgb, indexed, theme, and the first usable one
            // wins.
            if (colorVal != null) {
                // An ARGB value keeps its last six hex digits: "FFFF0000" gives FF0000, which
                // splits into 255, 0 and 0.
                if (colorVal.length() > 6)
                    colorVal = colorVal.substring(colorVal.length() - 6);
                int color = Integer.parseInt(colorVal, 16);

                zd.getContext().getDocument().getWorkbook().getCurrentFont().getColor().setValue(new ColorValue((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff));
                return;
            }

            colorVal = attrs.getValue("indexed");
            if (colorVal != null) {
                int idx = Integer.parseInt(colorVal);
                Color aColor = zd.getContext().getDocument().getWorkbook().getIndexedColor(idx);
                // An index with no palette color falls through to the theme attribute.
                if (aColor != null) {
                    XlsFont font = zd.getContext().getDocument().getWorkbook().getCurrentFont();
                    Check.trap();
                    font.getColor().setValue(new ColorValue(idx, aColor));
                    return;
                }
            }

            // A theme color records the theme index as its name. With a tint attribute, the tint
            // is stored and applied before the font gets a new ColorValue built from it.
            colorVal = attrs.getValue("theme");
            if (colorVal != null && colorVal.length() > 0) {
                int idx = Integer.parseInt(colorVal);
                XlsFont font = zd.getContext().getDocument().getWorkbook().getCurrentFont();
                ColorValue color = new ColorValue(zd.getContext().getDocument().getThemeColor(idx));
                color.setThemeName(colorVal);

                colorVal = attrs.getValue("tint");
                if (colorVal != null) {
                    color.setTint(colorVal);
                    color.applyTint(colorVal);
                }
                font.getColor().setValue(new ColorValue(color));
            }
        }

    }
    private static class excel_uControl extends XlsxControl {

        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getUnderline().setValue(true);
        }

    }
    private static class excel_nameControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().setName(attrs.getValue("val"));
        }
    }
    private static class excel_styleSheet_charsetControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont().setCharset(Integer.parseInt(attrs.getValue("val")));

        }
    }
    private static class excel_styleSheet_familyControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            FontNames fontRec = zd.getContext().getDocument().getWorkbook().getCurrentFont().getFont();
            // Excel family numbers 1 to 5 are mapped to the document's family codes; any other
            // number leaves the family unchanged.
            switch (Integer.parseInt(attrs.getValue("val"))) {
                case 1: // Roman family
                    fontRec.setFamily(6);
                    break;

                case 2: // Swiss family
                    fontRec.setFamily(4);
                    break;

                case 3:  // Modern family
                    fontRec.setFamily(3);
                    break;

                case 4: // Script family
                    fontRec.setFamily(5);
                    break;

                case 5: // Decorative family
                    fontRec.setFamily(2);
                    break;
            }
        }
    }
    private static class excel_bControl extends XlsxControl {
        public void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getBold().setValue(true);
        }
    }
    private static class excel_szControl extends XlsxControl {

        void apply(WorkbookStylesReader zd, String tag, XmlAttributes attrs) {

            // Stores the size in half points, rounded: "11" gives 2 * 11 + 0.5 = 22.5, truncated
            // to 22, and "10.75" also gives 22.
            zd.getContext().getDocument().getWorkbook().getCurrentFont().getSize().setValue((int) ((2 * Float.parseFloat(attrs.getValue("val")) + 0.5f)));
        }
    }

    public ArrayList dxfs;
    private static class StackVars {
        public String name;

        public Map values;

        public StackVars(String name) {
            this.name = name;
            this.values = null;
        }
    }
    private static Map themeElementsMap;
    private static Map clrSchemeMap;
    private static Map clrSchemeTypeMap;
    private static Map fontSchemeMap;
    private static Map majorFontMap;
    private static Map minorFontMap;
    private static Map fontMap;
    private static Map rPrMap;
    private static Map rMap;
    private ReportDocument document;
    private SheetInfo sheetInfo;
    private String drawingNamespace = "";
    private String officeNamespace = "";
    /**
     * Read by the clrScheme controls as the id of the theme color being defined.
     */
    private String defaultText = "";
    private ArrayList pendingElements;
    private Point cellPoint;
    private List pendingStyles;
    private static ReportSupport reportSupport = new ReportSupport();
    private LinkedList startPositions;
    OpcPackage readerState;
    /**
     * Creates the style builder and table props on first use and stores the table's ref range
     * through parseCellLocation, with 1-based columns; ref must contain a colon.
     */
    private static class tableControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            if (mw.styleBuilder == null)
                mw.styleBuilder = new DifferentialStyleBuilder(mw.getContext().getExcelUserColors());
            if (mw.tableProps == null)
                mw.tableProps = new TableStyleProps();
            String ref = att.getValue("ref");
            String end1 = ref.substring(ref.indexOf(":") + 1, ref.length());
            String start1 = ref.substring(0, ref.indexOf(":"));
            mw.tableProps.startp = parseCellLocation(start1);
            mw.tableProps.endp = parseCellLocation(end1);
        }
    }
    private static class tablePartControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            mw.tablePart.addTable(att.getValue("r:id"));
        }
    }
    private static class tControl extends XlsxControl {

        void addText(WorkbookStylesReader mw, String name, String text) {
            // Handles a run's text. When no run has started and the current run differs from the
            // cell's default, a new run based on the default is made; if an empty run (type 3, an
            // ElementChar) is already current, it takes those properties instead of a second run
            // being added.
            AssertException._assert(mw.position.state != 2);
            if ((!mw.position.runStarted) && !mw.position.currentChar.equals(mw.position.defaultChar)) {
                mw.position.currentChar = new ElementChar(mw.position.defaultChar);//Inherits the character properties of the cell.
                mw.position.currentChar.getLtr().setValue(true);
                Element ptCurrent = mw.currentElement;
                if ((ptCurrent != null) && (ptCurrent.getType() == 3)) {
                    ((ElementChar)ptCurrent).assign(mw.position.currentChar, 0x2f);
                    mw.position.currentChar = mw.position.lastChar = (ElementChar)ptCurrent;
                }
                else {
                    mw.position.elements.add(mw.position.currentChar);
                }
                mw.position.lastChar = mw.position.currentChar;
            }
            Element ptCurrent = mw.currentElement;
            ElementChar chr = mw.position.currentChar;
            // Adjacent text (type 9, an ElementText) is extended rather than split, and the run's
            // charset is recomputed from all of that text with findFontIndex.
            if ((ptCurrent != null) && (ptCurrent.getType() == 9)) {   //It is possible that this text node is a direct sibling of the previous one.
                ((ElementText)ptCurrent).append(text);
                chr.getCharset().setValue(findFontIndex(((ElementText)ptCurrent).getText(), chr));
            }
            else {
                mw.position.elements.add(new ElementText(text));
                chr.getCharset().setValue(findFontIndex(text, chr));
            }
        }

    }
    private static class rControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            mw.pushControlMap(rMap);
            // runStarted tells tControl that this run supplies the run properties, so tControl
            // does not add a default run.
            mw.position.runStarted = true;
        }
    }
    private static class szControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            float sizef = Float.parseFloat(att.getValue("val"));
            // For platforms 9 and 11 the value is doubled before rounding, so "11" gives 22 and
            // "10.75" gives 21.5 + 0.5, truncated to 22; other platforms round the value as given.
            if (( mw.platform == 9 ) || ( mw.platform == 11 )) {
                sizef = sizef * 2;
            }
            int size = (int)( sizef + .5 );
            mw.position.currentChar.getFontSize(0).setValue(size);
        }
    }
    private static class uControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            mw.position.currentChar.getUnderline().setValue(1);
        }
    }
    private static class bControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            mw.position.currentChar.getBold(0).setValue(true);
        }

    }
    private static class colorControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = null;
            // Inside a table style, a theme attribute wins: it is resolved through the user
            // colors, with an optional tint, and the rest of the method is skipped.
            if(mw.tableStyle != null) {
                String themeColor = att.getValue("theme");
                if(themeColor != null) {
                    int theme = Integer.parseInt(themeColor);
                    ColorValue themeValue = new ColorValue(mw.getContext().getExcelUserColors().getThemeColor(theme));
                    mw.position.currentChar.getForeColor().setValue(themeValue);
                    themeValue.setTheme(themeColor);
                    String colorAdjust = att.getValue("tint");
                    if(colorAdjust != null) {
                        themeValue.setTint(colorAdjust);
                        themeValue.applyTint(colorAdjust);
                    }
                    return;
                }
            }
            // Only platforms 9 and 11 read rgb or indexed; on other platforms val stays null and
            // the method returns without setting a color.
            if(( mw.platform == 9 ) || ( mw.platform == 11 )) {
                val = att.getValue("rgb");
                // An rgb value longer than six characters keeps its last six. A shorter or missing
                // value is replaced by the indexed palette color when an index is given; otherwise
                // the short rgb value is kept.
                if((val == null) || (val.length() <= 6)) {
                    String indexed = att.getValue("indexed");//index into the color palette.
                    if(indexed != null) {
                        Check.verify();
                        int index = Integer.parseInt(indexed);
                        val = new ColorValue(index, mw.getContext().getExcelUserColors().getPalette().getColor(index)).toHexString();
                    }
                }
                else
                    val = val.substring(val.length() - 6);
            }
            if(val == null)
                return;//no usable color

            // Once a value is found, w:theme takes priority, then "auto"; otherwise val is parsed
            // as hex RRGGBB.
            String theme = att.getValue("w:theme");
            if(theme != null) {
                int colorId = Integer.parseInt(theme);
                ColorValue themeColor = new ColorValue(mw.getContext().getExcelUserColors().getThemeColor(colorId));
                mw.position.currentChar.getForeColor().setValue(themeColor);
                themeColor.setTheme(theme);
                String colorAdjust = att.getValue("w:tint");
                if(colorAdjust != null) {
                    themeColor.setTint(colorAdjust);
                    themeColor.applyTint(colorAdjust);
                }
            }
            else if(val.equals("auto")) {
                mw.position.currentChar.getForeColor().setAuto(ColorValue.AUTO);
            }

            else {
                int value = Integer.parseInt(val, 16);
                ColorValue color = new ColorValue((value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff);
                mw.position.currentChar.getForeColor().setValue(color);
            }
        }
    }
    private static class rPrControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            // inRunProps decides whether a new run, based on the cell default, is started here.
            if(mw.inRunProps()) {
                mw.position.currentChar = new ElementChar(mw.position.defaultChar);
                mw.position.currentChar.getLtr().setValue(true);
                mw.position.runStarted = true;
            }
            mw.pushControlMap(rPrMap);
        }

        void end(WorkbookStylesReader mw, String name)
        {
            // On platforms 9 and 11 the font named inside the run properties is applied to all
            // five font slots, and currentFont is cleared for the next run.
            if(( mw.platform == 9 ) || ( mw.platform == 11 )) {
                if(mw.currentFont != null) {
                    for(int i = 0; i < 5; i++) {
                        mw.position.currentChar.getFont(i).setValue(mw.currentFont.getName());
                    }
                }
                mw.currentFont = null;
            }
            // A run whose properties equal the last run reuses it. Otherwise an empty run already
            // current takes the new properties, and only failing that is a new run appended.
            if(!mw.inRunProps() && mw.position.currentChar.equals(mw.position.lastChar)) //If the run did not have any properties, then it is the same as the previous run.
                mw.position.currentChar = mw.position.lastChar;
            else {
                Element ptCurrent = mw.currentElement;
                if((ptCurrent != null) && (ptCurrent.getType() == 3)) { //This is an elementChar with no text.
                    mw.position.lastChar.assign(mw.position.currentChar, 0x2f);
                    mw.position.currentChar = mw.position.lastChar;
                }
                else {
                    mw.position.elements.add(mw.position.currentChar);
                    mw.position.lastChar = mw.position.currentChar;
                }
            }
        }
    }
    private static class excel_familyControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            if(mw.currentFont == null)
                return;
            // The value is lower-cased, then "0" to "5" are mapped to family codes, with "0"
            // giving 8; any other value fails the assertion.
            String family = att.getValue("val").toLowerCase();
            if(family.equals("5"))
                mw.currentFont.setFamily(2);
            else if(family.equals("3"))
                mw.currentFont.setFamily(3);
            else if(family.equals("1"))
                mw.currentFont.setFamily(6);
            else if(family.equals("4"))
                mw.currentFont.setFamily(5);
            else if(family.equals("2"))
                mw.currentFont.setFamily(4);
            else if(family.equals("0"))
                mw.currentFont.setFamily(8);
            else
                AssertException._assert(false);
        }
    }
    private static class charsetControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            // The charset is parsed as decimal on platforms 9 and 11 and as hex otherwise, so "80"
            // becomes 80 or 128.
            mw.currentFont.setCharset(Integer.parseInt(att.getValue("val"),
                    (( mw.platform == 9 ) || ( mw.platform == 11 )) ? 10 : 16));
        }
    }
    private static class fontControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            FontNames fn = new FontNames();
            fn.setName(att.getValue("val"));
            // currentFont is the table's entry at the index addFont returns. On platforms other
            // than 9 and 11 the font's child tags are read through fontMap and currentFont is
            // cleared at end; on 9 and 11 it stays set until rPrControl.end uses it.
            mw.currentFont = mw.document.getExcelUserColors().getFont(mw.document.getExcelUserColors().addFont(fn));
            if(( mw.platform != 9 ) && ( mw.platform != 11 ))
                mw.pushControlMap(fontMap);
        }

        void end(WorkbookStylesReader mw, String name)
        {
            if(( mw.platform != 9 ) && ( mw.platform != 11 ))
                mw.currentFont = null;
        }
    }
    private static class minorFont_csControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
                mw.document.getExcelUserColors().setMinorFont(1, val);
            }
        }
    }
    private static class minorFont_eaControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
                mw.document.getExcelUserColors().setMinorFont(2, val);
            }
        }
    }
    private static class minorFont_latinControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
                // The latin typeface fills slots 0, 3 and 4, while cs fills slot 1 and ea fills
                // slot 2, for both the minor and major fonts; empty typefaces are ignored.
                mw.document.getExcelUserColors().setMinorFont(0, val);
                mw.document.getExcelUserColors().setMinorFont(3, val);
                mw.document.getExcelUserColors().setMinorFont(4, val);
            }
        }
    }
    private static class minorFontControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            mw.pushControlMap(minorFontMap);
        }
    }
    private static class majorFont_csControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
                mw.document.getExcelUserColors().setMajorFont(1, val);
            }
        }
    }
    private static class majorFont_eaControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
                mw.document.getExcelUserColors().setMajorFont(2, val);
            }
        }
    }
    private static class majorFont_latinControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
                mw.document.getExcelUserColors().setMajorFont(0, val);
                mw.document.getExcelUserColors().setMajorFont(3, val);
                mw.document.getExcelUserColors().setMajorFont(4, val);
            }
        }
    }
    private static class majorFontControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            mw.pushControlMap(majorFontMap);
        }
    }
    private static class fontSchemeControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            mw.pushControlMap(fontSchemeMap);
            mw.document.getExcelUserColors().setFontSchemeName(att.getValue("name"));
        }
    }
    private static class clrScheme_srgbClrControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            // The color is keyed by defaultText and stored twice: in the reader's theme colors and
            // in the theme's color map.
            int val = Integer.parseInt(att.getValue("val"), 16);
            Color co = new Color((val >> 16) & 0xff, (val >> 8) & 0xff, (val & 0xff));
            String colorId = mw.defaultText;
            mw.putThemeColor(colorId, co);
            ColorValue colorValue = new ColorValue(co);
            mw.theme.addColorToThememap(colorId, colorValue);
        }
    }
    private static class clrScheme_sysClrControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            int val;
            String colorId = mw.defaultText;
            // lastClr is used when present; otherwise ids containing "dk" get black and all others
            // get white.
            String last = att.getValue("lastClr");
            if((last != null) && (last.length() > 0))
                val = Integer.parseInt(att.getValue("lastClr"), 16);
            else {
                Check.verify();
                if(colorId.indexOf("dk") != -1)
                    val = Color.BLACK.getRGB();
                else
                    val = Color.WHITE.getRGB();
            }
            // The channel masks drop the alpha byte that Color.getRGB includes in the black and
            // white fallbacks.
            Color co = new Color((val >> 16) & 0xff, (val >> 8) & 0xff, (val & 0xff));
            mw.putThemeColor(colorId, co);
            ColorValue colorValue = new ColorValue(co);
            mw.theme.addColorToThememap(colorId, colorValue);
        }
    }
    private static class clrScheme_TypeControl extends XlsxControl
    {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            mw.pushControlMap(clrSchemeTypeMap);
        }
    }
    private static class clrSchemeControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            mw.pushControlMap(clrSchemeMap);
        }
    }
    private static class themeElementsControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att) {
            mw.pushControlMap(themeElementsMap);
        }

        void end(WorkbookStylesReader mw, String name) {
            mw.document.getExcelUserColors().setTheme(mw.theme);
        }
    }
    private static class TitleControl extends XlsxControl {

        public void addText(WorkbookStylesReader doc, String name, String text) {
            // Title text is appended rather than replaced because it can arrive in several calls;
            // subject, keywords, description and author work the same way.
            doc.document.getExcelUserColors().setTitle(doc.document.getExcelUserColors().getTitle() + text);
        }
    }
    private static class SubjectControl extends XlsxControl {

        public void addText(WorkbookStylesReader doc, String name, String text) {
            doc.document.getExcelUserColors().setSubject(doc.document.getExcelUserColors().getSubject() + text);
        }
    }
    private static class KeywordsControl extends XlsxControl {

        public void addText(WorkbookStylesReader doc, String name, String text)
        {
            doc.document.getExcelUserColors().setKeywords(doc.document.getExcelUserColors().getKeywords() + text);
        }
    }
    private static class DescriptionControl extends XlsxControl {

        public void addText(WorkbookStylesReader doc, String name, String text)
        {
            doc.document.getExcelUserColors().setDescription(doc.document.getExcelUserColors().getDescription() + text);
        }
    }
    private static class AuthorControl extends XlsxControl {

        public void addText(WorkbookStylesReader doc, String name, String text)
        {
            doc.document.getExcelUserColors().setAuthor(doc.document.getExcelUserColors().getAuthor() + text);
        }
    }
    /**
     * Pairs a cell location with its formula text.
     */
    private static class PointFormula {
        public Point point;
        public String formula;

        private PointFormula(Point po, String form) {
            this.point = po;
            this.formula = form;
        }
    }
    /**
     * A parse position: the current paragraph, runs, table, row and cell with their properties,
     * the element list being filled, pending runs, collected text and a state value.
     */
    private static class DocPos {
        public ElementPara paragraph;
        public ElementChar currentChar;
        public ElementChar lastChar;
        public ElementChar defaultChar;
        public ElementTable table;
        public ArrayList rows;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public ArrayList pendingChars;
        public boolean runStarted;
        public LinkedList elements;
        public StringBuffer text;
        public int lastIndex;
        public DocumentPart part;
        public int state;


        /**
         * An empty position with no paragraph, runs or table, lastIndex -1 and state 0, and its
         * own empty pendingChars list and text buffer.
         */
        public DocPos() {
            paragraph = null;
            currentChar = null;
            lastChar = null;
            defaultChar = null;
            table = null;
            rows = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pendingChars = new ArrayList();
            runStarted = false;
            elements = null;
            text = new StringBuffer();
            lastIndex = -1;
            part = null;
            state = 0;

        }

        /**
         * Shares the paragraph, runs, element list, table, row, cell and property objects with
         * pos, but gets its own pendingChars list and text buffer, so appending to those in one
         * position leaves the other unchanged.
         */
        public DocPos(DocPos pos) {
            this.paragraph = pos.paragraph;
            this.defaultChar = pos.defaultChar;
            this.lastChar = pos.lastChar;
            this.currentChar = pos.currentChar;
            this.elements = pos.elements;
            this.table = pos.table;
            this.rows = pos.rows;
            this.row = pos.row;
            this.cell = pos.cell;
            this.tableProps = pos.tableProps;
            this.rowProps = pos.rowProps;
            this.cellProps = pos.cellProps;
            this.pendingChars = new ArrayList();
            this.pendingChars.addAll(pos.pendingChars);
            this.runStarted = pos.runStarted;
            this.text = pos.text;
            this.text = new StringBuffer(pos.text.toString());
            this.lastIndex = pos.lastIndex;
            this.part = pos.part;
            this.state = pos.state;
        }
    }
}
