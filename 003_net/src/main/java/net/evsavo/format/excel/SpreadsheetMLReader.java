/*
 * Builds a Document from a SpreadsheetML workbook by acting as the SAX handler for
 * XmlSaxHandler.parse2. Each element's qualified name is pushed onto a name stack, and the control
 * registered for it in the nearest ancestor's control map handles its start, text and end.
 * Controls choose the map for their children with setStyles, so the lookup follows the nesting
 * Workbook, Styles/Style, Worksheet, Table, Row, Cell, Data. A second stack of DocPos entries
 * records where output goes: Table and Cell push a copy on start and pop it on end, while Row and
 * Style write into the top entry. Styles must come before the cells that name them, since each
 * Cell resolves its ss:StyleID when it starts.
 */
package net.evsavo.format.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.DequeList;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.XlsBorder;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.SheetCursor;
import net.evsavo.xmlreport.ProcessReport;

public class SpreadsheetMLReader extends SheetCursor {

    /**
     * Control maps shared by every reader and built once by initControls; each maps an element
     * name, bare and in its prefixed forms, to the control that handles it.
     */
    private static Map rootControls;
    private static Map metaControls;
    private static Map tableControls;
    private static Map rowControls;
    private static Map cellControls;
    private static Map dataControls;
    private static Map styleControls;
    private static Map fontControls;
    private static Map pageSetupControls;

    private Document document;
    private ProcessReport report;
    private int templateFormat;
    /**
     * Nesting depth of open Table elements; TableControl pads rows to equal length only when this
     * returns to zero.
     */
    private int tableDepth = 0;
    /**
     * False until the root element arrives; until then startElement sends elements only to
     * checkWorkbook.
     */
    private boolean inBody;
    /**
     * One StackVars per open element, root first; its size is the current depth compared against
     * charPropsDepth.
     */
    private List stack;
    /**
     * Count of elements started so far, reported as the location in parse exceptions.
     */
    private int position;
    /**
     * Stack depth of an unknown prefixed element whose whole subtree is being skipped, or -1 when
     * nothing is skipped.
     */
    private int charPropsDepth;
    /**
     * Receives character data; set only when a started element's control is found and cleared on
     * every start and end, so text that follows a child element's end is not delivered.
     */
    private SpreadMLControl charControl;
    private String currentName;
    private String defaultStyleId;
    private ElementWorksheet currentSheet;
    /**
     * Stack of DocPos output positions; Table and Cell each push on start and pop on end, so the
     * constructor's root entry stays at the bottom.
     */
    private DequeList positions;
    /**
     * Default font size in half-points (20 is 10 points), used by the default styles and by fonts
     * that give no ss:Size.
     */
    private int defaultFontSize = 20;
    /**
     * Set by any Style element; without it cells skip applyCellFont and its cell format lookup.
     */
    private boolean hasStyles = false;
    /**
     * Maps a style's ss:ID to its index in the workbook's cell format list; the null key maps to
     * the blank format at index 0.
     */
    private Map styleIds;
    /**
     * Next cell format index; it advances exactly when StyleControl appends a cell format, which
     * keeps styleIds in step with the list.
     */
    private int nextStyleId = 0;
    private int listByIndex = 0;
    /**
     * Count of number formats read; the n-th one gets the id n + 114, counting from zero.
     */
    private int numFormatIndex = 0;
    private boolean firstCellFormat = true;
    private boolean needsInit = true;

    private void pushPosition() {
        positions.add(new DocPos());
    }

    /**
     * Pushes a copy so a nested Table or Cell can change its fields while the enclosing position
     * comes back unchanged on pop; the copy still refers to the same table, row and cell objects.
     */
    private void pushCopy(DocPos pos) {
        positions.add(new DocPos(pos));
    }

    private void popPosition() {
        positions.removeLast();
    }

    private DocPos current() {
        return (DocPos) positions.getLast();
    }

    /**
     * Sets the child map on the top stack entry, which is the element whose control is running, so
     * the map governs that element's descendants until it ends.
     */
    private void setStyles(Map s) {
        ((StackVars) stack.get(stack.size() - 1)).styles = s;
    }

    /**
     * Starts output at the document body and makes sure the shared control maps exist before any
     * parse.
     */
    public SpreadsheetMLReader() {
        templateFormat = ProcessReport.TEMPLATE_TYPE_EXCEL_XML;
        document = new Document();
        document.getHeader().setTemplateFormat(templateFormat);
        document.getHeader().setWidows(true);
        inBody = false;
        stack = new ArrayList();
        position = 0;
        charPropsDepth = -1;
        charControl = null;
        positions = new DequeList();
        pushPosition();
        current().body = document.getBody();
        styleIds = new HashMap();
        initControls();
    }

