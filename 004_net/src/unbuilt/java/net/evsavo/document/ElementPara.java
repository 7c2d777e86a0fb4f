package net.evsavo.document;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.env.DebugTrap;

/**
 * A paragraph: its properties, list numbering and the rectangles it is laid out in.
 */
public class ElementPara extends ElementLine {

	private static final long serialVersionUID = 1L;

	/** The string for the bullet (if any) */
	private String bullet;

	/** The x location to draw the bullet text. */
	private int bulletX;

	/** The rectangle for this element (may be more than 1 if on page break. */
	private LinkedList /* Rectangle */ rects;

	/** True if this para is currently collapsed (via the user clicking on the +/- of parent heading). */
	private boolean collapsed;

	/** The number of lines in this paragraph. */
	private int numLines;

	/** The "number" for this paragraph, as produced by this list (if appropriate). Eg for 1.a.i it would have 3 numbers, 1, 1 and 1.
	 * This will be one "item" longer than the header from the original file since we add ourselves to get our number. */
	private int [] listNumber;

	// the number field for the page number of this heading in a table of contents. Undefined if not a heading that can be part of a ToC.
	private int pageNum = 1;

	// the unique (within doc body) reference for this paragraph.
	private int refId;

	// the next reference id to hand out.
	private static int add = 1000;

	// the Open XML paragraph properties and end-of-paragraph run properties.
	private TrackedProperty pPr;
	private TrackedProperty endParaRPr;

	ElementParaProps props;
	/** true if items with no attributes should be Left To Right (otherwise Right To Left). */
	private BoolProperty ltr;
	private IntProperty listIndex;
	private IntProperty listLevel;
	private IntProperty outlineLevel;

	/**
	 * Every constructor first takes a new refId. append() then sets defaults, and unset values are
	 * filled from the header's paragraph properties.
	 */
	public ElementPara(DocumentBody doc) {
		add(this);
		append(doc.getHeader());
		if (doc.getHeader().getParaProps() != null)
			initUnset(doc.getHeader().getParaProps());
	}
	public ElementPara(DocumentModel header) {
		add(this);
		append(header);
		ltr = new BoolProperty(header.getCharProps().getLtr().getValue());
		if (header.getParaProps() != null)
			initUnset(header.getParaProps());
	}

	/**
	 * Copy constructor. The refId is always new. Property objects, listNumber and rects are
	 * copied. props is copied only when keepRefId is true; otherwise it is shared with srcPara.
	 */
	public ElementPara(ElementPara srcPara, boolean keepRefId) {
		// first copy all the base elements.
		super.assign(srcPara);

		// copy all the paraPg props over.
		add(this);
		this.listIndex = new IntProperty(srcPara.listIndex);
		this.listLevel = new IntProperty(srcPara.listLevel);
		this.outlineLevel = new IntProperty(srcPara.outlineLevel);
		this.ltr = new BoolProperty(srcPara.ltr);
		this.pPr = new TrackedProperty(srcPara.pPr);
		this.endParaRPr = new TrackedProperty(srcPara.endParaRPr);
		// copy() passes false here, so paragraphs made by copy() share one ElementParaProps with
		// their source.
		if (keepRefId)
			props = new ElementParaProps(srcPara.props);
		else
			props = srcPara.props;

		bullet = srcPara.bullet;
		bulletX = srcPara.bulletX;
		numLines = srcPara.numLines;
		if (srcPara.listNumber != null) {
			listNumber = new int[srcPara.listNumber.length];
			System.arraycopy(srcPara.listNumber, 0, listNumber, 0, listNumber.length);
		}
		pageNum = srcPara.pageNum;
		collapsed = srcPara.collapsed;

		// Each rectangle is copied, so layout changes to the copy do not move the source's
		// rectangles.
		rects = new LinkedList();
		for (Iterator it = srcPara.rects.iterator(); it.hasNext(); )
			rects.add(new Rectangle((Rectangle) it.next()));
	}

	public Element copy(boolean keepRefId) {
		// The constructor always draws a fresh refId, which advances the counter. keepRefId then
		// overwrites it with the source's id.
		ElementPara copy = new ElementPara(this, false);
		if (keepRefId)
			copy.refId = refId;
		return copy;
	}

	public void resetFormatting() {
		super.resetFormatting();

		// rects is laid-out output, so it is dropped along with formatting.
		if (rects != null)
			rects.clear();
		numLines = 1;
	}

