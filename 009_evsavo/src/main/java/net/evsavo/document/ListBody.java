package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.model.ElementHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.drawing.WrapProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * A list of Element that also keeps each element's prev/next links and parent pointer in step with
 * list order. The add, remove and set overrides at the end route the plain ArrayList calls through
 * the linking versions.
 */
public class ListBody extends ElementList
{
    /**
     * The Element that this ListBody is attached to. May be null.
     */
    private Element parent;

    /**
     * Creates a new instance of ListBody with no parent.
     */
    public ListBody()
    {
        super();
    }

    //
    // --- Constructors
    //

    /**
     * Creates a list containing the elements in the specified
     * collection.
     *
     * @param body The collection whose elements are to be placed into
     *             this list.
     * @throws NullPointerException if the specified collection is null
     */
    public ListBody(Collection body)
    {
        // This constructor has no parent, so relinking sets the parent of every copied element to
        // null.
        super(body);
        relinkFrom(0, size());
    }

    /**
     * Creates a new instance of ListBody.
     *
     * @param parent The Element that this ListBody is to be associated
     *               with. This value is allowed to be null.
     * @see #setParent
     */
    public ListBody(Element parent)
    {
        super();
        this.parent = parent;
    }

    /**
     * Creates a new instance of ListBody.
     *
     * @param initialCapacity the initial capacity of the list
     * @param parent          The Element that this ListBody is to be associated
     *                        with. This value is allowed to be null.
     * @throws IllegalArgumentException if the specified initial capacity
     *                                  is negative
     * @see #setParent
     */
    public ListBody(int initialCapacity, Element parent)
    {
        super();
        ensureCapacity(initialCapacity);
        this.parent = parent;
    }

    /**
     * Creates a list containing the elements in the specified
     * collection.
     *
     * @param body   The collection whose elements are to be placed into
     *               this list.
     * @param parent The Element that this ListBody is to be associated
     *               with. This value is allowed to be null.
     * @throws NullPointerException if the specified collection is null
     * @see #setParent
     */
    public ListBody(Collection<Element> body, Element parent)
    {
        super(body);
        this.parent = parent;
        relinkFrom(0, size());
    }

    /**
     * Returns the first element in this list.
     */
    public Element first()
    {
        // Throws IndexOutOfBoundsException on an empty list.
        return (Element) super.get(0);
    }

    /**
     * Returns the last element in this list.
     */
    public Element last()
    {
        return (Element) super.get(size() - 1);
    }

    /**
     * Inserts the specified element in the first place in this list.
     * <p/>
     * This method automatically links the element into the
     * next and prev objects of the Element classes so that traversals of this
     * hierarchy will remain correct.
     *
     * @param element element to be inserted
     */
    public void insertFirst(Element element)
    {
        // The element must be linked before it is added. linkAt reads the current occupant of
        // index 0 as the new element's next.
        linkAt(0, element);
        super.add(0, element);
    }

    /**
     * Adds the specified element to the end of this list.
     * <p/>
     * This method automatically links the element into the
     * next and prev objects of the Element classes so that traversals of this
     * hierarchy will remain correct.
     *
     * @param element element to be added
     */
    public void appendLinked(Element element)
    {
        // Linking goes first because linkAtEnd reads last() before the element is in the list.
        linkAtEnd(element);
        super.add(element);
    }

    /**
     * Appends all of the elements of the specified collection to
     * this list.
     * <p/>
     * This method automatically links the elements into the
     * next and prev objects of the Element classes so that traversals of this
     * hierarchy will remain correct.
     *
     * @param toAdd The elements that are to be added at the end of this
     *              list.
     */
    @Override
    public boolean addAll(Collection toAdd)
    {
        // ArrayList.addAll does not go through add(), so the links are rebuilt here. relinkFrom
        // walks toAdd.size() + 1 elements from start, which also covers the element after the new
        // ones. With 3 items added at position 2 that is indices 2 to 5.
        int start = size();
        boolean rc = super.addAll(toAdd);
        relinkFrom(start, toAdd.size());
        return rc;
    }

    /**
     * Inserts all of the elements of the specified collection into
     * this list.
     * <p/>
     * This method automatically links the elements into the
     * next and prev objects of the Element classes so that traversals of this
     * hierarchy will remain correct.
     *
     * @param index   The elements are inserted starting at this index.
     * @param toAdd   The elements that are to be added to this list.
     */
    @Override
    public boolean addAll(int index, Collection toAdd)
    {
        boolean rc = super.addAll(index, toAdd);
        // Relinks the inserted run and the element it pushed forward. Inserting 2 items at index 4
        // covers indices 4 to 6.
        relinkFrom(index, toAdd.size());
        return rc;
    }

