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
    private ReportDocument getUnderline;
    private int getValue;
    private pptTheme getWidth;
    private SheetInfo indexOf;
    private Worksheet isSet;
    private ElementTable iterator;
    private ArrayList length;
    private FontNames previous;
    private Border put;
    private ElementBlock setCellType;
    private ElementPict setFilename;
    private ExcelDrawing setLegit;
    private String setLocation;
    private boolean setType;

    OpcPackage relations;

    private String currentValue = "";

    /**
     * Shared by all readers, since it is static.
     */
    private static TextMeasure toString = new TextMeasure();

    private static int defaultWidth;

    private static int colIndex;

    private static int cellDepth;

    private static int borderIndex;

    /**
     * Page widths in twips, paired by index with the heights in fontSizeScale; both arrays must
     * have the same length.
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

    private static class ExcelDrawing {
        public String name;
        public ElementPict picture = new ElementPict();
        public Point fromCell;
        public Point toCell;
        public Point extent;

        public ExcelDrawing() {
            // A new picture starts at position 1,1, with all cell anchors and the extent at 0,0.
            picture.setPosFromX(1);
            picture.setPosFromY(1);
            fromCell = new Point(0, 0);
            toCell = new Point(0, 0);
            extent = new Point(0, 0);
        }
    }

    /**
     * Takes a width that is in EMUs and convert it RTF's twips.
     *
     * @param emu width in EMUs.
     * @return width in RTFs twips.
     */
    private static int getCause(float emu) {
        // There are 914400 EMUs and 1440 twips per inch, so 1 twip is 635 EMUs; 914400 gives 1440.
        // Adding 0.5 before the cast rounds half up only for non-negative input.
        int twip = (int) (emu * 1440.0F / 914400.0F + 0.5F);
        return twip;
    }

    /**
     * Adds the built-in style with this id if the document does not have it yet.
     */
    private void getBuiltInId(String xmlns, int builtInId) {
        // Returns early if the style already exists, so a built-in id is never added twice.
        if (getContext().getStyles().findByBuiltInId(builtInId) != null) return;
        DifferentialStyleBuilder di = new DifferentialStyleBuilder(getContext());
        Check.trap();
        String name = xmlns;
        di.setName(name);
        di.setBuiltInId(builtInId);
        di.setBuiltIn(true);
        di.initDefaults();
        Check.trap(di.getCharProps().getFontSize(0).getValue() != 20);
        // Sizes are in half-points, so 20 is 10 points; slots 0 and 1 are both set.
        di.getCharProps().getFontSize(0).setValue(20);
        di.getCharProps().getFontSize(1).setValue(20);
        String fn = getUnderline.getStyles().getDefaultCharProps().getFont(3).getValue();
        Check.trap(fn == null);
        // The existing document font is reused; otherwise a new entry is added with family, pitch
        // and charset.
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
        int fontTodoIndx;
        // For left-to-right text in a Times New Roman run whose fonts 3 and 4 match, slot 3 is
        // used without a charset lookup.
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
        // The fallback order is the chosen slot, then 3, then 4. If all are empty, the chosen slot
        // is returned anyway.
        if (context.getFont(4).getValue() != null && context.getFont(4).getValue().length() > 0)
            return 4;

        // if we still can't find the font use the one searched for
        return fontTodoIndx;
    }

    // bitmap type from the file extension of the picture location
    private void getCell() {
        // Only the text after the last dot counts, so "a.b.png" gives "png"; no dot gives type 0.
        int l = setLocation.lastIndexOf('.');
        if (l == -1)
            setFilename.setBitmapType(0);
        else
            setFilename.setBitmapType(HtmlImage.stringToTypeNoError(setLocation.substring(l + 1)));
    }

    private void getChildren(XmlAttributes attrs, Border border) {
        append(getBottom);
        put = border;
        String stylename = attrs.getValue("style");
        // With no style attribute, the border is stored but left unchanged.
        if (stylename == null)
            return;
        put.setLegit();
        // "double" changes the type to 4 and sets no width. Thin is 20, thick 80 and any other
        // style 40.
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
            XlsCellStyle xfStyle = styleSheet.getCellStyle(i);
            // Only the first style with built-in id 0 ("Normal") is used.
            if (xfStyle.getBuiltInId() != 0)
                continue;
            XlsFont normFont = styleSheet.getXlsFont(styleSheet.getCellFormat(xfStyle.getId()).getFont().getValue());
            try {
                // Size is halved from half-points to points, and the width of "0" is scaled by 20
                // from points to twips.
                return toString.measureWidth(normFont.getFont().getName(), normFont.getSize().getValue() / 2.0F, normFont.getFont().getFontStyle(), "0") * 20.0F;
            } catch (IOException e) {
            }
            // If measuring fails, the search stops and the fixed fallback is returned.
            break;
        }
        Check.trap();
        return 111.5f;
    }

    private DocumentPart getColor(String preFormat) {
        DocumentPart retVal = new DocumentPart(getUnderline);
        retVal.setRtf(true);
        ElementPara para = (ElementPara) retVal.getElements().get(0);

        // tab stops for the center and right sections.
        para.getProps().addTab(isSet.getTextWidth() / 2, 'c', ' ');
        para.getProps().addTab(isSet.getTextWidth(), 'r', ' ');
        ElementChar chr = (ElementChar) retVal.getElements().get(1);

        // section we are in: -1 none yet, 0 left, 1 center, 2 right.
        int tabPosition = -1;
        int tab;
        int lastpos = 0;
        while (true) {
            tab = preFormat.indexOf('&', lastpos);
            Check.trap(tab >= preFormat.length() - 1);
            // Text that does not open with an &L, &C or &R section code goes to the center
            // section, so a center tab and a fresh run are added before anything else.
            if (tabPosition == -1 && (tab != 0 || (preFormat.length() > 1 && preFormat.charAt(1) != 'L' && preFormat.charAt(1) != 'C' && preFormat.charAt(1) != 'R'))) {
                retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth() / 2, 'c', ' ')));
                retVal.addElement(chr = new ElementChar(para));
                tabPosition = 1;
            }
            // The loop ends when no '&' remains or the '&' is the last character; any remaining
            // text is appended after the loop.
            if (tab == -1 || tab >= preFormat.length() - 1)
                break;
            if (lastpos < tab) {
                // Literal text before the first section code is also placed in the center section.
                if (tabPosition == -1) {
                    retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth() / 2, 'c', ' ')));
                    tabPosition = 1;
                }
                retVal.addElement(new ElementText(preFormat.substring(lastpos, tab)));
                // Later codes change a new run built from the current one, so they do not restyle
                // the text just added.
                retVal.addElement(chr = new ElementChar(chr));
            }
            boolean done1 = false;
            switch (preFormat.charAt(tab + 1)) {
                case '\"':
                    // change font
                    int end = preFormat.indexOf('"', tab + 2);
                    String fontName = preFormat.substring(tab + 2, end).trim();
                    String font_style = null;
                    int comma = fontName.indexOf(',');
                    if (comma != -1) {
                        font_style = fontName.substring(comma + 1);
                        fontName = fontName.substring(0, comma).trim();
                        // A font name of one character or less is dropped, and only the style part
                        // is applied.
                        if (fontName.length() <= 1)
                            fontName = null;
                    }

                    if (fontName != null) {
                        FontNames fn = getUnderline.getStyles().findFont(fontName);
                        if (fn == null) {
                            fn = new FontNames();
                            fn.setName(fontName);
                            fn = getUnderline.getStyles().getFontAt(getUnderline.getStyles().addFont(fn));
                        }
                        chr.getFont(3).setValue(fn.getName());
                    }
                    // Style names are compared in lower case; an unrecognized style leaves bold
                    // and italic as they were.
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
                    retVal.addElement(new ElementText(isSet.getSheetName()));
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'B':
                    chr.getBold(0).setValue(true);
                    lastpos = tab + 2;
                    done1 = true;
                    break;

                case 'C':
                    // The tab is added only when moving forward from none or left, so repeated &C
                    // codes do not stack tabs.
                    if (tabPosition < 1) {
                        retVal.addElement(new ElementTab(new TabStop(isSet.getTextWidth() / 2, 'c', ' ')));
                        retVal.addElement(chr = new ElementChar(para));
                        tabPosition = 1;
                    }
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'D':
                    // The field is given placeholder result text to show until it is updated.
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
                // These codes are consumed and produce no output.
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

                // Exactly six characters after the K are read as the colour, so the next text
                // starts eight characters after the '&'.
                case 'K': // text color RRGGBB
                    chr.getForeColor().setValue(new ColorValue(preFormat.substring(tab + 2, tab + 8)));
                    done1 = true;
                    lastpos = tab + 8;
                    break;
                case 'L':
                    if (tabPosition < 0)
                        tabPosition = 0;
                    lastpos = tab + 2;
                    done1 = true;
                    break;
                case 'N':
                    LinkedList list = new LinkedList();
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
            if (!done1) {
                // font size
                if (Character.isDigit(preFormat.charAt(tab + 1))) {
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
                    // An unknown code skips only the '&', so the character after it is picked up
                    // as literal text with whatever follows, up to the next '&'.
                    Check.trap();
                    lastpos = tab + 1;
                }
            }
        }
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
        int retVal = 1;
        int best = Integer.MAX_VALUE;
        for (int ii = 0; ii < fontSizeScale.length; ii++) {
            // Distance is the sum of the width and height differences. An exact match returns at
            // once, and on a tie the earlier entry wins: 12240 x 15840 gives 1.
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
        while (addTab().table.getNumRows() < numRows) {
            addTab().row = new ElementRow();
            // The row height is stored as the sheet default negated.
            addTab().row.getProps().getHeight().setValueNoDirty(-isSet.getDefaultRowHeight().getValue());
            addTab().table.addRow(addTab().row);
        }
    }

    // pad every row with empty cells up to numCols columns
    private void getElementBody(int numCols) {
        for (int rowIndex = 0; rowIndex < addTab().table.getNumRows(); rowIndex++) {
            addTab().row = addTab().table.getRow(rowIndex);
            // Merged cells count once for each column they span; rows already at or past numCols
            // get no padding.
            int missing = numCols;
            for (int cellIndex = 0; cellIndex < addTab().row.getNumCells(); cellIndex++) {
                missing -= addTab().row.getCell(cellIndex).getNumHorzMerge();
            }
            while (missing-- > 0) {
                getFontHint();
            }
        }
    }

    private void getFillColor(ElementChar chr, int styleIndex) {
        int fontIndex = getUnderline.getStyles().getXlsStyles().getCellFormat(styleIndex).getFont().getValue();
        XlsFont font = getUnderline.getStyles().getXlsStyles().getXlsFont(fontIndex);
        // The size goes into slots 0 to 2 and the name into all five font slots. The colour is
        // copied only when the font sets one.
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
        // The cell count before adding picks this cell's column, so it must be read before
        // addCell. Past the defined columns, a fixed 1057 is used.
        int trueNumCells = addTab().row.getTrueNumCells();
        if (trueNumCells < isSet.getNumColumns()) {
            cell.getProps().setWidth(isSet.getColumn(trueNumCells).getWidth());
        } else {
            cell.getProps().setWidth(1057);
        }
        addTab().row.addCell(cell);
        return cell;
    }

    private Element getForeColor() {
        // Returns null when there are no elements.
        if (addTab().elements.size() == 0)
            return null;
        return (Element) addTab().elements.getLast();
    }

    private String getHeight(String local, String xlns) {
        // The local name wins unless it is empty.
        return local.length() > 0 ? local : xlns;
    }

    private static boolean getItalic(String s) {
        // Only exact lower-case "on", "1" or "true" count as true.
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
        // Letters form a base-26 number with no zero digit, so "AA" is 27. "C3" gives (2, 2).
        for (i = 0; i < cellName.length(); i++) {
            if (Character.isDigit(cellName.charAt(i)))
                break;
            col = col * 26 + (Character.toUpperCase(cellName.charAt(i)) - 'A' + 1);
        }
        // A reference with no digits returns null.
        if (i >= cellName.length())
            return null;
        int row = 0;
        try {
            row = Integer.parseInt(cellName.substring(i));
        } catch (NumberFormatException e) {
            return null;
        }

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
        // The scan runs right to left, so startRow ends at the first digit. "AB12" gives column 28
        // and row 12. With no digits, the whole string is parsed as the row.
        for (i = upper.length() - 1; i >= 0; i--) {
            if (Character.isDigit(upper.charAt(i)))
                startRow = i;
            else if (Character.isLetter(upper.charAt(i))) {
                col = col + (upper.charAt(i) - 'A' + 1) * pow;
                pow = pow * 26;
            }
        }

        Point loc = new Point();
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
        // A colon is required, so a single cell such as "D5" is not accepted. "D5:E6" gives (3,4)
        // and (4,5).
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
        FontNames font = new FontNames();
        font.setName(fontName);
        // Charset 0 unless overridden; unlisted fonts get the same family and pitch as Arial.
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
        // Returns the instance held in the document's font table, looked up by the index addFont
        // returns.
        return reader.getUnderline.getStyles().getFontAt(reader.getUnderline.getStyles().addFont(font));
    }
}
