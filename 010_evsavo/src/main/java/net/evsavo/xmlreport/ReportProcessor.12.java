package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

/**
 * Processes the report, building the output document body. It is a ReportEventSink.
 */
public class ReportProcessor implements ReportEventSink {

    /**
     * the Properties for this report.
     */
    private final ReportProperties properties;

    public int depth = 0;

    /**
     * the DataSourceProviders currently.
     */
    private Map<String, DataSourceProvider> dataProviders;

    /**
     * statistics counted while processing (such as the number of template imports).
     */
    private ProcessReport.PhoneHomeStats phoneHomeStats;

    /**
     * the properties of the header.
     */
    private DocHeader docHeader;

    /**
     * the body we are building.
     */
    private DocBody body;

    UdtUpdate[] udtUpdates;

    public List<ImportInfo> importInfos;

    public net.evsavo.xmlreport.tagstate.TagStack linkTracker = new net.evsavo.xmlreport.tagstate.TagStack();

    private static final String[] supportedExtensions = new String[]{"docx", "docm", "htm", "html", "rtf",
            "xlsx", "xlsm", "xml"};

    private static final String[] imageExtensions = new String[]{"bmp", "dib", "gif", "jpeg", "jpg", "png",
            "tif", "tiff",};

    void finishSkipDoc(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar,
             boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
        assert (skipDoc != null);

        skipDoc.removeTrailingMarkers();

        adjustToMatch(body, skipDoc, li);

        // if this is end of document (no more tags), just leave it here
        if (!li.hasNext())
            return;


        // get next node and see if the last node of the current doc matches up
        Element endElem = body.getLastElement();

        Element nextElem = li.peekNext();
        // Nothing was written to the body, so there is nothing to match up; only record the skip
        // for a pseudo end.
        if (endElem == null) {
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNext(true);
            return;
        }

        boolean setSkipNext = false;
        if (nextElem instanceof ElementPsuedoEnd) {
            // A pseudo end hides the real next element, so look one level up and remember to skip
            // it once the paragraph is closed.
            nextElem = li.getLevel(li.getDepth() - 2).peekNext();
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16);
        if (nextElem == null)
            return;

        if (endElem.getType() == 15) {
            // a vertical merge can not span past the last row of the table
            ElementTable table = (ElementTable) endElem;
            for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex = 0; cellIndex < row.getCellCount(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    // Rows from this one to the last, inclusive. With 5 rows, a start in row 3
                    // with count 4 is cut to 2; a start in the last row gets 1, and a one-row
                    // merge is cleared instead.
                    int numVertMerged = table.getRowCount() - rowIndex;
                    if (cell.isVertMergeStart() && cell.getVertMergeCount() >= numVertMerged) {
                        if (numVertMerged <= 1)
                            cell.clearVertMerge();
                        else
                            cell.setVertMergeCount(numVertMerged);
                    }
                }
            }

            // After a table, unless a table, a paragraph or type 19 comes next, close with a
            // paragraph and character copied from the end markers.
            if (nextElem.getType() != 15 && nextElem.getType() != 19 &&
                    nextElem.getType() != 6) {
                processElement(li, endPara.copy(3, 0), false);
                processElement(li, endChar.copy(3, 0), false);
            }
        }

