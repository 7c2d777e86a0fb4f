package layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaList;
import net.evsavo.document.PointInt;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ColumnAutoWidth;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.CellReferences;
import net.evsavo.util.StringUtil;
import net.evsavo.util.SheetCalculator;
import net.evsavo.xmlreport.FormattedText;
import net.evsavo.xmlreport.ParaFormatter;
import net.evsavo.xmlreport.ElementProcessor;

import org.apache.log4j.Logger;

/**
 * Prepares the element tree of a report for output. It replaces tags, trims the end of the report, removes hidden
 * sheet content, copies table borders into the cells, links textboxes, builds the table of contents and index,
 * calculates table widths, splits tables too wide for the page and sets list bullets.
 */
class ReportLayout implements TextMeasurer
{
    /**
     * The document this is for.
     */
    private Document document;

    private ReportContext context;

    /**
     * The tocIndexBuilder referenced while building.
     */
    private TocIndexBuilder tocIndexBuilder;

    /**
     * The currently active char prop.
     */
    private ElementChar currentChar;

    /**
     * true if we should check if the fonts have the necessary glyphs for the text.
     */
    private boolean checkGlyphs = true;

    /**
     * Set at first instance of check.for.glyphs property set to off to prevent printing out on each item.
     */
    private static boolean warnedGlyphsOff = false;

    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger(ReportLayout.class);

    /**
     * Constructor.
     *
     * @param document The document for this report.
     * @param context  The report context for this report.
     */
    public ReportLayout(Document document, ReportContext context)
    {
        this.document = document;
        this.context = context;

        String checkGlyphs = EvsavoWrapper.getProperty("check.for.glyphs");
        if (checkGlyphs != null)
        {
            // The property value is trimmed and matched without regard to case. Any value other
            // than off leaves glyph checking on.
            checkGlyphs = checkGlyphs.toLowerCase().trim();
            if (checkGlyphs.equals("off"))
            {
                this.checkGlyphs = false;
                if (!warnedGlyphsOff)
                {
                    // The flag is static, so the message is logged once per loaded class, not once
                    // per report.
                    warnedGlyphsOff = true;
                    logger.info(
                            "check.for.glyphs turned off. Fonts will not be checked to verify they have the necessary glyphs.");
                }
            }
        }

    }

