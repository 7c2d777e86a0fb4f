package net.evsavo.document;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.document.model.TableIteratorData;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;

/**
 * Iterates the elements of a body or a table. For a body the list content
 * is returned, followed by the owner's element. For a table the rows, cells,
 * cell contents, cell ends and row ends are returned in order.
 * 
 * Also holds user data, a bookmark index and a saved marker, which are
 * copied with the iterator.
 */
public class TableIterator implements ListIterator
{
    /** The table we're in, or null. */
    private ElementTable table;

    /** Current row; -1 before the first row of a table. */
    private int rowIndex;
    /** Current cell within row; -1 before the first cell of a row. */
    private int cellIndex;

    /**
     * The list iterator of the current list: the owner's body, or the current cell's body in a
     * table. Null for a table before its first cell.
     */
    private ListIterator<Element>      iterator;
    private ElementList                body;

    /**
     * Iterator position saved by saveIndex(); -2 if there was no iterator.
     */
    private int savedIndex;


    /**
     * Remaining values before we terminate
     */
    private int remaining;


    /**
     * User data attached to the iterator.
     */
    private Object                     userData;

    /** Iterator's bookmark index.  */
    private int                        bookmarkIndex  = -1;

    /** 
     * Owner of the body being iterated, or null.
     */
    private ElementContainer owner;

    /**
     * Current mode.
     */
    private BODY_MODE mode;


    /**
     * START is the initial mode of a list and also the mode after a cell is returned; END covers
     * both a cell end and an owner's element.
     */
    public enum BODY_MODE { START, TABLE_START, ROW_START, CONTENT, END, TABLE_END, ROW_END }
        
    /**
     * True once the end element after the current list's content has been returned.
     */
    private boolean                    contentDone;
    /**
     * endFlag holds one of these at a time; it is compared with ==, never masked.
     */
    private static final int           FLAG_NONE      = 0;
    private static final int           FLAG_CELL_END  = 1;
    private static final int           FLAG_ROW_END   = 2;
    private static final int           FLAG_BODY_END  = 4;

    /** End flag combined result. */
    private int                        endFlag;


    /** Saved marker. */
    private int                        savedMarker = -1;

    public static final int            NO_INDEX       = -1;
    public static final int            INDEX_0        = 0;
    public static final int            INDEX_1        = 1;
    public static final int            INDEX_2        = 2;
    public static final int            INDEX_3        = 3;
    public static final int            INDEX_4        = 4;
    public static final int            INDEX_5        = 5;
    public static final int            INDEX_6        = 6;
    public static final int            INDEX_7        = 7;


    private TableIterator()
    {
    }


    /**
     * Copies an iterator. The saved index is not copied, and the
     * list iterator is shared.
     * 
     * @param body
     * 		to copy.
     */
    private TableIterator(TableIterator body)
    {
	// Shares the list iterator; copy() replaces it. savedIndex is left at 0.
	table = body.table;
	rowIndex = body.rowIndex;
	cellIndex = body.cellIndex;
	iterator = body.iterator;
	this.body = body.body;
	contentDone = body.contentDone;
	endFlag = body.endFlag;
	userData = body.userData;
	bookmarkIndex = body.bookmarkIndex;
	savedMarker = body.savedMarker;
	owner = body.owner;
	remaining = body.remaining;
	mode = body.mode;
    }
    
    /**
     * Starts at offset in CONTENT mode and stops after remaining calls to advance(). With no owner
     * or table, hasNext() turns false once the list is used up.
     */
    public TableIterator( final ElementList body, int offset, int remaining )
    {
        this.table = null;
        this.rowIndex = 0;
        this.cellIndex = 0;
        this.body = body;
        this.iterator = body.listIterator(offset);
        this.owner = null;
        this.remaining = remaining;
        this.endFlag = FLAG_NONE;

        // User data.
        this.userData = null;

        this.mode = BODY_MODE.CONTENT;
    }
    
    public TableIterator( final ElementList body )
    {
        this.table = null;
        this.rowIndex = 0;
        this.cellIndex = 0;
        this.body = body;
        this.iterator = body.listIterator();
        this.owner = null;
        this.remaining = Integer.MAX_VALUE;
        this.endFlag = FLAG_NONE;

        // User data.
        this.userData = null;

        this.mode = BODY_MODE.START;
    }


