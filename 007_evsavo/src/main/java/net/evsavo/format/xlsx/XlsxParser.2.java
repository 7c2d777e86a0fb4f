package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.HorzAnchor;
import net.evsavo.document.element.drawing.VertAnchor;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.BaseParser;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.Relationship;
import net.evsavo.format.ZipArchive;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellRefs;
import net.evsavo.util.LocaleNames;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Parses the parts of an XLSX package into a Document; static maps of TagHandler keyed by tag name
 * are swapped in with setProcedures as the parse descends into each part.
 */
public class XlsxParser extends DocumentParser {

    private static Map<String, TagHandler> cellHandlers2;
    private static Map<String, TagHandler> workbookHandlers;
    private static Map<String, TagHandler> sheetHandlers;
    private static Map<String, TagHandler> stylesHandlers;
    private static Map<String, TagHandler> fontHandlers;
    private static Map<String, TagHandler> sharedStringHandlers;
    private static Map<String, TagHandler> drawingHandlers;
    private static Map<String, TagHandler> commentHandlers;
    private static Map<String, TagHandler> tableHandlers;
    private static Map<String, TagHandler> themeHandlers;

    public ArrayList<TableStyle> tableStyles2;

    public TableStyle tableStyle;

    private Document document;

    private int excelVersion;

    private Map<Integer, ElementCellProps> cellProps = new HashMap<Integer, ElementCellProps>();

    private int currentRow;

    private FontAttributes currentFont;

    public Relationship context;

    private Map<String, Integer> imageIndexByName;

    private boolean inListItem;

    private Border currentBorder;

    protected int parseFlags;

    private ZipArchive zipFile;

    private String currentTarget;

    /**
     * Callback set for one tag; every event is a no-op by default, so a subclass overrides only
     * the events its tag needs.
     */
    private static class TagHandler {
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {}

        void characters(XlsxParser parser, String qName, String text) {}

        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {}
    }

    /**
     * Per-drawing state; the picture gets both anchors set to 2 and zero margins, and all three
     * points start at 0,0 so unset positions never read as null.
     */
    private static class DrawingInfo {
        public String name;
        public ElementPict picture = new ElementPict();
        public PointInt topLeft;
        public PointInt size;
        public PointInt bottomRight;
        ElementDrawing drawing;

        public DrawingInfo() {
            picture.horzAnchor = new HorzAnchor((byte) 2);
            picture.vertAnchor = new VertAnchor((byte) 2);
            picture.setMargins(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            topLeft = new PointInt(0, 0);
            size = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            drawing = null;
        }
    }

    /**
     * Pairs the reference cell of a shared formula with the formula text it carries.
     */
    private static class SharedFormula {
        public PointInt refCell;
        public String formula;

        private SharedFormula(PointInt refCell, String formula) {
            this.refCell = refCell;
            this.formula = formula;
        }
    }

    private static class BoldHandler2 extends TagHandler {
        @Override
        void characters(XlsxParser parser, String qName, String text) {
            colorIndexA = Integer.parseInt(text);
        }
    }

