/*
 * Reads a spreadsheet XML workbook through TinyReadDocument callbacks and builds a DocumentBody
 * holding worksheets, tables, rows, cells, cell formats, fonts and document properties.
 * startElement, endElement and characters keep a stack of open elements. Each control that handles
 * an element installs the map of controls allowed for its children on that element's frame, so the
 * handled tree runs Workbook, then DocumentProperties, Styles or Worksheet, then Table, Row, Cell
 * and Data. A second stack of DocPos frames carries the current body, table, row and cell; Table
 * and Cell push a copy on start and pop it on end. The first Worksheet start finalises the header
 * styles, so Styles is expected to come before any Worksheet.
 */
package net.evsavo.format.excel;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocumentBody;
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
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Style;
import net.evsavo.document.Worksheet;
import net.evsavo.document.XlsBorder;
import net.evsavo.document.XlsCellFormat;
import net.evsavo.document.XlsCellStyle;
import net.evsavo.document.XlsFont;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.env.xml.TinyReadDocument;
import net.evsavo.format.AbstractOutputHandler;

public class SpreadsheetMLParser extends AbstractOutputHandler {
    /**
     * The control maps are static, so they are built once and shared by every instance. Each maps
     * a normalised element name, both bare and prefixed, to the control that handles it.
     */
    private static Map topControls;
    private static Map docPropertyControls;
    private static Map tableControls;
    private static Map rowControls;
    private static Map cellControls;
    private static Map dataControls;
    private static Map styleControls;
    private static Map fontControls;
    private int defaultLevel;
    private DocumentBody document;
    /**
     * Depth of nested Table elements. The padding pass in TableControl.onEnd runs only when this
     * returns to zero.
     */
    private int tableLevel = 0;
    /**
     * False until the root element has been checked. While false, startElement sends the element
     * to checkRoot instead of the controls.
     */
    private boolean inWorkbook;
    /**
     * Holds one StackVars per open element in document order. The last entry is the element
     * currently being started or ended.
     */
    private List elementStack;
    private int nestingDepth;
    /**
     * Stack size at which an unknown prefixed element was met, or -1 when nothing is skipped.
     * While it is set, no control runs for that element's descendants and no onEnd fires.
     */
    private int skipDepth;
    /**
     * Control that handled the most recent start tag, if any. characters delivers text only to it,
     * and every start or end tag clears it, so text that follows a nested child element is
     * dropped.
     */
    private SpreadMLControl activeControl;
    private String activeName;
    private String defaultStyleId;
    private Worksheet worksheet;
    /**
     * Stack of DocPos frames. The bottom frame is created in the constructor and points at the
     * document body.
     */
    private LinkedList docPosStack;
    /**
     * The prefix fields hold the prefixes the document declared on its root. They are static, so
     * values recorded by checkRoot stay in effect for later instances until another root
     * overwrites them.
     */
    private static String documentPropertiesPrefix;
    private static String htmlPrefix;
    private static String officePrefix;
    private static String spreadsheetPrefix;
    private static String excelPrefix;
    private static String excel2003Prefix;
    private static String rowsetPrefix;
    private static String dataTypePrefix;
    private static String rowsetSchemaPrefix;
    private static String udcPrefix;
    private static String udcSoapPrefix;
    private static String udcXmlfilePrefix;
    private static String componentPrefix;
    /**
     * Size written into the first two font size slots of the default styles. It uses the same
     * doubled scale as FontControl, so 20 matches an ss:Size of 10.
     */
    private int defaultFontSize = 20;
    /**
     * Set by the first Style element. Once true, every cell is given the font of its format
     * through applyFontStyle.
     */
    private boolean applyCellFont;
    /**
     * Maps a style's ss:ID to the cell format index that CellControl passes to getCellFormat. The
     * null key maps to 0.
     */
    private Map styleIds;
    private int styleIndex;
    private int nextIndex;
    /**
     * Number of NumberFormat elements seen so far. Format numbers are handed out from 114 upward
     * in that order.
     */
    private int numberFormatCount;
    /**
     * Cleared by the first Style element, which also reserves index 0 for a blank format.
     */
    private boolean firstStyle;
    /**
     * Cleared by the first Worksheet element, which also runs finishDocument.
     */
    private boolean firstWorksheet;

    /**
     * These handler callbacks are not used by this parser; they only call DebugTrap.check, and
     * getIndex always reports 0.
     */
    public void onBreak(int index) {
        DebugTrap.check();
    }

    public void onEnd() {
        DebugTrap.check();
    }

    private void pushDocPos() {
        docPosStack.add(new DocPos());
    }

    /**
     * Duplicates the current frame so that Table and Cell can redirect body, table or cell.
     * popDocPos then brings back the enclosing values unchanged.
     */
    private void pushCopy(DocPos copyAde) {
        docPosStack.add(new DocPos(copyAde));
    }

    private void popDocPos() {
        docPosStack.removeLast();
    }

    private DocPos currentDocPos() {
        return (DocPos) docPosStack.getLast();
    }

    /**
     * Installs the child control map on the innermost open element. startElement and endElement
     * find it for that element's children by scanning back from the parent.
     */
    private void setStyleMap(Map map) {
        (((StackVars) elementStack.get(elementStack.size() - 1))).styleMap = map;
    }

    /**
     * Sets up the bottom DocPos frame aimed at the document body, which is where worksheets and
     * outer tables are added. It also builds the shared control maps if no earlier instance has
     * done so.
     */
    public SpreadsheetMLParser() {
        super();
        defaultLevel = 6;
        applyCellFont = false;
        styleIndex = 0;
        nextIndex = 0;
        numberFormatCount = 0;
        firstStyle = true;
        firstWorksheet = true;
        document = new DocumentBody();
        document.getHeader().setDefaultLevel(defaultLevel);
        document.getHeader().setWritable(true);
        inWorkbook = false;
        elementStack = new ArrayList();
        nestingDepth = 0;
        skipDepth = -1;
        activeControl = null;
        docPosStack = new LinkedList();
        pushDocPos();
        currentDocPos().body = document.getBody();
        styleIds = new HashMap();
        initControls();
    }

