package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;

/**
 * A list of elements that keeps the previous and next links of its elements up to date.
 */
public class ElementList extends ArrayList {
	/**
	 * Creates a list with no elements.
	 */
	public ElementList() {
		super();
	}

	/**
	 * @param c existing list of elements
	 */
	public ElementList(Collection c) {
		super(c);
		// Relinks every copied element, since the links they carry may not match this order.
		_setPrev(0, size());
	}

	/**
	 * @return the first element in the list
	 */
	public Element getHead() {
		// Throws IndexOutOfBoundsException on an empty list, as does getTail().
		return (Element) super.get(0);
	}

	/**
	 * The opposite of appendElement().
	 * @return the last element in this list
	 * @see #appendElement(Element)
	 */
	public Element getTail() {
		return (Element) super.get(size() - 1);
	}

	/**
	 * Prepends an element, linking it to its new neighbour.
	 *
	 * @param ce element to add into list
	 */
	public void prependElement(Element ce) {
		// Linking comes first, while index 0 still holds the old head.
		_setNext(0, ce);
		super.add(0, ce);
	}

	/**
	 * The opposite of getTail().
	 * @param ce element to add into list
	 * @see #getTail()
	 */
	public void appendElement(Element ce) {
		// Links to the current tail, so it has to happen before the element is added.
		_assert(ce);
		super.add(ce);
	}

	/**
	 * @param c the existing list of elements
	 * @return true if successful
	 */
	public boolean addAll(Collection c) {
		// Captured before adding, so relinking starts at the first new element and links the old
		// tail to it.
		int start = this.size();
		boolean ret = super.addAll(c);
		_setPrev(start, c.size());
		return ret;
	}

	/**
	 * @param i the index to start inserting new elements into
	 * @param c the existing list of elements
	 * @return true if successful
	 */
	public boolean addAll(int i, Collection c) {
		boolean ret = super.addAll(i, c);
		_setPrev(i, c.size());
		return ret;
	}

	/**
	 * @param index element index
	 * @param element element object
	 * @return the replaced element object
	 */
	public Element set(int index, Element element) {
		// The new element takes over the links of the element it replaces.
		Element org = (Element) get(index);
		element._setPrev(org.getPrev());
		element._setNext(org.getNext());
		if (element.getPrev() != null)
			element.getPrev()._setNext(element);
		if (element.getNext() != null)
			element.getNext()._setPrev(element);
		return (Element) super.set(index, element);
	}

	/**
	 * @param ce element object
	 * @return true if successful
	 */
	public boolean addLinked(Element ce) {
		_assert(ce);
		return super.add(ce);
	}

	/**
	 * @param index element index
	 * @param ce element object
	 */
	public void insertElement(int index, Element ce) {
		// Must run before super.add, because _setNext reads the element that currently sits at
		// index.
		_setNext(index, ce);
		super.add(index, ce);
	}

	/**
	 * Links the element in after the current tail of the list.
	 *
	 * @param ce element object
	 */
	private void _assert(Element ce) {
		ce._setNext(null);
		if (size() == 0) {
			ce._setPrev(null);
			return;
		}

		Element ceT = getTail();
		ceT._setNext(ce);
		ce._setPrev(ceT);
	}

	/**
	 * Links the element in before the element at the given index, or after the tail if the index is past the end.
	 *
	 * @param iIndex The index of the element to link the new element in front of
	 * @param ce element object
	 */
	private void _setNext(int iIndex, Element ce) {
		// An index at or past the end links the element after the tail, as an append would.
		if (iIndex >= size()) {
			_assert(ce);
			return;
		}

		Element ceOld = (Element) get(iIndex);
		Element ceT = ceOld.getPrev();
		ce._setPrev(ceT);
		ce._setNext(ceOld);

		if (ceT != null)
			ceT._setNext(ce);

		if (ceOld != null)
			ceOld._setPrev(ce);
	}

