package net.evsavo.xmlreport;

import engine.BuildState;
import engine.DataSourceTree;
import engine.ElementBuilder;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.evsavo.chart.ChartBuilder;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.Body;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartFormatter;
import net.evsavo.format.DrawingReferences;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * Builds the output document from the template elements, including charts.
 */
public class DataSourceApplier implements TagVisitor {

    private static Logger logger;

    private DataSourceTree dataSourceTree;

    private ProcessReport processReport;

    /* If this is an excel template then this is the worksheet instance. */
    private ElementWorksheet worksheet;

    /* The header for the document being "built". */
    private DocHeader docHeader;

    /* The Locale or null. */
    private Locale locale;

    /** Holds the paragraph, char and text state while elements are being built. */
    private ElementBuilder elementBuilder = new ElementBuilder();

    /** Stack of the elements being built; the top is the current container. */
    private ElementTable2 elementTable2;

    /** If true, char elements are duplicated when the data source tree is nested. */
    private boolean duplicateChars;

    /**
     * true if when we encountered end foreach of last row, so we may pop it off (if all cells were empty).
     */
    private boolean dropLastRow = false;

    /** The end mark matching the last renamed table-of-contents bookmark. */
    private ElementMarkEnd tocMarkEnd;

    private Document document;

    /** Source of unique names for table-of-contents bookmarks. */
    private static Random random;

    UdtUpdate[] udtUpdates;

    /** The last named graphic, equation or object element. */
    private ElementSource namedSource;

    /** The section (or worksheet) being built. */
    private ElementSection section;

    private static int counter;