        // an empty cell one level up: close the open element and continue in that cell
        if (!removed && endElem.getType() == 3 &&
                body.isInCell(body.getLevelCount() - 2) && body.getCell(body.getLevelCount() - 2).isEmpty(true)) {
            // Close the open element, trim the empty cell and continue in it; the open container
            // must then be a cell.
            body.pop();
            body.getOpenContainer().trimEnd();
            endElem = body.getOpenContainer();
            AssertException._assert(endElem.getType() == 2);
        }

        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell) endElem;
            assert (skipDoc.getTableDepth() > 0);
            // Index of the innermost table of the skipped doc; needs a table depth above 0.
            int skipTableIndex = skipDoc.getTableIndex(skipDoc.getTableDepth());
            boolean skipDocHasRows = skipDoc.getTable(skipTableIndex).hasRows();
            if (!docHeader.isKeepCellWidths() && skipDocHasRows) {
                // Take the cell properties from the source cell at that table level if the
                // iterator is still that deep, otherwise from the skipped doc.
                if (li.getDepth() > skipTableIndex && li.getTable(skipTableIndex) != null)
                    // assign based on current cell
                    endCell.copyProperties(li.getCell(skipTableIndex), false, true);
                else
                    // assign based on cell we got exported from
                    endCell.copyProperties(skipDoc.getCell(skipTableIndex), false, true);
            } else {
                // take the properties of the source cell, but keep the width
                if (skipDocHasRows) {
                    ElementCell cellSrc = skipDoc.getCell(skipTableIndex);
                    if (!endCell.getCellProperties().equals(cellSrc.getCellProperties())) {
                        // Keep the width before copyFrom, then put it back, so only the other cell
                        // properties come from the source cell.
                        int width = endCell.getCellProperties().getWidth().getValue();
                        char widthUnits = endCell.getCellProperties().getWidth().getUnits();
                        int widthTwips = endCell.getCellProperties().getWidthTwips();
                        endCell.getCellProperties().copyFrom(cellSrc.getCellProperties());
                        endCell.getCellProperties().setWidth(Character.valueOf(widthUnits), width);
                        endCell.getCellProperties().setWidthTwips(widthTwips);
                    }
                }
            }

            // propigate formatting
            ElementTable destBodyTable = body.getCurrentTable();
            ElementRow destBodyRow = destBodyTable.getLastRow();
            // Copy row formatting only while the output row holds just this cell, and table
            // formatting only while the table holds just this row.
            if (destBodyRow.getCellCount() == 1 && skipDocHasRows) {
                destBodyRow.copyProperties(skipDoc.getRow(skipTableIndex), false, false);
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyProperties(skipDoc.getTable(skipTableIndex), false);
            }

            // The cell needs its own paragraph and character unless a paragraph comes next.
            if (nextElem == null || nextElem.getType() != 6) {
                processElement(li, endPara.copy(1, 0), false);
                processElement(li, endChar.copy(1, 0), false);
                endElem = body.getLastElement();
            }

            // The output cell now stands for the start of the merge, so later continuing cells
            // must join it.
            if (endCell.isVertMergeStart())
                // cell spans rows --> the merge info now points at this cell
                extendVertMerge(endCell, li);
        }

        // Make sure the output ends on the same character formatting as the end marker.
        if (endElem instanceof ElementChar) {
            if (!endElem.equals(endChar))
                processElement(li, endChar.copy(3, 0), false);
        } else if (endElem.getType() != 6 &&
                endElem.getType() != 15 &&
                !linkTracker.top().getLastChar().equals(endChar) &&
                (body.getOpenParagraph() instanceof ElementPara))
            processElement(li, endChar.copy(3, 0), false);

        // Skip the pseudo end only when no paragraph is left open.
        if (setSkipNext && body.getOpenParagraph() == null)
            body.setSkipNext(true);

        // The source is inside a paragraph that goes on but the output has none open: reopen the
        // last paragraph, or add a new paragraph and character unless the body ends in a table,
        // the source level ends here, or a paragraph comes next.
        if ((li.getParent() instanceof ElementPara) && !(nextElem instanceof ElementParaEnd) && body.getOpenParagraph() == null) {
            if (body.getLastElement() instanceof ElementPara) {
                body.reopen(body.getLastElement());
                body.setSkipNext(false);
            } else if (!(body.getLastElement() instanceof ElementTable) &&
                    !li.isLastInLevel() && !(nextElem instanceof ElementPara)) {
                body.add(endPara.copy(3, 0));
                body.add(endChar.copy(3, 0));
                body.setSkipNext(false);
            }
        }
    }

    /**
     * Update a vertically merged cell to reflect that it now spans another cell.
     *
     * @param cell the master cell that has just be found to have another row in its vertical merge
     * @param li   the iterator that is walking the document.
     */
    private void extendVertMerge(ElementCell cell, DocIterator li) {
        assert (cell.isVertMergeStart()) : cell;
        int tableDepth = li.getTableDepth();
        assert (tableDepth > 0) : tableDepth;
        int tableIndex = li.getTableIndex(tableDepth);
        int rowInd = li.getRowIndex(tableIndex);
        int cellInd = li.getCellIndex(tableIndex);
        ElementTable table = li.getTable(tableIndex);
        assert (table != null) : tableIndex;
        ElementRow row = table.getRow(rowInd);
        assert (row != null) : rowInd;
        ElementCell srcCell = row.getCell(cellInd);
        assert (srcCell != null) : cellInd;
        int refId = srcCell.getReferenceId();
        IteratorState vmInfo = getIteratorState(li, tableIndex);
        // The source id must already be tracked; replacing its entry makes later continuing cells
        // count against this output cell.
        assert (vmInfo.firstCells.containsKey(refId));
        vmInfo.firstCells.put(refId, cell);
    }

    /**
     * Adjust <i>start</i> so its open tables/rows/cells match those of <i>match</i>.
     *
     * @param start The doc we want to reshape.
     * @param match The doc whose depth we want to reach
     * @param li    our spot in the source document
     */
    private void adjustToMatch(DocBody start, DocBody match, DocIterator li) {
        // First close any tables deeper than the match, then reopen matching ones.
        reduceDepth(start, match.getTableDepth());

        while (start.getTableDepth() < match.getTableDepth()) {
            Element elem = start.getLastElement();
            if (elem == null) {
                Assertions.fail();
                break;
            }

            if (elem instanceof ElementChar) {

                // a generated paragraph after a table - remove it so we continue in the table
                ListBody listBody = start.getBody(start.getLevelCount() - 2);
                // A generated paragraph after a table is removed only when the body holds at least
                // two items, the last is a paragraph, the one before it is a table, and the
                // paragraph was generated; in any other case stop.
                if (listBody.size() < 2) {
                    break;
                }

                if (!(listBody.lastElement() instanceof ElementPara)) {
                    Assertions.fail();
                    break;
                }
                elem = (Element) listBody.get(listBody.size() - 2);
                if (!(elem instanceof ElementTable)) {
                    break;
                }
                if (!((ElementPara) listBody.lastElement()).isGenerated()) {
                    // A paragraph that was not generated is only expected here when the next
                    // element is to be skipped.
                    Assertions.check(start.isSkipNext());
                    break;
                }

                // Drop the generated paragraph so the table before it becomes the last element.
                start.pop();
                start.removeLast();
            }
            if (elem.getType() != 15) {
                break;
            }
            ElementTable table = (ElementTable) elem;
            if (!table.hasRows()) {
                break;
            }
            ElementRow row = table.getLastRow();

            int depthValue = start.getTableDepth();
            int index;
            // At depth 0 use the innermost table of the match.
            if (depthValue > 0) {
                index = match.getTableIndex(depthValue);
            } else {
                index = match.getTableIndex(match.getTableDepth());
            }

            if (!match.getTable(index).hasRows())
                break;

            // Reenter the table only when its last row equals the matching row; otherwise leave
            // the depth as is.
            if (!match.getRow(index).equals(row)) {
                break;
            }

            // this one matches, so move onto the next table/row/cell
            start.add(table);
            ElementRow startRow = li.getRow(index);
            start.add(startRow.copy(3, 0));
            ElementCell cell = startRow.getCell(0);
            ElementCell newCell = createCell(li, cell, true);
            start.add(newCell);

            Assertions.check(start.getLastElement().getType() == 15);
        }

        // Whatever levels are still missing get added fresh.
        completeToMatch(start, match, li);
    }

    /**
     * Add the table/row/cell levels that <i>adjustee</i> is still missing, each with a copy of the last
     * paragraph and character of the source cell.
     *
     * @param adjustee the address being testing (fixed as necessary)
     * @param desired  the address it is being compared with
     * @param li       A doc whose depth numbers match <i>desired</i>.
     */
    private void completeToMatch(DocBody adjustee, DocBody desired, DocIterator li) {
        while (adjustee.getTableDepth() < desired.getTableDepth()) {
            // get rid of open paragraph/char items we are about to replace.
            if (adjustee.getOpenParagraph() != null)
                adjustee.pop();

            // Table index of the next level deeper than the body has now.
            int depthValue = li.getTableIndex(adjustee.getTableDepth() + 1);
            adjustee.add((Element) li.getTable(depthValue).copy(3, 0));
            adjustee.add(li.getRow(depthValue).copy(3, 0));

            ElementCell cell = li.getCell(depthValue);
            adjustee.add(createCell(li, cell, true));

            // get our para/char from the last paragraph in the source cell
            boolean addedPara = false;
            // Walk the cell from the end so the last paragraph is used. A paragraph must hold a
            // character; if the cell has no paragraph, none is added.
            ListIterator<Element> liCell = (ListIterator) cell.getChildren().listIterator(cell.getChildren().size());
            while (liCell.hasPrevious() && !addedPara) {
                Element elem = liCell.previous();
                switch (elem.getType()) {
                    case 6:
                        adjustee.add(elem.duplicate(3, 0));
                        ListIterator<Element> liBody = (ListIterator) ((ElementPara) elem).getChildren().listIterator(((ElementPara) elem).getChildren().size());
                        boolean foundChar = false;
                        while (liBody.hasPrevious()) {
                            Element elemBody = liBody.previous();
                            if (elemBody instanceof ElementChar) {
                                adjustee.add(elemBody.duplicate(3, 0));
                                foundChar = true;
                                break;
                            }
                        }
                        AssertException._assert(foundChar);

                        addedPara = true;
                        break;
                }
            }
        }
    }

    /**
     * adjust body depth to match depth. Depth must currently be more.
     *
     * @param adjustee     our BodyAddress to adjust
     * @param desiredDepth the depth we are changing <i>adjustee</i> to
     */
    private static void reduceDepth(DocBody adjustee, int desiredDepth) {
        // Close the open paragraph once before closing any table level.
        if (adjustee.getTableDepth() > desiredDepth && adjustee.getOpenParagraph() != null)
            adjustee.pop();

        while (adjustee.getTableDepth() > desiredDepth) {
            ElementTable table = adjustee.getOpenTable();
            if (table == null) {
                Assertions.fail();
                return;
            }

            ElementRow row = table.getLastRow();
            // if last cell is empty, remove it
            if (row.getLastCell().isEmpty(true))
                row.removeCells(row.getCellCount() - 1, 1);

            // if row has no cells, remove it
            if (row.getCellCount() == 0)
                table.removeRows(table.getRowCount() - 1, 1);
            else if (table.getRowCount() > 1) {
                // set the space after the row to the full width less the cells it has
                int cellWidth = 0;
                for (int ind = 0; ind < row.getCellCount(); ind++)
                    cellWidth += row.getCell(ind).getCellProperties().getWidthTwips();
                // Space left after the row is the table width less its cells, never below 0. With
                // a 9000-twip table and cells of 3000 and 2000, 4000 twips remain.
                int twipsAfter = table.getTableProperties().getWidthTwips() - cellWidth;
                row.getRowProperties().setTwipsAfter(Math.max(twipsAfter, 0));
                int numCells = 0;
                // Count the columns the cells fill by subtracting column widths until the total is
                // used up. With cells of 5000 and columns of 3000 each, two columns are used and
                // one column is left after.
                for (int ind = 0; ind < table.getColumnCount() && cellWidth > 0; ind++) {
                    cellWidth -= table.getColumn(ind).getWidth();
                    numCells++;
                }
                row.getRowProperties().setColumnsAfter(table.getColumnCount() - numCells);
            }

            adjustee.pop();
            // A table left with no rows is removed. If that reaches the wanted depth and the body
            // is not empty, the last element is reopened and skip is cleared so output goes on
            // there.
            if (table.getRowCount() == 0) {
                // no rows, so we can clean it up
                ListBody listBody = adjustee.getCurrentBody();
                if (listBody.lastElement().getType() == 15 && ((ElementTable) listBody.lastElement()).getRowCount() == 0) {
                    listBody.removeLastElement();
                    if (listBody.size() > 0 && adjustee.getTableDepth() == desiredDepth) {
                        adjustee.reopen(listBody.lastElement());
                        adjustee.setSkipNext(false);
                    }
                }
            }
        }
    }

    /**
     * Pop a generated paragraph at the end of the body if the next element requires it.
     *
     * @param li the global iterator
     * @return true if the paragraph was popped.
     */
    private boolean popGeneratedPara(DocIterator li) {
        if (!li.hasNext())
            return false;

        return popGeneratedParaBefore(li, li.peekNext());
    }

    private boolean popGeneratedParaBefore(DocIterator li, Element nextElem) {
        // Only these next types can make the generated paragraph go; any other must be a pseudo
        // end.
        switch (nextElem.getType()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35:
                if (body.getOpenParagraph() instanceof ElementPara && ((ElementPara) body.getOpenParagraph()).isGenerated()) {
                    // Deeper than two levels and not before a paragraph, only type 35 is expected.
                    if (li.getDepth() > 2 && ((ElementPara) body.getOpenParagraph()).isGenerated() && nextElem.getType() != 6) {
                        if (nextElem.getType() != 35) {
                            Assertions.fail();
                            return false;
                        }
                        // If no paragraph follows one level up, keep the generated paragraph when
                        // the parent body holds a single item, unless that item is a paragraph
                        // that was not generated.
                        Element elemNextUpOne = li.getLevel(li.getDepth() - 2).peekNext();
                        if (!(elemNextUpOne instanceof ElementPara)) {
                            ListBody bodyUpOne = body.getBody(body.getLevelCount() - 2);
                            if (bodyUpOne.size() == 0) {
                                Assertions.fail();
                                return false;
                            }
                            // if it is the only item, keep it
                            if (bodyUpOne.size() == 1) {
                                if (!(bodyUpOne.firstElement() instanceof ElementPara) ||
                                        ((ElementPara) bodyUpOne.firstElement()).isGenerated())
                                    return false;
                            }
                        }
                    }

                    // Close and remove the generated paragraph; a pseudo end that follows is then
                    // skipped.
                    body.pop();
                    body.removeLast();
                    if (nextElem instanceof ElementPsuedoEnd)
                        body.setSkipNext(true);
                    return true;
                }

                return false;

            default:
                Assertions.check(nextElem instanceof ElementPsuedoEnd);
                return false;
        }
    }

    private static boolean isDocumentExtension(final String extension) {
        // Null or empty gives false; the match ignores case and expects no leading dot.
        if (null == extension || extension.length() == 0) {
            return false;
        }

        for (String extDoc : supportedExtensions) {
            if (extension.compareToIgnoreCase(extDoc) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isImageExtension(final String extension) {
        if (null == extension || extension.length() == 0) {
            return false;
        }

        for (String extDoc : imageExtensions) {
            if (extension.compareToIgnoreCase(extDoc) == 0) {
                return true;
            }
        }
        return false;
    }

    private DocIterator importTemplate(DocIterator li, String filename, InputStream data, ImportTag.StripMode stripMode,
                            String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat, boolean fromTag,
                            boolean inline) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        // Counted before the import runs, so imports that throw are counted too.
        phoneHomeStats.numTemplateImports++;
        DocumentImporter importer = new DocumentImporter(this);
        return importer.importTemplate(li, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline);
    }

    /**
     * get the requested data source.
     *
     * @param name the data source name (from the query tag) or blank if omitted (which is the one and only datasource)
     * @return the requested DataSource
     * @throws net.evsavo.env.DataSourceException if do not have the requested data source
     */
    private DataSourceProvider getDataSource(String name) throws DataSourceException {
        DataSourceProvider provider = this.dataProviders.get(name);
        if (provider != null) {
            return provider;
        }

        // An empty name takes the first provider in the map's iteration order; with no providers,
        // next() throws NoSuchElementException.
        if (name.length() == 0) {
            provider = this.dataProviders.values().iterator().next();
            return provider;
        }

        // Any other unknown name is an error tied to the current tag.
        String message = String.format("Data source name '%s' does not exist.", name);
        int subType = 0;
        DataSourceException exception = new DataSourceException(message, subType);
        exception.setProperties(this.getCurrentTag());
        throw exception;
    }

    public ReportProperties getProperties() {
        return properties;
    }

    /**
     * the first cell of a vertical merge in one column, while walking the rows of a table.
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
         * ends the merge; if the first cell merges no other cell, it is no longer a merge.
         */
        public void release() {
            // A start whose count is below 2 covers only itself, so it is no longer a merge.
            if (cell != null && cell.getVertMergeCount() < 2)
                cell.clearVertMerge();
            cell = null;
        }
    }

    /**
     * holds state info used when merging vertical cells given an iterator.
     */
    private static class IteratorState {
        /**
         * current first cell for the given vertical merge, by the reference id of the source cell.
         */
        private Map<Integer, ElementCell> firstCells = new Hashtable<Integer, ElementCell>();

        /**
         * vertical merges waiting for their first cell, by the reference id of the source cell.
         */
        private Map<Integer, ElementCell> pendingCells = new HashMap<Integer, ElementCell>();

        /**
         * set to true when a cell is removed.
         */
        private boolean changed;

        /**
         * if necessary, remove the cell from our state tracking list (if a start, the next cell in its merge group
         * becomes the start).
         *
         * @param cell the cell being removed.
         */
        private void removeCell(ElementCell cell) {
            changed = true;
            if (!cell.isVertMerged())
                return;
            // A removed start leaves its merge pending, so the next continuing cell becomes the
            // start in addCell.
            if (cell.isVertMergeStart())
                pendingCells.put(cell.getReferenceId(), null);
            else {
                // A removed continuing cell shortens its first cell's count by one.
                ElementCell destFirst = firstCells.get(cell.getVertMergeParent().getReferenceId());
                if (destFirst != null)
                    destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
                else
                    Assertions.fail();
            }
        }

        /**
         * add the cell to our state tracking list for merging vertical cells.
         *
         * @param srcReferenceId the reference id of the source cell.
         * @param destCell       the cell being added.
         */
        private void addCell(int srcReferenceId, ElementCell destCell) {
            // Only continuing cells whose merge is pending are linked; others are left unchanged.
            if (destCell.isVertMergeContinue() && this.pendingCells.containsKey(srcReferenceId)) {
                ElementCell first = this.pendingCells.get(srcReferenceId);
                if (first == null) {
                    // first one we see, so it becomes the start of the merge
                    this.pendingCells.put(srcReferenceId, destCell);
                    destCell.makeVertMergeStart();
                } else {
                    // found the first, so get into its merge list.
                    destCell.setVertMergeParent(first);
                    first.setVertMergeCount(first.getVertMergeCount() + 1);
                }
            }
        }

        /**
         * stop tracking the pending merge of this cell.
         *
         * @param cell the cell whose merge is no longer pending.
         */
        private void clearPending(ElementCell cell) {
            this.pendingCells.remove(cell.getReferenceId());
        }

        /**
         * links the vertically merged cells of the table to the first cell of their merge.
         *
         * @param table the table to set up.
         */
        private void initVertMerges(ElementTable table) {
            if (table.getRowCount() == 0)
                return;

            // The size is only an initial capacity; the list grows as wider rows are found.
            List<VertMergeState> listCellInfo = new ArrayList<VertMergeState>(table.getRow(0).getCellCount());

            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
                ElementRow rowOn = table.getRow(indexRow);
                // Columns are counted from the row's columnsBefore so rows with leading gaps line
                // up.
                int columnOn = rowOn.getRowProperties().getColumnsBefore();
                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);

                    // extent cellInfo 'array' so we index the same column for multi-column cells.
                    for (int index = listCellInfo.size(); index < columnOn + cellOn.getColumnSpan(); index++)
                        listCellInfo.add(new VertMergeState(null, 0));

                    VertMergeState vmci = listCellInfo.get(columnOn);
                    if (cellOn.isVertMergeContinue()) {
                        // A continuing cell joins the start above it only if both span the same
                        // number of columns; otherwise it starts its own merge. A start followed
                        // by two continuing cells in one column ends with count 3.
                        if (vmci.hasCell() && vmci.cell.getColumnSpan() == cellOn.getColumnSpan()) {
                            // found another member of the merge list
                            cellOn.setVertMergeParent(vmci.cell);
                            vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
                        } else {
                            // no start above it, so it becomes the start
                            vmci.release();
                            cellOn.makeVertMergeStart();
                            listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
                        }
                    } else if (cellOn.isVertMergeStart()) {
                        vmci.release();
                        // A new start counts only itself until continuing cells are found below
                        // it.
                        cellOn.setVertMergeCount(1);
                        listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
                    } else
                        vmci.release();

                    // end the merges in the other columns this cell covers.
                    for (int index = 1; index < cellOn.getColumnSpan(); index++) {
                        VertMergeState con = listCellInfo.get(columnOn + index);
                        con.release();
                    }

                    columnOn += cellOn.getColumnSpan();
                }
            }

            // Merges still open at the last row are ended, clearing any start that covered only
            // itself.
            for (VertMergeState vmci : listCellInfo)
                vmci.release();
        }

    }

    /**
     * our MacroState class to access the properties needed by a macro.
     */
    public static class MacroState implements IMacroState {

        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public MacroState(final BaseTag tag, final EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // With no tag the attributes stay empty and the xml type is 0.
            this.attributes = new HashMap();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return this.eventHandler;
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
     * the start and end index of the current table of a body.
     */
    private static class TableBounds {

        /**
         * Both stay -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(final DocBody doc) {

            final ElementTable table = doc.getCurrentTable();
            if (table != null) {
                final int level = table.getLevel();
                this.startIndex = doc.getStartIndex(level);
                this.endIndex = doc.getEndIndex(level);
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
     * a paragraph and a character element.
     */
    private static class ParaCharPair {
        ElementPara paragraph = null;
        ElementChar charElem = null;
    }

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        public static LinkState[] copyValues() {
            // Returns a new array each call, so callers can change it freely.
            return values().clone();
        }

        public static LinkState fromName(String name) {
            // Throws IllegalArgumentException for an unknown name and NullPointerException for
            // null.
            return Enum.valueOf(LinkState.class, name);
        }
    }

    public enum RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES;

        public static RemoveMode[] copyValues() {
            return values().clone();
        }

        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }
}