    /**
     * Check and build both run under the class lock, so a reader created concurrently waits and
     * then finds all nine maps filled. x:WorksheetOptions and x:PageSetup share the control that
     * opens the page setup map.
     */
    private void initControls() {
        synchronized (SpreadsheetMLReader.class) {
            if (rootControls != null) {
                return;
            }
            rootControls = new HashMap();
            rootControls.put("DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("Worksheet", new WorksheetControl());
            rootControls.put("ss:Worksheet", new WorksheetControl());
            rootControls.put("o:Worksheet", new WorksheetControl());
            rootControls.put("Styles", new StylesControl());
            rootControls.put("ss:Styles", new StylesControl());

            metaControls = new HashMap();
            metaControls.put("Author", new AuthorControl());
            metaControls.put("o:Author", new AuthorControl());
            metaControls.put("Title", new TitleControl());
            metaControls.put("o:Title", new TitleControl());
            metaControls.put("Subject", new SubjectControl());
            metaControls.put("o:Subject", new SubjectControl());
            metaControls.put("Keywords", new KeywordsControl());
            metaControls.put("o:Keywords", new KeywordsControl());

            tableControls = new HashMap();
            tableControls.put("Table", new TableControl());
            tableControls.put("ss:Table", new TableControl());
            tableControls.put("o:Table", new TableControl());
            tableControls.put("x:WorksheetOptions", new PageSetupControl());

            pageSetupControls = new HashMap();
            pageSetupControls.put("x:PageSetup", new PageSetupControl());
            pageSetupControls.put("x:Layout", new LayoutControl());

            rowControls = new HashMap();
            rowControls.put("Row", new RowControl());
            rowControls.put("ss:Row", new RowControl());
            rowControls.put("o:Row", new RowControl());
            rowControls.put("Column", new ColumnControl());
            rowControls.put("ss:Column", new ColumnControl());

            cellControls = new HashMap();
            cellControls.put("Cell", new CellControl());
            cellControls.put("ss:Cell", new CellControl());
            cellControls.put("o:Cell", new CellControl());

            dataControls = new HashMap();
            dataControls.put("Data", new DataControl());
            dataControls.put("ss:Data", new DataControl());
            dataControls.put("o:Data", new DataControl());

            styleControls = new HashMap();
            styleControls.put("Style", new StyleControl());
            styleControls.put("ss:Style", new StyleControl());
            styleControls.put("o:Style", new StyleControl());

            fontControls = new HashMap();
            fontControls.put("Font", new FontControl());
            fontControls.put("ss:Font", new FontControl());
            fontControls.put("o:Font", new FontControl());
            fontControls.put("NumberFormat", new NumberFormatControl());
            fontControls.put("ss:NumberFormat", new NumberFormatControl());
            fontControls.put("o:NumberFormat", new NumberFormatControl());
        }
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setReport(ProcessReport r) {
        report = r;
    }

    @Override
    public void load(InputStream stream) throws SpreadsheetMLException, IOException {
        // Controls' SpreadsheetMLExceptions reach here wrapped in TinyException by the SAX
        // callbacks and are unwrapped so the caller sees the original; any other parse failure is
        // reported with code 2, the open element path and the element count.
        try {
            XmlSaxHandler.parse2(stream, this);
        }
        catch (TinyException e) {
            if (e.getCause() instanceof SpreadsheetMLException) {
                throw (SpreadsheetMLException) e.getCause();
            }
            throw new SpreadsheetMLException(e, 2, getPath(), position);
        }

        // Runs only after the parse has finished, once every cell body has been filled.
        document.convertToParaBodies();
    }

    @Override
    public String getPath() {
        // Joins the open element names, each followed by a slash, so inside a cell it reads like
        // Workbook/Worksheet/Table/Row/Cell/.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stack.size(); i++) {
            sb.append(((StackVars) stack.get(i)).name).append('/');
        }
        return sb.substring(0, sb.length());
    }

    @Override
    public int getLine2() {
        // Always reports 0; errors carry the element count in position instead.
        DebugTrace.trace();
        return 0;
    }

    @Override
    public Theme getTheme() {
        DebugTrace.trace();
        return document.getHeader().getTheme();
    }

    @Override
    public void startDocument(XmlSaxHandler handler) {
    }

    public void init() {
    }

    @Override
    public void startElement(String namespaceUri, String outerName, String innerName, AttributeSet attributes) throws TinyException {
        try {
            // The element is pushed before its control runs, so setStyles inside the control
            // reaches this element's own entry.
            String name = qualifyName(namespaceUri, outerName);
            position++;
            stack.add(new StackVars(name));
            // Cleared for every new element, so text is delivered only to the element that has
            // just started.
            charControl = null;
            if (!inBody) {
                checkWorkbook(name, attributes);
            } else {
                // Inside a skipped subtree: the skipped element sits at charPropsDepth and its
                // descendants deeper, so all of them are ignored.
                if (charPropsDepth != -1 && stack.size() >= charPropsDepth) {
                    return;
                }
                StackVars sv;
                // The iterator starts below the new top entry, so the search begins at the parent
                // and climbs to the nearest element that set a map; only that map is consulted,
                // and elements without a map are transparent to their children.
                for (ListIterator iter = stack.listIterator(stack.size() - 1); iter.hasPrevious();) {
                    sv = (StackVars) iter.previous();
                    if (sv.styles != null) {
                        charControl = (SpreadMLControl) sv.styles.get(name);
                        // Not handled: an unknown element with a dt, o, ss or x prefix has its
                        // subtree skipped from this depth on, while an unprefixed or otherwise
                        // prefixed one is ignored and its children are still looked up in the same
                        // ancestor map.
                        if (charControl == null) {
                            int colon = name.indexOf(':');
                            if (colon > 0) {
                                String prefix = name.substring(0, colon);
                                DebugTrace.traceIf(prefix.equals("html"));
                                if (prefix.equals("dt") || prefix.equals("o") || prefix.equals("ss") || prefix.equals("x")) {
                                    charPropsDepth = stack.size();
                                }
                            }
                            break;
                        }
                        currentName = name;
                        charControl.startElement(this, currentName, attributes);
                        break;
                    }
                }
            }
        }
        catch (SpreadsheetMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String namespaceUri, String outerName, String innerName) throws TinyException {
        try {
            String name = qualifyName(namespaceUri, outerName);
            // Uses the same parent-first search as startElement, which works because the element
            // is removed from the stack only after its control's end has run; inside a skipped
            // subtree no control is called.
            if (charPropsDepth == -1) {
                StackVars sv;
                for (ListIterator iter = stack.listIterator(stack.size() - 1); iter.hasPrevious();) {
                    sv = (StackVars) iter.previous();
                    if (sv.styles != null) {
                        SpreadMLControl control = (SpreadMLControl) sv.styles.get(name);
                        if (control != null) {
                            control.endElement(this, name);
                        }
                        break;
                    }
                }
            }
            stack.remove(stack.size() - 1);
            charControl = null;
            // Leaving the skipped element: one skipped at depth 5 pops the stack to 4 at its end,
            // which is below 5, so normal handling resumes.
            if (stack.size() < charPropsDepth) {
                charPropsDepth = -1;
            }
        }
        catch (SpreadsheetMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void characters(char[] chars, int offset, int length) throws TinyException {
        try {
            if (charControl != null) {
                // Passes the name saved when the element started, because the control found then
                // is the one that gets its text.
                charControl.characterData(this, currentName, new String(chars, offset, length));
            }
        }
        catch (SpreadsheetMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String s) throws TinyException {
    }

    private void checkWorkbook(String name, AttributeSet attributes) throws SpreadsheetMLException {
        // Only Workbook or ss:Workbook is accepted as the root; anything else fails with code 1
        // before any content is read.
        if (name.equals("ss:Workbook") || name.equals("Workbook")) {
            inBody = true;
            setStyles(rootControls);
        } else {
            throw new SpreadsheetMLException(1, name, 1);
        }
    }

    private void ensureRows(int numRows) {
        // Appends empty rows until the table holds numRows, leaving current().row at the last one
        // added; a table with 1 row and numRows 3 gets 2 more.
        while (current().table.getNumRows() < numRows) {
            current().row = new ElementRow();
            current().table.addRow(current().row);
        }
    }

    private void applyCellFont(ElementChar elemChar, int cellFormatIndex) {
        // Copies the size (regions 0 and 2), name and set colour of the font named by the cell
        // format at cellFormatIndex onto the run; a format without a font leaves the run
        // untouched.
        if (!document.getHeader().getWorkbook().getCellFormat(cellFormatIndex).getFont().isSet()) {
            return;
        }

        int fontIndex = document.getHeader().getWorkbook().getCellFormat(cellFormatIndex).getFont().getValue();
        XlsFont font = document.getHeader().getWorkbook().getFont(fontIndex);

        elemChar.getFontSizeByRegion(0).setValue(font.getSize().getValue());
        elemChar.getFontSizeByRegion(2).setValue(font.getSize().getValue());
        elemChar.getFont().setAllFonts(font.getFont().getName());

        if (font.getColor().isSet()) {
            elemChar.getForeColor().assign(font.getColor(), Property.MODE_ASSIGN);
        }
    }

    private ElementCell appendCell() {
        // New cells start with type 5 until a Data element sets one, and take the width of their
        // sheet column when a Column element declared it.
        ElementCell cell = new ElementCell();
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);
        // The new cell's column is the row's current true cell count; a row holding 3 cells gives
        // zero-based column 3.
        int col = current().row.getTrueNumCells();
        if (col < currentSheet.getNumCols()) {
            cell.getProps().getWidth().getWidth().setValue(currentSheet.getCol(col).getWidth());
        } else {
            cell.getProps().getWidth().getWidth().setValue(1057);    // define a column EVEN IF none exists
        }
        current().row.addCell(cell);
        return cell;
    }

    private void initDocument() {
        // Runs once, at the first Worksheet, after marking the header complete.
        document.getHeader().headerComplete(true);

        addDefaultStyles();

        // Style type 1 is the one addDefaultStyles adds under the name Normal.
        ParaStyle defaultStyle = document.getHeader().getDefStyle(1);
        if (defaultStyle != null) {
            defaultStyleId = defaultStyle.getId();
        }

        // Each list that has a list style and no sublists is filled from the list that the style's
        // paragraph properties index; the others are left as they are.
        Iterator iter = document.getHeader().listValues().iterator();
        while (iter.hasNext()) {
            ParaList list = (ParaList) iter.next();
            if (!list.getListStyle().isSet() || list.getNumSublist() > 0) {
                continue;
            }
            ParaStyle listStyle = document.getHeader().getStyle(list.getListStyle().getValue());
            list.assignFromStyle(document.getHeader().getListByIndex(listStyle.getPara().getListIndex().getValue()));
        }
    }

    private void addDefaultStyles() {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    private void addDefaultStyle(String name, int styleType) {
        // Adds a style of styleType only when the header has no default of that type, with
        // defaultFontSize in regions 0 and 2 and the header's ASCII font, registering that font as
        // imported when the header does not yet know it.
        if (getDocument().getHeader().getDefStyle(styleType) == null) {
            ParaStyle style = new ParaStyle(getDocument());
            DebugTrace.trace();
            style.setName(name);
            style.setStyleType(styleType);
            style.setDefaultStyle(true);
            style.setLegit();
            int size = defaultFontSize;
            DebugTrace.traceIf(style.getChar().getFontSizeByRegion(0).getValue() != size);
            style.getChar().getFontSizeByRegion(0).setValue(size);
            style.getChar().getFontSizeByRegion(2).setValue(size);
            String fontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
            DebugTrace.traceIf(fontName == null);
            FontAttributes font = document.getHeader().getFont(fontName);
            if (font == null) {
                font = createFont(this, fontName);
            }
            style.getChar().getFont().getAscii().setValue(font.getName());
            getDocument().getHeader().addStyle(style);
        }
    }

    private static FontAttributes createFont(SpreadsheetMLReader reader, String name) {
        // Family, pitch and charset are chosen from a few known names, any other name getting the
        // same values as Arial; the result is whatever the header's addImportFont gives back for
        // it.
        FontAttributes retval = new FontAttributes();
        retval.setName(name);
        retval.setCharset(0);
        if (name.equals("Times New Roman")) {
            retval.setFamily(6); // Roman
            retval.setPitch(2);
        } else if (name.equals("Arial")) {
            retval.setFamily(4); // Swiss
            retval.setPitch(2);
        } else if (name.equals("Courier New")) {
            retval.setFamily(3); // Modern
            retval.setPitch(1);
        } else if (name.equals("Symbol")) {
            retval.setFamily(7);
            retval.setPitch(2);
            retval.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            retval.setFamily(3); // Modern
            retval.setPitch(1);
            retval.setCharset(128);
        } else {
            retval.setFamily(4); // Swiss
            retval.setPitch(2);
        }
        return reader.document.getHeader().addImportFont(retval);
    }

    @Override
    public void setSheetIndex(int sheetIndex) {
        DebugTrace.trace();
    }

    @Override
    public void endDocument() {
        DebugTrace.trace();
    }

    private static class NumberFormatControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attributes) {
            // An element without ss:Format changes nothing; otherwise the format string is
            // registered in the workbook under a fresh id (114 for the first, 115 for the next)
            // and that id goes onto the cell format of the style being read.
            String excelFormatString = attributes.getValueByName("ss:Format");
            if (excelFormatString == null) {
                return;
            }

            provider.current().cellFormat.getNumFormat().setValue(provider.numFormatIndex + 114);
            provider.getDocument().getHeader().getWorkbook().addNumberFormat(provider.numFormatIndex + 114, excelFormatString);
            provider.numFormatIndex++;
        }
    }

    private static class FontControl extends SpreadMLControl {
        public boolean fontAdded = false;

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attributes) {
            String sizeVal = attributes.getValueByName("ss:Size");
            String fontNameVal = attributes.getValueByName("ss:FontName");
            String fontFamVal = attributes.getValueByName("x:Family");
            String boldVal = attributes.getValueByName("ss:Bold");
            String italicVal = attributes.getValueByName("ss:Italic");

            fontAdded = true;
            // Appends a workbook font for the style being read and numbers it as the last font:
            // with 3 fonts after the add it gets 2, the value the style's cell format receives
            // below.
            provider.getDocument().getHeader().getWorkbook().addFont();
            provider.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(provider.getDocument().getHeader().getWorkbook().getNumFonts() - 1);

            // a font without a size takes the reader's default size (half-points)
            float size = sizeVal == null ? provider.defaultFontSize / 2.0f : Float.parseFloat(sizeVal);
            // Rounds to the nearest half-point: ss:Size 11 gives 22.5 and is stored as 22, while
            // 10.25 gives 21.0 and is stored as 21; a missing size gives 10, stored as 20.
            provider.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) (size * 2.0f + 0.5f));

            if (fontNameVal != null) {
                provider.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(fontNameVal);
            }

            FontAttributes fa = provider.getDocument().getHeader().getWorkbook().getLastFont().getFont();

            // A family name outside these five leaves the family as the font record holds it.
            if (fontFamVal != null) {
                if (fontFamVal.equalsIgnoreCase("Roman")) {
                    fa.setFamily(6); // Roman
                } else if (fontFamVal.equalsIgnoreCase("Swiss")) {
                    fa.setFamily(4); // Swiss
                } else if (fontFamVal.equalsIgnoreCase("Modern")) {
                    fa.setFamily(3); // Modern
                } else if (fontFamVal.equalsIgnoreCase("Script")) {
                    fa.setFamily(5); // Script
                } else if (fontFamVal.equalsIgnoreCase("Decorative")) {
                    fa.setFamily(2); // Decorative
                }
            }

            String colorVal = attributes.getValueByName("Color");    // one of them must work
            if (colorVal == null) {
                colorVal = attributes.getValueByName("ss:Color");
            }
            if (colorVal != null) {
                if (colorVal.length() > 6) {
                    // keep only the last six hex digits (RGB)
                    colorVal = colorVal.substring(colorVal.length() - 6);
                }

                // With #FF8000 the last six digits FF8000 remain, giving red 255, green 128 and
                // blue 0.
                int num = Integer.parseInt(colorVal, 16);
                provider.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(new RgbColor((num >> 16) & 0xff, (num >> 8) & 0xff, num & 0xff));
            }

            // Only the value 1 turns bold or italic on, and then the header font is also marked as
            // using that style.
            if (boldVal != null && Integer.parseInt(boldVal) == 1) {
                provider.getDocument().getHeader().getWorkbook().getLastFont().getBold().setValue(true);
                fa.setBoldUsed(true);
            }
            if (italicVal != null && Integer.parseInt(italicVal) == 1) {
                provider.getDocument().getHeader().getWorkbook().getLastFont().getItalic().setValue(true);
                fa.setItalicUsed(true);
            }

            // Ties the style's cell format to this font, so cells using the style pick it up in
            // applyCellFont and in CellControl.
            provider.current().cellFormat.getFont().setValue(fa.getNum());
        }

        @Override
        void endElement(SpreadsheetMLReader provider, String name) {
            // The flag is set by every start, so each Font end adds the workbook's last font to
            // the header's font table.
            if (fontAdded) {
                provider.getDocument().getHeader().addFont(provider.getDocument().getHeader().getWorkbook().getLastFont().getFont());
            }
        }
    }

