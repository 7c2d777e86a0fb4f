/*
 * Reads an XML spreadsheet whose root is Workbook through TinySaxHandler callbacks, and builds a
 * SubDocument with worksheets, tables, rows and cells, plus the style, font and number-format
 * tables in its header. Each start tag is pushed on elementStack and dispatched by looking up its
 * canonical name in the controls map of the nearest ancestor that set one. A control's open
 * installs the map its own children are matched against, which forms the chain Workbook, Worksheet
 * or Styles, Table, Row, Cell, Data. posStack holds the current insertion point; it is copied on
 * Table and Cell and popped on their close. Styles must come before the first Worksheet, which
 * runs finishStyles once.
 */
package net.evsavo.format.excel;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.Style;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.document.Worksheet;
import net.evsavo.document.XlsBorder;
import net.evsavo.document.XlsCellFormat;
import net.evsavo.document.XlsCellStyle;
import net.evsavo.document.XlsFont;
import net.evsavo.env.TraceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinySaxHandler;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.AbstractFormatParser;

public class SpreadsheetMLReader extends AbstractFormatParser {
    /**
     * Name-to-control maps, one per nesting level. They are built once per class in initControls,
     * shared by every reader, and keyed by the canonical names qualifiedName produces.
     */
    private static Map rootControls;
    private static Map documentInfoControls;
    private static Map tableControls;
    private static Map rowControls;
    private static Map cellControls;
    private static Map dataControls;
    private static Map styleControls;
    private static Map formatControls;

    private SubDocument document;
    private int initialLevel;
    /**
     * Number of Table elements currently open; 1 means a top-level table, which is the only level
     * whose close pads the rows.
     */
    private int tableDepth = 0;
    /**
     * False until the root element is seen; the first start tag goes to checkWorkbook instead of
     * being dispatched.
     */
    private boolean workbookStarted;
    /**
     * Holds one StackVars per open element, parent before child. An entry's controls, once a
     * control's open sets them, decide how that element's children are handled.
     */
    private List elementStack;
    /**
     * Counts every start tag; parse passes it to SpreadsheetMLException when it wraps an error.
     */
    private int elementDepth;
    // stack depth below which unknown namespaced elements are skipped, -1 when not skipping
    private int skipDepth = -1;
    /**
     * The control of the element whose start tag came last, or null; onCharacters sends text only
     * to it.
     */
    private SpreadMLControl currentControl;
    private String currentName;
    private String normalStyleId;
    /**
     * The sheet whose table is being read. newCell takes column widths from it, and the close of a
     * top-level table trims its columns.
     */
    private Worksheet currentSheet;

    /**
     * Stack of DocPos insertion points. The bottom entry, pushed by the constructor, points at the
     * document body; TableControl and CellControl pop only what they themselves pushed, so it
     * stays.
     */
    private LinkedList posStack;

    /**
     * Does nothing for this reader beyond a trace.
     */
    public void setIndent(int indent) {
        TraceException.trace();
    }

    public void reset() {
        TraceException.trace();
    }

    private void pushPos() {
        posStack.add(new DocPos());
    }
    /**
     * Pushes a copy, so the new top starts from the enclosing table, row and cell, and any change
     * to its fields is gone once it is popped.
     */
    private void pushCopy(DocPos pos) {
        posStack.add(new DocPos(pos));
    }
    private void popPos() {
        posStack.removeLast();
    }
    private DocPos topPos() {
        return (DocPos)posStack.getLast();
    }

    /**
     * Sets the children map on the element just opened, which is the last stack entry. It must be
     * called from open, while that element is still on top.
     */
    private void setTopControls(Map controls) {
        ((StackVars)elementStack.get(elementStack.size() - 1)).controls = controls;
    }

    /**
     * These prefixes are the ones the file actually uses, updated by onStartPrefixMapping.
     * Attribute lookups build names such as ssPrefix + ":Index" from them, because qualifiedName
     * is applied only to element names.
     */
    private String dtPrefix = "dt";
    private String htmlPrefix = "html";
    private String officePrefix = "o";
    private String ssPrefix = "ss";
    private String excelPrefix = "x";
    private String excel2003Prefix = "x2";
    private String rowsetPrefix = "rs";
    private String dtDataPrefix = "s";
    private String rowsetSchemaPrefix = "z";
    private String udcPrefix = "udc";
    private String udcSoapPrefix = "udcs";
    private String udcXmlfilePrefix = "udcxf";
    private String componentPrefix = "c";

    public SpreadsheetMLReader() {
        initialLevel = 6;
        document = new SubDocument();
        document.getHeader().setInitialLevel(initialLevel);
        document.getHeader().setSpreadsheet(true);
        workbookStarted = false;
        elementStack = new ArrayList();
        elementDepth = 0;
        skipDepth = -1;
        currentControl = null;
        posStack = new LinkedList();
        // The base position's body list is the document body, where worksheets and top-level
        // tables are added.
        pushPos();
        topPos().bodies = document.getBody();
        styleIndexes = new HashMap();
        initControls();
    }

