/*
 * Reads a SpreadsheetML workbook XML stream into a Document through SAX callbacks. Each open
 * element gets a StackVars entry, and a control's start can hang a map of child controls on that
 * entry, so the recognized names narrow as the reader descends: Workbook, then Styles, Style and
 * Font or NumberFormat, or Worksheet, Table, Row, Cell and Data. A second stack of DocPos records
 * where tables, rows, cells and text go; Table and Cell push a copy at their start and pop it at
 * their end. Cells see only styles read before them, and the first Worksheet completes the header
 * and adds default styles.
 */
package net.evsavo.format.excel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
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
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.DocumentReader;

/**
 * load resets nothing, so one instance reads one stream into the Document its constructor created.
 */
public class SpreadsheetMLReader extends DocumentReader
{
// the controls that map an element name to a control.
    private static Map rootControls;
    private static Map documentControls;
    private static Map tableControls;
    private static Map rowControls;
    private static Map cellControls;
    private static Map dataControls;
    /**
     * Controls for the children of Styles; only Style is recognized there.
     */
    private static Map styleControls;
    /**
     * Installed by each Style for its children, so it holds both the Font and the NumberFormat
     * controls.
     */
    private static Map fontControls;

    private Document document;
    private int templateFormat;
    /**
     * Count of open Table elements; each table's level is the count after its start, and the
     * column fix-up in TableControl.end runs when it falls back to 0.
     */
    private int tableDepth = 0;
    private boolean rootSeen;
    /**
     * One StackVars per open element, innermost last; a control's map sits on the entry of the
     * element whose start installed it.
     */
    private List stack;
    /**
     * Number of elements started so far, passed to SpreadsheetMLException when the parse fails.
     */
    private int elementCount;
    /**
     * Stack size at which an unrecognized element with a dt, o, ss or x prefix began, or -1; while
     * set, that element and all its descendants are skipped.
     */
    private int cellFormatDepth;
    /**
     * Control of the most recently started element; characters reaches only this one, and every
     * start or end clears it.
     */
    private SpreadMLControl activeControl;
    private String activeName;
    private String defaultStyleId;
    /**
     * Sheet whose content is being read; appendEmptyCell takes column widths from it and
     * TableControl.end sets its column count.
     */
    private ElementWorksheet worksheet;
    private int defaultFontSize = 20; // default font size, in half points
    /**
     * Stack of DocPos with the constructor's base entry at the bottom; Table and Cell each pop
     * only the copy they pushed.
     */
    private ElementDeque posStack;
    /**
     * Turns true at the first Style; from then on every cell runs applyCellFont for its format.
     */
    private boolean applyFonts = false;
    /**
     * Maps the ss:ID of each unnamed Style to its index in the workbook's cell formats; the null
     * key maps to 0, the default format added before the first style.
     */
    private Map styleIds;
    /**
     * Next cell format index; it rises with each addCellFormat made by StyleControl, which keeps
     * styleIds values equal to positions in the workbook list as long as that list started empty.
     */
    private int styleCount = 0;
    private int nextId = 0;
    /**
     * Number of NumberFormat elements with ss:Format read so far; the next one gets id 114 plus
     * this count.
     */
    private int numFormatCount = 0;
    /**
     * firstStyle and firstWorksheet make the default format and finishHeader happen once, at the
     * first Style and at the first Worksheet.
     */
    private boolean firstStyle = true;
    private boolean firstWorksheet = true;

    /**
     * checkUnsupported and checkEnd only reach a breakpoint hook and change nothing.
     */
    @Override
    public void checkUnsupported(int nType)
    {
        Checks.trap();
    }

    @Override
    public void checkEnd()
    {
        Checks.trap();
    }

    private void pushNewPos()
    {
        posStack.pushLast(new DocPos());
    }

    /**
     * A copy lets a Table or Cell change its position fields while popPos brings back the outer
     * ones unchanged.
     */
    private void pushCopy(DocPos obj)
    {
        posStack.pushLast(new DocPos(obj));
    }

    private void popPos()
    {
        posStack.popLast();
    }

    private DocPos currentPos()
    {
        return (DocPos)posStack.peekLast();
    }

    /**
     * text holds the element name for getPath; styles, once a control's start sets it, maps the
     * names of this element's children to their controls.
     */
    private class StackVars
    {
        public String text;
        public Map styles;

        public StackVars(String name)
        {
            text = name;
            styles = null;
        }
    }

    /**
     * Where content goes at one nesting level: the body that receives new items and the current
     * table, row, cell, paragraph and runs.
     */
    private static class DocPos
    {
        public ElementPara para;
        public ElementChar charPos;
        public ElementChar charBody; // returned by child elements (child runs, links, etc.) - should be same as charRun most of the time.
        public ElementChar charRun; // latest CR added to para - different than when an HL is inside text
        public ElementList bodyTarget; // where to add bodies.
        public ElementTable table;
        public ArrayList tableRows;
		public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public XlsCellFormat cellFormat;
        public ArrayList pendingBodies;
        public boolean inParagraph;
        public StringBuffer textBuffer;
        public int listIndex;
        public PageHeader header;
        public int alignment;

        public DocPos()
        {
            para = null;
            charRun = null;
            charBody = null;
            charPos = null;
            table = null;
            tableRows = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pendingBodies = new ArrayList();
            inParagraph = false;
            bodyTarget = null;
            textBuffer = new StringBuffer();
            listIndex = -1;
            header = null;
            alignment = 0;
            cellFormat = null;
        }

