package net.evsavo.xmlreport;

import engine.DataSourceRegistry;
import engine.ElementBuilder;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementWriter;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Checks;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.macro.IMacroState;
import table.CellIterator;
import table.CellRange;
import table.ColumnMajorCellIterator;
import table.IterationBinding;
import table.RowMajorCellIterator;
import table.TableCell;
import table.TableContext;
import table.TagAnchor;

import org.apache.log4j.Logger;

public class DataSourceApplier implements TagVisitor
{
	private DataSourceRegistry registry;
	private Locale locale;
	private DocHeader header;
	private ElementWriter elements;
	private static boolean sharedFlag;
	private static boolean sharedOption;
	private static boolean sharedSwitch;
	private BaseTag activeTag;
	private int defaultSetting = 96;
	private static Logger logger;
	/**
	 * SimpleDateFormat is not thread-safe; each applier has its own instance.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private int mode = DataSourceApplier.defaultMode;
	private ElementBuilder elementBuilder = new ElementBuilder();

	/*
	 * Macro state built from the current tag and the event handler.
	 */
	public static class EvsavoMacroState implements IMacroState
	{
		private EvsavoEventHandler evt;
		private int xmlType;
		private Map attributes;

		/**
		 * Create a default state.
		 * @param tag current tag. Can be null.
		 * @param evt the event handler.
		 */
		public EvsavoMacroState(BaseTag tag, EvsavoEventHandler evt)
		{
			this.evt = evt;
			this.attributes = new HashMap();
			// With a null tag, xmlType stays 0 and the attributes are an empty map.
			if (tag != null)
			{
				xmlType = tag.getXmlType();
				this.attributes = tag.getAttributes();
			}
		}

		/**
		 * The event handler.
		 * @return the event handler.
		 */
		@Override
		public EvsavoEventHandler getEventHandler()
		{
			return evt;
		}

		/**
		 * The XML type of the current tag.
		 * @return the XML type of the current tag.
		 */
		@Override
		public int getXmlType()
		{
			return xmlType;
		}

		/**
		 * The list of attributes for this tag.
		 * @return the list of attributes for this tag.
		 */
		@Override
		public Map getAttributes()
		{
			return attributes;
		}
	}

	/**
	 * Do a out tag using the specified select or value.
	 *
	 * @param query - the the select or value to be executed.
	 * @param dsId - the datasource ID to run this on.
	 * @param isQuey - if true the parameter is a query, otherwise it is a string.
	 * @return the result of the query or parsing the string.
	 * @throws net.evsavo.env.DataSourceException
	 */
	private String psuedoOut(String query, String dsId, boolean isQuey) throws DataSourceException
	{
		// An empty query returns "" without touching any data source.
		if (query.length() == 0)
			return "";
		Map map = new HashMap();
		if (isQuey)
			map.put("select", query);
		else
			map.put("value", query);
		if (dsId.length() > 0)
			map.put("datasource", dsId);

		try {
			OutTag tag = new OutTag(map, true, false);
			EvsavoMacroState state = newMacroState();
			// The query runs with the default locale, while the result is formatted with this
			// applier's locale.
			Object val = registry.forDatasource(dsId).getOut(tag, registry.getContext(), Locale.getDefault(), state);
			releaseMacroState(state);
			String str;
			// Dates use the fixed pattern of dateFormat; any other value uses toString.
			if (val instanceof Date)
				str = dateFormat.format((Date) val);
			else
				str = val.toString();

			if (str != null)
				str = tag.formatText(str, null, locale, false, false).getText();
			return str;
		} catch (TagException e) {
			logger.warn("psuedoOut", e);
			// Tag errors are logged and rethrown as a DataSourceException.
			throw new DataSourceException(e.getMessage(), e, 0);
		}
	}

