package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.Settings;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {

	private static Logger log = Logger.getLogger(ReportTagProcessor.class);

	// global config items, read once from the properties.
	private static Settings.ExpandOutMode defaultSettings = (Settings.ExpandOutMode) EvsavoProperties.getExpandOutText().getValue();
	public static boolean debugOn = (Boolean) EvsavoProperties.getIgnoreImportHeader().getValue();
	private static boolean compatMode = (Boolean) EvsavoProperties.getSelectTestClassic().getValue();
	private static boolean strictMode = (Boolean) EvsavoProperties.getUseParentFormat().getValue();

	/** maintains list of datasources available. **/
	public DataSourceRegistry dataSourceManager;

	/** list of all the data sources registered in this transaction (allows multiple). **/
	private Map<String, DataSourceProvider> dataProviders;

	/** statistics that we return in the PhoneHome data. */
	private ProcessReport.PhoneHomeStats phoneHomeStats;

	/** The body of the document we are working on. */
	private DocBody body;

	/** the number of conditionals currently in (0 if none) */
	public int conditionalCount = 0;

	/** the removeMode we are in */
	public RemoveMode removeMode;

	/** The options for removing tags with no data. */
	public enum RemoveMode {
		/** Don't change anything. */
		REMOVE_NADA,
		/** Write any tags found (if not in a loop or conditional). */
		REMOVE_NO,
		/** Remove any tags found. */
		REMOVE_YES
	}

	/** result of how we did with a binding expression the last time we instantiated it */
	public enum LinkState {
		/** the state of the binding is not currently known */
		LINK_NONE,
		/** the binding expression is linked and working (returned at least one node) */
		LINK_GOOD,
		/** the binding expression is linked but not working (returned no nodes) */
		LINK_EMPTY, }

	/** if the template specifies a limit value to be used unless overridden  */
	private static int defaultLimit = 1000;

	/** list of the valid import extensions */
	private static String[] importExtensions = { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml" };

	/** Row and cell index of the innermost table of a body. Both are -1 if not in a table. */
	private static class TableLocation {
		private int rowIndex = -1;
		private int cellIndex = -1;

		/**
		 * Uses the level of the innermost table; with no table both indexes stay -1.
		 */
		public TableLocation(DocBody body) {
			ElementTable table = body.getCurrentTable();
			if (table != null) {
				int level = table.getLevel();
				rowIndex = body.getRowIndex(level);
				cellIndex = body.getCellIndex(level);
			}
		}

		public int getRowIndex() {
			return rowIndex;
		}

		public int getCellIndex() {
			return cellIndex;
		}
	}

	/**
	 * Registers a copied cell under the reference id of the source cell the iterator is on.
	 */
	private void registerFormCell(ElementCell cell, DocIterator li) {
		assert cell.isVertMergeFirst() : cell;
		int tableIndex = li.getTableIndex(li.getTableDepth());
		int tableDepth = li.getTableDepth();
		assert tableDepth > 0 : tableDepth;
		int rowInd = li.getRowIndex(tableIndex);
		int cellInd = li.getCellIndex(tableIndex);
		ElementTable table = li.getTable(tableIndex);
		assert table != null : tableIndex;
		ElementRow row = table.getRow(rowInd);
		assert row != null : rowInd;
		ElementCell srcCell = row.getCell(cellInd);
		assert srcCell != null : cellInd;
		int refId = srcCell.getReferenceId();
		ReferenceState vmInfo = getOrAttachFormState(li);
		// Only replaces an entry that is already registered for the source cell's reference id.
		assert vmInfo.cellsByRefId.containsKey(refId);
		vmInfo.cellsByRefId.put(refId, cell);
	}

	/**
	 * Class manages the state of the cell reference ids for one level of processing.
	 */
	private static class ReferenceState {

		private Map<Integer, ElementCell> cellsByRefId = new Hashtable<>();
		private Map<Integer, ElementCell> pendingCells = new HashMap<>();
		private boolean changed;

		/** track when a cell with a referenceID we may care about is dropped */
		private void trackCell(ElementCell cell) {
			// Set for every dropped cell, including cells that are not vertically merged.
			changed = true;

			if (!cell.isVertMerged())
				// we don't care about these- only about cells that are part of a link
				return;

			if (cell.isVertMergeFirst())
				// start tracking
				pendingCells.put(cell.getReferenceId(), null);
			else {
				ElementCell destFirst = cellsByRefId.get(cell.getVertMergeFirst().getReferenceId());
				// A dropped continuation lowers its start's count; a start that is not registered
				// hits the trap.
				if (destFirst != null)
					destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
				else {
					Diagnostics.trap();
				}
			}
		}

		/** Add an outgoing link.
		 * @param srcReferenceId reference ID of source cell
		 * @param destCell destination cell
		 */
		private void linkCell(int srcReferenceId, ElementCell destCell) {
			// Only sources that trackCell marked as pending are linked; every later continuation
			// joins the cell that took the start role and adds one to its count.
			if (destCell.isVertMergeContinue() && pendingCells.containsKey(srcReferenceId)) {
				ElementCell first = pendingCells.get(srcReferenceId);
				if (first == null) {
					pendingCells.put(srcReferenceId, destCell);
					destCell.makeVertMergeFirst();
				} else {
					destCell.setVertMergeFirst(first);
					first.setVertMergeCount(first.getVertMergeCount() + 1);
				}
			}
		}

		/** Cell no longer valid (row deleted, link removed, etc). */
		private void unlinkCell(ElementCell cell) {
			// A cell that is no longer valid is no longer pending, so later continuations do not
			// link to it.
			if (pendingCells.containsKey(cell.getReferenceId())) {
				Diagnostics.trap();
				pendingCells.remove(cell.getReferenceId());
			}
		}

		/**
		 * compute all the vertical merge cells in this table.
		 *
		 * @param table top-level table to process
		 */
		private void computeVerticalMerges(ElementTable table) {
			if (table.getRowCount() == 0)
				return;

			// the last vertical merge state of each column so far.
			List<VertMergeState> listCellInfo = new ArrayList<>(table.getRow(0).getCellCount());

			for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
				ElementRow rowOn = table.getRow(indexRow);

				// index of column we are currently on
				int columnOn = rowOn.getProperties().getGridBefore();

				// loop the columns in this row
				for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
					ElementCell cellOn = rowOn.getCell(indexCell);

					// grow state array to cover this cell
					for (int index = listCellInfo.size(); index < columnOn + cellOn.getColumnSpan(); index++)
						listCellInfo.add(new VertMergeState(null, 0));

					VertMergeState vmci = listCellInfo.get(columnOn);

					if (cellOn.isVertMergeContinue()) {
						// A continuation links only to a start of the same column span; otherwise
						// the pending start is released and this cell becomes a new start.
						if (vmci.hasCell() && vmci.cell.getColumnSpan() == cellOn.getColumnSpan()) {
							// this is a link to an existing cell of the same width
							cellOn.setVertMergeFirst(vmci.cell);
							vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
						} else {
							// nope, no current linkable
							vmci.release();
							cellOn.makeVertMergeFirst(); // it is a start
							listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
						}
					} else if (cellOn.isVertMergeFirst()) {
						vmci.release();
						// A new start counts only itself; every continuation linked to it adds
						// one, so a count of 2 or more means a real vertical merge.
						cellOn.setVertMergeCount(1);
						listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
					} else {
						// not in vertical merges, just drop
						vmci.release();
					}

					// release the other columns this cell spans
					for (int index = 1; index < cellOn.getColumnSpan(); index++)
						listCellInfo.get(columnOn + index).release();

					columnOn += cellOn.getColumnSpan(); // update index into original grid
				}
			}

			// now release everything that is left hanging
			for (VertMergeState vmci : listCellInfo)
				vmci.release();
		}

	}

	/**
	 * Class maintains state regarding a column as we iterate down it, to link the column up
	 * accordingly.
	 */
	private static class VertMergeState {

		ElementCell cell;
		int rowIndex; // index into doc table rows array

		public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
			this.cell = firstVertParent;
			this.rowIndex = firstVertRowIndex;
		}

		public boolean hasCell() {
			return (cell != null);
		}

		/** we are through this position */
		public void release() {
			// A start cell that gained no continuation (count below 2) is not really merged, so
			// its merge flag is cleared when its column is released.
			if (cell != null && cell.getVertMergeCount() < 2)
				cell.clearVertMerge();

			cell = null;
		}

	}

	/**
	 * Brings start to the table depth of match, copying the tables, rows and cells it needs.
	 */
	private void synchronizeStart(DocBody start, DocBody match, DocIterator li) {
		trimToDepth(start, match.getTableDepth());
		while (start.getTableDepth() < match.getTableDepth()) {
			Element elem = start.getLastElement();
			if (elem == null) {
				Diagnostics.trap();
				break;
			}

			if (elem instanceof ElementChar) {
				// we may be at the start of a cell, go back one more
				// and see if we have an empty paragraph as well
				ListBody body = start.getList(start.getListDepth() - 2);
				// There must be at least two elements, a table followed by the paragraph that
				// comes after it.
				if (body.size() < 2)
					break;
				if (!(body.lastElement() instanceof ElementPara)) {
					Diagnostics.trap();
					break;
				}
				elem = (Element) body.get(body.size() - 2);
				if (!(elem instanceof ElementTable))
					break;
				if (!(((ElementPara) body.lastElement()).isEmpty())) {
					Diagnostics.trap(start.getPosition());
					break;
				}
				// Steps back out of the empty paragraph so the table before it becomes the current
				// element.
				start.pop();
				start.popList();
			}

			// Only type 15 goes on, because the element is cast to ElementTable next; any other
			// type stops the loop.
			if (elem.getType() != 15)
				break; // not a table, so failed
			ElementTable table = (ElementTable) elem;
			if (!table.isOpen())
				break;

			ElementRow row = table.getLastRow(); // row we start in

			// get matching table and row in original document body
			int depth = start.getTableDepth();
			// At depth 0 the index falls back to the innermost table of match.
			int index = (depth > 0) ? match.getTableIndex(depth) : match.getTableIndex(match.getTableDepth());
			// Stops when the matching table is closed or its row differs from the row start ends
			// in.
			if (!(match.getTable(index)).isOpen()
					|| !match.getRow(index).equals(row))
				break; // not in the matching table, bail!

			// make copy of start of cell (copy row and cell at base level)
			start.push(table);
			ElementRow startRow = li.getRow(index);
			start.push(startRow.copy(3, 0));
			ElementCell cell = startRow.getCell(0);
			ElementCell newCell = copyCell(li, cell, true);
			start.push(newCell);
			Diagnostics.trap(start.getLastElement().getType() == 15);
		}

		// Any levels the loop did not build, including those left after a break, are built here
		// from the iterator.
		extendToDepth(start, match, li);
	}

	/** extend the adjustee body until it has all the tables of the desired body.
	 *
	 * @param adjustee body of copy document we need to adjust
	 * @param desired body of original document we need to match
	 */
	private void extendToDepth( DocBody adjustee, DocBody desired, DocIterator li) {

		while (adjustee.getTableDepth() < desired.getTableDepth()) {
			// end existing paragraph
			if (adjustee.getCurrentElement() != null)
				adjustee.pop();

			// build next level. get matching cell and row in original document body
			int depth = li.getTableIndex(adjustee.getTableDepth()+1);

			// copy table and row
			ElementTable table = li.getTable(depth);
			adjustee.push( (Element) table.copy(3, 0) );
			ElementRow rowSrc = li.getRow(depth);

			adjustee.push( rowSrc.copy(3, 0) );

			// copy the table cell
			ElementCell cell = li.getCell(depth);
			adjustee.push( copyCell(li, cell, true) );

			// need to find the last paragraph and the last character in it
			boolean addedPara = false;
			// Walks the cell's children backwards so the last paragraph (type 6, cast to
			// ElementPara) is copied together with its last character.
			ListIterator liCell = cell.getChildren().listIterator(cell.getChildren().size());
			while (liCell.hasPrevious() && !addedPara) {
				Element elem = (Element) liCell.previous();
				switch (elem.getType()) {
					case 6:
						adjustee.push( elem.duplicate(3, 0) );

						// go back until a character
						ListIterator liBody = ((ElementPara)elem).getContents().listIterator(((ElementPara)elem).getContents().size());
						boolean foundChar = false;
						while (liBody.hasPrevious()) {
							Element elemBody = (Element) liBody.previous();
							if (elemBody instanceof ElementChar) {
								adjustee.push( elemBody.duplicate(3, 0) );
								foundChar = true;
								break;
							}
						}
						// The copied paragraph must end up holding a character, so the body has a
						// current character inside the new cell.
						AssertException._assert(foundChar);                                 // paragraph doesn't have character to find!

						addedPara = true;
						break;
				}
			}
		}
	}

	/** drop tables from the body until it is at the desired table depth
	 *
	 * @param adjustee the DocBody we are trimming.
	 * @param desiredDepth the number of tables we should have.
	 */
	private void trimToDepth(DocBody adjustee, int desiredDepth) {
		// Closes the open element once before any table level is dropped.
		if (adjustee.getTableDepth() > desiredDepth && adjustee.getCurrentElement() != null)
			adjustee.pop();

		while (adjustee.getTableDepth() > desiredDepth) {
			ElementTable table = adjustee.getLastTable();
			if (table == null) {
				Diagnostics.trap();
				return;
			}

			// drop the last cell if it is empty
			ElementRow row = table.getLastRow();
			// A trailing cell is removed only when it is empty; if that leaves the row with no
			// cells, the row goes too.
			if (row.getLastCell().isEmpty(true))
				row.removeCells(row.getCellCount() - 1, 1);
			// drop the row if it has no cells left
			if (row.getCellCount() == 0)
				table.removeRows(table.getRowCount() - 1, 1);
			else if (table.getRowCount() > 1) {
				// Example: a table 9000 twips wide with cells totalling 6000 gets 3000 twips after
				// the row; a negative remainder is clamped to 0.
				int cellWidth = 0;
				for (int ind = 0; ind < row.getCellCount(); ind++)
					cellWidth += row.getCell(ind).getWidth().getTwips();

				// fill the rest of the table width after the cells
				int twipsAfter = table.getWidth().getTwips() - cellWidth;
				row.getProperties().setTwipsAfter(twipsAfter < 0 ? 0 : twipsAfter);

				// number of grid columns the cells cover
				int numCells = 0;
				// Subtracts grid column widths until the cell width is used up, so a column only
				// partly covered still counts. Cells of 5000 twips over 2000-twip columns cover 3
				// columns.
				for (int ind = 0; ind < table.getGridColumnCount()
						&& cellWidth > 0; ind++) {
					cellWidth -= table.getGridColumn(ind).getWidth();
					numCells++;
				}
				row.getProperties().setGridAfter(table.getGridColumnCount() - numCells);
			}

			// drop back a level
			adjustee.pop();

			// remove a table left with no rows
			if (table.getRowCount() == 0) {
				ListBody body = adjustee.getCurrentList();

				// The table is removed only if it is still the last element of the enclosing list
				// and has no rows.
				if (body.lastElement().getType() == 15
						&& ((ElementTable)body.lastElement()).getRowCount() == 0) {
					body.removeLastElement();
					if (body.size() > 0) {
						// Re-enters the element that is now last, not at its end, so output
						// continues inside it.
						adjustee.pushExisting(body.lastElement());
						adjustee.setAtEnd(false);
					}
				}
			}
		}
	}

	/**
	 * Handles the next element of the iterator.
	 *
	 * @param li the doc we are working on
	 * @return true if the body was moved past an empty paragraph, false otherwise.
	 */
	private boolean tryAdvance(DocIterator li) {

		if (!li.hasNext())
			return false;

		return handleNextElement(li, li.nextElement());
	}

	/**
	 * handle the next element in the stream.
	 *
	 * @return true if the body was moved past an empty paragraph, false otherwise.
	 */
	private boolean handleNextElement(DocIterator li, Element nextElem) {

		switch (nextElem.getType()) {

			case 2:
			case 6:
			case 15:
			case 16:
			case 19:
			case 35:
				// Only an empty current paragraph may be dropped; otherwise the body is left
				// unchanged.
				if (!(body.getCurrentElement() instanceof ElementPara)
						|| !((ElementPara)body.getCurrentElement()).isEmpty())
					return false;

				// Deeper than two levels, when the next element is not type 6, only type 35 may go
				// on.
				if (li.getDepth() > 2 && (((ElementPara)body.getCurrentElement()).isEmpty() && nextElem.getType() != 6)) {
					if (nextElem.getType() != 35) {
						Diagnostics.trap();
						return false;
					}

					// If the next element one level up is not a paragraph, the empty paragraph is
					// kept when the parent list is empty or holds only one non-paragraph or empty
					// paragraph.
					Element elemNextUpOne = li.getLevel(li.getDepth() - 2).peekNext();
					if (!(elemNextUpOne instanceof ElementPara)) {
						ListBody bodyUpOne = body.getList(body.getListDepth() - 2);
						if (bodyUpOne.size() == 0) {
							Diagnostics.trap();
							return false;
						}
						if ( bodyUpOne.size() == 1
								&& (!(bodyUpOne.firstElement() instanceof ElementPara)
									|| ((ElementPara) bodyUpOne.firstElement()).isEmpty())) {
							return false;
						}
					}
				}

				// drop the empty paragraph and indicate success
				body.pop();
				body.popList();
				// A pseudo end means the body has reached the end of its content.
				if (nextElem instanceof ElementPsuedoEnd) {
					body.setAtEnd(true);
				}
				return true;

			default:
				Diagnostics.trap( nextElem instanceof ElementPsuedoEnd );
				return false;
		}
	}

	/**
	 * Returns if this is an import extension.
	 *
	 * @param ext   the extension type to look for
	 * @return true iff the extension is a valid import one we support.
	 */
	private static boolean isImportExtension(String ext) {
		// Null or empty extensions are never import extensions.
		if (ext == null || ext.length() == 0)
			return false;

		for (int ind = 0; ind < importExtensions.length; ind++) {
			// Case-insensitive, so "DOCX" matches "docx".
			if (ext.compareToIgnoreCase(importExtensions[ind]) == 0)
				return true;
		}

		return false;
	}

	/**
	 * Imports a document into the one being processed.
	 */
	private DocIterator importDocument( DocIterator li, String filename, InputStream data, ImportTag.StripMode stripMode,
	                                    String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat)
			throws DataSourceException, IOException, TagException, TemplateParseException,
					OutputLimitationException, TinyException {

		// Counted before the import runs, so an import that throws is still counted.
		phoneHomeStats.numTemplateImports++;

		DocumentImporter importer = new DocumentImporter(this);
		return importer.importDocument(li, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat);
	}

	/** stack of the macro states */
	private ConcurrentLinkedDeque<MacroState> macroContexts = new ConcurrentLinkedDeque<>();

	static {
		// Logs the configuration values once, when the class is loaded.
		if (log.isInfoEnabled()) {
			log.info(EvsavoProperties.getExpandOutText().getName() + " set to " + defaultSettings.toString().toLowerCase());
			log.info(EvsavoProperties.getIgnoreImportHeader().getName() + " set to " + debugOn);
			log.info(EvsavoProperties.getSelectTestClassic().getName() + " set to " + compatMode);
			log.info(EvsavoProperties.getUseParentFormat().getName() + " set to " + strictMode);
		}
	}

	/**
	 * Class stores info needed to call a macro.
	 */
	public static class MacroState implements IMacroState {

		private EvsavoEventHandler eventHandler;
		private int xmlType;
		private Map attributes;

		public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
			this.eventHandler = eventHandler;
			attributes = new HashMap<>();
			// A null tag leaves xmlType at 0 and an empty attribute map.
			if (tag != null) {
				xmlType = tag.getXmlType();
				attributes = tag.getAttributes();
			}
		}

		/** @return the eventHandler */
		@Override
		public EvsavoEventHandler getEventHandler() {
			return eventHandler;
		}

		/** @return the xml type of the tag */
		@Override
		public int getXmlType() {
			return xmlType;
		}

		/** @return  map of the attributes for the tag  */
		@Override
		public Map getAttributes() {
			return attributes;
		}

	}

	/** gets the data source with that name, or throws exception .
	 * @param name   if length = 0, then gets the first one in the list.
	 */
	private DataSourceProvider getDataSource(String name)
			throws DataSourceException {
		// The exact name is looked up first, so a provider stored under an empty name wins over
		// the fallback.
		DataSourceProvider provider = dataProviders.get(name);
		if (provider != null)
			return provider;

		if (name.length() == 0) {
			// An empty name gives the first provider in the map's iteration order; with no
			// providers registered, next() throws NoSuchElementException rather than
			// DataSourceException.
			provider = dataProviders.values().iterator().next();
			return provider;
		}

		String message = String.format("Data source name '%s' does not exist.", name);
		int subType = 0;
		DataSourceException exception = new DataSourceException(message, subType);
		exception.setProperties(getCurrentTag());
		throw exception;
	}

}
