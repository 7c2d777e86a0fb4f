package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagStack;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStack;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.XmlElementBuilder;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

/**
 * Applies the datasource xml against the tags to generate the output.
 */
public class DataSourceApplier implements TagVisitor {

    private DataSourceStack dataSources;
    private Locale locale;
    private ArrayList entries = new ArrayList<>();
    private DocHeader docHeader;
    private ElementStack outputStack;
    private int elementCount = 0;
    private int tagCount = 0;
    private static TextModeSetting textMode;
    private static boolean sharedFlag;
    private static boolean globalFlag;
    private static boolean staticFlag;
    private static boolean classFlag;
    private static boolean configFlag;
    private BaseTag baseTag;
    private int typeMask = 96;
    private static Logger logger;
    private ElementSection currentSection;
    private ElementWorksheet currentWorksheet;
    private ElementMarkEnd markEnd;
    private CheckableElement checkable;
    private DocumentPosition startPosition = new DocumentPosition();
    private DocumentPosition currentPosition = startPosition;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private RecorderDataSource recorder;
    private boolean active = false;
    private ElementMark mark = null;
    private ElementDeque xmlElements;
    private TagStack tagStack = new TagStack();

    /**
     * Processes a switch tag: evaluates the case tags in order until one matches or the end of the switch is reached.
     *
     * @param cursor a pointer to the current element being processed.
     * @param tag tag we are processing.
     * @return pointer to next element to process.
     * @throws DataSourceException
     * @throws TagException
     */
    private ElementCursor processSwitch(ElementCursor cursor, SwitchTag tag)
            throws DataSourceException, TagException {
        // Remember the first paragraph and char in the current output list, stopping at a table.
        // They are only used if no case matches.
        ElementPara b = null;
        ElementChar ch = null;
        ElementList elements = this.outputStack.currentList();
        for (Element e : (Iterable<Element>) elements) {
            if (e instanceof ElementPara) {
                b = (ElementPara) e;
                if (ch != null)
                    break;
            }
            if (e instanceof ElementChar) {
                ch = (ElementChar) e;
                if (b != null)
                    break;
            }
            if (e instanceof ElementTable)
                break;
        }

        boolean containsValue = markCursor(cursor);
        tagStack.beginTag(tag, false);

        String sel = tag.getNode();
        Object arg = null;
        if (!sel.equals(""))    // with no node each case is tested for a true value
        {
            HashMap map = new HashMap();
            map.put("select", sel);
            map.put("datasource", tag.getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, map, 0, false);
            try {
                // The failure is logged and rethrown, so the caller still sees it.
                arg = dataSources.findNode(tag.getDatasource()).getOut(tagOut, dataSources.toArray(), locale, getMacroState());
            } catch (DataSourceException e) {
                logger.warn("processSwitch", e);
                throw e;
            }
        }

        // write out xml
        XmlElementBuilder row = createXmlElement(tag, null);
        // createXmlElement may return null; then no xml is written. The value attribute is added
        // only when the select produced one.
        if (row != null) {
            if (arg != null)
                row.setAttribute("value", arg.toString());
            xmlElements.add(row);
        }

        boolean processed = false;
        for (;;) // go until switch end
        {
            BaseTag tagp = nextTag(tag, cursor, containsValue);
            if (tagp instanceof EndSwitchTag) {
                tagStack.endTag();
                break;
            }
            if (!(tagp instanceof CaseTag))
                continue;

            // The datasource must agree only when the switch has a select, because the case is
            // read from the switch's datasource.
            if ((!sel.equals("")) && (!tag.getDatasource().equals(((CaseTag) tagp).getDatasource())))
                throw new TagException(10, "Case tag must have same datasource as switch tag", tagp);
            // A case with defaultCase true, on or yes (any letter case) matches without being
            // evaluated. The loop stops at the first match, so a default case placed before others
            // wins even if a later case would match.
            String bTemp = ((CaseTag) tagp).getAttribute("defaultCase");
            if ((bTemp != null) && (!bTemp.equals("")) && (bTemp.toLowerCase().equals("true")
                || bTemp.toLowerCase().equals("on") || (bTemp.toLowerCase().equals("yes")))) {
                processed = true;
                break;
            }
            HashMap map = new HashMap();
            map.put("select", ((CaseTag) tagp).getNode());
            map.put("datasource", ((CaseTag) tagp).getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, map, 0, false);

            Object arg2;
            try {
                arg2 = dataSources.findNode(tag.getDatasource()).getOut(tagOut, dataSources.toArray(), locale, getMacroState());
            } catch (DataSourceException e) {
                logger.warn("processSwitch", e);
                throw e;
            }
            // With a select, a case matches when its value equals the switch's value.
            if (!sel.equals("")) {
                if (arg.equals(arg2)) {
                    processed = true;
                    break;
                }
                continue;
            }
            // Without a select, a case matches on a truthy value. Null never matches. Boolean
            // false and integer zero fall through to the string test, which rejects "false" and
            // "0". Any other value matches.
            if (arg2 == null)
                continue;
            if ((arg2 instanceof Boolean) && (((Boolean) arg2).booleanValue())) {
                processed = true;
                break;
            }
            if ((arg2 instanceof Number) && (((Number) arg2).intValue() != 0)) {
                processed = true;
                break;
            }
            if ((arg2.toString().toLowerCase().equals("false")) || (arg2.toString().toLowerCase().equals("0")))
                continue;
            processed = true;
            break;
        }

        // A match leaves the cursor where nextTag left it, so the caller goes on with that case's
        // body.
        if (processed)
            return cursor;

        // No case matched and the switch sat in a paragraph. The paragraph and char found above
        // are put back so the content after the switch still has them to go into.
        if (b != null) {
            ElementList cur = this.outputStack.currentList();
            int v = cur.size();
            // Find where to put the restored paragraph: right after the first element that is not
            // unknown. That is index 2 for [unknown, char, ...]. An empty or all-unknown list
            // gives its size. A paragraph or table there means give up.
            ListIterator iter = cur.listIterator();
            while (iter.hasNext()) {
                Element e = (Element) iter.next();
                if (e instanceof ElementUnknown)
                    continue;
                if (e instanceof ElementPara)
                    v = -1;
                else if (e instanceof ElementTable) {
                    Checks.trap();
                    v = -1;
                } // ok, give up.
                else
                    v = iter.nextIndex();
                break;
            } // else it is mark, text, etc.
            if (v < 0) {
                return cursor;
            }
            // Nothing to restore when the input is at its end or already starts a new paragraph.
            Element e = cursor.peek();
            if ((e == null) || ((e instanceof ElementPara))) {
                return cursor;
            }

            cur.insertElement(v, b.dup(true));
            // The char copy goes in only if the element after the new paragraph is not already a
            // char.
            if ((cur.size() < v + 2) || (!(cur.get(v + 1) instanceof ElementChar)))
                cur.insertElement(v + 1, ch.dup(true));
        }

        return cursor;
    }