	/**
	 * Synchronized so that paragraphs built on different threads never receive the same id. Ids
	 * start at 1000.
	 */
	private static synchronized void add(ElementPara elem) {
		elem.refId = add++;
	}
	public int getRefId() {
		return refId;
	}
	public int hashCode() {
		return System.identityHashCode(this);	// identity based, even though equals compares values.
	}


	public void resetContentMetrics() {
		super.resetContentMetrics();
		// The null check is needed because append() calls this before rects has been created.
		if (rects != null)
			rects.clear();
	}

	/**
	 * Set the paragraph to the default paragraph settings with no content and this header as the source of attributes if no other is available.
	 * @param header
	 */
	private void append(DocumentModel header) {
		// Must run before rects is assigned, because resetContentMetrics tolerates a null rects.
		resetContentMetrics();

		props = new ElementParaProps(header);
		// -1 means unset. A list index of -1 means the paragraph is not in a list.
		listIndex = new IntProperty(-1);
		listLevel = new IntProperty(-1);
		outlineLevel = new IntProperty(-1);
		ltr = new BoolProperty(true);
		pPr = new TrackedProperty("a:pPr");
		endParaRPr = new TrackedProperty("a:endParaRPr");

		bullet = "*";
		bulletX = 0;
		numLines = 1;
		listNumber = null;
		pageNum = 1;

		rects = new LinkedList();
		collapsed = false;
	}


	/**
	 * Set the paragraph to the default paragraph settings with no content.
	 */
	public void reset() {
		resetContentMetrics();

		// Unlike append(), this resets the existing props object in place, and it relies on rects
		// already existing.
		props.reset();
		listIndex = new IntProperty(-1);
		listLevel = new IntProperty(-1);
		outlineLevel = new IntProperty(-1);
		ltr = new BoolProperty(true);
		pPr = new TrackedProperty("a:pPr");
		endParaRPr = new TrackedProperty("a:endParaRPr");

		bullet = "*";
		bulletX = 0;
		numLines = 1;
		listNumber = null;
		pageNum = 1;

		rects.clear();
		collapsed = false;
	}

	/**
	 * Fill this paragraph with the values of the passed in paragraph. Note that a deep copy is done of related properties.
	 * Note that copy() is the better method to call - only use this if you have to.
	 * @param md The paragraph to use.
	 */
	public void assign(ElementPara md) {
		// Keeps this paragraph's refId.
		super.assign(md);

		// props is updated in place, so any paragraph sharing this props object (see copy())
		// changes as well.
		props.assign(md.props);
		listIndex.assign(md.listIndex);
		listLevel.assign(md.listLevel);
		outlineLevel.assign(md.outlineLevel);
		ltr.assign(md.ltr);
		pPr = new TrackedProperty(md.pPr);
		endParaRPr = new TrackedProperty(md.endParaRPr);

		bullet = md.bullet;
		bulletX = md.bulletX;
		numLines = md.numLines;
		pageNum = md.pageNum;
		if (md.listNumber != null) {
			listNumber = new int[md.listNumber.length];
			System.arraycopy(md.listNumber, 0, listNumber, 0, listNumber.length);
		} else
			listNumber = null;

		collapsed = md.collapsed;

		rects = new LinkedList();
		for (Iterator it = md.rects.iterator(); it.hasNext(); )
			rects.add(new Rectangle((Rectangle) it.next()));
	}

	/**
	 * Ignores bullet, bulletX, listNumber, pageNum, collapsed, refId, pPr and endParaRPr.
	 * listLevel and outlineLevel are compared only when they are set on this paragraph.
	 */
	public boolean equals(Object o) {
		if (! (o instanceof ElementPara))
			return false;
		ElementPara elem = (ElementPara) o;
		if (! super.equals(o))
			return false;

		if (! props.equals(elem.props))
			return false;

		if (elem.listIndex.getValue() != listIndex.getValue())
			return false;
		if (listIndex.isSet())
			if (elem.listLevel.getValue() != listLevel.getValue())
				return false;
		if (outlineLevel.isSet())
			if (elem.outlineLevel.getValue() != outlineLevel.getValue())
				return false;
		if (elem.ltr.getValue() != ltr.getValue())
			return false;

		if (elem.numLines != numLines)
			return false;

		// Rectangles must match in count, order, position and size.
		if ((elem.rects == null) != (rects == null))
			return false;
		if (rects != null) {
			if (elem.rects.size() != rects.size())
				return false;
			for (int i=0; i< rects.size(); i++)
				if (! ((Rectangle) rects.get(i)).equals((Rectangle) elem.rects.get(i)))
					return false;
		}

		return true;
	}


