package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics2;

import org.apache.log4j.Logger;

/**
 * Lays out a document one element at a time in a single pass. Page and section positions are
 * remembered in marks so a page or column set can be rewound and laid out again when floats or
 * balancing require it.
 */
public class PageLayout 
{
	private ReportPreparer finisher;
	private SectionLayout sectionLayout;
	private TableLayout tableLayout;
	private FieldLayout fieldLayout;
	private BlockLayouter floatLayout;
	private PageBreakLayout pageBreaks;

	private Document document;
	private DocState context;

	/**
	 * A rewind point: body index, a layout-state snapshot and the sections active there.
	 */
	private static class PageMark
	{
		int index;
		LayoutState state;
		ElementSection section;
		ElementSection nextSection;

		private PageMark(ElementSection section) {
			this.section = section;
			this.nextSection = section;
		}

		void capture(int index, StoryState story) {
			this.index = index;
			// capture takes its own copy of the state, so later layout does not alter the mark.
			this.state = new LayoutState(story.state);
			this.section = story.section;
			this.nextSection = story.lastSection;
		}

        void copyFrom(PageMark src) {
            this.index = src.index;
			// copyFrom shares src's LayoutState object rather than copying it.
			this.state = src.state;
			this.section = src.section;
			this.nextSection = src.nextSection;
        }
	}

	/**
	 * bodyMark is the start of the current page body. altMark is taken just before a section or
	 * worksheet is laid out. lastPageStart is the index of the last rewind, -1 before any.
	 */
	private PageMark bodyMark;
	private int lastPageStart = -1;
	private PageMark altMark;
	/** if positive, we are balancing columns.  This is the number of pages we've had to throw out so far */
	private int balancePasses;
	/** the goal for balanced columns */
	private int columnTarget;
	/** the amount to adjust the target up/down on the next balance iteration. If < half of minLineHeight we have exhausted balance */
	private int columnStep;
	/** the min line height.  If we balance within this we are done */
	private int minLineHeight;
	/** max column height of the previous iteration */
	private int prevMaxHeight;
	/** lowest max column height seen so far */
	private int baseMaxHeight;
	/** balancing has been done. Don't repeat for another section */
	private boolean balanceDone;
	/** location in iterator and story where we started balancing. */
	private PageMark balanceStart;

	/**
	 * Nesting count of fields whose content is skipped instead of laid out.
	 */
	private int fieldDepth;
	private StoryState story;
	/**
	 * The document story stays at the bottom; header and footnote stories are pushed on top.
	 */
	private ArrayList<StoryState> storyStack;

	/** list of elements we have not yet layed out that will be part of a "run" */
	private LinkedList<Element> pendingElements;
	/** character attributes before the first element that will  run. */
	private ElementChar pendingRun;

	/** call & reset the timeout check every this many iterations */
	private static int checkInterval = 1000;
	/** number of iterations until we next check fo timeout. */
	private int checkCounter = checkInterval;

	/// logger
	private static Logger log = Logger.getLogger(PageLayout.class);

	/**
	 * Layout the document.
	 *
	 * @param document the document to layout.
	 */
	public static void layoutDocument(ProcessReport proc, Document document, boolean horzPageBreaks)
		throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException
	{
		AssertDocBody.check(document);

        PageLayout finalFormat = new PageLayout(proc, document);
		finalFormat.finisher.prepare(true);
        // Page counting starts at 1, and newPage adds to it from here.
        document.getHeader().setPageCount(1);

		AssertDocBody.check(document);
		DocIterator docIterator = new DocIterator(document);
		if (docIterator.hasNext())
		{ 	// if the report is empty, skip this
        	do
			{
				Element element = docIterator.nextElement();
				finalFormat.layoutElement(element, docIterator, true);
			} while (docIterator.hasNext() || (!finalFormat.pushOverflowToNextPage(docIterator) && docIterator.hasNext()));
        }

		AssertDocBody.check(document);
		// The last page never hits a page-break trigger, so its tail is finished here.
		finalFormat.pageBreaks.layoutBreakTail(docIterator, finalFormat.bodyMark.index, finalFormat.story.state, true);
		finalFormat.finisher.layoutPages(horzPageBreaks);

		// A max of 0 means no page limit.
		int maxPages = ProcessReport.getMaxReportPages();
		if ((maxPages != 0) && document.getHeader().getPageCount() > maxPages)
			throw new LicenseException(4, "This license limits reports to " + maxPages + " pages");

		finalFormat.context.getOutput().close();
		
		AssertDocBody.check(document);
    }

	/**
	 * ctor.
	 * @param document	the document we are layout out.
	 */
	private PageLayout(ProcessReport process, Document document) throws IOException, OutputLimitationException
	{
        this.document = document;

		// Hyphenation applies only to page-based reports. Setting 2 always hyphenates; setting 1
		// does so only when the document header asks for it.
		boolean hyphenateBreaks = process.isPageBasedReport() &&
				((process.getHyphenate() == 2) ||
				 ((process.getHyphenate() == 1) && document.getHeader().getHyphenation().isSet()));

		TextMetrics2 formatter = new TextMetrics2(hyphenateBreaks ? 1 : 0);

		bodyMark = new PageMark(document.getHeader().getFirstSection());
		altMark = new PageMark(document.getHeader().getFirstSection());
		context = new DocState(process, document.getHeader(), formatter, hyphenateBreaks);
		storyStack = new ArrayList<>();
		// Must run before the marks below copy story.state.
		enterStory(StoryState.StoryType.DOCUMENT, document.getHeader().getFirstSection());
		pendingElements = new LinkedList<>();
		bodyMark.state = new LayoutState(story.state);
		altMark.state = new LayoutState(story.state);

		finisher = new ReportPreparer(process, document, context);
		sectionLayout = new SectionLayout(context);
		tableLayout = new TableLayout(context);
		fieldLayout = new FieldLayout(context);
		runLayout = new FontNameResolver(context);
		floatLayout = new BlockLayouter(context);
		pageBreaks = new PageBreakLayout(context);
	}

