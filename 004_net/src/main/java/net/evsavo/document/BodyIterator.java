/*
 * Walks a document body as one flat stream of elements. It descends into tables, cells, field and
 * textbox bodies and section headers by keeping a stack of BodyTableIterator frames, one per open
 * level. next() takes elements from the top frame and pushes a frame when it meets a table, a
 * field, a textbox or a section. When a frame runs out, it returns a synthetic end marker for that
 * header, field, textbox or table. The pop of a finished frame is deferred through the closing
 * flag. hasNext() and nextElement() follow the same logic without changing state, and copy()
 * snapshots the stack so a caller can look ahead independently.
 */
package net.evsavo.document;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import net.evsavo.env.DebugTrap;

/** A position iterator for a nested table structure of the LinkedList element bodies (the Element
 * classes of this package).
 * Tables are closed with an ElementTableEnd and rows with an ElementRowEnd marker.
 * 
 * The sequence returned is:
 * 1. any SECTION headers. First the header proper and then a closing element.  We go through the
 * 		section's headers in order.  ElementHeaderEnd marks the end of a header.
 * 2. the elements and nested tables in the body.
 * 
 * The following methods are implemented to obtain the state of the iterator:
 * getState (0 section level (above all sections and tables)
 * 			1 table level (add rows and cells)
 * 			2 in section header)
 * getDepth - the number of frames on the iterator stack
 * 
 * The following methods are valid if state is 1.
 * getTable, getTableAt, getRow, getRowAt, getCell, getCellAt.
 */
public class BodyIterator implements Iterator {

	/** the stack of open iterators (typically one in each table).
	 * top is last element. */
	private LinkedList stack = new LinkedList();
	/**
	 * Set when the top frame has produced its end marker. The frame is popped only on the next
	 * call to next(), so getTable(), getRow() and similar calls still see the closing frame until
	 * then.
	 */
	boolean closing;
	/** the currently active section */
	private ElementSection section;
	/** offset added to the count of tables. */
	private int headerOffset = 0;
	/**
	 * Holds the last 4 elements returned by next(). recentNext is the slot that will be written
	 * next.
	 */
	private Element[] recent = new Element[4];	// ring buffer for last elements
	/**
	 * Always in the range 0 to 3, because record() wraps it after writing the last slot.
	 */
	private int recentNext;

	/**
	 * Called only by copy(), which fills the stack itself; until then the stack is empty, so top()
	 * cannot be used.
	 */
	private BodyIterator(){
		for (int i = 0; i < recent.length; i++)
			recent[i] = null;

	}

	/**
	 * @param el the elements to iterate over.
	 * @param section the section whose headers are iterated first.
	 */
	public BodyIterator(LinkedList el, ElementSection section) {
		for (int i = 0; i < recent.length; i++)
			recent[i] = null;

		// The root frame stays at stack index 0 for the whole iteration. When it runs out, next()
		// throws rather than returning a table end, because a table end is only returned while
		// more than one frame is on the stack.
		stack.add(new BodyTableIterator(el));
		// Must come after the root frame is added, because pushSection changes the state of top().
		pushSection(section);
	}

	/**
	 * @param el the elements to iterate over, with no section (so no headers).
	 */
	public BodyIterator(LinkedList el) {
		this(el, null);
	}

	/**
	 * The root frame is a table frame here, so the table's rows and cells come straight out with
	 * no leading table element. That root table is counted by countTables, so with headerOffset 2
	 * a count taken at the root returns 3.
	 */
	public BodyIterator(ElementTable t, ElementSection section, int headerOffset) {
		this.headerOffset = headerOffset;
		for (int i = 0; i < recent.length; i++)
			recent[i] = null;

		stack.add(new BodyTableIterator(t));
		pushSection(section);
	}

	/**
	 * Marks the current top frame as not a header (state -1). It then pushes a frame only for the
	 * first of the 8 headers that has content, in state 0, so the next call to next() returns its
	 * ElementHeader. Later headers are opened one at a time by next() in state 2.
	 */
	private void pushSection(ElementSection newSection) {
		// When called from next() for a section met mid-body, top is the frame that just returned
		// the section element, and header frames are pushed above it.
		BodyTableIterator top = top();
		section = newSection;
		top.setState(-1);
		if (section == null)
			return;

		// Example: if headers 0 and 1 are empty and header 2 has elements, one frame with
		// headerIndex 2 is pushed and the loop stops.
		for (int i = 0; i<8; i++)
			if (section.getHeader(i).hasElements()) {
				BodyTableIterator header = new BodyTableIterator(section.getHeader(i).getBody());
				header.setHeaderIndex(i);
				header.setState(0);
				stack.add(header);
				return;
			}
}
	