    public Element replaceAt(int index, Element replacement)
    {
        Element original = (Element) get(index);
        // The replacement takes over the original's prev/next and this list's parent.
        replacement._setPrev(original.getPrev());
        replacement._setNext(original.getNext());
        replacement.setParent(parent);
        return super.set(index, replacement);
    }

    /**
     * Appends the element to the end of this list, linking it to the
     * previous last element.
     */
    public boolean addLinked(Element element)
    {
        // ElementList.add comes back here, so the list's own addLinked adds the element
        linkAtEnd(element);
        return super.addLinked(element);
    }

    /**
     * Inserts the element at the given index, linking it to its neighbours.
     */
    public void insertLinked(int index, Element element)
    {
        linkAt(index, element);
        super.add(index, element);
    }

    private void linkAtEnd(Element element)
    {
        // Set parent to this container.
        element.setParent(parent);
        // Next of last must always point to null.
        element._setNext(null);
        // The first element of the list has no predecessor.
        if (size() == 0)
        {
            // Prev of first must always point to null.
            element._setPrev(null);
            return;
        }
        Element lastItem = last();
        lastItem._setNext(element);
        element._setPrev(lastItem);
    }

    private void linkAt(int index,
                        Element element)
    {
        // Set parent to this container.
        element.setParent(parent);
        // An index at or past the end becomes an append.
        if (index >= size())
        {
            linkAtEnd(element);
            return;
        }
        final Element target = (Element) get(index);
        final Element prev = target.getPrev();
        element._setPrev(prev);
        element._setNext(target);
        if (prev != null)
            prev._setNext(element);
        if (target != null)
            target._setPrev(element);
    }

    //
    // --- Insertion, modification, and deletion methods
    //

    /**
     * Used to re-establish the relationships between list elements.
     * Starting at index (clamped to 0), relinks up to repeatCount + 1
     * elements to their predecessors and to this list's parent.
     */
    private void relinkFrom(int index, int repeatCount)
    {
        // The start is clamped so callers may pass index - 1 for a range that begins at 0. The
        // loop runs repeatCount + 1 times or until the list ends, whichever comes first.
        int start = Math.max(0, index);
        Element prev = (start == 0) ? null : (Element) get(start - 1);
        for (ListIterator it = listIterator(start); it.hasNext() && repeatCount >= 0; repeatCount--)
        {
            final Element target = (Element) it.next();
            target.setParent(parent);
            target._setPrev(prev);
            // Only the last element of the whole list gets its next cleared. Others get their next
            // set when the following element is visited as target.
            if (!it.hasNext())
            {
                target._setNext(null);
            }
            if (prev != null)
                prev._setNext(target);
            prev = target;
        }
    }

    /**
     * Removes the element at the specified position in this list.
     *
     * @param index the index of the element to remove
     */
    public Element removeAt(int index)
    {
        // The neighbours are bridged before the element leaves the list. The removed element keeps
        // its own prev/next values.
        Element element = (Element) get(index);
        unlink(element);
        return super.remove(index);
    }

    /**
     * Removes the first element from this list that has the same
     * reference id as the specified element.
     *
     * @param element The object to be removed from this list.
     * @return True if the list contained the specified element.
     */
    public boolean removeElement(Element element)
    {
        // Matching is by getReferenceId, not equals or identity, so a different object with the
        // same id is the one removed.
        unlink(element);
        //TODO: This seems like a pretty inefficient way to do this.
        int index = 0;
        for (Iterator it = this.iterator(); it.hasNext(); index++)
        {
            Element test = (Element) it.next();
            if (test.getReferenceId() == element.getReferenceId())
            {
                removeAt(index);
                return true;
            }
        }

        Diagnostics.throwIfDebug();
        return false;
    }

    /**
     * Removes and returns the first item in the list.
     */
    public Element unlinkFirst()
    {
        // Throws IndexOutOfBoundsException on an empty list. super.remove is used so the element
        // is not unlinked a second time.
        Element first = first();
        unlink(first);
        return super.remove(0);
    }

    /**
     * Removes and returns the last item in this list.
     */
    public Element unlinkLast()
    {
        Element last = last();
        unlink(last);
        return super.remove(size() - 1);
    }