	private void layoutElement(Element element, DocIterator docIterator, boolean canBreakPage)
			throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {

		// check once every n iterations if the timeout has passed
		if (checkCounter-- <= 0) {
			context.getTimeout().checkTimeout();
			checkCounter = checkInterval;
		}

		int trailingHeight = docIterator.getTrailingHeight();

		switch (element.getType()) {
			case 3:
				// text is collected until the run ends so the whole run is laid out together
				pendingElements.add(element);
				break;

			case 9:
			case 47:
			case 49:
			case 55:
				// after a visible character these end the pending run, otherwise they join it
				if ((story.state.lastChar != null) && story.state.lastChar.isVisible()) {
					if (pendingElements.size() > 0) {
						runLayout.flushRun(docIterator, story, floatLayout.getActiveBlocks(), pendingElements, pendingRun, false);
						pendingElements.clear();
					}
				} else
					pendingElements.add(element);
				break;

			default:
				if (pendingElements.size() > 0) {
					runLayout.flushRun(docIterator, story, floatLayout.getActiveBlocks(), pendingElements, pendingRun, false);
					pendingElements.clear();
					// After a flush, the last character's attributes become the starting
					// attributes of the next run.
					pendingRun = story.state.lastChar;
				}
				break;
		}

		// Any field nested inside a field, and any non-simple field, raises fieldDepth. Elements
		// inside such a field, and the end that brings the depth back to zero, only get a status
		// and are not laid out. A simple field at depth 0 and its end fall through to the switch
		// below.
		if ((fieldDepth > 0) || (element instanceof ElementField)) {
			if ((element instanceof ElementField) && ((fieldDepth > 0) || !((ElementField) element).isSimple()))
				fieldDepth++;
			boolean isEnd = (element instanceof ElementFieldEnd);
			if (isEnd)
				fieldDepth--;
			if ((fieldDepth > 0) || isEnd) {
				element.setStatus(story.hasRoomFor(trailingHeight) ? (byte) 4 : (byte) 1);
				return;
			}
		}

		// Earlier statuses are only adjusted once this element is known to fit.
		if (story.hasRoomFor(trailingHeight))
			adjustPrevStatus(element);
		switch (element.getType()) {
			case 1:
				pageBreaks.layoutBreak(docIterator, story.state, (ElementBreak) element);
				break;

			case 2:
				story.pushState(false);
				tableLayout.layoutCell(docIterator, story, (ElementCell) element);
				break;

			case 3:
				story.state.lastChar = (ElementChar) element;
				element.setStatus(story.hasRoomFor(trailingHeight) ? (byte) 4 : (byte) 1);
				break;

			case 4:
				fieldLayout.layoutEoln(story, (ElementEoln) element, floatLayout);
				break;

			case 5:
				story.pushState(true);
				fieldLayout.layoutField(docIterator, story.state, (ElementField) element);
				break;

			case 6:
				story.pushState(true);
				ElementPara para = (ElementPara) element;
				fieldLayout.layoutPara(docIterator, story, para, floatLayout.getActiveBlocks());

				// in the case of an emtpy line, there is a phantomed tab that needs to be resolved.
				if (docIterator.atLineEnd() && para.getProperties().resolveTabs(story.section).isClear()) {
					net.evsavo.env.Diagnostics.fail();
					TabAttributes tabAttrs = new TabAttributes(720, '#', ' ');
					ElementTab tab = new ElementTab(tabAttrs);
					runLayout.layoutTab(docIterator, story, tab, 0);
				}
				break;

			case 7:
				floatLayout.layoutPict(docIterator, story, (ElementPict) element, document.getHeader().getFontSet());
				break;

			case 8:
				runLayout.layoutTab(docIterator, story, (ElementTab) element, 0);
				break;

			case 9:
				if ((story.state.lastChar != null) && story.state.lastChar.isVisible())
					element.setStatus(story.hasRoomFor(trailingHeight) ? (byte) 4 : (byte) 1);
				break;

			case 15:
				story.pushState(true);
				ElementTable tbl = (ElementTable) element;
				boolean positioned = false;
				if (tbl.isFloating()) {
					floatLayout.removeActive(tbl);
					if (!tbl.isAbsolute()) {
						TableLayout.positionTable(docIterator, story, tbl);
						positioned = true;

						// A one-unit-high rectangle at least 1 wide tests overlap along the
						// table's top edge. Any overlapping active float pushes the table top
						// below it.
						RectangleInt rectTable = new RectangleInt(story.state.textX, story.state.topY, Math.max(1, tbl.getProperties().getWidth()), 1);
						for (Iterator<ElementAbsPosition> it = floatLayout.getActiveBlocks().iterator(); it.hasNext(); ) {
							ElementAbsPosition absElem = it.next();
							RectangleInt rectAbsElem = absElem.getRect();
							// the absolute positioning is inside the borders.
							if (absElem instanceof ElementTable)
								rectAbsElem.height += ((ElementTable) absElem).getProperties().getDefaults().getBorders().getThickness() / 2;
							if (rectTable.hasIntersection(rectAbsElem))
								story.state.topY = Math.max(story.state.topY, rectAbsElem.getBottom());
						}
					}
				}
				tableLayout.layoutTable(docIterator, story, tbl, positioned);
				break;

			case 16:
				story.state.row = (ElementRow) element;
				tableLayout.layoutRow(docIterator, story, (ElementRow) element);
				break;

			case 17: {
				ElementTableEnd tableEnd = (ElementTableEnd) element;
				ElementTable table = tableEnd.getTable();
				tableLayout.finishTable(docIterator, story, tableEnd);
				context.updateBottom(story.state.topY);

				if (table.isFloating()) {
					// A floating table does not advance the flow, but the line y it reached is
					// kept so later content is not drawn over it.
					int yMax = story.state.lineY;
					story.popState(false, false);
					story.state.lineY = Math.max(yMax, story.state.lineY);

					floatLayout.addActive(table);
					floatLayout.registerAbsolute(docIterator, story, table);
				} else
					story.popState(false, true);

				// clear the paragraph state left from before the table
				if (!table.isFloating()) {
					story.state.listPara = null;
					story.state.prevLine = null;
				}
				break;
			}

			case 18: {
				ElementRowEnd rowEnd = (ElementRowEnd) element;
				tableLayout.finishRow(this, docIterator, story, rowEnd);
				story.state.row = null;

				ElementRow row = rowEnd.getRow();
				if (!row.getProperties().isSplittable() && (row.getStatus() == 3)) {
					// they do not want to split the row, but since we are done with part of it, we know
					//	it has to be split, so we fix up the status of the element that preceeds the
					//  table here
					Element prevElement = docIterator.getTable().getPrev();
					if ((prevElement != null) && (prevElement.getStatus() == 4)) {
						prevElement.setStatus((byte) 3);
					}
				}
				break;
			}

			case 19: {
				ElementCellEnd cellEnd = (ElementCellEnd) element;
				tableLayout.finishCell(docIterator, story, cellEnd);

				LayoutState cellState = story.state;
				story.popState(false, false);
				// A cell's extents carry over to the row unless it is horizontally merged and not
				// vertically merged.
				if (!cellEnd.getCell().isHMerged() || cellEnd.getCell().isVMerged()) {
					story.state.topY = Math.max(story.state.topY, cellState.topY);
					story.state.lineY = Math.max(story.state.lineY, cellState.lineY);
				}
				break;
			}

			case 20: {
				ElementSection section = (ElementSection) element;
				// A type-0 section break with no break height, reached at a line start, triggers
				// column balancing. If that rewinds, the section element is not laid out now.
				if ((section.getSectionType() == 0) &&
						(section.computeBreakHeight(context.getMetrics().getDefaultLineHeight(), story.section) == 0) &&
						!story.state.lineStarted &&
						balanceColumns(docIterator))
					return;	// we're done

				// altMark is taken before the section is laid out and bodyMark after, so each
				// rewind can target either side of it.
				altMark.capture(docIterator.getTableIterator(0).nextIndex(), story);
				sectionLayout.layoutSection(docIterator, story, section, floatLayout);
				bodyMark.capture(docIterator.getTableIterator(0).nextIndex(), story);
				balancePasses = 0;
				break;
			}

			case 21: {
				// new section so reset the floaters
				floatLayout.reset();
				enterStory(StoryState.StoryType.HEADER, story.section);
				sectionLayout.layoutHeader(docIterator, story, (ElementHeader) element);
				break;
			}

			case 22: {
				ArrayList<ElementAbsPosition> headerAbsolutePosObjects = new ArrayList<>();
				headerAbsolutePosObjects.addAll(floatLayout.getActiveBlocks());
				floatLayout.reset();
				sectionLayout.layoutHeaderContent(docIterator, story, (ElementHeaderEnd) element, headerAbsolutePosObjects);
				exitStory();
				if (story.state.pageStart) {	// this means we have not started body yet on the page
					story.startStory(); // so just start it
					bodyMark.state = new LayoutState(story.state);
					// altMark keeps its index but takes the body top, which is known only once the
					// header is done.
					altMark.state.topY = bodyMark.state.topY;
				}
				break;
			}

			case 25:
				fieldLayout.finishField(docIterator, story, (ElementFieldEnd) element);
				story.popState(true, true);
				break;

			case 31:
				story.pushState(true);
				fieldLayout.layoutContentControl(story.state, (ElementContentControl) element);
				break;

			case 32:
			case 38:
				floatLayout.layoutBlock(docIterator, story, (ElementBlock) element);
				break;

			case 33:
				fieldLayout.finishContentControl(docIterator, story, (ElementContentControlEnd) element);
				story.popState(true, true);
				break;

			case 35: {
				ElementParaEnd paraEnd = (ElementParaEnd) element;
				fieldLayout.finishPara(docIterator, story, paraEnd, floatLayout.getActiveBlocks());

				// remember the results that impact the next para started
				ElementLine prevLine = story.state.line;
				story.popState(true, true);
				story.state.listPara = paraEnd.getPara();
				story.state.prevLine = prevLine;
				break;
			}
			case 26:
				floatLayout.reset();
				boolean insertedBreak = pageBreaks.layoutPdf(docIterator, story, (ElementPdf) element);
				// Example: a 3-page PDF with an inserted break adds 4 pages, or 3 if it is the
				// last element.
				int numPages = ((ElementPdf) element).getPageCount();
				// if we inserted an implicit break after it, count one more page
				if (insertedBreak)
					numPages++;
				// if it is the last element, do not add another page
				if (!docIterator.hasNext())
					numPages--;
				for (int num = numPages; num > 0; num--)
					newPage();
				story.startStory();
				bodyMark.capture(docIterator.getTableIterator(0).nextIndex(), story);
				break;

			case 28:
				sectionLayout.layoutWorksheet(docIterator, story, (ElementWorksheet) element);
				altMark.capture(docIterator.getTableIterator(0).nextIndex(), story);
				bodyMark.capture(docIterator.getTableIterator(0).nextIndex(), story);
				break;


			case 29: {
				story.pushState(false);
				ElementTextbox textbox = (ElementTextbox) element;
				floatLayout.layoutTextbox(docIterator, story, textbox);
				break;
			}

			case 30: {
				ElementTextboxEnd endTextbox = (ElementTextboxEnd) element;
				floatLayout.finishTextbox(this, docIterator, story.state, endTextbox);
				story.popState(false, false);

				// the end of the textbox may be due to a page break, have the para keep up
				// with that
				if (!story.hasRoomFor(0) && (story.state.para != null))
					story.state.para.setStatus((byte) 1);
				break;
			}

			case 45:
				floatLayout.layoutPict(docIterator, story, (ElementPict) element, document.getHeader().getFontSet());
				break;

			case 48:
				this.floatLayout.reset();
				enterStory(StoryState.StoryType.FOOTNOTE, story.lastSection);
				pageBreaks.layoutFootnotes(story);
				break;

			case 47:
				ElementFootnoteReference footnoteReference = (ElementFootnoteReference) element;
				if (pageBreaks.layoutFootnote(docIterator, story, footnoteReference))
					break; // got it layed out fully

				/// the footnote won't fit on the page, so move to the bottom and reset the elements
				/// back to the start of the line so they are laid out again
				story.state.moveToBottom();
				// The reset walk starts before the reference and includes the first ElementLine it
				// reaches.
				Element elemOn = element;
				while ((elemOn.getPrev() != null) && !(elemOn instanceof ElementLine))
					(elemOn = elemOn.getPrev()).setStatus((byte) 1);
				break;

			case 50:
				this.floatLayout.reset();
				exitStory();
				break;

			case 59:
				story.pushState(false);
				this.floatLayout.layoutShape(docIterator, story, (ElementShape) element);
				break;

			case 60:
				this.floatLayout.finishShape(story.state, (ElementShapeEnd) element);
				story.popState(false, false);
				break;

			case 61:
				story.pushState(false);
				this.floatLayout.layoutGroupShape(docIterator, story, (ElementGroupShape) element);
				break;

			case 62:
				this.floatLayout.finishGroupShape(story.state, (ElementGroupShapeEnd) element);
				story.popState(false, false);
				break;

			case 46:
				this.floatLayout.layoutDrawing(docIterator, story, (ElementDrawing) element);
				break;

			default:
				element.setStatus((byte) 4);
				break;
		}

		// When page breaking is off (the recursive call for the para end after a break), stop
		// here. The exception is a para end whose paragraph has status 1, which still goes through
		// the break checks.
		if (!canBreakPage && ((!(element instanceof ElementParaEnd)) || (((ElementParaEnd) element).getPara().getStatus() != 1)))
			return;

		boolean isSlideBreak = ((document.getHeader().getFormat() == 10) && (element instanceof ElementSection));
		boolean isHardColumnBreak = (element instanceof ElementBreak) && (((ElementBreak) element).getBreakType() == 6);
		boolean isRowHardBreak = (element instanceof ElementRowEnd) && (((ElementRowEnd) element).getRow().getRowType() == 1) &&
				// and we are not in a sub-table, since a row type only applies to tables
				(docIterator.getRowDepth() == 1) &&
				// and it is not the last row so it is not at a page break anyway
				(docIterator.getIndexInTable() < docIterator.getTable().getRowCount() - 1);
		boolean isHardBreak = (element instanceof ElementBreak) && (((ElementBreak) element).getBreakType() == 1) ||
				isRowHardBreak || isHardColumnBreak || isSlideBreak;
		boolean isRootBreakElement = (element instanceof ElementParaEnd) || (element instanceof ElementRowEnd) || isHardBreak;
		if (isRootBreakElement && !story.state.pageStart)
			context.setPageStart(false);
		
		// No page break unless this is a hard break, or a root break element (para end, row end)
		// that no longer fits the trailing height.
		if (!isHardBreak && (story.hasRoomFor(trailingHeight) || !isRootBreakElement)) // if room for this element (normally paraend or rowend) than we are done
			return;

		if (element instanceof ElementRowEnd) {
			if (isRootBreakElement) {
				ElementTable table = docIterator.getTable();
				// The next row is given status 1 so it starts the next page.
				if (table.getRowCount() > docIterator.getIndexInTable() + 1)
					table.getRow(docIterator.getIndexInTable() + 1).setStatus((byte) 1);
			} else {
				int status = ((ElementRowEnd) element).getRow().getStatus();
				if ((status == 3) || (status == 4))
					return;	// part of the row is already on this page
				if ((docIterator.getTable()).isFloating())
					return;
			}
		}

		if ((docIterator.getNestingLevel() > 3) &&	// at depth 3 just before top cell we might bump to next page
				!(element instanceof ElementBreak))
			return; // always bump hard breaks if deep, because that is all we can do
		if (docIterator.getNestingLevel() == 3) {	// if a cell and not in top table, we only push if we are in field or content control
			Object elemParent = docIterator.getTableIterator(1).getOwner();
			if (!((elemParent instanceof ElementField) || (elemParent instanceof ElementContentControl)))
				return;
		}

		// In a multi-column section that is not on its last column, overflow moves to the next
		// column instead of a new page. Plain page breaks are excluded; hard column breaks are
		// included.
		if (story.section.getColumns().isEnabled() &&
				(story.state.sectionIndex < story.section.getColumns().getCount() - 1) &&
				(!(element instanceof ElementBreak) || isHardColumnBreak)) {
			int yMax;
			if (isHardColumnBreak)
				yMax = story.state.lineY;
			else {
				yMax = insertPageBreak(docIterator, 5);
			}
			// The array named columnWidths stores each column's bottom y. A 0 from insertPageBreak
			// means no para or table ended the column, so the section's column height for the page
			// is used instead.
			story.state.columnWidths[story.state.sectionIndex] = (yMax != 0) ? yMax : story.lastSection.getColumnHeight(story.lastSection.getPageNumber());
			if (!isHardBreak) {
				// The next column restarts from whichever mark is further into the body.
				story.advanceTo((altMark.index > bodyMark.index) ? altMark.state : bodyMark.state);
				// on last column, enforce (approximate) balanced height
				if ((balancePasses > 0) && (story.state.sectionIndex >= story.section.getColumns().getCount() - 1))
					story.state.bottomY = Integer.MAX_VALUE;
				return;
			}
			// else, for simplicity we go through the page bump logic for a hard break so same rules apply
		}

		// A false result means the floating objects changed and the page was rewound to bodyMark.
		// Nothing is split; the page is laid out again.
		if (!pushOverflowToNextPage(docIterator)) {	    // the page was backed up to be laid out again
			pageBreaks.endPage();
			return;
		}

		AssertDocBody.check(document);

		boolean onHardPageBreak = false;
		if (element instanceof ElementBreak) {
			switch (((ElementBreak) element).getBreakType()) {

				case 1:
					onHardPageBreak = true;
					break;

				case 6:
					onHardPageBreak = true;
					break;

				default:
					net.evsavo.env.Diagnostics.fail();
					return;
			}
			Element endElement = null;
			boolean paraSplit = false;
			if ((element.getParent() instanceof ElementPara)) {
				ElementPara parentPara = (ElementPara) element.getParent();
				// Split only when the break is not the paragraph's first element and the paragraph
				// sits directly in the document body. Otherwise the whole paragraph stays before
				// the break.
				if ((parentPara.getContent().getFirst()).getReferenceId() != element.getReferenceId() &&
						(parentPara.getParent() instanceof Document)) {
					paraSplit = true;
					ElementPara paraNextPage = parentPara.splitAt(3, 0);	// split off the portion after the break to start on next page
					parentPara.setNext((Element) paraNextPage);
					paraNextPage.setPrev((Element) parentPara);
					paraNextPage.setNext((Element) null);

					// move the line related items after the break to the next page.
					boolean pastBreak = false;
					ElementChar runPropsOn = null;
					for (Iterator<Element> it = parentPara.getContent().iterator(); it.hasNext(); ) {
						Element elemOn = it.next();
						if (elemOn.getReferenceId() == element.getReferenceId()) {
							elemOn.setStatus((byte) 3);     // break on this page is a noop
							pastBreak = true;
							// copy the run attributes just before the break to the paragraph on the next page
							if (runPropsOn != null)
								paraNextPage.getContent().addElement(new ElementChar(runPropsOn));
						} else if (!pastBreak) {
							if (elemOn instanceof ElementChar)
								runPropsOn = (ElementChar) elemOn;
							elemOn.setStatus((byte) 3);
						} else {
							elemOn.setStatus((byte) 1);     // after the break, moved to the paragraph on the next page
							it.remove();
							paraNextPage.getContent().addElement(elemOn);
						}
					}
					TableIterator ti = docIterator.getTableIterator(0);
					// The split-off paragraph goes into the top-level body right after the current
					// position, so it is the first thing laid out on the next page.
					ti.insertElement(paraNextPage);
					ti.refresh();
				}

				// the last after a breakpage should be the paraend
				endElement = docIterator.nextElement();
				if (!(endElement instanceof ElementParaEnd)) {
					net.evsavo.env.Diagnostics.fail();
					docIterator.previousElement();	// just in case
				} else	// do a finishPara on paraend so the alignment/line spacing/indents of those objects get applied to it.
					layoutElement(endElement, docIterator, false);
			} else
				net.evsavo.env.Diagnostics.fail();

			if (((ElementBreak) element).getBreakType() == 6) {
				if (story.state.sectionIndex < story.section.getColumns().getCount() - 1) {
					story.advanceTo((altMark.index > bodyMark.index) ? altMark.state : bodyMark.state);
					// if the para was not split, move the top down by the height of the para
					if (!paraSplit && (endElement instanceof ElementParaEnd))
						story.state.topY += ((ElementParaEnd) endElement).getPara().getBounds().getHeight();
					// on last column, enforce (approximate) balanced height
					if ((balancePasses > 0) && (story.state.sectionIndex >= story.section.getColumns().getCount() - 1))
						story.state.bottomY = Integer.MAX_VALUE;
					return;
				}
			}
		} else if (!isSlideBreak) {
			/* slide section breaks don't cause an actual break in the document */
			insertPageBreak(docIterator, 2);
		}
		pageBreaks.layoutBreakTail(docIterator, bodyMark.index, story.state, false);

		floatLayout.reset();
		// A new page is counted for hard page breaks. For other breaks it is counted only when
		// this is not a section element and more top-level elements follow.
		if (onHardPageBreak || (!(element instanceof ElementSection) && docIterator.getTableIterator(0).hasNext()))
			newPage();
		story.startStory();
		if (story.state.listPara != null)
			story.state.setParaPosition(docIterator, story.state.listPara);
		bodyMark.capture(docIterator.getTableIterator(0).nextIndex(), story);

		AssertDocBody.check(document);
	}

