/*
 * Turns a SpreadsheetML workbook into a Document through SAX callbacks. Each element is pushed on
 * a name stack, and its start, text and end go to the control found under its name in the nearest
 * ancestor's control map. Controls install the map for their children: Workbook leads to Styles,
 * DocumentProperties and Worksheet, and a Worksheet leads down through Table, Row, Cell and Data.
 * A stack of DocPos records holds the table, row, cell and body being filled, and Table and Cell
 * push a copy and pop it at their end. Styles become workbook formats and fonts that cells look up
 * by style ID.
 */
package net.evsavo.format.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Body;
import net.evsavo.document.Document;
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
import net.evsavo.document.element.excel.XlsBorder;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsCellStyle;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.SheetParser;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Reads a Microsoft Excel XML Spreadsheet (SpreadsheetML) file.
 */
public class SpreadsheetMLReader extends SheetParser {
    /**
     * Control maps keyed by element name, each name registered with and without its prefixes. They
     * are built once by initControls and shared by every reader, so their control instances, and
     * any state those keep, are shared too.
     */
    private static Map /* String, SpreadMLControl */ documentControls;
    private static Map /* String, SpreadMLControl */ propertyControls;
    private static Map /* String, SpreadMLControl */ tableControls;
    private static Map /* String, SpreadMLControl */ rowControls;
    private static Map /* String, SpreadMLControl */ cellControls;
    private static Map /* String, SpreadMLControl */ dataControls;
    private static Map /* String, SpreadMLControl */ styleControls;
    private static Map /* String, SpreadMLControl */ fontControls;

    private Document document;
    private ProcessReport processReport;
    private int templateFormat;
    /**
     * Nesting depth of open Table elements. A table's level is set from it, and row padding runs
     * only when it returns to zero.
     */
    private int tableDepth = 0;
    /**
     * False until the root Workbook element is seen; until then every start element goes to
     * handleRoot.
     */
    private boolean workbookStarted;
    /**
     * One StackVars per open element, root first. Each entry's controls field is the map a control
     * chose for that element's children.
     */
    private List /* StackVars */ stack;
    /**
     * Incremented on every start element and passed to the exception built in parse.
     */
    private int elementDepth;
    /**
     * Stack size at which an unrecognized prefixed element was opened, while its content is being
     * skipped. It is -1 when nothing is skipped.
     */
    private int cellFormatDepth;
    /**
     * Control that handled the latest start element, with that element's name. Character data goes
     * only to it, and it is cleared at every start and end, so text after a child element's end
     * reaches no control.
     */
    private SpreadMLControl activeControl;
    private String activeName;
    /**
     * Id of the default style of type 1, set by finishHeader when such a style exists.
     */
    private String defaultStyleId;

    /**
     * Worksheet that tables are being read into. appendCell reads column widths from it, and the
     * end of the outer table sets its column count.
     */
    private ElementWorksheet currentSheet;
    /**
     * Stack of DocPos records. The bottom record, pushed by the constructor, holds the document
     * body and also the cell format of the Style being read.
     */
    private ElementList /* DocPos */ docPositions;
    /**
     * Size given to the default styles. It goes into the same font size field as FontControl's
     * doubled sizes, so 20 matches an ss:Size of 10.
     */
    private int defaultFontSize = 20;
    /**
     * Set once any Style element is seen; only then does CellControl run applyFont.
     */
    private boolean hasFontStyles = false;
    /**
     * Maps an unnamed style's ss:ID to its index in the workbook's cell format list. Every put is
     * paired with an addCellFormat, which keeps the indexes aligned with that list.
     */
    private Map /* String, Integer */ styleIndexById;
    /**
     * Next cell format index to hand out. It starts at 0, which the default format takes.
     */
    private int nextStyleIndex = 0;
    private int headerIndex = 0;
    /**
     * Number of ss:Format codes added so far; the next code gets the id numFormatCount + 114.
     */
    private int numFormatCount = 0;
    /**
     * True until the first Style element adds the default cell format at index 0.
     */
    private boolean firstCellFormat = true;
    /**
     * True until the first Worksheet start has run finishHeader.
     */
    private boolean firstWorksheet = true;

    @Override
    public void setSheetNumber(int sheetNumber) {
        Checks.verify();
        // do nothing
    }

    @Override
    public void beforeParseSheet() {
        Checks.verify();
        // do nothing
    }

    private void pushPos() {
        docPositions.add(new DocPos());
    }

    /**
     * The copy is popped again at the end of the Table or Cell that pushed it, so fields changed
     * inside that element are restored afterwards.
     */
    private void pushCopy(DocPos pos) {
        docPositions.add(new DocPos(pos));
    }

    /**
     * Restores the position below; every pushCopy by a Table or Cell start is paired with one call
     * here at its end.
     */
    private void popPos() {
        docPositions.pop();
    }

    private DocPos currentPos() {
        return (DocPos) docPositions.peek();
    }

    /**
     * Sets the map for the children of the top name-stack entry. Controls call it from
     * onStartElement, when that entry is the element just started.
     */
    private void setControls(Map /* String, SpreadMLControl */ controls) {
        ((StackVars) stack.get(stack.size() - 1)).controls = controls;
    }