    /**
     * Process a paragraph, table or chart - called by corresponding visit* methods.
     *
     * @param iter when to start reading the data source from.
     * @param elementSource Element source being applied against.
     * @param flush if true then accumulated text is added before this element.
     * @return the passed iterator.
     */
    private BodyIterator processElement(BodyIterator iter, Element elementSource, boolean flush){
        // A pending merge is cleared by the next element whatever it is, so it applies only to the
        // element directly after it.
        if (this.elementBuilder.getBuildState()!= null && this.elementBuilder.getBuildState().isMergePending()) {
            this.elementBuilder.getBuildState().setMergePending(false);

            if (elementSource.getType() == 15) {
                /* we are merging into the same table. */
                Element element1 = this.elementTable2.peek();
                if (element1 != null && element1 instanceof ElementTable && elementSource.equals(element1)) {
                    ElementTable elementTable = (ElementTable) element1;
                    // On a merge the incoming table is not added, and the table already on top of
                    // the stack carries on instead.
                    this.elementTable2.mergeTable(elementTable);
                    return iter;
                }
            }
        }

        /* if text is waiting to be attached, add it now so it is not merged with what follows. */
        if (flush)
            flushText();

        switch (elementSource.getType()) {
            case 2: {
                boolean adjustWidth = false;
                if (worksheet != null)
                    adjustWidth = iter.getCellIndex() != elementTable2.getCurrentRow().getNumCells();
                elementSource = this.assignCell(elementSource, adjustWidth);

                /* the spreadsheet cell's width might not match source cell width - if not take width of spreadsheet cell. */
                if (adjustWidth) {
                    ElementCell cell = (ElementCell) elementSource;
                    int spreadNum = elementTable2.getCurrentRow().getColIndex(elementTable2.getCurrentRow().getNumCells());
                    // The new width is the sum of the worksheet columns the cell spans. For
                    // example, a cell starting at column 3 with a horizontal merge of 2 takes the
                    // widths of columns 3 and 4.
                    int last = spreadNum + cell.getNumHorzMerge();
                    // When the span reaches past the last worksheet column, the cell keeps its
                    // source width.
                    if (last < worksheet.getNumCols()) {
                        int len = 0;
                        for (int col = spreadNum; col < last; col++) {
                            if (col >= worksheet.getNumCols()) {
                                Checks.trap();
                                break;
                            }
                            len += worksheet.getCol(col).getWidth();
                        }
                        cell.getProps().getWidth().getWidth().setValue(len);
                        cell.getProps().getWidth().setWidthTwips(len);
                    }
                }
                this.elementBuilder.getCurrent().clearBuffer(); /* no longer need the buffer after this point */
                break;
            }

            case 3:
                /* an identical char already on top is not added again */
                Element element0 = this.elementTable2.peek();
                // An equal char already on top is skipped and a different one is replaced, so only
                // one char is ever kept at the top of the stack.
                if (element0 instanceof ElementChar){
                    if (element0.equals(elementSource))
                        return iter;

                    this.elementTable2.pop(); /* clear TOS */
                }

                /* we do not add in char after the table or elsewhere that it is undefined */
                if (iter.getParent() == null && this.elementTable2.getDepth() < 2) {
                    Checks.trap();
                    return iter;
                }

                /* if the data source tree is nested, we duplicate it. */
                if (duplicateChars && this.dataSourceTree.getLevel() > 1)
                    elementSource = elementSource.duplicate(1, 0);
                this.elementBuilder.getCurrent().setChar((ElementChar) elementSource);
                break;

            case 15:
                // The flag is reset for every table so that a flag left by an earlier table cannot
                // delete a row here.
                dropLastRow = false;
                if (docHeader.isExcelTemplate() || docHeader.isPowerPointTemplate()) {
                    ElementTable table = (ElementTable) elementSource;
                    /* a last row that holds only an end foreach tag may be removed once the table is complete. */
                    if (table.getNumRows() > 0 ) {
                        ElementRow row = table.getLastRow();
                        if (row.getNumCells() == 0)
                            dropLastRow = true;
                        else {
                            Body body = row.getCell(0).getBody();
                            // The row also qualifies when its first cell body has exactly three
                            // elements with an end foreach tag last. In PowerPoint it qualifies
                            // when the first cell starts with a paragraph of two elements whose
                            // second is an end foreach tag.
                            if (body.size() == 3 && body.get(2) instanceof EndForEachTag)
                                dropLastRow = true;
                            else {
                                if (docHeader.isPowerPointTemplate() && body.size() > 0 && body.get(0) instanceof ElementPara) {
                                    ElementPara para = (ElementPara) body.get(0);
                                    if (para.getElementBody().size() == 2 && para.getElementBody().get(1) instanceof EndForEachTag)
                                        dropLastRow = true;
                                }
                            }
                        }
                    }
                }
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 5:
            case 16:
            case 29:
            case 31:
                elementSource = elementSource.duplicate(1, 0);
                if (elementSource instanceof ElementSource) {
                    namedSource = (ElementSource) elementSource;
                    /* if graphic without name, we can ignore it - it's not bound anyway. */
                    if (namedSource.getName()==null || namedSource.getName().length()==0)
                        namedSource=null;
                }
                break;

            case 6:
                if (logger.isDebugEnabled())
                    logger.debug("Completed paragraph " + elementBuilder.getCurrent().getDebugText());

                if (logger.isDebugEnabled())
                    elementBuilder.getCurrent().clearDebugText();

                /* the new paragraph takes the header of the document we are building */
                elementSource = elementSource.duplicate(1, 0);
                this.elementBuilder.getCurrent().setPara((ElementPara) elementSource);
                this.elementBuilder.getCurrent().getPara().getProps().setHeader(docHeader);

                /* drop trailing char elements from the current body */
                Body body = this.elementTable2.getCurrentBody();
                // At least one element is always left in the body, even if it is a char.
                while (body.size() > 1 && body.getLast().getType() == 3)
                    body.removeLast();

                /* renumber the list index when numbering is active. */
                if (this.elementBuilder.getCurrent().getPara().getListIndex().isSet()){
                    BuildState numberer = this.elementBuilder.getBuildState();
                    ListIndexProperty index = this.elementBuilder.getCurrent().getPara().getListIndex();

                    // Renumbering needs a build state in renumbering mode, a list index that is
                    // not off, and a numbered list in the document header.
                    if (numberer != null && numberer.isRenumbering() && !index.isOff()
                        && this.docHeader.getListByIndex(index.getValue()).isNumbered()) {
                        int newIndex = numberer.renumber(this.docHeader, this.elementBuilder.getCurrent().getPara().getListIndex().getValue());
                        this.elementBuilder.getCurrent().getPara().getListIndex().setValue(newIndex);
                    }
                }
                break;

            case 9:
                if (logger.isDebugEnabled())
                    this.elementBuilder.getCurrent().appendDebugText(((ElementText) elementSource).getText());
                Element element = this.elementTable2.peek();
                // Consecutive text is appended to the text on top of the stack instead of adding a
                // second element.
                if (element instanceof ElementText){
                    /* if TOS is ElementText, just append this to that. */
                    ((ElementText)element).append(((ElementText)elementSource).getText());
                    return iter;
                }
                if (this.elementTable2.isInCell()){ /* when it is a cell, clear a non-text value before assigning */
                    ElementCell cell = this.elementTable2.getCurrentCell();
                    Checks.trap();
                    if (!cell.isEmpty() && !cell.isJustText()) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    }
                }
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 17: {
                /* set the first/last cell flags and fix vertical merges whose parent is not in this table. */
                Map<ElementCell, ElementCell> firstMerged = new HashMap<>();
                ElementTable table = this.elementTable2.getCurrentTable();
                for (int row = 0; row < table.getNumRows(); row++) {
                    ElementRow elementRow = table.getRow(row);
                    for (int col = 0; col < elementRow.getNumCells(); col++) {
                        ElementCell cell = elementRow.getCell(col);
                        cell.setFirstCell(col == 0);
                        cell.setLastCell(col == elementRow.getNumCells() - 1);
                        if (cell.isFirstVertMerged()) {
                            firstMerged.put(cell, cell);
                        }
                        // Parents are recorded only as the scan reaches them. A child whose parent
                        // was not seen earlier in this table is detached: it takes the parent's
                        // horizontal span and is given a paragraph followed by a char.
                        if (cell.isChildVertMerged() && firstMerged.get(cell.getVertMergeParent()) == null) {
                            ElementCell vertMergeParent = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(vertMergeParent.getNumHorzMerge());
                            ElementPara para = new ElementPara(docHeader);
                            cell.addBody(para);
                            cell.addBody(new ElementChar(para));
                        }
                    }
                }
                /* columns added past the worksheet's columns take the width of their source column. */
                if (worksheet != null) {
                    for (int row = 0; row < table.getNumRows(); row++) {
                        ElementRow elementRow = table.getRow(row);
                        if (elementRow.getNumCells() > worksheet.getNumCols()) {
                            // Only the columns from the table's column count up to the row's cell
                            // count are set.
                            for (int col = table.getNumColumns(); col < elementRow.getNumCells(); col++) {
                                ElementCell cell = elementRow.getCell(col);
                                // A source column past the worksheet's columns has no width to
                                // copy, so that column is left unchanged.
                                if (cell.getSourceCell().x >= worksheet.getNumCols()) {
                                    Checks.trap();
                                } else {
                                    ElementWorksheet.ColWidth colWidth = worksheet.getCol(cell.getSourceCell().x);
                                    worksheet.setCol(col, colWidth.getType(), colWidth.getWidth());
                                }
                            }
                        }
                    }
                }
                /* remove the trailing end foreach row if all its cells are empty. */
                if (dropLastRow && table.getNumRows() > 0) {
                    ElementRow lastRow = table.getLastRow();
                    for (int i = 0; i < lastRow.getNumCells(); i++) {
                        Body cellBody = lastRow.getCell(i).getBody();
                        // A cell blocks the removal unless its body is empty or has exactly two
                        // elements starting with a paragraph.
                        if (cellBody.size() != 0 && (cellBody.size() != 2 || !(cellBody.getFirst() instanceof ElementPara))) {
                            dropLastRow = false;
                            break;
                        }
                    }
                    if (dropLastRow) {
                        table.deleteRows(table.getNumRows() - 1, 1);
                        // The flag is cleared after use so the next table starts with no pending
                        // removal.
                        dropLastRow = false;
                    }
                }
                DocumentValidator.checkTable(docHeader, table);
                break;
            }

            case 19:
                if (docHeader.isExcelTemplate()) {
                    ElementCell cell = this.elementTable2.getCurrentCell();
                    if (cell.isJustText()) {
                        ElementText text = (ElementText) ((ElementPara) cell.getBody().getFirst()).getElementBody().getLast();
                        StringBuilder sb = text.getBuffer();
                        // In an Excel template, a cell holding only text that starts with '='
                        // becomes a formula, and the last element of its body is removed.
                        if (sb.length() > 0 && sb.charAt(0) == '=') {
                            cell.setFormula(text.getText());
                            cell.getBody().removeLast();     	/* remove template */
                        }
                    }
                }
                this.elementBuilder.getCurrent().clearBuffer(); /* no longer need the buffer after this point */
                break;

            case 20:
                elementSource = new ElementSection((ElementSection) elementSource, false);
                // This is kept so that later header elements can update the headers of the section
                // being built.
                section = (ElementSection) elementSource;
                break;
            case 28:
                elementSource = new ElementWorksheet((ElementWorksheet) elementSource, false);
                worksheet = (ElementWorksheet) elementSource;
                section = worksheet;
                break;
            case 21:
                ElementHeader header = (ElementHeader) elementSource;
                section.getHeader(header.getHeaderInd()).assignMeta(header.getHeader());
                break;

            case 23:
                elementSource = elementSource.duplicate(1, 0);
                ElementMark mark = (ElementMark) elementSource;
                /* TOC values need to be unique */
                if (mark.getName().startsWith("_Toc")){
                    // Each renamed start mark gets a new random suffix. Its matching end is built
                    // now from the renamed mark so the pair keeps the same name.
                    mark.setName("_Toc" + Math.abs(random.nextInt()));
                    tocMarkEnd = new ElementMarkEnd(mark);
                }
                break;

            case 24:
                if (tocMarkEnd!=null && ((ElementMarkEnd) elementSource).getMark().getName().startsWith("_Toc")){
                    // The first _Toc end mark after a renamed start is replaced by the saved end,
                    // and the saved end is then cleared. All other end marks are duplicated.
                    elementSource = tocMarkEnd;
                    tocMarkEnd = null;
                    break;
                }
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 39:
            case 41:
            case 43:
            case 48:
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 46:
                elementSource = elementSource.duplicate(1, 0);
                break;

            default:
                /* It might be the same as the original, so we only duplicate it for a nested DataSourceTree. */
                if (this.dataSourceTree.getLevel() > 1)
                    elementSource = elementSource.duplicate(1, 0);
                break;
        }
        // The type is checked again after the add because the element added may differ from the
        // one passed in.
        this.elementTable2.add(elementSource);