        public DocPos(DocPos copy)
        {
            para = copy.para;
            charPos = copy.charPos;
            charBody = copy.charBody;
            charRun = copy.charRun;
            bodyTarget = copy.bodyTarget;
            table = copy.table;
            tableRows = copy.tableRows;
            row = copy.row;
            cell = copy.cell;
            tableProps = copy.tableProps;
            rowProps = copy.rowProps;
            cellProps = copy.cellProps;
            // The element references are shared but the pending list and text buffer are new, so a
            // child's additions to those two do not reach the outer position, while rows and cells
            // added to a shared table do.
            pendingBodies = new ArrayList();
            pendingBodies.addAll(copy.pendingBodies);
            inParagraph = copy.inParagraph;
            textBuffer = copy.textBuffer;
            textBuffer = new StringBuffer(copy.textBuffer.toString());
            listIndex = copy.listIndex;
            header = copy.header;
            alignment = copy.alignment;
            cellFormat = copy.cellFormat;
        }
    }

    /**
     * Writes to the innermost entry, which during a control's start is the element being started,
     * so the map applies to that element's children.
     */
    private void setStyles(Map map)
    {
        ((StackVars)stack.get(stack.size() - 1)).styles = map;
    }

    public SpreadsheetMLReader()
    {
        templateFormat = 6; // default if no other
        document = new Document();
        document.getHeader().setTemplateFormat(templateFormat);
        document.getHeader().setWidows(true);
        rootSeen = false;
        stack = new java.util.ArrayList();
        elementCount = 0;
        cellFormatDepth = -1;
        activeControl = null;
        posStack = new ElementDeque();
        // The base position sends top-level items, the worksheets and their tables, into the
        // document body.
        pushNewPos();
        currentPos().bodyTarget = document.getBody();
        styleIds = new HashMap();
        initControls();
    }