	/**
	 * Expand a table holding foreach tags into the output table.
	 *
	 * @param forTag the foreach tag we are expanding.
	 * @param tbody the part of the body used for the table.
	 * @param tableContext the context of the table
	 * @return the portion of the document left to process.
	 */
	private BodyIterator expandTable(ForEachTag forTag, BodyIterator tbody, TableContext tableContext) throws TagException,
			DataSourceException, IOException, TemplateParseException, OutputLimitationException
	{

		ElementTable table = elements.getTable();
		table.deleteRows(0, table.getNumRows()); // delete the entire body part - simplest way to clear.

		CellIterator tableIter = new RowMajorCellIterator(tableContext.grid);
		IterationBinding binding = new IterationBinding(tableIter, null, -1, -1);
		while (tableIter.hasNext())
		{
			// expandCell may run a whole foreach region and return an iterator already past it, so
			// the loop must continue from the returned iterator.
			binding = expandCell(tbody, binding, tableContext);
			tableIter = binding.iterator;
		}

		// now add extra cells to make sure all rows are same width
		int llen = table.getRow(0).getTrueNumCells();
		for (int lpy = 1; lpy < table.getNumRows(); lpy++)
			while (table.getRow(lpy).getTrueNumCells() < llen) {
				elements.startCell(lpy, -1);
				elementBuilder.state().reset();
				Checks.check();
				// Each padding cell copies the row's last cell, so the padding repeats its format.
				ElementCell cell = new ElementCell(table.getRow(lpy).getCell(table.getRow(lpy).getNumCells() - 1), false, true);
				elements.add(cell);
			}

		// Excel templates return right after the type-2 tag at the foreach's level, or at the end
		// of the body. No table end is written and the body is not finished.
		if (header.isExcelTemplate())
		{
			// look for the tag of type 2 at the same level as the foreach.
			Element paraElement = null, charElement = null;
			while (tbody.hasNext())
			{
				Element element = tbody.next();
				if (element instanceof ElementPara)
					paraElement = element;
				else if (element instanceof ElementChar)
					charElement = element;
				else
				{
					BaseTag tag = null;
					if (element instanceof BaseTag)
						tag = (BaseTag) element;
					if (element instanceof TagHolder)
						tag = ((TagHolder) element).getTag();

					if ((tag != null) && (tag.getXmlType() == 2) && (tag.getLevel() == forTag.getLevel()))
					{
						// The paragraph and character are re-emitted only when both were seen and
						// the output is behind the body position.
						if ((tbody.position() > elements.count()) && (tbody.element() != null) && (paraElement != null) && (charElement != null))
						{
							if (elements.last() instanceof ElementPara)
								elements.replaceLast(elements.last());
							else {
								elements.add(paraElement.duplicate(1, 0));
								elements.add(charElement.duplicate(1, 0));
							}
						}
						break;
					}
				}
			}
			return tbody;
		}

		// The trailing paragraph is closed before the table end is added.
		if (elements.lastElement() instanceof ElementPara)
			elements.replaceLast(new ElementParaEnd((ElementPara) elements.lastElement()));
		elements.add(new ElementTableEnd(table));

		// Whatever remains of the table body was consumed by the expansion and is skipped.
		while (!tbody.atEnd())
			tbody.next();
		return tbody.finish();
	}

	/**
	 * Copy the next cell of the table to the output and expand any foreach it holds.
	 *
	 * @param tbody the part of the body used for the table.
	 * @param binding the current CellIterator bound with its output position.
	 * @param tableContext the context of the table
	 * @return a IterationBinding containing the CellIterator, document, and cell size pointing to the current
	 * cell
	 */
	private IterationBinding expandCell(BodyIterator tbody, IterationBinding binding, TableContext tableContext)
			throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
	{
		int lastRow = 0;
		// Before the first cell the iterator has no current cell, so lastRow stays 0.
		if (binding.iterator.row != -1)
			lastRow = binding.iterator.currentCell().row;
		TableCell nextPos = (TableCell) binding.iterator.next();
		int row = nextPos.row, col = nextPos.col;
		ElementTable table = tbody.nextTable();
		ElementTable table2 = elements.getTable();
		ElementList query = tableContext.query;
		CellIterator iter = binding.iterator;
		Boolean[] flags = tableContext.flags;
		TableCell[][] grid = tableContext.grid;
		
		// The binding's startIndex and endIndex act here as the output row and column. The first
		// cell gets (0,0). A change of template row moves to the next output row at column 0, and
		// another cell in the same row moves one column right. So template cells (0,0),(0,1),(1,0)
		// land at (0,0),(0,1),(1,0).
		if (binding.startIndex == -1) {
			binding.endIndex = 0;
			binding.startIndex = 0;
		} else if (lastRow != row) {
			binding.startIndex++;
			binding.endIndex = 0;
		} else
			binding.endIndex++;

		if (!flags[row])
		{
			if (binding.startIndex >= table2.getNumRows())
				addRow(table, row);
			copyCell(grid, row, col, binding.startIndex, binding.endIndex, false, true);
		}
		BodyIterator body = new BodyIterator(grid[row][col].dataset);
		while (body.hasNext())
		{
			Element element = body.current();
			if (element instanceof ForEachTag)
			{
				// The foreach consumes the rest of this cell and possibly later cells. The
				// returned binding replaces the caller's so iteration resumes where the region
				// ended.
				binding = expandForEachCell(tbody, grid, iter, body, query, body, flags);
				if (body.hasNext())
					body.next();
				break;
			}
			body.next();
			// accept returns the position to continue from, since a tag may consume following
			// elements.
			if (!flags[row])
				body = element.accept(this, body, 0);
		}
		// mark this cell as processed.
		grid[row][col].done = true;
		return binding;
	}