    /**
     * Creates a document with template format 6 and widows on, an empty name stack, no skipping
     * and one root position, then makes sure the shared control maps exist.
     */
    public SpreadsheetMLReader() {
        // the default template format is 6
        templateFormat = 6;

        document = new Document();
        document.getHeader().setTemplateFormat(templateFormat);
        document.getHeader().setWidows(true);

        workbookStarted = false;
        stack = new ArrayList /* StackVars */();
        elementDepth = 0;
        cellFormatDepth = -1;
        activeControl = null;
        docPositions = new ElementList /* DocPos */();
        // The root position must exist before its body is set. Everything outside tables, such as
        // worksheets and top-level tables, is added to this body.
        pushPos();
        currentPos().body = document.getBody();
        styleIndexById = new HashMap /* String, Integer */();
        initControls();
    }

    /**
     * Builds the shared maps under the class lock. Later readers return at once because
     * documentControls is already set.
     */
    private void initControls() {
        synchronized (SpreadsheetMLReader.class) {
            if (documentControls != null)
                return;

            documentControls = new HashMap /* String, SpreadMLControl */();
            documentControls.put("DocumentProperties", new DocumentPropertiesControl());
            documentControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            documentControls.put("Worksheet", new WorksheetControl());
            documentControls.put("ss:Worksheet", new WorksheetControl());
            documentControls.put("o:Worksheet", new WorksheetControl());
            documentControls.put("Styles", new StylesControl());
            documentControls.put("ss:Styles", new StylesControl());

            propertyControls = new HashMap /* String, SpreadMLControl */();
            propertyControls.put("Author", new AuthorControl());
            propertyControls.put("o:Author", new AuthorControl());
            propertyControls.put("Title", new TitleControl());
            propertyControls.put("o:Title", new TitleControl());
            propertyControls.put("Subject", new SubjectControl());
            propertyControls.put("o:Subject", new SubjectControl());
            propertyControls.put("Keywords", new KeywordsControl());
            propertyControls.put("o:Keywords", new KeywordsControl());

            tableControls = new HashMap /* String, SpreadMLControl */();
            tableControls.put("Table", new TableControl());
            tableControls.put("ss:Table", new TableControl());
            tableControls.put("o:Table", new TableControl());

            rowControls = new HashMap /* String, SpreadMLControl */();
            rowControls.put("Row", new RowControl());
            rowControls.put("ss:Row", new RowControl());
            rowControls.put("o:Row", new RowControl());

            cellControls = new HashMap /* String, SpreadMLControl */();
            cellControls.put("Cell", new CellControl());
            cellControls.put("ss:Cell", new CellControl());
            cellControls.put("o:Cell", new CellControl());

            dataControls = new HashMap /* String, SpreadMLControl */();
            dataControls.put("Data", new DataControl());
            dataControls.put("ss:Data", new DataControl());
            dataControls.put("o:Data", new DataControl());

            styleControls = new HashMap /* String, SpreadMLControl */();
            styleControls.put("Style", new StyleControl());
            styleControls.put("ss:Style", new StyleControl());
            styleControls.put("o:Style", new StyleControl());

            fontControls = new HashMap /* String, SpreadMLControl */();
            fontControls.put("Font", new FontControl());
            fontControls.put("ss:Font", new FontControl());
            fontControls.put("o:Font", new FontControl());
            // NumberFormat shares the Font map because both are read as children of a Style.
            fontControls.put("NumberFormat", new NumberFormatControl());
            fontControls.put("ss:NumberFormat", new NumberFormatControl());
            fontControls.put("o:NumberFormat", new NumberFormatControl());
        }
    }

    /**
     * Empties both stacks; the document built so far stays available from getDocument.
     */
    @Override
    public void close() {
        docPositions.clear();
        stack.clear();
    }

    @Override
    public Document getDocument() {
        return document;
    }

    /**
     * Sets the ProcessReport object for this reader.
     *
     * @param proc ProcessReport for the report we are called from.
     */
    @Override
    public void setProc(ProcessReport proc) {
        processReport = proc;
    }

    /**
     * Drives the SAX callbacks below over the stream. After a successful parse, the document is
     * post-processed into paragraph bodies.
     */
    @Override
    public void parse(InputStream inStream) throws SpreadsheetMLException, IOException {
        /// Parse the file
        try {
            XmlSaxReader.parse2(inStream, this);
        } catch (TinyException ex) {
            // The callbacks can only throw TinyException, so they wrap SpreadsheetMLException in
            // it; here the original is unwrapped and rethrown. Any other failure becomes a
            // SpreadsheetMLException carrying the element path and depth.
            if (ex.getCause() instanceof SpreadsheetMLException)
                throw (SpreadsheetMLException) ex.getCause();
            else
                throw new SpreadsheetMLException(ex, 2,
                                                 getStackPath(), elementDepth);
        }

        // post process the parsed document
        document.convertToParaBodies();
    }

