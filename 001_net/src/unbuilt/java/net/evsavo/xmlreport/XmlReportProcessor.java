package net.evsavo.xmlreport;

import engine.DataSourceTree;
import engine.ElementBuilder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.Body;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.wordml.WordmlCharset;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.macro.IMacroState;

import org.apache.log4j.Logger;

import table.CellRange;
import table.TableCell;
import table.TableContext;
import table.TagAnchor;

public class XmlReportProcessor implements ReportProcessor
{
    private boolean processing = false;

	/**
	 * These are different ways of handling each line break when converting text.
	 */
	private static enum TextModeSetting {
		// Leave the line breaks in the text as is.
		TEXT_MODE_IGNORE,
		// Convert each line break to a line break element (ElementEoln).
		TEXT_MODE_LINEBREAK,
		// Convert each line break to a new paragraph.
		TEXT_MODE_PARAGRAPH
	}

	/**
	 * These are different ways of handling whether to remove a paragraph whose tags were not displayed.
	 */
	private static enum RemoveParaSetting {
		// No decision made yet.
		REMOVE_NADA,
		// Keep the paragraph.
		REMOVE_NO,
		// Remove the paragraph if nothing else in it is kept.
		REMOVE_YES
	}

    private DataSourceTree dataSources;
	private Document document;
	private DocHeader docHeader;
	private net.evsavo.document.ElementTable2 elementTable;
	private int savedLevel = 0;
	private RemoveParaSetting	removeSetting;
	private static TextModeSetting textMode;
	private static Logger log = Logger.getLogger(XmlReportProcessor.class);
	private ElementSection section;
	private ElementWorksheet worksheet;
    private Map mergedCells;
    private static Random random;
    private ElementMarkEnd markEnd;
    private ElementSource source;
    private DocumentPosition startPosition = new DocumentPosition();
    private DocumentPosition endPosition = new DocumentPosition();
    /**
     * The current position starts out as the start position object itself.
     */
    private DocumentPosition position = startPosition;
    /** Date format with milliseconds. */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private RecorderDataSource recorder;
    private boolean closed = false;
    private List items;

    private int format = defaultFormat;
    private ElementBuilder elementBuilder = new ElementBuilder();

	/** The state of the macro language. */
	public static class EvsavoMacroState implements IMacroState
	{
		//the event handler
		private EvsavoEventHandler eventHandler;
		//the event handler xml type
		private int xmlType;
		//the event handler attributes;
		private Map attributes;

		/**
		 * @param tag the XML that caused the event
		 * @param eventHandler the event handler
		 */
		public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler)
		{
			this.eventHandler = eventHandler;
			attributes = new HashMap();
			// With a null tag, the attributes map is empty and xmlType stays 0.
			if (tag != null)
			{
				xmlType = tag.getXmlType();
				attributes = tag.getAttributes();
			}
		}

		/**
		 * Return our event handler.
		 */
		public EvsavoEventHandler getEventHandler() {return eventHandler;}

		/**
		 * Return the XML command that caused the macro to be executed.
		 */
		public int getXmlType() {return xmlType;}