    private static class SectionStartHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(sectionHandlers);
        }
    }

    private static class FillHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            // outside a table style every fill starts as a new entry
            if (parser.tableStyle == null) {
                parser.getDocument().getHeader().getSpreadsheetProps().addFill(new Background(0));
            }
            // Runs whether or not a table style is open, so fill children are always handled by
            // fillHandlers.
            parser.setProcedures(fillHandlers);
        }
    }

    /**
     * Writes into the current table-style part's background when a table style is open, otherwise
     * into the last fill FillHandler added, so FillHandler must run before this.
     */
    private static class PatternFillHandler extends TagHandler {
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            Background bkgnd = parser.tableStyle != null ? parser.tableStyle.getCurrentPart().getBackground()
                    : parser.getDocument().getHeader().getSpreadsheetProps().getLastFill();
            bkgnd = parser.readBackground(attrs, bkgnd, true);
            // A null result from readBackground leaves the existing background unchanged.
            if (bkgnd != null) {
                if (parser.tableStyle != null) {
                    parser.tableStyle.getCurrentPart().setBackground(bkgnd);
                } else {
                    parser.getDocument().getHeader().getSpreadsheetProps().setLastFill(bkgnd);
                }
            }
        }
    }

    private static class ColumnIndexHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String col = attrs.getAttribute("id");
            // The id attribute is 1-based and is stored 0-based: id "3" is stored as 2.
            parser.columnIndexes.add(Integer.parseInt(col) - 1);
        }
    }

    /**
     * While inListItem is true, RunHandler suppresses its runs and always goes through the
     * merge-or-append step instead of reusing the previous character properties.
     */
    private static class ListStartHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser,qName,attrs);
            parser.inListItem = true;
            parser.listBodies = new ArrayList<>();
            parser.setProcedures(pictureHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            super.endElement(parser,qName);
            parser.inListItem = false;
        }
    }

    private static class CellHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException, TinyException {
            super.startElement(parser,qName,attrs);
            parser.setProcedures(cellContentHandlers);
        }
    }

    /**
     * A null theme or one without relationships loads nothing; only image relationships are
     * loaded, and any other type reaches a diagnostics trap.
     */
    public void loadTheme(Theme theme){
        if (theme == null)
            return;
        if (theme.getRelationships() == null)
            return;

        for (Relationship relationship : theme.getRelationships()) {
            if (relationship.getRelationshipType()
                    .equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                loadImage(relationship.getTargetPath());
            }
            else{
                Diagnostics.trap();
            }
        }
    }

    /**
     * Everything up to and including the last "../" is dropped and "xl/" is prepended, so
     * "../media/image1.png" becomes "xl/media/image1.png".
     */
    private void loadImage(String filename) {
        int index = filename.lastIndexOf("../");
        if (index != -1)
            filename = filename.substring(index + 3);
        filename = "xl/" + filename;
        // Keyed by the rewritten path, so each image is read from the zip and added to the header
        // once, however many relationships point at it.
        if (imageIndexByName.containsKey(filename))
            return;
        byte[] data = zipFile.readBytes(filename);
        int ind = document.getHeader().addImage(filename, HtmlImage.stringToTypeNoError(filename), data, false);
        imageIndexByName.put(filename, ind);
    }

    /**
     * Copies every attribute in source order as a name/value pair.
     */
    private static void copyAttributes(XmlAttributes attrs, XmlElement2 element) {
        for (int i = 0; i < attrs.getLength(); i++) {
            element.addAttribute(new XmlAttribute2(attrs.getQName(i), attrs.getValue(i)));
        }
    }

    private static class HeaderTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setHeaderText(parser.document.getHeader().getHeaderText() + text);
        }
    }

    private static class FooterTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setFooterText(parser.document.getHeader().getFooterText() + text);
        }
    }

    private static class AuthorTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);
        }
    }

    private static class DocKeywordsHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + text);
        }
    }

    private static class CommentTextHandler extends TagHandler {
        @Override
        public void characters(XlsxParser parser, String qName, String text) {
            parser.document.getHeader().setComments(parser.document.getHeader().getComments() + text);
        }
    }

    /**
     * Every font tag adds a font to the header and makes it current; child tags are handled only
     * while the header's font table is not locked.
     */
    private static class FontHandler2 extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            FontAttributes font = new FontAttributes();
            font.setName(attrs.getAttribute("val"));
            parser.currentFont = parser.document.getHeader().addFont(font);
            if (!parser.document.getHeader().isFontTableLocked())
                parser.setProcedures(cellHandlers2);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            // For versions 9 and 11 the font stays current until RunHandler's end, which copies
            // its name onto the run and then clears it.
            if (parser.excelVersion != 9 && parser.excelVersion != 11) {
                parser.currentFont = null;
            }
        }
    }

    /**
     * Stores val as the current font's charset, read as decimal for versions 9 and 11 and as hex
     * otherwise, so "10" becomes 10 or 16. currentFont must be set here; unlike AccessHandler
     * there is no null check.
     */
    private static class FontSizeHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentFont.setCharset(Integer.parseInt(attrs.getAttribute("val"),
                parser.excelVersion == 9 || parser.excelVersion == 11 ? 10 : 16));
        }
    }

    private static class AccessHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            // A family tag with no current font is ignored.
            if (parser.currentFont == null)
                return;

            String family = attrs.getAttribute("val");
            // Only values "0" to "5" are mapped to family codes; any other value fails the
            // assertion and sets nothing.
            switch (family) {
                case "0":
                    parser.currentFont.setFamily(8);
                    break;
                case "1":
                    parser.currentFont.setFamily(6);
                    break;
                case "2":
                    parser.currentFont.setFamily(4);
                    break;
                case "3":
                    parser.currentFont.setFamily(3);
                    break;
                case "4":
                    parser.currentFont.setFamily(5);
                    break;
                case "5":
                    parser.currentFont.setFamily(2);
                    break;
                default:
                    AssertException._assert(false);
                    break;
            }
        }
    }

    private static class RunHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            // Each run starts from a copy of the base character properties, flagged as spreadsheet
            // so detectRegion treats it that way.
            parser.currentState().currentChar = new ElementChar(parser.currentState().baseChar);
            parser.currentState().currentChar.spreadsheet = true;
            if (parser.inListItem) {
                parser.currentState().suppressed = true;
            }
            parser.setProcedures(fontHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) {
            if (parser.excelVersion == 9 || parser.excelVersion == 11) {
                if (parser.currentFont != null)
                    parser.currentState().currentChar.setFont(new FontProperty(parser.currentFont.getName()));
                parser.currentFont = null;
            }
            // A new character element is needed when in a list item or when the run's properties
            // differ from the last ones; identical properties just reuse lastChar so no duplicate
            // is appended.
            if (parser.inListItem || !parser.currentState().currentChar.equals(parser.currentState().lastChar)) {
                Element elemLast = parser.currentElement();
                // When the container already ends in a type 3 element, the run's properties are
                // merged into lastChar instead of appending a second one right after it.
                if (elemLast != null && elemLast.getType() == 3) {
                    parser.currentState().lastChar.merge(parser.currentState().currentChar);
                    parser.currentState().currentChar = parser.currentState().lastChar;
                } else {
                    parser.currentState().container.appendChild(parser.currentState().currentChar);
                    parser.currentState().lastChar = parser.currentState().currentChar;
                }
            } else {
                parser.currentState().currentChar = parser.currentState().lastChar;
            }
        }
    }

    /**
     * A theme attribute wins over rgb and indexed; rgb and indexed are read only for versions 9
     * and 11, so in other versions a color without a theme sets nothing.
     */
    private static class ColorHandler4 extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String color = null;
            Integer[] tintShade;
            String tint;
            if(parser.tableStyle!=null){
                String atr = attrs.getAttribute("theme");
                if (atr != null){
                    int ind = Integer.parseInt(atr);
                    RgbProperty clr = new RgbProperty(parser.getDocument().getHeader().getTheme().getColor(ind));
                    tint = attrs.getAttribute("tint");
                    // The tint is split into two values for the color; with no tint both are null.
                    if (tint != null){
                        Diagnostics.trap();
                        tintShade = ColorProperty.splitTint(tint);
                    }
                    else
                        tintShade = new Integer[]{null,null};
                    parser.currentState().currentChar
                            .setColor(new ColorProperty(clr,atr,tintShade[0],tintShade[1]));
                        return;
                }
            }

            String atr = attrs.getAttribute("theme");
            if (atr != null){
                int ind = Integer.parseInt(atr);
                RgbProperty clr = new RgbProperty(parser.getDocument().getHeader().getTheme().getColor(ind));
                tint = attrs.getAttribute("tint");
                if (tint != null){
                    tintShade = ColorProperty.splitTint(tint);
                }
                else
                    tintShade = new Integer[]{null,null};
                parser.currentState().currentChar
                    .setColor(new ColorProperty(clr,atr,tintShade[0],tintShade[1]));
                    return;
            }

            if (parser.excelVersion == 9 || parser.excelVersion == 11) {
                color = attrs.getAttribute("rgb");
                // Only the last six characters of a longer rgb value are kept, so "FF112233"
                // becomes "112233".
                if (color != null && color.length() > 6)
                    color = color.substring(color.length() - 6);
                else {
                    String index = attrs.getAttribute("indexed");
                    if (index != null) {
                        int clrIndex = Integer.parseInt(index);
                        RgbColor rgb = parser.getDocument().getHeader()
                                .getSpreadsheetProps().getIndexedColor(clrIndex);
                        parser.currentState().currentChar
                            .setColor(new ColorProperty(new RgbColor(rgb), clrIndex));
                        return;
                    }
                }
            }
            if(color==null)
                return;
            parser.currentState().currentChar.setColor(new ColorProperty(color));
        }
    }

    private static class ToggleOnHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar.setBold(ToggleProp.ON);
        }
    }

    private static class BlockHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar.setItalic(ToggleProp.ON);
        }
    }

    private static class UnderlineHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.currentState().currentChar.setUnderline(new UnderlineProperty(12));
        }
    }

    /**
     * For versions 9 and 11 the value is doubled before rounding half up: "10.5" gives 21 there
     * and 11 in other versions.
     */
    private static class FontHeightHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            float sz = Float.parseFloat(attrs.getAttribute("val"));
            if (parser.excelVersion == 9 || parser.excelVersion == 11)
                sz *= 2;
            parser.currentState().currentChar.setFontSize(Integer.valueOf( (int)(sz + 0.5) ));
        }
    }

    private static class VertAlignHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String value = attrs.getAttribute("val");
            // Any value other than superscript or subscript, including none, reaches a trap and
            // leaves the vertical alignment unset.
            if ("superscript".equals(value))
                parser.currentState().currentChar.setVertAlign(Integer.valueOf(1));
            else if ("subscript".equals(value))
                parser.currentState().currentChar.setVertAlign(Integer.valueOf(2));
            else
                Diagnostics.trap();
        }
    }

    /**
     * Most dark colors are listed with and without a hyphen, and several names share a value, such
     * as silver and light-gray, or gray and dark-gray.
     */
    private static void initNamedColors() {
        namedColors = new HashMap<>();
        namedColors.put("black", new ColorAttributes(0, 0, 0));
        namedColors.put("blue", new ColorAttributes(0, 0, 255));
        namedColors.put("cyan", new ColorAttributes(0, 255, 255));
        namedColors.put("green", new ColorAttributes(0, 255, 0));
        namedColors.put("magenta", new ColorAttributes(255, 0, 255));
        namedColors.put("red", new ColorAttributes(255, 0, 0));
        namedColors.put("yellow", new ColorAttributes(255, 255, 0));
        namedColors.put("white", new ColorAttributes(255, 255, 255));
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
     * addStyle skips types the header already has, so calling this again adds nothing new.
     */
    private void addDefaultStyles() {
        addStyle("Normal", 1);
        addStyle("DefaultParagraphFont", 2);
        addStyle("TableNormal", 3);
        addStyle("NoList", 4);
    }

    /**
     * Builds a default style of the given type from "Normal", with font size 20 for both normal
     * and complex scripts and the document-default font in the first font slot only.
     */
    private void addStyle(String name, int type) {
        if (getDocument().getHeader().getStyle(type) == null) {
            ParaStyle style = ParaStyle.create(getDocument(), "Normal", type);
            Diagnostics.trap();
            style.setName(name);
            style.setDefault(true);
            int defaultFontSize = 20;
            Diagnostics.trapIf(style.getCharProps().getFontSize() != defaultFontSize);
            style.getCharProps().setFontSize(Integer.valueOf(defaultFontSize));
            style.getCharProps().setComplexFontSize(Integer.valueOf(defaultFontSize));
            String fontName = document.getHeader().getDocDefaults().getFont().getName();
            Diagnostics.trapIf(fontName == null);
            FontAttributes font = document.getHeader().findFont(fontName);
            // The default font is built when the header's font table does not already have it.
            if (font == null) {
                font = buildFontAttributes(this, fontName);
            }
            style.getCharProps().setFonts(font.getName(), null, null, null, null, null, null, null, null);
            getDocument().getHeader().addStyle(style);
        }
    }

    /**
     * Marks the state suppressed so TextRunHandler does not append its own character element for
     * rich text runs.
     */
    private static class RichTextHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(richTextHandlers);
            parser.currentState().suppressed = true;
        }
    }

    private static class TextRunHandler extends TagHandler {
        /**
         * Reused across runs: it is cleared at each start tag and collects characters that arrive
         * in several chunks.
         */
        private StringBuffer buffer;

        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void characters(XlsxParser parser, String qName, String text) {
            buffer.append(text);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            // Text runs must not arrive in mode 2.
            AssertException._assert(parser.currentState().mode != 2);
            String text = buffer.toString();

            // If this is a new style, not already added to the container, do so
            if (!parser.currentState().suppressed && !parser.currentState().currentChar.equals(parser.currentState().baseChar)) {
                parser.currentState().currentChar = new ElementChar(parser.currentState().baseChar);
                parser.currentState().currentChar.spreadsheet = true;

                Element elem = parser.currentElement();
                if (elem != null && elem.getType() == 3) {
                    ((ElementChar)elem).merge(parser.currentState().currentChar);
                    parser.currentState().currentChar = parser.currentState().lastChar = (ElementChar)elem;
                } else {
                    parser.currentState().container.appendChild(parser.currentState().currentChar);
                }

                parser.currentState().lastChar = parser.currentState().currentChar;
            }
            Element endElem = parser.currentElement();
            ElementChar charOn = parser.currentState().currentChar;

            ElementText elemText;
            // Text following a type 9 element is appended to it, so adjacent runs form one text
            // element, and the region below is worked out from the combined text.
            if (endElem != null && endElem.getType() == 9) {
                elemText = (ElementText)endElem;
                elemText.appendText(text);
                text = elemText.getText();
            } else {
                elemText = new ElementText(text);
                parser.currentState().container.appendChild(elemText);
            }

            charOn.setRegion(detectRegion(text, charOn));

            if (text.indexOf('\n') == -1)
                return;

            // split the text at line feeds, one line break element per '\n'
            while (true) {
                int pos = text.indexOf('\n');
                if (pos == -1)
                    break;

                elemText.setText(text.substring(0, pos));
                text = text.substring(pos);

                while (text.length() > 0 && text.charAt(0) == '\n') {
                    parser.currentState().container.appendChild(new ElementEoln(1));
                    text = text.substring(1);
                }

                if (text.length() == 0)
                    return;

                elemText = new ElementText(text);
                parser.currentState().container.appendChild(elemText);
            }
        }
    }

    /**
     * A spreadsheet run whose font name is "Times New Roman" with equal ascii and hAnsi names goes
     * straight to region 0; anything else is resolved by LocaleNames with EN-US and CP1252 as
     * defaults.
     */
    public static int detectRegion(String text, ElementChar charOn) {
        FontProperty font = charOn.getFontProperty();
        String name = font.getName();
        int region;
        if (!charOn.spreadsheet || name == null || !name.equals("Times New Roman")
            || font.getAscii() == null || font.getHAnsi() == null || !font.getAscii().equals(font.getHAnsi())) {
            region = LocaleNames.getRegion(text, charOn.spreadsheet, font.getCharset(), "EN-US", "CP1252");
        } else {
            region = 0;
        }

        // fall back to a region that has a font name set
        if (charOn.getFontName(region) == null || charOn.getFontName(region).length() <= 0) {
            if (font.getAscii() != null && font.getAscii().length() > 0)
                region = 0;
            else if (font.getHAnsi() != null && font.getHAnsi().length() > 0)
                region = 1;
        }
        return region;
    }

    private static class RowHandler2 extends TagHandler{
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(sheetHandlers3);
        }
    }

    private static class ColumnHandler2 extends TagHandler{
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.worksheet.addPartId(attrs.getAttribute("r:id"));
        }
    }

    /**
     * Ref must hold a colon between two cell references, as in "A1:C3"; the part before it is the
     * start and the part after it is the end.
     */
    private static class MergeRangeHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (parser.paraStyle == null) {
                parser.paraStyle = ParaStyle.createDefault(parser.getDocument().getHeader(), 1);
            }

            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellRefs.Converter.toPoint(startp);
            PointInt ptEnd = CellRefs.Converter.toPoint(endp);

            // The first range creates the style props and later ranges replace the range on the
            // existing props through withRange.
            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);

        }
    }

    private static class TableRangeHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            if (parser.paraStyle == null) {
                parser.paraStyle = ParaStyle.createDefault(parser.getDocument().getHeader(), 1);
            }

            String location = attrs.getAttribute("ref");
            String endp = location.substring(location.indexOf(":") + 1, location.length());
            String startp = location.substring(0, location.indexOf(":"));
            PointInt ptStart = CellRefs.Converter.toPoint(startp);
            PointInt ptEnd = CellRefs.Converter.toPoint(endp);

            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(ptStart, ptEnd);
            else
                parser.tableStyleProps = parser.tableStyleProps.withRange(ptStart, ptEnd);

        }
    }

    private static class TableStyleInfoHandler extends TagHandler {
        @Override
        public void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.table.getTableProps().setStyleName(new StringProperty(attrs.getAttribute("name")));
            // Attributes that are absent stay null when passed on.
            Boolean firstCol = null, lastCol = null, bandHorz = null, bandVert = null;
            String val = attrs.getAttribute("showFirstColumn");
            if (val != null) {
                firstCol = parseBool(val);
            }
            val = attrs.getAttribute("showLastColumn");
            if (val != null) {
                lastCol = parseBool(val);
            }
            val = attrs.getAttribute("showRowStripes");
            if (val != null) {
                bandHorz = parseBool(val);
            }
            val = attrs.getAttribute("showColumnStripes");
            if (val != null) {
                bandVert = parseBool(val);
            }

            String styleId = attrs.getAttribute("name");

            if (parser.tableStyleProps == null)
                parser.tableStyleProps = new TableStyleProps(firstCol, lastCol, bandHorz, bandVert, styleId);
            else
                parser.tableStyleProps = parser.tableStyleProps.withOptions(firstCol, null, lastCol, null,
                    bandHorz, bandVert, styleId);

            // Props are attached to the table and then cleared, so the next table starts with no
            // leftover range or options.
            parser.table.getTableProps().setStyleProps(parser.tableStyleProps);
            parser.tableStyleProps = null;
        }
    }

    private static class BorderHandler2 extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            String codeName = attrs.getAttribute("codeName");
            // An empty or missing codeName leaves the stored code name unchanged.
            if (codeName != null && codeName.length() > 0)
                parser.getDocument().getHeader().getSpreadsheetProps().getCodeName().setValue(codeName);
        }
    }

    private static class RowCountHandler extends TagHandler{
        @Override
        void startElement(XlsxParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setProcedures(rowCountHandlers);
        }

        @Override
        void endElement(XlsxParser parser, String qName) throws TinyException, WordMLException {
            // Clamps the first visible sheet to at least 0, so -1 becomes 0.
            parser.firstVisibleSheet = Math.max(0, parser.firstVisibleSheet);
        }
    }

}