	/**
	 * Relinks the elements starting at the given index with their neighbours.
	 *
	 * @param iIndex The index to start relinking at
	 * @param iCount The number of elements to relink
	 */
	private void _setPrev(int iIndex, int iCount) {
		Element ceLast;
		ListIterator li;

		// removeRange(0, n) passes -1, which is clamped here so relinking starts at the head with
		// no prev.
		int iLoop = Math.max(0, iIndex);

		if (iLoop == 0)
			ceLast = null;
		else
			ceLast = (Element) get(iLoop - 1);

		li = listIterator(iLoop);
		// Runs iCount + 1 times, so the element just after the touched range is relinked too. For
		// addAll(2, c) with three elements, indices 2 to 5 are relinked, and the old element now
		// at 5 gets index 4 as its prev.
		while (li.hasNext() && iCount >= 0) {
			Element ce;

			ce = (Element) li.next();
			ce._setPrev(ceLast);
			// The last element in the list always ends with a null next.
			if (!li.hasNext())
				ce._setNext(null);

			if (ceLast != null)
				ceLast._setNext(ce);

			ceLast = ce;
			iCount--;
		}
	}

	/**
	 * @param index element index
	 * @return element object
	 */
	public Element remove(int index) {
		// Unlinks before removing, while the neighbours are still reachable through the element.
		unlink((Element) get(index));
		return (Element) super.remove(index);
	}

	/**
	 * @param e element object
	 * @return true if the element was removed
	 */
	public boolean remove(Object e) {
		unlink((Element) e);
		return super.remove(e);
	}

	/**
	 * @return element object
	 */
	public Element removeHead() {
		unlink(getHead());
		return (Element) super.remove(0);
	}

	/**
	 * @return element object
	 */
	public Element removeTail() {
		unlink(getTail());
		return (Element) super.remove(size() - 1);
	}

