package layout2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.PointInt;
import net.evsavo.document.TaggedElement;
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
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.TextUtil;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TableStyleApplier;
import net.evsavo.xmlreport.ValueTypes;

import org.apache.log4j.Logger;

/**
 * Lays out a document: trims the report, applies the hidden rules, writes out tags, links textboxes, calculates the
 * table widths, splits wide Excel tables across pages and assigns list bullets.
 */
public class DocumentLayouter
        implements CharWidthProvider
{
    private Document document;

    private ReportContext reportContext;

    private TocIndexBuilder tocIndexBuilder;

    /**
     * Current char tag we are at - lets us know current font, etc.
     */
    private ElementChar currentChar;

    /**
     * if true check each char object to see if a suitable font substitution was found for its font.
     */
    private boolean checkGlyphs = true;

    /**
     * if true then we've already logged that we are not checking for glyphs - used to avoid logging multiple times.
     */
    private static boolean glyphWarningLogged = false;

    private static Logger logger = Logger.getLogger(DocumentLayouter.class);

    public DocumentLayouter(Document doc, ReportContext rawContext)
    {
        this.document = doc;
        this.reportContext = rawContext;

        String glyphCheck = EvsavoWrapper.getProperty("check.for.glyphs");
        // The property value is compared trimmed and ignoring case, so " OFF " also turns checking
        // off.
        if ((glyphCheck != null) && glyphCheck.toLowerCase().trim().equals("off"))
        {
            checkGlyphs = false;
            if (!glyphWarningLogged)
            {
                // The flag is static, so the notice is logged once per run, however many layouters
                // are built.
                glyphWarningLogged = true;
                logger.info("check.for.glyphs turned off. Fonts will not be checked to verify they have the necessary glyphs.");
            }
        }
    }

    /**
     * Lays out the document.
     *
     * @throws java.io.IOException
     */
    void layoutDocument()
            throws IOException, OutputLimitationException, TagException, WordMLException
    {
        // trim end of report.
        trimReport();

        // apply hidden rules to Excel templates.
        if (document.getHeader().isExcelTemplate() && (reportContext.getProcessReport().getReportType() != 9))
        {
        	// Excel supports hiding whole sheets.
	        applyHiddenRules();
        }

        // start the table of contents and index
        tocIndexBuilder = new TocIndexBuilder(reportContext);

        // start the table style applier
        TableStyleApplier tableStyleApplier = new TableStyleApplier(reportContext);
        List<ElementTextbox> textboxes = new ArrayList<ElementTextbox>();

        // main loop
        DocumentElementIterator dit = new DocumentElementIterator(document);
        while (dit.hasNext())
        {
            Element element = dit.next();

        	// find the current char
        	if (element instanceof ElementChar)
            {
                currentChar = (ElementChar) element;
            }

            // write out tag with instructions, etc.
            writeTag(reportContext.getProcessReport(), reportContext.getHeader(), currentChar, dit, element);

            // adjust paragraph breaks.
           Document.moveBreakToRoot(dit, element);

            // check for empty layout table cells with an empty paragraph followed by a table and collapse the empty paragraph
			collapseEmptyCellPara(element);

            // check for font substitution.
            if (checkGlyphs)
            {
            	applyFontSubstitution(element);
            }

			// copies table borders to the outer cells
        	if (element instanceof ElementTable)
            {
                ElementTable table = (ElementTable) element;
                applyTableBorders(table);

                // find table header rows after copying the table borders.
                table.calculateNumHeaderRows();
            }

	        tableStyleApplier.dispatch(element);
            tocIndexBuilder.addElement(element);

            // textboxes link after all are laid out, so track them now
            if (element instanceof ElementTextbox)
            {
                textboxes.add((ElementTextbox) element);
            }
        }

        // link each textbox to the textbox it continues into.
        for (ElementTextbox argTextbox : textboxes)
        {
            if (argTextbox.getNextTextbox().isSet())
            {
                String sid = argTextbox.getNextTextbox().getValue();
                // The target id may carry a leading "#", which the textbox ids do not have.
                if (sid.startsWith("#"))
                {
                    sid = sid.substring(1);
                }
                ElementTextbox t2 = null;
                for (ElementTextbox nextEl1 : textboxes)
                {
                    if (nextEl1.getId().getValue().equals(sid))
                    {
                        t2 = nextEl1;
                        break;
                    }
                }
                // A target id matching no textbox leaves the textbox unlinked.
                if (t2 == null)
                {
                    DebugTrace.trace();
                }
                else if (argTextbox.getReferenceId() == t2.getReferenceId())
                {
                    // same reference, nothing to do.
                }
                else
                {
                    argTextbox.setLinkNextTextbox(t2);
                    t2.setLinkPrevTextbox(argTextbox);
                }
            }
        }

        tocIndexBuilder.flushPendingEntry();
        tocIndexBuilder.buildContent();

        // calculate the column widths on each table (calculation has to be done after entire table laid out)
        dit = new DocumentElementIterator(document);
        while (dit.hasNext())
        {
            Element element = dit.next();

            if (element instanceof ElementTableEnd)
            {
				ElementTableEnd tagEnd = (ElementTableEnd) element;
				int bw = 0;
				if (!document.getHeader().isExcelTemplate())
				{
					bw = dit.blockWidth();
				}
			    tagEnd.getTable().calculateMinMax(this, bw);
            }
        }
        // calculate the layout table widths (needing the column widths).
        dit = new DocumentElementIterator(document);
        while (dit.hasNext())
        {
            Element element = dit.next();
            if (element instanceof ElementTable)
            {
                ElementTable tagTable = (ElementTable) element;
                if (document.getHeader().isExcelTemplate())
                {
                    // Calculate width.
                    int widthTwips = 0;
                    ArrayList<ColumnAutoWidth> wids = tagTable.getColumnAutoWidths();
                    for (ColumnAutoWidth wid : wids)
                    {
                        widthTwips += wid.getColumnWidth();
                    }
                    // a very large height is used.
                    tagTable.calculateWidthTwips(widthTwips, Integer.MAX_VALUE);
                }
                else
                {
                    // Word template.
                    int width = dit.levelAt(dit.depth() - 2).measureWidth(dit.getSection2());
                    int height;
                    // When the iterator has pending content, the block width is also used as the
                    // height. Otherwise the section's paper width is used.
                    if (dit.hasPending())
                    {
                        height = width;
                    }
                    else
                    {
                        height = dit.getSection2().getPaperWidth().getValue();
                    }
                    tagTable.calculateWidthTwips(width, height);
                }
            }
        }

        DocumentValidator.validate(document);
    }

    /**
     * check for font substitution.
     *
     * @param element
     */
    private void applyFontSubstitution(Element element)
    {
        if (element instanceof ElementText)
        {
        	// Text that comes before any char element is left unchanged, since there is no font to
        	// substitute.
        	if (currentChar == null)
        	{
        		return;	// no char properties seen yet.
        	}
            // could be a tab, space, etc. - need the current char to set the font override
            ElementText elementText = (ElementText) element;
            String tmpFontName = reportContext.getTextMetrics().resolveFont(currentChar.getFontName(), elementText.getText());
            // The font name is set only when substitution gives a different name.
            if (!tmpFontName.equals(currentChar.getFontName()))
            {
            	currentChar.setFontName(tmpFontName);
            }
        }
    }

	/**
	 * If the last two elements in the cell body are a table and an empty paragraph, sets the empty paragraph's collapse
	 * property to true to avoid extra vertical cell space.
	 */
	private void collapseEmptyCellPara(Element element)
	{
		if (!(element instanceof ElementCell))
		{
			return;
		}
		ElementCell cell = (ElementCell) element;
		ElementList body = cell.getBody();
		// The collapse applies only when the cell body ends with a table followed by a paragraph,
		// and only if that paragraph is empty.
		if ((body.size() < 2) || !(body.getLastElement() instanceof ElementPara) || !(body.get(body.size() - 2) instanceof ElementTable))
		{
			return;
		}
		ElementPara lastPara = (ElementPara) body.getLastElement();
		if (lastPara.isEmpty())
		{
			lastPara.setCollapsed(true);
		}
	}

	/**
     * Splits wide Excel tables across pages, updates the page numbers and assigns the list bullets of the paragraphs.
     */
    void applyListBullets()
    {
        // Splitting comes first because it adds pages and breaks before the page numbers are
        // updated.
        splitWideTables();

	    tocIndexBuilder.updatePageNumbers();

        // Counters are keyed by list id and shared across the whole walk, so numbering carries on
        // from one paragraph of a list to the next.
        HashMap<Integer, int[]> listnums = new HashMap<Integer, int[]>();

        // main loop
        DocumentElementIterator dit = new DocumentElementIterator(document);
	    while (dit.hasNext())
        {
            Element objectSrc = dit.next();
            if (!(objectSrc instanceof ElementPara))
            {
            	continue;
            }
            ElementPara para = (ElementPara) objectSrc;

            // deal with list numbers
            if (para.getListIndex().getValue() == -1 || para.getPreviousPage() != null)
            {
            	continue;
            }
	        ParagraphLayout.advanceListNumber(document.getHeader(), para, listnums);
	        ParaList list = document.getHeader().getListByIndex(para.getListIndex().getValue());
	        para.setBullet(document.getHeader()
                .getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue())
                .getBullet(listnums.get(new Integer(list.getId())), true, para.getProps().getBidi().getValue()));

        }

        DocumentValidator.validate(document);
    }

    /**
     * Trims whitespace/blank paragraphs from the end of the document.
     */
    private void trimReport()
    {
        String trim = EvsavoWrapper.getProperty("report.trim");
        int trimMode = 0;
        // Only "end.whitespace" (1) and "end.blank" (2) trim. A missing or other value leaves the
        // report as is.
        if (trim != null)
        {
            if (trim.equals("end.whitespace"))
            {
                trimMode = 1;
            }
            else if (trim.equals("end.blank"))
            {
                trimMode = 2;
            }
        }
        if (trimMode <= 0)
        {
            return;
        }
        // The report must have at least one element remaining.
        ElementList body = document.getBody();
        // The loop stops with one element left, so the body is never emptied.
        while (body.size() > 1)
        {
            Element elem = body.getLastElement();
            // Empty paragraphs and sections are always trimmed.
            if (((elem instanceof ElementPara) && ((ElementPara) elem).isEmpty()) || (elem instanceof ElementSection))
            {
                DebugTrace.trace();
                body.removeLastElement();
            }
            else if ((trimMode != 2) || !(elem instanceof ElementPara))
            {
                return;
            }
            else
            {
                DebugTrace.trace();
                // If trimming blank lines, we can trim the paragraph if it contains only blank text.
                ElementList pbody = ((ElementPara) elem).getElementBody();
                // In blank mode, a paragraph is dropped only if its body is exactly a char element
                // followed by whitespace-only text. Anything else ends the trim.
                if ((pbody.size() == 2) && (pbody.getFirstElement() instanceof ElementChar) && (pbody.getLastElement() instanceof ElementText))
                {
                    DebugTrace.trace();
                    if (((ElementText) pbody.getLastElement()).getText().trim().length() == 0)
                    {
                        DebugTrace.trace();
                        body.removeLastElement();
                        continue;
                    }
                }
                break;
            }
        }
    }

    /**
     * Removes hidden or non-printing worksheets and the hidden rows and columns of the tables, depending on the hidden
     * mode.
     */
    private void applyHiddenRules()
    {
        // remove the worksheets that are hidden or not printed
        for (Iterator<Element> lst = document.getBody().iterator(); lst.hasNext();)
        {
            Element obj = lst.next();
            if (obj instanceof ElementWorksheet)
            {
                ElementWorksheet wks = (ElementWorksheet) obj;
                // Hidden-mode bit 2 keeps hidden sheets and bit 1 keeps sheets that are not
                // printed. Without the matching bit, the sheet is dropped.
                if ((wks.isHidden() && (0 == (reportContext.getProcessReport().getHiddenMode() & 2)))
                    || (!wks.getPrintPage().getValue() && (0 == (reportContext.getProcessReport().getHiddenMode() & 1))))
                {
                    DebugTrace.traceIf(wks.isHidden());
                    DebugTrace.traceIf(!wks.getPrintPage().getValue());
                    DebugTrace.trace();
            	    lst.remove();
                    // For Excel, the component must be removed, too.
                    if (lst.hasNext())
                    {
                        lst.next();
                        lst.remove();
                    }
                }
            }
        }

        // Hidden-mode bit 4 skips deleting hidden rows and columns. Bit 8 ignores the print area.
        if ((reportContext.getProcessReport().getHiddenMode() & 4) == 0)
        {
            ElementWorksheet wks = null;
            int sheetNo = -1;
            for (Element obj : (Iterable<Element>) document.getBody())
            {
                if (obj instanceof ElementWorksheet)
                {
                    wks = (ElementWorksheet) obj;
                    // sheetNo counts the worksheets left in the body from 0, and is used as the
                    // sheet id when looking up the print area.
                    sheetNo++;
                    continue;
                }
                if (!(obj instanceof ElementTable))
                {
                    DebugTrace.trace();
                    continue;
                }
                ElementTable tabDst = (ElementTable) obj;
                PointInt topLeftCell = wks.getTopLeftCell();
                CellRanges.CellRef[] cellRange = null;
                if ((reportContext.getProcessReport().getHiddenMode() & 8) == 0)
                {
                    ElementWorkbook.DefinedName defPrintArea = document.getHeader().getWorkbook().getDefinedNameBySheetId("_xlnm.Print_Area", sheetNo);
                    if (defPrintArea != null)
                    {
                        cellRange = CellRanges.parseRanges(defPrintArea.getValue());
                        // Only a print area that parses to exactly a start cell and an end cell is
                        // applied. Any other shape means no print area.
                        if (cellRange.length != 2)
                        {
                            // only a start and an end cell is used as the print area.
                            cellRange = null;
                        }
                    }
                }
                ElementWorksheet.ColWidth[] cols;
                if (topLeftCell != null)
                {
                    // Frozen panes is being used.
                    cols = tabDst.deleteHiddenRowsAndColumns(wks.getySplit(), topLeftCell.y - wks.getySplit(), wks.getxSplit(),
                            topLeftCell.x - wks.getxSplit(), wks.getCols(), cellRange);
                }
                else
                {
                    cols = tabDst.deleteHiddenRowsAndColumns(0, 0, 0, 0, wks.getCols(), cellRange);
                }
                // Update the column widths in case columns were deleted.
                wks.setCols(cols);
            }
        }
    }

    /**
     * Copies the table's left, right, top and bottom borders to the outer cells that have no such border set.
     */
    private void applyTableBorders(ElementTable tagTable)
    {
        // A table with no rows gets no borders copied. Cells that already have a border keep it.
        if (tagTable.getNumRows() == 0)
        {
            return;
        }

        for (int pRows = 0; pRows < tagTable.getNumRows(); pRows++)
        {
            ElementRow tagRow = tagTable.getRow(pRows);
            if (tagRow.getNumCells() == 0)
            {
                continue;
            }
            ElementCell tagCell = tagRow.getCell(0);
            if (!tagCell.getProps().getBorder().getLeft().isSet() && (tagRow.getProps().getCellsBefore() == 0)
                && (tagRow.getProps().getTwipsBefore() == 0))
            {
                tagCell.getProps().getBorder().getLeft().assign(tagTable.getProps().getBorder().getLeft(), 0x8f);
            }
            tagCell = tagRow.getCell(tagRow.getNumCells() - 1);
            if (!tagCell.getProps().getBorder().getRight().isSet() && (tagRow.getProps().getCellsAfter() == 0)
                && (tagRow.getProps().getTwipsAfter() == 0))
            {
                tagCell.getProps().getBorder().getRight().assign(tagTable.getProps().getBorder().getRight(), 0x8f);
            }
        }

        ElementRow rowTop = tagTable.getRow(0);
        for (int pCells = 0; pCells < rowTop.getNumCells(); pCells++)
        {
            ElementCell tagCell = rowTop.getCell(pCells);
            if (!tagCell.getProps().getBorder().getTop().isSet())
            {
                tagCell.getProps().getBorder().getTop().assign(tagTable.getProps().getBorder().getTop(), 0x8f);
            }
        }

        ElementRow rowBottom = tagTable.getRow(tagTable.getNumRows() - 1);
        for (int pCells = 0; pCells < rowBottom.getNumCells(); pCells++)
        {
            ElementCell tagCell = rowBottom.getCell(pCells);
            if (!tagCell.getProps().getBorder().getBottom().isSet())
            {
                tagCell.getProps().getBorder().getBottom().assign(tagTable.getProps().getBorder().getBottom(), 0x8f);
            }
        }
    }

    /**
     * Replaces a tag in the document with its written form: a link, a content control, a field or plain text,
     * depending on the report settings.
     *
     * @param rptFile     The report file.
     * @param docHdr      The document header.
     * @param currentChar The current char properties.
     * @param dit         The iterator positioned on the element.
     * @param element     The object to write.
     */
    public static void writeTag(ProcessReport rptFile, DocHeader docHdr, ElementChar currentChar, DocumentElementIterator dit, Element element)
            throws TagException
    {
        // get the tag if one available
        BaseTag tag = null;
        if (element instanceof BaseTag)
        {
            tag = (BaseTag) element;
        }
        // A TaggedElement gives its tag only while unpopulated. A populated one that is not itself
        // a BaseTag is left as is.
        if ((element instanceof TaggedElement) && !((TaggedElement) element).isPopulated())
        {
            tag = ((TaggedElement) element).getTag();
        }
        if (tag == null)
        {
            return;
        }
        // This is checked first, so write-tags mode 4 on report type 10 gives a link even where
        // the later branches would match.
        if ((rptFile.getWriteTags() == 4) && (rptFile.getReportType() == 10))
        {
            DebugTrace.trace();
            String id = "wrdp://" + tag.toText();
            id = EvsavoWrapper.encodeURLforPPT(id);

            // The link start, the display text and the link end are written in that order.
            dit.set(new ElementLink(id, 0));
            dit.setCurrentElement(new ElementText(tag.toDisplay(3)));
            dit.setCurrentElement(new ElementLinkEnd());
            DebugTrace.trace();
        }
        else if ((rptFile.getWriteTags() == 0) || !rptFile.isReportTypeWord())
        {
            dit.set(new ElementText(tag.toText()));
        }
        else if ((rptFile.getWriteTags() == 3) && (rptFile.getReportType() == 8))
        {
            // In this mode only plain tags become content controls. Tagged elements are left in
            // place.
            if (!(element instanceof TaggedElement))
            {
                DebugTrace.trace();
                dit.set(new ElementContentControlTag(tag));
            }
        }
        else
        {
            // turn into an AUTOTEXTLIST field that displays the tag.
            StringBuilder fld = new StringBuilder(tag.toText());
            // Each double quote is escaped with a backslash so it fits inside the quoted field
            // argument. For example, a"b becomes a\"b. The extra increment steps over the quote
            // just shifted right.
            for (int pChars = 0; pChars < fld.length(); pChars++)
            {
                if (fld.charAt(pChars) == '\"')
                {
                    fld.insert(pChars, "\\");
                    pChars++;
                }
            }

            fld = new StringBuilder("AUTOTEXTLIST \\t \"" + fld.toString() + "\"");
            String disp = tag.toDisplay(0);
            dit.set(ElementField.safeFactory(docHdr, currentChar, true, fld.toString(), new ElementText(disp))[0]);
        }
    }

    /**
     * Splits an Excel table that is wider than the text width over multiple pages.
     */
    private void splitWideTables()
    {
        if (!reportContext.getHeader().isExcelTemplate() || !reportContext.getProcessReport().isPageBasedReport())
        {
            return;
        }
        DocumentValidator.validate(document);
        ElementWorksheet wks = null;
        for (ListIterator<Element> li = document.getBody().listIterator(); li.hasNext();)
        {
            Element element = li.next();
            if (element instanceof ElementWorksheet)
            {
                wks = (ElementWorksheet) element;
                continue;
            }
            if (!(element instanceof ElementTable))
            {
                continue;
            }
            ElementTable table = (ElementTable) element;

            int textWidth = wks.getTextWidth();

            if (table.getProps().getWidth().getWidthTwips() < textWidth)
            {
            	// The table fits. No need to split.
            	continue;
            }
        	if (table.getNumRows() == 0)
        	{
        		continue;
        	}
            int frozenColumns = 0;
            // This counts the columns that stay on the first page. With textWidth 10000 and widths
            // 3000, 4000, 5000, the running sums are 3000 and 7000, then 12000 is too wide, so
            // frozenColumns is 2.
            for (int ic = 0, widthSoFar = 0; ic < table.getNumColumns(); ic++)
            {
                if ((ic != 0) && (widthSoFar + table.getColumnAutoWidth(ic).getColumnWidth() > textWidth))
                {
                    // The first column is always kept, even if it is wider than the page.
                    break;
                }
                frozenColumns++;
                widthSoFar += table.getColumnAutoWidth(ic).getColumnWidth();
            }
            // This copy keeps the original column order and widths, because takeColumns changes
            // table while the loop below runs.
            ArrayList<ColumnAutoWidth> columnWidths = new ArrayList<ColumnAutoWidth>(table.getColumnAutoWidths());
            int pageWidth = 0;
            for (int i = 0; i < frozenColumns; i++)
            {
                pageWidth += columnWidths.get(i).getColumnWidth();
            }
            int remainingColumn = frozenColumns;
            ArrayList<ElementTable> splitPages = new ArrayList<ElementTable>();
            // Each pass moves the next run of columns after the first-page columns into a new
            // table. The loop ends only as takeColumns shrinks table down to frozenColumns
            // columns.
            while (table.getNumColumns() > frozenColumns)
            {
                int thisPageColumns = 0;
                int thisPageWidth = 0;
                for (int icol = frozenColumns; icol < table.getNumColumns(); icol++)
                {
                    // Every split page takes at least one column, even one wider than textWidth,
                    // so each pass shrinks the table.
                    if ((icol != frozenColumns) && (thisPageWidth + table.getColumnAutoWidth(icol).getColumnWidth() > textWidth))
                    {
                        break;
                    }
                    thisPageColumns++;
                    thisPageWidth += table.getColumnAutoWidth(icol).getColumnWidth();
                }
                ElementTable tablePage = table.takeColumns(frozenColumns, thisPageColumns);
                // clear the crop of the last cell in each row
                for (int ic = 0; ic < tablePage.getNumRows(); ic++)
                {
                    ElementRow r = tablePage.getRow(ic);
                    if (r.getNumCells() > 0)
                    {
                        r.getLastCell().setCrop(null);
                    }
                }

                // Set the table width to the sum of its column widths.
                int pageW = 0;
                for (int ic = 0; ic < tablePage.getNumColumns(); ic++)
                {
                    pageW += tablePage.getColumnAutoWidth(ic).getColumnWidth();
                }
                tablePage.getProps().getWidth().setWidthTwips(pageW);
                if (tablePage.getProps().getWidth().getType().getValue() == 'd')
                {
                    tablePage.getProps().getWidth().getWidth().setValue(pageW);
                }

                // now walk through the table moving everything
                DocumentElementIterator dit = new DocumentElementIterator(tablePage, null, 0);
                while (dit.hasNext())
                {
                    Element elem = dit.next();
                    if (elem instanceof ElementPosition)
                    {
                        ElementPosition elemPos = (ElementPosition) elem;
                        // Everything on a split page is shifted left by the width of the columns
                        // before it. With pageWidth 7000, an x of 8000 becomes 1000.
                        elemPos.setXPos(elemPos.getXPos() - pageWidth);
                    }
                    else if (elem instanceof ElementPara)
                    {
                        ((ElementPara) elem).getRect().x -= pageWidth;
                    }
                    else if (elem instanceof ElementCell)
                    {
                        ElementCell cell = (ElementCell) elem;
                        if (null != cell.getCrop())
                        {
                            cell.getCrop().x -= pageWidth;
                        }
                        if (null != cell.getRect())
                        {
                            cell.getRect().x -= pageWidth;
                        }
                    }
                    else if (elem instanceof ElementRow)
                    {

                    }
                }

                splitPages.add(tablePage);

                // pageWidth becomes the x offset of the next split page. With first-page columns
                // of 3000 and 4000 and a split page of 2500, it goes from 7000 to 9500. The widths
                // come from the copy in columnWidths, so the indices still count the original
                // columns.
                for (int ic = remainingColumn; ic < remainingColumn + thisPageColumns; ic++)
                {
                    pageWidth += columnWidths.get(ic).getColumnWidth();
                }
                remainingColumn += thisPageColumns;
            }
            // clear the crop of the last cell in each remaining row
            for (int ic = 0; ic < table.getNumRows(); ic++)
            {
                table.getRow(ic).getLastCell().setCrop(null);
            }
            // Set the table width to the sum of its column widths.
            int pageW = 0;
            for (int ic = 0; ic < table.getNumColumns(); ic++)
            {
                pageW += table.getColumnAutoWidth(ic).getColumnWidth();
            }
            table.getProps().getWidth().setWidthTwips(pageW);
            if (table.getProps().getWidth().getType().getValue() == 'd')
            {
                table.getProps().getWidth().getWidth().setValue(pageW);
            }
            if (wks.getDownThenOver().getValue())
            {
                linkPages(table, li, splitPages);
            }
            else
            {
                DebugTrace.trace();
                // Over then down: after each row with a page break, move the matching rows of each split page in
                // behind it.
                int rowsThisPage = 0;
                // Over then down: each block of rows ending in a row with break-after 1 or 2 is
                // followed by the same number of rows from every split page. ic skips past the
                // inserted rows.
                for (int ic = 0; ic < table.getNumRows(); ic++)
                {
                    ElementRow row = table.getRow(ic);
                    ++rowsThisPage;
                    if ((row.getBreakAfter() == 1) || (row.getBreakAfter() == 2))
                    {
                        for (Iterator<ElementTable> it = splitPages.iterator(); it.hasNext();)
                        {
                            ElementTable tableSplit = it.next();
                            // Example: a break after row 4 with two split pages. Five rows go in
                            // at 5 and ic becomes 9, then five more go in at 10 and ic becomes 14.
                            table.insertRows(ic + 1, tableSplit.takeRows(0, rowsThisPage));
                            ic += rowsThisPage;
                        }
                        rowsThisPage = 0;
                    }
                }
                linkPages(table, li, splitPages);
            }
        }
        DocumentValidator.validate(document);
    }

    private static void linkPages(ElementTable pageLast, ListIterator<Element> listIterator, ArrayList<ElementTable> splitPages)
    {
        for (Iterator<ElementTable> it = splitPages.iterator(); it.hasNext();)
        {
            ElementTable table = it.next();
           	// Split pages with no rows left are neither inserted nor linked.
           	if (table.getNumRows() == 0)
        	{
        		continue;
        	}
            // ListIterator.add inserts before the element the outer loop reads next, so the added
            // break and tables are not visited again by splitWideTables.
            listIterator.add(new ElementBreak(ElementBreak.SOFT_PAGE));
            listIterator.add(table);
            // The split page is put into the previous/next page chain directly after pageLast,
            // keeping any page that already followed it.
            table.setPreviousPage(pageLast);
            table.setNextPage(pageLast.getNextPage());
            if (pageLast.getNextPage() != null)
            {
                pageLast.getNextPage().setPreviousPage(table);
            }
            pageLast.setNextPage(table);
            pageLast = table;
        }
    }

	/**
	 * Gets the widths in twips of the string with the specified attributes. Element 1 is the width of the entire
	 * string; element 0 is the widest part of the string between wide characters (the entire string if it has none).
	 *
	 * @param charProps
	 * @param str       text to measure.
	 * @throws IOException
	 */
	@Override
	public int[] measureWidths(ElementChar charProps, String str) throws IOException, OutputLimitationException
	{
		int[] ret = new int[2];
		ret[1] = 0;
		ret[0] = 0;
		// An empty string gives zeros without calling the line breaker.
		if (str.length() == 0)
		{
			return ret;
		}
		// Replace 'smart' quotes with regular.
		str = str.replace((char)0x2018, '\'');
		str = str.replace((char)0x2019, '\'');
		str = str.replace((char)0x201C, '\"');
		str = str.replace((char)0x201D, '\"');

		int fontSiz = charProps.getDisplayedFontSize();
	    String fontName = charProps.getFontName();
		if (reportContext.getProcessReport() != null)
		{
			fontName = reportContext.getProcessReport().adjustFontName(reportContext.getHeader(), fontName);
			fontSiz = reportContext.getProcessReport().adjustFontSize(fontSiz);
		}
		ret[1] = measureHeight(charProps, str, fontSiz, fontName);

		// the string can be broken at wide chars, so measure the parts between them.
		int i = 0;
		// Leading wide chars are skipped. If i is still 0 after the loop below, the string had no
		// wide char.
		while ((i < str.length()) && TextUtil.isWideChar(str.charAt(i)))
		{
			i++;
		}
		int k = i;
		while (k < str.length())
		{
			if (!TextUtil.isWideChar(str.charAt(k)))
			{
				k++;
				continue;
			}
			// Each run between wide chars is measured on its own. For "ab" + wide + "cde", ret[0]
			// is the larger of the widths of "ab" and "cde".
			int w = measureHeight(charProps, str.substring(i, k), fontSiz, fontName);
			ret[0] = Math.max(ret[0], w);

			// gobble up the wide chars in this string.
			i = k + 1;
			while ((i < str.length()) && TextUtil.isWideChar(str.charAt(i)))
			{
				i++;
			}
			k = i;
		}
		if (i == 0)
		{
			// no wide chars, so the wide width is the entire string
			ret[0] = ret[1];
		}
		else
		{
			// This measures the run after the last wide char, which is empty and counts 0 when the
			// string ends in a wide char.
			int w = measureHeight(charProps, str.substring(i, str.length()), fontSiz, fontName);
			ret[0] = Math.max(ret[0], w);
		}
		return ret;
	}

	/**
	 * @param charProps
	 * @param text      String to measure out
	 * @param fontSiz   Font size (pt)
	 * @param fontName  Font name
	 * @throws IOException
	 * @return the width in twips of the text on a single unbroken line, plus 11.
	 */
	private int measureHeight(ElementChar charProps, String text, int fontSiz, String fontName)
			throws IOException, OutputLimitationException
	{
		if ((text == null) || (text.length() == 0))
		{
			return 0;
		}
		// With no char properties, the header's default char properties are used.
		if (charProps == null)
		{
			DebugTrace.trace();
			charProps = reportContext.getHeader().getCharProps();
		}
		LineBreaker breaker = reportContext.getTextMetrics().getMetrics();
		FontAttributes font = reportContext.getHeader().getFont(fontName);
		fontName = (reportContext.getProcessReport() == null) ? ((font == null) ? fontName : font.getName()) : reportContext.getProcessReport().adjustFontName(reportContext.getHeader(), fontName);
		fontSiz = (reportContext.getProcessReport() == null) ? fontSiz : reportContext.getProcessReport().adjustFontSize(fontSiz);
		// A font not found in the header is measured with family 4.
		int familyId = (font == null) ? 4 : font.getFamily();
		ArrayList items = new ArrayList();
		items.add(new ValueTypes.Format(charProps.isBold(), charProps.isItalic(), charProps.getSmallCaps().getValue(), charProps.getAllCaps().getValue(),
			charProps.getScale().getValue(), charProps.getSpacing().getValue(), fontName, fontSiz, familyId, charProps.getLocale().getValue()));
		items.add(new ValueTypes.Text(text));
		breaker.setItems(items);
		// The measurement is in points and is turned into twips at 20 per point, with 11 added.
		// For example, 36.5 pt gives 730 + 11 = 741, and the cast drops any fraction.
		return (int) (breaker.breakLine(Integer.MAX_VALUE, false, false).getWidth() * 20.0) + 11;
	}
}
