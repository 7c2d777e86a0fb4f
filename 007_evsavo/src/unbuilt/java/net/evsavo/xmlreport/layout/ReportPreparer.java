/*
 * Prepares a parsed report document for output and for page layout. prepare runs first: it trims
 * the document end, applies worksheet header rows, hidden sheets and table edge trimming for
 * Excel-format templates, then walks every element once to rewrite tags, adjust cells and fonts,
 * and feed each element to a PageLayout2. After the walk it links charts to their data, rebuilds
 * chart data worksheets, chains linked textboxes and renames duplicate textbox shape ids. When
 * asked for layout it also runs the layout, calculates and sets table widths, and scales worksheet
 * elements. layoutPages must come after prepare, because it uses the PageLayout2 that prepare
 * builds to set line baselines and list bullets; measureText serves table width calculation
 * through the shared text metrics.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ColumnInfo;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chart.ChartDataLoader;
import net.evsavo.format.chart.ChartPartWriter;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.CellRefs;
import net.evsavo.util.ExcelTableWriter;
import net.evsavo.util.Property;
import net.evsavo.util.Props;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextMetrics2;
import net.evsavo.xmlreport.TextRuns;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Final fixup of the document prior to layout.
 */
public class ReportPreparer implements TextMeasurer {
    /**
     * Reporting engine whose options (report type, tag writing mode, locale, hidden mode) steer
     * each step; set once by the constructor.
     */
    private ProcessReport report;
    /**
     * Document being prepared; its body is edited in place by nearly every step, so element
     * positions shift as the methods run.
     */
    private Document document;
    /**
     * Shared state that supplies the report, the document header and the text metrics used for
     * font fallback and text measurement.
     */
    private DocState docState;
    /**
     * Created in prepare just before the element walk and fed each element as it is reached; it is
     * null until prepare runs, and both getLayout and layoutPages depend on it.
     */
    private PageLayout2 layout;
    /**
     * Latest character-run element seen during prepare's first walk; font fallback changes this
     * run, and after the walk it still holds the last run seen, which is passed on to table width
     * calculation.
     */
    private net.evsavo.document.element.ElementChar currentChar;
    /**
     * When false, prepare skips applyFontFallback; the constructor clears it when the
     * check.for.glyphs property is off.
     */
    private boolean checkGlyphs = true;
    /**
     * Static, so the notice that glyph checks are off is logged at most once for all preparers,
     * not once per instance.
     */
    private static boolean glyphCheckOffLogged = false;

    /**
     * When true, writeFieldTag leaves field tags uncolored; set once, when the class loads, from
     * the ignore.tag.colors property.
     */
    private static boolean ignoreTagColors=false;
    /** If true, the worksheets created to hold chart data are hidden. */
    private boolean hideChartWorksheetData;

    static {
        // The value is lowered before the comparison, so True or TRUE also turns colors off; the
        // default false keeps them on.
        String str = EvsavoReports.getProperty("ignore.tag.colors", "false").toLowerCase();
        if (str != null && str.equals("true"))
            ignoreTagColors = true;
    }


    /**
     * ctor
     *
     * @param proc     the reporting engine - lots of options in here.
     * @param document the current document (this includes the header and footer, if appropriate for this iteration of ProcessReport.
     * @param docState the document state.
     */
    public ReportPreparer(ProcessReport proc, Document document, DocState docState) {
        this.report = proc;
        this.document = document;
        this.docState = docState;

        // Only the value off, in any letter case and with surrounding spaces ignored, disables the
        // glyph check; a missing property leaves it on.
        String check = EvsavoWrapper.getProperty("check.for.glyphs");
        if (check != null && check.toLowerCase().trim().equals("off")) {
            checkGlyphs = false;
            if (!glyphCheckOffLogged) {
                glyphCheckOffLogged = true;
                log.info("check.for.glyphs turned off. Fonts will not be checked to verify they have the necessary glyphs.");
            }
        }

        // The property value is cast to Boolean and unboxed into the field, so the chart data
        // worksheets created in prepare are hidden only when it is true.
        hideChartWorksheetData = (Boolean) Props.get(proc, Property.HIDE_CHART_WORKSHEET_DATA);
    }

    /**
     * Return the current layout information for this document.
     * @return The current layout. This may be incomplete if layout still in process.
     */
    public PageLayout2 getLayout() {
        return layout;
    }

    /**
     * Standalone preparation of the report, without the layout step.
     *
     * @param proc     the reporting engine - lots of options in here.
     * @param document the current document (this includes the header and footer, if appropriate for this iteration of ProcessReport.
     */
    public static void processReport(ProcessReport proc, Document document)
            throws TagException, TemplateParseException, OutputLimitationException, IOException {
        // A fresh DocState and text metrics are built here, so this path needs no layout state
        // from the caller.
        TextMetrics2 formatter = new TextMetrics2(0);
        DocState docState = new DocState(proc, document.getHeader(), formatter, false);
        ReportPreparer handlerSetup = new ReportPreparer(proc, document, docState);
        // With false, prepare returns right after renaming textboxes, so no layout, table widths
        // or worksheet scaling are computed.
        handlerSetup.prepare(false);
    }