	/**
	 * @param fromIndex element index
	 * @param toIndex element index
	 */
	public void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
		// Relinks the element before the gap and the two after it. For removeRange(3, 6), indices
		// 2, 3 and 4 are relinked, so the old index 6, now at 3, points back to index 2.
		_setPrev(fromIndex - 1, 2);
	}

	/**
	 * @param c the existing list of elements
	 * @return true if successful
	 */
	public boolean removeAll(Collection c) {
		boolean ret = super.removeAll(c);
		_setPrev(0, size());
		return ret;
	}

	/**
	 * @param ce element object
	 */
	private void unlink(Element ce) {
		if (ce.getNext() != null)
			ce.getNext()._setPrev(ce.getPrev());

		if (ce.getPrev() != null)
			ce.getPrev()._setNext(ce.getNext());
	}

	/**
	 * Returns the bounds of the elements in this list.
	 *
	 * @param curLine     current line
	 * @param startIndex  index position to start looking from
	 * @param forcePlace  if true, the leading below the lines is left out
	 * @return the rectangle bounds
	 */
	public RectangleInt computeBounds(ElementLine curLine, int startIndex, boolean forcePlace) {
		RectangleInt rc = null;
		ElementText etxt;
		Element ce;
		ListIterator li;

		for (li = listIterator(startIndex); li.hasNext();) {
			ce = (Element) li.next();
			switch (ce.getType()) {
			case 4:
				curLine = (ElementLine) ce;
				break;

			case 6:
				if (rc == null) {
					rc = new RectangleInt(((ElementPara) ce).getRect());
					if (forcePlace)
						rc.height -= ((ElementPara) ce).getLeading();
				} else if (forcePlace) {
					Checks.mark();
					int bottom = rc.getBottom();
					rc.applyUnion(((ElementPara) ce).getRect());
					// With forcePlace, the new bottom leaves out this paragraph's leading. For an
					// old bottom of 100 and a paragraph ending at 130 with leading 10, the bottom
					// becomes 120.
					rc.setBottom(Math.max(bottom, rc.getBottom() - ((ElementPara) ce).getLeading()));
				} else
					rc.applyUnion(((ElementPara) ce).getRect());
				curLine = (ElementPara) ce;
				break;

			case 15:
				if (((ElementTable) ce).getNumRows() == 0)
					break;

				if (rc == null)
					rc = new RectangleInt(
							((ElementTable) ce).getRow(0).getRect());
				else
					rc.applyUnion(((ElementTable) ce).getRow(0).getRect());

				rc.applyUnion(
						((ElementTable) ce).getRow(
								((ElementTable) ce).getNumRows() - 1).getRect());
				break;

			case 9:
				etxt = (ElementText) ce;
				if (rc == null)
					rc = new RectangleInt(etxt.getXPos(),
							etxt.getYPos(), 0, 0);

				rc.x = Math.min(rc.x, etxt.getXPos());
				rc.setRight(Math.max(rc.getRight(),
									 etxt.getXPos() + etxt.getWidth()));

				if (curLine == null) {
					Checks.mark();
					rc.y = Math.min(rc.y, etxt.getYPos());
					rc.setBottom(Math.max(rc.getBottom(),
										  etxt.getYPos()));
				} else {
					// With a current line, text spans from baseline minus ascent to baseline plus
					// descent plus leading. At y 200 with ascent 12, descent 4 and leading 2, it
					// spans 188 to 206, or 188 to 204 with forcePlace.
					rc.y = Math.min(rc.y, etxt.getYPos() - curLine.getAscent());
					rc.setBottom(Math.max(rc.getBottom(),
										  etxt.getYPos() + curLine.getDescent() +
										  (forcePlace ? 0 : curLine.getLeading())));
				}
				break;

			default:
				break;
			}

			if (ce instanceof ElementContainer) {
				// Nested bodies are measured from their first element, using the line in effect at
				// this point.
				RectangleInt rcSub =
						((ElementContainer) ce).getElementBody().computeBounds(
								curLine, 0, forcePlace);
				if (rc == null)
					rc = rcSub;
				else {
					rc.applyUnion(rcSub);
				}
			}
		}

		// An empty result is a new RectangleInt rather than null, so callers can union it
		// directly.
		if (rc == null)
			return new RectangleInt();

		return rc;
	}

	/**
	 * Shifts elements upwards by the given amount.
	 * @param amtMove The amount to move all elements up.
	 * @param includeAbsolute if True, then even abs positioned elements gets moved
	 */
	public void shiftVertical(int amtMove, boolean includeAbsolute) {
		ElementCursor cs = new ElementCursor(this);
		while (cs.hasNext()) {
			Element ce = cs.next();
			switch (ce.getType()) {
			case 29:
				if (!includeAbsolute) {
					if (((ElementTextbox)ce).getWrap().getValue() != 105)
						continue;
				}
				Checks.mark();
				((ElementTextbox)ce).setYPos(((ElementTextbox)ce).getYPos() - amtMove);
				break;
			case 45:
			case 7:
				if (!includeAbsolute) {
					if (((ElementPict)ce).getWrap().getValue() != 105)
						continue;
				}
				// falls through
			case 9:
			case 47:
			case 49:
				((ElementPosition)ce).setYPos(((ElementPosition)ce).getYPos() - amtMove);
				break;

			case 6:
				((ElementPara)ce).getRect().y -= amtMove;
				break;

			case 15:
				Checks.mark();
				ElementTable itemt = (ElementTable)ce;
				if (!includeAbsolute && itemt.isAbsPositioned())
					continue;
				itemt.setYPos(itemt.getYPos() - amtMove);
				break;

			case 16:
				Checks.mark();
				// Rows and cells follow the absolute positioning of the table at the top of the
				// cursor.
				if (!includeAbsolute && cs.top().isAbsPositioned())
					continue;
				((ElementRow)ce).getRect().y -=
						amtMove;
				break;

			case 2:
				Checks.mark();
				if (!includeAbsolute && cs.top().isAbsPositioned())
					continue;
				ElementCell itemc = (ElementCell)ce;
				// Rect and crop can be null, so each is checked before it is shifted.
				if (itemc.getRect() != null)
					itemc.getRect().y -= amtMove;
				if (itemc.getCrop() != null)
					itemc.getCrop().y -= amtMove;
				itemc.setyMaxLineOn(itemc.getyMaxLineOn() - amtMove);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Makes a deep copy of all the elements
	 *
	 * @return copy of the element list
	 */
	public ElementList copyElements() {
		ElementList ael2 = new ElementList();
		Map ht = new HashMap();
		ListIterator li = listIterator(0);
		while (li.hasNext()) {
			Element ce = (Element) li.next();
			if (ce instanceof ElementTable) {
				ael2.appendElement(new ElementTable(((ElementTable) ce), true));
			} else {
				Element copy;
				try {
					copy = ce.duplicate(3, (ce instanceof ElementSection ? 3 : 0));
				} catch (Exception e) {
					// Checked failures from duplicate are rethrown unchecked with the same
					// message.
					throw new RuntimeException(e.getMessage(), e);
				}

				if (copy instanceof ElementCell) {
					/* If a cell, then have to test for vertical merging. */
					Checks.mark();
					ElementCell cellN = (ElementCell)copy;
					if (cellN.isFirstVertMerged())
						ht.put(ce, cellN);

					if (cellN.isChildVertMerged()) {
						Checks.mark();
						ElementCell tmpcell =
								(ElementCell)ht.get(cellN.getVertMergeParent());
						// A child cell needs its merge head earlier in this list.
						AssertException._assert(tmpcell != null);

						cellN.setVertMergeParent(tmpcell);
					}
					cellN.getBody().addAll(((ElementCell) ce).getBody().copyElements());
				}

				if (copy instanceof ElementContainer) {
					/*
					 * Add the child elements specifically because just accepting the duplicated list works for a
					 * shallow duplicate, but not a deep one.
					 */
					((ElementContainer) copy).getElementBody().addAll(((ElementContainer) ce).
							getElementBody().copyElements());
				}

				ael2.appendElement(copy);
			}
		}
		return ael2;
	}

	/**
	 * Merges this entire list - which consists of multiple pages - into a single page.
	 */
	public void mergeAllPages() {
		// Merges without resetting layout; mergePageRange passes true and resets each element's
		// layout.
		addAll(new ElementCursor(this), false);
	}

	/**
	 * Merges a consecutive series of pages of this list into a single page.
	 *
	 * @param startPage the first page to merge
	 * @param endPage the last page to merge
	 */
	public void mergePageRange(int startPage, int endPage) {
		addAll(new ElementCursor(this, startPage, endPage), true);
	}

	/**
	 * Merges the elements that continue across the pages walked by the cursor into their first element.
	 *
	 * @param cs a list of elements
	 * @param ignorePageBreaks if true, the layout of each element is reset
	 */
	public void addAll(ElementCursor cs, boolean ignorePageBreaks) {
		DocumentValidator.validateBody(this);
		Element ce2;
		Map hmapVertGroups = new HashMap();
		int pos = -1;
		List txtChain = new ArrayList();
		Map txtHeads = new HashMap();

		while (cs.hasNext()) {
			Element ce = cs.next();
			pos++;

			// The first element is never dropped, even if it is a break or a continuation.
			if (pos > 0 && applyUnion(ce)) {
				cs.remove();
				continue;
			}

			PageLinks pl = ce instanceof PageLinks ? (PageLinks)ce : null;
			// A continuation of an earlier page is removed, because its content is merged into the
			// element on the first page.
			if (pos > 0 && pl != null && pl.getPreviousPage() != null) {
				cs.remove();
				continue;
			}

			if (ce instanceof ElementTextbox) {
				if (((ElementTextbox)ce).getLinkPrevTextbox() != null)
					txtChain.add(ce);
				else {
					txtHeads.put(((ElementTextbox)ce).getReferenceId(),
								 ce);
					// Bodies beyond the cursor position are changed only between prepareAll() and
					// restoreAll(); new moves must keep that pairing.
					cs.prepareAll();
					for (ce2 = ((ElementTextbox)ce).getLinkNextTextbox(); ce2 != null;
						 ce2 = ((ElementTextbox)ce2).getLinkNextTextbox()) {
						ListIterator li = ((ElementTextbox)
								ce2).getElementBody().listIterator();
						while (li.hasNext()) {
							ElementTextbox ce3
									= (ElementTextbox)ce;
							// Everything in the linked textboxes moves into the chain head, and
							// each source body is then cleared.
							ce3.getElementBody().addLinked(
									(Element)li.next());
						}
						((ElementTextbox)ce2).getElementBody().clear();
					}
					cs.restoreAll();
				}
			}

			if (ignorePageBreaks)
				ce.resetLayout();

			ElementCell cellHead = ce instanceof ElementCell ? (ElementCell)ce : null;
			// Only the first-page cell of a vertical merge that spans pages becomes the head of
			// the group.
			if (cellHead != null && cellHead.getVertMergeNextPage() != null && cellHead.getVertMergePrevPage() == null) {
				/* handle vertically merged cells across pages */
				cs.prepareAll();
				hmapVertGroups.put(cellHead.getReferenceId(),
								   new VertMergeInfo(cellHead));
				ElementCell cellT, cellN = cellHead.getVertMergeNextPage();
				while (cellN != null) {
					hmapVertGroups.put(cellN.getReferenceId(),
									   new VertMergeInfo(cellN, cellHead));
					addRow(hmapVertGroups, cellN, false);

					ListIterator li = cellN.getBody().listIterator();
					while (li.hasNext()) {
						ce2 = (Element)li.next();
						/* don't copy anything w/ a prev page */
						if (ce2 instanceof PageLinks && ((PageLinks)ce2).getPreviousPage() != null)
							continue;
						cellHead.getBody().addLinked(ce2);
					}

					cellT = cellN;
					cellN = cellN.getVertMergeNextPage();
					// Once its content is moved, the later-page cell loses its body and all merge
					// and page links.
					cellT.resetBody();
					cellT.setNotVertMerged();
					cellT.setVertMergePrevPage(null);
					cellT.setVertMergeNextPage(null);
				}
				cellHead.setVertMergeNextPage(null);
				cs.restoreAll();
				continue;
			}

			/* check if additional pages
			   merge with current page */
			if (pl != null && pl.getNextPage() != null) {
				ElementContainer cont = ce instanceof ElementContainer ? (ElementContainer)ce : null;
				if (cont != null) {
					/* Containers. */
					cs.prepareAll();
					PageLinks plStart = pl;
					ElementList ael2a = cont.getElementBody();
					while (pl.getNextPage() != null) {
						pl = (PageLinks)pl.getNextPage();
						ael2a.addAll(((ElementContainer)
								pl).getElementBody());
					}

					plStart.setNextPage(null);
					cs.restoreAll();
				} else if (ce instanceof ElementTable) {
					/* Table. */
					ElementTable tbl2 = (ElementTable)ce;
					ElementTable tblStart = tbl2;
					while (tbl2.getNextPage() != null) {
						tbl2 = tbl2.getNextPage();

						int iStartRow;
						/* skip header rows */
						for (iStartRow = 0; iStartRow < tbl2.
								getNumRows(); iStartRow++)
							if (!tbl2.getRow(iStartRow).isDuplicatedHeader())
								break;

						/* if previous row ended at page break,
						   then skip it */
						if (tblStart.getLastRow().isBreakWithin())
							iStartRow++;

						/* copy contents */
						for (int iRow = iStartRow; iRow < tbl2.getNumRows(); iRow++)
							tblStart.addRow(tbl2.getRow(iRow));
					}
					tblStart.setNextPage(null);
				} else if (cellHead == null) {
					// Any other element with a next page that is neither container nor table must
					// be a row.
					AssertException._assert(ce instanceof ElementRow);
				} else if (cellHead.isChildVertMerged()) {
					addRow(hmapVertGroups, cellHead, true);
				} else if (cellHead.getVertMergePrevPage() != null) {
					Checks.mark();
					addRow(hmapVertGroups, cellHead, false);
				} else {
					if (cellHead != null && cellHead.isFirstVertMerged()) {
						Checks.mark();
						hmapVertGroups.put(cellHead.getReferenceId(),
										   new VertMergeInfo(cellHead));
					}

					VertMergeInfo vmi = (VertMergeInfo)hmapVertGroups.get(cellHead.getReferenceId());
					if (vmi != null && !vmi.isGroupHead()) {
						vmi = (VertMergeInfo)hmapVertGroups.get((vmi.getParent()).getReferenceId());
						vmi.getChildren().add(cellHead);
					}

					/* copy contents from all pages */
					if (cellHead.getNextPage() == null)
						continue;

					ElementCell cellN = cellHead;
					cs.prepareAll();
					while (cellN.getNextPage() != null) {
						cellN = cellN.getNextPage();

						ListIterator li = cellN.getBody().listIterator();
						while (li.hasNext()) {
							ce2 = (Element)li.next();
							/* don't copy anything w/ a prev page */
							if (ce2 instanceof PageLinks && ((PageLinks)ce2).getPreviousPage() != null)
								continue;
							cellHead.getBody().addLinked(ce2);
						}
					}
					cs.restoreAll();
					cellHead.setNextPage(null);
				}
			} else {
				if (ce instanceof ElementCell) {
					if (cellHead.getVertMergePrevPage() != null) {
						Checks.mark();
						addRow(hmapVertGroups, cellHead, false);
					} else if (cellHead.isFirstVertMerged()) {
						hmapVertGroups.put(cellHead.getReferenceId(),
										   new VertMergeInfo(cellHead));

					} else if (cellHead.isChildVertMerged())
						addRow(hmapVertGroups, cellHead, true);
				}
			}
		}

		/*
		 * vertical merge setup
		 */
		for (Iterator itr = hmapVertGroups.values().iterator(); itr.hasNext();) {
			VertMergeInfo vmiC = (VertMergeInfo)itr.next();
			if (!vmiC.isGroupHead())
				continue;

			// The head counts itself plus its children; two children give 3.
			vmiC.getCell().setNumVertMerged(vmiC.getChildren().size() + 1);

			ListIterator li = vmiC.getChildren().listIterator();
			while (li.hasNext()) {
				ElementCell childC = (ElementCell)li.next();
				childC.setVertMergeParent(vmiC.getCell());
				childC.setNumVertMerged(0);
				childC.setLastVertMerged(false);
			}

			// The child added last is marked as the last cell of the merge.
			ElementCell childC = (ElementCell)vmiC.getChildren().get(vmiC.getChildren().size() - 1);
			childC.setLastVertMerged(true);

		}

		ListIterator li = txtChain.listIterator();
		while (li.hasNext()) {
			ElementTextbox itemt = (ElementTextbox)li.next();
			/* if the head of the chain was already merged, clear this one */
			ElementTextbox txtHead = itemt.getLinkPrevTextbox();
			while (txtHead.getLinkPrevTextbox() != null)
				txtHead = txtHead.getLinkPrevTextbox();
			// Followers of a chain whose head was merged in this pass are emptied, as their
			// content now lives in the head.
			if (txtHeads.containsKey(txtHead.getReferenceId()))
				itemt.getElementBody().clear();
			else
				Checks.mark();
		}
		DocumentValidator.validateBody(this);
	}

	private void addRow(Map hmapVertGroups, ElementCell cellSub,
						boolean sameLevel) {
		ElementCell cellGroup;
		VertMergeInfo vmi;

		if (sameLevel)
			cellGroup = cellSub.getVertMergeParent();
		else {
			cellGroup = cellSub.getVertMergePrevPage();
			// Walks back to the first-page cell, which is the key of the group.
			while (cellGroup.getVertMergePrevPage() != null)
				cellGroup = cellGroup.getVertMergePrevPage();
		}

		vmi = (VertMergeInfo)hmapVertGroups.get(cellGroup.getReferenceId());
		// If the key belongs to a child entry, its parent's group is used. The group must already
		// be in the map when this is called.
		if (!vmi.isGroupHead())
			vmi = (VertMergeInfo)hmapVertGroups.get(vmi.getParent().getReferenceId());
		vmi.getChildren().add(cellSub);
	}

	/**
	 * Strips breaks and footnote blocks, and strips the soft elements of the remaining elements.
	 */
	public void stripBreaks() {
		Iterator itr = iterator();
		while (itr.hasNext()) {
			Element ce = (Element)itr.next();
			// Removed elements are dropped; every other element has its soft elements stripped.
			if (applyUnion(ce))
				itr.remove();
			else
				ce.stripSoftElements();
		}
	}

	/**
	 * Returns true if the element is a break or footnote block that gets removed.
	 */
	private static boolean applyUnion(Element ce) {
		// Returns true for the listed break values, an end of line with break 2, and footnote
		// blocks.
		if (ce instanceof ElementBreak) {
			ElementBreak ceb = (ElementBreak)ce;
			if (ceb.getBreak() == 7 ||
			    ceb.getBreak() == 3 ||
			    ceb.getBreak() == 5)
				return true;

			if (ceb.getBreak() == 2 ||
			    ceb.getBreak() == 4)
				return true;
			return false;
		}

		if (ce instanceof ElementEoln) {
			if (((ElementEoln)ce).getBreak() == 2)
				return true;
			return false;
		}

		if (ce instanceof ElementFootnoteBlock)
			return true;

		return false;
	}

	/**
	 * A context that represents an assembly of vertically linked cells.
	 */
	private static class VertMergeInfo {
		/* The linked cell that is being tracked. */
		private ElementCell cell;
		/* The children of the main cell. */
		private ArrayList children;
		/* The parent of the main cell. */
		private ElementCell parent;

		/**
		 * Construct a new context for the group "head"/parent cell.
		 */
		private VertMergeInfo(ElementCell cell) {
			this.cell = cell;
			this.children = new ArrayList();
		}

		/**
		 * Construct a new context for the group "child".
		 */
		private VertMergeInfo(ElementCell cell, ElementCell parent) {
			this.cell = cell;
			this.parent = parent;
		}

		/**
		 * @return The actual element that is being tracked.
		 */
		public ElementCell getCell() {
			return cell;
		}

		/**
		 * @return the children of the main cell.
		 */
		public ArrayList getChildren() {
			return children;
		}

		/**
		 * @return the parent of the main cell.
		 */
		public ElementCell getParent() {
			return parent;
		}

		/**
		 * @return true if this is the head of the group.
		 */
		public boolean isGroupHead() {
			// Only the head constructor creates a children list, so a null list marks a child
			// entry.
			return (children != null);
		}
	}

	/**
	 * Routes plain List calls through the linking methods so the prev and next links follow the
	 * list order.
	 */
	public void add(int index, Object element) {
		this.insertElement(index, (Element)element);
	}

	public boolean add(Object e) {
		return this.addLinked((Element)e);
	}

	public Object set(int index, Object element) {
		// The cast selects set(int, Element); without it this call would recurse into itself.
		return this.set(index, (Element)element);
	}
}
