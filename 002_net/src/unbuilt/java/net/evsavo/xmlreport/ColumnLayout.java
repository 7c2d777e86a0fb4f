package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.BodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementContentControlTag;
import net.evsavo.document.ElementDisplay;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementFieldIndex;
import net.evsavo.document.ElementFieldIndexEntry;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementWorksheet;
import net.evsavo.document.SubDocument;
import net.evsavo.document.TaggedElement;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Invariant;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;
import java.util.LinkedList;
import java.util.ListIterator;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.TabStop;
import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;
import java.io.Serializable;
import net.evsavo.document.ElementPosition;
import net.evsavo.document.Border;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListIndexEntry;
import net.evsavo.document.ListLevel;
import net.evsavo.document.TextMeasure;
import net.evsavo.document.ElementParaProps;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.DocumentContext;

/**
 * Handles the generation of pages for columns and headers/footers.
 */

public class ColumnLayout implements ElementVisitor {
    /**
     * The command-line/skeleton parameter values we need at various points.
     */
    private ProcessReport report;

	/**
	 * The document being built.
	 */
	private SubDocument sourceDocument;

	/**
	 * Settings of the document being built, the page count is updated as we paginate.
	 */
	private DocumentSettings settings;

	/**
	 * Receives the laid out elements.
	 */
	private ElementStack elementStack;

	private boolean inPageFlow = true;
	private boolean pageBreakFlag = false;
	private boolean breakAppended = false;
	/**
	 * Value of inPageFlow saved while a header/footer is processed.
	 */
	private boolean savedPageFlow;
	/**
	 * Index of the header/footer being processed, -1 when none.
	 */
	private int headerIndex = -1;
	private ElementSection savedSection;

	private int pendingTabs = 0;
	private int pendingTables = 0;

    /**
     * True if this is a WR_DATA sheet.
     */
    private boolean wrDataFlag;

	private boolean sectionFlag = true;

	/**
	 * True to indicate we have an index entry after an index, so a second pass is needed.
	 */
	private boolean indexEntryPending = false;
	/**
	 * True once an index has been seen.
	 */
	private boolean indexSeen = false;

	/**
	 * True on the second pass over the contents of a document, where the index is not built again.
	 */
	private boolean firstPass = false;

	private ElementField.FieldData fieldData;

	private TextMetricsProvider metrics = new TextMetricsProvider();

	private boolean fixSelectTags = true;

	private static Logger logger = Logger.getLogger(ColumnLayout.class);

    /**
     * Maps each first vertically merged source cell to its copy.
     */
    private Map verticalMergeCells = new HashMap();

	// ********************************************************************************
	// state variables
	// ********************************************************************************

	private State state;
	/**
	 * The root state sits at index 0, and the top entry is always the same object as state.
	 */
	private ArrayList stateStack;

	private void pushState(boolean stateBorders, boolean stateInch) throws IOException {
		State oldState = state;

		state = new State(state, oldState.pageSection, oldState.section);

		State.copyFields(state, oldState);
		State.setAtStart(state, State.isAtStart(oldState));
		State.setStartCol(state, State.getStartCol(oldState));
		state.formatVerticalText = oldState.formatVerticalText;
		stateStack.add(state);
		if (stateBorders) {
			// Border arrays are copied element by element so that edits in the nested state do not
			// change the parent's arrays.
			for (Iterator it = oldState.borders.entrySet().iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                int[] oldVal = (int[]) me.getValue();
                int[] newVal = new int[oldVal.length];
                System.arraycopy(oldVal, 0, newVal, 0, oldVal.length);
                state.borders.put(me.getKey(), newVal);
            }
		}
		if (stateInch) {
			state.lineLeft = oldState.lineLeft;
			state.lineTop = oldState.lineTop;
			state.lineRight = oldState.lineRight;
			state.lineBottom = oldState.lineBottom;
		}
	}

	private State stateAt(int i) {
		return (State) stateStack.get(i);
	}

	/**
	 * Precondition: at least two states on the stack, since the root state from the constructor
	 * must stay. stateInch carries the cursor x and line box back to the parent, level2 carries
	 * the vertical position, column bottoms and bottom limit, and stateBorders deep-copies the
	 * borders back.
	 */
	private void popState(boolean stateInch, boolean level2, boolean stateBorders) {
		State oldState = state;
        stateStack.remove(stateStack.size() - 1);
		state = (State) stateStack.get(stateStack.size() - 1);
		if (stateInch) {
			state.xPos = oldState.xPos;
			state.lineLeft = oldState.lineLeft;
			state.lineTop = oldState.lineTop;
			state.lineRight = oldState.lineRight;
			state.lineBottom = oldState.lineBottom;
		}
		if (level2) {
			state.yPos = oldState.yPos;
			state.yExtent = oldState.yExtent;
            if (state.section.isColumns())
                System.arraycopy(oldState.columnBottoms, 0, state.columnBottoms, 0, oldState.columnBottoms.length);
            state.bottomLimit = oldState.bottomLimit;
            // At-start is only ever cleared in the parent, never set back to true, so content laid
            // out inside a nested scope keeps the page from counting as fresh.
            if (!State.isAtStart(oldState)) {
                State.setAtStart(state, false);
            }
		}
		if (stateBorders) {
			for (Iterator it = oldState.borders.entrySet().iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                int[] oldVal = (int[]) me.getValue();
                int[] newVal = new int[oldVal.length];
                System.arraycopy(oldVal, 0, newVal, 0, oldVal.length);
                state.borders.put(me.getKey(), newVal);
            }
		}
	}

	/**
	 * Replaces the state on top of the stack.
	 */
	private void replaceState(State newState) {
		// Keeps state and the top of the stack the same object.
		state = newState;
		stateStack.set(stateStack.size() - 1, state);
	}

	// ********************************************************************************
    // end state
	// ********************************************************************************

	private static int checkInterval = 100000;
	/**
	 * Post-decrement: checkTimeout runs on the 100001st visit and then every 100001 visits.
	 */
	private int checkCountdown = checkInterval;

	/**
	 * Create the column delimiters and issue page breaks based on the information in the document (margins, columns) and other paramaters.
	 *
	 * @param sourceDocument The tagged document (header/footer, root, etc) being interpreted.
	 * @return The paginated sub-document.
	 */
	public static SubDocument paginate(ProcessReport report, SubDocument sourceDocument) throws TagException, DataSourceException, IOException, BeanProviderException {
		SubDocument doc;

		TocIndexUpdater.updateFields(sourceDocument);

		doc = new SubDocument(sourceDocument.getHeader());
		ColumnLayout columnLayout = new ColumnLayout(report, doc);

		// The page count starts at 1 and grows with section page breaks.
		doc.getHeader().setNumPages(1);
		for (DocIterator pos = new DocIterator(sourceDocument); pos.hasNext();) {
			Element cur = (Element) pos.next();
            // accept returns the iterator at the next element to process, so a visitor may consume
            // several elements.
            pos = cur.accept(columnLayout, pos, 0);
		}
		// 0 means no page limit. The count checked is the one after the loop, before finish().
		int numPermittedPages = ProcessReport.getLicenseSystemCount();
		if ((numPermittedPages != 0) && (doc.getHeader().getNumPages() > numPermittedPages))
			throw new LicenseException(4,
					"This license limits reports to " + numPermittedPages + " pages");
		columnLayout.finish();

		TocIndexUpdater.updatePages(doc);
		// An index entry met after an index means the index was built before all entries were
		// placed. The paginated result is then laid out again, and firstPass = true stops
		// buildIndex from running a second time.
		if (columnLayout.indexEntryPending) {
			sourceDocument = doc;
			TocIndexUpdater.updateFields(sourceDocument);

			doc = new SubDocument(sourceDocument.getHeader());
			columnLayout = new ColumnLayout(report, doc);
			columnLayout.firstPass = true;

			doc.getHeader().setNumPages(1);
			for (DocIterator pos = new DocIterator(sourceDocument); pos.hasNext();) {
				Element cur = (Element) pos.next();
                pos = cur.accept(columnLayout, pos, 0);
			}
			columnLayout.finish();
		}

		return doc;
	}

