package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.Padding;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.TextSlice;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The routines for laying out an entire paragraph.
 */
class ParagraphLayout {
    private DocState docState;
    
    private boolean writeFieldsAsFields = true;

	/** provides support for laying out bullets. */
	private final BulletCalculator layoutHelper;
	private final ParaLayout frameLayout;

    /** Creates a new instance of ParagraphLayout. */
    public ParagraphLayout(DocState docState, ReportProperties properties)  {
        this.docState = docState;
        // The setting is read once, when the layout object is created.
        writeFieldsAsFields = properties.get("report.write-fields-as-fields").asBoolean();
		layoutHelper = new BulletCalculator(docState);
		frameLayout = new ParaLayout(layoutHelper);
    }

	/**
	 * Clamp the given height so that it is no larger than the page content height
	 * (the bottom position less the header height).
	 *
	 * @param height The height to be clamped.
	 * @return The input height, or the page content height if that is smaller.
	 */
    private static int clampHeight(StoryContext storyOn, int height) {
        // The limit is the bottom y less the header height of the current page type.
        int pageContentHeight = storyOn.state.bottomY - storyOn.page.getHeaderHeight(storyOn.page.getPageType());
        if (height > pageContentHeight) {
            height = pageContentHeight;
        }
		return height;
	}


    /**
	 * Page-layout a paragraph object(ElementPara).
	 *
	 * For a new paragraph, test if a page break is needed at the top of
	 * the paragraph, and if so, start a new page. Also applies the border
	 * and the paragraph spacing, determined by the spacing properties of the paragraph.
	 *
	 * @param docIterator  The IDocIterator used to flow through
	 *  the document.
	 * @param storyOn The state (storyOn) of the current layout.
	 * @param para The paragraph to be laid out.
	 * @param listAbsElements The current list of definitely-positioned elements that need line layout.
	 */
    void layoutParagraph(DocIterator docIterator, StoryContext storyOn, ElementPara para, ArrayList<ElementAbsPosition> listAbsElements) throws IOException,
            DataSourceException, TagException, OutputLimitationException {

		IndentProperty indent = para.getParaProps().getIndent();
		int first = indent.getFirstLine();
		int left = indent.getLeft();
		// While the first line does not start left of zero, x and width cover the smaller of the
		// left and first-line indents.
		if ((storyOn.state.leftX + first) > 0) {
			left = Math.min(left, first);
		}
		int wid = storyOn.state.rightX - storyOn.state.leftX - indent.getRight() - left;
		int x = storyOn.state.leftX + left;

        // Set the position now, since the size may be used to set transforms on blocks.
        para.getBounds().set(0, storyOn.state.yPos, 0, 0);

		// update the list numbering for this paragraph.
        updateListNumbers(docState.getHeader(), para, storyOn.getListNumbers());

        // The paragraph whose borders apply: the current one if there is one, else this one.
        ElementPara brdrPara = (storyOn.state.curPara != null  ? storyOn.state.curPara : para);

        applyBorderSpacing(storyOn, para, brdrPara, x, wid);

		boolean breakBeforePara = false;
		// Page-break-before applies only in the main flow: not at a page start, not in a footnote,
		// not in a section story. Inside a table, it breaks only in the first cell of the only
		// table and not at the table top.
		if (!storyOn.state.pageStart && !storyOn.isFootnote() && para.getParaProps().isPageBreakBefore()
                && storyOn.getSectionIndex() == -1) {
			breakBeforePara = docIterator.isAllAtStart();
            if (!breakBeforePara && !isAtTableTop(para) && docIterator.getTableCount() == 1 && docIterator.getCellIndexAt(docIterator.indexOfTable(0)) == 0)
                breakBeforePara = true;
        }

		// If the paragraph requests page break before, do the break.
        if (breakBeforePara) {
			storyOn.state.startNewPage();
			para.setStatus((byte) 1);
		} else
            para.setStatus((byte) 0);

        boolean contentFollowingPageBreak = false;
        Element prevElem = (para.getPrev() != null ? para.getPrev() : null);
		// A page-ending positioned element is looked past, so a break before it still counts as a
		// break preceding this paragraph.
		if (prevElem instanceof ElementAbsPosition && ((ElementAbsPosition)prevElem).endsPage() && prevElem.getPrev() != null) {
            prevElem = prevElem.getPrev();
            if (prevElem.isBreakFollowing())
                contentFollowingPageBreak = true;
		}

		// call a subroutine to add the space before the paragraph
        boolean addedSpacing = addSpacingBefore(storyOn, docIterator, para, contentFollowingPageBreak);

		// add the height of the paragraph style's borders.
        storyOn.state.yPos += getParaBorderHeight(para, addedSpacing);

		// In a header, also add the spacing after the previous paragraph.
        if (storyOn.state.prevPara != null && storyOn.kind == StoryContext.Kind.HEADER) {
			int lastLineHt = (storyOn.state.lastElem == null) ? 0 : storyOn.state.lastElem.getTextLineHeight();
            int spacing = storyOn.state.prevPara.getParaProps().getSpacing().getSpacingAfter(lastLineHt, para.getParaProps().getSpacing());
			int ypos = storyOn.state.yPos + spacing;
			storyOn.state.yPos = ypos;
		}

        // This runs after the space before is added, so overlap is tested at the paragraph's final
        // starting y.
        adjustForAbsElements(storyOn, docIterator, para, listAbsElements, brdrPara, x, wid);

		// Do layout calculation for a list item, so as to determine how far
		// to indent the first line.
		if (para.getParaProps().hasNumbering() && para.isListItem()) {
        	// The bullet is laid out before calcIndent, which depends on it.
        	layoutHelper.layoutBullet(storyOn, para);
			para.setFirstLineIndent(layoutHelper.calcIndent(storyOn.state, para));
		}

		// remember the paragraph for later.
		storyOn.state.recordParagraph(docIterator, para);

        // Set the position and width. Don't move a textbox's first paragraph down.
        if ((para.getParent() instanceof ElementTextbox) && (para.getPrev() == null))
            para.getBounds().set(x, para.getBounds().getY(), wid, 0);
        else
        	para.getBounds().set(x, storyOn.state.yPos, wid, 0);

        storyOn.state.setBreakKind(LayoutState.BreakKind.EMPTY_LINE);
		storyOn.state.hasContent = false;
		storyOn.state.hasPending = false;
		para.initLine(storyOn.getDocHeader(), storyOn.state.lastChar);
		// prevPara is set to this paragraph here, so the next paragraph's spacing and border tests
		// compare against it.
		storyOn.state.curLine = storyOn.state.curPara = storyOn.state.prevPara = storyOn.state.lastElem = para;
		storyOn.state.advance();

		// A continuation ends at a paragraph that does not keep its lines together.
		if (storyOn.state.inContinuation && !para.getParaProps().isKeepLines())
			storyOn.state.inContinuation = false;

		layoutHelper.reset();
	}

