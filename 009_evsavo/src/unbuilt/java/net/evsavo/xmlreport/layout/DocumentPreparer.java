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
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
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
import net.evsavo.document.element.table.ColumnAutoWidth;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.TableFormulaEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.TextLayout2;
import net.evsavo.xmlreport.TextRunModel;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Preparation step to run after the full document body and header have been read and before
 * lines are formatted.
 * <p/>
 * This includes trimming the report end, preparing Excel worksheets, writing out tags, computing
 * column widths for tables, splitting wide tables by page and positioning paragraph lines.
 */
public class DocumentPreparer implements DocumentHandler {

    private Document document;
    private LayoutContext context;
    private TocIndexer output;
    private ElementChar currentChar;

    private boolean checkGlyphs = true;
    private static boolean glyphWarningShown = false;

    private static boolean ignoreTagColors = false;

    private static Logger log = Logger.getLogger(DocumentPreparer.class);

    static {
        // Read once when the class loads, so the setting applies to every preparer in the process.
        // Only the exact value "true", in any case, turns tag coloring off.
        String val = EvsavoReports.getProperty("ignore.tag.colors", "false").toLowerCase();
        if ((val != null) && (val.equals("true")))
            ignoreTagColors = true;
    }


    /**
     * Create a preparer for a document.
     *
     * @param doc    the document to pre-process.
     * @param layout the layout context for this document.
     */
    public DocumentPreparer(Document doc, LayoutContext layout) {
        super();

        document = doc;
        context = layout;

        // See if we need to skip the glyph check.
        String value = EvsavoWrapper.getProperty("check.for.glyphs");
        // The check accepts "off" in any case and with surrounding spaces. Any other value leaves
        // glyph checking on.
        if (value != null && value.toLowerCase().trim().equals("off")) {
            checkGlyphs = false;
            // The flag is static, so the notice is logged once per process, not once per document.
            if (!glyphWarningShown) {
                glyphWarningShown = true;
                log.info("check.for.glyphs turned off. Fonts will not be checked to verify they have the necessary glyphs.");
            }
        }
    }


    /**
     * Return the TocIndexer that was used by the DocumentPreparer.
     * <p/>
     * This method will always return <code>null</code> until after the preparer is executed (i.e.,
     * you have called the {@link #process()} method.
     *
     * @return the TocIndexer used by this preparer (<code>null</code> is this preparer hasn't been
     * executed yet).
     */
    public TocIndexer getOutput() {
        return output;
    }