    /**
     * The maps are static, built once under the class lock and shared by every reader; each
     * control call receives the reader it acts on. Every name is registered bare and with the ss:
     * and o: prefixes, so any of those spellings reaches the same control.
     */
    private void initControls()
    {
        synchronized (SpreadsheetMLReader.class)
        {
            if (rootControls != null)
                return;

            rootControls = new HashMap();
            rootControls.put("DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("Worksheet", new WorksheetControl());
            rootControls.put("ss:Worksheet", new WorksheetControl());
            rootControls.put("o:Worksheet", new WorksheetControl());
            rootControls.put("Styles", new StylesControl());
            rootControls.put("ss:Styles", new StylesControl());

            documentControls = new HashMap();
            documentControls.put("Author", new AuthorControl());
            documentControls.put("o:Author", new AuthorControl());
            documentControls.put("Title", new TitleControl());
            documentControls.put("o:Title", new TitleControl());
            documentControls.put("Subject", new SubjectControl());
            documentControls.put("o:Subject", new SubjectControl());
            documentControls.put("Keywords", new KeywordsControl());
            documentControls.put("o:Keywords", new KeywordsControl());

            tableControls = new HashMap();
            tableControls.put("Table", new TableControl());
            tableControls.put("ss:Table", new TableControl());
            tableControls.put("o:Table", new TableControl());

            rowControls = new HashMap();
            rowControls.put("Row", new RowControl());
            rowControls.put("ss:Row", new RowControl());
            rowControls.put("o:Row", new RowControl());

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

    /**
     * Returns the Document that was parsed.
     */
    @Override
    public Document getDocument()
    {
        return document;
    }

    @Override
    public void load(InputStream in)
         throws SpreadsheetMLException, java.io.IOException
    {
        try
        {
            XmlSaxHandler.parse2(in, this);
        }
        catch (TinyException eo)
        {
            // A control's SpreadsheetMLException crosses the SAX callbacks wrapped in a
            // TinyException; it is unwrapped and rethrown unchanged, while any other parse failure
            // is wrapped with the current path and element count.
            if (eo.getCause() instanceof SpreadsheetMLException)
                throw (SpreadsheetMLException)eo.getCause();

            throw new SpreadsheetMLException(eo, 2, getPath(), elementCount);
        }

        // Runs only after the whole stream parsed without error.
        document.convertToParaBodies();
    }


    /**
     * Returns the path to the XML being parsed, for reporting in error messages.
     */
    @Override
    public String getPath()
    {
        // Every name is followed by "/", so open elements Workbook, Worksheet and Table give
        // "Workbook/Worksheet/Table/", and an empty stack gives "".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < stack.size(); i++)
            buf.append(((StackVars)stack.get(i)).text).append('/');
        return buf.substring(0, buf.length());
    }

    /**
     * Returns the format of the document being parsed.
     *
     * @return FORMAT_ constant for format of xmldoc.
     */
    @Override
    public int getFormat()
    {
        // Reaches a breakpoint hook and always returns 0.
        Checks.trap();
        return 0;
    }

    @Override
    public Theme getTheme()
    {
        Checks.trap();
        return document.getHeader().getTheme();
    }

    @Override
    public void attachHandler(XmlSaxHandler handler)
    {
    }

    @Override
    public void init()
    {
        int L = 3;
    }

    @Override
    public void startElement(
        String uri,         // the Namespace URI, or the empty string if the element begins with xmlns:
        String localName,   // the local name (without prefix), or the empty string if Namespace processing is not being performed
        String qName,       // the qualified name (with prefix), or the empty string if qualified names are not available
        XmlAttributes atts)          // the attributes attached to the element.  If there are no attributes, it shall be an empty Attributes object.
		throws TinyException
    {
        try
        {
            String eName = resolveName(uri, localName); // element name
            elementCount++;
            // Pushed before any early return so that endElement's pop always matches, including
            // for the root and for skipped or unknown elements.
            stack.add(new StackVars(eName));
            activeControl = null;
            if (!rootSeen)
            {
                handleRoot(eName, atts);
                return;
            }
            // Inside a skipped subtree nothing else happens beyond the push above.
            if ((cellFormatDepth != -1) && (stack.size() >= cellFormatDepth))
                return; // ignore

            // check styles
            for (ListIterator iter = stack.listIterator(stack.size()-1); ; )
            {
                // listIterator(size - 1) puts the cursor just before the new entry, so previous()
                // yields the parent first. The nearest ancestor with a map decides alone: a name
                // missing from it gets no control even if a farther map holds it, and with no map
                // anywhere the element is ignored.
                if (!iter.hasPrevious())
                    return;
                StackVars sv = (StackVars)iter.previous();
                if (sv.styles == null)
                    continue;

                activeControl = (SpreadMLControl)sv.styles.get(eName);
                break;
            }
            // A miss with a dt, o, ss or x prefix starts skipping, so an unknown ss: element hides
            // its whole subtree; a miss without such a prefix installs no map, so its children
            // still look up in the ancestor's map.
            if (activeControl == null)
            {
                int k = eName.indexOf(':');
                if (k > 0)
                {
                    String nsName = eName.substring(0, k);
                    // html: elements only reach a breakpoint hook; they are not skipped.
                    Checks.trapIf(nsName.equals("html"));
                    if (nsName.equals("dt") || nsName.equals("o") || nsName.equals("ss") || nsName.equals("x"))
                        cellFormatDepth = stack.size();// ignore cell formatting
                }
                return;
            }

            activeName = eName;
            activeControl.start(this, eName, atts);
        }
        catch (SpreadsheetMLException eo)
        {
            // Wrapped so it can leave the SAX callback; load unwraps it.
            throw new TinyException(eo);
        }
    }

    @Override
    public void endElement(
        String uri,         // the Namespace URI, or the empty string if the element begins with xmlns:
        String localName,   // the local name (without prefix), or the empty string if Namespace processing is not being performed
        String qName)       // the qualified name (with prefix), or the empty string if qualified names are not available
         throws TinyException
    {
        try
        {
            String eName = resolveName(uri, localName); // element name
            // No end is called inside a skipped subtree, matching the starts that were not called.
            if (cellFormatDepth == -1)
            {
                // Finds the control exactly as startElement did, from the parent's entry outward.
                for (ListIterator iter = stack.listIterator(stack.size()-1); iter.hasPrevious();)
                {
                    StackVars sv = (StackVars)iter.previous();
                    if (sv.styles == null)
                        continue;

                    SpreadMLControl ctl = (SpreadMLControl)sv.styles.get(eName);
                    if (ctl != null)
                        ctl.end(this, eName);
                    break;
                }
            }
            stack.remove(stack.size()-1);
            activeControl = null;
            // Skipping begun at size 5 survives a child's end, which pops to 5, and stops when the
            // element itself ends and pops to 4; with -1 the test is never true.
            if (stack.size() < cellFormatDepth)
                cellFormatDepth = -1;
        }
        catch (SpreadsheetMLException eo)
        {
            throw new TinyException(eo);
        }
    }


    @Override
    public void characters(
        char[] ch,      // the characters
        int start,      // the start position in the character array
        int length)     // the number of characters to use from the character array
         throws TinyException
    {
        try
        {
            // SAX may split one text run across several calls, so controls append what they get;
            // text after a child element reaches no control, because that child's start and end
            // cleared activeControl.
            if (activeControl != null)
                activeControl.text(this, activeName, new String(ch, start, length));
        }
        catch (SpreadsheetMLException eo)
        {
            throw new TinyException(eo);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
         throws TinyException
    {
    }


    @Override
    public void endPrefixMapping(java.lang.String prefix)
         throws TinyException
    {
    }


    /**
     * Checks the root element and switches to the workbook controls.
     * @param eName qualified name of root element
     */
    private void handleRoot(String eName, XmlAttributes atts)
        throws SpreadsheetMLException
    {
        // accept the root element with or without the ss prefix.
        if (eName.equals("ss:Workbook") || eName.equals("Workbook"))
        {
            // Any other root name fails the parse at once with a SpreadsheetMLException.
            rootSeen = true;
            setStyles(rootControls); // main list
        }
        else
            throw new SpreadsheetMLException(1, eName, 1);
    }

    private void ensureRows(int num)
    {
        // Adds empty rows until the table holds num rows; the last one added stays in
        // currentPos().row.
        while(currentPos().table.getNumRows() < num)
        {
            currentPos().row = new ElementRow();
            currentPos().table.addRow(currentPos().row);
        }
    }

    private void applyCellFont(ElementChar cp, int style)
    {
        // style is an index into the workbook's cell formats; a format with no font set leaves the
        // run unchanged, otherwise size goes to regions 0 and 2, the name to all fonts, and the
        // color only when the font has one.
        if (!document.getHeader().getWorkbook().getCellFormat(style).getFont().isSet())
            return;

        int find = document.getHeader().getWorkbook().getCellFormat(style).getFont().getValue();
        XlsFont font = document.getHeader().getWorkbook().getFont(find);
        cp.getFontSizeByRegion(0).setValue(font.getSize().getValue());
        cp.getFontSizeByRegion(2).setValue(font.getSize().getValue());
        cp.getFont().setAllFonts(font.getFont().getName());
        if (font.getColor().isSet())
            cp.getForeColor().assign(font.getColor(), 47);
    }

    /**
     * Every cell the reader places comes from here, including the one CellControl then fills, so
     * each starts as type 5 with width type 'd' and wrapping off.
     */
    private ElementCell appendEmptyCell()
    {
        ElementCell cell = new ElementCell();
        cell.setCellType(5);
        cell.getProps().getWidth().getType().setValue('d');
        cell.getProps().getWrapText().setValueNoDirty(false);

        // The width is that of the worksheet column whose index is the row's getTrueNumCells
        // count, or 1057 when that index is past the worksheet's columns.
        int numA = currentPos().row.getTrueNumCells();
        if (numA < worksheet.getNumCols())
            cell.getProps().getWidth().getWidth().setValue(worksheet.getCol(numA).getWidth());
        else
            cell.getProps().getWidth().getWidth().setValue(1057); // default width.

        currentPos().row.addCell(cell);
        return cell;
    }

    private static class NumberFormatControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            String numberRead = "";
            numberRead = attributes.getValueByName("ss:Format");
            if (numberRead == null)
                return;
            // The first format read gets id 114, the next 115 and so on; the same code read twice
            // gets two ids, and the id goes into the Style's cell format.
            spreadmlReader.currentPos().cellFormat.getNumFormat().setValue(spreadmlReader.numFormatCount+114);
            spreadmlReader.getDocument().getHeader().getWorkbook().addNumberFormat(spreadmlReader.numFormatCount+114, numberRead);
            spreadmlReader.numFormatCount++;
        }
    }

	private static class FontControl extends SpreadMLControl
	{
        public boolean fontAdded = false; // true if a font was added to the workbook.

        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            String fontSize = "";
            String fontName = "";
            String fontFamily = "";
            String fontWeight = "";

            fontSize = attributes.getValueByName("ss:Size");
            fontName = attributes.getValueByName("ss:FontName");
            fontFamily = attributes.getValueByName("x:Family");
            fontWeight = attributes.getValueByName("ss:Bold");

            // A Font with none of these four attributes adds no font and leaves the format's font
            // unset; a Color attribute alone does not count.
            if (fontSize == null && fontName == null && fontFamily == null && fontWeight == null)
                return; // do not add a null

            fontAdded = true;
            // TODO cell styles.
            spreadmlReader.getDocument().getHeader().getWorkbook().addFont();//this adds a font to the workbook
            // The font number is the new font's index in the workbook list, 0 for the first, which
            // is the value cell formats store and getFont takes.
            spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setNum(spreadmlReader.getDocument().getHeader().getWorkbook().getNumFonts() - 1); // the added font goes here

            // ss:Size is in points and is stored as rounded half points: "11" gives 22, "10.3"
            // gives 21.
            if (fontSize != null)
                spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getSize().setValue((int)(Float.parseFloat(fontSize) * 2.0f + 0.5f));//half point

            if (fontName != null)
                spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getFont().setName(fontName);

            FontAttributes fa = spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getFont();

            if (fontFamily != null)
            {
                // Only these five names set a family; any other value leaves the family as the new
                // font had it.
                if(fontFamily.equalsIgnoreCase("Roman"))
                    fa.setFamily(6);
                else if (fontFamily.equalsIgnoreCase("Swiss"))
                    fa.setFamily(4);
                else if (fontFamily.equalsIgnoreCase("Modern"))
                    fa.setFamily(3);
                else if (fontFamily.equalsIgnoreCase("Script"))
                    fa.setFamily(5);
                else if (fontFamily.equalsIgnoreCase("Decorative"))
                    fa.setFamily(2);  //todo this is not what we want
            }

            String col = attributes.getValueByName("Color");
            if (col == null)
                col = attributes.getValueByName("ss:Color");
            if (col != null)
            {
                if (col.length() > 6) // keep only the last six hex digits
                    col = col.substring(col.length() - 6);
                // Only the last six characters are parsed as hex, so "#FF0000" becomes "FF0000"
                // and then RGB 255, 0, 0.
                int colVal = Integer.parseInt(col, 16);
                spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getColor().setValue(new RgbColor((colVal >> 16) & 0xFF, (colVal >> 8) & 0xFF, colVal & 0xFF));
            }

            if (fontWeight != null)
            {
                // Only the value 1 turns bold on; any other integer does nothing.
                if (Integer.parseInt(fontWeight) == 1)
                {
                    spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getBold().setValue(true);
                    fa.setBoldUsed(true);
                }
            }

            // Links the Style's cell format to the new font by index.
            spreadmlReader.currentPos().cellFormat.getFont().setValue(fa.getNum());	//Set the font number for the current cell format.
        }

        @Override
        void end(SpreadsheetMLReader spreadmlReader, String name)
        {
            // When fontAdded is set, the attributes of the workbook's newest font are also
            // registered with the document header.
            if (fontAdded)
                spreadmlReader.getDocument().getHeader().addFont(spreadmlReader.getDocument().getHeader().getWorkbook().getLastFont().getFont());
        }
	}

    private static class StyleControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            // Any Style, named or not, turns on font copying for cells read afterwards.
            spreadmlReader.applyFonts = true;
            String idText = "";
            String idNumberText = "";

            idText = attributes.getValueByName("ss:Name");
            idNumberText = attributes.getValueByName("ss:ID");

            XlsCellFormat cellFormat = new XlsCellFormat();
            spreadmlReader.currentPos().cellFormat = cellFormat;	//Pointed to this cellFormat so we can fill it out in FontControl.

            // Before the first style a plain default format takes index 0 and the null key, so
            // later unnamed styles start at 1.
            if (spreadmlReader.firstStyle)
            {
                spreadmlReader.firstStyle = false;
                spreadmlReader.getDocument().getHeader().getWorkbook().addCellFormat(new XlsCellFormat());	//Default
                spreadmlReader.styleIds.put(null, new Integer(spreadmlReader.styleCount));
                spreadmlReader.styleCount++;
            }
            // A named style, such as ss:ID="Default" with ss:Name="Normal", becomes a cell style
            // with its format in the style formats and gets no styleIds entry; an unnamed one,
            // such as ss:ID="s21", maps to the next index, 1 if it is the first, and its format
            // joins the cell formats.
            if (idText != null)
            {
                spreadmlReader.getDocument().getHeader().getWorkbook().addCellStyle(new XlsCellStyle(idText, 0, 0));
                spreadmlReader.getDocument().getHeader().getWorkbook().addCellStyleFormat(cellFormat);
            }
            else
            {
                spreadmlReader.styleIds.put(idNumberText, new Integer(spreadmlReader.styleCount));
                spreadmlReader.styleCount++;
                spreadmlReader.getDocument().getHeader().getWorkbook().addCellFormat(cellFormat);
            }
            // Its Font and NumberFormat children fill the cellFormat held in the current position.
            spreadmlReader.setStyles(SpreadsheetMLReader.fontControls);
        }
    }

