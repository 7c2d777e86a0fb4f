package net.evsavo.format.xlsx;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.ColorValue;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.ElementText;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.SheetInfo;
import net.evsavo.document.FontNames;
import net.evsavo.document.TableStyle;
import net.evsavo.document.DocumentPart;
import net.evsavo.document.TableStyleProps;
import net.evsavo.env.Check;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.AbstractFormatReader;
import net.evsavo.format.OpcPackage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ReportSupport;

public class WorkbookStylesReader extends AbstractFormatReader {

    public ArrayList dxfs;

    /**
     * values stays null until something fills it, so readers must check it before use.
     */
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

    public TableStyle tableStyle;

    private ReportDocument document;

    private SheetInfo sheetInfo;

    private String drawingNamespace = "";

    private String officeNamespace = "";

    private String defaultText = "";

    private ArrayList pendingElements;

    private Point cellPoint;

    private List pendingStyles;

    private static ReportSupport reportSupport = new ReportSupport();

    /**
     * These fields are static, so every reader instance and thread shares and overwrites the same
     * values.
     */
    private static int defaultWidth;

    private static int colIndex;

    private LinkedList startPositions;

    OpcPackage readerState;

    private static int cellDepth = 0;

    private static int borderIndex = 0;

    private static final int[] fontSizeScale = new int[] { 15840, 15840, 24480, 15840, 20160, 12240, 15120, 23811, 16838, 16838 };