    private void initControls() {
        // Building the static maps under the class lock means that two readers constructed at once
        // fill them only once; every later reader returns at the null check.
        synchronized (SpreadsheetMLReader.class) {
            if (rootControls != null)
                return;
            rootControls = new HashMap();
            rootControls.put("DocumentProperties", new DocumentPropertiesControl());
            // Keys are built from the default prefixes, because this runs in the constructor
            // before any prefix mapping; they match the fixed prefixes qualifiedName writes.
            rootControls.put(officePrefix + ":DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("Worksheet", new WorksheetControl());
            rootControls.put(ssPrefix + ":Worksheet", new WorksheetControl());
            rootControls.put(officePrefix + ":Worksheet", new WorksheetControl());
            rootControls.put("Styles", new StylesControl());
            rootControls.put(ssPrefix + ":Styles", new StylesControl());
            documentInfoControls = new HashMap();
            documentInfoControls.put("Author", new AuthorControl());
            documentInfoControls.put(officePrefix + ":Author", new AuthorControl());
            documentInfoControls.put("Title", new TitleControl());
            documentInfoControls.put(officePrefix + ":Title", new TitleControl());
            documentInfoControls.put("Subject", new SubjectControl());
            documentInfoControls.put(officePrefix + ":Subject", new SubjectControl());
            documentInfoControls.put("Keywords", new KeywordsControl());
            documentInfoControls.put(officePrefix + ":Keywords", new KeywordsControl());
            tableControls = new HashMap();
            tableControls.put("Table", new TableControl());
            tableControls.put(ssPrefix + ":Table", new TableControl());
            tableControls.put(officePrefix + ":Table", new TableControl());
            rowControls = new HashMap();
            rowControls.put("Row", new RowControl());
            rowControls.put(ssPrefix + ":Row", new RowControl());
            rowControls.put(officePrefix + ":Row", new RowControl());
            cellControls = new HashMap();
            cellControls.put("Cell", new CellControl());
            cellControls.put(ssPrefix + ":Cell", new CellControl());
            cellControls.put(officePrefix + ":Cell", new CellControl());
            dataControls = new HashMap();
            dataControls.put("Data", new DataControl());
            dataControls.put(ssPrefix + ":Data", new DataControl());
            dataControls.put(officePrefix + ":Data", new DataControl());
            styleControls = new HashMap();
            styleControls.put("Style", new StyleControl());
            styleControls.put(ssPrefix + ":Style", new StyleControl());
            styleControls.put(officePrefix + ":Style", new StyleControl());
            formatControls = new HashMap();
            formatControls.put("Font", new FontControl());
            formatControls.put(ssPrefix + ":Font", new FontControl());
            formatControls.put(officePrefix + ":Font", new FontControl());
            formatControls.put("NumberFormat", new NumberFormatControl());
            formatControls.put(ssPrefix + ":NumberFormat", new NumberFormatControl());
            formatControls.put(officePrefix + ":NumberFormat", new NumberFormatControl());
        }
    }

    /**
     * Disposes the document and empties both stacks, so getDocument should be used before this,
     * and no callback can follow it.
     */
    public void finish() {
        document.dispose();
        posStack.clear();
        elementStack.clear();
    }

    public SubDocument getDocument() {
        return document;
    }

    public void parse(InputStream stream) throws SpreadsheetMLException, IOException {
        try {
            // Callbacks may throw only TinyException, so they wrap SpreadsheetMLException in it.
            // Here the wrapped exception is rethrown as it is, and any other parse failure becomes
            // a SpreadsheetMLException with code 2, the element path and the start-tag count.
            TinySaxHandler.parse2(stream, this);
        } catch (TinyException e) {
            if (e.getCause() instanceof SpreadsheetMLException) {
                throw (SpreadsheetMLException) e.getCause();
            } else
                throw new SpreadsheetMLException(e, 2, getErrorLocation(), elementDepth);
        }
    }

    public String getErrorLocation() {
        // Builds the open-element path with a '/' after each name, for example
        // "ss:Workbook/ss:Worksheet/ss:Table/". The path is empty before the first tag.
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < elementStack.size(); i++)
            buff.append(((StackVars)elementStack.get(i)).name).append('/');
        return buff.substring(0, buff.length());
    }

    /**
     * Always 0, since no line positions are tracked.
     */
    public int getErrorLine() {
        TraceException.trace();
        return 0;
    }

// ------------------------------------------------------------------
// XML parser callbacks

    public void onStartDocument(TinySaxHandler handler) {
    }

    public void onEndDocument() {
    }

    public void onStartElement(String uri, String localName, String qName,
                               XmlAttributes atts) throws TinyException {
        try {
            // The name is made canonical first, so the lookups below match whatever prefix the
            // file declared.
            String elementName = qualifiedName(qName, localName);
            elementDepth++;
            // The element is pushed before any check, so onEndElement, which always pops, stays in
            // step even for skipped or unknown elements.
            elementStack.add(new StackVars(elementName));
            // Cleared on every start tag, so text inside an unhandled child is not sent to its
            // parent's control.
            currentControl = null;
            if (!workbookStarted) {
                checkWorkbook(elementName, atts);
                return;
            }
            // Nothing is dispatched inside a skipped subtree. Its entries are still pushed, so the
            // stack size keeps tracking the depth.
            if ((skipDepth != -1) && (elementStack.size() >= skipDepth))
                return;
            // listIterator(size - 1) makes the first previous() return the parent. The search
            // therefore starts one level up and climbs past elements that set no controls.
            ListIterator it = elementStack.listIterator(elementStack.size() - 1);
            StackVars vars = null;
            while (it.hasPrevious()) {
                vars = (StackVars) it.previous();
                if (vars.controls != null)
                    break;
            }
            if (vars == null || vars.controls == null)
                return;
            currentControl = (SpreadMLControl) vars.controls.get(elementName);
            // An unknown element with one of the prefixes dt, o, ss or x records its stack size in
            // skipDepth, so its whole subtree is ignored. Other unknown elements are ignored
            // alone, and their children are still matched against the same ancestor map. Example:
            // an unknown ss element at stack size 3 sets skipDepth to 3, and everything under it
            // is passed over until it closes.
            if (currentControl == null) {
                int index = elementName.indexOf(':');
                if (index > 0) {
                    String prefix = elementName.substring(0, index);
                    TraceException.traceIf(prefix.equals("html"));
                    if (prefix.equals("dt") || prefix.equals("o")
                            || prefix.equals("ss") || prefix.equals("x")) {
                        skipDepth = elementStack.size();
                    }
                }
                return;
            }
            currentName = elementName;
            currentControl.open(this, elementName, atts);
        } catch (SpreadsheetMLException e) {
            throw new TinyException(e);
        }
    }

