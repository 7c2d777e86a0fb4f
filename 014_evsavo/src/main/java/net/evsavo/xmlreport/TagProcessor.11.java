package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import net.evsavo.engine.ExpandContext;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharRegions;
import net.evsavo.util.ImportErrorLog;
import net.evsavo.util.text.TextExpandMode;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.CellCopier;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.ListTrackingState;
import net.evsavo.xmlreport.xsnv.cells.CellData;
import net.evsavo.xmlreport.xsnv.cells.TagPosition;

public class TagProcessor implements ExpandContext {
    private static final Logger log = Logger.getLogger(TagProcessor.class);

    private List<BaseAccessProvider> accessProviders = null;
    private final ReportProperties properties;
    /**
     * Set once an if tag with deleteRow="true" has been skipped inside a table.
     */
    private boolean atEndOfForEach;

    private int depth = 0;

    /**
     * Status of errors.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    private BaseTag lastTag;

    private int pendingIndex;

    private int pendingOffset;

    /**
     * Mode to insert text (ignore newlines, trim whitespace, line break, or new paragraph).
     */
    private TextExpandMode textMode;

    private final CellCopier cellCopier = new CellCopier();

    public DataSourceRegistry dataSources;

    public int count = 0;

    /**
     * Document we are building (in graph form).
     */
    private DocBody body;

    /**
     * Current "nesting" level (level of the <for each> tag structure).
     */
    public int currentLevel = 0;

    UdtUpdate[] udtUpdates;

    public RemoveMode removeMode;

    private ElementWorksheet worksheet;

    public ElementBuildState xsnvState = new ElementBuildState();


    private boolean areDistinctTables(ElementTable table1, ElementTable table2)
    {
        // Only two non-null tables that are different objects count as distinct.
        return table1 != null && table2 != null && table1 != table2;
    }

    private void addRowFrom(ElementTable srcTabl, int srcRow)
    {
        // add a row to our table to match srcRow from template table
        ElementRow row;
        // The new row is copied from the template row before being added at the insert point.
        row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);