    /**
     * Process the report. This includes doing any overall document fixup and, if prepForLayout is true, preparing
     * the tables and worksheets for layout.
     * @param prepForLayout true to also do the layout preparation of the tables and worksheets.
     */
    void prepare(boolean prepForLayout) throws IOException, OutputLimitationException, TagException,
            TemplateParseException, TinyException {

        // The body is checked on entry and again on every exit path of prepare.
        AssertDocBody.check(document);

        // Trimming runs before the element walk, so trailing paragraphs it removes are never
        // tagged, measured or added to the layout.
        trimEnd();

        // applyHeaderRows counts worksheets in body order to find each table's header rows, so it
        // runs before applyHiddenSheets can remove any sheet.
        if (document.getHeader().isExcelFormat())
            applyHeaderRows();
        // Hidden-sheet removal and column width setup are skipped when the output report is itself
        // Excel.
        if (document.getHeader().isExcelFormat() && !docState.getReport().isReportTypeExcel())
            applyHiddenSheets();
        if (document.getHeader().isExcelFormat())
            trimTableEdges();

        //setup all elements with given locale
        document.setLocale(report.getLocale(), report.isReportTypeExcel());

        // The layout is created after the locale is set and before the walk, because every element
        // is added to it as the walk reaches it.
        layout = new PageLayout2(docState);

        // textboxes and charts are collected here and linked after this pass
        List<ElementTextbox> allTextboxes = new ArrayList<ElementTextbox>();
        // Charts are only collected during the walk; linking them to their data tables waits until
        // every element has been processed.
        List<ElementChartBase> allCharts = new ArrayList<ElementChartBase>();
        DocIterator di = new DocIterator(document);
        while (di.hasNext()) {
            Element elem = di.nextElement();

            // Tracking the latest run lets writeTag and applyFontFallback use the character
            // formatting in effect at each element.
            if (elem instanceof net.evsavo.document.element.ElementChar) {
                currentChar = (net.evsavo.document.element.ElementChar) elem;
            }

            if (elem instanceof ElementChartBase) {
                allCharts.add((ElementChartBase) elem);
            }

            // writeTag may replace the element in the document through the iterator, but the local
            // elem is not updated by that, so the steps below still receive the element the
            // iterator first returned.
            writeTag(docState.getReport(), docState.getDocHeader(), currentChar, di, elem);

            Document.processElement(di, elem);


            // fixCellParagraph acts only on cells and applyFontFallback only on text; both return
            // at once for any other element.
            fixCellParagraph(elem);

            if (checkGlyphs)
                applyFontFallback(elem);

            // Rows and columns are normalized before the table is handed to the layout.
            if (elem instanceof ElementTable) {
                net.evsavo.document.element.table.ElementTable table = (ElementTable) elem;
                table.fixupRows();
                table.fixupColumns();
            }

            layout.addElement(elem);

            if (elem instanceof ElementTextbox)
                allTextboxes.add((ElementTextbox) elem);
        }

        // Chart data is linked only now, when every table in the document has been walked.
        ChartDataLoader finalizer = new ChartDataLoader(report, document);

        for (ElementChartBase chartOn : allCharts) {
            finalizer.linkChartTable(chartOn);
            // Native charts are additionally loaded here, but only when the output is not the same
            // OpenXML format as the template.
            if (!report.isSameOpenXml() && chartOn instanceof ElementChartNative)
                finalizer.loadChart(chartOn, true, false);
        }

        // Remove the chart data worksheets that no chart uses anymore. The match is by name.
        if (!document.getHeader().isExcelFormat())
            ;
        else if (allCharts.size() > 0) {
            // An index loop is used because a matched sheet removes two entries, the worksheet and
            // the element right after it; the index is then not advanced, since the next element
            // has moved into its place.
            for (int index = 0; index < document.getBody().size();) {
                Element elem = document.getBody().get(index);
                if (elem instanceof ElementWorksheet) {
                    ElementWorksheet worksheet = (ElementWorksheet) elem;
                    // Only worksheets whose names start with the chart preview prefix are
                    // candidates; one survives when any non-native chart still names it as its
                    // data sheet, otherwise it is dropped.
                    if (worksheet.getName().startsWith(ChartPartWriter.chartPreviewPrefix)) {
                        boolean deleteIt = true;
                        for (ElementChartBase chartOn : allCharts) {
                            if (!(chartOn instanceof ElementChart))
                                continue;           // native
                            if (chartOn.getDataSheetName().equals(worksheet.getName())) {
                                deleteIt = false;
                                break;
                            }
                        }

                        if (deleteIt) {
                            // worksheet and its table
                            document.getBody().removeAt(index);
                            // The second removal at the same index takes the element that followed
                            // the worksheet, which is expected to be its table.
                            document.getBody().removeAt(index);
                            continue;
                        }
                    }
                }

                index++;
            }

            // For Excel output, each non-native chart that needs a data sheet gets a new worksheet
            // and its data table appended to the end of the body; these are added after the walk,
            // so they never pass through writeTag or the layout.
            if (docState.getReport().isReportTypeExcel()) {
                // create a worksheet to hold the data for each chart
                for (ElementChartBase chartOn : allCharts) {
                    if (!(chartOn instanceof ElementChart))
                        continue;           // native
                    if (!chartOn.needsDataSheet())
                        continue;
                    ElementWorksheet worksheet = new ElementWorksheet(document.getHeader(), chartOn.getDataSheetName());
                    if (hideChartWorksheetData)
                        worksheet.setHidden(true);
                    document.append(worksheet);
                    document.append(chartOn.getDataTable());
                }
            }
        }

        // In section-based documents, sections that come before the first paragraph are merged
        // into the header section and removed; e.g. a body of section, table, paragraph has the
        // section merged, the table kept and the scan stopped at the paragraph.
        if (document.getHeader().isSectionBased()) {
            // An explicit Iterator is used so sections can be removed during the scan.
            Iterator<Element> it = document.getBody().iterator();
            while (it.hasNext()) {
                Element element = it.next();
                if (element instanceof ElementPara)
                    break;      // main text
                if (!(element instanceof ElementSection))
                    continue;

                // copy any sections before text to the header
                document.getHeader().getSection().copyFrom((ElementSection) element, true);
                it.remove();
            }
        }

        // Body cleanup runs after all the removals and insertions above.
        document.fixupBody();


        // Cells are collected first and cleared in a separate loop, so their bodies do not change
        // while the iterator is still walking through them.
        List<ElementCell> cellsToClear = new ArrayList<ElementCell>();

        // Only Excel output with any nonzero tag writing setting takes this path.
        if (docState.getReport().isReportTypeExcel() && docState.getReport().getWriteTags() != 0) {
            // A cell whose only text contains tags gets the tags and the formula set on the cell itself.
            di = new DocIterator(document);
            while (di.hasNext()) {
                Element elem = di.nextElement();

                if (!(elem instanceof ElementCell)) {
                    continue;
                }
                ElementCell cell = (ElementCell) elem;

                // A match needs exactly one paragraph in the cell, holding exactly a character run
                // followed by one text; a cell with two paragraphs, or a paragraph with a second
                // text, is left alone.
                if (cell.getBody().size() != 1 || !(cell.getBody().first() instanceof ElementPara))
                    continue;
                ElementPara para = (ElementPara) cell.getBody().first();
                if (para.getBody().size() != 2 || !(para.getBody().first() instanceof ElementChar) || !(para.getBody().get(1) instanceof ElementText))
                    continue;
                String formula = ((ElementText) para.getBody().get(1)).getText();

                // Text with neither an opening nor a closing wr: tag is ordinary content and is
                // skipped.
                if (!(formula.contains("<wr:") || formula.contains("</wr:")))
                    continue;

                // The extracted tags go on the cell; unless the text mentions autotag, the formula
                // keeps the text with its tags stripped, otherwise the full text including tags.
                cell.setTagText(XlsxOutputBuilder.extractTags(formula));
                if (!formula.contains("autotag")) {
                    formula = XlsxOutputBuilder.stripTags(formula);
                }
                cell.setFormula(formula);

                cellsToClear.add(cell);
            }
        }

        // cellsToClear is filled only under this same condition, so the loop below empties exactly
        // the cells that received tags and a formula.
        if (docState.getReport().isReportTypeExcel() && docState.getReport().getWriteTags() != 0) {
            for (ElementCell cell : cellsToClear)
                cell.clearContents();
        }

        // Each textbox with a nonzero chain-first id is spliced into the doubly linked chain that
        // starts at the textbox with that id, in order of chain sequence; a zero id marks a chain
        // head, which is left as it is.
        for (ElementTextbox tbOn : allTextboxes) {
            if (0 == tbOn.getChainFirstId())
                // first one in the chain
                continue;

            // For example, with head A (id 5) already linked to C (sequence 3), a textbox B with
            // first id 5 and sequence 2 starts at A, stops at once because C's sequence is not
            // below 2, and the chain becomes A, B, C.
            int id = tbOn.getChainFirstId();
            ElementTextbox tbPrev = null;
            // Linear search over all textboxes; the first one whose id matches is taken as the
            // head.
            for (ElementTextbox tb : allTextboxes) {
                if (tb.getId() == id) {
                    tbPrev = tb;
                    break;
                }
            }

            // if we don't have the tb we are linking from, this is fatal
            if (null == tbPrev) {
                // A missing head is logged and then aborts preparation with an unchecked
                // exception.
                String msg = String.format("Could not find the first textbox (id=%s) in the linked chain.", id);
                log.error(msg);
                throw new RuntimeException(msg);
            }

            // walk the chain to where this one goes
            while (null != tbPrev.getNextLinked() && tbPrev.getNextLinked().getChainSequence() < tbOn.getChainSequence())
                tbPrev = tbPrev.getNextLinked();

            Diagnostics.trapIf(null == tbPrev);
            // The old successor of tbPrev is read before tbPrev is repointed, so the new textbox
            // inherits it and both directions of the chain stay consistent.
            tbOn.setNextLinked(tbPrev.getNextLinked());
            tbOn.setPrevLinked(tbPrev);
            tbPrev.setNextLinked(tbOn);
            if (tbOn.getNextLinked() != null)
                tbOn.getNextLinked().setPrevLinked(tbOn);
        }

        // Give textboxes with a duplicate name a unique one
        int num = 1030;
        // Maps each shape id already in use to its textbox; the first textbox with a given id
        // keeps it unchanged.
        Map<String, ElementTextbox> mapTextboxId = new HashMap<String, ElementTextbox>();
        for (ElementTextbox tbOn : allTextboxes) {
            // Textboxes without a shape id, or whose id has no value, take no part in the
            // duplicate check.
            if (tbOn.getShapeId() == null || tbOn.getShapeId().getValue() == null)
                continue;

            if (!mapTextboxId.containsKey(tbOn.getShapeId().getValue())) {
                mapTextboxId.put(tbOn.getShapeId().getValue(), tbOn);
                continue;
            }

            // A duplicate gets a new id with the same kind of prefix plus a counter that starts at
            // 1030 and only grows, shared by all duplicates; any id not starting with _x0000_s
            // gets the Text Box prefix. E.g. a second textbox with id Text Box 1 becomes Text Box
            // 1030 if that name is free.
            String startText = (tbOn.getShapeId().getValue().startsWith("_x0000_s")) ? "_x0000_s" : "Text Box ";
            for (String id = startText + num++; true; id = startText + num++)
                if (!mapTextboxId.containsKey(id)) {
                    tbOn.getShapeId().setValue(id);
                    mapTextboxId.put(tbOn.getShapeId().getValue(), tbOn);
                    // A hyperlink on the renamed textbox is pointed at the new id, with a leading
                    // hash.
                    if (tbOn.getHyperlink() != null) {
                        Diagnostics.trap();
                        tbOn.getHyperlink().getAddress().setValue("#" + id);
                    }
                    break;
                }
        }

        // Without layout preparation, prepare ends here after the final body check.
        if (!prepForLayout) {
            AssertDocBody.check(document);
            return;
        }

        // The layout is started and run over all the elements added during the walk before any
        // table widths are calculated.
        layout.startLayout();
        layout.layoutAll();

        // Each table's widths are calculated when its end marker is reached, with this preparer as
        // the text measurer; Excel-format tables are given zero available width.
        DocIterator docIterator = new DocIterator(document);
        while (docIterator.hasNext()) {
            Element elem = docIterator.nextElement();

            if (!(elem instanceof ElementTableEnd))
                continue;
            ElementTable table = ((ElementTableEnd) elem).getTable();
            table.calcWidths(this, document.getHeader().isExcelFormat(), document.getHeader().isExcelFormat() ? 0 : docIterator.getAvailableWidth(), currentChar);
        }

        // set the width of each table
        docIterator = new DocIterator(document);
        // Second pass sets the layout width of every table from the widths just calculated.
        while (docIterator.hasNext()) {
            Element elem = docIterator.nextElement();

            if (!(elem instanceof ElementTable))
                continue;

            ElementTable table = (ElementTable) elem;

            // Excel-format tables at depth one or less take the sum of their column widths, with
            // no upper limit.
            if (document.getHeader().isExcelFormat() && docIterator.getTableDepth() <= 1) {
                int width = 0;
                for (ColumnInfo caw : table.getColumns())
                    width += caw.getWidth();
                table.setLayoutWidth(width, Integer.MAX_VALUE);
                continue;
            }

            // Marginless documents have all four margins of the current section zeroed before the
            // available width is read.
            if (document.getHeader().isMarginless()) {
                docIterator.getSection().setMarginLeft(0);
                docIterator.getSection().setMarginRight(0);
                docIterator.getSection().setMarginTop(0);
                docIterator.getSection().setMarginBottom(0);
            }

            // The available width comes from the container two levels up the iterator's stack,
            // reduced by the table's indent.
            int width = docIterator.getLevel(docIterator.getDepth() - 2).getWidth(docIterator.getSection());
            width -= table.getProperties().getIndent();

            int widthGridTable = 0;
            for (Integer integer : table.getProperties().getGridColumns()) {
                int widCol = integer;
                widthGridTable += widCol;
            }

            // The grid column total is halved, and the table width never falls below that half;
            // e.g. grid columns of 3000 and 2000 give 2500, so an available width of 2000 becomes
            // 2500.
            widthGridTable /= 2;

            width = Math.max(width, widthGridTable);

            // Tables in a header or footer use the same value for width and maximum; elsewhere the
            // maximum is the section's page width.
            table.setLayoutWidth(width, docIterator.isInHeaderFooter() ? width : docIterator.getSection().getPageWidth().getValue());
        }

        // scale the elements on worksheets that have a scale set
        ElementWorksheet worksheet = null;

        // Each worksheet applies to every element that follows it until the next worksheet;
        // elements before the first worksheet are never scaled.
        for (DocIterator docIterator2 = new DocIterator(document); docIterator2.hasNext();) {
            Element element = docIterator2.nextElement();

            if (element instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet) element;
                continue;
            }

            // Elements are scaled only when the current worksheet has a scale set.
            if (worksheet != null && worksheet.hasScale()) {
                element.scale(worksheet, worksheet.getScale());
            }
        }

