/*
 * Positions floating and inline blocks (pictures, drawings, textboxes, shapes and group shapes)
 * against the current story state, and tracks which floats each layout pass saw. layoutBlock does
 * the core work: on pass 0 it resolves a frame, an anchor and slack on each axis, and then sets x
 * and y. After that it either registers the block as a float or places it on the current text
 * line; later passes only recompute status and re-register. currentFloats collects registrations
 * during a pass, nextPass copies them into savedFloats and activeFloats, restorePass reloads
 * activeFloats from savedFloats, and reset empties all three. The start methods (layoutShape,
 * layoutTextbox, layoutGroupShape) push onto the state stack and rebase yPos and bottomLimit, and
 * the matching end methods pop it, so each start must be paired with its end.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.HorzRelativeTo;
import net.evsavo.document.element.drawing.TextInsets;
import net.evsavo.document.element.drawing.VertRelativeTo;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Debugger;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FloatUtils;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;

/**
 * Overlay layout logic.  Handles all positioning of positioned blocks, pictures, and autoscaling.
 */
public class FloatLayout {

	// current layout pass
	private int pass;

	// for pass 0: if at least one overflow
	private boolean overflowed;
	// list of floats being positioned in the current pass
	private ArrayList<ElementAbsPosition> currentFloats;  
	// list of floats active in this pass
	private ArrayList<ElementAbsPosition> activeFloats;
	// list of floats saved at the start of the pass, restored on a rerun
	private ArrayList<ElementAbsPosition> savedFloats;
	
	/**
	 * Supplies the header (layout mode, page index, legacy-layout flag) used by positioning, and
	 * the process checked by drawing and textbox-splitting code.
	 */
	private DocState docState;
	
	/**
	 * Used only to log template and XML parse errors that are caught while textbox content is laid
	 * out again.
	 */
	private static Logger logger = Logger.getLogger(FloatLayout.class);
	
	/**
	 * All three lists start empty and pass starts at 0, so a new instance is in the same state as
	 * after reset().
	 */
	public FloatLayout(DocState docState) {
		this.docState = docState;
		currentFloats = new ArrayList<ElementAbsPosition>();
		activeFloats = new ArrayList<ElementAbsPosition>();
		savedFloats = new ArrayList<ElementAbsPosition>();
	}

	/** get current pass */
	public int getPass() { return pass; }
	
	/** If a relayout is needed */
	public boolean needsRelayout() {
		// On pass 0 another pass is needed only if registerBlock found a float at or above the
		// current y. On pass 1 it compares counts: 3 floats saved at the start of the pass but
		// only 2 registered during it gives true. From pass 2 on, no relayout is requested.
		switch (pass) {
		case 0:
			return overflowed;
		case 1:
			return currentFloats.size() != savedFloats.size();
		default:
			return false;
		}
	}
	
	/** list of active floats */
	public ArrayList<ElementAbsPosition> getActiveFloats() { return activeFloats; }
	
	/** go to next pass */
	public void nextPass() {
		// Order matters: savedFloats and activeFloats are both filled from currentFloats before
		// currentFloats is cleared. The floats found in the finished pass become the baseline that
		// registerBlock checks new registrations against.
		pass++;
		overflowed = false;
		savedFloats.clear();
		savedFloats.addAll(currentFloats);
		activeFloats.clear();
		activeFloats.addAll(currentFloats);
		currentFloats.clear();
	}
	
	/** setup to rerun current pass */
	public void restorePass() {
		// Leaves pass and savedFloats untouched, so the rerun starts with the same active set the
		// pass first began with, and registrations start again from an empty list.
		overflowed = false;
		activeFloats.clear();
		activeFloats.addAll(savedFloats);
		currentFloats.clear();
	}
	
	/**
	 * called when we hit a new column or page.  Clears all passes and float lists.
	 */
	public void reset() {
		// Returns to pass 0, where registerBlock fills activeFloats directly instead of comparing
		// against it.
		pass = 0;
		overflowed = false;
		currentFloats.clear();
		activeFloats.clear();
		savedFloats.clear();
	}

	/**
	 * remove from active list. 
	 * @param block
	 */
	public void removeFloat(ElementAbsPosition block) {
		// On pass 0 registerBlock fills activeFloats itself, so outside removals and additions are
		// ignored until a later pass.
		if (pass == 0)
			return;
		activeFloats.remove(block);
	}

	/**
	 * add to active list.
	 * @param block
	 */
	public void addFloat(ElementAbsPosition block) {
		if (pass == 0)
			return;
		activeFloats.add(block);
	}

	/**
	 * Returns amount of indent for current bottom to clear elements of type 'clear'.
	 * @param x - x pos to check
	 * @param y - y pos to check
	 * @param clear
	 * @return int of new y position
	 */
	public int getClearance(int x, int y, int clear) {
		// rtn starts at y, and each float whose vertical span contains the current rtn can push it
		// down to that float's bottom. Because rtn grows during the loop, the result depends on
		// list order. Example with clear 1: y=100 and a float at y=90 with height 30 give 120. A
		// float starting at 110 is then also tested against 120 and can push it further.
		int rtn = y;

		for (ElementAbsPosition block : activeFloats) {
			if (block.getY() + block.getHeight() < rtn)
				continue; // too high
			if (block.getY() > rtn)
				continue; // below
			// Clear 1 clears any overlapping float. Clear 2 only clears floats whose left edge is
			// left of x, and clear 3 only those whose right edge is right of x. Any other value
			// leaves y unchanged.
			switch (clear) {
			case 1:
				rtn = Math.max(rtn, block.getY() + block.getHeight());
				break;
			case 2:
				if (x > block.getX())
					rtn = Math.max(rtn, block.getY() + block.getHeight());
				break;
			case 3:
				if (x < block.getX() + block.getWidth())
					rtn = Math.max(rtn, block.getY() + block.getHeight());
				break;
			default:
				break;
			}
		}

		return rtn;
	}
	