    private void applyBorderSpacing(StoryContext storyOn, ElementPara para, ElementPara brdrPara, int x, int wid) {
        if (brdrPara == null)
            return;

        // Add the height of any bottom border of brdrPara when it does not continue into this paragraph.
        Border bottomBrdr = brdrPara.getParaProps().getBorders().getBottom();
        // brdrPara's bottom border is counted only when it does not continue into this paragraph:
        // para does not contain it, or its x or width differ. The height is added both to brdrPara
        // and to the y position.
        if ((bottomBrdr.getWidth() > 0) && ((!para.containsElement(brdrPara)) || (brdrPara.getBounds().x != x)
                || ((brdrPara.getBounds().width != wid)))) {
            int width = bottomBrdr.getWidth() + bottomBrdr.getSpace();
            brdrPara.getBounds().height += width;
            storyOn.state.yPos += width;
        }

        // If the previous paragraph has a bottom border that overlaps this paragraph, allocate
        // enough space to center the border between the two paragraphs.
        Border prevBottom = storyOn.state.prevPara != null ? storyOn.state.prevPara.getParaProps().getBorders().getBottom() : null;
        boolean paraOverlap = (prevBottom != null)
                && (storyOn.state.prevPara.getBounds().y + storyOn.state.prevPara.getBounds().height >= para.getBounds().y);
        if ((prevBottom != null) && (!prevBottom.isNone()) && (!prevBottom.isAutoWidth()) && (paraOverlap) && (para.hasBorderOverlap())) {
            // The border is centered in the gap between the paragraphs. For example, spacing 4 and
            // width 10 add (4 + 5) * 2 = 28. An odd width loses its half in integer division.
            storyOn.state.yPos += (prevBottom.getSpacingPoints() + prevBottom.getWidth() / 2) * 2;
        }

        // if brdrPara is the last one before a break, add in its top border.
        if ((brdrPara.getNext() == null) || (brdrPara.getNext() instanceof ElementBreak)) {
            Border topBorder = brdrPara.getParaProps().getBorders().getTop();
            if ((topBorder.getWidth() > 0) && ((!para.containsElement(brdrPara)) || (brdrPara.getBounds().x != x)
                    || ((brdrPara.getBounds().width != wid)))) {
                storyOn.state.yPos += topBorder.getWidth();
            }
        }
    }

    private boolean addSpacingBefore(StoryContext storyOn, DocIterator docIterator, ElementPara para, boolean contentFollowingPageBreak) {
        boolean addedSpacing = false;
        // Space between paragraphs is added mid-page after another paragraph, unless this is the
        // first element in its parent. It is also added for content that follows a page-ending
        // positioned element and a break.
        if ((!storyOn.state.pageStart && (storyOn.state.prevPara != null) && !docIterator.isFirstInParent()) || contentFollowingPageBreak) {
            // We're not in the page-top margin, so we need
            // to check with the previous paragraph for a spacing value.
            if (!hasOnlyMarkEnd(para) && (!storyOn.state.suppressBefore || contentFollowingPageBreak
                    || ((para.getNext() != null) && (para.getNext() instanceof ElementSection))
                    || ((para.getParent() != null) && (para.getParent() instanceof ElementTextbox)))) {
                if (para.getPrev() instanceof ElementTable) {
                    ElementTable table = (ElementTable)para.getPrev();
                    // A floating table that is about the width of the page is treated like an inline table.
                    boolean isTableWidthOfPage = (storyOn.doc.getPageWidth().getValue() - storyOn.doc.getLeftMargin() - storyOn.doc.getRightMargin() - table.getWidth()) < 720;
                    if (table.isFloating() && ((table.getFloatProps() == null) || isTableWidthOfPage)) {
                        // The floating table's height is clamped, so a table taller than the page
                        // content pushes this paragraph down by at most one page-content height.
                        storyOn.state.yPos += clampHeight(storyOn, ((ElementTable)para.getPrev()).getHeight());
                        storyOn.state.yPos += para.getParaProps().getSpacing().getSpacingBefore(null);
                    } else
                        storyOn.state.yPos += para.getParaProps().getSpacing().getSpacingBefore(null);
                } else {
                    int lastLineHt = (storyOn.state.lastElem == null) ? 0 : storyOn.state.lastElem.getTextLineHeight();
                    int after;
                    // isAfterAuto can be null, which counts as not auto. Auto spacing is the font
                    // size of style 1 times ten; for example, 12 gives 120.
                    if ((storyOn.state.prevPara.getParaProps().getSpacing().isAfterAuto() != null ) && (storyOn.state.prevPara.getParaProps().getSpacing().isAfterAuto()))
                        after = (storyOn.doc.findDocHeader().getStyleAt(1).getFontProps().getFontSize() * 10);
                    else
                        after = storyOn.state.prevPara.getParaProps().getSpacing().getSpacingAfter(lastLineHt, para.getParaProps().getSpacing());

                    int before;
                    if ((para.getParaProps().getSpacing().isBeforeAuto() != null ) && (para.getParaProps().getSpacing().isBeforeAuto()))
                        before = (storyOn.doc.findDocHeader().getStyleAt(1).getFontProps().getFontSize() * 10);
                    else
                        before = para.getParaProps().getSpacing().getSpacingBefore(storyOn.state.prevPara.getParaProps().getSpacing());

                    // Space after the previous paragraph and space before this one collapse to the
                    // larger value, not their sum. For example, 200 after and 120 before give 200.
                    int spacing = Math.max(after, before);

                    // If the previous and current paragraphs have the same style and either has
                    // contextual spacing set, the contextual paragraph's spacing is dropped.
                    if (((storyOn.state.prevPara.getParaProps().getStyleName() == null) && (para.getParaProps().getStyleName() == null))
                            || ((storyOn.state.prevPara.getParaProps().getStyleName() != null)
                            && (storyOn.state.prevPara.getParaProps().getStyleName().length() > 0)
                            && (storyOn.state.prevPara.getParaProps().getStyleName().equals(para.getParaProps().getStyleName())))) {

                        if ((storyOn.state.prevPara.getParaProps().isContextualSpacing()) || (para.getParaProps().isContextualSpacing())) {
                            // Contextual spacing uses the raw before and after values, ignoring
                            // the line-height-based and auto values computed above. The contextual
                            // side counts as 0. For example, a contextual previous paragraph with
                            // 200 after, followed by 120 before, gives 120.
                            int prevAfter = Math.abs(storyOn.state.prevPara.getParaProps().getSpacing().getAfterValue());
                            int thisBefore = Math.abs(para.getParaProps().getSpacing().getBeforeValue());

                            if (storyOn.state.prevPara.getParaProps().isContextualSpacing())
                                prevAfter = 0;
                            if (para.getParaProps().isContextualSpacing())
                                thisBefore = 0;

                            spacing = Math.max(prevAfter, thisBefore);
                        }
                    }

                    storyOn.state.yPos += spacing;
                    addedSpacing = true;
                }
            }
        } else {
            // If we get here, then we're in the top margin of a page.
            boolean addBefore = (storyOn.kind == StoryContext.Kind.DOCUMENT) || (storyOn.kind == StoryContext.Kind.HEADER);
            if (addBefore) {
                // No space before if a page break or a paragraph end without a paragraph mark precedes us.
                Element elemBefore = docIterator.recentElement(1);
                if ((elemBefore instanceof ElementBreak) && (((ElementBreak)elemBefore).isPageBreak()))
                    addBefore = false;
                if ((elemBefore instanceof ElementParaEnd) && (para.getParaMark() == null))
                    addBefore = false;
            }

            if (addBefore) {
                // for multiple line spacing below single spacing, reduce the space before proportionally.
                double reductionMultiplier = 1;
                // Under line rule 0, a line value below 240 shrinks the space before
                // proportionally. For example, a value of 180 gives a multiplier of 0.75, so 240
                // before becomes 180. Values of 240 and above leave it unchanged.
                if ((para.getParaProps().getSpacing().getLineValue() != null) && (para.getParaProps().getSpacing().getLineRule() == 0))
                    reductionMultiplier = Math.min(1.0, para.getParaProps().getSpacing().getLineValue() / 240.0);

				// If the space before is auto, add space only after a table, based on the normal style's font size.
                if (para.getParaProps().getSpacing().isBeforeAuto() != null && para.getParaProps().getSpacing().isBeforeAuto()) {
                    if ((para.getPrev() instanceof ElementTable) && (para.getParaProps().getSpacing().isBeforeAuto()))
                        storyOn.state.yPos += storyOn.doc.findDocHeader().getStyleAt(1).getFontProps().getFontSize() * 10;
				} else {
                    int before = (int)(para.getParaProps().getSpacing().getSpacingBefore(null) * reductionMultiplier);
                    storyOn.state.yPos += before;
				}
            }
            // This reports whether space before was applied, even when the auto case added
            // nothing.
            addedSpacing = addBefore;

            // An empty paragraph right after a floating table at the page top, not first in its
            // cell, is pushed below the table.
            if ((para.getPrev() instanceof ElementTable) && !para.isFirstInCell() && (para.getText().isEmpty())) {
                // An empty paragraph after a floating table: add the table's height.
                ElementTable table = (ElementTable)para.getPrev();
                // A floating table that is about the width of the page is treated like an inline table.
                boolean isTableWidthOfPage = (storyOn.doc.getPageWidth().getValue() - storyOn.doc.getLeftMargin() - storyOn.doc.getRightMargin() - table.getWidth()) < 720;
		        if (table.isFloating() && ((table.getFloatProps() == null) || isTableWidthOfPage)) {
			        storyOn.state.yPos += clampHeight(storyOn, ((ElementTable)para.getPrev()).getHeight());
			        storyOn.state.yPos += para.getParaProps().getSpacing().getSpacingBefore(null);
                }
            }
        }
        return addedSpacing;
    }

