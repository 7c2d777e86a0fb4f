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
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * The list of Elements under another element (possibly the document base) in a document.
 */
public class ElementList extends ArrayList
{


	/**
	 * Create a new ElementList.
	 */
	public ElementList()
	{
		super();
	}


	/**
	 * Create a new ElementList from a collection.
	 */
	public ElementList(Collection ctn)
	{
		super(ctn);
		// ArrayList's collection constructor does not go through add, so prev/next are rebuilt for
		// every element here.
		relinkFrom(0, size());
	}


	/**
	 * Get the first Element in this list.
	 */
	public Element getFirstElement()
	{
		return (Element) this.get(0);
	}


	/**
	 * Get the last Element in this list.
	 */
	public Element getLastElement()
	{
		return (Element) this.get(size() - 1);
	}


	/**
	 * Add an Element to the front of this list.
	 */
	public void addFirstElement(Element val)
	{
		// Links are set before the insert because insertLink reads the element currently at idx as
		// the new next.
		insertLink(0, val);
		super.add(0, val);
	}


	/**
	 * Add an Element to the end of this list.
	 */
	public void addLastElement(Element val)
	{
		// appendLink must run before the add so that getLastElement still returns the old last
		// element.
		appendLink(val);
		super.add(val);
	}


	/**
	 * Adds all of the elements in the specified collection to the end of this list and links them.
	 */
	public boolean addAll(Collection ctn)
	{
		int startSize = size();
		boolean ret = super.addAll(ctn);
		// Relinking starts at the first added element; the old last element is used as elPrev and
		// gets its next set. For example, size 5 plus 3 added relinks indices 5 to 7.
		relinkFrom(startSize, ctn.size());
		return ret;
	}


	/**
	 * Insert all of the elements in the specified collection to this list at the specified start position
	 * and links them.
	 */
	public boolean addAll(int idx, Collection ctn)
	{
		boolean ret = super.addAll(idx, ctn);
		relinkFrom(idx, ctn.size());
		return ret;
	}


	/**
	 * Sets (as this really replaces) the element at the specified index.
	 */
	public Element set(int idx, Element val)
	{
		Element oldVal = (Element) this.get(idx);
		// The new element takes over the replaced element's prev and next links.
		val._setPrev(oldVal.getPrev());
		val._setNext(oldVal.getNext());
		if (val.getPrev() != null)
			val.getPrev()._setNext(val);
		if (val.getNext() != null)
			val.getNext()._setPrev(val);
		return (Element) super.set(idx, val);
	}


	/**
	 * Add an Element to the end of this list.
	 */
	public boolean addLinked(Element val)
	{
		appendLink(val);
		return super.add(val);
	}


	/**
	 * Add an Element to this list at the specified location.
	 */
	public void insertElement(int idx, Element val)
	{
		insertLink(idx, val);
		super.add(idx, val);
	}


	/**
	 * Update the prev and next links in the given Element to append it to the end of this list.
	 */
	private void appendLink(Element val)
	{
		val._setNext(null);

		if (this.size() == 0)
		{
			val._setPrev(null);
			return;
		}
		Element elPrev = getLastElement();
		elPrev._setNext(val);
		val._setPrev(elPrev);
	}


	/**
	 * Update the prev and next links in the given Element to insert it into this list at the given point.
	 */
	private void insertLink(int idx, Element val)
	{
		// An index at or past the end is treated as an append.
		if (idx >= size())
		{
			appendLink(val);
			return;
		}

		Element elNext = (Element)get(idx);
		Element elPrev = elNext.getPrev();
		val._setPrev(elPrev);
		val._setNext(elNext);
		if (elPrev != null)
			elPrev._setNext(val);
		if (elNext != null)
			elNext._setPrev(val);
		return;
	}


	/**
	 * Correctly fix up links from the specified entry onwards...
	 */
	private void relinkFrom(int idx, int cnt)
	{
		idx = Math.max(0, idx);
		Element elPrev = (idx == 0 ? null : (Element)this.get(idx - 1));
		ListIterator elInsert = listIterator(idx);
		// cnt >= 0 relinks cnt + 1 elements, so the element after the changed range gets its prev
		// fixed too. For example, inserting X and Y at index 1 of [A, B] relinks X, Y and B, and
		// sets A's next to X.
		while (elInsert.hasNext() && cnt >= 0)
		{
			Element val = (Element) elInsert.next();
			val._setPrev(elPrev);
			if (!elInsert.hasNext())
				val._setNext(null);
			if (elPrev != null)
				elPrev._setNext(val);
			elPrev = val;
			cnt--;
		}
	}


