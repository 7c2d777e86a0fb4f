package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.Wrapping;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.SectionUtils;

class SectionHandler {

	private DocState docState;

	/** Constructor. */
	public SectionHandler(DocState docState) {
		this.docState = docState;
	}

	/** Starts a new section. */
	public void layoutSection(DocIterator docIterator, StoryContext storyOn, ElementSection section,
			FloatLayout handlerPictures, MiscHandler handlerMisc, int indexStartPage) throws IOException, OutputLimitationException {
		// Finish current section since another one will be starting
		// and set up the first page in the new section.

		//prior page break
		int numPgBrks = section.countPageBreaks(docState.getHeader().getPageCount(), storyOn.section);
		// Look for the case of a text followed by a following section break... we DON'T
		// increment the page count as it WILL be incremented later when we actually
		// finally see the text on the new page. But it breaks iff we already had text on page.
		if (!docIterator.getHeader().isFlowMode() && ((storyOn.page.atPageTop && storyOn.freshPage) ||
				((section.getNext() instanceof ElementBreak) && ((ElementBreak) section.getNext()).getBreakType() == 1)))
			numPgBrks = Math.max(0, --numPgBrks);
		//hold onto page breaks so we can later make sure at least that many are drawn
		section.setPageBreaks(numPgBrks);

		// move bottom margin up if it is not explicitly set
		if (numPgBrks == 0 && storyOn.usesColumns() && storyOn.section != null && storyOn.section.getColumns().isSideBySide() &&
				!docState.getHeader().getBottomMarginSet().getValue()) {
			// Moves currentY below the deepest column, so the next section starts under all
			// side-by-side columns.
			for (int ind = 0; ind < storyOn.section.getColumns().getCount(); ind++)
				storyOn.page.currentY = Math.max(storyOn.page.currentY, storyOn.page.columnBottoms[ind]);
		}

		// If no header/footer defined in new section, default to what was
		// in the prior section.
		for (int ind = 0; ind < 8; ind++) {
			// Slots 0-3 are headers and 4-7 footers. storyOn.section is still the prior section
			// here and is dereferenced, so it must not be null.
			if (!section.getPageHeader(ind).isDefined())
				section.getPageHeader(ind).setContent(storyOn.section.getPageHeader(ind).getContent());
		}

		//make it the current one
		storyOn.section = section;

		int startPage = numPgBrks == 0 ? 0 : -1;			//allow side to switch if on same page
		storyOn.getPages().startSection(section, startPage);

		// If we are starting a new page, do it now... if we continue the same page then don't worry about whether
		// header/footer changed, we want them to conform to the first section still on that page.
		boolean breakPage = docState.getHeader().isFlowMode() ? !storyOn.page.atPageTop : numPgBrks > 0;
		if (breakPage) {
			// In flow mode a break happens whenever the page already has content, even with no
			// counted breaks, so at least one page is added.
			if (numPgBrks == 0 && docState.getHeader().isFlowMode())
				numPgBrks = 1;
			// The page count is raised by the whole count before the pages are added; the loop
			// then runs numPgBrks down to -1.
			docState.getHeader().setPageCount(docState.getHeader().getPageCount() + numPgBrks);
			while (numPgBrks-- > 0) {
				storyOn.getPages().addPage(true);
			}

			storyOn.pageSection = storyOn.section;

			// The finished page is laid out, floating pictures are cleared, then the new page is
			// started and marked fresh.
			handlerMisc.layoutPage(docIterator, indexStartPage, storyOn.page, false);
			handlerPictures.clearPage();
			storyOn.newPage();
			storyOn.page.atPageTop = true;
			storyOn.freshPage = true;
		} else {
			// On a continued page pageSection changes only if the section itself starts a page.
			// Otherwise the header and footer follow the first section on the page.
			if (SectionUtils.isPageStart(section))
				storyOn.pageSection = storyOn.section;
			storyOn.continuePage();
		}

		updateStoryMetrics(storyOn);
	}