    /**
     * Process the document assigned to this DocumentPreparer instance. This method has to be called
     * before linking/organizing lines.
     *
     * @throws IOException                   if one occurs.
     * @throws OutputLimitationException     if one occurs.
     * @throws TagException                  if one occurs.
     * @throws WordMLException               if one occurs.
     */
    void process() throws IOException, OutputLimitationException, TagException, WordMLException {
        // The Excel steps run before the tag walk below. Clamping runs while every worksheet is
        // still in the body, so worksheetIndex there counts all sheets.
        trimReportEnds();
        if (document.getHeader().isExcel())
            clampTableRanges();
        // Report type 9 keeps its hidden worksheets. Every other Excel report drops them as the
        // hidden mode directs.
        if (document.getHeader().isExcel() && context.getReport().getReportType() != 9)
            removeHiddenSheets();
        if (document.getHeader().isExcel())
            trimTableEdges();

        output = new TocIndexer(context);

        List<ElementTextbox> textboxes = new ArrayList<ElementTextbox>();

        // currentChar follows the most recent char element in document order. It keeps its last
        // value after this walk and is passed to layoutColumns further down.
        DocIterator iterator = new DocIterator(document);
        while (iterator.hasNext()) {
            Element element = iterator.nextElement();
            if (element instanceof ElementChar)
                currentChar = (ElementChar) element;

            // When the element is a tag, it can be replaced in place here. The steps below still
            // receive the local element reference.
            insertTagOutput(context.getReport(), context.getHeader(), currentChar, iterator, element);

            Document.insertPdfElement(iterator, element);
            fixCellTrailingPara(element);

            if (checkGlyphs)
                replaceFontText(element);

            if (element instanceof ElementTable) {
                ElementTable table = (ElementTable) element;
                table.computeHeaderRows();
                table.updatePositions();
            }

            output.process(element);

            if (element instanceof ElementTextbox)
                textboxes.add((ElementTextbox) element);
        }

        if (document.getHeader().isDocx()) {
            // Any section elements in the body before the first paragraph are folded into the main
            // section and removed. The scan stops at the first paragraph, so later sections stay
            // where they are.
            Iterator<Element> li = document.getBody().iterator();
            while (li.hasNext()) {
                Element element = li.next();
                if (element instanceof ElementPara)
                    break;
                else if (element instanceof ElementSection) {
                    // copy the leading section into the main section and drop it from the body.
                    document.getHeader().getMainSection().copyProperties((ElementSection) element, true);
                    li.remove();
                }
            }
        }

        // now re-merge text runs
        document.mergeTextRuns();

        // fix excel text that contains tags

        // first look for these cells
        List<ElementCell> cellList = new ArrayList<ElementCell>();
        if (context.getReport().isReportTypeExcel() && context.getReport().getWriteTags() != 0) {
            DocIterator docIt = new DocIterator(document);
            while (docIt.hasNext()) {
                Element element = docIt.nextElement();
                if (!(element instanceof ElementCell))
                    continue;
                ElementCell cell = (ElementCell) element;
                // Only cells holding exactly one paragraph are handled, and that paragraph must
                // contain exactly a char element followed by one text element.
                if (cell.getContents().size() != 1 || !(cell.getContents().first() instanceof ElementPara))
                    continue;
                ElementPara para = (ElementPara) cell.getContents().first();
                if (para.getContents().size() != 2 || !(para.getContents().first() instanceof ElementChar) || !(para.getContents().get(1) instanceof ElementText))
                    continue;
                String text = ((ElementText) para.getContents().get(1)).getText();
                if (!text.contains("<wr:") && !text.contains("</wr:"))
                    continue;
                // The cell value is taken from the text as read. Only after that are the tags
                // restored, and text containing "autotag" is left as it is.
                cell.setValue((Object) XlsxOutputBuilder.toCellValue(text));
                // and then convert the tags.
                if (!text.contains("autotag"))
                    text = XlsxOutputBuilder.restoreTags(text);
                cell.setText(text);
                cellList.add(cell);
            }
        }

        // then process them after the walk so the document isn't modified while iterating
        if (context.getReport().isReportTypeExcel() && context.getReport().getWriteTags() != 0) {
            for (ElementCell cell : cellList)
                cell.applyTaggedText();
        }

        // tie together all the linked text boxes
        for (ElementTextbox textbox : textboxes) {
            // A chain id of 0 means the textbox is not linked.
            if (textbox.getLinkChainId() == 0)
                continue;

            // first find the first in the chain
            int linkName = textbox.getLinkChainId();
            ElementTextbox linkBox = null;
            for (ElementTextbox tb : textboxes) {
                if (tb.getId() == linkName) {
                    linkBox = tb;
                    break;
                }
            }
            if (linkBox == null) {
                String s = String.format("Could not find the first textbox (id=%s) in the linked chain.", linkName);
                log.error(s);
                throw new RuntimeException(s);
            }
            // Walk along the chain until reaching a box whose sequence is not lower than this one,
            // or the end of the chain. The textbox is then spliced in right after linkBox, and the
            // neighbours on both sides are updated.
            while ((linkBox.getLinkSequence() < textbox.getLinkSequence()) && (linkBox.getNextLinked() != null))
                linkBox = linkBox.getNextLinked();
            Diagnostics.trapIf(linkBox == null);

            textbox.setNextLinked(linkBox.getNextLinked());
            textbox.setPreviousLinked(linkBox);
            linkBox.setNextLinked(textbox);
            if (textbox.getNextLinked() != null)
                textbox.getNextLinked().setPreviousLinked(textbox);
        }

        // make sure we have unique names.
        Map<String, ElementTextbox> names = new HashMap<String, ElementTextbox>();
        // Generated suffixes start at 1030. The counter is shared by all duplicates, so each new
        // name is numbered higher than the one before. For example, two later copies of "Text Box
        // 1" become "Text Box 1030" and "Text Box 1031" if those names are free.
        int i = 1030;
        for (ElementTextbox textbox : textboxes) {
            if ((textbox.getName() == null) || (textbox.getName().getValue() == null))
                continue;

            if (!names.containsKey(textbox.getName().getValue())) {
                names.put(textbox.getName().getValue(), textbox);
                continue;
            }

            // force the name to be unique.
            String prefix = "Text Box ";
            // Names that already use the "_x0000_s" form keep that prefix. All others get "Text
            // Box ".
            if (textbox.getName().getValue().startsWith("_x0000_s"))
                prefix = "_x0000_s";
            String name;
            while (names.containsKey(name = prefix + i++)) {
                // just keep incrementing.
            }

            textbox.getName().setValue(name);
            names.put(textbox.getName().getValue(), textbox);
            if (textbox.getLinkingElement() != null) {
                // update the link that points to this textbox.
                Diagnostics.trap();
                // The link that targets this textbox is rewritten to the new name, so it still
                // points at the box.
                textbox.getLinkingElement().getHyperlink().setValue("#" + name);
            }
        }

        // calculate the field locations (must be done *after* process calls)
        output.finish();
        output.resolveFields();

        DocIterator dlmIt = new DocIterator(document);
        while (dlmIt.hasNext()) {
            Element element = dlmIt.nextElement();
            if (!(element instanceof ElementTableEnd))
                continue;

            ((ElementTableEnd) element).getTable().layoutColumns(this, document.getHeader().isExcel(),
                    document.getHeader().isExcel() ? 0 : dlmIt.blockSpacing(), currentChar);
        }

        // fit each table to its available width.
        dlmIt = new DocIterator(document);
        while (dlmIt.hasNext()) {
            Element element = dlmIt.nextElement();
            if (!(element instanceof ElementTable))
                continue;
            ElementTable table = (ElementTable) element;
            if (document.getHeader().isExcel()) {
                int indent = 0;
                for (ColumnAutoWidth caw : table.getColumns())
                    indent += caw.getWidth();
                // In Excel the table is fitted to the sum of its column widths, with no upper
                // limit.
                table.fitWidth(indent, Integer.MAX_VALUE);
            } else {
                if (document.getHeader().isPptx()) {
                    // PPTX: no margins.
                    ElementSection sec = dlmIt.getSection();
                    sec.setLeftMargin(0);
                    sec.setRightMargin(0);
                    sec.setTopMargin(0);
                    sec.setBottomMargin(0);
                }

                // The available width comes from the container two levels up, minus the table's
                // left indent.
                int available = dlmIt.getIterator(dlmIt.depth() - 2).getAvailableWidth(dlmIt.getSection()) - table.getProps().getLeftIndent();
                int t = 0;
                for (Integer w : table.getProps().getColumnWidths())
                    t += w;
                // A table is never squeezed below half its total column width. For example,
                // columns of 6000 and 4000 with only 3000 available are fitted to 5000.
                available = Math.max(available, t / 2);
                // While content is pending on the page, the maximum width equals the available
                // width. Otherwise the maximum is the full page width.
                table.fitWidth(available, dlmIt.hasPendingContent() ? available : dlmIt.getSection().getPageWidth().getValue());
            }
        }

        // Apply scale for Excel
        ElementWorksheet worksheet = null;
        DocIterator docIt = new DocIterator(document);
        // Each element after a scaled worksheet is scaled by that sheet's factor, until the next
        // worksheet is reached. The worksheet element itself is not scaled.
        while (docIt.hasNext()) {
            Element element = docIt.nextElement();
            if (element instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet) element;
            } else if (worksheet != null && worksheet.isScaled()) {
                element.scale(worksheet, worksheet.getScale());
            }
        }