    private static class StylesControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            spreadmlReader.setStyles(styleControls); // in chunk
        }
    }

    private static class DataControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            String type = "";
            type = attributes.getValueByName("ss:Type");
            // ss:Type picks the cell type; "Boolean" or any other value reaches the last branch
            // and the cell is typed 0, like a String.
            if (type.equals("String"))
            {
                spreadmlReader.currentPos().cell.setCellType(0);
            }
            else if (type.equals("Number"))
            {
                spreadmlReader.currentPos().cell.setCellType(1);
                // CellControl chose the paragraph alignment before this Data set the type, so a
                // Number cell whose alignment is '*' is set to right here.
                if (spreadmlReader.currentPos().cell.getProps().getAlignment().getValue() == '*')
                    spreadmlReader.currentPos().para.getProps().getAlignment().setValue('r');
            }
            else if (type.equals("DateTime"))
            {
                spreadmlReader.currentPos().cell.setCellType(6);
            }
            else if (type.equals("Error"))
            {
                spreadmlReader.currentPos().cell.setCellType(4);
            }
            else
            {
                Checks.trap();
                spreadmlReader.currentPos().cell.setCellType(0);
            }
        }

        @Override
        void text(SpreadsheetMLReader ss, String macroName, String body)
         throws SpreadsheetMLException
        {
            // Types 1, 6 and 4 take the text as the cell value; for type 0 each non-empty chunk is
            // linked into the cell's body target as its own ElementText.
            switch (ss.currentPos().cell.getCellType())
            {
                case 1:
                case 6:
                case 4:
                    ss.currentPos().cell.setValue(body);
                    break;

                case 0:
                    if (body.length() > 0) // multiple elements can put text here.
                        ss.currentPos().bodyTarget.addLinked(new ElementText(body));
                    break;

                default:
                    Checks.trap();
            }
        }
    }

	private static class CellControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            int k = -1;

            String column = null;

            column = attributes.getValueByName("ss:Index");

            int thisCol;
            // ss:Index counts from 1, so "3" means column index 2; without it the cell goes right
            // after the last one in the row.
            if (column != null)
                thisCol = Integer.parseInt(column) - 1;
            else
                thisCol =  spreadmlReader.currentPos().row.getNumCells();
            int thisRow = spreadmlReader.currentPos().table.getNumRows();
            PointInt pt = new PointInt(thisCol, thisRow);

			// Pads the row with empty cells up to the target: a row holding 1 cell with
			// ss:Index="3" gets cells 1 and 2 appended and uses cell 2; without an index exactly
			// one cell is appended, and an index at an existing cell reuses it.
			while(pt.x >= spreadmlReader.currentPos().row.getNumCells())
			{
				spreadmlReader.appendEmptyCell(); // add empty cells up to this column
			}

            ElementCell cell = spreadmlReader.currentPos().row.getCell(pt.x);
            // From here the cell has its own position, popped in end, so its bodyTarget and runs
            // do not leak into the row level.
            spreadmlReader.pushCopy(spreadmlReader.currentPos());
            spreadmlReader.currentPos().cell = cell;
            spreadmlReader.currentPos().bodyTarget = cell.getBody();
            spreadmlReader.currentPos().alignment = 5;
            String autoTag = null;

            String formula = null;
            formula = attributes.getValueByName("ss:Formula");
            if ((formula != null) && (formula.length() > 0))
            {
                spreadmlReader.currentPos().cell.setFormula(formula);
                // A formula of the form =autotag("...") adds its trimmed inner text to the body:
                // =autotag("x") has 13 characters and substring(10, 11) gives "x".
                if (formula.startsWith("=autotag(\"") && formula.endsWith("\")"))
                    autoTag = formula.substring(10, formula.length() - 2).trim();
            }

            // get style NOW so number formats are set.
            String style = null;
            style = attributes.getValueByName("ss:StyleID");

            XlsCellFormat cellStyle = null;
            // An unknown or absent ss:StyleID leaves cellStyle null and the cell keeps what
            // appendEmptyCell gave it; a known one stores its index on the cell.
            if (style != null && spreadmlReader.styleIds.get(style) != null)
            {
                int id = ((Integer)spreadmlReader.styleIds.get(style)).intValue();
                cell.getProps().getCellStyle().setValue(id);
                cellStyle = spreadmlReader.getDocument().getHeader().getWorkbook().getCellFormat(id);
            }

            if (cellStyle != null)
            {
                // Number format, fill and border are copied only when the format has them set;
                // alignment, rotation and wrapping are assigned every time.
                if (cellStyle.getNumFormat().isSet())
                    cell.getProps().getNumFormat().setValue(cellStyle.getNumFormat().getValue());

                if (cellStyle.getFill().isSet())
                        cell.getProps().getBackground().assign(spreadmlReader.getDocument().getHeader().getWorkbook().getFill(cellStyle.getFill().getValue()), 47);

                if (cellStyle.getBorder().isSet())
                {
                    XlsBorder border = spreadmlReader.getDocument().getHeader().getWorkbook().getBorder(cellStyle.getBorder().getValue());

                    cell.getProps().getBorder().getLeft().assign(border.getLeft(), 47);
                    cell.getProps().getBorder().getTop().assign(border.getTop(), 47);
                    cell.getProps().getBorder().getRight().assign(border.getRight(), 47);
                    cell.getProps().getBorder().getBottom().assign(border.getBottom(), 47);

                }

                cell.getProps().getVerticalAlignment().assign(cellStyle.getAlignment().getVertical(), 47);
                cell.getProps().getAlignment().assign(cellStyle.getAlignment().getHorizontal(), 47);
                cell.getProps().getTextDirection().setAngle(cellStyle.getAlignment().getTextRotation().getValue());
                cell.getProps().getWrapText().assign(cellStyle.getAlignment().getWrapText(), 47);
            }

			/* create paragraph */
            spreadmlReader.currentPos().para = new ElementPara(spreadmlReader.document.getHeader());

			// With alignment '*' the paragraph is right-aligned for types 1 and 2 and left-aligned
			// otherwise; any other cell alignment is copied to the paragraph.
			if (spreadmlReader.currentPos().cell.getProps().getAlignment().getValue() == '*')
			{
				if ((spreadmlReader.currentPos().cell.getCellType() == 1) ||
					(spreadmlReader.currentPos().cell.getCellType() == 2))
					spreadmlReader.currentPos().para.getProps().getAlignment().setValue('r');
				else
					spreadmlReader.currentPos().para.getProps().getAlignment().setValue('l');
			}
			else
				spreadmlReader.currentPos().para.getProps().getAlignment().setValue(cell.getProps().getAlignment().getValue());

            // The paragraph is added to the cell body before the run and any autotag text.
            spreadmlReader.currentPos().cell.addBody(spreadmlReader.currentPos().para);

            //for style
            spreadmlReader.currentPos().charPos = new ElementChar(spreadmlReader.currentPos().para);

            // Runs for every cell once any Style was read, using the style index stored on the
            // cell.
            if (spreadmlReader.applyFonts)   //Only once styles have been read
            {
                spreadmlReader.applyCellFont(spreadmlReader.currentPos().charPos, cell.getProps().getCellStyle().getValue());
            }

            // Then the style's own font flags, color, size and name are set directly on charPos.
            if ((cellStyle != null)
				&& cellStyle.getFont().isSet())
            {
                XlsFont font = spreadmlReader.getDocument().getHeader().getWorkbook().getFont(cellStyle.getFont().getValue());
                if (font.getBold().isSet())
                    spreadmlReader.currentPos().charPos.getBoldByRegion(0).setValue(true);
                if (font.getStrike().isSet())
                    spreadmlReader.currentPos().charPos.getStrikeThrough().setValue(0);
                if (font.getUnderline().isSet())
                    spreadmlReader.currentPos().charPos.getUnderline().getType().setValue(1);
                if (font.getColor().isSet())
                    spreadmlReader.currentPos().charPos.getForeColor().assign(font.getColor(), 47);
                if (font.getSize().isSet())
                {
                    spreadmlReader.currentPos().charPos.getFontSize().setValue(font.getSize().getValue());
                    spreadmlReader.currentPos().charPos.getFontSizeCs().setValue(font.getSize().getValue());
                }

                spreadmlReader.currentPos().charPos.getFont().getAscii().setValue(font.getFont().getName());
                spreadmlReader.currentPos().charPos.getFont().getAscii().setValue(font.getFont().getName());
                spreadmlReader.currentPos().charPos.getFont().gethAnsi().setValue(font.getFont().getName());
            }

            // The run is built from charPos and becomes both charRun and charBody.
            spreadmlReader.currentPos().charRun = new ElementChar(spreadmlReader.currentPos().charPos);
            spreadmlReader.currentPos().cell.addBody(spreadmlReader.currentPos().charRun);
            spreadmlReader.currentPos().charBody = spreadmlReader.currentPos().charRun; // do bodies get added to run?

            if (autoTag != null)
                spreadmlReader.currentPos().cell.addBody(new ElementText(autoTag));

            // Inside the cell only Data is recognized.
            spreadmlReader.setStyles(dataControls); // in text
        }

        @Override
        void end(SpreadsheetMLReader spreadmlReader, String name)
        {
            // Pops the cell's copy and clears cell on the row-level position.
            spreadmlReader.popPos();
            spreadmlReader.currentPos().cell = null;
        }
    }

    private static class RowControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
			int k = -1;

            String row = null;
            row = attributes.getValueByName("ss:Index");
            // ss:Index counts from 1: ss:Index="5" pads the table to 4 rows so the row added next
            // is the fifth; an index at or below the current count adds no padding and the row
            // still goes at the end.
            if (row != null)
                spreadmlReader.ensureRows(Integer.parseInt(row) - 1);

            // Rows push no position; the row lives on the table's position until end clears it.
            spreadmlReader.currentPos().row = new ElementRow();
            spreadmlReader.currentPos().table.addRow(spreadmlReader.currentPos().row);

            // go to cell mode
            spreadmlReader.setStyles(cellControls); // in row
        }

        @Override
        void end(SpreadsheetMLReader spreadmlReader, String name)
        {
            // A row that received no cells is removed again, so the next row without ss:Index
            // takes its place; padding rows from ensureRows stay.
            if (spreadmlReader.currentPos().row.getNumCells() == 0)
                spreadmlReader.currentPos().table.removeLastRow();           // do not save (remove from table) this empty row

            spreadmlReader.currentPos().row = null;
        }
    }

	private static class TableControl extends SpreadMLControl
    {
        @Override
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
        {
            // The table gets its own copy of the position, which end pops.
            spreadmlReader.pushCopy(spreadmlReader.currentPos());
            spreadmlReader.currentPos().table = new ElementTable();
            spreadmlReader.currentPos().tableProps = spreadmlReader.currentPos().table.getProps();
            spreadmlReader.currentPos().tableRows = new ArrayList();
            // The level is the nesting depth after the increment, 1 for a table directly under a
            // worksheet.
            spreadmlReader.currentPos().table.setLevel(++spreadmlReader.tableDepth);

            spreadmlReader.setStyles(rowControls); // in table
        }

        @Override
        void end(SpreadsheetMLReader spreadmlReader, String name)
	        throws TinyException,
                   SpreadsheetMLException
        {
            int k;
            ElementTable table = spreadmlReader.currentPos().table;
            spreadmlReader.popPos();
            // An empty table is not linked; a non-empty one goes into the body of the position
            // outside the table.
            if (table.getNumRows() != 0)
                spreadmlReader.currentPos().bodyTarget.addLinked(table);

            spreadmlReader.tableDepth--;
            // Only when the outermost table ends are rows evened out: rows with 3, 5 and 2 cells
            // give maxCols 5, the worksheet gets 5 columns, and the short rows are padded with
            // empty cells to 5.
            if (spreadmlReader.tableDepth == 0)
            {
                // fix-up cells to match columns. Get num found while in subtables and then check (and fix (faster)) at end of outer
                int maxCols = 0;
                for (k = 0; k < table.getNumRows(); k++)
                    maxCols = Math.max(maxCols, table.getRow(k).getNumCells());
                spreadmlReader.worksheet.setNumColumns(maxCols);

                // appendEmptyCell works on currentPos().row, so each row is set there before
                // padding, and the last row stays set on the outer position.
                for (k = 0; k < table.getNumRows(); k++)
                {
                    spreadmlReader.currentPos().row = table.getRow(k);
                    while (spreadmlReader.currentPos().row.getNumCells() < maxCols)
                        spreadmlReader.appendEmptyCell();
                }
            }
        }
    }

    private static class WorksheetControl extends SpreadMLControl
    {
		@Override
		public void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes attributes)
		{
            // The first Worksheet completes the header once; later sheets skip this.
            if (spreadmlReader.firstWorksheet)
            {
                spreadmlReader.finishHeader();
                spreadmlReader.firstWorksheet = false;
            }
            String sheetName = null;
            sheetName = attributes.getValueByName("Name");
            if (sheetName == null)
                sheetName = attributes.getValueByName("ss:Name");

            // A sheet whose name starts with "WR_DATA" creates nothing and installs no map, so
            // nothing inside it finds a control, since the nearest map is the root's.
            if (sheetName.startsWith("WR_DATA")) //exclude Data Tab
                return;

            ElementWorksheet worksheet = new ElementWorksheet(spreadmlReader.getDocument().getHeader(), sheetName);
            // The worksheet is linked into the current body and added to the header's sheets; its
            // tables are linked into the same body after it.
            spreadmlReader.currentPos().bodyTarget.addLinked(worksheet);
            spreadmlReader.worksheet = worksheet;
            spreadmlReader.document.getHeader().addSheet(spreadmlReader.worksheet);
	        spreadmlReader.setStyles(SpreadsheetMLReader.tableControls);
		}
	}

    /**
     * SubjectControl, KeywordsControl, TitleControl and AuthorControl each append their text to
     * one header field, so split text is joined; Title's text goes into the description.
     */
    private static class SubjectControl extends SpreadMLControl
    {
        @Override
        public void text(SpreadsheetMLReader spreadmlReader, String name, String body)
        {
            Checks.trap();
            spreadmlReader.document.getHeader().setSubject(spreadmlReader.document.getHeader().getSubject() + body);
        }
    }

    private static class KeywordsControl extends SpreadMLControl
    {
        @Override
        public void text(SpreadsheetMLReader spreadmlReader, String name, String body)
        {
            Checks.trap();
            spreadmlReader.document.getHeader().setKeywords(spreadmlReader.document.getHeader().getKeywords() + body);
        }
    }

    private static class TitleControl extends SpreadMLControl
    {
        @Override
        public void text(SpreadsheetMLReader spreadmlReader, String name, String body)
        {
            Checks.trap();
            spreadmlReader.document.getHeader().setDescription(spreadmlReader.document.getHeader().getDescription() + body);
        }
    }

    private static class AuthorControl extends SpreadMLControl
    {
        @Override
        public void text(SpreadsheetMLReader spreadmlReader, String name, String body)
        {
            spreadmlReader.document.getHeader().setAuthor(spreadmlReader.document.getHeader().getAuthor() + body);
        }
    }

    private static class DocumentPropertiesControl extends SpreadMLControl
    {
        @Override
        public void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes atts)
        {
            // Under DocumentProperties only Author, Title, Subject and Keywords are recognized.
            spreadmlReader.setStyles(SpreadsheetMLReader.documentControls);
        }
    }

    private void finishHeader()
    {
        // Marks the header complete, then makes sure the four default styles exist before the id
        // of default style type 1 is read.
        document.getHeader().headerComplete(true);
        addDefaultStyles();

        // TODO use custom styles definition
        // TODO set style indexes correctly.

        ParaStyle defStyle = document.getHeader().getDefStyle(1);
        if (defStyle != null)
            defaultStyleId = defStyle.getId();

        // Lists with a list style and no sublists take their settings from the list that the
        // style's paragraph points to.
        for (ParaList list : (Collection<ParaList>)document.getHeader().listValues())
        {
            if (list.getListStyle().isSet() && (list.getNumSublist() <= 0))
            {
                ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
                list.assignFromStyle(document.getHeader().getListByIndex(style.getPara().getListIndex().getValue()));
            }
        }
    }

    /**
     * Adds Normal, DefaultParagraphFont, TableNormal and NoList as style types 1 to 4, each only
     * when no default style of its type exists.
     */
    private void addDefaultStyles()
    {
        //Now add any automatic styles that are missing. These can be those in the existing document (must if we do
        // not know all the fonts and base styles) or ones we just added.

        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    private void addDefaultStyle(String name, int type)
    {
        // An existing default style of this type is kept as is.
        if (document.getHeader().getDefStyle(type) != null)
            return;

        ParaStyle style = new ParaStyle(document);
        Checks.trap();
        style.setName(name);
        style.setStyleType(type); // MUST DO!
        style.setDefaultStyle(true);
        style.setLegit();

        // set the default font props for these automatic styles.
        int size = defaultFontSize;
        Checks.trapIf(style.getChar().getFontSizeByRegion(0).getValue() != size);
        // 20 half points is 10 points, set for regions 0 and 2.
        style.getChar().getFontSizeByRegion(0).setValue(size);
        style.getChar().getFontSizeByRegion(2).setValue(size);
        // The font name comes from the header's character properties; a name the header lacks is
        // created and registered first.
        String fontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
        Checks.trapIf(fontName == null);
        FontAttributes fontObj = document.getHeader().getFont(fontName);
        if (fontObj == null)
            fontObj = createFont(this, fontName);
        style.getChar().getFont().getAscii().setValue(fontObj.getName());

        getDocument().getHeader().addStyle(style);
    }

    private static FontAttributes createFont(SpreadsheetMLReader reader, String name)
    {
        // Charset 0 unless a branch below changes it; unknown names fall to the last branch and
        // get the same family and pitch as Arial.
        FontAttributes fa = new FontAttributes();
        fa.setName(name);
        fa.setCharset(0);
        if (name.equals("Times New Roman"))
        {
            fa.setFamily(6);
            fa.setPitch(2);
        }
        else if (name.equals("Arial"))
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }
        else if (name.equals("Courier New"))
        {
            fa.setFamily(3);
            fa.setPitch(1);
        }
        else if (name.equals("Symbol"))
        {
            fa.setFamily(7);
            fa.setPitch(2);
            fa.setCharset(2);
        }
        else if (name.equals("MS Mincho"))
        {
            fa.setFamily(3);
            fa.setPitch(1);
            fa.setCharset(128);
        }
        else
        {
            fa.setFamily(4);
            fa.setPitch(2);
        }

        // Returns what addImportFont gives back, and addDefaultStyle names the style's font from
        // that result.
        return reader.document.getHeader().addImportFont(fa);
    }

    /**
     * Base with no-op handlers, so each control overrides only the events it needs and the others
     * do nothing.
     */
    private static class SpreadMLControl
    {
        /**
         * Called at the start of a recognized element.
         * @param name name of element being started.
         * @param atts attributes of the element.
         */
        void start(SpreadsheetMLReader spreadmlReader, String name, XmlAttributes atts)
        throws SpreadsheetMLException
        {
        }

        void text(SpreadsheetMLReader ss, String macroName, String body)
        throws SpreadsheetMLException
        {
        }

        /**
         * Called at the end of a recognized element.
         * @param name name of element being ended.
         */
        void end(SpreadsheetMLReader spreadmlReader, String name)
            throws TinyException,
                   SpreadsheetMLException
        {
        }
    }

}