    /**
     * Removes the elements from <code>fromIndex</code> (inclusive) to
     * <code>toIndex</code> (exclusive) from this list.
     * <p/>
     * This method automatically corrects the sequence of linked
     * elements in the list.
     *
     * @param fromIndex The first element of the deletion range.
     * @param toIndex   The end (exclusive) of the deletion range.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        // After the removal, the elements at fromIndex - 1 and fromIndex are the new neighbours.
        // relinkFrom(fromIndex - 1, 2) rewires up to three elements from fromIndex - 1 so that
        // both ends of the gap meet.
        super.removeRange(fromIndex, toIndex);
        // The elements needing fixups are at fromIndex-1 and fromIndex.
        relinkFrom(fromIndex - 1, 2);

    }

    @Override
    public boolean removeAll(Collection elementsToRemove)
    {
        return super.removeAll(elementsToRemove);
    }

    /**
     * Unlinks an element from its neighbours.
     * <p/>
     * This method automatically corrects the sequence of linked
     * elements in the list.
     *
     * @param element element to be unlinked
     */
    private void unlink(Element element)
    {
        // Only the neighbours are updated, and the element's own pointers stay as they were. That
        // is why removeAt and unlinkFirst can call this before super.remove.
        if (element.getNext() != null)
            element.getNext()._setPrev(element.getPrev());
        if (element.getPrev() != null)
            element.getPrev()._setNext(element.getNext());
    }

    /**
     * Returns a rectangle that surrounds all of the elements of this
     * list.
     *
     * @param beforeLine The line used for the vertical extent of text. Replaced by each
     *                   line or paragraph reached.
     * @param startIndex The rectangle is computed using items in this
     *                   list starting from this start index.
     * @param ignoreLastLineH Ignore the spacing after of the lines.
     * @return the computed bounding rectangle
     */
    public RectangleInt computeBounds(ElementLine beforeLine, int startIndex, boolean ignoreLastLineH)
    {
        // Holds the most recent element of type 3, cast to ElementChar. A following text element
        // is checked against it.
        ElementChar lastChar = null;
        RectangleInt bounds = null;
        for (ListIterator li = listIterator(startIndex); li.hasNext();)
        {
            Element element = (Element) li.next();
            switch (element.getType())
            {
                case Element.TYPE_CHAR:
                    lastChar = (ElementChar) element;
                    break;
                case Element.TYPE_EOLN:
                    beforeLine = (ElementLine) element;
                    break;
                case Element.TYPE_PARA:
                    ElementPara para = (ElementPara) element;
                    // Paragraphs become the line reference for the vertical extent of text that
                    // follows.
                    beforeLine = para; // Pretend to be a line so we can call getAscent()
                    if (bounds == null)
                    {
                        bounds = new RectangleInt(para.getRect());
                        // Without the paragraph's spacing after, the height shrinks by that
                        // amount.
                        if (ignoreLastLineH)
                            bounds.height -= para.getLeading();
                    }
                    else if (ignoreLastLineH)
                    {
                        Diagnostics.throwIfDebug();
                        // Keeps the larger of the previous bottom and this paragraph's bottom
                        // minus its spacing after.
                        int max = bounds.getBottom();
                        bounds.applyUnion(para.getRect());
                        bounds.setBottom(Math.max(max, bounds.getBottom() - para.getLeading()));
                    }
                    else
                        bounds.applyUnion(para.getRect());
                    break;
                case Element.TYPE_TEXT:
                    ElementText text = (ElementText) element;
                    if (bounds == null)
                        bounds = new RectangleInt(text.getXPos(), text.getYPos(), 0, 0);
                    bounds.x = Math.min(bounds.x, text.getXPos());
                    bounds.setRight(Math.max(bounds.getRight(), text.getXPos() + text.getWidth()));
                    if (beforeLine == null)
                    {
                        // No line yet, so only the text position is used.
                        Diagnostics.throwIfDebug();
                        bounds.y = Math.min(bounds.y, text.getYPos());
                        bounds.setBottom(Math.max(bounds.getBottom(), text.getYPos()));
                    }
                    else
                    {
                        // Text after a non-printable char has already widened the bounds
                        // horizontally. It is left out of the vertical extent only.
                        if (lastChar != null && lastChar.getHidden().getValue())
                            break;

                        // The vertical extent runs from the text baseline minus the line ascent to
                        // the baseline plus the descent. The spacing after is added unless
                        // ignoreLastLineH is set.
                        bounds.y = Math.min(bounds.y, text.getYPos() - beforeLine.getAscent());
                        bounds.setBottom(Math.max(bounds.getBottom(), text.getYPos() + beforeLine.getDescent() + (ignoreLastLineH ? 0 : beforeLine.getLeading())));
                    }
                    break;
                case Element.TYPE_TABLE:
                    ElementTable table = (ElementTable) element;
                    // A table with no rows adds nothing. Otherwise only its first and last row
                    // bounds are joined in.
                    if (table.getNumRows() == 0)
                        break;
                    if (bounds == null)
                        bounds = new RectangleInt(table.getRow(0).getRect());
                    else
                        bounds.applyUnion(table.getRow(0).getRect());
                    bounds.applyUnion(table.getRow(table.getNumRows() - 1).getRect());
                    break;
            }

            if (element instanceof IElementBody)
            {
                final ListBody listBody = ((IElementBody) element).getListBody();
                // Nested bodies are measured from their first element, with the current beforeLine
                // carried in.
                RectangleInt r = listBody.computeBounds(beforeLine, 0, ignoreLastLineH);
                if (bounds == null)
                {
                    bounds = r;
                    continue;
                }
                bounds.applyUnion(r);
            }
        }
        // Never returns null. When no element gives a position, the result is a default
        // RectangleInt.
        if (bounds == null)
        {
            // Nothing found, return an empty rectangle.
            return new RectangleInt();
        }
        return bounds;
    }