    /**
     * Starts an iteration through an existing non-table body.
     * 
     * @param owner
     *            owner of the body (never null).
     */
    public TableIterator(final ElementContainer owner)
    {
        this.owner = owner;
        this.body = owner.getElementBody();
        this.iterator = this.body.listIterator();
        this.table = null;
        this.rowIndex = 0;
        this.cellIndex = 0;
        this.endFlag = FLAG_NONE;

        // User data.
        this.userData = null;

        // No limit.
        this.remaining = Integer.MAX_VALUE;

        this.mode = BODY_MODE.START;

    }

    /**
     * Starts an iteration through an existing table.
     * 
     * @param table
     *            for start.
     */
    public TableIterator(final ElementTable table)
    {
        this.table = table;
        // -1 so the first advance() returns row 0.
        this.rowIndex = -1;
        this.cellIndex = -1;

        // No backing list
        this.iterator = null;
        this.body = null;
        this.owner = null;

        this.endFlag = FLAG_NONE;

        // User data.
        this.userData = null;

        // No limit.
        this.remaining = Integer.MAX_VALUE;

        this.mode = BODY_MODE.TABLE_START;
    }


    /**
     * @return the owner of the body, or null
     */
    public ElementContainer getOwner()
    {
        return this.owner;
    }

    /**
     * @return the list currently iterated
     */
    public ElementList getBody()
    {
        return this.body;
    }


    /**
     * @return true if not in a table and the owner is neither a field
     *         nor a textbox.
     */
    public boolean isPlainBody()
    {
	if (table != null)
	    return false;

	// A null owner counts as plain.
	if ((owner instanceof ElementField) ||
	   (owner instanceof ElementTextbox))
	    return false;

	return true;
    }

    /**
     * Returns true if the owner is a block with a fixed width, or the
     * table has a fixed layout.
     * 
     * @return
     */
    public boolean isFixedLayout()
    {
        if (owner instanceof ElementBlock && 
                ((ElementBlock)owner).getWidth().isSet())
            return true;
        
        if (table != null && !table.getProps().getIsAutoFit().getValue())
            return true;
        
        return false;
    }
    
    public int getLayoutWidth()
    {
        // A textbox reports its width whether fixed or not; 0 means no width applies.
        if (owner instanceof ElementTextbox)
            return ((ElementTextbox)owner).getWidth().getValue();
        
        if (table != null && !table.getProps().getIsAutoFit().getValue())
            return table.getWidth().getValue();
        
        return 0;
    }
    
    /**
     * Returns true if there is a table or an owner.
     * 
     * @return
     */
    public boolean hasContainer()
    {
        if (table != null || owner != null)
            return true;
        
        return false;
    }
    
    /**
     * Gets the bookmark index, -1 if none was set.
     */
    public int getBookmark()
    {
        return bookmarkIndex;
    }

    /**
     * @param bodyBookmarkIndex The bodyBookmarkIndex to set.
     */
    public void setBookmark( int bodyBookmarkIndex )
    {
        this.bookmarkIndex = bodyBookmarkIndex;
    }
    
    /**
     * Gets the savedMarker.
     * @return Returns the savedMarker index, -1 if none was set.
     */
    public int getSavedMarker()
    {
        return savedMarker;
    }
    
    /**
     * Sets the savedMarker.
     * @param savedMarker The savedMarker to set.
     */
    public void setSavedMarker( int savedMarker )
    {
        this.savedMarker = savedMarker;
    }

    /**
     * Gets the current mode.
	 * @return mode.
     */
    public BODY_MODE getMode()
    {
        return mode;
    }

	/**
	 * Sets the mode.
	 * @param mode the mode to set to.
	 */
	void setMode( BODY_MODE mode )
	{
		this.mode = mode;
	}

    public boolean isStartMode()
    {
        return
            (mode == BODY_MODE.START) ||
            (mode == BODY_MODE.TABLE_START) ||
            (mode == BODY_MODE.ROW_START);
    }

    /**
     * @return true if at end mode.
     */
    public boolean isEndMode()
    {
        return
            (mode == BODY_MODE.END) ||
            (mode == BODY_MODE.TABLE_END) ||
            (mode == BODY_MODE.ROW_END);
    }

    /**
     * @return true if we're navigating a table.
     */
    public boolean isInTable()
    {
	return table != null;
    }