    private void initControls() {
        // The maps are filled once, under the class lock. The first fill happens before any root
        // has been read, so the prefixed keys use the static defaults "o" and "ss". Those are also
        // the forms qualifyName rewrites element names into.
        synchronized (SpreadsheetMLParser.class) {
            if (topControls != null) {
                return;
            }
            topControls = new HashMap();
            topControls.put("DocumentProperties", new DocumentPropertiesControl());
            topControls.put(new StringBuffer().append(officePrefix).append(":DocumentProperties").toString(), new DocumentPropertiesControl());
            topControls.put("Worksheet", new WorksheetControl());
            topControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Worksheet").toString(), new WorksheetControl());
            topControls.put("Styles", new StylesControl());
            topControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Styles").toString(), new StylesControl());
            docPropertyControls = new HashMap();
            docPropertyControls.put("Author", new AuthorControl());
            docPropertyControls.put(new StringBuffer().append(officePrefix).append(":Author").toString(), new AuthorControl());
            docPropertyControls.put("Title", new TitleControl());
            docPropertyControls.put(new StringBuffer().append(officePrefix).append(":Title").toString(), new TitleControl());
            docPropertyControls.put("Subject", new SubjectControl());
            docPropertyControls.put(new StringBuffer().append(officePrefix).append(":Subject").toString(), new SubjectControl());
            docPropertyControls.put("Keywords", new KeywordsControl());
            docPropertyControls.put(new StringBuffer().append(officePrefix).append(":Keywords").toString(), new KeywordsControl());
            tableControls = new HashMap();
            tableControls.put("Table", new TableControl());
            tableControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Table").toString(), new TableControl());
            rowControls = new HashMap();
            rowControls.put("Row", new RowControl());
            rowControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Row").toString(), new RowControl());
            cellControls = new HashMap();
            cellControls.put("Cell", new CellControl());
            cellControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Cell").toString(), new CellControl());
            dataControls = new HashMap();
            dataControls.put("Data", new DataControl());
            dataControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Data").toString(), new DataControl());
            styleControls = new HashMap();
            styleControls.put("Style", new StyleControl());
            styleControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Style").toString(), new StyleControl());
            fontControls = new HashMap();
            fontControls.put("Font", new FontControl());
            fontControls.put(new StringBuffer().append(spreadsheetPrefix).append(":Font").toString(), new FontControl());
            // NumberFormat shares the map with Font, so both are handled only as children of a
            // Style.
            fontControls.put("NumberFormat", new NumberFormatControl());
            fontControls.put(new StringBuffer().append(spreadsheetPrefix).append(":NumberFormat").toString(), new NumberFormatControl());
        }
    }

    /**
     * Releases the document and clears both stacks.
     */
    public void close() {
        DebugTrap.check();
        document.dispose();
        docPosStack.clear();
        elementStack.clear();
    }

    public DocumentBody getDocument() {
        return document;
    }

    /**
     * Parses the stream with this object as the handler. A TinyException whose cause is a
     * WordMLParseException is rethrown as that cause, so errors raised inside controls keep their
     * own code. Any other parse failure becomes code 2, carrying the open element path and the
     * nesting depth.
     */
    public void load(InputStream stream) throws WordMLParseException, IOException {
        try {
            TinyReadDocument.parse(stream, this);
        } catch (TinyException e) {
            if (e.getCause() instanceof WordMLParseException) {
                WordMLParseException tempVar = (WordMLParseException) e.getCause();
                throw tempVar;
            }

            throw new WordMLParseException(e, 2, getColorValue(), nestingDepth);
        }
    }

    /**
     * Joins the names of the open elements, each followed by a slash, for example
     * "Workbook/ss:Worksheet/ss:Table/". load uses this path to show where a failure happened.
     */
    public String getColorValue() {
        int i;
        StringBuffer buf = new StringBuffer();

        for (i = 0; i < elementStack.size(); i++) {
            buf.append(((StackVars) elementStack.get(i)).elementName).append('/');
        }

        return buf.substring(0, buf.length());
    }

