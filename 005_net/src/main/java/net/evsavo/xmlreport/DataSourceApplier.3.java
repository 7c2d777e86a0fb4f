package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagFrame;
import app.tag.TagStack;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.GaugeSpec;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStack;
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
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartPackage;
import net.evsavo.format.ChartXmlWriter;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * This is an implementation of the visitor interface for TagVisitor that uses
 * the registered DataSource objects to restructure the Element tree providing
 * data.
 */
public class DataSourceApplier implements TagVisitor {

    private Document document;
    private DocHeader header;

    private ArrayList pendingElements = new ArrayList();
    private DataSourceStack dataSourceStack;
    private ElementStack elementStack;
    private ProcessReport processReport;

    private TagStack tagStack = new TagStack();

    private ElementSection currentSection;
    private ElementWorksheet currentWorksheet;
    private Locale locale;

    private int count = 0;

    private static Logger logger;

    private ElementMarkEnd pendingMarkEnd;

    private static Random random;

    private NamedElement namedElement;

    private boolean lastRowIsMarker = false;

    private List pendingFormats = new ArrayList();

    /**
     * The text is cleared before it is added, so each piece is emitted once.
     */
    private void flushText() {
        String text = tagStack.currentFrame().getText();
        if (text != null && text.length() > 0) {
            tagStack.currentFrame().clearText();
            elementStack.addElement(new ElementText(text));
        }
    }

    private ElementCursor emit(ElementCursor cursor, Element e, boolean bFlushText) {
        // The reset flag is consumed on the first element after it is set. If that element is the
        // same table that is already current, the table is reopened on the element stack and
        // nothing new is added.
        if (tagStack.currentTag() != null && tagStack.currentTag().getNeedsReset()) {
            tagStack.currentTag().setNeedsReset(false);

            if (e.getType() == 15) {
                Element element = elementStack.currentElement();
                if (element != null && element instanceof ElementTable && e.equals(element)) {
                    // the current table again -- continue it.
                    elementStack.addTable((ElementTable) element);
                    return cursor;
                }
            }
        }
        // Pending text is flushed first, so it lands ahead of the element being emitted.
        if (bFlushText)
            flushText();
        switch (e.getType()) {
            case 2:
                boolean bSetWidth = false;
                if (currentWorksheet != null) {
                    // the cell is not at the row's next column, so its width is set from the columns it spans.
                    bSetWidth = cursor.topColumn() != elementStack.currentRow().getNumCells();
                }
                e = copyCell(e, bSetWidth);

                if (bSetWidth) {
                    ElementCell cell = (ElementCell) e;
                    // the width of the cell is the sum of the columns it spans -- so set it to that.
                    int col = elementStack.currentRow().getColIndex(elementStack.currentRow().getNumCells());
                    // The width is the sum of the spanned columns, from the row's next column
                    // index for getNumHorzMerge columns. For example, col 2 with a span of 3 sums
                    // the widths of columns 2, 3 and 4. No width is set unless colEnd is below the
                    // worksheet's column count.
                    int colEnd = col + cell.getNumHorzMerge();

                    if (colEnd < currentWorksheet.getNumCols()) {
                        int i, width = 0;
                        for (i = col; i < colEnd; i++) {
                            if (i >= currentWorksheet.getNumCols()) {
                                Checks.flag();
                                break;
                            }
                            ElementWorksheet.ColWidth c = currentWorksheet.getCol(i);
                            width += c.getWidth();
                        }
                        cell.getProps().getWidth().getWidth().setValue(width);
                        cell.getProps().getWidth().setWidthTwips(width);
                    }
                }
                tagStack.currentFrame().clearText();
                break;

            case 3:
                Element current = elementStack.currentElement();

                if (current instanceof ElementChar) {
                    if (current.equals(e))
                        return cursor;
                    elementStack.currentParent();
                }

                // A char with no frame object and an element stack under depth 2 is dropped.
                if (cursor.topFrameObject() == null && elementStack.depth() < 2) {
                    Checks.flag();
                    return cursor;
                }
                tagStack.currentFrame().appendChar((ElementChar) e);

                break;

            case 9:
                // Text is collected on the frame only when debug logging is on. Adjacent text then
                // merges into the current text element rather than adding a new one.
                if (logger.isDebugEnabled())
                    tagStack.currentFrame().appendText(((ElementText) e).getText());
                current = elementStack.currentElement();
                if (current instanceof ElementText) {
                    ((ElementText) current).append(((ElementText) e).getText());
                    return cursor;
                }

                // a cell holding more than just its text loses its typed value.
                if (elementStack.isCurrentBoundary()) {
                    ElementCell cell = elementStack.currentCell();
                    // A cell whose body is more than three elements, or three with a third that is
                    // not text, has mixed content. Its typed value is cleared and its cell type is
                    // reset to 0.
                    if (cell.getBody().size() > 3 || (cell.getBody().size() == 3 && ((Element) cell.getBody().get(2)).getType() != 9)) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    }
                }
                e = e.dup(false);
                break;

            case 6: {
                if (logger.isDebugEnabled()) {
                    // The paragraph index is reset only when debug logging is on.
                    logger.debug("Completed paragraph " + tagStack.currentFrame().getParagraphIndex());
                    tagStack.currentFrame().resetParagraph();
                }

                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);

                tagStack.currentFrame().setParagraph((ElementPara) e);
                tagStack.currentFrame().getParagraph().getProps().setHeader(header);

                // drop trailing ElementChars that do not directly follow a paragraph.
                ElementList body = elementStack.currentList();
                // Trailing char elements are removed one at a time, unless the element before the
                // tail is a paragraph. The loop stops on an empty list.
                while (body.size() > 0 && body.getTail().getType() == 3 && (body.size() <= 1 || ((Element) body.get(body.size() - 2)).getType() != 6)) {
                    body.removeTail();
                }

                // renumber numbered list paragraphs for the current tag.
                if (tagStack.currentFrame().getParagraph().getListIndex().isSet()) {
                    TagFrame depthFrame = tagStack.currentTag();
                    ListIndexProperty listIndex = tagStack.currentFrame().getParagraph().getListIndex();
                    // Renumbering applies only when the current tag frame has an int value, the
                    // list index is not off, and the header's list for that index is numbered.
                    if (depthFrame != null && depthFrame.getIntValue() && !listIndex.isOff()
                            && header.getListByIndex(listIndex.getValue()).isNumbered()) {
                        int val = depthFrame.lookupDupListIndex(header, tagStack.currentFrame().getParagraph().getListIndex().getValue());
                        tagStack.currentFrame().getParagraph().getListIndex().setValue(val);
                    }
                }
                break;
            }