    private static class StyleControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attributes) {
            // Creates the cell format that this style's Font and NumberFormat children fill in
            // through current().cellFormat. A style with ss:Name becomes a named cell style with
            // its own style format and gets no styleIds entry; any other one is recorded under its
            // ss:ID at the next index, so styles s21 and s22 after the blank format get 1 and 2.
            provider.hasStyles = true;
            String idVal = attributes.getValueByName("ss:Name");
            String IDval = attributes.getValueByName("ss:ID");

            // We need to save each Format so that it can be used by the cells.
            // We also need to set provider.current().cellFormat so that fonts and other tags work.
            XlsCellFormat format = new XlsCellFormat();
            provider.current().cellFormat = format;

            if (provider.firstCellFormat) {
                // Make sure that the first cell format is not used and blank.
                // This value will be given to any cell that does not otherwise have a format.
                provider.firstCellFormat = false;
                provider.getDocument().getHeader().getWorkbook().addCellFormat(new XlsCellFormat());
                provider.styleIds.put(null, new Integer(provider.nextStyleId));
                provider.nextStyleId++;
            }

            if (idVal != null) {
                provider.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(idVal, 0, 0));
                provider.getDocument().getHeader().getWorkbook().addCellStyleFormat(format);
            } else {
                provider.styleIds.put(IDval, new Integer(provider.nextStyleId));
                provider.nextStyleId++;
                provider.getDocument().getHeader().getWorkbook().addCellFormat(format);
            }

            // Children of this Style are looked up among Font and NumberFormat.
            provider.setStyles(fontControls);
        }
    }

    private static class StylesControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attributes) {
            // Children of Styles are looked up among the Style controls.
            provider.setStyles(styleControls);
        }
    }

    private static class DataControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            String type = attrs.getValueByName("ss:Type");
            // Type numbers: String 0, Number 1, DateTime 6, Error 4; any other name is traced and
            // kept as String. The Cell start chose the paragraph alignment before the type was
            // known, so a Number in a cell without horizontal alignment is realigned right below.
            if (type.equals("String")) {
                provider.current().cell.setCellType(0);
            } else if (type.equals("Number")) {
                provider.current().cell.setCellType(1);
            } else if (type.equals("DateTime")) {
                provider.current().cell.setCellType(6);
            } else if (type.equals("Error")) {
                provider.current().cell.setCellType(4);
            } else {
                DebugTrace.trace();
                provider.current().cell.setCellType(0);
            }
            // numbers without explicit horizontal alignment are right-aligned
            if ((provider.current().cell.getProps().getAlignment().getValue() == '*') &&
                (provider.current().cell.getCellType() == 1))
                provider.current().paragraph.getProps().getAlignment().setValue('r');
        }

        @Override
        void characterData(SpreadsheetMLReader provider, String name, String characters) throws SpreadsheetMLException {
            // Each text chunk is handled by the type set at the Data start: String appends
            // non-empty text, Error stores and shows the text, and Number and DateTime parse a
            // value and show it in the cell's number format.
            switch (provider.current().cell.getCellType()) {
                case 0 :
                    if (characters.length() > 0) {
                        provider.current().body.addLinked(new ElementText(characters));
                    }
                    break;
                case 1 :
                case 6 :
                    // the value as its type names it (text it can't read stays text, as in the XLSX reader), and its text
                    // in the cell's body for the writers that show text, in the cell's number format as the cells'
                    // calculation of an XLSX template puts it (a SpreadsheetML template has none); a named format
                    // (Fixed, Percent, Short Date, ...) is no code, and the plain text stays
                    try {
                        // A Number parses as a Double and a DateTime as a Timestamp once its T
                        // separator becomes a space; text neither can read throws
                        // IllegalArgumentException, of which NumberFormatException is one, and the
                        // cell falls back to String with the raw text.
                        provider.current().cell.setValue(provider.current().cell.getCellType() == 1 ? (Object) Double.valueOf(characters)
                                : java.sql.Timestamp.valueOf(characters.replace('T', ' ')));
                    } catch (IllegalArgumentException e) {
                        provider.current().cell.setCellType(0);
                    }
                    // A format that is empty or made only of letters, spaces and slashes, such as
                    // Fixed, shows getValueAsString; one like 0.00 contains digits, so
                    // ExcelNumberFormat formats the value with it.
                    String format = provider.getDocument().getHeader().getWorkbook().findNumberFormat(provider.current().cell.getProps().getNumFormat().getValue());
                    provider.current().body.addLinked(new ElementText(provider.current().cell.getCellType() == 0 ? characters
                            : format.length() == 0 || format.matches("[A-Za-z /]+") ? provider.current().cell.getValueAsString()
                            : ExcelNumberFormat.format(format, provider.current().cell.getValue(), Locale.getDefault()).getText()));
                    break;
                case 4 :
                    // the error's text, and in the cell's body for the writers that show text
                    provider.current().cell.setValue(characters);
                    // Error text is both the cell's value and its visible text.
                    provider.current().body.addLinked(new ElementText(characters));
                    break;
                default :
                    DebugTrace.trace();
                    break;
            }
        }
    }

    private static class CellControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            // Finds or creates the target cell, pushes a position pointing into it, copies its
            // style's cell format into its properties, and builds the paragraph and character runs
            // that Data text goes into.
            int index = 0;
            String aVal = attrs.getValueByName("ss:Index");
            if (aVal != null) {
                index = Integer.parseInt(aVal) - 1; // one-based
            } else {
                index = provider.current().row.getNumCells();
            }
            // The cell belongs to the table's last row, so its row index equals the row count;
            // only the column is used below.
            int rowIndex = provider.current().table.getNumRows();
            PointInt cellLoc = new PointInt(index, rowIndex);
            // Pads the row up to the target column: a row with 2 cells and ss:Index 5 gets cells
            // 2, 3 and 4 appended. appendCell writes into the row of the position still on top,
            // which is why the push comes after.
            while (cellLoc.x >= provider.current().row.getNumCells()) {
                provider.appendCell();
            }
            ElementCell cell = provider.current().row.getCell(cellLoc.x);
            // The cell and body set on the copy are dropped at the cell's end, restoring the
            // row-level position.
            provider.pushCopy(provider.current());
            provider.current().cell = cell;
            provider.current().body = cell.getBody();
            provider.current().alignment = 5;
            String autoTag = null;

            aVal = attrs.getValueByName("ss:Formula");
            if (aVal != null && aVal.length() > 0) {
                provider.current().cell.setFormula(aVal);
                // =autotag("Name") loses its first ten characters and its closing two, leaving
                // Name, which is added as text after the runs.
                if (aVal.startsWith("=autotag(\"") && aVal.endsWith("\")")) {
                    autoTag = aVal.substring(10, aVal.length() - 2).trim();
                }
            }
            aVal = attrs.getValueByName("ss:StyleID");
            XlsCellFormat cellFormat = null;
            // An ss:StyleID missing from styleIds, such as one naming a named style, leaves the
            // cell with no cell style and no format to copy.
            Integer styleId = aVal == null ? null : (Integer) provider.styleIds.get(aVal);
            if (styleId != null) {
                int index2 = styleId.intValue();
                cell.getProps().getCellStyle().setValue(index2);
                cellFormat = provider.getDocument().getHeader().getWorkbook().getCellFormat(index2);
            }
            if (cellFormat != null) {
                if (cellFormat.getNumFormat().isSet()) {
                    cell.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                }
                if (cellFormat.getFill().isSet()) {
                    cell.getProps().getBackground().assign(provider.getDocument().getHeader().getWorkbook().getFill(cellFormat.getFill().getValue()), Property.MODE_ASSIGN);
                }
                if (cellFormat.getBorder().isSet()) {
                    XlsBorder border = provider.getDocument().getHeader().getWorkbook().getBorder(cellFormat.getBorder().getValue());
                    cell.getProps().getBorder().getLeft().assign(border.getLeft(), Property.MODE_ASSIGN);
                    cell.getProps().getBorder().getTop().assign(border.getTop(), Property.MODE_ASSIGN);
                    cell.getProps().getBorder().getRight().assign(border.getRight(), Property.MODE_ASSIGN);
                    cell.getProps().getBorder().getBottom().assign(border.getBottom(), Property.MODE_ASSIGN);
                }
                cell.getProps().getVerticalAlignment().assign(cellFormat.getAlignment().getVertical(), Property.MODE_ASSIGN);
                cell.getProps().getAlignment().assign(cellFormat.getAlignment().getHorizontal(), Property.MODE_ASSIGN);
                cell.getProps().getTextDirection().setAngle(cellFormat.getAlignment().getTextRotation().getValue());
                cell.getProps().getWrapText().assign(cellFormat.getAlignment().getWrapText(), Property.MODE_ASSIGN);
            }
            provider.current().paragraph = new ElementPara(provider.document.getHeader());
            // undefined cell alignment: numbers go right, everything else left
            if (provider.current().cell.getProps().getAlignment().getValue() == '*') {
                // The type here is still the one the cell had before its Data element, so
                // DataControl repeats the number check once the real type is known.
                switch (provider.current().cell.getCellType()) {
                    case 1 :
                    case 2 :
                        provider.current().paragraph.getProps().getAlignment().setValue('r');
                        break;
                    default :
                        provider.current().paragraph.getProps().getAlignment().setValue('l');
                }
            } else {
                provider.current().paragraph.getProps().getAlignment().setValue(cell.getProps().getAlignment().getValue());
            }
            provider.current().cell.addBody(provider.current().paragraph);
            // this will be the "master" character run of the cell
            provider.current().charRun = new ElementChar(provider.current().paragraph);
            // Without any Style element this reader added no cell formats, so the font lookup is
            // skipped.
            if (provider.hasStyles) {
                provider.applyCellFont(provider.current().charRun, cell.getProps().getCellStyle().getValue());
            }
            // Bold, italic, strike-through and underline are turned on whenever the font's
            // property is set, and the size goes to both getFontSize and getFontSizeCs.
            if (cellFormat != null && cellFormat.getFont().isSet()) {
                XlsFont font = provider.getDocument().getHeader().getWorkbook().getFont(cellFormat.getFont().getValue());
                if (font.getBold().isSet()) {
                    provider.current().charRun.getBoldByRegion(0).setValue(true);
                }
                if (font.getItalic().isSet()) {
                    provider.current().charRun.getItalicByRegion(0).setValue(true);
                }
                if (font.getStrike().isSet()) {
                    provider.current().charRun.getStrikeThrough().setValue(0);
                }
                if (font.getUnderline().isSet()) {
                    provider.current().charRun.getUnderline().getType().setValue(1);
                }
                if (font.getColor().isSet()) {
                    provider.current().charRun.getForeColor().assign(font.getColor(), Property.MODE_ASSIGN);
                }
                if (font.getSize().isSet()) {
                    provider.current().charRun.getFontSize().setValue(font.getSize().getValue());
                    provider.current().charRun.getFontSizeCs().setValue(font.getSize().getValue());
                }

                provider.current().charRun.getFont().getAscii().setValue(font.getFont().getName());
                provider.current().charRun.getFont().getAscii().setValue(font.getFont().getName());
                provider.current().charRun.getFont().gethAnsi().setValue(font.getFont().getName());
            }
            // and the current char run of the cell
            provider.current().bodyCharRun = new ElementChar(provider.current().charRun);
            provider.current().cell.addBody(provider.current().bodyCharRun);
            // save where we write the next text to
            provider.current().tailCharRun = provider.current().bodyCharRun;

            if (autoTag != null) {
                provider.current().cell.addBody(new ElementText(autoTag));
            }

            // Only Data is handled inside a cell; a prefixed unknown child such as ss:Comment has
            // its subtree skipped.
            provider.setStyles(dataControls);
        }

        @Override
        void endElement(SpreadsheetMLReader list, String name) {
            // Returns to the position saved before the cell and clears its cell reference.
            list.popPosition();
            list.current().cell = null;
        }
    }

    /** A column's width (points) as the sheet's column width (twips), at its ss:Index or after the last. */
    private static class ColumnControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            String index = attrs.getValueByName("ss:Index");
            String width = attrs.getValueByName("ss:Width");
            // ss:Width 48 points becomes 960 twips; without ss:Index the column goes at the
            // current column count, so consecutive Column elements fill columns in order.
            provider.currentSheet.setCol(index == null ? provider.currentSheet.getNumCols() : Integer.parseInt(index) - 1, ElementWorksheet.COL_PROP_CUSTOM,
                    width == null ? ElementWorksheet.DEFAULT_WIDTH : Math.round(Float.parseFloat(width) * 20));
        }
    }

    private static class RowControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            // Adds a row to the current table, first padding empty rows when ss:Index skips ahead;
            // ss:Index 4 on a table with 1 row pads it to 3 rows, so the new row becomes the
            // fourth.
            int index = 0;
            String aVal = attrs.getValueByName("ss:Index");
            if (aVal != null) {
                provider.ensureRows(Integer.parseInt(aVal) - 1);
            }
            provider.current().row = new ElementRow();
            provider.current().table.addRow(provider.current().row);

            // Children of a Row are looked up among the Cell controls.
            provider.setStyles(cellControls);
        }

        @Override
        void endElement(SpreadsheetMLReader list, String name) {
            // Only the row just closed is removed when it has no cells; rows added by ensureRows
            // stay, keeping later rows at their indices.
            if (list.current().row.getNumCells() == 0) {
                list.current().table.removeLastRow();
            }
            list.current().row = null;
        }
    }

    private static class TableControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            // The pushed position holds the new table, so Row and Cell fill it, and the enclosing
            // position is untouched until the end.
            provider.pushCopy(provider.current());
            provider.current().table = new ElementTable();
            provider.current().tableProps = provider.current().table.getProps();
            provider.current().tableList = new ArrayList();
            provider.current().table.setLevel(++provider.tableDepth);
            // Children of a Table are looked up among Row and Column.
            provider.setStyles(rowControls);
        }

        @Override
        void endElement(SpreadsheetMLReader provider, String name) throws TinyException, SpreadsheetMLException {
            ElementTable wordTable = provider.current().table;
            // After the pop the enclosing position is current, so the table goes into the body
            // that was current before the Table started; for a table directly in a worksheet that
            // is the document body that also holds the worksheet element.
            provider.popPosition();
            if (wordTable.getNumRows() != 0) {
                provider.current().body.addLinked(wordTable);
            }
            provider.tableDepth--;

            // Rows of 3, 5 and 2 cells give the sheet 5 columns and two padded rows; current().row
            // is set to each row because appendCell appends to it and takes widths from
            // currentSheet's columns.
            if (provider.tableDepth == 0) {
                // make sure all cells have the same: find max
                int maxCells = 0;
                for (int i = 0; i < wordTable.getNumRows(); i++) {
                    maxCells = Math.max(maxCells, wordTable.getRow(i).getNumCells());
                }
                provider.currentSheet.setNumColumns(maxCells);
                // append cells to end until got max
                for (int i = 0; i < wordTable.getNumRows(); i++) {
                    provider.current().row = wordTable.getRow(i);
                    while (provider.current().row.getNumCells() < maxCells) {
                        provider.appendCell();
                    }
                }
            }
        }
    }

    private static class WorksheetControl extends SpreadMLControl {

        @Override
        public void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            // Initialisation happens at the first Worksheet, whether or not that sheet is then
            // skipped.
            if (provider.needsInit) {
                provider.initDocument();
                provider.needsInit = false;
            }
            String sheetName = attrs.getValueByName("Name");
            if (sheetName == null) {
                sheetName = attrs.getValueByName("ss:Name");
            }
            // do not pull in our own special sheets
            if (sheetName.startsWith("WR_DATA")) {
                // Returning before setStyles leaves this sheet without a child map, so its
                // children are looked up in the root map, which has no Table, and the sheet's
                // content is not read.
                return;
            }
            // The new sheet becomes currentSheet, the one that Column, Layout and the table
            // padding use until the next Worksheet.
            ElementWorksheet wordTable = new ElementWorksheet(provider.getDocument().getHeader(), sheetName);
            provider.current().body.addLinked(wordTable);
            provider.currentSheet = wordTable;
            provider.document.getHeader().addSheet(provider.currentSheet);

            provider.setStyles(tableControls);
        }
    }

    /** The worksheet's options and their page setup, whose layout is read. */
    private static class PageSetupControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            // Children of the worksheet options and of the page setup are looked up among
            // PageSetup and Layout.
            provider.setStyles(pageSetupControls);
        }
    }

    /** The layout's orientation makes the worksheet landscape. */
    private static class LayoutControl extends SpreadMLControl {

        @Override
        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attrs) {
            // Only the exact value Landscape sets the flag; any other orientation leaves it
            // untouched.
            if ("Landscape".equals(attrs.getValueByName("x:Orientation"))) {
                provider.currentSheet.getLandscape().setValue(true);
            }
        }
    }

    private static class SubjectControl extends SpreadMLControl {

        @Override
        public void characterData(SpreadsheetMLReader provider, String name, String characters) {
            DebugTrace.trace();
            // Each text chunk is appended to the header's subject, so text delivered in several
            // calls joins up.
            provider.document.getHeader().setSubject(provider.document.getHeader().getSubject() + characters);
        }
    }

    private static class KeywordsControl extends SpreadMLControl {

        @Override
        public void characterData(SpreadsheetMLReader provider, String name, String characters) {
            DebugTrace.trace();
            // Each text chunk is appended to the header's keywords.
            provider.document.getHeader().setKeywords(provider.document.getHeader().getKeywords() + characters);
        }
    }

    private static class TitleControl extends SpreadMLControl {

        @Override
        public void characterData(SpreadsheetMLReader provider, String name, String characters) {
            DebugTrace.trace();
            // The title is stored as the header's description, chunk by chunk.
            provider.document.getHeader().setDescription(provider.document.getHeader().getDescription() + characters);
        }
    }

    private static class AuthorControl extends SpreadMLControl {

        @Override
        public void characterData(SpreadsheetMLReader provider, String name, String characters) {
            // Each text chunk is appended to the header's author.
            provider.document.getHeader().setAuthor(provider.document.getHeader().getAuthor() + characters);
        }
    }

    private static class DocumentPropertiesControl extends SpreadMLControl {

        @Override
        public void startElement(SpreadsheetMLReader provider, String name, AttributeSet attributes) {
            // Children of the document properties are looked up among Author, Title, Subject and
            // Keywords.
            provider.setStyles(metaControls);
        }
    }

    /**
     * One open element: its name for getPath and the control map its control set for descendants,
     * null when it defers to ancestors.
     */
    private class StackVars {
        public String name;
        public Map styles;

        public StackVars(String name) {
            this.name = name;
            styles = null;
        }
    }

    /**
     * Base for element handlers, whose callbacks do nothing unless overridden; instances are
     * shared through the static maps, so state for the element being read lives in the reader and
     * its DocPos entries.
     */
    private static class SpreadMLControl {

        void startElement(SpreadsheetMLReader provider, String name, AttributeSet attributes) throws SpreadsheetMLException {
        }

        void characterData(SpreadsheetMLReader provider, String name, String characters) throws SpreadsheetMLException {
        }

        void endElement(SpreadsheetMLReader provider, String name) throws TinyException, SpreadsheetMLException {
        }
    }

    /**
     * Where output goes at one nesting level: body receives text and tables, table and row are
     * being filled, cell and its runs receive Data, and cellFormat is the style being read.
     */
    private static class DocPos {
        public ElementPara paragraph;
        public ElementChar charRun, tailCharRun, bodyCharRun;
        public ElementList body;
        public ElementTable table;
        public ArrayList tableList;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public XlsCellFormat cellFormat;
        public ArrayList sharedList;
        public boolean flag;
        public StringBuffer textBuffer;
        public int index;
        public PageHeader pageHeader;
        public int alignment;

        public DocPos() {
            paragraph = null;
            bodyCharRun = null;
            tailCharRun = null;
            charRun = null;
            table = null;
            tableList = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            sharedList = new ArrayList();
            flag = false;
            body = null;
            textBuffer = new StringBuffer();
            index = -1;
            pageHeader = null;
            alignment = 0;
            cellFormat = null;
        }

        /**
         * Copies references to the tree objects, so nested and enclosing positions edit the same
         * table and row, but gives the copy its own sharedList and textBuffer.
         */
        public DocPos(DocPos pos) {
            paragraph = pos.paragraph;
            charRun = pos.charRun;
            tailCharRun = pos.tailCharRun;
            bodyCharRun = pos.bodyCharRun;
            body = pos.body;
            table = pos.table;
            tableList = pos.tableList;
            row = pos.row;
            cell = pos.cell;
            tableProps = pos.tableProps;
            rowProps = pos.rowProps;
            cellProps = pos.cellProps;
            sharedList = new ArrayList();
            sharedList.addAll(pos.sharedList);
            flag = pos.flag;
            textBuffer = pos.textBuffer;
            textBuffer = new StringBuffer(pos.textBuffer.toString());
            index = pos.index;
            pageHeader = pos.pageHeader;
            alignment = pos.alignment;
            cellFormat = pos.cellFormat;
        }
    }
}