	/**
	 * Positions one block, sets its status (4 when it fits or overflow is ignored, 1 when it does
	 * not, 2 for an absolutely positioned block reaching bottomLimit), and then sends it either to
	 * the float registry or to the inline path.
	 */
	void layoutBlock(DocIterator docIterator, StoryState storyOn, ElementBlock block) throws IOException, DataSourceException, TagException, OutputLimitationException {
		RectangleInt rectBlock = block.getBounds();
		WrapType wrap = block.getWrap();

		// Blocks with wrap code 105 skip all anchor resolution and keep their current bounds; they
		// only go through sizing, status and the inline path below.
		if (wrap.getCode() != 105) {

			// On later passes the x and y from pass 0 are kept. Only the status is recomputed from
			// the block's bottom, and the block is registered again so registerBlock can compare
			// it with the floats active in this pass. Wrap code 110 blocks are not registered.
			if (pass > 0) { // >= 2nd pass
				block.setStatus(storyOn.state.ignoreOverflow || storyOn.fitsOnPage(rectBlock.getBottom(), docIterator.getHeight()) ? (byte) 4
						: (byte) 1);
				// register the float for this pass
				if (wrap.getCode() != 110)
					registerBlock(docIterator, storyOn, block);
				return;
			}

            // The frame gives the margins and origin used by the relative-to cases; inside a table
            // cell with layout-in-cell set, the origin is the cell's text rectangle.
            final PageFrame frame = computeFrame(docIterator, storyOn, block);
			int leftMargin = frame.leftMargin;
			int rightMargin = frame.rightMargin;
			int pageWidth  = frame.pageWidth;
			int leftPage = frame.leftPage;
			int topPage  = frame.topPage;

            // Each Offsets holds an anchor coordinate plus the slack left for alignment, already
            // clamped to zero; the horizontal and vertical results are independent of each other.
            final Offsets horiz = computeHorizontal(docIterator, storyOn, block, rectBlock, frame);
			int left = horiz.position;
			int diffHorz = horiz.diff;

            final Offsets vert = computeVertical(docIterator, storyOn, block, rectBlock, frame);
			int top = vert.position;
			int diffVert = vert.diff;

			// force in page?
			final boolean keepOnPage = keepOnPage(docIterator, block, wrap);

			// Both place methods write the block's x and y directly, and later steps (textbox
			// inset shift, inline placement) adjust those values again.
			placeHorizontal(storyOn, block, rectBlock, left, diffHorz, keepOnPage);
            placeVertical(storyOn, block, rectBlock, top, diffVert, keepOnPage);

			// For character-relative blocks the stored xOffset grows by how far the current x is
			// past the left margin. For example, xPos 1500 with leftMargin 1000 adds 500.
			if (block.isRelativeToCharacter())
				block.xOffset = block.getXOffset() + (storyOn.state.xPos - storyOn.state.leftMargin);
		}

		// cx and cy are the space the block takes in the text flow, and they can differ from its
		// drawn size.
		int cx = rectBlock.getWidth();
		int cy = rectBlock.getHeight();
		// A negative height means the block has no height of its own, so it takes the current
		// line's height.
		if (cy < 0)
			cy = storyOn.state.line.getLineHeight();
		else if (isOwnLineInPara(storyOn.state.para, block, docIterator)) { // block on its own line: add the paragraph's line height
			// isOwnLineInPara already requires a paragraph line height of 0, so when that branch
			// runs, this test is true and the default line height is the one added.
			if (storyOn.state.para.getLineHeight() == 0)
				cy += storyOn.state.para.getDefaultLineHeight();
			else 
				cy += storyOn.state.para.getLineHeight();
		}

		// absolutely positioned block that reaches the bottom limit
		if ((block.isAbsolutelyPositioned()) && block.getOffset().getY() + rectBlock.getHeight() >= storyOn.state.bottomLimit)
			block.setStatus((byte) 2);
		else
			block.setStatus(storyOn.state.ignoreOverflow || storyOn.fitsOnPage(storyOn.state.yPos + cy, docIterator.getHeight()) ? (byte) 4
					: (byte) 1);

		// ignore shapes, they handle other elements
		if (block.getParent() instanceof ElementShape)
			return;

		// pictures inside a textbox are shifted back by the textbox inset
		if (block instanceof ElementPict && block.getParentOfType(29) != null && ((ElementPict)block).isAnchoredInTextbox()) {
			// The enclosing element of type 29 is cast to ElementTextbox, and its top and left
			// insets are subtracted so the picture is placed relative to the box content.
			ElementTextbox parBox = (ElementTextbox) block.getParentOfType(29);
			int yShift = parBox.getInset().top;
			int xShift = parBox.getInset().left;
			block.setY(block.getY() - yShift);
			block.setX(block.getX() - xShift);
		}

		// Wrap code 110 blocks only allow a break here; they are neither registered as floats nor
		// placed inline.
		if (wrap.getCode() == 110) {
			storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK);
			return; // not interested in this pass
		}

		ElementPara paraOn = storyOn.state.para;
		// endpara is true when the block is the last element of the current paragraph's body; it
		// decides whether a break is set below.
		boolean endpara = paraOn != null && paraOn.getBody().getLastElement().equals(block);