	/**
	 * Expand the foreach at body, then any further foreach that follows its end.
	 *
	 * @param tbody the part of the body used for the table.
	 * @param grid the cells of the template table.
	 * @param iter the current CellIterator.
	 * @param body the position within body at the foreach.
	 * @param query the foreach regions of the table.
	 * @param startIter the position within body that corresponds to the current cell.
	 * @param flags per row, true if the row is not copied.
	 * @return a IterationBinding containing the CellIterator, document, and cell size pointing to the current
	 * cell
	 */
	private IterationBinding expandForEachCell(BodyIterator tbody, TableCell[][] grid, CellIterator iter, BodyIterator body,
										ElementList query, BodyIterator startIter, Boolean[] flags) throws
			TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
	{
		IterationBinding binding = expandForEach(tbody, grid, iter, body, query, flags);
		iter = binding.iterator;
		BodyIterator tbody2 = binding.document;
		BodyIterator body2 = tbody2.fork();
		// After one foreach ends, another foreach in the same cell chains recursively. Other
		// elements are output unless their row is flagged.
		while (body2.hasNext())
		{
			Element element = body2.current();
			if (element instanceof ForEachTag)
			{
				binding = expandForEachCell(tbody, grid, iter, body2, query, tbody2, flags);
				break;
			}
			body2.next();
			if (!flags[iter.row])
				body2 = element.accept(this, body2, 0);
		}
		return binding;
	}

