package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentGroup;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.FormatContext;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetCursor;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellUtil;

public class XlsxReader extends SheetCursor {
    private static Map addMap;
    private static Map addAttributeMap;
    private static Map bodyMap;
    private static Map childMap;
    private static Map importFontMap;
    private static Map sheetMap;
    private static Map appendMap;
    private static Map assignMap;
    private static Map charAtMap;
    private static Map endpMap;
    private static Map equalsMap;
    private static Map firstRowMap;
    private static Map getMap;
    private static Map boldMap;
    private static Map bytesMap;
    private static Map colMap;
    private static Map colIndexMap;
    private static Map fontMap;
    private static Map fontSizeMap;
    private static Map foreColorMap;
    private static Map headerMap;
    private static Map italicMap;
    private ParaStyle paraStyle;
    private TableStyleProps tableStyleProps;
    public ArrayList entries;
    public TableStyle tableStyle;
    private Document document;
    private int numCols;
    private DocumentGroup documentGroup = new DocumentGroup();
    private ElementWorkbook.DefinedName definedName;
    private ElementWorksheet worksheet;
    private ElementTable table;
    private int sheet;
    private int target = 0;
    private int textWidth = -1;
    private int counter;
    private int top = -1;
    private FontAttributes font;
    private Border border;
    private boolean active;
    private ArrayList values;
    private ElementChartNative chart;
    public Relationship relationship;
    private boolean hasNext;
    private int currentIndex;
    protected int flags;
    FormatContext formatContext;
    private final int length = 20;
    private static Map maxMap;
    private static int floatValue;
    private static int intValue;

    private static class ExcelDrawing {
        public String drawingName;

        public ElementPict picture;

        public PointInt fromAnchor;
        public PointInt bottomRight;
        public PointInt endOffset;

        /**
         * for autoshapes
         */
        ElementDrawing drawing;