        switch (elementSource.getType()) {
            case 17:
                /* we need to do these here, as they are only fully known after being built. */
                Element element1 = this.elementTable2.peek();
                ElementTable table = (ElementTable) element1;
                // The map is keyed by the parent's reference id, and each later child overwrites
                // the earlier one, so only the last child of each parent remains.
                Map<Object, ElementCell> maps = new HashMap<Object, ElementCell>();
                for (int row = 0; row < table.getNumRows(); row++) {
                    ElementRow elementRow = table.getRow(row);
                    for (int cell = 0; cell < elementRow.getNumCells(); cell++) {
                        ElementCell elementCell = elementRow.getCell(cell);
                        if (elementCell.isFirstVertMerged()){
                            // For example, a parent with two children below it ends with a count
                            // of 3: one for itself and one for each child.
                            elementCell.setNumVertMerged(1);
                        } else if (elementCell.isChildVertMerged()){
                            ElementCell cell2 = elementCell.getVertMergeParent();
                            cell2.setNumVertMerged(cell2.getNumVertMerged()+1);  /* one more than last one was */
                            maps.put(cell2.getReferenceId(), elementCell);
                            // Every child is first marked as not last, and the loop below sets the
                            // flag on the last one only.
                            elementCell.setLastVertMerged(false);
                        }
                    }
                }
                /* the last child found for each parent is the last merged cell. */
                for (ElementCell cell : maps.values())
                    cell.setLastVertMerged(true);
                break;

            default:
                break;
        }