	/**
	 * Expand the table once for each record in the cursor.
	 *
	 * @param tbody the part of the body used for the table.
	 * @param grid the cells of the template table.
	 * @param iter the current CellIterator.
	 * @param startIter the position within body at the foreach.
	 * @param query the foreach regions of the table.
	 * @param flags per row, true if the row is not copied.
	 * @return a IterationBinding containing the CellIterator, document, and cell size pointing to the current
	 * cell
	 */
	private IterationBinding expandForEach(BodyIterator tbody, TableCell[][] grid, CellIterator iter,
									  BodyIterator startIter, ElementList query, Boolean[] flags) throws TagException, DataSourceException,
			IOException, TemplateParseException, OutputLimitationException
	{
		ForEachTag forEachTag = (ForEachTag) startIter.current();
		if ((tbody == null) || (grid == null) || (iter == null) || (startIter == null) || (query == null))
		{
			throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.", 0);
		}
		if (!(startIter.current() instanceof ForEachTag))
			throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", forEachTag);
		BodyIterator endIter = null;
		CellIterator endCurrent = null;

		ElementTable table = tbody.nextTable();
		ElementTable table2 = elements.getTable();

		// Consumes the foreach, so startIter now points at its first body element; each fork
		// replays the body from there.
		ForEachTag tag = (ForEachTag) startIter.next();
		boolean isRow = true;
		// Only order="column" selects column order and only block="true" selects block mode; any
		// other value keeps the default.
		if ((tag.getAttributes().get("order") != null) && (tag.getAttributes().get("order").equals("column")))
			isRow = false;
		boolean isBlock = false;
		if ((tag.getAttributes().get("block") != null) && (tag.getAttributes().get("block").equals("true")))
			isBlock = true;
		TagAnchor endPos = null;
		// The region whose start tag is this tag gives the cell holding the matching closing tag.
		for (int lpc = 0; lpc < query.size(); lpc++)
		{
			CellRange region = (CellRange) query.get(lpc);
			if (region.start.tag.equals(tag))
			{
				endPos = region.end;
				break;
			}
		}
		if (endPos == null)
			throw new TagException(13, "Expected </wr:foreach> for table expansion not found.", tag);

		ElementPara para = elementBuilder.state().paragraph();
		ElementChar charE = elementBuilder.state().character();
		int row = iter.currentCell().row, col = iter.currentCell().col;
		// remember initial row/col so we know where to start the first new row/col.
		int rowInit = elements.rowStart(elements.currentRow());
		int colInit = table2.getRow(rowInit).getNumCells() - 1;
		int rowTrack = rowInit, colTrack = colInit;// these will be set by the sub-table.
		DataSourceIterator it = registry.forDatasource(tag.getDatasource()).iterator(tag, registry.getContext());
		// With no records nothing is written. The result points at the cell holding the closing
		// tag, with its body positioned just past EndForEachTag, and rowTrack/colTrack unchanged.
		if (!it.hasNext())
		{
			it.close();
			CellIterator endIter2 = iter.snapshot();
			endIter2.row = endPos.row;
			endIter2.col = endPos.col;
			endIter = new BodyIterator(grid[endPos.row][endPos.col].dataset);
			while (endIter.hasNext())
			{
				Element field2 = (Element) endIter.next();
				if (field2 instanceof EndForEachTag)
					break;
			}
			return new IterationBinding(endIter2, endIter, rowTrack, colTrack);
		}

			
		// The first record writes into the cell the caller already started; only later records
		// copy a new cell.
		boolean first = true;// so doesn't add a row if it is first one
		// Paired with end() after the record loop.
		elementBuilder.start(tag, false, false);
		while (it.hasNext())
		{
			DataSourceNode node = (DataSourceNode) it.next();
			// Each record is attached for the loop's body and released, with its node closed,
			// before the next record.
			registry.attach(node, tag.getDatasource());
			// When the foreach opens and closes in the same cell, each record replays the body
			// inside that one cell. No new cell or row is started and onNextRecord is not called.
			// endIter ends up just after the closing tag.
			if ((row == endPos.row) && (col == endPos.col))
			{
				BodyIterator start2 = startIter.fork();
				while (start2.hasNext())
				{
					Element field2 = start2.current();
					if (field2 instanceof ForEachTag)
					{
						IterationBinding result = expandForEach(tbody, grid, iter, start2, query, flags);
						start2 = result.document;
						continue;
					} 
					if (field2 instanceof EndForEachTag)
					{
						start2.next();
						endIter = start2.fork();
						endCurrent = iter;
						break;
					}
					start2.next();
					if (!flags[iter.row])
						start2 = field2.accept(this, start2, 0);
				}
				registry.release();
				node.close();
				continue;
			}
			onNextRecord();

			if (first)
				first = false;
			else {
				// Row order starts each further record on a new output row back at colInit; column
				// order stays on rowInit and moves one column right. With rowInit 2, colInit 1 and
				// three records, row order fills (2,1),(3,1),(4,1) and column order fills
				// (2,1),(2,2),(2,3).
				if (isRow)
				{
					colTrack = colInit;
					rowTrack++;
					if ((rowTrack >= table2.getNumRows()) && (!flags[iter.row]))
						addRow(table, row);
				} else {
					rowTrack = rowInit;
					colTrack++;
				}
				if (!flags[iter.row])
				{
					copyCell(grid, row, col, rowTrack, colTrack, isBlock, isRow);
					elements.add(para.duplicate(1, 0));
					elements.add(charE.duplicate(3, 0));
				}
			}

			BodyIterator delegate = startIter.fork();
			while (delegate.hasNext())
			{
				Element field2 = delegate.current();
				if (field2 instanceof ForEachTag)
				{
					// The nested expansion gets a snapshot so it cannot move this record's
					// iterator.
					IterationBinding binding = expandForEach(tbody, grid, iter.snapshot(), delegate.fork(), query, flags);
					delegate = binding.document;
					continue;
				}
				delegate.next();
				if (!flags[iter.row])
					delegate = field2.accept(this, delegate, 0);
			}



			grid[row][col].done = true;

			// now handle the rest of the foreach region, by column if isBlock is true
			CellIterator iter2 = iter.snapshot();
			if (isBlock)
			{
				iter2 = new ColumnMajorCellIterator(iter.cells, iter.row, iter.col, endPos.row, endPos.col);
				iter2.row = iter.row;
				iter2.col = iter.col;
			}
			boolean stop = false; // stops the outer loop from the inner loops
			while (iter2.hasNext() && !stop)
			{
				int lpt = iter2.currentCell().row, ltu = iter2.currentCell().col;
				TableCell nextPos = (TableCell) iter2.next();
				int row2 = nextPos.row, col2 = nextPos.col;
				grid[nextPos.row][nextPos.col].done = true;
				if (!flags[iter2.row])
				{
					// The output position moves by the same step as the template position. A
					// row-major wrap from (3,4) to (4,0) adds 1 to rowTrack and -4 to colTrack.
					// Rows whose flag is set do not move it.
					rowTrack += row2 - lpt;
					colTrack += col2 - ltu;
				}
				// On the cell holding the closing tag, output stops at EndForEachTag. endIter
				// keeps the position after it for the caller.
				boolean hitLastCell = (row2 == endPos.row) && (col2 == endPos.col);
				if (hitLastCell)
				{
					if (!flags[iter2.row])
					{
						if (rowTrack >= table2.getNumRows())
							addRow(table, row2);
						copyCell(grid, row2, col2, rowTrack, colTrack, isBlock, isRow);
					}
					BodyIterator start2 = new BodyIterator(grid[nextPos.row][nextPos.col].dataset);
					while (start2.hasNext())
					{
						Element field2 = (Element) start2.next();
						if (field2 instanceof EndForEachTag)
						{
							endIter = start2.fork();
							endCurrent = iter2.snapshot();
							stop = true;
							break;
						}
						if (!flags[iter2.row])
							start2 = field2.accept(this, start2, 0);
					}
					continue;
				}
				// A null document marks that this cell held no nested foreach.
				IterationBinding binding = new IterationBinding(iter, null, -1, -1);
				if (!flags[iter2.row])
				{
					if (rowTrack >= table2.getNumRows())
						addRow(table, row2);
					copyCell(grid, row2, col2, rowTrack, colTrack, isBlock, isRow);
				}
				BodyIterator start2 = new BodyIterator(grid[row2][col2].dataset);
				while (start2.hasNext())
				{
					if (start2.current() instanceof ForEachTag)
					{
						// A foreach in a middle cell gets its own row-major iterator starting at
						// that cell.
						CellIterator internal = new RowMajorCellIterator(grid, row2, col2, -1, -1);
						internal.next();
						binding = expandForEach(tbody, grid, internal, start2, query, flags);
						break;
					}
					Element field2 = start2.next();
					if (!flags[iter2.row])
						start2 = field2.accept(this, start2, 0);
				}
				CellIterator nestedIter = binding.iterator;
				BodyIterator start3 = binding.document;
				if (start3 == null)
					continue;
				// The outer scan resumes from where the nested expansion stopped, at its output
				// position. The rest of that cell is output until the outer closing tag is met.
				iter2 = nestedIter;
				rowTrack = binding.startIndex;
				colTrack = binding.endIndex;
				start2 = start3.fork();
				while (start2.hasNext())
				{
					Element field2 = start2.next();
					if (field2 instanceof EndForEachTag)
					{
						endIter = start2.fork();
						endCurrent = iter2.snapshot();
						stop = true;
						break;
					}
					if (!flags[iter2.row])
						start2 = field2.accept(this, start2, 0);
				}
			}
			registry.release();
			node.close();
		}
		elementBuilder.end();
		// if endPos == null never got here

		// if endIter == null never found the end of a nested table
		if ((endIter == null) || (endCurrent == null))
			throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", tag);

		// in block mode, fill the rows added by the expansion up to the width of its first row
		if (isBlock)
		{
			CellIterator iter2 = new ColumnMajorCellIterator(iter.cells, iter.row, iter.col, endPos.row, endPos.col);
			int cellCount = table2.getRow(rowInit).getNumCells();
			for (int lpr = rowInit; lpr < table2.getNumRows(); lpr++)
				while (table2.getRow(lpr).getNumCells() < cellCount)
				{
					// The region's cells are reused cyclically until each row matches the width of
					// rowInit.
					if (!iter2.hasNext())
						iter2.reset();
					iter2.next();
					adjustBlockCell(grid, iter2, lpr, colInit, isRow);
				}
		}

		// in block mode, finish the text after the foreach and process the cells to the right of its region
		if (isBlock)
		{
			if ((endIter.element() instanceof ElementPara) && !(elements.lastElement() instanceof ElementPara)
					&& (elements.last() instanceof ElementPara))
			{
				elements.replaceLast(elements.last());
				elements.setParagraphOpen(false);
			} else
				elements.setParagraphOpen(true);
			while (endIter.hasNext())
			{
				Element field2 = endIter.next();
				if (!flags[iter.row])
					endIter = field2.accept(this, endIter, 0);
			}
			// Cells to the right of the region, in the region's rows, are appended to the end of
			// output rows. The output row starts at rowInit and advances when the template row
			// changes. This runs only if such columns exist.
			col = endPos.col + 1;
			int endRow = endPos.row, endCol = grid[endPos.row].length - 1;
			if (col < grid[row].length)
			{
				int lpz = rowInit;
				CellIterator iter2 = new ColumnMajorCellIterator(grid, row, col, endRow, endCol);
				if (iter2.hasNext())
				{
					TableCell nextPos = (TableCell) iter2.next();
					if (!nextPos.done)
					{
						copyCell(grid, iter2.row, iter2.col, lpz, table2.getRow(lpz).getNumCells(), isBlock, isRow);
						BodyIterator start2 = new BodyIterator(grid[iter2.row][iter2.col].dataset);
						while (start2.hasNext())
						{
							Element field2 = start2.current();
							if (field2 instanceof ForEachTag)
							{
								IterationBinding binding = expandForEach(tbody, grid, iter2, start2, query, flags);
								// Keep the output position of whichever nested expansion reached
								// the lowest row.
								if (binding.startIndex > rowTrack)
								{
									rowTrack = binding.startIndex;
									colTrack = binding.endIndex;
								}
								break;
							}
							start2.next();
							if (!flags[iter2.row])
								start2 = field2.accept(this, start2, 0);
						}
					}
					nextPos.done = true;
				}
				int last = 0;
				while (iter2.hasNext())
				{
					last = iter2.currentCell().row;
					TableCell nextPos = (TableCell) iter2.next();
					if (last != nextPos.row)
						lpz++;
					if (!nextPos.done)
					{
						copyCell(grid, iter2.row, iter2.col, lpz, table2.getRow(lpz).getNumCells(), true, isRow);
						BodyIterator start2 = new BodyIterator(grid[iter2.row][iter2.col].dataset);
						while (start2.hasNext())
						{
							Element field2 = start2.current();
							if (field2 instanceof ForEachTag)
							{
								IterationBinding binding = expandForEach(tbody, grid, iter2, start2, query, flags);
								if (binding.startIndex > rowTrack)
								{
									rowTrack = binding.startIndex;
									colTrack = binding.endIndex;
								}
								break;
							}
							start2.next();
							if (!flags[iter2.row])
								start2 = field2.accept(this, start2, 0);
						}
					}
					nextPos.done = true;
				}
				// Pad every output row after the first to row 0's width, cycling through the cells
				// just iterated.
				int cellCount = table2.getRow(0).getNumCells();
				for (int lpr = 1; lpr < table2.getNumRows(); lpr++)
					while (table2.getRow(lpr).getNumCells() < cellCount)
					{
						if (!iter2.hasNext())
							iter2.reset();
						iter2.next();
						copyCell(grid, iter2.row, iter2.col, lpr, table2.getRow(lpr).getNumCells(), false, isRow);
					}
			}
			// Leave the iterator on the last cell of the region's rows so the caller resumes after
			// all of them.
			iter.row = endRow;
			iter.col = endCol;
			endCurrent = iter;
		}

		return new IterationBinding(endCurrent, endIter, rowTrack, colTrack);
	}