	/**
	 * Removes the element at the specified index.
	 */
	public Element remove(int idx)
	{
		unlink((Element) get(idx));
		return (Element) super.remove(idx);
	}


	/**
	 * Remove an element from this list.
	 *
	 * @return true if the ElementList contained the specified element
	 */
	public boolean removeElement(Element val)
	{
		unlink(val);

		// no way to search on cleanest type so need to search manually.....
		int i = 0;
		for (Iterator itr = iterator(); itr.hasNext(); )
		{
			Element valIn = (Element) itr.next();
			// Matching is by reference id, not equals. If nothing matches, the method traces and
			// returns false.
			if (valIn.getReferenceId() == val.getReferenceId())
			{
				remove(i);
				return true;
			}
			i++;
		}

		DebugTrace.trace();		// not found - should never happen???
		return false;
	}


	/**
	 * Remove the first Element from this list.
	 *
	 * @return the Element previously in this entry
	 */
	public Element removeFirstElement()
	{
		unlink(getFirstElement());
		return (Element) super.remove(0);
	}


	/**
	 * Remove the last Element from this list.
	 *
	 * @return the Element previously in this entry
	 */
	public Element removeLastElement()
	{
		unlink(getLastElement());
		return (Element) super.remove(size() - 1);
	}


	/**
	 * Removes from this list all of the elements between fromIndex (inclusive) and toIndex (exclusive).
	 * IE "remove (first, last+1)".
	 */
	public void removeRange(int first, int last)
	{
		super.removeRange(first, last);
		// With idx = first - 1 and cnt = 2, up to three elements are relinked: the one before the
		// gap and the two now after it. When first is 0 the index is clamped to 0 and the new head
		// gets a null prev.
		relinkFrom(first - 1, 2);
	}


	/**
	 * Removes from this list all of the elements contained in the specified collection.
	 */
	public boolean removeAll(Collection ctn)
	{
		boolean ret = super.removeAll(ctn);
		relinkFrom(0, size());
		return ret;
	}


	/**
	 * remove the given object from the linked list, updating the links to reflect the removal.
	 */
	private void unlink(Element val)
	{
		if (val.getNext() != null)
			val.getNext()._setPrev(val.getPrev());
		if (val.getPrev() != null)
			val.getPrev()._setNext(val.getNext());
	}