	public int getTypeCode() {
		return 6;
	}

	/**
	 * Get the width available for a line of this paragraph.
	 *
	 * @param sect The section the paragraph is in.
	 * @param pageIdx The column index (used when the section has columns).
	 * @param table The table, if in a cell.
	 * @param row The row, if in a cell.
	 * @param cell The cell, or null if not in a table.
	 * @param firstLine True for the first line (uses the first line indent).
	 * @return The line width.
	 */
	public int getLineWidth(ElementSection sect, int pageIdx, ElementTable table, ElementRow row, ElementCell cell, boolean firstLine) {
		int width;
		// Outside a table the width comes from the section. pageIdx is clamped to the last column:
		// with 2 columns, pageIdx 3 uses column 1.
		if (cell == null) {
			if (! sect.isColumns())
				width = sect.getTextWidth();
			else
				width = sect.getColumns()[Math.min(pageIdx, sect.getColumns().length-1)].getWidth();
		} else {
			// indent is whacked up by any borders in cell and then by paddings
			// if text is rotated, we need to use the "real" (not adjusted for max row height) use the computed height (if the cell is spread over pages)
			if (cell.getProps().getTextDirection().isVertical()) {
				Rectangle rr = (cell.isFirstVertMerged() && cell.getNumRects() > 0) ? cell.getRect(0) : row.getCellRect(row.cellToInd(cell));
				width = rr.height;
				width -= table.getProps().getPadTop().getValue();
				width -= table.getProps().getPadBottom().getValue();

				if (cell.getProps().getTopBorder().isVisible())
					width -= cell.getProps().getTopBorder().getWidth();
				if (cell.getProps().getBottomBorder().isVisible())
					width -= cell.getProps().getBottomBorder().getWidth();
			} else {
				// Example: computed width 3000, left and right padding 100 each and a visible left
				// border of 20 gives 2780.
				width = cell.getProps().getComputedWidth();
				width -= table.getProps().getPadLeft().getValue();
				width -= table.getProps().getPadRight().getValue();

				if (cell.getProps().getLeftBorder().isVisible())
					width -= cell.getProps().getLeftBorder().getWidth();
				if (cell.getProps().getRightBorder().isVisible())
					width -= cell.getProps().getRightBorder().getWidth();
			}
		}

		// The first line subtracts the first indent in place of the left indent. Example: width
		// 9000, right indent 200 and first indent 400 gives 8400 for the first line.
		if (ltr.getValue()) {
			if (firstLine)
				width = width - props.getRightIndent().getValue() - props.getFirstIndent().getValue();
			else
				width = width - props.getRightIndent().getValue() - props.getLeftIndent().getValue();
		} else {
			// For right-to-left text the first line subtracts the left indent in place of the
			// right indent.
			if (firstLine)
				width = width - props.getLeftIndent().getValue() - props.getFirstIndent().getValue();
			else
				width = width - props.getRightIndent().getValue() - props.getLeftIndent().getValue();
		}

		return width;
	}

