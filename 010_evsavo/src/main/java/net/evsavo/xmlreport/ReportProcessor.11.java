package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.chart.chartml.ChartDataSheetWriter;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.Pair;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;

public class ReportProcessor implements ReportEventSink {
    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    private final ReportProperties properties;

    private ChartDataSheetWriter chartWriter = new ChartDataSheetWriter();

    private boolean deleteRowPending;

    private boolean active = false;

    private BaseTag currentTag2;

    private net.evsavo.util.ExpandText.Mode outputStack;

    public DataSourceStack nodeStack;

    public int counter = 0;

    private DocBody body;

    public int currentLevel = 0;

    /**
     * stored information for vertical merges until they are resolved (their end is determined)
     * or an end tag is reached for the enclosing ForEach loop.
     */
    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * A merge that never reached a count of 2 is removed from the cell. The reference is
         * dropped either way, so hasCell() is false afterwards.
         */
        public void release() {
            if (cell != null &&
                    cell.getVertMergeCount() < 2) {
                cell.clearVertMerge();
            }
            cell = null;
        }
    }

    /**
     * data needed to carry to macro processing so it can be tracked thru multiple calls.
     */
    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag, xmlType stays 0 and attributes is an empty map.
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
     * the variables needed to process updates to user defined tags.
     */
    UdtUpdate udtUpdates[];

    /**
     * how do we handle rows in block tags?
     */
    public RemoveMode removeMode;

    /**
     * used in my for/next table processing.
     */
    public TagStack linkTracker = new TagStack();

    /**
     * holds the start indices for the tables in the body.
     */
    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indices stay -1 when the body has no current table.
         */
        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                startIndex = body.getTableStartIndex(level);
                endIndex = body.getTableEndIndex(level);
            }
        }


        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * a simple pair of ElementPara and ElementChar - used to track the last
     * of each seen.
     */
    private static class ParaCharPair {
        ElementPara paragraph;
        ElementChar charElem;

        {
            paragraph = null;
            charElem = null;
        }
    }

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        public static LinkState[] copyValues() { return (LinkState[])values().clone(); }
        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
	}

    public enum RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES;

        public static RemoveMode[] copyValues() { return (RemoveMode[])values().clone(); }
        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
	};

    /**
     * False whenever either table is null, so null is never treated as a different table.
     */
    private boolean areDistinctTables(ElementTable t1, ElementTable t2) {
        return (t1 != null) && (t2 != null) && (t1 != t2);
    }

    private void appendRow(ElementTable srcTabl, int srcRow) {
        ElementRow row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);
        // The body must be prepared before a row can be added.
        if (!body.isPrepared())
            body.prepare();
        body.add(row);
    }

    /**
     * Adds one cell at (destRow, destCellIndex) of the output table. First it recursively fills
     * any gap above it and to its left, so the table is never ragged. The recursion stops at row 0
     * and cell 0.
     */
    private void fillCell(
            net.evsavo.xmlreport.tagstate.TableBuilder.CellData[][] cellData,
            int srcRow,
            int srcCol,
            int destRow,
            int destCellIndex,
            boolean inBlock,
            boolean isRow,
            boolean isCorrection
    ) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        linkTracker.top().refresh();

        // make sure in row before (row over if we need it)
        if (destRow != 0) {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getCellCount()) {
                if (isRow)
                    fillCell(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn,
                            inBlock, isRow, false);
                else
                    fillCell(cellData, (srcRow > 0) ? (srcRow - 1) : 0, checkBlankColumn, checkBlankRow, checkBlankColumn,
                            inBlock, isRow, true);

            }
        }
        // and make sure in cell before (cell over if we need it)
        if (destCellIndex != 0) {
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getCellCount()) {
                fillCell(cellData, srcRow, (srcCol > 0) ? (srcCol - 1) : srcCol, checkBlankRow, checkBlankColumn,
                        inBlock, isRow, false);
                // Inside a block, the neighbour's source contents are replayed once. It is flagged
                // processed before replay so a later gap fill of the same source cell emits only
                // an empty para/char pair.
                if (inBlock && (!cellData[srcRow][(srcCol > 0) ? (srcCol - 1) : srcCol].processed)) {
                    cellData[srcRow][(srcCol > 0) ? (srcCol - 1) : srcCol].processed = true;
                    Element elem;
                    for (DocIterator cellContentsIter = new DocIterator(cellData[srcRow][(srcCol > 0) ? (srcCol - 1) : srcCol].contents);
                         cellContentsIter.hasNext(); ) {
                        elem = cellContentsIter.nextElement();
                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    }
                } else {
                    body.add(linkTracker.top().getEndPara().copy(
                            1, 0));
                    body.add(linkTracker.top().getEndChar().copy(
                            1, 0));
                }
            }
        }
        if (!body.isPrepared())
            body.prepare(); // make sure have para/char in paragraph so can insert

        // and add our cell
        if (!isRow && isCorrection) {
            ElementRow row = body.getOutputTable().getRow(destRow);
            if (row.getElementCount() > 0) {
                ElementCell cell = row.getLastCell();
                int hm = cell.getHorzMerge();
                if (hm > 1) {
                    cell.setHorzMerge(hm + 1);
                    return;
                }
            }
        }
        body.moveToRow(destRow, -1);
        ElementCell cell;
        // A source row shorter than srcCol yields a blank cell.
        if (cellData[srcRow].length > srcCol)
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
        else
            cell = new ElementCell();
        // A continuation cell is linked to the merge start, never to an intermediate cell. The
        // lookup goes by column rather than cell index, because horizontal merges make the indices
        // in the row above differ. This path requires destRow > 0.
        if (cell.isVertMerged() && !cell.isVertMergeStart()) {
            int destColumn = body.getOutputTable().getRow(destRow).getColumnOfCell(destCellIndex);
            ElementRow rowAbove = body.getOutputTable().getRow(destRow - 1);
            int destAboveCellIndex = rowAbove.getCellIndexAtColumn(destColumn);
            ElementCell aboveCell = rowAbove.getCell(destAboveCellIndex);
            ElementCell vertMergedParentCell = aboveCell;
            if (!aboveCell.isVertMergeStart()) // need parent cell?
                vertMergedParentCell = aboveCell.getVertMergeParent();
            cell.setVertMergeParent(vertMergedParentCell);
        }
        body.add(cell);
    }


    /**
     * predicate to determine whether for-each belongs to tagPair
     *
     * @param tag      for-each
     * @param tagPairs list of tag pairs
     * @return true if tag belongs to a pair in tagPairs
     */
    private boolean containsForEachTag(
            ForEachTag tag,
            List<Pair<net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition, net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition>> tagPairs) {
        for (Pair<net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition, net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition> pair : tagPairs) {
            // Only the second position of each pair is compared with the tag.
            if (pair.second.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private ElementCell createCell(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        // keep track of cells (for vertical merges)
        IteratorState vmInfo = stateOf(docIterator);
        if (destCell.isVertMergeStart())
            vmInfo.cells.put(elem.getReferenceId(), destCell);
        if (destCell.isVertMergeContinue()) {
            ElementCell parent = (ElementCell) vmInfo.cells.get(((ElementCell) elem).getVertMergeParent()
                    .getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }

    /**
     * decides from the display attribute whether the tag's output is kept.
     *
     * @return null if the output is kept, else the iterator to continue from
     */
    private DocIterator evaluateDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        // expand or not?
        if (display.equals("always") || (display.length() == 0)) {
            removeMode = RemoveMode.REMOVE_NO;
            return null; // normal, doesn't matter
        }

        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // have a node, so include
            }
            // removeMode is sticky. Once any evaluation has kept output (REMOVE_NO), later
            // failures do not switch it to REMOVE_YES.
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES; // no match & no match ever - so throw out
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");
            return li;
        }

        if (display.equals("notEmpty")) {
            if ((val != null) && (val.length() > 0)) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // have a node, so include
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES; // no match & no match ever - so throw out
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li;
        }

        // Any other display value is evaluated as an expression against the current node by the
        // named data provider. The macro state is released on both the keep and the drop path.
        MacroState wms = acquireMacroState();
        if (nodeStack.getProvider(dataName).evaluate(display, nodeStack
                .getCurrentNode(), wms)) {
            releaseMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null; // have a node, so include
        }
        releaseMacroState(wms);
        if (removeMode != RemoveMode.REMOVE_NO)
            removeMode = RemoveMode.REMOVE_YES; // no match & no match ever - so throw out
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li;
    }

    /**
     * A character in any of these three blocks makes addText set the RTL and complex-script
     * properties on the current char.
     */
    private boolean isRtlChar(char t) {
        if ((Character.UnicodeBlock.of(t) == Character.UnicodeBlock.ARABIC)
                || (Character.UnicodeBlock.of(t) == Character.UnicodeBlock.HEBREW)
                || (Character.UnicodeBlock.of(t) == Character.UnicodeBlock.DEVANAGARI))
            return true;
        return false;
    }

    /**
     * Writes buf through processElement, splitting it where the bidi region changes and at newline
     * or tab, unless the mode is IGNORE or TRIM. An empty buf returns li unchanged.
     */
    private DocIterator addText(DocIterator li, String buf)
            throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
        if (buf.length() == 0) // if empty, skip completely
            return li;

        // Trimming is applied to the whole buffer before the scan. In TRIM mode control characters
        // never split the text (see breakForControlChars).
        if (outputStack == net.evsavo.util.ExpandText.Mode.TRIM) // only do this once to save grief.
            buf = buf.trim();

        // keep track of possible empty insert
        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = linkTracker.top().getEndChar();
            boolean foundStartChar = charOn != null;
            // should not be null - add an empty one if it is
            if (charOn == null) {
                Assertions.check();
                charOn = new ElementChar(getHeader());
            }


            // go thru entire text looking for changes in LTR mixed text
            int start = 0;
            int i;
            int region = charOn.getRegion();
            // Region 1 is folded into 0 here and for each character, so only the 0/2 distinction
            // causes splits.
            if (region == 1)
                region = 0;
            for (i = 0; i < buf.length(); i++) {
                // if we see RTL then add the RTL props.
                char ch = buf.charAt(i);
                if (charOn.lacksRtl() && isRtlChar(ch))
                    charOn.setRtl(new ToggleProp(true));
                if (charOn.lacksComplexScript() && isRtlChar(ch))
                    charOn.setComplexScript(new ToggleProp(true));
                boolean _ltr = region != 2;
                // even if we are in RTL, a non-space after a space is LTR
                if ((ch != ' ') && (i > 0) && (buf.charAt(i - 1) == ' '))
                    _ltr = true;
                // region 1 is treated as region 0
                int regionChar = net.evsavo.util.TextDirection.getRegion(ch, charOn.getFont().getCharset(), _ltr, charOn.getLanguage().getCode());
                if (regionChar == 1)
                    regionChar = 0;
                byte directionality = Character.getDirectionality(ch);
                // first character and region changes at beginning - insert new char
                if (
                        ((regionChar != region) && (i == 0)) &&
                                (i == start) &&
                                (directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS) &&
                                (directionality != Character.DIRECTIONALITY_WHITESPACE) &&
                                (directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)
                        ) {
                    // A region change on the very first non-neutral character: a new char property
                    // goes in before any text, so the leading character is not written in the old
                    // direction.
                    charOn = new ElementChar(charOn);
                    charOn.setRegion(regionChar);
                    charOn.ltr = regionChar != 2;
                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, i + 1)), true);
                    // The first character was emitted on its own under the new region, so scanning
                    // resumes after it.
                    start++;
                    region = regionChar;
                }


                // add in break/new paragraph chars. Note trim
                // has already done the trim above so don't need to do anything else here.
                boolean breakForControlChars = (outputStack != net.evsavo.util.ExpandText.Mode.IGNORE) &&
                        (outputStack != net.evsavo.util.ExpandText.Mode.TRIM) &&
                        ((ch == '\n') || (ch == '\t'));

                // if regions shift, break text (unless neutral, whitespace or paragraph separator)
                if ((i > start) && (breakForControlChars ||
                        ((region != regionChar) &&
                                (directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS) &&
                                (directionality != Character.DIRECTIONALITY_WHITESPACE) &&
                                (directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)))) {
                    // add text

                    if (region != charOn.getRegion()) {
                        // The first time the formatting splits away from the char taken from the
                        // link tracker, remember that char so the finally block can restore it
                        // after the inserted text.
                        if (foundStartChar && (chrStartOfInsert == null))
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        region = charOn.getRegion();
                        charOn.ltr = region != 2;
                        li = processElement(li, charOn, false);
                    }
                    // Emits the text before position i; the character at i begins the next run.
                    li = processElement(li, new ElementText(buf.substring(start, i)), true);
                    start = i;
                    region = regionChar;
                }

                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);

                    else if (outputStack == net.evsavo.util.ExpandText.Mode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);

                    else {
                        // Paragraph mode: close the paragraph, then open a new one with copies of
                        // the current end para and char, so the following text keeps the same
                        // formatting. For example, "ab\ncd" gives "ab", paragraph end, para, char,
                        // "cd".
                        li = processElement(li, new ElementParaEnd(linkTracker.top().getEndPara()), true);
                        li = processElement(li, linkTracker.top().getEndPara().copy(1,
                                0), true);
                        li = processElement(li, linkTracker.top().getEndChar().copy(1,
                                0), true);
                    }
                    // Skips the control character itself so it never appears in the text.
                    start = i + 1;
                }
            }

            // add last bunch of text - if any. Also change in char formatting
            if (region != charOn.getRegion()) {
                if (foundStartChar && (chrStartOfInsert == null))
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setRegion(region);
                charOn.ltr = region != 2;
                li = processElement(li, charOn, false);
            }
            li = processElement(li, new ElementText(buf.substring(start)), true);

            return li;
        } finally {
            if (chrStartOfInsert != null) // if inserted data in empty para, insert cleared prop
                processElement(li, chrStartOfInsert, false);
        }
    }

    /**
     * return the expand.out.text property as a net.evsavo.util.ExpandText.Mode so
     * it is easy to compare and fast to use.
     */
    private net.evsavo.util.ExpandText.Mode getExpandOutMode() {
        // Any other value, including an unknown one, gives PARAGRAPH.
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return net.evsavo.util.ExpandText.Mode.LINEBREAK;

            case "ignore":
                return net.evsavo.util.ExpandText.Mode.IGNORE;

            case "trim":
                return net.evsavo.util.ExpandText.Mode.TRIM;

            default:
                return net.evsavo.util.ExpandText.Mode.PARAGRAPH;
        }
    }


    /**
     * a helper function that processes tags inside blocks (finds the proper end and leaves the iterator there)
     *
     * @param elem      the tag to be processed
     * @param li        the iterator (the iterator to process)
     * @param skip      set to true if in removed area, else false
     * @return the iterator for the next item to be processed
     * @throws DataSourceException
     */
    private DocIterator expandBlock(BaseTag elem, DocIterator li, boolean skip) throws DataSourceException, TagException,
            OutputLimitationException, TemplateParseException, IOException {
        // A type 8 tag is remembered in currentTag2 until a type 1 or 3 end at its level clears
        // it.
        if (elem.getXmlType() == 8)
            currentTag2 = elem;

        int levelIf = elem.getLevel();

        ElementPara endPara = linkTracker.top().getEndPara();
        ElementChar endChar = linkTracker.top().getEndChar();
        // check for table getting in the middle of paragraph
        if (body.isPrepared() && (body.getOpenPara() == null)) {
            body.prepare(); // make sure have para/char in paragraph so can insert - and store pair
            if (body.getLastElement() == null) {
                body.add(endPara.copy(1, 0));
                body.add(endChar.copy(1, 0));
            }
        }
        // and set the bookmark for processing the copy
        DocBody skipDoc = body.createBookmark();

        try {
            // loop, processing till the end if found
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();

                // if just added straightforwardly - add to list whatever it is
                if (xmlTag == null) {
                    switch (tst.getType()) {
	                    case 3:
	                        endChar = (ElementChar) tst;
	                        break;
	
	                    case 6:
	                        endPara = (ElementPara) tst;
	                        break;
	
	                    default:
	                        break;
                    }

                    applyElementStart(tst, li);

                    // Cells are rebuilt with new properties rather than duplicated. Vertically
                    // merged ones are recorded in the iterator state, and the row/cell is marked
                    // handled by this block.
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        skipDoc.add(createCell(li, tst, true));

                        // if vertically merged - do not delete cell
                        if (cellDelete.isVertMerged()) {
                            stateOf(li).addMergedCell(cellDelete);
                        }
                        // mark as table handler processed
                        stateOf(li).handled = true;
                        continue;
                    }

                    // if they are deleting one and after END in doc - skip it
                    if (tst instanceof ElementParaEnd && skip && (skipDoc.getCount() == 1))
                        continue;

                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
	        		case 1:
	        		    // Only an end tag at the opening tag's level ends the block. Ends of
	        		    // nested blocks are copied through like other elements.
	        		    if (xmlTag.getLevel() != levelIf)
	        		        continue;
	        		    currentTag2 = null;
	        		    linkTracker.closeTag(xmlTag, false);
	        		    // AND save the ending paragraph in case we need to do formatting
	        		    finishBlock(skipDoc, li, endPara, endChar, skip);
	        		    /**
	        		     * now, if the 'next' para is a para tag, and the current para has no para tag, we are
	        		     * at something like <p>This is text.^FOR</p> and it needs to look like
	        		     * <p>This is text.</p>^FOR. This puts the correct info in place.
	        		     */
	        		    if ((body.getLastElement() != null) && (body.getLastElement() instanceof ElementPara) && (endPara != null)) {
	        		        ElementPara destPara = (ElementPara) body.getLastElement();
	        		        if (destPara.hasDefaultProps() && !endPara.getProps().equals(destPara.getProps())) {
	        		            destPara.getProps().copyFrom(endPara.getProps());
	        		        }
	        		    }
	        		    return li;
	
	                case 2:
	                case 3:
	                    if (xmlTag.getLevel() != levelIf)
	                        continue;
	        		    if (xmlTag.getXmlType() == 3)
	        		        currentTag2 = null;
	        		    // AND save the ending paragraph in case we need to do formatting
	        		    finishBlock(skipDoc, li, endPara, endChar, skip);
	                    checkIfDeleteRow(elem);
	
	                    // After the end tag, the current level steps back to the enclosing level.
	                    currentLevel = xmlTag.getLevel() - 1;
	                    // In a nested iterator with an empty body, a trailing paragraph end means
	                    // the end para/char properties are overwritten later. Otherwise, seed a
	                    // para/char pair so the body is not left empty.
	                    if ((li.getParent() != null) && (body.getLastElement() == null)) {
	                        if (li.lastElement() instanceof ElementParaEnd) {
	                            body.setOverwriteEndProps(true); // means need overwrite the end para/char prop
	                            return li;
	                        }
	                        body.add(endPara.copy(1, 0));
	                        body.add(endChar.copy(1, 0));
	                    }
	                    return li;

	                default:
	                    continue;
                }
            }
        } finally {
            // so if delete tables (using end table), the numbers are correct.
            skipDoc.finishBookmark();
            // if deleted entire rows we can be left with an empty row.
            if (body.isInTable()) {
                // When a row deletion leaves the table's end index at or below 0 and the iterator
                // is deeper than the body, the state at the body's depth is reset to unhandled.
                int depth = body.getTableLevelAt(body.getCurrentIndex());
                if ((body.getTableEndIndex(depth) <= 0) && (li.getTableLevel() > depth))
                    stateOf(li, depth).handled = false;
            }
        }
        // Reached only when the iterator runs out without a matching end tag.
        AssertException._assert(false);
        return li;
    }

    private void applyElementStart(Element element, DocIterator li) {
        switch (element.getType()) {
            // Type 15 opens a new iterator state, so cells and merge info are tracked per state.
            case 15:
                // start a new iterator state
                li.pushState(new IteratorState());
                return;

            case 18:
                // so we can see if we have inserted a row/cell or not.
                stateOf(li).handled = false;
                return;

            default:
                return;
        }
    }

    /**
     * just finished a ForEach end tag - if it is a delete-rows and we are in a table, then set to delete the row.
     *
     * @param tag tag just finished.
     */
    private void checkEndForEach(BaseTag tag) {
        // Only sets the flag. Nothing in this file clears it.
        if ((tag instanceof EndForEachTag) && ((EndForEachTag) tag).isDeleteRow() && body.isInTable())
            deleteRowPending = true;
    }

    /**
     * just finished an If tag - if it is a delete-rows and we are in a table, then set to delete the row.
     *
     * @param startTag tag just finished.
     */
    private void checkIfDeleteRow(BaseTag startTag) {
        if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.isInTable())
            deleteRowPending = true;
    }


    /**
     * run thru block till the end tag at the same level is found, copying the elements passed over.
     *
     * @param elem the tag to be processed (so we get the level)
     * @param li   the iterator (the iterator to process)
     * @param skip set to true if in removed area, else false
     * @return the end tag found
     * @throws DataSourceException
     */
    private BaseTag findBlockEnd(BaseTag elem, DocIterator li, boolean skip) throws DataSourceException, TagException,
            OutputLimitationException, TemplateParseException, IOException {
        // Same scan as expandBlock, but it ends on type 22 or 23 at the opening level and returns
        // that tag. Cells are not recorded as merged or handled here.
        int levelIf = elem.getLevel();

        ElementPara endPara = linkTracker.top().getEndPara();
        ElementChar endChar = linkTracker.top().getEndChar();

        // and set the bookmark for processing the copy
        DocBody skipDoc = body.createBookmark();

        try {
            // loop, processing till the end if found
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();

                // if just simply added - add end para stuff to list
                if (xmlTag == null) {
                    switch (tst.getType()) {
                    case 3:
                        endChar = (ElementChar) tst;
                        break;

                    case 6:
                        endPara = (ElementPara) tst;
                        break;

                    default:
                        break;
                    }

                    if (tst instanceof ElementCell) {
                        skipDoc.add(createCell(li, tst, true));
                        continue;
                    }

                    // if they are deleting one and after END in doc - skip it
                    if (tst instanceof ElementParaEnd && skip && (skipDoc.getCount() == 1))
                        continue;

                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                case 22:
                    if (xmlTag.getLevel() != levelIf)
                        continue;

                    // AND save the ending paragraph in case we need to do formatting
                    finishBlock(skipDoc, li, endPara, endChar, skip);
                    return xmlTag;

                case 23:
                    // don't worry about pair inside block.
                    if (xmlTag.getLevel() != levelIf)
                        continue;

                    finishBlock(skipDoc, li, endPara, endChar, skip);
                    return xmlTag;
                }
            }
        } finally {
            // so if delete tables (using end table), the numbers are correct
            skipDoc.finishBookmark();
        }

        // No matching end tag: assert, then return null.
        AssertException._assert(false);
        return null;
    }

}