        if (!body.isInsertReady())
            body.prepareInsert();
        body.add(row);
    }

    private void copyCell(CellData[][] cellData, int srcRow, int srcCol, int destRow,
                  int destCellIndex, boolean inBlock, boolean isRow, boolean isCorrection, boolean useDestColumn) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException
    {
        xsnvState.current().reset();

        // The recursion fills gaps before this cell is added: a missing cell above is copied
        // first, then a missing cell to the left. Each recursive call lowers destRow or
        // destCellIndex by one, so it stops at row 0 or column 0.
        if (destRow != 0) {
            // not top row - make sure the cell above exists
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getColumnCount()) {
                if (isRow)
                    copyCell(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, false);
                else
                    copyCell(cellData, srcRow > 0 ? srcRow - 1 : 0, checkBlankColumn, checkBlankRow, checkBlankColumn, inBlock, isRow, true, false);
            }
        }

        if (destCellIndex != 0) {
            // not first column - make sure the cell to the left exists
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getColumnCount()) {
                // The source column steps left with the destination, but never below 0. With
                // useDestColumn it follows the destination column instead, e.g. destCellIndex 3
                // reads source column 2.
                int innerSrcCol = srcCol > 0 ? srcCol - 1 : srcCol;
                if (useDestColumn && destCellIndex > 0)
                    innerSrcCol = destCellIndex - 1;
                copyCell(cellData, srcRow, innerSrcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, useDestColumn);
                // In a block, the source cell's contents are expanded into the filler cell through
                // this context. Each accept returns the iterator to continue from, so it must be
                // reassigned.
                if (inBlock) {
                    cellData[srcRow][innerSrcCol].processed = true;

                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][innerSrcCol].body);
                    while (cellContentsIter.hasNext()) {
                        Element elem = cellContentsIter.nextElement();
                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    }
                } else {
                    // just make this an empty para.
                    body.add(xsnvState.current().getPara().copy(1, 0));
                    body.add(xsnvState.current().getChar().copy(1, 0));
                }
            }
        }

        if (!body.isInsertReady())
            body.prepareInsert();

        // if last col in template is used up we need to combine the cells.
        if (!isRow && isCorrection) {
            ElementTable tablOurs = body.getInsertTable();
            ElementRow rowOurs = tablOurs.getRow(destRow);
            if (rowOurs.getCellCount() > 0) {
                ElementCell cellOurs = rowOurs.getLastCell();
                int hm = cellOurs.getHorizMerge();
                if (hm > 1) {
                    cellOurs.setHorizMerge(hm + 1);
                    return;
                }
            }
        }

        // go to the destination row; the new cell goes after its last cell.
        body.setPosition(destRow, -1);

        ElementCell cell;
        ElementCell srcCell;
        // A source row shorter than srcCol yields an empty cell with default props and no source
        // to copy merge data from.
        if (cellData[srcRow].length > srcCol) {
            // keep props
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
            srcCell = cellData[srcRow][srcCol].cell;
        } else {
            // new empty cell
            cell = new ElementCell();
            srcCell = null;
        }

        // Merged cells get their merge data copied against the destination table and position
        // before they are added.
        if (cell.isMerged())
            cellCopier.copy(srcCell, cell, body.getInsertTable(), destRow, destCellIndex, isRow);

        body.add(cell);
    }

    private boolean containsTagPair(ForEachTag tag,
                                    List<ImportErrorLog<TagPosition, TagPosition>> tagPairs)
    {
        for (ImportErrorLog<TagPosition, TagPosition> pair : tagPairs) {
            // Only the closing side of each pair is compared, using equals.
            if (pair.second.tag.equals(tag))
                return true;
        }
        return false;
    }

    private ElementCell cloneCell(DocIterator docIterator, Element elem, boolean forceNewProps)
    {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        // Vertical merge starts are recorded by template reference id. Later continue cells can
        // then be reparented to the cloned start cell rather than the template one.
        CellMergeTracker vmInfo = stateOf(docIterator);
        if (destCell.isVertMergeStart()) {
            vmInfo.firstCellsById.put(elem.getReferenceId(), destCell);
        }
        if (destCell.isVertMergeContinue()) {
            ElementCell parent = (ElementCell) vmInfo.firstCellsById.get(((ElementCell) elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }

        return destCell;
    }

    private static class VertMergeInfo
    {
        ElementCell firstVertParent;
        int firstVertRowIndex;

        public VertMergeInfo(ElementCell firstVertParent, int firstVertRowIndex)
        {
            this.firstVertParent = firstVertParent;
            this.firstVertRowIndex = firstVertRowIndex;
        }

        public boolean hasParent()
        {
            return firstVertParent != null;
        }

        public void release()
        {
            // A vertical merge covering fewer than two cells is cleared. The parent is always
            // dropped afterwards, so hasParent returns false.
            if (firstVertParent != null && firstVertParent.getVertMergeCount() < 2)
                firstVertParent.clearVertMerge();
            firstVertParent = null;
        }
    }

    private static class TableRowInfo
    {
        /**
         * -1 for both values means there was no current table.
         */
        private int rowIndex = -1;
        private int rowCount = -1;

        public TableRowInfo(DocBody body)
        {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
                rowIndex = body.getRowIndex(level);
                rowCount = body.getRowCount(level);
            }
        }

        public int getRowIndex()
        {
            return rowIndex;
        }

        public int getRowCount()
        {
            return rowCount;
        }
    }

    public static enum LinkState
    {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        public static LinkState[] copyValues()
        {
            // Returns a copy, so changes by the caller cannot reach the enum's own values.
            return values().clone();
        }

        public static LinkState fromName(String name)
        {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return Enum.valueOf(LinkState.class, name);
        }
    }

    public static enum RemoveMode
    {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES;

        public static RemoveMode[] copyValues()
        {
            return values().clone();
        }

        public static RemoveMode fromName(String name)
        {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }

    private static class ParaCharPair
    {
        ElementPara para = null;
        ElementChar ch = null;
    }

    /**
     * Returns null when the tag should be kept, or li when it is ignored. removeMode never goes
     * from REMOVE_NO to REMOVE_YES here: once any tag is kept, a later ignored tag leaves it at
     * REMOVE_NO. display must not be null.
     */
    private DocIterator evaluateDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException
    {
        if ((display.equals("always")) || (display.length() == 0)) {
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        }
        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");
            return li;
        }
        if (display.equals("notEmpty")) {
            if ((val != null) && (val.length() > 0)) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li;
        }

        // Any other display value is evaluated as an expression by the data source named dataName.
        // The macro state is released on both the true and false paths.
        MacroState wms = acquireMacroState();
        if (dataSources.getDataSource(dataName).evaluate(display, dataSources.getContext(), wms)) {
            releaseMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        }
        releaseMacroState(wms);
        if (removeMode != RemoveMode.REMOVE_NO)
            removeMode = RemoveMode.REMOVE_YES;
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li;
    }

    private boolean isRtlChar(char ch)
    {
        return Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.ARABIC ||
                Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.HEBREW ||
                Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.DEVANAGARI;
    }

    private boolean hasMultipleChars(ElementPara para)
    {
        // Counting stops at the second ElementChar.
        int charCt = 0;
        for (Iterator iterator = para.getChildren().iterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            if (element instanceof ElementChar)
                charCt++;
            if (charCt > 1)
                return true;
        }
        return false;
    }

    /**
     * Add a string of text to our document. Break at paragraphs, line breaks, tabs and lang.
     *
     * @param li  DocIterator that contains the tag that we want to place the text by.
     * @param buf string of text to add (could be as little as a single character).
     * @return li after the text is added.
     */
    private DocIterator addText(DocIterator li, String buf) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException
    {
        // Empty text is returned unchanged. With TRIM mode the trim happens after this check.
        if (buf.length() == 0)
            return li;

        if (textMode == TextExpandMode.TRIM)
            buf = buf.trim();

        // we have two jobs - (1) add it with correct language, and (2) add it with correct rtl/ltr.
        int start = 0;

        // record the start-of-insert elementChar in case we end up needing to update it during processing.
        ElementChar chrStartOfInsert = null;

        try {
            // With no current char, a new one is built from the header. Then foundStartChar stays
            // false and nothing is restored at the end.
            ElementChar charOn = xsnvState.current().getChar();
            boolean foundStartChar = charOn != null;
            if (charOn == null) {
                Assertions.check();
                charOn = new ElementChar(getHeader());
            }

            // region 1 is handled as region 0; region 2 is right to left.
            int region = charOn.getRegion();
            if (region == 1)
                region = 0;

            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                // Bold and italic are carried over to the complex-script props as soon as an
                // Arabic, Hebrew or Devanagari character is seen.
                if (charOn.isBold() && isRtlChar(ch))
                    charOn.setComplexBold(new ToggleProp(true));
                if (charOn.isItalic() && isRtlChar(ch))
                    charOn.setComplexItalic(new ToggleProp(true));

                // a character right after a space is looked at as left to right
                boolean _ltr = region != 2;
                if (ch != ' ' && ind > 0 && buf.charAt(ind - 1) == ' ')
                    _ltr = true;

                int regionChar = CharRegions.regionOf(ch, charOn.getLanguageInfo().getLanguage(),
                        _ltr
                        , charOn.getDirectionInfo().isRightToLeft());
                if (regionChar == 1)
                    regionChar = 0;

                byte directionality = Character.getDirectionality(ch);

                // The first character starts in a different region and is not neutral, whitespace
                // or a paragraph separator. A new char run is opened and that one character is
                // emitted at once. start moves past it so the later flush does not repeat it, e.g.
                // buf "ab" emits "a" here and resumes at index 1.
                if (regionChar != region && ind == 0 && ind == start && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR) {
                    charOn = new ElementChar(charOn);

                    charOn.setRegion(regionChar);
                    // determine if this insert area is RTL or LTR
                    charOn.leftToRight = regionChar != 2;

                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }

                // Tabs and newlines only split the text in PARAGRAPH and LINEBREAK modes, and
                // never inside a worksheet. In IGNORE or TRIM mode they stay in the text.
                boolean breakForControlChars = textMode != TextExpandMode.IGNORE && textMode != TextExpandMode.TRIM && (ch == '\n' || ch == '\t') && worksheet == null;
                // The pending text before this character is flushed on a control character or a
                // region change. Neutral, whitespace and paragraph-separator characters never
                // cause a split, so they stay in the surrounding run.
                if (ind > start && (breakForControlChars
                        || region != regionChar && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)) {
                    // Only the first replaced char is remembered, and only if a char was current
                    // when the insert began. The finally block restores that one.
                    if (region != charOn.getRegion()) {
                        // language has changed, add a new char
                        // The first time we need to set the start of insert element char to be properly reset (if it needs to be)
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;

                        charOn = new ElementChar(charOn);

                        region = charOn.getRegion();

                        // determine if this insert area is RTL or LTR
                        charOn.leftToRight = region != 2;

                        li = processElement(li, charOn, false);
                    }
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    start = ind;
                    region = regionChar;
                }

                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);
                    else if (textMode == TextExpandMode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);
                    else {
                        // In PARAGRAPH mode a newline closes the paragraph. It then opens a new
                        // one with copies of the current para and char, so the text keeps its
                        // formatting.
                        li = processElement(li, new ElementParaEnd(xsnvState.current().getPara()), true);
                        li = processElement(li, xsnvState.current().getPara().copy(1, 0), true);
                        li = processElement(li, xsnvState.current().getChar().copy(1, 0), true);
                    }
                    // The control character itself is consumed, so the next run starts after it.
                    start = ind + 1;
                }
            }

            // The text after the last split is flushed. If its region differs from the char in
            // use, a matching char is emitted first.
            if (region != charOn.getRegion()) {
                // language has changed, add a new char
                // The first time we need to set the start of insert element char to be properly reset (if it needs to be)
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;

                charOn = new ElementChar(charOn);
                charOn.setRegion(region);

                // determine if this insert area is RTL or LTR
                charOn.leftToRight = region != 2;

                li = processElement(li, charOn, false);
            }
            li = processElement(li, new ElementText(buf.substring(start)), true);
        } finally {
            // if we added a new char, go back to the char that was in use when the insert started
            if (chrStartOfInsert != null)
                processElement(li, chrStartOfInsert, false);
        }

        return li;
    }

    /**
     * Get how text is expanded.
     *
     * @return Expand text mode.
     */
    private TextExpandMode getExpandTextMode()
    {
        // Any value other than the three listed gives PARAGRAPH. The string switch throws
        // NullPointerException if the property is null.
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return TextExpandMode.LINEBREAK;
            case "ignore":
                return TextExpandMode.IGNORE;
            case "trim":
                return TextExpandMode.TRIM;
            default:
                return TextExpandMode.PARAGRAPH;
        }
    }

    /**
     * Skip the template elements up to the tag that ends elem. The skipped elements are copied to a
     * temporary body that is passed to finishSkipSection.
     *
     * @param elem    tag that opened the section - stop at its matching end (same level).
     * @param li      current location in document we are inserting (from template).
     * @param removed If true then a paragraph end that would be the only element is not copied.
     * @return li at the position we stopped at (the matching end tag for elem).
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    private DocIterator processBodyUntilEnd(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException
    {
        if (elem.getXmlType() == 8)
            lastTag = elem;

        // copy till matching end (only need to count 'for each' tags)
        int levelIf = elem.getLevel(); // nesting level of if

        // we need a paragraph and character around it - this will usually be the most recent of each one; but in the case of an empty
        // <choose>, it needs to be the one just before the <choose> (as we don't know what is inside the when/otherwise (until we evaluate
        // things).
        ElementPara endPara = xsnvState.current().getPara();
        ElementChar endChar = xsnvState.current().getChar();
        // A para and char are made sure to exist in the output before skipping. That way the text
        // after the section has somewhere to go.
        if (body.isInsertReady() && body.getCurrentBlock() == null) {
            body.prepareInsert();
            if (body.getCurrentPara() == null) {
                body.add(endPara.copy(1, 0));
                body.add(endChar.copy(1, 0));
            }
        }

        // to support deleteRow we need to copy to a temp and only add if not to be deleted.
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).e();

                if (xmlTag == null) {
                    // remember the most recent char and para
                    switch (tst.getType()) {
                        case 6:
                            endPara = (ElementPara) tst;
                            break;
                        case 3:
                            endChar = (ElementChar) tst;
                            break;
                    }
                    handleElementType(tst, li);
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        // Cells are cloned with fresh props so vertical merge links point at the
                        // copies. Merged originals are registered with the current merge tracker.
                        skipDoc.add(cloneCell(li, tst, true));
                        if (cellDelete.isMerged()) {
                            stateOf(li).registerCell(cellDelete);
                        }
                        stateOf(li).changed = true;
                        continue;
                    }

                    // When removed is set, a paragraph end at the top depth of the skip body is
                    // dropped, so the deleted section leaves no empty paragraph.
                    if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1)
                        // ignore last paragraph if delete and no if
                        continue;
                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                    // A type 1 end tag at the same level closes the section. Tags at other nesting
                    // levels are copied through as ordinary content.
                    case 1:
                        if (xmlTag.getLevel() != levelIf)
                            break;
                        lastTag = null;
                        // -1 marks both pending values as unset.
                        pendingIndex = -1;
                        pendingOffset = -1;

                        xsnvState.update(xmlTag, false);

                        finishSkipSection(skipDoc, li, endPara, endChar, removed);

                        if (body.getCurrentPara() != null && body.getCurrentPara() instanceof ElementPara && endPara != null) {
                            // an empty para takes on the text props of endPara.
                            ElementPara destPara = (ElementPara) body.getCurrentPara();
                            if (destPara.isEmpty() && !endPara.getTextProps().equals(destPara.getTextProps())) {
                                destPara.getTextProps().merge(endPara.getTextProps());
                            }
                        }

                        return li;
                    case 2:
                    case 3:
                        if (xmlTag.getLevel() != levelIf)
                            break;
                        if (xmlTag.getXmlType() == 3) {
                            lastTag = null;
                            pendingIndex = -1;
                            pendingOffset = -1;
                            // List tracking opened by this section's level is popped here, so it
                            // does not leak into the content that follows.
                            ListTrackingState ts = getStats().peekList();
                            if (ts != null && ts.getTag().getLevel() == levelIf)
                                getStats().popList();
                        }

                        finishSkipSection(skipDoc, li, endPara, endChar, removed);
                        markDeleteRow(elem);
                        // Nesting drops back to one level above the closing tag.
                        currentLevel = xmlTag.getLevel() - 1;
                        if (li.peekNext() != null) {
                            // if more body stuff and we did not add a para, then add one
                            if (body.getCurrentPara() == null) {
                                // first, if a paraEnd is what precedes us then we are good
                                if (li.getPrevious() instanceof ElementParaEnd)
                                    body.markParagraphEnd(true);
                                else {
                                    body.add(endPara.copy(1, 0));
                                    body.add(endChar.copy(1, 0));
                                }
                            }
                        }
                        if (li.getDepth() > body.getDepth() && li.getPrevious() instanceof ElementPsuedoEnd)
                            body.markParagraphEnd(true);

                        return li;
                }
            }
        } finally {
            skipDoc.close();
            if (body.isInTable()) {
                // take us off changed list (if no more in table) if we eliminate all rows!
                int depth = body.getLevelOf(body.getInnerTable());
                // If every row of the inner table was removed, its tracker is taken off the
                // changed list. This runs even when an exception leaves the loop.
                if (body.getRowCount(depth) <= 0 && li.getDepth() > depth) {
                    stateAt(li, depth).changed = false;
                }
            }
        }
        // Running out of template before the matching end tag is an assertion failure.
        AssertException._assert(false);
        return li;
    }

    private void handleElementType(Element element, DocIterator li)
    {
        switch (element.getType()) {
            // Type 15 pushes a fresh merge tracker, so merge data is kept apart per nesting. Type
            // 18 clears the changed flag of the current tracker.
            case 15:
                li.pushState(new CellMergeTracker());
                break;
            case 18:
                stateOf(li).changed = false;
                break;
        }
    }

    /**
     * Check whether tag ends a for each with deleteRow=true inside a table while a for each that is not
     * legacy is in scope.
     *
     * @param tag the current tag
     * @return true if so; otherwise whether a skipped if tag asked to delete its row.
     */
    private boolean isDeleteRowScope(BaseTag tag)
    {
        // Only type 2 tags are checked. A deleteRow end inside a table matches when any non-legacy
        // type 6 tag is on the tag stack.
        if (tag.getXmlType() != 2)
            return false;

        EndForEachTag endForEachTag = (EndForEachTag) tag;
        if (endForEachTag.isDeleteRow() && body.isInTable()) {
            for (DocumentPosition.TagInfo tagPosition : getPosition().getTagStack()) {
                BaseTag tagInScope = tagPosition.getTag();
                if (tagInScope.getXmlType() == 6) {
                    ForEachTag forEachTagInScope = (ForEachTag) tagInScope;
                    if (!forEachTagInScope.isLegacy()) {
                        return true;
                    }
                }
            }
        }
        // Otherwise the answer is whatever markDeleteRow has recorded.
        return atEndOfForEach;
    }

    /**
     * Mark that a skipped if tag with deleteRow=true was inside a table.
     *
     * @param startTag Starting tag that opened the skipped section.
     */
    private void markDeleteRow(BaseTag startTag)
    {
        if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.isInTable())
            atEndOfForEach = true;
    }

    /**
     * Like processBodyUntilEnd, but it stops at a type 22 or 23 tag on the same level and returns
     * that tag. It does not prepare the insert point, register merged cells or pop list tracking.
     */
    private BaseTag findMatchingEndTag(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException
    {
        // copy till matching end (only need to count 'for each' tags)
        int levelIf = elem.getLevel(); // nesting level of if

        // we need a paragraph and character around it - this will usually be the most recent of each one; but in the case of an empty
        // <choose>, it needs to be the one just before the <choose> (as we don't know what is inside the when/otherwise (until we evaluate
        // things).
        ElementPara endPara = xsnvState.current().getPara();
        ElementChar endChar = xsnvState.current().getChar();

        // to support deleteRow we need to copy to a temp and only add if not to be deleted.
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).e();

                if (xmlTag == null) {
                    // remember the most recent char and para
                    switch (tst.getType()) {
                        case 6:
                            endPara = (ElementPara) tst;
                            break;
                        case 3:
                            endChar = (ElementChar) tst;
                            break;
                    }
                    if (tst instanceof ElementCell) {
                        skipDoc.add(cloneCell(li, tst, true));
                        continue;
                    }

                    if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1)
                        // ignore last paragraph if delete and no if
                        continue;
                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                    case 22:
                    case 23:
                        if (xmlTag.getLevel() != levelIf)
                            break;

                        finishSkipSection(skipDoc, li, endPara, endChar, removed);

                        return xmlTag;
                }
            }
        } finally {
            skipDoc.close();
        }
        // Reaching the end of the template without a match is an assertion failure.
        AssertException._assert(false);
        return null;
    }

}