    /**
     * @return table current in use --null if we're not within a table.
     */
    public ElementTable getTable()
    {
	return table;
    }

    /**
     * @return returns current row.
     */
    public ElementRow getCurrentRow()
    {
	return table.getRow(rowIndex);
    }

    /**
     * @return returns current row index, -1 before the first row.
     */
    public int getRowIndex()
    {
	return rowIndex;
    }


    /**
     * @return returns cell of current row
     */
    public ElementCell getCurrentCell()
    {
	ElementRow row = getCurrentRow();
	return row.getCell(cellIndex);
    }


    /**
     * @return returns current cell index
     */
    public int getCellIndex()
    {
	return cellIndex;
    }


    /**
     * get iterator
     * 
     * @return iterator
     */
    public ListIterator<Element> getIterator()
    {
	return iterator;
    }

    /**
     * Gets user data.
     */
    public Object getUserData()
    {
	return userData;
    }


    /**
     * Sets user data.
     */
    public void setUserData( Object userData )
    {
	this.userData = userData;
    }


    /**
     * Computes the width available for text at the current position.
     * 
     * @param section
     *            section whose text width is used outside tables and blocks
     * 
     */
    public int computeIndent( ElementSection section )
    {
        if (isInTable())
        {
            ElementCellProps cellProps = getCurrentCell().getProps();
            // Example: width 2000, spacing 20, padding 100 each side, borders 15 and 25 on the
            // left and right grid lines give 2000 - 20 - 200 - 7 - 12 = 1761; the halves are
            // truncated.
            return cellProps.getWidth().getWidthTwips()
                    - getTable().getProps().getCellSpacing().getWidthTwips()
                    - cellProps.getPadding().getLeft()
                    - cellProps.getPadding().getRight()
                    - (cellProps.getBorder().getLeft().isNil() ? 0 : cellProps.getBorder().getLeft().getTrueWidth()) / 2
                    - (cellProps.getBorder().getRight().isNil() ? 0 : cellProps.getBorder().getRight().getTrueWidth()) / 2;

        } else if (owner instanceof ElementBlock)
            return ((ElementBlock)owner).getWidth().getValue();

        else
            return section.getTextWidth();
    }


    // ITERATOR-LIKE FUNCTIONS
    /**
     * Returns true if another element remains.
     */
    public boolean hasNext()
    {
        // remaining is checked first, so a limit ends iteration even inside a table.
        if (remaining <= 0)
            return false;
            
        if (iterator != null && iterator.hasNext())
            return true;
        
        // if not content done, then if we have an owner
        // or a table, we know there will be at least a
        // cell end or the container.
        if (!contentDone && iterator != null)
        {
            if (owner != null)
                return true;
            else if (table != null)
                return true;
        }
        
        // not a table means we have no remaining elements
        if (table == null)
            return false;

        // if not at the last cell on the last row there is
        // more content.
        if (rowIndex >= 0
            && cellIndex < getCurrentRow().getNumCells() - 1)
            return true;

        // if just finished a cell end
        if (endFlag == FLAG_CELL_END)
            return true;

        // if not at last row, then we have more to read
        if (rowIndex < table.getNumRows() - 1)
            return true;

        return false;
    }


    
    
    
    
    /**
     * Looks ahead without changing state and ignores remaining. Returns null when nothing is left.
     * Cell and row ends are new objects, not the instances advance() will return.
     */
    public Element peekNext()
        throws NoSuchElementException
    {
        if (iterator != null && iterator.hasNext())
            return (Element)body.get(iterator.nextIndex());

        // if not content done, then if we have an owner
        // or a table, we know there will be at least a
        // cell end or the container.
        if (!contentDone
            && iterator != null)
        {
            if (owner != null)
                return owner.createElementEnd();
            else if (table != null)
                return new ElementCellEnd(getCurrentCell());
        }

        // if not a table, then are past end
        if (table == null)
            return null;

        // if not at the last cell on the last row there is
        // more content.
        if (rowIndex >= 0
            && cellIndex < getCurrentRow().getNumCells() - 1)
        {
            return getCurrentRow().getCell(cellIndex + 1);
        }

        // if just finished a cell end
        if (endFlag == FLAG_CELL_END)
            return new ElementRowEnd(getCurrentRow());

        // if not at last row, then we have more to read
        if (rowIndex < table.getNumRows() - 1)
            return table.getRow(rowIndex + 1);

        return null;
    }