	/**
	 * Add a copy of a template row to the output table.
	 *
	 * @param table the current table.
	 * @param row the current row we working on.
	 */
	private void addRow(ElementTable table, int row) throws IOException, DataSourceException, TagException
	{
		// Copies template row `row` of the body's table and opens the writer first if needed.
		ElementRow row2 = new ElementRow(table.getRow(row), 3, 0);
		if (!elements.isOpen())
			elements.open();
		elements.add(row2);
	}

	/**
	 * Add a copy of a template cell at the given output position, first filling any missing cells above
	 * and to the left of it.
	 *
	 * @param grid the cells of the template table.
	 * @param row the current row we working on.
	 * @param col the current col we working on.
	 * @param rowTrack the row of the table we are moving body data over to.
	 * @param colTrack the col of the table we are moving body data over to.
	 * @param isBlock <I>true</I> if the expansion is happening in block fashion vs. row/col order
	 * @param isRow <I>true</I> if the expansion is happening in row major order vs. col major
	 * @return the cell added.
	 */
	private ElementCell copyCell(TableCell[][] grid, int row, int col, int rowTrack, int colTrack, boolean isBlock,
										boolean isRow) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException
	{
		elementBuilder.state().reset();

		// fill the row above if it is narrower than this cell's column
		if (rowTrack != 0)
		{
			// Before this cell is added, the row above is filled out to this column, recursing
			// until row 0. Row order repeats the same template cell; column order uses the
			// template cell one up and one left, clamped at 0.
			int rowTemp = rowTrack - 1, colTemp = colTrack;
			ElementRow row2 = elements.getTable().getRow(rowTemp);
			if (colTemp >= row2.getTrueNumCells())
			{
				ElementCell cell;
				if (isRow)
					cell = copyCell(grid, row, col, rowTemp, colTemp, isBlock, isRow);
				else
					cell = copyCell(grid, (row > 0) ? row - 1 : 0, (col > 0) ? col - 1 : 0, rowTemp, colTemp, isBlock,
							isRow);
				ElementCellProps cell2 = cell.getProps();
				ElementCellProps spec = row2.getCell(colTemp - 1).getProps();
				if (isBlock)
				{
					Checks.check();
					cell2.getBackground().assign(spec.getBackground(), 47);
				}
			}
		}

		// fill the missing cells to the left
		if (colTrack != 0)
		{
			int rowTemp = rowTrack;
			int colTemp = colTrack - 1;
			if (colTemp >= elements.getTable().getRow(rowTemp).getNumCells())
			{
				// do for old row, and chain until have row/col sizes correct
				copyCell(grid, row, (col > 0) ? col - 1 : col, rowTemp, colTemp, isBlock, isRow);
				// Block mode fills the gap from the template cell to the left and runs its content
				// once, marking it done so it is not output again. Otherwise the gap gets an empty
				// paragraph and character.
				if (isBlock && !grid[row][(col > 0) ? col - 1 : col].done)
				{
					grid[row][(col > 0) ? col - 1 : col].done = true;
					BodyIterator body2 = new BodyIterator(grid[row][(col > 0) ? col - 1 : col].dataset);
					while (body2.hasNext())
					{
						Element field2 = body2.next();
						body2 = field2.accept(this, body2, 0);
					}
				} else {
					elements.add(elementBuilder.state().paragraph().duplicate(1, 0));
					elements.add(elementBuilder.state().character().duplicate(1, 0));
				}
			}
		}

		// add a copy of the template cell to the currently empty cell of the table.
		if (!elements.isOpen())
			elements.open();
		elements.startCell(rowTrack, -1);
		ElementCell cell = new ElementCell(grid[row][col].cell, false, true);
		elements.add(cell);
		return cell;
	}

	/**
	 * Copy the cell at the iterator's position into a row of a block expansion, offset from colInit.
	 */
	private void adjustBlockCell(TableCell[][] grid, CellIterator iter2, int lpr, int colInit, boolean isRow)
			throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException
	{
		// The column is offset from colInit by the distance from the iterator's start column. With
		// colInit 1, startCol 2 and col 3, the cell goes to column 2.
		copyCell(grid, iter2.row, iter2.col, lpr, colInit + iter2.col - iter2.startCol, false, isRow);
	}

}