            case 8:
            case 12:
                // A copy is made only when more than one data source is on the stack.
                if (dataSourceStack.size() > 1) {
                    // we need to make a copy to leave the original Elements around for a while.
                    e = e.dup(false);
                }
                break;

            case 5:
            case 16:
            case 29:
            case 31:
                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);
                if (e instanceof NamedElement) {
                    namedElement = (NamedElement) e;
                    // A null or empty name clears namedElement instead of keeping an unnamed
                    // element.
                    if (namedElement.getName() == null || namedElement.getName().length() == 0)
                        namedElement = null;
                }
                break;

            case 23:
                // a table of contents mark gets a new unique name and a matching end mark.
                e = e.dup(false);
                ElementMark mark = (ElementMark) e;
                // Marks named with the "_Toc" prefix get a fresh random suffix, so repeated output
                // does not reuse one name. The matching end mark is created now and held until the
                // next end mark arrives.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName("_Toc" + Math.abs(random.nextInt()));
                    pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;

            case 24:
                // A "_Toc" end mark is replaced by the end built for the renamed mark, which keeps
                // the pair matched. Any other end mark is copied as is.
                if (pendingMarkEnd != null && ((ElementMarkEnd) e).getMark().getName().startsWith("_Toc")) {
                    e = pendingMarkEnd;
                    pendingMarkEnd = null;
                } else
                    e = e.dup(false);
                break;

            case 20:
                // we need to make a copy to leave the original Elements around for a while.
                currentSection = new ElementSection((ElementSection) e, false);
                e = currentSection;
                break;

            case 28:
                e = new ElementWorksheet((ElementWorksheet) e, false);
                currentSection = currentWorksheet = (ElementWorksheet) e;
                break;

            case 21:
                // copy the header into the current section.
                ElementHeader header2 = (ElementHeader) e;
                // This uses the section or worksheet set by the most recent section element.
                ElementSection xs = currentSection;
                xs.getHeader(header2.getHeaderInd()).assignMeta(header2.getHeader());
                break;

            case 15:
                lastRowIsMarker = false;
                // Only Excel and PowerPoint templates mark the last row for removal when the table
                // is finished.
                if (header.isExcelTemplate() || header.isPowerPointTemplate()) {
                    ElementTable eTable = (ElementTable) e;
                    if (eTable.getNumRows() > 0) {
                        ElementRow row = eTable.getLastRow();
                        if (row.getNumCells() == 0) {
                            // an empty last row left by the FOREACH is dropped at the end of the table.
                            lastRowIsMarker = true;
                        } else {
                            ElementList b = row.getCell(0).getBody();
                            if (b.size() == 3 && b.get(2) instanceof EndForEachTag)
                                lastRowIsMarker = true;
                        }
                    }
                }
                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);
                break;
            case 46:
                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);
                break;

            case 17:
                ElementTable table = elementStack.currentTable();
                // clear up the vertical merges...
                Map roots = new HashMap();
                // The scan runs in row order, so a parent only counts if it was seen as first
                // merged before its child. A child without a known parent is detached, takes the
                // parent's horizontal span, and gets a paragraph and char body so the cell is not
                // left empty.
                for (int i = 0; i < table.getNumRows(); i++) {
                    ElementRow row = table.getRow(i);
                    for (int j = 0; j < row.getNumCells(); j++) {
                        ElementCell cell = row.getCell(j);
                        cell.setFirstCell(j == 0);
                        cell.setLastCell(j == row.getNumCells() - 1);

                        if (cell.isFirstVertMerged()) {
                            roots.put(cell, cell);
                        }
                        if (cell.isChildVertMerged() && roots.get(cell.getVertMergeParent()) == null) {
                            // unassociated vertical merge -- drop it!
                            ElementCell cellVert = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(cellVert.getNumHorzMerge());
                            ElementPara elementPara = new ElementPara(header);
                            cell.addBody(elementPara);
                            cell.addBody(new ElementChar(elementPara));
                        }
                    }
                }
                if (currentWorksheet != null) {
                    // check for more cells in this row than we have columns -- we can now add them.
                    for (int i = 0; i < table.getNumRows(); i++) {
                        ElementRow row = table.getRow(i);
                        // Cells beyond the worksheet's columns take the type and width of the
                        // column their source cell came from. This happens only when that source
                        // column exists.
                        if (row.getNumCells() > currentWorksheet.getNumCols()) {
                            int numCols = table.getNumColumns();
                            for (int j = numCols; j < row.getNumCells(); j++) {
                                ElementCell cell = row.getCell(j);
                                if (cell.getSourceCell().x < currentWorksheet.getNumCols()) {
                                    ElementWorksheet.ColWidth scol = currentWorksheet.getCol(cell.getSourceCell().x);
                                    currentWorksheet.setCol(j, scol.getType(), scol.getWidth());
                                }
                            }
                        }
                    }
                }

                // Since we always leave a partial line with the foreach -- we just need to drop it at the end.
                if (lastRowIsMarker && table.getNumRows() > 0) {
                    ElementRow row = table.getLastRow();
                    for (int i = 0; i < row.getNumCells(); i++) {
                        ElementList body = row.getCell(i).getBody();
                        if (body.size() == 0)
                            continue;
                        if (body.size() == 2 && (body.getHead() instanceof ElementPara))
                            continue;
                        lastRowIsMarker = false;
                        break;
                    }
                    if (lastRowIsMarker) {
                        // a table row should have at least two elements in it, the para and char element for the row.
                        table.deleteRows(table.getNumRows() - 1, 1);
                        lastRowIsMarker = false;
                    }
                }

                // Validation runs after merges and the marker row are settled.
                DocumentValidator.validateTable(header, table);
                break;

            case 19:
                if (header.isExcelTemplate()) {
                    ElementCell cell = null;
                    try {
                        cell = elementStack.currentCell();
                    } catch (Exception e2) {
                        Checks.flag();
                    }
                    if (cell.isJustText()) {
                        String val = ((ElementText) ((ElementPara) cell.getBody().getHead()).getElementBody().getTail()).getText();

                        // In Excel templates, a just-text cell whose text starts with '=' has that
                        // text moved into the cell's formula.
                        if (val.length() > 0 && val.charAt(0) == '=') {
                            // a text starting with '=' is a formula -- keep it on the cell and drop the text.
                            Checks.flag();
                            cell.setFormula(val);
                            cell.getBody().removeTail();
                        }
                    }
                }
                tagStack.currentFrame().clearText();
                break;

            case 39:
            case 41:
            case 43:
            case 48:
                e = e.dup(true);
                break;
        }

        elementStack.addElement(e);
        switch (e.getType()) {
            case 17:
                // This relies on addElement having made the emitted element the current element,
                // so this is the table just added.
                ElementTable table = (ElementTable) elementStack.currentElement();

                // clear up the vertical merges -- set the num of cells in the edge cells.
                Map facesOfFirst = new HashMap();  // temp, created to help us track things...
                // Each first merged cell starts its count at 1 and every child adds one to its
                // parent's count. The map is keyed by the parent's identity, so a later child of
                // the same parent replaces an earlier one. Only the last child of each parent
                // survives, and it is marked last in the loop below. For example, a parent with
                // two children gets a count of 3, and only the second child is marked last.
                for (int i = 0; i < table.getNumRows(); i++) {
                    ElementRow row = table.getRow(i);
                    for (int j = 0; j < row.getNumCells(); j++) {
                        ElementCell cell = row.getCell(j);
                        if (cell.isFirstVertMerged()) {
                            cell.setNumVertMerged(1);
                        } else if (cell.isChildVertMerged()) {
                            ElementCell cellVert = cell.getVertMergeParent();
                            cellVert.setNumVertMerged(cellVert.getNumVertMerged() + 1);

                            // identityHashCode is so that we do not use equals or hashCode on the cells.
                            facesOfFirst.put(new Integer(System.identityHashCode(cellVert)), cell);
                            cell.setLastVertMerged(false);
                        }
                    }
                }

                Iterator iter = facesOfFirst.values().iterator();
                while (iter.hasNext()) {
                    ElementCell cell = (ElementCell) iter.next();
                    cell.setLastVertMerged(true);
                }

                break;
        }

        return cursor;
    }

    /**
     * generate a gauge directly into the output document.
     *
     * @param cursor the DS cursor,
     * @param tag    the Tag that generates the graph
     */
    private ElementCursor addGauge(ElementCursor cursor, GaugeTag tag) throws TagException, IOException, DataSourceException {
        // Integer.parseInt throws NumberFormatException on a non-numeric width or height.
        int width = tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0;
        int height = tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0;
        if (width <= 0) {
            int w = 0;
            if (elementStack.isCurrentBoundary()) {
                if (header.isExcelTemplate()) {
                    w = elementStack.currentRow().getProps().getWidth().getWidthTwips();
                    // In Excel templates, the default width is half the row width in twips.
                    w /= 2;
                } else {
                    w = elementStack.currentCell().getProps().getWidth().getWidthTwips();
                    w -= elementStack.currentTable().getProps().getPadding().getLeft().getValue() + elementStack.currentTable().getProps().getPadding().getRight().getValue();
                }
            } else {
                w = tagStack.currentFrame().getParagraph().getLineWidth(header.getSection(), -1, null, null, null, true);
            }
            // The gauge width has a floor of 200, and a smaller derived width is flagged.
            Checks.flagIf(w < 200);
            w = Math.max(w, 200);
            width = w;
        }
        if (height <= 0) {
            if (elementStack.isCurrentBoundary()) {
                int h = Math.abs(elementStack.currentRow().getProps().getHeight().getValue());

                int h2 = h - elementStack.currentTable().getProps().getPadding().getTop().getValue() - elementStack.currentTable().getProps().getPadding().getBottom().getValue();
                // In a cell, the height is the row height less top and bottom padding, but at
                // least three quarters of the width. For example, a width of 5760 gives at least
                // 4320.
                int h1 = Math.max(h2, width * 3 / 4);
                height = h1;
            } else {
                // Outside a cell, the height is three quarters of the width. For example, 800
                // gives 600.
                height = width * 3 / 4;
            }
        }
        GaugeSpec spec = new GaugeSpec(tag, dataSourceStack.toArray());
        ChartRenderer provider = ProcessReport.getChartProvider();
        // Rendering needs a loaded chart provider, and without one a TagException is thrown.
        if (provider == null)
            throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
        InputStream img = provider.renderGauge(spec, tag, width, height, true, locale);

        ElementPict pict = createPict(img, null, 1, null, 600);

        if (header.isExcelTemplate()) {
            pict.getWrap().setValue((byte) 110);
            pict.getzIndex().setValue(1);
        }

        processTagBody(tag, null);
        return emit(cursor, pict, true);
    }

    /**
     * convert the given dataseries into a chart and store it into the output document.
     *
     * @param cursor the current cursor position and stack of objects attached to the entries in the stack
     * @param tag    the chart tag that controls the current processing and output
     * @param eChart an ElementChart if we are processing a new style chart (ChartML); null if this is an older
     *               declarative chart
     */
    private ElementCursor processChart(ElementCursor cursor, ChartTag tag, ElementChart eChart) throws TagException, IOException, DataSourceException, TemplateParseException {
        ChartDataSet data = dataSourceStack.findNode(tag.getDatasource()).getData(tag, dataSourceStack.toArray(), locale);
        data.setTitles(resolveAttribute(tag, "chart-title"), resolveAttribute(tag, BaseTag.indexProperty("label-axis{0}", 0)), resolveAttribute(tag, BaseTag.indexProperty("label-axis{0}", 1)), resolveAttribute(tag, BaseTag.indexProperty("label-axis{0}", 2)));

        // apply the settings stored in the ChartML
        if (eChart != null)
            data.applyChartML(eChart, header);

        processTagBody(tag, null);

        // The finally closes the data on every path from here, including the early return of the
        // ChartML element.
        try {
            if (eChart != null) {
                // dup it so the cached template element is left unchanged
                eChart = (ElementChart) eChart.dup(false);
                try {
                    boolean bChartExcel = true;
                    // ChartML output is kept only for ProcessOpenXmlAPI with charts-as-charts.
                    // Every other case falls through to rendering a picture.
                    if (processReport instanceof ProcessOpenXmlAPI && ((ProcessOpenXmlAPI) processReport).isChartsAsCharts()) {
                        // check if it SHOULD be OOXML
                        if (data.graphs().length > 0) {
                            // More than 255 graphs, more than 4000 points in a 3D graph, more than
                            // 32000 in any other graph, or a running total above 64000 * 4 =
                            // 256000 points all make the chart render as a picture instead.
                            if (data.graphs().length > 255) {
                                Checks.flag();
                                bChartExcel = false;
                            } else {
                                int numPoints = 0;
                                for (int i = 0; i < data.graphs().length; i++) {
                                    boolean b3D = tag.is3D(i);
                                    int points = 0;
                                    Iterator addSeries = data.graphs()[i].getSeries();
                                    while (addSeries.hasNext()) {
                                        final ChartSeries chartSeries = (ChartSeries) addSeries.next();
                                        points += chartSeries.getPoints().length;
                                    }
                                    if ((b3D && points > 4000) || (!b3D && points > 32000)) {
                                        bChartExcel = false;
                                        break;
                                    }
                                    numPoints += points;
                                    if (numPoints > 64000 * 4) {
                                        bChartExcel = false;
                                        break;
                                    }
                                }
                            }
                            if (bChartExcel)
                                eChart.setChartXmlString(ChartXmlWriter.fillChartXml(eChart.getChartXmlString(), (ChartTag) eChart.getTag(), data, header.getTemplateOfficeVersion()));
                        }
                        if (bChartExcel) {
                            // if new <drawing> return it
                            eChart.setDocxDrawingElement(ChartXmlWriter.fillDrawing(eChart.getDocxDrawingElement(), null));
                            eChart.setPopulated(true);
                            return emit(cursor, eChart, true);
                        }
                    }
                } catch (TinyException e) {
                    Checks.flag();
                    logger.warn("processChart", e);
                    eChart.setChartXmlString(null);
                }
            }

            int width = tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0;
            int height = tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0;

            if (width <= 0) {
                int w = 0;
                if (elementStack.isCurrentBoundary()) {
                    if (header.isExcelTemplate()) {
                        w = elementStack.currentRow().getProps().getWidth().getWidthTwips();
                        w /= 2;
                    } else {
                        w = elementStack.currentCell().getProps().getWidth().getWidthTwips();
                        w -= elementStack.currentTable().getProps().getPadding().getLeft().getValue() + elementStack.currentTable().getProps().getPadding().getRight().getValue();
                    }
                } else {
                    w = tagStack.currentFrame().getParagraph().getLineWidth(header.getSection(), -1, null, null, null, true);
                }
                // The chart width has a floor of 5760, with no flag.
                w = Math.max(w, 5760);
                width = w;
            }

            if (height <= 0) {
                if (elementStack.isCurrentBoundary()) {
                    int h = Math.abs(elementStack.currentRow().getProps().getHeight().getValue());

                    int h2 = h - elementStack.currentTable().getProps().getPadding().getTop().getValue() - elementStack.currentTable().getProps().getPadding().getBottom().getValue();
                    int h1 = Math.max(h2, width * 3 / 4);
                    height = h1;
                } else {
                    height = width * 3 / 4;
                }
            }

            ChartPackage chart = eChart;
            if (chart == null) {
                // Classic chart tags are turned into a ChartPackage here. A failure becomes a
                // RuntimeException carrying the tag text, which is null when toText also fails.
                try {
                    chart = ChartXmlWriter.buildChart(tag, data, header.getTemplateOfficeVersion());
                } catch (TinyException e) {
                    String tagText = null;
                    try {
                        tagText = tag.toText();
                    } catch (TagException e2) {
                    }
                    throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagText);
                }
            }
            ChartRenderer provider = ProcessReport.getChartProvider();
            if (provider == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            InputStream img = provider.renderChart(chart, data, width, height, locale, header.getTheme(), header);

            ElementPict pict = createPict(img, null, 1, null, 600);

            if (header.isExcelTemplate()) {
                pict.getWrap().setValue((byte) 110);
                pict.getzIndex().setValue(1);
            } else {
                // Outside Excel, the picture keeps the ChartML element's z-index, or 0 for a
                // classic chart.
                int zi = (eChart == null ? 0 : eChart.getzIndex().getValue());
                pict.getzIndex().setValue(zi);    // add the saved z-index, in case it is one of many
            }

            return emit(cursor, pict, true);
        } finally {
            data.close();
        }
    }

    /**
     * if the attribute value holds a ${...} select, evaluate it and return the resulting string.
     *
     * @param tag  the tag the attribute is associated with
     * @param name the name of the attribute
     * @return the resulting attribute.
     */
    private String resolveAttribute(ChartTag tag, String name) throws DataSourceException {
        // An absent attribute gives null. A value without "${" is returned trimmed and unchanged.
        if (!tag.containsAttribute(name))
            return null;
        String value = tag.getAttribute(name).trim();
        if (value.indexOf("${") == -1)
            return value;
        Object select = ChartDataImpl.convertSelect(dataSourceStack.findNode(tag.getDatasource()), tag.getDatasource(), value, dataSourceStack.toArray(), "", locale);
        // A select that evaluates to null is flagged and gives null.
        if (select != null)
            return select.toString();
        Checks.flag();
        return null;
    }

}
