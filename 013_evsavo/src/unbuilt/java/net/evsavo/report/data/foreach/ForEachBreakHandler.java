package net.evsavo.report.data.foreach;

import java.io.IOException;
import java.util.ListIterator;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Trap;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.TableNavigator;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;

/**
 * Handles the break types of a foreach tag:
 * <ul>
 *   <li>New sheet/page/even-page/odd-page breaks by type</li>
 *   <li>{@code <?foreach break="2"?>} row-count-based section break</li>
 *   <li>Document-level breaks</li>
 *   <li>Table-level breaks</li>
 *   <li>Textbox-level breaks for PPTX</li>
 * </ul>
 */
public class ForEachBreakHandler {
    private static final net.evsavo.env.Log LOG = net.evsavo.env.Log.getLog(ForEachBreakHandler.class);

    private final ReportContext context;
    private final TableNavigator bodyStateHandler;

    public ForEachBreakHandler(ReportContext ctx, TableNavigator bodyStateHandler) {
        this.context = ctx;
        this.bodyStateHandler = bodyStateHandler;
    }

    /**
     * Process a break operation.
     **/
    public void processBreak(ForEachTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // The value is lowercased first, so named types match in any letter case. The lowercased
        // text is also what the numeric parse receives.
        String brk = tag.getAttribute("break").toLowerCase();

        ElementSection sect = null;
        switch (brk) {
            case "sheet":
                sect = createWorksheet(context.getCurrentSection(), tag);
                break;
            case "page":
                // Only create a new section if the current document actually has content.
                if (hasContent(context.getDestDocument()))
                    sect = newSection(1, context);
                break;
            // Unlike page, even and odd create a section whether or not the document has content.
            // The type codes passed on are 1 for page, 2 for even and 3 for odd.
            case "even":
                sect = newSection(2, context);
                break;
            case "odd":
                sect = newSection(3, context);
                break;
            default:
                // Try numeric row-count break: break="2" means break every 2 rows processed
                int currentBreak = context.getIterationState().getBreakCount();
                // With break="2", a break count of 2 or 4 breaks and 3 does not. A count of 0
                // never breaks. Values such as "0", "-1" or "abc" are invalid, so they log a
                // warning and do not break.
                BreakDecision numericDecision = parseBreak(brk, currentBreak);
                if (numericDecision.shouldBreak)
                    sect = newSection(1, context);
                else if (numericDecision.invalidValue)
                    LOG.warn("Invalid break property value in PPTX foreach: " + brk);
                break;
        }

        // sect is still null when no break applies, for example page on a document with only empty
        // paragraphs, or a count that is not a multiple. In that case nothing is added. Only the
        // first matching format check runs.
        if (sect != null) {
            if (context.getOutputFormat().isDocument())
                breakDocument(sect, si);
            else if (context.getOutputFormat().isTableLayout())
                breakTableSection(sect, tag, si);
            else if (context.getOutputFormat().isPresentation())
                breakTextboxOrTable(sect, si);
        }
    }