	/** true if iterator has more elements. */
	public boolean hasNext() {
		// Mirrors next() without moving: it looks first at the top frame, then at the frames
		// beneath it.
		BodyTableIterator li = top();
		// A field or textbox frame always has more to give until it is closing, because its end
		// marker is still due.
		if (!closing && li.getContainer() != null)
			return true;
		
		// In state 1 the answer is true even when the header body is exhausted, because an
		// ElementHeaderEnd is still due.
		switch (li.getState()) {
		case 0: 	// about to start a header
		case 1: 	// has another element in the current header
			return true;
		// When no later header has content, the switch falls out to the stack checks below.
		case 2: // about to start another header?
			for (int i = li.getHeaderIndex()+1; i < 8; i++)
				if (section.getHeader(i).hasElements())
					return true;
		}
			
		// peek past end of one of our tables.
		int newi = closing ? stack.size()-1 : stack.size();
		// Only reached when the root frame itself is closing.
		if (newi == 0)
			return false;
		
		// A non-root table frame still owes an ElementTableEnd.
		if (!closing && li.getTable() != null && newi > 1)
			return true;	// post close to close table

		// Walks from the innermost live frame down to the root, because an outer frame may still
		// have content after inner ones are exhausted.
		for (int i = newi-1; i >= 0; i--) {
			BodyTableIterator li2 = (BodyTableIterator)stack.get(i);

			if (li2.hasNext())
				return true;
			switch (li2.getState()) {
			case 0: 	// about to start a header
			case 1:		// has another element in the current header
				return true;
			case 2: // about to start another header?
				for (int j = li2.getHeaderIndex()+1; j < 8; j++)
					if (section.getHeader(j).hasElements())
						return true;

			}
		}

		return false;
	}
		
	/** peek at the element next in the iteration ordering. */		
	public Element nextElement() throws NoSuchElementException {
		// Peeks without changing iterator state; that is why closing is shadowed by a local copy
		// below.
		BodyTableIterator li = top();
		// While closing, the top frame is finished, so the container check looks at the frame
		// beneath it.
		if (closing && stack.size() > 1)
			li = frameAt(stack.size()-2);
		// A container frame with nothing left owes its end marker next.
		if (li.getContainer() != null && !li.hasNext()) {
			DebugTrap.check();
			if (li.getContainer() instanceof ElementField)
				return new ElementFieldEnd((BodyHolder)li.getContainer()); 
			else
				return new ElementTextboxEnd((ElementTextbox)li.getContainer()); 
		}
		// local copy, peeking does not change the iterator state
		boolean closing = this.closing;
		int newi = closing ? stack.size()-1 : stack.size();
		
		// This is the innermost live frame; its header state decides whether a header marker comes
		// first.
		BodyTableIterator li2 = (BodyTableIterator)stack.get(newi-1);
		switch (li2.getState()) {
		case 0:	// about to start a header in the current table
			return new ElementHeader(li2.getHeaderIndex(), section.getHeader(li2.getHeaderIndex()));
		case 1:
			if (li2.hasNext())
				return li2.peekElement();
			return new ElementHeaderEnd();
		
		case 2:
			for (int i = li2.getHeaderIndex()+1; i < 8; i++)
				if (section.getHeader(i).hasElements())
					return new ElementHeader(i, section.getHeader(i));
			
			// A finished header with no later header is skipped in the same way as a closing
			// frame, so the peek below looks at the frame beneath it.
			closing = true;
		}
		newi = closing ? stack.size()-1 : stack.size();

		if (newi == 0)
			throw new NoSuchElementException("empty stack");
		if (newi > 0) {
			li2 = (BodyTableIterator)stack.get(newi-1);

			if (li2.hasNext())
				return li2.peekElement();
		
			// A finished non-root frame is a table still owing its ElementTableEnd.
			if (newi > 1) // post-table close for outer tables
				return new ElementTableEnd(((BodyTableIterator)stack.get(newi-1)).getTable()); 
		}
		throw new NoSuchElementException("past end of stack");		
	}
		