    private void adjustForAbsElements(StoryContext storyOn, DocIterator docIterator, ElementPara para, ArrayList<ElementAbsPosition> listAbsElements, ElementPara brdrPara, int x, int wid) {
        if (listAbsElements.isEmpty())
            return;

        Element container = docIterator.getEnclosingCell();

        // Push the ypos below any positioned elements that overlap this paragraph.
        int paraHeight = para.getHeightOfLines();
        for (ElementAbsPosition block: listAbsElements) {
            // Inside a table cell, only positioned elements in the same cell can push this
            // paragraph down.
            if ((container != null) && (block.getParentOfType(container.getType()) != container))
                continue;
            Padding padding = block.getPadding();
            int yStart = block.getTopY() - padding.getTop();
            int cy = (block.getHeight() + padding.getBottom());

            // does this positioned element overlap the ypos of the current paragraph.
            if ((storyOn.state.yPos + paraHeight >= yStart) && (block.getTopY() + cy > storyOn.state.yPos)) {
                if (block.getWrap().getType() == 98) {
                    storyOn.state.yPos = block.getTopY() + cy;

                    if (brdrPara != null) {
                        // add in the height of the bottom line of the border.
                        Border brdr = brdrPara.getParaProps().getBorders().getBottom();
                        // Unlike applyBorderSpacing, the border is skipped when brdrPara is this
                        // paragraph itself.
                        if ((brdr.getWidth() > 0) && (para != brdrPara) && ((!para.containsElement(brdrPara)) || (brdrPara.getBounds().x != x)
                                || ((brdrPara.getBounds().width != wid)))) {
                            int width = brdr.getWidth() + brdr.getSpace();
                            storyOn.state.yPos += width;
                        }
                    }
                }
            }
        }
    }

	// return true if the paragraph is in the first column of a cell whose previous rows are all header rows
    private boolean isAtTableTop(ElementPara para) {
		// This is true for the first column of the first row, and for the first column of rows
		// preceded only by header rows.
		ElementCell cell = (ElementCell) para.getParentOfType(2);
        if ((cell == null) || (cell.getColumnIndex() != 0))
            return false;
        ElementRow row = cell.getRow();
        if (row.getIndex() == 0)
            return true;

        ElementTable table = row.getTable();
        for ( int i=row.getIndex()-1; i >= 0; i--) {
            ElementRow prevRow = table.getRow(i);
            if (!prevRow.getRowProps().isHeader())
                return false;
        }
        return true;
    }

    private boolean hasOnlyMarkEnd(ElementPara para) {
        // This holds exactly when there are two elements and the second is an ElementMarkEnd.
        return (para.getElements().size() == 2) && (para.getElements().getFirstElem().getNext() instanceof ElementMarkEnd);
    }

	/**
	 * Update the number on this paragraph for the current page being laid out.
	 *
	 * @param header The current document header being laid out.
	 * @param thisPara The paragraph that is going to be laid out on our current page.
	 * @param mapNumbers The numbering state of each list, by list id.
	 */
	static void updateListNumbers(DocHeader header, ElementPara thisPara, HashMap<Integer, NumberState> mapNumbers) {
        if (!thisPara.getParaProps().hasNumbering() || !thisPara.isListItem())
            return;

		ParaListIndex listIndex = header.getListIndex(thisPara.getParaProps().getNumbering().getId());
        ParaList list = header.getList(listIndex.getListId());
        ParaList trueList = header.getTrueList(listIndex.getListId());
		// Counters are keyed by the list's id, not by the numbering id. Paragraphs whose numbering
		// resolves to the same list therefore share one count.
		Integer id = list.getId();

		NumberState numArray = mapNumbers.get(id);
		// A version that differs from the stored one means the list index has changed since these
		// counters were built. Only then are the overridden levels reset.
		boolean indexChanged = (numArray != null) && (numArray.listVersion != listIndex.getVersion());

		boolean someRestarted = false;

		// If the list index changed, reset every level that it overrides.
        if ((indexChanged) && (numArray != null) && (numArray.values.length > 0)) {
            for (int index = 0; index < numArray.values.length; index++)
                if (listIndex.isLevelOverridden(index)) {
                    numArray.values[index] = null;
                    someRestarted = true;
                }
        }

		// Levels are re-seeded only when some level was restarted, when the list is seen for the
		// first time, or when the array does not reach this paragraph's level. Otherwise the
		// stored counters simply continue.
		if ((someRestarted) || (numArray == null) || (numArray.values.length <= thisPara.getParaProps().getLevel())) {
            if (numArray == null) {
				// We don't have a values array for this list yet.
                numArray = new NumberState();
                numArray.values = new Integer[thisPara.getParaProps().getLevel() + 1];
                mapNumbers.put(id, numArray);
            } else if (thisPara.getParaProps().getLevel() >= numArray.values.length) {
				// The current level is not represented in the values array.
                Integer[] tmp = new Integer[thisPara.getParaProps().getLevel() + 1];
                System.arraycopy(numArray.values, 0, tmp, 0, numArray.values.length);
                numArray.values = tmp;
			}

			// Initialize unset levels from the override, the list's start value, or 1.
            for (int ind = 0; ind < numArray.values.length; ind++) {
                if (numArray.values[ind] == null) {
                    if (listIndex.isLevelOverridden(ind))
                        numArray.values[ind] = listIndex.getLevelOverride(ind);
                    else {
                        // Levels beyond those the true list defines start at 1.
                        if (ind < listIndex.getLevelCount(trueList))
                            numArray.values[ind] = listIndex.getLevelStart(trueList, ind);
                        else
                            numArray.values[ind] = 1;
                    }
                }
            }

			// Subtract one from the starting value, since it is incremented below.
            numArray.values[thisPara.getParaProps().getLevel()]--;
        }

		// Drop the values of levels below this paragraph's level.
        if (numArray.values.length > (thisPara.getParaProps().getLevel() + 1)) {
            Integer[] tmp = new Integer[thisPara.getParaProps().getLevel() + 1];
            System.arraycopy(numArray.values, 0, tmp, 0, tmp.length);
            numArray.values = tmp;
        }

		numArray.values[thisPara.getParaProps().getLevel()]++;
        numArray.listVersion = listIndex.getVersion();
    }