    public void onEndElement(String uri, String localName, String qName)
            throws TinyException {

        try {
            String elementName = qualifiedName(qName, localName);
            // While skipping, no close is called. This also covers the element that started the
            // skip, since its open found no control.
            if (skipDepth == -1) {
                // Uses the same upward search as onStartElement, so close goes to the same control
                // whose open ran for this element.
                ListIterator it = elementStack.listIterator(elementStack.size() - 1);
                StackVars vars = null;
                while (it.hasPrevious()) {
                    vars = (StackVars) it.previous();
                    if (vars.controls != null)
                        break;
                }
                if (vars != null && vars.controls != null) {
                    SpreadMLControl control = (SpreadMLControl) vars.controls.get(elementName);
                    if (control != null)
                        control.close(this, elementName);
                }
            }
            elementStack.remove(elementStack.size() - 1);
            currentControl = null;
            // Popping the element that set skipDepth leaves the stack one shorter than skipDepth,
            // which ends the skip; for example, skipDepth 3 is cleared when the size drops to 2.
            if (elementStack.size() < skipDepth)
                skipDepth = -1;
        } catch (SpreadsheetMLException e) {
            throw new TinyException(e);
        }
    }

    public void onCharacters(char[] ch, int start, int length)
            throws TinyException {
        try {
            // Because currentControl is reset at each start and end tag, a control receives only
            // the text between its start tag and its first child or end tag; text after a child
            // closes is dropped. Text may arrive in several calls, which the document-property
            // controls handle by appending.
            if (currentControl != null)
                currentControl.text(this, currentName, new String(ch, start, length));
        } catch (SpreadsheetMLException e) {
            throw new TinyException(e);
        }
    }

    public void onStartPrefixMapping(String prefix, String uri)
            throws TinyException {
        // Records which prefix the file binds to each known namespace URI. A later binding of the
        // same URI replaces the earlier one, and an unknown URI leaves every prefix unchanged.
        if (uri.equals("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882"))
            dtPrefix = prefix;
        else if (uri.equals("http://www.w3.org/TR/REC-html40"))
            htmlPrefix = prefix;
        else if (uri.equals("urn:schemas-microsoft-com:office:office"))
            officePrefix = prefix;
        else if (uri.equals("urn:schemas-microsoft-com:office:spreadsheet"))
            ssPrefix = prefix;
        else if (uri.equals("urn:schemas-microsoft-com:office:excel"))
            excelPrefix = prefix;
        else if (uri.equals("http://schemas.microsoft.com/office/excel/2003/xml"))
            excel2003Prefix = prefix;
        else if (uri.equals("urn:schemas-microsoft-com:rowset"))
            rowsetPrefix = prefix;
        else if (uri.equals("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882"))
            dtDataPrefix = prefix;
        else if (uri.equals("#RowsetSchema"))
            rowsetSchemaPrefix = prefix;
        else if (uri.equals("http://schemas.microsoft.com/data/udc"))
            udcPrefix = prefix;
        else if (uri.equals("http://schemas.microsoft.com/data/udc/soap"))
            udcSoapPrefix = prefix;
        else if (uri.equals("http://schemas.microsoft.com/data/udc/xmlfile"))
            udcXmlfilePrefix = prefix;
        else if (uri.equals("urn:schemas-microsoft-com:office:component:spreadsheet"))
            componentPrefix = prefix;
    }

    public void onEndPrefixMapping(String prefix)
            throws TinyException {
    }

    private void checkWorkbook(String elementName, XmlAttributes atts)
            throws SpreadsheetMLException {
        // The root must be Workbook, either unprefixed or with the spreadsheet prefix. Anything
        // else fails with code 1 before any content is read.
        if (!elementName.equals(ssPrefix + ":Workbook") && !elementName.equals("Workbook"))
            throw new SpreadsheetMLException(1,
                    elementName, 1);
        workbookStarted = true;
        // The Workbook entry's map lets its children (document properties, styles and worksheets)
        // be dispatched.
        setTopControls(rootControls);
    }

    /**
     * Appends empty rows until the table holds count rows. Each new row becomes the current row in
     * turn, so the caller sets row again afterwards.
     */
    private void ensureRows(int count) {
        while (topPos().table.getNumRows() < count) {
            topPos().row = new ElementRow();
            topPos().table.addRow(topPos().row);
        }
    }

    /**
     * One entry per open element: its canonical name, used for error paths, and the map used to
     * match its children, which stays null until a control sets it.
     */
    private class StackVars {
        public String name;
        public Map controls;

        public StackVars(String elementName) {
            name = elementName;
            controls = null;
        }
    }

