package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagState;
import app.template.TagStack;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartSeries;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementNamedChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartContent;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * A ProcessReport element handler that processes tags and data.
 */
public class ReportTagProcessor implements ElementHandler {

    /**
     * Process an element, and either add it, discard it or change it.
     *
     * @param before          After this point.
     * @param element         The element.
     * @param replacesPending If true, pending text is flushed first.
     * @return The cursor.
     */
    private DocumentElementIterator processElement(DocumentElementIterator before, Element element, boolean replacesPending) {
        /* if the current tag state is flagged and this is the table already on top of the walker,
         * push that table and skip the element.
         */
        if (tagStack.currentTagState() != null && tagStack.currentTagState().isGet()) {
            // The flag is cleared before the type check, so it applies only to the very next
            // element, whatever its type.
            tagStack.currentTagState().setGet(false);
            if (element.getType() == 15) {
                Element parent = walker.topElement();
                // The matching table is pushed on the walker instead of being added again. The
                // early return also skips flushing pending text.
                if (parent != null && parent instanceof ElementTable && element.equals(parent)) {
                    walker.pushTable((ElementTable) parent);
                    return before;
                }
            }
        }

        // Ensure any queued up text is written to the parent.
        if (replacesPending == true)
            flushText();

        switch (element.getType()) {
            case 2: {
                // in a worksheet, a cell that isn't at the row's end gets its width from the worksheet columns it spans.
                boolean addNum = false;
                if (worksheet != null)
                    addNum = (net.evsavo.format.X() != walker.topRow().getNumCells());
                element = processCell(element, addNum);
                if (addNum) {
                    ElementCell cell = (ElementCell) element;
                    // run up and calculate new width.
                    int x = walker.topRow().getColIndex(walker.topRow().getNumCells());
                    int xEnd = x + cell.getNumHorzMerge();
                    // A cell whose span reaches the last worksheet column keeps its own width.
                    if (xEnd < worksheet.getNumCols()) {
                        int totalWidth = 0;
                        for (; x < xEnd; x++) {
                            if (x >= worksheet.getNumCols()) {
                                DebugTrace.trace();
                                break;
                            }
                            ElementWorksheet.ColWidth col = worksheet.getCol(x);
                            totalWidth += col.getWidth();
                        }
                        // The value and the twips width are both set to the same sum.
                        cell.getProps().getWidth().getWidth().setValue(totalWidth);
                        cell.getProps().getWidth().setWidthTwips(totalWidth);
                    }
                }

                tagStack.currentScope().flush();
                break;
            }
            // characters go together.
            case 3: {
                Element lastElement = walker.topElement();
                if ((lastElement instanceof ElementChar)) {
                    // Two equal adjacent char elements are collapsed to the first.
                    if (lastElement.equals(element)) {
                        // we have two spaces or two tabs in a row - useless. Dump the second completely.
                        return before;
                    }
                    walker.lastElement();
                }

                // Leading whitespace is dropped when Y() is null and the walker is less than two
                // deep.
                if (before.Y() == null && (walker.size() < 2)) {
                    DebugTrace.trace();
                    return before; // this is just extra spaces or tabs at the beginning of a cell.
                }
                // The char is copied only when data sources are nested. Otherwise the element
                // itself is handed to the scope.
                if ((duplicateChars) && (dataSourceStack.getDepth() > 1))
                    element = element.duplicate(1, 0);
                tagStack.currentScope().addChar((ElementChar) element);
                break;
            }
            case 5:
            case 16:
            case 29:
            case 31: {
                // These types are always copied before being added.
                element = element.duplicate(1, 0);
                if (element instanceof ElementNamedChar) {
                    namedChar = (ElementNamedChar) element;
                    // A nameless named char clears the one remembered earlier instead of being
                    // kept.
                    if (namedChar.getName() == null || namedChar.getName().length() == 0)
                        namedChar = null;
                }
                break;
            }
            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + tagStack.currentScope().getParagraphNumber());
                    tagStack.currentScope().reset();
                }
                element = element.duplicate(1, 0);
                tagStack.currentScope().setParagraph((ElementPara) element);
                tagStack.currentScope().getParagraph().getProps().setHeader(docHeader);
                ElementList elements = walker.topElements();
                // Trailing char elements are stripped before the new paragraph, but at least one
                // element always stays.
                while (elements.size() > 1 && elements.getLastElement().getType() == 3)
                    elements.removeLastElement();