    /** The current number at each level of a list, and the version of the list index they were computed for. */
    public static class NumberState {
        private Integer[] values;

        /**
         * After updateListNumbers has run for a list, every slot up to the current level is set.
         * ArrayUtils.toPrimitive cannot unbox a null element.
         */
        public int[] getValues() {
            return ArrayUtils.toPrimitive(values);
        }

        /** The version of the list index that this array of values represents. */
        private int listVersion;
    }

    /**
	 * This method is called during page layout of paragraphs, after the
	 * paragraph is populated with lines. It handles justification, the
	 * space for an empty paragraph, line spacing, and the page status of
	 * the paragraph.
	 *
	 * @param endPara the paragraph end marker
	 */
    void layoutParaEnd(DocIterator docIterator, StoryContext storyOn, ElementParaEnd endPara, ArrayList<ElementAbsPosition> listPlaced)
            throws IOException, DataSourceException, TagException, OutputLimitationException {
		ElementPara para = endPara.getPara();
		// A negative leading is clamped to zero before any line metrics use it.
		para.setLeading(Math.max(0, para.getLeading()));

		// strip off leading end-of-line elements
        if (!para.getElements().isEmpty() && (para.getElements().getFirstElem() instanceof ElementEoln)) {
            while (!para.getElements().isEmpty() && (para.getElements().getFirstElem() instanceof ElementEoln)) {
				ElementLine lineOn = (ElementLine) para.getElements().removeFirstElem();
				para.removeElement(lineOn);
			}
			// The skip-line flag is set only when at least one leading end-of-line was removed.
			para.setSkipLine(true);
		}

		// layout the remainder of the paragraph
        if (para.getParaProps().isFramed())
			frameLayout.layoutParagraph(storyOn.state, para);
		else
			// do justification etc
			layoutJustifiedLines(docIterator, storyOn.state, para, listPlaced);

		boolean addSpace = false;
		// A hidden empty paragraph gets no size. A visible empty one gets the height of a measured
		// space, unless a wrap block, a worksheet or a preceding floating table intervenes.
		if (!storyOn.state.hasContent && !para.isHidden()) {
			// The paragraph has no content, so we add in a space
			// so that the paragraph has some size.
            if (!para.hasWrapBlock() && !(docIterator.getSection() instanceof ElementWorksheet)
                    && !((para.getPrev() instanceof ElementTable) && ((ElementTable)para.getPrev()).isFloating()))
                addSpace = true;
			else {
				// with a wrap block, add the space only for some wrap types.
				ElementBlock block = para.getWrapBlock();
                if (block != null) {
                    WrapType wrap = block.getWrap();
                    if (wrap.getType() == 98) {
                        addSpace = true;
                        int blkBottom = block.getTopY() + block.getTopMargin().getBottom()
                                + block.getBottomMargin().getBottom() + block.getPadding().getBottom();
						storyOn.state.yPos = Math.max(storyOn.state.yPos, blkBottom);
					}
                    if (wrap.getType() == 116)
                        addSpace = true;
                }
			}

            if (addSpace) {
				try {
	                ElementChar charPara;
					// When the paragraph is the only child of its cell, the paragraph's default
					// character is measured rather than the last character laid out.
					boolean onlyElemInCell = (endPara.getPara().getParent() instanceof ElementCell)
							&& ((ElementCell)endPara.getPara().getParent()).isSingleChild(true);
	                if ((storyOn.state.lastChar != null) && !onlyElemInCell)
						charPara = storyOn.state.lastChar;
					else {
						// use the default character of the paragraph.
						charPara = para.getParaProps().getDefaultChar();
					}

					TextSlice tbl;
					if (para.getParent() instanceof ElementContentControl) {
						tbl = docState.getFormatter().measure(" ", charPara.getWidthFor(docState), charPara.getHeightFor(docState) / 2, charPara.getAscentFor(docState));
					} else {
                        FontProperty fontProps = charPara.getFontProps();

						// measure the space at half the font size.
						float fontSize;
                        // Without a process, the font size is used unadjusted.
                        if (docState.getProcess() == null)
                            fontSize = charPara.getFontSize();
                        else
                            fontSize = docState.getProcess().adjustFontSize(charPara.getFontSize());
                        tbl = docState.getFormatter().measure(" ", docState.getHeader().getFontByKey(fontProps.getFontIndex()).getSize(),
                                (float)(fontSize / 2.0), docState.getHeader().getFontByKey(fontProps.getFontIndex()).getAscentValue());
					}
                    // The measured sizes are scaled by 20, and they only ever raise the
                    // paragraph's ascent, descent and leading.
                    para.setAscent(Math.max(para.getAscent(), (int)(tbl.getWidth() * 20)));
                    para.setDescent(Math.max(para.getDescent(), (int)(tbl.getHeight() * 20)));

                    Checks.check(para.isHidden());
                    para.setLeading(Math.max(para.getLeading(), (int)(tbl.getAscent() * 20)));

					// track the maximum bottom of the text.
                    int yMaxText = storyOn.state.yPos + storyOn.state.curLine.getAscent() + storyOn.state.curLine.getDescent() + storyOn.state.curLine.getLeading();
                    storyOn.state.maxY = Math.max(yMaxText, storyOn.state.maxY);
                } catch (NullPointerException e) {
					// the space could not be measured; leave the sizes as they are.
				}
			}
		}

		int lineHt = storyOn.state.curLine.getLineHeight();

		// Apply the line spacing rule of the paragraph.
        if (para.getParaProps().getSpacing().getLineValue() != 0) {
            switch (para.getParaProps().getSpacing().getLineRule())  {
                case -1:
                    // Under rule -1 the line value is the exact height. Non-absolute positioned
                    // elements move down by half the unused space. For example, 400 exact with
                    // text of 300 moves them by 50. Text taller than the height moves nothing.
                    storyOn.state.yPos += para.getParaProps().getSpacing().getLineValue();
                    // center the text vertically within the given height.
					int totalHeight = para.getParaProps().getSpacing().getLineValue();
                    int txtHeight = storyOn.state.curLine.getDescent() + storyOn.state.curLine.getAscent();
					int remainingSpace = totalHeight - txtHeight;
					int diff = Math.max(0, remainingSpace / 2);

                    shiftPositionedElements(para, diff);
					break;

                case 0:
                    // proportional line spacing, in 240ths of the text line height.
                    int textLineHeight = storyOn.state.curLine.getTextLineHeight();
					// Under rule 0 the value is in 240ths. For example, a line of 200 with value
					// 360 gives 200 * 360 / 240 - 200 = 100 extra. Values below 240 give a
					// negative extra, which is clamped to 0.
					int xtra = (textLineHeight * Math.abs(para.getParaProps().getSpacing().getLineValue()) / 240) - textLineHeight;

					// with auto spacing after, skip this in a frame unless a paragraph precedes.
                    if ((para.getParaProps().getSpacing().isAfterAuto() == null) || (!para.getParaProps().getSpacing().isAfterAuto())
                            || ((para.getParentOfType(15) == null) || (para.getPrev() instanceof ElementPara))) {
						xtra = Math.max(0, xtra);
						storyOn.state.yPos += lineHt;
						storyOn.state.yPos += xtra;
					}
					break;

                case 1:
                    // at least the given height, or the text height seen so far.
					int textHeight = Math.max(para.getParaProps().getSpacing().getLineValue(), (storyOn.state.maxY - storyOn.state.yPos));
					storyOn.state.yPos += textHeight;
					break;

                // Other line rules add no height at all.
                default:
                    break;
            }

        } else
            storyOn.state.yPos += lineHt;

		// If the paragraph ends with a block, move below it for some wrap types.
        if (!para.getElements().isEmpty() && (para.getElements().getLastElem() instanceof ElementBlock)) {
            ElementBlock block = (ElementBlock)para.getElements().getLastElem();

            // A trailing block with status 1 inside an element of type 58 does not push y down.
            boolean blockIsInHeaderAndOffPage = para.getParentOfType(58) != null
                    && block.getStatus() == 1;

            if (((block.getWrap().getType() == 98)
                    || ((block.getWrap().getType() == 115)
                    && (!docIterator.containsBlock(block)) && !docIterator.hasTable()))
                    && !blockIsInHeaderAndOffPage)
                storyOn.state.yPos = Math.max(storyOn.state.yPos, block.getRect().getBottom());
        }

        // If the paragraph ends with an end-of-line, add the height of the empty line.
        if (!para.getElements().isEmpty() && (para.getElements().getLastElem() instanceof ElementEoln)) {
            // A negative line value on a trailing end-of-line is an exact height. Otherwise the
            // height is at least the line value.
            if (storyOn.state.curPara.getParaProps().getSpacing().getLineValue() < 0)
                storyOn.state.yPos += -storyOn.state.curPara.getParaProps().getSpacing().getLineValue();
            else {
                int lh = Math.max(storyOn.state.curPara.getParaProps().getSpacing().getLineValue(), storyOn.state.curLine.getLineHeight());
                storyOn.state.yPos += lh;
            }
        }

		para.getBounds().setBottom(storyOn.state.yPos);

		// test for off page
        boolean isParaOnPage = storyOn.isOnPage(docIterator.getHeight());
        if (!isParaOnPage)
            endPara.setStatus((byte) 1);
        else
            endPara.setStatus((byte) 3);

        storyOn.state.setOnPage(isParaOnPage);

        // Section stories skip the page status step.
        if (storyOn.getSectionIndex() == -1)
            finishParaStatus(storyOn, endPara, docIterator.getHeader(), isParaOnPage);

        // If the paragraph is in a field or content control, mark the pending elements before it as on this page.
        if (para.getStatus() == 3 && docIterator.getDepth() >= 2) {
            IElementBody elemBody = docIterator.getBodyAt(docIterator.getDepth() - 2);
            if ((elemBody instanceof ElementField) || (elemBody instanceof ElementContentControl)) {
                for (Element elemPrev = ((Element)elemBody).getPrev(); (elemPrev != null) && (elemPrev.getStatus() == 4); elemPrev = elemPrev.getPrev()) {
                    elemPrev.setStatus((byte) 3);
                }
            }
		}

        // Only a paragraph with text ends the page-start state, unless it is marked to start a new
        // page.
        if (((para.getParaProps().isStartNewPage() == null) || !para.getParaProps().isStartNewPage()) && (para.getText().length() > 0))
			storyOn.state.pageStart = false;

		// Move leading end-of-lines out of content controls.
		fixContentControlEolns(para);

		storyOn.state.curPara = null;
    }