        AssertDocBody.check(document);
    }

    /**
     * Do any font fallback for glyphs that don't exist in the fonts.
     *
     * @param elem element to possibly change font name on.
     */
    private void applyFontFallback(Element elem) {
        // Only text that comes after some character run is checked; the run's font is replaced
        // when the text metrics pick a different font for this text.
        if (!(elem instanceof ElementText) || currentChar == null)
            return;
        String charFontName = currentChar.getFontName();
        String fontname = docState.getTextMetrics().substituteText(charFontName, ((ElementText) elem).getText());
        if (fontname.equals(charFontName))
            return;

        // The run itself is changed, so later text formatted by the same run also uses the new
        // font.
        currentChar.setFontName(fontname);
    }

    /**
     * if the last elem in the cell is a nested table and the previous is an empty paragraph, make that paragraph
     * hidden.
     *
     * @param elem the element to check.
     */
    private void fixCellParagraph(Element elem) {
        // The check is on the cell's last element being a paragraph that directly follows a table;
        // e.g. a body of paragraph, table, empty paragraph hides the final paragraph, while table,
        // paragraph with text is left alone.
        if (!(elem instanceof ElementCell))
            return;

        ListBody destCellBody = ((ElementCell) elem).getBody();

        if (destCellBody.size() < 2 || !(destCellBody.last() instanceof ElementPara)
                || !(destCellBody.get(destCellBody.size() - 2) instanceof ElementTable))
            return;

        ElementPara para = (ElementPara) destCellBody.last();

        if (para.isEmpty())
            para.setHidden(true);
    }

    /**
     * Once all the widths and graphics are fixed, we now do layout. This includes setting the base line, list numbers, etc. etc.
     */
    void layoutPages(boolean horzPageBreaks) {
        // Horizontal splitting runs only when asked; splitTablesForPage also returns at once
        // unless the header is Excel format and the report is page based.
        if (horzPageBreaks)
            splitTablesForPage();

        layout.completeLayout();

        // sectOn is the section for the current page and sectNext the latest section seen; a page
        // break, or a section that starts a page, promotes sectNext to sectOn.
        ElementSection sectOn = document.getHeader().getSection();
        ElementSection sectNext = sectOn;
        int pageOn = 1;
        // Running list counters, looked up by list id, carried from paragraph to paragraph so
        // numbering continues across the document.
        HashMap<Integer, FieldLayout.NumberState> listNumbers = new HashMap<Integer, FieldLayout.NumberState>();

        DocIterator docIterator = new DocIterator(document);
        while (docIterator.hasNext()) {
            Element elementInDocument = docIterator.nextElement();

            // Page counting happens only inside this block, so with info logging off pageOn and
            // sectOn stay at their start values; both are used only for these warnings.
            if (log.isInfoEnabled()) {
                if (elementInDocument instanceof ElementPosition) {
                    ElementPosition pos = (ElementPosition) elementInDocument;
                    // Anchors outside the page rectangle of the current section are reported;
                    // display and absolute elements are then checked for their far edges as well.
                    if (pos.getX() < 0 || pos.getY() < 0
                            || pos.getX() > sectOn.getPageWidth().getValue() || pos.getY() > sectOn.getPageHeight().getValue())
                        log.warn("Object " + pos + " is off page " + pageOn + " anchored at ["
                                + pos.getX() + "," + pos.getY() + "]");

                    if (elementInDocument instanceof ElementDisplay) {
                        ElementDisplay disp = (ElementDisplay) elementInDocument;
                        if (disp.getX() + disp.getDisplayWidth() > sectOn.getPageWidth().getValue())
                            log.warn("Object " + pos + " is off page " + pageOn + " right edge at ["
                                    + disp.getX() + disp.getDisplayWidth() + "]");
                    }
                    if (elementInDocument instanceof ElementAbsPosition) {
                        ElementAbsPosition abs = (ElementAbsPosition) elementInDocument;
                        if (abs.getX() + abs.getWidth() > sectOn.getPageWidth().getValue() || abs.getY() + abs.getHeight() > sectOn.getPageHeight().getValue())
                            log.warn("Object " + pos + " is off page " + pageOn + " lower right edge at ["
                                    + abs.getX() + abs.getWidth() + "," + abs.getY() + abs.getHeight() + "]");
                    }
                }


                if (elementInDocument instanceof ElementBreak)
                    if (((ElementBreak) elementInDocument).isPageBreak()) {
                        pageOn++;
                        sectOn = sectNext;
                    }
                if (elementInDocument instanceof ElementSection) {
                    sectNext = (ElementSection) elementInDocument;
                    // A section whose startPage result is positive begins a new page.
                    if (sectNext.startPage(pageOn, sectNext) > 0) {
                        pageOn++;
                        sectOn = sectNext;
                    }
                }
            }

            if (!(elementInDocument instanceof ElementPara))
                continue;

            ElementPara paraOn = (ElementPara) elementInDocument;
            // The baseline starts at the paragraph's top plus its ascent; e.g. a top of 1000 and
            // an ascent of 240 give 1240.
            int baseline = paraOn.getLocation().y + paraOn.getAscent();

            // Each line gets the baseline found so far. A character run with a baseline shift followed by a
            // display element resets the baseline to that element.
            ElementLine lineOn = paraOn;
            net.evsavo.document.element.ElementChar runPropsOn = null;
            for (Element elementInParagraph : paraOn.getBody()) {
                // Each line marker closes the previous line, giving it the baseline reached so
                // far; the paragraph itself stands for the first line.
                if (elementInParagraph instanceof ElementLine) {
                    if (lineOn != null)
                        lineOn.setBaseline(baseline);

                    lineOn = (ElementLine) elementInParagraph;
                    continue;
                }

                // 3 is the type of a character run
                if (elementInParagraph.getType() == 3) {
                    runPropsOn = (net.evsavo.document.element.ElementChar) elementInParagraph;
                    continue;
                }

                // The new baseline is not reset at the next line, so it carries over to every
                // later line of this paragraph.
                if (elementInParagraph instanceof ElementDisplay && runPropsOn != null)
                    if (runPropsOn.hasBaselineShift())
                        baseline = ((ElementDisplay) elementInParagraph).getY();
            }

            // The last open line is closed after the loop, since no later line marker does it.
            if (lineOn != null)
                lineOn.setBaseline(baseline);

            // List paragraphs without a bullet get one formatted from the running counters; a
            // paragraph that already has a bullet is skipped and does not advance the counters.
            if (paraOn.getParaProps().isList() && paraOn.getBullet() == null) {
                FieldLayout.updateListNumbers(document.getHeader(), paraOn, listNumbers);

                int listIndex = paraOn.getParaProps().getListRef().getListId();
                // The list is found by its list id and the sublist by the same id plus the
                // paragraph's list level; the numbers come from the counter state stored under the
                // list's own id.
                ParaList paraList = document.getHeader().getParaList(paraOn.getParaProps().getListRef().getListId());
                ParaSubList list = document.getHeader().getParaSubList(listIndex, paraOn.getParaProps().getListLevel());
                int[] numbers = listNumbers.get(paraList.getId()).getNumbers();
                String bullet = list.formatBullet(numbers, true, paraOn.getParaProps().getNumberingStyle());
                paraOn.setBullet(bullet);
            }

        }

        AssertDocBody.check(document);
    }


    /**
     * Remove trailing paragraphs as set by the report.trim property.
     */
    private void trimEnd() {
        /** 0 none, 1 end.whitespace, 2 end.blank */
        int trimMode = 0;
        // The report.trim value must match exactly; any other value, or none, leaves the body
        // untouched.
        String str = EvsavoWrapper.getProperty("report.trim");
        if (str != null) {
            if (str.equals("end.whitespace"))
                trimMode = 1;
            else if (str.equals("end.blank"))
                trimMode = 2;
        }

        if (trimMode <= 0)
            return;

        ListBody body = document.getBody();
        // At least one body element is always kept; empty paragraphs, sections and import ends are
        // removed from the end in either trim mode.
        while (body.size() > 1) {
            Element elem = body.last();
            if ((elem instanceof ElementPara && ((ElementPara) elem).isEmpty())
                    || (elem instanceof ElementSection) || (elem instanceof ElementImportEnd)) {
                body.removeLast();
                continue;
            }

            // Only end.blank mode goes on to look at a trailing paragraph that has content.
            if (trimMode == 1 || trimMode < 2 || !(elem instanceof ElementPara))
                return;
            ListBody paraBody = ((ElementPara) elem).getBody();
            // Such a paragraph is removed only when it is a character run plus one text that is
            // blank after trimming, e.g. a run followed by three spaces; anything else ends the
            // trim.
            if (paraBody.size() != 2 || !(paraBody.first() instanceof net.evsavo.document.element.ElementChar)
                    || !(paraBody.last() instanceof ElementText))
                return;
            String text = ((ElementText) paraBody.last()).getText().trim();
            if (text.trim().length() != 0)
                return;

            Diagnostics.trap();
            body.removeLast();
        }
    }

    /**
     * Set the header rows of each worksheet's table.
     */
    private void applyHeaderRows() {
        // indexSheet counts worksheets seen so far, starting at -1 so the first worksheet is index
        // 0; each table takes the header rows the workbook holds for the worksheet before it.
        ElementWorksheet sheetOn = null;
        int indexSheet = -1;
        Iterator iterator = document.getBody().iterator();
        while (iterator.hasNext()) {
            Element elem = (Element) iterator.next();

            if (elem instanceof ElementWorksheet) {
                indexSheet++;
                continue;
            }

            if (!(elem instanceof ElementTable))
                continue;

            // A table that comes before any worksheet is looked up with index -1.
            int[] headerRowIndices = document.getHeader().getWorkbook().getHeaderRows(indexSheet);

            if (null == headerRowIndices)
                continue;

            ElementTable table = (ElementTable) elem;
            // the table may have fewer rows than the header rows asked for
            headerRowIndices[0] = Math.min(headerRowIndices[0], table.getRowCount() - 1);
            headerRowIndices[1] = Math.min(headerRowIndices[1], table.getRowCount() - 1);
            table.getProperties().setHeaderRows(headerRowIndices);
        }

    }


    /**
     * Remove the worksheets (and their tables) that are hidden or not selectable, depending on the hidden mode.
     * Then, unless the hidden mode excludes it, set the column widths of each worksheet from its table, the
     * frozen pane and the print area.
     */
    private void applyHiddenSheets() {
        // A worksheet is removed when it is hidden and the 2 bit of the hidden mode is clear, or
        // when it is not selectable and the 1 bit is clear; the element right after it, taken as
        // its table, is removed too.
        for (Iterator it = document.getBody().iterator(); it.hasNext(); ) {
            Element elem = (Element) it.next();
            if (!(elem instanceof ElementWorksheet))
                continue;
            ElementWorksheet sheet = (ElementWorksheet) elem;

            if ((sheet.isHidden() && (docState.getReport().getHiddenMode() & 2) == 0)
                    || (!sheet.getSelectable().getValue() && (docState.getReport().getHiddenMode() & 1) == 0)) {
                Diagnostics.trapIf(sheet.isHidden());
                Diagnostics.trapIf(!sheet.getSelectable().getValue());
                Diagnostics.trap();
                it.remove();        // worksheet
                // The check covers a worksheet that is the last element of the body.
                if (it.hasNext()) {
                    it.next();
                    it.remove();    // table
                }
            }
        }

        // Unless the 4 bit of the hidden mode is set, column widths are recalculated for every
        // table left after removal.
        if ((docState.getReport().getHiddenMode() & 4) == 0) {
            ElementWorksheet sheetOn = null;
            // indexSheet is counted over the sheets that remain after removal, and that index is
            // used for the print area lookup.
            int indexSheet = -1;
            Iterator iterator = document.getBody().iterator();
            while (iterator.hasNext()) {
                Element elem = (Element) iterator.next();

                if (elem instanceof ElementWorksheet) {
                    sheetOn = (ElementWorksheet) elem;
                    indexSheet++;
                    continue;
                }

                if (!(elem instanceof ElementTable)) {
                    Diagnostics.trapIf(!(elem instanceof ElementBreak));
                    continue;
                }

                ElementTable table = (ElementTable) elem;
                CellRefs.CellRef[] printRange = null;

                // With the 8 bit clear, the sheet's print area defined name is parsed; a result
                // that is not exactly two cell references is dropped.
                if ((docState.getReport().getHiddenMode() & 8) == 0) {
                    ElementWorkbook.DefinedName dn = document.getHeader().getWorkbook().getDefinedName("_xlnm.Print_Area", indexSheet);
                    if (null != dn) {
                        printRange = ExcelTableWriter.parseRange(dn.getFormula());
                        if (printRange.length != 2)
                            printRange = null;
                    }
                }

                // With a pane, the split counts and the offset of the top-left cell past the split
                // are passed for rows and then columns; e.g. a y split of 2 with top-left row 10
                // gives 2 and 8.
                ElementWorksheet.SheetView.Pane pane = sheetOn.getSheetView() == null ? null : sheetOn.getSheetView().pane;
                ElementWorksheet.ColWidth[] colWidths;
                if (pane != null) {
                    CellRefs.CellRef topLeftCell = sheetOn.getSheetView().pane.getTopLeftCell();
                    colWidths = table.calcColumnWidths((int) pane.getYSplit(), topLeftCell.getRow().getIndex() - (int) pane.getYSplit(),
                            (int) pane.getXSplit(), topLeftCell.getColumn().getIndex() - (int) pane.getXSplit(),
                            sheetOn.getColWidths(), printRange);
                } else
                    colWidths = table.calcColumnWidths(0, 0, 0, 0, sheetOn.getColWidths(), printRange);
                // The calculated widths replace the worksheet's own column widths.
                sheetOn.setColWidths(colWidths);
            }
        }
    }


    /**
     * Remove blank rows/columns at the end of each table, as set by the report.trim property.
     */
    private void trimTableEdges() {
        /** 0 none, 1 end.whitespace, 2 end.blank */
        int trimMode = 0;
        // Same property and mode values as trimEnd; end.blank mode passes true to the blank checks
        // below.
        String str = EvsavoWrapper.getProperty("report.trim");
        if (str != null) {
            if (str.equals("end.whitespace"))
                trimMode = 1;
            else if (str.equals("end.blank"))
                trimMode = 2;
        }

        if (trimMode == 0)
            return;

        // Only tables that sit directly in the body are trimmed.
        for (Iterator iterator = document.getBody().iterator(); iterator.hasNext(); ) {
            Element elem = (Element) iterator.next();

            if (!(elem instanceof ElementTable))
                continue;

            ElementTable table = (ElementTable) elem;

            // Trailing blank rows are deleted from the bottom up, stopping at the first non-blank
            // row; row 0 is never deleted, so a table keeps at least one row.
            for (int indexRow = table.getRowCount() - 1; indexRow > 0; indexRow--) {
                if (!table.getRow(indexRow).isBlank(trimMode == 2))
                    break;

                table.deleteRows(indexRow, 1);
            }

            // The column count is taken from the widest row, since rows may hold different numbers
            // of columns.
            int numColumns = 0;
            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++)
                numColumns = Math.max(numColumns, table.getRow(indexRow).getColumnCount());

            // Trailing blank columns are removed the same way, always keeping column 0; e.g. five
            // columns with the last two blank leave three.
            for (int indexColumn = numColumns - 1; indexColumn > 0; indexColumn--) {
                if (!table.isColumnBlank(indexColumn, trimMode == 2))
                    break;

                table.deleteColumns(indexColumn, 1);
            }
        }
    }

    /**
     * Write the tag element in various ways - either as text, a field, a content control or a PowerPoint link.
     *
     * @param proc an instance of ProcessReport that it uses to get information about what to process.
     * @param doc the document header.
     * @param chrOn the current character properties.
     * @param di doc iterator
     * @param elem the element that contains tag data to be put in the document
     * @throws TagException Invalid data in the tag. Some tags may only be allowed in certain places or in certain
     *        configurations, thus all throw this exception.
     */
    public static void writeTag(ProcessReport proc, DocHeader doc, net.evsavo.document.element.ElementChar chrOn,
                                DocIterator di, Element elem) throws TagException {
        // The tag is the element itself when it is a BaseTag, or the tag held by an element with a
        // tag not yet handled; elements with neither are left as they are.
        BaseTag tagOn = elem instanceof BaseTag ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag && !((IElementWithTag) elem).isTagHandled())
            tagOn = ((IElementWithTag) elem).getTag();
        if (tagOn == null)
            return;

        // Pictures are kept as objects only when the output is the same OpenXML format; fields are
        // used only for a DOCX template going to Word output.
        boolean writeAsObject = (proc.isSameOpenXml() && elem instanceof ElementPict);
        boolean fieldsOk = proc.isTemplateTypeDOCX() && proc.isReportTypeWord();

        String encode;
        // For PowerPoint output with tag writing 1, or 2 when not writing as an object, the tag is
        // replaced by a link whose address is the encoded tag text, then the tag's display text
        // and a link end are inserted.
        if (proc.isReportTypePpt() && (proc.getWriteTags() == 1
                || (proc.getWriteTags() == 2 && !writeAsObject))) {
            encode = "wrdp://" + tagOn.toText();
            encode = EvsavoWrapper.encodeURLforPPT(encode);

            elem = new ElementLink(encode, 0);
            di.replace(elem);
            di.insert(new ElementText(tagOn.toDisplay(3)));
            di.insert(new ElementLinkEnd());
        } else if (proc.getWriteTags() == 0 || (!proc.isSameOpenXml() && !fieldsOk))
            // we have to use our own format
            di.replace(new ElementText(tagOn.toText()));
        else if (proc.getWriteTags() == 3 && proc.getReportType() == 8) {
            // Tag writing 3 with report type 8 replaces a bare tag with a content control tag; an
            // element that carries its own tag stays in place.
            if (!(elem instanceof IElementWithTag))
                di.replace(new ElementContentControlTag(tagOn));
        } else if (writeAsObject)
            tagOn.setData(elem);
        else if (fieldsOk) {
            // Field output goes through writeFieldTag, which may also wrap the field in a new
            // paragraph.
            writeFieldTag(doc, chrOn, di, elem, tagOn);
        } else
            di.replace(new ElementText(tagOn.toText()));
    }

    /**
     * Write the XML tag as a field so that it can be manipulated.
     */
    private static void writeFieldTag(DocHeader doc, net.evsavo.document.element.ElementChar chrOn, DocIterator di, Element originalTag,
                                      BaseTag tagOn) throws TagException {
        // Each double quote is escaped with a backslash so the tag text can sit inside the quoted
        // field argument; ind is moved past the inserted backslash so the same quote is not found
        // again. E.g. name="a" becomes name=\"a\".
        StringBuilder buf = new StringBuilder(tagOn.toText());
        for (int ind = 0; ind < buf.length(); ind++) {
            if (buf.charAt(ind) == '"') {
                buf.insert(ind, "\\");
                ind++;
            }
        }
        // The field code carries the escaped tag text in quotes, while the field result shows the
        // tag's display text.
        String fldStr = "AUTOTEXTLIST \\t \"" + buf.toString() + "\"";
        String rsltStr = tagOn.toDisplay(0);
        // Only the first element returned by ElementField.create is used.
        Element convertedTag = ElementField.create(doc, chrOn, true, fldStr, new ElementText(rsltStr))[0];

        if (!ignoreTagColors && convertedTag instanceof ElementFieldTag)
            applyTagColor(chrOn, tagOn, (ElementFieldTag) convertedTag);

        // must put this in a paragraph
        boolean originalTagInPara = originalTag.getParent() != null && originalTag.getParent() instanceof ElementPara;
        // a content control of type 2 counts as a paragraph too
        if (!originalTagInPara) {
            Element p = originalTag.getParent();
            if (p != null && p instanceof ElementContentControl) {
                ElementContentControl c = (ElementContentControl) p;
                if (c.getControlType() == 2)
                    originalTagInPara = true;
            }
        }
        // Otherwise the tag is replaced by a new paragraph holding a copy of the current character
        // run followed by the field.
        if (!originalTagInPara) {
            ElementPara newTagPara = new ElementPara();
            newTagPara.getBody().insertAt(0, new ElementChar(chrOn));
            newTagPara.getBody().insertAt(1, convertedTag);
            ElementPara paraOn = newTagPara;
            di.replace(paraOn);
        } else
            di.replace(convertedTag);
    }

    /**
     * Apply text color based on tag type to displayed section of tag as field.
     *
     * @param chrOn the basic character properties.
     * @param tagOn the tag to base the color on.
     * @param convertedTag the resulting field tag to apply the color to.
     */
    private static void applyTagColor(net.evsavo.document.element.ElementChar chrOn, BaseTag tagOn, ElementFieldTag convertedTag) {
        // The color comes from the tag attributes for the tag's XML type; black means the field is
        // left uncolored.
        TagAttributes ta = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tagOn.getXmlType());
        if (!ta.getColor().equals(RgbColor.BLACK)) {
            ElementFieldTag field = convertedTag;

            // Only a result made of a single text is recolored. For text longer than two
            // characters, the first and last characters keep the base run and the middle gets a
            // colored copy; e.g. [tag] becomes base run, [, colored run, tag, base run, ].
            if (field.getBody().size() == 1 && field.getBody().first() instanceof ElementText) {
                ElementText elemText = (ElementText) field.getBody().first();
                String text = elemText.getText();
                if (text.length() > 2) {
                    field.getBody().insertAt(0, new ElementText(text.substring(0, 1)));
                    ElementChar before = new ElementChar(chrOn);
                    before.setColor(new ColorProperty(ta.getColor()));
                    field.getBody().insertAt(1, before);
                    field.getBody().append(new ElementChar(chrOn));
                    field.getBody().append(new ElementText(text.substring(text.length() - 1)));
                    elemText.setText(text.substring(1, text.length() - 1));
                }
                // A base run is always put at the very front, so a result of two or fewer
                // characters is uncolored but still formatted like the surrounding text.
                field.getBody().insertAt(0, new ElementChar(chrOn));
            }
        }
    }

    /**
     * Split tables that are too wide for the page horizontally. Rows should not be split between pages.
     */
    private void splitTablesForPage() {
        // Only Excel-format documents in a page-based report are split.
        if (!docState.getDocHeader().isExcelFormat() || !docState.getReport().isPageBasedReport())
            return;

        AssertDocBody.check(document);
        ElementWorksheet sheetOn = null;
        // A ListIterator is used so the table pages are added right after the table being split;
        // the iterator then continues after them, so the pages are not split again.
        ListIterator<Element> li = document.getBody().listIterator();
        while (li.hasNext()) {
            Element elem = li.next();

            if (elem instanceof ElementWorksheet) {
                sheetOn = (ElementWorksheet) elem;
                continue;
            }
            if (!(elem instanceof ElementTable))
                continue;

            ElementTable table = (ElementTable) elem;
            // Each table is measured against the text width of the latest worksheet before it.
            int textWidth = sheetOn.getTextWidth();

            // only split tables wider than the text width
            if (table.getProperties().getTotalWidth() >= textWidth && table.getRowCount() != 0) {

                // the first column always goes on the page, even if it is too wide
                int indexColBreak = 0;
                int tableLeftWidth = 0;
                // Columns are taken from the left while the running width stays within the text
                // width, and column 0 is always taken; indexColBreak ends at the first column that
                // does not fit. E.g. a text width of 9000 and columns of 4000, 4000 and 3000 break
                // at column 2 after 8000.
                for (int colOn = 0; colOn < table.getColumnCount() && (colOn == 0 || (tableLeftWidth + table.getColumn(colOn).getWidth() <= textWidth));
                     tableLeftWidth += table.getColumn(colOn).getWidth(), colOn++, indexColBreak++);

                // If every column fits, there is nothing to split.
                if (indexColBreak == table.getColumnCount())
                    continue;

                // The column list is captured before any page is copied out, so the offsets below
                // use the original column widths and positions.
                ArrayList<ColumnInfo> colWidths = new ArrayList(table.getColumns());

                // adjustRow is the total width of all columns left of the current page; each
                // page's contents are shifted left by it so the page starts at x 0.
                int adjustRow = 0;
                for (int index = 0; index < indexColBreak; index++)
                    adjustRow += colWidths.get(index).getWidth();

                // startAdjust is the original index of the first column on the current page.
                int startAdjust = indexColBreak;

                ArrayList<ElementTable> tablePages = new ArrayList<ElementTable>();
                for (; table.getColumnCount() > indexColBreak; ) {
                    // If the remaining columns of every row are empty, don't create another page.
                    boolean allRowsEnded = true;
                    // Rows with no column at the break are skipped; any row with a non-blank cell
                    // from the break column on means another page is needed.
                    for (int index = 0; index < table.getRowCount(); index++) {
                        ElementRow row = table.getRow(index);
                        if (row.getColumnCount() <= indexColBreak)
                            continue;
                        boolean allEmpty = true;
                        for (int cellIndex = row.getCellIndex(indexColBreak); cellIndex < row.getCellCount(); cellIndex++) {
                            if (!row.getCell(cellIndex).isBlank(true)) {
                                allEmpty = false;
                                break;
                            }
                        }
                        if (allEmpty)
                            continue;
                        allRowsEnded = false;
                        break;
                    }

                    if (allRowsEnded)
                        break;

                    int numCols = 0;
                    // Columns for this page are packed the same way as the first page, starting at
                    // indexColBreak and always taking at least one column.
                    for (int colOn = indexColBreak, pageWidth = 0; colOn < table.getColumnCount() && (colOn == indexColBreak || (pageWidth + table.getColumn(colOn).getWidth() <= textWidth));
                             pageWidth += table.getColumn(colOn).getWidth(), colOn++, numCols++);

                    ElementTable nextTable = table.copyColumns(indexColBreak, numCols);

                    // clear the bounds of the rows that have cells
                    for (int rowIndex = 0; rowIndex < nextTable.getRowCount(); rowIndex++) {
                        ElementRow row = nextTable.getRow(rowIndex);
                        if (row.getCellCount() > 0)
                            row.getRowProps().setBounds((RectangleInt) null);
                    }

                    tableLeftWidth = 0;
                    for (int index1 = 0; index1 < nextTable.getColumnCount(); index1++)
                        tableLeftWidth += nextTable.getColumn(index1).getWidth();

                    // The copy's total width is the sum of its columns, and a preferred width of
                    // type d is set to the same value.
                    nextTable.getProperties().setTotalWidth(tableLeftWidth);
                    if (nextTable.getProperties().preferredWidth.getType() == 'd')
                        nextTable.getProperties().setPreferredWidth('d', tableLeftWidth);

                    // shift everything left by the width of the columns before this page
                    DocIterator di = new DocIterator(nextTable, null, 0);
                    while (di.hasNext()) {
                        Element element = di.nextElement();
                        if (element instanceof ElementPosition) {
                            ElementPosition pos = (ElementPosition) element;
                            // Positions, paragraph locations and cell locations all move by the
                            // same amount; e.g. with 8000 of columns before this page, a cell at x
                            // 8500 moves to 500.
                            pos.setX(pos.getX() - adjustRow);
                        } else if (element instanceof ElementPara) {
                            ElementPara para = (ElementPara) element;
                            para.getLocation().x -= adjustRow;
                        } else if (element instanceof ElementCell) {
                            ElementCell cell = (ElementCell) element;
                            if (cell.getLocation() != null)
                                cell.getLocation().x -= adjustRow;
                            if (cell.getContentLocation() != null)
                                cell.getContentLocation().x -= adjustRow;
                        } else if (element instanceof ElementRow) {
                            ElementRow row = (ElementRow) element;
                        }
                    }

                    tablePages.add(nextTable);
                    // After each page the offset grows by the original widths of that page's
                    // columns, read from the captured list.
                    for (int index1 = startAdjust; index1 < startAdjust + numCols; index1++)
                        adjustRow += colWidths.get(index1).getWidth();

                    startAdjust += numCols;
                }

                // All rows of the source table lose their bounds, and its total width is
                // recalculated from the columns it has now.
                for (int index = 0; index < table.getRowCount(); index++) {
                    ElementRow row = table.getRow(index);
                    row.getRowProps().setBounds((RectangleInt) null);
                }

                tableLeftWidth = 0;
                for (int index1 = 0; index1 < table.getColumnCount(); index1++)
                    tableLeftWidth += table.getColumn(index1).getWidth();
                table.getProperties().setTotalWidth(tableLeftWidth);
                if (table.getProperties().getPreferredWidth().getType() == 'd')
                    table.getProperties().setPreferredWidth('d', tableLeftWidth);

                // With grid lines shown, the pages simply follow the table; otherwise rows are
                // copied in at break rows first, and then the pages are linked.
                if (sheetOn.getShowGridLines().getValue())
                    linkTablePages(table, li, tablePages);
                else {
                    // at each row with break type 1 or 2, copy the rows so far from each page into the table
                    Diagnostics.trap();
                    int numRows = 0;
                    for (int rowOn = 0; rowOn < table.getRowCount(); rowOn++) {
                        ElementRow row = table.getRow(rowOn);
                        numRows++;
                        // numRows counts rows since the last break of type 1 or 2; at such a row
                        // the first numRows rows of each page are copied and inserted after it,
                        // and rowOn skips past the inserted rows.
                        if (row.getBreakType() == 1 || row.getBreakType() == 2) {
                            for (ElementTable tbl : tablePages) {
                                tbl = tbl.copyRows(0, numRows);
                                table.insertRows(rowOn + 1, tbl);
                                rowOn += numRows;
                            }
                            numRows = 0;
                        }
                    }

                    linkTablePages(table, li, tablePages);
                }
            }
        }
        AssertDocBody.check(document);
    }

    /**
     * All the non-empty tables in tablePages are added after tablePrev, each after a page break, and linked in order.
     *
     * @param tablePrev   the table the first of tablePages follows.
     * @param li        the main iterator; the breaks and tables are added at its current position.
     * @param tablePages one ElementTable for each page, left to right.
     */
    private static void linkTablePages(ElementTable tablePrev, ListIterator<Element> li, ArrayList<ElementTable> tablePages) {
        // Empty pages are skipped; each page goes into the body after a new break, at the
        // iterator's position, and into the element chain right after the previous table, so pages
        // keep left-to-right order in both.
        for (ElementTable tbl : tablePages) {
            if (tbl.getRowCount() == 0)
                continue;

            li.add(new ElementBreak(2));
            li.add(tbl);
            // The old successor of tablePrev is read before tablePrev is repointed, so the new
            // page takes over that successor.
            tbl.setPrevious((Element) tablePrev);
            tbl.setNext((Element) tablePrev.getNext());
            if (tablePrev.getNext() != null)
                tablePrev.getNext().setPrevious((Element) tbl);
            tablePrev.setNext((Element) tbl);
            tablePrev = tbl;
        }
    }

    /**
     * Measure width of text.
     *
     * @param textChar how the text is to be formatted - mostly font.
     * @param text     the text to measure.
     * @return [0] width of the widest part between separator characters in twips, [1] width of the whole text in twips.
     */
    @Override
    public int[] measureText(ElementChar textChar, String text) throws IOException, OutputLimitationException {
        // Both results start at 0; a null run or text, or empty text, returns that pair unchanged.
        int[] rtn = new int[2];
        rtn[0] = rtn[1] = 0;

        if (textChar == null || text == null) {
            Diagnostics.trapIf(!StringUtil.isNullOrEmpty(text));
            return rtn;
        }

        int lenText = text.length();

        if (0 == lenText)
            return rtn;

        // measure curly quotes as straight quotes
        text = text.replace('\u2018', '\''); // single quote left
        text = text.replace('\u2019', '\'');    // single quote  right
        text = text.replace('\u201c', '"'); // double quote left
        text = text.replace('\u201d', '"');    // double quote right

        int fontSize = textChar.getFontSize();
        String fontName = textChar.getFontName();

        // match the font adjustments the report makes
        if (docState.getReport() != null) {
            fontName = docState.getReport().adjustFontName(docState.getDocHeader(), fontName);
            fontSize = docState.getReport().adjustFontSize(fontSize);
        }

        // rtn[1] is the width of the full text, separators included.
        rtn[1] = measureLine(textChar, text, fontSize, fontName);

        // Characters for which StringUtil.isWideChar is true act as separators; leading ones are
        // skipped, then each span between separators is measured and the widest kept in rtn[0].
        int indStart = 0;
        while (indStart < text.length() && StringUtil.isWideChar(text.charAt(indStart)))
            indStart++;

        int indEnd = indStart;
        // For text aaSbbbSc, where S is a separator, the spans aa, bbb and c are measured, and
        // rtn[0] is the largest of the three widths.
        while (indEnd < text.length()) {
            if (!StringUtil.isWideChar(text.charAt(indEnd))) {
                indEnd++;
                continue;
            }

            String subText = text.substring(indStart, indEnd);
            int width = measureLine(textChar, subText, fontSize, fontName);
            rtn[0] = Math.max(rtn[0], width);

            // Runs of consecutive separators are skipped together, so no empty span is measured
            // inside the text.
            indStart = indEnd + 1;
            while (indStart < text.length() && StringUtil.isWideChar(text.charAt(indStart)))
                indStart++;
            indEnd = indStart;
        }

        // indStart stays 0 only when no separator was found, because every separator moves it past
        // itself.
        if (indStart == 0) {
            // no separators - the whole text is one part
            rtn[0] = rtn[1];
            return rtn;
        }

        // The span after the last separator is measured here; it is empty, and measures 0, when
        // the text ends in a separator.
        String subText = text.substring(indStart, text.length());
        int width = measureLine(textChar, subText, fontSize, fontName);
        rtn[0] = Math.max(rtn[0], width);

        return rtn;
    }

    /**
     * Measure width of text all of which has same formatting.
     *
     * @param textChar how the text is to be formatted (or null to pick up default formatting) - mostly font.
     * @param text     the text to measure.
     * @param fontSize font size in points
     * @param fontName font name
     * @return width in twips.
     */
    private int measureLine(net.evsavo.document.element.ElementChar textChar, String text, int fontSize, String fontName)
            throws IOException, OutputLimitationException {
        // Empty or null text measures 0 without touching the line breaker.
        if (text == null || text.length() == 0)
            return 0;

        // Without a run, the document header's default character properties are used.
        if (null == textChar) {
            Diagnostics.trap();
            textChar = docState.getDocHeader().getChrProps();
        }

        LineBreaker formatter = docState.getTextMetrics().getLayout();
        // The font family comes from the header's font table, with 4 when the font name is not
        // found there.
        FontAttributes fontAttributes = docState.getDocHeader().findFontByName(fontName);
        FontNameResolver fontCalculator = new FontNameResolver(docState);

        // The name actually measured is resolved from the run by FontNameResolver, while the
        // fontName argument only selects the family; the size is used as given.
        String finalFontName = fontCalculator.resolve(textChar);

        int fontfamily = (fontAttributes != null) ? fontAttributes.getFamily() : 4;
        ArrayList<TextRuns.TextRunItem> arrItems = new ArrayList<TextRuns.TextRunItem>();
        arrItems.add(new TextRuns.FontFormatItem(textChar.isBold(), textChar.isItalic(), textChar.getUnderline(), textChar.isStrikeout(), textChar.getVertAlign(),
                textChar.getCaps(), finalFontName, fontSize, fontfamily, textChar.getCharSpacing()));
        arrItems.add(new TextRuns.TextItem(text));
        // The shared line breaker is loaded with one format item and one text item, then broken
        // with no width limit; the width in points is turned into twips and 11 is added, e.g. 50
        // points gives 1011.
        formatter.setItems(arrItems);

        // points to twips
        return (int) ( formatter.breakLine(Integer.MAX_VALUE, false, false).getWidth() * 20.0) + 11;
    }

    /**
     * Class-wide logger used by the constructor, prepare and layoutPages.
     */
    private static Logger log = Logger.getLogger(ReportPreparer.class);
}