	public void setPPr(Property prop) {
		pPr.setValue(prop);
	}
	public TrackedProperty getPPr() {
		return pPr;
	}
	public void setEndParaRPr(Property prop) {
		endParaRPr.setValue(prop);
	}
	public TrackedProperty getEndParaRPr() {
		return endParaRPr;
	}
	public ElementParaProps getProps() {
		return props;
	}
	/**
	 * @return the listIndex
	 */
	public IntProperty getListIndex() {
		return listIndex;
	}
	/**
	 * @return the listLevel
	 */
	public IntProperty getListLevel() {
		return listLevel;
	}
	/**
	 * @return the outlineLevel
	 */
	public IntProperty getOutlineLevel() {
		return outlineLevel;
	}
	/**
	 * @return the ltr
	 */
	public BoolProperty getLtr() {
		return ltr;
	}
	/**
	 * Resolution order: the paragraph's own value, then its list level, then the style chain
	 * through basedOn, and finally 0. A style name that cannot be found ends the search.
	 */
	public int getActualLeftIndent() {
		// is it set (trivial case)?
		if (getProps().getLeftIndent().isSet())
			return getProps().getLeftIndent().getValue();

		DocumentModel doc = getProps().getHeader();
		if (getListIndex().getValue() != -1) {
			ListLevel lev = doc.getListLevel(getListIndex().getValue(), getListLevel().getValue());
			if (lev.getLeftIndent().isSet())
				return lev.getLeftIndent().getValue();
			// not set directly - need to go up style chain.
			DebugTrap.checkIf(lev.getStyle() != null && lev.getStyle().length() > 0);
		}

		String styleName = getProps().getStyle().isSet() ? getProps().getStyle().getValue() : null;
		while(styleName != null) {
			Style style = doc.findStyleByName(styleName);
			if (style == null)
				break;
			if (style.getPara().getProps().getLeftIndent().isSet())
				return style.getPara().getProps().getLeftIndent().getValue();
			styleName = style.getBasedOn();
		}

		return 0;
	}
	/**
	 * Same resolution order as getActualLeftIndent, applied to the first indent.
	 */
	public int getActualFirstIndent() {
		// is it set (trivial case)?
		if (getProps().getFirstIndent().isSet())
			return getProps().getFirstIndent().getValue();

		DocumentModel doc = getProps().getHeader();
		if (getListIndex().getValue() != -1) {
			ListLevel lev = doc.getListLevel(getListIndex().getValue(), getListLevel().getValue());
			if (lev.getFirstIndent().isSet())
				return lev.getFirstIndent().getValue();
			DebugTrap.checkIf(lev.getStyle() != null && lev.getStyle().length() > 0);
		}

		String styleName = getProps().getStyle().isSet() ? getProps().getStyle().getValue() : null;
		while(styleName != null) {
			Style style = doc.findStyleByName(styleName);
			if (style == null)
				break;
			if (style.getPara().getProps().getFirstIndent().isSet())
				return style.getPara().getProps().getFirstIndent().getValue();
			styleName = style.getBasedOn();
		}

		return 0;
	}

	/**
	 * Returns the position where text starts after the list number or bullet. Outside a list it is
	 * simply the next tab stop after the first indent plus lineIndent.
	 */
	public int getActualLineStart(int lineIndent) {
		int firstIndent = getActualFirstIndent();
		int leftIndent = getActualLeftIndent();
		DocumentModel doc = getProps().getHeader();

		// a list index of -1 means the paragraph is not in a list.
		if (getListIndex().getValue() == -1)
			return getProps().getNextTab(props.getFirstIndent().getValue() + lineIndent).getPosition();

		ListLevel lev = doc.getListLevel(getListIndex().getValue(), getListLevel().getValue());

		int pos = firstIndent + lineIndent;
		// MAX_VALUE means no candidate tab has been found yet, and MIN_VALUE means there is no
		// list tab. MIN_VALUE can never pass the pos < listTab test.
		int nextTab = (! getProps().hasSetTabs()) ? Integer.MAX_VALUE : getProps().getNextTab(pos).getPosition();
		int listTab = lev.getTab().isSet() ? lev.getTab().getValue() : Integer.MIN_VALUE;
		// A list tab that the paragraph clears is treated as absent.
		if (getProps().isTabCleared(listTab))
			listTab = Integer.MIN_VALUE;

		// if we use the indent as the tab (it is closer and we are required to do this),
		TabStop nextTabInTable = getProps().getNextTabInTable(leftIndent);
		boolean listTabBeforeIndent = listTab < leftIndent && (! getProps().hasSetTabs() || (nextTabInTable != null && nextTabInTable.getPosition() < leftIndent));
		boolean useMarginAsTab = doc.getUseIndentAsNumberingTabStop().getValue() || listTabBeforeIndent;
		// The left indent acts as a tab only for a hanging indent, and only while pos lies before
		// it. Example: first indent 0, lineIndent 200, left indent 720, no set tabs and no list
		// tab gives pos 200 and a result of 720.
		if (useMarginAsTab && firstIndent < leftIndent && pos < leftIndent)
			nextTab = Math.min(nextTab, leftIndent);
		// if the hanging tab (after the bullet - before indent) is closer, use that.
		if (pos < listTab)	// don't make it too close to the indent point.
			nextTab = Math.min(nextTab, listTab);
		// If no candidate was found, the next regular tab stop is used.
		if (nextTab == Integer.MAX_VALUE)
			nextTab = getProps().getNextTab(pos).getPosition();
		return nextTab;
	}

	public int getLineStart(int lineIndent) {
		// Uses the paragraph's own first indent without resolving it through the list or the style
		// chain.
		return getProps().getNextTab(props.getFirstIndent().getValue() + lineIndent).getPosition();
	}