    private void shiftPositionedElements(ElementPara para, int diff) {
        for (Element elem : para.getElements()) {
            if (!(elem instanceof ElementPosition) || elem.isAbsolutelyPositioned())
                continue;
            ElementPosition posElem = (ElementPosition) elem;
            posElem.setY(posElem.getTopY() + diff);
        }
    }

    private void fixContentControlEolns(ElementPara para) {
		ListBody lb = new ListBody();
        for (Element el : para.getElements()) {
            if (el instanceof ElementContentControl) {
				ElementContentControl elcc = (ElementContentControl)el;
                // At most one end-of-line is moved per content control.
                if ((elcc.getElements().size() > 0) && (elcc.getElements().getFirstElem() instanceof ElementEoln)) {
					ElementEoln eleol = (ElementEoln)elcc.getElements().getFirstElem();
					elcc.getElements().removeFirstElem();
					lb.appendElem(eleol);
				}
			}
			lb.appendElem(el);
		}
        para.getElements().clear();
        para.getElements().addAll(lb);
	}

    /**
	 * This method is called during the page layout to
	 * indicate that a line break has been seen (in the
	 * document tag stream).
	 */
    void layoutEoln(StoryContext storyOn, ElementEoln eoln, FloatLayout blockHandler) {
        if (storyOn.state.curPara == null || storyOn.state.curLine == null)
            return;

        // A kind-2 end-of-line while the paragraph has at most one line adds no height. It only
        // starts a new line.
        if (eoln.getKind() != 2 || storyOn.state.curPara.getLineCount() > 1) {
			// adjust the line size by the paragraph size.
            if (storyOn.state.lastKind == LayoutState.BreakKind.EMPTY_LINE) {
                storyOn.state.curLine.setAscent(Math.max(storyOn.state.curLine.getAscent(), storyOn.state.curPara.getAscent()));
                storyOn.state.curLine.setDescent(Math.max(storyOn.state.curLine.getDescent(), storyOn.state.curPara.getDescent()));
                storyOn.state.curLine.setLeading(Math.max(storyOn.state.curLine.getLeading(), storyOn.state.curPara.getLeading()));
			}

			storyOn.state.pendingLine = null;
			storyOn.state.pendingBlock = null;
			storyOn.state.pendingCount = 0;

			// Following lines start at the left indent, not at the first-line indent.
			storyOn.state.textX = storyOn.state.leftX + storyOn.state.curPara.getParaProps().getIndent().getLeft();

			// apply multiple-based spacing
            if ((storyOn.state.curPara.getParaProps().getSpacing().getLineRule() == 0)
                    && (storyOn.state.curPara.getParaProps().getSpacing().getLineValue() != null)) {

                // For example, an ascent of 200 with a line value of 360 adds 200 * 360 / 240 -
                // 200 = 100.
                int interHeight = (((storyOn.state.curLine.getAscent() * Math.abs(storyOn.state.prevPara.getParaProps().getSpacing().getLineValue())) / 240) - storyOn.state.curLine.getAscent());
                storyOn.state.yPos += interHeight;
            }

			// apply clearance, if specified
            if (eoln.getClearance() != 0)
                storyOn.state.yPos = Math.max(storyOn.state.yPos,
                        blockHandler.getClearance(storyOn.state.textX, storyOn.state.yPos, eoln.getClearance()));

			// a negative line value is an exact height, else at least the line height.
            if (storyOn.state.curPara.getParaProps().getSpacing().getLineValue() < 0) {
                storyOn.state.yPos += -storyOn.state.curPara.getParaProps().getSpacing().getLineValue();
            } else {
                int height = Math.max(storyOn.state.curPara.getParaProps().getSpacing().getLineValue(), storyOn.state.curLine.getLineHeight());
                storyOn.state.yPos += height;
            }
        }

		// start a new line.
        storyOn.state.setBreakKind(LayoutState.BreakKind.EMPTY_LINE);
		storyOn.state.curLine = eoln;
		storyOn.state.setStartOfLine(storyOn.isOnPage(0));
	}