    /**
     * Performs the heavy duty layout processing.
     *
     * @throws java.io.IOException if any.
     * @throws TagException        if any.
     */
    void layout() throws IOException, OutputLimitationException, TagException, WordMLException
    {
        // Trimming runs first, so removed trailing paragraphs and sections never reach the passes
        // below.
        trimReportEnd();
        // 9 is the report type that keeps hidden sheet content
        if (document.getHeader().isExcelTemplate() && (context.getReport().getReportType() != 9))
            removeHiddenSheetContent();

        tocIndexBuilder = new TocIndexBuilder(context);

        ElementProcessor processor = new ElementProcessor(context);
        ArrayList<ElementTextbox> arrTextbox = new ArrayList<ElementTextbox>();
        // pass 1: prepare each element.
        for (ElementCursor cursor = new ElementCursor(document); cursor.hasNext(); )
        {
            Element element = cursor.next();
            if (element instanceof ElementChar)
                currentChar = (ElementChar) element;
            replaceTag(cursor, element);
            // move breaks to the root.
            Document.moveBreakToRoot(cursor, element);

            collapseTrailingEmptyPara(element);

            if (checkGlyphs)
                adjustTextFont(element);

            if (element instanceof ElementTable)
            {
                ElementTable table = (ElementTable) element;
                copyTableBordersToCells(table);

                table.calculateNumHeaderRows();
            }

            processor.process(element);
            tocIndexBuilder.processElement(element);
            if (element instanceof ElementTextbox)
                arrTextbox.add((ElementTextbox) element);
        }

        // pass 2: link the textboxes once all of them are known.
        for (ElementTextbox current : arrTextbox)
        {
            ElementTextbox oNext = null;
            if (current.getNextTextbox().isSet())
            {
                String id = current.getNextTextbox().getValue();
                // Linked ids may start with '#', which is stripped before matching. The first
                // textbox with that id wins.
                if (id.startsWith("#"))
                    id = id.substring(1);
                for (ElementTextbox cur2 : arrTextbox)
                {
                    if (cur2.getId().getValue().equals(id))
                    {
                        oNext = cur2;
                        break;
                    }
                }
            	if (oNext == null)
            		Checks.trap();
            	else
            	{
                    // Links are set in both directions. When no textbox matches, neither link is
                    // set.
                    current.setLinkNextTextbox(oNext);
                    oNext.setLinkPrevTextbox(current);
            	}
            }
        }

        // The pending heading is flushed before the table of contents and index are built, so the
        // last heading is included.
        tocIndexBuilder.flushHeading();
        tocIndexBuilder.buildTocAndIndex();

        // Min and max widths are computed at each table end, which comes after all of the table's
        // content. A nested table reaches its end before the table that contains it.
        for (ElementCursor cursor = new ElementCursor(document); cursor.hasNext(); )
        {
            Element element = cursor.next();
            if (!(element instanceof ElementTableEnd))
                continue;

            ElementTableEnd tableEnd = (ElementTableEnd) element;
            ElementTable table = tableEnd.getTable();

            // For Excel, no block width is used. For Word, it is the width of the containing block.
            int tableWidth;
            if (document.getHeader().isExcelTemplate())
                tableWidth = 0;
            else
                tableWidth = cursor.blockWidth();

            table.calculateMinMax(this, tableWidth);
        }

        for (ElementCursor cursor = new ElementCursor(document); cursor.hasNext(); )
        {
            Element element = cursor.next();
            if (!(element instanceof ElementTable))
                continue;

            ElementTable table = (ElementTable) element;

            if (document.getHeader().isExcelTemplate())
            {
                // For Excel, the width is the sum of the column widths.
                int tableWidth = 0;
                for (ColumnAutoWidth columnWidth : table.getColumnAutoWidths())
                {
                    tableWidth += columnWidth.getColumnWidth();
                }
                // For Excel there is no upper limit on the width.
                table.calculateWidthTwips(tableWidth, Integer.MAX_VALUE);
            }
            else
            {
                // For Word, the width comes from the block containing the table.
                int tableWidth = cursor.getLevel(cursor.getDepth() - 2).getBlockWidth(cursor.getSection2());

                // if anything was modified, the table width stands, otherwise the whole paper width is allowed.
                int currentTableWidth;
                if (cursor.anyDirty())
                    currentTableWidth = tableWidth;
                else
                    currentTableWidth = cursor.getSection2().getPaperWidth().getValue();

                table.calculateWidthTwips(tableWidth, currentTableWidth);
            }
        }

        // The document is validated after all of the restructuring above.
        DocumentValidator.validate(document);
    }

    /**
     * Switches the active font to one that has the glyphs for the text, if needed.
     *
     * @param element The current element to check for chars of text.
     */
    private void adjustTextFont(Element element)
    {
        if (!(element instanceof ElementText))
            return;

        // there may be no char props before the text.
        if (currentChar == null)
            return;

        ElementText elementText = (ElementText) element;
        String newFont = context.getWi().getFontForText(currentChar.getFontName(), elementText.getText());
        // This changes the shared char props, so any text that follows under them uses the new
        // font too.
        if (!newFont.equals(currentChar.getFontName()))
            currentChar.setFontName(newFont);
    }

    /**
     * Collapses an empty paragraph that ends a cell right after a table.
     *
     * @param element The element we are testing/adjusting.
     */
    private void collapseTrailingEmptyPara(Element element)
    {
        if (!(element instanceof ElementCell))
            return;

        ElementCell cell = (ElementCell) element;
        ElementList body = cell.getBody();
        // The paragraph is collapsed only when the cell body has at least two elements, the last
        // one is a paragraph and the one before it is a table.
        if ((body.size() < 2) || !(body.getTail() instanceof ElementPara) || !(body.get(body.size() - 2) instanceof ElementTable))
            return;
        ElementPara para = (ElementPara) body.getTail();
        if (para.isEmpty())
            para.setCollapsed(true);
    }