	/** Sets the top and bottom limits of the current page for the section. */
	public void updateStoryMetrics(StoryContext storyOn) {
		// should always start a section at top of page
		storyOn.page.top = storyOn.section.getTopMargin(storyOn.getPages().getCurrentPage());

		// Calculate height of side by side footer (if used and need it)
		if (storyOn.usesColumns() && storyOn.section.getColumns().isSideBySide()) {
			storyOn.page.column = 0;
			// Side-by-side columns use column 0's height as the limit and get a new zeroed
			// columnBottoms array with one entry per column.
			storyOn.page.bottom = storyOn.page.top + storyOn.section.getColumns().getColumn(0).getHeight();
			storyOn.page.columnBottoms = new int[storyOn.section.getColumns().getCount()];
		} else
			storyOn.page.bottom = storyOn.section.getPageHeight().getValue() -
				storyOn.section.getBottomMargin(storyOn.getPages().getCurrentPage());
	}

	/** Starts a header or footer. */
	public void layoutHeader(DocIterator docIterator, StoryContext storyOn, ElementHeader header) throws IOException, OutputLimitationException {

		storyOn.setHeaderIndex(header.getIndex());
		storyOn.section.getPageHeader(header.getIndex()).setStart(header.getStart());

		storyOn.page.atPageTop = true;
		storyOn.setBodyStory(false);

		switch (storyOn.getHeaderIndex()) {
		case 4:
		case 5:
		case 6:
		case 7:
			// footers are placed from the bottom of the page
			storyOn.page.currentY = storyOn.section.getPaperHeight().getValue() - storyOn.section.getFooterMargin();
			break;
		default:
			storyOn.page.currentY = storyOn.section.getHeaderMargin();
			break;
		}
	}