                if (tagStack.currentScope().getParagraph().getListIndex().isSet()) {
                    // resolve list index for numbered lists.
                    TagState ts = tagStack.currentTagState();
                    ListIndexProperty libullet = tagStack.currentScope().getParagraph().getListIndex();
                    // Only numbered lists are renumbered, and only when the tag state holds an int
                    // value and the index is not off. Bullets keep their index.
                    if (ts != null && ts.isIntValue() && !libullet.isOff() && docHeader.getListByIndex(libullet.getValue()).isNumbered()) {
                        int newIndex = ts.resolveListIndex(docHeader, tagStack.currentScope().getParagraph().getListIndex().getValue());
                        tagStack.currentScope().getParagraph().getListIndex().setValue(newIndex);
                    }
                }
                break;
            }
            case 9: {
                if (log.isDebugEnabled())
                    tagStack.currentScope().appendDebugText(((ElementText) element).getText());
                Element lastEl = walker.topElement();
                // Adjacent text is merged into the previous text element, and the new element is
                // not added.
                if ((lastEl instanceof ElementText)) {
                    // combine the two.
                    ((ElementText) lastEl).append(((ElementText) element).getText());
                    return before;
                }
                // if the parent is a templated cell that isn't just text, remove the template value.
                if (walker.topFlag()) {
                    ElementCell cell = walker.topCell();
                    DebugTrace.trace();
                    // Once literal text is added to a templated cell that held more than text, its
                    // value is cleared and its cell type set to 0.
                    if (!cell.isEmpty() && !cell.isJustText()) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    }
                }
                element = element.duplicate(1, 0);
                break;
            }
            case 15:
                // The flag is reset for every type-15 element, and only Excel or PowerPoint
                // templates can set it. It is read when a later type-17 element is processed.
                deleteLastRow = false;
                // see if the last row is empty or consists of formatted cells followed by the end forEach tag. In that case, delete this row later.
                if (docHeader.isExcelTemplate() || docHeader.isPowerPointTemplate()) {
                    ElementTable tbl = (ElementTable) element;

                    if (tbl.getNumRows() > 0) {
                        ElementRow row = tbl.getLastRow();
                        if (row.getNumCells() == 0)
                            deleteLastRow = true;
                        else {
                            ElementList lst = row.getCell(0).getBody();
                            // The row is marked when its first cell holds exactly three elements
                            // and the third is an EndForEachTag.
                            if ((lst.size() == 3) && (lst.get(2) instanceof EndForEachTag))
                                deleteLastRow = true;
                        }
                    }
                }
                element = element.duplicate(1, 0);
                break;
            case 17: {
                // assign column indexes and merges
                Map merged = new HashMap();
                ElementTable tbl = walker.topTable();
                for (int rowIdx = 0; rowIdx < tbl.getNumRows(); rowIdx++) {
                    ElementRow row = tbl.getRow(rowIdx);
                    for (int cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                        ElementCell cell = row.getCell(cellIdx);
                        cell.setFirstCell(cellIdx == 0);
                        cell.setLastCell(cellIdx == row.getNumCells() - 1);
                        if (cell.isFirstVertMerged()) {
                            merged.put(cell, cell);
                        }
                        // Rows are walked top-down, so a parent that sits earlier in this table is
                        // already in the map. A child whose parent is missing is detached and
                        // given its parent's horizontal span. It also gets a fresh paragraph and
                        // char, so its body is not empty.
                        if (cell.isChildVertMerged() && (merged.get(cell.getVertMergeParent()) == null)) {
                            ElementCell parent = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(parent.getNumHorzMerge());
                            ElementPara temp = new ElementPara(docHeader);
                            cell.addBody(temp);
                            cell.addBody(new ElementChar(temp));
                        }
                    }
                }

                if (worksheet != null) {
                    for (int rowIdx = 0; rowIdx < tbl.getNumRows(); rowIdx++) {
                        ElementRow row = tbl.getRow(rowIdx);
                        if (row.getNumCells() > worksheet.getNumCols()) {
                            // Cells past the table's column count copy the type and width of their
                            // source worksheet column into their own index. With 4 table columns
                            // and a 6-cell row, cells 4 and 5 are set.
                            for (int cellIdx = tbl.getNumColumns(); cellIdx < row.getNumCells(); cellIdx++) {
                                ElementCell cell = row.getCell(cellIdx);
                                if (cell.getSourceCell().x >= worksheet.getNumCols())
                                    DebugTrace.trace();
                                else {
                                    ElementWorksheet.ColWidth sourceCol = worksheet.getCol(cell.getSourceCell().x);
                                    worksheet.setCol(cellIdx, sourceCol.getType(), sourceCol.getWidth());
                                }
                            }
                        }
                    }
                }

                if (deleteLastRow && (tbl.getNumRows() > 0)) {
                    ElementRow row = tbl.getLastRow();
                    int cellIdx;
                    for (cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                        ElementList lst = row.getCell(cellIdx).getBody();
                        // A cell counts as blank when its body is empty, or has exactly two
                        // elements with a paragraph first. Any other cell keeps the row.
                        if ((lst.size() != 0) && ((lst.size() != 2) || !(lst.getFirstElement() instanceof ElementPara))) {
                            deleteLastRow = false;
                            break;
                        }
                    }
                    if (deleteLastRow) {
                        // The flag is cleared so it cannot delete a row of a later table.
                        tbl.deleteRows(tbl.getNumRows() - 1, 1);
                        deleteLastRow = false;
                    }
                }

                DocumentValidator.validateTable(docHeader, tbl);
                break;
            }
            case 19:
                // in Excel, a cell whose text starts with '=' becomes a formula.
                if (docHeader.isExcelTemplate()) {
                    ElementCell cell = walker.topCell();
                    if (cell.isJustText()) {
                        // A just-text cell is taken to hold a paragraph whose last child is text.
                        // The formula keeps its leading '='.
                        ElementText et = (ElementText) ((ElementPara) cell.getBody().getFirstElement()).getElementBody().getLastElement();
                        StringBuilder s = et.getBuffer();
                        if ((s.length() > 0) && (s.charAt(0) == '=')) {
                            cell.setFormula(et.getText());
                            // This removes the last element of the cell body, not the text inside
                            // the paragraph.
                            cell.getBody().removeLastElement();
                        }
                    }
                }
                tagStack.currentScope().flush();
                break;
            case 20:
                // The copied section becomes the target for headers processed later.
                element = new ElementSection((ElementSection) element, false);
                currentSection = (ElementSection) element;
                break;
            case 21: {
                ElementHeader bodyHdrFtr = (ElementHeader) element;
                // A section must already have been seen. Header meta goes to the section header
                // with the same index.
                currentSection.getHeader(bodyHdrFtr.getHeaderInd()).assignMeta(bodyHdrFtr.getHeader());
                break;
            }
            case 23: {
                element = element.duplicate(1, 0);
                ElementMark mark = (ElementMark) element;
                if (mark.getName().startsWith("_Toc")) {
                    // Each copy of a repeated _Toc mark gets a new name.
                    mark.setName("_Toc" + Math.abs(random.nextInt())); // replace any existing sequence number with a random one.
                    // Only one end marker is pending at a time; a later _Toc mark replaces it.
                    pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;
            }
            case 24:
                // The next _Toc end marker is replaced by the pending one, so its name matches the
                // renamed mark. Other end markers, or any end marker when none is pending, are
                // copied.
                if ((pendingMarkEnd != null) && ((ElementMarkEnd) element).getMark().getName().startsWith("_Toc")) {
                    element = pendingMarkEnd;
                    pendingMarkEnd = null;
                } else
                    element = element.duplicate(1, 0);
                break;
            case 28:
                element = new ElementWorksheet((ElementWorksheet) element, false);
                // The worksheet stays set for later cells and tables, which enables the
                // column-width logic.
                currentSection = worksheet = (ElementWorksheet) element;
                break;
            case 39:
            case 41:
            case 43:
            case 48:
                element = element.duplicate(1, 0);
                break;
            case 46: {
                element = element.duplicate(1, 0);
                break;
            }
            default:
                // if we are not pre-processing the data, then we need to ensure we don't
                // change the document we are getting the data from.
                if (dataSourceStack.getDepth() > 1)
                    element = element.duplicate(1, 0);
                break;
        }

        walker.add(element);
        switch (element.getType()) {
            case 17: {
                // we track vertical merges and set their number.
                ElementTable tbl = (ElementTable) walker.topElement();
                Map merged = new HashMap();
                for (int rowIdx = 0; rowIdx < tbl.getNumRows(); rowIdx++) {
                    ElementRow row = tbl.getRow(rowIdx);
                    for (int cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                        ElementCell cell = row.getCell(cellIdx);
                        if (cell.isFirstVertMerged())
                            cell.setNumVertMerged(1);
                        else if (cell.isChildVertMerged()) {
                            ElementCell parent = cell.getVertMergeParent();
                            parent.setNumVertMerged(parent.getNumVertMerged() + 1);
                            merged.put(parent.getReferenceId(), cell);
                            cell.setLastVertMerged(false);
                        }
                    }
                }
                // set last flag on last cell, so we know where the merge ends so we can reset merge vars.
                for (Object oCell : merged.values()) {
                    ElementCell cell = (ElementCell) oCell;
                    cell.setLastVertMerged(true);
                }

                break;
            }
            default:
                break;
        }

        return before;
    }

    /**
     * Flush the text in the buffer to the parent element.
     */
    private void flushText() {
        StringBuilder buf = tagStack.currentScope().getTextBuffer();
        // Nothing is added when the buffer is null or empty.
        if ((buf != null) && (buf.length() > 0)) {
            walker.add(new ElementText(buf));
            tagStack.currentScope().flush();
        }
    }

    /**
     * Process a gauge tag.
     *
     * @param before The cursor before the tag.
     * @param gtag   The tag.
     * @return The cursor position after the tag.
     */
    private DocumentElementIterator processGauge(DocumentElementIterator before, GaugeTag gtag) throws TagException, IOException,
            DataSourceException {
        log.error("processGauge: The gauge tag not supported.");
        // This always throws, with error code 25.
        throw new DataSourceException("The gauge tag is no longer supported.", 25);
    }

    /**
     * Process a chart tag.
     *
     * @param before The cursor before the tag.
     * @param tag    The tag.
     * @param ch     The chart markup (null if none).
     * @return The cursor position after the tag.
     */
    private DocumentElementIterator processChart(DocumentElementIterator before, ChartTag tag, ElementChart ch) throws TagException, IOException,
            DataSourceException, TemplateParseException, TinyException {
        // The tag's datasource name must resolve to a node on the stack.
        ChartDataSet provider = dataSourceStack.findNodeByName(tag.getDatasource()).getData(tag, dataSourceStack.getNodes(), locale);
        provider.setTitles(getTagAttributeValue(tag, "chart-title"),
                getTagAttributeValue(tag, BaseTag.indexProperty("label-axis{0}", 0)),
                getTagAttributeValue(tag, BaseTag.indexProperty("label-axis{0}", 1)),
                getTagAttributeValue(tag, BaseTag.indexProperty("label-axis{0}", 2)));

        if (ch != null) {
            provider.applyChartML(ch, docHeader);
        }

        applyTagAttribute(tag, null);

        // The finally block closes the provider on every exit: both early returns through
        // processElement, the picture path and any exception.
        try {
            if (ch != null) {
                // first check if we can do this as an Excel chart
                ch = ch.duplicate(1, 0);
                boolean xlChart = true;
                try {
                    // Native charts are tried only for ProcessOpenXmlAPI with charts-as-charts
                    // enabled.
                    if ((reportProcessor instanceof ProcessOpenXmlAPI) && ((ProcessOpenXmlAPI) reportProcessor).isChartsAsCharts()) {
                        // Charts are emitted natively only within these limits: at most 255
                        // graphs, at most 4000 values per 3D graph or 32000 per 2D graph, and at
                        // most 256000 in total. For example, nine 2D graphs of 30000 values each
                        // fail on the ninth (270000). Past any limit, the chart falls back to a
                        // rendered picture.
                        if (provider.graphs().length > 0) {
                            if (provider.graphs().length > 255) {
                                DebugTrace.trace();
                                xlChart = false;
                            } else {
                                int sz = 0;
                                for (int graphInd = 0; graphInd < provider.graphs().length; graphInd++) {
                                    // max size for 2D is 32000, for 3D 4000, and the total cannot exceed 256000.
                                    boolean is3D = tag.is3D(graphInd);
                                    int graphSz = 0;
                                    for (Iterator<ChartSeries> serInd = provider.graphs()[graphInd].getSeriesIterator(); serInd.hasNext();)
                                        graphSz += serInd.next().getValues().length;
                                    if ((is3D && graphSz > 4000) || (!is3D && graphSz > 32000)) {
                                        xlChart = false;
                                        break;
                                    }
                                    sz += graphSz;
                                    if (sz > 256000) {
                                        xlChart = false;
                                        break;
                                    }
                                }
                            }
                            if (xlChart)
                                ch.setChartXmlString(ChartTagXmlConverter.buildChartXml(ch.getChartXmlString(), (ChartTag) ch.getTag(), provider, docHeader.getTemplateOfficeVersion()));
                        }

                        // With no graphs, the chart XML is not rebuilt, but the chart is still
                        // emitted natively.
                        if (xlChart == true) {
                            ch.setDocxDrawingElement(ChartTagXmlConverter.updateDrawingElement(ch.getDocxDrawingElement(), null));
                            ch.setPopulated(true);
                            return processElement(before, ch, true);
                        }
                    }
                } catch (TinyException pge) {
                    DebugTrace.trace();
                    log.warn("processChart", pge);
                    ch.setChartXmlString(null);
                }
            }

            // If converting chart to picture, determine width/height for rendering.
            int cx = (tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0);
            int cy = (tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0);

            if (cx <= 0) {
                if (walker.topFlag()) {
                    // we are in a table - figure out the immediate table parent's content space.
                    if (docHeader.isExcelTemplate())
                        cx = walker.topRow().getProps().getWidth().getWidthTwips() / 2;
                    else
                        cx = walker.topCell().getProps().getWidth().getWidthTwips() - walker.topTable().getProps().getPadding().getLeft().getValue() -
                                walker.topTable().getProps().getPadding().getRight().getValue();
                } else {
                    cx = tagStack.currentScope().getParagraph().getLineWidth(docHeader.getSection(), -1, null, null, null, true);
                }
                // at least 5760 twips wide.
                cx = Math.max(cx, 5760);
            }

            if (cy <= 0) {
                if (walker.topFlag()) {
                    // we are in a table - figure out the immediate table parent's content space.
                    cy = Math.max(Math.abs(walker.topRow().getProps().getHeight().getValue()) - walker.topTable().getProps().getPadding().getTop().getValue() -
                            walker.topTable().getProps().getPadding().getBottom().getValue(), cx * 3 / 4);
                } else {
                    // The default picture is 4:3, so cx 5760 gives cy 4320.
                    cy = cx * 3 / 4;
                }
            }

            ChartContent chartMarkup = ch;
            if (ch == null) {
                try {
                    // The message shows the tag text, or null if toText fails.
                    chartMarkup = ChartTagXmlConverter.createChartFromTag(tag, provider, docHeader.getTemplateOfficeVersion());
                } catch (TinyException e) {
                    String tagText = null;
                    try {
                        tagText = tag.toText();
                    } catch (TagException e1) {
                        // no op
                    }
                    throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagText);
                }
            }
            ChartProvider cp = ProcessReport.getChartProvider();
            // This is checked only after the markup is built.
            if (cp == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);

            ElementPict pt = createPicture(cp.renderChart(chartMarkup, provider, cx, cy, locale, docHeader.getTheme(), docHeader), null, 1, null, 600);

            if (docHeader.isExcelTemplate()) {
                pt.getWrap().setValue((byte) 110);
                pt.getzIndex().setValue(1);
            } else {
                // Excel pictures get z-index 1. Others take the markup's z-index, or 0 without
                // markup.
                int z = (ch == null ? 0 : ch.getzIndex().getValue());
                pt.getzIndex().setValue(z);
            }

            return processElement(before, pt, true);
        } finally {
            // These resources need to be cleaned up.
            provider.close();
        }
    }

    /**
     * Return the value of the chart tag's attribute.
     *
     * @param tag       Tag whose attributes are to be checked for evaluation
     * @param attribute Attribute whose value is to be checked for evaluation.
     * @return String Evaluated value of named attribute.
     */
    private String getTagAttributeValue(ChartTag tag, String attribute) throws DataSourceException {
        if (!tag.containsAttribute(attribute))
            return null;

        // An attribute without "${" is returned as literal text after trimming.
        String chartDatum = tag.getAttribute(attribute).trim();
        if (chartDatum.indexOf("${") == -1) {
            // hard-code strings
            return chartDatum;
        }

        // Resolve attributes for chart-title, label-axis attributes
        Object columnData = ChartDataImpl.convertSelect(dataSourceStack.findNodeByName(tag.getDatasource()), tag.getDatasource(), chartDatum, dataSourceStack.getNodes(), "", locale);
        // A null result yields null, the same as a missing attribute.
        if (columnData != null) {
            String dsVal = columnData.toString();
            return dsVal;
        }
        DebugTrace.trace();
        return null;
    }

    private static Logger log;
    /**
     * Carries state from a type-15 element to the next type-17 element.
     */
    private boolean deleteLastRow = false;

    /**
     * The parent ProcessReport object.
     */
    private ProcessReport reportProcessor;

    private ElementWorksheet worksheet;

    /**
     * The document walker for tracking state.
     */
    private ElementStackWalker walker;

    /**
     * The document currently being built.
     */
    private Document document;

    /**
     * If true, character elements are duplicated when the data source stack is nested.
     */
    private boolean duplicateChars;

    /**
     * The locale of the document.
     */
    private Locale locale;

    /**
     * The head element for the document.
     */
    private DocHeader docHeader;

    /**
     * The data source stack for the report.
     */
    private DataSourceStack dataSourceStack;

    /**
     * The current section for all items being added.
     */
    private ElementSection currentSection;

    private Map metaMap;

    /**
     * For generating random numbers.
     */
    private static Random random;

    /**
     * End marker for a renamed _Toc mark; it replaces the next _Toc end marker.
     */
    private ElementMarkEnd pendingMarkEnd;

    /**
     * The last named char element with a non-empty name.
     */
    private ElementNamedChar namedChar;

    /**
     * The Tag parsing stack.
     */
    private TagStack tagStack = new TagStack();

    private LinkedList pendingElements;
}