        AssertDocBody.assertDocument(document);
    }


    /**
     * If the current font lacks glyphs for this text, switch the current char element to a font that has them.
     *
     * @param element element to check.
     */
    private void replaceFontText(Element element) {
        if (!(element instanceof ElementText))
            return;
        if (currentChar == null)
            return;
        String fontName = currentChar.getFontName();
        String newFontName = context.getMetrics().findFontWithGlyphs(fontName, ((ElementText) element).getText());

        if (!newFontName.equals(fontName))
            currentChar.setFontName(newFontName);
    }


    /**
     * If the last element in a cell is a paragraph and the next-to-last is another table,
     * force that para to not be empty, so it actually takes up real estate.
     *
     * @param element element to possibly fix.
     */
    private void fixCellTrailingPara(Element element) {
        if (!(element instanceof ElementCell))
            return;
        ListBody cb = ((ElementCell) element).getContents();
        if ((cb.size() >= 2) && (cb.last() instanceof ElementPara) &&
                (cb.get(cb.size() - 2) instanceof ElementTable)) {
            ElementPara para = (ElementPara) cb.last();
            if (para.isEmpty())
                para.setForceNonEmpty(true);
        }
    }


    /**
     * Part 2 in the process: split tables by page if asked, set the line positions of paragraphs
     * and add list labels.
     */
    void layoutPages(boolean splitTables) {
        // Tables must be split before positions are set, because splitting inserts new tables and
        // page breaks into the body.
        if (splitTables)
            splitTablesByPage();

        output.finishFields();

        ElementSection mainSection = document.getHeader().getMainSection();
        ElementSection section = mainSection;
        // we always start with page 1
        int page = 1;

        // set up the list text numbering variables
        HashMap<Integer, ParaLayout.ListNumbering> numbers = new HashMap<Integer, ParaLayout.ListNumbering>();

        DocIterator dlmIt = new DocIterator(document);
        while (dlmIt.hasNext()) {
            Element element = dlmIt.nextElement();

            // Page and section tracking happens only inside this block. Page numbers feed nothing
            // but the off-page warnings, and they are counted only when info logging is on.
            if (log.isInfoEnabled()) {
                if (element instanceof ElementPosition) {
                    ElementPosition epos = (ElementPosition) element;
                    if ((epos.getX() < 0) || (epos.getY() < 0) || (epos.getX() > mainSection.getPageWidth().getValue()) || (epos.getY() > mainSection.getPageHeight().getValue()))
                        log.warn("Object " + epos + " is off page " + page + " anchored at [" + epos.getX() + "," + epos.getY() + "]");
                    if (element instanceof ElementDisplay) {
                        ElementDisplay epos1 = (ElementDisplay) element;
                        if (epos1.getX() + epos1.getWidth() > mainSection.getPageWidth().getValue())
                            log.warn("Object " + epos + " is off page " + page + " right edge at [" + epos1.getX() + epos1.getWidth() + "]");
                    }
                    if (element instanceof ElementAbsPosition) {
                        ElementAbsPosition epos2 = (ElementAbsPosition) element;
                        if ((epos2.getX() + epos2.getAbsWidth() > mainSection.getPageWidth().getValue()) ||
                                (epos2.getY() + epos2.getAbsHeight() > mainSection.getPageHeight().getValue()))
                            log.warn("Object " + epos + " is off page " + page + " lower right edge at [" + epos2.getX() + epos2.getAbsWidth() +
                                    "," + epos2.getY() + epos2.getAbsHeight() + "]");
                    }
                }

                if (element instanceof ElementBreak) {
                    if (((ElementBreak) element).isPageBreak()) {
                        page++;
                        mainSection = section;
                    }
                }
                if (element instanceof ElementSection) {
                    section = (ElementSection) element;
                    int probe = section.getPageAdvance(page, section);
                    if (probe > 0) {
                        page++;
                        mainSection = section;
                    }
                }
            }

            if (!(element instanceof ElementPara))
                continue;

            ElementPara para = (ElementPara) element;
            // Lines start at the paragraph's bottom bound plus its top offset. The paragraph
            // itself counts as the first line.
            int yWrite = para.getBounds().b + para.getTopOffset();

            ElementChar firstChar = null;
            // set the y position of each line
            ElementLine aline = para;
            for (Element item : para.getContents()) {
                if (item instanceof ElementLine) {
                    // A line's y is set only when the next line starts, so an anchored display
                    // found inside a line moves that line's y.
                    if (aline != null)
                        aline.setY(yWrite);
                    aline = (ElementLine) item;
                    continue;
                }
                // character element
                if (item.getType() == 3) {
                    firstChar = (ElementChar) item;
                    continue;
                }
                // A display that follows a position-anchored char moves the write position to the
                // display's own y.
                if ((item instanceof ElementDisplay) && (firstChar != null) && firstChar.isPositionAnchored())
                    yWrite = ((ElementDisplay) item).getY();
            }
            if (aline != null)
                aline.setY(yWrite);

            // Labels are only built when missing. The numbering map is updated in document order,
            // so counters continue from one paragraph to the next.
            if (para.getParaProps().isList() && (para.getListLabel() == null)) {
                // no list label yet -- put in the list identifier
                ParaLayout.updateListNumbering(document.getHeader(), para, numbers);
                int listId = para.getParaProps().getListRef().getListIndex();
                ParaList list = document.getHeader().getListForIndex(para.getParaProps().getListRef().getListIndex());
                para.setListLabel(document.getHeader().getColor(listId, para.getParaProps().getListLevel()).buildLabel(
                        numbers.get(list.getId()).getValues(), true, para.getParaProps().getNumberIndent()));
            }

        }

        AssertDocBody.assertDocument(document);
    }


    /**
     * If report.trim is set to end.whitespace or end.blank and, if blank, some or all of the
     * ending paragraphs are empty, remove them from the document.
     */
    private void trimReportEnds() {
        String trimValue = EvsavoWrapper.getProperty("report.trim");
        int trimCode = 0;
        if (trimValue != null) {
            if (trimValue.equals("end.whitespace"))
                trimCode = 1;
            else if (trimValue.equals("end.blank"))
                trimCode = 2;
        }

        if (trimCode > 0) {
            // remove empties at the end of the document first
            ListBody body = document.getBody();
            // At least one element always stays in the body, even if every element would qualify
            // for removal.
            while ((body.size() > 1)) {
                Element element = (Element) body.last();
                if (((element instanceof ElementPara) && ((ElementPara) element).isEmpty()) ||
                        (element instanceof ElementSection) || (element instanceof ElementImportEnd))
                    // always remove these items.
                    body.unlinkLast();
                else if ((trimCode == 1) || (trimCode < 2) || !(element instanceof ElementPara))
                    break;
                else {
                    ListBody cb = ((ElementPara) element).getContents();
                    // With end.blank, a paragraph is also removed when it holds exactly a char
                    // element and a text element containing only whitespace.
                    if ((cb.size() != 2) || !(cb.first() instanceof ElementChar) || !(cb.last() instanceof ElementText) ||
                            ((ElementText) cb.last()).getText().trim().trim().length() != 0)
                        break;
                    Diagnostics.trap();
                    body.unlinkLast();
                }
            }
        }
    }


    /**
     * Clamp each worksheet's data range to the rows its table actually has. */
    private void clampTableRanges() {
        // A table takes the index of the most recent worksheet before it. A table that comes
        // before any worksheet gets -1.
        int worksheetIndex = -1;
        Iterator<Element> iterator = document.getBody().iterator();
        while (iterator.hasNext()) {
            Element element = iterator.next();
            if (element instanceof ElementWorksheet) {
                worksheetIndex++;
            } else if (element instanceof ElementTable) {
                int[] range = document.getHeader().getWorkbook().getDataRange(worksheetIndex);
                if (range == null)
                    continue;
                ElementTable table = (ElementTable) element;
                // Both ends of the range are capped at the last row index. For example, a range of
                // [2, 50] on a table with 20 rows becomes [2, 19]. A table with no rows gives -1.
                range[0] = Math.min(range[0], table.getRowCount() - 1);
                range[1] = Math.min(range[1], table.getRowCount() - 1);
                table.getProps().setRowRange(range);
            }
        }
    }


    /**
     * Remove hidden worksheets as the report's hidden mode asks, then strip hidden columns from the
     * worksheet tables. */
    private void removeHiddenSheets() {
        Iterator<Element> iterator = document.getBody().iterator();
        Element element = null;
        while (iterator.hasNext()) {
            element = iterator.next();
            if (!(element instanceof ElementWorksheet))
                continue;
            ElementWorksheet worksheet = (ElementWorksheet) element;
            // Hidden-mode bit 2 keeps sheets flagged hidden, and bit 1 keeps sheets whose
            // visibility is off. A sheet is dropped when it has a state whose bit is clear.
            if ((worksheet.isHidden() && ((context.getReport().getHiddenMode() & 2) == 0) ||
                    (!worksheet.getVisibility().getValue() && ((context.getReport().getHiddenMode() & 1) == 0)))) {
                Diagnostics.trapIf(worksheet.isHidden());
                Diagnostics.trapIf(!worksheet.getVisibility().getValue());
                Diagnostics.trap();
                iterator.remove();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }

        // then run it again to remove hidden columns, if needed
        if ((context.getReport().getHiddenMode() & 4) == 0) {
            ElementWorksheet worksheet = null;
            int worksheetIndex = -1;
            iterator = document.getBody().iterator();
            while (iterator.hasNext()) {
                element = iterator.next();
                if (element instanceof ElementWorksheet) {
                    worksheet = (ElementWorksheet) element;
                    worksheetIndex++;
                } else if (element instanceof ElementTable) {
                    ElementTable table = (ElementTable) element;

                    CellRanges.CellRef pa[] = null;
                    if ((context.getReport().getHiddenMode() & 8) == 0) {
                        ElementWorkbook.DefinedName definedName = document.getHeader().getWorkbook().findDefinedName("_xlnm.Print_Area", worksheetIndex);
                        if (definedName != null) {
                            pa = TableFormulaEvaluator.parseRange(definedName.getFormula());
                            // A print area is used only when its formula parses to exactly two
                            // cell references. Any other shape is ignored.
                            if (pa.length != 2)
                                pa = null;
                        }
                    }

                    ElementWorksheet.SheetView.Pane pane = worksheet.getSheetView() == null ? null : worksheet.getSheetView().pane;
                    ElementWorksheet.ColWidth colWidths[];
                    if (pane != null) {
                        CellRanges.CellRef pos = worksheet.getSheetView().pane.getTopLeftCell();
                        colWidths = table.stripHiddenColumns((int) pane.getXSplit() /* 0 based */,
                                pos.getColumn().getIndex() - (int) pane.getXSplit() /* 1 based offset */,
                                (int) pane.getYSplit() /* 0 based */,
                                pos.getRow().getIndex() - (int) pane.getYSplit() /* 1 based offset */,
                                worksheet.getColWidths(), pa);
                    } else
                        colWidths = table.stripHiddenColumns(0, 0, 0, 0, worksheet.getColWidths(), pa);
                    worksheet.setColWidths(colWidths);
                } else
                    Diagnostics.trapIf(!(element instanceof ElementBreak));
            }
        }

    }


    /**
     * Remove the trailing empty rows and columns of each table before processing the data.
     */
    private void trimTableEdges() {
        String trimValue = EvsavoWrapper.getProperty("report.trim");
        int trimCode = 0;
        if (trimValue != null) {
            if (trimValue.equals("end.whitespace"))
                trimCode = 1;
            else if (trimValue.equals("end.blank"))
                trimCode = 2;
        }
        if (trimCode == 0)
            return;

        Iterator<Element> iterator = document.getBody().iterator();
        while (iterator.hasNext()) {
            Element element = iterator.next();
            if (!(element instanceof ElementTable))
                continue;
            ElementTable table = (ElementTable) element;
            int r = table.getRowCount() - 1;
            // Trailing rows are removed from the end back toward the top. Row 0 is never removed.
            while ((r > 0) && table.getRow(r).isBlank(trimCode == 2))
                table.removeRows(r--, 1);
            r = table.getRowCount();
            int m = 0;
            // m becomes the highest column count of any row. Trailing columns are then collapsed
            // from the right, and column 0 is never touched.
            while (r-- > 0)
                m = Math.max(m, table.getRow(r).getColumnCount());
            int c = m - 1;
            while ((c > 0) && table.allCellsMatch(c, trimCode == 2))
                table.setColumnSpan(c--, 1);
        }
    }


    /**
     * Fill in code that writes out tag data. This is used by the output classes that should write out tags
     * so that the tags will be embedded in the report for editing and reuse.
     *
     * @param report      the report being generated.
     * @param rtfHeader   the RTF that we output.
     * @param ec          if a char element has been previously output, the last one that is in effect. This can be <code>null</code>,
     *                    which will normally cause default paragraph formatting to be applied, but it is up to the caller to decide what is appropriate.
     * @param it          where the repeater is at.
     * @param element     the current decoded document element.
     * @throws net.evsavo.tags.TagException if one occurs.
     */
    public static void insertTagOutput(ProcessReport report, DocHeader rtfHeader, ElementChar ec,
                                       DocIterator it, Element element)
            throws TagException {

        BaseTag tag = (element instanceof BaseTag ? (BaseTag) element : null);
        if ((element instanceof IElementWithTag) && !((IElementWithTag) element).isTagged())
            tag = ((IElementWithTag) element).getTag();
        if (tag == null)
            return;

        // Write-tags mode 4 on report type 10 turns the tag into a link around its display text,
        // not a field.
        if ((report.getWriteTags() == 4) &&
                (report.getReportType() == 10)) {
            // encode the tag as a URL for PPTX
            String text = EvsavoWrapper.encodeURLforPPT("wrdp://" + tag.toText());
            it.replaceCurrent(new ElementLink(text, 0));
            it.insertCurrent(new ElementText(tag.toDisplay(3)));
            it.insertCurrent(new ElementLinkEnd());
            return;
        }

        // When tags are not written, or the report is not Word, the tag is replaced by its plain
        // text.
        if ((report.getWriteTags() == 0) || !report.isReportTypeWord())
            it.replaceCurrent(new ElementText(tag.toText()));
        else if ((report.getWriteTags() == 3) &&
                (report.getReportType() == 8)) {
            // elements that carry their own tag are left as they are.
            if (!(element instanceof IElementWithTag))
                it.replaceCurrent(new ElementContentControlTag(tag));
        } else if (report.isReportTypeWord() && rtfHeader.isWord() && tag.getData() instanceof ElementPict)
            it.replaceCurrent(((ElementPict) tag.getData()));
        else if (report.isReportTypeWord() && rtfHeader.isWord() && (element instanceof ElementChart))
            it.replaceCurrent(element);
        else {
            insertAutoTextField(rtfHeader, ec, it, element, tag);
        }
    }


    /**
     * Insert the autotext field that contains the data tag name. Wrap it in a paragraph if needed.
     *
     * @param rtfHeader   the RTF that we output.
     * @param ec          if a char element has been previously output, the last one that is in effect. This can be <code>null</code>,
     *                    which will normally cause default paragraph formatting to be applied, but it is up to the caller to decide what is appropriate.
     * @param it          where the repeater is at.
     * @param element     the current decoded document element.
     * @throws net.evsavo.tags.TagException if one occurs.
     */
    private static void insertAutoTextField(DocHeader rtfHeader, ElementChar ec, DocIterator it, Element element, BaseTag tag) throws TagException {
        StringBuilder sb = new StringBuilder(tag.toText());
        int i;
        // Each double quote in the tag text is escaped so it can sit inside the quoted field
        // argument. For example, a"b becomes a\"b. The extra increment steps over the inserted
        // backslash so the same quote is not found again.
        for (i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) != '"')
                continue;
            sb.insert(i, "\\");
            i += 1; // skip the "\" and the original character.
        }
        String cmd = "AUTOTEXTLIST \\t \"" + sb.toString() + "\"";
        String result = tag.toDisplay(0);

        // now get the field and then run through and color it
        Element content = new ElementText(result);
        Element[] fields = ElementField.fromElement(rtfHeader, ec, true, cmd, content);
        Element field = fields[0];

        if ((!ignoreTagColors) && (field instanceof ElementFieldTag))
            applyTagColor(ec, tag, (ElementFieldTag) field);

        // inTable is true when the parent is a paragraph or a content control of type 2. In that
        // case the field goes in directly. Otherwise it is wrapped in a new paragraph that starts
        // with a copy of ec.
        boolean inTable = element.getParent() == null ? false : (element.getParent() instanceof ElementPara);
        if (!inTable) {
            Element parent = element.getParent();
            if ((parent != null) && (parent instanceof ElementContentControl) && (((ElementContentControl) parent).getControlType() == 2))
                inTable = true;
        }
        if (!inTable) {
            ElementPara para = new ElementPara();
            para.getContents().insertLinked(0, new ElementChar(ec));
            para.getContents().insertLinked(1, field);
            it.replaceCurrent(para);
        } else
            it.replaceCurrent(field);
    }


    /**
     * Color the text of a tag field with the color set for the tag's type. */
    private static void applyTagColor(ElementChar ec, BaseTag tag, ElementFieldTag field) {
        TagAttributes ta = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tag.getXmlType());
        // Tag types whose color is black are left uncolored.
        if (ta.getColor().equals(RgbColor.BLACK))
            return;
        ElementFieldTag fieldText = field;
        if ((fieldText.getContents().size() == 1) && (fieldText.getContents().first() instanceof ElementText)) {
            ElementText et = (ElementText) fieldText.getContents().first();
            String text = et.getText();
            // For text longer than two characters, the first and last characters keep ec's
            // formatting and only the middle is colored. For example, "[abc]" becomes char, "[",
            // colored char, "abc", char, "]". Shorter text only gets the leading char element.
            if (text.length() > 2) {
                fieldText.getContents().insertLinked(0, new ElementText(text.substring(0, 1)));
                ElementChar insert = new ElementChar(ec);
                insert.setColor(new ColorProperty(ta.getColor()));
                fieldText.getContents().insertLinked(1, insert);
                fieldText.getContents().addLinked(new ElementChar(ec));
                fieldText.getContents().addLinked(new ElementText(text.substring(text.length() - 1)));
                et.setText(text.substring(1, text.length() - 1));
            }

            fieldText.getContents().insertLinked(0, new ElementChar(ec));
        }
    }


    /**
     * Split Excel tables that are wider than the worksheet's printable width into pieces of columns
     * that each fit, and insert the pieces after the table separated by page breaks.
     */
    private void splitTablesByPage() {
        // Only page-based Excel reports are split.
        if (!context.getHeader().isExcel() || !context.getReport().isPageBasedReport())
            return;

        AssertDocBody.assertDocument(document);

        ElementWorksheet worksheet = null;
        ListIterator<Element> li = document.getBody().listIterator();
        while (li.hasNext()) {
            Element element = li.next();
            if (element instanceof ElementWorksheet) {
                worksheet = (ElementWorksheet) element;
                continue;
            }
            if (!(element instanceof ElementTable))
                continue;
            ElementTable table = (ElementTable) element;
            int maxIndent = worksheet.getPrintableWidth();
            // Tables narrower than the printable width, or with no rows, are left whole.
            if ((table.getProps().getPreferredWidth().getTwips() < maxIndent) || (table.getRowCount() == 0))
                continue;

            // count the columns that fit on the first page (always at least one)
            int cellsPerPage = 0;
            // The first column always counts, even when it alone is wider than the page. For
            // example, with a printable width of 10000 and columns of 4000, 5000 and 3000, two
            // columns stay on the first page.
            for (int i = 0, pageWidth = 0; (i < table.getColumnCount()) && ((i == 0) || (pageWidth + table.getColumnWidth(i).getWidth() <= maxIndent));
                 pageWidth += table.getColumnWidth(i).getWidth(), i++)
                cellsPerPage++;
            if (cellsPerPage == table.getColumnCount())
                // yeah-- it fits!
                continue;

            // column offsets for the portion we are splitting out. this is the difference we have to apply to each x to make it fit.
            ArrayList<ColumnAutoWidth> cols = new ArrayList<ColumnAutoWidth>(table.getColumns());
            // offset is the total width of the columns before the current piece. It is subtracted
            // from x positions so each piece starts at the left edge. In the example above, the
            // second piece is shifted by 9000.
            int offset = 0;
            for (int i = 0; i < cellsPerPage; i++)
                offset += cols.get(i).getWidth();

            // break out the columns past the first page into extra tables
            int nextTable = cellsPerPage;
            ArrayList<ElementTable> otherTables = new ArrayList<ElementTable>();
            // Each pass extracts starting at index cellsPerPage, taking the columns just past
            // those that stay on the first page.
            while (table.getColumnCount() > cellsPerPage) {
                // stop when no row has content past the columns that stay
                boolean allBlank = true;
                // Rows with no cells past the kept columns are ignored. Splitting stops once no
                // row has a non-blank cell past those columns.
                for (int r = 0; r < table.getRowCount(); r++) {
                    ElementRow row = table.getRow(r);
                    if (row.getColumnCount() <= cellsPerPage)
                        continue;

                    boolean blank = true;
                    for (int i = row.getCellIndex(cellsPerPage); i < row.getCellCount(); i++)
                        if (!row.getCell(i).isBlank(true)) {
                            blank = false;
                            break;
                        }
                    if (blank)
                        continue;

                    allBlank = false;
                    break;
                }
                if (allBlank)
                    break;

                int columns = 0;
                // Each piece uses the same fit rule as the first page and always takes at least
                // one column.
                for (int i = cellsPerPage, columnWidth = 0; (i < table.getColumnCount()) && ((i == cellsPerPage) || (columnWidth + table.getColumnWidth(i).getWidth() <= maxIndent));
                     columnWidth += table.getColumnWidth(i).getWidth(), i++)
                    columns++;

                ElementTable newTable = table.extractColumns(cellsPerPage, columns);
                for (int i = 0; i < newTable.getRowCount(); i++) {
                    ElementRow row = newTable.getRow(i);
                    if (row.getCellCount() > 0)
                        row.getFirstCell().setBounds((RectangleInt) null);
                }

                int width = 0;
                for (int i = 0; i < newTable.getColumnCount(); i++)
                    width += newTable.getColumnWidth(i).getWidth();
                // The width spec is set to the sum of the piece's column widths. When the unit is
                // 'd', the stored value is updated to match.
                newTable.getProps().widthSpec.setTwips(width);
                if (newTable.getProps().widthSpec.getUnit() == 'd')
                    newTable.getProps().widthSpec.setValue(Integer.valueOf(width));

                // straighten out x offsets
                DocIterator sit = new DocIterator(newTable, null, 0);
                while (sit.hasNext()) {
                    Element e = sit.nextElement();
                    if (e instanceof ElementPosition) {
                        ElementPosition p = (ElementPosition) e;
                        p.setX(p.getX() - offset);
                    } else if (e instanceof ElementPara) {
                        ((ElementPara) e).getBounds().a -= offset;
                    } else if (e instanceof ElementCell) {
                        ElementCell c = (ElementCell) e;
                        if (c.getBounds() != null)
                            c.getBounds().a -= offset;
                        if (c.getContentBounds() != null)
                            c.getContentBounds().a -= offset;
                    } else if (e instanceof ElementRow) {
                        ElementRow r = (ElementRow) e;
                    }
                }

                otherTables.add(newTable);
                for (int i = nextTable; i < nextTable + columns; i++)
                    offset += cols.get(i).getWidth();
                nextTable += columns;
            }

            for (int r = 0; r < table.getRowCount(); r++)
                table.getRow(r).getFirstCell().setBounds((RectangleInt) null);

            // now set the horizontal requested width to the actual number
            int width = 0;
            for (int i = 0; i < table.getColumnCount(); i++)
                width += table.getColumnWidth(i).getWidth();
            table.getProps().widthSpec.setTwips(width);
            if (table.getProps().widthSpec.getUnit() == 'd')
                table.getProps().widthSpec.setValue(Integer.valueOf(width));

            // With fit-to-page on, the pieces simply follow the table as a chain, and rows are not
            // interleaved.
            if (worksheet.getFitToPage().getValue()) {
                linkTableChain(table, li, otherTables);
                continue;
            }

            Diagnostics.trap();
            // at each row break, move the matching rows of the other pieces in after it
            int splitTable = 0;
            // splitTable counts the rows since the last break. At a row with break type 1 or 2,
            // that many leading rows from each piece are moved in after it. r then skips past the
            // inserted rows. For example, a break after three rows with two pieces inserts six
            // rows.
            for (int r = 0; r < table.getRowCount(); r++) {
                ElementRow row = table.getRow(r);
                splitTable++;

                if ((row.getBreakType() == 1) || (row.getBreakType() == 2)) {
                    Iterator<ElementTable> openTableIterator = otherTables.iterator();
                    while (openTableIterator.hasNext()) {
                        table.insertRows(r + 1, openTableIterator.next().extractRows(0, splitTable));
                        r += splitTable;
                    }
                    splitTable = 0;
                }
            }

            linkTableChain(table, li, otherTables);
        }

        AssertDocBody.assertDocument(document);
    }


    /**
     * ListIterator.add places each break and piece after the current table and moves the cursor
     * past them, so the caller's loop does not revisit the pieces. Pieces with no rows are
     * skipped. Each piece is spliced between parentTable and whatever parentTable.getNextTable()
     * returned.
     */
    private static void linkTableChain(ElementTable baseTable, ListIterator<Element> li, ArrayList<ElementTable> otherTables) {
        // insert each non-empty piece after a page break and link it into the chain of tables
        ElementTable parentTable = baseTable;
        for (ElementTable newTable : otherTables) {
            if (newTable.getRowCount() == 0)
                continue;
            li.add(new ElementBreak(2));
            li.add(newTable);
            newTable.setPreviousPageBreak((Element) parentTable);
            newTable.setNextPageBreak((Element) parentTable.getNextTable());
            if (parentTable.getNextTable() != null)
                parentTable.getNextTable().setPreviousPageBreak((Element) newTable);
            parentTable.setNextPageBreak((Element) newTable);
            parentTable = newTable;
        }
    }

    /**
     * Measure the display text, in twips.
     * @param chars the item to measure. This; 1) must point to the proper font and size, 2) will not have anything drawn for it.
     * @param text the text for which to return the width.
     * @return [0] the width of the longest word. [1] the width of the text string passed in.
     * @throws IOException if one occurs.
     * @throws OutputLimitationException if one occurs.
     */
    @Override
    public int[] measureText(ElementChar chars, String text) throws IOException, OutputLimitationException {
        int[] ret = new int[2];
        ret[0] = ret[1] = 0;

        // A null char or null text yields zero widths.
        if ((chars == null) || (text == null)) {
            Diagnostics.trap();
            return ret;
        }

        if (text.length() == 0)
            return ret;

        // Curly quotes are measured as straight quotes.
        text = text.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201c', '"').replace('\u201d', '"');

        int fontSize = chars.getFontSize();
        String fontName = chars.getFontName();
        if (context.getReport() != null) {
            fontName = context.getReport().adjustFontName(context.getHeader(), fontName);
            fontSize = context.getReport().adjustFontSize(fontSize);
        }

        ret[1] = measureLineWidth(chars, text, fontSize, fontName);

        // Leading break characters are skipped, so the first word starts at startB.
        int startB = 0;
        while ((startB < text.length()) && StringUtils2.isBreakChar(text.charAt(startB)))
            startB++;

        for (int endB = startB; endB < text.length(); endB++) {
            if (!StringUtils2.isBreakChar(text.charAt(endB)))
                continue;
            int width = measureLineWidth(chars, text.substring(startB, endB), fontSize, fontName);
            ret[0] = Math.max(ret[0], width);

            // startB is ALWAYS the first character to measure
            startB = endB + 1;
            while ((startB < text.length()) && StringUtils2.isBreakChar(text.charAt(startB)))
                startB++;

            // Setting endB to one before startB makes the loop's increment resume scanning at the
            // start of the next word.
            endB = startB - 1;
        }

        // startB is still 0 only when the text contains no break character at all. The whole text
        // is then one word, and its width equals ret[1].
        if (startB == 0) {
            ret[0] = ret[1];
            return ret;
        }
        // The last word has no break after it, so it is measured here. For example, "ab  cd"
        // measures "ab" in the loop and "cd" here, and ret[0] is the wider of the two.
        int width = measureLineWidth(chars, text.substring(startB, text.length()), fontSize, fontName);
        ret[0] = Math.max(ret[0], width);

        return ret;
    }

    private int measureLineWidth(ElementChar chars, String text, int fontSize, String fontName) throws IOException, OutputLimitationException {
        int ret;
        // Empty text returns 0. The constant added below applies only to non-empty text.
        if ((text == null) || (text.length() == 0))
            return 0;

        ElementChar fontChars = chars;
        if (fontChars == null) {
            Diagnostics.trap();
            fontChars = context.getHeader().getCharProps();
        }

        TextLayout2 layout = context.getMetrics().getLayout();
        FontAttributes fa = context.getHeader().findFontByName(fontName);
        // The font is looked up in the header by the name passed in, but the run itself uses the
        // name fontNameOf returns for fontChars.
        fontName = (new LineLayout(context)).fontNameOf(fontChars);
        int newSize = context.getReport() == null ? fontSize : context.getReport().adjustFontSize(fontSize);
        // When the header has no font of that name, family 4 is used.
        int family = fa != null ? fa.getFamily() : 4;

        List items = new ArrayList();
        items.add(new TextRunModel.CharFragment(fontChars.isBold(),
                fontChars.isItalic(), fontChars.isUnderline(), fontChars.isStrikeout(),
                fontChars.isSuperscript(), fontChars.isSubscript(), fontName, newSize,
                family, fontChars.getColor()));
        items.add(new TextRunModel.PlainTextRun(text));
        layout.setItems(items);

        // points to twips
        ret = (int) (layout.breakLine(Integer.MAX_VALUE, false, false).getWidth() * 20.0) + 11;

        return ret;
    }
}
