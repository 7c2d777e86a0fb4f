/*
 * Updates the shared layout state when the layout reaches a section start, a header or footer, or
 * a worksheet. It changes two objects: the LayoutContext held in a field and the LayoutContext2
 * passed to each call. layoutSection counts the section's pages, advances the page number and lets
 * empty header slots inherit from the previous section, then calls initLayoutState. layoutHeader
 * records the header number as the context depth. finishHeader reads that depth, measures the
 * header's content in one pass and shifts it into place in a second pass, then sets the depth back
 * to -1. So each layoutHeader must come before its finishHeader.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;

class LayoutHandler {
	private LayoutContext context;

	public LayoutHandler(LayoutContext context) {
		this.context = context;
	}

	public void layoutSection(DocIterator it, LayoutContext2 layoutContext, ElementSection section, FloatingLayout floats) throws IOException, OutputLimitationException {
		// At this point layoutContext.section still holds the previous section, so the page count
		// is measured against it and the current page number.
		int pageCount = section.countPages(context.getHeader().getPageNumber(), layoutContext.section);
		section.setPageSpan(pageCount);

		// A section that adds no pages after a linked section, with the diff flag off, widens the
		// extent to the widest column recorded in columnWidths.
		if ((pageCount == 0) && layoutContext.section.getLinkInfo().isLinked()
				&& !context.getHeader().getDiffFlag().getValue()) {
			if ((layoutContext.section != null) && layoutContext.section.getLinkInfo().isLinked()) {
				for (int j = 0; j < layoutContext.section.getLinkInfo().getColumnCount(); j++) {
					// Keeps the largest value, e.g. widths {120, 300} with extent 200 give 300.
					layoutContext.current.extent = Math.max(layoutContext.current.extent,
							layoutContext.current.columnWidths[j]);
				}
			}
		}

		// headers/footers without content inherit the previous section's
		for (int i = 0; i < 8; i++) {
			if (!section.getHeader(i).hasElements()) {
				// This copies from the previous section, so it must run before
				// layoutContext.section is replaced below.
				section.getHeader(i).setIndex(layoutContext.section.getHeader(i).getIndex());
			}
		}

		// From here on, the new section is the current one for field data, with -1 as the second
		// argument.
		layoutContext.section = section;
		context.getFieldData().setSection(section, -1);
		if (pageCount > 0) {
			// Advances the page number by the section's span, e.g. page 4 plus 3 pages gives 7,
			// and marks the field data changed.
			context.getHeader().setPageNumber(context.getHeader().getPageNumber() + pageCount);
			context.getFieldData().setChanged(true);
			layoutContext.currentSection = layoutContext.section;

			floats.reset();

			layoutContext.beginSection();
			layoutContext.current.started = true;
			layoutContext.pending = true;
		} else
			layoutContext.resetForSection();

		// initLayoutState reads layoutContext.section, so it has to run after the assignment
		// above.
		initLayoutState(layoutContext);
	}

	/**
	 * Sets the vertical limits for the section at the current page index. An unlinked section ends
	 * at page width minus the line offset. A linked section starts at column 0: for example, top
	 * 100 and a column 0 width of 250 give a bottom of 350. The linked case also gets a fresh
	 * columnWidths array with one slot per column.
	 */
	public void initLayoutState(LayoutContext2 layoutContext) {
		layoutContext.current.top = layoutContext.section.getSectionHeight(context.getFieldData()
				.getPageIndex());
		if (!layoutContext.section.getLinkInfo().isLinked()) {
			layoutContext.current.bottom = layoutContext.section.getPageWidth().getValue()
					- layoutContext.section.getLineOffset(context.getFieldData().getPageIndex());
		} else {
			layoutContext.current.columnIndex = 0;
			layoutContext.current.bottom = layoutContext.current.top
					+ layoutContext.section.getLinkInfo().getColumn(0).getWidth();

			layoutContext.current.columnWidths = new int[layoutContext.section.getLinkInfo()
					.getColumnCount()];
		}

		layoutContext.section.setPhase(1);
	}

	public void layoutHeader(DocIterator it, LayoutContext2 layoutContext, ElementHeader hdr) throws IOException, OutputLimitationException {
		// The header number becomes the depth that finishHeader later reads to find this header
		// and to tell headers from footers.
		context.setDepth(hdr.getNumber());
		layoutContext.section.getHeader(hdr.getNumber()).copyAttributes(hdr.getPageHeader());
		layoutContext.current.started = true;
		layoutContext.layoutParagraph(false);
		// The extent is reset to the current section's top margin after the header paragraph is
		// laid out.
		layoutContext.current.extent = layoutContext.currentSection.getMarginTop();
	}

	public void finishHeader(DocIterator it, LayoutContext2 layoutContext, ElementHeaderEnd hdrEnd) {
		int depth = context.getDepth();
		int marginTop = layoutContext.currentSection.getMarginTop();
		// Bias starts at minus the top margin, so content laid out from the margin is moved
		// relative to the page edge.
		int bias = -marginTop;
		int minTop = Integer.MAX_VALUE;
		int maxBottom = Integer.MIN_VALUE;
		int minBlock = 0;
		boolean any = false;
		PageHeader hdr = layoutContext.section.getHeader(depth);
		// first pass: measure the height used by the header content
		DocIterator itHeader = new DocIterator(hdr.getBody());
		while (itHeader.hasNext()) {
			Element elem = itHeader.nextElement();
			// Finished items are ignored, and once some content has been measured, pending content
			// is ignored too.
			if (itHeader.anyFinished())
				continue;
			if (itHeader.hasPendingContent() && any)
				continue;

			// Pictures placed behind the document do not count toward the header's height.
			if ((elem instanceof ElementPict) && ((ElementPict) elem).getBehindDoc().getValue())
				continue;

			if (elem.getType() == 15) {
				RectangleInt r = ((ElementTable) elem).getBounds();
				minTop = Math.min(minTop, r.y);
				maxBottom = Math.max(maxBottom, r.y + r.height);
				any = true;
			} else if (elem instanceof ElementBlock) {
				ElementBlock elemBlock = (ElementBlock) elem;

				// Only blocks whose wrap code is 105 or 98 are measured.
				if ((elemBlock.getWrap().getCode() != 105)
						&& (elemBlock.getWrap().getCode() != 98)) {
					continue;
				}

				// Absolutely positioned blocks only raise minBlock. Other blocks have their top
				// clamped to at least the top margin.
				if (elemBlock.getPosY().isAbsolute()) {
					minBlock = Math.max(minBlock, elemBlock.getY() + elemBlock.getEndIndex());
				} else {
					minTop = Math.min(minTop, Math.max(marginTop, elemBlock.getY()));
					maxBottom = Math.max(maxBottom, elemBlock.getY() + elemBlock.getEndIndex());
				}
				any = true;
			} else if (elem.getType() == 6) {
				RectangleInt r = ((ElementPara) elem).getBounds();
				minTop = Math.min(minTop, r.y);
				maxBottom = Math.max(maxBottom, r.y + r.height);
				any = true;
			} else if ((elem instanceof ElementRow)
					&& !itHeader.currentTable().isFloating()) {

				RectangleInt r = ((ElementRow) elem).getBounds();
				minTop = Math.min(minTop, r.y);
				maxBottom = Math.max(maxBottom, r.y + r.height);
				any = true;
			}
		}

		// The header height is the measured span, e.g. minTop 40 and maxBottom 160 give 120.
		int index = maxBottom - minTop;

		// For a header (depth below 4), absolute blocks can stretch the height, e.g. minBlock 300
		// with header Y 50 gives at least 250.
		if ((minBlock > 0) && (depth < 4))
			index = Math.max(index, minBlock - layoutContext.section.getHeaderY());

		hdr.setIndex(index);

		// depths 4 to 7 are footers, placed from the bottom of the page
		switch (depth) {
			case 4:
			case 5:
			case 6:
			case 7:
				// For a footer, with page height 1000, height 120, footer Y 30 and top margin 50,
				// the bias is -50 + 1000 - 120 - 30 = 800.
				bias += layoutContext.section.getPageHeight().getValue() - index
						- layoutContext.section.getFooterY();
				break;
			default:
				bias += layoutContext.section.getHeaderY();
				break;
		}

		// second pass: move the header content to its place on the page
		itHeader = new DocIterator(hdr.getBody());
		while (itHeader.hasNext()) {
			Element elem = itHeader.nextElement();

			if (itHeader.anyFinished())
				continue;

			// Content inside a floating outermost table is not moved.
			if (itHeader.anyTableOpen()
					&& itHeader.tableAt(itHeader.firstTableLevel()).isFloating()) {
				continue;
			}
			switch (elem.getType()) {
				case 2:

					ElementCell cell = (ElementCell) elem;
					if (cell.getBounds() != null)
						cell.getBounds().y += bias;
					break;
				case 6:

					((ElementPara) elem).getBounds().y += bias;
					break;
				case 7:
				case 45:

					ElementBlock elemBlock = (ElementBlock) elem;
					// Absolutely positioned blocks outside any table keep their position.
					if (elemBlock.getPosY().isAbsolute() && !itHeader.anyTableOpen()) {
						break;
					}

					elemBlock.setY(elemBlock.getY() + bias);
					break;
				case 9:

					((ElementPosition) elem).setY(((ElementPosition) elem).getY() + bias);
					break;
				case 15:

					ElementTable table = (ElementTable) elem;
					if (!table.getPosY().isAbsolute()) {
						((ElementPosition) elem).setY(((ElementPosition) elem).getY() + bias);
						break;
					}

					// skip the whole absolutely positioned table, nested tables included
					int level = 0;
					while (itHeader.hasNext()) {
						Element e = itHeader.nextElement();
						if (e instanceof ElementTable)
							level++;
						// Nested tables raise the level. The end of the starting table takes the
						// level to -1 and stops the skip.
						if ((e instanceof ElementTableEnd) && (--level < 0))
						  break;
					}

					break;
				case 16:

					((ElementRow) elem).getBounds().y += bias;
					break;
				case 29:

					ElementBlock elemTxtBox = (ElementBlock) elem;
					if (!elemTxtBox.getPosY().isAbsolute()) {
						elemTxtBox.setY(elemTxtBox.getY() + bias);
						break;
					}

					// In a header, an absolute textbox is skipped up to its end marker, so its
					// content is not shifted. In a footer, iteration continues into the textbox's
					// contents.
					if (depth < 4) {
						while (itHeader.hasNext()) {
							Element elemEnd = itHeader.nextElement();
							if (elemEnd instanceof ElementTextboxEnd)
								break;
						}
					}

					break;
				case 59:

					((ElementPosition) elem).setY(((ElementPosition) elem).getY() + bias);
					break;
			}
		}

		// A depth of -1 means no header or footer is open.
		context.setDepth(-1);
	}

	public void layoutWorksheet(DocIterator it, LayoutContext2 layoutContext, ElementWorksheet sheet) throws IOException, OutputLimitationException {
		// Sheets whose name starts with "WR_DATA" are laid out as suppressed.
		context.setSuppressed(sheet.getName().startsWith("WR_DATA"));
		layoutContext.currentSection = sheet;
		layoutContext.section = sheet;
		layoutContext.current.started = true;
		// A sheet that is not visible starts a new section and is left pending.
		if (!context.isVisible()) {
			layoutContext.beginSection();
			layoutContext.pending = true;
		}
		context.setStarted(false);
	}
}
