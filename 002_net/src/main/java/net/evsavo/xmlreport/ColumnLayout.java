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
	                        i += 2;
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
}