    /**
     * Returns next value. If a body owner was passed to the iterator, the
     * list values are returned, followed by the owner's element.
     * If a table is being iterated, we will have a sequence of row,
     * cell, cell content, cell end, row end, etc.
     * 
     * @return next element in iteration, subject to the above
     *         conventions.
     * @throws NoSuchElementException past the end.
     */
    public Element advance()
    {
        // Example: a table with one row of two cells, each holding element e, yields row, cell 0,
        // e, cell end, cell 1, e, cell end, row end; the next call throws. remaining drops on
        // every call, including one that throws.
        remaining--;
        
        if (iterator != null && iterator.hasNext())
        {
            mode = BODY_MODE.CONTENT;
            return iterator.next();
        }

        // if not content done, then if we have an owner
        // or a table, we know there will be at least a
        // cell end or the container.
        if (!contentDone
            && iterator != null)
        {
            // contentDone makes the end element appear once per list; resetTo() and rewind() clear
            // it.
            contentDone = true;
            if (owner != null)
            {
                // we are not quite done yet.
                endFlag = FLAG_BODY_END;
                mode = BODY_MODE.END;
                // With no table, the next call throws.
                return owner.createElementEnd();
            }

            // we return an ElementCellEnd
            this.endFlag = FLAG_CELL_END;
            mode = BODY_MODE.END;
            // In a table this ends the current cell; endFlag CELL_END lets the next call move on
            // to the next cell or to the row end.
            return new ElementCellEnd(getCurrentCell());
        }
        
        // if we didn't end up above, and don't have
        // a table, then are past end
        if (table == null)
            throw new NoSuchElementException("past end of body in non-table body");

        // if not at the last cell on the last row there is
        // more content.
        if (rowIndex >= 0
            && cellIndex < getCurrentRow().getNumCells() - 1)
        {
            endFlag = FLAG_NONE;
            cellIndex++;
            ElementCell cell = getCurrentCell();
            // Switches the list to the new cell's body, so the list methods below act on that
            // cell.
            body = cell.getBody();
            iterator = body.listIterator();
            contentDone = false;
            mode = BODY_MODE.START;
            return cell;
        }

        // if just finished a cell end
        if (endFlag == FLAG_CELL_END)
        {

            endFlag = FLAG_ROW_END;
            mode = BODY_MODE.ROW_END;
            return new ElementRowEnd(getCurrentRow());
        }

        // if not at last row, then we have more to read
        if (rowIndex < table.getNumRows() - 1)
        {
            rowIndex++;
            cellIndex = -1;
            ElementRow row = getCurrentRow();
            // if we have no cells the row end comes next
            endFlag =  row.getNumCells() > 0 ? FLAG_NONE : FLAG_CELL_END;
            mode = BODY_MODE.ROW_START;
            return row;
        }

        throw new NoSuchElementException("past end of table");
    }


    /**
     * Returns a copy of the iterator with its own list iterator at the
     * same position.
     * 
     * @return table iterator.
     */
    public TableIterator copy()
    {
	TableIterator newIp = new TableIterator(this);
	// A fresh list iterator at the same index has no last-returned element, so remove() or set()
	// on the copy throw IllegalStateException until it moves.
	if (iterator != null)
            newIp.iterator = body.listIterator(iterator.nextIndex());
	return newIp;
    }
    
    /**
     * Saves the current iterator index (<code>nextIndex</code> value of
     *  list iterator).
     */
    public void saveIndex()
    {
	// -2 means that there is no iterator
	savedIndex = iterator != null ? iterator.nextIndex() : -2;
    }


    /**
     * Restores the iterator index saved by saveIndex().
     */
    public void restoreIndex()
    {
	// Restores into the current body, which may differ from the one saved if advance() has since
	// moved to another cell. If saveIndex() was never called the index is 0.
	if (savedIndex != -2)
	{
	    iterator = body.listIterator(savedIndex);
            // Stepping back and forth keeps the cursor at the saved index but gives the iterator a
            // last-returned element, so remove() and set() work. Example: saved index 2 leaves the
            // cursor at 2 with element 1 as last returned. In an empty list neither branch runs.
            if (iterator.hasPrevious())
            {
                iterator.previous();
                iterator.next();
            }
            else if (iterator.hasNext())
            {
                iterator.next();
                iterator.previous();
            }
	}
    }