	/** return the element next in the iteration ordering. */		
	public Object next() {
		// The header states are handled before the deferred pop, because a header frame is never
		// put into closing.
		BodyTableIterator li = top();
		// fast case, when we have an open header
		switch (li.getState()) {
		// State 0 is set only by pushSection. Switching to state 1 makes the following calls
		// iterate the header body.
		case 0:
			li.setState(1);
			return record(new ElementHeader(li.getHeaderIndex(), section.getHeader(li.getHeaderIndex())));
		case 2:
			int j = li.getHeaderIndex() + 1;
			// The finished header frame is popped. The next header with content gets a frame
			// already in state 1, because its ElementHeader is returned right here. If no header
			// is left, iteration falls through to the frame beneath.
			stack.removeLast();
			while (j < 8) {
				if (section.getHeader(j).hasElements()) {
					BodyTableIterator li3 = new BodyTableIterator(section.getHeader(j).getBody());
					li3.setHeaderIndex(j);
					li3.setState(1);
					stack.add(li3);
					return record(new ElementHeader(j, section.getHeader(j)));
				}
				j++;
			}
		}
			
		// Completes the pop that was deferred when the end marker was returned on the previous
		// call.
		if (closing) {
			// The pop happens here rather than when the end marker was returned, so position
			// queries between the two calls still describe the closed frame.
			stack.removeLast();
			closing = false;
		}

		if (stack.size() == 0)
			throw new NoSuchElementException("empty stack");
		if (stack.size() > 0) {
			// The loop body always returns on its first pass; the while only guards against an
			// exhausted frame.
			li = (BodyTableIterator)stack.getLast();
			while (li.hasNext()) {
				Element el = (Element) li.next();
				// A field or textbox is returned first, then its body is iterated in a new frame,
				// ending with an ElementFieldEnd or ElementTextboxEnd.
				if (el instanceof ElementBodyHolder) {
					// The new frame has a container, so hasNext() stays true until its end marker
					// has been returned.
					stack.add(new BodyTableIterator((ElementBodyHolder)el)); 
					return record(el);
				}

				// The table element is returned here. Its rows and cells come from the frame
				// pushed here on later calls.
				if (el.getTypeCode() == 15) {	// table
					// The table frame starts before its first row, so the following call returns
					// row 0, or the table end if the table has no rows.
					BodyTableIterator li2 = new BodyTableIterator((ElementTable)el);
					stack.add(li2);
				}
				// The headers of the new section are iterated before anything that follows the
				// section element.
				if (el.getTypeCode() == 20) {	// section
					// Replaces the section field, so every header frame opened later reads headers
					// from this section.
					pushSection((ElementSection)el);
				}
				return record(el);
			}

			// The end marker is returned now, and closing defers the pop of this frame to the next
			// call.
			if (li.getContainer() != null) {
				closing = true;
				if (li.getContainer() instanceof ElementField)
					return record(new ElementFieldEnd((BodyHolder)li.getContainer())); 
				else
					return record(new ElementTextboxEnd((ElementTextbox)li.getContainer())); 
			}

			// The frame being closed is still on the stack, so getTable() and the row and cell
			// queries keep answering until the following next().
			ElementTable table = ((BodyTableIterator)stack.getLast()).getTable();
			// A frame without a table that is not the root is a header body.
			if (table == null && stack.size() > 1) {
				// end of a header body
				li.setState(2);
				// State 2 makes the next call pop this header frame and open the next header that
				// has content.
				return record(new ElementHeaderEnd());
			}

			// iterator is past end of the frame, which is closed with a table end when not the last frame.
			closing = true;
			if (stack.size() > 1)
				return record(new ElementTableEnd(table));
		}

		throw new NoSuchElementException("past end of stack");
}
	
	/** record as last returned element on the iterator.
	 */
	private Element record(Element el) {
		// Wraps back to slot 0 after slot 3.
		recent[recentNext++] = el;
		// After four calls the oldest entry is overwritten.
		if (recentNext >= recent.length)
			recentNext = 0;
		return el;
	}

	/** not supported */
	public void remove() {
		throw new UnsupportedOperationException("BodyIterator.remove not supported");
	}