    /**
     * Base control with empty callbacks. Subclasses override only the events they need, and the
     * one instance stored under each name serves all readers.
     */
    private static class SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts)
                throws SpreadsheetMLException {
        }

        void text(SpreadsheetMLReader c, String name, String text)
                throws SpreadsheetMLException {
        }

        void close(SpreadsheetMLReader c, String name) throws TinyException,
                SpreadsheetMLException {
        }
    }

    private static class WorksheetControl extends SpreadMLControl {
        public void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            // Styles must be complete before any sheet is read, so the first Worksheet runs
            // finishStyles once and then clears the flag.
            if (c.finishPending) {
                c.finishStyles();
                c.finishPending = false;
            }
            String sheetName = atts.getValueByName("Name");
            if (sheetName == null)
                sheetName = atts.getValueByName(c.ssPrefix + ":Name");
            // A sheet whose name starts with WR_DATA gets no Worksheet and no controls. Its Table
            // is then matched against the workbook map, finds nothing there, and the sheet's
            // content is not read.
            if (sheetName.startsWith("WR_DATA"))
                return;
            Worksheet r = new Worksheet(c.getDocument().getHeader(), sheetName);
            // The sheet is added to the base position's body list and also registered with the
            // header; currentSheet then serves newCell and the top-level table close.
            c.topPos().bodies.add(r);
            c.currentSheet = r;
            c.document.getHeader().addWorksheet(c.currentSheet);
            c.setTopControls(tableControls);
        }
    }

    private static class StylesControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            c.setTopControls(styleControls);
        }
    }

    private static class TableControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            // A copy is pushed so that the table, its props and its cell list live only in this
            // position. Close pops it, leaving the outer position untouched.
            c.pushCopy(c.topPos());
            c.topPos().table = new ElementTable();
            c.topPos().tableProps = c.topPos().table.getProps();
            c.topPos().tableCells = new ArrayList();
            // tableDepth is raised before it is used, so a top-level table gets level 1.
            c.topPos().table.setLevel(++c.tableDepth);
            c.setTopControls(rowControls);
        }

        void close(SpreadsheetMLReader c, String name) throws TinyException, SpreadsheetMLException {
            ElementTable table = c.topPos().table;
            c.popPos();
            // A table with no rows is dropped instead of being added to the enclosing body.
            if (table.getNumRows() != 0) {
                c.topPos().bodies.add(table);
            }

            c.tableDepth--;
            // Only a top-level table is squared off, giving every row as many cells as the widest
            // row. Example: rows of 3, 5 and 2 cells give newMax 5, truncateCols receives 5, and
            // newCell adds 2 cells to the first row and 3 to the last.
            if (c.tableDepth == 0) {
                int newMax = 0;
                for (int i = 0; i < table.getNumRows(); i++) {
                    newMax = Math.max(newMax, table.getRow(i).getNumCells());
                }
                c.currentSheet.truncateCols(newMax);
                for (int i = 0; i < table.getNumRows(); i++) {
                    // newCell appends to topPos().row, so the outer position's row is pointed at
                    // each table row in turn.
                    c.topPos().row = table.getRow(i);
                    while (c.topPos().row.getNumCells() < newMax) {
                        c.newCell();
                    }
                }
            }
        }
    }

    private static class RowControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            int rowIndex = -1;
            String indexString = atts.getValueByName(c.ssPrefix + ":Index");
            if (indexString != null) {
                // ss:Index is 1-based. Index "4" gives rowIndex 3, ensureRows pads the table to 3
                // rows, and the row added below becomes the fourth. Without Index, the row is
                // simply appended.
                rowIndex = Integer.parseInt(indexString) - 1;
                c.ensureRows(rowIndex);
            }
            c.topPos().row = new ElementRow();
            c.topPos().table.addRow(c.topPos().row);
            c.setTopControls(cellControls);
        }

        void close(SpreadsheetMLReader c, String name) {
            // A row that ended with no cells is removed again. Only this last row is removed, so
            // padding rows from ensureRows stay.
            if (c.topPos().row.getNumCells() == 0)
                c.topPos().table.removeLastRow();
            c.topPos().row = null;
        }
    }

    /**
     * One insertion point. The copy constructor shares the element references but gets its own
     * childElements list and text buffer, so changes to those two do not leak back to the outer
     * position.
     */
    private static class DocPos {
        public ElementPara paragraph;
        public ElementChar elementChar;
        public ElementChar charBody;
        public ElementChar chars;
        public LinkedList bodies;
        public ElementTable table;
        public ArrayList tableCells;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public XlsCellFormat cellFormat;
        public ArrayList childElements;
        public boolean wrapped;
        public StringBuffer text;
        public int cellIndex;
        public HeaderFooter document;
        public int bodyType;


        public DocPos() {
            paragraph = null;
            chars = null;
            charBody = null;
            elementChar = null;
            table = null;
            tableCells = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            childElements = new ArrayList();
            wrapped = false;
            bodies = null;
            text = new StringBuffer();
            cellIndex = -1;
            document = null;
            bodyType = 0;
            cellFormat = null;
        }

        public DocPos(DocPos copyFrom) {
            paragraph = copyFrom.paragraph;
            elementChar = copyFrom.elementChar;
            charBody = copyFrom.charBody;
            chars = copyFrom.chars;
            bodies = copyFrom.bodies;
            table = copyFrom.table;
            tableCells = copyFrom.tableCells;
            row = copyFrom.row;
            cell = copyFrom.cell;
            tableProps = copyFrom.tableProps;
            rowProps = copyFrom.rowProps;
            cellProps = copyFrom.cellProps;
            childElements = new ArrayList();
            childElements.addAll(copyFrom.childElements);
            wrapped = copyFrom.wrapped;
            text = copyFrom.text;
            text = new StringBuffer(copyFrom.text.toString());
            cellIndex = copyFrom.cellIndex;
            document = copyFrom.document;
            bodyType = copyFrom.bodyType;
            cellFormat = copyFrom.cellFormat;
        }
    }

    private static class CellControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            int cellIndex = -1;
            String indexString = atts.getValueByName(c.ssPrefix + ":Index");
            // Index is 1-based, as for rows; without it the cell goes after the last existing one.
            // Example: Index "3" in an empty row makes newCell add cells 0, 1 and 2, and cell 2 is
            // used. An Index at or below the current count reuses the existing cell.
            if (indexString != null)
                cellIndex = Integer.parseInt(indexString) - 1;
            else
                cellIndex = c.topPos().row.getNumCells();
            int rowIndex = c.topPos().table.getNumRows();

            Point cell = new Point(cellIndex, rowIndex);

            while (cell.x >= c.topPos().row.getNumCells())
                c.newCell();

            ElementCell ec = c.topPos().row.getCell(cell.x);
            // The copy's bodies is the cell's own body list, so text added by DataControl lands in
            // the cell. Close pops back to the row's position.
            c.pushCopy(c.topPos());
            c.topPos().cell = ec;
            c.topPos().bodies = ec.getBody();
            c.topPos().bodyType = 5;

            String autotag = null;
            String formula = atts.getValueByName(c.ssPrefix + ":Formula");
            if (formula != null && formula.length() > 0) {
                c.topPos().cell.setFormula(formula);
                // A formula of the form =autotag("...") yields its argument. Example: =autotag("
                // total ") gives "total", because the 10-character prefix and the closing quote
                // and bracket are cut off and the rest is trimmed. The result is added to the cell
                // body as text below.
                if (formula.startsWith("=autotag(\"") && formula.endsWith("\")"))
                    autotag = formula.substring(10, formula.length() - 2).trim();
            }
            XlsCellFormat xcf = null;
            String cellFormat = atts.getValueByName(c.ssPrefix + ":StyleID");
            // Only ids that StyleControl put in styleIndexes give a format. A missing or unknown
            // StyleID leaves the cell without a style value or format.
            Integer styleIndex = cellFormat == null ? null : (Integer) c.styleIndexes.get(cellFormat);
            if (styleIndex != null) {
                int val = styleIndex.intValue();
                ec.getProps().getCellStyle().setValue(val);
                xcf = c.getDocument().getHeader().getXlsStyles().getCellFormat(val);
            }
            if (xcf != null) {
                // Each part of the cell format is copied only where it is set. Fill and border are
                // looked up in the header's tables by the index the format holds.
                if (xcf.getNumFormat().isSet())
                    ec.getProps().getNumFormat().setValue(xcf.getNumFormat().getValue());
                if (xcf.getFill().isSet()) {
                    ec.getProps().getBackground().assign(c.getDocument().getHeader().getXlsStyles().getFill(xcf.getFill().getValue()), 47);
                }
                if (
                    xcf.getBorder().isSet()) {
                    XlsBorder xb = c.getDocument().getHeader().getXlsStyles().getBorder(xcf.getBorder().getValue());
                    ec.getProps().getLeftBorder().assign(xb.getLeft(), 47);
                    ec.getProps().getTopBorder().assign(xb.getTop(), 47);
                    ec.getProps().getRightBorder().assign(xb.getRight(), 47);
                    ec.getProps().getBottomBorder().assign(xb.getBottom(), 47);
                }
                ec.getProps().getAlignment().assign(xcf.getHorzAlign(), 47);
                ec.getProps().getVerticalAlignment().assign(xcf.getVertAlign(), 47);
                ec.getProps().getTextDirection().assign(xcf.getTextDirection(), 47);
                ec.getProps().getWrapText().assign(xcf.getWrapText(), 47);
            }
            c.topPos().paragraph = new ElementPara(c.document.getHeader());
            // Alignment 'g' is resolved here: cell types 1 and 2 get 'r', and all other types get
            // 'l'. A cell fresh from newCell still has type 5 at this point, so it gets 'l';
            // DataControl switches it to 'r' when the data turns out to be a Number.
            if (c.topPos().cell.getProps().getAlignment().getValue() == 'g') {
                if ((c.topPos().cell.getCellType() == 1)
                        || (c.topPos().cell.getCellType() == 2))
                    c.topPos().paragraph.getProps().
                            getAlignment().setValue('r');
                else
                    c.topPos().paragraph.getProps().
                            getAlignment().setValue('l');
            } else {
                c.topPos().paragraph.getProps().getAlignment().
                        setValue(ec.getProps().getAlignment().getValue());
            }
            c.topPos().cell.addBody(
                    c.topPos().paragraph);
            c.topPos().elementChar =
                    new ElementChar(c.topPos().paragraph);

            // copyFont takes size, names and color from the font of the format that the cell's
            // style value points to. The block below then sets bold, underline, color, size and
            // font names from the format found for StyleID.
            if (c.styleSeen)
                c.copyFont(c.topPos().elementChar, ec.getProps().getCellStyle().getValue());

            if (xcf != null) {
                if (xcf.getFont().isSet()) {
                    XlsFont font = c.getDocument().getHeader().getXlsStyles().getFont(xcf.getFont().getValue());
                    if (font.getBold().isSet())
                        c.topPos().elementChar.getBold(0).setValue(true);
                    if (font.getUnderline().isSet())
                        c.topPos().elementChar.getUnderline().
                                setValue(1);
                    if (font.getColor().isSet())
                        c.topPos().elementChar.getForeColor().setValue(font.getColor().getValue());
                    if (font.getSize().isSet()) {
                        // The size is written to all three size slots, as copyFont does.
                        for (int i = 0; i < 3; i++)
                            c.topPos().elementChar.getFontSize(i).setValue(font.getSize().getValue());
                    }
                    c.topPos().elementChar.getFont(3).
                            setValue(font.getFont().getDisplayName());
                    c.topPos().elementChar.getFont(3).
                            setValue(font.getFont().getDisplayName());
                    c.topPos().elementChar.getFont(4).
                            setValue(font.getFont().getDisplayName());
                }
            }
            // chars is a copy of the paragraph's character properties, added to the cell body
            // after the paragraph, so text added later by DataControl comes after it. charBody
            // keeps a reference to it.
            c.topPos().chars = new ElementChar(c.topPos().elementChar);
            c.topPos().cell.addBody(c.topPos().chars);
            c.topPos().charBody = c.topPos().chars;
            if (autotag != null) {
                c.topPos().cell.addBody(new ElementText(autotag));
            }
            // The Cell's children are matched against dataControls, so only Data is read.
            c.setTopControls(dataControls);
        }

        void close(SpreadsheetMLReader c, String name) {
            // Pops the copy pushed in open. Clearing cell on the restored position keeps the
            // row-level position from pointing at a finished cell.
            c.popPos();
            c.topPos().cell = null;
        }
    }

    private static class DataControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            // The ss:Type value chooses the cell type code: String gives 0, Number 1, DateTime 6
            // and Error 4. Anything else is traced and kept as 0, like a string.
            String value = atts.getValueByName(c.ssPrefix + ":Type");
            if (value.equals("String")) {
                c.topPos().cell.setCellType(0);
            }
            else if (value.equals("Number")) {
                c.topPos().cell.setCellType(1);
                if (c.topPos().cell.getProps().getAlignment().getValue() == 'g')
                    c.topPos().paragraph.getProps().getAlignment().setValue('r');
            }
            else if (value.equals("DateTime")) {
                c.topPos().cell.setCellType(6);
            }
            else if (value.equals("Error")) {
                c.topPos().cell.setCellType(4);
            }
            else {
                TraceException.trace();
                c.topPos().cell.setCellType(0);
            }
        }

        void text(SpreadsheetMLReader c, String name, String text)
                throws SpreadsheetMLException {
            // Text of a string cell becomes a text element in the cell body, one per text call,
            // with empty pieces skipped. Number, Error and DateTime cells store the raw text as
            // the cell value.
            switch (c.topPos().cell.getCellType()) {
                case 0:
                    if (text.length() > 0)
                        c.topPos().bodies.add(new ElementText(text));
                    break;
                case 1:
                case 4:
                case 6:
                    c.topPos().cell.setValue(text);
                    break;
                default:
                    TraceException.trace();
                    break;
            }
        }
    }

    private static class FontControl extends SpreadMLControl {
        /**
         * Set when a Font with any of the four read attributes is opened; close checks it before
         * registering the header's last font.
         */
        public boolean fontApplied = false;

        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            String size = atts.getValueByName(c.ssPrefix + ":Size");
            String face = atts.getValueByName(c.ssPrefix + ":FontName");
            String family = atts.getValueByName(c.excelPrefix + ":Family");
            String bold = atts.getValueByName(c.ssPrefix + ":Bold");
            // A Font with none of these four attributes adds nothing. A Color attribute alone does
            // not create a font.
            if ((size == null) && (face == null) && (family == null) && (bold == null))
                return;
            fontApplied = true;
            // The new font's number is set to the font count minus one, for example 2 when three
            // fonts are held. At the end of this method, the style's format is pointed at the font
            // by that number.
            c.getDocument().getHeader().getXlsStyles().addFont();
            c.getDocument().getHeader().getXlsStyles().getLastFont().getFont().
                    setNum(c.getDocument().getHeader().getXlsStyles().getNumFonts() - 1);
            if (size != null) {
                // The size is doubled and rounded: "11" gives 22, and "10.25" gives 21.
                c.getDocument().getHeader().getXlsStyles().getLastFont().getSize().
                        setValue((int) ((Float.parseFloat(size) * 2) + 0.5f));
            }
            if (face != null)
                c.getDocument().getHeader().getXlsStyles().getLastFont().getFont().setName(face);
            FontInfo ft = c.getDocument().getHeader().getXlsStyles().getLastFont().getFont();
            if (family != null) {
                // Family names are matched ignoring case. An unlisted name leaves the family as it
                // was.
                if (family.equalsIgnoreCase("Roman"))
                    ft.setFamily(6);
                else if (family.equalsIgnoreCase("Swiss"))
                    ft.setFamily(4);
                else if (family.equalsIgnoreCase("Modern"))
                    ft.setFamily(3);
                else if (family.equalsIgnoreCase("Script"))
                    ft.setFamily(5);
                else if (family.equalsIgnoreCase("Decorative"))
                    ft.setFamily(2);
            }
            String color = atts.getValueByName("Color");
            if (color == null)
                color = atts.getValueByName(c.ssPrefix + ":Color");
            if (color != null) {
                // only the last six hex digits (RRGGBB) are used
                if (color.length() > 6) {
                    color = color.substring(color.length() - 6);
                }
                // The color is parsed as hex. Example: "#FF8000" keeps "FF8000", which splits into
                // red 255, green 128 and blue 0.
                int num = Integer.parseInt(color, 16);
                c.getDocument().getHeader().getXlsStyles().getLastFont().getColor().setValue(new ThemeColor((num >> 16) & 0xff, (num >> 8) & 0xff, num & 0xff));
            }
            // Bold counts only when the attribute is the number 1; "0" leaves it unset.
            if ((bold != null) && (Integer.parseInt(bold) == 1)) {
                c.getDocument().getHeader().getXlsStyles().getLastFont().getBold().setValue(true);
                ft.setBoldUsed(true);
            }
            // Points the format of the Style being read at this font; StyleControl set that format
            // on the base position.
            c.topPos().cellFormat.getFont().setValue(ft.getNum());
        }

        void close(SpreadsheetMLReader c, String name) {
            if (fontApplied)
                c.getDocument().getHeader().registerFont(c.getDocument().getHeader().getXlsStyles().getLastFont().getFont());
        }
    }

    private static class NumberFormatControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            String s = atts.getValueByName(c.ssPrefix + ":Format");
            if (s == null)
                return;
            // Custom formats are numbered from 114 upward in reading order: the first gets 114 and
            // the second 115. The same number goes into the style's format and into the header's
            // table.
            c.topPos().cellFormat.getNumFormat().
                    setValue(c.numFormatCount + 114);
            c.getDocument().getHeader().getXlsStyles().addNumFormat(c.numFormatCount + 114, s);
            c.numFormatCount++;
        }
    }

    /**
     * Maps a StyleID to a cell-format index. The default format added for the first Style sits at
     * 0 under the null key, so file ids are counted from 1.
     */
    private Map styleIndexes;
    private int styleCount = 0;
    private int listIndex = 0;
    private int numFormatCount = 0;
    private int defaultFontSize = 20;
    private boolean styleSeen = false;
    private boolean needsDefaultStyle = true;
    /**
     * True until the first Worksheet runs finishStyles.
     */
    private boolean finishPending = true;

    private static class StyleControl extends SpreadMLControl {
        void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            c.styleSeen = true;
            String id = atts.getValueByName(c.ssPrefix + ":Name");
            String idNumber = atts.getValueByName(c.ssPrefix + ":ID");
            XlsCellFormat xcf = new XlsCellFormat();
            c.topPos().cellFormat = xcf;

            // The first Style, named or not, adds an empty format at index 0 before its own.
            if (c.needsDefaultStyle) {
                c.needsDefaultStyle = false;
                c.getDocument().getHeader().getXlsStyles().addCellFormat(new XlsCellFormat());
                c.styleIndexes.put(null, new Integer(c.styleCount));
                c.styleCount++;
            }

            // A style with ss:Name becomes a named cell style, keeps its format among the style
            // formats and gets no index, so cells cannot reach it by StyleID. A style with only
            // ss:ID is indexed in order.
            if (id != null) {
                c.getDocument().getHeader().getXlsStyles().
                        addCellStyle(new XlsCellStyle(id, 0, 0));
                c.getDocument().getHeader().getXlsStyles().addStyleFormat(xcf);
            } else {
                c.styleIndexes.put(idNumber, new Integer(c.styleCount));
                c.styleCount++;
                c.getDocument().getHeader().getXlsStyles().addCellFormat(xcf);
            }
            // Font and NumberFormat children then fill xcf through topPos().cellFormat.
            c.setTopControls(formatControls);
        }
    }

    private static class TitleControl extends SpreadMLControl {
        public void text(SpreadsheetMLReader c, String name, String text) {
            TraceException.trace();
            // Appends each text piece to the title already held, so text split across several
            // calls is joined.
            c.document.getHeader().setTitle(c.document.getHeader().getTitle() + text);
        }
    }

    private static class SubjectControl extends SpreadMLControl {
        public void text(SpreadsheetMLReader c, String name, String text) {
            TraceException.trace();
            // Appends text pieces the same way the title does.
            c.document.getHeader().setSubject(c.document.getHeader().getSubject() + text);
        }
    }

    private static class KeywordsControl extends SpreadMLControl {
        public void text(SpreadsheetMLReader c, String name, String text) {
            TraceException.trace();
            // Appends text pieces the same way the title does.
            c.document.getHeader().setKeywords(c.document.getHeader().getKeywords() + text);
        }
    }

    private static class AuthorControl extends SpreadMLControl {
        public void text(SpreadsheetMLReader c, String name, String text) {
            // Appends text pieces the same way, without a trace.
            c.document.getHeader().setAuthor(c.document.getHeader().getAuthor() + text);
        }
    }

    private static class DocumentPropertiesControl extends SpreadMLControl {
        public void open(SpreadsheetMLReader c, String name, XmlAttributes atts) {
            // Children of DocumentProperties are matched against the author, title, subject and
            // keywords controls.
            c.setTopControls(documentInfoControls);
        }
    }

    private void copyFont(ElementChar ec, int style) {
        // A format with no font leaves the character properties unchanged.
        if (!document.getHeader().getXlsStyles().getCellFormat(style).getFont().isSet())
            return;
        int cellFormat = document.getHeader().getXlsStyles().getCellFormat(style).getFont().getValue();
        XlsFont xf = document.getHeader().getXlsStyles().getFont(cellFormat);
        // The size goes to three slots and the display name to five.
        for (int i = 0; i < 3; i++)
            ec.getFontSize(i).setValue(xf.getSize().getValue());
        for (int i = 0; i < 5; i++)
            ec.getFont(i).setValue(xf.getFont().getDisplayName());
        if (xf.getColor().isSet())
            ec.getForeColor().setValue(xf.getColor().getValue());
    }

    private ElementCell newCell() {
        ElementCell cell = new ElementCell();
        // A padding cell starts with type 5 and width units 3, and its wrap is turned off through
        // setValueNoDirty.
        cell.setCellType(5);
        cell.getProps().setWidthUnits(3);
        cell.getProps().getWrapText().setValueNoDirty(false);
        // The width comes from the sheet's column at this cell's position, counted by
        // getTrueNumCells. Past the sheet's known columns, it falls back to 1057.
        int index = topPos().row.getTrueNumCells();
        if (index < currentSheet.getColCount()) {
            cell.getProps().setWidth(currentSheet.getColWidth(index).getWidth());
        } else {
            cell.getProps().setWidth(1057);
        }
        topPos().row.addCell(cell);
        return cell;
    }

    private void finishStyles() {
        // Runs once, from the first Worksheet. It marks the styles as loaded, then makes sure the
        // four default styles exist before style 1 is read as the normal style.
        document.getHeader().setStylesLoaded(true);
        addDefaultStyles();

        Style style = document.getHeader().getStyle(1);
        if (style != null)
            normalStyleId = style.getStyleId();

        for (Object aF1 : document.getHeader().getLists()) {
            ListDefinition ld = (ListDefinition) aF1;
            // Only list definitions that name a list style and still have no levels are filled.
            // They are filled by copying the levels of the list that the style's paragraph
            // properties point to.
            if (!ld.getListStyle().isSet() || (ld.getNumSublist() > 0))
                continue;
            style = document.getHeader().getStyleById(ld.getListStyle().getValue());
            ld.assignFromStyle(document.getHeader().getList(style.getParaProps().getListIndex().getValue()));
        }
    }

    private void addDefaultStyles() {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    private void addDefaultStyle(String name, int id) {
        // A style is added only when none with this id exists, so styles read from the file take
        // precedence.
        if (getDocument().getHeader().getStyle(id) == null) {
            Style style = new Style(getDocument());

            TraceException.trace();
            style.setName(name);
            style.setStyleType(id);
            style.setDefaultStyle(true);
            style.markLegit();
            // defaultFontSize (20) goes into the first two size slots.
            int size = defaultFontSize;
            TraceException.traceIf(style.getCharProps().getFontSize(0).getValue() != size);
            style.getCharProps().getFontSize(0).setValue(size);
            style.getCharProps().getFontSize(1).setValue(size);
            String fontName = document.getHeader().getDefaultCharProps().getFont(3).getValue();
            TraceException.traceIf(fontName == null);
            // The font name comes from slot 3 of the default character properties. If the header
            // does not know it, defaultFont registers a new font.
            FontInfo font = document.getHeader().findFont(fontName);
            if (font == null)
                font = defaultFont(this, fontName);
            style.getCharProps().getFont(3).setValue(font.getDisplayName());
            getDocument().getHeader().addStyle(style);
        }
    }

    private String qualifiedName(String qName, String localName) {
        String tag = "";
        String uri = "";
        // The qName is preferred; localName is used when the parser gives an empty qName.
        tag = qName.length() > 0 ? qName : localName;
        int nsInd = tag.indexOf(':');
        if (nsInd == -1)
            uri = "";
        else {
            uri = tag.substring(0, nsInd);
            tag = tag.substring(nsInd + 1);
        }
        // Document prefixes are rewritten to the fixed ones the control maps use; for example,
        // with s bound to the spreadsheet namespace, s:Row becomes ss:Row. An unprefixed name is
        // rewritten only if one of these URIs was reported with an empty prefix. Otherwise the
        // name stays as written.
        if (uri.equals(dtPrefix))
            tag = "dt:" + tag;
        else if (uri.equals(htmlPrefix))
            tag = "html:" + tag;
        else if (uri.equals(officePrefix))
            tag = "o:" + tag;
        else if (uri.equals(ssPrefix))
            tag = "ss:" + tag;
        else if (uri.equals(excelPrefix))
            tag = "x:" + tag;
        else
            tag = qName.length() > 0 ? qName : localName;
        return tag;
    }

    private static FontInfo defaultFont(SpreadsheetMLReader c, String name) {
        FontInfo ft = new FontInfo();
        ft.setName(name);
        ft.setCharset(0);
        // Family, pitch and charset are picked by exact font name. Any other name gets the same
        // family and pitch as Arial.
        if (name.equals("Times New Roman")) {
            ft.setFamily(6);
            ft.setPitch(2);
        } else if (name.equals("Arial")) {
            ft.setFamily(4);
            ft.setPitch(2);
        } else if (name.equals("Courier New")) {
            ft.setFamily(3);
            ft.setPitch(1);
        } else if (name.equals("Symbol")) {
            ft.setFamily(7);
            ft.setPitch(2);
            ft.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            ft.setFamily(3);
            ft.setPitch(1);
            ft.setCharset(128);
        } else {
            ft.setFamily(4);
            ft.setPitch(2);
        }
        // Returns the header's font at the index addFont gives back, not ft itself.
        return c.document.getHeader().getFontAt(c.document.getHeader().addFont(ft));
    }
}