		// not inline and not square in an empty table cell
		if (wrap.getCode() != 105 && !isSquareInTable(block, wrap, docIterator)) { 
			// The block becomes a float for this pass. The break is skipped only for a block at
			// the end of a paragraph inside a table.
			registerBlock(docIterator, storyOn, block);
			// if was at end of paragraph, that is an eoln for all practical purposes
			if (!docIterator.hasTable() || !endpara)
				storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK); // note that text can't appear before
			return;
		}

		// Only wrap code 105 blocks, or square-wrapped blocks in an empty table cell, reach the
		// inline path.
		layoutInLine(docIterator, storyOn, block, rectBlock, cx, cy, paraOn, endpara);

		storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK); // note that text can't appear before
		// maxY grows to cover the block only when it has no ancestor of type 15.
		if (block.getParentOfType(15) == null)
			storyOn.state.maxY = Math.max(storyOn.state.yPos + cy, storyOn.state.maxY);
	}

	/**
	 * Immutable bundle of margins, page width and origin (leftPage, topPage) produced by
	 * computeFrame; the origin is 0,0 unless the block is laid out inside a table cell.
	 */
	private static final class PageFrame {
		final int leftMargin, rightMargin;
		final int pageWidth, leftPage, topPage;
		PageFrame(int leftMargin, int rightMargin, int pageWidth, int leftPage, int topPage) {
			this.leftMargin = leftMargin;
			this.rightMargin = rightMargin;
			this.pageWidth = pageWidth;
			this.leftPage = leftPage;
			this.topPage  = topPage;
		}
	}

	/**
	 * Pairs an anchor coordinate with the slack available for alignment along one axis.
	 */
	private static final class Offsets {
		final int position;
		final int diff;
		Offsets(int position, int diff) { this.position = position; this.diff = diff; }
	}

	/**
	 * In a cell with layout-in-cell set, the margins come from the layout state, and the width is
	 * their difference (1000 and 9000 give 8000). The origin is the text rectangle of the
	 * innermost table's current cell. Otherwise the margins come from the section for the current
	 * column, and the origin is 0,0.
	 */
	private PageFrame computeFrame(DocIterator docIterator, StoryState storyOn, ElementBlock block) {
		if (docIterator.hasTable() && block.getLayoutInCell().getValue()) {
			int leftMargin = storyOn.state.leftMargin;
			int rightMargin = storyOn.state.rightMargin;
			int pageWidth = rightMargin - leftMargin;
			// lastTableIndex selects the innermost table level the iterator is in; row and cell
			// are read at that same depth.
			int depth = docIterator.lastTableIndex();
			RectangleInt rect = docIterator.getTableAt(depth).getCellRect(
					docIterator.getRowNumberAt(depth),
					docIterator.getCellIndexAt(depth),
					ElementTable.RECT_AREA.TEXT);
			return new PageFrame(leftMargin, rightMargin, pageWidth, rect.x, rect.y);
		} else {
			int leftMargin = storyOn.section.getLeftMargin(storyOn.getColumn().getIndex());
			int rightMargin = storyOn.section.getRightMargin(storyOn.getColumn().getIndex());
			int pageWidth = storyOn.section.getPageWidth().getValue();
			return new PageFrame(leftMargin, rightMargin, pageWidth, 0, 0);
		}
	}

	/**
	 * The block's relative-to value is first resolved for the layout mode, then mapped by
	 * PositionRules, together with the page index, to one of the case numbers below.
	 */
	private Offsets computeHorizontal(DocIterator docIterator, StoryState storyOn, ElementBlock block, RectangleInt rectBlock, PageFrame frame) {
		int posHorizRel = PositionRules.resolveHorizontal(block.resolveHorzRelativeTo(docState.getHeader().getLayoutMode()).getCode(), docState.getHeader().getPageIndex());
		int left;
		int diffHorz;
		switch (posHorizRel) {
		// Cases 0 and 11 start from the current text x and have no slack, so the alignment modes
		// that use slack do not move the block.
		case 0:
		case 11:
			left = storyOn.state.xPos + block.getOffset().getX();
			diffHorz = 0;
			break;
		// From the frame's left margin, with slack equal to the state's margin span minus the
		// width. Margins 1000..9000 and width 2000 give 6000.
		case 1:
			left = frame.leftMargin + block.getOffset().getX();
			diffHorz = storyOn.state.rightMargin - storyOn.state.leftMargin - rectBlock.getWidth();
			break;
		// From the frame origin, with slack equal to the page width minus the block width.
		case 2:
			left = frame.leftPage + block.getOffset().getX();
			diffHorz = frame.pageWidth - rectBlock.getWidth();
			break;
		case 10:
			left = storyOn.state.leftMargin + block.getOffset().getX();
			diffHorz = storyOn.state.rightMargin - storyOn.state.leftMargin - rectBlock.getWidth();
			break;
		// The offset alone is the position; slack is the frame's left margin minus the block
		// width.
		case 14: {
			left = block.getOffset().getX();
			diffHorz = frame.leftMargin - rectBlock.getWidth();
			break;
		}
		case 15:
			// Starts at the page width minus the frame's right margin, plus the offset; slack is
			// the section's right margin for this column minus the width.
			left = block.getOffset().getX() + frame.pageWidth - frame.rightMargin;
			diffHorz = storyOn.section.getRightMargin(storyOn.getColumn().getIndex()) - rectBlock.getWidth();
			break;
		case 51:{
			// Anchors to the left of the innermost cell's spacing rectangle with no slack; a
			// missing table iterator asserts and falls back to the state margins.
			TableIterator ti = docIterator.tableAt(docIterator.lastTableIndex());
			if (ti == null) {
				AssertException._assert(false);
				left = storyOn.state.leftMargin + block.getOffset().getX();
				diffHorz = storyOn.state.rightMargin - storyOn.state.leftMargin - rectBlock.getWidth();
			} else {
				RectangleInt rectCell = ti.getTable().getCellRect(ti.getRowNumber(), ti.getCellIndex(), ElementTable.RECT_AREA.SPACING);
				left = rectCell.getX();
				diffHorz = 0;
			}
		}
		break;
		default:
			// An unknown code asserts and places the block at 0 with no slack.
			AssertException._assert(false);
			left = diffHorz = 0;
			break;
		}
		// A block wider than its area gives negative slack; clamping to 0 keeps centering and
		// right alignment from moving the block left of its anchor.
		diffHorz = Math.max(0, diffHorz);
		return new Offsets(left, diffHorz);
	}

	/**
	 * Mirrors computeHorizontal for the vertical axis, using section page height, margins, and
	 * header and footer heights.
	 */
	private Offsets computeVertical(DocIterator docIterator, StoryState storyOn, ElementBlock block, RectangleInt rectBlock, PageFrame frame) {
		int posVertRel = PositionRules.resolveVertical(block.resolveVertRelativeTo(docState.getHeader().getLayoutMode()).getCode(), docState.getHeader().getPageIndex());
		int top;
		int diffVert;
		switch (posVertRel) {
		// Cases 0 and 21 start from the current text y with no slack.
		case 0:
		case 21:
			top = storyOn.state.yPos + block.getOffset().getY();
			diffVert = 0;
			break;
		case 1:
			// From the section top margin. With page height 15840, top and bottom margins 1440 and
			// block height 2000, the slack is 15840-1440-1440-2000 = 10960.
			top = storyOn.section.getTopMargin() + block.getOffset().getY();
			diffVert = storyOn.section.getPageHeight().getValue() - storyOn.section.getTopMargin() - storyOn.section.getBottomMargin() - rectBlock.getHeight();
			break;
		case 2:
			// From the frame's top origin, with slack equal to the full page height minus the
			// block height.
			top = frame.topPage + block.getOffset().getY();
			diffVert = storyOn.section.getPageHeight().getValue() - rectBlock.getHeight();
			break;
		case 20: {
			// With a current paragraph, the anchor moves up by that paragraph's line spacing;
			// without one it is the current y.
			if (storyOn.state.para != null) {
				final int lineSpacing = storyOn.state.para.getProperties().getSpacing().getLineSpacing().intValue();
				top = storyOn.state.yPos - lineSpacing + block.getOffset().getY();
			} else {
				top = storyOn.state.yPos + block.getOffset().getY();
			}
			diffVert = 0;
			break;
		}
		case 22:
			// Ignores the block's y offset: top is the page height minus the footer height for the
			// section's page index, and slack is the footer height minus the block height.
			top = storyOn.section.getPageHeight().getValue() - storyOn.section.getFooterHeight(storyOn.section.getPageIndex());
			diffVert = storyOn.section.getFooterHeight(storyOn.section.getPageIndex()) - rectBlock.getHeight();
			break;
		case 23:
			// The offset alone is the position; slack is the header height minus the block height.
			top = block.getOffset().getY();
			diffVert = storyOn.section.getHeaderHeight(storyOn.section.getPageIndex()) - rectBlock.getHeight();
			break;
		case 51: {
			// Anchors to the top of the innermost table's current row with no slack.
			TableIterator ti = docIterator.tableAt(docIterator.lastTableIndex());
			if (ti == null) {
				AssertException._assert(false);
				top = storyOn.state.yPos + block.getOffset().getY();
				diffVert = 0;
			} else {
				top = ti.getRow().getBounds().getY();
				diffVert = 0;
			}
			break;
		}
		default:
			// An unknown code asserts and places the block at 0 with no slack.
			AssertException._assert(false);
			top = diffVert = 0;
		}
		return new Offsets(top, Math.max(0, diffVert));
	}

	/**
	 * The result decides whether placeHorizontal and placeVertical clamp a block with an unlisted
	 * alignment code into the page; it uses the raw vertical relative-to code, not the resolved
	 * one.
	 */
	private boolean keepOnPage(DocIterator docIterator, ElementBlock block, WrapType wrap) {
		return PositionRules.isPlacedBehindText(docState.getHeader().isLegacyLayout(), docState.getHeader().getLayoutMode(), docIterator.getStoryMode(), wrap.getCode(), block.isBehindText(), block.getVertRelativeTo().getCode());
	}

	/**
	 * Outside legacy layout, a picture's x offset goes through rotateX; other blocks use the
	 * offset as stored.
	 */
	private void placeHorizontal(StoryState storyOn, ElementBlock block, RectangleInt rectBlock,
	                             int left, int diffHorz, boolean keepOnPage) {
		// shift by x def
		int xRotatedLeft;
		if (!docState.getHeader().isLegacyLayout() && block instanceof ElementPict)
		    xRotatedLeft = block.rotateX(block.getXOffset());
		else
		    xRotatedLeft = block.getXOffset();

		// Alignment 99 centers: left minus the frame offset, plus the rotated offset, plus half
		// the slack. For example, left 1200, offset 200, xOffset 0 and slack 6000 give 4000.
		// Watermark pictures are set to 0 instead.
		int posHoriz = block.getHorzAlign().getCode();
		switch (posHoriz) {
		case 99: {
			// centered, watermarks are placed at 0
			boolean isWatermark = block instanceof ElementPict && ((ElementPict) block).isWatermark();
			int xPosVal = isWatermark ? 0 : left - block.getOffset().getX() + xRotatedLeft + diffHorz / 2;
			block.setX(xPosVal);
		}
			break;
		// Alignments 42 and 108 use the anchor plus the rotated offset; 97 uses the anchor alone.
		case 42:
		case 108:
			block.setX(left + xRotatedLeft);
			break;
		case 97:
			block.setX(left);
			break;
		case 114:
			// Alignment 114 pushes the block across the full slack, to the far side of the area.
			block.setX(left - block.getOffset().getX() + xRotatedLeft + diffHorz);
			break;
		default:
			// With keepOnPage set, a page width of 12240 and a block width of 2000, an x of 11000
			// is pulled back to 10240 and a negative x is raised to 0.
			block.setX(left + xRotatedLeft);

			if (keepOnPage) {
			    block.setX(Math.min(storyOn.section.getPageWidth().getValue() - rectBlock.getWidth(), block.getX())); // limit right
			    block.setX(Math.max(0, block.getX())); // limit left
			}
		}
	}

	/**
	 * Legacy layout uses the raw y offset; otherwise it goes through rotateY.
	 */
	private void placeVertical(StoryState storyOn, ElementBlock block, RectangleInt rectBlock,
	                           int top, int diffVert, boolean keepOnPage) {
		// shift by y def
		final int yRotatedTop = docState.getHeader().isLegacyLayout() ? block.getYOffset() : block.rotateY(block.getYOffset());
		final int posVert = block.getVertAlign().getCode();

		switch (posVert) {
		// Alignment 98 adds the full slack and 99 adds half of it; 42 and 116 use the anchor plus
		// the offset, and 97 uses the anchor alone.
		case 98:
			block.setY(top + yRotatedTop + diffVert);
			break;
		case 99:
			block.setY(top + yRotatedTop + diffVert/2);
			break;
		case 42:
		case 116:
			block.setY(top + yRotatedTop);
			break;
		case 97:
			block.setY(top);
			break;
		default:
			// Clamping is skipped when the current paragraph, or the previous one if there is no
			// current one, has hasSameLineWrap set.
			block.setY(top + yRotatedTop);
			
			// make sure we try and keep text below headers
			boolean containsSameLineWrapWithContent = false;
			ElementPara pp = storyOn.state.para; 
			if (pp != null)
				containsSameLineWrapWithContent = pp.hasSameLineWrap;
			else {
				pp = storyOn.state.prevPara; 
				if (pp != null)
					containsSameLineWrapWithContent = pp.hasSameLineWrap;
			}

			if (keepOnPage && !containsSameLineWrapWithContent) {
				// force in page
				int topHeader = storyOn.section.getHeaderHeight(docState.getHeader().getPageIndex());
				int bottomHeader = storyOn.section.getFooterHeight(docState.getHeader().getPageIndex());

				// With page height 15840, footer 720 and block height 2000, a y of 14000 becomes
				// 13120; the top is then raised to at least the header height.
				block.setY(Math.min(storyOn.section.getPageHeight().getValue() - bottomHeader - rectBlock.getHeight(), block.getY())); // limit bottom
				block.setY(Math.max(topHeader, block.getY())); // limit top
			}
		}
	}

	/**
	 * Places an inline block either on the current line, shifting the elements after it by the
	 * extra height, or on a new line of its own, ended by an inserted block-break line end. The
	 * block's final status is then set.
	 */
	private void layoutInLine(DocIterator docIterator, StoryState storyOn, ElementBlock block,
	                          RectangleInt rectBlock, int cx, int cy, ElementPara paraOn, boolean endpara) {
		// remove the spacing of the previous line
		if (storyOn.state.prevLine != null)
			storyOn.state.yPos = storyOn.state.yPos - storyOn.state.prevLine.getSpacing(storyOn.state.prevLine.getLineIndex());

		// align to a pending right or center tab
		if (storyOn.state.tab != null) {
			// Right tab: with rightMargin 9000 and tab 8000 the remainder is 1000. A 600-wide
			// block gives diff -400, so the offset is 600 and xPos is 7400. A 1500-wide block
			// gives diff 500, so xPos is 7500. A center tab subtracts half the width.
			if (storyOn.state.tab.getAlignment() == 'r') {
				int remainder = storyOn.state.rightMargin - storyOn.state.tab.getPosition();
				int diff = rectBlock.getWidth() - remainder;
				int offset = (diff < 0) ? rectBlock.getWidth() : diff;
				storyOn.state.xPos = storyOn.state.tab.getPosition() - offset;
			} else if (storyOn.state.tab.getAlignment() == 'c')
				storyOn.state.xPos =  storyOn.state.tab.getPosition()  - rectBlock.getWidth()/2;
		}

		// Captured before the line state changes; it is reused for the new line state and for the
		// final fit check.
		int trailingHeight = docIterator.getHeight();
		if (!docIterator.hasTable() && !endpara)
			storyOn.state.setBreak(LayoutState.BreakKind.CAN_BREAK); // note that text can't appear before

		// Read after the possible setBreak above, so that call can change whether the line counts
		// as empty here.
		boolean isEmptyLine = storyOn.state.breakKind == LayoutState.BreakKind.EMPTY_LINE; // nothing else yet on this line
		boolean isNotFirstPara = (storyOn.state.prevPara != null);

		// in a table column not aligned 'a', work as logical right edge
		int tableCol = storyOn.state.table != null ? ((ElementCell) block.getParentOfType(2)).getColumnIndex() : -1;
		// A table column aligned other than 'a', or the use-right-edge compatibility setting,
		// makes fitsOnLine measure to the state's right margin instead of the page setup's width.
		boolean useRightEdge = tableCol > -1 && storyOn.state.table.getGrid().getColumn(tableCol).getAlign() != 'a'
				|| storyOn.pageSetup.getCompat().isUseRightEdge();
		// The fit test only runs when a previous paragraph exists, because fitsOnLine reads its
		// right indent.
		boolean blockEndsBeforePageRight = isNotFirstPara && fitsOnLine(cx, storyOn, useRightEdge);
		boolean lineOnNotNull = storyOn.state.line != null; // already started a line

		// next para starts on its own line
		boolean nextParaStartsWithText = paraOn != null && paraOn.getNext() != null && paraOn.getNext().getType() == 6
				&& ((ElementPara) paraOn.getNext()).startsWithText();

		// If this is the first (empty) line or if the block fits on the line, then put it on this line.
		if ((isEmptyLine || isNotFirstPara && (blockEndsBeforePageRight || nextParaStartsWithText)) && lineOnNotNull) {

			// Stays on this line: x includes both the inline and frame offsets, but xPos only
			// advances by the width plus the frame x offset.
			block.setX(storyOn.state.xPos + block.getInlineOffset().getX() + block.getOffset().getX());
			block.setY(storyOn.state.yPos + block.getInlineOffset().getY());

			storyOn.state.xPos += cx + block.getOffset().getX();

			storyOn.state.line.setWidth(storyOn.state.line.getWidth() + cx); // size of line containing it
			// calculate what the final height will be for the adjustment 
			boolean treatAsBlock = !(block instanceof ElementShape) || ((ElementShape) block).getTextbox() == null || !((ElementShape) block).getTextbox().getAutoHeight().getValue();
			// For ordinary blocks xtra is how much taller the block is than the line, e.g. cy 900
			// and line height 300 give 600 and a passed height of 900. For a shape whose textbox
			// has auto height, it is the paragraph's height, added to the line's base height.
			int xtra;
			if (treatAsBlock)
				xtra = cy - storyOn.state.line.getHeight();
			else
				xtra = (paraOn != null) ? paraOn.getBounds().getHeight() : 0;
			// in-line line, height just enough to contain this so everything past is adjusted
			LineAdjuster.propagateLineShift(docIterator, docIterator.getDepth() - 1,
					docIterator.getListIterator().previousIndex(), storyOn.state.line, treatAsBlock,
					rectBlock.getHeight() < 0, (treatAsBlock ? storyOn.state.line.getHeight() : storyOn.state.line.getBaseHeight()) + xtra);
			// Records that lines after this one were shifted during this layout.
			storyOn.state.lineAdjusted = true;
		} else {
			// Without a current line, no new line is started and only the status below is set.
			if (storyOn.state.line != null) {
				// Moves down past the current line, using its ascent, descent and spacing, so the
				// block starts a line of its own.
				storyOn.state.yPos += storyOn.state.line.getAscent() + storyOn.state.line.getDescent() + storyOn.state.line.getSpacing();
				block.setY(storyOn.state.yPos);
				storyOn.state.line.hasBlock = true; // added an image to it

				// The new line starts at the left margin plus the paragraph's left indent; this
				// path reads state.para without a null check.
				int leftEdge  = storyOn.state.leftMargin + storyOn.state.para.getProperties().getIndent().getLeft().intValue(); // indent
				storyOn.state.xPos = leftEdge;

				block.setX(storyOn.state.xPos);
				storyOn.state.xPos += cx;

				// The new line end is marked as a block break and sized to the block. It is
				// inserted through the table iterator, the paragraph's line count is incremented,
				// and a fresh line state starts with the captured trailing height.
				storyOn.state.line = new ElementEoln(2);
				((ElementEoln)storyOn.state.line).setBlockBreak(true);
				storyOn.state.line.setHeight(cy);
				storyOn.state.line.setWidth(cx);

				// since we just wrote the line, start a new one
				insertElement(block, docIterator, storyOn.state.line);
				storyOn.state.para.setLineCount(storyOn.state.para.getLineCount() + 1);

				storyOn.state.startLine(storyOn.newLineState(trailingHeight));
			}
		}

		// Uses yPos after any move to a new line, so a block pushed down can become status 1.
		block.setStatus(storyOn.state.ignoreOverflow || storyOn.fitsOnPage(storyOn.state.yPos + cy, trailingHeight) ? (byte) 4 : (byte) 1);
	}

	/**
	 * Example with useRightEdge: rightMargin 9000, right indent 0 and xPos 7000 let a 2000-wide
	 * block fit, but not a 2001-wide one. Otherwise the limit is the page setup width minus its
	 * right margin. prevPara must be non-null.
	 */
	private boolean fitsOnLine(int cx, StoryState storyOn, boolean useRightEdge) {
		return useRightEdge
				? cx <= storyOn.state.rightMargin - storyOn.state.prevPara.getProperties().getIndent().getRight().intValue() - storyOn.state.xPos
				: cx <= storyOn.pageSetup.getPageWidth().getValue() - storyOn.pageSetup.getRightMargin() - storyOn.state.prevPara.getProperties().getIndent().getRight().intValue() - storyOn.state.xPos;
	}

	/**
	 * True only in a table, for a wrap code other than 105, with a current paragraph whose line
	 * height is 0 and which has no ancestor of type 21 or 58.
	 */
	private boolean isOwnLineInPara(ElementPara para, ElementBlock block, DocIterator docIterator) {
		return docIterator.hasTable()
				&&  block.getWrap().getCode() != 105
				&&  para != null && para.getLineHeight() == 0
                && para.getParentOfType(21) == null && para.getParentOfType(58) == null;
	}

	private boolean isSquareInTable(ElementBlock block, WrapType wrap, DocIterator docIterator) {
		// Wrap code 115, inside a table, with an enclosing type 2 element whose text is empty; the
		// cast to ElementCell is only evaluated when in a table.
		boolean square = wrap.getCode() == 115;
		boolean intable = docIterator.hasTable();
		boolean cellParent = intable && ((ElementCell)block.getParentOfType(2)).getText().length() == 0;
		return square && intable && cellParent;
	}

	// moves the current x past an overlay block that reaches the current y
	void adjustRightEdge(StoryState storyOn, ElementBlock block) {
		// Blocks with any wrap code other than 105 are left alone.
		if (block.getWrap().getCode() != 105)
			// isOverlay
			return;
		RectangleInt rect = block.getBounds();
		// With a block at y 1000 and height 500, a yPos of 1400 moves xPos to at least the block's
		// right edge; a yPos of 1600 does not.
		if (storyOn.state.yPos <= rect.getY() + rect.getHeight())
			storyOn.state.xPos = Math.max(storyOn.state.xPos, rect.getX() + rect.getWidth());
	}

	/**
	 * Blocks that hold their own body insert two iterator levels up, and others one level up. A
	 * negative index triggers the debugger trap and falls back to level 0.
	 */
	private void insertElement(ElementBlock block, DocIterator it, Element elem) {
		int idx = 0;
		if (block instanceof IElementBody)
		    idx = it.getDepth() - 2;
		else
		    idx = it.getDepth() - 1;
		if (idx < 0) {
		    Debugger.trap();
		    idx = 0;
		}

		it.tableAt(idx).insert(elem);
	}

	/**
	 * Group children first take their offsets, relative-to values and wrap from the group, so
	 * layoutBlock sees them. The shape then becomes the layout container: it is pushed on the
	 * stack, y and bottomLimit are set to its span, and paragraph and line state are cleared.
	 * endShape must pop it.
	 */
	void layoutShape(DocIterator docIterator, StoryState storyOn, ElementShape shape) throws IOException, DataSourceException, TagException, OutputLimitationException {
		if (shape.getParent() instanceof ElementGroupShape)
			positionInGroup(shape, (ElementGroupShape)shape.getParent());
		layoutBlock(docIterator, storyOn, shape);
		storyOn.state.stack.push(shape);
		storyOn.state.yPos = shape.getY();
		storyOn.setDeleteLastPara(false); // don't delete the last para mark

		// might be absolute so no margins
		storyOn.state.bottomLimit = storyOn.state.yPos + shape.getBounds().getHeight();

		storyOn.state.para = null;
		storyOn.state.prevLine = null;
		storyOn.state.resetLine();
	}

	// once layed out, adjust by group
	private void positionInGroup(ElementShape shape, ElementGroupShape group) {
		// left = (x - xc) * sx truncated to int, then rounded again. For example, x 500, xc 100
		// and sx 0.5 give 200, so the shape's xOffset becomes the group's xOffset plus 200.
		double sx = shape.getScaleX(group); // scale factor used below to adjust the x
		double sy = shape.getScaleY(group); // scale factor used below to adjust the y
		int x = shape.getChildX();
		int y = shape.getChildY();
		int xc = shape.getChildOffsetX(group);
		int yc = shape.getChildOffsetY(group);

		int left = (int) (x * sx - xc * sx);
		int top = (int) (y * sy - yc * sy);

		shape.xOffset = group.getXOffset() + FloatUtils.round((float)left);
		shape.yOffset = group.getYOffset() + FloatUtils.round((float)top);

		// New copies of the group's relative-to, wrap and wrap-side values replace the shape's own
		// values.
		shape.horzRelativeTo = new HorzRelativeTo(group.getHorzRelativeTo());
		shape.vertRelativeTo = new VertRelativeTo(group.getVertRelativeTo());
		shape.wrap = new WrapType(group.getWrapType());
		shape.wrapSide = new WrapType(group.getWrapSide());
	}

	/**
	 * The shape takes its textbox's size. A non-fixed, auto-height textbox whose wrap is not 110
	 * also sets the current line height. The stack pop matches the push in layoutShape.
	 */
	void endShape(LayoutState stateOn, ElementShapeEnd shapeEnd) {
		ElementShape shape = (ElementShape)shapeEnd.getStart();

		ElementTextbox textbox = shape.getTextbox();
		if (textbox != null) {
			shape.setSize(new DrawingSize(textbox.getSize().getWidth(), textbox.getSize().getHeight()));
			if (!textbox.isFixedSize() && textbox.getAutoHeight().getValue() && textbox.getWrap().getCode() != 110)
				stateOn.line.setHeight(textbox.getSize().getHeight());
		}

		if (shape.getWrap().getCode() == 105) {
			stateOn.xPos = shape.getBounds().getRight(); // used in measurements
		}

		stateOn.stack.pop();
	}

	// registers a float for the current pass
	void registerBlock(DocIterator docIterator, StoryState storyOn, ElementAbsPosition block) {
		// Status 1 blocks are skipped, so a float dropped on this pass is not counted in
		// currentFloats.
		if (block.getStatus() == 1)
			return; // removed on a future pass

		currentFloats.add(block); // we treat everything as floats and add them to this list

		// On pass 0 every registered float becomes active, and any float whose top is at or above
		// the current y requests another pass through overflowed.
		switch (pass) {
			case 0:
				activeFloats.add(block);
				// if there was at least one in the first pass at less than the current position --> another pass
				if (block.getY() <= storyOn.state.yPos)
					overflowed = true;
				break;
			case 1:
			case 2:
				// a float which was not active in this pass
				if (!storyOn.state.ignoreOverflow && !activeFloats.contains(block)) {
					block.setStatus((byte) 1);
					storyOn.state.requestRelayout();
					IElementBody parent = docIterator.getListIterator().getParent();
					// The enclosing body is marked 1, then its elements are marked 1 from the end
					// back to and including the nearest line end. If no line end is found, the
					// method returns with the parent still at 1; otherwise the parent is set to 2.
					if (parent != null && ((Element) parent).getStatus() != 1) {
						((Element) parent).setStatus((byte) 1);
						// mark the parent's elements back to the last line end
						ListIterator<Element> li = parent.getBody().listIterator(parent.getBody().size());
						Element elemOn;
						do {
							if (!li.hasPrevious())
								return;
							elemOn = li.previous();
							elemOn.setStatus((byte) 1);
						} while (!(elemOn instanceof ElementEoln));
						((Element) parent).setStatus((byte) 2);
					} else if (!docIterator.isAtStart()) {
						// With no usable parent and the iterator not at its start, only the
						// debugger trap runs; at the start the current table row is marked 1
						// instead.
						Debugger.trap();
					} else {
						ElementRow row = docIterator.getCurrentRow();
						row.setStatus((byte) 1);
					}
				}
		}
	}
	
	/**
	 * The container size is the remaining height (bottomLimit minus y) and the remaining width.
	 * Autoscaling only happens for pictures not laid out in a cell and wider than that width.
	 */
	void layoutPict(DocIterator docIterator, StoryState storyOn, ElementPict pict, boolean isExcelTemplate)
			throws IOException, DataSourceException, TagException, OutputLimitationException {

		int containerHeight = getAvailableHeight(storyOn);
		int containerWidth = getAvailableWidth(storyOn, isExcelTemplate);
		pict.setContainerSize(containerHeight, containerWidth);

		// autoscale, not laid out in a cell
		if (pict.isAutoScale() && !pict.getLayoutInCell().getValue()) {
			int width = getAvailableWidth(storyOn, isExcelTemplate);
			if (pict.getBounds().getWidth() > width) {
				scaleToHeight(pict, width, containerHeight);
			}
		}

		layoutBlock(docIterator, storyOn, pict);
	}

	/**
	 * Space from the current x to the right margin; an Excel template keeps 90%, so 8000 becomes
	 * 7200.
	 */
	private static int getAvailableWidth(StoryState storyOn, boolean isExcelTemplate) {
		int width = storyOn.state.rightMargin - storyOn.state.xPos;
		if (isExcelTemplate)
			width = (int) (width * .9f);
		return width;
	}

	private static int getAvailableHeight(StoryState storyOn) {
		return storyOn.state.bottomLimit - storyOn.state.yPos;
	}

	/**
	 * Fits the width first, then caps the height. With a natural size of 400x300 and width 200,
	 * the height is 150. A maxHeight of 100 then gives width 133 and height 100. Integer division
	 * truncates, and both sides are at least 1.
	 */
	public static void scaleToHeight(ElementPict pict, int width, int maxHeight) {
		int height = pict.getNaturalHeight() * width / pict.getNaturalWidth(); // stretch to max x dim
		if (height > maxHeight) {
			// too big, use max size
			width = pict.getNaturalWidth() * maxHeight / pict.getNaturalHeight();
			height = maxHeight;
		}
		pict.setSize(new DrawingSize(Math.max(width, 1), Math.max(height, 1)));
	}

	/**
	 * Fits the height first, then caps the width. With a natural size of 400x300 and height 150,
	 * the width is 200. A maxWidth of 100 then gives height 75 and width 100.
	 */
	public static void scaleToWidth(ElementPict pict, int maxWidth, int height) {
		int width = pict.getNaturalWidth() * height / pict.getNaturalHeight(); // stretch to max y dim
		if (width > maxWidth) {
			// too big, use max size
			height = pict.getNaturalHeight() * maxWidth / pict.getNaturalWidth();
			width = maxWidth;
		}
		pict.setSize(new DrawingSize(Math.max(width, 1), Math.max(height, 1)));
	}

	void layoutDrawing(DocIterator docIterator, StoryState storyOn, ElementDrawing drawing) throws IOException, DataSourceException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
		// For a ProcessOpenXmlAPI process, drawings are left as they are. Otherwise the drawing
		// becomes a picture inserted before the current position and laid out like any block.
		if (docState.getProcess() instanceof ProcessOpenXmlAPI)
		    return; // don't process it...
		ElementPict pict = loadDrawingPict(drawing);
		if (pict == null) 
			return;  // no usable image

		docIterator.insertBefore(pict);
		layoutBlock(docIterator, storyOn, pict);
	}

	private ElementPict loadDrawingPict(ElementDrawing drawing) throws IOException, DataSourceException, net.evsavo.env.xml.TinyException {
		// Returns null when the drawing yields no image stream. An anchored drawing takes its wrap
		// from the drawing and relative-to codes 10 and 20; size and offsets are copied in every
		// case.
		InputStream image = drawing.openImage(docState.getHeader());
		if (image == null)
			return null;

		ElementPict pict = new ElementPict(docState.getHeader(), image, 1);

		if (drawing.isAnchored()) {
			pict.wrap = new WrapType(drawing.getWrapType());
			pict.horzRelativeTo = new HorzRelativeTo((byte) 10);
			pict.vertRelativeTo = new VertRelativeTo((byte) 20);
		}
		pict.setSize(drawing.getSize());

		pict.xOffset = drawing.getXOffset();
		pict.yOffset = drawing.getYOffset();

		return pict;
	}

	/**
	 * A textbox inside a shape gets zero offsets and relative-to codes 10 and 21. Text direction 1
	 * swaps width and height before layout.
	 */
	void layoutTextbox(DocIterator docIterator, StoryState storyOn, ElementTextbox textbox)
			throws IOException, DataSourceException, TagException, OutputLimitationException {

		// inside a shape: place at the shape's origin
		if (textbox.getParent() instanceof ElementShape) {
			textbox.xOffset = 0;
			textbox.yOffset = 0;
			textbox.horzRelativeTo = new HorzRelativeTo((byte) 10);
			textbox.vertRelativeTo = new VertRelativeTo((byte) 21);
		}

		// rotated text direction: swap width and height
		if (textbox.getTextDirection().getCode() == 1)
			textbox.setSize(new DrawingSize(textbox.getSize().getHeight(), textbox.getSize().getWidth()));

		layoutBlock(docIterator, storyOn, textbox);
		// The textbox becomes the layout container; y starts below its top inset, and an
		// auto-height box gets an unlimited bottom. endTextbox must pop it.
		storyOn.state.stack.push(textbox);
		// just below top inset
		storyOn.state.yPos = textbox.getY() + textbox.getInset().getTop();
		storyOn.setDeleteLastPara(false); // don't delete the last para mark

		// might be absolute so no margins
		if (textbox.getAutoHeight().getValue())  // infinite height
			storyOn.state.bottomLimit = Integer.MAX_VALUE;
		else
			storyOn.state.bottomLimit = storyOn.state.yPos + textbox.getBounds().getHeight();

		storyOn.state.para = null;
		storyOn.state.prevLine = null;
		storyOn.state.resetLine();
	}

	void endTextbox(PageLayout pageLayout, DocIterator docIterator, LayoutState stateOn, ElementTextboxEnd endTextbox) throws IOException, DataSourceException, TagException, OutputLimitationException {
		ElementTextbox textbox = endTextbox.getTextbox();
		// An auto-height box resizes to its content, and a box with a linked successor hands its
		// overflow on. Otherwise the box keeps its height, and status 4 becomes 3 only when
		// nothing overflows. With y 1000, height 2000 and bottom inset 100, the limit is 2900.
		if (textbox.getAutoHeight().getValue()) 
			fitTextboxHeight(textbox);
		else if (textbox.getNextLinked() != null) {
			splitTextbox(textbox);
		} else {
			// keep the specified height, only flag whether the text overflows it
			textbox.setOverflowed(stateOn.yPos > textbox.getY() + textbox.getHeight() - textbox.getInset().getBottom());
			if (textbox.getStatus() == 4 && !textbox.isOverflowed())
				textbox.setStatus((byte) 3);
		}

		if (textbox.getWrap().getCode() == 105) {
			stateOn.xPos = textbox.getBounds().getRight(); // used in measurements
		}

		// Vertical alignment runs after the height is final; rotated text is laid out again and
		// rotated after that.
		verticallyAlignContent2(textbox, pageLayout);

		if (textbox.getTextDirection().getCode() == 1)
			layoutTextboxContent(stateOn, textbox, pageLayout);

		stateOn.stack.pop();
	}

	// set the textbox height to fit its content
	private void fitTextboxHeight(ElementTextbox textbox) {
		// With content height 1200, insets 50 and 50 and border 10, the height is 1200+50+50+20 =
		// 1320. Content height 0 keeps the current height, and the width is not changed.
		RectangleInt rect = textbox.getContentRect();
		TextInsets inset = textbox.getInset();
		Border border = textbox.getBorder();

		int height;
		if (rect.height == 0) // no content height, keep the given height
			height = textbox.getSize().getHeight();
		else
			height = rect.height + inset.getTop() + inset.getBottom() + border.getWidth() * 2;

		int width = textbox.getSize().getWidth(); // width not changed

		textbox.setSize(new DrawingSize(width, height));
	}

	// move the content that did not fit into the linked next textbox
	private void splitTextbox(ElementTextbox textbox) {
		// find break in text
		ListBody body = textbox.getBody();
		// index ends as the count of leading elements with status 3; if all have status 3, nothing
		// is split.
		int index = 0;
		for (ListIterator<Element> li = body.listIterator(); li.hasNext(); ) {
			Element element = li.next();
			if (element.getStatus() != 3)
				break;
			index = li.nextIndex();
		}

		if (index < body.size()) {
			// must break body
			BreakSplitter.Result brkElems = BreakSplitter.split((Element) body.get(index), 0x7, false, docState.getProcess().isReportTypeOpenXml());
			body.splitAt(index);
			ListBody bodyNext = textbox.getNextLinked().getBody();
			bodyNext.clear();
			if (body.size() > index) {
				bodyNext.addAll(body.subList(index, body.size()));
				body.removeRange(index, body.size());
			}
			int offset = 0;
			while (offset < brkElems.elements.size() && !(brkElems.elements.get(offset) instanceof ElementBreak))
				body.append(brkElems.elements.get(offset++));
			int indexNext = 0;
			while (offset < brkElems.elements.size()) {
				Element element = brkElems.elements.get(offset++);
				if (!(element instanceof ElementBreak)) {
					bodyNext.insert(indexNext++, element);
				}
			}
			bodyNext.relink();
		}
	}

	private void layoutTextboxContent(LayoutState stateOn, ElementTextbox textbox, PageLayout pageLayout)
			throws IOException, OutputLimitationException, DataSourceException, TagException {
		// The size is set to height by width while the layout rectangle keeps the original
		// orientation. The copy made before layout gives rotateTextbox the box's original origin
		// and size.
		RectangleInt rectLayout = new RectangleInt(textbox.getX(), textbox.getY(), textbox.getWidth(), textbox.getHeight());
		RectangleInt rectLayoutOriginal = new RectangleInt(rectLayout);
		textbox.setSize(new DrawingSize(rectLayout.getHeight(), rectLayout.getWidth()));
		try {
			pageLayout.layoutRotatedBody(textbox.getBody(), rectLayout);
		} catch (TemplateParseException | net.evsavo.env.xml.TinyException e) {
			logger.error("processTextboxEnd()", e);
		}

		// rotate the laid out content
		int angle = textbox.getRotation();
		rotateTextbox(stateOn, textbox, rectLayoutOriginal, angle);
	}

	private void verticallyAlignContent2(ElementTextbox textbox, PageLayout pageLayout)
			throws IOException, OutputLimitationException, DataSourceException, TagException {
		// Anchor 1 centers: with y 1000, height 2000, insets 100 and 100 and content 600, the
		// content starts at 1000+100+900-300 = 1700. Anchor 2 aligns to the bottom:
		// 1000+2000-100-600 = 2300. A content height of 0 or any other anchor leaves the content
		// in place.
		switch (textbox.getVertAnchor().getCode()) {
		case 1: {
			int h = measureContentHeight(textbox);
			if (h != 0) {
				int y = textbox.getY() + textbox.getInset().getTop()
						+ (textbox.getHeight() - textbox.getInset().getTop() - textbox.getInset().getBottom()) / 2
						- h / 2;
				layoutContentAt(textbox, pageLayout, y, h);
			}
		}
			break;
		case 2: {
			int h = measureContentHeight(textbox);
			if (h != 0) {
				int y = textbox.getY() + textbox.getHeight()
						- textbox.getInset().getBottom()
						- h;
				layoutContentAt(textbox, pageLayout, y, h);
			}
		}
			break;
		}
	}

	/**
	 * Lays the body out again in a rectangle inside the left and right insets, starting at y with
	 * height h1.
	 */
	private void layoutContentAt(ElementTextbox textbox, PageLayout pageLayout,
	                             int y, int h1) throws IOException, OutputLimitationException, DataSourceException, TagException {
		try {
			TextInsets inset = textbox.getInset();
			int x = textbox.getX() + inset.getLeft();
			int w = textbox.getSize().getWidth() - inset.getLeft() - inset.getRight();
			RectangleInt rectLayout = new RectangleInt(x, y, w, h1);
			pageLayout.layoutBody(textbox.getBody(), rectLayout);
		} catch (TemplateParseException | net.evsavo.env.xml.TinyException e1) {
			logger.error("verticallyAlignContent()", e1);
		}
	}

	// height of the paragraphs in the textbox, 0 if the text is taller than the box
	private int measureContentHeight(ElementTextbox textbox) {
		// don't do anything if text is taller
		int yBottom = textbox.getY() + textbox.getHeight();
		// Any paragraph ending below the box bottom stops measuring with 0; the paragraphs that
		// pass are copied so the second loop does not walk the live body.
		List<Element> body = new ArrayList<>();
		for (Object item : textbox.getBody()) {
			Element e = (Element) item;
			if (e instanceof ElementPara) {
				ElementPara para = (ElementPara)e;
				if (para.getBounds().getY() + para.getBounds().getHeight() > yBottom)
					return 0;
				body.add(e); // protect against in place iterations, etc.
			}
		}

		// figure out height
		int hTotal = 0;
		int hLast = 0;
		int yPrev = 0;
		int y;
		// The height is the sum of the gaps between consecutive paragraph tops plus the last
		// paragraph's height: tops 1000, 1300 and 1700 with a last height of 250 give 950. A
		// paragraph whose top is 0 starts no gap.
		for (Element e : body) {
			if (e instanceof ElementPara) {
				ElementPara para = (ElementPara)e;
				y = para.getBounds().getY();
				if (yPrev > 0)
					hTotal += y - yPrev;
				yPrev = y;
				hLast = para.getBounds().getHeight();
			}
		}
		hTotal += hLast;
		return hTotal;
	}

	/**
	 * Builds a row-vector affine matrix (x' = x*m00 + y*m10 + m20). For exactly 90 degrees the x
	 * translation is X+Y plus an amount that depends on the anchor, and the y translation is Y-X.
	 * Any other angle uses X-Y plus an anchor-dependent amount, and X+Y+width for y.
	 */
	private static void rotateTextbox(LayoutState stateOn, ElementTextbox textbox, RectangleInt rectCell, double rotationDeg) {
		float[][] matrix = new float[3][3];
		matrix[0][2] = matrix[1][2] = 0;
		matrix[2][2] = 1;
		int X = rectCell.x; // X
		int Y = rectCell.y; // Y
		double angleRadians = Math.toRadians(rotationDeg);
		matrix[0][0] = (float) Math.cos(angleRadians);
		matrix[0][1] = (float) Math.sin(angleRadians);
		matrix[1][0] = -matrix[0][1];
		matrix[1][1] = matrix[0][0];

		// x' = X+Y + cx' * cosTheta + cy' * sinTheta
		// = X+Y + y * cosTheta - x * sinTheta
		// = X+Y + y
		// y' = Y-X - cx' * sinTheta + cy' * cosTheta
		// = Y-X + y * sinTheta - x * cosTheta
		// = Y-X - x

		int heightBody = textbox.getBody().measure(null, 0, true).height + textbox.getInset().getTop();

		if (rotationDeg == 90) {
			matrix[2][0] = Y + X;
			switch (textbox.getVertAnchor().getCode()) {
			case 0:
				matrix[2][0] += (float)rectCell.height;
				break;
			case 1:
				matrix[2][0] += (float)(rectCell.height / 2 + heightBody / 2);
				break;
			case 2:
				matrix[2][0] += (float) heightBody;
				break;
			}
			matrix[2][1] = -X + Y;
		} else {
			matrix[2][0] = -Y + X;
			switch (textbox.getVertAnchor().getCode()) {
			case 1:
				matrix[2][0] += (float)((rectCell.height / 2) - (heightBody / 2));
				break;
			case 2:
				matrix[2][0] += (float)(rectCell.height - (heightBody));
				break;
			}
			matrix[2][1] = X + Y + rectCell.width;
		}

		transformBody(matrix, textbox.getBody());

		return;
	}

	/**
	 * Positions are mapped as points. For a paragraph, the far corner is mapped and the width and
	 * height of the rectangle from getBounds are set from it minus the unmoved origin. Nested
	 * bodies are transformed recursively.
	 */
	private static void transformBody(float[][] matrix, ListBody body) {
		for (Object item : body) {
			Element elem = (Element) item;
			if (elem instanceof ElementPosition) {
				ElementPosition pos = (ElementPosition) elem;
				int x = pos.getX();
				int y = pos.getY();
				pos.setX(Math.round(x * matrix[0][0] + y * matrix[1][0] + matrix[2][0]));
				pos.setY(Math.round(x * matrix[0][1] + y * matrix[1][1] + matrix[2][1]));
			} else if (elem instanceof ElementPara) {
				RectangleInt rect = ((ElementPara)elem).getBounds();
				int xEnd = rect.x + rect.width;
				int yEnd = rect.y + rect.height;
				rect.width = Math.round(xEnd * matrix[0][0] + yEnd * matrix[1][0] + matrix[2][0]) - rect.x;
				rect.height = Math.round(xEnd * matrix[0][1] + yEnd * matrix[1][1] + matrix[2][1]) - rect.y;
			}
			if (elem instanceof IElementBody)
				transformBody(matrix, ((IElementBody)elem).getBody());
		}
	}

	/**
	 * Like layoutShape, but paragraph and line state are kept; endGroupShape must pop the pushed
	 * group.
	 */
	public void layoutGroupShape(DocIterator docIterator, StoryState storyOn, ElementGroupShape element) throws OutputLimitationException, DataSourceException, TagException, IOException {
		layoutBlock(docIterator, storyOn, element);
		storyOn.state.stack.push(element);
		storyOn.state.yPos = element.getY();
		storyOn.setDeleteLastPara(false); // don't delete the last para mark

		// might be absolute so no margins
		storyOn.state.bottomLimit = storyOn.state.yPos + element.getBounds().getHeight();
	}

	public void endGroupShape(LayoutState stateOn, ElementGroupShapeEnd element) {
		ElementGroupShape group = (ElementGroupShape)element.getStart();
		// For wrap code 105, the current x moves to the group's right edge; the pop matches the
		// push in layoutGroupShape.
		if (group.getWrap().getCode() == 105) {
			stateOn.xPos = group.getBounds().getRight(); // used in measurements
		}

		stateOn.stack.pop();
	}
}