	/** return a copy of the iterator.
	 * 
	 */
	public BodyIterator copy() {
		// Each frame gets its own list position, so advancing the copy does not move the original;
		// tables, bodies, data and the section are shared.
		BodyIterator di = new BodyIterator();
		for (int i = 0; i < stack.size(); i++)
			di.stack.add(((BodyTableIterator)stack.get(i)).copy());

		System.arraycopy(recent, 0, di.recent, 0, recent.length);		
		di.section = section;
		di.closing = closing;
		return di;
	}

	/** the topmost table frame on the stack. */
	private BodyTableIterator top() {
		// LinkedList.getLast throws NoSuchElementException when the stack is empty.
		return (BodyTableIterator)stack.getLast();
	}
	/** the table frame indexed from the begining of the stack. */
	private BodyTableIterator frameAt(int i) {
		return (BodyTableIterator)stack.get(i);
	}
	 	
	/** get current iteration state.
	 * 			0 section level (above all sections and tables)
	 * 			1 table level (add rows and cells)
	 * 			2 in section header */
	public int getState() {
		// Depth 1 means only the root body frame is on the stack.
		if (stack.size() <= 1)
			return 0;
		
		// Container frames are skipped, so the state inside a field reflects what encloses the
		// field. Example: a stack of root, table, field gives 1, and a stack of root, header,
		// textbox gives 2.
		int i = stack.size()-1;
		while (i > 0 && frameAt(i).getContainer() != null)
			i--;
		if (i == 0)
			return 0;
		if (frameAt(i).getTable() == null)
			return 2;	// in header
		
		return 1;
	}
	
	/** get number of frames on the iterator stack. */
	public int getDepth() {
		return stack.size();
	}
	
	/** the total number of tables, including nested tables. */
	public int countTables() {
		// Counts only frames that iterate a table. Header, list and container frames add nothing.
		int count = 0;
		for (int i = 0; i < stack.size(); i++)
			if (frameAt(i).getTable() != null)
				count++;
		// headerOffset is added so that counts from an iterator started on a table line up with an
		// outer count.
		return count+headerOffset;
	}
	/** the lowest table on the stack. */
	public ElementTable getTable() {
		// Null when the top frame is a header, list or container frame.
		return top().getTable();
	}
	/** the table frame indexed from the begining of the stack. */
	public ElementTable getTableAt(int i) {
		return frameAt(i).getTable();
	}
	/** the lowest row on the stack. */
	public ElementRow getRow() {
		// The top frame must be a table frame, or its getRow dereferences a null table.
		return top().getRow();
	}
	/** the row frame indexed from the begining of the stack. */
	public ElementRow getRowAt(int i) {
		return frameAt(i).getRow();
	}
	/** the row index frame indexed from the begining of the stack. */
	public int getRowIndexAt(int i) {
		return frameAt(i).getRowIndex();
	}
	/** the lowest cell on the stack. */
	public ElementCell getCell() {
		return top().getCell();
	}
	/** the cell frame indexed from the begining of the stack. */
	public ElementCell getCellAt(int i) {
		return frameAt(i).getCell();
	}
	/** the lowest cell index on the stack. */
	public int getCellIndex() {
		return top().getCellIndex();
	}
	/** the cell index frame indexed from the begining of the stack. */
	public int getCellIndexAt(int i) {
		return frameAt(i).getCellIndex();
	}

	/** the lowest iterator state data frame. */
	public Object getData() {
		return top().getData();
	}
	/** set the lowest iterator state data frame. */
	public void setData(Object data) {
		top().setData(data);
	}

	/** the field or textbox whose body the most recent iterator frame iterates. */
	public ElementBodyHolder getContainer() {
		return top().getContainer();
	}
	
	/** the field or textbox whose body the iterator frame iterates. */
	public ElementBodyHolder getContainerAt(int i) {
		return frameAt(i).getContainer();
	}

	/**
	 * Used when you have iterated through all the cells with a cell iterator (and not called
	 * getRow() and getTable()); before you can continue the iteration past the table end you
	 * MUST call this so we are back on the iterator's list of cells.
	 */
	public void resetCells() {
		((BodyTableIterator)stack.getLast()).resetCells();
	}
	
	/**
	 * Mark the iterator as closing the current frame.
	 */
	public BodyIterator atEnd() {
		// The next call to next() then pops the top frame before reading. hasNext() and
		// nextElement() leave that frame out.
		closing = true;
		return this;
	}
}