		/**
		 * Return the XML command's parameters that caused the macro to be executed.
		 */
		public Map getAttributes() {return attributes;}
	}

	/**
	 * Builds the copied cells, the start/end tag ranges and the per-row delete flags for one
	 * table. Start tags are tracked across every row and column, so a range may span cells and
	 * rows.
	 */
	private TableContext buildTableContext(ElementTable table) throws TagException {
        int row, col;

        int numRows = table.getNumRows();
        TableCell[][] cells = new TableCell[numRows][];
        net.evsavo.document.ElementList ranges = new net.evsavo.document.ElementList();
        // Filled with FALSE up front so rows without a deleteRow end tag never hold null.
        Boolean[] deleteRows = new Boolean[numRows];
        for (int i = 0; i < numRows; i++)
        	deleteRows[i] = Boolean.FALSE;


        // Open for-each tags not yet matched to an end tag.
        net.evsavo.document.ElementList allStartTags  = new net.evsavo.document.ElementList();

        for (row = 0; row < numRows; row++) {
            ElementRow rowEl = table.getRow(row);
            int numCols = rowEl.getNumCells();
            cells[row] = new TableCell[numCols];
            for (col = 0; col < numCols; col++) {
                ElementCell cell = rowEl.getCell(col);
                net.evsavo.document.ElementTable2 cellTable = new net.evsavo.document.ElementTable2(new Body());

                // Record all ForEach/EndForEach tags in this cell.
                boolean hasStart = false;
                boolean hasEnd = false;
                BodyIterator it = new BodyIterator(cell.getBody());
                while (it.hasNext()) {
                	Element e = it.next();

                    if (e instanceof ForEachTag) {
                    	allStartTags.add(new TagAnchor(row, col, (ForEachTag)e));
                    	hasStart = true;
                    }
                    else if (e instanceof EndForEachTag) {
                    	hasEnd = true;
                        int level =  ((EndForEachTag)e).getLevel();
                        // Scan open start tags newest first, so an end tag closes the innermost
                        // matching start; the first match wins and leaves the list. If nothing
                        // matches, no range is recorded for this end tag.
                        for (int i = allStartTags.size() - 1; i > -1; i--) {
                            ForEachTag forEach = (ForEachTag)((TagAnchor)allStartTags.get(i)).tag;
							// A block start matches any end tag in its column or to the right of
							// it, whatever the level. A non-block start must have the same level
							// as the end tag.
							if (isBlock(forEach) &&
									//a block tag only matches if it starts at or before this column
									col >= ((TagAnchor)allStartTags.get(i)).col)
							{
								TagAnchor start = (TagAnchor)allStartTags.get(i);
								CellRange range = new CellRange(start, new TagAnchor(row, col, (EndForEachTag)e));
								ranges.add(range);
								allStartTags.remove(i);
								break;
							}
                            else if (!isBlock(forEach) &&
                        			//otherwise match on the tag level
                            		((TagAnchor)allStartTags.get(i)).tag.getLevel() == level)
	                        {
	                            TagAnchor start = (TagAnchor)allStartTags.get(i);
	                            CellRange range = new CellRange(start, new TagAnchor(row, col, (EndForEachTag)e));
	                            ranges.add(range);
	                            allStartTags.remove(i);
	                            break;
	                        }
                        }
                        // Only the exact string "true" marks the row. One such end tag anywhere in
                        // the row flags the whole row.
                        if (((EndForEachTag)e).getAttributes().get("deleteRow") != null && ((EndForEachTag)e).getAttributes().get("deleteRow").equals("true"))
                        	deleteRows[row] = Boolean.TRUE;
                    }

                    // Each cell's elements are copied one for one, so the copied body has the same
                    // size as the source body, as the assertion below expects.
                    cellTable.add(e.duplicate(1, 0));
                }

                assert (cellTable.getBody().size() == cell.getBody().size()) : "src:" + cell.getBody().size() + ", dst:" + cellTable.getBody().size();
                cells[row][col] = new TableCell(cell, cellTable.getBody(), row, col, hasStart, hasEnd);
                assert (cells[row].length == rowEl.getNumCells()) : "src:" + rowEl.getNumCells() + ", dst:" + cells[row].length;
            }
        }
        assert cells.length == table.getNumRows() : "src:" + table.getNumRows() + ", dst:" + cells.length;
        assert (deleteRows.length == table.getNumRows()) : "src:" + table.getNumRows() + ", dst:" + deleteRows.length;

        return new TableContext(cells, ranges, deleteRows);
    }

    /*
    * Checks to see if the startTag is part of the list
    */
    private boolean containsStart(ForEachTag startTag, net.evsavo.document.ElementList startTags){
        for (int i = 0; i < startTags.size(); i++){
            // Every list entry must be a CellRange, and its start tag is compared by equals.
            if (((CellRange) startTags.get(i)).start.tag.equals(startTag))
                return true;
        }
        return false;
    }

    /*
    * Only true if block is explicitly set to true
    */
    private boolean isBlock(ForEachTag tag) {
        // Only the exact string "true" counts; a missing or any other value means not a block.
        if (tag.getAttributes().get("block") != null && tag.getAttributes().get("block").equals("true"))
            return true;
        return false;
    }

    /*
    * Only false if order is set to row or column
    */
    private boolean isDefaultOrder(ForEachTag tag) {
        // A missing or any other value for order counts as the default.
        if (tag.getAttributes().get("order") != null && (tag.getAttributes().get("order").equals("row") || tag.getAttributes().get("order").equals("column")))
            return false;
        return true;
    }

    /**
     * Copy a ElementCell.
     * If the given cell is merged vertically with another cell, it points to that cell.
     * @param el the cell to duplicate
     * @param copyPara if true, include the body
     * @return the cell
     */
    private ElementCell copyCell(Element el, boolean copyPara) {
        // A first vertically merged cell is registered under its source reference id. A child cell
        // looks up its parent's copy by the parent's source id, so the parent must have been
        // copied earlier. Otherwise the map lookup yields null and the parent is set to null.
        ElementCell ret = new ElementCell((ElementCell)el, false, copyPara);
        if (ret.isFirstVertMerged())
            mergedCells.put(el.getReferenceId(), ret);
        if (ret.isChildVertMerged())
            ret.setVertMergeParent((ElementCell)mergedCells.get(((ElementCell)el).getVertMergeParent().getReferenceId()));
        return ret;
    }

 	/**
	 * If conditional is not always, evaluate it and if needed mark the paragraph for removal.
	 *
	 * @param conditional the display condition
	 * @param resultStr the parameter value
     * @param curItem the current position in the source
	 * @param name the name of the data source the condition is evaluated with
	 * @return curItem if the tag is not displayed, else null
	 * @throws DataSourceException
	 */
	private BodyIterator applyDisplay(String conditional, String resultStr, BodyIterator curItem, String name) throws DataSourceException
	{
		// An empty condition is treated as "always".
		if ((conditional.equals("always")) || (conditional.length() == 0))
		{
			this.removeSetting = RemoveParaSetting.REMOVE_NO;
			return null;
		}

		if (conditional.equals("notNull"))
		{
			if (resultStr != null)
			{
				this.removeSetting = RemoveParaSetting.REMOVE_NO;
				return null;
			}

			//if there was any text and/or fields in the para - always keep the para
			if (removeSetting != RemoveParaSetting.REMOVE_NO)
				this.removeSetting = RemoveParaSetting.REMOVE_YES;

			if (log.isDebugEnabled())
				log.debug("tag ignored - display=notNull");
			return curItem;
		}

		if (conditional.equals("notEmpty"))
		{
			if ((resultStr != null) && (resultStr.length() > 0))
			{
				this.removeSetting = RemoveParaSetting.REMOVE_NO;
				return null;
			}

			//if there was any text and/or fields in the para - always keep the para
			if (removeSetting != RemoveParaSetting.REMOVE_NO)
				this.removeSetting = RemoveParaSetting.REMOVE_YES;

			if (log.isDebugEnabled())
				log.debug("tag ignored - display=notEmpty");
			return curItem;
		}

		// The macro state is released on both outcomes of the evaluation.
		EvsavoMacroState state = acquireMacroState();
		if (dataSources.getDataSource(name).evaluate(conditional, dataSources.getContext(), state) == true)
		{
			releaseMacroState(state);
			this.removeSetting = RemoveParaSetting.REMOVE_NO;
			return null;
		}
		releaseMacroState(state);

		//if there was any text and/or fields in the para - always keep the para
		if (removeSetting != RemoveParaSetting.REMOVE_NO)
			this.removeSetting = RemoveParaSetting.REMOVE_YES;

		if (log.isDebugEnabled())
			log.debug("tag ignored - display=false()");
		return curItem;
	}

	/**
	 * Append any text, handling any special char's (LF, tab) if needed.
	 *
	 * @param curItem the current position in the source
	 * @param text the text
	 * @return the position after the appended text
	 */
	private BodyIterator appendText(BodyIterator curItem, String text)
	{
		ElementChar oldCurChar = null;
		try
		{
			if (text.length() > 0)
			{
				// When the text needs another charset and that charset's font name differs from
				// the current one, switch charset. Existing character properties are changed in
				// place. Otherwise a changed copy is appended and the old properties are restored
				// after the text.
				ElementChar ec = elementBuilder.getFormat().getChar();
				if (ec != null)
				{
					int newCharset = WordmlCharset.getCharset(text, ec);
					if ((newCharset != ec.getCharset()) && !ec.getFont().getFont(newCharset).getValue().equals(ec.getFontNameByCharset()))
					{
						Element el = elementTable.getCurrent();
						if (el instanceof ElementChar)
						{
							Checks.trap();
							((ElementChar)el).setCharset(newCharset);
						}
						else
						{
							Checks.trap();
							oldCurChar = ec;
							ec = new ElementChar(ec);
							ec.setCharset(newCharset);
							curItem = this.appendElement(curItem, ec, false);
						}
					}
				}
			}

			// In ignore mode, line feeds and tabs stay inside a single text element.
			if (textMode == TextModeSetting.TEXT_MODE_IGNORE)
				return appendElement(curItem, new ElementText(text), true);

			// Split at each '\n' or '\t'. Example: "a\tb\nc" in line-break mode gives text "a", a
			// tab, text "b", a line break, then text "c". Tabs always become tab elements in this
			// mode.
			int start = 0;
			while (start < text.length())
			{
				int i = text.length();
				for (int j = start; j < i; j++)
				{
					if ((text.charAt(j) == '\n') || (text.charAt(j) == '\t'))
					{
						i = j;
						break;
					}
				}
				if (i > start)
					curItem = appendElement(curItem, new ElementText(text.substring(start, i)), true);
				start = i;
				if (i < text.length())
				{
					//it is a lf or tab char
					if (text.charAt(i) == '\t')
					{
						curItem = appendElement(curItem, new ElementTab(), true);
						start++;
					}
					else if (textMode == TextModeSetting.TEXT_MODE_LINEBREAK)
					{
						curItem = appendElement(curItem, new ElementEoln(1), true);
						start++;
					}
					else
					{
						//it is a "paragraph"
						curItem = appendElement(curItem, new ElementParaEnd(elementBuilder.getFormat().getPara()),true);
						curItem = appendElement(curItem, elementBuilder.getFormat().getPara().duplicate(1, 0), true);
						curItem = appendElement(curItem, elementBuilder.getFormat().getChar().duplicate(1, 0), true);
						start++;
					}
				}
			}

			return curItem;
		}
		finally
		{
			// Re-appended after the text, so later text uses the original charset. The value
			// returned above does not include this element.
			if (oldCurChar != null)
				appendElement(curItem, oldCurChar, false);
		}
	}

	/**
	 * Collect (copy) all data from the current position. Stop copying at the next tag of type 22 or 23
	 * with the same level as the current tag.
	 *
	 * @param curTag the current tag
	 * @param curItem the current position in the source (before the current tag)
	 * @param removeSetting if true, the first paragraph end is skipped
	 * @return the tag stopped on, null if the end is reached
	 */
	private BaseTag collectToTag(BaseTag curTag, BodyIterator curItem, boolean removeSetting)
	{
		// Tags at other levels are neither copied nor stop the scan. Reaching the end without a
		// stop tag fails the assertion.
		int collectLevel = curTag.getLevel();
		ElementPara saveElementPara = elementBuilder.getFormat().getPara();
		ElementChar saveChars = elementBuilder.getFormat().getChar();
		net.evsavo.document.ElementTable2 saveElems = elementTable.newCollector();
		try
		{
			while (curItem.hasNext() == true)
			{
				Element tempItem = curItem.next();
				BaseTag val = (tempItem instanceof BaseTag) ? (BaseTag)tempItem : null;
				if (tempItem instanceof TagHolder)
					val = ((TagHolder)tempItem).getTag();
				if (val == null) // Not A Tag
				{
					switch (tempItem.getType())
					{
						// Type 6 is a paragraph and type 3 is character properties. The last of
						// each seen is used by fixEnds to restore formatting.
						case 6:
							saveElementPara = (ElementPara)tempItem;
							break;
						case 3:
							saveChars = (ElementChar)tempItem;
							break;
					}
					if (tempItem instanceof ElementCell)
					{
						saveElems.add(copyCell(tempItem, true));
					}
					else if (!((tempItem instanceof ElementParaEnd) && removeSetting && (saveElems.getDepth() == 1)))
					{
						//skip the first para's end if this para is ignored
						saveElems.add(tempItem.duplicate(1, 0));
					}
					continue;
				}
				switch (val.getXmlType())
				{
					case 22:
						if (val.getLevel() == collectLevel)
						{
							fixEnds(saveElems, curItem, saveElementPara, saveChars, removeSetting);
							return val;
						}
						break;
					case 23:
						if (val.getLevel() == collectLevel)
						{
							fixEnds(saveElems, curItem, saveElementPara, saveChars, removeSetting);
							return val;
						}
						break;
				}
			}
		}
		finally
		{
			// The collector is released on every exit, including the early returns.
			saveElems.release();
		}

		AssertException._assert(false);

		return null;
	}


    /**
     * Collect (copy) all data from the current position. Stop copying at the next tag of type 1, 2 or 3
     * with the same level as the current tag.
     *
     * @param curTag the current tag
     * @param curItem the current position in the source (before the current tag)
     * @param removeSetting if true, the first paragraph end is skipped
     * @return the position stopped on
     */
    private BodyIterator collectToEnd(BaseTag curTag, BodyIterator curItem, boolean removeSetting)
    {
        int collectLevel = curTag.getLevel();
        ElementPara saveElementPara = elementBuilder.getFormat().getPara();
        ElementChar saveChars = elementBuilder.getFormat().getChar();
        net.evsavo.document.ElementTable2 saveElems = elementTable.newCollector();
        try
        {
            while (curItem.hasNext())
            {
                Element tempItem = curItem.next();
                BaseTag val = (tempItem instanceof BaseTag) ? (BaseTag)tempItem : null;
                if (tempItem instanceof TagHolder)
                    val = ((TagHolder)tempItem).getTag();
                if (val == null) // Not A Tag
                {
                    switch (tempItem.getType())
                    {
                        case 6:
                            saveElementPara = (ElementPara)tempItem;
                            break;
                        case 3:
                            saveChars = (ElementChar)tempItem;
                            break;
                    }
                    if (tempItem instanceof ElementCell)
                    {
                        saveElems.add(copyCell(tempItem, true));
                    }
                    else if (!((tempItem instanceof ElementParaEnd) && removeSetting && (saveElems.getDepth() == 1)))
                    {
                        //skip the first para's end if this para is ignored
                        saveElems.add(tempItem.duplicate(1, 0));
                    }
                    continue;
                }
                switch (val.getXmlType())
                {
                    case 1:
                        if (val.getLevel() == collectLevel)
                        {
                            // A type 1 stop tag is handed to the element builder before the ends
                            // are fixed. Types 2 and 3 instead set savedLevel one below the tag
                            // level, e.g. level 3 gives 2.
                            elementBuilder.handleTag(val, false);
                            fixEnds(saveElems, curItem, saveElementPara, saveChars, removeSetting);
                            return curItem;
                        }
                        break;
                    case 2:
                    case 3:
                        if (val.getLevel() == collectLevel)
                        {
                            fixEnds(saveElems, curItem, saveElementPara, saveChars, removeSetting);
                            savedLevel = val.getLevel() -1;
                            return curItem;
                        }
                        break;
                  }
            }
        }
        finally
        {
            saveElems.release();
        }

        AssertException._assert(false);

        return curItem;
    }

	
	/**
	 * Fix the beginning and ending of collected data s.t. if rows have been started,
	 * ended, etc there match.
	 *
	 * @param curData the data collected (copied) so far
	 * @param saveItem the rest of the source to process
	 * @param saveElementPara the last paragraph properties seen
	 * @param saveChars the last character properties seen
	 * @param firstParaRemoved true if the first paragraph end was skipped
	 */
	private void fixEnds(net.evsavo.document.ElementTable2 curData
			, BodyIterator saveItem
			, ElementPara saveElementPara
			, ElementChar saveChars
			, boolean firstParaRemoved)
	{
		assert curData != null;
		
		// Normalize before comparing table depths in clearUnmatched.
		curData.normalize();
		
		//see if there are any complete cells, tables, at the end that we should remove
		clearUnmatched(elementTable, curData, saveItem);

		//if no more data to restore, leave now (clearUnmatched might have left us at end)
		if (saveItem.hasNext() == false)
			return;
		
		// see if they were processing a Para
		Element el = elementTable.getCurrent();
		Element nextEl = saveItem.peek();

		// Nothing is current, so only carry a pending pseudo end over.
		if (el == null)
		{
			if (nextEl instanceof ElementPsuedoEnd)
				elementTable.setPseudoEnd(true);
			return;
		}

		// on a pseudo end, look at the next element one level up
		boolean endPara = (nextEl instanceof ElementPsuedoEnd);
		// A pseudo end closes the current frame, so the element that matters is the next one in
		// the parent frame, two levels up.
		if (endPara)
			nextEl = saveItem.getFrame(saveItem.getDepth() - 2).getNext();

		AssertException._assert(el.getType() != 16);

		if (nextEl == null)
		{
			return;
		}
		// Type 15 is a table. After a table, unless a table, a type 19 element or a paragraph
		// follows, open a paragraph with the saved paragraph and character properties.
		if (el.getType() == 15 && nextEl.getType() != 15 &&
			nextEl.getType() != 19 && nextEl.getType() != 6)
		{
			appendElement(saveItem, saveElementPara.duplicate(3, 0), false);
			appendElement(saveItem, saveChars.duplicate(3, 0), false);
		}

		//Drop the empty paragraph just started in the enclosing cell and reuse that cell.
		if ((firstParaRemoved == false)
				&& el.getType() == 3
				&& elementTable.isCellAt(elementTable.getDepth() -2)
				&& elementTable.getCellAt(elementTable.getDepth() -2).isEmpty())
		{
			elementTable.closePara();
			elementTable.getCurrentCell().resetBody();
			el = elementTable.getCurrentCell();
			AssertException._assert(el.getType() == 2);
		}

		// Type 2 is a cell. Copy the properties of the collected cell at the innermost table level
		// onto the current cell.
		if (el.getType() == 2)
		{
			//need to add a new row/cell
			ElementCell refCell = (ElementCell)el;
			int count = curData.getTableIndex(curData.getTableDepth());
			if (!docHeader.isExcelTemplate()) {
				refCell.dupProps();
				refCell.assign(curData.getCellAt(count), false, true);
			}
			else {
				// For Excel templates, properties are copied only when they differ, and the
				// current width value, width type and twips are kept. This way the copy does not
				// change the column width.
				ElementCell refCell2 = curData.getCellAt(count);
				if (!refCell.getProps().equals(refCell2.getProps())) {
					refCell.dupProps();
					int v = refCell.getProps().getWidth().getWidth().getValue();
					char c = refCell.getProps().getWidth().getType().getValue();
					int t = refCell.getProps().getWidth().getWidthTwips();
					refCell.assign(refCell2, false, true);
					refCell.getProps().getWidth().getWidth().setValue(v);
					refCell.getProps().getWidth().getType().setValue(c);
					refCell.getProps().getWidth().setWidthTwips(t);
				}
			}
			ElementTable table = elementTable.getCurrentTable();
			ElementRow row = table.getLastRow();

			// One cell means the row was just started, so take the collected row's properties.
			// Table properties are taken only while the table has just this one row.
			if (row.getNumCells() == 1)
			{
				ElementRow refRow2 = curData.getRowAt(count);
				row.assign(refRow2, false, false);
				//only reset the table if this is its first row
				if (table.getNumRows() == 1)
				{
					table.assign(curData.getTableAt(count), false);
				}
			}
			// nextEl is never null here, because of the return above. A paragraph is opened unless
			// the next source element is itself a paragraph.
			if ((nextEl == null) || (nextEl.getType() != 6))
			{
				appendElement(saveItem, saveElementPara.duplicate(1, 0), false);
				appendElement(saveItem, saveChars.duplicate(1, 0), false);
				el = elementTable.getCurrent();
			}
			if (refCell.isFirstVertMerged())
				registerMergedCell(refCell, saveItem);
		}
		if (el instanceof ElementChar)
		{
			//restore the character properties
			if (!el.equals(saveChars))
			{
				appendElement(saveItem, saveChars.duplicate(3, 0), false);
			}
		}
		else if ((el.getType() != 6) &&
			(el.getType() != 15) &&
			!elementBuilder.getFormat().getChar().equals(saveChars))
		{
			if (elementTable.getOpenPara() instanceof ElementPara)
			{
				appendElement(saveItem, saveChars.duplicate(3, 0), false);
			}
		}
		// A pseudo end is set only when no paragraph is left open.
		if (endPara && (elementTable.getOpenPara() == null))
			elementTable.setPseudoEnd(true);
		// The source just passed a paragraph start that is not empty. If the output's current
		// element is that paragraph but it is not marked open, mark it open.
		if ((saveItem.getCurrent() instanceof ElementPara) && (elementTable.getOpenPara() == null) && !(saveItem.peek() instanceof ElementParaEnd)
				&& (elementTable.getCurrent() instanceof ElementPara))
		{
			elementTable.setOpenPara(elementTable.getCurrent());
			elementTable.setPseudoEnd(false);
		}
	}
	
   /**
    * Register the given cell under the reference id of the source cell at the iterator's
    * current table position, as the first cell of a vertical merge.
    * @param refCell the copied first cell of the merge
    * @param saveItem the current position in the source
    */
	private void registerMergedCell(ElementCell refCell, BodyIterator saveItem)
	{
	    assert refCell.isFirstVertMerged() : refCell;
       // Look up the source cell at the iterator's innermost table position. Its id must already
       // be in the map from copyCell. Re-pointing it here makes later child cells merge into the
       // reused cell instead of the earlier copy.
       int ind = saveItem.getTableIndex(saveItem.getTableDepth());
       int tableCount = saveItem.getTableDepth();
       assert tableCount > 0 : tableCount;
       int row = saveItem.getRowIndex(ind);
       int cell = saveItem.getCellIndex(ind);
	    ElementTable table = saveItem.getTable(ind);
	    assert table != null : ind;
       ElementRow tempRow = table.getRow(row);
	    assert tempRow != null : row;
       ElementCell rect = tempRow.getCell(cell);
       assert rect != null : cell;
       int old = rect.getReferenceId();
       assert mergedCells.containsKey(old);
       mergedCells.put(old, refCell);
	}

	/**
	 * Determine if there are complete cells/tables in the saved items (curData) yet to be merged
	 * back given the current state (tableState). Remove them so the caller can just process
	 * what remains in saveItem.
	 *
	 * @param tableState the table/cell/row table state at the current position in the document
	 * @param curData data about tables, etc collected (copied) so far
	 * @param saveItem the rest of the document to process
	 */
	private void clearUnmatched(net.evsavo.document.ElementTable2 tableState, net.evsavo.document.ElementTable2 curData, BodyIterator saveItem)
	{
		matchTableDepth(tableState, curData.getTableDepth());

		// Each pass reopens one table level of the output, until it is as deep as the collected
		// data or a condition below stops it.
		while (tableState.getTableDepth() < curData.getTableDepth())
		{
			Element el = tableState.getCurrent();
			if (el == null)
			{
				Checks.trap();
				break;
			}
			// On character properties, the current table can only be reopened if it is followed by
			// an empty trailing paragraph. That paragraph and the cell are then closed.
			if (el instanceof ElementChar)
			{
				//the last element in the table should be a para
				Body body = tableState.getBodyAt(tableState.getDepth() -2);
				if (body.size() < 2)
				{
					Checks.trap();
					break;
				}
				if (!(body.getLast() instanceof ElementPara))
				{
					Checks.trap();
					break;
				}
				el = (Element)body.get(body.size() -2);
				if (!(el instanceof ElementTable))
					break;
				if (!((ElementPara)body.getLast()).isEmpty())
				{
					Checks.check(tableState.isComplete());
					break;
				}
				tableState.closePara();
				tableState.closeCell();		//close cell
			}
			if (el.getType() != 15)
				break;

			ElementTable et = (ElementTable)el;
			ElementRow row = et.getLastRow();

			//only continue if the collected row at this table level is this table's last row
			Checks.check(curData.getRowAt(curData.getTableIndex(tableState.getTableDepth())).getReferenceId() != curData.getRowAt(tableState.getDepth()).getReferenceId());
			// Reopen only when the collected row at this table level is this table's last row.
			if (!curData.getRowAt(curData.getTableIndex(tableState.getTableDepth())).equals(row))
				break;
			// reopen the table with a copy of its last row and that row's first cell
			tableState.reopenTable(et);
			tableState.add(row.duplicate(3, 0));
			ElementCell lastCell = row.getCell(0);
			tableState.add(copyCell(lastCell, true));
			Checks.check(tableState.getCurrent().getType() == 15);
		}

		// Any table levels still missing are rebuilt from the source position.
		closeRows(tableState, curData, saveItem);
	}

	/**
	 * Determine if there are any rows at end of saveItem yet to be closed (end-row) given the current state.
	 * Close them and leave off just before last saveItem's cell's last para.
	 *
	 * @param tableState the table/cell/row table state at the current position in the document
	 * @param curData data about tables, etc collected (copied) so far
	 * @param saveItem the rest of the source to process
	 */
	private void closeRows(net.evsavo.document.ElementTable2 tableState, net.evsavo.document.ElementTable2 curData, BodyIterator saveItem)
	{
		//close the open paragraph before adding rows
		if ((tableState.getTableDepth() < curData.getTableDepth()) && (tableState.getOpenPara() != null))
			tableState.closePara();

		while (tableState.getTableDepth() < curData.getTableDepth())
		{
			// Each missing level adds copies of the table, row and cell at the source position one
			// level deeper than the output.
			int index = saveItem.getTableIndex(tableState.getTableDepth() + 1);
			tableState.add(saveItem.getTable(index).duplicate(3, 0));
			tableState.add(saveItem.getRow(index).duplicate(3, 0));
			ElementCell el = saveItem.getCell(index);
			tableState.add(copyCell(el, true));

			//add the cell's last paragraph and its last character properties
			ListIterator li = el.getBody().listIterator(el.getBody().size());
			boolean endFound = false;
			while (li.hasPrevious() && !endFound)
			{
				Element item = (Element)li.previous();
				switch (item.getType())
				{
					case 6:
						tableState.add(item.duplicate(3, 0));
						ListIterator li2 = ((ElementPara)item).getElementBody().listIterator(((ElementPara)item).getElementBody().size());
						boolean charFound = false;
						while (li2.hasPrevious())
						{
							Element item2 = (Element)li2.previous();
							if (item2 instanceof ElementChar)
							{
								tableState.add(item2.duplicate(3, 0));
								charFound = true;
								break;
							}
						}
						AssertException._assert(charFound);
						endFound = true;
						break;
				}
			}
		}
	}

}