    public int getIndex() {
        DebugTrap.check();
        return 0;
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    /**
     * Normalises the element name and pushes its frame, then either checks the root or routes the
     * element to the control registered for it in the nearest ancestor map. If a prefixed element
     * in a known namespace has no control, skipping starts at that element.
     */
    public void startElement(String namespaceURI, String localName, String qName, TinyReadAttributes attrs) throws TinyException {
        String attrName;

        try {
            attrName = qualifyName(qName, localName);
            ++nestingDepth;
            // The frame is pushed before the lookup, so a setStyleMap call made by the control
            // lands on this element's frame.
            elementStack.add(new StackVars(attrName));
            activeControl = null;

            if (!inWorkbook) {
                checkRoot(attrName, attrs);
            } else if (skipDepth == -1 || elementStack.size() < skipDepth) {
                ListIterator i;
                StackVars sv = null;

                // find the nearest enclosing element that has a control map
                for (i = elementStack.listIterator(elementStack.size() - 1); i.hasPrevious(); ) {
                    // The iterator starts at index size - 1, so the first previous() returns the
                    // parent frame. The scan never sees the element just pushed, and it stops at
                    // the nearest ancestor whose control installed a map.
                    sv = (StackVars) i.previous();

                    if (sv.styleMap != null) {
                        break;
                    }
                }

                // If no ancestor carries a map, the element is ignored and no skip is set.
                if (sv != null && sv.styleMap != null) {
                    activeControl = (SpreadMLControl) sv.styleMap.get(attrName);

                    if (activeControl == null) {
                        int sp = attrName.indexOf(':');

                        if (sp > 0) {
                            String pr = attrName.substring(0, sp);
                            DebugTrap.checkIf(pr.equals("html"));
                            DebugTrap.checkIf(!pr.equals("html"));

                            // unknown element in a known namespace: skip everything below it
                            if (pr.equals("dt") || pr.equals("o") || pr.equals("ss") || pr.equals("x")) {
                                // Recording the stack size with this element on it makes the size
                                // < skipDepth test fail for the element and all its descendants;
                                // endElement clears the skip when the element closes. Unknown
                                // names without a prefix are not skipped, and their children are
                                // looked up in the same ancestor map.
                                skipDepth = elementStack.size();
                            }
                        }
                    } else {
                        // activeName is kept so that characters can pass the element name to
                        // onText.
                        activeName = attrName;
                        activeControl.onStart(this, attrName, attrs);
                    }
                }
            }
        } catch (WordMLParseException e) {
            throw new TinyException(e);
        }

    }

    /**
     * Looks up the ending element in the same ancestor map used at its start, so a control's onEnd
     * fires only when its onStart could have fired. The frame is removed afterwards, which also
     * drops any map that was installed on it.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws TinyException {
        ListIterator i;
        StackVars sv;
        SpreadMLControl control;
        String attrName;

        try {
            attrName = qualifyName(qName, localName);

            // While a skip is active, no onEnd runs, including the one for the element that
            // started the skip.
            if (skipDepth == -1) {
                sv = null;

                for (i = elementStack.listIterator(elementStack.size() - 1); i.hasPrevious(); ) {
                    sv = (StackVars) i.previous();

                    if (sv.styleMap != null) {
                        break;
                    }
                }

                if (sv != null && sv.styleMap != null) {
                    control = (SpreadMLControl) sv.styleMap.get(attrName);

                    if (control != null) {
                        control.onEnd(this, attrName);
                    }
                }
            }

            elementStack.remove(elementStack.size() - 1);
            activeControl = null;

            // With skipDepth at 4, removing the skipped element leaves a stack size of 3, which
            // ends the skip; its following siblings are handled again.
            if (elementStack.size() < skipDepth) {
                skipDepth = -1;
            }
        } catch (WordMLParseException e) {
            throw new TinyException(e);
        }

    }

    /**
     * Text is delivered only when a control handled the last start tag and no tag has come since.
     * The XML reader may split one text run into several calls, and each piece is passed on
     * separately.
     */
    public void characters(char[] buffer, int start, int length) throws TinyException {
        try {
            if (activeControl != null) {
                activeControl.onText(this, activeName, new String(buffer, start, length));
            }
        } catch (WordMLParseException e) {
            throw new TinyException(e);
        }

    }

    /**
     * Records which prefix the document binds to each known namespace URI by stripping "xmlns:"
     * from the attribute name. For example, xmlns:foo bound to the spreadsheet URI sets
     * spreadsheetPrefix to "foo". It then requires the root to be Workbook, either bare or with
     * that prefix, and throws code 1 otherwise. On success it enables the controls and installs
     * the top-level map on the root frame.
     */
    private void checkRoot(String elemName, TinyReadAttributes attrs) throws WordMLParseException {
        int i;
        String value;
        String name;

        if (attrs != null) {
            for (i = 0; i < attrs.getLength(); i++) {
                value = attrs.getValue(i);
                name = attributeName(attrs, i);

                if (name.startsWith("xmlns:")) {
                    if (value.equals("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882")) {
                        documentPropertiesPrefix = name.substring(6);
                    } else if (value.equals("http://www.w3.org/TR/REC-html40")) {
                        htmlPrefix = name.substring(6);
                    } else if (value.equals("urn:schemas-microsoft-com:office:office")) {
                        officePrefix = name.substring(6);
                    } else if (value.equals("urn:schemas-microsoft-com:office:spreadsheet")) {
                        spreadsheetPrefix = name.substring(6);
                    } else if (value.equals("urn:schemas-microsoft-com:office:excel")) {
                        excelPrefix = name.substring(6);
                    } else if (value.equals("http://schemas.microsoft.com/office/excel/2003/xml")) {
                        excel2003Prefix = name.substring(6);
                    } else if (value.equals("urn:schemas-microsoft-com:rowset")) {
                        rowsetPrefix = name.substring(6);
                    } else if (value.equals("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882")) {
                        dataTypePrefix = name.substring(6);
                    } else if (value.equals("#RowsetSchema")) {
                        rowsetSchemaPrefix = name.substring(6);
                    } else if (value.equals("http://schemas.microsoft.com/data/udc")) {
                        udcPrefix = name.substring(6);
                    } else if (value.equals("http://schemas.microsoft.com/data/udc/soap")) {
                        udcSoapPrefix = name.substring(6);
                    } else if (value.equals("http://schemas.microsoft.com/data/udc/xmlfile")) {
                        udcXmlfilePrefix = name.substring(6);
                    } else if (value.equals("urn:schemas-microsoft-com:office:component:spreadsheet")) {
                        componentPrefix = name.substring(6);
                    }
                }
            }
        }

        // The name is compared after the declarations are read, so a prefix declared on the root
        // element itself is accepted.
        if (!elemName.equals(new StringBuffer().append(spreadsheetPrefix).append(":Workbook").toString()) && !elemName.equals("Workbook")) {
            throw new WordMLParseException(1, elemName, 1);
        }

        inWorkbook = true;
        setStyleMap(topControls);
    }

    /**
     * Appends empty rows until the table has n rows, leaving the last one as the current row. When
     * n is at or below the current count, nothing is added.
     */
    private void ensureRows(int n) {
        while (currentDocPos().table.getNumRows() < n) {
            currentDocPos().row = new ElementRow();
            currentDocPos().table.addRow(currentDocPos().row);
        }

    }

    /**
     * Copies the font of the cell format at xfIndex onto elementChar: the size into slots 0 to 2,
     * the display name into slots 0 to 4, and the colour when it is set. Does nothing when that
     * format has no font.
     */
    private void applyFontStyle(ElementChar elementChar, int xfIndex) {
        int fontIndex;
        XlsFont curFont;
        int n;

        if (!(document.getHeader().getStyles().getCellFormat(xfIndex)).getFont().isSet()) {
            return;
        }

        fontIndex = (document.getHeader().getStyles().getCellFormat(xfIndex)).getFont().getValue();
        curFont = document.getHeader().getStyles().getFontByIndex(fontIndex);
        n = 0;

        while (n < 3) {
            elementChar.getFontSize(n).setValue(curFont.getSize().getValue());
            ++n;
        }

        n = 0;

        while (n < 5) {
            elementChar.getFont(n).setValue(curFont.getFont().getDisplayName());
            ++n;
        }

        if (curFont.getColor().isSet()) {
            elementChar.getForeColor().setValue(curFont.getColor().getValue());
        }

    }

    /**
     * Appends a cell to the current row. Its width comes from the worksheet column at the cell's
     * position, or is 0x421 when the position is past the last column. Type 5 and layout 3 are
     * starting values; CellControl and DataControl may change them later.
     */
    private ElementCell newCell() {
        ElementCell tempVar = new ElementCell();
        tempVar.setCellType(5);
        tempVar.getProps().setLayout(3);
        tempVar.getProps().getWrapText().setValueNoDirty(false);
        int tempVar2 = currentDocPos().row.getTrueNumCells();

        if (tempVar2 < worksheet.getColCount()) {
            tempVar.getProps().setWidth(worksheet.getColWidth(tempVar2).getWidth());
        } else {
            tempVar.getProps().setWidth(0x421);
        }

        ElementCell cell = tempVar;
        currentDocPos().row.addCell(cell);
        return cell;
    }

    /**
     * Runs once, on the first Worksheet start, after Styles has been read. Marks the header
     * complete, makes sure the four default styles exist, and records the effective ID of the
     * style at index 1. It then fills each list definition that has a list style and no sublists
     * from the list that the style's paragraph refers to.
     */
    private void finishDocument() {
        document.getHeader().setComplete(true);
        addDefaultStyles();
        Style normal = document.getHeader().getStyleByIndex(1);

        if (normal != null) {
            defaultStyleId = normal.getEffectiveId();
        }

        for (ListDefinition ld : (Collection<ListDefinition>) document.getHeader().getListDefinitions()) {
            if (ld.getListStyle().isSet() && ld.getNumSublist() <= 0) {
                Style listStyle = document.getHeader().getStyleByNumber(ld.getListStyle().getValue());
                ld.assignFromStyle(document.getHeader().getList(listStyle.getPara().getListIndex().getValue()));
            }
        }

    }

    /**
     * Styles of types 1 to 4 are created only where the header lacks one, so styles already read
     * are kept.
     */
    private void addDefaultStyles() {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    /**
     * Builds a default style only when none exists at index type. Both size slots get
     * defaultFontSize, and font slot 3 gets the name in font slot 3 of the header's default
     * properties. If the header has no FontInfo by that name, one is registered through
     * createFontInfo.
     */
    private void addDefaultStyle(String name, int type) {
        if (getDocument().getHeader().getStyleByIndex(type) == null) {
            int fontId;
            Style tempVar = new Style(getDocument());
            Style ds = tempVar;
            DebugTrap.check();
            ds.setName(name);
            ds.setStyleType(type);
            ds.setDefaultStyle(true);
            ds.markLegit();
            fontId = defaultFontSize;
            DebugTrap.checkIf(ds.getChr().getFontSize(0).getValue() != fontId);
            ds.getChr().getFontSize(0).setValue(fontId);
            ds.getChr().getFontSize(1).setValue(fontId);
            String fName = document.getHeader().getDefaultProps().getFont(3).getValue();
            DebugTrap.checkIf(fName == null);
            FontInfo fi1 = document.getHeader().findFontInfo(fName);

            if (fi1 == null) {
                fi1 = createFontInfo(this, fName);
            }

            ds.getChr().getFont(3).setValue(fi1.getDisplayName());
            getDocument().getHeader().addStyle(ds);
        }

    }

    /**
     * Uses qName, or the local name when qName is empty, and rewrites a prefix the document
     * declared into a fixed short one, so controls match a single spelling. With spreadsheetPrefix
     * "foo", "foo:Row" becomes "ss:Row". Names without a prefix, and names with unknown prefixes,
     * come back unchanged; 58 is the character ':'.
     */
    private String qualifyName(String qualifiedName, String localName) {
        String name = qualifiedName.length() > 0 ? qualifiedName : localName;
        int c = name.indexOf(58);
        String prefix;

        if (c == -1) {
            prefix = "";
            localName = name;
        } else {
            prefix = name.substring(0, c);
            localName = name.substring(c + 1);
        }

        // If two prefix fields hold the same value, the first matching branch here decides the
        // result.
        if (prefix.equals(documentPropertiesPrefix)) {
            name = new StringBuffer().append("dt:").append(localName).toString();
        } else if (prefix.equals(htmlPrefix)) {
            name = new StringBuffer().append("html:").append(localName).toString();
        } else if (prefix.equals(officePrefix)) {
            name = new StringBuffer().append("o:").append(localName).toString();
        } else if (prefix.equals(spreadsheetPrefix)) {
            name = new StringBuffer().append("ss:").append(localName).toString();
        } else if (prefix.equals(excelPrefix)) {
            name = new StringBuffer().append("x:").append(localName).toString();
        }

        return name;
    }

    /**
     * Applies the same prefix rewrite to attribute i, preferring the local name over the qualified
     * name. The xmlns declarations read by checkRoot pass through unchanged, because "xmlns" is
     * not one of the tracked prefixes.
     */
    private String attributeName(TinyReadAttributes attrs, int i) {
        int c;
        String chkPrefix;
        String name = attrs.getLocalName(i);

        if (name.length() == 0) {
            name = attrs.getQName(i);
        }

        c = name.indexOf(58);

        if (c == -1) {
            return name;
        } else {
            chkPrefix = name.substring(0, c);
            String suffix = name.substring(c + 1);

            if (chkPrefix.equals(documentPropertiesPrefix)) {
                return new StringBuffer().append("dt:").append(suffix).toString();
            } else if (chkPrefix.equals(htmlPrefix)) {
                return new StringBuffer().append("html:").append(suffix).toString();
            } else if (chkPrefix.equals(officePrefix)) {
                return new StringBuffer().append("o:").append(suffix).toString();
            } else if (chkPrefix.equals(spreadsheetPrefix)) {
                return new StringBuffer().append("ss:").append(suffix).toString();
            } else {
                return chkPrefix.equals(excelPrefix) ? new StringBuffer().append("x:").append(suffix).toString() : name;
            }
        }
    }

    /**
     * Fills family, pitch and charset for a few known font names; any other name gets family 4,
     * pitch 2 and charset 0. It registers the font with addFontIndex and returns the header's
     * instance at the returned index, not the local object.
     */
    private static FontInfo createFontInfo(SpreadsheetMLParser parser, String name) {
        FontInfo tempVar = new FontInfo();
        tempVar.setName(name);
        tempVar.setCharset(0);

        if (name.equals("Times New Roman")) {
            tempVar.setFamily(6);
            tempVar.setPitch(2);
        } else if (name.equals("Arial")) {
            tempVar.setFamily(4);
            tempVar.setPitch(2);
        } else if (name.equals("Courier New")) {
            tempVar.setFamily(3);
            tempVar.setPitch(1);
        } else if (name.equals("Symbol")) {
            tempVar.setFamily(7);
            tempVar.setPitch(2);
            tempVar.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            tempVar.setFamily(3);
            tempVar.setPitch(1);
            tempVar.setCharset(128);
        } else {
            tempVar.setFamily(4);
            tempVar.setPitch(2);
        }

        FontInfo fi = tempVar;
        return parser.document.getHeader().getFontInfo(parser.document.getHeader().addFontIndex(fi));
    }

    /**
     * Per open element, holds its normalised name and the child control map that its control
     * installed, or null if none did.
     */
    private class StackVars {
        public String elementName;
        public Map styleMap;

        public StackVars(String elementName) {
            this.elementName = elementName;
            styleMap = null;
        }
    }

    /**
     * Build position in the document. Table and Cell push a copy, change its fields, and pop it on
     * end. Row, ensureRows and newCell write the row into whichever frame is current at the time.
     */
    private static class DocPos {
        public ElementPara paragraph;
        public ElementChar currentChar;
        public ElementChar bodyChar;
        public ElementChar endChar;
        public LinkedList body;
        public ElementTable table;
        public ArrayList tableBlocks;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public XlsCellFormat cellFormat;
        public ArrayList pendingItems;
        public boolean dirty;
        public StringBuffer textBuffer;
        public int columnIndex;
        public HeaderInfo documentRef;
        public int elementKind;

        public DocPos() {
            paragraph = null;
            endChar = null;
            bodyChar = null;
            currentChar = null;
            table = null;
            tableBlocks = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pendingItems = new ArrayList();
            dirty = false;
            body = null;
            textBuffer = new StringBuffer();
            columnIndex = -1;
            documentRef = null;
            elementKind = 0;
            cellFormat = null;
        }

        /**
         * References to elements are shared, so content added through a copied body or table
         * reaches the same objects. pendingItems and the text buffer get their own contents, so
         * changes made in a nested frame do not reach the outer one.
         */
        public DocPos(DocPos copyAde) {
            paragraph = copyAde.paragraph;
            currentChar = copyAde.currentChar;
            bodyChar = copyAde.bodyChar;
            endChar = copyAde.endChar;
            body = copyAde.body;
            table = copyAde.table;
            tableBlocks = copyAde.tableBlocks;
            row = copyAde.row;
            cell = copyAde.cell;
            tableProps = copyAde.tableProps;
            rowProps = copyAde.rowProps;
            cellProps = copyAde.cellProps;
            pendingItems = new ArrayList();
            pendingItems.addAll(copyAde.pendingItems);
            dirty = copyAde.dirty;
            textBuffer = copyAde.textBuffer;
            textBuffer = new StringBuffer(copyAde.textBuffer.toString());
            columnIndex = copyAde.columnIndex;
            documentRef = copyAde.documentRef;
            elementKind = copyAde.elementKind;
            cellFormat = copyAde.cellFormat;
        }
    }

    /**
     * Base handler whose callbacks do nothing; subclasses override only the ones they need.
     * Because the maps are static, each instance is shared by all parsers and works on the parser
     * passed in.
     */
    private static class SpreadMLControl {
        private SpreadMLControl() {
        }

        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) throws WordMLParseException {

        }

        void onText(SpreadsheetMLParser parser, String name, String text) throws WordMLParseException {

        }

        void onEnd(SpreadsheetMLParser parser, String name) throws TinyException, WordMLParseException {

        }
    }

    private static class WorksheetControl extends SpreadsheetMLParser.SpreadMLControl {
        private WorksheetControl() {
        }

        @Override
		public void onStart(SpreadsheetMLParser parser, String name, TinyReadAttributes attributes) {
            String attrName;

            // The first worksheet start triggers finishDocument, so the header styles are
            // completed before any cell looks them up.
            if (parser.firstWorksheet) {
                parser.finishDocument();
                parser.firstWorksheet = false;
            }

            // The sheet name is read first by its bare name, then under the spreadsheet prefix.
            attrName = attributes.getValue("Name");

            if (attrName == null) {
                attrName = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Name").toString());
            }

            // A sheet whose name starts with "WR_DATA" gets no Worksheet and no child map. Its
            // Table is then looked up in the workbook map, which has no Table entry, so a prefixed
            // Table is skipped together with its subtree.
            if (attrName.startsWith("WR_DATA")) {
                return;
            }

            // The new worksheet goes into the current body and the header. It becomes the source
            // of column widths for newCell and the target of trimColumns.
            Worksheet w = new Worksheet(parser.getDocument().getHeader(), attrName);

            parser.currentDocPos().body.add(w);
            parser.worksheet = w;
            parser.document.getHeader().addWorksheet(parser.worksheet);
            parser.setStyleMap(tableControls);
        }
    }

    private static class StylesControl extends SpreadMLControl {
        private StylesControl() {
        }

        /**
         * Styles only opens the Style map for its children.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            parser.setStyleMap(styleControls);
        }
    }

    private static class StyleControl extends SpreadMLControl {
        private StyleControl() {
        }

        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            // From here on, every cell receives the font of its format in CellControl.
            parser.applyCellFont = true;

            String attrName = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Name").toString());
            String attrId = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":ID").toString());
            // The new format is stored on the bottom frame, so Font and NumberFormat children fill
            // it in.
            XlsCellFormat cf = new XlsCellFormat();
            parser.currentDocPos().cellFormat = cf;

            // The first style maps the null key to index 0 and makes a blank format current, so
            // index 0 stands for a format with nothing set.
            if (parser.firstStyle) {
                parser.firstStyle = false;
                parser.getDocument().getHeader().getStyles().setCurrentFormat(new XlsCellFormat());
                parser.styleIds.put(null, new Integer(parser.styleIndex));
                parser.styleIndex++;
            }

            // A style carrying ss:Name registers a cell style plus its format and gets no ID
            // entry. An unnamed style maps its ID to the next index; for example, a first unnamed
            // style with ID "s21" maps null to 0 and "s21" to 1.
            if (attrName != null) {
                XlsCellStyle cs = new XlsCellStyle(attrName, 0, 0);
                parser.getDocument().getHeader().getStyles().addCellStyle(cs);
                parser.getDocument().getHeader().getStyles().addCellFormat(cf);
            } else {
                parser.styleIds.put(attrId, new Integer(parser.styleIndex));
                parser.styleIndex++;
                parser.getDocument().getHeader().getStyles().setCurrentFormat(cf);
            }

            parser.setStyleMap(fontControls);
        }
    }

    private static class FontControl extends SpreadMLControl {
        public boolean hasFont;

        private FontControl() {
            hasFont = false;
        }

        /**
         * Acts only when Size, FontName and the family attribute under the excel prefix are all
         * present. It creates a font numbered fontCount - 1 and sets its size, name, family,
         * colour and bold. It then points the current style's format at that font.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            String attrSize = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Size").toString());
            String attrName = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":FontName").toString());
            String attrFamily = attributes.getValue(new StringBuffer().append(excelPrefix).append(":Family").toString());
            String attrBold = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Bold").toString());

            if (attrSize != null && attrName != null && attrFamily != null) {
                hasFont = true;
                parser.getDocument().getHeader().getStyles().newFont();
                parser.getDocument().getHeader().getStyles().getCurrentFont().getFont().setNum(parser.getDocument().getHeader().getStyles().getFontCount() - 1);

                if (attrSize != null) {
                    // The size is doubled and rounded: "10.25" gives 20.5 + 0.5 = 21.
                    parser.getDocument().getHeader().getStyles().getCurrentFont().getSize().setValue((int) (Float.parseFloat(attrSize) * 2.0F + 0.5F));
                }

                if (attrName != null) {
                    parser.getDocument().getHeader().getStyles().getCurrentFont().getFont().setName(attrName);
                }

                FontInfo fi = parser.getDocument().getHeader().getStyles().getCurrentFont().getFont();

                if (attrFamily != null) {
                    // Family names are matched without case; an unlisted family leaves the
                    // FontInfo family as it was.
                    if (attrFamily.equalsIgnoreCase("Roman")) {
                        fi.setFamily(6);
                    } else if (attrFamily.equalsIgnoreCase("Swiss")) {
                        fi.setFamily(4);
                    } else if (attrFamily.equalsIgnoreCase("Modern")) {
                        fi.setFamily(3);
                    } else if (attrFamily.equalsIgnoreCase("Script")) {
                        fi.setFamily(5);
                    } else if (attrFamily.equalsIgnoreCase("Decorative")) {
                        fi.setFamily(2);
                    }
                }

                // The colour attribute is read first by its bare name, then under the spreadsheet
                // prefix.
                String attrColor = attributes.getValue("Color");

                if (attrColor == null) {
                    attrColor = attributes.getValue((new StringBuffer()).append(spreadsheetPrefix).append(":Color").toString());
                }

                if (attrColor != null) {
                    // Only the last six hex digits are used. For example, "#FF8000" becomes
                    // "FF8000", which gives red 255, green 128 and blue 0.
                    if (attrColor.length() > 6) {
                        attrColor = attrColor.substring(attrColor.length() - 6);
                    }

                    int rgb = Integer.parseInt(attrColor, 16);
                    parser.getDocument().getHeader().getStyles().getCurrentFont().getColor().setValue(new RgbColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255));
                }

                // Only the value 1 turns bold on; Integer.parseInt throws NumberFormatException on
                // text that is not a number.
                if (attrBold != null && Integer.parseInt(attrBold) == 1) {
                    parser.getDocument().getHeader().getStyles().getCurrentFont().getBold().setValue(true);
                    fi.setBoldUsed(true);
                }

                // Linking the format to the font number lets applyFontStyle and CellControl find
                // the font again through getFontByIndex.
                parser.currentDocPos().cellFormat.getFont().setValue(fi.getNum());
            }

        }

        /**
         * Adds the current font to the header's font table once a complete font has been read.
         */
        void onEnd(SpreadsheetMLParser parser, String elementName) {
            if (hasFont) {
                parser.getDocument().getHeader().addFont(parser.getDocument().getHeader().getStyles().getCurrentFont().getFont());
            }

        }
    }

    private static class NumberFormatControl extends SpreadMLControl {
        private NumberFormatControl() {
        }

        /**
         * Each ss:Format code gets the next number, starting at 114: the first code gets 114 and
         * the second 115. The number is stored both on the current style's format and in the
         * styles' number format table.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            String attrCode = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Format").toString());

            if (attrCode == null) {
                return;
            }

            parser.currentDocPos().cellFormat.getNumFormat().setValue(parser.numberFormatCount + 114);
            parser.getDocument().getHeader().getStyles().addNumberFormat(parser.numberFormatCount + 114, attrCode);
            ++parser.numberFormatCount;
        }
    }

    private static class DataControl extends SpreadMLControl {
        private DataControl() {
        }

        /**
         * ss:Type selects the cell type: String gives 0, Number 1 and DateTime 6, and any other
         * type gives 0 after a DebugTrap check. It relies on CellControl having set
         * currentDocPos().cell.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            String attrType = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Type").toString());

            if (attrType.equals("String")) {
                parser.currentDocPos().cell.setCellType(0);
            } else if (attrType.equals("Number")) {
                parser.currentDocPos().cell.setCellType(1);
            } else if (attrType.equals("DateTime")) {
                parser.currentDocPos().cell.setCellType(6);
            } else {
                DebugTrap.check();
                parser.currentDocPos().cell.setCellType(0);
            }

        }

        /**
         * Text of string cells is added as ElementText to the current body, which CellControl
         * pointed at the cell body; an empty piece is ignored. Number and date text is stored as
         * the cell value instead.
         */
        void onText(SpreadsheetMLParser parser, String name, String text) throws WordMLParseException {
            switch (parser.currentDocPos().cell.getCellType()) {
                case 0:
                    if (text.length() > 0) {
                        parser.currentDocPos().body.add(new ElementText(text));
                    }
                    break;

                case 1:
                case 6:
                    parser.currentDocPos().cell.setValue(text);
                    break;

                default:
                    DebugTrap.check();
                    break;
            }

        }
    }

    private static class CellControl extends SpreadMLControl {
        private CellControl() {
        }

        /**
         * Finds or creates the target cell, pushes a frame aimed at the cell body, copies format
         * properties from the cell's style, and starts a paragraph and character run for
         * DataControl to fill. The matching onEnd pops the frame.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            String attrCol = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Index").toString());
            int col;

            // ss:Index counts from 1, so "4" gives col 3. Without it, the cell takes the next free
            // position in the row.
            if (attrCol != null) {
                col = Integer.parseInt(attrCol) - 1;
            } else {
                col = parser.currentDocPos().row.getNumCells();
            }

            // this is padded to the full row size
            int row = parser.currentDocPos().table.getNumRows();
            Point cellLoc = new Point(col, row);

            // Pads the row up to the target column. For example, a row with 1 cell and ss:Index
            // "4" gets three newCell calls and ends with 4 cells, and cell 3 is used. The cells
            // passed over keep their newCell settings.
            while (cellLoc.x >= parser.currentDocPos().row.getNumCells()) {
                parser.newCell();
            }

            ElementCell cell = parser.currentDocPos().row.getCell(cellLoc.x);
            // The copy lets the cell, body and paragraph changes below be undone by popDocPos in
            // onEnd.
            parser.pushCopy(parser.currentDocPos());
            parser.currentDocPos().cell = cell;
            parser.currentDocPos().body = cell.getBody();
            parser.currentDocPos().elementKind = 5;
            String compId = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":StyleID").toString());
            XlsCellFormat cellFormat = null;

            if (compId != null) {
                // The ss:StyleID is turned into a format index through styleIds. That index is
                // stored as the cell style and used to fetch the format.
                int styleId = (Integer) parser.styleIds.get(compId);
                cell.getProps().getCellStyle().setValue(styleId);
                cellFormat = parser.getDocument().getHeader().getStyles().getCellFormat(styleId);
            }

            // Number format, fill, borders, alignment, text direction and wrapping are copied from
            // the format only when the cell has one.
            if (cellFormat != null) {
                if (cellFormat.getNumFormat().isSet()) {
                    cell.getProps().getNumFormat().setValue(cellFormat.getNumFormat().getValue());
                }

                if (cellFormat.getFill().isSet()) {
                    cell.getProps().getBackground().assignFrom(parser.getDocument().getHeader().getStyles().getFillColor(cellFormat.getFill().getValue()));
                }

                if (cellFormat.getBorder().isSet()) {
                    XlsBorder border = parser.getDocument().getHeader().getStyles().getBorder(cellFormat.getBorder().getValue());
                    cell.getProps().getLeftBorder().assignFrom(border.getLeft());
                    cell.getProps().getTopBorder().assignFrom(border.getTop());
                    cell.getProps().getRightBorder().assignFrom(border.getRight());
                    cell.getProps().getBottomBorder().assignFrom(border.getBottom());
                }

                cell.getProps().getAlignment().assign(cellFormat.getHorzAlign());
                cell.getProps().getVerticalAlignment().assign(cellFormat.getVertAlign());
                cell.getProps().getTextDirection().assignFrom(cellFormat.getTextDirection());
                cell.getProps().getWrapText().setValue(cellFormat.getWrapText());
            }

            parser.currentDocPos().paragraph = new ElementPara(parser.document.getHeader());

            // With 'g' alignment, the paragraph is aligned left unless the cell type is 1 or 2,
            // which gives right. Data is a child element and runs later, so the type tested here
            // is the one the cell already had. Any other alignment value is copied as it is.
            if (parser.currentDocPos().cell.getProps().getAlignment().getValue() == 'g') {
                if (parser.currentDocPos().cell.getCellType() != 1 && parser.currentDocPos().cell.getCellType() != 2) {
                    parser.currentDocPos().paragraph.getProps().getAlignment().setValue('l');
                } else {
                    parser.currentDocPos().paragraph.getProps().getAlignment().setValue('r');
                }
            } else {
                parser.currentDocPos().paragraph.getProps().getAlignment().setValue(cell.getProps().getAlignment().getValue());
            }

            parser.currentDocPos().cell.addBody(parser.currentDocPos().paragraph);
            parser.currentDocPos().currentChar = new ElementChar(parser.currentDocPos().paragraph);

            // The style font is applied first, and the explicit font settings below may then
            // overwrite bold, underline, colour, size and the slot 3 and 4 names.
            if (parser.applyCellFont) {
                parser.applyFontStyle(parser.currentDocPos().currentChar, cell.getProps().getCellStyle().getValue());
            }

            if (cellFormat != null && cellFormat.getFont().isSet()) {
                XlsFont curFont = parser.getDocument().getHeader().getStyles().getFontByIndex(cellFormat.getFont().getValue());

                if (curFont.getBold().isSet()) {
                    parser.currentDocPos().currentChar.getBold(0).setValue(true);
                }

                if (curFont.getUnderline().isSet()) {
                    parser.currentDocPos().currentChar.getUnderline().setValue(1);
                }

                if (curFont.getColor().isSet()) {
                    parser.currentDocPos().currentChar.getForeColor().setValue(curFont.getColor().getValue());
                }

                if (curFont.getSize().isSet()) {
                    for (int i = 0; i < 3; ++i) {
                        parser.currentDocPos().currentChar.getFontSize(i).setValue(curFont.getSize().getValue());
                    }
                }

                parser.currentDocPos().currentChar.getFont(3).setValue(curFont.getFont().getDisplayName());
                parser.currentDocPos().currentChar.getFont(3).setValue(curFont.getFont().getDisplayName());
                parser.currentDocPos().currentChar.getFont(4).setValue(curFont.getFont().getDisplayName());
            }

            // endChar starts as a copy of the configured run and is added to the cell body;
            // bodyChar is set to point at it.
            parser.currentDocPos().endChar = new ElementChar(parser.currentDocPos().currentChar);
            parser.currentDocPos().cell.addBody(parser.currentDocPos().endChar);
            parser.currentDocPos().bodyChar = parser.currentDocPos().endChar;
            // Only Data is handled inside a cell.
            parser.setStyleMap(dataControls);
        }

        /**
         * Popping restores the table's frame, and clearing cell there means no cell is current
         * between Cell elements.
         */
        void onEnd(SpreadsheetMLParser parser, String elementName) {
            parser.popDocPos();
            parser.currentDocPos().cell = null;
        }
    }

    private static class RowControl extends SpreadMLControl {
        private RowControl() {
        }

        /**
         * ss:Index counts from 1, so "5" calls ensureRows(4), which pads with empty rows until
         * this new row is the fifth. An index at or below the current row count adds no padding,
         * and the row is still appended.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            String attrRow = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":Index").toString());

            if (attrRow != null) {
                parser.ensureRows(Integer.parseInt(attrRow) - 1);
            }

            parser.currentDocPos().row = new ElementRow();
            parser.currentDocPos().table.addRow(parser.currentDocPos().row);
            // Only Cell is handled inside a row.
            parser.setStyleMap(cellControls);
        }

        void onEnd(SpreadsheetMLParser parser, String elementName) {
            // A row that received no cells is removed. It is the last row, because onStart
            // appended it.
            if (parser.currentDocPos().row.getNumCells() == 0) {
                parser.currentDocPos().table.removeLastRow();
            }

            parser.currentDocPos().row = null;
        }
    }

    private static class TableControl extends SpreadMLControl {
        private TableControl() {
        }

        /**
         * Pushes a frame holding a new table and copies the row count, column count and default
         * row height attributes into its properties, each parsed with Integer.parseInt. The body
         * in the frame is still the enclosing one, which onEnd relies on when it adds the table.
         */
        void onStart(SpreadsheetMLParser parser, String elementName, TinyReadAttributes attributes) {
            parser.pushCopy(parser.currentDocPos());
            parser.currentDocPos().table = new ElementTable();
            parser.currentDocPos().tableProps = parser.currentDocPos().table.getProps();
            String attrRows = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":ExpandedRowCount").toString());

            if (attrRows != null) {
                parser.currentDocPos().tableProps.setRowCount(Integer.parseInt(attrRows));
            }

            String attrCols = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":ExpandedColumnCount").toString());

            if (attrCols != null) {
                parser.currentDocPos().tableProps.setColumnCount(Integer.parseInt(attrCols));
            }

            String attrHeight = attributes.getValue(new StringBuffer().append(spreadsheetPrefix).append(":DefaultRowHeight").toString());

            if (attrHeight != null) {
                parser.currentDocPos().tableProps.setDefaultRowHeight(Integer.parseInt(attrHeight));
            }

            parser.currentDocPos().tableBlocks = new ArrayList();
            // The nesting level is raised before it is stored, so an outermost table gets level 1.
            parser.currentDocPos().table.setLevel(++parser.tableLevel);
            parser.setStyleMap(rowControls);
        }

        void onEnd(SpreadsheetMLParser parser, String elementName) throws TinyException, WordMLParseException {
            // The table is read before the pop, because the restored frame holds the enclosing
            // table. The enclosing body gets the table only if it has rows.
            ElementTable table = parser.currentDocPos().table;
            parser.popDocPos();

            if (table.getNumRows() != 0) {
                parser.currentDocPos().body.add(table);
            }

            --parser.tableLevel;

            // For the outermost table, every row is padded to the widest row and the worksheet
            // columns are trimmed to that width. For example, rows with 2, 5 and 3 cells all end
            // with 5. newCell writes into the current row, so each row is made current first, and
            // the last table row stays current afterwards.
            if (parser.tableLevel == 0) {
                int maxCellCount = 0;

                for (int i = 0; i < table.getNumRows(); ++i) {
                    maxCellCount = Math.max(maxCellCount, table.getRow(i).getNumCells());
                }

                parser.worksheet.trimColumns(maxCellCount);

                for (int i = 0; i < table.getNumRows(); ++i) {
                    parser.currentDocPos().row = table.getRow(i);

                    while (parser.currentDocPos().row.getNumCells() < maxCellCount) {
                        parser.newCell();
                    }
                }
            }

        }
    }

    private static class SubjectControl extends SpreadMLControl {
        private SubjectControl() {
        }

        /**
         * Text pieces are appended to the existing value, so a value split across several
         * characters calls is rebuilt in full. The same applies to keywords, title and author.
         */
        public void onText(SpreadsheetMLParser parser, String name, String text) {
            DebugTrap.check();
            parser.document.getHeader().setSubject(new StringBuffer().append(parser.document.getHeader().getSubject()).append(text).toString());
        }
    }

    private static class KeywordsControl extends SpreadMLControl {
        private KeywordsControl() {
        }

        public void onText(SpreadsheetMLParser parser, String name, String text) {
            DebugTrap.check();
            parser.document.getHeader().setKeywords(new StringBuffer().append(parser.document.getHeader().getKeywords()).append(text).toString());
        }
    }

    private static class TitleControl extends SpreadMLControl {
        private TitleControl() {
        }

        public void onText(SpreadsheetMLParser parser, String name, String text) {
            DebugTrap.check();
            parser.document.getHeader().setTitle(new StringBuffer().append(parser.document.getHeader().getTitle()).append(text).toString());
        }
    }

    private static class AuthorControl extends SpreadMLControl {
        private AuthorControl() {
        }

        public void onText(SpreadsheetMLParser parser, String name, String text) {
            parser.document.getHeader().setAuthor(new StringBuffer().append(parser.document.getHeader().getAuthor()).append(text).toString());
        }
    }

    private static class DocumentPropertiesControl extends SpreadMLControl {
        private DocumentPropertiesControl() {
        }

        /**
         * Opens the map of author, title, subject and keyword controls for the children.
         */
        public void onStart(SpreadsheetMLParser parser, String name, TinyReadAttributes attributes) {
            parser.setStyleMap(docPropertyControls);
        }
    }

    static {
        // Default prefixes are used until a root declares others; the first instance also builds
        // the control map keys from these values.
        documentPropertiesPrefix = "dt";
        htmlPrefix = "html";
        officePrefix = "o";
        spreadsheetPrefix = "ss";
        excelPrefix = "x";
        excel2003Prefix = "x2";
        rowsetPrefix = "rs";
        dataTypePrefix = "s";
        rowsetSchemaPrefix = "z";
        udcPrefix = "udc";
        udcSoapPrefix = "udcs";
        udcXmlfilePrefix = "udcxf";
        componentPrefix = "c";
    }
}
