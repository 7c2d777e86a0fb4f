package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.FormatReader;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReferences;
import net.evsavo.xmlreport.TextMeasurer;

/**
 * Loads an Excel 12/2007/OpenXML (.xlsx) workbook.
 */
public class WorksheetReader extends FormatReader {

    private static Map parseIntMap;
    private static Map addSheetMap;
    private static Map addFontMap;
    private static Map addImportFontMap;
    private static Map foreColorMap;
    private static Map backgroundColorMap;
    private static Map colorMap;
    private static Map alignmentMap;

    /**
     * Default handlers do nothing, so each subclass overrides only the callbacks its tag needs.
     */
    private static class XlsxControl {
        /**
         * When the tag starts.
         *
         * @param ud         reader this is associated with.
         * @param name       tag name found.
         * @param attributes attributes of this tag.
         */
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) throws WordMLException, TinyException {
        }

        /**
         * Called when text is found within the control.
         *
         * @param ud   reader this is associated with.
         * @param name name of the control the text was found in.
         * @param text the text found.
         */
        void handleText(WorksheetReader ud, String name, String text) throws WordMLException {
        }

        /**
         * Called when the tag ends.
         *
         * @param ud   reader this is associated with.
         * @param name name of the tag ending.
         */
        void endElement(WorksheetReader ud, String name) throws TinyException, WordMLException {
        }
    }

    private static class sheetControl extends XlsxControl {
        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            // name is required; a missing value throws on the equals call below.
            String s = attributes.getValue("name");
            // A sheet named WR_DATA at even depth is not added to the workbook. Its position is
            // stored in removedIndex, and any first-sheet or active-tab index at or after it is
            // lowered by one so it still points at the same visible sheet. For example, with
            // removedIndex 2, activeTab 3 becomes 2 and activeTab 1 stays 1.
            if (s.equals("WR_DATA") && (ud.depth & 1) == 0) {
                ud.removedIndex = ud.size;
                if (ud.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= ud.removedIndex)
                    ud.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(ud.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                if (ud.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= ud.removedIndex)
                    ud.getDocument().getHeader().getWorkbook().getActiveTab().setValue(ud.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
                return;
            }
            // Only the exact state "hidden" marks a sheet hidden; any other state, or none, adds
            // it as visible.
            boolean hidden = (attributes.getValue("state") != null && attributes.getValue("state").equals("hidden"));
            // sheetId is required and must be a decimal integer, or parseInt throws.
            ud.getDocument().getHeader().getWorkbook().addSheet(s, Integer.parseInt(attributes.getValue("sheetId")), attributes.getValue("r:id"), hidden);
        }
    }

    private static class sheetsControl extends XlsxControl {

        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            ud.pushControls(colorMap);
        }

        @Override
        void endElement(WorksheetReader ud, String name) {
            // Theme images are loaded once the sheets element closes.
            ud.loadThemeImages(ud.document.getHeader().getTheme());
        }
    }

    private static class workbookViewControl extends XlsxControl {
        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            // Counts every workbookView, hidden ones included, so themeCount - 1 is the zero-based
            // position of the first visible view. For example, hidden then visible gives
            // themeCount 2 and activeView 1. Only that first visible view sets firstSheet and
            // activeTab; later views return early.
            ud.themeCount++;
            if (ud.activeView != -1)
                return;
            if ("hidden".equals((String) attributes.getValue("visibility")))
                return;
            ud.activeView = ud.themeCount - 1;

            String str = (String) attributes.getValue("firstSheet");
            // A missing or empty attribute leaves the current first-sheet value unchanged; the
            // same applies to activeTab below.
            if (str != null && str.length() > 0)
                ud.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(str));
            str = (String) attributes.getValue("activeTab");
            if (str != null && str.length() > 0)
                ud.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(str));
        }
    }

    private static class bookViewsControl extends XlsxControl {

        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            ud.pushControls(backgroundColorMap);
        }

        @Override
        void endElement(WorksheetReader ud, String name) throws TinyException, WordMLException {
            // If no visible view was found, activeView is still -1 here and falls back to view 0.
            ud.activeView = Math.max(0, ud.activeView);
        }
    }

    private static class workbookPrControl extends XlsxControl {
        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) {
            String str = (String) attributes.getValue("codeName");
            if (str != null && str.length() > 0)
                ud.getDocument().getHeader().getWorkbook().getCodeName().setValue(str);
        }
    }

    private static int fontCount;


    private static class tableStyleInfoControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // Requires tableStyleProps to be set already by a preceding table or autoFilter
            // element; otherwise it is null here.
            ud.sheetTable.getProps().addToTblStylesList(new StringProperty(attributes.getValue("name")));
            String strShowFirstColumn = attributes.getValue("showFirstColumn");
            if (strShowFirstColumn != null)
                ud.tableStyleProps.firstCol = toBoolean(strShowFirstColumn);
            String strShowLastColumn = attributes.getValue("showLastColumn");
            if (strShowLastColumn != null)
                ud.tableStyleProps.lastCol = toBoolean(strShowLastColumn);
            String strShowRowStripes = attributes.getValue("showRowStripes");
            if (strShowRowStripes != null) {
                // A single row-stripes flag sets both horizontal bands; column stripes below set
                // both vertical bands the same way.
                ud.tableStyleProps.band1Horz = toBoolean(strShowRowStripes);
                ud.tableStyleProps.band2Horz = toBoolean(strShowRowStripes);
            }
            String strShowColumnStripes = attributes.getValue("showColumnStripes");
            if (strShowColumnStripes != null) {
                ud.tableStyleProps.band1Vert = toBoolean(strShowColumnStripes);
                ud.tableStyleProps.band2Vert = toBoolean(strShowColumnStripes);
            }
            String strname = attributes.getValue("name");
            // is this valid only if style is excel2007/2010 ?
            if (strname != null) {
                ud.tableStyleProps.tblStyleId = strname;
            }
            ud.sheetTable.getProps().addToTblStylesPropsList(ud.tableStyleProps);
            // These props now belong to the table's list, so the field is cleared. The next table
            // or autoFilter element then creates a fresh object instead of changing this one.
            ud.tableStyleProps = null;
        }
    }

    private static class autoFilterControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // Created lazily so that whichever of table or autoFilter comes first sets up the
            // style props. When they are already pending, the existing object is kept and only its
            // range is replaced.
            if (ud.normalCellStyle == null)
                ud.normalCellStyle = new ParaStyle(ud.getDocument().getHeader());
            if (ud.tableStyleProps == null)
                ud.tableStyleProps = new TableStyleProps();
            String ref = attributes.getValue("ref");
            // ref must be a range with a colon. For example, "A1:C5" gives startRef "A1" and
            // endRef "C5". Without a colon, indexOf returns -1 and the start substring throws.
            String endRef = ref.substring(ref.indexOf(":") + 1, ref.length());
            String startRef = ref.substring(0, ref.indexOf(":"));
            ud.tableStyleProps.startp = CellReferences.Cell.parsePoint(startRef);
            ud.tableStyleProps.endp = CellReferences.Cell.parsePoint(endRef);
        }
    }

    private static class tableControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            if (ud.normalCellStyle == null)
                ud.normalCellStyle = new ParaStyle(ud.getDocument().getHeader());
            if (ud.tableStyleProps == null)
                ud.tableStyleProps = new TableStyleProps();
            String ref = attributes.getValue("ref");
            String endRef = ref.substring(ref.indexOf(":") + 1, ref.length());
            String startRef = ref.substring(0, ref.indexOf(":"));
            ud.tableStyleProps.startp = CellReferences.Cell.parsePoint(startRef);
            ud.tableStyleProps.endp = CellReferences.Cell.parsePoint(endRef);
        }
    }

    private static class tablePartControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.worksheet.addTbPart(attributes.getValue("r:id"));
        }
    }

    private static Map addChildMap;

    private static class tablePartsControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.pushControls(addChildMap);
        }
    }

    private static class tControl extends XlsxControl {
        private StringBuffer text;

        @Override
        void onStart(WorksheetReader ud, String name, OfficeMLReader.OfficeMLAttributes attributes) throws WordMLException, TinyException {
            // The buffer is cleared at each start so text from a previous t element does not carry
            // over.
            if (this.text == null) this.text = new StringBuffer(); else this.text.delete(0, this.text.length());
        }

        @Override
        void handleText(WorksheetReader ud, String name, String text) {
            this.text.append(text);
        }

        @Override
        void endElement(WorksheetReader ud, String name) throws TinyException, WordMLException {
            // Text must not arrive while the position is in state 2.
            AssertException._assert(ud.getDocPos().state != 2);
            String s = this.text.toString();

            // Text outside a formatted run (hasText false) must not inherit the last run's
            // formatting, so the character resets to a copy of startChar. If the previous element
            // is already a character, that element is reused instead of adding two character
            // elements in a row.
            if (!ud.getDocPos().hasText && !ud.getDocPos().currentChar.equals(ud.getDocPos().startChar)) {
                ud.getDocPos().currentChar = new ElementChar(ud.getDocPos().startChar);
                ud.getDocPos().currentChar.getLtr().setValue(true);
                Element last = ud.getLastElement();
                if (last != null && last.getType() == 3) {
                    ((ElementChar) last).assign(ud.getDocPos().currentChar, 47);
                    ud.getDocPos().currentChar = ud.getDocPos().lastChar = (ElementChar) last;
                } else
                    ud.getDocPos().bodyBuilder.addLinked(ud.getDocPos().currentChar);
                ud.getDocPos().lastChar = ud.getDocPos().currentChar;
            }
            Element o = ud.getLastElement();
            ElementChar c = ud.getDocPos().currentChar;
            ElementText t;
            // An element of type 9 is cast to ElementText. Adjacent t elements merge into it, and
            // s becomes the whole merged text, so the charset choice and the newline split below
            // cover the joined string.
            if (o != null && o.getType() == 9) {
                t = (ElementText) o;
                t.append(s);
                s = t.getText();
            } else {
                t = new ElementText(s);
                ud.getDocPos().bodyBuilder.addLinked(t);
            }
            // The charset is chosen from the whole merged text before it is split at line breaks.
            c.setCharset(fontIndexFor(s, c));
            if (s.indexOf('\n') == -1)
                return;
            // Splits the merged text at line breaks. Each run of newlines becomes that many
            // ElementEoln elements. For example, "ab\n\ncd" leaves "ab" in the current text, adds
            // two Eolns, then a new text "cd". Trailing newlines add Eolns but no empty text
            // element after them.
            while (true) {
                int pos = s.indexOf('\n');
                if (pos == -1)
                    return;
                t.setText(s.substring(0, pos));
                s = s.substring(pos);
                while (s.length() > 0 && s.charAt(0) == '\n') {
                    ud.getDocPos().bodyBuilder.addLinked(new ElementEoln(1));
                    s = s.substring(1);
                }
                if (s.length() == 0)
                    return;
                t = new ElementText(s);
                ud.getDocPos().bodyBuilder.addLinked(t);
            }
        }
    }

    private static class rControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.pushControls(alignmentMap);
            // Marks that the text belongs to a formatted run, so tControl does not reset the
            // character to startChar.
            ud.getDocPos().hasText = true;
        }
    }

    private static class szControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // The size is parsed as a float, doubled for excelVersion 9 or 11, then rounded half
            // up. For example, 10.5 is stored as 21 for those versions and 11 otherwise.
            float font_size = Float.parseFloat(attributes.getValue("val"));
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11))
                font_size = 2 * font_size;
            ud.getDocPos().currentChar.getFontSizeByRegion(0).setValue((int) (font_size + 0.5));
        }
    }

    private static class uControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar.getUnderline().getType().setValue(1);
        }
    }

    private static class iControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar.getItalicByRegion(0).setValue(true);
        }
    }

    private static class bControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            ud.getDocPos().currentChar.getBoldByRegion(0).setValue(true);
        }
    }

    private static class colorControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            String colorHex = null;
            String colorString = null;
            // While a table style is being read, a theme colour is handled the same way as below.
            // Without a theme attribute it falls through to the general handling.
            if (ud.tableStyle != null) {
                colorString = (String) attributes.getValue("theme");
                if (colorString != null) {
                    int themeInd = Integer.parseInt(colorString);
                    Checks.check();
                    RgbColor themeRgb = ud.getDocument().getHeader().getTheme().getIndexedThemeColor(themeInd);
                    ud.getDocPos().currentChar.getForeColor().setValue(themeRgb);
                    ud.getDocPos().currentChar.getForeColor().getThemeColor().setValue(colorString);
                    colorString = (String) attributes.getValue("tint");
                    if (colorString != null) {
                        Checks.check();
                        new ColorAttributes().setTintDecimal(colorString);
                        ud.getDocPos().currentChar.getForeColor().setXlsxThemeTint(colorString);
                        Checks.check();
                    }
                    ud.getDocPos().currentChar.getForeColor().calculateColor(ud.document.getHeader().getTheme());
                    return;
                }
            }
            // A theme index takes precedence over rgb and indexed. A tint is stored alongside it,
            // and the final colour is then computed from the document theme.
            colorString = (String) attributes.getValue("theme");
            if (colorString != null) {
                int themeInd = Integer.parseInt(colorString);
                RgbColor themeRgb = ud.getDocument().getHeader().getTheme().getIndexedThemeColor(themeInd);
                ud.getDocPos().currentChar.getForeColor().setValue(themeRgb);
                ud.getDocPos().currentChar.getForeColor().getThemeColor().setValue(colorString);
                colorString = (String) attributes.getValue("tint");
                if (colorString != null) {
                    Checks.check();
                    new ColorAttributes().setTintDecimal(colorString);
                    ud.getDocPos().currentChar.getForeColor().setXlsxThemeTint(colorString);
                    Checks.check();
                }
                ud.getDocPos().currentChar.getForeColor().calculateColor(ud.document.getHeader().getTheme());
                return;
            }
            // rgb and indexed colours are read only for excelVersion 9 or 11; for other versions a
            // colour without a theme attribute leaves the foreground unchanged.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11)) {
                colorHex = (String) attributes.getValue("rgb");
                // An rgb longer than six digits keeps only its last six, dropping the alpha byte
                // of an ARGB value. For example, "FF1F497D" becomes "1F497D". An rgb of six or
                // fewer digits is ignored in favour of indexed.
                if (colorHex != null && colorHex.length() > 6)
                    colorHex = colorHex.substring(colorHex.length() - 6);
                else {
                    colorString = (String) attributes.getValue("indexed");
                    if (colorString != null) {
                        Checks.check();
                        int color1 = Integer.parseInt(colorString);
                        colorHex = new ColorAttributes(color1,
                                ud.getDocument().getHeader().getWorkbook().getPalette(color1)).fullString();
                    }
                }
            }
            if (colorHex == null)
                return;
            ud.getDocPos().currentChar.getForeColor().setValue(colorHex);
        }
    }

    private static Map fontSizeMap;
    private static Map fontMap;
    private static Map boldMap;
    private static Map italicMap;

    private static Map headerMap;
    private static Map bottomMap;
    private static Map endMap;
    private static Map appendMap;
    private static Map charAtMap;
    private static Map equalsMap;
    private static Map assignMap;
    private static Map addCellMap;
    private static Map addBodyMap;
    private static Map asciiMap;
    private static Map ltrMap;

    private static class rPrControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // Each run starts from a fresh copy of startChar, so bold, italic, size and colour
            // from an earlier run do not carry over.
            ud.getDocPos().currentChar = new ElementChar(ud.getDocPos().startChar);
            ud.getDocPos().currentChar.getLtr().setValue(true);
            // hasText is set here only once the header is complete; rControl sets it for every
            // run.
            if (ud.headerComplete)
                ud.getDocPos().hasText = true;

            ud.pushControls(asciiMap);
        }

        @Override
        void endElement(WorksheetReader ud, String name) {
            // For excelVersion 9 or 11 the font stays open past its own end tag, so its name is
            // applied to the run here and only then cleared.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11)) {
                if (ud.currentFont != null)
                    ud.getDocPos().currentChar.getFont().setAllFonts(ud.currentFont.getName());
                ud.currentFont = null;
            }
            // Before the header is complete, a run identical to the previous character reuses that
            // character instead of adding a duplicate.
            if (!ud.headerComplete && ud.getDocPos().currentChar.equals(ud.getDocPos().lastChar)) {
                ud.getDocPos().currentChar = ud.getDocPos().lastChar;
                return;
            }

            Element last = ud.getLastElement();
            // When the last element is already a character, the run's properties are copied into
            // lastChar rather than adding a second character element in a row.
            if (last != null && last.getType() == 3) {
                ud.getDocPos().lastChar.assign(ud.getDocPos().currentChar, 47);
                ud.getDocPos().currentChar = ud.getDocPos().lastChar;
                return;
            }

            ud.getDocPos().bodyBuilder.addLinked(ud.getDocPos().currentChar);
            ud.getDocPos().lastChar = ud.getDocPos().currentChar;
        }
    }

    private static class excel_familyControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            if (ud.currentFont == null)
                return;
            // Only the values "0" through "5" are accepted; any other value fails the assertion.
            // Nothing happens without a current font.
            String value = ((String) attributes.getValue("val")).toLowerCase();
            if (value.equals("5"))
                ud.currentFont.setFamily(2);
            else if (value.equals("3"))
                ud.currentFont.setFamily(3);
            else if (value.equals("1"))
                ud.currentFont.setFamily(6);
            else if (value.equals("4"))
                ud.currentFont.setFamily(5);
            else if (value.equals("2"))
                ud.currentFont.setFamily(4);
            else if (value.equals("0"))
                ud.currentFont.setFamily(8);
            else
                AssertException._assert(false);
        }
    }

    private static class charsetControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            // The charset value is read as decimal for excelVersion 9 or 11 and as hex otherwise.
            // For example, "80" becomes 80 in the first case and 128 in the second. currentFont
            // must have been set by a preceding font element.
            ud.currentFont.setCharset(Integer.parseInt(attributes.getValue("val"), ((ud.excelVersion == 9) || (ud.excelVersion == 11)) ? 10 : 16));
        }
    }

    private static class fontControl extends XlsxControl {
        @Override
        public void onStart(WorksheetReader ud, String localName, OfficeMLAttributes attributes) {
            FontAttributes addfont = new FontAttributes();
            String str = (String) attributes.getValue("val");
            addfont.setName(str);
            // The font returned by addImportFont becomes current, so the family and charset
            // children that follow modify it. Those children are only handled when the document is
            // not an Excel template.
            ud.currentFont = ud.document.getHeader().addImportFont(addfont);
            if (!ud.document.getHeader().isExcelTemplate())
                ud.pushControls(addFontMap);
        }

        @Override
        void endElement(WorksheetReader ud, String name) {
            // For excelVersion 9 or 11, currentFont is kept for rPrControl to apply and clear; for
            // other versions it ends with this element.
            if ((ud.excelVersion == 9) || (ud.excelVersion == 11))
                return;
            ud.currentFont = null;
        }
    }

    private static class TitleControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            // Text can arrive in several chunks, so each chunk is appended to the value read so
            // far; the other document-property controls below do the same.
            ud.document.getHeader().setTitle(ud.document.getHeader().getTitle() + text);
        }
    }

    private static class SubjectControl extends XlsxControl {

        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setSubject(ud.document.getHeader().getSubject() + text);
        }
    }

    private static class KeywordsControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setKeywords(ud.document.getHeader().getKeywords() + text);
        }
    }

    private static class DescriptionControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setDescription(ud.document.getHeader().getDescription() + text);
        }

    }

    private static class AuthorControl extends XlsxControl {
        @Override
        public void handleText(WorksheetReader ud, String name, String text) {
            ud.document.getHeader().setAuthor(ud.document.getHeader().getAuthor() + text);
        }
    }

    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(PointInt point, String formula) {
            super();
            this.point = point;
            this.formula = formula;
        }
    }

    private static class DocPos {
        public ElementPara para;
        public ElementChar currentChar;
        public ElementChar lastChar;
        public ElementChar startChar;
        public net.evsavo.document.ElementList bodyBuilder;        //where we are currently putting elements
        public ElementTable table;                //current table or null
        public ArrayList tableStack;
        public ElementRow row;                    //current row or null
        public ElementCell cell;                //current cell or null
        public ElementTableProps tableProps;        //current table properties or null
        public ElementRowProps rowProps;    //current row properties or null
        public ElementCellProps cellProps;    //current cell properties or null
        public ArrayList pendingElements;
        public boolean hasText;
        public StringBuffer text;                //text buffer
        public int listIndex;
        public PageHeader header;
        public int state;

        public DocPos() {
            para = null;
            currentChar = lastChar = startChar = null;
            table = null;
            tableStack = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pendingElements = new ArrayList();
            hasText = false;
            bodyBuilder = null;
            text = new StringBuffer();
            listIndex = -1;
            header = null;
            state = 0;
        }

        public DocPos(DocPos copy) {
            para = copy.para;
            startChar = copy.startChar;
            lastChar = copy.lastChar;
            currentChar = copy.currentChar;
            bodyBuilder = copy.bodyBuilder;
            table = copy.table;
            tableStack = copy.tableStack;
            row = copy.row;
            cell = copy.cell;
            tableProps = copy.tableProps;
            rowProps = copy.rowProps;
            cellProps = copy.cellProps;
            // pendingElements and the text buffer are copied so the new position can change them
            // independently; every other field shares the same object as the original.
            pendingElements = new ArrayList();
            pendingElements.addAll(copy.pendingElements);
            hasText = copy.hasText;
            text = copy.text;
            text = new StringBuffer(copy.text.toString());
            listIndex = copy.listIndex;
            header = copy.header;
            state = copy.state;
        }
    }

    private static class StackVars {
        public String name;
        public Map map;

        public StackVars(String name) {
            super();
            this.name = name;
            this.map = null;
        }
    }

    private ElementDeque elementStack = new ElementDeque();

    private TableStyles tableStyles;
    private ParaStyle normalCellStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList items;
    public TableStyle tableStyle;
    private Document document;
    private int excelVersion;
    private ElementWorksheet worksheet;
    private ElementTable sheetTable;
    private int size;
    private int themeCount = 0;
    private float defaultWidth = 111.5f;
    /**
     * -1 means no visible workbook view has been seen yet.
     */
    private int activeView = -1;
    /**
     * -1 means no sheet has been removed.
     */
    private int removedIndex = -1;
    private FontAttributes currentFont;
    private boolean pendingValue;

    private ElementBlock currentBlock;

    private ParaStyle docStyle;

    public Relationship relationship;

    private boolean headerComplete;
    private List pendingIndices;

    private static class ExcelDrawing {
        public String name;
        public ElementPict picture;
        public PointInt topLeft;
        public PointInt size;
        public PointInt offset;
        ElementDrawing drawing;

        public ExcelDrawing() {
            super();
            picture = new ElementPict();
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);
            // Every position, size and offset starts at zero until the drawing's anchors are read.
            topLeft = new PointInt(0, 0);
            size = new PointInt(0, 0);
            offset = new PointInt(0, 0);
            drawing = null;
        }
    }

    protected int depth;

    OpcPackageReader context;

    private static TextMeasurer measurer = new TextMeasurer(0);

}