	/**
	 * Sets the page status of the paragraph and its elements once its
	 * end has been laid out.
	 *
	 * @param endPara The item ending the paragraph
	 * @param docHeader The header metadata for the document.
	 * @param isParaOnPage currently on this page
	 */
	public static void finishParaStatus(StoryContext storyOn, ElementParaEnd endPara, DocHeader docHeader, boolean isParaOnPage)
			throws IOException, OutputLimitationException {
		ElementPara para = endPara.getPara();
        // Status 1 set earlier (for instance by a page break before the paragraph) is final here.
        if (para.getStatus() == 1)
			return;

		// A hidden paragraph without content gets the status of the current position.
        if (!storyOn.state.hasContent && !storyOn.state.hasPending && para.isHidden()) {
            para.setStatus(storyOn.isOnPage(0) ? (byte) 3 : (byte) 1);
			return;
		}

		// Keep lines together: either all lines are done, or the paragraph goes elsewhere.
        if (!storyOn.state.inContinuation && storyOn.state.curPara.getParaProps().isKeepLines()) {
            if (storyOn.state.linesDone == storyOn.state.linesTotal) {
                endPara.setStatus((byte) 4);
                para.setStatus((byte) 4);
				return;
            }

            if (storyOn.state.curPara.getParaProps().isKeepNext()) {
				para.setStatus((byte) 1);
				return;
			}
		}

        int numLinesThisPage = countLinesThisPage(storyOn);

		// an alternate content element with a block on the next page.
		Element nextPageBlock = findAlternateContent(para);

        // No lines on this page and no alternate content to split: the whole paragraph goes to the
        // next page.
        if ((numLinesThisPage == 0) && (nextPageBlock == null)) {
            para.setStatus((byte) 1);
            return;
        }

        // When more than the lone line allowed by fitsOnPage stays here, the page is no longer at
        // its start and space-before is no longer suppressed.
        if (!fitsOnPage(para, numLinesThisPage)) {
			storyOn.state.pageStart = false;
			storyOn.state.suppressBefore = false;
		}

		// the pending elements before this paragraph are on this page.
        for (Element elemPrev = para.getPrev(); (elemPrev != null) && (elemPrev.getStatus() == 4); elemPrev = elemPrev.getPrev())
            elemPrev.setStatus((byte) 3);

		// If the paragraph ends with a block and we are at or below the top of the footer,
		// move the paragraph to the next page.
        if ((para.getElements().size() > 0) && (para.getElements().getLastElem() instanceof ElementBlock) && docHeader != null && docHeader.getPageNumber() > 1) {
            PageHeader footer = storyOn.page.getFooterAt(storyOn.page.getFooterIndex(docHeader.getPageNumber(), false, storyOn.page.getPageType() == 1));
            if ((footer.getElements().size() > 0) && (footer.getElements().getFirstElem() instanceof ElementPara)) {
                int pageBottom = storyOn.page.getPageHeight() - footer.getHeight();
                if (storyOn.state.yPos >= pageBottom) {
                    para.setStatus((byte) 1);
					return;
				}
			}
		}

        boolean isFirstParaOnPage = (para.getPrev() == null) || ((para.getPrev() instanceof ElementBreak) && (((ElementBreak) para.getPrev()).isPageBreak()));
        // All lines are on this page. The paragraph is marked 3 if it opens the page or if some
        // lines were actually laid out.
        if ((numLinesThisPage == storyOn.state.linesTotal) && (isFirstParaOnPage || (storyOn.state.linesDone > 0))) {
            para.setStatus((byte) 3);
            return;
        }

        // Below this point the paragraph is split. Each element gets 3 or 1, and the paragraph
        // itself gets 2.
        boolean passedEndOfPage = false;
        for (Element element : para.getElements()) {
            // Each kind-1 end-of-line uses up one of this page's lines. The end-of-line that uses
            // up the last one is still marked 3.
            if ((element instanceof ElementEoln) && ((ElementEoln) element).getKind() == 1) {
                element.setStatus((numLinesThisPage > 0) ? (byte) 3 : (byte) 1);
                numLinesThisPage--;
                continue;
            }

            if (element instanceof ElementEoln)
                numLinesThisPage--;

            // A display element below the top of the footer is past the end of the page.
            boolean isNotLastColumn = storyOn.doc.getSectionProps().isMultiColumn() && (storyOn.state.columnIndex < (storyOn.doc.getSectionProps().getColumnCount() - 1));
            if ((element instanceof ElementDisplay) && !isParaOnPage && !isNotLastColumn
                    && (!(para.getPrev() instanceof ElementBreak) || ((ElementBreak)para.getPrev()).isHardBreak())) {
                int ftrIndex = docHeader.getFooterHeader().getFooterIndex(docHeader.getPageNumber(), false, storyOn.doc.getPageType() == 1);
                int ftrSize = docHeader.getFooterHeader().getFooterAt(ftrIndex).getHeight();
                int pageBottomActual = docHeader.getFooterHeader().getPageHeight() - ftrSize;

                if (((ElementDisplay) element).getTopY() >= pageBottomActual)
                    passedEndOfPage = true;
            }

            // Elements before the alternate content that holds a next-page block are kept on this
            // page. That element goes to the next page. Elements after it fall back to the line
            // count.
            if (nextPageBlock != null) {
                if (element != nextPageBlock)
                    element.setStatus((byte) 3);
                else {
                    element.setStatus((byte) 1);
                    nextPageBlock = null;
                }

            } else
                element.setStatus((passedEndOfPage || (numLinesThisPage <= 0)) ? (byte) 1 : (byte) 3);
        }
        para.setStatus((byte) 2);
    }