	/**
	 * Take this list of elements and determine the bounds.
	 *
	 * @param startLine the line to start with (for the line height at the start of the list) - may
	 *          be null.
	 * @param startIdx the index in this list to start at.
	 * @param excludePrevLine if true then do not include the leading of the lines in the bounds.
	 */
	public RectangleInt computeBounds(ElementLine startLine, int startIdx, boolean excludePrevLine)
	{
		RectangleInt rcRet = null;
		ElementLine line = startLine;
		for (ListIterator itr = listIterator(startIdx); itr.hasNext(); )
		{
			Element val = (Element)itr.next();
			switch (val.getType())
			{
				case Element.TYPE_EOLN:
					line = (ElementLine)val;
					break;
				case Element.TYPE_PARA:
				{
					ElementPara para = (ElementPara)val;
					// A paragraph also serves as the current line for the text that follows it.
					line = para;
					if (rcRet == null)
					{
						rcRet = new RectangleInt(para.getRect());
						if (excludePrevLine)
							rcRet.height -= para.getLeading();
					}
					else if (!excludePrevLine)
						rcRet.applyUnion(para.getRect());
					else
					{
						DebugTrace.trace();
						int yOld = rcRet.getBottom();
						rcRet.applyUnion(para.getRect());
						// The leading is trimmed from the new bottom, but the bottom never moves
						// above its old value. For example, with an old bottom of 100, a para
						// bottom of 130 and a leading of 10, the result is 120.
						rcRet.setBottom(Math.max(yOld, rcRet.getBottom() - para.getLeading()));
					}
				}
				break;
				case Element.TYPE_TABLE:
					ElementTable table = (ElementTable)val;
					if (table.getNumRows() == 0)
						break;
					if (rcRet == null)
						rcRet = new RectangleInt(table.getRow(0).getRect());
					else
						rcRet.applyUnion(table.getRow(0).getRect());
					// The union of the first and last rows is used for the table bounds; an empty
					// table adds nothing.
					rcRet.applyUnion(table.getRow(table.getNumRows() - 1).getRect());
					break;
				case Element.TYPE_TEXT:
				{
					ElementText text = (ElementText)val;
					if (rcRet == null)
						rcRet = new RectangleInt(text.getXPos(), text.getYPos(), 0, 0);
					rcRet.x = Math.min(rcRet.x, text.getXPos());
					rcRet.setRight(Math.max(rcRet.getRight(), text.getXPos() + text.getWidth()));
					if (line == null)
					{
						DebugTrace.trace();
						rcRet.y = Math.min(rcRet.y, text.getYPos());
						rcRet.setBottom(Math.max(rcRet.getBottom(), text.getYPos()));
					}
					else
					{
						rcRet.y = Math.min(rcRet.y, text.getYPos() - line.getAscent());
						rcRet.setBottom(Math.max(rcRet.getBottom(), text.getYPos() + line.getDescent() + (excludePrevLine ? 0 : line.getLeading())));
					}
				}
				break;
			}
			if (val instanceof ElementContainer)
			{
				// Child lists are measured from their start, using the current line for ascent and
				// descent.
				RectangleInt rcNew = ((ElementContainer)val).getElementBody().computeBounds(line, 0, excludePrevLine);
				if (rcRet == null)
					rcRet = rcNew;
				else
					rcRet.applyUnion(rcNew);
			}
		}
		// An empty result means nothing in the list contributed bounds.
		return (rcRet == null ? new RectangleInt() : rcRet);
	}


	/**
	 * Shift this list of elements up or down.
	 *
	 * @param delta the distance subtracted from the y positions of the elements in this list.
	 * @param inAbsTop if false then absolutely positioned tables (and their rows and cells) are not
	 *          shifted, nor are pictures and textboxes whose wrap is not 105.
	 */
	public void shiftY(int delta, boolean inAbsTop)
	{
		for (DocumentElementIterator itr = new DocumentElementIterator(this); itr.hasNext(); )
		{
			Element el = itr.next();
			switch (el.getType())
			{
				case Element.TYPE_CELL:
					DebugTrace.trace();
					// Cells and rows stay put only when inAbsTop is false and their top table is
					// absolutely positioned.
					if (inAbsTop || !itr.topTable().isAbsPositioned())
					{
						ElementCell cell = (ElementCell)el;
						if (cell.getRect() != null)
							cell.getRect().y -= delta;
						if (cell.getCrop() != null)
							cell.getCrop().y -= delta;
						cell.setyMaxLineOn(cell.getyMaxLineOn() - delta);
					}
					break;
				case Element.TYPE_PICT:
				case Element.TYPE_OBJECT:
					// A picture falls through to the plain position shift only when inAbsTop is
					// true or its wrap is 105.
					if (!inAbsTop && ((ElementPict)el).getWrap().getValue() != 105)
						break;
					// falls through
				case Element.TYPE_TEXT:
				case Element.TYPE_FOOTNOTE_REFERENCE:
				case Element.TYPE_FOOTNOTE_REF:
				{
					ElementPosition pos = (ElementPosition)el;
					pos.setYPos(pos.getYPos() - delta);
				}
				break;
				case Element.TYPE_TEXTBOX:
					if (!inAbsTop && ((ElementTextbox)el).getWrap().getValue() != 105)
						break;
					DebugTrace.trace();
					ElementTextbox textbox = ((ElementTextbox)el);
					textbox.setYPos(textbox.getYPos() - delta);
					break;
				case Element.TYPE_PARA:
					((ElementPara)el).getRect().y -= delta;
					break;
				case Element.TYPE_ROW:
					DebugTrace.trace();
					if (inAbsTop || !itr.topTable().isAbsPositioned())
						((ElementRow)el).getRect().y -= delta;
					break;
				case Element.TYPE_TABLE:
				{
					DebugTrace.trace();
					ElementTable table = (ElementTable)el;
					if (inAbsTop || !table.isAbsPositioned())
						table.setYPos(table.getYPos() - delta);
				}
				break;
			}
		}
	}