	/**
	 * After an element has been allocated and we know it will fit on the page, fix some status flags.
	 * @param element the element just laid out.
	 */
	@SuppressWarnings("fallthrough")
	private static void adjustPrevStatus(Element element)
	{
		// Only a predecessor with status 4 changes. A paragraph followed by a table, and anything
		// followed by a paragraph, are left alone.
		Element elemPrev = element.getPrev();
		if ((elemPrev == null) || (elemPrev.getStatus() != 4))
			return;
		if (((elemPrev instanceof ElementPara) && (element instanceof ElementTable)) ||
				(element instanceof ElementPara))
			return;

		switch (element.getType()) {
			case 1:
			case 6:
			case 15:
			case 26:
				switch (elemPrev.getType()) {
					case 6:
					case 15:
					case 26:
						net.evsavo.env.Diagnostics.check(elemPrev.getStatus() != 4);
						elemPrev.setStatus((byte) 3);
						return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * This section is set to have multiple columns, so balance the columns on this pass.
	 * @param docIterator iterator to first element after this section.
	 * @return true if we are balancing and have more to do.
	 */
	private boolean balanceColumns(DocIterator docIterator)
	{
		// nop if not multiple columns
		if (!story.section.getColumns().isEnabled() || (balancePasses > 5) || balanceDone) {
			balanceDone = false;
			return false;
		}

		// record the height of this column
		story.state.columnWidths[story.state.sectionIndex] = story.state.lineY;

		// if starting the multiple column balancing, back up to the first element
		if (balancePasses == 0)
			balanceStart = (bodyMark.index >= altMark.index) ? bodyMark : altMark;
		int indexStart = balanceStart.index;
		final LayoutState stateStart = balanceStart.state;
		story.section = balanceStart.section;
		story.lastSection = balanceStart.nextSection;

		TableIterator tiBody = docIterator.getTableIterator(0);
		int yMax = 0;
		// the most we need to increase our balanced target is to the current max column height
		for (int ind = 0; ind < story.state.columnWidths.length; ind++)
			yMax = Math.max(yMax, story.state.columnWidths[ind]);

		// The first pass computes the starting target: the average column height above the section
		// top, at least one minimum line height. Example: column bottoms 5000, 4000 and 1000 with
		// topY 1000 give (4000+3000+0)/3 = 2333, so the target is 3333 and the step is 1749.
		if (balancePasses == 0) {
			// find the smallest line height in the section
			minLineHeight = Integer.MAX_VALUE;
			ListIterator<Element> liRootBody = tiBody.getBody().listIterator(indexStart);
			while (liRootBody.hasNext() && (liRootBody.nextIndex() < tiBody.nextIndex())) {
				Element bodyElement = liRootBody.next();
				if (!(bodyElement instanceof IElementBody))
					continue;
				for (Iterator iterator = ((IElementBody) bodyElement).getContent().iterator(); iterator.hasNext(); ) {
					Element subElement = (Element) iterator.next();
					if (subElement instanceof ElementLine)
						minLineHeight = Math.min(minLineHeight, ((ElementLine) subElement).getHeight());
				}
			}
			// keep the min line height between 90 and 720
			minLineHeight = Math.max(Math.min(minLineHeight, 720), 90);

			baseMaxHeight = yMax;
			prevMaxHeight = yMax;
			int evenColHeight = 0;
			// go through and calc necessary column height of each
			for (int ind = 0; ind < story.state.columnWidths.length; ind++) {
				if (story.state.columnWidths[ind] > stateStart.topY)
					evenColHeight += story.state.columnWidths[ind] - stateStart.topY;
			}
			// average the column heights, each later pass moves the target by 3/4 of the previous step
			evenColHeight /= story.section.getColumns().getCount();
			// need at least min even balance
			evenColHeight = Math.max(evenColHeight, minLineHeight + 1);

			columnTarget = evenColHeight + stateStart.topY;
			columnStep = (int) (evenColHeight * .75);
		} else {    // if pass > 0 we are converging on a balanced height for each column
			// Later passes search from the previous max height. The target moves down if the
			// columns did not get taller and up otherwise, and the step shrinks by 3/4 each pass.
			columnTarget = prevMaxHeight;
			// if not enough to adjust for, or on the last pass...
			if ((columnStep < (minLineHeight / 2)) || (balancePasses == 5)) {
				// If the best height seen already equals the page bottom, balancing cannot gain
				// anything, so give up.
				if (baseMaxHeight == story.state.bottomY)
					return false; // ... it can't get better!
				// Final pass: settle on the lowest max height seen, plus 1 so that height still
				// fits.
				columnTarget = baseMaxHeight + 1;
				balanceDone = true;
			} else {
				if (yMax <= prevMaxHeight)
					columnTarget -= columnStep;
				else
					columnTarget += columnStep;
				columnStep = (int) (columnStep * .75);
				baseMaxHeight = Math.min(baseMaxHeight, yMax);
				prevMaxHeight = yMax;
			}
		}

		// The target never goes below the story's bottom limit.
		columnTarget = Math.min(columnTarget, story.state.bottomLimit(story));

		// Rewind to the balance start so the section is laid out again with bottomY set to the new
		// target.
		tiBody.getBody().removeElements(indexStart, tiBody.nextIndex() - indexStart);
		story.resetTo(stateStart);
		story.state.bottomY = columnTarget;
		docIterator.seek(indexStart);
		if (bodyMark.index == 0)
			context.setPageStart(true);
		floatLayout.rollback();
		pageBreaks.endPage();
		balancePasses++;

		return true;
	}

	/**
	 * Add a page break element at the current position.
	 * Moves the DocIterator to the start of the new page.
	 * @param docIterator	the iterator.
	 * @param breakType	the type of break to add.
	 * @return the bottom of the page
	 */
	int insertPageBreak(DocIterator docIterator, int breakType)
	{

		TableIterator ti = docIterator.getTableIterator(0);
		ListBody body = ti.getBody();

		int index = ti.previousIndex();

		// back up to the last uninteresting element
		ListIterator<Element> li = body.listIterator(index);
		while (li.hasPrevious()) {
			Element element = li.previous();
			if (((element instanceof ElementBreak) && (((ElementBreak) element).getBreakType() == 1)) ||
					((element.getStatus() != 4) && (element.getStatus() != 1))) {
				li.next();
				index = li.nextIndex();
				break;
			}
		}

		Element elemBreak = (Element) body.get(index);
		if (elemBreak.getStatus() == 4)
			elemBreak.setStatus((byte) 1);
		// if the break element has a body with an element already done, mark it done and reset
		// the elements before that one
		if ((elemBreak instanceof IElementBody) && (elemBreak.getStatus() != 2)) {
			boolean updatePrev = ((elemBreak.getStatus() == 4) || (elemBreak.getStatus() == 3));
			IElementBody elemWithBody = (IElementBody) elemBreak;
			for (DocIterator it = new DocIterator(elemWithBody.getContent()); it.hasNext(); ) {
				Element next = it.nextElement();
				if (next.getStatus() == 2) {
					elemBreak.setStatus((byte) 2);
					if (updatePrev)
						while (it.hasPrevious()) {
							Element prev = it.previousElement();
							if (prev.getStatus() == 4)
								prev.setStatus((byte) 3);
						}
					break;
				}
			}
		}

		boolean prevIsPageBreak = (index > 0) && (body.get(index - 1) instanceof ElementBreak) && (((ElementBreak) body.get(index - 1)).isPageBreak());
		BreakSplitter.BreakResult brkElems = BreakSplitter.split(elemBreak, breakType, prevIsPageBreak);

		// check for a break that follows a break already in the body
		if ((brkElems.elements.size() > 1)) {
			if ((brkElems.elements.get(0) instanceof ElementBreak) &&     // ... a page break or column break ...
					(index > 0) && (body.get(index - 1) instanceof ElementBreak)) {
				int typeBodyElement = ((ElementBreak) body.get(index - 1)).getBreakType();
				int typeBreakElement = ((ElementBreak) brkElems.elements.get(0)).getBreakType();
				if (((typeBodyElement == 1) || (typeBodyElement == 2)) &&
						((typeBreakElement == 1) || (typeBreakElement == 2))) {
					AssertException._assert(false);
					// move the following element in front of the break, splitting off the rest of a table
					Element elemMove = brkElems.elements.get(1);
					if ((elemMove instanceof ElementTable) && (((ElementTable) elemMove).getRowCount() > 1)) {
						ElementTable tableNextPage = BreakSplitter.splitTable((ElementTable) elemMove, 1);
						brkElems.elements.set(1, brkElems.elements.get(0));
						brkElems.elements.set(0, elemMove);
						brkElems.elements.add(2, tableNextPage);
						brkElems.skip++;
					} else {
						net.evsavo.env.Diagnostics.check((elemMove instanceof ElementTable));
						brkElems.elements.set(1, brkElems.elements.get(0));
						brkElems.elements.set(0, elemMove);
						brkElems.skip++;
					}
				} else if (((typeBodyElement == 2) || (typeBodyElement == 5)) &&
						((typeBreakElement == 2) || (typeBreakElement == 5))) {
					AssertException._assert(false);
					// swap the first two elements
					Element elemMove = brkElems.elements.get(0);
					brkElems.elements.set(0, brkElems.elements.get(1));
					brkElems.elements.set(1, elemMove);
					brkElems.skip++;
				}
			}
		}

		// replace the broken element with the split elements
		body.removeElements(index, 1);
		body.addAll(index, brkElems.elements);

		// skip is how many of the split elements stay on this page. For example, skip 2 means the
		// next page starts at index+2.
		int iteratorIndexNextPage = index + brkElems.skip;
		// add any TOC that are just now getting
		for (Element el : brkElems.elements) {
			if (!(el instanceof IElementBody))
				continue;
			DocIterator diBreak = new DocIterator(((IElementBody) el).getContent());
			while (diBreak.hasNext()) {
				Element elInBody = diBreak.nextElement();
				if (elInBody instanceof ElementFieldTOC)
					finisher.getLayout().addTocElement(elInBody);
			}
		}
		if (iteratorIndexNextPage != -1)
			docIterator.seek(iteratorIndexNextPage);

		TableIterator tiNextPage = docIterator.getTableIterator(0);
		// The first element of the next page is reset so it is laid out fresh at the new page top.
		if (tiNextPage.hasNext()) {
			Element elemNext = (Element) tiNextPage.getBody().get(tiNextPage.nextIndex());
			elemNext.recurseResetLayout();
		}

		// find the last element before the break; if there is none, search back in the body
		Element elemEndOfPage = null;
		for (Element elem : brkElems.elements) {
			if (elem instanceof ElementBreak)
				break;
			elemEndOfPage = elem;
		}
		if (elemEndOfPage == null) {
			for (ListIterator<Element> li1 = body.listIterator(iteratorIndexNextPage); li1.hasPrevious(); ) {
				Element elemOn = li1.previous();
				if (elemOn instanceof ElementBreak)
					continue;
				elemEndOfPage = elemOn;
				break;
			}
		}

		// go to last paragraph part (in body, table, anything else) of element.
		if (!(elemEndOfPage instanceof ElementPara) && !(elemEndOfPage instanceof ElementTable) && (elemEndOfPage instanceof IElementBody)) {
			ListBody endBody = ((IElementBody) elemEndOfPage).getContent();
			for (ListIterator<Element> li1 = endBody.listIterator(endBody.size()); li1.hasPrevious(); ) {
				Element element1 = li1.previous();
				if ((element1 instanceof ElementPara) || (element1 instanceof ElementTable)) {
					elemEndOfPage = element1;
					break;
				}
			}
		}

		if (elemEndOfPage instanceof ElementPara)
			return ((ElementPara) elemEndOfPage).getBounds().getBottom();
		else if (elemEndOfPage instanceof ElementTable)
			return ((ElementTable) elemEndOfPage).getLastRow().getBounds().getBottom();
		return 0;
	}

	/**
	 * Registers the absolutely positioned objects of the header for this page and, if the floating
	 * objects changed, backs up to the start of the page so it is laid out again.
	 * @param docIterator	current position.
	 * @return true if nothing changed, false if the page was backed up.
	 */
	private boolean pushOverflowToNextPage(DocIterator docIterator)
			throws IOException, OutputLimitationException
	{
		// The header is chosen for the page the last section is on. The flag passed tells whether
		// that page is within the section's page limit.
		int pageOn = story.lastSection.getPageNumber(); // this is where the current header will be
		int headerInd = story.section.findHeaderIndex(pageOn, true, (pageOn <= story.lastSection.getPageLimit().getValue()));

		if ((floatLayout != null) && (headerInd > -1)) {
			ArrayList<ElementAbsPosition> headerAbsPosElm = story.section.getHeaderAt(headerInd).getAbsPositions();
			for (ElementAbsPosition elm : headerAbsPosElm)
				floatLayout.registerAbsolute(docIterator, story, elm);
		}

		int pagePass = floatLayout.getMode();
		// Header floats are registered first. If that changes nothing, the page stands and no
		// rewind happens.
		if (!floatLayout.isChanged())
			return true;

		floatLayout.beginPass();

		if (pagePass > 2) {
			net.evsavo.env.Diagnostics.fail();
			log.info("paragraph anchoring absolutely positioned object, and the object itself, pushed to the next page because the object doesn't leave room for the paragraph");
		}

		// Forward-progress guard: on pass 0 the page start must move past the previous rewind
		// point, otherwise the same page could be rewound forever.
		if ((bodyMark.index <= lastPageStart) && (pagePass == 0)) {
			AssertException._assert(false); // the page start did not move forward
			bodyMark.index = lastPageStart + 1;
		}
		lastPageStart = bodyMark.index;
		// Drop everything laid out since the start of the page and seek back to it. This rewind is
		// what makes the caller return false.
		int numElements = docIterator.getTableIterator(0).nextIndex() - bodyMark.index;
		docIterator.getTableIterator(0).getBody().removeElements(bodyMark.index, numElements);
		docIterator.seek(bodyMark.index);

		// restore the sections from the start of the page
		story.section = bodyMark.section;
		story.lastSection = bodyMark.nextSection;

		if (bodyMark.index == 0)
			context.setPageStart(true);
		// altMark must never point behind the page start after a rewind.
		if (bodyMark.index < altMark.index)
			altMark.copyFrom(bodyMark);
		story.state.copyFrom(bodyMark.state);
		sectionLayout.startSection(story);
		AssertDocBody.check(document);

		return false;
	}

	/**
	 * Layout a body (header, content control, etc) as a single page.
	 *
	 * @param body body of table cell to layout
	 * @param rect	rectangle to layout it in.
	 */
	public void layoutBody(ListBody body, RectangleInt rect) 
		throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException, TinyException
	{
		// An unbounded bottom means the body is laid out as one page and never breaks on height.
		story.pushState(false);
		story.state.textX = story.state.leftX = rect.x;
		story.state.rightX = rect.getRight();
		story.state.topY = story.state.lineY = rect.y;
		story.state.bottomY = Integer.MAX_VALUE;

		// Every element is reset before any is laid out, so none can pick up layout left from a
		// previous pass.
		for (DocIterator docIterator = new DocIterator(body); docIterator.hasNext(); ) {
			Element element = docIterator.nextElement();
			element.resetLayout();
		}
		for (DocIterator docIterator = new DocIterator(body); docIterator.hasNext(); ) {
			Element element = docIterator.nextElement();
			layoutElement(element, docIterator, true);
		}
		story.popState(false, false);
	}

	/**
	 * Layout only the textboxes in body.
	 *
	 * @param body body of table cell to layout
	 * @param rect	rectangle to layout it in.
	 */
	public void layoutTextboxes(ListBody body, RectangleInt rect)
			throws IOException, OutputLimitationException, DataSourceException, TagException, TemplateParseException, TinyException
	{
		story.pushState(false);
		for (DocIterator docIterator = new DocIterator(body); docIterator.hasNext(); ) {
			Element element = docIterator.nextElement();
			if (element instanceof ElementTextbox)
				element.resetLayout();
		}
		for (DocIterator docIterator = new DocIterator(body); docIterator.hasNext(); ) {
			Element element = docIterator.nextElement();
			if (element instanceof ElementTextbox)
				layoutElement(element, docIterator, true);
		}
		story.popState(false, false);
	}

	/**
	 * Advances the page count and the page numbers of the sections to a new page.
	 */
	public void newPage()
	{
		document.getHeader().setPageCount(document.getHeader().getPageCount() + 1);
		story.lastSection.setPageNumber(story.lastSection.getPageNumber() + 1);
		if ((story.section.getSectionType() == 0) && (story.section != story.lastSection))
			story.section.setPageNumber(story.section.getPageNumber() + 1);
		context.getTracker().newPage(false);
		// From here both section references point at the current section.
		story.lastSection = story.section;
	}

	private void enterStory(StoryState.StoryType storyType, ElementSection section) throws IOException, OutputLimitationException
	{
		story = new StoryState(storyType, context, section);
		storyStack.add(story);
	}

	/**
	 * Must not be called with only the document story left, or get(-1) throws.
	 */
	private void exitStory()
	{
		storyStack.remove(storyStack.size() - 1);
		story = storyStack.get(storyStack.size() - 1);
	}

	FontNameResolver runLayout;
}