    /**
     * Joins the names of the open elements, each followed by '/'. For entries A and B the result
     * is "A/B/", and an empty stack gives an empty string.
     */
    @Override
    public String getStackPath() {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < stack.size(); i++)
            path.append(((StackVars) stack.get(i)).name).append('/');
        return path.substring(0, path.length());
    }

    @Override
    public int getNumElements() {
        Checks.verify();
        return 0;
    }

    @Override
    public Theme getTheme() {
        Checks.verify();
        return document.getHeader().getTheme();
    }

    @Override
    public void startDocument(net.evsavo.env.xml.XmlSaxReader xml) {
        // do nothing
    }

    @Override
    public void endDocument() {
        int test = 3;
        // do nothing
    }

    /**
     * Pushes the element and passes its start to the control found in the nearest ancestor map
     * that is set, unless the element is inside skipped content.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, net.evsavo.env.xml.AttributeAccessor atts)
            throws net.evsavo.env.xml.TinyException {
        try {
            String qname = qualifiedName(namespaceURI, localName);
            elementDepth++;
            // The entry is pushed before any control runs, so setControls in onStartElement
            // targets this element's own entry.
            stack.add(new StackVars(qname));
            // Cleared first, so text reaches a control only if one claims this element below.
            activeControl = null;

            if (!workbookStarted) {
                handleRoot(qname, atts);
            } else {
                // Inside a skipped element, stack.size() is above cellFormatDepth, so no lookup
                // happens.
                if ((cellFormatDepth == -1) || (stack.size() < cellFormatDepth)) {
                    // Starting the iterator at size()-1 makes previous() return the parent first,
                    // so the search goes from the nearest ancestor toward the root.
                    for (ListIterator /* StackVars */ i = stack.listIterator(stack.size() - 1);
                         i.hasPrevious();) {
                        StackVars vars = (StackVars) i.previous();
                        // Ancestors that set no map are passed over.
                        if (vars.controls == null)
                            continue;
                        SpreadMLControl control = (SpreadMLControl) vars.controls.get(qname);
                        if (control != null) {
                            activeControl = control;
                            activeName = qname;
                            control.onStartElement(this, qname, atts);
                        }
                        else {
                            // unknown prefixed element: skip its content for the known Office prefixes
                            int start = qname.indexOf(':');
                            // An unregistered element with a known prefix such as x sets
                            // cellFormatDepth to its stack size, so its whole subtree is ignored.
                            // An unknown element without a prefix is ignored alone, and its
                            // children are still looked up in the same ancestor map.
                            if (start > 0) {
                                String nm = qname.substring(0, start);
                                net.evsavo.env.Checks.verify(nm.equals("html"));
                                if (nm.equals("dt") || nm.equals("o") || nm.equals("ss") || nm.equals("x"))
                                    cellFormatDepth = stack.size();
                            }
                        }
                        // Only the nearest ancestor with a map is consulted; the search stops
                        // there whether or not the name was found.
                        break;
                    }
                }
            }
        } catch (SpreadsheetMLException ex) {
            throw new net.evsavo.env.xml.TinyException(ex);
        }
    }

    /**
     * The ending element is still on top of the stack, so the search reaches the same ancestor map
     * as at its start and calls the same control's end. The element is then popped.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws net.evsavo.env.xml.TinyException {
        try {
            String qname = qualifiedName(namespaceURI, localName);
            // While content is skipped, no end callbacks run, including the skipped element's own.
            if (cellFormatDepth == -1) {
                for (ListIterator /* StackVars */ i = stack.listIterator(stack.size() - 1);
                     i.hasPrevious();) {
                    StackVars vars = (StackVars) i.previous();
                    if (vars.controls == null)
                        continue;
                    SpreadMLControl control = (SpreadMLControl) vars.controls.get(qname);
                    if (control != null) {
                        control.onEndElement(this, qname);
                    }
                    break;
                }
            }
            stack.remove(stack.size() - 1);
            activeControl = null;
            // Example: a skipped element opened at size 4 sets cellFormatDepth to 4. Its children
            // end with the stack at 4 or more, and its own end drops the stack to 3, which turns
            // skipping off.
            if (stack.size() < cellFormatDepth)
                cellFormatDepth = -1;
        } catch (SpreadsheetMLException ex) {
            throw new net.evsavo.env.xml.TinyException(ex);
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws net.evsavo.env.xml.TinyException {
        try {
            // One element's text can arrive in several calls, and each piece is passed on
            // separately, which is why the metadata controls append.
            if (activeControl != null)
                activeControl.onCharacters(this, activeName, new String(ch, start, length));
        } catch (SpreadsheetMLException ex) {
            throw new net.evsavo.env.xml.TinyException(ex);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws net.evsavo.env.xml.TinyException {
    }

    @Override
    public void endPrefixMapping(String prefix)
            throws net.evsavo.env.xml.TinyException {
    }

    /**
     * The first element must be Workbook, with or without the ss prefix, and it gets the
     * document-level map. Any other root fails the parse.
     */
    private void handleRoot(String qname, net.evsavo.env.xml.AttributeAccessor atts) throws SpreadsheetMLException {
        if (qname.equals("ss:Workbook") || qname.equals("Workbook")) {
            workbookStarted = true;
            setControls(documentControls);
            return;
        }
        throw new SpreadsheetMLException(1, qname, 1);
    }

    /**
     * Appends empty rows until the current table has index rows, leaving the last one added in
     * currentPos().row. With index 3 and one existing row, two rows are added; with enough rows,
     * nothing happens.
     */
    private void ensureRows(int index) {
        while (currentPos().table.getNumRows() < index) {
            currentPos().row = new ElementRow();
            currentPos().table.addRow(currentPos().row);
        }
    }

    /**
     * Copies the font of the cell format at styleIndex into ch: its size into regions 0 and 2, its
     * name into all fonts, and its color when set. A format with no font leaves ch unchanged.
     */
    private void applyFont(ElementChar ch, int styleIndex) {
        if (!document.getHeader().getWorkbook().getCellFormat(styleIndex).getFont().isSet())
            return;
        int num = document.getHeader().getWorkbook().getCellFormat(styleIndex).getFont().getValue();
        XlsFont font = document.getHeader().getWorkbook().getFont(num);

        ch.getFontSizeByRegion(0).setValue(font.getSize().getValue());
        ch.getFontSizeByRegion(2).setValue(font.getSize().getValue());
        ch.getFont().setAllFonts(font.getFont().getName());
        if (font.getColor().isSet())
            ch.getForeColor().assign(font.getColor(), 47);
    }

    /**
     * Appends a cell of type 5 with wrapping off to the current row; currentSheet must already be
     * set.
     */
    private ElementCell appendCell() {
        ElementCell cell = new ElementCell();
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);

        // The column index is the row's cell count before adding, so a row holding 3 cells takes
        // the width of column 3 when the sheet defines that column.
        int col = currentPos().row.getTrueNumCells();
        if (col < currentSheet.getNumCols()) {
            cell.getProps().getWidth().getWidth().setValue(currentSheet.getCol(col).getWidth());
        } else
            cell.getProps().getWidth().getWidth().setValue(1057);       // default column width
        currentPos().row.addCell(cell);
        return cell;
    }

    // completes the header: default styles, the default style id and the lists that come from a style
    private void finishHeader() {
        document.getHeader().headerComplete(true);
        addDefaultStyles();
        ParaStyle normal = document.getHeader().getDefStyle(1);
        if (normal != null)
            defaultStyleId = normal.getId();

        // a list that comes from a style takes its settings from that style's list
        for (Iterator i = document.getHeader().listValues().iterator(); i.hasNext();) {
            ParaList para = (ParaList) i.next();
            // Lists without a list style, or with sublists of their own, keep their settings.
            if (!para.getListStyle().isSet() || (para.getNumSublist() > 0))
                continue;

            ParaStyle style = document.getHeader().getStyle(para.getListStyle().getValue());
            para.assignFromStyle(document.getHeader().getListByIndex(style.getPara().getListIndex().getValue()));
        }
    }


    private void addDefaultStyles() {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    /**
     * Creates a default style of the given type only when the header has none. It gets
     * defaultFontSize in regions 0 and 2 and the header's ASCII font, which is registered as an
     * import font when the header does not already know it.
     */
    private void addDefaultStyle(String name, int type) {
        if (getDocument().getHeader().getDefStyle(type) != null)
            return;
        ParaStyle para = new ParaStyle(getDocument());
        net.evsavo.env.Checks.verify();
        para.setName(name);
        para.setStyleType(type);
        para.setDefaultStyle(true);
        para.setLegit();
        int size = defaultFontSize;
        net.evsavo.env.Checks.verify(para.getChar().getFontSizeByRegion(0).getValue() != size);
        para.getChar().getFontSizeByRegion(0).setValue(size);
        para.getChar().getFontSizeByRegion(2).setValue(size);
        String font = document.getHeader().getCharProps().getFont().getAscii().getValue();
        net.evsavo.env.Checks.verify(font == null);
        FontAttributes fontDef = document.getHeader().getFont(font);
        if (fontDef == null)
            fontDef = createFontAttributes(this, font);
        para.getChar().getFont().getAscii().setValue(fontDef.getName());
        getDocument().getHeader().addStyle(para);
    }

    /**
     * Chooses family, pitch and charset from a few known font names; any other name gets charset 0
     * and the fallback family and pitch. The attributes are then registered through addImportFont,
     * and its result is returned.
     */
    private static FontAttributes createFontAttributes(SpreadsheetMLReader reader, String fontName) {
        FontAttributes fontInfo = new FontAttributes();
        fontInfo.setName(fontName);
        fontInfo.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            fontInfo.setFamily(6);
            fontInfo.setPitch(2);
        } else if (fontName.equals("Arial")) {
            fontInfo.setFamily(4);
            fontInfo.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            fontInfo.setFamily(3);
            fontInfo.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            fontInfo.setFamily(7);
            fontInfo.setPitch(2);
            fontInfo.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            fontInfo.setFamily(3);
            fontInfo.setPitch(1);
            fontInfo.setCharset(128);
        } else {
            // default if we do not recognize it
            fontInfo.setFamily(4);
            fontInfo.setPitch(2);
        }
        return reader.document.getHeader().addImportFont(fontInfo);
    }

    /**
     * Gives the enclosing style's format a new number format id and adds the ss:Format code to the
     * workbook under that id. The first code gets 114 and the second 115; an element without
     * ss:Format changes nothing, including the counter.
     */
    private static class NumberFormatControl
            extends SpreadMLControl {
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            String formatCode = atts.getValue("ss:Format");
            if (formatCode == null)
                return;

            // add definition to workbook
            reader.currentPos().cellFmt.getNumFormat().setValue(reader.numFormatCount + 114);
            reader.getDocument().getHeader().getWorkbook().addNumberFormat(reader.numFormatCount + 114, formatCode);

            reader.numFormatCount++;
        }

    }

    /**
     * Creates a workbook font from a Font element that has both ss:Size and ss:FontName, then
     * points the enclosing style's cell format at it.
     */
    private static class FontControl
            extends SpreadMLControl {
        /**
         * Lives on the single FontControl instance in the shared map, so it is shared by all
         * readers; once true, it is never reset.
         */
        public boolean fontAdded = false;

        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            String fontSizeStr = atts.getValue("ss:Size");
            String fontNameStr = atts.getValue("ss:FontName");
            String familyStr = atts.getValue("x:Family");
            String boldStr = atts.getValue("ss:Bold");
            // only a font with size and name is added
            if ((fontSizeStr == null) || (fontNameStr == null))
                return;

            fontAdded = true;
            reader.getDocument().getHeader().getWorkbook().addFont();
            // The font's number is its index in the workbook font list, which is numFonts - 1
            // after adding.
            reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(reader.getDocument().getHeader().getWorkbook().getNumFonts() - 1);

            if (fontSizeStr != null) {
                // Stores twice the given size, rounded: "10" gives 20, "10.5" gives 21 and "11.3"
                // gives 23.
                reader.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int) ((2.0f * Float.parseFloat(fontSizeStr)) + 0.5f));
            }

            if (fontNameStr != null) {
                reader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(fontNameStr);
            }

            FontAttributes fa = reader.getDocument().getHeader().getWorkbook().getLastFont().getFont();
            // Family names are compared without case, and an unrecognized name leaves the family
            // as it was.
            if (familyStr != null) {
                if (familyStr.equalsIgnoreCase("Roman")) {
                    fa.setFamily(6);
                } else if (familyStr.equalsIgnoreCase("Swiss")) {
                    fa.setFamily(4);
                } else if (familyStr.equalsIgnoreCase("Modern")) {
                    fa.setFamily(3);
                } else if (familyStr.equalsIgnoreCase("Script")) {
                    fa.setFamily(5);
                } else if (familyStr.equalsIgnoreCase("Decorative")) {
                    fa.setFamily(2);
                }
            }

            // color is read from its last 6 hex digits as RRGGBB
            String colorStr = atts.getValue("Color");
            if (colorStr == null)
                colorStr = atts.getValue("ss:Color");
            // Example: "#FF8000" keeps "FF8000", which gives red 255, green 128 and blue 0.
            if (colorStr != null) {
                if (colorStr.length() > 6)
                    colorStr = colorStr.substring(colorStr.length() - 6);
                int color = Integer.parseInt(colorStr, 16);
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = (color) & 0xFF;
                reader.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(new RgbColor(r, g, b));
            }

            // bold when ss:Bold is 1
            if (boldStr != null) {
                // Any value other than 1 leaves bold unset.
                if (Integer.parseInt(boldStr) == 1) {
                    reader.getDocument().getHeader().getWorkbook().getLastFont().getBold().setValue(true);
                    fa.setBoldUsed(true);
                }
            }

            // Links the style's cell format to the new font by the font's number.
            reader.currentPos().cellFmt.getFont().setValue(fa.getNum());
        }

        /**
         * Registers the workbook's last font with the document header.
         */
        @Override
        void onEndElement(SpreadsheetMLReader reader, String qname) {
            if (fontAdded)
                reader.getDocument().getHeader().addFont(reader.getDocument().getHeader().getWorkbook().getLastFont().getFont());
        }
    }

    /**
     * Starts a new cell format for each Style. Named styles become workbook cell styles with a
     * style format and are not entered in styleIndexById, so a cell's ss:StyleID only ever finds
     * unnamed styles.
     */
    private static class StyleControl
            extends SpreadMLControl {
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            reader.hasFontStyles = true;
            String name = atts.getValue("ss:Name");
            String iDStr = atts.getValue("ss:ID");
            XlsCellFormat cellFmt = new XlsCellFormat();
            reader.currentPos().cellFmt = cellFmt;		// put it here so controls like FontControl know which cellFmt we are talking about
            // the first style also adds a default cell format, mapped from a null ID
            if (reader.firstCellFormat) {
                reader.firstCellFormat = false;
                reader.getDocument().getHeader().getWorkbook().addCellFormat(new XlsCellFormat());
                // The default format takes index 0 under a null key; cell lookups always pass a
                // non-null ID.
                reader.styleIndexById.put(null, new Integer(reader.nextStyleIndex));
                reader.nextStyleIndex++;
            }
            if (name != null) {
                reader.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(name, 0, 0));
                // name => cellstyle
                reader.getDocument().getHeader().getWorkbook().addCellStyleFormat(cellFmt);
            } else {
                // no name => cell format, looked up by its ID
                reader.styleIndexById.put(iDStr, new Integer(reader.nextStyleIndex));
                // With the default at index 0, the first unnamed style maps to 1 and the next one
                // to 2, which are their positions in the cell format list.
                reader.nextStyleIndex++;
                reader.getDocument().getHeader().getWorkbook().addCellFormat(cellFmt);
            }
            reader.setControls(fontControls);
        }
    }

    /**
     * Makes Style the only child element recognized inside Styles.
     */
    private static class StylesControl
            extends SpreadMLControl {
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            reader.setControls(styleControls);
        }
    }

    private static class DataControl
            extends SpreadMLControl {
        /**
         * Sets the cell type from ss:Type: String gives 0, Number 1, DateTime 6, Error 4 and
         * anything else 0. This runs after CellControl has already chosen the paragraph alignment,
         * so numbers are switched to right alignment here.
         */
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            String type = atts.getValue("ss:Type");
            if (type.equals("String"))
                reader.currentPos().cell.setCellType(0);
            else if (type.equals("Number"))
                reader.currentPos().cell.setCellType(1);
            else if (type.equals("DateTime"))
                reader.currentPos().cell.setCellType(6);
            else if (type.equals("Error"))
                reader.currentPos().cell.setCellType(4);
            else {
                net.evsavo.env.Checks.verify();
                reader.currentPos().cell.setCellType(0);
            }
            // numbers without explicit horizontal alignment are right-aligned
            if ((reader.currentPos().cell.getProps().getAlignment().getValue() == '*') &&
                (reader.currentPos().cell.getCellType() == 1))
                reader.currentPos().paragraph.getProps().getAlignment().setValue('r');
        }

        /**
         * String text is added to the cell body as text elements, skipping empty pieces. Number,
         * Error and DateTime text is set as the cell value, each piece replacing the one before
         * it.
         */
        @Override
        void onCharacters(SpreadsheetMLReader reader, String qname, String value)
                throws SpreadsheetMLException {
            switch (reader.currentPos().cell.getCellType()) {
                case 0:
                    if (value.length() > 0)
                        reader.currentPos().body.add(new ElementText(value));
                    break;
                case 1:
                case 4:
                case 6:
                    reader.currentPos().cell.setValue(value);
                    break;
                default:
                    net.evsavo.env.Checks.verify();
                    break;
            }
        }
    }

    /**
     * Places a cell at its column in the current row, pushes a position for it and applies its
     * style's number format, fill, borders, alignment and font. It then prepares a paragraph and a
     * text run for the Data child.
     */
    private static class CellControl
            extends SpreadMLControl {
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            // ss:Index is 1-based, so "3" selects column 2; without it, the cell follows the row's
            // last cell.
            int x = -1;
            String value = atts.getValue("ss:Index");
            if (value != null) {
                x = Integer.parseInt(value);
                x--;
            } else
                x = reader.currentPos().row.getNumCells();

            int y = reader.currentPos().table.getNumRows();
            PointInt cell = new PointInt(x, y);

            // if columns were skipped, fill them
            while (cell.x >= reader.currentPos().row.getNumCells())
                reader.appendCell();
            // Example: ss:Index "3" on an empty row appends cells 0, 1 and 2 and then takes cell
            // 2. An index below the row's count reuses an existing cell.
            ElementCell newCell = reader.currentPos().row.getCell(cell.x);

            // The copy is popped at the cell's end, so the cell and body set here last only while
            // the cell is open.
            reader.pushCopy(reader.currentPos());
            reader.currentPos().cell = newCell;
            reader.currentPos().body = newCell.getBody();
            reader.currentPos().cellType = 5;

            // an =autotag("...") formula keeps its inner text for later
            String realFormula = null;
            value = atts.getValue("ss:Formula");
            if ((value != null) && (value.length() > 0)) {
                reader.currentPos().cell.setFormula(value);

                // Example: =autotag("  total ") keeps "total", which is added as text after the
                // run built below.
                if (value.startsWith("=autotag(\"") && value.endsWith("\")"))
                    realFormula = value.substring(10, value.length() - 2).trim();
            }

            // cell style
            XlsCellFormat cf = null;
            value = atts.getValue("ss:StyleID");
            // An ID missing from styleIndexById, such as a named style's ID, leaves the cell
            // without style settings here.
            if ((value != null) && (reader.styleIndexById.get(value) != null)) {
                int styleIndex = ((Integer) reader.styleIndexById.get(value)).intValue();
                newCell.getProps().getCellStyle().setValue(styleIndex);
                cf = reader.getDocument().getHeader().getWorkbook().getCellFormat(styleIndex);
            }
            if (cf != null) {
                if (cf.getNumFormat().isSet())
                    newCell.getProps().getNumFormat().setValue(cf.getNumFormat().getValue());
                if (cf.getFill().isSet())
                    newCell.getProps().getBackground().assign(reader.getDocument().getHeader().getWorkbook().getFill(cf.getFill().getValue()), 47);
                if (cf.getBorder().isSet()) {
                    XlsBorder border = reader.getDocument().getHeader().getWorkbook().getBorder(cf.getBorder().getValue());
                    newCell.getProps().getBorder().getLeft().assign(border.getLeft(), 47);
                    newCell.getProps().getBorder().getTop().assign(border.getTop(), 47);
                    newCell.getProps().getBorder().getRight().assign(border.getRight(), 47);
                    newCell.getProps().getBorder().getBottom().assign(border.getBottom(), 47);
                }
                newCell.getProps().getVerticalAlignment().assign(cf.getAlignment().getVertical(), 47);
                newCell.getProps().getAlignment().assign(cf.getAlignment().getHorizontal(), 47);
                newCell.getProps().getTextDirection().setAngle(cf.getAlignment().getTextRotation().getValue());
                newCell.getProps().getWrapText().assign(cf.getAlignment().getWrapText(), 47);
            }

            reader.currentPos().paragraph = new ElementPara(reader.document.getHeader());
            // '*' means no horizontal alignment came from the style. At this point the type is
            // usually still 5 from appendCell, so 'l' is chosen.
            if (reader.currentPos().cell.getProps().getAlignment().getValue() == '*') {
                if ((reader.currentPos().cell.getCellType() == 1) ||
                    (reader.currentPos().cell.getCellType() == 2))
                    reader.currentPos().paragraph.getProps().getAlignment().setValue('r');
                else
                    reader.currentPos().paragraph.getProps().getAlignment().setValue('l');
            } else {
                reader.currentPos().paragraph.getProps().getAlignment().setValue(newCell.getProps().getAlignment().getValue());
            }

            reader.currentPos().cell.addBody(reader.currentPos().paragraph);

            // font info
            reader.currentPos().charEl = new ElementChar(reader.currentPos().paragraph);
            // The explicit settings below are applied after applyFont, on top of what it set.
            if (reader.hasFontStyles)
                reader.applyFont(reader.currentPos().charEl, newCell.getProps().getCellStyle().getValue());
            if ((cf != null) && cf.getFont().isSet()) {
                XlsFont font = reader.getDocument().getHeader().getWorkbook().getFont(cf.getFont().getValue());
                if (font.getBold().isSet())
                    reader.currentPos().charEl.getBoldByRegion(0).setValue(true);
                if (font.getStrike().isSet())
                    reader.currentPos().charEl.getStrikeThrough().setValue(0);
                if (font.getUnderline().isSet())
                    reader.currentPos().charEl.getUnderline().getType().setValue(1);
                if (font.getColor().isSet())
                    reader.currentPos().charEl.getForeColor().assign(font.getColor(), 47);
                if (font.getSize().isSet()) {
                    reader.currentPos().charEl.getFontSize().setValue(font.getSize().getValue());
                    reader.currentPos().charEl.getFontSizeCs().setValue(font.getSize().getValue());
                }
                reader.currentPos().charEl.getFont().getAscii().setValue(font.getFont().getName());
                reader.currentPos().charEl.getFont().getAscii().setValue(font.getFont().getName());
                reader.currentPos().charEl.getFont().gethAnsi().setValue(font.getFont().getName());
            }

            // The text run is derived from charEl, added to the cell and made the current run.
            reader.currentPos().textChar = new ElementChar(reader.currentPos().charEl);
            reader.currentPos().cell.addBody(reader.currentPos().textChar);
            reader.currentPos().currentChar = reader.currentPos().textChar;

            if (realFormula != null)
                reader.currentPos().cell.addBody(new ElementText(realFormula));

            // Data is the only child element handled inside a Cell.
            reader.setControls(dataControls);
        }

        @Override
        void onEndElement(SpreadsheetMLReader reader, String qname) {
            // Restores the row-level position and clears its cell reference.
            reader.popPos();
            reader.currentPos().cell = null;
        }
    }

    /**
     * ss:Index is 1-based: "4" on an empty table makes ensureRows(3) add three empty rows, so the
     * new row becomes the fourth. Without it, the row is simply appended.
     */
    private static class RowControl
            extends SpreadMLControl {
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            int rowRow = -1;
            String value = atts.getValue("ss:Index");
            if (value != null) {
                rowRow = Integer.parseInt(value);
                rowRow--;
                reader.ensureRows(rowRow);
            }

            reader.currentPos().row = new ElementRow();
            reader.currentPos().table.addRow(reader.currentPos().row);

            reader.setControls(cellControls);
        }

        /**
         * Only the row that just ended can be removed; filler rows added by ensureRows stay.
         */
        @Override
        void onEndElement(SpreadsheetMLReader reader, String qname) {
            // a row without cells is removed
            if (reader.currentPos().row.getNumCells() == 0)
                reader.currentPos().table.removeLastRow();
            reader.currentPos().row = null;
        }
    }

    private static class TableControl
            extends SpreadMLControl {
        /**
         * Pushes a position holding a new table and an empty row list. The table's level is the
         * depth after incrementing, so an outer table gets 1.
         */
        @Override
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            reader.pushCopy(reader.currentPos());
            reader.currentPos().table = new ElementTable();
            reader.currentPos().tableProps = reader.currentPos().table.getProps();
            reader.currentPos().rowList = new ArrayList /* ElementRow */();
            reader.currentPos().table.setLevel(++reader.tableDepth);
            reader.setControls(rowControls);
        }

        /**
         * Pops the table's position and adds the table to the enclosing body unless it has no
         * rows, then lowers the depth.
         */
        @Override
        void onEndElement(SpreadsheetMLReader reader, String qname)
                throws net.evsavo.env.xml.TinyException, SpreadsheetMLException {
            ElementTable table = reader.currentPos().table;
            reader.popPos();
            if (table.getNumRows() != 0)
                reader.currentPos().body.add(table);
            reader.tableDepth--;

            // when the outermost table ends, pad every row to the widest row's cell count
            if (reader.tableDepth == 0) {
                // find the maximum # cells
                int maxCells = 0;
                // Example: rows with 2, 5 and 3 cells give 5 columns, so the first row is padded
                // with 3 cells and the third with 2.
                for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++)
                    maxCells = Math.max(maxCells, table.getRow(rowNum).getNumCells());
                reader.currentSheet.setNumColumns(maxCells);

                for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++) {
                    // appendCell works on currentPos().row, so each table row is placed there in
                    // turn before it is padded.
                    reader.currentPos().row = table.getRow(rowNum);
                    while (reader.currentPos().row.getNumCells() < maxCells)
                        reader.appendCell();
                }
            }
        }
    }

    private static class WorksheetControl
            extends SpreadMLControl {
        /**
         * finishHeader runs when the first Worksheet starts, using whatever Styles and properties
         * came before it.
         */
        @Override
        public void onStartElement(SpreadsheetMLReader reader, String qname,
                                   net.evsavo.env.xml.AttributeAccessor atts) {
            if (reader.firstWorksheet) {
                reader.finishHeader();
                reader.firstWorksheet = false;
            }

            // Name is used before ss:Name. A sheet whose name starts with WR_DATA sets no map, so
            // its Table, Row and Cell children are looked up in the Workbook map, which has no
            // entry for them, and its content is ignored.
            String name = atts.getValue("Name");
            if (name == null)
                name = atts.getValue("ss:Name");

            // WR_DATA sheets are skipped
            if (name.startsWith("WR_DATA"))
                return;

            ElementWorksheet worksheet = new ElementWorksheet(reader.getDocument().getHeader(), name);
            reader.currentPos().body.add(worksheet);
            reader.currentSheet = worksheet;

            reader.document.getHeader().addSheet(reader.currentSheet);

            // Table is the only child element recognized inside a Worksheet.
            reader.setControls(tableControls);
        }
    }

    private static class SubjectControl
            extends SpreadMLControl {
        /**
         * Appends each text piece to the header subject.
         */
        @Override
        public void onCharacters(SpreadsheetMLReader reader, String qname, String value) {
            net.evsavo.env.Checks.verify();
            reader.document.getHeader().setSubject(reader.document.getHeader().getSubject() + value);
        }
    }

    private static class KeywordsControl
            extends SpreadMLControl {
        /**
         * Appends each text piece to the header keywords.
         */
        @Override
        public void onCharacters(SpreadsheetMLReader reader, String qname, String value) {
            net.evsavo.env.Checks.verify();
            reader.document.getHeader().setKeywords(reader.document.getHeader().getKeywords() + value);
        }
    }

    private static class TitleControl
            extends SpreadMLControl {
        /**
         * Title text is accumulated into the header's description.
         */
        @Override
        public void onCharacters(SpreadsheetMLReader reader, String qname, String value) {
            net.evsavo.env.Checks.verify();
            reader.document.getHeader().setDescription(reader.document.getHeader().getDescription() + value);
        }
    }

    private static class AuthorControl
            extends SpreadMLControl {
        /**
         * Appends each text piece to the header author.
         */
        @Override
        public void onCharacters(SpreadsheetMLReader reader, String qname, String value) {
            reader.document.getHeader().setAuthor(reader.document.getHeader().getAuthor() + value);
        }
    }

    private static class DocumentPropertiesControl
            extends SpreadMLControl {
        /**
         * Routes the children of DocumentProperties to the author, title, subject and keywords
         * controls.
         */
        @Override
        public void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts) {
            reader.setControls(propertyControls);
        }
    }

    /**
     * Name-stack entry holding the element name used by getStackPath and the control map for its
     * children, or null when no map was set.
     */
    private class StackVars {
        public String name;
        public Map /* String, SpreadMLControl */ controls;

        public StackVars(String qn) {
            name = qn;
            controls = null;
        }
    }

    /**
     * Base callbacks that do nothing; each control overrides only what it needs. The reader is
     * passed in because the instances are static and shared by all readers.
     */
    private static class SpreadMLControl {
        void onStartElement(SpreadsheetMLReader reader, String qname, net.evsavo.env.xml.AttributeAccessor atts)
                throws SpreadsheetMLException {
        }

        void onEndElement(SpreadsheetMLReader reader, String qname)
                throws net.evsavo.env.xml.TinyException, SpreadsheetMLException {
        }

        void onCharacters(SpreadsheetMLReader reader, String qname, String value)
                throws SpreadsheetMLException {
        }

    }

    /**
     * Record of where parsed content goes. This reader sets only body, table, rowList, tableProps,
     * row, cell, paragraph, charEl, textChar, currentChar, cellType and cellFmt.
     */
    private static class DocPos {
        public ElementPara paragraph;
        public ElementChar charEl;
        public ElementChar currentChar;
        public ElementChar textChar;
        public Body body;
        public ElementTable table;
        public ArrayList /* ElementRow */ rowList;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public XlsCellFormat cellFmt;
        public ArrayList savedItems;
        public boolean flagged;
        public StringBuffer textBuffer;
        public int index;
        public PageHeader pageHeader;
        public int cellType;

        public DocPos() {
            paragraph = null;
            textChar = null;
            currentChar = null;
            charEl = null;
            table = null;
            rowList = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            savedItems = new ArrayList();
            flagged = false;
            body = null;
            textBuffer = new StringBuffer();
            index = -1;
            pageHeader = null;
            cellType = 0;
            cellFmt = null;
        }

        /**
         * Copies every field by reference except savedItems and textBuffer, which get new
         * containers with the same contents. Appending to the copy's list or buffer therefore
         * leaves the original unchanged.
         */
        public DocPos(DocPos pos) {
            paragraph = pos.paragraph;
            charEl = pos.charEl;
            currentChar = pos.currentChar;
            textChar = pos.textChar;
            body = pos.body;
            table = pos.table;
            rowList = pos.rowList;
            row = pos.row;
            cell = pos.cell;
            tableProps = pos.tableProps;
            rowProps = pos.rowProps;
            cellProps = pos.cellProps;
            savedItems = new ArrayList();
            savedItems.addAll(pos.savedItems);
            flagged = pos.flagged;
            textBuffer = pos.textBuffer;
            textBuffer = new StringBuffer(pos.textBuffer.toString());
            index = pos.index;
            pageHeader = pos.pageHeader;
            cellType = pos.cellType;
            cellFmt = pos.cellFmt;
        }

    }
}