	/**
	 * Add a rectangle for this paragraph.
	 * @param rect
	 */
	public void addRect(Rectangle rect) {
		// Stores a copy, so later changes by the caller do not move this paragraph.
		rects.add(new Rectangle(rect));
	}

	/**
	 * Return the rectangle for this paragraph.
	 * @param idx The rectangle index (0 based).
	 * @return
	 */
	public Rectangle getRect(int idx) {
		return (Rectangle) rects.get(idx);
	}
	public Rectangle getLastRect() {
		// LinkedList.getLast throws NoSuchElementException if the paragraph has no rectangles.
		return (Rectangle) rects.getLast();
	}
	public void deleteRect(int idx, int num) {
		// Removing at the same index num times deletes a contiguous run, because later rectangles
		// shift down after each removal.
		while (num-- > 0)
			rects.remove(idx);
	}

	public int getNumPages() {
		// One rectangle is kept per page the paragraph spans.
		return rects.size();
	}

	/**
	 * @return the collapsed
	 */
	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * @param collapsed the collapsed to set
	 */
	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public int getNumLines() {
		return numLines;
	}

	/**
	 * Set the number of lines in this paragraph.
	 * @param numLines int number of lines.
	 */
	public void setNumLines(int numLines) {
		this.numLines = numLines;
	}

	public int[] getListNumber() {
		return listNumber;
	}

	/**
	 * Set the "number" for this paragraph, as produced by this list (if appropriate). Eg for 1.a.i it would have 3 numbers, 1, 1 and 1.
	 * This will be one "item" longer than the header from the Word document since we add ourselves to get our number.
	 * @param listNumber
	 */
	public void setListNumber(int[] listNumber) {
		// Stores a copy, so the caller may reuse its array. A null argument throws
		// NullPointerException.
		this.listNumber = new int[listNumber.length];
		System.arraycopy(listNumber, 0, this.listNumber, 0, listNumber.length);
	}

	public int getPageNum() {
		return pageNum;
	}

	// takes the page number from the field result.
	public void setResult(ElementField.FieldData fd, ElementChar elem) {
		pageNum = fd.getPageRestart();
	}

	/**
	 * Get the string for the bullet (if any).
	 * @return String bullet for this paragraph.
	 */
	public String getBullet() {
		return bullet;
	}