        /**
         * Defaults for an anchored picture: both positions relative to setting 2, zero left and
         * right padding, and all anchors at 0,0.
         */
        public ExcelDrawing() {
            picture = new ElementPict();
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);
            fromAnchor = new PointInt(0, 0);
            bottomRight = new PointInt(0, 0);
            endOffset = new PointInt(0, 0);
            drawing = null;
        }
    }

    private static class DocPos {
        public ArrayList pending;
        public PageHeader header;
        public ElementPara para;
        public ElementChar currentChar; //current char attribute
        public ElementChar lastChar; //last char attribute
        public ElementChar runChar; //char attribute new run chars are copied from
        public ElementList container; //current node list
        public ElementTable table;
        public ArrayList rows;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;    //current table properties
        public ElementRowProps rowProps;    //current row properties
        public ElementCellProps cellProps;    //current cell properties
        public boolean keepRun; //true if keep going in a run
        public StringBuffer text;    //text for the char
        public int paraIndex;
        public int mode;


        public DocPos() {
            para = null;
            currentChar = null;
            lastChar = null;
            runChar = null;
            table = null;
            rows = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pending = new ArrayList();
            keepRun = false;
            container = null;
            text = new StringBuffer();
            paraIndex = -1;
            header = null;
            mode = 0;
        }

        /**
         * copy constructor
         */
        public DocPos(DocPos old) {
            para = old.para;
            runChar = old.runChar;
            lastChar = old.lastChar;
            currentChar = old.currentChar;
            container = old.container;
            table = old.table;
            rows = old.rows;
            row = old.row;
            cell = old.cell;
            tableProps = old.tableProps;
            rowProps = old.rowProps;
            cellProps = old.cellProps;
            // pending and text are copied so the copy can change them without affecting old. All
            // other fields share the same objects.
            pending = new ArrayList();
            pending.addAll(old.pending);
            keepRun = old.keepRun;
            text = old.text;
            text = new StringBuffer(old.text.toString());
            paraIndex = old.paraIndex;
            header = old.header;
            mode = old.mode;
        }
    }

    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(PointInt poin, String formul) {
            point = poin;
            formula = formul;
        }
    }

    private static class StackVars {
        public String tag;
        public Map controls;

        public StackVars(String name) {
            tag = name;
            controls = null;
        }
    }

    /**
     * Call back for parsing the Excel XML data.
     */
    private static class XlsxControl {
        /**
         * Called on the start of each element. Do nothing by default;
         */
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) throws WordMLException, TinyException {
        }

        /**
         * Called on plain text (not elements). Do nothing by default;
         */
        void handleText(XlsxReader reader, String tag, String text) throws WordMLException {
        }

        /**
         * Called on the end of each element. Do nothing by default;
         */
        void handleEnd(XlsxReader reader, String tag) throws TinyException, WordMLException {
        }
    }

    private static class AuthorControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            // Text is appended because one element's text may arrive in several calls.
            reader.document.getHeader().setAuthor(reader.document.getHeader().getAuthor() + text);
        }
    }

    private static class DescriptionControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setDescription(reader.document.getHeader().getDescription() + text);
        }
    }

    private static class KeywordsControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setKeywords(reader.document.getHeader().getKeywords() + text);
        }
    }

    private static class SubjectControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setSubject(reader.document.getHeader().getSubject() + text);
        }
    }

    private static class TitleControl extends XlsxControl {
        @Override
        public void handleText(XlsxReader reader, String tag, String text) {
            reader.document.getHeader().setTitle(reader.document.getHeader().getTitle() + text);
        }
    }

    private static class fontControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            FontAttributes newFont = new FontAttributes();
            newFont.setName(attr.getAttribute("val"));

            // The font is registered with the header, and the returned instance is the one later
            // elements change.
            reader.font = reader.document.getHeader().addImportFont(newFont);

            // The addMap controls are pushed only for documents that are not Excel templates.
            if (!reader.document.getHeader().isExcelTemplate())
                reader.pushControlMap(addMap);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) {
            // With numCols 9 or 11 the font must survive until rPrControl.handleEnd, which applies
            // and clears it. In all other cases it is dropped at once.
            if (reader.numCols != 9 && reader.numCols != 11) {
                reader.font = null;
            }
        }
    }

    private static class charsetControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The radix depends on numCols: base 10 for 9 or 11, otherwise base 16. For example
            // "20" gives 20 in the first case and 32 in the second.
            reader.font.setCharset(Integer.parseInt(attr.getAttribute("val"), reader.numCols == 9
                    || reader.numCols == 11 ? 10 : 16));
        }
    }

    private static class excel_familyControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // There is nothing to set when no font element came first.
            if (reader.font == null)
                return;

            String family = attr.getAttribute("val").toLowerCase();

            if (family.equals("5"))
                reader.font.setFamily(2);
            else if (family.equals("3"))
                reader.font.setFamily(3);
            else if (family.equals("1"))
                reader.font.setFamily(6);
            else if (family.equals("4"))
                reader.font.setFamily(5);
            else if (family.equals("2"))
                reader.font.setFamily(4);
            else if (family.equals("0"))
                reader.font.setFamily(8);
            else
                AssertException._assert(false);
        }
    }

    private static class rPrControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // Each rPr starts from a copy of the run's base attributes, so changes inside it do
            // not leak into runChar.
            reader.getDocPos().currentChar = new ElementChar(reader.getDocPos().runChar);
            reader.getDocPos().currentChar.getLtr().setValue(true);

            // With hasNext set, the run carries on with these attributes.
            if (reader.hasNext)
                reader.getDocPos().keepRun = true;

            reader.pushControlMap(getMap);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) {
            // For numCols 9 or 11 the font named inside this rPr is applied here and then cleared.
            // This is why fontControl keeps it alive in that case.
            if (reader.numCols == 9 || reader.numCols == 11) {
                if (reader.font != null)
                    reader.getDocPos().currentChar.getFont().setAllFonts(reader.font.getName());
                reader.font = null;
            }

            // A new char element is added only when the attributes differ from the last one or
            // hasNext is set. Otherwise lastChar is reused, so identical runs do not pile up char
            // elements.
            if (reader.hasNext || !reader.getDocPos().currentChar.equals(reader.getDocPos().lastChar)) {
                Element elementChar = reader.getLastElement();
                // If the previous element is already a char element, it takes the new attributes
                // instead of being followed by another char element.
                if (elementChar != null && elementChar.getType() == 3) {
                    reader.getDocPos().lastChar.assign(reader.getDocPos().currentChar, 47);
                    reader.getDocPos().currentChar = reader.getDocPos().lastChar;
                } else {
                    reader.getDocPos().container.addLinked(reader.getDocPos().currentChar);
                    reader.getDocPos().lastChar = reader.getDocPos().currentChar;
                }
            } else
                reader.getDocPos().currentChar = reader.getDocPos().lastChar;
        }
    }

    private static class rControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.pushControlMap(firstRowMap);
            // keepRun makes text in this run keep the attributes set by its rPr rather than fall
            // back to runChar.
            reader.getDocPos().keepRun = true;
        }
    }

    private static class tControl extends XlsxControl {
        private StringBuffer buffer;

        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) throws WordMLException,
                TinyException {
            // One buffer is reused per control instance and emptied at the start of each element.
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void handleText(XlsxReader reader, String tag, String text) {
            buffer.append(text);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) throws TinyException, WordMLException {
            // Text may arrive in several handleText calls, so it is collected in the buffer and
            // only turned into elements here. Every text element needs a char attribute in effect
            // before it.
            AssertException._assert(reader.getDocPos().mode != 2);
            String str = buffer.toString();

            // Outside a run, text takes the run's base attributes. A char element just before is
            // reassigned in place rather than followed by a second one.
            if (!reader.getDocPos().keepRun && !reader.getDocPos().currentChar.equals(reader.getDocPos().runChar)) {
                reader.getDocPos().currentChar = new ElementChar(reader.getDocPos().runChar);
                reader.getDocPos().currentChar.getLtr().setValue(true);

                Element elementChar = reader.getLastElement();
                if (elementChar != null && elementChar.getType() == 3) {
                    ((ElementChar) elementChar).assign(reader.getDocPos().currentChar, 47);
                    reader.getDocPos().currentChar = reader.getDocPos().lastChar = (ElementChar) elementChar;
                } else
                    reader.getDocPos().container.addLinked(reader.getDocPos().currentChar);
                reader.getDocPos().lastChar = reader.getDocPos().currentChar;
            }

            //add the text to the current text element
            Element textElement = reader.getLastElement();
            ElementText textElem;
            ElementChar charElem = reader.getDocPos().currentChar;
            // Text is merged into a directly preceding text element, and str becomes the whole
            // merged text. The line-break split below then also covers breaks in the earlier text.
            if (textElement != null && textElement.getType() == 9) {
                textElem = (ElementText) textElement;
                textElem.append(str);
                str = textElem.getText();
            } else {
                textElem = new ElementText(str);
                reader.getDocPos().container.addLinked(textElem);
            }
            // The charset is chosen from the full text, so it reflects earlier appended text too.
            charElem.setCharset(fontIndexFor(str, charElem));
            int pos = str.indexOf('\n');
            if (pos == -1)
                return;

            //was multiple lines in one text, so insert eolns
            while (true) {
                pos = str.indexOf('\n');
                if (pos == -1)
                    return;

                //the text before the line break
                textElem.setText(str.substring(0, pos));
                str = str.substring(pos);
                //add an eoln for each leading line break
                for (; str.length() > 0 && str.charAt(0) == '\n'; str = str.substring(1))
                    reader.getDocPos().container.addLinked(new ElementEoln(1));

                //more text follows, create the next text element
                if (str.length() == 0)
                    return; //no more to do
                textElem = new ElementText(str);
                reader.getDocPos().container.addLinked(textElem);
            }
        }
    }

    private static class iControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.getDocPos().currentChar.getItalicByRegion(0).setValue(true);
        }
    }

    private static class bControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.getDocPos().currentChar.getBoldByRegion(0).setValue(true);
        }
    }

    private static class szControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // For numCols 9 or 11 the value is doubled before rounding half up. For example
            // "11.25" gives 23, while otherwise "10.5" gives 11.
            float sz = Float.parseFloat(attr.getAttribute("val"));
            if (reader.numCols == 9 || reader.numCols == 11)
                sz *= 2;
            reader.getDocPos().currentChar.getFontSizeByRegion(0).setValue((int) (sz + 0.5));
        }
    }

    private static class uControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.getDocPos().currentChar.getUnderline().getType().setValue(1);
        }
    }

    private static class colorControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            String str = null, themeIndex;

            RgbColor tcolor;
            // within a table style a theme color is handled first
            if (reader.tableStyle != null) {
                // A theme attribute wins over rgb and indexed. The theme index and tint are stored
                // with the color so calculateColor can derive the final value from the theme.
                if ((themeIndex = attr.getAttribute("theme")) != null) {
                    int index = Integer.parseInt(themeIndex);
                    DebugTrace.trace();
                    tcolor = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(index);

                    reader.getDocPos().currentChar.getForeColor().setValue(tcolor);
                    reader.getDocPos().currentChar.getForeColor().getThemeColor().setValue(themeIndex);
                    String tint = attr.getAttribute("tint");

                    if (tint != null) {
                        DebugTrace.trace();
                        ColorAttributes colorAttributes = new ColorAttributes();
                        colorAttributes.setTintDecimal(tint);
                        reader.getDocPos().currentChar.getForeColor().setXlsxThemeTint(tint);
                        DebugTrace.trace();
                    }

                    reader.getDocPos().currentChar.getForeColor().calculateColor(reader.document.getHeader().getTheme());
                    return;
                }
            }

            if ((themeIndex = attr.getAttribute("theme")) != null) {
                int i = Integer.parseInt(themeIndex);
                tcolor = reader.getDocument().getHeader().getTheme().getIndexedThemeColor(i);
                reader.getDocPos().currentChar.getForeColor().setValue(tcolor);
                reader.getDocPos().currentChar.getForeColor().getThemeColor().setValue(themeIndex);
                String tint = attr.getAttribute("tint");

                if (tint != null) {
                    DebugTrace.trace();
                    ColorAttributes colorAttributes = new ColorAttributes();
                    colorAttributes.setTintDecimal(tint);
                    reader.getDocPos().currentChar.getForeColor().setXlsxThemeTint(tint);
                    DebugTrace.trace();
                }

                reader.getDocPos().currentChar.getForeColor().calculateColor(reader.document.getHeader().getTheme());
                return;
            }

            // no theme: rgb or indexed color
            if (reader.numCols == 9 || reader.numCols == 11) {
                // Only the last six hex digits of a longer rgb are kept, so "FF00B050" becomes
                // "00B050". A value of six digits or fewer is kept as is unless an indexed
                // attribute replaces it.
                if ((str = attr.getAttribute("rgb")) != null && str.length() > 6)
                    str = str.substring(str.length() - 6);
                else {
                    String indexStr = attr.getAttribute("indexed");
                    if (indexStr != null) {
                        DebugTrace.trace();
                        int mo;
                        // An indexed color is resolved through the workbook palette.
                        ColorAttributes colorAttributes = new ColorAttributes((mo = Integer.parseInt(indexStr)), reader.getDocument().getHeader().getWorkbook().getPalette(mo));
                        str = colorAttributes.fullString();
                    }
                }
            }
            if (str == null)
                return;
            reader.getDocPos().currentChar.getForeColor().setValue(str);
        }
    }

    private static class sheetControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            String tmp = attr.getAttribute("name");
            // The WR_DATA tab is left out of the workbook unless bit 1 of flags is set. Its
            // position is remembered in top.
            if (tmp.equals("WR_DATA") && (reader.flags & 1) == 0) {
                reader.top = reader.sheet;                //indicates was WR_DATA tab
                // Sheets after the removed tab move down one place, so firstSheet and activeTab
                // are shifted to stay on the same sheet. For example, with WR_DATA at 1, activeTab
                // 3 becomes 2. A value equal to top is also decremented.
                if (reader.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= reader.top)
                    reader.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(reader.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                if (reader.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= reader.top)
                    reader.getDocument().getHeader().getWorkbook().getActiveTab().setValue(reader.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
            } else {
                // Only state="hidden" marks a sheet hidden. A missing state means visible.
                boolean hidden = (attr.getAttribute("state") != null && attr.getAttribute("state").equals("hidden"));
                reader.getDocument().getHeader().getWorkbook().addSheet(tmp, Integer.parseInt(attr.getAttribute("sheetId")), attr.getAttribute("r:id"), hidden);
            }
        }
    }

    private static class sheetsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.pushControlMap(colMap);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) {
            // The theme is applied once every sheet has been read.
            reader.applyTheme(reader.document.getHeader().getTheme());
        }
    }

    private static class bookViewsControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.pushControlMap(colIndexMap);
        }

        @Override
        void handleEnd(XlsxReader reader, String tag) throws TinyException, WordMLException {
            // If no visible view was found, textWidth falls back to 0.
            reader.textWidth = Math.max(0, reader.textWidth);
        }
    }

    private static class workbookViewControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            /*get the first visible workbook view, ignore the rest*/
            reader.target++;
            if (reader.textWidth != -1)
                return;
            if ("hidden".equals(attr.getAttribute("visibility")))
                return;
            // For example, if the first view is hidden and the second visible, textWidth becomes
            // 1. firstSheet and activeTab are taken only from that view.
            reader.textWidth = reader.target - 1;
            String fontName;
            if ((fontName = attr.getAttribute("firstSheet")) != null && fontName.length() > 0)
                reader.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(fontName));
            if ((fontName = attr.getAttribute("activeTab")) != null && fontName.length() > 0)
                reader.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(fontName));
        }
    }

    private static class workbookPrControl extends XlsxControl {
        @Override
        void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            String str;
            // An empty codeName is ignored.
            if ((str = attr.getAttribute("codeName")) != null && str.length() > 0)
                reader.getDocument().getHeader().getWorkbook().getCodeName().setValue(str);
        }
    }

    private static class tableStyleInfoControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // This relies on tableStyleProps having been created by a preceding table or
            // autoFilter element.
            reader.table.getProps().addToTblStylesList(new StringProperty(attr.getAttribute("name")));
            String regex;

            if ((regex = attr.getAttribute("showFirstColumn")) != null)
                reader.tableStyleProps.firstCol = parseBoolean(regex);
            if ((regex = attr.getAttribute("showLastColumn")) != null)
                reader.tableStyleProps.lastCol = parseBoolean(regex);

            // Row stripes set both horizontal bands and column stripes set both vertical bands,
            // each to the same value.
            if ((regex = attr.getAttribute("showRowStripes")) != null) {
                reader.tableStyleProps.band1Horz = parseBoolean(regex);
                reader.tableStyleProps.band2Horz = parseBoolean(regex);
            }

            if ((regex = attr.getAttribute("showColumnStripes")) != null) {
                reader.tableStyleProps.band1Vert = parseBoolean(regex);
                reader.tableStyleProps.band2Vert = parseBoolean(regex);
            }

            if ((regex = attr.getAttribute("name")) != null)
                reader.tableStyleProps.tblStyleId = regex;

            reader.table.getProps().addToTblStylesPropsList(reader.tableStyleProps);
            // The props now belong to the table. Clearing the field makes the next table or
            // autoFilter start from fresh props.
            reader.tableStyleProps = null;
        }
    }

    private static class autoFilterControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // paraStyle and tableStyleProps are created on first use and otherwise reused.
            if (reader.paraStyle == null)
                reader.paraStyle = new ParaStyle(reader.getDocument().getHeader());

            if (reader.tableStyleProps == null)
                reader.tableStyleProps = new TableStyleProps();

            // ref must be a range such as "A1:D10", giving startp "A1" and endp "D10". Without a
            // colon, substring(0, -1) throws.
            String a = attr.getAttribute("ref");
            String b = a.substring(a.indexOf(":") + 1, a.length());
            String c = a.substring(0, a.indexOf(":"));

            reader.tableStyleProps.startp = CellUtil.Cell.parseReference(c);
            reader.tableStyleProps.endp = CellUtil.Cell.parseReference(b);
        }
    }

    private static class tablePartsControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            reader.pushControlMap(childMap);
        }
    }

    private static class tablePartControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            // Only the relationship id is recorded here.
            reader.worksheet.addTbPart(attr.getAttribute("r:id"));
        }
    }

    private static class tableControl extends XlsxControl {
        @Override
        public void handleStart(XlsxReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attr) {
            if (reader.paraStyle == null)
                reader.paraStyle = new ParaStyle(reader.getDocument().getHeader());

            if (reader.tableStyleProps == null)
                reader.tableStyleProps = new TableStyleProps();

            // ref is split at the colon into its start and end cell, as in autoFilterControl.
            String a = attr.getAttribute("ref");
            String b = a.substring(a.indexOf(":") + 1, a.length());
            String c = a.substring(0, a.indexOf(":"));

            reader.tableStyleProps.startp = CellUtil.Cell.parseReference(c);
            reader.tableStyleProps.endp = CellUtil.Cell.parseReference(b);
        }
    }
}