    /**
     * Splits wide tables, updates the table of contents and index page numbers and sets the list bullets.
     */
    void applyListBullets()
    {
        // Wide tables are split before page numbers and bullets are updated.
        splitWideTables();
        tocIndexBuilder.updatePageNumbers();
        // listLevels maps a list id to its per-level counters. It is shared by all paragraphs in
        // document order, so numbering continues across the whole document.
        HashMap<Integer, int[]> listLevels = new HashMap<Integer, int[]>();
        // set the bullet of each list paragraph that does not continue from a previous page.
        for (ElementCursor cursor = new ElementCursor(document); cursor.hasNext(); )
        {
            Element element = cursor.next();

            if (element instanceof ElementPara)
            {
                ElementPara para = (ElementPara) element;
                // A list index of -1 means the paragraph is not in a list. A paragraph that
                // continues from a previous page is skipped, so it is not numbered twice.
                if ((para.getListIndex().getValue() != -1) && (para.getPreviousPage() == null))
                {
                    ParagraphLayout.advanceListNumber(document.getHeader(), para, listLevels);
                    ParaList list = document.getHeader().getListByIndex(para.getListIndex().getValue());
                    int listEntry[] = listLevels.get(list.getId());

                    String bullet = document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue())
                            .getBullet(listEntry, true, para.getProps().getBidi().getValue());
                    para.setBullet(bullet);
                }
            }
        }