        return iter;
    }

    /**
     * Add any accumulated text to the current element and clear the buffer.
     */
    private void flushText(){
        StringBuilder buffer = this.elementBuilder.getCurrent().getBuffer();
        // A null or empty buffer adds nothing, so no empty text element is created.
        if (buffer != null && buffer.length() > 0){
            this.elementTable2.add(new ElementText(buffer));
            this.elementBuilder.getCurrent().clearBuffer(); /* clear the buffer */
        }
    }

    /**
     * Gauge tags are not supported; always throws.
     * @param iter when to start reading the data source from.
     * @param element the head (start) gauge tag.
     */
    private BodyIterator processGauge(BodyIterator iter, GaugeTag element)
            throws TagException, IOException, DataSourceException {
        logger.error("processGauge: The gauge tag not supported.");
        throw new DataSourceException("The gauge tag is no longer supported.", 25);
    }

    /**
     * Process the chart at the current location.
     * @param iter when to start reading the data source from.
     * @param element the head (start) chart tag.
     * @param elementChart the ChartML version (if any). Note: this can be null!
     */
    private BodyIterator processChart(BodyIterator iter, ChartTag element, ElementChart elementChart)
            throws TagException, IOException, DataSourceException, TemplateParseException, TinyException {
        ChartDataSet data = this.dataSourceTree.getDataSource(element.getDatasource()).getData(element, this.dataSourceTree.getContext(), locale);
        // Each title resolves separately, so any of them can be literal text, a select result, or
        // null when the attribute is absent.
        data.setTitles(attributeValue(element, "chart-title"),
            attributeValue(element, BaseTag.indexProperty("label-axis{0}", 0)),
            attributeValue(element, BaseTag.indexProperty("label-axis{0}", 1)),
            attributeValue(element, BaseTag.indexProperty("label-axis{0}", 2)));

        // apply the template's ChartML to the data set.
        if (elementChart != null) {
            data.applyChartML(elementChart, docHeader);
        }

        this.applyTag(element, null);
        // From here on the data set is closed whenever the method leaves, by either return or
        // exception.
        try {
            // with charts as charts, use the actual openxml chart if it is not too big
            if (elementChart != null) {
                elementChart = elementChart.duplicate(1, 0);

                try {
                    boolean processDocxChart = true;
                    if (processReport instanceof ProcessOpenXmlAPI && ((ProcessOpenXmlAPI)processReport).isChartsAsCharts()) {
                        int cnt = 0;
                        // 3D max points is 4000; 2D max points is 32000; max total points is 256000; max graph count is 255.
                        if (data.graphs().length > 0) {
                            if (data.graphs().length <= 255) {
                                for (int num = 0; num < data.graphs().length; num++) {
                                    boolean is3d = element.is3D(num);
                                    int points = 0;

                                    Iterator<ChartSeries> it = data.graphs()[num].getSeries();
                                    while (it.hasNext()) {
                                        points += it.next().getPlotPoints().length;
                                    }

                                    // A 3D graph may have at most 4000 points and a 2D graph at
                                    // most 32000. One graph over its limit turns off the ChartML
                                    // path for the whole chart.
                                    if ((is3d && points > 4000) || (!is3d && points > 32000)) {
                                        processDocxChart = false;
                                        break;
                                    }
                                    cnt += points;
                                    // Points are also summed over all graphs. For example, nine 2D
                                    // graphs of 30000 points each pass the per-graph limit but
                                    // total 270000, which is over 256000, so the classic chart is
                                    // built instead.
                                    if (cnt > 256000) {
                                        processDocxChart = false;
                                        break;
                                    }
                                }
                            }
                            else {
                                // More than 255 graphs also falls back to the classic chart.
                                processDocxChart = false;
                                Checks.trap();
                            }

                            // With no graphs at all the flag stays true, so the template ChartML
                            // is used without being formatted against the data.
                            if (processDocxChart) {
                                // bad ChartML throws here and the classic chart is used.
                                elementChart.setChartXmlString(ChartFormatter.format(elementChart.getChartXmlString(), (ChartTag) elementChart.getTag(), data, docHeader.getTemplateOfficeVersion()));
                            }
                        }
                    }
                    else {
                        // Any report that is not a ProcessOpenXmlAPI with charts-as-charts set
                        // always uses the classic chart.
                        processDocxChart = false;
                    }

                    if (processDocxChart) {
                        elementChart.setDocxDrawingElement(ChartFormatter.formatDrawing(elementChart.getDocxDrawingElement(), null));
                        elementChart.setPopulated(true);
                        return processElement(iter, elementChart, true);
                    }
                }
                catch (TinyException e) {
                    // on an exception, log it and use the classic tags to generate the chart.
                    Checks.trap();
                    logger.warn("processChart", e);
                    // Clearing the XML still leaves the duplicated chart as the ChartML passed to
                    // the chart builder below, so the classic chart keeps taking its settings from
                    // it.
                    elementChart.setChartXmlString(null);
                }
            }

            // An explicit width or height above zero is used as given. Zero, a negative value or a
            // missing attribute means the size is computed below.
            int width = element.containsAttribute("width") ? Integer.parseInt(element.getAttribute("width")) : 0;
            int height = element.containsAttribute("height") ? Integer.parseInt(element.getAttribute("height")) : 0;

            if (width <= 0) {
                int iLineWidth;
                if (this.elementTable2.isInCell())
                    if (docHeader.isExcelTemplate())
                        iLineWidth = (int) (this.elementTable2.getCurrentRow().getProps().getWidth().getWidthTwips()/2);
                    else
                        // set width to line width of cell - width of padding.
                        iLineWidth = this.elementTable2.getCurrentCell().getProps().getWidth().getWidthTwips() - this.elementTable2.getCurrentTable().getProps().getPadding().getLeft().getValue() - this.elementTable2.getCurrentTable().getProps().getPadding().getRight().getValue();
                else
                    // set width to line width of paragraph
                    iLineWidth = this.elementBuilder.getCurrent().getPara().getLineWidth(this.docHeader.getSection(), -1, null, null, null, true);
                // no less than 4 inches (in twips)
                width = Math.max(iLineWidth, 4 * 1440);
            }
            if (height <= 0) {
                // no less than 3/4 of width
                if (this.elementTable2.isInCell())
                // set height to depth of cell - height of padding.
                    height = Math.max(Math.abs(this.elementTable2.getCurrentRow().getProps().getHeight().getValue()) - this.elementTable2.getCurrentTable().getProps().getPadding().getTop().getValue() - this.elementTable2.getCurrentTable().getProps().getPadding().getBottom().getValue(), width * 3 / 4);
                else
                    height = width * 3 / 4;
            }

            DrawingReferences chartML = elementChart;
            if (chartML == null) {
                try {
                    chartML = ChartFormatter.convertToChartML(element, data, docHeader.getTemplateOfficeVersion());
                } catch (TinyException e) {
                    String tagTxt = null;
                    try {
                        tagTxt = element.toText();
                    } catch (TagException te) {
                        // ignore
                    }
                    // A failed conversion of a classic tag has no fallback, so it is rethrown
                    // unchecked with the tag text. That text stays null if the tag cannot be
                    // written out.
                    throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagTxt);
                }
            }

            ChartBuilder cb = ProcessReport.getChartProvider();
            // Without a chart provider no chart can be drawn, so this is reported as a tag error.
            if (cb == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            ElementPict pict = this.createPict(cb.buildChart(chartML, data, width, height, this.locale, docHeader.getTheme(), docHeader), null, 1, null, 600);
            if (docHeader.isExcelTemplate()){
                pict.getWrap().setValue((byte) 110);
                pict.getzIndex().setValue(1);
            } else {
                // use the z-index of the template chart, if any.
                int zIndex = (elementChart == null ? 0 : elementChart.getzIndex().getValue());
                pict.getzIndex().setValue(zIndex);
            }
            return processElement(iter, pict, true);
        } finally {
            data.close();
        }
    }

    /** Get specified attribute or null. */
    private String attributeValue(ChartTag tag, String name) throws DataSourceException {
        if (!tag.containsAttribute(name))
            return null;
        String val = tag.getAttribute(name).trim();
        // A value without "${" is returned trimmed as a literal. Otherwise the whole value is
        // resolved as a select against the tag's data source.
        if (val.indexOf("${") == -1)
            return val;

        // ok, there is a ${ so it is a select
        Object obj = ChartDataImpl.convertSelect(this.dataSourceTree.getDataSource(tag.getDatasource()), tag.getDatasource(), val, this.dataSourceTree.getContext(), "", this.locale);

        if (obj != null)
            return obj.toString();

        Checks.trap(); /* this means that the select returned nothing */
        return null;
    }

}