    /**
     * A paragraph fits when no lines are counted here. It does not fit when more than one line is
     * counted. A single line fits only when the paragraph is first or last in a cell (under the
     * conditions below) or holds just one blank character.
     */
    private static boolean fitsOnPage(ElementPara para, int numLinesThisPage) {
        if (numLinesThisPage == 0)
            return true;

        if (numLinesThisPage > 1)
            return false;

        if (para.isFirstInCell() || (para.isLastInCell() && (para.getParentOfType(15) == null)
                && para.isLastInCell() && (para.getElements().getLastElem() instanceof ElementMarkEnd)
                && (((ElementMarkEnd) para.getElements().getLastElem()).getPara().getParentOfType(15) == null)))
            return true;

		// a paragraph of only a blank character.
        if ((para.getElements().size() != 2) || !(para.getElements().getLastElem() instanceof ElementText) || (para.getText().trim().length() != 0)
                || !((ElementChar) para.getElements().getFirstElem()).isSpaceChar())
            return false;

        return true;
    }

		/**
		 * Finds an alternate content element in the paragraph
		 * that has a block moved to the next page.
		 *
		 * @return the alternate content element, or null if there is none.
		 */
    private static Element findAlternateContent(ElementPara para) {
        for (Element element : para.getElements())
            if (element instanceof ElementAlternateContent) {
            	List<ElementBlock> blockElems = ((ElementAlternateContent)element).getBlocks();
                for (ElementBlock blockElem: blockElems) {
                    if (blockElem.getStatus() == 1)
                        return element;
                }
			}
		return null;
	}

		/**
		 * Returns the number of lines of the current paragraph
		 * that go on this page/column.
		 *
		 * @param storyOn  the state (storyOn) of the current paragraph and page.
		 */
    private static int countLinesThisPage(StoryContext storyOn) {
        // At the top of a page or column, at least one line is always placed there, so a paragraph
        // that is taller than the page still makes progress. With linesDone 0 and linesTotal 5
        // this returns 1; with linesTotal 0 it returns 0.
        if (storyOn.state.pageStart || storyOn.state.suppressBefore) {
            if (storyOn.state.linesDone > 0)
                return storyOn.state.linesDone;
            else
                return Math.min(1, storyOn.state.linesTotal);
        }

        // Once every line is laid out, the whole paragraph stays on this page. Keep-lines
        // paragraphs are the exception, unless they are already continuing from a previous page.
        if ((storyOn.state.linesDone == storyOn.state.linesTotal) && (!storyOn.state.curPara.getParaProps().isKeepLines() || storyOn.state.inContinuation))
            return storyOn.state.linesDone;

        // Keep-next and keep-lines paragraphs are not split. Returning 0 sends the whole paragraph
        // on.
        if (!storyOn.state.inContinuation && ((storyOn.state.curPara.getParaProps().isKeepNext()) || (storyOn.state.curPara.getParaProps().isKeepLines())))
            return 0;

		// Widow control: only split paragraphs with more than three lines, leaving
		// at least two lines for the next page.
        if (storyOn.state.curPara.getParaProps().isWidowControl()) {
            // For example, with linesTotal 5 and linesDone 4 this gives min(4, 3) = 3, so two
            // lines go to the next page. With 3 or fewer lines in total, or only one line done,
            // nothing stays.
            if ((storyOn.state.linesTotal <= 3) || (storyOn.state.linesDone == 1))
                return 0;
            else
                return Math.min(storyOn.state.linesDone, storyOn.state.linesTotal -2);
        }

        return storyOn.state.linesDone;
	}

    /*
     * Shifts the lines of a right-aligned or centered paragraph
     * so that they end at the available right edge.
     */
    private void layoutJustifiedLines(DocIterator docIterator, LayoutState stateOn, ElementPara para, ArrayList<ElementAbsPosition> listPlaced)
            throws IOException, OutputLimitationException {
		// return if the constraint width isn't set
        if (stateOn.rightX == Integer.MAX_VALUE)
            return;

        // Default, left-aligned and right-to-left paragraphs are left unshifted.
        if ((stateOn.curPara.getParaProps().getJustification().getCode() == '*') || (stateOn.curPara.getParaProps().getJustification().getCode() == 'l') || (stateOn.curPara.getParaProps().getJustification().isRtl()))
            return;

        ArrayList<Element> lineElements = new ArrayList<Element>();
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;

        boolean firstLine = true;
        ElementLine lineOn = para;
		DocIterator diPara = new DocIterator(para.getElements());
		while (diPara.hasNext()) {
			Element element = diPara.nextElement();

            // skip the contents of a shape that is not inline.
            if ((element instanceof ElementShape) && !((ElementBlock) element).isInline()) {
                while (diPara.hasNext() && !(element instanceof ElementShapeEnd))
					element = diPara.nextElement();
				continue;
			}

            if (element instanceof ElementDisplay) {
				lineElements.add(element);
                ElementDisplay text = (ElementDisplay) element;
                xMin = Math.min(xMin, text.getLeftX());
                xMax = Math.max(xMax, text.getLeftX() + text.getWidth());
                // The vertical extent includes the line's top spacing, leading and descent, so
                // blocks next to the gaps between lines are also found.
                yMin = Math.min(yMin, text.getTopY() - lineOn.getTopSpacing() - lineOn.getLeading());
                yMax = Math.max(yMax, text.getTopY() + lineOn.getDescent() + lineOn.getLeading());
            } else if ((element instanceof ElementTab) || (element instanceof IElementBody)) {
					lineElements.add(element);
            } else if ((element instanceof ElementBlock) && ((ElementBlock) element).isInline()) {
					lineElements.add(element);
                    ElementBlock block = (ElementBlock) element;
                    RectangleInt rectBlock = block.getRect();
					xMin = Math.min(xMin, rectBlock.getX());
					xMax = Math.max(xMax, rectBlock.getRight());
					yMin = Math.min(yMin, rectBlock.getY());
					yMax = Math.max(yMax, rectBlock.getBottom());
            } else if (element instanceof ElementEoln) {
                int twips = computeRightEdge(stateOn, para, listPlaced, xMin, xMax, yMin, yMax);

                shiftLineElements(para, firstLine, twips, lineElements, xMin, xMax);
                firstLine = false;
	            lineElements.clear();

                xMin = Integer.MAX_VALUE;
                xMax = Integer.MIN_VALUE;
                yMin = Integer.MAX_VALUE;
                yMax = Integer.MIN_VALUE;
                // Each end-of-line supplies the spacing metrics for the elements after it.
                lineOn = (ElementLine) element;
			}
		}

        // The last line has no end-of-line after it and is shifted here.
        int twips = computeRightEdge(stateOn, para, listPlaced, xMin, xMax, yMin, yMax);

        shiftLineElements(para, firstLine, twips, lineElements, xMin, xMax);
	}

    private int computeRightEdge(LayoutState stateOn, ElementPara para, ArrayList<ElementAbsPosition> listPlaced, int xMin, int xMax, int yMin, int yMax) {
        int rightEdge = stateOn.rightX;
        if (listPlaced != null && listPlaced.size() > 0) {
            for (ElementAbsPosition block : listPlaced) {
                if (block.getParent() instanceof ElementPara) {
                    ElementPara blockParent = (ElementPara) block.getParent();
                    // A positioned element counts only when it is in a sibling paragraph, or when
                    // its parent's parent is this paragraph's parent.
                    if (!blockParent.getParent().equals(para.getParent()))
                        continue;
                }

                if (!para.getParent().equals(block.getParent().getParent()))
                    continue;

                // block must overlap the lines vertically
                if (((block.getTopY() + block.getHeight()) < yMin) || (yMax < block.getTopY()))
                    continue;

                // block must be to the right of the line
                if (block.getLeftX() < xMax)
                    continue;

                rightEdge = Math.min(rightEdge, block.getLeftX());
            }
        }

        // For example, with rightX 9000, a block at 7000, a right indent of 200 and xMin 1000, the
        // width is 7000 - 200 - 1000 = 5800.
        int twips = rightEdge - para.getParaProps().getIndent().getRight() - xMin;
        return twips;
    }