	/**
	 * Create a copy of this ElementList with duplicated elements.
	 */
	public ElementList copyElements()
	{
		Map mapHeadMerges = new HashMap();

		ElementList list = new ElementList();
		for (ListIterator itr = listIterator(0); itr.hasNext();)
		{
			Element el = (Element)itr.next();
			if (el instanceof ElementTable)
			{
				list.addLastElement(new ElementTable((ElementTable)el, 3, 3));
				continue;
			}
			Element dup;
			try
			{
				// Exceptions from duplicate are rethrown unchecked, with the message kept.
				dup = el.duplicate(3, (el instanceof ElementSection ? 3 : 0));
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.getMessage(), ex);
			}
			if (dup instanceof ElementCell)
			{
				DebugTrace.trace();
				ElementCell cell = (ElementCell)dup;
				if (cell.isFirstVertMerged())
					mapHeadMerges.put(el, cell);
				if (cell.isChildVertMerged())
				{
					DebugTrace.trace();
					// The map is keyed by original cell, so a merge head must come before its
					// children in this list, or the assert fails.
					ElementCell head = (ElementCell)mapHeadMerges.get(cell.getVertMergeParent());
					AssertException._assert(head != null);
					cell.setVertMergeParent(head);
				}
				// the cell body is copied with new elements and the cell is added to the copied list
				cell.getBody().addAll(((ElementCell)el).getBody().copyElements());
			}
			if (dup instanceof ElementContainer)
			{
				// need to make a new ElementList using the new elements (also duplicated).
				((ElementContainer)dup).getElementBody().addAll(((ElementContainer)el).getElementBody().copyElements());
			}
			list.addLastElement(dup);
		}
		return list;
	}


	/**
	 * Merge all pages into a single page. Also merge any tables/cells/containers split across pages.
	 */
	public void mergePages()
	{
		addAll(new DocumentElementIterator(this), false);
	}


	/**
	 * Merge the specified pages into a single page. Also merge any tables/cells/containers split
	 * across pages. This method also resets the layout of the merged elements.
	 *
	 * @param fstPg first (0 based) page to merge into the first page
	 * @param lstPg last (0 based) page to look at.
	 */
	public void mergePageRange(int fstPg, int lstPg)
	{
		addAll(new DocumentElementIterator(this, fstPg, lstPg), true);
	}


	/**
	 * Merge the pages walked by the given iterator into the first page. This method is used internally in
	 * mergePages/mergePageRange and normally should not be called directly.
	 *
	 * @param elements the iterator over the elements to merge
	 * @param inRnage  true to reset the layout of each element
	 */
	public void addAll(DocumentElementIterator elements, boolean inRnage)
	{
		DocumentValidator.validateBody(this);
		Map mapMerges = new HashMap();
		// elements up to this index are on the first page
		int pageIndex = elements.levelAt(0).nextIndex() + 1;
		boolean isFirstPage = true;

		// Captured before the loop so that the double-break pass at the end can look at the point
		// where the merged pages were joined.
		int pageBreakPos = elements.topLevel().nextIndex();
		//we need to collect the textboxes so that we know the ones from the main body that are
		//involved in linking.
		List linkedTextboxes = new ArrayList();
		Map mainBodyTextboxes = new HashMap();
		while (elements.hasNext())
		{
			Element el = elements.next();

			boolean inFirstPage = (elements.levelAt(0).nextIndex() <= pageIndex);
			// remove page breaks, footnote blocks and the like, except for the first element
			if (!isFirstPage && isStrippable(el))
			{
				elements.remove();
				continue;
			}

			isFirstPage = false;
			PageLinks paged = (el instanceof PageLinks ? (PageLinks)el : null);
			if (!inFirstPage && paged != null && paged.getPreviousPage() != null)
			{
				elements.remove();
				continue;
			}

			if(el instanceof ElementTextbox)
			{
				ElementTextbox textb = (ElementTextbox) el;
				if (textb.getLinkPrevTextbox() != null)
				{
					//deal with it later when all body textboxes have been calculated
					linkedTextboxes.add(textb);
				} else
				{
					//might be involved in linking for later content
					mainBodyTextboxes.put(textb.getReferenceId(), textb);
					//move the content of the textboxes linked to this one into it
                    elements.flushLevels();
					ElementTextbox next = textb.getLinkNextTextbox();
					while(next != null)
					{
						for(Iterator it = next.getElementBody().iterator(); it.hasNext();)
						{
							Element textboxCont = (Element) it.next();
							textb.getElementBody().addLinked(textboxCont);
						}
						next.getElementBody().clear();
						next = next.getLinkNextTextbox();
					}
					elements.restartLevels();
				}
			}

			if (inRnage)
				el.resetLayout();

			ElementCell cell = (el instanceof ElementCell ? (ElementCell)el : null);
			if (cell != null && cell.getVertMergeNextPage() != null && (cell.getVertMergePrevPage() == null || inFirstPage))
			{
				// start new vertically merged cells
				elements.flushLevels();

				//first we put the head of the chain so that we can work with only the first elements
				mapMerges.put(cell.getReferenceId(), new VertMergeInfo(cell));
				cell = cell.getVertMergeNextPage();
				while (cell != null)
				{
					// Chain members get an entry with no cell list that points back to el; addToVertMerge
					// follows that pointer, so children of a later page's cell are collected under
					// the real head.
					mapMerges.put(cell.getReferenceId(), new VertMergeInfo(cell, (ElementCell) el));
					//the content belonging to a cell that spreads multiple pages is separated in different
					//cells, so we only consider its content if the cell spreads also from the prev pages
					if(cell.getPreviousPage() == null)
						addToVertMerge(mapMerges, cell, false);

					for (Iterator itr = cell.getBody().iterator(); itr.hasNext();)
					{
						Element elChild = (Element)itr.next();
						// A child that continues from a previous page is skipped because its
						// content was already merged through its first part.
						if (elChild instanceof PageLinks && ((PageLinks)elChild).getPreviousPage() != null)
							continue;

						((ElementCell)el).getBody().addLinked(elChild);
					}
					cell.resetBody();
					ElementCell next = cell.getVertMergeNextPage();
					cell.setNotVertMerged();
					cell.setVertMergePrevPage(null);
					cell.setVertMergeNextPage(null);

					cell = next;
				}
				((ElementCell)el).setVertMergeNextPage(null);
				elements.restartLevels();
				continue;
			}

			if (paged != null && paged.getNextPage() != null)
			{
				// start a container: next column, next footnote block - might also be called with text/table/blank line/para so
				// the first brace can fail.
				ElementContainer cont = el instanceof ElementContainer ? (ElementContainer)el : null;
				if (cont != null)
				{
					// first add any additional pages, and "merge pages" for any regions added
					elements.flushLevels();

					PageLinks first = paged;
					ElementList list = cont.getElementBody();
					while (paged.getNextPage() != null)
					{
						paged = (PageLinks)paged.getNextPage();
						// Bodies from later pages are appended in page order, and the chain is cut
						// at the first part.
						list.addAll(((ElementContainer)paged).getElementBody());
					}
					first.setNextPage(null);
					elements.restartLevels();
					continue;
				}
				else if (el instanceof ElementTable)
				{
					ElementTable table = (ElementTable)el;
					ElementTable next = table;
					while (next.getNextPage() != null)
					{
						// add any rows which are not duplicated headers and not already added
						next = next.getNextPage();
						int i = 0;
						while (i < next.getNumRows() && next.getRow(i).isDuplicatedHeader())
							i++;
						// if we have broken the last line then skip its continuation
						ElementRow row = table.getLastRow();
						if(row.isBreakWithin())
							i++;
						for (; i < next.getNumRows(); i++)
							table.addRow(next.getRow(i));
					}
					table.setNextPage(null);
					continue;
				}
				else if (cell == null)
				{
					AssertException._assert(el instanceof ElementRow);
				}
				else if (cell.isChildVertMerged())
				{
					// add this row to the ElementCell it belongs with
					addToVertMerge(mapMerges, cell, true);
				}
				else
				{
					if (cell.getVertMergePrevPage() != null)
					{
						DebugTrace.trace();
						addToVertMerge(mapMerges, cell, false);
						continue;
					}
					else
					{
						if (cell.isFirstVertMerged())
						{
							DebugTrace.trace();
							mapMerges.put(cell.getReferenceId(), new VertMergeInfo(cell));
						}

						// add this cell to the merge group of its parent, if any
						VertMergeInfo info = (VertMergeInfo)mapMerges.get(cell.getReferenceId());
						if (info != null && !info.hasCells())
						{
							// A cell that belongs to a chain entry is added to its parent head's
							// group instead.
							info = (VertMergeInfo)mapMerges.get(info.getParent().getReferenceId());
							info.getCells().add(cell);
						}
					}

					if (cell.getNextPage() == null)
						continue;
					ElementCell next = cell;
					elements.flushLevels();
					while (next.getNextPage() != null)
					{
						next = next.getNextPage();
						for (Iterator itr = next.getBody().iterator(); itr.hasNext();)
						{
							Element elChild = (Element)itr.next();
							if (elChild instanceof PageLinks && ((PageLinks)elChild).getPreviousPage() != null)
								continue;

							cell.getBody().addLinked(elChild);
						}
					}
					elements.restartLevels();
					cell.setNextPage(null);
				}
			}
			else if (el instanceof ElementCell)
			{
				if (cell.getVertMergePrevPage() != null && !inFirstPage)
				{
					DebugTrace.trace();
				}
				else if(cell.isFirstVertMerged())
				{
					mapMerges.put(cell.getReferenceId(), new VertMergeInfo(cell));
				}
				else if(cell.isChildVertMerged())
				{
					addToVertMerge(mapMerges, cell, true);
				}
			}
		}

		// resync any vertically merged rows
		for (Iterator itr = mapMerges.values().iterator(); itr.hasNext();)
		{
			VertMergeInfo info = (VertMergeInfo)itr.next();
			if (!info.hasCells())
				continue;
			// The head spans itself plus its children, so two collected cells give the head a
			// count of 3.
			info.getHead().setNumVertMerged(info.getCells().size() + 1);
			for (Iterator itrRow = info.getCells().iterator(); itrRow.hasNext();)
			{
				ElementCell cell = (ElementCell)itrRow.next();
				cell.setVertMergeParent(info.getHead());
				cell.setNumVertMerged(0);
				cell.setLastVertMerged(false);
			}
			((ElementCell)info.getCells().get(info.getCells().size() - 1)).setLastVertMerged(true);
		}

		//Check for any linked textbox contained on the page, but that has a linkPrevTextbox
		//pointing at a textbox on a previous page. If the first textbox of its chain is in the
		//main body, its content has already been moved there, so we remove the content of such textboxes.

		for(Iterator itLinked = linkedTextboxes.iterator(); itLinked.hasNext();)
		{
			ElementTextbox linked = (ElementTextbox) itLinked.next();
			ElementTextbox previous = linked.getLinkPrevTextbox();
			// Walk back to the start of the chain; if that textbox is in the main body, its
			// content was already moved into it, so this copy is cleared.
			while(previous.getLinkPrevTextbox() != null)
				previous = previous.getLinkPrevTextbox();
			if(mainBodyTextboxes.containsKey(previous.getReferenceId()))
			{
				//means that the linked is actually on that page (the part linked was in the main body)
				linked.getElementBody().clear();
			}
		}

		// remove double pagebreaks.
		ElementCursor cursor = elements.levelAt(0);
		Element elPrev = null;
		// need to recheck from 2 before as removing an ElementBreak needs the proceeding/following redone.
		int endPos = Math.max(pageBreakPos, cursor.nextIndex()) + 1;
		int startPos = Math.max(0, pageBreakPos - 2);
		for (ListIterator listItr = cursor.getBodyList().listIterator(startPos);
		     listItr.hasNext() && (listItr.nextIndex() < endPos);)
		{
			Element el = (Element)listItr.next();
			if (elPrev != null
			    && (elPrev instanceof ElementBreak) && (el instanceof ElementBreak))
			{
				int elPrevTyp = ((ElementBreak)elPrev).getBreak();
				int elTyp = ((ElementBreak)el).getBreak();
				// drop this break, the previous one stays.
				if (elTyp == 2 && (elPrevTyp == 1 || elPrevTyp == 2))
				{
					DebugTrace.trace();
					listItr.remove();
					continue;
				}

				// drop the previous break, this one becomes the previous element.
				if (elTyp == 1 && elPrevTyp == 2)
				{
					// The two previous() calls step back over el and then elPrev, so remove()
					// drops elPrev, and next() returns el again as the new previous element.
					listItr.previous();
					listItr.previous();
					listItr.remove();
					elPrev = (Element)listItr.next();
					continue;
				}

				DebugTrace.trace();
			}
			elPrev = el;
		}
		DocumentValidator.validateBody(this);
	}


	/**
	 * Add the specified cell to the VertMergeInfo of the head of its vertical merge.
	 */
	private void addToVertMerge(Map mapMerges, ElementCell cell, boolean parentsParent)
	{
		ElementCell head;
		if (parentsParent)
			 head = cell.getVertMergeParent();
		else
		{
			// follow chain down to head
			head = cell.getVertMergePrevPage();
			while (head.getVertMergePrevPage() != null)
				head = head.getVertMergePrevPage();
		}

		VertMergeInfo info = (VertMergeInfo)mapMerges.get(head.getReferenceId());
		if (!info.hasCells())
		{
			//cell parent is disconnected from list
			info = (VertMergeInfo)mapMerges.get(info.getParent().getReferenceId());
		}
		info.getCells().add(cell);
	}


	/**
	 * Strip the elements for which isStrippable is true and the soft elements of all others in this list.
	 */
	public void stripAll()
	{
		for (Iterator itr = iterator(); itr.hasNext();)
		{
			Element val = (Element)itr.next();
			if (isStrippable(val))
			{
				itr.remove();
				continue;
			}
			val.stripSoftElements();
		}
	}


	/**
	 * Return true if the Element is a break of type 7, 3, 5, 2 or 4, an end of line with break 2, or a
	 * footnote block.
	 */
	private static boolean isStrippable(Element val)
	{
		if (val instanceof ElementBreak)
		{
			ElementBreak eb = (ElementBreak)val;
			if (eb.getBreak() == ElementBreak.SOFT_BLOCK || eb.getBreak() == ElementBreak.SOFT_CELL
				|| eb.getBreak() == ElementBreak.SOFT_COLUMN || eb.getBreak() == ElementBreak.SOFT_PAGE || eb.getBreak() == ElementBreak.SOFT_TABLE)
				return true;
			else
				return false;
		}

		if (val instanceof ElementEoln)
		{
			if (((ElementEoln)val).getBreak() == ElementEoln.SOFT)
				return true;
			else
				return false;
		}

		if (val instanceof ElementFootnoteBlock)
			return true;

		return false;
	}


	/* (non-Javadoc)
	 * @see java.util.AbstractList#add(int, java.lang.Object)
	 */
	public void add(int index, Object element)
	{
		// The List overrides route through the linking methods, so that adds and sets made through
		// the List interface keep prev/next consistent.
		insertElement(index, (Element)element);
	}


	/* (non-Javadoc)
	 * @see java.util.List#add(java.lang.Object)
	 */
	public boolean add(Object o)
	{
		return addLinked((Element)o);
	}

	/* (non-Javadoc)
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	public Object set(int index, Object element)
	{
		return set(index, (Element)element);
	}

	/**
	 * Simple struct containing a head cell and the list of cells vertically merged with it.
	 */
	private static class VertMergeInfo
	{
		/** the parent / first item. */
		private ElementCell head;

		/** the child cells */
		private ArrayList cells;

		/** the head this cell belongs to. Null for head items. */
		private ElementCell parent;


		/**
		 * Create a new VertMergeInfo.
		 */
		private VertMergeInfo(ElementCell head)
		{
			this.head = head;
			this.cells = new ArrayList();
		}


		/**
		 * Create a new VertMergeInfo.
		 */
		private VertMergeInfo(ElementCell head, ElementCell vertMergeParent)
		{
			this.head = head;
			this.parent = vertMergeParent;
		}


		/**
		 * Returns the parent / first item.
		 */
		public ElementCell getHead()
		{
			return head;
		}


		/**
		 * Returns the child cells.
		 */
		public ArrayList getCells()
		{
			return cells;
		}


		/**
		 * Returns the head this cell belongs to.
		 */
		public ElementCell getParent()
		{
			return parent;
		}


		/**
		 * Returns true if this is a head entry with child cells, false if it only refers to its parent.
		 */
		public boolean hasCells()
		{
			return cells != null;
		}
	}
}