    private ElementCursor processCase(ElementCursor cursor, CaseTag tagCase)
            throws TagException {
        // A case reached here follows a finished case body, so it must sit directly inside a
        // switch frame.
        if ((!this.tagStack.currentFrame().hasTag())
            || (!(this.tagStack.currentFrame().top().getTag() instanceof SwitchTag)))
            throw new TagException(26, "Case tag must be in a switch block", tagCase);
        boolean containsValue = markCursor(cursor);
        // Closes the switch frame, then skips every remaining case up to the end of the switch
        // without output.
        this.tagStack.endTag();
        for (;;) // go until switch end
        {
            BaseTag tagp = nextTag(tagCase, cursor, containsValue);
            if (tagp instanceof EndSwitchTag)
                break;
        }
        return cursor;
    }

    /**
     * Process an iterator. It moves into a new scope, and on each iteration applies the transform for the new
     * scope. When done, we move back to the prior scope again.
     *
     * @param cursor a pointer to the current element being processed.
     * @param tag the forEach tag we are processing.
     * @return a pointer to next element to process.
     * @throws DataSourceException
     * @throws TagException
     * @throws IOException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private ElementCursor processForEach(ElementCursor cursor, ForEachTag tag)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // The last table style region that contains the current cell wins. The cell index is
        // compared plus one against the region's x range.
        int lastRowCount = 0;
        int lastRow0 = 0;
        TableStyleProps fmt = null;
        if (this.outputStack.currentTable() != null) {
            for (int tblI = 0; this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI) != null; tblI++) {
                TableStyleProps tmpFmt = this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI);
                int tmpY = this.outputStack.currentRowIndex();
                int tmpX = this.outputStack.currentCellIndex();
                PointInt p0 = tmpFmt.startp;
                PointInt p1 = tmpFmt.endp;
                if ((p0.y <= tmpY) && (p1.y >= tmpY) && (p0.x <= tmpX + 1) && (tmpFmt.endp.x >= tmpX + 1))
                    fmt = tmpFmt;
            }
        }
        if (fmt != null) {
            lastRowCount = fmt.endp.y;
            lastRow0 = fmt.startp.x;
        }

        // A forEach that is not plain, inside a table, may be built through the table grid instead
        // of row by row.
        if ((!isPlainForEach(tag)) && (this.outputStack.hasTable()))
        {
            TableGrid.Result res = buildTableGrid(cursor.findTable());
            if (useTableGrid(tag, res.stack))
                return buildGridTable(cursor, res);
        }

        DataSourceIterator iter;
        try {
            iter = this.dataSources.findNode(tag.getDatasource()).iterator(tag, this.dataSources.toArray());
        } catch (DataSourceException e) {
            logger.warn("processForEach", e);
            throw e;
        }

        XmlElementBuilder row = createXmlElement(tag, null);
        if (row != null)
            row.setAttribute("count", Integer.toString(iter.getCount()));

        boolean containsValue2 = markCursor(cursor);
        // An empty result writes no xml row and no body; the iterator is closed and the input is
        // skipped to the end tag.
        if (!iter.hasNext()) // no rows, skip the loop body
        {
            iter.close();
            skipToEnd(tag, cursor, containsValue2);
            return cursor;
        }
        // The markers are read before beginForEachTag pushes the loop's frame.
        ElementPara markerPara = this.tagStack.currentFrame().markerPara();
        ElementChar markerChar = this.tagStack.currentFrame().markerChar();
        // Snapshot of the output stack before the first row. replayIteration and restoreStack use
        // it to rebuild the state between rows.
        ElementStack finalp = this.outputStack.copy();
        String breakAttr = tag.getAttribute("break");
        // An empty break attribute counts as no break.
        if ((breakAttr != null) && (breakAttr.length() == 0))
            breakAttr = null;
        String restartAttr = (String) tag.getAttributes().get("restart");
        // restart is on only for exactly "true", with no case folding.
        this.tagStack.beginForEachTag(tag, false, ((restartAttr != null) && (restartAttr.equals("true"))));
        int loopnum = tag.getLevel(); // what level we will be processing loop at (stop when get to next at that level)
        // The element the body starts at, used to tell replayIteration whether the cursor is still
        // there.
        Element e = cursor.peek();

        if (row != null) // write out xml
            this.xmlElements.add(row);

        while (iter.hasNext()) // one pass of the loop body per row
        {
            DataSourceNode data = (DataSourceNode) iter.next();
            // The row is pushed so selects in the body resolve against it. It is popped after the
            // body and before data.close().
            this.dataSources.pushNode(data, tag.getDatasource());

            if (breakAttr != null) {
                if (cursor.countTables() > 1) {
                    Checks.trap();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                boolean needBreak = true;
                // Excel breaks before every row except the first. Elsewhere, outside a table or at
                // its first cell, a break is needed only if a non-empty paragraph or a table
                // follows the last section at the top level.
                if (this.docHeader.isExcelTemplate()) {
                    needBreak = iter.getIndex() > 0;
                } else if ((!this.outputStack.isCurrentBoundary())
                    || ((this.outputStack.isCurrentBoundary()) && (this.outputStack.currentRowIndex() == 0) && (this.outputStack.currentCellIndex() == 0))) {
                    needBreak = false; // only break if there is content before this point
                    ListIterator iter2 = this.outputStack.listAt(0).listIterator(this.outputStack.listAt(0).size());
                    while (iter2.hasPrevious()) {
                        Element e2 = (Element) iter2.previous();
                        if ((e2 instanceof ElementSection))
                            break;
                        if (((e2 instanceof ElementPara)) && (!((ElementPara) e2).isEmpty())) {
                            needBreak = true;
                            break;
                        }
                        if ((e2 instanceof ElementTable))
                        {
                            Checks.trap();
                            needBreak = true;
                            break;
                        }
                    }
                }
                if (needBreak) // if we need a break before this one (ie only if not first)
                {

                    // Depth 2 or more means the loop is inside a table. The tables are closed
                    // around the break and restored from finalp afterwards.
                    boolean splitTable = cursor.depth() >= 2;
                    if ((splitTable) && (this.docHeader.isExcelTemplate()) && (!breakAttr.equals("sheet")))
                        splitTable = false; // in Excel a split table only valid in sheet
                    if (splitTable) {
                        closeTables(this.outputStack, 1);
                    }
                    if (breakAttr.equals("sheet")) {
                        String sheetName = tag.getAttribute("name");
                        if (sheetName != null)
                            sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                        if ((sheetName == null) || (sheetName.length() == 0))
                            sheetName = "Sheet1";
                        ElementWorksheet ws;
                        // A new sheet copies the current worksheet when there is one; otherwise it
                        // is built from the current section.
                        if (this.currentWorksheet != null) {
                            ws = new ElementWorksheet(this.currentWorksheet, true);
                            ws.setName(sheetName);
                            this.currentWorksheet = ws;
                        } else {
                            ws = new ElementWorksheet(this.currentSection, sheetName);
                        }
                        cursor = emitElement(cursor, ws, true);
                    } else if (this.docHeader.isExcelTemplate()) {
                        // In Excel, page, even and odd set a break after the previous row. Other
                        // values add nothing.
                        if ((breakAttr.equals("page")) || (breakAttr.equals("even")) || (breakAttr.equals("odd"))) {
                            ElementRow prevRow;
                            if (this.outputStack.isCurrentBoundary())
                                prevRow = this.outputStack.currentRow();
                            else {
                                ElementTable tbl = this.outputStack.nearestTable();
                                if ((tbl != null) && (tbl.getNumRows() > 0))
                                    prevRow = tbl.getLastRow(); // break after the last row
                                else {
                                    Checks.trap();
                                    prevRow = null;
                                }
                            }
                            if (prevRow != null) {
                                prevRow.setBreakAfter(1);
                            }
                        }
                    } else {
                        ElementSection sect;
                        // page, even and odd map to page break kinds 1, 2 and 3. Any other value
                        // is rejected.
                        if (breakAttr.equals("page")) {
                            (sect = new ElementSection(this.currentSection, true)).setPageBreak(1);
                        } else if (breakAttr.equals("even")) {
                            (sect = new ElementSection(this.currentSection, true)).setPageBreak(2);
                        } else if (breakAttr.equals("odd")) {
                            (sect = new ElementSection(this.currentSection, true)).setPageBreak(3);
                        } else {
                            Checks.trap();
                            throw new TagException(10, "Unknown value break='" + breakAttr + "'", tag);
                        }
                        for (int ii = 0; ii < 8; ii++)
                            sect.getHeader(ii).setFirst(false);
                        // An empty paragraph container lets the split tables merge; any other
                        // container is closed first.
                        if ((splitTable) && (this.outputStack.currentContainer() != null)) {
                            ElementContainer prevP = this.outputStack.currentContainer();
                            if ((prevP instanceof ElementPara)) {
                                if (((ElementPara) prevP).isEmpty())
                                    this.outputStack.mergeTables();
                                else {
                                    Checks.trap();
                                    this.outputStack.addElement(prevP.createElementEnd());
                                }
                            } else {
                                Checks.trap();
                                this.outputStack.addElement(prevP.createElementEnd());
                            }
                        }
                        this.outputStack.addElement(sect);
                        this.currentSection = sect;

                        if (splitTable) {
                            cursor = emitElement(cursor, this.tagStack.currentFrame().markerPara().duplicate(0, 0), true);
                            cursor = emitElement(cursor, this.tagStack.currentFrame().markerChar().duplicate(0, 0), true);
                        }
                    }

                    if (splitTable) {
                        restoreStack(this.outputStack, finalp, cursor);
                    }
                } else if ((breakAttr.equals("sheet")) && (this.currentWorksheet != null)) // first row: just change the sheet name
                {
                    String sheetName = tag.getAttribute("name");
                    if (sheetName != null)
                        sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                    if ((sheetName != null) && (sheetName.length() > 0)) {
                        this.currentWorksheet.setName(sheetName); // change name of current sheet
                    }
                }
            }

            // In a worksheet the loop's cell range starts at the nearest table's current row and
            // cell. Its end is set after the body.
            ElementWorksheet.CellRange range = null;
            if (this.currentWorksheet != null) {
                int tableLevel = this.outputStack.nearestTable().getLevel();
                range = this.currentWorksheet.addForEach(this.outputStack.rowIndexAt(tableLevel), this.outputStack.cellIndexAt(tableLevel));
            }

            // walk a copy of the cursor through the loop body
            ElementCursor cursorCopy = cursor.copy();
            while ((cursorCopy != null) && (cursorCopy.hasNext()))
                cursorCopy = cursorCopy.next().accept(this, cursorCopy, loopnum);
            if (iter.hasNext())  // only replay if more to do
            {
                replayIteration(finalp, cursor, markerPara, markerChar, isAtElement(cursor, e));
                // Later passes begin with restart set on the loop's tag.
                this.tagStack.currentTag().setRestart(true);
            }
            this.dataSources.popNode();

            data.close();

            // The range end is the last cell the body wrote, one step back from the current
            // position. Row 3, cell 0 steps back to row 2 and that row's last cell index; row 0,
            // cell 0 stays as it is.
            if (range != null) {
                int tableLevel = this.outputStack.nearestTable().getLevel();
                int x = this.outputStack.rowIndexAt(tableLevel);
                int y = this.outputStack.cellIndexAt(tableLevel);
                if (y > 0)
                    y--;
                else if (x > 0) {
                    x--;
                    y = this.outputStack.nearestTable().getRow(x).getNumCells() - 1;
                }
                if (fmt != null) {
                    PointInt p1 = fmt.endp;
                    // p1 is the same object as fmt.endp, so the second setLocation below already
                    // sees the row just set here.
                    fmt.endp.setLocation(p1.x, x);
                    if (lastRow0 < y) {
                        fmt.endp.setLocation(y + 1, p1.y);
                    }
                }
                range.setEnd(x, y);
            }
        }
        // Removes the last xml element only when more than one is present.
        if ((row != null) && (this.xmlElements != null) && (this.xmlElements.size() > 1)) {
            this.xmlElements.popLast();
        }
        if (this.outputStack.currentTable() != null) {
            for (int tblI = 0; this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI) != null; tblI++) {
                TableStyleProps tmpFmt = this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI);
                PointInt p0 = tmpFmt.startp;
                PointInt p1 = tmpFmt.endp;
                // Style regions starting at or below the matched region's old end row are shifted
                // down by how far that region grew. An end row moving from 4 to 9 moves each later
                // region down 5 rows.
                if ((p0.y >= lastRowCount)) {
                    if (fmt != null) {
                        tmpFmt.startp.setLocation(p0.x, p0.y + fmt.endp.y - lastRowCount);
                        tmpFmt.endp.setLocation(p1.x, p1.y + fmt.endp.y - lastRowCount);
                    }
                }
            }
        }


        this.tagStack.endTag();

        // find our end tag, return it - so walker can continue.
        while (cursor.hasNext()) {
            e = cursor.next();
            BaseTag tagEnd = (e instanceof BaseTag) ? (BaseTag) e : null;
            if ((e instanceof Tagged))
                tagEnd = ((Tagged) e).getTag();
            if ((tagEnd != null) && (tagEnd.getXmlType() == 2) && (tagEnd.getLevel() == loopnum)) {
                markCursor(cursor);
                iter.close();
                return cursor;
            }
        }
        iter.close();
        // Reached only when the input ends without this loop's end tag.
        AssertException._assert(false);
        return cursor;
    }

    /**
     * Does an OUT string by looking up the data and converting it to a string. If isSelect is true then the text is a
     * select string; otherwise it is a literal value.
     *
     * @param select Text to process.
     * @param datasource Name of the datasource.
     * @param isSelect True if what to process is a select.
     * @return The resulting string.
     * @throws DataSourceException
     */
    private String psuedoOut(String select, String datasource, boolean isSelect) throws DataSourceException {
        // Empty text returns "" without a lookup.
        if (select.length() == 0)
            return "";
        Map map = new HashMap();
        if (isSelect)
            map.put("select", select);
        else
            map.put("value", select);
        // The datasource key is set only when it is non-empty.
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tagOut = new OutTag(map, true, false);
            Object obj = this.dataSources.findNode(datasource).getOut(tagOut, this.dataSources.toArray(), Locale.getDefault(), getMacroState());
            // Dates use the yyyy-MM-dd'T'HH:mm:ss.SSS pattern before formatText; other values use
            // toString.
            String data = obj instanceof Date ? dateFormat.format((Date) obj) : obj.toString();
            if (data != null)
                data = tagOut.formatText(data, null, locale, false).getText();
            return data;
        } catch (TagException e) {
            logger.warn("psuedoOut", e);
            // A tag error is rethrown as a DataSourceException so callers handle one kind of
            // failure.
            throw new DataSourceException(e.getMessage(), e, 0);
        }
    }

    /**
     * Rebuilds the current output table from the table grid: clears its rows, processes every cell of the grid, pads
     * short rows with copies of their last cell and closes the table.
     *
     * @param cursor a pointer to the current element being processed.
     * @param res the table grid.
     * @return pointer to next element to process.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private ElementCursor buildGridTable(ElementCursor cursor, TableGrid.Result res)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // delete all the current rows from the output table
        final ElementTable tbl = this.outputStack.currentTable();
        // The table is rebuilt from the grid, so all rows already output are dropped first.
        tbl.deleteRows(0, tbl.getNumRows());

        TableGrid.Walker walker = new TableGrid.ArrayWalker(res.cells);
        TableGrid.Step step = new TableGrid.Step(walker, null, -1, -1);

        while (walker.hasNext()) {
            step = processGridCell(cursor, step, res);
            walker = step.walker;
        }

        // Row 0's cell count is the target width. Shorter later rows are padded with copies of
        // their last cell.
        int maxcol = tbl.getRow(0).getNumCells();
        for (int cx = 1; cx < tbl.getNumRows(); cx++) {
            while (tbl.getRow(cx).getNumCells() < maxcol) {
                outputStack.setCurrentSpan(cx, -1);
                this.tagStack.currentFrame().nextCell();
                ElementCell cell = new ElementCell(tbl.getRow(cx).getCell(tbl.getRow(cx).getNumCells() - 1), false, true);
                this.outputStack.addElement(cell);
            }
        }
        // The end element is added here, after the padding, so the padding cells land inside the
        // table.
        this.outputStack.addElement(new ElementTableEnd(tbl));
        return cursor.asCopy();
    }

    /**
     * Processes the next cell of the table grid: places it in the output table (unless its row is removed) and applies
     * its elements, handing a forEach in it to processNestedForEach.
     *
     * @param cursor a pointer to the current element being processed.
     * @param prev the step of the previous cell.
     * @param res the table grid.
     * @return the step for the next cell.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private TableGrid.Step processGridCell(ElementCursor cursor, TableGrid.Step prev, TableGrid.Result res)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        int oldCursor = 0;
        if (prev.walker.rowIndex != -1)
            oldCursor = prev.walker.current().row;

        TableGrid.Cell cur = (TableGrid.Cell) prev.walker.next();
        int cellIndex = cur.row;
        int tableIndex = cur.column;

        ElementTable inTable = cursor.topTable();
        ElementTable outTable = this.outputStack.currentTable();

        ElementDeque stack = res.stack;
        TableGrid.Walker walker = prev.walker;
        Boolean[] removeTags = res.removeTags;
        TableGrid.Cell[][] cells = res.cells;

        // prev.row and prev.column count output positions. The first cell is (0,0), a new grid row
        // moves to the next row at column 0, and anything else is the next column.
        if (prev.row == -1) {
            prev.column = 0;
            prev.row = 0;
        } else if (oldCursor != cellIndex) {
            prev.row += 1;
            prev.column = 0;
        } else
            prev.column += 1;

        // Cells of removed rows are not placed, and their elements below are walked without being
        // applied.
        if (!removeTags[cellIndex]) {
            // at a new row, add the row to outTable
            if (prev.row >= outTable.getNumRows())
                addTableRow(inTable, cellIndex);

            addGridCell(cells, cellIndex, tableIndex, prev.row, prev.column, false, true);
        }

        ElementCursor saved2 = new ElementCursor(cells[cellIndex][tableIndex].elements);
        while (saved2.hasNext()) {
            Element e = saved2.peek();
            // processNestedForEach also applies what follows the forEach, so this loop stops after
            // handing it over.
            if (!(e instanceof ForEachTag)) {
                saved2.next();
                if (!removeTags[cellIndex])
                    saved2 = e.accept(this, saved2, 0);
                continue;
            }
            prev = processNestedForEach(cursor, cells, walker, saved2, stack, saved2, removeTags);

            if (saved2.hasNext())
                saved2.next();
            break;
        }
        cur.done = true;
        return prev;
    }

    /**
     * Iterates the forEach the cursor is at, then applies the elements that follow it, handing a further forEach to a
     * recursive call.
     *
     * @param cursor a pointer to the current element being processed.
     * @param cells the cells of the table grid.
     * @param walker the walker over the grid cells.
     * @param saved cursor at the forEach tag.
     * @param stack the grid's element deque.
     * @param saved2 cursor of the enclosing cell.
     * @param attributes per grid row, true if its tags are removed.
     * @return the step for the next cell.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private TableGrid.Step processNestedForEach(ElementCursor cursor, TableGrid.Cell[][] cells, TableGrid.Walker walker, ElementCursor saved, ElementDeque stack, ElementCursor saved2,
                                      Boolean[] attributes)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        TableGrid.Step step = iterateGridForEach(cursor, cells, walker, saved, stack, attributes);

        TableGrid.Walker walker2 = step.walker;
        ElementCursor after = step.cursor;
        ElementCursor afterCopy = after.copy();
        for (; afterCopy.hasNext(); ) {
            Element e = afterCopy.peek();
            if (e instanceof ForEachTag) {
                // A further forEach recurses, and its step replaces this one.
                step = processNestedForEach(cursor, cells, walker2, afterCopy, stack, after, attributes);
                break;
            }
            afterCopy.next();
            // Elements after a forEach are applied only while the walker's current row is not
            // removed.
            if (!attributes[walker2.rowIndex])
                afterCopy = e.accept(this, afterCopy, 0);
        }
        return step;
    }

}