    private static class tableControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            // Builder and props are created once and reused by every later table element read by
            // this instance.
            if (mw.styleBuilder == null)
                mw.styleBuilder = new DifferentialStyleBuilder(mw.getContext().getExcelUserColors());
            if (mw.tableProps == null)
                mw.tableProps = new TableStyleProps();
            // ref must hold a colon-separated range. "A1:D5" gives start "A1" and end "D5". With
            // no colon, indexOf is -1 and the start substring throws.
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
            // Text must never arrive while position.state is 2.
            AssertException._assert(mw.position.state != 2);
            // A fresh character is made only when no run has started and the current one differs
            // from the cell default, so runs set up by r/rPr keep their own properties.
            if ((!mw.position.runStarted) && !mw.position.currentChar.equals(mw.position.defaultChar)) {
                mw.position.currentChar = new ElementChar(mw.position.defaultChar);//Inherits the character properties of the cell.
                mw.position.currentChar.getLtr().setValue(true);
                Element ptCurrent = mw.currentElement;
                // A trailing ElementChar (type 3) is reused by copying the new properties into it,
                // so two adjacent chars never appear.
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
            // When the previous element is text (type 9), the new text is appended to it and the
            // charset is recomputed over the whole joined string.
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
            // Marking the run started here stops tControl from replacing the run's character with
            // the cell default.
            mw.pushControlMap(rMap);
            mw.position.runStarted = true;
        }
    }

    private static class szControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            // On platforms 9 and 11 the value is doubled before rounding half up: "10.5" gives 21
            // and "11" gives 22. Elsewhere "10.5" rounds to 11.
            float sizef = Float.parseFloat(att.getValue("val"));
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
            // Within a table style a theme index wins. It returns before rgb, indexed or w:theme
            // are looked at, and tint is recorded and applied only when present.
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
            // An rgb longer than 6 characters keeps only its last 6, e.g. "FF1F497D" becomes
            // "1F497D". A shorter one is replaced by the palette entry when "indexed" is present.
            // With no "indexed" attribute the short rgb is kept as it is, so a 6-character value
            // is still used.
            if(( mw.platform == 9 ) || ( mw.platform == 11 )) {
                val = att.getValue("rgb");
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
            // Only platforms 9 and 11 ever set val above, so on every other platform an rgb or
            // indexed color is ignored and the method stops here.
            if(val == null)
                return;//no usable color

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
                // Hex RRGGBB is split into bytes, e.g. "1F497D" gives 31, 73, 125. A string that
                // is neither hex nor "auto" throws NumberFormatException.
                int value = Integer.parseInt(val, 16);
                ColorValue color = new ColorValue((value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff);
                mw.position.currentChar.getForeColor().setValue(color);
            }
        }
    }

    private static class rPrControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            if(mw.inRunProps()) {
                mw.position.currentChar = new ElementChar(mw.position.defaultChar);
                mw.position.currentChar.getLtr().setValue(true);
                mw.position.runStarted = true;
            }
            mw.pushControlMap(rPrMap);
        }

        void end(WorkbookStylesReader mw, String name)
        {
            // The font name is written to all five font slots 0 to 4 of the current character.
            if(( mw.platform == 9 ) || ( mw.platform == 11 )) {
                if(mw.currentFont != null) {
                    for(int i = 0; i < 5; i++) {
                        mw.position.currentChar.getFont(i).setValue(mw.currentFont.getName());
                    }
                }
                mw.currentFont = null;
            }
            // A run with no properties of its own that equals the last run reuses lastChar, so no
            // duplicate ElementChar is added.
            if(!mw.inRunProps() && mw.position.currentChar.equals(mw.position.lastChar)) //If the run did not have any properties, then it is the same as the previous run.
                mw.position.currentChar = mw.position.lastChar;
            else {
                Element ptCurrent = mw.currentElement;
                // If the current element is already an ElementChar with no text, its properties
                // are overwritten in place instead of adding a second one.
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
            // Only the values "0" to "5" are accepted. Any other value fails the assertion, and a
            // missing val throws before that.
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
            // The same charset text is read in base 10 on platforms 9 and 11 and in base 16
            // otherwise, so "80" gives 80 or 128. currentFont is not checked here, so this must
            // follow a font element.
            mw.currentFont.setCharset(Integer.parseInt(att.getValue("val"),
                    (( mw.platform == 9 ) || ( mw.platform == 11 )) ? 10 : 16));
        }
    }

    private static class fontControl extends XlsxControl {

        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            FontNames fn = new FontNames();
            fn.setName(att.getValue("val"));
            // The run uses the font object held by the collection at the index addFont returns,
            // not fn itself.
            mw.currentFont = mw.document.getExcelUserColors().getFont(mw.document.getExcelUserColors().addFont(fn));
            // On platforms 9 and 11 currentFont stays set after the font element closes. rPr's end
            // copies its name into the run and clears it. Other platforms read the font's children
            // through fontMap and clear it at font end.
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

    /**
     * A Latin typeface fills slots 0, 3 and 4. Complex-script and East Asian typefaces fill slots
     * 1 and 2. An empty or missing typeface leaves the earlier value in place.
     */
    private static class minorFont_latinControl extends XlsxControl {
        public void apply(WorkbookStylesReader mw, String name, XmlAttributes att)
        {
            String val = att.getValue("typeface");
            if((val != null) && (val.length() > 0)) {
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
            // Hex RRGGBB becomes a Color, e.g. "4F81BD" gives 79, 129, 189. It is stored under the
            // slot name held in defaultText, both as a theme color and in the theme map.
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
            // Without a lastClr the slot falls back by name: any id containing "dk" becomes black,
            // everything else becomes white.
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
            // Color.getRGB() carries alpha in the top byte (BLACK is 0xFF000000). The masks keep
            // only the low 24 bits, so the fallback becomes 0, 0, 0 or 255, 255, 255.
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

        /**
         * The theme is handed to the document only when themeElements closes, so it already holds
         * every color and font read inside it.
         */
        void end(WorkbookStylesReader mw, String name) {
            mw.document.getExcelUserColors().setTheme(mw.theme);
        }
    }

    private static class TitleControl extends XlsxControl {

        /**
         * Text can arrive in several chunks, so each chunk is appended. If the stored title is
         * null, Java string concatenation prepends "null".
         */
        public void addText(WorkbookStylesReader doc, String name, String text) {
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

    private static class PointFormula {
        public Point point;
        public String formula;

        private PointFormula(Point po, String form) {
            this.point = po;
            this.formula = form;
        }
    }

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
            // pendingChars and text get their own copies, so changes to them do not reach the
            // source. Elements, table, row, cell and the char references are shared with the
            // source.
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

    private static class ExcelDrawing {
        public Point fromCell;
        public Point toCell;
        public Point extentPoint;
        public String name;
        public ElementPict picture;

        /**
         * Every drawing starts with cell points at 0,0 and the picture's from-positions set to 1
         * until anchor data overwrites them.
         */
        public ExcelDrawing() {
            picture = new ElementPict();
            picture.setPosFromX(1);
            picture.setPosFromY(1);
            fromCell = new Point(0, 0);
            toCell = new Point(0, 0);
            extentPoint = new Point(0, 0);
        }
    }

    /**
     * Base handler with no-op hooks. apply runs at the start tag, addText for character data and
     * end at the close tag, and subclasses override only what they need.
     */
    private static class XlsxControl {

        void apply(WorkbookStylesReader mw, String name, XmlAttributes att) throws WordMLException {
        }

        void addText(WorkbookStylesReader mw, String name, String text) throws WordMLException {
        }

        void end(WorkbookStylesReader mw, String name) throws TinyException, WordMLException {
        }
    }

}