    /**
     * Returns true if the document has any element other than an empty paragraph.
     */
    static boolean hasContent(Document doc) {
        // This stops at the first element that is not an empty paragraph. An empty document, or
        // one holding only empty paragraphs, returns false.
        ListIterator li = doc.elementIterator();
        while (li.hasNext()) {
            Element el = (Element)li.next();
            // 6 = paragraph
            if (el.getType() != 6)
                return true;
            ElementPara para = (ElementPara)el;
            if (!para.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Parses a numeric break value and decides whether the current iteration should emit a section
     * break.
     *
     * <p>Semantics: an invalid value never breaks; a valid positive interval breaks when the current
     * iteration count is a positive multiple of the interval. {@code currentBreak == 0} never breaks.
     */
    static BreakDecision parseBreak(String breakValue, int currentBreak) {
        try {
            // parseInt accepts a leading sign but not spaces, so "+2" is valid and " 2" is
            // invalid. A number beyond the int range also throws and is treated as invalid.
            int rowsPerBreak = Integer.parseInt(breakValue);
            if (rowsPerBreak <= 0)
                return BreakDecision.ofInvalid();
            // For an interval of 3, counts 3, 6 and 9 break, while 1, 2, 4 and 0 do not.
            return BreakDecision.ofBreak(currentBreak > 0 && currentBreak % rowsPerBreak == 0);
        } catch (NumberFormatException ex) {
            return BreakDecision.ofInvalid();
        }
    }

    /** Outcome of parsing a numeric {@code break} attribute value. */
    static final class BreakDecision {
        final boolean shouldBreak;
        final boolean invalidValue;

        private BreakDecision(boolean shouldBreak, boolean invalidValue) {
            this.shouldBreak = shouldBreak;
            this.invalidValue = invalidValue;
        }

        static BreakDecision ofBreak(boolean shouldBreak) {
            return new BreakDecision(shouldBreak, false);
        }

        static BreakDecision ofInvalid() {
            return new BreakDecision(false, true);
        }
    }

    /**
     * The new section is based on ctx's current section. The type is the code chosen in
     * processBreak.
     */
    private ElementSection newSection(int type, ReportContext ctx) {
        ElementSection sect = new ElementSection(ctx.getCurrentSection(), true);
        sect.setBreakType(type);
        // Reset all eight page-break flags copied from the current section
        for (int i = 0; i < 8; i++)
            sect.getPageBreakFlag(i).setValue(false);
        return sect;
    }

    // -------------------------------------------------------------------------
    // Worksheet creation
    // -------------------------------------------------------------------------

    private ElementWorksheet createWorksheet(ElementSection current, ForEachTag tag) throws DataSourceException, TagException {
        String name = getSheetName(tag);

        // Outside a worksheet, a new worksheet is built from the section. Inside one, the current
        // worksheet is duplicated, so only its name changes.
        if (!(current instanceof ElementWorksheet))
            return new ElementWorksheet(current, name);

        // Use the copy constructor of the current worksheet
        ElementWorksheet sheet = new ElementWorksheet((ElementWorksheet)current, true);
        sheet.setName(name);
        return sheet;
    }

    private String getSheetName(ForEachTag tag) throws DataSourceException, TagException {
        String name = tag.getAttribute("name");
        // A missing or empty name gives the literal Sheet1 without evaluation. Any other value is
        // evaluated against the tag's datasource, so it may be an expression.
        if (StringUtils.isNullOrEmpty(name))
            return "Sheet1";

        return context.evaluate(name, tag.getDatasource());
    }

    // -------------------------------------------------------------------------
    // Table section break
    // -------------------------------------------------------------------------

    /**
     * Break a table section: end of last cell, end of last table, section, start of new table,
     * start of first row, start of first cell, top of cell.
     */
    private void breakTableSection(ElementSection sect, ForEachTag tag, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        DocBody destBody = context.getDestBody();
        Document destDoc = context.getDestDocument();
        ElementTable table = bodyStateHandler.getTable();
        ElementRow row = bodyStateHandler.getRow();
        ElementCell cell = bodyStateHandler.getCell();
        ElementPara prevPara = lastParagraph(cell);
        ElementChar prevChar = lastChar(prevPara);

        // If the cell has no paragraph, a default-style paragraph and char are made so the new
        // cell still gets one. If a paragraph exists but has no char element, prevChar stays null
        // and only the paragraph is copied.
        if (prevPara == null) {
            prevPara = destDoc.createParagraph(destDoc.getDefaultStyle());
            prevChar = destDoc.createChar(destDoc.getDefaultStyle());
        }

        // Finish building the old table
        bodyStateHandler.advanceToEnd();
        destBody.pop(); // remove paragraph at end of the cell
        destBody.add(sect); // dst: end of last table, then the break;
        context.addSection(sect); // mem: end of last table, then the break.

        // Reset all expansion-tracking state before the new table is started.
        resetExpansionState(tag);

        // The new table opens with duplicates of the old table, row and cell. They are added in
        // that order, matching the nesting they had.
        ElementTable newTable = (ElementTable)Element.dup(table);
        newTable.setSuppressRowSplit(true); // suppress row-splitting on the new table
        context.addElement(newTable, si); // dst: start of new table, mem: start of table
        context.addElement(Element.dup(row), si); // dst: row, mem: row
        context.addElement(Element.dup(cell), si); // dst: cell , mem: cell
        // The paragraph and char go straight into destBody, not through context.addElement like
        // the table, row and cell.
        destBody.add(Element.dup(prevPara));
        if (prevChar != null)
            destBody.add(Element.dup(prevChar));
    }

    /**
     * Reset all expansion state (grpStart, grpEnd, cellStart, cellEnd, breakFin, breakNext, memCell,
     * memRow) so the new page starts from a clean slate.
     * Also offsets the row adjustments tracked in {@link LogicTagProcessor} for the breaking group.
     */
    private void resetExpansionState(ForEachTag tag) {
        ForEachGroupManager expansionHandler = context.getForEachGroupManager();
        // Without a group manager nothing is reset, including the context flags below.
        if (expansionHandler == null)
            return;

        // Find the group BEFORE clearing the context so we can use it for adjustment logic
        ForEachGroup breakingGroup = expansionHandler.findGroupByStartTag(tag);

        expansionHandler.breakGroup(breakingGroup, 0);
        LogicTagProcessor logicHandler = context.getLogicTagProcessor();
        // The offset is the negated initial start row, so a group first placed at row 5 passes -5.
        // This is skipped when there is no logic processor or no group matched the tag.
        if (logicHandler != null && breakingGroup != null)
            logicHandler.offsetRowsAfter(breakingGroup, -breakingGroup.getInitialRange().startRow);

        context.clearExpansionState();
        context.setMemCell(null);
        context.setGroupStart(false);
        context.setGroupEnd(false);
        context.setCellEnd(false);
        context.setCellStart(false);
        context.setActiveGroup(null);
        context.setBreakState(false, -1);
    }

    /** Returns the last paragraph in the cell body, or null if none. */
    private ElementPara lastParagraph(ElementCell cell) {
        // This scans backward, so the last paragraph in the cell wins and trailing non-paragraph
        // elements are passed over.
        if (cell == null)
            return null;
        ListBody body = cell.getBody();
        ListIterator it = body.listIterator(body.size());
        while (it.hasPrevious()) {
            Element elem = (Element)it.previous();
            // 6 = paragraph
            if (elem.getType() == 6)
                return (ElementPara)elem;
        }
        return null;
    }

    /** Returns the last character element in the paragraph, or null if none. */
    private ElementChar lastChar(ElementPara para) {
        if (para == null)
            return null;
        ListBody body = para.getBody();
        ListIterator it = body.listIterator(body.size());
        while (it.hasPrevious()) {
            Element elem = (Element)it.previous();
            // 3 = character
            if (elem.getType() == 3)
                return (ElementChar)elem;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Document-level break (new page/even/odd)
    // -------------------------------------------------------------------------

    /**
     * Break a document: add the section; for a nested foreach, first remove the paragraph
     * at the end of the body and afterwards add a new paragraph and paragraph position.
     */
    private void breakDocument(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        // Determine if this is an inner FOREACH processing a sub-document incl.
        // in a textbox or in a table
        boolean atBaseDoc = si.getDepth() == 1;
        DocBody destBody = context.getDestBody();

        // At the top level the current paragraph is kept. When nested, it is popped only if one is
        // open.
        if (!atBaseDoc && destBody.getCurrentParagraph() != null)
            destBody.pop(); // remove paragraph at end of the doc

        destBody.add(sect);
        context.addSection(sect);

        // Only nested bodies get a fresh default-style paragraph and char after the section. At
        // the top level the section is the last element added.
        if (!atBaseDoc) {
            // add new paragraph
            Document destDoc = context.getDestDocument();
            ElementPara prevPara = destDoc.createParagraph(destDoc.getDefaultStyle()); // create new paragraph
            ElementChar prevChar = destDoc.createChar(destDoc.getDefaultStyle()); // create new paragraph position
            context.addElement(Element.dup(prevPara), si); // dst: new paragraph, mem: new paragraph
            context.addElement(Element.dup(prevChar), si); // dst: new para position, mem: paragraph position
        }
    }

    // -------------------------------------------------------------------------
    // PPTX-specific break (textbox or table)
    // -------------------------------------------------------------------------

    /**
     * Break a PPTX textbox or table. Adds a new slide for the break command;
     * for a table, also finishes the table, adds the same empty one, and adds rows.
     */
    private void breakTextboxOrTable(ElementSection sect, DocIterator si) throws OutputLimitationException, TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException, TableForEachExpansionHandlerException {
        DocBody destBody = context.getDestBody();
        Document destDoc = context.getDestDocument();

        // Both are created for every call, but only the textbox and table branches use them.
        ElementPara prevPara = destDoc.createParagraph(destDoc.getDefaultStyle()); // create new paragraph
        ElementChar prevChar = destDoc.createChar(destDoc.getDefaultStyle()); // create new paragraph position
        if (destBody.getContainer(1) instanceof ElementTextbox) {
            // end of textbox, end of slide, slide, start of slide, start of textbox;
            ElementTextbox tbOn = (ElementTextbox)destBody.getContainer(1);
            // This pops every level above depth 1, so the section is added at the top level of the
            // body.
            while (destBody.getDepth() > 1)
                destBody.pop(); // remove slide
            destBody.add(sect); // dst: new section
            context.addSection(sect);
            ElementTextbox newTb = tbOn.copy(1, 0);
            context.addElement(newTb, si); // dst: new textbox, mem: textbox

            context.addElement(Element.dup(prevPara), si); // dst: new paragraph, mem: new paragraph
            context.addElement(Element.dup(prevChar), si); // dst: new para position, mem: paragraph position
        } else if (destBody.getEnclosingElement(1) instanceof ElementTable) {

            ElementTable table = bodyStateHandler.getTable();
            ElementRow row = bodyStateHandler.getRow();
            ElementCell cell = bodyStateHandler.getCell();

            // As with table layout, the old table is finished and its trailing paragraph popped
            // before the section is added.
            bodyStateHandler.advanceToEnd();
            destBody.pop(); // remove paragraph at end of the cell
            destBody.add(sect);
            context.addSection(sect);

            context.setCurrentRow(row.getTable().getLastRowIndex()); // get the range of the last table row, set current row to this value (to not repeat the set rows)
            boolean isLastInstance = table.getRowCount() == 0;
            if (isLastInstance)
                destBody.breakRow(); // break "table row" that should be removed, as there is nothing inside

            ElementTable newTable = (ElementTable)Element.dup(table);
            context.addElement(newTable, si);
            context.addElement(Element.dup(row), si);
            context.addElement(Element.dup(cell), si);
            context.addElement(Element.dup(prevPara), si);
            context.addElement(Element.dup(prevChar), si);
            newTable.finishLayout();
        } else {
            // When neither a textbox nor a table encloses the body, no section is added and only
            // an error is logged.
            Trap.trap();
            LOG.error("Invalid state in slide-breaking ForEachTag.");
        }
    }
}