    /**
     * Subtracts deltaY from the vertical position of the elements in this list.
     *
     * @param deltaY         the amount subtracted from each y position
     * @param includeVisible false to skip floating tables (and their rows and cells) and
     *                       pictures and textboxes that are not anchored in line
     */
    public void shiftPositions(int deltaY, boolean includeVisible)
    {
        // DocIterator also walks into nested bodies, so every descendant is shifted once.
        DocIterator it = new DocIterator(this);
        while (it.hasNext())
        {
            Element e = it.nextElement();
            switch (e.getType())
            {
                case Element.TYPE_CELL:
                    // With includeVisible false, cells and rows of a floating table are left in
                    // place, like the table itself.
                    if (!includeVisible && it.currentTable().isAbsPositioned())
                        break;

                    ElementCell cell = (ElementCell) e;
                    if (cell.getRect() != null)
                        cell.getRect().y -= deltaY;
                    if (cell.getCrop() != null)
                        cell.getCrop().y -= deltaY;
                    // Padding is reduced by deltaY as well, in the same way as the cell's y
                    // positions.
                    cell.setyMaxLineOn(cell.getyMaxLineOn() - deltaY);
                    break;
                case Element.TYPE_PARA:
                    ((ElementPara) e).getRect().y -= deltaY;
                    break;
                case Element.TYPE_PICT:
                case Element.TYPE_OBJECT:
                    // With includeVisible false, a picture moves only when its wrap is
                    // WRAP_INLINE. The element is read as ElementPict for that check and shifted as
                    // ElementPosition.
                    if (!includeVisible && ((ElementPict) e).getWrap().getValue() != WrapProperty.WRAP_INLINE)
                        break;
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() - deltaY);
                    break;
                case Element.TYPE_TEXT:
                case Element.TYPE_FOOTNOTE_REFERENCE:
                case Element.TYPE_FOOTNOTE_REF:
                    ElementPosition ep = (ElementPosition) e;
                    ep.setYPos(ep.getYPos() - deltaY);
                    break;
                case Element.TYPE_TABLE:
                    ElementTable table = (ElementTable) e;
                    if (!includeVisible && table.isAbsPositioned())
                        break;
                    table.setYPos(table.getYPos() - deltaY);
                    break;
                case Element.TYPE_ROW:
                    if (!includeVisible && it.currentTable().isAbsPositioned())
                        break;
                    ElementRow row = (ElementRow) e;
                    row.getRect().y -= deltaY;
                    break;
                case Element.TYPE_TEXTBOX:
                    if (!includeVisible && ((ElementTextbox) e).getWrap().getValue() != WrapProperty.WRAP_INLINE)
                        break;
                    Diagnostics.throwIfDebug();
                    ElementTextbox textbox = (ElementTextbox) e;
                    textbox.setYPos(textbox.getYPos() - deltaY);
                    break;
            }
            
        }
    }

    public ListBody copyWithParent(Element parent)
    {
        // Tables are copied through the ElementTable copy constructor and everything else through
        // duplicate. Children of body elements are copied recursively with the new element as
        // their parent, then appended so the links are rebuilt.
        ListBody newList = new ListBody(size(), parent);
        for (ListIterator li = listIterator(0); li.hasNext();)
        {
            Element element = (Element) li.next();
            if (element instanceof ElementTable)
                newList.appendLinked(new ElementTable((ElementTable) element, 3, 3));
            else
            {
                Element newElement = element.duplicate(3, element instanceof ElementSection ? 3 : 0);
                if (newElement instanceof IElementBody)
                {
                    ((IElementBody) newElement).getListBody().addAll(((IElementBody)element).getListBody().copyWithParent(newElement));
                }
                newList.appendLinked(newElement);
            }
        }
        return newList;
    }

    /**
     * Performs a walk of the list. Adjusts/fixes cells, rows and tables and
     * updates ElementPageBreak hierarchy.
     */
    public void normalize()
    {
        normalizeFrom(new DocIterator(this), false);
    }

    public void normalizeRange(int start, int end)
    {
        normalizeFrom(new DocIterator(this, start, end), true);
    }

    /**
     * Performs the work of normalize or normalizeRange.
     *
     * @param it             iterator to use
     * @param updateElements true to notify each element via resetLayout
     */
    public void normalizeFrom(DocIterator it, boolean updateElements)
    {
        // The body is checked both before and after the walk, since this method removes elements
        // and moves content across lists.
        DocumentValidator.validateBody(this);

        // Map of cell reference id to vert merge info
        Map<Integer, VertMergeInfo> vertMerges = new HashMap<Integer, VertMergeInfo>();
        // Index just after the starting position of the body iterator
        int insideLowerIndex = it.getIterator(0).nextIndex() + 1;
        // Current index of document body where we are currently working
        int insideUpperIndex = it.currentIterator().nextIndex();
        // List of text boxes that are linked from another text box.
        List<ElementTextbox> textboxTailList = new ArrayList<ElementTextbox>();
        // All text boxes that are the head of a linked list.
        Map<Integer, ElementTextbox> textboxMap = new HashMap<Integer, ElementTextbox>();

        while (it.hasNext())
        {
            // Element we are currently normalizing
            Element element = it.nextElement();
            // True while the body iterator has not moved past insideLowerIndex
            boolean insideIndex2 = it.getIterator(0).nextIndex() <= insideLowerIndex;

            if (isDroppable(element))
            {
                // Remove any droppable elements.
                it.remove();
                // Go to next element.
                continue;
            }

            IElementPageBreak eb = element instanceof IElementPageBreak ? (IElementPageBreak) element : null;

            if (!insideIndex2 && eb != null)
            {
                // Merge all ElementPageBreak continuations. Remove from tree.
                if (eb.getPreviousPageBreak() != null)
                {
                    // If not head of linked list, then remove it from tree.
                    it.remove();
                    // Go to next element.
                    continue;
                }
            }

            if (element instanceof ElementTextbox)
            {
                // Adjust/fixup text boxes so that only the head of the linked list contains elements.
                ElementTextbox tb = (ElementTextbox) element;
                // A textbox with getNext3 set is a tail. Its contents are cleared after the walk,
                // once it is known whether its chain ends at a head seen here.
                if (tb.getLinkNextTextbox() != null)
                    // If not head of linked list.
                    textboxTailList.add(tb);
                else
                {
                    // Head of linked list.
                    // Move the contents of all the linked ElementTextbox continuations into the head.
                    textboxMap.put(tb.getReferenceId(), tb);
                    if (tb.getLinkPrevTextbox() != null)
                    {
                        // Content is moved between bodies here, so the change is bracketed by
                        // startAllIterators and endAllIterators, as in the other merge steps
                        // below.
                        it.startAllIterators();
                        ElementTextbox head = tb.getLinkPrevTextbox();
                        while (head != null)
                        {
                            // Add each element owned by the current linked textbox to the head (tb variable)
                            for (Iterator body = head.getElementBody().iterator(); body.hasNext();)
                            {
                                Element inside = (Element) body.next();
                                tb.getElementBody().addLinked(inside);
                            }
                            // Clear all data so it doesn't get written out.
                            head.getElementBody().clear();
                            head = head.getLinkPrevTextbox();
                        }
                        it.endAllIterators();
                    }
                }
            }

            if (updateElements)
                element.resetLayout();

            ElementCell cell = element instanceof ElementCell ? (ElementCell) element : null;

            // If we have more cells below, but no right cell or if we are still inside the start range.
            if (cell != null && cell.getVertMergeNextPage() != null && (cell.getVertMergePrevPage() == null || insideIndex2))
            {
                // If we have multiple rows (down side of cell below)
                it.startAllIterators(); // deleting elements
                // Add _this_ cell as the top cell so we can move over contents all contents of cells
                // down the column.
                vertMerges.put(cell.getReferenceId(), new VertMergeInfo(cell));
                ElementCell last = cell.getVertMergeNextPage();
                // Look for additional cells in the same column until we run out.
                while (last != null)
                {
                    // Merge this cell create a master-cell child association.
                    vertMerges.put(last.getReferenceId(), new VertMergeInfo(last, cell));

                    // A child with no previous cell is also registered by following its right-cell
                    // chain. This needs the chain's end to already have a record in vertMerges.
                    if (last.getPreviousPage() == null)
                        // Register this cell as a child of its master.
                        registerVertMerge(vertMerges, last, false);

                    // Merge the contents of the table cell just found into the master.
                    for (Iterator body = last.getBody().iterator(); body.hasNext();)
                    {
                        Element inside = (Element) body.next();
                        // Skip entities that continue a previous page break.
                        if (inside instanceof IElementPageBreak && ((IElementPageBreak) inside).getPreviousPageBreak() != null)
                            continue;
                        cell.getBody().addLinked(inside);
                    }
                    // Delete contents of child cell once we have copied them over the parent cell.
                    last.resetBody();
                    // See if we have any more cells down the merged column of cells.
                    ElementCell last2 = last.getVertMergeNextPage();
                    // Remove all information for this cell from the DOM.
                    last.setNotVertMerged();
                    // Links are cut so the emptied cell is not treated as a merge start again
                    // later in the walk.
                    last.setVertMergePrevPage(null);
                    last.setVertMergeNextPage(null);
                    // Continue with the next cell down.
                    last = last2;
                }
                // This is the last cell in the merge.
                cell.setVertMergeNextPage(null);
                it.endAllIterators();
                // Go to next element.
                continue;
            }

            // If we are dealing with an entity (with multiple entities chained) that is not the last page.
            if (eb != null && eb.getNextPageBreak() != null)
            {
                // Body element (text boxes and sections)
                IElementBody body = element instanceof IElementBody ? (IElementBody) element : null;
                if (body != null)
                {
                    // Recombine all page breaks into the head.
                    it.startAllIterators();
                    IElementPageBreak head = eb;
                    ListBody lb = body.getListBody();
                    // Every fragment's body is appended to the head in chain order. The fragments
                    // themselves are not removed here.
                    while (eb.getNextPageBreak() != null)
                    {
                        // If we have more fragments.
                        eb = (IElementPageBreak) eb.getNextPageBreak();
                        // Copy all elements from the next page break to the head.
                        lb.addAll(((IElementBody) eb).getListBody());
                    }
                    head.setNextPageBreak(null); // Remove pointer to 2nd page break.
                    it.endAllIterators();
                    continue;
                }
                if (element instanceof ElementTable)
                {
                    ElementTable table = (ElementTable) element;
                    ElementTable next = table;
                    boolean noBreak = table.getLastRow().isBreakWithin();
                    while (next.getNextPage() != null)
                    {
                        next = next.getNextPage();
                        int rows = 0;
                        // Leading header rows of each continuation table are repeats and are never
                        // copied.
                        while (rows < next.getNumRows() && next.getRow(rows).getIsHeader().getValue())
                            rows++;
                        if (rows < next.getNumRows())
                        {
                            // When the previous fragment ended on a row broken within, the first body
                            // row of this fragment is not appended. Its no-break flag is still
                            // carried forward.
                            if (noBreak)
                            {
                                noBreak = next.getRow(rows).isBreakWithin();
                                rows++;
                            }
                            else
                                noBreak = next.getRow(rows).isBreakWithin();
                            for (; rows < next.getNumRows(); rows++)
                            {
                                ElementRow row = next.getRow(rows);
                                noBreak = row.isBreakWithin();
                                table.addRow(row);
                            }
                        }
                    }
                    table.setNextPage(null);
                    // Row positions are recomputed once all continuation rows have been added.
                    table.complete();
                    continue;
                }
                if (cell == null)
                {
                    // Besides bodies, tables and cells, only rows are expected to reach this
                    // point.
                    AssertException._assert(element instanceof ElementRow);
                    continue;
                }
                if (cell.isChildVertMerged())
                {
                    registerVertMerge(vertMerges, cell, true);
                    continue;
                }
                if (cell.getVertMergePrevPage() != null)
                {
                    Diagnostics.throwIfDebug();
                    registerVertMerge(vertMerges, cell, false);
                    continue;
                }
                if (cell.isFirstVertMerged())
                {
                    Diagnostics.throwIfDebug();
                    vertMerges.put(cell.getReferenceId(), new VertMergeInfo(cell));
                }
                // Cells already recorded as children are added to their master's list here.
                VertMergeInfo info = vertMerges.get(cell.getReferenceId());
                if (info != null && !info.isMaster())
                    vertMerges.get(info.getMaster().getReferenceId()).getCells().add(cell);
                if (cell.getNextPage() == null)
                    continue;
                // Move the contents of the continued cells into this cell.
                ElementCell fragment = cell;
                it.startAllIterators();
                // Content from each continued cell is appended to this cell, skipping page-break
                // continuations.
                while (fragment.getNextPage() != null)
                {
                    fragment = fragment.getNextPage();
                    for (Iterator cellBody = fragment.getBody().iterator(); cellBody.hasNext();)
                    {
                        Element inside = (Element) cellBody.next();
                        if (inside instanceof IElementPageBreak && ((IElementPageBreak) inside).getPreviousPageBreak() != null)
                            continue;
                        cell.getBody().addLinked(inside);
                    }
                }
                it.endAllIterators();
                cell.setNextPage(null);
                continue;
            }

            if (element instanceof ElementCell)
            {
                // Outside the starting element, a cell with a right cell is skipped.
                if (cell.getVertMergePrevPage() != null && !insideIndex2)
                {
                    Diagnostics.throwIfDebug();
                    continue;
                }

                if (cell.isFirstVertMerged())
                    vertMerges.put(cell.getReferenceId(), new VertMergeInfo(cell));
                else if (cell.isChildVertMerged())
                    // Child cell has a merge master.
                    registerVertMerge(vertMerges, cell, true);
            }

        }

        // Process all merges.
        for (VertMergeInfo master : vertMerges.values())
        {
            // Child records have no cells list and are skipped. The masters are independent, so
            // HashMap iteration order does not matter.
            if (!master.isMaster())
                // Not a master.
                continue;
            if (master.getCells().size() == 0)
                // No merges.
                continue;
            // The cell which holds all the merge information.
            ElementCell masterCell = master.getCell();
            // The master spans itself plus each child cell.
            masterCell.setNumVertMerged(master.getCells().size() + 1);
            // The master spans itself plus its children, so 2 children give rowSpan 3. Children
            // get rowSpan 0 and point at the master.
            for (Iterator<ElementCell> childCells = master.getCells().iterator(); childCells.hasNext();)
            {
                ElementCell child = childCells.next();
                child.setVertMergeParent(masterCell);
                child.setNumVertMerged(0);
                child.setLastVertMerged(false);
            }
            // Tell the final cell it is the end of the merged cell set.
            master.getCells().get(master.getCells().size() - 1).setLastVertMerged(true);
        }

        // Clear the linked text boxes whose head was found; the head holds all the data.
        for (ElementTextbox tb : textboxTailList)
        {
            // Find the head of the linked list.
            ElementTextbox last = tb;
            while (last.getLinkNextTextbox() != null)
                last = last.getLinkNextTextbox();
            // A tail is emptied only when the end of its chain was recorded as a head. Otherwise
            // it keeps its content.
            if (textboxMap.containsKey(last.getReferenceId()))
                tb.getElementBody().clear();
        }

        // Remove redundant adjacent ElementBreaks in the processed range.
        TableIterator ri = it.getIterator(0);
        Element prev = null;

        // Scans the top-level body from two before the starting index up to one past the further
        // of the start and the current position. A start of 5 with the iterator at 8 scans indices
        // 3 to 8.
        int startIndex = Math.max(insideUpperIndex, ri.nextIndex()) + 1;
        int start = Math.max(0, insideUpperIndex - 2);
        for (ListIterator li = ri.getBody().listIterator(start); li.hasNext() && li.nextIndex() < startIndex;)
        {
            Element element = (Element) li.next();

            if (prev == null || !(prev instanceof ElementBreak) || !(element instanceof ElementBreak))
            {
                prev = element;
                continue;
            }

            int lastType = ((ElementBreak) prev).getBreak(), type = ((ElementBreak) element).getBreak();
            // A type 2 break after a type 1 or 2 break is dropped. prev is kept so the next break
            // is still compared with the earlier one.
            if (type == 2 && (lastType == 1 || lastType == 2))
            {
                Diagnostics.throwIfDebug();
                li.remove();
                // Must not set prev, so the next break is compared with the same prev.
                continue;
            }
            if (type == 1 && lastType == 2)
            {
                // After next(), the first previous() returns the current element and the second
                // returns prev. remove() then deletes the earlier type 2 break, and next() steps
                // back onto the current one.
                li.previous();
                li.previous(); // Goto current and prev.
                li.remove();
                prev = (Element) li.next();
            }
            else
                prev = element;
        }

        DocumentValidator.validateBody(this);
    }

    /**
     * Add a child cell to the cell list of its master in vertMerges.
     */
    private void registerVertMerge(Map<Integer, VertMergeInfo> vertMerges, ElementCell cell, boolean findMaster)
    {
        // Top cell for the column.
        ElementCell finalMaster;
        if (findMaster)
            finalMaster = cell.getVertMergeParent();
        else
        {
            // Follow the chain of cells to its end.
            finalMaster = cell.getVertMergePrevPage();
            // Without findMaster, the master is found at the end of the right-cell chain, so the
            // cell must have a right cell.
            while (finalMaster.getVertMergePrevPage() != null)
                finalMaster = finalMaster.getVertMergePrevPage();
        }
        // The record must already exist. If that record is a child, its master's record is used
        // instead.
        VertMergeInfo top = vertMerges.get(finalMaster.getReferenceId());
        if (!top.isMaster())
            // Change pointer to master if this is a child
            top = vertMerges.get(top.getMaster().getReferenceId());
        top.getCells().add(cell);
    }

    /**
     * Toss unneeded elements out of the list and strip soft elements from
     * the remaining ones.
     */
    public void stripAll()
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            Element element = (Element) it.next();
            // Top-level elements are dropped here, and the rest strip their own soft elements.
            if (isDroppable(element))
            {
                it.remove();
                continue;
            }

            // drill down into sub-bodies and delete anything in there out
            element.stripSoftElements();
        }
    }

    /**
     * Return true if element is droppable from the Body for processing.
     *
     * @param element element to consider
     * @return true if it's an element to never process
     */
    private static boolean isDroppable(Element element)
    {
        if (element instanceof ElementBreak)
        {
            ElementBreak eb = ((ElementBreak) element);
            // Breaks of types 2, 3, 4, 5 and 7, end-of-line elements of kind 2, and footnote
            // blocks are never processed.
            if (eb.getBreak() == ElementBreak.SOFT_BLOCK ||
                    eb.getBreak() == ElementBreak.SOFT_CELL ||
                    eb.getBreak() == ElementBreak.SOFT_COLUMN ||
                    eb.getBreak() == ElementBreak.SOFT_PAGE ||
                    eb.getBreak() == ElementBreak.SOFT_TABLE)
                return true;
        }
        else if (element instanceof ElementEoln)
        {
            if (((ElementEoln) element).getBreakKind() == ElementEoln.SOFT)
                return true;
        }
        else if (element instanceof ElementFootnoteBlock)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the given element searching by its ReferenceId.
     */
    public int indexOfId(Element element)
    {
        for (ListIterator it = listIterator(); it.hasNext();)
        {
            Element item = (Element) it.next();
            // Compared by reference id. Returns -1 when no element matches.
            if (item.getReferenceId() == element.getReferenceId())
            {
                return it.previousIndex();
            }
        }
        return -1;
    }

    public Element getParent()
    {
        return parent;
    }

    /**
     * Set the Element that this ListBody is attached to, and set it as
     * the parent of each child element.
     */
    public void setParent(Element parent)
    {
        // Only the parent pointers change. The prev/next links are left as they are.
        this.parent = parent;
        // Set the parent for each child element.
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Element child = (Element) it.next();
            child.setParent(parent);
        }
    }

    /**
     * Leaves an empty list with a null parent.
     */
    public ListBody(ElementHolder holder)
    {
    }

    //
    // --- Methods that need to be overloaded for ListBody to work as intended.
    //

    // Match up the parameter list to the equivalent ArrayList methods.

    @Override
    public Element remove(int index)
    {
        // Routed through the linking versions so that plain List calls keep prev/next and parent
        // correct.
        return removeAt(index);
    }

    @Override
    public void add(int index, Object element)
    {
        insertLinked(index, (Element) element);
    }

    @Override
    public boolean add(Object element)
    {
        return addLinked((Element) element);
    }

    @Override
    public Object set(int index, Object element)
    {
        return replaceAt(index, (Element) element);
    }

    //
    // --- Data structures
    //

    /**
     * Vertical merge bookkeeping for a table cell.
     */
    private static class VertMergeInfo
    {

        /**
         * Create a new master cell record.
         */
        private VertMergeInfo(ElementCell cell)
        {
            // A non-null cells list is what marks a master record.
            this.cell = cell;
            // Non-null cells marks this as a master.
            this.cells = new ArrayList<ElementCell>();
        }

        /**
         * Create a new child cell record.
         */
        private VertMergeInfo(ElementCell cell,
                              ElementCell master)
        {
            // Child records leave cells null, so isMaster is false and getCells returns null.
            this.cell = cell;
            this.master = master;
        }

        public ElementCell getCell()
        {
            return cell;
        }

        /**
         * Only valid for the master instance.
         */
        public ArrayList<ElementCell> getCells()
        {
            return cells;
        }

        /**
         * Only valid for child instances.
         */
        public ElementCell getMaster()
        {
            return master;
        }

        public boolean isMaster()
        {
            return cells != null;
        }

        //
        // --- Instance variables
        //
        /**
         * Cell that we are tracking.
         */
        private ElementCell cell;

        private ArrayList<ElementCell> cells;
        private ElementCell master;

    }
}