	/** Ends a header or footer: measures its height and moves footer contents up by it. */
	public void finishHeader(DocIterator docIterator, StoryContext storyOn, ElementHeaderEnd endHeader, ArrayList<ElementAbsPosition> headerAbsolutePosObjects) {
		int ind = storyOn.getHeaderIndex();
		int topMargin = storyOn.pageSection.getMarginTop();

		PageHeader pageHdr = storyOn.section.getPageHeader(ind);
		pageHdr.setAbsolutePositions(headerAbsolutePosObjects);

		int hdrMin = Integer.MAX_VALUE;
		int hdrMax = Integer.MIN_VALUE;
		int hdrMaxBlock = 0;
		DocIterator li = new DocIterator(pageHdr.getElements());
		Element elem = null;
		while (li.hasNext()) {
			elem = li.nextElement();

			if (elem instanceof ElementFallback) {
				//skip ElementFallback content, it is there for older implementations of Word
				li.nextOfClass(ElementFallbackEnd.class);
			}

			// Elements inside a table are skipped, and watermark pictures never add height.
			if (li.isInTable())
				continue;
			if (elem instanceof ElementPict && ((ElementPict) elem).getWatermark().getValue())
				continue;
			if (elem.getType() == 15) {
				RectangleInt rect = ((ElementTable) elem).getTableRect();
				hdrMin = Math.min(hdrMin, rect.y);
				hdrMax = Math.max(hdrMax, rect.y + rect.height);
			} else if (elem instanceof ElementBlock) {
				ElementBlock block = (ElementBlock) elem;
				//skip shape and textbox content
				if (block instanceof ElementShape)
					li.nextOfClass(ElementShapeEnd.class);
				else if (block instanceof ElementTextbox)
					li.nextOfClass(ElementTextboxEnd.class);
				//only wrapped floating blocks count
				Wrapping wrap = block.getWrap();
				// Only wrapped floating blocks with a status other than 1 count. Bottom-anchored
				// ones are tracked separately; the others have their top clamped to the page
				// section's top margin.
				if (wrap != null && wrap.isWrapped() && wrap.isFloating() && block.getStatus() != 1) {
					if (block.getAnchor().isBottom()) {
						//bottom aligned blocks
						hdrMaxBlock = Math.max(hdrMaxBlock, block.getBounds().getBottom());
						continue;
					}
					int y = Math.max(topMargin, block.getYPos());
					hdrMin = Math.min(hdrMin, y);
					hdrMax = Math.max(hdrMax, block.getBounds().getBottom());
				}
			} else if (elem.getType() == 6) {
				RectangleInt rect = ((ElementPara) elem).getRect();
				hdrMin = Math.min(hdrMin, rect.y);
				int additionalHeight = headerParaExtraHeight((ElementPara) elem);
				hdrMax = Math.max(hdrMax, rect.y + rect.height + additionalHeight);
			} else if (elem instanceof ElementRow && !li.getCurrentTable().isWatermark()) {
				//need to check for watermark as a watermark goes through here and shouldn't.
				RectangleInt rect = ((ElementRow) elem).getRect();
				hdrMin = Math.min(hdrMin, rect.y);
				hdrMax = Math.max(hdrMax, rect.y + rect.height);
			}
		}
		int height = hdrMax - hdrMin;
		// For headers, bottom-anchored blocks can raise the height to their bottom minus the
		// header margin. Example: block bottom 1800 and header margin 720 give 1080.
		if (hdrMaxBlock > 0 && ind < 4) {
			int heightBlocks = hdrMaxBlock - storyOn.section.getHeaderMargin();
			height = Math.max(height, heightBlocks);
		}
		pageHdr.setHeight(height);

		//footer is done, now adjust all elements that started in it up by
		//the size of the footer.
		if (ind >= 4 && height > 0) {
			// Footers are moved up by their height because they were laid out downward from the
			// footer margin. Table content and watermarked tables are left alone.
			li = new DocIterator(pageHdr.getElements());
			while (li.hasNext()) {
				elem = li.nextElement();
				if (li.isInTable())
					continue;
				if (li.hasTable() && li.getTableAt(li.firstTableIndex()).isWatermark())
					continue;		//skip watermarks!

				switch (elem.getType()) {
				case 2:
					ElementCell cell = (ElementCell) elem;
					// Cells without bounds are left as they are.
					if (cell.getBounds() != null)
						cell.getBounds().y -= height;
					break;
				case 7:
				case 45:
					ElementBlock blk = (ElementBlock) elem;
					// Bottom-anchored blocks outside a table keep their position.
					if (blk.getAnchor().isBottom() && !li.hasTable())
						break;
					blk.setYPos(blk.getYPos() - height);
					break;
				case 9:
					((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() - height);
					break;
				case 6:
					((ElementPara) elem).getRect().y -= height;
					break;
				case 16:
					((ElementRow) elem).getRect().y -= height;
					break;
				case 15:
					ElementTable table = (ElementTable) elem;
					// A bottom-anchored table and all its contents stay put. depth counts nested
					// tables, and the loop stops at the end tag that takes depth below 0, which is
					// this table's own end.
					if (table.getAnchor().isBottom()) {
						//we need to skip all the contents of the table, NOT process
						//them (we want to move only parent table)
						int depth = 0;
						while (li.hasNext()) {
							elem = li.nextElement();
							if (elem instanceof ElementTable)
								++depth;
							if (elem instanceof ElementTableEnd && --depth < 0)
								break;
						}
					} else
						((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() - height);
					break;
				case 29:
					ElementBlock txtBox = (ElementBlock) elem;
					if (!txtBox.getAnchor().isBottom())
						txtBox.setYPos(txtBox.getYPos() - height);
					else {
							while (li.hasNext()) {
								elem = li.nextElement();
								if (elem instanceof ElementTextboxEnd)
									break;
							}
						}
					break;
				case 59:
					((ElementPosition) elem).setYPos(((ElementPosition) elem).getYPos() - height);
					break;
				}
			}
		}
		storyOn.setHeaderIndex(-1);
	}

	private int headerParaExtraHeight(ElementPara elem) {
		int additionalHeight = 0;
		Border bottomBrdr = (elem.getProperties().getBorders() != null
				? elem.getProperties().getBorders().getBottom()
				: null);
		// Only the last paragraph adds its bottom border. Example: width 15 and space 40 add 55.
		if (elem.getNext() == null && bottomBrdr != null && bottomBrdr.getWidth() != null)
			additionalHeight = bottomBrdr.getWidth() + bottomBrdr.getSpace();
		return additionalHeight;
	}

	/** Starts a worksheet. */
	public void layoutWorksheet(DocIterator docIterator, StoryContext storyOn, ElementWorksheet worksheet) throws IOException, OutputLimitationException {
		// Sheets whose name starts with WR_DATA are flagged as data sheets.
		storyOn.setDataSheet(worksheet.getSheetName().startsWith("WR_DATA"));	//$NON-NLS-1$
		storyOn.pageSection = worksheet;

		storyOn.section = worksheet;

		storyOn.page.atPageTop = true;
		// A continuation keeps the current page; only a new worksheet gets a new page.
		if (!storyOn.isContinuation()) {
			storyOn.newPage();
			storyOn.freshPage = true;
		}

		storyOn.setRowsAdded(false);
	}

}
