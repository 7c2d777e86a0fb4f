package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleNames;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.util.ExpandOutMode;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.cells.CellInfo;
import net.evsavo.xmlreport.xsnv.cells.CellTable;
import net.evsavo.xmlreport.xsnv.cells.ForEachPair;
import net.evsavo.xmlreport.xsnv.cells.TagPosition;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {

    private static Logger log = Logger.getLogger(ReportTagProcessor.class);

    // how control characters in output text are expanded
    private static ExpandOutMode defaultSettings = (ExpandOutMode) EvsavoProperties.getExpandOutText().getSetting();



    private boolean batchMode;


    public DataSourceRegistry dataSourceManager;

    // Current document, header and body.

    public Document document;
    private DocHeader header;
    private DocBody body;


    public int currentLevel = 0;  // current nested level we are on (0=none, 1=one FOR EACH, ...)

    public static enum  RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES
    }
    public RemoveMode removeMode;  // whether the content at this point is being removed


    public static enum  LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY
    }

    // Formatting state for output text.
    public NestedTagState defaults = new NestedTagState();


    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }


    private static class TableRange {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indexes stay -1 when the body has no current table. Otherwise they are the bounds
         * at that table's nesting level.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                this.startIndex = body.getTableStart(level);
                this.endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return this.startIndex;
        }

        public int getEndIndex() {
            return this.endIndex;
        }
    }

    /**
     * Tag state handed to the macro evaluator.
     */
    public static class MacroState implements IMacroState {

        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * A null tag leaves xmlType 0 and an empty map. Otherwise the tag's own attribute map is
         * used.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        /**
         * @return Returns the eventHandler.
         */
        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        /**
         * @return Returns the xmlType.
         */
        @Override
        public int getXmlType() {
            return xmlType;
        }

        /**
         * @return Returns the attributes.
         */
        @Override
        public Map getAttributes() {
            return attributes;
        }

    }


    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * A merge count below 2 spans only this cell, so the merge flag is cleared. The reference
         * is dropped either way.
         */
        public void release() {
            if (cell != null) {
                if (cell.getVertMergeCount() < 2) {
                    cell.clearVertMerge();
                }
            }
            cell = null;
        }
    }


    /**
     * Builds a CellTable from srcTable: a copy of every cell's elements, the ForEach/EndForEach
     * pairs found across cells, and a per-row ignore flag. Rows are scanned top to bottom and
     * cells left to right, so a start tag is always seen before any end tag in a later cell.
     */
    private CellTable buildCellData(ElementTable srcTable) throws TagException {

        int numRows = srcTable.getRowCount();
        CellInfo[][] cellData = new CellInfo[numRows][];
        ListWrapper tagPairs = new ListWrapper();
        // A new Boolean array holds nulls, so every row is set to FALSE first. Only a matching
        // deleteRow end tag turns one TRUE.
        Boolean[] ignoredRows = new Boolean[numRows];
        for (int i = 0; i < numRows; i++) {
            ignoredRows[i] = Boolean.FALSE;
        }

        // temporary list of TagPositions to keep track of starting forEach tags while laying through the cells
        ListWrapper forEachIterPos = new ListWrapper();
        // for each row
        for (int rowOn = 0; rowOn < numRows; rowOn++) {
            ElementRow row = srcTable.getRow(rowOn);
            int numCells = row.getCellCount();
            // Rows may differ in cell count, so each row gets its own array.
            cellData[rowOn] = new CellInfo[numCells];
            // for each cell
            for (int colOn = 0; colOn < numCells; colOn++) {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean containsForEach = false;
                boolean containsEndForEach = false;

                // copy the cell's elements
                DocIterator it = new DocIterator(cell.getContent());
                while (it.hasNext()) {
                    Element elem = it.nextElement();
                    // Working on duplicates keeps the returned CellTable from sharing elements
                    // with srcTable.
                    elem = elem.duplicate(1, 0);

                    if (elem instanceof ForEachTag) {
                        // save the ForEach tag position while processing
                        forEachIterPos.add (new TagPosition (rowOn, colOn, (ForEachTag) elem));
                        containsForEach = true;
                    } else if (elem instanceof EndForEachTag) {
                        containsEndForEach = true;

                        // match ForEach tag and EndForEach based on attributes and nesting level
                        // find corresponding ForEach tag
                        int endLevel = ((EndForEachTag)elem).getLevel();

                        // start at end of list to find latest matching open tag
                        for (int i = forEachIterPos.size()-1; i > -1; i--)  {
                            ForEachTag tag = (ForEachTag) (((TagPosition) forEachIterPos.get(i)).tag);
                            // if block, it's a match if it starts in this column or further left
                            if (isBlock(tag) && colOn >= ((TagPosition) forEachIterPos.get(i)).col) {
                                 TagPosition matchingForEachIterPos = (TagPosition) forEachIterPos.get(i);
                                    tagPairs.add(new ForEachPair(
                                         matchingForEachIterPos, new TagPosition(rowOn, colOn, (EndForEachTag) elem)));
                                forEachIterPos.remove(i);
                                break;
                            } else if (!isBlock(tag)) {
                                int startLevel = ((TagPosition) forEachIterPos.get(i)).tag.getLevel();
                                if (startLevel == endLevel) {
                                    TagPosition matchingForEachIterPos = (TagPosition) forEachIterPos.get(i);
                                    tagPairs.add(new ForEachPair(
                                            matchingForEachIterPos, new TagPosition(rowOn, colOn, (EndForEachTag) elem)));
                                    forEachIterPos.remove(i);
                                    break;
                                }
                            }
                        }
                        // Only the exact value "true" counts. The row holding the end tag, not the
                        // row of its ForEach, is marked ignored.
                        if (((EndForEachTag)elem).getAttributes().get("deleteRow") != null &&
                            ((EndForEachTag)elem).getAttributes().get("deleteRow").equals("true")) {
                            ignoredRows[rowOn] = Boolean.TRUE;
                        }
                    }
                    bodyOn.add(elem);
                }
                // Test that it is the same number as in source
                assert(bodyOn.getElementList().size() == cell.getContent().size()) :
                    "src:" + cell.getContent().size() + ", dst:" + bodyOn.getElementList().size();

                // return resulting CellInfo in cell data array
                cellData[rowOn][colOn] = new CellInfo(cell, bodyOn.getElementList(), rowOn, colOn, containsForEach, containsEndForEach);
                assert (cellData[rowOn].length == row.getCellCount()) : "src:" + row.getCellCount() + ", dst:" + cellData[rowOn].length;;
            }
        }
        assert (cellData.length == srcTable.getRowCount()): "src:" + srcTable.getRowCount() + ", dst:" + cellData.length;;
        assert (ignoredRows.length == srcTable.getRowCount()): "src:" + srcTable.getRowCount() + ", dst:" + ignoredRows.length;;
        return new CellTable(cellData, tagPairs, ignoredRows);
    }

    /**
     * Compares each pair's start tag with equals; the cost grows with the number of pairs.
     */
    private boolean hasPairFor (ForEachTag tag, ListWrapper tagPairs) {
        for (int i=0; i < tagPairs.size(); i++) {
            ForEachPair pair = (ForEachPair) tagPairs.get(i);
            if (pair.feTag.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only the exact value "true" counts. An absent or other value means not block.
     */
    private boolean isBlock (ForEachTag tag) {
        if ( tag.getAttributes().get("block") != null &&
             tag.getAttributes().get("block").equals("true")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Default unless order is exactly "row" or "column". An absent or unknown value counts as
     * default.
     */
    private boolean isDefaultOrder (ForEachTag tag) {
        if ( tag.getAttributes().get("order") != null &&
                (tag.getAttributes().get("order").equals("row")    ||
                tag.getAttributes().get("order").equals("column") )) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Copy a cell element, but record the new reference number.
     */
    private ElementCell copyCell(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell( (ElementCell)elem, false, forceNewProps);

        ReferenceState vmInfo = getOrAttachFormState(docIterator);

        // First cells of a vertical merge are registered by source reference id. Later cells of
        // the merge look up their parent there, so they link to the copy, not the source. A first
        // cell must therefore be copied before its followers.
        if (destCell.isVertMergeFirst()) {
            vmInfo.cellsByRefId.put(elem.getReferenceId(), destCell);
        }
        if (destCell.isVertMergeNext()) {
            ElementCell parent = (ElementCell)vmInfo.cellsByRefId.get(((ElementCell)elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }

    /**
     * Decides whether a tagged value is shown. It returns null when shown (removeMode becomes
     * REMOVE_NO) and li when skipped. An empty display counts as "always". "notNull" and
     * "notEmpty" test val; any other string is evaluated by the provider registered for dataName.
     */
    private DocIterator applyDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        if (display.equals("always") || display.length() == 0) {
            removeMode = RemoveMode.REMOVE_NO;
            return null; // We are supposed to display this, even if null.
        }

        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // We are supposed to display this, it is not null.
            }

            if (removeMode != RemoveMode.REMOVE_NO) { // Don't switch anything once a tag was displayed.
                removeMode = RemoveMode.REMOVE_YES;
            }
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");

            return li; // We aren't supposed to display this, it is null.
        }

        if (display.equals("notEmpty")) {
            if (val != null && val.length() > 0) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // We are supposed to display this, it is not empty.
            }

            if (removeMode != RemoveMode.REMOVE_NO) { // Don't switch anything once a tag was displayed.
                removeMode = RemoveMode.REMOVE_YES;
            }
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li; // We aren't supposed to display this, it is null or empty.
        }

        // It is a display string - check it.
        MacroState wms = obtainMacroState();
        if (dataSourceManager.getProvider(dataName).evaluate(display, dataSourceManager.getVariables(), wms)) {
            restoreMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null; // We are supposed to display this.
        }
        restoreMacroState(wms);
        if (removeMode != RemoveMode.REMOVE_NO) { // Don't switch anything once a tag was displayed.
            removeMode = RemoveMode.REMOVE_YES;
        }
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li; // We aren't supposed to display this.
    }

    private DocIterator insertText(DocIterator li, String buf) {
        // Empty input emits nothing and leaves the position unchanged.
        if (buf.length() == 0)
            return li;

        // TRIM trims the whole string once, not each line.
        if (defaultSettings == ExpandOutMode.TRIM)
            buf = buf.trim();

        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = defaults.getCurrent().getChar();
            boolean foundStartChar = (charOn != null );
            if (charOn == null) {
                // With no current char formatting, a fresh char built from the header is the base.
                // foundStartChar stays false, so nothing is restored afterwards.
                Diagnostics.checkpoint();
                charOn = new ElementChar(getHeader());
            }
            int start = 0; // start of next block to process
            int region = charOn.getRegion();
            // Regions 1 and 0 are treated as one run, so only a change to or from another region
            // splits the text. Region 2 is written right-to-left.
            if (region == 1) region = 0;

            // Break up the text by character region.
            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                int regionChar = LocaleNames.classifyChar(ch, charOn.getFont().getFontName(), region != 2, charOn.getLanguage().getLanguageCode());
                if (regionChar == 1) regionChar = 0;
                // This can only happen at index 0. The first character gets its own char element
                // and text run, so the new region starts exactly at the insert point; start then
                // moves past it.
                if ((regionChar != region) && ind == 0 && ind == start) {
                    // region changes at the first character of the new string.
                    charOn = new ElementChar(charOn);
                    charOn.setRegion(regionChar);
                    charOn.leftToRight = regionChar != 2;
                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }
                // break this string up if this is a new region
                boolean breakForControlChars = defaultSettings != ExpandOutMode.IGNORE && defaultSettings != ExpandOutMode.TRIM && (ch == '\n' || ch == '\t');
                // Flushes the pending run [start, ind) before a control character or region
                // change. Example: "ab\ncd" in paragraph mode emits "ab" here, then a para end, a
                // new para and char copy, and "cd" after the loop.
                if ((ind > start) && (breakForControlChars || region != regionChar)) {
                    // A new char element is emitted only when the run's region differs from
                    // charOn. The first char replaced this way is kept in chrStartOfInsert so it
                    // can be restored.
                    if (region != charOn.getRegion()) {
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        charOn.setRegion(region);
                        charOn.leftToRight = region != 2;
                        li = processElement(li, charOn, false);
                    }
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    start = ind;
                    region = regionChar;
                }
                if (breakForControlChars) {
                    // Tab
                    if (ch == '\t') {
                            li = processElement(li, new ElementTab(), true);
                    } else {
                        if (defaultSettings == ExpandOutMode.LINEBREAK) {
                            // Carriage return.
                            li = processElement(li, new ElementEoln(1), true);
                        } else {
                            // Paragraph end.
                            li = processElement(li, new ElementParaEnd(defaults.getCurrent().getPara()), true);
                            // start the new paragraph with the current paragraph attributes
                            li = processElement(li, defaults.getCurrent().getPara().copyPara(1, 0), true);
                            // and the current character formatting
                            li = processElement(li, defaults.getCurrent().getChar().copyChar(1, 0), true);
                        }
                    }
                    // The control character itself is never copied into a text run.
                    start = ind + 1;
                }
            }

            // Same region switch as in the loop, for the final run.
            if (region != charOn.getRegion()) {
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setRegion(region);
                charOn.leftToRight = region != 2;
                li = processElement(li, charOn, false);
            }

            // Output the current run of characters.
            li = processElement(li, new ElementText(buf.substring(start)), true);
            return li;
        } finally {
            // Runs even if processing throws. It re-emits the char formatting active before the
            // insert, so text after it does not stay in the inserted region. Nothing is restored
            // when no char was current at the start.
            if (chrStartOfInsert != null)
                processElement(li, chrStartOfInsert, false);
        }
    }


    /**
     * Traverse the elements until we hit the appropriate end (tracking any tables we hit along the way).
     * @param elem current XML element.
     * @param li current position in the input file.
     * @param removed if true, this is being removed.
     * @return position we should be at in the input.
     */
    private DocIterator removeUntilEnd(BaseTag elem, DocIterator li, boolean removed) {
        // Only an end tag at the same level as elem ends the skip. Tags at other levels are passed
        // over.
        int levelIf = elem.getLevel();
        ElementPara endPara = defaults.getCurrent().getPara();
        ElementChar endChar = defaults.getCurrent().getChar();

        // update last state
        if (body.hasOpenRecord()) {
            if (body.getElementList() == null) {
                body.removeLast();
                if (body.getCurrentElement() == null) {
                    body.add(endPara.copyPara(1, 0));
                    body.add(endChar.copyChar(1, 0));
                }
            }
        }

        // copy of the content being skipped
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();

                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                if (xmlTag == null) {
                    // track the last char and paragraph formatting seen
                    switch (tst.getType()) {
                        case 3:
                            endChar = (ElementChar)tst;
                            break;
                        case 6:
                            endPara = (ElementPara)tst;
                            break;
                        default:
                            break;
                    }

                    handleElementStart(tst, li);

                    // Cells go through copyCell so vertical-merge links point at copies. Cells
                    // needing tracking are registered, and the reference state is marked changed.
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell)tst;
                        skipDoc.add(copyCell(li, tst, true));
                        if (cellDelete.needsTracking())
                            getOrAttachFormState(li).trackCell(cellDelete);

                        getOrAttachFormState(li).changed = true;
                    } else if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                        // para ends at the top level of a removed section are dropped
                    } else {
                        skipDoc.add(tst.duplicate(1,0));
                    }
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                    case 1:
                        // Defaults are synced to the end tag before fixup. An empty destination
                        // para then takes the para style last seen in the skipped content.
                        if (xmlTag.getLevel() == levelIf) {
                            defaults.applyTag(xmlTag, false);  // keep defaults in sync
                            fixupAfterSkip( skipDoc, li, endPara, endChar,  removed);

                            if ((body.getCurrentElement() != null) && (body.getCurrentElement() instanceof ElementPara) && (endPara != null)) {
                                ElementPara destPara = (ElementPara)body.getCurrentElement();
                                if (destPara.isEmptyPara() && !endPara.getParaStyle().equals(destPara.getParaStyle())) {
                                    destPara.getParaStyle().applyStyle(endPara.getParaStyle());
                                }
                            }
                            return li;  // at its end tag, so leave it as is
                        }
                        break;

                    case 2:
                    case 3:
                        if (xmlTag.getLevel() == levelIf) {
                            fixupAfterSkip( skipDoc, li, endPara, endChar,  removed);
                            checkDeleteRow (elem);
                            currentLevel = xmlTag.getLevel() - 1;  // since we are ending a for each tag
                            // If a container is open but nothing is current, the upcoming para end
                            // is skipped; otherwise para and char copies are added so the
                            // following content has a record to join.
                            if ((li.getContainer() != null) && (body.getCurrentElement() == null)) {
                                // create any fake elements
                                if (li.peekNext() instanceof ElementParaEnd) {
                                    body.setSkipNext(true);
                                } else {
                                    body.add(endPara.copyPara(1, 0));
                                    body.add(endChar.copyChar(1, 0));
                                }
                            }
                            return li;  // at its end tag, so leave it as is
                        }
                        break;
                }
            }
        } finally {
            skipDoc.closeSkipBody();

            // On every exit, a table with no recorded end clears the changed flag of its reference
            // state at that depth.
            if (body.isInTable()) {
                int depth = body.getTableIndex(body.getTableCount());
                if (body.getTableEnd(depth) <= 0)
                    ((ReferenceState)li.getLevelState(depth)).changed = false;
            }
        }

        // Reached only when input runs out before the matching end tag.
        AssertException._assert(false);
        return li;  // meaningless since AssertException
    }


    /**
     * When a new element is starting, deal with any start of reference group stuff.
     */
    private void handleElementStart(Element element, DocIterator li) {
        // Type 15 opens a new ReferenceState level on li, and type 18 resets the changed flag of
        // the current one. getOrAttachFormState reads that level later.
        switch (element.getType()) {
            case 15:
                // build a new reference state.
                li.pushLevelState(new ReferenceState());
                break;
            case 18:
                getOrAttachFormState(li).changed = false;
                break;
            default:
                break;
        }
    }


    /**
     * Only an IfTag with deleteRow, met while inside a table, switches on batchMode.
     */
    private void checkDeleteRow(BaseTag startTag) {
        if (startTag instanceof IfTag && ((IfTag)startTag).isDeleteRow() && body.isInTable())
            batchMode = true;
    }


    /**
     * Skip until one of the tags we care about.
     * @param elem current XML element.
     * @param li current position in the input file.
     * @param removed if true, this section is being removed.
     * @return the tag found.
     */
    private BaseTag skipUntilTag(BaseTag elem, DocIterator li,  boolean removed) {
        // Returns the first type 22 or 23 tag at elem's level. Non-tag elements are copied into
        // skipDoc; tags at other levels are neither copied nor returned.
        int levelIf = elem.getLevel();
        ElementPara endPara = defaults.getCurrent().getPara();
        ElementChar endChar = defaults.getCurrent().getChar();

        // copy of the content being skipped
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();

                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                if (xmlTag == null) {
                    // note whether this is a line or cell end
                    switch (tst.getType()) {
                        case 3:
                            endChar = (ElementChar)tst;
                            break;
                        case 6:
                            endPara = (ElementPara)tst;
                            break;
                        default:
                            break;
                    }

                    if (tst instanceof ElementCell) {
                        skipDoc.add(copyCell(li, tst, true));
                    } else if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                        // para ends at the top level of a removed section are dropped
                    } else {
                        skipDoc.add(tst.duplicate(1,0));
                    }
                    continue;
                }

                // skip everything until we hit one of these tags at this level
                switch (xmlTag.getXmlType()) {
                    case 22:
                        if (xmlTag.getLevel() == levelIf) {
                            fixupAfterSkip( skipDoc, li, endPara, endChar, removed);

                            return xmlTag;
                        }
                        break;
                    case 23:
                        if (xmlTag.getLevel() == levelIf) {
                            fixupAfterSkip( skipDoc, li, endPara, endChar, removed);

                            return xmlTag;
                        }
                        break;
                }
            }
        } finally {
            skipDoc.closeSkipBody();
        }

        // Reached only when input runs out before a matching tag.
        AssertException._assert(false);
        return null;
    }


    /**
     * Reconcile the destination body after a block of the source was skipped.
     *
     * @param skipDoc body of the stuff we skipped.
     * @param li   current position in destination document.
     * @param endPara last para end we saw
     * @param endChar last char element (its attributes) we saw
     * @param removed if true, the skipped section was removed
     */
    private void fixupAfterSkip(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar, boolean removed) {
        assert (skipDoc != null);

        skipDoc.finishSkip();

        synchronizeStart(body, skipDoc, li);

        // At the end of input only the start is synchronised; no trailing records are added.
        if (!li.hasNext()) {
            return;
        }

        Element endElem = body.getLastElement();
        Element nextElem = li.peekNext();

        if (endElem == null) {
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNext(true);
            return;           // nothing output yet
        }

        boolean setSkipNext = false;
        // A pseudo end stands in for the container's end, so the tag element one level up is used
        // as the next element. The skip flag is set later only if nothing is current by then.
        if (nextElem instanceof ElementPsuedoEnd) {
            nextElem = li.getLevelEntry(li.getLevelCount()-2).getTagElement();
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16);

        if (nextElem == null)
            return;

        if (endElem.getType() == 15) {
            ElementTable table = (ElementTable)endElem;

            // unwind its virtual merge state.
            for (int rowIndex=0; rowIndex < table.getRowCount(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex=0; cellIndex < row.getCellCount(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    // Rows left from this row down to the table's end. Example: in a 4-row table,
                    // a merge of 5 starting in row 1 is cut to 3. A first cell in the last row
                    // gives 1, so its merge is cleared.
                    int numVertMerged = table.getRowCount() - rowIndex;
                    if (cell.isVertMergeFirst() && (cell.getVertMergeCount() >= numVertMerged)) {
                        if ((numVertMerged <= 1))
                            cell.clearVertMerge();
                        else
                            cell.setVertMergeCount(numVertMerged);
                    }
                }
            }

            // After a table, a fake para and char record is added unless the next element is of
            // type 15, 19 or 6.
            if ((nextElem.getType() != 15) && (nextElem.getType() != 19) && (nextElem.getType() != 6)) {
                processElement(li, endPara.copyPara(3, 0), false); // create a fake record
                processElement(li, endChar.copyChar(3, 0), false); // create a fake record
            }
        }

        // A char left alone in an empty cell is removed when the skipped part was kept, so the
        // cell itself becomes the last element.
        if (!removed  &&  (endElem.getType() == 3)) {
            if (body.isCellAt(body.getDepth() - 2) && body.getCellAt(body.getDepth() - 2).isEmptyCell(true)) {
                body.removeLast();
                body.getLastCell().normalizeEnd();
                endElem = body.getLastCell();
                AssertException._assert(endElem.getType() == 2);
            }
        }

        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell)endElem;
            assert(skipDoc.getTableCount() > 0);
            int skipTableIndex = skipDoc.getTableIndex(skipDoc.getTableCount());
            boolean skipDocHasRows = skipDoc.getTableAt(skipTableIndex).hasRows();

            // Match the cell to the skipped source cell (for Excel only the properties, keeping the width).
            if (!header.isExcelFormat() && skipDocHasRows)
                endCell.copyCellFormat(li.getCellForTable(skipTableIndex), false, true);
            else if (skipDocHasRows) {
                ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
                if (!endCell.getCellProperties().equals(cellSrc.getCellProperties())) {
                    // Excel keeps the destination width. Value, units and twips are saved, the
                    // source properties are assigned, then the width is put back.
                    int width = endCell.getCellProperties().getWidth().getValue();
                    char widthUnits = endCell.getCellProperties().getWidth().getUnits();
                    int widthTwips = endCell.getCellProperties().getWidthTwips();
                    endCell.getCellProperties().assign(cellSrc.getCellProperties());
                    endCell.getCellProperties().setWidth(Character.valueOf(widthUnits), Integer.valueOf(width));
                    endCell.getCellProperties().setWidthTwips(widthTwips);
                }
            }

            // if the destination row holds just this cell, copy the row (and single-row table) formatting too.
            ElementTable destBodyTable = body.getCurrentTable();
            ElementRow destBodyRow = destBodyTable.getLastRow();
            if (destBodyRow.getCellCount() == 1  &&  skipDocHasRows) {

                destBodyRow.copyRowFormat(skipDoc.getRowAt(skipTableIndex), false, false);
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyTableFormat(skipDoc.getTableAt(skipTableIndex), false);
            }

            // unless a paragraph follows, restart a paragraph.
            if (nextElem == null || nextElem.getType() != 6){
                processElement(li, endPara.copyPara(1, 0), false);
                processElement(li, endChar.copyChar(1, 0), false);
                endElem = body.getLastElement();
            }

            if (endCell.isVertMergeFirst()) {
                // in the middle of a virtual merge series?
                registerMergedCell(endCell, li);
            }
        }

        if (endElem instanceof ElementChar) {
            // A trailing char that differs from the last char seen in the skipped part gets a fake
            // copy, so following text uses that formatting.
            if (!endElem.equals(endChar)) {
                processElement(li, endChar.copyChar(3, 0), false); // create a fake record
            }
        } else if (((endElem.getType() == 6) || (endElem.getType() == 15))) {
            ;
        } else if (!defaults.getCurrent().getChar().equals(endChar) && (body.getCurrentElement() instanceof ElementPara)) {
            processElement(li, endChar.copyChar(3, 0), false); // create a fake record - matching char field to paragraph
        }

        if (setSkipNext && (body.getCurrentElement() == null))
            body.setSkipNext(true);

        // force the next paragraph to be a record start.
        if ((li.getContainer() instanceof ElementPara) && (body.getCurrentElement() == null) && !(li.peekNext() instanceof ElementParaEnd)) {
            if (body.getLastElement() instanceof ElementPara) {
                body.setRecordStart(body.getLastElement());
                body.setSkipNext(false);
            }
        }
    }




}
