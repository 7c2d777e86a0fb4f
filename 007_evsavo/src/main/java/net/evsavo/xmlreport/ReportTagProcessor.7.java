package net.evsavo.xmlreport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtil;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.cells.CellCopyState;
import net.evsavo.xmlreport.xsnv.cells.CellIterator;
import net.evsavo.xmlreport.xsnv.cells.CellTable;
import net.evsavo.xmlreport.xsnv.cells.JaggedCellIterator;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {

	private static Logger log = Logger.getLogger(ReportTagProcessor.class);

	/**
	 * Read once when the class loads and shared by all processors.
	 */
	private static boolean strictMode = (Boolean)net.evsavo.util.EvsavoProperties.getUseParentFormat().getValue();

	// content
	/**
	 * The error handler.
	 */
	private ErrorHandler errorHandler = new ErrorHandler();
	/**
	 * The manager that tracks datasources and their DataSourceNode state.
	 */
	public DataSourceRegistry dataSourceManager;
	/**
	 * The Locale this document is using.
	 */
	private Locale locale;

	/**
	 * The document this object is managing.
	 */
	public Document document;

	/**
	 * The header of the document we're processing.
	 */
	private DocHeader header;
	/**
	 * The body of the document we're processing.
	 */
	private DocBody body;

	// states
	public static enum RemoveMode {

	REMOVE_NADA,

	REMOVE_NO,

	REMOVE_YES
	}

	public RemoveMode removeMode;
	/**
	 * The section of the document we're currently in.
	 */
	public ElementSection section;

	public static enum LinkState {

	LINK_NONE,

	LINK_GOOD,

	LINK_EMPTY
	}

	/**
	 * True if this presentation includes slide breaks (a ForEachTag with break="##").
	 */
	private boolean hasSlideBreaks = false;

	/**
	 * The spreadsheet sheet we're currently using (Excel files only).
	 */
	private ElementWorksheet worksheet;

	/**
	 * SimpleDateFormat is not thread-safe, and this instance belongs to one processor. It uses the
	 * default time zone.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * If printing xml data, this is the element we added to the xml data representing us. Since these are
	 * recursive, this is a stack.
	 */
	private LinkedList<XmlWriter> dataXmlElements;

	/**
	 * The nested para/char state of the ForEachTag blocks being processed.
	 */
	public NestedTagState defaults = new NestedTagState();

	private static class ParaCharPair {
		ElementPara para = null;
		ElementChar character = null;
	}

	/**
	 * The state handed to a macro.
	 */
	public static class MacroState implements IMacroState {

		/**
		 * The handler for document events.
		 */
		private EvsavoEventHandler eventHandler;

		/**
		 * The xml type of the tag.
		 */
		private int xmlType;

		/**
		 * The attributes of the tag.
		 */
		private Map attributes;

		/**
		 * With no tag, attributes is an empty map and xmlType stays 0.
		 */
		public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
			this.eventHandler = eventHandler;
			attributes = new HashMap();
			if (tag != null) {
				xmlType = tag.getXmlType();
				attributes = tag.getAttributes();
			}
		}

		@Override
		public EvsavoEventHandler getEventHandler() {
			return eventHandler;
		}

		@Override
		public int getXmlType() {
			return xmlType;
		}

		@Override
		public Map getAttributes() {
			return attributes;
		}
	}

	/**
	 * Process a ForEachTag tag.
	 * 
	 * @param li the doc iterator we're currently working on
	 * @param tag the ForEachTag tag
	 * @return the next element to process
	 * @throws TagException
	 */
	private DocIterator processForEach(DocIterator li, ForEachTag tag) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
		// find the table style of the current table (if any) that contains the current cell
		int originRow = 0;
		int originCell = 0;
		TableStyleProps currentTableStyleOn = null;
		ElementTable currentTable = body.getTable();
		int indexCurrentTableStyle = -1;

		if (currentTable != null) {
			// Styles are read until getStyle returns null. There is no break, so when several
			// styles cover the cell, the last one wins. Rows are compared directly, but columns
			// are compared against the cell index plus one.
			for(int i=0; currentTable.getTableStyles().getStyle(i) != null; i++) {
				TableStyleProps tbs = currentTable.getTableStyles().getStyle(i);
				int row = body.getRowIndex();
				int cell = body.getCellIndex();
				net.evsavo.document.PointInt startp=tbs.getStart();
				net.evsavo.document.PointInt endp=tbs.getEnd();
				if( (startp.getY() <= row) && (endp.getY() >= row) ) {
					if( (startp.getX() <= cell + 1) && (tbs.getEnd().getX() >= cell + 1)) {
						currentTableStyleOn = tbs;
						indexCurrentTableStyle = i;
					}
				}
			}
		}
		if (currentTableStyleOn != null){
			originRow = currentTableStyleOn.getEnd().getY();
			originCell = currentTableStyleOn.getStart().getX();
		}
		// order="data" processing inside a cell bypasses the normal expansion when the table holds the tag pair.
		if (!isDefaultOrder(tag) && body.isInCell()) {
			CellTable tableData = buildCellData(li.getTable());
			if (hasPairFor(tag, tableData.tagPairs)) {
				li = processTableData(tag, li, tableData);
				return li;
			}
		}

		DataSourceIterator itNode = null;
		try {
			String ds = tag.getDatasource();
			DataSourceNode[] nodes = dataSourceManager.getNodes();
			DataSourceNode topNode = dataSourceManager.getNode(ds);
			itNode = topNode.iterator(tag, nodes);
		} catch (DataSourceException dse) {
			// if the error handler ignores this error, the contents of this tag are removed and processing continues.
			if (!errorHandler.ignore(tag, dse)) {
				log.warn("processForEach", dse);
				throw dse;
			}
			// An ignored error leaves itNode null. The tag's contents are then removed, with
			// removed passed as false.
			return finishForEach(itNode, tag, li, false);
		}

		errorHandler.check(tag, itNode, dataSourceManager.getNode(tag.getDatasource()), dataSourceManager.getNodes());
		// If the user wants, show us in the xml datasource.
		XmlWriter elemDataXml = createNamedElement(tag, null);
		// A null iterator is recorded with a count of 0.
		if (elemDataXml != null) {
			// We add a count attribute to the element.
			elemDataXml.setAttribute("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");
		}

		// If the iterator has no entries, the contents of the forEach are removed.
		boolean removed = tryAdvance(li);
		if (itNode != null && itNode.hasNext()) {
			//Save the current para and character state.
			ElementPara beginPara = defaults.getBase().getPara();
			ElementChar beginChar = defaults.getBase().getChar();

			//Save a copy of the body and contents.
			DocBody beginDoc = body.copy();
			// This is true only when the tag sits on an empty paragraph. Later iterations then
			// copy that paragraph's formatting.
			boolean atParaStart = body.getCurrentElement() instanceof ElementPara && ((ElementPara)body.getCurrentElement()).isEmpty();

			String brk = tag.getAttribute("break");
			// An empty break attribute is treated as no break.
			if (brk != null && brk.length() == 0)
				brk = null;

			String restart = (String) tag.getAttributes().get("restart");
			// Restart only happens for the exact, case-sensitive string "true".
			defaults.push(tag, false, restart != null && restart.equals("true"));

			int levelWhile = tag.getLevel();

			// This is peeked once before the loop and reused every iteration as the element after
			// the body.
			Element nextElem = li.peek();

			if (elemDataXml != null) {
				dataXmlElements.add(elemDataXml);
			}

			TableRange startPosition = new TableRange(body);

			// loop that does the work
			int fei = 0; // counter used in slide breaks
			Integer slideBreak = null;	// number of iterations per slide
			// A numeric break only applies to PowerPoint. A parsed value takes over from brk, so
			// no page or sheet break is also done. A value that starts with a digit but does not
			// parse stays in brk and goes through the normal break path.
			if (!StringUtil.isNullOrEmpty(brk) && document.getHeader().isPowerPointFormat() && Character.isDigit(brk.charAt(0))) {
				try {
					slideBreak = Integer.valueOf(brk);
					brk = null;
				} catch (NumberFormatException nfe) {
				}
			}
			boolean doSlideBreak = false; // flag to do a slide break
			int numSlideBreak = 0; // counter used in slide breaks
			int rowIndTableSB = 0;
			while (itNode.hasNext()) {
				DataSourceNode node = (DataSourceNode) itNode.next();
				dataSourceManager.setNode(node, tag.getDatasource());

				// Example with break="3": fei runs 1, 2, 3 over the first three rows. On the
				// fourth it reaches 4, which is over 3, so it resets to 1 and numSlideBreak
				// becomes 1. Each slide therefore holds three iterations.
				if (slideBreak != null) {
					// if we're doing slide breaks and we just started...
					if (fei == 0) {
						if (body.getElementAt(1) instanceof ElementTextbox) {
							ElementTextbox tbOn = (ElementTextbox)body.getElementAt(1);
							tbOn.setSlideBreak(0);
						}
						else {
							if (body.isTableAt(1)) {
								// we are in a table
								body.getTableAt(1).setSlideBreak(0);
								// Rows 0 up to, but not including, this row are reprinted as
								// heading rows at the top of every new slide's table.
								rowIndTableSB = body.getRowAt(1); // remember our row
							}
						}
					}
					fei++;	// add one to the count of slides
					if (fei > slideBreak) {
						this.hasSlideBreaks = true;
						fei = 1; // start back over at 1
						doSlideBreak = true;
						numSlideBreak++;

						// set the new numSlideBreak on the section
						section.setSlideBreak(numSlideBreak);
					} // do the slidebreak

					if (doSlideBreak) {
						if (body.getElementAt(1) instanceof ElementTextbox) {
							// we are in a textbox -- create a new textbox within the new slide
							ElementTextbox tbOn = (ElementTextbox)body.getElementAt(1);

							// pop all levels down to the top level
							while (body.getDepth() > 1)
								body.pop();

							ElementTextbox newTb = tbOn.copy(1, 0);
							newTb.setSlideBreak(numSlideBreak);
							body.push(newTb); // add it into our structure
							// This assumes the textbox's first child is a paragraph and that
							// paragraph's first child is a character run. Otherwise the casts
							// throw.
							ElementPara paraOn = (ElementPara)tbOn.getChildren().get(0);
							ElementPara newPara = paraOn.copy(1, 0);
							body.push(newPara);
							ElementChar charOn = (ElementChar)paraOn.getChildren().get(0);
							ElementChar newChar = charOn.copy(1, 0);
							body.push(newChar);
						} // if in textbox
						else if (body.getTableAt(1) instanceof ElementTable) {
							// Table, row, cell and paragraph must be captured before the pops
							// below, because popping loses the position they are read from.
							ElementTable tableOn = body.getTableAt(1);	// get the element we're in on the parent level
							ElementRow rowOn = body.getRowElementAt(1);
							ElementCell cellOn = body.getCellAt(1);
							ElementPara paraOn = (ElementPara)body.getCurrentElement();

							// pop all levels down to the top level
							while (body.getDepth() > 1)
								body.pop();

							ElementTable newTable = tableOn.copy(1, 0);
							newTable.setSlideBreak(numSlideBreak);
							body.push((Element) newTable); // add it into our structure
							// reprint the heading rows: rows 0 thru rowIndTableSB
							for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
								ElementRow hdrRowOn = tableOn.getRow(rsb);
								ElementRow newHdrRow = hdrRowOn.copy(1, 0);
								body.push(newHdrRow);
								for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
									ElementCell hdrCellOn = hdrRowOn.getCell(ci);
									ElementCell newHdrCell = copyCell(li, hdrCellOn, false);
									body.push(newHdrCell);
									DocIterator hdrCellBody = new DocIterator(hdrCellOn.getContents());
									while (hdrCellBody.hasNext()) {
										Element e1 = hdrCellBody.nextElement();
										body.push(e1.duplicate(1, 0));
									}
								}
							}
							ElementRow newRow = rowOn.copy(1, 0);
							body.push(newRow);
							// do the 1st cell
							ElementCell newCell = copyCell(li, cellOn, false);
							body.push(newCell);
							ElementPara newPara = paraOn.copy(1, 0);
							body.push(newPara);
						} // else if in table
						else {
							Diagnostics.debugBreak();
							log.error("Invalid state in slide-breaking ForEachTag.");
						}
						doSlideBreak = false; // all done doing the slide break stuff now...
					}	// do the slide break -- new section/slide
				}
				if (brk != null) {
					// break= is rejected inside a nested table and throws error 18.
					if (li.getTableDepth() > 1) {
						Diagnostics.debugBreak();
						throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
					}
					boolean insBreak = true;
					// don't break when nothing has been written since the start or the last section
					if (header.isExcelFormat())
						insBreak = itNode.getIndex() > 0;	// for Excel, just must not be first
					else if (!body.isInRow() || (body.isInRow() && body.getRowIndex() == 0 && body.getCellIndex() == 0)) {
						insBreak = false;
						ListIterator liChk = body.getElements(0).listIterator(body.getElements(0).size());
						while (liChk.hasPrevious()) {
							Element elem = (Element)liChk.previous();
							if (elem instanceof ElementSection) {
								// start of the section -- stop
								break;
							}
							if (elem instanceof ElementPara) {
								// an empty paragraph needs no break, keep looking
								if (((ElementPara)elem).isEmpty())
									continue;
								insBreak = true;
								break;
							}
							if (elem instanceof ElementTable)
								// skip tables
								continue;
							// found element
							insBreak = true;
							break;
						}
					}
					if (insBreak)
					{
						// Only a doc iterator deeper than the top level needs trimming. In Excel
						// this applies only to sheet breaks.
						boolean adjustTable = li.getDepth() > 1;
						if (adjustTable && header.isExcelFormat() && !brk.equals("sheet"))
							adjustTable = false;

						if (adjustTable)
							trimToDepth(body, li.getTableDepth() > 0 ? 0 : 1);

						// Break on new sheet in Excel
						if (header.isExcelFormat() && brk.equals("sheet")) {
							String name = tag.getAttribute("name");
							if (name != null)
								name = evaluateOut(name, tag.getDatasource(), false);
							// The name is evaluated as a value, not a select. An empty or missing
							// result falls back to "Sheet1".
							if (name == null || name.length() == 0)
								name = "Sheet1";
							ElementWorksheet wrksheet;
							if (worksheet != null) {
								wrksheet = new ElementWorksheet(worksheet, true);
								wrksheet.setName(name);
								worksheet = wrksheet; // set as current sheet
							} else
								wrksheet = new ElementWorksheet(section, name);
							li = processElement(li, wrksheet, true);
						} //for Excel -- new sheet
						else if (header.isExcelFormat()) {
							// In Excel, page, even and odd all become a plain page break on the
							// current row, or on the table's last row. With no row, nothing is
							// marked.
							if (brk.equals("page") || brk.equals("even") || brk.equals("odd")) {
								ElementRow row;
								if (body.isInRow())
									row = body.getCurrentRow();
								else {
									ElementTable table = body.getTable();
									if (table != null && table.getRowCount() > 0)
										row = table.getLastRow();
									else {
										Diagnostics.debugBreak();
										row = null;
									}
								}

								if (row != null)
									row.setPageBreak(1);	// page break on Excel row
							}
						} // for Excel - page break.
						else if (header.isWordDocument()) {
							ElementSection sect;
							// Word maps page, even and odd to break types 1, 2 and 3. Any other
							// value throws error 10. Formats other than Excel and Word insert no
							// break here.
							if (brk.equals("page")) {
								sect = new ElementSection(section, true);// copy section
								sect.setBreakType(1); // page break
							} else if (brk.equals("even")) {
								sect = new ElementSection(section, true);// copy section
								sect.setBreakType(2); // even page section break
							} else if (brk.equals("odd")) {
								sect = new ElementSection(section, true);// copy section
								sect.setBreakType(3); // odd page section break
							} else {
								Diagnostics.debugBreak();
								throw new TagException(10, "Unknown value break='" + brk + "'", tag);
							}
							// turn off the borders for the new section copy.
							for (int ind = 0; ind < 8; ind++)
								sect.getBorder(ind).setVisible(false);
							if (adjustTable) {
								// close anything
								if (body.getCurrentElement() != null)
									body.pop();
							}
							body.push(sect);
							section = sect;

							if (adjustTable) {
								// reset the default para/char back to what it was when we started
								li = processElement(li, defaults.getBase().getPara().copy(3, 0), true);
								li = processElement(li, defaults.getBase().getChar().copy(3, 0), true);
							}
						} // else if (header.isWordDocument()) {
						if (body.getLastAt(0) instanceof ElementPara && nextElem instanceof ElementParaEnd)
							// killing paragraph means also killing it's end
							body.removeLastAt(0);

						if (adjustTable) {
							// adjust back to where it was before if an inside-<tr>
							extendToDepth(body, beginDoc, li);
						}
					}
					else if (brk.equals("sheet")) {
						if (worksheet != null) {
							String name = tag.getAttribute("name");
							if (name != null)
								name = evaluateOut(name, tag.getDatasource(), false);
							if (name != null && name.length() > 0)
								worksheet.setName(name);
						}
					}	// For Excel, change name if we're on 1st line.
				} // if we are doing a break.

				// we use this to keep track of the area of the output document that corresponds to a row.
				ElementWorksheet.CellRange cellRange = null;
				if (worksheet != null) {
					// This assumes the body is inside a table whenever a worksheet is active.
					int level = body.getTable().getLevel();
					cellRange = new ElementWorksheet.CellRange(body.getRowAt(level), body.getColumnAt(level));
				}
				//Call accept on all the elements contained in the while loop.
				DocIterator liSub = li.getSubIterator();
				while (liSub != null && liSub.hasNext()) {
					Element newElem = liSub.nextElement();
					liSub = newElem.accept(this, liSub, levelWhile);
					// Both theme arguments are the same object, so only the explicit-difference
					// part applies here.
					applyExplicitDiff(newElem, body, getHeader().getTheme(), getHeader().getTheme());
				}

				// The state is reset only between iterations. After the last one, the end-tag
				// search below handles the closing.
				if (itNode.hasNext()) {
					removed = handleNextElement(li, nextElem);

					fixupAfterSkip(beginDoc, li, beginPara, beginChar, removed);

					// mark the current state as changed so the next iteration does not reuse the same defaults.
					defaults.getCurrent().setChanged(true);

					// if we started on a new paragraph, the paragraph after each iteration takes the format of
					// the paragraph we started on
					if (atParaStart && body.getCurrentElement() instanceof ElementPara && ((ElementPara)body.getCurrentElement()).isEmpty()) {
						if (beginDoc.getCurrentElement() instanceof ElementPara)
							((ElementPara)body.getCurrentElement()).copyFormatting((ElementPara)beginDoc.getCurrentElement(), 47);
						else
							AssertException._assert(false);
					}
				}

				// Each node is released after its iteration before the next node is set.
				dataSourceManager.reset();
				node.close();

				// Example: the iteration ends at row 5, column 0. The end then steps back to row
				// 4, last cell, which is the last cell actually written. If the end equals the
				// start, nothing was written and the range is not recorded.
				if (cellRange != null) {
					// if our last row ended up at the same position as we started on,
					// don't add it to the list of cell ranges.
					ElementTable table = body.getTable();
					boolean pop = false;
					if (table == null) {
						// we're not in the table yet; put the last element in temporarily.
						body.attach(body.getLastAdded());
						table = body.getTable();
						pop = true;
					}

					int level = table.getLevel();
					int row = body.getRowAt(level);
					int col = body.getColumnAt(level);

					boolean addCellRange;
					if (cellRange.getStart().getX() == col && cellRange.getStart().getY() == row)
						addCellRange = false;
					else
						addCellRange = true;
					if (col > 0)
						col--;
					else if (row > 0) {
						row--;
						col = body.getTable().getRow(row).getCellCount() - 1;
					}

					// The current table style is stretched to cover the rows or columns this
					// iteration produced. Its end X uses col + 1, matching the one-based column
					// test used when the style was found.
					if (currentTableStyleOn != null) {
						net.evsavo.document.PointInt pt;
						if (originCell < col)
							pt = new net.evsavo.document.PointInt(col + 1, currentTableStyleOn.getEnd().getY());
						else
							pt = new net.evsavo.document.PointInt(currentTableStyleOn.getEnd().getX(), row);
						currentTableStyleOn = currentTableStyleOn.withRange(null, pt);
						Diagnostics.debugBreak();
						currentTable.getTableStyles().setStyle(indexCurrentTableStyle,currentTableStyleOn);
					}

					if (addCellRange) {
						cellRange.setEnd(row, col);
						worksheet.addCellRange(cellRange);
					}

					if (pop)	// if we added it to be part of the table as a temp thing, remove it
						body.pop();
				}
			} // of while hasNext()

			TableRange endPosition = new TableRange(body);
			// merged cell spans are left as they are
			if (startPosition.getStartIndex() == endPosition.getStartIndex()
					&& startPosition.getEndIndex() < endPosition.getEndIndex()) {
			}

			// The bottom entry of the stack is never removed here.
			if (elemDataXml != null && dataXmlElements != null && dataXmlElements.size() > 1) {
				// Element finished. Pop it off.
				dataXmlElements.removeLast();
			}

			// shift the table styles that start at or below the original row
			if (body.getOuterTable() != null){
				for (int i=0;body.getOuterTable().getTableStyles().getStyle(i) != null;i++) {
					TableStyleProps s = body.getOuterTable().getTableStyles().getStyle(i);
					net.evsavo.document.PointInt startp=s.getStart();
					net.evsavo.document.PointInt endp=s.getEnd();
					if ((startp.getY() >= originRow) && (currentTableStyleOn != null)) {
						s=s.withRange(new net.evsavo.document.PointInt(startp.getX(), startp.getY()+currentTableStyleOn.getEnd().getY()-originRow), new net.evsavo.document.PointInt(endp.getX(), endp.getY()+currentTableStyleOn.getEnd().getY()-originRow));
						body.getOuterTable().getTableStyles().setStyle(i, s);
					}
				}
			}


			//Reset the beginning state of the para and character, so that any nested for-each's don't change our
			//beginning defaults.
			defaults.pop();

			// Finally, we must find our own endTag and handle at that level.
			beginDoc.release();
			beginDoc = null;
			while (li.hasNext()) {
				Element tst = li.nextElement();

				handleElementStart(tst, li);

				BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag)tst : null;
				if (tst instanceof IElementWithTag)
					xmlTag = ((IElementWithTag) tst).getTag();

				// The matching end tag is an xml type 2 tag at the same level as this forEach.
				if (xmlTag != null && xmlTag.getXmlType() == 2 && xmlTag.getLevel() == levelWhile) {
					// Output ended midway through a table. The last row is rebuilt with copies of
					// its cells and the starting paragraph and run, so body depth again matches
					// the iterator depth.
					if (li.getDepth() > body.getDepth() && body.getLastAdded() instanceof ElementTable) {
						// we ended midway through a table - add in a row + cell + copy of last paragraphs
						ElementTable lastTable = (ElementTable)body.getLastAdded();

						body.attach(lastTable);
						body.setPosition(lastTable.getRowCount() - 1, li.getPosition());
						ElementRow lastRow = lastTable.getLastRow();
						body.push(lastRow.copy(1, 0));	// last TR
						for (int i = 0; i < lastRow.getCellCount(); i++) {
							ElementCell cell = lastRow.getCell(i).copy(1, 0);	// copy of TD
							body.push(cell);
						}

						body.push(beginPara.copy(1, 0));
						body.push(beginChar.copy(1, 0));
						Diagnostics.debugBreakIf(li.getDepth() != body.getDepth());
					}

					tryAdvance(li);	// should be just past the endTag

					itNode.close();
					// If the contents were removed on entry and nothing is open inside the
					// container, the starting paragraph and run are pushed back.
					if (removed && li.getDepth() > body.getDepth() && li.getContainer() != null && body.getCurrentElement() == null) {
						if (beginPara != null && beginChar != null) {
							// we ended mid-paragraph - because we removed all material out on entry, need to add back same paragraph element on exit
							body.push(beginPara.copy(1, 0));
							body.push(beginChar.copy(1, 0));
						}
					}

					return li;
				} // endTag processing.
			} // of while loop.

			// Reaching here means no end tag was found.
			itNode.close();
			AssertException._assert(false);
			return li;
		}

		// handle any bad states / missing datasource
		return finishForEach(itNode, tag, li, removed);
	} // end processForEach


	/**
	 * If the element just inserted into destBody is of the same class as existingElem, set the
	 * differences of existingElem on it as explicit properties, including theme differences.
	 * 
	 * @param existingElem - The element, as inserted into destBody
	 */
	public static void applyExplicitDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
		if (existingElem instanceof ElementPsuedoEnd)
			return;
		Element insertedElement = destBody.getLastAdded();
		// This applies only when the classes are exactly equal; a subclass does not match.
		if (insertedElement == null || existingElem.getClass() != insertedElement.getClass())
			return;
		insertedElement.setDiffAsExplicit(existingElem);
		// now if theme change, start with target theme, then theme properties, again explicit
		if (masterTheme != childTheme)
			insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
		return;
	}

	/**
	 * Close the source if non-null, remove the tag's range and handle a few special cases where
	 * we are within a sub-unit (table, etc.) and the selected source didn't have data.
	 *
	 * @param dsi the iterator we're handling
	 * @param tag the tag that started this -- usually forEach or if
	 * @param it the DocIterator we're working on
	 * @param removed true if just removed range out between start and finish
	 * @return the next tag to process
	 * @throws DataSourceException
	 */
	private DocIterator finishForEach(DataSourceIterator dsi, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException {
		if (dsi != null)
			dsi.close();

		ElementTable table = body.getTable();

		removeUntilEnd(tag, it, removed);
		// if we are no longer in a cell and the table was created automatically, discard it
		if (!body.isInCell() && table != null && table.autoCreated) {
			table.discard();
		}

		// If nothing is open and the next element has type 35, an empty paragraph is added.
		if (body.getCurrentElement() == null && it.peek().getType() == 35)
			// the removed range did not have a para before/after it, so add one.
			body.addEmptyPara(true);

		return it;
	}

	/**
	 * A class to keep track of a row/col of a cell.
	 */
	private static class TableRange {

		/**
		 * The row in the current table.
		 */
		private int startIndex = -1;
		/**
		 * The column in the current table.
		 */
		private int endIndex = -1;

		/**
		 * Create for the current position in the body.
		 * 
		 * @param body the body describing the position we want a range for
		 */
		public TableRange(DocBody body) {
			ElementTable table = body.getTable();
			if (table != null) {
				int level = table.getLevel();
				startIndex = body.getRowAt(level);
				endIndex = body.getColumnAt(level);
			}
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}

	} // inner static class TableRange 

	/**
	 * Merge cell span, if applicable.
	 * 
	 * @param body the doc body we're operating on
	 * @param start the start position
	 * @param end the end position
	 */
	private void mergeCellSpan(DocBody body, TableRange start, TableRange end) {

		// Preconditions: same row, and the end column is after the start column.
		assert(start.getStartIndex() == end.getStartIndex());
		assert(start.getEndIndex() < end.getEndIndex());

		if (start.getStartIndex() < 1)	// no previous row
			return 	;

		ElementTable table  = body.getTable(); // This gets you the table from the body position
		assert(table != null);
		ElementRow curRow = table.getRow(start.getStartIndex());
		ElementRow prevRow = table.getRow(start.getStartIndex()-1);

		// The previous row is widened only if it has fewer cells and at least one spanning cell.
		// Example: start column 2 and end column 5 add 2 to the last cell's span.
		if (prevRow.getCellCount() < curRow.getCellCount() ) {
			boolean doMerge = false;
			for (int c=0;c<prevRow.getCellCount(); c++) {
				if (prevRow.getCell(c).getColSpan() > 1) {
					doMerge = true;
					break;
				}
			}
			if (doMerge) {
				// widen the last cell of the previous row
				ElementCell cell =  prevRow.getLastCell();
				cell.setColSpan(cell.getColSpan() + (end.getEndIndex() - start.getEndIndex() - 1));
			}
			return;
		}
	}

	/**
	 * Get the value of an <out> or similar without a tag structure. If a date, it will be output as
	 * specified by dateFormat.
	 *
	 * @param select the select or value to process
	 * @param datasource the data source to process it against
	 * @param isSelect true if select, false if value
	 * @return the out value
	 * @throws DataSourceException
	 */
	private String evaluateOut(String select, String datasource, boolean isSelect) throws DataSourceException {
		// An empty select short-circuits to "" without touching the data source.
		if (select.length() == 0)
			// can return "" without doing all the work
			return "";

		Map<String, String> map = new HashMap<String, String>();
		if (isSelect)
			map.put("select", select);
		else
			map.put("value", select);
		// An empty datasource adds no datasource key, but is still passed to getNode.
		if (datasource.length() > 0)
			map.put("datasource", datasource);

		try {
			OutTag tag = new OutTag(map, true, false);
			MacroState wms = obtainMacroState();
			Object value = dataSourceManager.getNode(datasource).getOut(tag, dataSourceManager.getNodes(), this.locale, wms);
			restoreMacroState(wms);
			String val;
			// Dates are written with dateFormat, so they do not follow the locale.
			if (value instanceof java.util.Date)
				val = dateFormat.format(((java.util.Date)value));
			else
				val = value.toString();
			if (val != null)
				val = tag.formatText(val, null, locale, false, false).getText();
			return val;
		}
		catch (TagException te) {
			log.warn("psuedoOut", te);
			// Tag errors are rethrown as data source errors with code 0.
			throw new DataSourceException(te.getMessage(), te, 0);
		}
	}

	/**
	 * Process a ForEach tag against a cell table where we have one or more row/col ranges (including single cells) that contain one more more pairs of beginning/ending tags.
	 *
	 * @param startTag the ForEachTag tag
	 * @param li the iterator
	 * @param tableData the computed table range
	 * @return the next element to process
	 * @throws TagException on some errors.
	 * @throws DataSourceException on some errors
	 * @throws IOException on some errors
	 * @throws TemplateParseException on some errors
	 * @throws OutputLimitationException on some errors
	 */
	private DocIterator processTableData(ForEachTag startTag, DocIterator li, CellTable tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
		ElementTable destTable = body.getTable();
		// All rows are removed first. The loop below rebuilds the table from the cell data.
		destTable.removeRows(0, destTable.getRowCount());

		// keep continuing down the rows until we don't process any more
		CellIterator tableIter = new JaggedCellIterator(tableData.cells);
		CellCopyState continueData = new CellCopyState(tableIter, null, -1, -1);
		// Each call emits one row of cells and returns the iterator for the remaining cells. The
		// loop stops when those cells are exhausted.
		while (tableIter.hasNext()) {
			continueData = processCellRow(li, continueData, tableData, startTag.getLevel());
			tableIter = continueData.endForEachCells;
		}
		// The cell iterator is jagged, so short rows are padded to a common width.
		padShortRows(destTable);

		if (header.isPowerPointFormat())
			splitTableBySlides(startTag, destTable);

		if (body.getCurrentElement() instanceof ElementPara)
			// close up, incase end tag is in text in table, not in a cell
			body.attach(new ElementParaEnd((ElementPara)body.getCurrentElement()));
		body.push(new ElementTableEnd(destTable));

		// and advance to our endTag
		while (!li.isAtEndTag())
			li.nextElement();
		li = li.getParent();
		return li;
	}

} // end class ReportTagProcessor