    /**
     * Resets position in list.
     * 
     * @param index to reset to.
     */
    public void resetTo(int index)
    {
        // Clearing contentDone makes the end element come again after the list. Requires a body.
        iterator = body.listIterator(index);
	contentDone = false;
    }

    /**
     * rewinds iterator.
     */
    public void rewind()
    {
	// For a table before its first cell there is no body and the iterator stays null.
	if (body != null)
            iterator = body.listIterator();
	contentDone = false;
    }


    /**
     * @return true if previous item exists.
     */
    public boolean hasPrevious()
    {
	// These list methods act on the current list only and need an iterator.
	return iterator.hasPrevious();
    }

    /**
     * @return previous item.
     */
    public Element previousElement()
    {
        return iterator.previous();
    }
    

    /**
     * @return return index of the next element to be returned by next
     */
    public int nextIndex()
    {
	return iterator.nextIndex();
    }


    /**
     * @return index of the element returned by previous.
     */
    public int previousIndex()
    {
        return iterator.previousIndex();
    }
    

    /**
     * Removes last returned value.
     */
    public void remove()
    {
        // ListIterator rules hold: remove() and replace() need a preceding advance or previous
        // with no insert since.
        iterator.remove();
    }


    /**
     * Replaces the last returned element.
     * @param element replacement
     */
    public void replace(Element element)
    {
	iterator.set(element);
    }

    /**
     * Inserts an element in the body.
     * @param element to insert element before next returned value
     */
    public void insert(Element element)
    {
	iterator.add(element);
    }

    /**
     * Inserts an element before the last returned element, then
     * moves past that element again.
     * @param element to insert
     */
    public void insertBefore(Element element)
    {
        // step back over the last returned element
        if (iterator.hasPrevious())
        {
            // Example: list [a, b] after a was returned: step back to before a, insert x to get
            // [x, a, b], then advance returns a again.
            previousElement();
        }
	// The advance() that follows also spends one of remaining and sets mode.
	insert(element);
        // move past the element stepped back over
        advance();
    }

    /**
     * @param deserializeData
     *            data to use for reinitializing object's fields
     */
    public TableIterator(TableIteratorData deserializeData)
    {
        super();
        // Missing values keep their field defaults: bookmarkIndex and savedMarker stay -1, the
        // indexes 0, mode null.
        if (deserializeData.table != null)
            table = deserializeData.table;
        if (deserializeData.rowIndex != null)
            rowIndex = (int)deserializeData.rowIndex;
        if (deserializeData.cellIndex != null)
            cellIndex = (int)deserializeData.cellIndex;
        if (deserializeData.iterator != null)
            iterator = (ListIterator<Element>)deserializeData.iterator;
        if (deserializeData.body != null)
            body = (ElementList)deserializeData.body;
        if (deserializeData.savedIndex != null)
            savedIndex = (int)deserializeData.savedIndex;
        if (deserializeData.remaining != null)
            remaining = (int)deserializeData.remaining;
        if (deserializeData.userData != null)
            userData = deserializeData.userData;
        if (deserializeData.bookmark != null)
            bookmarkIndex = (int)deserializeData.bookmark;
        if (deserializeData.owner != null)
            owner = deserializeData.owner;
        if (deserializeData.bodyMode != null)
            mode = deserializeData.bodyMode;
        if (deserializeData.contentDone != null)
            contentDone = (boolean)deserializeData.contentDone;
        if (deserializeData.endFlag != null)
            endFlag = (int)deserializeData.endFlag;
        if (deserializeData.savedMarker != null)
            savedMarker = (int)deserializeData.savedMarker;
    }


    /** 
     * ListIterator add; inserts the element.
     */
    public void add(Object element)
    {
        // Elements only; any other object fails the cast with ClassCastException.
        insert((Element)element);
    }


    /** 
     * ListIterator set; replaces the last returned element.
     */
    public void set(Object element)
    {
        replace((Element)element);
    }


    /** 
     * ListIterator previous.
     */
    public Object previous()
    {
        return previousElement();
    }


    /** 
     * ListIterator next.
     */
    public Object next()
    {
        return advance();
    }

}