	/**
	 * Set up creation parameters.
	 *
	 * @param report The skeleton parameter values.
	 * @param documentSettings The report object we are creating.
	 */
	private ColumnLayout(ProcessReport report, SubDocument documentSettings) throws IOException {
		this.sourceDocument = documentSettings;
        elementStack = new ElementStack(documentSettings.getBody(), documentSettings.getHeader().getSection());
		this.settings = documentSettings.getHeader();
        this.report = report;
		this.fieldData = new ElementField.FieldData(settings);
		stateStack = new ArrayList();
		state = new State(null, settings.getSection(), settings.getSection());
		stateStack.add(state);
		// With this false, the select-statement rewrite in visit2 is skipped.
		this.fixSelectTags = false;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Element visitor implementation
	////////////////////////////////////////////////////////////////////////////////

    /**
     * Process the next element. Returns an iterator pointing at the <b>next</b> element to be processed.
     * @param current This object.
     * @param pos An iterator pointing to <b>this</b> object.
     * @param depth The recurrsion depth for this.
     */
	public DocIterator visit2(Element current, DocIterator pos, int depth)
			throws TagException, IOException, DataSourceException, BeanProviderException
	{
        if (checkCountdown-- <= 0) {
            report.checkTimeout(); // breaks up any infinite loops
            checkCountdown = checkInterval;
        }

		// An unpopulated tagged element is handled through its tag, like a bare tag.
		BaseTag oldTag = (BaseTag) ((current instanceof BaseTag) ? current : null);
		if ((current instanceof TaggedElement) && (!((TaggedElement) current).isPopulated())) {
			oldTag = ((TaggedElement) current).getTag();
		}
		boolean macroTag = false;
		if ((oldTag != null)) {
			if (fixSelectTags) {
				String txt = oldTag.getNode();
				if ((txt != null) && (txt.toLowerCase().indexOf("select ") != -1)) {
					StringBuffer newTxt = new StringBuffer(txt);
					// Strips a pair of single quotes or a pair of '#' around each ${...} in a
					// select statement, so "where a='${x}'" becomes "where a=${x}". The closing
					// character is deleted first so that startInd-1 still points at the opening
					// one.
					for (int startInd = 0, endInd = 0; (startInd = newTxt.toString().indexOf("${", startInd)) != -1; startInd++) {
						endInd = newTxt.toString().indexOf("}", startInd + 1);
						if (endInd == -1)
							break;

						// strip the quotes or '#' around "${...}" in select statements
						if (startInd > 0) {
							// startInd > 0 guarantees a character before "${", and this test
							// guarantees one after "}"; an unmatched pair is left unchanged.
							if ((endInd + 1 <= newTxt.length() - 1) &&
								(((newTxt.charAt(startInd - 1) == '\'') && (newTxt.charAt(endInd + 1) == '\'')) ||
									((newTxt.charAt(startInd - 1) == '#') && (newTxt.charAt(endInd +1) == '#')))) {
								newTxt.deleteCharAt(endInd+1);
								newTxt.deleteCharAt(startInd-1);
							}
						}
					}
					oldTag.setNode(newTxt.toString());
				}
			}

			// Tags are written into the output only when writeTags is nonzero and the report type
			// is 8, 1 or 7.
			boolean docWriteTags = (report.getWriteTags() != 0) && (((report.getReportType() == 8) ||
					(report.getReportType() == 1) || (report.getReportType() == 7)));

			if (docWriteTags) {
				if ((report.getWriteTags() == 3) && (report.getReportType() == 8)) {
					if (!(current instanceof TaggedElement)) {
						ElementContentControlTag content_tag = new ElementContentControlTag(oldTag);
						elementStack.addElement(content_tag);
						return pos;
					}
				} else {
				    StringBuffer tagText = new StringBuffer(oldTag.toText());
	                // Each '"' gets a backslash so that it survives inside the quoted AUTOTEXTLIST
	                // switch, e.g. a"b becomes a\"b.
	                for (int i = 0; i < tagText.length(); i ++) {
	                    if (tagText.charAt(i) == '"') {
	                        tagText.insert(i, "\\");
	                        i += 1;
	                    }
	                }
					String tag = "AUTOTEXTLIST \\t \"" + tagText.toString() + '"';
					String text = oldTag.toDisplay(0);
					current = ElementField.factory(settings, state.currentChar, tag, new ElementText(text))[0];
					macroTag = true;
				}
			}
			else {
				// Without tag writing, the tag is emitted as its plain text.
				current = new ElementText(oldTag.toText());
			}
		}

		// first pass through delays any page elements for the cursor system until we find the first text
		if ((state.waitingForFirst) && (this.headerIndex == -1) &&
			!(current instanceof ElementHeader)) {
			if (current instanceof ElementPara)
				state.waitingForFirst = false;
			else if (current instanceof ElementEoln || current instanceof BodyHolder || current instanceof ElementLink ||
					 current instanceof ElementMark || current instanceof ElementDisplay || (current instanceof ElementPict) && (((ElementPict) current).getWrap() == 0)) {
				state.waitingForFirst = false;
				state.currentBlock = state.columnBlock;
				Rectangle newElt = new Rectangle(state.currentBlock.getLastRect());
				newElt.x = state.xPos;
				newElt.y = state.yPos;
				newElt.height = 0;
				state.currentBlock.addRect(newElt);
				state.resetFlags();
				inPageFlow = false;
			}
		}

		// The first switch flushes pending layout and checks page breaks; the second switch
		// appends the element.
		switch (current.getType()) {
			case 1: {
				int brk = ((ElementBreak) current).getBreak();
				// Only break values 1 and 2 flush pending layout. Page breaks are not checked
				// inside a table.
				if (brk != 1 && brk != 2)
					break;
				this.layoutPending(pos, false, true);
				if (!elementStack.isInTable())
					checkPageBreak(true);
				break;
			}

			case 4: {
				ElementEoln eoln = (ElementEoln) current;
				if (eoln.getBreak() == 1) {
					prepareColumnBreak(false);
				}
				break;
			}

			case 6:
			case 20:
			case 28:
				this.layoutPending(pos, false, true);
				if (!elementStack.isInTable())
					checkPageBreak(true);
				break;

			case 15: {
				this.layoutPending(pos, false, false);

				// check to see if there is a page break at the start of this table - if so, dump it
                boolean chkElement = true;
				// A table whose first cell starts with a page-break-before paragraph clears the
				// pending break and skips the check, so the break is not applied twice.
				if (!elementStack.isInTable()) {
	                ElementTable table = (ElementTable) current;
                    if (table.getNumRows() > 0) {
                        ElementRow row = table.getRow(0);
                        if (row.getNumCells() > 0) {
                            ElementCell cell = row.getCell(0);
                            if (cell.getBody().size() > 0) {
                                Element ele = (Element) cell.getBody().getFirst();
                                if ((ele instanceof ElementPara) && (((ElementPara) ele).getProps().getPageBreakBefore().getValue())) {
                                    clearPageBreak();  // clear page break at start of content
                                    chkElement = false;
                                }
                            }
                        }
                    }
					if (chkElement)
                        checkPageBreak(true);
				}
				break;
			}

			case 17:
				prepareTableEnd();
				checkPageBreak(false);
				break;

			case 18:
				inPageFlow = false;
				State.setAtStart(state, false);
				prepareRowEnd();
				// When the row end causes a page break, the row end element is not appended here.
				if (checkPageBreak(false))
					return pos;
				break;

			case 19:
				if (elementStack.currentCell().isChildVertMerged()) {
					state.breakTracker.setParaBreak(elementStack.currentCell().getVertMergeParent().getBody().size());
				}
				this.layoutPending(pos, true, true);
				break;

			case 30:
				this.layoutPending(pos, false, true);
				break;

			default:
				break;
		}

		switch (current.getType()) {
			case 1:
                // Only break values 1 and 6 go through appendBreak; others are appended unchanged
                // at the end.
                if (((ElementBreak) current).getBreak() != 1 &&
                        ((ElementBreak) current).getBreak() != 6) {
					break;
                }
				return appendBreak(pos, (ElementBreak) current);

			case 2: {
				ElementCell cell = (ElementCell) current.dup(true);

                // remember the copy of the first cell of a vertical merge so its children point at it
                if (cell.isFirstVertMerged()) {
                    verticalMergeCells.put(current, cell);
                }
                if (cell.isChildVertMerged()) {
			        cell.setVertMergeParent((ElementCell)
                            verticalMergeCells.get(cell.getVertMergeParent()));
                }

				return this.appendCell(pos, cell);
			}

			case 3:
				state.currentChar = (ElementChar) current;
				elementStack.addElement(state.currentChar);
				return pos;

			case 4: {
				ElementEoln eoln = (ElementEoln) current;
				if (eoln.getBreak() == 1)
					return appendEolnBreak(pos, eoln);

				inPageFlow = false;
				state.currentLine = (ElementLine) current;
				break;
			}

			case 5: {
				if ((current instanceof ElementFieldIndexEntry) && (indexSeen))
					indexEntryPending = true;
				if ((current instanceof ElementFieldIndex) && !firstPass) {
					indexSeen = true;
					TocIndexUpdater.buildIndex(sourceDocument, state.currentBlock, (ElementFieldIndex) current);
					pos.resetCurrent();
				}

				// Every field start pushes a state that the matching field end pops (case 25), so
				// field starts and ends must stay balanced or the stack drifts.
				pushState(false, true);
				ElementField field = (ElementField) current;
				// For a macro tag the field body is visited here with this visitor, and a
				// synthetic field end is then visited so that the state pushed above is popped.
				if (!macroTag)
					return appendField(pos, field);

				appendField(pos, field); // add field start
				for (DocIterator fBody = new DocIterator(field.getElementBody()); fBody.hasNext();) {
					Element cur = (Element) fBody.next();
                    fBody = cur.accept(this, fBody, 0);
				}

				return  new ElementFieldEnd(field).accept(this, pos, 0); // add field end
			}

			case 6:
				((ElementPara) current).getProps().setHeader(settings);
				return appendPara(pos, (ElementPara) current);

			case 7: {
				ElementPict pict = (ElementPict) current.dup(false);
				if (pict.getTag() != null && pict.getTag().containsAttribute("image-size") &&
						pict.getTag().getAttribute("image-size").equals("fill-width")) {
					int width = state.rightX - state.xPos;
					int height = pict.getPixelHeight() * width / pict.getPixelWidth();
					pict.setDisplayWidth(width);
					pict.setDisplayHeight(height);
				}
				return appendBlock(pos, pict);
			}

			case 8:
				return appendTab(pos, (ElementTab) current);

			case 9:
				// Hidden text, and vertical text in a cell when formatVerticalText is false, is
				// added without layout.
				if ((state.currentChar != null && state.currentChar.getHidden().getValue()) ||
					(state.formatVerticalText == false && elementStack.isInCell() && elementStack.currentCell().getProps().getTextDirection().isVertical())) // hidden text
					elementStack.addElement(current);
				else
					return appendText(pos, (ElementText) current);
				return pos;

			case 15: {
                ElementTable table = (ElementTable) current;
                // Widths are computed against the current left-right span. A right-to-left table
                // is reversed once, before the copy, and isRowsReversed prevents a second
                // reversal.
                table.calculateWidthTwips(state.rightX - state.leftX, true, this.settings);
                table.calculateCellWidths(true);
				if (!table.getProps().getLtr().getValue() && !table.isRowsReversed())
					table.reverseCells();
				return appendTable(pos, (ElementTable) table.dup(true));
			}

			case 16:
				return appendRow(pos, (ElementRow) current.dup(true));

			case 17: {
				ElementTable table = elementStack.currentTable();
				ElementTable table2 = ((ElementTableEnd) current).getTable();

				DocIterator pos2 = endTable(pos, (ElementTableEnd) current);

				// Both the source table and its copy are reversed back at the table end.
				if (!table2.getProps().getLtr().getValue() && table2.isRowsReversed())
					table2.reverseCells();
				if (!table.getProps().getLtr().getValue() && table.isRowsReversed())
					table.reverseCells();
				return pos2;
			}

			case 18:
				return endRow(pos, (ElementRowEnd) current);

			case 19:
				return endCell(pos, (ElementCellEnd) current);

			case 20: {
				ElementSection section = new ElementSection((ElementSection) current, false);
				int numPageBreaks = section.getNumPageBreaks(settings.getNumPages(), state.section);
				// At the very start of a page that is still waiting for content, exactly two
				// breaks are expected. One is dropped, because the page already under way counts
				// as the first.
				if (State.isAtStart(state) && state.waitingForFirst) {
					Invariant.check(numPageBreaks == 2);
					numPageBreaks = Math.max(0, numPageBreaks - 1);
				}
				section.setNumPageBreaksOutput(numPageBreaks);
				// No new page and sections not continuous: the next section starts below the
				// tallest column. For example, column bottoms 3000 and 4200 put yPos at 4200 or
				// lower on the page.
				if (numPageBreaks == 0 && !settings.getContinuousSections().getValue()) {
					continueSection();
					if (state.section != null && state.section.isColumns()) {
						for (int i = 0; i < state.section.getNumColumns(); i++) {
							state.yPos = Math.max(state.yPos, state.columnBottoms[i]);
						}
					}
				}
				// headers/footers the new section does not set are taken over from the current one
				for (int i = 0; i < 8; i++) {
					if (((ElementSection) current).getHeader(i).hasContent()) {
						section.getHeader(i).setBody(((ElementSection) current).getHeader(i).getBody());
					} else {
						section.getHeader(i).setBody(state.section.getHeader(i).getBody());
					}
				}
				state.section = section;
				fieldData.update(section, -1);
				// New pages are added to the running page count, and the page state is reset to
				// wait for the first text again.
				if (numPageBreaks > 0) {
					settings.setNumPages(settings.getNumPages() + numPageBreaks);
					fieldData.setNewPage(true);
					state.breakTracker.setParaBreak(elementStack.getElements().size());
					finishBlocks();
					state.pageSection = state.section;
					state.reset2();
					inPageFlow = true;
					state.waitingForFirst = true;
				}
				state.leftX = state.section.getMarginLeft().getValue();
				if (!state.section.isColumns()) {
					state.rightX = state.section.getPaperWidth().getValue()
							- state.section.getMarginRight().getValue();
				} else {
					state.columnIndex = 0;
					state.columnTop = state.yPos;
					// With columns, the right edge is the left margin plus the first column's
					// width. For example, 1440 + 4320 gives rightX = 5760.
					state.rightX = state.leftX + state.section.getColumns()[0].getWidth();
					state.columnBottoms = new int[state.section.getNumColumns()];
				}
				state.section.setNumPages(1);
				elementStack.addElement(state.section);
				// The column state is a snapshot taken at the section start so that later columns
				// can restart from it.
				if (state.section.isColumns()) {
					state.columnState = new State(state);
					state.savedColumnBlock = state.columnBlock;
					state.columnState.breakTracker.setParaBreak(elementStack.getElements().size());
				} else {
					state.savedColumnBlock = null;
				}
				return pos;
			}

			case 21: {
				savedPageFlow = inPageFlow;
				pushState(false, false);
				ElementHeader header = (ElementHeader) current;
				headerIndex = header.getHeaderInd();
				state.section.getHeader(header.getHeaderInd()).setHeader(header.getHeader());
				savedSection = state.section;
				state.section = new ElementSection(savedSection, false);
				state.section.removeAllColumns();
				inPageFlow = true;
				State.setConstrained(state, false);
				// A header/footer is laid out in a copy of the section without columns, starting
				// at the page's top margin, with the flow flag saved for its end.
				state.yPos = state.pageSection.getMarginTop().getValue();
				elementStack.addElement(current);
				return pos;
			}

			case 22:
				finishBlocks();
				state.section = savedSection;
				savedSection = null;
				endHeader(headerIndex);
				popState(false, false, false);
				inPageFlow = savedPageFlow;
				// Back in page flow, a header moves the cursor below the header area. A footer
				// lowers the bottom limit, e.g. paper 15840 minus bottom margin 1440 gives 14400.
				if (inPageFlow) {
					if (state.pageSection.isHeader(headerIndex)) {
						state.yPos = state.pageSection.getTrueTopMargin(state.pageSection.getNumPages());
					} else {
						state.bottomLimit = state.pageSection.getPaperHeight().getValue()
								- state.pageSection.getTrueBottomMargin(state.pageSection.getNumPages());
					}
				}
				elementStack.addElement(current);
				// headerIndex is cleared only after endHeader and isHeader have used it.
				headerIndex = -1;
				if (State.isAtStart(state)) {
					state.reset2();
				}
				return pos;

			case 25:
				popState(true, true, false);
				return endField(pos, (ElementFieldEnd) current);

			case 26: {
				// A PDF inside a table throws TagException.
				if (elementStack.isInTable())
					throw new TagException(15, current.toString(), null);
				// Outside page flow, a page break is added before the PDF. Inside page flow, a
				// page break directly after another PDF is removed so that consecutive PDFs are
				// not split by it.
				if (!inPageFlow) {
					ElementBreak breakPage = new ElementBreak(1);
					appendBreak(pos, breakPage);
				} else if ((elementStack.getElements().size() >= 2) && (elementStack.getLast() instanceof ElementBreak) &&
						((ElementBreak) elementStack.getLast()).getBreak() == 1 &&
								(elementStack.getElements().get(elementStack.getElements().size() - 2) instanceof ElementPdf)) {
					elementStack.removeLast();
				}
				ElementPdf new_pdf = (ElementPdf) current;
				elementStack.addElement(new_pdf);
				// One page is added per page of the PDF.
				for (int i = new_pdf.getNumPages(); i > 0; --i) {
					addPdfPage();
				}
				state.reset2();
				return pos;
			}

			case 28: {
                ElementWorksheet r = new ElementWorksheet((ElementWorksheet) current, false);
                // Sheets whose name starts with WR_DATA set wrDataFlag.
                wrDataFlag = r.getName().startsWith("WR_DATA");
				return appendWorksheet(pos, r);
			}

			case 29: {
                ElementTextbox tb = (ElementTextbox) current.dup(false);
                DocIterator after = appendBlock(pos, tb);

                // widen the block to at least the width of the textbox
                state.columnBlock.getLastRect().width = Math.max(state.columnBlock.getLastRect().width, tb.getDisplayWidth());

				pushState(false, false);
				state.textbox = tb;

				state.yPos = tb.getYPos() + tb.getInsetTop().getValue();
				// rightX is saved before setConstrained and restored when the box fits to its
				// text.
				int originalHeight = state.rightX;
				State.setConstrained(state, false);
				if (tb.getFitBoxToText().getValue())
					state.rightX = originalHeight;
				state.currentBlock = null;
				state.currentChar = null;
				state.resetFlags();

                return after;
			}

			case 30:
				if (state.textbox != null) {
					// Fit-to-text height is the cursor minus the box top plus the bottom inset.
					// For example, yPos 3500, top 2000 and inset 72 give 1572.
					if (state.textbox.getFitBoxToText().getValue()) {
						state.textbox.setDisplayHeight(state.yPos - state.textbox.getYPos() +
								state.textbox.getInsetBottom().getValue());
					}

					ElementTextbox prevTb = state.textbox;
					elementStack.addElement(current.dup(true));

					popState(false, false, false);
					// Without wrapping, the cursor continues to the right of the box.
					if (prevTb.getWrap() == 0)
						state.xPos = prevTb.getXPos() + prevTb.getDisplayWidth();
				}
				state.textbox = null;

				// A paragraph break point is recorded only if the page still has room.
				if (state.hasRoomOnPage())
					state.breakTracker.setParaBreak(elementStack.getElements().size());

				return pos;

			case 31:
				// The state pushed here is popped by case 33 with popState(true, true, false), so
				// the two must be paired.
				pushState(false, true);
				elementStack.addElement(current.dup(true));
				return pos;

			case 32:
				return appendBlock(pos, (ElementChart) current);

			case 33:
				elementStack.addElement(current);
				popState(true, true, false);
				return pos;

            default:
				break;
		}
		// Types with no case of their own are appended unchanged.
		this.elementStack.addElement(current);
		return pos;
	}

  private SubDocument subDocument;
  private ElementStack stack;
  private int listDepth = 0;
  /**
   * True when no section is open, so the current column does not need closing first.
   */
  private boolean sectionClosed = true;
  private boolean adding = false;
  private boolean rowEndSeen = false;
  private boolean firstSeen = false;
  /**
   * Saved layout states that can be restored later.
   */
  private ArrayList stateList;
  private boolean tableFlowPending = true;
  private boolean breakPending = false;
  /**
   * Called when a field is found. Sets the field's result and appends a copy of the field to the document.
   */
  private DocIterator appendFieldResult(DocIterator docIter, ElementField field) {
    // The result is set before the copy is made, so the appended copy carries it.
    field.setResult(fieldData, state.currentChar);
    stack.addElement(field.dup(true));
    return docIter;
  }
  /**
   * Called when the end of a field is found, appends the end of field to the document.
   */
  private DocIterator appendFieldEnd(DocIterator docIter, ElementFieldEnd fieldEnd) {
    stack.addElement(fieldEnd);
    return docIter;
  }
  /**
   * Adds a break element to the current list. A page break closes the current column, a column break moves
   * on to the next column of the section.
   */
  private DocIterator handleBreak(DocIterator docIter, ElementBreak elementBreak) throws
    IOException, DataSourceException, TagException, BeanProviderException {
    // Breaks are only laid out in the body; in a header or footer they are dropped after the
    // assert.
    if (headerIndex != -1) {
      AssertException._assert(false);
      return docIter;
    }

    switch (elementBreak.getBreak()) {
      case 1:
        // Walks back over at most one character and one paragraph to find the element before them.
        ListIterator iter = stack.currentList().listIterator(stack.currentList().size());
        Element elm = (iter.hasPrevious()) ? (Element) iter.previous() : null;
        if (elm instanceof ElementChar && iter.hasPrevious())
          elm = (Element) iter.previous();
        if (elm instanceof ElementPara && iter.hasPrevious())
          elm = (Element) iter.previous();
        if ((elm instanceof ElementBreak) && ((ElementBreak) elm).getBreak() == 2) {
          // Was still a section break (no para seen), upgrade it.
          ((ElementBreak) elm).setBreak(1);
          return docIter;
        }

        // closeColumn runs before the break location and nextState are set, so both take the reset
        // column state; the break index is where this break element is added below.
        closeColumn();
        state.firstRow = true;
        breakPending = true;
        state.breakLoc.setParaBreak(stack.currentList().size());
        state.nextState = new State(state);
        break;

      case 6:
        iter = stack.currentList().listIterator(stack.currentList().size());
        elm = (iter.hasPrevious()) ? (Element) iter.previous() : null;
        if (elm instanceof ElementChar && iter.hasPrevious())
          elm = (Element) iter.previous();
        if (elm instanceof ElementPara && iter.hasPrevious())
          elm = (Element) iter.previous();
        if ((elm instanceof ElementBreak) && ((ElementBreak) elm).getBreak() == 5) {
          // Was still a section break (no para seen), upgrade it.
          ((ElementBreak) elm).setBreak(6);
          return docIter;
        }

        // In the last column a column break is dropped and not added to the document.
        if (state.column >= state.columnSection.getNumColumns() - 1)
          return docIter;
        // Records how far the column being left was filled.
        state.columnOffsets[state.column] = state.yPos;
        Element next = (docIter.hasNext()) ? docIter.peekElement() : null;
        boolean insertRect = false;
        // When no paragraph follows, the last paragraph in the list continues in the new column
        // and gets a zero height rectangle there.
        if (!(next instanceof ElementPara)) {
          iter = stack.currentList().listIterator(stack.currentList().size());
          while (iter.hasPrevious()) {
            elm = (Element) iter.previous();
            if (elm instanceof ElementChar)
              continue;
            if (elm instanceof ElementPara) {
              next = elm;
              insertRect = true;
            }
            break;
          }
        }
        state.startParagraph((next instanceof ElementPara) ? (ElementPara) next : null);
        if (insertRect) {
          Rectangle rect = new Rectangle();
          rect.x = state.textX;
          rect.y = state.yPos;
          rect.height = 0;
          rect.width = state.rightX - state.leftX;
          ((ElementPara) next).addRect(rect);
        }
        break;

      default:
        break;
    }

    stack.addElement(elementBreak);
    return docIter;
  }
  /**
   * Called when a section is encountered. Closes the current column first if a section is still open.
   */
  private DocIterator handleSection(DocIterator docIter, ElementSection section) throws IOException,
    DataSourceException, TagException, BeanProviderException {

    if (headerIndex != -1) {
      AssertException._assert(false);
      return docIter;
    }

    // The first section finds sectionClosed true and does not close a column.
    if (!sectionClosed)
      closeColumn();

    sectionClosed = false;
    stack.addElement(section);
    return docIter;
  }
  /**
   * Closes the current column: draws the pending bottom border and resets the column state.
   */
  private void closeColumn() throws IOException, DataSourceException, BeanProviderException, TagException {
    // The bottom border is taken before reset2 clears the column state.
    getBottomBorder();

    state.reset2();

    tableFlowPending = true;
    state.items.clear();
  }
  /** Called when a block is to be placed on the page. Either stacked at the current location, or positioned
   * by x,y (for floating blocks).
   */
  private DocIterator placeBlock(DocIterator docIter, ElementBlock elementBlock) {
    if (elementBlock.getWrap() != 0) {
      // lay out block in the page
      int targetX, emptyX;
      switch (elementBlock.getPosFromX()) {
        case -1:
        case 3:
          targetX = state.textX;
          // emptyX is the free space beside the block, clamped at 0. Example: rightX 10080,
          // targetX 1440, width 2880 gives 5760, so 'c' puts x at 4320 and 'r' at 7200.
          emptyX = Math.max(0, state.rightX - targetX - elementBlock.getDisplayWidth());
          break;
        case 0:
          targetX = state.leftX;
          emptyX = Math.max(0, state.rightX - state.leftX - elementBlock.getDisplayWidth());
          break;
        case 2:
          targetX = state.leftX;
          emptyX = Math.max(0, state.rightX - state.leftX - elementBlock.getDisplayWidth());
          break;
        default:
          TraceException.traceIf(elementBlock.getPosFromX() != 1);
          targetX = 0;
          emptyX = Math.max(0, state.columnSection.getPaperWidth().getValue() - elementBlock.getDisplayWidth());
          break;
      }

      int targetY, emptyY;
      switch (elementBlock.getPosFromY()) {
        case -1:
        case 3:
        case 5:
          targetY = state.yPos;
          if (headerIndex == -1) {
            emptyY = Math.max(0, state.pageSection.getPaperHeight().getValue() - state.pageSection.getMarginTop().getValue() - targetY - elementBlock.getDisplayHeight());
          }
          else {
            // get the margin for the header/footer
            int headerTextY = Math.abs(state.columnSection.getHeader(headerIndex).getMargin());
            TraceException.traceIf(headerTextY == 0 && headerIndex >= 4);
            TraceException.traceIf(headerTextY != 0 && headerIndex < 4);
            TraceException.traceIf(headerTextY != 0 && headerIndex >= 4);
            // A zero header margin falls back to the section's header margin for indexes below 4
            // and its footer margin otherwise.
            if (headerTextY == 0)
              headerTextY = (headerIndex < 4) ? state.columnSection.getMarginHeader().getValue() : state.columnSection.getMarginFooter().getValue();
            emptyY = Math.max(0, headerTextY - targetY - elementBlock.getDisplayHeight());
          }
          break;
        case 0:
          targetY = state.columnSection.getMarginTop().getValue();
          emptyY = Math.max(0, state.pageSection.getPaperHeight().getValue() - state.pageSection.getMarginTop().getValue()
                  - state.pageSection.getMarginBottom().getValue() - elementBlock.getDisplayHeight());
          break;
        case 4:
          targetY = state.yPos;
          // With position 4, emptyY is the block height, so 'b' puts the block's top one block
          // height below yPos and 'c' half of it.
          emptyY = elementBlock.getDisplayHeight();
          break;
        default:
          TraceException.traceIf(elementBlock.getPosFromY() != 1);
          targetY = 0;
          emptyY = Math.max(0, state.pageSection.getPaperHeight().getValue() - elementBlock.getDisplayHeight());
          break;
      }

      switch (elementBlock.getAlignHorizontal()) {
        case 'c':
          elementBlock.setXPos(targetX + emptyX / 2);
          break;

        case 'l':
          elementBlock.setXPos(targetX);
          break;

        case 'r':
          elementBlock.setXPos(targetX + emptyX);
          break;

        default:
          elementBlock.setXPos(targetX + elementBlock.getLeft());
          break;
      }

      switch (elementBlock.getAlignVertical()) {
        case 'b':
          elementBlock.setYPos(targetY + emptyY);
          break;

        case 'c':
          elementBlock.setYPos(targetY + emptyY / 2);
          break;

        case 't':
          elementBlock.setYPos(targetY);
          break;

        default:
          elementBlock.setYPos(targetY + elementBlock.getTop());
          break;
      }
      // Blocks created from tags also carry the paragraph indent (textX minus leftX) in their left
      // offset.
      if (elementBlock.isCreatedFromTag()) {
        elementBlock.setLeft(elementBlock.getLeft() + (state.textX - state.leftX));
      }
    }

    // Blocks with wrap 3 only join the document; textX, yPos and the column items stay unchanged.
    if (elementBlock.getWrap() == 3) {
      stack.addElement(elementBlock);
      return docIter;
    }

    if (elementBlock.getWrap() == 2) {
      state.items.add(elementBlock);
      stack.addElement(elementBlock);
      // nothing visible follows this block, so move textX past it here
      state.textX = Math.max(state.textX, elementBlock.getXPos() + elementBlock.getDisplayWidth() + elementBlock.getPadRight());
      state.hasBreak = true;
      return docIter;
    }

    // add inline block to current column & advance column yPos
    int width = elementBlock.getDisplayWidth();
    int height = elementBlock.getDisplayHeight();

    // Wrap 1 blocks are kept in the column items but do not move the text.
    if (elementBlock.getWrap() == 1) {
      state.items.add(elementBlock);
      stack.addElement(elementBlock);
      return docIter;
    }

    // A block only wraps when something is already on the line, so a first block wider than the
    // line stays on it.
    if (state.hasBreak && width > state.rightX - state.currentPara.getProps().getRightIndent().getValue() - state.textX) {
      // the block does not fit on the rest of the line, wrap it to the next line
      state.yPos += state.container.getAscent() + state.container.getDescent() + state.container.getLeading() + Math.abs(state.listPara.getProps().getSpaceBetween().getValue());
      state.textX = state.leftX + state.listPara.getProps().getLeftIndent().getValue();
      elementBlock.setXPos(state.textX);
      elementBlock.setYPos(state.yPos);
      state.textX += width;
      // The block opens a new line container whose ascent is the block height.
      state.container = new ElementEoln(2);
      state.container.setAscent(height);
      state.container.setTextWidth(width);
      stack.addElement(state.container);
      state.listPara.setNumLines(state.listPara.getNumLines() + 1);
      state.advanceRow(state.hasRoomOnPage());
    }
    else {
      elementBlock.setXPos(state.textX);
      elementBlock.setYPos(state.yPos);
      state.textX += width;
      state.container.setTextWidth(state.container.getTextWidth() + width);
      // A block taller than the line ascent raises the line height, so the break location is
      // recomputed with the taller ascent.
      int extraHeight = height - state.container.getAscent();
      if (extraHeight > 0) {
        getBreakLoc(state.container, state.container.getAscent() + extraHeight);
      }
      state.cellOpen = state.rowOpen = true;
    }
    state.hasBreak = true;
    state.yCurrent = elementBlock.getYPos() + height;

    stack.addElement(elementBlock);
    return docIter;
  }
  /**
   * Called when a tab element is found. Fills in the tab's position, alignment, leader and width from the
   * paragraph's tab stops.
   */
  private DocIterator handleTab(DocIterator docIter, ElementTab elementTab) {
    // the last text width must be grown to the tab point
    if (stack.currentList().size() > 0) {
      Element elm = stack.currentElement();
      if (elm instanceof ElementTab) {
        ElementTab tab2 = (ElementTab) elm;
        if (tab2.getAlignment() != 'l') {
          state.textX = Math.max(state.textX, tab2.getPosition() + state.leftX);
        }
      }
    }
    state.tabInfo = state.currentPara.getProps().getNextTabInTable(state.textX - state.leftX);
    int indLeft = state.currentPara.getProps().getLeftIndent().getValue();
    // && binds tighter than ||. While text is still left of the left indent and the indent comes
    // before the next tab stop, the indent acts as the first tab stop; with no tab stop at all,
    // getNextTab is used.
    if (state.tabInfo == null || state.textX < state.leftX + indLeft && indLeft < state.tabInfo.getPosition()) {
      if (state.textX < state.leftX + indLeft && (state.tabInfo == null || indLeft < state.tabInfo.getPosition()))
        // first tab stop belongs to indent
        state.tabInfo = new TabStop(indLeft);
      else
        state.tabInfo = state.currentPara.getProps().getNextTab(state.textX - state.leftX);
    }
    // the tabs are still there - we just fill their settings in, and lay them out.
    state.indent = 0;
    state.alignment = elementTab.getAlignment();
    state.tab = elementTab;
    state.tab.setPosition(state.tabInfo.getPosition());
    state.tab.setAlignment(state.tabInfo.getAlignment());
    state.tab.setLeader(state.tabInfo.getLeader());
    // Tab positions are relative to leftX. Example: leftX 1440, textX 2000, stop at 1440 gives
    // width 880, and a left tab moves textX to 2880.
    state.tab.setWidth(state.tabInfo.getPosition() - state.textX + state.leftX);
    // Only left aligned tabs advance textX here; other alignments are caught up at the next tab.
    if ((state.tabInfo.getAlignment() == 'l')) {
      state.textX = state.tabInfo.getPosition() + state.leftX;
    }
    state.hasBreak = true;
    stack.addElement(elementTab);
    return docIter;
  }
  /**
   * Called when a table start is encountered. Saves the layout state and positions the table, either
   * absolutely or in the flow of the text.
   */
  private DocIterator handleTable(DocIterator docIter, ElementTable elementTable) throws
    IOException, DataSourceException, BeanProviderException, TagException {

    // The paragraph break is set before pushState, so the saved state breaks at the position the
    // table will take in the list.
    if (stack.getEmptyState() != 1){
      state.breakLoc.setParaBreak(stack.currentList().size());
    }
    pushState(true, false);

    state.cellOpen = state.rowOpen = false;

    if (stack.getEmptyState() == 1) {
      state.setCellBounds(elementTable, stack.currentRow(), -1, stack.currentCell(), Integer.MAX_VALUE);
    }
    else {
      State.resetRow(state, false);
    }
    if (elementTable.isAbsPositioned()) {
      switch (elementTable.getPosFromX()) {
        case -1:
        case 3:
          state.textX += elementTable.getProps().getLeftMargin().getValue();
          break;

        case 0:
           state.textX = state.leftX + elementTable.getLeft();
          break;

        case 2:
          state.textX = state.leftX + elementTable.getLeft();
          break;

        default:
          TraceException.traceIf(elementTable.getPosFromX() != 1);
          state.textX = elementTable.getLeft();
          break;
      }
      switch (elementTable.getPosFromY()) {
        case -1:
        case 3:
        case 5:
          TraceException.trace();
          state.yPos += elementTable.getTop();
          break;

        case 0:
          TraceException.trace();
          state.yPos = state.columnSection.getMarginTop().getValue() + elementTable.getTop();
          break;

        case 4:
          state.yPos += elementTable.getTop();
          break;

        default:
          TraceException.traceIf(elementTable.getPosFromY() != 1);
          state.yPos = elementTable.getTop();
          break;
      }
      // restWidth is the free width beside the table. Example: leftX 1440, rightX 10080, width
      // 4320 gives 4320, and 'c' moves leftX to 3600.
      int restWidth = state.rightX - state.leftX - elementTable.getProps().getWidthTwips();
      switch (elementTable.getAlignHorizontal()) {
        case 'c':
          state.textX = state.leftX = Math.max(state.leftX + restWidth / 2, 0);
          break;

        case 'l':
          TraceException.trace();
          state.textX = state.leftX;
          break;

        case 'r':
          state.textX = state.leftX = Math.max(state.leftX + restWidth, 0);
          break;

        default:
          break;
      }
      elementTable.setXPos(state.textX);
      elementTable.setYPos(state.yPos);
      tableFlowPending = false;
    }
    else {
      // The first flowing table after a column starts gets its y from tableStartY in the body;
      // later tables only add the previous paragraph's space after.
      if (tableFlowPending) {
        if (headerIndex == -1)
          state.yPos = tableStartY(state.currentPara);
        tableFlowPending = false;
        breakPending = false;
      }
      else if (!tableFlowPending && state.listPara != null){
        state.yPos += state.listPara.getProps().getSpaceAfter().getValue();
      }
      int restWidth = state.rightX - state.leftX - elementTable.getProps().getWidthTwips();
      if (elementTable.getAlignHorizontal() == 'c')
        restWidth /= 2;
      if (elementTable.getProps().getLtr().getValue()) {
        if ((elementTable.getAlignHorizontal() != 'l') && (elementTable.getAlignHorizontal() != '*')) {
          state.leftX = Math.max(state.leftX + restWidth, 0);
          elementTable.setXPos(state.leftX);
        }
        else
          elementTable.setXPos(state.leftX + elementTable.getProps().getLeftMargin().getValue());
      }
      else {
        // Right to left tables aligned 'r' or '*' are anchored to the right edge minus their width
        // and left margin.
        if ((elementTable.getAlignHorizontal() == 'r') || (elementTable.getAlignHorizontal() == '*')) {
          state.leftX = state.rightX - elementTable.getProps().getWidthTwips() - elementTable.getProps().getLeftMargin().getValue();
        }
        else {
          if (elementTable.getAlignHorizontal() == 'c')
            state.leftX = Math.max(state.leftX + restWidth, 0);
          else
            state.leftX += elementTable.getProps().getLeftMargin().getValue();
        }
        elementTable.setXPos(state.leftX);
      }
      state.textX = state.leftX;
      elementTable.setYPos(state.yPos);
    }
    // Clearing listPara keeps the paragraph before the table from adding its spacing to what
    // follows.
    state.listPara = null;
    stack.addElement((Element) elementTable);
    return docIter;
  }
  /**
   * Finishes the table: sets the row widths, restores the column bounds and the saved layout state and
   * moves yPos below the table.
   */
  private DocIterator handleTableEnd(DocIterator docIter, ElementTableEnd elementTableEnd) throws
    IOException, DataSourceException, BeanProviderException, TagException {
    ElementTable table = stack.currentTable();
    stack.addElement(elementTableEnd);

    int space = table.getProps().getCellSpacing().getValue();
    // Cell spacing is added once more below the last row.
    if (space != 0) {
      table.getLastRow().getLastRect().height += space;
      state.yPos += space;
    }

    int width;
    int maxwidth = 0;
    for (int cell = 0; cell < table.getNumRows(); cell++) {
      ElementRow row = table.getRow(cell);
      width = 0;
      // Each row's width becomes the sum of its cell widths.
      for (int i = 0; i < row.getNumCells(); i++) {
        width += row.getCell(i).getProps().getWidthTwips();
      }
      row.getProps().setWidthTwips(width);
      maxwidth = Math.max(maxwidth, width);
    }

    if (stack.getEmptyState() == 1) {
      state.setCellBounds(table, stack.currentRow(), -1, stack.currentCell(), Integer.MAX_VALUE);
    }
    else if (!state.columnSection.isColumns()) {
      State.resetRow(state, false);
    }
    else {
      // Column bounds are rebuilt from the left margin plus each earlier column's width and space.
      // Example: margin 1440, columns 4320 wide with 720 space, column 1 gives leftX 6480 and
      // rightX 10800.
      state.leftX = state.columnSection.getMarginLeft().getValue();
      // The column index is clamped to the last column.
      int col = Math.min(state.column, state.columnSection.getNumColumns() - 1);
      for (int i = 0; i < col; i++)
        state.leftX += state.columnSection.getColumns()[i].getWidth() +
          state.columnSection.getColumns()[i].getSpace();
      state.rightX = state.leftX + state.columnSection.getColumns()[col].getWidth();
    }
    if (stack.getEmptyState() == 1) {
      ElementRow lastRow = table.getLastRow();
      if (lastRow.getProps().getHeight().getValue() >= 0)
        lastRow.getLastRect().height = Math.max(lastRow.getLastRect().height, lastRow.getLastRect().height);
    }
    state.textX = state.leftX;

    if (table.getNumRows() > 0) {
      Rectangle rect = table.getLastRow().getLastRect();
      // After the table, text continues below the bottom of its last row.
      state.yPos = rect.y + rect.height;
    }
    // The table's own state is kept before popState so its break location can be carried over.
    State saveState = state;

    if(elementTableEnd.getTable().isAbsPositioned()){
      // the saved state is the one from before the absolutely positioned table
      if(stateAt(stateStack.size()-2).yPos < (state.yPos)) {
        popState(false, true, true);
      } else {
        popState(false, false, true);
      }
    }
    else{
      // A table in the flow always passes true as the second popState argument; an absolutely
      // positioned one only when it ends below the saved yPos.
      popState(false, true, true);
    }

    state.listPara = null;
    adjustBreakAfterTable(saveState);
    return docIter;
  }
  /**
   * Sets the break location after a table. If there is still room on the page it is a paragraph break,
   * otherwise the row or cell break of the table's state is carried over to the table's position.
   */
  private void adjustBreakAfterTable(State saveState){
    if(state.hasRoomOnPage()){
      state.breakLoc.setParaBreak(stack.currentList().size());
    }
    else {
      // Searches back for the table element; if none is found above index 0, tablePos ends at 0.
      int tablePos = stack.currentList().size() - 1;
      while (tablePos > 0 && !(stack.currentList().get(tablePos) instanceof ElementTable)){
        tablePos--;
      }
      // Break types other than 2 and 3 leave the restored break location unchanged.
      if(saveState.breakLoc.getType() == 2){
        state.breakLoc.setRowBreak(tablePos, saveState.breakLoc.getRowBreak());
      }
      else if(saveState.breakLoc.getType() == 3){
        state.breakLoc.setCellBreak(tablePos, saveState.breakLoc.getRowBreak(), saveState.breakLoc.getCellMarkers());
      }

    }
  }
  /**
   * Handles all the changes needed at a new row: positions the row below the previous one (sharing the
   * border when there is no cell spacing) and adds the new row rectangle.
   */
  private DocIterator handleRow(DocIterator docIter, ElementRow elementRow) throws IOException,
    DataSourceException, TagException, BeanProviderException {

    // Every row starts with new row markers.
    state.rowMarkers = new RowMarkers();

    if (State.hasPendingRow(state) && !getBetweenLineSpaceAfterPara(stack.currentTable(), elementRow)
      && !getAttribute(elementRow))
      State.setPendingRow(state, false);

    ElementTable table = stack.currentTable();
    // With no cell spacing the new row is moved up by the thinner of the two adjoining borders, so
    // the shared border is drawn once. Example: previous bottom 30, this top 15, yPos moves up 15.
    int space = table.getProps().getCellSpacing().getValue();
    if (table.getNumRows() > 0) {
      int prevBotWidth = table.getLastRow().getMinBottomBorderWidth();
      int curTopWidth = docIter.currentRow().getMinTopBorderWidth();
      ElementRow row = table.getLastRow();
      if (row.getBreakAfter() == 0) {
        state.yPos = row.getLastRect().y + row.getLastRect().height;
        if(space == 0) {
          state.yPos -= Math.min(prevBotWidth, curTopWidth);
        }
      }
      else if(listDepth == 0) {
        closeColumn();
        state.yPos += table.getTrueHeaderHeight(table.getNumRows() - 1);
      }
    }
    else if(space == 0) {
      LinkedList list = stack.listAt(stack.depth() - 2);
      if(list.size() >= 2) {
        Element element = (Element)list.get(list.size() - 2);
        // 15 is a table element
        if (element.getType() == 15) {
          int prevBotWidth = ((ElementTable)element).getLastRow().getMinBottomBorderWidth();
          int curTopWidth = docIter.currentRow().getMinTopBorderWidth();
          state.yPos -= Math.min(prevBotWidth, curTopWidth);
        }
      }
    }

    stack.addElement(elementRow);
    int topBorderPadding;
    int bottomBorderPadding;

    topBorderPadding = docIter.currentTable().getProps().getPadTop().getValue();
    bottomBorderPadding = docIter.currentTable().getProps().getPadBottom().getValue();

    // Row padding is the largest of the table padding and every cell's padding, so the tallest
    // cell padding sets the row height.
    for (int i = 0; i < docIter.currentRow().getNumCells(); i++) {
      ElementCellProps props0 = docIter.currentRow().getCell(i).getProps();
      topBorderPadding = Math.max(topBorderPadding, props0.getPadTop().getValue());
      bottomBorderPadding = Math.max(bottomBorderPadding, props0.getPadBottom().getValue());
    }
    int table_x = rowExtraHeight(table);
    int new_x = table.getXPos() + elementRow.getProps().getTwipsBefore();
    // Only when tableCount is 1 is the row pulled left by the table's left padding plus twice the
    // cell spacing.
    if(docIter.tableCount() == 1) {
      new_x -= table.getProps().getPadLeft().getValue() + (2 * space);
    }
    state.leftX = new_x;
    state.textX = new_x;
    // The sign of the row height is dropped here; the rectangle covers the row height, both
    // paddings and the extra row height.
    elementRow.addRect( new Rectangle(state.leftX, state.yPos, 0, Math.abs(elementRow.getProps().getHeight().getValue()) +
      topBorderPadding + bottomBorderPadding + table_x));
    // yPos now points at the top of the cell content, below the top padding.
    state.yPos += topBorderPadding + table_x;
    return docIter;
  }
  /**
   * Called when the end of a row is found. Finishes the row and appends the row end to the document.
   */
  private DocIterator handleRowEnd(DocIterator docIter, ElementRowEnd rowEnd) throws IOException,
    DataSourceException, BeanProviderException, TagException {
    // The row is finished before its end element is added.
    finishRow();
    stack.addElement(rowEnd);
    return docIter;
  }

    private boolean firstInCell = true;
    private int verticalDepth = 0;
    private boolean insertFirst = false;
    private boolean fontNameAdjust = true;
    private static Logger log = Logger.getLogger(ColumnLayout.class);
    private Map extras;
    private ArrayList calcRects;
    private static int defaultWidth = 100000;
    private int widthTwips = defaultWidth;
    private static class BreakInfo {
        public State state;
        public int startIndex;
        public int lineCount;
        public State breakState;
        public int endIndex;
        public Rectangle bounds;
        public boolean finished;

        private BreakInfo() {}

        /**
         * The rect where we got to.
         */
        public Rectangle rect;
        /**
         * True if nothing was laid out.
         */
        public boolean blank;
    } /* end class BreakInfo */
    /**
     * This is stored on a merged cell and holds its break location, its lowest y and the stack
     * index of its row.
     */
    private static class CellBreakLoc implements Serializable {
        private BreakLoc breakLoc;
        private int yMax;
        private int rowInd;

        public CellBreakLoc(BreakLoc breakLoc, int yMax, int rowInd) {
            this.breakLoc = breakLoc;
            this.yMax = yMax;
            this.rowInd = rowInd;
        }

        public BreakLoc getBreakLoc() {
            return breakLoc;
        }

        public int getYMax() {
            return yMax;
        }

        public int getRowInd() {
            return rowInd;
        }
    } /* end class CellBreakLoc */
    // finishes the current row: header height, crops of unwrapped cells, rotated cells and vertical alignment.
    private void layoutRow() throws DataSourceException, IOException, TagException, BeanProviderException {
        ElementTable table = stack.currentTable();
        ElementRow row = stack.currentRow();
        // Cell spacing is added to the row height before the header height and the next yPos are
        // taken from it.
        row.getLastRect().height += table.getProps().getCellSpacing().getValue();
        if (row.getIsHeader().getValue()) {
            // check if all rows are header
            boolean allHeader = true;
            // The header height is recorded only while every row laid out so far is a header row.
            // It is also dropped when it would take half the page text height or more.
            for (int ii = 0; ii < stack.currentTable().getNumRows(); ii++) {
                if (!stack.currentTable().getRow(ii).getIsHeader().getValue()) {
                    allHeader = false;
                    break;
                }
            }
            if (allHeader) {
                Rectangle head = table.getRow(0).getLastRect();
                Rectangle me = row.getLastRect();
                // This spans from the top of row 0 to the bottom of this row. For example, head.y
                // 1000, me.y 1600 and me.height 400 give 1000.
                int headerHeight = me.y - head.y + me.height;
                if (headerHeight < state.pageSection.getTextHeight() / 2)
                    table.setHeaderHeight(headerHeight);
            }
        }
        Rectangle rowRect = row.getLastRect();
        state.yPos = rowRect.y + rowRect.height;

        ElementCell wrap = null;
        Rectangle wrapRect = null;
        for (int ii = 0; ii < row.getNumCells(); ii++) {
            ElementCell cell = row.getCell(ii);
            if (cell.isLastVertMerged()) {
                // the merge ends in this row, so rebuild the rects of the merge parent.
                collectCellRects(table, cell.getVertMergeParent());
            } else {
                if (!cell.getProps().getWrapText().getValue() && cell.getProps().getTextDirection().getAngle() == 0) {
                    Rectangle rect = cell.getBodyRect();
                    Rectangle cellRect = row.getCellRect(ii);
                    if (rect.width == 0) {
                        if (wrapRect != null)
                            wrapRect.width += cellRect.width;
                    } else {
                        if (wrap != null) {
                            wrap.setCrop(wrapRect);
                            wrap = null;
                            wrapRect = null;
                        }
                        // A cell that does not wrap and whose body reaches its right edge spills
                        // into the following empty cells (body width 0). wrapRect grows by each of
                        // their widths, and the crop is applied when the next non-empty cell is
                        // met.
                        if (rect.x + rect.width >= cellRect.x + cellRect.width) {
                            TraceException.traceIf(cell.getCrop() != null);
                            wrap = cell;
                            wrapRect = new Rectangle((cell.getCrop() != null ? cell.getCrop() : row.getLastRect()));
                            wrapRect.x = cellRect.x;
                            wrapRect.width = cellRect.width;
                        }
                    }
                }
            }
        }

        // verticalDepth is non-zero while cells are re-laid out. setParaIndent uses it to tell
        // listIndent it is not at top level.
        verticalDepth++;
        state.lastRow = true;

        // setTopLeft moves the stack position for each rotated cell, so the original position is
        // saved here and restored after the loop.
        int basePage = stack.currentIndex();
        int oldCol = stack.currentColumn();
        for (int ii = 0; ii < row.getNumCells(); ii++) {
            ElementCell cell = row.getCell(ii);
            // if we are a cell vertically merged (up or down), then process content on the parent
            if (!cell.isVertMerged() || cell.isLastVertMerged()) {
                ElementCell parent = (!cell.isVertMerged() ? cell : cell.getVertMergeParent());
                if (parent != null && parent.getProps().getTextDirection().getAngle() != 0
                        && parent.getProps().getTextDirection().isVertical()) {
                    int oldPage;
                    int oldCell;

                    // A merge parent lives in an earlier row, so its row and index are looked up.
                    // A plain cell is in the row being finished, which is the table's last row.
                    if (parent.isVertMerged()) {
                        oldPage = table.getRowContainingCell(parent);
                        oldCell = table.getRow(oldPage).cellToInd(parent);
                    } else {
                        oldPage = table.getNumRows() - 1;
                        oldCell = ii;
                    }

                    // The body is detached and re-laid out through this visitor into a fresh body,
                    // now that the full cell height is known.
                    LinkedList body = parent.getBody();
                    parent.resetBody();
                    stack.setTopLeft(oldPage, oldCell);
                    ElementRow parentRow = stack.currentRow();

                    pushState(true, false);
                    state.yPos = state.yCurrent = parentRow.getRect(0).y + parentRow.getMaxTopBorderWidth() + parent.getProps().getPadTop().getValue() + cellPadding(table);
                    Rectangle startRect;
                    // The first rect of a merge parent spans every merged row, because
                    // collectCellRects ran on it in the loop above.
                    if (parent.isFirstVertMerged())
                        startRect = parent.getRect(0);
                    else
                        startRect = row.getCellRect(row.cellToInd(parent));
                    state.setCellBounds(table, stack.currentRow(), ii, parent, startRect.height);

                    DocIterator giter = new DocIterator(body);
                    while (giter.hasNext()) {
                        Element elem = (Element)giter.next();
                        elem.resetFormatting();
                        giter = elem.accept(this, giter, 0);
                    }
                    alignBody(giter, true, true);

                    // rotate the cell contents.
                    applyCellTransform(row, parent);

                    commitState(false, false, true);
                }
            }
        }
        stack.setTopLeft(basePage, oldCol);
        state.lastRow = false;
        verticalDepth--;

        // Vertical alignment is applied only when the row sits on a single page.
        if (row.getNumPages() == 1) {
            int cellHeight = rowRect.height - row.getMaxTopBorderWidth() - row.getMaxBottomBorderWidth()
                    - cellPadding(table) - table.getProps().getCellSpacing().getValue();
            // now adjust rows in any cell aligned to bottom or center.
            for (int ii = 0; ii < row.getNumCells(); ii++) {
                ElementCell cell = row.getCell(ii);
                if (cell.isVertMerged() && !cell.isLastVertMerged())
                    continue;
                boolean merged = cell.isLastVertMerged();
                if (merged)
                    cell = cell.getVertMergeParent();
                // cannot vertically align with rotated text
                if (cell.getProps().getVerticalAlignment().getValue() == 't' || cell.getProps().getTextDirection().getAngle() != 0)
                    continue;
                int ch = cellHeight;
                if (merged) {
                    ch = 0;
                    // get total height of merged cells. Sum up heights for all rows containing merged cells.
                    int startRow = Math.max(0, table.getNumRows() - cell.getNumVertMerged());
                    for (int jj = startRow; jj < table.getNumRows(); jj++) {
                        ElementRow inRow = table.getRow(jj);
                        // A page break after or inside any row of the span makes the total height
                        // meaningless. -1 marks this, and the cell is skipped without alignment.
                        if (inRow.getBreakAfter() != 0 || inRow.isBreakWithin()) {
                            ch = -1;
                            break;
                        }
                        ch += inRow.getRect(0).height;
                        if (jj == startRow)
                            ch -= row.getMaxTopBorderWidth();
                        if (jj == table.getNumRows() - 1)
                            ch -= row.getMaxBottomBorderWidth();
                    }
                    if (ch == -1)
                        continue;
                }
                // Free space in the cell is its height less the body height and the top and bottom
                // padding. For example, ch 1000, body 600 and pads of 50 each give 300; a centered
                // cell halves that to 150. Only a positive result moves the body.
                int cellByBreak = ch - (getBodyHeight(cell.getBody(), 0) + cell.getProps().getPadTop().getValue() + cell.getProps().getPadBottom().getValue());
                // if first element is ElementPara, ignore spaceBefore
                if (cell.getBody().size() > 0 && cell.getBody().getFirst() instanceof ElementPara)
                    cellByBreak -= ((ElementPara)cell.getBody().getFirst()).getProps().getSpaceBefore().getValue();
                if (cellByBreak != 0) {
                    if (cell.getProps().getVerticalAlignment().getValue() == 'c')
                        cellByBreak /= 2;
                    if (cell.isVertMerged() && cellByBreak < 0)
                        cellByBreak = 0;
                    if (cellByBreak > 0)
                        shiftBody(cell.getBody(), 0, -cellByBreak, false);
                }
            }
        }
    }
    private int cellPadding(ElementTable table) {
        int pad = table.getProps().getCellSpacing().getValue();
        // A one-row table counts the cell spacing twice, above and below. With spacing 20, that is
        // 40 for one row and 20 otherwise.
        return (table.getNumRows() == 1 ? pad*2 : pad);
    }
    private void collectCellRects(ElementTable table, ElementCell parent) {
        parent.clearRects();
        int rowStart = table.getRowContainingCell(parent);
        ElementRow startRow = table.getRow(rowStart);
        Rectangle parentRect = new Rectangle(startRow.getCellRect(startRow.cellToInd(parent)));
        Rectangle rect = null;
        // The merged cell gets one rect per page piece, all at the parent cell's x and width. A
        // rect grows down to each following row's bottom. A new one starts on each extra page of a
        // row, and one is closed after a row with a break after it.
        for (int ii = rowStart; ii < table.getNumRows(); ii++) {
            ElementRow row = table.getRow(ii);
            if (rect == null) {
                rect = new Rectangle(row.getRect(0));
                rect.x = parentRect.x;
                rect.width = parentRect.width;
            } else {
                rect.height = row.getRect(0).y + row.getRect(0).height - rect.y;
            }
            for (int jj = 1; jj < row.getNumPages(); jj++) {
                parent.addRect(rect);
                rect = new Rectangle(row.getRect(jj));
                rect.x = parentRect.x;
                rect.width = parentRect.width;
            }
            if (row.getBreakAfter() != 0) {
                parent.addRect(rect);
                rect = null;
            }
        }
        if (rect != null)
            parent.addRect(rect);
    }
    // starts a cell: pushes a new state and sets the cell bounds.
    private DocIterator layoutCellContent(DocIterator giter, ElementCell cell) throws IOException {
        // The pushed state is committed in endCell. Cell bounds therefore never leak into the
        // enclosing state.
        pushState(true, false);
        state.applyCellBottomLimit(giter);
        computeCellRect(giter.currentRow(), stack.currentRow().getLastRect(), -1, cell);
        stack.addElement(cell);
        return giter;
    }
    private void computeCellRect(ElementRow mainRow, Rectangle rect, int col, ElementCell cell) {
        ElementTable table = stack.currentTable();
        state.yPos = state.yCurrent = rect.y + mainRow.getMaxTopBorderWidth() + cell.getProps().getPadTop().getValue() + cellPadding(table);
        ElementRow row = stack.currentRow();
		// col -1 (from layoutCellContent) and 0 are used unchanged. A higher column is mapped
		// through the main row's true column.
		if (col > 0)
			col = row.getColIndex(mainRow.getTrueCol(col));
        state.setCellBounds(table, row, col, cell, Integer.MAX_VALUE);
        // The passed rectangle is changed in place. Its width is stretched from rect.x to the
        // cell's right text edge, plus the right border, right padding and the spacing, with the
        // spacing added once more for the last cell.
        rect.width = state.rightX - rect.x;
        if (cell.getProps().getRightBorder().isNotNull())
            rect.width += cell.getProps().getRightBorder().getWidth();
        rect.width += cell.getProps().getPadRight().getValue();
        int pad = table.getProps().getCellSpacing().getValue();
        rect.width += pad;
        if (cell.isLastCell())
            rect.width += pad;
    }
    // ends a cell: updates the row height and the merge and break info, then restores the enclosing state.
    private DocIterator endCell(DocIterator giter, ElementCellEnd end) throws IOException, DataSourceException, BeanProviderException, TagException {
        ElementCell currentCell = end.getCell();
        LinkedList cellElems = stack.currentCell().getBody();
		// A cell ending with a table, paragraph and char (a nested table as its last content)
		// leaves the row open.
		if (cellElems.size() >= 3 && cellElems.getLast() instanceof ElementChar && cellElems.get(cellElems.size()-2) instanceof ElementPara
				&& cellElems.get(cellElems.size()-3) instanceof ElementTable) {
			state.rowOpen = true;
			}

        // check if we keep cell content together or plan to break up cell content
        if (state.currentPara != null && state.currentPara.getProps().getKeepWithNext().getValue()
                    && state.breakLoc.getType() != 3 && state.breakLoc.getType() != 2) {
            boolean oldIgnore = state.ignoreBreak;
            state.ignoreBreak = true;
            int breakInCell = findParaBreak(state.currentPara, state.paraBreakCount, state.rowCount);
            state.ignoreBreak = oldIgnore;
            if (breakInCell > 0) {
                if (breakInCell == state.rowCount)
                    state.breakLoc.setParaBreak(cellElems.size());
                else {
                    TraceException.trace();
                    BreakInfo info = findBreakInfo(stack, breakInCell);
                    state.breakLoc.setParaBreak(info.endIndex);
                }
            }
        }

        if (!currentCell.isChildVertMerged()) {
            if (!firstInCell && state.currentPara != null)
                state.yPos += state.currentPara.getProps().getSpaceAfter().getValue();
            if (!firstInCell)
                state.yPos += currentCell.getProps().getPadBottom().getValue();
            state.yCurrent = Math.max(state.yCurrent, state.yPos);
        }
        state.listPara = null;
        ElementCell cell = stack.currentCell();
        ElementTable table = stack.currentTable();
        ElementRow row = stack.currentRow();
        // if vertically merged, then set merge parent from bottom row
        if (currentCell.getVertMergeParent() != null) {
            int colInd = table.getRow(table.getNumRows()-1).cellToCol(cell);
            ElementCell mergeCell = table.getRow(table.getNumRows()-2).colToCell(colInd);
            if (mergeCell.getVertMergeParent() != null)
                cell.setVertMergeParent(mergeCell.getVertMergeParent());
            else
                cell.setVertMergeParent(mergeCell);
        }
        // if more contents allow past fixed limit, then crop contents.
        if (currentCell.getProps().getTextDirection().getAngle() != 0 || row.getProps().getHeight().getValue() < 0) {
            if (state.yCurrent >= row.getLastRect().y + row.getLastRect().height) {
                Rectangle rect = row.getCellRect(stack.currentColumn());
                rect.y = row.getLastRect().y;
                rect.height = row.getLastRect().height;
                cell.setCrop(rect);
            }
        } else {
            if (!currentCell.isVertMerged()) {
                Rectangle rect = row.getLastRect();
                rect.height = Math.max(rect.height, state.yPos - rect.y + giter.currentRow().getMaxBottomBorderWidth());
            } else if (currentCell.isLastVertMerged()) {
                // The last cell of a vertical merge grows the row to the lowest y that the merge
                // parent recorded, not to this cell's own yPos.
                CellBreakLoc cellBreak = (CellBreakLoc)stack.currentCell().getVertMergeParent().getBreakLoc();
				if (cellBreak != null) {
                    int height = cellBreak.getYMax();
                    Rectangle rect = row.getLastRect();
                    rect.height = Math.max(rect.height, height - rect.y + giter.currentRow().getMaxBottomBorderWidth());
					}
            }
        }
        // The first merged cell stores its break and lowest y on the cell. Later cells of the
        // merge reuse that break location.
        if (currentCell.isFirstVertMerged())
            cell.setBreakLoc(new CellBreakLoc(state.breakLoc, state.yCurrent, stack.currentIndex()));
        else if (currentCell.isChildVertMerged()) {
            if (cell.getVertMergeParent().getBreakLoc() != null)
                state.breakLoc = ((CellBreakLoc)cell.getVertMergeParent().getBreakLoc()).getBreakLoc();
        }

        // lastState is needed because commitState below replaces state with the enclosing one.
        State lastState = state;
        boolean goodBreak = (state.breakLoc.getIndBreakInPara() < stack.currentList().size() || !state.hasRoomOnPage());
        // flag if allow false break.
        if (goodBreak && (!canBreakRow( row ) || row.getIsHeader().getValue())) {
            goodBreak = false;
            lastState.breakLoc.setParaBreak(0);
        }

        // flag if we allow a false break with continue
        boolean contOnly = (lastState.breakLoc.getIndBreakInPara() >= stack.currentList().size() && !state.hasRoomOnPage());
        if (contOnly && !canContinueRow( table, row ))
            contOnly = false;

        // An empty cell, or a merged cell that is not the last of its merge, can continue on the
        // next page.
        boolean mergeContinue = (cellElems.size() == 0 || currentCell.isVertMerged() & !currentCell.isLastVertMerged());

        stack.addElement(end);

        // a cell with rotated, not vertical, text: transform its contents and do not break in it.
        ElementCell parent = (!currentCell.isVertMerged() ? cell : (currentCell.isLastVertMerged() ? cell.getVertMergeParent() : null));
        if (parent != null && parent.getProps().getTextDirection().getAngle() != 0 && !parent.getProps().getTextDirection().isVertical()) {
			TraceException.trace();
            applyCellTransform(stack.currentRow(), parent);
            // A rotated, non-vertical cell keeps its whole body. Its height is taken as the
            // absolute row height.
            lastState.breakLoc.setParaBreak(parent.getBody().size());
            lastState.yPos = lastState.yCurrent = stack.currentRow().getLastRect().y + Math.abs(stack.currentRow().getProps().getHeight().getValue());
            goodBreak = false;
        }

        commitState(false, false, true);
        // Taking the maximum ensures a shallower cell never moves the enclosing position up.
        state.yPos = Math.max(state.yPos, lastState.yPos);
        state.yCurrent = Math.max(state.yCurrent, lastState.yCurrent);

        // record the break options of this cell in the row markers.
        state.rowMarkers.mark(lastState, goodBreak && !contOnly, contOnly, mergeContinue);

        return giter;
    }
    /**
     * Transform the text contents of a rotated cell.
     * @param row The row this cell is in.
     * @param cell The rotated cell.
     */
    private static void applyCellTransform(ElementRow row, ElementCell cell) {
        Rectangle rect = (cell.isFirstVertMerged() ? cell.getRect(0) : row.getCellRect(row.cellToInd(cell)));
        // rotation in the upper part, translation in the last row
        float ctm[][] = new float[3][3];
        ctm[0][2] = ctm[1][2] = 0;
        ctm[2][2] = 1;
        int xpos = rect.x + cell.getProps().getPadLeft().getValue();
        if (cell.getProps().getLeftBorder().isNotNull())
            xpos += cell.getProps().getLeftBorder().getWidth();
        int ypos = rect.y + cell.getProps().getPadTop().getValue();
        if (cell.getProps().getTopBorder().isNotNull())
            ypos += cell.getProps().getTopBorder().getWidth();
        // The rows of ctm map a point (x, y) to (cos·x − sin·y + e, sin·x + cos·y + f). At 90°,
        // this is (−y + e, x + f). The two direction cases choose e and f so the rotated text
        // lands inside the padded and bordered box.
        double theta = Math.toRadians(cell.getProps().getTextDirection().getAngle());
        ctm[0][0] = (float)Math.cos(theta);
        ctm[0][1] = (float)Math.sin(theta);
        ctm[1][0] = -ctm[0][1];
        ctm[1][1] = ctm[0][0];
        if (cell.getProps().getTextDirection().getWordMLDirection() == 1) {
            ctm[2][0] = -ypos + xpos;
            ctm[2][1] = xpos + ypos - cell.getProps().getPadLeft().getValue();
            ctm[2][1] += (float)(rect.height - cell.getProps().getPadTop().getValue() - cell.getProps().getPadBottom().getValue());
            if (cell.getProps().getTopBorder().isNotNull())
                ctm[2][1] -= cell.getProps().getTopBorder().getWidth();
            if (cell.getProps().getBottomBorder().isNotNull())
                ctm[2][1] -= cell.getProps().getBottomBorder().getWidth();

        } else {
            ctm[2][0] = ypos + xpos;
            ctm[2][0] += (float)(cell.getProps().getWidthTwips() - cell.getProps().getPadLeft().getValue() - cell.getProps().getPadRight().getValue());
            if (cell.getProps().getLeftBorder().isNotNull())
                ctm[2][0] -= cell.getProps().getLeftBorder().getWidth();
            if (cell.getProps().getRightBorder().isNotNull())
                ctm[2][0] -= cell.getProps().getRightBorder().getWidth();
            ctm[2][1] = -xpos + ypos + cell.getProps().getPadLeft().getValue();
        }
        transformElements(ctm, cell.getBody());
    }
    // applies the matrix to the positions and paragraph rects in the list, recursing into nested bodies.
    private static void transformElements(float ctm[][], LinkedList cellElems) {
        ListIterator it = cellElems.listIterator();
        while (it.hasNext()) {
            Element element = (Element)it.next();
            if (element instanceof BodyHolder) {
				TraceException.trace();
                transformElements(ctm, ((BodyHolder)element).getElementBody());
            } else if (element instanceof ElementPosition) {
                ElementPosition pos = (ElementPosition)element;
                int x = pos.getXPos();
                int y = pos.getYPos();
                // Math.round absorbs float error such as cos(90°) not being exactly 0.
                pos.setXPos(Math.round(ctm[0][0] * x + ctm[1][0] * y + ctm[2][0]));
                pos.setYPos(Math.round(ctm[0][1] * x + ctm[1][1] * y + ctm[2][1]));
            } else if (element instanceof ElementPara) {
                // Only the far corner of the paragraph rect is transformed, while x and y stay
                // put. width and height can therefore become negative after rotation.
                Rectangle r = ((ElementPara)element).getLastRect();
                int x = r.x+r.width;
                int y = r.y+r.height;
                r.width = Math.round(ctm[0][0] * x + ctm[1][0] * y + ctm[2][0]) - r.x;
                r.height = Math.round(ctm[0][1] * x + ctm[1][1] * y + ctm[2][1]) - r.y;
            }
        }
    }
    // start a new line with given ElementEoln
    private DocIterator startNewLine(DocIterator giter, ElementEoln c) {
        // This only acts inside a list paragraph with an open line container. Otherwise c is not
        // added to the stack.
        if (state.listPara != null && state.container != null) {
            // Line metrics are merged into the container only when no cell is open on the line.
            if (!state.cellOpen) {
                state.container.setAscent(Math.max(state.container.getAscent(), state.listPara.getAscent()));
                state.container.setDescent(Math.max(state.container.getDescent(), state.listPara.getDescent()));
                state.container.setLeading(Math.max(state.container.getLeading(), state.listPara.getLeading()));
            }
            state.tabInfo = null;
            state.tab = null;
            state.indent = 0;
            state.alignment = 'l';
            state.textX = state.leftX + state.listPara.getProps().getLeftIndent().getValue();
            // A negative spaceBetween is an exact advance (−240 moves 240). A positive one is a
            // minimum, so 200 with a text height of 276 moves 276.
            if (state.listPara.getProps().getSpaceBetween().getValue() < 0)
                state.yPos += -state.listPara.getProps().getSpaceBetween().getValue();
            else
                state.yPos += Math.max(state.listPara.getProps().getSpaceBetween().getValue(), state.container.getTextHeight());

            state.hasBreak = true;
            state.container = c;
            stack.addElement(c);
            state.cellOpen = false;
            state.advanceRow(state.hasRoomOnPage());
        }
        return giter;
    }
    private void setParaIndent(DocIterator giter, ElementPara para) throws IOException {

        // Right-to-left paragraphs take precedence. A list index of −1 means a plain paragraph
        // indented by its first-line indent.
        if (!para.getLtr().getValue())
            state.textX = rtlTextX(state, para);
        else if (para.getListIndex().getValue() == -1)
            state.textX = state.leftX + para.getProps().getFirstIndent().getValue();
        else {
            int ind = listIndent(giter, para, verticalDepth == 0);
            state.textX = state.leftX + ind;
        }
    }

    /**
     * Document structure.
     */
    private DocumentSettings document;
    /**
     * True while the next paragraph starts at the top of a page.
     */
    private boolean atPageStart = true;
    /**
     * When set, the next paragraph adds no space before.
     */
    private boolean skipSpaceBefore = false;
    /**
     * When set, a paragraph's page break before applies even at the top of a page.
     */
    private boolean pageBreakPending = false;
    /**
     * -1 while laying out the page body itself.
     */
    private int containerLevel = -1;
    /**
     * Nesting depth; list numbers advance only at depth 0.
     */
    private int nestDepth = 0;
    /**
     * When set, text is laid out without limiting it to the line width.
     */
    private boolean forceWrap;
    /**
     * Per-object copy of defaultCellWidths.
     */
    private int cellWidths = defaultCellWidths;
    private DocIterator layoutParagraph(DocIterator cursor, ElementPara paragraph) throws IOException, DataSourceException,
    BeanProviderException, TagException {
        state.tabInfo = null;
        state.tab = null;
        state.indent = 0;
        state.alignment = 'l'; // normal\left
        // a pending keep ends at a paragraph that is not kept with the next one
        if (State.isKeepPending(state)
            && !paragraph.getProps().getKeepWithNext().getValue())
            State.setKeepPending(state, false);

        int widthTwips = paraWidth(state, paragraph);
        int xStart = paraLeft(state, paragraph);
        // List numbers advance only at the outermost nesting depth.
        advanceListNumber(document, paragraph, state.arrayMap, nestDepth == 0);
        ElementPara lastPara = (state.listPara != null) ? state.listPara : state.currentPara;
        if (lastPara != null) {
            // add the bottom border of the previous paragraph unless it continues into this one
            Border border = lastPara.getProps().getBottomBorder();
            // Because && binds tighter than ||, the previous bottom border is drawn when the
            // borders differ. It is also drawn when the previous paragraph's first rectangle has a
            // different x or width, so a shared border run stays joined only when aligned.
            if (border.getWidth() > 0
                && (!paragraph.matchingBorders(lastPara) || lastPara.getNumPages() > 0
                    && (lastPara.getRect(0).x != xStart || lastPara.getRect(0).width != widthTwips)))
                state.yPos += border.getWidth() + border.getSpacing();
        }

        // page break before
        if ((!atPageStart || pageBreakPending) && paragraph.getProps().getPageBreakBefore().getValue()
            && !stack.isCurrentFlagged() && containerLevel == -1) {
            closeBeforePageBreak();
            stack.currentList().add(new ElementBreak(2));
            // atPageStart is set after the break so the spacing and column-top code below take the
            // new-page path.
            state.resetForNewPage();
            atPageStart = true;
        }

        if (!atPageStart && state.currentPara != null && stack.currentList().size() != 0) {
            if (!skipSpaceBefore) {
                // if last item is table, always use current spaceBefore
                if (stack.currentList().size() > 0
                    && (stack.currentList().getLast() instanceof ElementTable)) {
                    state.yPos += paragraph.getProps().getSpaceBefore().getValue();
                } else {
                    // Spacing between paragraphs collapses to the larger of the previous space
                    // after and this space before. The previous paragraph's between-line space
                    // already added counts toward its space after. Example: after 240,
                    // between-line 60, before 120 gives max(180, 120) = 180.
                    int lastAfter = Math.abs(state.currentPara.getProps().getSpaceAfter().getValue());
                    // the previous paragraph's between-line space counts toward its space after
                    if (lastAfter < state.currentPara.getBetweenLineSpaceAfterPara())
                        lastAfter = 0;
                    else
                        lastAfter -= state.currentPara.getBetweenLineSpaceAfterPara();
                    state.yPos += Math.max(lastAfter, paragraph.getProps().getSpaceBefore().getValue());
                }
            }
        } else if (containerLevel == -1)
            state.yPos += paragraph.getProps().getSpaceBefore().getValue();
        skipSpaceBefore = false;

        prepareParagraph(cursor, paragraph);
        Rectangle rect = new Rectangle(xStart, state.yPos, widthTwips, 0);

        // start new line.
        state.hasBreak = false;
        state.rowOpen = state.cellOpen = state.hasBreak;
        // This is captured before atPageStart is cleared, so the top-border test below still sees
        // that the paragraph opened a page.
        boolean oldAtPageStart = atPageStart; // only used for border
        if (atPageStart) {
            if (containerLevel == -1) {
                state.yPos = columnTop(paragraph);
                rect.y = state.yPos;
                if (state.currentPara != null && state.columnSection.isColumns()) {
                    state.column = -1;
                    state.startParagraph(paragraph);
                }
            }
            atPageStart = false;
            pageBreakPending = false;
        }

        // The rectangle is added before the top border moves yPos, so its y lies above the border.
        paragraph.addRect(rect);

        // the top border moves the text down
        Border border = paragraph.getProps().getTopBorder();
        // A run of paragraphs with matching borders shares one top border. It is repeated only at
        // a page top, for the first paragraph, or when the borders change.
        if (border.getWidth() > 0 && (oldAtPageStart || state.currentPara == null || !paragraph.matchingBorders(state.currentPara)))
            state.yPos += border.getWidth() + border.getSpacing();

        paragraph.setResult(fieldData, state.currentChar);
        stack.addElement(paragraph);

        // The container starts as the paragraph. Line metrics accumulate on it until layoutText
        // replaces it with an end-of-line element.
        state.currentPara = state.listPara = paragraph;
        state.container = state.listPara;

        state.resetFlags();

        return (cursor);
    }
    /**
     * Update the index for a list (array of numbers).
     *
     * @param document the document holding the list definitions
     * @param para     the site where the list is used
     * @param map      mapping List Definition id to number array
     * @param advance  if true, add 1, else set it to the start
     */
    public static void advanceListNumber(DocumentSettings document, ElementPara para, Map map, boolean advance) {
        // -1 marks a paragraph outside any list, and its numbers are left untouched.
        if (para.getListIndex().getValue() == -1)
            return;

        ListIndexEntry instance = document.getListIndex(para.getListIndex().getValue());
        ListDefinition aList = document.getList(instance.getId());
        ListLevel subList = document.getListSublist(para.getListIndex().getValue(), para.getListLevel().getValue());

        Integer key = new Integer(aList.getId());
        int[] u = (int[]) map.get(key);
        // The array for a list holds one number per level, from 0 to the paragraph's level. It
        // grows when a deeper level first appears. New slots below maxBullet take the level's
        // defined start, and the others take 1. The numbers already kept are then copied over the
        // new slots, so only the paragraph's own level is fresh.
        if (u == null || u.length <= para.getListLevel().getValue()) {
            int maxBullet = instance.getMaxNumSublist(aList);
            int[] newU = new int[para.getListLevel().getValue() + 1];
            for (int i = 0; i < newU.length; i++) {
                // levels without a definition start at 1
                if (i < maxBullet)
                    newU[i] = instance.getSublistFrom(i, aList).getStart().getValue();
                else
                    newU[i] = 1;
            }
            if (u != null)
                System.arraycopy(u, 0, newU, 0, u.length);
            u = newU;
            map.put(key, u);
            // Setting start - 1 makes the increment at the end land exactly on the start value.
            // Without advance, a fresh level keeps the value it was given above.
            if (advance) {
                // one below the start, so the advance below gives the start value
                u[para.getListLevel().getValue()] = subList.getStart().getValue() - 1;
            }
        } else if (u.length > para.getListLevel().getValue() + 1) {
            // we have stepped out of the deeper levels - drop their numbers
            int[] newU = new int[para.getListLevel().getValue() + 1];
            System.arraycopy(u, 0, newU, 0, newU.length);
            u = newU;
            map.put(key, u);
        }
        // u is the array stored in the map, so this increment updates the map in place.
        if (advance)
            u[para.getListLevel().getValue()]++;
    }
    /**
     * Figure out where the left edge of the paragraph will appear.
     *
     * @param state state info
     * @param para  the paragraph we are doing now
     * @return      left x in twips
     */
    private static int paraLeft(State state, ElementPara para) {
        // For left-to-right text the smaller of the left and first-line indents is used, so a
        // hanging first line stays inside the paragraph rectangle. For right-to-left text the
        // first-line indent applies on the right instead.
        int lftIndent = (para.getLtr()
                                .getValue()) ? Math.min(para.getProps().getLeftIndent().getValue(),
                                                        para.getProps().getFirstIndent().getValue())
                                             : para.getProps().getLeftIndent().getValue();
        return state.leftX + lftIndent;
    }
    /**
     * Figure out how wide the paragraph is.
     *
     * @param state state info
     * @param para  the paragraph we are doing now
     * @return      width in twips
     */
    private static int paraWidth(State state, ElementPara para) {
        int lftIndent = (para.getLtr()
                                .getValue()) ? Math.min(para.getProps().getLeftIndent().getValue(),
                                                        para.getProps().getFirstIndent().getValue())
                                             : para.getProps().getLeftIndent().getValue();
        int rtIndent = (para.getLtr()
                                .getValue()) ? para.getProps().getRightIndent().getValue()
                                             : Math.min(para.getProps().getRightIndent().getValue(),
                                                        para.getProps().getFirstIndent().getValue());
        return state.rightX - state.leftX - rtIndent - lftIndent;
    }
    /**
     * Sets the bullet of a list paragraph and finds where its first line of text starts.
     *
     * @param cursor         the document position, used for the bullet's character format
     * @param para           the list paragraph
     * @param calcBulletText if true, build the bullet text from the current list numbers
     * @return               the start of the first line of text
     * @throws IOException
     */
    private int bulletLineStart(DocIterator cursor, ElementPara para, boolean calcBulletText) throws IOException {
        ListLevel listSub = document.getListSublist(para.getListIndex()
                                                   .getValue(),
                                               para.getListLevel()
                                                   .getValue());

        // character format of the bullet
        ElementChar textMarker;
        // The bullet takes the level's format resolved against the next character element, or
        // against the current format. Only with no element left does it use the level's own
        // format.
        if (cursor != null && cursor.hasNext()) {
            Element cursorEl = cursor.peekElement();
            textMarker = listSub.resolveChar((cursorEl instanceof ElementChar) ? (ElementChar) cursorEl : state.currentChar);
        } else
            textMarker = listSub.getChar();

        // The label for the bullet ("1." or "a)" etc.)
        String label;
        if (calcBulletText) {
            ListDefinition aList = document.getListForIndex(para.getListIndex()
                                                           .getValue());
            // This reads the number array that advanceListNumber keeps under the list's id.
            int numPara[] = (int[]) state.arrayMap.get(new Integer(aList.getId()));
            label = listSub.formatLabel(numPara, true);
            para.setBullet(label);
            para.setListNumber(numPara);
        } else
            label = para.getBullet();

        int rightPos;
        int leftPos;
        // Right-aligned labels add no offset. Centered labels use half the measured widths.
        if (listSub.getAlign() == 'r') {
            leftPos = rightPos = 0;
        } else {
            TextMeasure xp = document.findFontByName(textMarker.getFont(3)
                                                   .getValue());
            // The font size is in half points, so it is halved to points. Points times 20 give
            // twips.
            rightPos = (int) (metrics.measureWidth(xp.getDisplayName(), textMarker.getFontSize(0).getValue() / 2f,
                                                   xp.getFamily(), label) * 20.0);
            leftPos = (int) (metrics.measureWidth(xp.getDisplayName(), textMarker.getFontSize(0).getValue() / 2f,
                                                  xp.getFamily(), "_") * 20.0);
            if (listSub.getAlign() == 'c') {
                rightPos /= 2;
                leftPos /= 2;
            }
        }

        para.setBulletX(state.leftX + para.getActualFirstIndent());
        return para.getActualLineStart(rightPos, leftPos);
    }
    /**
     * Find the top place on the page to put text in.
     *
     * @return          the value for Y (in twips)
     */
    private int columnTop(ElementPara paragraph) {
        // A null paragraph adds no space before.
        int yPos = state.pageSection.getTrueTopMargin(state.pageSection.getNumPages()) + ((paragraph == null) ? 0 : paragraph.getProps().getSpaceBefore().getValue());
        // This is the top margin for the current page count. In empty state 1, the widest top
        // border of the current row also pushes the text down.
        if (stack.getEmptyState() == 1) {
            int maxW = stack.currentRow().getMaxTopBorderWidth();
            yPos += maxW;
        }
        return yPos;
    }
    /**
     * Lays out a text run in the current paragraph, breaking it into lines and flowing it around
     * floating blocks.
     *
     * @param text text to add to report as element
     * @throws IOException
     */
    private DocIterator layoutText(DocIterator cursor, ElementText text) throws IOException {
        String string = text.getText();
        int length = string.length();
        // An empty run returns before any state is changed.
        if (length == 0)
            return cursor;

        // replace curly quotes with plain ones
        ReportCanvas canvas;
        string = string.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201C', '"').replace('\u201D', '"');
        // Both all caps and small caps are measured as upper case.
        if (state.currentChar.getAllCaps().getValue() || state.currentChar.getSmallCaps().getValue())
            string = string.toUpperCase();

        state.rowOpen = state.cellOpen = true;

        canvas = metrics.getFont(string);
        if (state.currentChar.getBold(state.currentChar.getCharset3())
                             .getValue())
            canvas.moveTo(0, length);
        if (state.currentChar.getItalic(state.currentChar.getCharset3())
                             .getValue())
            canvas.lineTo(0, length);
        // NOTE: Font size here measured in half points!
        int fontSize = state.currentChar.getDisplayedFontSize(state.currentChar.getCharset3());

        String fontName = state.currentChar.getFont(state.currentChar.getCharset()
                                                      .getValue())
                                          .getValue();
        if (report != null) {
            fontName = report.adjustFontName(document, fontName);
            fontSize = report.adjustFontSize(fontSize);
        }
        // The font load is logged with its name, and the exception is passed on.
        try {
            canvas.drawText((report == null) ? document.findFontByName(fontName)
                                                 .getDisplayName() : report.adjustFontName(document, fontName),
                             (report == null) ? fontSize / 2f : report.adjustFontSize(fontSize) / 2f,
                             document.findFontByName(fontName)
                                .getFamily(),
                             0, length);
        }
        catch (RuntimeException e)
        {
            log.warn("Problem loading fontName: " + fontName,
                                 e);
            throw e;
        }
        if (report != null)
            canvas.setLocale(report.getLocale());

        // true when the text is not limited to the line width
        boolean contJustText = !(!forceWrap
            && (!stack.isCurrentFlagged() || stack.currentCell().getProps().getWrapText().getValue())
            && !(report instanceof ProcessTxtAPI && ((ProcessTxtAPI) report).isUseSoftEoln() == false));

        int pageStart = 0;
        int prevDesc = 0;
        while (canvas.getWidth2() < canvas.getHeight()) {
            int availWidthTwips;
            boolean wrap = false;
            if (contJustText)
                availWidthTwips = Integer.MAX_VALUE;
            else
                availWidthTwips = Math.max(state.rightX - state.currentPara.getProps().getRightIndent().getValue() - state.textX + state.indent,
                                            0);

            boolean wrapNextTxtBlock = state.hasBreak;

            int maxLeftBlockBotTwips = Integer.MIN_VALUE;
            if (state.items.size() > 0) {
                // Half points times 10 give twips. Example: 24 half-points is 12 pt, which is 240
                // twips.
                int lineHeight = Math.max(fontSize * 1440 / 144, state.container.getTextHeight());
                for (Iterator i = state.items.iterator(); i.hasNext();) {
                    ElementBlock block = (ElementBlock) i.next();
                    int leftText = block.getXPos() - block.getPadLeft();
                    int topText = block.getYPos() - block.getPadTop();
                    int rightText = block.getDisplayWidth() + block.getPadRight();
                    int bottomText = block.getDisplayHeight() + block.getPadBottom();
                    // the block crosses the current line
                    if (state.yPos + lineHeight >= topText && block.getYPos() + bottomText > state.yPos) {
                        // text may not run beside this block - move below it
                        if (block.getWrap() == 1)
                            state.yPos = block.getYPos() + bottomText + block.getPadBottom();
                        else {
                            // skip past a block we start inside of
                            if (leftText <= state.textX && state.textX < block.getXPos() + rightText) {
                                availWidthTwips -= (block.getXPos() + rightText) - state.textX;
                                state.textX = block.getXPos() + rightText;
                            }
                            if (state.textX <= leftText) {
                                // blk in our way - only write up to blk.left
                                int newAvailWidthTwips = leftText - state.textX;
                                if (newAvailWidthTwips < availWidthTwips) {
                                    availWidthTwips = newAvailWidthTwips;
                                    wrap = true;
                                    wrapNextTxtBlock = true;
                                }
                            }
                            // A block that leaves no room is remembered, so yPos is pushed below
                            // its bottom after the line.
                            if (availWidthTwips < 0)
                                maxLeftBlockBotTwips = Math.max(maxLeftBlockBotTwips, block.getYPos() + bottomText);
                        }
                    }
                }
            }

            // When no block stops the text, at least 1 twip is offered so the chunk is measured
            // and the loop makes progress.
            if (!wrapNextTxtBlock && availWidthTwips <= 0)
                availWidthTwips = 1;
            TextMetrics textMetrics = null;
            if (availWidthTwips > 0)
                textMetrics = canvas.getPage(availWidthTwips, wrapNextTxtBlock);
            int xDelta = 0;
            int numChars = 0;
            if (textMetrics != null) {
                // Text metrics come in points, and 20 twips make a point.
                xDelta = (int) (textMetrics.getWidth() * 20);
                state.container.setTextWidth(xDelta + state.container.getTextWidth());
                state.container.setLeading(Math.max(state.container.getLeading(),
                                                     (int) (textMetrics.getLeading() * 20)));
                updateAscent(state.container, (int) (textMetrics.getAscent() * 20));
                state.container.setDescent(Math.max(state.container.getDescent(),
                                                     (int) (textMetrics.getDescent() * 20)));
                numChars = textMetrics.getLineCount();
                // measure the spaces at the end of the line apart from the rest
                int pageEndClip = pageStart + numChars;
                while (pageEndClip > pageStart && Character.isSpaceChar(string.charAt(pageEndClip - 1)))
                    pageEndClip--;
                if (pageEndClip > pageStart)
                    state.container.setSpaceWidth(canvas.measure(pageEndClip,
                                                                  pageStart + numChars));
                else
                    state.container.setSpaceWidth(state.container.getSpaceWidth() + canvas.measure(pageEndClip,
                                                                                                    pageStart + numChars));
            }

            if (wrap && xDelta == 0) {
                // The step is 40 twips, which is 2 pt.
                state.textX += 40; // if wrap on first char, just make sure we don't just spin the wheels
                continue;
            }
            if (state.indent > 0) {
                // centered or right aligned tab: shift what is already on the line back
                int shift = (state.alignment == 'r') ? xDelta : xDelta / 2;
                int lowest = ((containerLevel == -1) ? 0 : 1);
                Map checked = new HashMap();
                for (int level = stack.depth() - 1; level >= lowest; level--) {
                    // The walk starts at the innermost list and moves outward. It stops at the
                    // first line or tab found, and never passes a flagged level or a textbox. The
                    // shared checked map makes each element move once even when it is reached
                    // through a nested body and through its own list.
                    if (shiftBack(stack.listAt(level), shift, checked))
                        break;
                    TraceException.traceIf(stack.isLevelFlagged(level));
                    TraceException.traceIf((stack.markerAt(level) instanceof ElementTextbox));
                    if (stack.isLevelFlagged(level) || (stack.markerAt(level) instanceof ElementTextbox))
                        break;
                }
                state.indent -= shift;
                state.textX -= shift;
            }

            int textHeight = state.container.getTextHeight();
            if (numChars < canvas.getHeight()
                && (prevDesc > 0) && state.currentPara.getProps().getSpaceBetween().getValue() != 0 && state.currentPara.getProps().getSpaceRule().getValue() != 0) {
                // need to deal with spacing between lines
                int newDiff;
                // Rule -1 gives exact spacing. Other rules give at-least spacing: the larger of
                // the setting and the natural descent plus ascent. Example: exact 360, descent 60,
                // ascent 200 adds 100. At-least 200 with the same metrics adds 0.
                if (state.currentPara.getProps().getSpaceRule().getValue() == -1)
                    newDiff = Math.abs(state.currentPara.getProps().getSpaceBetween().getValue());
                else
                    newDiff = Math.max(Math.abs(state.currentPara.getProps().getSpaceBetween().getValue()),
                                       prevDesc + state.container.getAscent());
                state.yPos += newDiff - prevDesc - state.container.getAscent();
            }
            prevDesc = state.container.getDescent() + state.container.getLeading();

            if (state.tabInfo != null) {
                // align the chunk to the pending tab stop
                int xTwipsCur = state.leftX + state.tabInfo.getPosition() - state.textX;
                int xAdjust = 0;
                switch (state.tabInfo.getAlignment()) {
                    case 'c': // center
                        xAdjust = xTwipsCur - xDelta / 2;
                        break;
                    case 'r': // right
                        xAdjust = xTwipsCur - xDelta;
                        break;
                    default:
                        xAdjust = 0;
                        break;
                }

                // Only a positive adjustment is applied. Setting indent makes later chunks on this
                // line pull the earlier text back through the shift above.
                if (xAdjust > 0) {
                    state.tab.setWidth(xAdjust);
                    state.container.setTextWidth(xAdjust + state.container.getTextWidth());
                    state.textX += xAdjust;
                    state.indent = xAdjust;
                    state.alignment = state.tab.getAlignment();
                }

                state.tabInfo = null;
                state.tab = null; // only first line is aligned
            }

            int startUse = pageStart;
            int endUse = pageStart + numChars;
            if (numChars > 0) {
                // super/subscript must not overlap the regular text
                if (state.currentChar.getSuperscript().getValue()) {
                    // Superscript raises the ascent by its offset, at 10 twips per half point.
                    // Example: 6 half-points adds 60.
                    int ySub = (int) (metrics.measureText(string.substring(startUse, endUse), fontName, fontSize / 2f,
                                                          0).getAscent() * 20
                                      + state.currentChar.getSuperHalfPoints().getValue() * 10);
                    state.container.setAscent(Math.max(state.container.getAscent(), ySub));
                }
                if (state.currentChar.getSubscript().getValue()) {
                    int ySub = (int) (metrics.measureText(string.substring(startUse, endUse), fontName, fontSize / 2f,
                                                          0).getDescent() * 20
                                      + state.currentChar.getSubHalfPoints().getValue() * 10);
                    TraceException.traceIf(ySub < state.container.getDescent());
                    state.container.setDescent(Math.max(state.container.getDescent(), ySub));
                }

                ElementDisplay xms = new ElementText(text.getText()
                                                         .substring(startUse,
                                                                    endUse));
                int xRect = 0;
                if (startUse < endUse)
                    xRect = canvas.measure(startUse, endUse);
                xms.setWidth(xRect);
                xms.setXPos(state.textX);
                // yPos plus ascent is the baseline. Superscript moves up from it and subscript
                // moves down.
                xms.setYPos(state.yPos + state.container.getAscent()); // just plain Ascent (no subscripted)
                if (state.currentChar.getSuperscript().getValue())
                    xms.setYPos(xms.getYPos() - (state.currentChar.getSuperHalfPoints().getValue() * 10));
                if (state.currentChar.getSubscript().getValue())
                    xms.setYPos(xms.getYPos() + (state.currentChar.getSubHalfPoints().getValue() * 10));

                stack.addElement(xms);
                state.textX += xRect;
                state.yCurrent = (state.yPos + textHeight);
                pageStart += numChars;
            }

            // stopped at a block - continue the text after it on the same line
            if (wrap && pageStart < canvas.getHeight()) {
                state.hasBreak = true;
                continue;
            }
            // set the Y position of inline blocks on this line
            for (ListIterator it = stack.currentList().listIterator(stack.currentList().size()); it.hasPrevious(); ) {
                Element item = (Element) it.previous();
                if ((item instanceof ElementLine) || (item instanceof ElementCell)
                    || (item instanceof ElementBreak))
                    break;
                if ((item instanceof ElementBlock) && ((ElementBlock) item).getWrap() == 0) {
                    ((ElementBlock) item).setYPos(state.yPos + state.container.getAscent()
                                                   - ((ElementBlock) item).getDisplayHeight());
                }
            }
            // more text left: start a new line
            if (pageStart < canvas.getHeight()) {
                // The new end-of-line becomes the container, so the next line's metrics collect on
                // it.
                state.container = new ElementEoln(2);
                state.currentPara.setNumLines(state.currentPara.getNumLines() + 1);
                stack.insertEoln((ElementEoln) state.container, 3);
                // A continuation line starts at the paragraph's left indent. For a list paragraph
                // without an explicit left indent it starts at the list level's indent instead.
                if (state.currentPara.getListIndex().getValue() == -1)
                    state.textX = state.leftX + state.currentPara.getProps().getLeftIndent().getValue();
                else if (state.currentPara.getProps().getLeftIndent().isSet())
                    state.textX = state.leftX + state.currentPara.getProps().getLeftIndent().getValue();
                else {
                    ListLevel listSub = document.getListSublist(state.currentPara.getListIndex()
                                                               .getValue(),
                                                           state.currentPara.getListLevel()
                                                               .getValue());
                    state.textX = state.leftX + listSub.getLeftIndent().getValue();
                }
                state.hasBreak = state.rowOpen = false;
                state.yPos += textHeight;
                state.advanceRow(state.hasRoomOnPage());
                // Rule 0 is a multiple in 240ths of a line. Example: spaceBetween 360 with a
                // 240-twip line adds 120, giving one and a half lines.
                if (state.currentPara.getProps().getSpaceRule().getValue() == 0
                    && state.currentPara.getProps().getSpaceBetween().getValue() != 0)
                    state.yPos += textHeight * Math.abs(state.currentPara.getProps().getSpaceBetween().getValue()) / 240
                        - textHeight;
            }
            else
                state.hasBreak = true;
            if (maxLeftBlockBotTwips != Integer.MIN_VALUE)
                state.yPos = Math.max(state.yPos, maxLeftBlockBotTwips);
        }

        return cursor;
    }
    /**
     * Moves the elements at the end of a list left by shift, back to the previous tab or line, going into
     * nested bodies. Elements already handled are recorded in checked and skipped.
     *
     * @param list    the list to walk backwards
     * @param shift   how far to move the elements left
     * @param checked elements already handled
     * @return true if we have hit a line or a tab
     */
    private boolean shiftBack(LinkedList list, int shift, Map checked) {
        for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); ) {
            Element element = (Element) it.previous();
            // Elements are keyed by identity hash, so equals plays no part in the check.
            Integer key = new Integer(System.identityHashCode(element));
            if (checked.containsKey(key))
                continue;
            checked.put(key, element);

            // Positioned elements are moved and the walk continues past them. An element that is
            // also a body holder is not descended into.
            if (element instanceof ElementPosition) {
                ((ElementPosition) element).setXPos(((ElementPosition) element).getXPos() - shift);
                continue;
            }
            if (element instanceof BodyHolder) {
                if (shiftBack(((BodyHolder) element).getElementBody(), shift, checked))
                    return true; // clear embedded stuff
            }
            if (element instanceof ElementLine)
                return true;
            // A tab absorbs the shift by narrowing, so content before it stays put.
            if (element instanceof ElementTab) {
                ElementTab prev = (ElementTab) element;
                prev.setWidth(prev.getWidth() - shift);
                return true;
            }
        }
        return false;
    }

    /**
     * The layout state for the current position. clearRects replaces it through pushState and
     * setState, so a reference taken before such a call may no longer be the current state.
     */
    private State current;
    /** set before each trial layout when balancing columns */
    private boolean relayoutNeeded = true;
    /** if not -1 lock on page breaks */
    private int breakLock = -1;
    /** if >0, we are repeatedly checking for breaks */
    private int repeatDepth = 0;
    /** if >0, we are inside clearRects */
    private int rectDepth = 0;
    /**
     * balance the text of the current section across its columns by trying several y limits.
     */
    private void clearRects() throws IOException, DataSourceException, BeanProviderException, TagException
    {
        // A single column has nothing to balance.
        if (current.columnSection.getNumColumns() == 1)
            return;
        try
        {
            // While rectDepth is above zero, advanceBreak returns false before any page break, so
            // trial layouts here never end a page. The finally block undoes the increment on every
            // exit.
            rectDepth++;
            // Record how far this column reached before the state is pushed, so the bounds below
            // include it.
            current.columnOffsets[current.column] = current.yCurrent;
            State state = current;
            pushState(true, false);

            // Trial edits to breakLoc go to a new State built from the saved nextState, not to
            // that object itself.
            current.nextState = new State(state.nextState);
            // for columns put it at top of next column
            if (stack.depth() == 1 && (current.nextState.breakLoc.getType() == 1
                    || current.nextState.breakLoc.getType() == 0))
            {
                // At the top level, skip unknown elements so the next column starts on real
                // content. The size check stops the loop at the end of the list.
                while (current.nextState.breakLoc.getIndBreakInPara() < stack.currentList().size()
                        && stack.currentList().get(current.nextState.breakLoc.getIndBreakInPara()) instanceof net.evsavo.document.ElementUnknown)
                {
                    current.nextState.breakLoc.setParaBreak(current.nextState.breakLoc.getIndBreakInPara() + 1);
                }
            }
            // Clamp to the list size; listIterator throws IndexOutOfBoundsException for an index
            // past the end.
            if (stack.currentList().size() < current.nextState.breakLoc.getIndBreakInPara())
                current.nextState.breakLoc.setParaBreak(stack.currentList().size());

            // shortest line in rest of column
            int lineHeight = Integer.MAX_VALUE;
            // Only lines taller than 50 count, and the shortest of them sets the step used to
            // judge balance.
            for (ListIterator<?> wal = stack.currentList().listIterator(current.nextState.breakLoc.getIndBreakInPara()); wal.hasNext(); )
            {
                Object uk = wal.next();
                if (uk instanceof net.evsavo.document.ElementLine && ((net.evsavo.document.ElementLine) uk).getTextHeight() > 50)
                    lineHeight = Math.min(lineHeight, ((net.evsavo.document.ElementLine) uk).getTextHeight());
            }
            // if no text, assume one line high
            if (lineHeight > 1000)
                lineHeight = 271;

            // total width of the columns
            int xw = 0;
            for (int ii = 0; ii < current.columnSection.getNumColumns(); ii++)
            {
                xw += current.columnSection.getColumns()[ii].getWidth();
            }

            // the y limit to try, weighted by column width
            int yHeight = 0;
            // lower and upper bounds for the y limit
            int yLow = current.yLimit;
            int yHigh = 0;
            for (int ii = 0; ii <= current.column; ii++)
            {
                yLow = Math.min(yLow, current.columnOffsets[ii]);
                yHigh = Math.max(yHigh, current.columnOffsets[ii]);
                // The target is the column-width-weighted average of the offsets, truncated term
                // by term. For widths 100 and 300 with offsets 800 and 400, it is 800*100/400 +
                // 400*300/400 = 500.
                yHeight += current.columnOffsets[ii] * current.columnSection.getColumns()[ii].getWidth() / xw;
            }
            // apply width for those columns we have not yet done
            for (int ii = current.column + 1; ii < current.columnSection.getNumColumns(); ii++)
            {
                // Columns not reached yet count at the next state's y position. Each one also
                // halves the lower bound.
                yHeight += current.nextState.yPos * current.columnSection.getColumns()[ii].getWidth() / xw;
                yLow /= 2;
            }
            // If columns remain, the limit must leave at least one line below the start. In the
            // last column, one line is added to the target instead.
            if (current.column < current.columnSection.getNumColumns() - 1)
                yLow = Math.max(yLow, current.nextState.yPos + lineHeight);
            else
                yHeight += lineHeight;

            // Every trial lays out the rest of the section starting from column 0.
            State trial = new State(current.nextState);
            trial.column = 0;
            State.resetState(trial, true);

            // set once the bounds are closer than a line
            boolean locked = false;

            // At most five trials. Once locked, one more layout runs at yHigh and the loop stops.
            for (int ii = 0; ii < 5; ii++)
            {
                setState(new State(trial));
                relayoutNeeded = true;

                current.yLimit = yHeight;

                tryBreak(current.breakLoc, false, true);
                current.columnOffsets[current.column] = current.yCurrent;

                // Clear the offsets of columns the trial did not reach, so values left from an
                // earlier trial do not enter the sum below.
                for (int jj = current.column + 1; jj < current.columnSection.getNumColumns(); jj++)
                    current.columnOffsets[jj] = 0;
                if (locked)
                    break;

                // j is the average amount by which later columns are shorter than the first; a
                // column not reached counts as empty. With three columns at 600 and 500 and the
                // third unreached, j = (100 + 600) / 3 = 233.
                int j = 0;
                for (int ji = 1; ji < current.columnSection.getNumColumns(); ji++)
                    if (ji <= current.column)
                        j += current.columnOffsets[0] - current.columnOffsets[ji];
                    else
                        j += current.columnOffsets[0];

                j = j / current.columnSection.getNumColumns();
                // Balanced when the first column is longer than the others by less than one line
                // on average.
                if (j >= 0 && j < lineHeight)
                    // this is our break point, exit out
                    break;

                TraceException.traceIf(ii > 3);

                // Later columns are longer than the first, so raise the limit. The tried value
                // becomes the lower bound, and yHigh caps the step.
                if (j < 0)
                {
                    yLow = Math.max(yLow, yHeight);
                    yHeight = Math.min(yHigh, yHeight + Math.min(-j, yLow + (yHigh - yLow) / 2));
                } else
                {
                    // The first column is too long, so lower the limit. The tried value becomes
                    // the upper bound, and yLow is the floor.
                    yHigh = Math.min(yHigh, yHeight);
                    yHeight = Math.max(yLow, yHeight - Math.min(j, yLow + (yHigh - yLow) / 2));
                }
                // Once the bounds are within a line of each other, settle on the upper bound.
                if (Math.abs(yHigh - yLow) < lineHeight)
                {
                    yHeight = yHigh;
                    locked = true;
                }
            }
            // Keep the y positions reached by the last trial across relayout.
            State saveState = current;
            relayout(false, false, true);
            current.yPos = saveState.yPos;
            current.yCurrent = saveState.yCurrent;
        } finally
        {
            rectDepth--;
        }
    }
    /**
     * move the positions on each line by the space left over for centered or right-aligned text.
     * @param iterator the current cursor, returned just past the last eoln.
     * @param para paragraph we are on
     * @param rv table (or null)
     * @param row row (or null)
     * @param cell cell (or null)
     */
    private void colToCell(ListIterator<?> iterator, net.evsavo.document.ElementPara para, net.evsavo.document.ElementTable rv, net.evsavo.document.ElementRow row, net.evsavo.document.ElementCell cell) throws IOException
    {
        // Each line's measured width is held on the element that starts it: the paragraph for the
        // first line, then the eoln that ended the line before.
        net.evsavo.document.ElementLine eoln = para;
        // the eoln that ends the line just read
        net.evsavo.document.ElementLine nextEoln = null;
        ArrayList<net.evsavo.document.Element> list = new ArrayList<>();
        while (iterator.hasNext())
        {
            int startLeft = 0; // width of the left tabs on this line
            list.clear();

            while (iterator.hasNext())
            {
                net.evsavo.document.Element tk = (net.evsavo.document.Element) iterator.next();

                if (tk instanceof net.evsavo.document.ElementTab)
                {
                    // A non-left tab drops what was collected and skips to the end of the line. tk
                    // is left on the eoln, so the check below ends the line.
                    if (((net.evsavo.document.ElementTab) tk).getAlignment() != 'l')
                    {
                        TraceException.traceIf(list.size() > 0);
                        list.clear();
                        while (iterator.hasNext())
                        {
                            tk = (net.evsavo.document.Element) iterator.next();
                            if (tk instanceof net.evsavo.document.ElementEoln)
                                break;
                        }
                    } else
                    {
                        startLeft += ((net.evsavo.document.ElementTab) tk).getWidth();
                        list.add(tk);
                    }
                }
                if (tk instanceof net.evsavo.document.ElementPosition || tk instanceof net.evsavo.document.BodyHolder)
                {
                    // Left-aligned absolute positions are not shifted.
                    if (tk instanceof net.evsavo.document.ElementAbsPosition
                            && ((net.evsavo.document.ElementAbsPosition) tk).getAlignHorizontal() == 'l')
                        continue;
                    list.add(tk);
                } else if (tk instanceof net.evsavo.document.ElementEoln)
                {
                    nextEoln = (net.evsavo.document.ElementLine) tk;
                    break;
                }
            }
            if (list.size() == 0)
            {
                eoln = nextEoln;
                continue;
            }
            // Justified lines are left in place, except the last line and a line ended by an eoln
            // whose break is 1.
            if (para.getProps().getAlignment().getValue() == 'j'
                    && (!(nextEoln instanceof net.evsavo.document.ElementEoln)
                    || ((net.evsavo.document.ElementEoln) nextEoln).getBreak() != 1)
                    && iterator.hasNext())
            {
                eoln = nextEoln;
                continue;
            }

            // how far over to move it
            int oo;
            // True only for the first line, where eoln is still the paragraph.
            boolean inCell = eoln instanceof net.evsavo.document.ElementPara;
            // An out-of-range column index falls back to column 0.
            int column = current.column < current.columnSection.getNumColumns() ? current.column : 0;
            int width;
            if (current.textbox != null)
                width = current.textbox.getDisplayWidth()
                        - current.textbox.getInsetLeft().getValue() - current.textbox.getInsetRight().getValue();
            else if (rv != null || !current.columnSection.isColumns())
                width = para.getLineWidth(current.columnSection, column, rv, row, cell, inCell);
            else
                width = current.columnSection.getColumns()[column].getWidth();
            // Left-to-right text does not count its trailing space width.
            if (para.getLtr().getValue())
                oo = width - (eoln.getTextWidth() + startLeft - eoln.getSpaceWidth());
            else
                oo = width - (eoln.getTextWidth() + startLeft);
            // list items: allow for the list number
            if (para.getListIndex().isSet())
            {
                if (!settings.isRightToLeft())
                    oo -= checkTimeout(null, para, false);
                else if (inCell)
                    oo += para.getProps().getFirstIndent().getValue() - checkTimeout(null, para, false);
            }
            // num keeps the full leftover width for absolute positions. For width 5000 and text
            // 4000, num is 1000, and oo is 500 when centered.
            int num = oo;
            if (para.getProps().getAlignment().getValue() == 'c')
                oo /= 2;

            // The bullet moves with the first line.
            if (inCell)
                para.setBulletX(para.getBulletX() + oo);

            for (net.evsavo.document.Element element : list)
            {
                if (element instanceof net.evsavo.document.ElementPosition)
                {
                    if (element instanceof net.evsavo.document.ElementAbsPosition)
                    {
                        net.evsavo.document.ElementAbsPosition absPos = (net.evsavo.document.ElementAbsPosition) element;
                        if (absPos.getWrap() == 3)
                            continue;
                        int reln = absPos.getPosFromX();
                        if (reln == 2 || reln == 0 || reln == 1)
                            continue;
                        if (absPos.getAlignHorizontal() == 'c')
                        {
                            TraceException.trace();
                            absPos.setXPos(absPos.getXPos() + num / 2);
                            continue;
                        }
                        if (absPos.getAlignHorizontal() == 'r')
                        {
                            TraceException.trace();
                            absPos.setXPos(absPos.getXPos() + num);
                            continue;
                        }
                    }
                    ((net.evsavo.document.ElementPosition) element).setXPos(((net.evsavo.document.ElementPosition) element).getXPos() + oo);
                } else if (element instanceof net.evsavo.document.ElementTab)
                {
                    ((net.evsavo.document.ElementTab) element).setPosition(((net.evsavo.document.ElementTab) element).getPosition() + oo);
                } else if (element instanceof net.evsavo.document.BodyHolder)
                {
                    // Nested bodies get the same shift, with the same paragraph and table
                    // arguments.
                    java.util.LinkedList elementBody = ((net.evsavo.document.BodyHolder) element).getElementBody();
                    if (elementBody != null)
                        colToCell(elementBody.listIterator(), para, rv, row, cell);
                }
            }
            eoln = nextEoln;
        }
    }
    /**
     * reposition the text of the last paragraph for right-to-left text and for its alignment.
     * @throws java.io.IOException
     */
    private void alignParagraph(net.evsavo.document.ElementPara para) throws IOException
    {
        // first move rtl words in rtl paragraph
        if (settings.isRightToLeft() && !para.getLtr().getValue())
        {
            ListIterator<?> wal = lastParaIterator();
            boolean ltr = para.getLtr().getValue();
            boolean hidden = false;
            while (wal.hasNext())
            {
                ArrayList<net.evsavo.document.Element> list = new ArrayList<>();
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                int pos = 0;
                for (net.evsavo.document.Element element; wal.hasNext(); )
                {
                    element = (net.evsavo.document.Element) wal.next();
                    if (element instanceof net.evsavo.document.ElementChar)
                    {
                        ltr = ((net.evsavo.document.ElementChar) element).getLtr().getValue();
                        hidden = ((net.evsavo.document.ElementChar) element).getHidden().getValue();
                    } else if (element instanceof net.evsavo.document.ElementTab)
                    {
                        // Right-to-left items are appended. Left-to-right items are inserted at
                        // pos, so a run is stored in reverse and placed right to left; this keeps
                        // the run reading left to right on the page.
                        if (!ltr)
                        {
                            list.add(element);
                            pos = list.size();
                        } else
                        {
                            list.add(pos, element);
                        }
                    } else if (element instanceof net.evsavo.document.ElementDisplay)
                    {
                        // Hidden characters do not widen the span but are still placed.
                        if (!hidden)
                        {
                            net.evsavo.document.ElementDisplay el = (net.evsavo.document.ElementDisplay) element;
                            min = Math.min(min, el.getXPos());
                            max = Math.max(max, el.getXPos() + el.getWidth());
                        }
                        if (!ltr)
                        {
                            list.add(element);
                            pos = list.size();
                        } else
                        {
                            list.add(pos, element);
                        }
                    } else if (element instanceof net.evsavo.document.ElementEoln)
                    {
                        break;
                    }
                }
                if (list.size() > 0)
                {
                    // This is the right edge of the span shifted to start at leftX. With min 1200,
                    // max 4200 and leftX 1000, posx is 4000, plus the left indent.
                    int posx = max - (min - current.leftX);
                    posx += para.getProps().getLeftIndent().getValue();
                    for (net.evsavo.document.Element element : list)
                    {
                        if (element instanceof net.evsavo.document.ElementDisplay)
                        {
                            // Items are placed right to left. Tabs take up room but their
                            // positions are not changed.
                            posx -= ((net.evsavo.document.ElementDisplay) element).getWidth();
                            ((net.evsavo.document.ElementDisplay) element).setXPos(posx);
                        } else if (element instanceof net.evsavo.document.ElementTab)
                        {
                            posx -= ((net.evsavo.document.ElementTab) element).getWidth();
                        }
                    }
                }
            }
        }

        // Left, '*' and left-to-right justified paragraphs need no shift.
        if (para.getProps().getAlignment().getValue() == '*' || para.getProps().getAlignment().getValue() == 'l'
                || para.getLtr().getValue() && para.getProps().getAlignment().getValue() == 'j')
            return;
        ListIterator<?> wal = lastParaIterator();
        if (wal == null)
            return;
        // Table, row and cell are passed only when the stack's empty state is 1.
        colToCell(wal, para, stack.getEmptyState() == 1 ? stack.currentTable() : null
                , stack.getEmptyState() == 1 ? stack.currentRow() : null
                , stack.getEmptyState() == 1 ? stack.currentCell() : null);
    }
    /**
     * @return an iterator positioned at the last paragraph or break in the current list, or null if there is none.
     */
    private ListIterator<?> lastParaIterator()
    {
        LinkedList<?> uk = stack.currentList();
        for (ListIterator<?> wal = uk.listIterator(uk.size()); wal.hasPrevious(); )
        {
            // previous() has stepped back over the match, so the returned iterator's next() yields
            // that paragraph or break again.
            Object geg = wal.previous();
            if (geg instanceof net.evsavo.document.ElementPara || geg instanceof net.evsavo.document.ElementBreak)
                return wal;
        }
        return null;
    }
    /**
     * see if can auto break, if so do it
     * @param backHalfBlock passed on to canBreak
     */
    private boolean repeatBreaks(boolean backHalfBlock) throws IOException, DataSourceException, TagException, BeanProviderException
    {
        boolean retval = false;
        // This guard means nested calls do no break work and return false.
        if (repeatDepth == 0)
        {
            repeatDepth++;
            int ii = 100;
            while (canBreak(backHalfBlock) && ii > 0)
            {
                retval = true;
                ii--;
                // When five tries remain, the break is forced to the last row of the table or the
                // last element of the list.
                if (ii == 5)
                {
                    TraceException.trace();
                    if (stack.isCurrentFlagged())
                        current.breakLoc.setRowBreak(current.breakLoc.getIndBreakInPara(), stack.currentTable().getNumRows() - 1);
                    else
                        current.breakLoc.setParaBreak(stack.currentList().size() - 1);
                }
            }
            repeatDepth--;
        }
        return retval;
    }
    /**
     * See if can end the current page.
     * @return true if can.
     * @param backHalfBlock if true, may break even when the break location is at the end of the current list
     * @throws java.io.IOException
     */
    private boolean canBreak(boolean backHalfBlock) throws IOException, DataSourceException, TagException, BeanProviderException
    {
        if (breakLock != -1)
            return false;
        if (State.isFinished(current))
            return false;

        net.evsavo.document.ElementTable table = stack.currentTable();
        if (table != null)
        {
            // Page breaks are allowed only in top-level tables.
            if (table.getLevel() != 1)
                // no page breaks in nested tables
                return false;
        } else
        {
            if (current.hasRoomOnPage())
                // do not use advance break unless near or past end of page
                return false;
            // Outside a table, a break at the end of the list is taken only when backHalfBlock is
            // set.
            if (backHalfBlock || current.breakLoc.getIndBreakInPara() < stack.currentList().size())
                return advanceBreak();
            return false;
        }
        if (!current.rowMarkers.isAdded() && !current.rowMarkers.isCleared())
            return false;
        if (current.breakLoc.getType() == 0)
            return false;
        if (current.columnSection.isColumns())
        {
            // only break from the first column of a free block
            if (!isRectFree())
                return false;
            TraceException.traceIf(current.column != 0);
            if (current.column != 0)
                return false;
            TraceException.trace();
        }
        return advanceBreak();
    }
    /** return true if our block rect is free for use */
    private boolean isRectFree()
    {
        // Scans backwards from the element before the last one. Content found before any break or
        // section means the block rect is in use.
        for(ListIterator<?> iter = stack.listAt(0).listIterator(stack.listAt(0).size() - 1); iter.hasPrevious(); )
        {
            Object prev = iter.previous();
            if (prev instanceof net.evsavo.document.ElementTable || prev instanceof net.evsavo.document.ElementPara
                    || prev instanceof net.evsavo.document.ElementText || prev instanceof net.evsavo.document.ElementPict)
                return false;
            if (prev instanceof net.evsavo.document.ElementBreak || prev instanceof net.evsavo.document.ElementSection)
                return true;
        }
        // Reaching the start of the list counts as free.
        TraceException.trace();
        return true;
    }
    /**
     * set a new place to break and break there.
     */
    private boolean advanceBreak() throws IOException, DataSourceException, BeanProviderException, TagException
    {
        if (breakLock != -1)
        {
            AssertException._assert(false);
            return false;
        }
        BreakLoc newBreakLoc = new BreakLoc(current.breakLoc);
        // In a column section with columns left, advance to the next column instead of ending the
        // page.
        if (!stack.hasAnyMarker() && current.columnSection.isColumns() && current.column < current.columnSection.getNumColumns() - 1)
        {
            boolean jumpDown = true;
            // For a break that is not of type 1, a free rect falls through to a page break.
            // Otherwise the break becomes a paragraph break at the same index.
            if (newBreakLoc.getType() != 1)
            {
                if (isRectFree())
                {
                    jumpDown = false;
                } else
                    newBreakLoc.setParaBreak(newBreakLoc.getIndBreakInPara());
            }
            if (jumpDown)
            {
                boolean retval = enterParagraph(newBreakLoc);
                // Entering the last column restores the y limit to the page bottom, replacing any
                // trial limit set by clearRects.
                if (current.column == current.columnSection.getNumColumns() - 1)
                    // time to reset y limit
                    current.yLimit = current.pageSection.getPaperHeight().getValue() - current.pageSection.getTrueBottomMargin(current.pageSection.getNumPages());
                return retval;
            }
        }
        // Inside clearRects, only column moves are made, never page breaks.
        if (rectDepth > 0)
            return false;
        if (current.columnSection.isColumns() && current.column != 0)
            newBreakLoc.setParaBreak(newBreakLoc.getIndBreakInPara());
        getBottomBorder();
        current.reset2();
        return tryBreak(newBreakLoc, false, false);
    }
    /**
     * enter new paragraph - helper for column advanceBreak.
     * @param loc our new breakpoint
     * @return the result of tryBreak.
     * @throws java.io.IOException
     */
    private boolean enterParagraph(BreakLoc loc) throws IOException, DataSourceException, BeanProviderException, TagException
    {
        // tk is null when the break lies past the end of the list.
        net.evsavo.document.Element tk = loc.getIndBreakInPara() < stack.currentList().size() ? (net.evsavo.document.Element) stack.currentList().get(loc.getIndBreakInPara()) : null;
        current.columnOffsets[current.column] = current.yCurrent;
        current.startParagraph(tk instanceof net.evsavo.document.ElementPara ? (net.evsavo.document.ElementPara) tk : null);
        return tryBreak(loc, true, false);
    }
    /**
     * break at the given location, according to its type.
     */
    private boolean tryBreak(BreakLoc newBreakLoc, boolean canSkipBefore, boolean initialBox) throws IOException, DataSourceException, TagException, BeanProviderException
    {
        // Outside a flagged list, every break is a paragraph break. Otherwise type 1 is a
        // paragraph, 2 a table and 3 a row.
        if (!stack.isCurrentFlagged())
            return breakInParagraph(newBreakLoc, canSkipBefore, initialBox, 0);
        switch (newBreakLoc.getType())
        {
            case 1:
                return breakInParagraph(newBreakLoc, canSkipBefore, initialBox, 0);
            case 2:
                return breakInTable(newBreakLoc, 0);
            case 3:
                return breakInRow(newBreakLoc, canSkipBefore, 0);
            default:
                AssertException._assert(false);
                return false;
        }
    }

    private DocumentSettings documentSettings;
    private boolean addedFirst = false;
    /**
     * Lay out the elements of the current list from the given break location on.
     *
     * @param loc        where to start.
     * @param forced     if true, a start page break is added instead of a column or cell break.
     * @param skipBreaks if true no break is added after the laid out part.
     * @param level      the current stack level
     * @return true if the elements were laid out, false if the break was at the end of the list.
     */
    private boolean runFromBreak(BreakLoc loc, boolean forced, boolean skipBreaks, int level) throws IOException, DataSourceException, BeanProviderException, TagException {

        LinkedList elements = stack.currentList();
        // Types 2 and 3 are the table breaks handled by runRowBreak and runCellBreak. The element
        // at the break index is expected to be the table.
        if ((loc.getType() == 2 || loc.getType() == 3)) {
            // should be at start of a table
            ElementTable table = (ElementTable) elements.get(loc.getIndBreakInPara());
            stack.addElement(table);
            stack.setBottomRight(loc.getRowBreak(), 0);

            boolean oursDone;
            if (loc.getType() == 2)
                oursDone = runRowBreak(loc, level);
            else
                oursDone = runCellBreak(loc, forced, level);

            stack.popLevel();
            // if we have room on the page, move on
            if (current.hasRoomOnPage())
                current.breakLoc.setParaBreak(stack.currentList().size());
            // If the table was the last element, nothing follows it to lay out.
            if (loc.getIndBreakInPara() >= elements.size() - 1) {
                return oursDone;
            }
            // The elements after the table are taken off the list and laid out again behind it.
            elements = extractTail(elements, loc.getIndBreakInPara() + 1); // removes them from the stored list
            cleanList(elements);
            Element elementBeg;
            for (DocIterator iter = new DocIterator(elements); iter.hasNext(); ) {
                elementBeg = (Element) iter.next();
                elementBeg.resetFormatting();
                iter = elementBeg.accept(this, iter, 0);
            }
            endLine(null, false, true);
            return oursDone;
        }

        // A break at or past the end adds only the closing break and records its position. The
        // return is false because nothing was laid out.
        if (loc.getIndBreakInPara() >= elements.size()) {
            if (forced)
                stack.addElement(new ElementBreak(5));
            else {
                if (!stack.isCurrentFlagged())
                    stack.addElement(new ElementBreak(2));
                else {      // nested
                    stack.addElement(new ElementBreak(3));
                }
                if (current.sectionFormat.isColumns()) {
                    // In columns, the next state starts right after the break just added.
                    current.nextState = new State(current);
                    current.nextState.breakLoc.setParaBreak(stack.currentList().size());
                }
            }
            current.breakLoc.setParaBreak(stack.currentList().size());
            return false;
        }

        // remove breaks left at the break position (types 1 and 6 stay)
        while (stack.currentList().size() > loc.getIndBreakInPara()) {
            Element elementEnd = (Element) stack.currentList().get(loc.getIndBreakInPara());
            if (!(elementEnd instanceof ElementBreak))
                break;
            ElementBreak breakEnd = (ElementBreak) elementEnd;
            if (breakEnd.getBreak() == 1 || breakEnd.getBreak() == 6)
                break;
            stack.currentList().remove(loc.getIndBreakInPara());
            if (stack.currentList().size() <= loc.getIndBreakInPara())
                loc.setParaBreak(stack.currentList().size() - 1);
        }

        BreakInfo block = measureBody(stack, loc.getIndBreakInPara());

        // A forced break in columns records the bottom of the measured block as this column's
        // offset.
        if (forced && current.sectionFormat.isColumns())
            current.columnOffsets[current.column - 1] = block.rect.y + block.rect.height;

        if (elements.size() <= block.breakState.breakLoc.getIndBreakInPara() + 1) {
            // at end of list
            TraceException.traceIf(!forced);
            TraceException.traceIf(forced);
            if (forced)
                stack.addElement(new ElementBreak(5));
            else {
                if (!stack.isCurrentFlagged())
                    stack.addElement(new ElementBreak(2));
                else {      // nested
                    stack.addElement(new ElementBreak(3));
                }
                if (current.sectionFormat.isColumns()) {
                    TraceException.trace();
                    current.nextState = new State(current);
                    current.nextState.breakLoc.setParaBreak(stack.currentList().size());
                }
            }
            current.breakLoc.setParaBreak(stack.currentList().size());
            return false;

        }

        // From here on, elements no longer holds the tail. The break added below therefore goes
        // after the part kept on this page.
        LinkedList paraStart = extractTail(elements, loc.getIndBreakInPara()); // removes them from the stored list
        cleanList(paraStart);
        if (stack.currentList().size() <= loc.getIndBreakInPara())
            loc.setParaBreak(stack.currentList().size() - 1);

        if (!skipBreaks) {
            if (forced)
                stack.addElement(new ElementBreak(5));
            else if (!stack.isCurrentFlagged())
                elements.add(new ElementBreak(2));
            else {      // nested
                elements.add(new ElementBreak(3));
            }
        }

        State state = new State(current);
        state.copyFrom(block.breakState);
        nextBreakLoc(state);
        if (current.sectionFormat.isColumns() && !forced) {
            current.nextState = new State(current);
            current.nextState.breakLoc.setParaBreak(stack.currentList().size());
        }

        if (block.blank)
            current.listPara = null;
        else {
            // Rects beyond the page count reached are deleted. The page count is 1 plus the number
            // of breaks from startIndex up to, but not including, the last element.
            if (block.state.listPara.getNumPages() > 1) {
                int page = 1;
                Element elementPrev = null;
                // counts the breaks before the last element
                for (Iterator iter = elements.listIterator(block.startIndex); iter.hasNext(); ) {
                    Element elementBeg = (Element) iter.next();
                    if (elementPrev instanceof ElementBreak)
                        page++;
                    elementPrev = elementBeg;
                }
                int pagesToDel = block.state.listPara.getNumPages() - page;
                if (pagesToDel > 0)
                    block.state.listPara.deleteRect(page, pagesToDel);
            }
            // update height of last rect
            block.state.listPara.getLastRect().height = block.rect.height;
            Rectangle rectNew = new Rectangle(block.rect); // copy so we don't double reference it
            if (forced || current.sectionFormat.isColumns())
                rectNew.x = current.textX;
            rectNew.y = current.yPos;
            // The x position is only reset for forced breaks and columns. Otherwise the measured x
            // is kept.
            rectNew.width = getParaWidth(current, block.state.listPara);
            rectNew.height = 0;
            // new empty rect at the current position
            block.breakState.listPara.addRect(rectNew);
            block.breakState.listPara.setNumLines(block.lineCount + 1);
        }

        current.resetFlags();
        // yCurrent sits one line below yPos, using the container's line metrics, or 0 without a
        // container.
        current.yCurrent = current.yPos + (current.container == null ? 0 : current.container.getAscent() + current.container.getDescent() + current.container.getLeading());
        // breakPending is set before the tail is laid out, so the elements visited next see it.
        if (forced)
            breakPending = true;

        Element elementBeg;
        for (DocIterator iter = new DocIterator(paraStart); iter.hasNext(); ) {
            elementBeg = (Element) iter.next();
            elementBeg.resetFormatting();
            iter = elementBeg.accept(this, iter, 0);
        }
        endLine(null, false, true);

        // move the next break past this one if it is too close
        if (current.breakLoc.getType() == 1 && current.breakLoc.getIndBreakInPara() <= loc.getIndBreakInPara() + 1)
            current.breakLoc.setParaBreak(Math.min(loc.getIndBreakInPara() + 2, stack.currentList().size()));

        return true;

    }
    /**
     * Continue a table that was broken after a row.
     *
     * @return false if the break was on the last row, else true.
     */
    private boolean runRowBreak(BreakLoc loc, int level) throws IOException, DataSourceException, BeanProviderException, TagException {

        AssertException._assert(stack.getEmptyState() == 1);

        ElementTable table = stack.currentTable();
        current.yPos += table.getTrueHeaderHeight(loc.getRowBreak());
        table.getRow(loc.getRowBreak()).setBreakAfter(2);
        // A break on the last row leaves nothing to continue, so no rows are moved.
        if (loc.getRowBreak() == table.getNumRows() - 1)
            return false;

        // move the rows after the break row into a new table
        ElementTable tableTop = new ElementTable(table, false);
        // Each removed last row is inserted at index 0, so tableTop keeps the original order. For
        // example, with 6 rows and rowBreak 2, rows 3 to 5 move and rows 0 to 2 stay.
        while (table.getNumRows() > loc.getRowBreak() + 1)
            tableTop.addRow(0, table.removeLastRow());

        cleanTable(tableTop);
        DocIterator iter = new DocIterator(tableTop, null, level);

        int col = 0;
        ElementRow topRow = tableTop.getRow(0);
        for (; col < topRow.getNumCells(); col++) {
            ElementCell cell = topRow.getCell(col);
            if (cell.isChildVertMerged()) {
                // set the new location of the break cursor
                ElementCell cellHeader = cell.getVertMergeParent();
                CellBreakLoc cellHeaderBreakLoc = (CellBreakLoc) cellHeader.getBreakLoc();
                int trueCol = topRow.getTrueCol(col);
                int tableHeaderRow = cellHeaderBreakLoc.getRowInd();
                stack.setTopLeft(tableHeaderRow, stack.currentTable().getRow(tableHeaderRow).getColIndex(trueCol));
                pushState(true, false);
                Rectangle currentRect = new Rectangle(stack.currentRow().getLastRect());
                currentRect.y = current.yPos;
                currentRect.height = 0;
                startCell(topRow, currentRect, col, cell);

                // broke inside the cell: step back to a line that ends above the bottom of the rows kept
                if (cellHeaderBreakLoc.getBreakLoc().getType() == 1) {
                    // yMax is the bottom of the last row kept on this page. Lines of the merged
                    // cell must end at or above it.
                    int yMax = (int) (table.getLastRow().getLastRect().getY() + table.getLastRow().getLastRect().getHeight());
                    int yTextCandidate = 0;
                    int yBlockCandidate = 0;
                    int fromBottom = Math.min(cellHeaderBreakLoc.getBreakLoc().getIndBreakInPara(), cellHeader.getBody().size() - 1);
                    // This walks backward from the break index; index 0 is never examined. Each
                    // line whose preceding text or block reaches below yMax pulls the break back
                    // to that line.
                    for (int ind = fromBottom; ind > 0; ind--) {
                        Element element = (Element) cellHeader.getBody().get(ind);
                        if (element instanceof ElementText)
                            yTextCandidate = Math.max(yTextCandidate, ((ElementText) element).getYPos());
                        else if (element instanceof ElementBlock) {
                            TraceException.trace();
                            ElementBlock block = (ElementBlock) element;
                            yBlockCandidate = Math.max(yBlockCandidate, block.getYPos() + block.getDisplayHeight());
                        } else if (element instanceof ElementLine && (yTextCandidate != 0 || yBlockCandidate != 0)) {
                            ElementLine line = (ElementLine) element;
                            // The first line, scanning back, whose text plus descent and block
                            // bottom both fit within yMax ends the search.
                            if (yTextCandidate + line.getDescent() <= yMax && yBlockCandidate <= yMax)
                                break;
                            cellHeaderBreakLoc.getBreakLoc().setParaBreak(ind);
                            yBlockCandidate = 0;
                            yTextCandidate = 0;
                        }
                    }
                }

                runFromBreak(cellHeaderBreakLoc.getBreakLoc(), false, false, level + 1);

                // this sets the new spot for the split cursor on the next page.
                cell.getVertMergeParent().setBreakLoc(new CellBreakLoc(current.breakLoc, current.yCurrent, cellHeaderBreakLoc.getRowInd()));
                popState(false, false, true);
            }
        }

        stack.setTopLeft(table.getNumRows() - 1, 0);
        // running the table
        int xT = current.textX;
        int lX = current.leftX;
        int rX = current.rightX;
        Element elementRun;
        for (; iter.hasNext(); ) {
            elementRun = (Element) iter.next();
            elementRun.resetFormatting();
            iter = elementRun.accept(this, iter, 0);
        }
        current.textX = xT;
        current.leftX = lX;
        current.rightX = rX;

        if (current.breakLoc.getType() == 0) {
            AssertException._assert(false);
            current.breakLoc = new BreakLoc(loc);
            current.breakLoc.rowBreak++;
        }

        return true;
    }
    /**
     * Continue a table that was broken inside a row.
     *
     * @return true.
     */
    private boolean runCellBreak(BreakLoc loc, boolean forced, int level) throws IOException, DataSourceException, BeanProviderException, TagException {

        // Cell breaks are never forced; only runFromBreak's non-table path handles forced breaks.
        AssertException._assert(!forced);
        AssertException._assert(stack.getEmptyState() == 1);

        ElementTable table = stack.currentTable();
        current.yPos += table.getTrueHeaderHeight(loc.getRowBreak());

        ElementTable tableTop = new ElementTable(table, false);
        // move the rows after the break row into a new table
        while (table.getNumRows() > loc.getRowBreak() + 1)
            tableTop.addRow(0, table.removeLastRow());

        ElementRow row = table.getLastRow();
        row.setBreakWithin(true);

        // The continued row gets a new, zero-height rect at the top of this page. Its height is
        // filled in by calcRect.
        Rectangle currentRect = new Rectangle(row.getLastRect());
        currentRect.y = current.yPos;
        // height is 0 cause we are just starting the row and will need a new rect
        currentRect.height = 0;
        row.addRect(currentRect);

        // Cells start below the row's widest top border.
        current.yPos += stack.currentRow().getMaxTopBorderWidth();

        RowMarkers rowMarkers = current.rowMarkers = new RowMarkers();

        // run each cell from its break location and record where it stopped
        for (int col1 = 0; col1 < row.getNumCells(); col1++) {
            BreakLoc cellBreakLoc = null;
            int rowInd = 0;
            int colInd = 0;
            ElementCell cell = row.getCell(col1);
            // A vertically merged child continues from its merge parent's stored break, on the
            // parent's row and column. Other cells use the marker for their own column.
            if (cell.isChildVertMerged()) {
                ElementCell cellHeader = cell.getVertMergeParent();
                CellBreakLoc cellHeaderBreakLoc = (CellBreakLoc) cellHeader.getBreakLoc();
                rowInd = cellHeaderBreakLoc.getRowInd();
                cellBreakLoc = cellHeaderBreakLoc.getBreakLoc();
                int trueCol = row.getTrueCol(col1);
                colInd = table.getRow(rowInd).getColIndex(trueCol);
            } else {
                cellBreakLoc = (BreakLoc) loc.getCellMarkers().get(col1);
                rowInd = table.getNumRows() - 1;
                colInd = col1;
            }
            stack.setTopLeft(rowInd, colInd);
            pushState(true, false);
            startCell(row, currentRect, col1, cell);

            runFromBreak(cellBreakLoc, false, false, level + 1);

            if (cell.isChildVertMerged()) {
                // this sets the new spot for the split cursor on the next page.
                cell.getVertMergeParent().setBreakLoc(new CellBreakLoc(current.breakLoc, current.yCurrent, rowInd));
            }

            boolean restartRow;
            boolean finishRow;
            // Type 1 restarts the row when the break is inside the body and finishes it otherwise.
            // Type 2 restarts, unless it broke after the last row of a table that ends the cell.
            // Type 3 always restarts, and other types do neither.
            switch (current.breakLoc.getType()) {
                case 1:
                    restartRow = current.breakLoc.getIndBreakInPara() < stack.currentCell().getBody().size();
                    finishRow = current.breakLoc.getIndBreakInPara() >= stack.currentCell().getBody().size();
                    break;
                case 2:
                    restartRow = true;
                    finishRow = false;
                    TraceException.traceIf(current.breakLoc.getIndBreakInPara() > stack.currentCell().getBody().size() - 1);
                    // broke after the last row of a table that ends the cell
                    if (current.breakLoc.getIndBreakInPara() == stack.currentCell().getBody().size() - 1) {
                        Element last = stack.currentCell().getBodyLast();
                        if (last instanceof ElementTable && current.breakLoc.getRowBreak() == ((ElementTable) last).getNumRows() - 1) {
                            restartRow = false;
                            finishRow = true;
                        }
                    }
                    break;
                case 3:
                    restartRow = true;
                    finishRow = false;
                    break;
                default:
                    finishRow = false;
                    restartRow = false;
                    break;
            }

            // A cell counts as restarting only if it did not also finish.
            rowMarkers.addCell(current, restartRow && !finishRow, finishRow, false);
            popState(false, false, true);

        }

        // get the height of the row at the current pos.
        stack.setTopLeft(table.getNumRows() - 1, -1);
        stack.currentRow().calcRect(table, current.pageSection.getMarginTop().getValue());
        completeRow();

        // Any cell that broke makes the whole row a cell break with the recorded markers.
        // Otherwise a row break is recorded; with neither, breakLoc is unchanged.
        if (rowMarkers.isCellBreak()) {
            current.breakLoc.setCellBreak(loc.getIndBreakInPara(), loc.getRowBreak(), rowMarkers.markers);
            current.keepStartOverridden = false;
        } else if (rowMarkers.isRowBreak()) {
            current.breakLoc.setRowBreak(loc.getIndBreakInPara(), loc.getRowBreak());
            current.keepStartOverridden = false;
        }

        // the rows we didn't do
        if (tableTop.getNumRows() > 0) {
            Element element;
            DocIterator iter = new DocIterator(tableTop, null, level);
            while (iter.hasNext()) {
                element = (Element) iter.next();
                element.resetFormatting();
                iter = element.accept(this, iter, 0);
            }
        }

        return true;
    }
    /**
     * Clean the cell bodies of all tables in the list, descending into nested bodies.
     *
     * @param elements the list to clean.
     */
    private void cleanList(LinkedList elements) {
        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            Element element = (Element) iter.next();
            if (element instanceof ElementTable) {
                ElementTable table = (ElementTable) element;
                cleanTable(table);
            } else if (element instanceof BodyHolder) {
                BodyHolder holder = (BodyHolder) element;
                cleanList(holder.getElementBody());
            }
        }
    }
    /**
     * Clean the body of every cell in the table.
     *
     * @param table the table to clean.
     */
    private void cleanTable(ElementTable table) {
        for (int ind = 0; ind < table.getNumRows(); ind++) {
            ElementRow row = table.getRow(ind);
            for (int ind1 = 0; ind1 < row.getNumCells(); ind1++) {
                ElementCell cell = row.getCell(ind1);
                // The body is emptied first, then refilled with its cleaned copy. Adding before
                // extracting would duplicate the content.
                LinkedList body = extractTail(cell.getBody(), 0);
                cleanList(body);
                cell.getBody().addAll(body);
            }
        }
    }
    /**
     * Remove the elements from startIndex on from the list, dropping breaks and joining consecutive texts.
     *
     * @param in         the list to remove the elements from.
     * @param startIndex index of the first element to remove
     * @return the removed elements, starting with a paragraph, table, section or a new eoln.
     */
    private LinkedList extractTail(LinkedList in, final int startIndex) {
        LinkedList out = new LinkedList();
        while (in.size() > startIndex) {
            // we remove from the end
            Element element = (Element) in.removeLast();
            // Walking from the end, line ends other than type 1 are dropped, as are breaks other
            // than types 1 and 6. The breaks from an earlier layout pass therefore do not survive
            // into the re-laid tail.
            if ((element instanceof ElementEoln && ((ElementEoln) element).getBreak() != 1) ||
                    (element instanceof ElementBreak && ((ElementBreak) element).getBreak() != 6 && ((ElementBreak) element).getBreak() != 1))
                continue;

            // join consecutive texts
            if (out.size() > 0 && element instanceof ElementText && out.get(0) instanceof ElementText) {
                ((ElementText) out.get(0)).getBuffer().insert(0, ((ElementText) element).getText());
                continue;
            }

            if (element instanceof ElementLine)
                ((ElementLine) element).resetContentMetrics();
            out.addFirst(element);
        }

        if (out.size() > 0) {
            Element element2 = (Element) out.getFirst();
            // The tail must start at a line start. Anything other than a paragraph, table or
            // section gets a new type 2 line end in front.
            if (!((element2 instanceof ElementPara) || (element2 instanceof ElementTable) || (element2 instanceof ElementSection)))
                out.add(0, new ElementEoln(2));
        }

        return out;
    }
    /**
     * Apply keep-together, keep-with-next and widow control to the lines of a paragraph.
     *
     * @param lineNum   current line being considered.
     * @param lineCount the total number of lines.
     * @return the number of lines that should remain on the page.
     */
    private int linesToKeep(ElementPara paraOut, int lineNum, final int lineCount) {
        // With the keep-start override, whatever fits stays. When nothing fits, one line is still
        // kept, or none if the paragraph has no lines.
        if (current.keepStartOverridden) {
            if (lineNum > 0)
                return lineNum;
            else
                return Math.min(1, lineCount);
        }
        // When the last line fits, all lines stay, unless keep-with-next applies and is not
        // overridden.
        if ((lineNum == lineCount) && (!paraOut.getProps().getKeepWithNext().getValue() || current.keepNextOverridden))
            return lineNum;

        // Keep-together and keep-with-next move the whole paragraph: no lines stay.
        if (paraOut.getProps().getKeepTogether().getValue() || paraOut.getProps().getKeepWithNext().getValue())
            return 0;

        if (paraOut.getProps().getWidows().getValue()) {
            if (lineCount > 3 && lineNum != 1) {
                // Widow control keeps all but the last two lines. For example, 5 lines with
                // lineNum 5 keeps 3 and moves 2. With 3 or fewer lines, or at the first line,
                // nothing stays and the whole paragraph moves.
                return Math.min(lineNum, lineCount - 2);
            } else
                return 0;
        }
        return lineNum;
    }
    /**
     * Done adding a line. Set its metrics and move the y position below it.
     *
     * @param iter      iterator at current location, or null.
     * @param only      passed on to the line-end handling.
     * @param clearPara if true, the current paragraph is cleared afterwards.
     */
    private void endLine(final DocIterator iter, boolean only, final boolean clearPara) throws IOException, DataSourceException, TagException, BeanProviderException {
        // With no open paragraph, there is no line to end.
        if (current.listPara == null)
            return;

        AssertException._assert(current.container != null);

        // Negative leading is clamped to 0 before the line is measured.
        current.listPara.setLeading(Math.max(0, current.listPara.getLeading()));

        processAttributes(current.listPara);

        // an empty line still gets the height of a space
        if (!current.rowOpen && !current.listPara.isCollapsed()) {
            try {
                // The displayed font size is halved before measuring. The float metrics below are
                // multiplied by 20 into the integer units the paragraph stores.
                TextMetrics textMetrics = metrics.measureText(" ", documentSettings.findFontByName(current.currentChar.getFont(3).getValue()).getFontFace(), (float) ((float) (report == null ? current.currentChar.getDisplayedFontSize(0) : report.adjustFontSize(current.currentChar.getDisplayedFontSize(0))) / 2.0d), documentSettings.findFontByName(current.currentChar.getFont(3).getValue()).getFontStyle());
                updateAscent(current.listPara, (int) (textMetrics.getAscent() * 20.0f));
                current.listPara.setDescent(Math.max(current.listPara.getDescent(), (int) (textMetrics.getDescent() * 20.0f)));
                TraceException.traceIf(current.listPara.isCollapsed());
                current.listPara.setLeading(Math.max(current.listPara.getLeading(), (int) (textMetrics.getLeading() * 20.0f)));
                current.yCurrent = current.yPos + current.container.getAscent() + current.container.getDescent() + current.container.getLeading();
            } catch (NullPointerException e) {
            }
        }

        // The paragraph break is counted before yPos moves past the line.
        current.countParaBreak(current.hasRoomOnPage());

        // The line's top is saved for the height of the rect added below.
        int yPos = current.yPos;
        int textHeight = current.container.getTextHeight();
        current.yPos += textHeight;
        if (current.listPara != null) {
            if (current.listPara.getProps().getSpaceBetween().getValue() != 0) {
                int extra = 0;
                switch (current.listPara.getProps().getSpaceRule().getValue()) {
                    case -1:
                    case 1:
                        // A fixed rule adds the gap between the absolute rule value and the line
                        // height. For example, rule 300 and textHeight 200 add 100. A taller line
                        // gives a negative value, which is clamped to 0 below.
                        extra = Math.abs(current.listPara.getProps().getSpaceBetween().getValue()) - textHeight;
                        break;
                    case 0:
                        // Proportional spacing scales the line height by the rule value over 240,
                        // then keeps only the part above the line height. For example, textHeight
                        // 200 and spaceBetween 360 give 200*360/240 - 200 = 100 extra.
                        extra = (textHeight * Math.abs(current.listPara.getProps().getSpaceBetween().getValue()) / 240) - textHeight;
                        break;
                }
                extra = Math.max(0, extra);
                current.listPara.setBetweenLineSpaceAfterPara(extra);
                current.yPos += extra;
            }
        }
        if (current.listPara == null) {
            if (!current.keepStartOverridden) {
                AssertException._assert(false);
                Rectangle rect = new Rectangle(current.currentPara.getLastRect());
                rect.y = yPos;
                rect.height = current.yPos - yPos;
                current.currentPara.addRect(rect);
            }
            return;
        }

        // The last rect grows to reach the new yPos, including any between-line space.
        current.listPara.getLastRect().height = current.yPos - current.listPara.getLastRect().y;

        // an exact row height limits the line
        if (stack.getEmptyState() == 1 && !stack.currentCell().isVertMerged()) {
            ElementRow rowCurrent = stack.currentRow();
            if (rowCurrent != null && rowCurrent.getProps().getHeight().getValue() < 0) {
                ElementRow rowPrevious = null;
                // Without a usable iterator row, the previous row is taken from the deepest
                // flagged stack level that has a valid index. Level 0 is never checked.
                if (iter == null || iter.getDepth() <= 1 || iter.getIndex() == -1) {
                    for (int ind = stack.depth() - 1; ind > 0; ind--) {
                        if (stack.isLevelFlagged(ind) && stack.indexAt(ind) != -1) {
                            rowPrevious = stack.rowAt(ind);
                            break;
                        }
                    }
                } else
                    rowPrevious = iter.getRow();
                TraceException.traceIf(rowPrevious == null);
                // A negative row height is added to the row top as a distance. For example, with
                // row top 1000, height -400 and a previous bottom border of 20, the limit is 1380.
                // A line rect at y 1300 with height 200 is then cut to 80, and yPos becomes 1380.
                int heightLimit = rowCurrent.getLastRect().y - rowCurrent.getProps().getHeight().getValue() - (rowPrevious == null ? 0 : rowPrevious.getMaxBottomBorderWidth());
                Rectangle rect = current.listPara.getLastRect();
                rect.height = Math.max(0, Math.min(rect.height, heightLimit - rect.y));
                current.yPos = rect.y + rect.height;
            }
        }

        handleLineEnd(only);

        // Only with clearPara is the paragraph closed, so the next text starts a new one.
        if (clearPara)
            current.listPara = null;
    }

    /**
     * the saved states.
     */
    private ArrayList states;
    /**
     * -1 means no break index is set; checkParaBreak does nothing otherwise.
     */
    private int breakIndex = -1;
    private int keepFlag = 0;
    private int widthSetting = ColumnLayout.defaultWidthSetting;
    /**
     * Sets the break for the current list paragraph.
     *
     * @param second if true, a collapsed paragraph without keep settings gets a break after it.
     * @return true if the break is set inside the paragraph.
     */
    private boolean checkParaBreak(boolean second) throws IOException {

        // A break already recorded in breakIndex takes precedence; nothing more is set.
        if (breakIndex != -1)
            return false;

        if (current.listPara == null) {
            TraceException.trace();
            return false;
        }
        // Outside a row a collapsed paragraph is never split. A break after its end is set only
        // when second is true and neither keep-together nor keep-with-next is on.
        if (!current.rowOpen && (current.listPara.isCollapsed())) {
            if (second && (!current.listPara.getProps().getKeepTogether().getValue()) &&
                    (!current.listPara.getProps().getKeepWithNext().getValue()))
                current.breakLoc.setParaBreak(stack.currentList().size());
            return false;
        }

        boolean canSplit = true;

        // In a flagged stack level the split also depends on whether the table's last row allows
        // it.
        if (stack.isCurrentFlagged())
            canSplit = allowsRowSplit(stack.currentTable().getLastRow());

        if (canSplit) {
            // All lines fitting puts the break after the whole list. Some fitting puts it where
            // measureToLine stops. None fitting sets nothing here.
            int fitLines = countFittingLines(current.listPara, current.paraBreakCount, current.rowCount);
            if (fitLines == current.rowCount) {
                current.breakLoc.setParaBreak(stack.currentList().size());
                current.hasBreak = false;
            }
            else if (fitLines > 0) {
                current.hasBreak = false;
                BreakInfo breakInfo = measureToLine(stack, fitLines);
                current.breakLoc.setParaBreak(breakInfo.endIndex);

            }
        }

        // A break at the very end of the list is not a break inside the paragraph.
        if (current.breakLoc.getIndBreakInPara() == stack.currentList().size()) {
            current.hasBreak = false;
            return false;
        }

        return true;
    }
    /**
     * @return true to recalc para.
     */
    private boolean setContinuedParaBreak() {
        if (!current.rowMarkers.isContinueInPara())
            return false;

        // break both this state and the one before it at the end of the outer list
        current.breakLoc.setParaBreak(stack.listAt(stack.depth() - 2).size());
        // Needs at least two saved states and a stack depth of at least two.
        stateAt(states.size() - 2).breakLoc.setParaBreak(stack.listAt(stack.depth() - 2).size());
        return true;
    }
    /**
     * We have reached the vertical break point of the last row, see if it has to break there.
     *
     * @return true to recalc row.
     */
    private boolean checkRowBreak() {
        ElementTable table = stack.currentTable();
        ElementRow lastRow = table.getLastRow();
        int i = stack.insertIndex();
        // The row fits only with no break inside it and room left on the page.
        boolean rowFits = !lastRow.isBreakWithin() && current.hasRoomOnPage() ? true : false;

        if (!rowFits) {
            // Cell breaks were already added for this row, so the caller recalculates instead.
            if (current.rowMarkers.isAdded())
                return true;
            LinkedList list = stack.listAt(stack.depth() - 2);
            while ((i > 0) && (!(list.get(i) instanceof ElementTable))) {
                AssertException._assert(false);
                i--;
            }
            // With cleared markers the saved cell breaks are applied at the table's last row.
            if (current.rowMarkers.isCleared()) {
                current.breakLoc.setCellBreak(i, table.getNumRows() - 1, current.rowMarkers.cellBreaks);
                return true;
            }
        }

        // Build one BreakLoc per cell of the last row. A cell ending a vertical merge inherits its
        // merge parent's break when that break's type is neither 0 nor a type 1 lying at or past
        // the end of the cell's body. Every other cell breaks after its last paragraph.
        boolean canBreak = allowsRowBreak(table, lastRow);
        if (canBreak) {
            ArrayList list = new ArrayList();
            // Stays true unless some merged cell inherits a break. In that case no cell break is
            // recorded and the plain row break below is used.
            boolean zeroRow = true;
            for (int i1 = 0; i1 < lastRow.getNumCells(); i1++) {
                ElementCell cell = lastRow.getCell(i1);
                BreakLoc loc = null;
                if (cell.isLastVertMerged()) {
                    CellBreakLoc breakLoc = (CellBreakLoc) cell.getVertMergeParent().getBreakLoc();
                    if ((breakLoc != null) && (breakLoc.getBreakLoc().getType() != 0) &&
                            (breakLoc.getBreakLoc().getType() != 1 || breakLoc.breakLoc.getIndBreakInPara() < cell.getBody().size())) {
                        zeroRow = false;
                        loc = new BreakLoc(breakLoc.getBreakLoc());
                    }
                }
                if (loc != null)
                    list.add(loc);
                else {                                                        //no cell break, break after the last para
                    BreakLoc loc1 = new BreakLoc();
                    loc1.setParaBreak(cell.getBody().size());
                    list.add(loc1);
                }
            }
            // The list is kept in rowMarkers so a later pass with cleared markers reuses it at the
            // table's last row instead of rebuilding it.
            if (!zeroRow) {
                current.breakLoc.setCellBreak(i, table.getNumRows() - 1, list);
                current.rowMarkers.added = true;
                current.rowMarkers.cellBreaks = list;
                return true;
            }
        }

        TraceException.traceIf(current.hasBreak && (canBreak));
        TraceException.traceIf(current.hasBreak && !canBreak);
        // Breaks after the last row when a break is pending or the row allows one.
        if (current.hasBreak || canBreak) {
            current.breakLoc.setRowBreak(i, table.getNumRows() - 1);
            current.rowMarkers.reset();             //after set break
            if (canBreak) {
                current.hasBreak = false;
                // keepPending is cleared only when the row has no keep-with-next, keep-together or
                // header flag, so a chain of kept rows stays pending.
                if (!lastRow.getProps().getKeepWithNext().getValue() && !lastRow.getProps().getKeepTogether().getValue() &&
                        !lastRow.getIsHeader().getValue())
                    current.keepPending = false;
            }
        }

        return false;
    }
    /**
     * @param row
     * @return true if the row may be wrapped across pages.
     */
    private boolean allowsRowSplit(ElementRow row) {
        // A pending break or keep overrides the row's own keep settings.
        if (current.hasBreak || current.keepPending) {
            return true;
        }
        // Keep-together rows and header rows are never split.
        if (row.getProps().getKeepTogether().getValue() || row.getIsHeader().getValue())
            return false;
        ElementParaProps body = getFirstParaProps(row);
        // Otherwise the first paragraph of the first cell decides; rows without one may split.
        return body != null ? !body.getKeepWithNext().getValue() : true;
    }
    /**
     * @return true if the table may break after the row.
     */
    private boolean allowsRowBreak(ElementTable table, ElementRow row) {
        if (current.hasBreak || current.keepPending)
            return true;

        // No break after an absolutely positioned table when the document breaks wrapped tables.
        boolean b = row.getProps().getKeepWithNext().getValue() || row.getIsHeader().getValue() ||
                    (settings.isBreakWrappedTables() && table.isAbsPositioned());
        if (b)
            return false;
        ElementParaProps body = getFirstParaProps(row);       //first para
        return body != null ? !body.getKeepWithNext().getValue() : true;
    }
    /**
     * Null when the row has no cells, its first cell is empty, or that cell does not start with a
     * paragraph.
     */
    private ElementParaProps getFirstParaProps(ElementRow row) {
        if (row.getNumCells() <= 0 || row.getCell(0).getBody().size() <= 0 ||
                !(row.getCell(0).getBody().getFirst() instanceof ElementPara))
            return null;

        return ((ElementPara) row.getCell(0).getBody().getFirst()).getProps();
    }
    /**
     * Retrieves how much room the ending paragraph (in the iterator's body) takes up.
     *
     * @param s the current (column) container.
     * @param i the number of lines to measure.
     */
    private BreakInfo measureToLine(ElementStack s, int i) throws IOException {
        ListIterator it = s.currentList().listIterator(s.currentList().size());
        int breakCount = 0;
        while (it.hasPrevious()) {          //count breaks since last para
            Element e = (Element) it.previous();
            if (e instanceof ElementPara) {
                // Step forward over the paragraph so the forward pass starts at the element just
                // after it.
                it.next();
                break;
            }
            else if (e instanceof ElementBreak)
                breakCount++;
        }
        while (it.hasNext()) {
            Element e = (Element) it.next();
            // Breaks were counted on the way back, so this pass meets exactly that many. Lines
            // before the last break are skipped, and reaching it adds one to i. With two breaks
            // and i = 3, the method returns at the fourth line after the second break.
            if (e instanceof ElementBreak) {
                breakCount--;
                if (breakCount == 0)
                    i++;
                continue;
            }
            if (breakCount > 0)
                continue;

            if (!(e instanceof ElementLine))
                continue;

            i--;
            if (i == 0)
                return measureBody(s, it.previousIndex());
        }
        // Fewer counted lines than requested measures the whole list.
        return measureBody(s, s.currentList().size());
    }
    /**
     * Measures a range of the body list.
     *
     * @param s the current (column) container.
     * @param i one past the last element to measure.
     */
    private BreakInfo measureBody(ElementStack s, int i) throws IOException {
        AssertException._assert(i <= s.currentList().size());
        BreakInfo info = new BreakInfo();
        info.blank = true;
        // Measures on a copy so the current state does not move.
        info.state = new State(current, current.pageSection, current.columnSection);

        //find the paragraph the range starts in
        ListIterator iterMin = s.currentList().listIterator(Math.min(i, s.currentList().size() - 1) + 1);
        // The backward scan starts with element i, or with the last element when i equals the
        // size; an empty list is not scanned.
        while (iterMin.hasPrevious()) {
            Element e = (Element) iterMin.previous();
            // A table found before any paragraph ends the measurement. The rect is the first row's
            // first rect with zero height, and breakState is the same object as state.
            if (e instanceof ElementTable) {
                info.breakState = info.state;
                info.startIndex = iterMin.nextIndex();
                info.endIndex = i;
                info.rect = new Rectangle(((ElementTable) e).getRow(0).getRect(0));
                info.rect.height = 0;
                return info;
            }
            if (!(e instanceof ElementPara))
                continue;
            if (s.getEmptyState() == 1)
                info.state.yPos += s.currentRow().getMaxTopBorderWidth();

            info.state.listPara = info.state.currentPara = info.state.container = (ElementPara) e;
            info.startIndex = info.endIndex = iterMin.nextIndex();
            break;
        }
        // With no paragraph before i, a new paragraph built from currentPara is used. It gets an
        // empty rectangle if it has no pages, so getLastRect has something to copy.
        if (info.state.listPara == null) {
            info.state.listPara = info.state.currentPara = info.state.container = new ElementPara(current.currentPara, true);
            if (info.state.listPara.getNumPages() == 0)
                info.state.listPara.addRect(new Rectangle());
        }

        info.rect = new Rectangle(info.state.listPara.getLastRect());
        info.rect.height = 0;
        // A separate copy, so updateState below changes only breakState.
        info.breakState = new State(info.state);

        while (iterMin.nextIndex() < i) {
            Element e = (Element) iterMin.next();
            if (e instanceof ElementLine) {
                info.lineCount++;
                info.blank = false;
                int textHeight = ((ElementLine) e).getTextHeight();
                info.rect.height += textHeight;
                // With spaceBetween 360 and a text height of 200, the line counts as 200 * 360 /
                // 240 = 300, adding 100.
                if ((info.state.listPara.getProps().getSpaceRule().getValue() == 0) &&
                        (info.state.listPara.getProps().getSpaceBetween().getValue() != 0))
                    info.rect.height += (textHeight * Math.abs(info.state.listPara.getProps().getSpaceBetween().getValue()) / 240) - textHeight;
            }
            else if (e instanceof ElementText) {
                ElementText text = (ElementText) e;
                // Keeps the tallest extent, from the text's y plus the container's descent and
                // leading, measured from rect.y.
                info.rect.height = Math.max(info.rect.height, text.getYPos() + info.state.container.getDescent() +
                        info.state.container.getLeading() - info.rect.y);
            }
            else if (e instanceof ElementPosition)
                info.rect.height = Math.max(info.rect.height, ((ElementPosition) e).getYPos() - info.rect.y);
            else if (e instanceof ElementBreak)
                info.rect.height = 0;
            // Tracks the last line, char and tab reached so breakState describes the break point.
            updateState(e, info.breakState);
        }
        info.endIndex = iterMin.nextIndex();
        return info;
    }
    /**
     * Updates the state with the line, char or tab element.
     */
    private void updateState(Element state, State state1) {
        // A new line clears any tab kept from the previous line.
        if (state instanceof ElementLine) {
            state1.tab = null;
            state1.container = (ElementLine) state;
        }
        else if (state instanceof ElementChar)
            state1.currentChar = (ElementChar) state;
        else if (state instanceof ElementTab)
            state1.tab = (ElementTab) state;
    }
    /**
     * Starts a new page.
     */
    private void startNewPage() {
        // Both document and section page counts grow, and the field data moves to its next
        // instance.
        settings.setNumPages(settings.getNumPages() + 1);
        current.pageSection.setNumPages(current.pageSection.getNumPages() + 1);
        fieldData.nextInstance(false);
        current.pageSection = current.columnSection;

        // Horizontal bounds reset only when the current stack level is not flagged. With columns
        // the right edge is the left margin plus the first column's width.
        if (!stack.isCurrentFlagged()) {
            current.leftX = current.columnSection.getMarginLeft().getValue();
            if (current.columnSection.isColumns())
                current.rightX = current.leftX + current.columnSection.getColumns()[0].getWidth();
            else
                current.rightX = current.pageSection.getPaperWidth().getValue() - current.columnSection.getMarginRight().getValue();
        }

        // Walks back over trailing breaks and chars to the nearest paragraph to give it the new
        // page's field result; any other element ends the search.
        ListIterator li = stack.currentList().listIterator(stack.currentList().size());
        while (li.hasPrevious()) {
            Element e = (Element) li.previous();
            if (e instanceof ElementPara) {
                ((ElementPara) e).setResult(fieldData, current.currentChar);
                break;
            }
            if (!(e instanceof ElementBreak) && !(e instanceof ElementChar))
                break;
        }
    }
    /**
     * Shifts all elements from the given index to the end of the list up by deltaY.
     *
     * @param i1                 the start element in the list to modify.
     * @param positionedElements if true, wrapped pictures and textboxes and absolutely positioned tables are shifted
     *                           too.
     */
    public static void shiftYPositions(LinkedList l, int i1, int deltaY, boolean positionedElements) {
        // Subtracts deltaY, so positive deltas move elements up: with deltaY 100, a paragraph at y
        // 500 ends at 400.
        ListIterator iter1 = l.listIterator(i1);
        while (iter1.hasNext()) {
            Element e = (Element) iter1.next();
            switch (e.getType()) {
                default:
                    break;
                case 2:
                case 16:
                case 17:
                case 18:
                case 19:
                    // These element types must not appear at this level.
                    AssertException._assert(false);
                    break;
                case 5:
                    shiftYPositions(((BodyHolder) e).getElementBody(), 0, deltaY, positionedElements);
                    break;
                case 15:
                    ElementTable table = (ElementTable) e;
                    // Absolutely positioned tables move only when positionedElements is set. A
                    // moved table shifts each row's last rect and every cell body.
                    if (positionedElements || (!table.isAbsPositioned())) {
                        table.setYPos(table.getYPos() - deltaY);
                        for (int i = 0; i < table.getNumRows(); i++) {
                            ElementRow row = table.getRow(i);
                            row.getLastRect().y -= deltaY;
                            for (int i4 = 0; i4 < row.getNumCells(); i4++)
                                shiftYPositions(row.getCell(i4).getBody(), 0, deltaY, positionedElements);
                        }
                    }
                    break;
                case 6:
                    ((ElementPara) e).getLastRect().y -= deltaY;
                    break;
                case 7:
                    // Pictures with a wrap other than 0 move only when positionedElements is set.
                    if (positionedElements || (((ElementPict) e).getWrap() == 0))
                        ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() - deltaY);
                    break;
                case 9:
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() - deltaY);
                    break;
                case 29:
                    // A moved textbox carries its body along.
                    if (positionedElements || (((ElementTextbox) e).getWrap() == 0)) {
                        ((ElementTextbox) e).setYPos(((ElementTextbox) e).getYPos() - deltaY);
                        shiftYPositions(((ElementTextbox) e).getElementBody(), 0, deltaY, positionedElements);
                    }
                    break;
            }
        }
    }
    /**
     * @return the height of the paragraphs and tables in the list from index i on, 0 if there are none.
     */
    static int getListHeight(LinkedList l, int i) {
        int[] ints = getVerticalBounds(l, i);
        // Bounds still at MAX_VALUE mean no paragraph or non-empty table was found; this is traced
        // only when the list was not empty.
        if (ints[0] == Integer.MAX_VALUE) {
            TraceException.traceIf(l.size() > 0);
            return 0;
        }
        return ints[1] - ints[0];
    }
    /**
     * Finds the vertical bounds of the paragraphs and tables in the list.
     *
     * @param l the list to search.
     * @param i index to start at.
     * @return the minimum and maximum y.
     */
    private static int[] getVerticalBounds(LinkedList l, int i) {
        int[] ints = new int[2];
        ints[0] = Integer.MAX_VALUE;
        ints[1] = Integer.MIN_VALUE;
        // A null list returns the MAX/MIN pair, which callers treat as empty.
        if (l == null)
            return ints;

        ListIterator iterMin = l.listIterator(i);
        while (iterMin.hasNext()) {
            Element e = (Element) iterMin.next();
            // Body holders are searched from their first element regardless of i.
            if (e instanceof BodyHolder) {
                int[] tabMin = getVerticalBounds(((BodyHolder) e).getElementBody(), 0);
                if (tabMin[0] != Integer.MAX_VALUE) {
                    ints[0] = Math.min(ints[0], tabMin[0]);
                    ints[1] = Math.max(ints[1], tabMin[1]);
                }
            }
            else
                switch (e.getType()) {
                    case 6:
                        Rectangle rect = ((ElementPara) e).getRect(0);
                        ints[0] = Math.min(ints[0], rect.y);
                        // Uses the paragraph's first rect, and its bottom includes the space
                        // after.
                        ints[1] = Math.max(ints[1], rect.y + rect.height + ((ElementPara) e).getProps().getSpaceAfter().getValue());
                        break;
                    case 15:
                        ElementTable table = (ElementTable) e;
                        // Tables without rows add nothing.
                        if (table.getNumRows() == 0)
                            break;
                        ints[0] = Math.min(ints[0], table.getRow(0).getRect(0).y);
                        rect = table.getRow(table.getNumRows() - 1).getRect(0);
                        ints[1] = Math.max(ints[1], rect.y + rect.height);
                        break;
                }
        }
        return ints;
    }
    /**
     * Raises the ascent of the line and moves the positioned elements after it down by the difference.
     *
     * @param line          the line to raise.
     * @param maxCharAscent the new ascent if it is greater than the line's.
     */
    private void growLineAscent(ElementLine line, int maxCharAscent) {
        // The ascent only grows. Going from 120 to 150 moves the trailing positioned elements down
        // by 30.
        if (maxCharAscent <= line.getAscent())
            return;
        int shift = maxCharAscent - line.getAscent();
        line.setAscent(line.getAscent() + shift);
        // Stops when the current list ends in a line or paragraph. Otherwise the parent list is
        // tried, but only when that level is not a table.
        if (shiftTrailingLinks(stack.currentList(), shift, false))
            return;
        if (stack.depth() > 1 && (stack.tableAt(stack.depth() - 2) == null))
            shiftTrailingLinks(stack.listAt(stack.depth() - 2), shift, true);
    }
    /**
     * Moves the positioned elements at the end of the list down by shift, up to the last line or paragraph.
     *
     * @return true if a line or paragraph was reached.
     */
    private boolean shiftTrailingLinks(LinkedList list, int shift, boolean parent) {
        ListIterator iter1 = list.listIterator(list.size());
        while (iter1.hasPrevious()) {
            Element e = (Element) iter1.previous();
            switch (e.getType()) {
                case 4:
                case 6:
                    return true;
                case 5:
                    // In the parent list, body holders are not entered.
                    if (parent)
                        break;
                    if (shiftTrailingLinks(((BodyHolder) e).getElementBody(), shift, false))
                        return true;
                    break;
                case 9:
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + shift);
                    break;
            }
        }
        return false;
    }
    /**
     * Lays out the pending list paragraph, if there is one.
     */
    private void finishListPara() throws IOException, DataSourceException, BeanProviderException, TagException {
        if (current.listPara != null) {
            // listPara is cleared after layout, so a second call does nothing.
            layoutPara(null, true, true);
            endPara(false);
            current.listPara = null;
        }
    }
    /**
     * Finishes the layout.
     *
     * @throws DataSourceException   if there is a problem with a data source.
     * @throws BeanProviderException if there is a problem with a bean provider.
     */
    public void finish() throws IOException, DataSourceException, TagException, BeanProviderException {
        finishListPara();
    }
    /**
     * Measures the header/footer and moves its contents to their place on the page.
     */
    private void positionHeader(int y) {
        // Offsets are taken from minus the top margin. With a top margin of 1440 and a header
        // margin of 720, headers move by -720. A 500-high footer on paper 15840 with a footer
        // margin of 720 moves by -1440 + 15840 - 500 - 720 = 13180.
        int originY = -current.columnSection.getMarginTop().getValue();

        HeaderFooter header = current.columnSection.getHeader(y);

        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;

        // The first pass finds the vertical extent of paragraphs and rows; the second moves
        // everything by deltaY.
        DocIterator iter = new DocIterator(header.getBody());
        Element e;
        while (iter.hasNext()) {
            e = (Element) iter.next();
            if (e.getType() == 6) {
                Rectangle rect = ((ElementPara) e).getLastRect();
                yMin = Math.min(yMin, rect.y);
                yMax = Math.max(yMax, rect.y + rect.height);
            }
            if (e instanceof ElementRow) {
                Rectangle rect = ((ElementRow) e).getLastRect();
                yMin = Math.min(yMin, rect.y);
                yMax = Math.max(yMax, rect.y + rect.height);
            }
        }

        int h = yMax - yMin;
        header.setHeight(h);
        int deltaY;
        switch (y) {
            // footers sit at the bottom of the page
            case 4:
            case 5:
            case 6:
            case 7:
                deltaY = originY + ((current.columnSection.getPaperHeight().getValue() - h) - current.columnSection.getMarginFooter().getValue());
                break;
            default:
                deltaY = originY + current.columnSection.getMarginHeader().getValue();
                break;
        }

        iter = new DocIterator(header.getBody());
        while (iter.hasNext()) {
            e = (Element) iter.next();
            switch (e.getType()) {
                case 6:
                    // Every page rect of a header paragraph moves, not only the last one.
                    for (int i = 0; i < ((ElementPara) e).getNumPages(); i++)
                        ((ElementPara) e).getRect(i).y += deltaY;
                    break;
                case 15:
                    ElementTable table = (ElementTable) e;
                    // Absolutely positioned tables are skipped with all their contents. tdepth
                    // counts nested tables so the scan stops at this table's own end.
                    if (table.isPosYAbsolute()) {              //scan past this (nested) table
                        int tdepth = 0;
                        while (iter.hasNext()) {
                            Element element = (Element) iter.next();
                            if (element instanceof ElementTable)
                                tdepth++;
                            if (element instanceof ElementTableEnd) {
                                if (--tdepth < 0)
                                    break;
                            }
                        }
                    }
                    else
                        ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + deltaY);
                    break;
                case 16:
                    for (int i = 0; i < ((ElementRow) e).getNumPages(); i++)
                        ((ElementRow) e).getRect(i).y += deltaY;
                    break;
                case 9:
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + deltaY);
                    break;
                case 7:
                    ElementBlock picture = (ElementBlock) e;
                    if (!picture.isPosYAbsolute())
                        picture.setYPos(picture.getYPos() + deltaY);
                    break;
                case 29:
                    ElementBlock block = (ElementBlock) e;
                    // Absolutely positioned textboxes are skipped up to the next textbox end.
                    if (block.isPosYAbsolute()) {
                        while (iter.hasNext()) {
                            Element element = (Element) iter.next();
                            if (element instanceof ElementTextboxEnd)
                                break;                        //scan past this textbox
                        }
                    }
                    else
                        block.setYPos(block.getYPos() + deltaY);
                    break;
            }
        }
    }

	private ProcessReport processReport;
	private boolean added = false;
	private State currentState;
	/**
	 * Layout position for one column of one page, plus the format fields it inherits. Copies made
	 * with State(State) can be changed without moving the original's positions or breaks, but they
	 * still share rowMarkers and columnOffsets.
	 */
	private class  State extends StateFormat {

		public State(State other, ElementSection pageSection, ElementSection columnSection)
		throws java.io.IOException {
			this.pageSection = pageSection;
			this.columnSection = columnSection;
			// Each new state gets its own row markers, which clones then share.
			rowMarkers = new RowMarkers();

			pageFlag = columnFlag = true;
			breakLoc = new BreakLoc();

			if (other != null) {
				listPara = other.listPara;
				currentPara = other.currentPara;
				container = other.container;
				currentChar = other.currentChar;
			}

			// Runs after both sections are set, because it reads columnSection. Passing false
			// means no paragraph indent is added here.
			applyBounds(false);

			// go down the top margin
			yPos = yCurrent = pageTop = pageSection.getTrueTopMargin(pageSection.getNumPages());
			// calc bottom margin
			yLimit = pageSection.getPaperHeight().getValue() - pageSection.getTrueBottomMargin(pageSection.getNumPages());
			column = 0;
			// Stays null when the section has no columns, so readers must check before indexing.
			if (columnSection.isColumns())
				columnOffsets = new int[columnSection.getNumColumns()];

			resetFlags();

			// The next column starts as a copy of this state, already moved past the top margin.
			if (columnSection.isColumns())
				nextState = new State(this);
		}

		/**
		 * Clones state.
		 * @param other State being cloned.
		 */
		public State(State other) {
			super(other);
			this.column = other.column;
			this.pageTop = other.pageTop;
			this.hasBreak = other.hasBreak;
			this.columnFlag = other.columnFlag;
			this.pageFlag = other.pageFlag;
			this.firstRow = other.firstRow;
			this.lastRow = other.lastRow;
			this.leftX = other.leftX;
			this.rightX = other.rightX;
			this.textX = other.textX;
			this.yPos = other.yPos;
			this.yLimit = other.yLimit;
			this.yCurrent = other.yCurrent;
			this.rowOpen = other.rowOpen;
			this.cellOpen = other.cellOpen;
			this.paraBreakCount = other.paraBreakCount;
			this.rowCount = other.rowCount;
			// Copied so a break recorded in the clone does not move the original's break.
			this.breakLoc = new BreakLoc(other.breakLoc);
			if (other.nextState != null)
				this.nextState = new State(other.nextState);
			this.columnOffsets = other.columnOffsets; // shares the reference
			this.rowMarkers = other.rowMarkers; // shares the reference
		}

		/**
		 * Determines if there is room on the current page to continue processing.
		 * @return true if more room.
		 */
		public boolean hasRoomOnPage() {
			// Strict comparison, so a line ending exactly at yLimit leaves no room.
			return (yCurrent < yLimit);
		}

		/**
		 * This just copies the position information over.
		 * @param other The other state we are replacing.
		 */
		private void copyPosition(State other) {
			leftX = other.leftX;
			rightX = other.rightX;
			textX = other.textX;
			yPos = other.yPos;
			yCurrent = other.yCurrent;
			yLimit = other.yLimit;
			columnOffsets = other.columnOffsets; // shares the reference
			column = other.column;
		}

		/**
		 * Moves to the next column and sets the positions for a paragraph there.
		 * @param para ElementPara to start.
		 */
		public void startParagraph(ElementPara para)
		throws IOException {
			// The column advances before it is looked up, so the current column must not be the
			// last one. Otherwise getColumns()[column] throws ArrayIndexOutOfBoundsException.
			column++;

			yPos = pageTop;
			// The gap is the larger of the two spacings, not their sum. For example, space-after
			// 120 and space-before 240 give a gap of 240.
			yPos += Math.max(previousPara == null ? 0 : previousPara.getProps().getSpaceAfter().getValue(),
				para == null ? 0 : para.getProps().getSpaceBefore().getValue());

			textX = leftX = columnSection.getColumnLeft(column);
			// If para is null, currentPara must be set, or getProps() fails.
			ElementPara thisPara = (para != null) ? para : currentPara;
			// add the indenting to the x position
			if (container instanceof ElementPara) {
				// A list index of -1 means the paragraph is not in a list. List paragraphs take
				// the list indent, a container paragraph takes its first-line indent, and other
				// paragraphs take the left indent.
				if ((para != null) && (para.getListIndex().getValue() != -1))
					textX += getListIndent2(null, para, nestingLevel == 0);
				else
					textX += thisPara.getProps().getFirstIndent().getValue();
			} else
				textX += thisPara.getProps().getLeftIndent().getValue();

			rightX = leftX + columnSection.getColumns()[column].getWidth();
		}

		/**
		 * Resets the state to the top of a new page.
		 */
		public void reset2() throws IOException {
			// set all the flags
			hasBreak = cellOpen = rowOpen = false;
			column = 0;
			pageFlag = columnFlag = true;

			// Passing true applies the current paragraph's indent, unlike the constructor.
			applyBounds(true);

			// go down the top margin
			yPos = yCurrent = pageTop = pageSection.getTrueTopMargin(pageSection.getNumPages());
			// calc bottom margin
			yLimit = pageSection.getPaperHeight().getValue() - pageSection.getTrueBottomMargin(pageSection.getNumPages());

			// The next paragraph then starts with no previous paragraph.
			previousPara = null;
		}

		/**
		 * Applies the bottom limit for a cell using the current row and cell.
		 * @param g The document being run.
		 */
		public void applyCellBottomLimit(DocumentContext g) {

			// Starts again from the page each time, so padding and border are never subtracted
			// twice. For example, paper 15840 minus bottom margin 1440, pad 100 and border 20
			// gives 14280.
			yLimit = pageSection.getPaperHeight().getValue() - pageSection.getTrueBottomMargin(pageSection.getNumPages());

			ElementCell cell = g.currentCell();
			if (cell.getProps().getPadBottom().isSet())
					yLimit -= cell.getProps().getPadBottom().getValue();

			yLimit -= g.currentRow().getMaxBottomBorderWidth();
		}

		/**
		 * Resets other flags (ready for a new paragraph).
		 */
		public void resetFlags() {
			hasBreak = false;
			cellOpen = false;
			rowOpen = false;
			paraBreakCount = 0;
			// Rows are counted from 1, not 0.
			rowCount = 1;
		}

		public void advanceRow(boolean hasData) {
			// Each row starts with no tab, no indent and left alignment. paraBreakCount only
			// counts rows that have data, while rowCount counts every row.
			super.clear2();
			if (hasData)
				paraBreakCount++;
			rowCount++;
		}

		public void countParaBreak(boolean hasData) {
			if (hasData)
				paraBreakCount++;
		}

		private void applyBounds(boolean initial)
		throws IOException {
			// A text box overrides columns and margins, and the early return skips the paragraph
			// indent.
			if (textbox != null) {
				textX = leftX = textbox.getXPos() + textbox.getInsetLeft().getValue();
				rightX = leftX + textbox.getDisplayWidth() - textbox.getInsetLeft().getValue() -
						textbox.getInsetRight().getValue();
				return;
			}
			else if (columnSection.isColumns() && tableIndex == -1) {
				textX = leftX = columnSection.getColumnLeft(column);
				rightX = leftX + columnSection.getColumns()[column].getWidth();
			} else {
				textX = leftX = columnSection.getMarginLeft().getValue();
				rightX = columnSection.getPaperWidth().getValue() - columnSection.getMarginRight().getValue();
			}

			if ((initial) && (currentPara != null)) {
				if (currentPara != container) {
					//apply the indent
					textX += currentPara.getProps().getLeftIndent().getValue();
				} else {
					applyListIndent(null, currentPara);
				}

			}
		}

		/**
		 * Sets the leftX and rightX based on the row and the current cell.
		 * @param table Table the row is in.
		 * @param row Row being processed.
		 * @param numCells Number of cells to scan, or -1 for all cells in the row.
		 * @param cell The cell we are getting the border of.
		 * @param maxY maximum Y (with vertical text). Is ignored unless the text is vertical.
		 */
		public void setCellBounds(ElementTable table, ElementRow row, int numCells, ElementCell cell, int maxY) {
			// Starts at cell 0's rectangle, then adds the widths of the cells before the target
			// cell.
			leftX = row.getRect(0).x;
			if (numCells == -1)
				numCells = row.getNumCells();

			// compute the cell spacing
			int cellSpace = table.getProps().getCellSpacing().getValue();
			// the left side is cell spacing away
			leftX += 2 * cellSpace;

			// to get the left X, add up all the widths for the row
			for (int ind = 0; ind < numCells; ind++) {
				ElementCell cellTmp = (ElementCell) row.getCell(ind);
				// If cell is not among the first numCells cells, leftX ends up holding all the
				// scanned widths.
				if (cellTmp == cell)
					break;
				leftX += cellTmp.getProps().getWidthTwips();
				if (cellTmp.isFirstCell() == true)
					leftX -= cellSpace;
			}
			// For vertical text the horizontal extent comes from maxY, and the top and bottom
			// border and padding apply in place of left and right.
			if (!cell.getProps().getTextDirection().isVertical()) {
				rightX = leftX + cell.getProps().getWidthTwips() - 2 * cellSpace;
				if (cell.isLastCell() == true)
					rightX -= cellSpace;

				if (cell.getProps().getLeftBorder().isNotNull())
					leftX += cell.getProps().getLeftBorder().getWidth();
				if (cell.getProps().getRightBorder().isNotNull())
					rightX -= cell.getProps().getRightBorder().getWidth();
				leftX += cell.getProps().getPadLeft().getValue();
				rightX -= cell.getProps().getPadRight().getValue();
			} else {
				// MAX_VALUE is kept as is, because adding leftX to it would overflow to a negative
				// value.
				rightX = (maxY == Integer.MAX_VALUE) ? Integer.MAX_VALUE : leftX + maxY;
				if (cell.getProps().getTopBorder().isNotNull())
					leftX += cell.getProps().getTopBorder().getWidth();
				if (cell.getProps().getBottomBorder().isNotNull())
					rightX -= cell.getProps().getBottomBorder().getWidth();
				leftX += cell.getProps().getPadTop().getValue();
				rightX -= cell.getProps().getPadBottom().getValue();
				// Removing the limit means hasRoomOnPage never stops vertical text.
				yLimit = Integer.MAX_VALUE;
			}

			textX = leftX;
		}

		/**
		 * The top margin.
		 */
		public int pageTop;

		/**
		 * The current column index.
		 */
		public int column;

		/**
		 * Column flag; set true when the state is created or reset.
		 */
		private boolean columnFlag;

		/**
		 * Page flag; set true when the state is created or reset.
		 */
		private boolean pageFlag;

		/**
		 * Break flag for the paragraph.
		 */
		public boolean hasBreak;

		/**
		 * True if the current row has been added.
		 */
		public boolean rowOpen;

		/**
		 * True if the current cell has been added.
		 */
		public boolean cellOpen;

		/**
		 * The paragraph is on the first row of the table.
		 */
		public boolean firstRow;

		/**
		 * The paragraph is on the last row of the table.
		 */
		public boolean lastRow;

		/**
		 * X position for the left side of the paragraph boundary.
		 */
		public int leftX;

		/**
		 * X position for the right side of the paragraph boundary.
		 */
		public int rightX;

		/**
		 * X position for the next character to be added.
		 */
		public int textX;

		/**
		 * Y position of current top of lines.
		 */
		public int yPos;

		/**
		 * Y position of last line added to page.
		 */
		public int yCurrent;

		/**
		 * Y position of limit for the current bottom of the page.
		 */
		public int yLimit;

		/**
		 * Position of breaks in the current paragraph.
		 */
		public BreakLoc breakLoc;

		/**
		 * Running count of paragraph breaks.
		 */
		public int paraBreakCount;

		/**
		 * Count of rows; starts at 1 and advances with each row.
		 */
		public int rowCount;

		/**
		 * Break markers for the current row.
		 */
		public RowMarkers rowMarkers;

		/**
		 * The state to use for the next column.
		 */
		public State nextState;

		/**
		 * One entry per column, when the section has columns.
		 */
		public int[] columnOffsets;

		/**
		 * The previous paragraph in the column.
		 */
		public ElementPara previousPara;

	}
	/**
	 * Holds position, etc for an element and its style.
	 */
	private class StateFormat {

		/**
		 * Leaves every other field at its default, and alignment at '\0' until clear2 runs.
		 */
		public StateFormat() {
			arrayMap = new HashMap<Object,int []>();
			items = new ArrayList();
			arrayMap = new HashMap<Object,int []>();
		}

		public StateFormat(StateFormat other) {
			// A fresh map is needed first, or copyFrom would write into other's map.
			arrayMap = new HashMap<Object,int []>();
			copyFrom(other);
		}

		/**
		 * The items list and arrayMap keys are shared, but each int[] is copied, so position
		 * changes stay private. Keys already present that other lacks are kept.
		 */
		public void copyFrom(StateFormat other) {
			tabInfo = other.tabInfo;
			tab = other.tab;
			indent = other.indent;
			alignment = other.alignment;
			columnSection = other.columnSection;
			pageSection = other.pageSection;
			listPara = other.listPara;
			currentPara = other.currentPara;
			container = other.container;
			currentChar = other.currentChar;
			items = other.items;
			Iterator it = other.arrayMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				int [] val = (int []) entry.getValue();
				int[] newval = new int[val.length];
				System.arraycopy(val, 0, newval, 0, val.length);
				arrayMap.put(entry.getKey(), newval);
			}
		}

		/**
		 * Resets indent and alignment settings for new paragraph.
		 */
		public void clear2() {
			tabInfo = null;
			tab = null;
			indent = 0;
			alignment = 'l';
		}

		/**
		 * Current tab info for the current paragraph/cell.
		 */
		public TabStop tabInfo;

		/**
		 * A tab element waiting to be added.
		 */
		public ElementTab tab;

		/**
		 * Indent for the next line.
		 */
		public int indent;

		/**
		 * The current alignment; 'l' after a clear.
		 */
		public char alignment;

		/**
		 * Section that supplies the column and margin layout.
		 */
		public ElementSection columnSection;

		/**
		 * Section that supplies the page size and page margins.
		 */
		public ElementSection pageSection;

		public ElementPara listPara;
		/**
		 * The current paragraph.
		 */
		public ElementPara currentPara;

		/**
		 * The current container line.
		 */
		public ElementLine container;

		/**
		 * The last char encountered.
		 */
		public ElementChar currentChar;

		/**
		 * If we are in a text box, this is it.
		 */
		public ElementTextbox textbox;

		/**
		 * Position arrays keyed by item; copied element by element.
		 */
		public HashMap arrayMap;

		/**
		 * Arrays to put items in.
		 */
		public ArrayList items;

	}
	/**
	 * Keeps track of break markers on a row.
	 */
	private static class RowMarkers {

		public RowMarkers() {
			breakLocs = new ArrayList();
		}

		/**
		 * Resets the markers and clears the list of break locations.
		 */
		public void reset() {
			cleared = false;
			added = false;
			continueInPara = true;
			breakLocs.clear();
		}

		public boolean isAdded() {
			return added;
		}

		public boolean isCleared() {
			return cleared;
		}

		public boolean isContinueInPara() {
			return continueInPara;
		}

		/**
		 * A copy of the break is always recorded. The flags change only when certain is false, and
		 * they stay set until reset; continueInPara can only go from true to false.
		 */
		public void mark(State state, boolean isolatedPara, boolean continueInPara, boolean certain) {
			breakLocs.add(new BreakLoc(state.breakLoc));
			if (! certain) {
				// mark as added when the break is at the start of the paragraph or there is no break
				if (((state.breakLoc.getIndBreakInPara() == 0) && (state.breakLoc.getType() == BreakLoc.BREAK_PARA)) ||
						(state.breakLoc.getType() == BreakLoc.BREAK_NONE))
					added = true;
				if (isolatedPara)
					cleared = true;
				if (! continueInPara)
					this.continueInPara = false;
			}
		}

		private ArrayList breakLocs;

		private boolean continueInPara = true;

		private boolean added = false;

		private boolean cleared = false;

	}
	/**
	 * A new instance has type 0, which is BREAK_NONE.
	 */
	private static class BreakLoc implements Serializable {

		public BreakLoc() {
			cellMarkers = new ArrayList();
		}

		/**
		 * Creates a copy of the break location we are passed.
		 * @param other The object to copy.
		 */
		public BreakLoc(BreakLoc other) {
			type = other.type;
			indBreakInPara = other.indBreakInPara;
			rowBreak = other.rowBreak;
			// A new list holding the same marker objects.
			cellMarkers = new ArrayList(other.cellMarkers);
		}

		public void setParaBreak(int breakInPara) {
			type = BREAK_PARA;
			indBreakInPara = breakInPara;
		}

		public void setRowBreak(int breakInPara, int rowIndexToMark) {
			type = BREAK_ROW;
			indBreakInPara = breakInPara;
			rowBreak = rowIndexToMark;
		}

		public void setCellBreak(int breakInPara, int rowIndexToMark, ArrayList cell) {
			type = BREAK_CELLS;
			indBreakInPara = breakInPara;
			rowBreak = rowIndexToMark;
			// Stored without copying, so later changes to the caller's list show up here.
			cellMarkers = cell;
		}

		public int getType() {
			return type;
		}

		public int getIndBreakInPara() {
			return indBreakInPara;
		}

		public int getRowBreak() {
			return rowBreak;
		}

		public ArrayList getCellMarkers() {
			return cellMarkers;
		}

		private int type;
		/**
		 * Index of the break in the paragraph.
		 */
		private int indBreakInPara;
		/**
		 * For BREAK_ROW and BREAK_CELLS; the row marker.
		 */
		private int rowBreak;
		/**
		 * For BREAK_CELLS; the markers for the cells.
		 */
		private ArrayList cellMarkers;

	public static final int BREAK_NONE = 0;
	public static final int BREAK_PARA = 1;
	public static final int BREAK_ROW = 2;
	public static final int BREAK_CELLS = 3;
	}
}