	/**
	 * Set the bullet string for this paragraph.
	 * @param bullet the bullet char to set
	 */
	public void setBullet(String bullet) {
		this.bullet = bullet;
	}
	/**
	 * Get The x location to draw the bullet text.
	 * @return int x location
	 */
	public int getBulletX() {
		return bulletX;
	}
	/**
	 * Set the x location to draw the bullet text (along with the bullet).
	 * @param bulletX the bulletX to set
	 */
	public void setBulletX(int bulletX) {
		this.bulletX = bulletX;
	}
	public boolean matchingBorders(ElementPara elem) {
		return getProps().getBottomBorder().equals(elem.getProps().getBottomBorder()) &&
			getProps().getLeftBorder().equals(elem.getProps().getLeftBorder()) &&
			getProps().getRightBorder().equals(elem.getProps().getRightBorder()) &&
			getProps().getTopBorder().equals(elem.getProps().getTopBorder());
	}
	/**
	 * Fills only this paragraph's unset values from elem, taking elem's values even when they are
	 * unset there. It uses setValueNoDirty rather than setValue.
	 */
	public void initUnset(ElementPara elem) {
		props.initUnset(elem.props);

		// we always store, so always set - if we intend to inherit, we do so by copying values at this time.
		if (! listIndex.isSet())
			listIndex.setValueNoDirty(elem.listIndex.getValue());
		if (! listLevel.isSet())
			listLevel.setValueNoDirty(elem.listLevel.getValue());
		if (! outlineLevel.isSet())
			outlineLevel.setValueNoDirty(elem.outlineLevel.getValue());
		if (! ltr.isSet())
			ltr.setValueNoDirty(elem.ltr.getValue());
		if (! pPr.isSet())
			pPr.setValueNoDirty(elem.pPr.getValue());
		if (! endParaRPr.isSet())
			endParaRPr.setValueNoDirty(elem.endParaRPr.getValue());
	}
	/**
	 * Impl note: we don't have to worry about setting stuff we don't clone - we are the one that stores.
	 */
	public void initIfSet(ElementPara elem) {
		// Overwrites with every value that is set on elem, using setValueNoDirty.
		props.initIfSet(elem.props);

		if (elem.listIndex.isSet())
			listIndex.setValueNoDirty(elem.listIndex.getValue());
		if (elem.listLevel.isSet())
			listLevel.setValueNoDirty(elem.listLevel.getValue());
		if (elem.outlineLevel.isSet())
			outlineLevel.setValueNoDirty(elem.outlineLevel.getValue());
		if (elem.ltr.isSet())
			ltr.setValueNoDirty(elem.ltr.getValue());
		if (elem.pPr.isSet())
			pPr.setValueNoDirty(elem.pPr.getValue());
		if (elem.endParaRPr.isSet())
			endParaRPr.setValueNoDirty(elem.endParaRPr.getValue());
	}
	/**
	 * Copies a value only when it is unset here and set on elem, using setValueNoDirty.
	 */
	public void initUnsetIfSet(ElementPara elem) {
		props.initUnsetIfSet(elem.props);

		// we always store, so always set - if we intend to inherit, we do so by copying values at this time.
		if (! listIndex.isSet() && elem.listIndex.isSet())
			listIndex.setValueNoDirty(elem.listIndex.getValue());
		if (! listLevel.isSet() && elem.listLevel.isSet())
			listLevel.setValueNoDirty(elem.listLevel.getValue());
		if (! outlineLevel.isSet() && elem.outlineLevel.isSet())
			outlineLevel.setValueNoDirty(elem.outlineLevel.getValue());
		if (! ltr.isSet() && elem.ltr.isSet())
			ltr.setValueNoDirty(elem.ltr.getValue());
		if (! pPr.isSet() && elem.pPr.isSet())
			pPr.setValueNoDirty(elem.pPr.getValue());
		if (! endParaRPr.isSet() && elem.endParaRPr.isSet())
			endParaRPr.setValueNoDirty(elem.endParaRPr.getValue());
	}
	/**
	 * Same conditions as initUnsetIfSet, but uses setValue rather than setValueNoDirty.
	 */
	public void assignUnsetIfSet(ElementPara elem) {
		props.assignUnsetIfSet(elem.props);

		if (! listIndex.isSet() && elem.listIndex.isSet())
			listIndex.setValue(elem.listIndex.getValue());
		if (! listLevel.isSet() && elem.listLevel.isSet())
			listLevel.setValue(elem.listLevel.getValue());
		if (! outlineLevel.isSet() && elem.outlineLevel.isSet())
			outlineLevel.setValue(elem.outlineLevel.getValue());
		if (! ltr.isSet() && elem.ltr.isSet())
			ltr.setValue(elem.ltr.getValue());
		if (! pPr.isSet() && elem.pPr.isSet())
			pPr.setValue(elem.pPr.getValue());
		if (! endParaRPr.isSet() && elem.endParaRPr.isSet())
			endParaRPr.setValue(elem.endParaRPr.getValue());
	}
	/**
	 * Same conditions as initIfSet, but uses setValue rather than setValueNoDirty.
	 */
	public void assignIfSet(ElementPara elem) {
		props.assignIfSet(elem.props);

		if (elem.listIndex.isSet())
			listIndex.setValue(elem.listIndex.getValue());
		if (elem.listLevel.isSet())
			listLevel.setValue(elem.listLevel.getValue());
		if (elem.outlineLevel.isSet())
			outlineLevel.setValue(elem.outlineLevel.getValue());
		if (elem.ltr.isSet())
			ltr.setValue(elem.ltr.getValue());
		if (elem.pPr.isSet())
			pPr.setValue(elem.pPr.getValue());
		if (elem.endParaRPr.isSet())
			endParaRPr.setValue(elem.endParaRPr.getValue());
	}

	public String toString() {
		// The identity hash tells paragraph instances apart, which matches hashCode().
		StringBuffer rtn = new StringBuffer("para:"+System.identityHashCode(this));
		rtn.append(props.toString());

		rtn.append(listIndex.isSet() ? (","+"list:"+listIndex.getValue()+"."+listLevel.getValue()) : "");
		rtn.append(outlineLevel.isSet() ? (",outline: "+outlineLevel.getValue()) : "");

		// numLines is omitted when it is 0.
		rtn.append(numLines != 0 ? (",nLines:"+numLines) : "");
		rtn.append(ltr.getValue() ? ",LTR" : ",RTL");

		rtn.append(",rects[");
		for (ListIterator it = rects.listIterator(); it.hasNext(); )
			rtn.append(((Rectangle) it.next()).toString()+";");
		rtn.append(']');

		return rtn.toString();
	}
}