        DocumentValidator.validate(document);
    }

    /**
     * Removes empty paragraphs (and blank ones if report.trim is end.blank) and sections from the end of the body.
     */
    private void trimReportEnd()
    {
        String reportTrim = EvsavoWrapper.getProperty("report.trim");
        int trim = 0;
        if (reportTrim != null)
        {
            // The values are matched exactly and are case sensitive. Any other value leaves trim
            // at 0, and nothing is removed.
            if (reportTrim.equals("end.whitespace"))
                trim = 1;
            else if (reportTrim.equals("end.blank"))
                trim = 2;
        }
        if (trim > 0)
        {
            ElementList body = document.getBody();
            // At least one element always stays in the body. Trimming stops at the first tail
            // element that cannot be removed.
            while (body.size() > 1)
            {
                Element element = body.getTail();
                if (((element instanceof ElementPara) && ((ElementPara) element).isEmpty()) ||
                        (element instanceof ElementSection))
                {
                    Checks.trap();
                    body.removeTail();
                }
                else if ((trim == 2) && (element instanceof ElementPara))
                {
                    Checks.trap();
                    ElementList paraBody = ((ElementPara) element).getElementBody();
                    // In end.blank mode a paragraph is removed only when it holds exactly one char
                    // props element followed by text that is all whitespace.
                    if ((paraBody.size() != 2) || !(paraBody.getHead() instanceof ElementChar) || !(paraBody.getTail() instanceof ElementText))
                        return;
                    Checks.trap();
                    ElementText eTxt = (ElementText) paraBody.getTail();
                    if (eTxt.getText().trim().length() != 0)
                        return;
                    Checks.trap();
                    body.removeTail();
                }
                else
                    return;
            }
        }
    }

    /**
     * Removes hidden and non printing sheets and the hidden rows and columns of the sheets, as the hidden mode asks.
     */
    private void removeHiddenSheetContent()
    {
        for (Iterator it = document.getBody().iterator(); it.hasNext(); )
        {
            Element element = (Element) it.next();
            if (!(element instanceof ElementWorksheet))
                continue;
            ElementWorksheet eWorksheet = (ElementWorksheet) element;

            // remove if we don't want hidden sheets
            if (eWorksheet.isHidden() && (((context.getReport().getHiddenMode() & 2) == 0)))
            {
                Checks.trapIf(eWorksheet.isHidden());
                Checks.trapIf(!eWorksheet.getPrintPage().getValue());
                Checks.trap();
                it.remove();
                if (it.hasNext())
                {
                    it.next();
                    it.remove();
                }
            }

            // remove if we don't want sheets that are not printed.
            else if (!eWorksheet.getPrintPage().getValue() && ((context.getReport().getHiddenMode() & 1) == 0))
            {
                Checks.trapIf(eWorksheet.isHidden());
                Checks.trapIf(!eWorksheet.getPrintPage().getValue());
                Checks.trap();
                it.remove();
                if (it.hasNext())
                {
                    it.next();
                    it.remove();
                }
            }
        }

        // When the hidden mode value includes 4, hidden rows and columns are kept.
        if ((context.getReport().getHiddenMode() & 4) == 0)
        {
            ElementWorksheet nextWs = null;
            int sheetIx = -1;
            for (Element element : document.getBody())
            {
                if (element instanceof ElementWorksheet)
                {
                    sheetIx++;
                    nextWs = (ElementWorksheet) element;
                    continue;
                }

                if (!(element instanceof ElementTable))
                {
                    Checks.trap();
                    continue;
                }

                ElementTable table = (ElementTable) element;
                // nextWs is the last worksheet before this table in the body.
                PointInt topLeft = nextWs.getTopLeftCell();

                // get the print area, if there is one.
                CellReferences.Cell[] printArea = null;
                // When the hidden mode value includes 8, the print area is ignored.
                if ((context.getReport().getHiddenMode() & 8) == 0)
                {
                    ElementWorkbook.DefinedName printAreaNm = document.getHeader().getWorkbook().getDefinedNameBySheetId("_xlnm.Print_Area", sheetIx);
                    if (printAreaNm != null)
                    {
                        printArea = SheetCalculator.parseRange(printAreaNm.getValue());
                        // Only a range that parses to exactly two cells is used as the print area.
                        if (printArea.length != 2)
                            printArea = null;
                    }
                }

                ElementWorksheet.ColWidth[] cols;
                if (topLeft != null)
                {
                    // remove any hidden rows and columns.
                    cols = table.deleteHiddenRowsAndColumns(nextWs.getySplit(), topLeft.y - nextWs.getySplit(), nextWs.getxSplit(), topLeft.x - nextWs.getxSplit(), nextWs.getCols(), printArea);
                }
                else
                    cols = table.deleteHiddenRowsAndColumns(0, 0, 0, 0, nextWs.getCols(), printArea);

                // The sheet's column widths are replaced by those returned for the table's
                // remaining columns.
                nextWs.setCols(cols);
            }
        }

    }

    /**
     * Makes sure the border on the table is reflected inside the cells.
     *
     * @param table The table that should have the borders move inside itself.
     */
    private void copyTableBordersToCells(ElementTable table)
    {
        // A table with no rows has no borders to copy.
        if (table.getNumRows() == 0)
            return;

        // left and right borders of every row.
        for (int iy = 0; iy < table.getNumRows(); iy++)
        {
            ElementRow row = table.getRow(iy);
            if (row.getNumCells() == 0)
                continue;

            ElementCell cell = row.getCell(0);
            // The left border is copied only when the row has no leading gap, that is, when its
            // first cell sits at the table edge. A border set on the cell itself always wins.
            if (!cell.getProps().getBorder().getLeft().isSet() && (row.getProps().getCellsBefore() == 0) && (row.getProps().getTwipsBefore() == 0))
                cell.getProps().getBorder().getLeft().assign(table.getProps().getBorder().getLeft(), 143);

            cell = row.getCell(row.getNumCells() - 1);
            if (!cell.getProps().getBorder().getRight().isSet() && (row.getProps().getCellsAfter() == 0) && (row.getProps().getTwipsAfter() == 0))
                cell.getProps().getBorder().getRight().assign(table.getProps().getBorder().getRight(), 143);
        }

        // top border of the first row.
        ElementRow row = table.getRow(0);
        for (int ix = 0; ix < row.getNumCells(); ix++)
        {
            ElementCell cell = row.getCell(ix);
            if (cell.getProps().getBorder().getTop().isSet())
                continue;
            // In a single-row table, that row gets both the top and the bottom border.
            cell.getProps().getBorder().getTop().assign(table.getProps().getBorder().getTop(), 143);
        }

        // bottom border of the last row.
        row = table.getRow(table.getNumRows() - 1);
        for (int ix = 0; ix < row.getNumCells(); ix++)
        {
            ElementCell cell = row.getCell(ix);
            if (cell.getProps().getBorder().getBottom().isSet())
                continue;
            cell.getProps().getBorder().getBottom().assign(table.getProps().getBorder().getBottom(), 143);
        }
    }

    /**
     * Replaces a tag by its output form: a link, a content control, an AUTOTEXTLIST field or plain text.
     *
     * @param cursor  The current cursor.
     * @param element The current element
     * @throws TagException if any.
     */
    private void replaceTag(ElementCursor cursor, Element element) throws TagException
    {
        // if the Tagged interface is implemented, we can have a tag even after in populated
        BaseTag tag = (element instanceof BaseTag) ? (BaseTag) element : null;
        // A Tagged element counts as a tag only while it is not yet populated. Populated Tagged
        // elements that are not BaseTags are left alone.
        if ((element instanceof Tagged) && !((Tagged) element).isPopulated())
            tag = ((Tagged) element).getTag();
        if (tag == null)
            return;

        // tags written as links (4) in report type 10
        if ((context.getReport().getWriteTags() == 4) && (context.getReport().getReportType() == 10))
        {
            Checks.trap();
            String url = EvsavoWrapper.encodeURLforPPT("wrdp://" + tag.toText());
            cursor.set(new ElementLink(url, 0));
            cursor.addCurrent(new ElementText(tag.toDisplay(3)));
            cursor.addCurrent(new ElementLinkEnd());
            Checks.trap();
            return;
        }

        // This check comes after the link case and before the content control case, so output that
        // is not Word gets plain text unless the link case applied.
        if ((context.getReport().getWriteTags() == 0) || !context.getReport().isReportTypeWord())
        {
            cursor.set(new ElementText(tag.toText()));
            return;
        }

        // tags written as content controls (3) in report type 8
        if ((context.getReport().getWriteTags() == 3) && (context.getReport().getReportType() == 8))
        {
            // A Tagged element is kept as it stands in this mode, and only a BaseTag is replaced.
            if (!(element instanceof Tagged))
            {
                Checks.trap();
                cursor.set(new ElementContentControlTag(tag));
            }
            return;
        }

        StringBuilder quoteText = new StringBuilder(tag.toText());
        // have to make sure we re-escape any quotes.
        for (int ix = 0; ix < quoteText.length(); ix++)
        {
            if (quoteText.charAt(ix) != '"')
                continue;
            // Inserting at ix moves the quote to ix + 1, and the following increment keeps the
            // loop from finding the same quote again.
            quoteText.insert(ix, "\\");
            ix++; // skip the new \ so the loop moves past the current ".
        }
        // "\\t" puts a literal backslash-t switch into the field code. Tag text a"b becomes the
        // code AUTOTEXTLIST \t "a\"b".
        String fld = "AUTOTEXTLIST " + "\\t" + " \"" + quoteText.toString() + "\"";
        String disp = (tag.toDisplay(0));

        // The field takes the char props that were active when the tag was reached.
        ElementField[] fields = ElementField.safeFactory(context.getHeader(), currentChar, true, fld, new ElementText(disp));
        cursor.set(fields[0]);
    }

    /**
     * Splits the tables of page based Excel reports that are wider than the text width of their sheet into several
     * tables.
     */
    private void splitWideTables()
    {
    	if (!context.getHeader().isExcelTemplate() || !context.getReport().isPageBasedReport())
    		return;
    	
        DocumentValidator.validate(document);

        ElementWorksheet worksheet = null;
        for (ListIterator<Element> it = document.getBody().listIterator(); it.hasNext(); )
        {
            Element element = (Element) it.next();
            if (element instanceof ElementWorksheet)
            {
                worksheet = (ElementWorksheet) element;
                continue;
            }

            // we are trying to split up a table into multiples, so ignore anything but tables
            if (!(element instanceof ElementTable))
                continue;

            ElementTable table = (ElementTable) element;

            int maxWidth = worksheet.getTextWidth();
            // Only tables at least as wide as the sheet's text width are split. A width equal to
            // the text width still goes on to be split.
            if (table.getProps().getWidth().getWidthTwips() < maxWidth)
                continue;
            if (table.getNumRows() == 0)
                continue;

            // if we get here, then the table is too wide and needs to be split up.

            // cols to include in first table. 0 -> numcols-1
            int firstCol = 0;
            int firstColWidth = 0;
            // The first part always takes at least one column, even one wider than maxWidth, so a
            // single oversized column cannot stall the split. With column widths 3000, 4000, 2000
            // and maxWidth 6000, column 0 is taken, 3000 + 4000 would exceed 6000, and firstCol
            // ends at 1.
            while ((firstCol < table.getNumColumns()) && ((firstCol == 0) || ((firstColWidth + table.getColumnAutoWidth(firstCol).getColumnWidth() <= maxWidth))))
            {
                firstColWidth += table.getColumnAutoWidth(firstCol).getColumnWidth();
                firstCol++;
            }

            // The widths are copied before any columns are taken, so indices into colWidths keep
            // pointing at the original columns while the table itself shrinks.
            ArrayList<ColumnAutoWidth> colWidths = new ArrayList<ColumnAutoWidth>(table.getColumnAutoWidths());
            // x offset of the columns taken so far.
            int colIx = 0;
            // colIx is the x offset where the next part starts, 3000 in the example above.
            for (int ix = 0; ix < firstCol; ix++)
                colIx += colWidths.get(ix).getColumnWidth();

            // index into colWidths of the next column to take.
            int nextCol = firstCol;
            ArrayList<ElementTable> moreTables = new ArrayList<ElementTable>();
            // each taken part is removed from the table, so the next part always starts at firstCol.
            while (table.getNumColumns() > firstCol)
            {
                int nextColWidth = 0;
                int newCols = 0;
                int col = firstCol;
                // Each part also takes at least one column, so every pass removes columns and the
                // outer loop ends.
                while ((col < table.getNumColumns()) && ((col == firstCol) || ((nextColWidth + table.getColumnAutoWidth(col).getColumnWidth() <= maxWidth))))
                {
                    nextColWidth += table.getColumnAutoWidth(col).getColumnWidth();
                    ++col;
                    ++newCols;
                }

                ElementTable next = table.takeColumns(firstCol, newCols);
                // the last cell of each row no longer crops.
                for (int iy = 0; iy < next.getNumRows(); iy++)
                {
                    ElementRow nextRow = next.getRow(iy);
                    if (nextRow.getNumCells() > 0)
                        nextRow.getLastCell().setCrop(null);
                }

                int subTableWidth = 0;
                for (int ix = 0; ix < next.getNumColumns(); ix++)
                    subTableWidth += next.getColumnAutoWidth(ix).getColumnWidth();

                next.getProps().getWidth().setWidthTwips(subTableWidth);
                // When the width type is 'd', the stored width value is kept equal to the twips
                // width as well.
                if (next.getProps().getWidth().getType().getValue() == 'd')
                    next.getProps().getWidth().getWidth().setValue(subTableWidth);

                // shift all positions left by the width of the columns before this part.
                ElementCursor nextEnd = new ElementCursor(next, null, 0);
                while (nextEnd.hasNext())
                {
                    element = nextEnd.next();
                    if (element instanceof ElementPosition)
                    {
                        ElementPosition position = (ElementPosition) element;
                        // Each part is shifted left by the width of all columns before it. In the
                        // example the part starting at column 1 moves left by 3000 so that it
                        // starts at x 0, and the next part moves left by 7000.
                        position.setXPos(position.getXPos() - colIx);
                    }
                    else if (element instanceof ElementPara)
                    {
                        ((ElementPara) element).getRect().x -= colIx;
                    }
                    else if (element instanceof ElementCell)
                    {
                        ElementCell cell = (ElementCell) element;
                        if (cell.getCrop() != null)
                            cell.getCrop().x -= colIx;
                        if (cell.getRect() != null)
                            cell.getRect().x -= colIx;
                    }
                    else if (element instanceof ElementRow)
                    {
                        ElementRow row = (ElementRow) element;
                    }
                }
                moreTables.add(next);

                // nextCol indexes the original column order, which the copied colWidths still has,
                // even though the table's own column indices have shifted.
                for (int ix = nextCol; ix < (nextCol + newCols); ix++)
                    colIx += colWidths.get(ix).getColumnWidth();

                nextCol += newCols;
            }

            // the last cell of each row no longer crops.
            for (int iy = 0; iy < table.getNumRows(); iy++)
                table.getRow(iy).getLastCell().setCrop(null);

            int tableWidth = 0;
            for (int ix = 0; ix < table.getNumColumns(); ix++)
                tableWidth += table.getColumnAutoWidth(ix).getColumnWidth();
            table.getProps().getWidth().setWidthTwips(tableWidth);
            if (table.getProps().getWidth().getType().getValue() == 'd')
                table.getProps().getWidth().getWidth().setValue(tableWidth);

            // down then over: the split off tables follow the table.
            // otherwise: at each page break the matching rows of each split off table are moved in after the break row.
            if (worksheet.getDownThenOver().getValue())
            {
                insertSplitTables(it, moreTables);
                continue;
            }

            Checks.trap();
            int iyBase = 0;
            for (int iy = 0; iy < table.getNumRows(); iy++)
            {
                element = table.getRow(iy);
                // iyBase counts the rows since the last break, including the break row itself. If
                // rows 0 to 4 end at a break and there are two split tables, rows 0 to 4 of each
                // are inserted after row 4, one block after the other, and iy moves 10 rows
                // further on.
                iyBase++;
                if ((((ElementRow) element).getBreakAfter() == 1) ||
                        (((ElementRow) element).getBreakAfter() == 2))
                {
                    for (ElementTable curTable : moreTables)
                    {
                        table.insertRows(iy + 1, curTable.takeRows(0, iyBase));
                        iy += iyBase;
                    }
                    iyBase = 0;
                }
            }

            // Rows after the last break stay in the split tables, so those tables are still added
            // after the table.
            insertSplitTables(it, moreTables);
        }

        DocumentValidator.validate(document);
    }

    /**
     * Adds each table that still has rows, preceded by a page break, at the iterator.
     */
    private static void insertSplitTables(ListIterator it, ArrayList<ElementTable> moreTables)
    {
        for (ElementTable curTable : moreTables)
        {
            // A part whose rows were all moved into the main table gets neither a break nor a
            // table.
            if (curTable.getNumRows() == 0)
                continue;

            ElementBreak oBreak = new ElementBreak(2);
            // ListIterator.add inserts before the iterator's next element and after anything it
            // added earlier. The result is table, break, part, break, part. The outer loop in
            // splitWideTables never returns the inserted tables, so they are not checked again.
            it.add(oBreak);
            it.add(curTable);
        }
    }

    /**
     * Widths of the text, in twips.
     *
     * @param fontChar The char properties of the text.
     * @param text     The text to calculate.
     * @return Two ints, the first is the width of the widest word (minimum), the second the width of the whole text
     *         (maximum).
     * @throws IOException               if any.
     * @throws OutputLimitationException if any.
     */
    @Override
    public int[] measureTextWidths(ElementChar fontChar, String text) throws IOException, OutputLimitationException
    {
        // normalize smart quotes to plain quotes.
        text = text.replace('\u2018', '\'');
        // Curly quotes are measured as the plain quote characters.
        text = text.replace('\u2019', '\'');
        text = text.replace('\u201c', '"');
        text = text.replace('\u201d', '"');

        int min = 0;
        int max = 0;
        if (text.length() == 0)
            return new int[]{min, max};

        int fontSize = fontChar.getDisplayedFontSize();
        String fontFaceName = fontChar.getFontName();

        if (context.getReport() != null)
        {
            fontFaceName = context.getReport().adjustFontName(context.getHeader(), fontFaceName);
            fontSize = context.getReport().adjustFontSize(fontSize);
        }

        // max is the whole text, min the widest run of non whitespace.
        max = calculateWidthTwips(fontChar, text, fontSize, fontFaceName);

        int nextWord;
        // Leading whitespace is skipped, so nextWord stays 0 only when the text starts with a
        // word.
        for (nextWord = 0; (nextWord < text.length()) && StringUtil.isWhitespace(text.charAt(nextWord)); nextWord++)
        {
        }
        for (int ix = nextWord; ix < text.length(); ix++)
        {
            if (!StringUtil.isWhitespace(text.charAt(ix)))
                continue;
            // Measures the word from nextWord up to the whitespace. For "ab  cd" this measures
            // "ab", and nextWord moves past both spaces to 4.
            int newStreak = calculateWidthTwips(fontChar, text.substring(nextWord, ix), fontSize, fontFaceName);
            min = Math.max(min, newStreak);
            nextWord = ix + 1;
            while ((nextWord < text.length()) && StringUtil.isWhitespace(text.charAt(nextWord)))
                nextWord++;
            // ix is set to the start of the next word, and the for loop's increment then steps
            // past that character, which is known not to be whitespace.
            ix = nextWord;
        }

        // check for end here.
        if (nextWord == 0)
        {
            // if no spaces found, then min==max.
            min = max;
            return new int[]{min, max};
        }

        // This measures the last word. With trailing whitespace, nextWord equals the length, the
        // substring is empty and it measures as 0. The same happens for text that is all
        // whitespace, where min stays 0.
        int newStreak = calculateWidthTwips(fontChar, text.substring(nextWord, text.length()), fontSize, fontFaceName);
        min = Math.max(min, newStreak);

        return new int[]{min, max};
    }

    /**
     * Calculates the width of the text.
     *
     * @param fontChar     The font information.
     * @param text         The text to render.
     * @param fontSize     Size, in half-points
     * @param fontFaceName The name of the font to use.
     * @return How many TWIPS (1/20th pt).
     * @throws IOException               if any.
     * @throws OutputLimitationException if any.
     */
    private int calculateWidthTwips(ElementChar fontChar, String text, int fontSize, String fontFaceName) throws IOException, OutputLimitationException
    {
        // Null or empty text measures 0 without using the formatter.
        if ((text == null) || (text.length() == 0))
            return 0;

        if (fontChar == null)
        {
            Checks.trap();
            fontChar = context.getHeader().getCharProps();
        }

        ParaFormatter formatter = context.getWi().getFormatter();
        String fontName = fontFaceName;
        if (context.getReport() == null) {
            if (context.getHeader().getFont(fontFaceName) != null)
                fontName = context.getHeader().getFont(fontFaceName).getName();
        } else
            fontName = context.getReport().adjustFontName(context.getHeader(), fontFaceName);
        if (context.getReport() != null)
            fontSize = context.getReport().adjustFontSize(fontSize);

        // The font family is looked up by the face name as passed in, not by the adjusted name.
        int family = (context.getHeader().getFont(fontFaceName) != null) ? context.getHeader().getFont(fontFaceName).getFamily() : net.evsavo.document.FontAttributes.FAMILY_AUTO;
        ArrayList formats = new ArrayList();
        formats.add(new FormattedText.Format(fontChar.isBold(), fontChar.isItalic(), fontChar.getSmallCaps().getValue(),
                fontChar.getScale().getValue(), fontChar.getSpacing().getValue(), fontName, fontSize, family, fontChar.getLocale().getValue()));
        formats.add(new FormattedText.Text(text));

        formatter.setRuns(formats);
        // points to twips, plus a fixed margin.
        return (int) (formatter.layout(Integer.MAX_VALUE, false, false).getWidth() * 20.0) + 11;
    }
}