    private void shiftLineElements(ElementPara para, boolean firstLine, int twips, ArrayList<Element> lineElements, int xMin, int xMax) {
		// the free space on the line; half of it when centered.
        int shift = twips - (xMax - xMin);
        if (para.getParaProps().getJustification().getCode() == 'c')
            shift /= 2;

        if (shift <= 0)
            return;

        // The first line's shift is also recorded in the first-line indent.
        if (firstLine)
            para.setFirstLineIndent(para.getFirstLineIndent() + shift);

        for (Element elemLine : lineElements) {
			if (elemLine instanceof ElementDisplay) {
                ElementDisplay text = (ElementDisplay) elemLine;
                text.setX(text.getLeftX() + shift);
			} else if (elemLine instanceof ElementBlock) {
				ElementBlock block = (ElementBlock) elemLine;
                block.setX(block.getLeftX() + shift);
			} else if (elemLine instanceof ElementTab) {
                ElementTab tab =  (ElementTab) elemLine;
				tab.setPosition(tab.getPosition() + shift);
			}
		}
	}

	public void layoutContentControl(LayoutState stateOn, ElementContentControl ctrl) {
		if (!(ctrl instanceof IElementForm))
			return;

		// if the form element doesn't fit on the line, move past the right edge.
        RectangleInt rect = ctrl.getRect(stateOn.curLine);
        if (rect == null)
            return;
        if (stateOn.textX + rect.width > stateOn.rightX)
            stateOn.textX = stateOn.rightX + 1;
    }

	public void endContentControl(DocIterator docIterator, StoryContext storyOn, ElementContentControlEnd ctrlEnd) {
		ElementContentControl ctrl = ctrlEnd.getControl();

		// move the text position past the form element.
		if (ctrl instanceof IElementForm) {
			RectangleInt rect = ctrl.getRect(storyOn.state.curLine);
            // Unlike endField, the position advances only when fields are written as fields.
            if ((rect != null) && writeFieldsAsFields)
				storyOn.state.textX = Math.max(storyOn.state.textX, rect.getRight());
		}

		setBodyStatus(docIterator, storyOn, ctrl);
	}

	public void layoutField(DocIterator docIterator, Document doc, StoryContext storyOn, ElementField field) throws IOException,
            OutputLimitationException {
		// The iterator is reset before the field lays itself out and cleared afterwards. Keep the
		// pair around the call.
		docIterator.resetAll();

		field.layout(storyOn.getDocHeader(), storyOn.state.lastChar, doc);

		docIterator.clearAll();

		if (!(field instanceof IElementForm))
			return;

		// if the form element doesn't fit on the line, move past the right edge.
        RectangleInt rect = field.getRect(storyOn.state.curLine);
        if (rect == null)
            return;
        if (storyOn.state.textX + rect.width > storyOn.state.rightX)
            storyOn.state.textX = storyOn.state.rightX + 1;
    }

	public void endField(DocIterator docIterator, StoryContext storyOn, ElementFieldEnd fieldEnd) throws IOException,
            OutputLimitationException {
		ElementField field = fieldEnd.getField();

		if (field instanceof IElementForm) {
			RectangleInt rect = field.getRect(storyOn.state.curLine);
            if (rect != null)
				storyOn.state.textX = Math.max(storyOn.state.textX, rect.getRight());
		}

		setBodyStatus(docIterator, storyOn, field);
	}

    private void setBodyStatus(DocIterator docIterator, StoryContext storyOn, IElementBody elementBody) {
		// An empty body takes 3 when the current position is on the page, and 1 otherwise.
		if (elementBody.getElements().size() == 0) {
            byte statusEmpty = storyOn.isOnPage(docIterator.getHeight()) ? (byte) 3 : (byte) 1;
            ((Element) elementBody).setStatus(statusEmpty);
			return;
		}

		// Give the elements that have no status yet the status of the current position.
        byte status = storyOn.isOnPage(docIterator.getHeight()) ? (byte) 4 : (byte) 1;
        for (Element elemOn : elementBody.getElements()) {
            if (elemOn.getStatus() == 0)
                elemOn.setStatus(status);
		}

        // combine the statuses of the elements.
        byte statusBody = 4;
        // Mixing 1 with 3 or 4 yields 2. Any 2 yields 2. Meeting 3 and 4 in either order yields 3.
        for (Element elemOn : elementBody.getElements()) {
            switch (elemOn.getStatus()) {
                case 1:
                    switch (statusBody) {
                        case 3:
                        case 4:
                            statusBody = 2;
                            break;
                    }
                    break;
                case 2:
                    statusBody = 2;
                    break;
                case 3:
                    switch (statusBody) {
                        case 1:
                            Checks.warn();
                            statusBody = 2;
                            break;
                        case 4:
                            statusBody = 4;
                            break;
                    }
                    break;
                case 4:
                    switch (statusBody) {
                        case 1:
                            Checks.warn();
                            statusBody = 2;
                            break;
                        case 3:
                            Checks.warn();
                            statusBody = 3;
                            break;
                    }
                    break;
            }
	    }

        // When the current position is off the page, a body that is not already 1 becomes 2.
        if ((statusBody != 1) && (status == 1))
			statusBody = 2;

        // A top-level content control wholly pending on this page is marked 3.
        if ((status == 4) && (statusBody == 4) && (elementBody instanceof ElementContentControl) && (docIterator.getDepth() < 3))
            statusBody = 3;

		// if all the elements have the same page status, the body has it too.
		int nextPageCount = 0;
        int samePageCount = 0;
        for (Element element: elementBody.getElements()) {
            if (element.getStatus() == 1)
                nextPageCount++;
            if (element.getStatus() == 3)
                samePageCount++;
        }
        // If all elements agree on 1 or on 3, the body takes that status, overriding the result
        // above.
        if (elementBody.getElements().size() == nextPageCount)
            statusBody = 1;
        if (elementBody.getElements().size() == samePageCount)
            statusBody = 3;

        ((Element)elementBody).setStatus(statusBody);
	}

    // measure the border height for a paragraph
    public int getParaBorderHeight(ElementPara para, boolean addedSpacing) {
        // Only a paragraph with a style name gets a border height. The style's borders are used,
        // not the paragraph's own.
        if (para.getParaProps().getStyleName() == null)
            return 0;

        int height = 0;

        ParaStyle paraStyle = docState.getHeader().getParaStyle(para.getParaProps().getStyleName());
        BorderProperty border = paraStyle.getProps().getBorders();
        if (border != null) {
            height += border.getTop().getThickness() + border.getBottom().getThickness();

            // If no spacing was added, use at least the line value.
            if (height > 0) {
                SpacingProperty sp = para.getParaProps().getSpacing();
                // When no space before was added, a border height of at least the line value is
                // reserved.
                if ((sp != null) && !addedSpacing)
                    height = Math.max(height, sp.getLineValue());
            }
        }

        return height;
	}
}
