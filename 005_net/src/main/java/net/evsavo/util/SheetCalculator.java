package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.ExcelNumberFormat;

import org.apache.poi.ss.usermodel.BuiltinFormats;

/**
 * A class to handle spreadsheet evaluation.
 */
public class SheetCalculator implements SimpleEvaluator.VariableEval {
    /** The header the workbook is a part of. */
    private DocHeader header;

    /** The workbook document element. */
    private ElementWorkbook workbook;

    /** The sheet in the workbook we are on. */
    private ElementWorksheet sheet;

    /** The table in the sheet we are on. */
    private ElementTable table;

    public SheetCalculator(DocHeader header, ElementWorkbook workbook, ElementWorksheet sheet, ElementTable table) {
        this.header = header;
        this.workbook = workbook;
        this.sheet = sheet;
        this.table = table;
    }


    /**
     * Update all the formula cell values.
     *
     * @param locale the locale used to parse and format numbers.
     */
    public void recalculate(Locale locale) {
        recalculate(locale, false);
    }


    /**
     * Update all the formula cell values.
     *
     * @param locale the locale used to parse and format numbers.
     * @param skipFormatting If set, the cell text is not replaced with the formatted value.
     */
    public void recalculate(Locale locale, boolean skipFormatting) {
        // first null out all the calculations
        for (int yy = 0; yy < table.getNumRows(); yy++) {
            ElementRow row = table.getRow(yy);
            for (int zz = 0; zz < row.getNumCells(); zz++) {
                ElementCell cell = row.getCell(zz);
                if (cell.getCellType() != ElementCell.CELL_TYPE_NUMBER && cell.getCellType() != ElementCell.CELL_TYPE_DATETIME)
                    cell.setValue(null);
            }
        }

        // now update all the "pure" text cells to their number values.
        for (int yy = 0; yy < table.getNumRows(); yy++) {
            ElementRow row = table.getRow(yy);
            for (int zz = 0; zz < row.getNumCells(); zz++) {
                ElementCell cell = row.getCell(zz);
                // we only want the "starts of merged cells", which are thought of as containing the value.
                if (cell.isChildVertMerged())
                    continue;
                if (cell.getCellType() == ElementCell.CELL_TYPE_NUMBER || cell.getCellType() == ElementCell.CELL_TYPE_DATETIME)
                    continue;
                // an empty cell becomes a formula cell (type 2) if it has a formula, else type 5.
                if (cell.getCellType() == ElementCell.CELL_TYPE_BODY && cell.isEmpty())
                    cell.setCellType(cell.getFormula() != null ? 2 : 5);

                else if (cell.isJustText() && cell.getValue() == null && cell.getCellType() != ElementCell.CELL_TYPE_FORMULA) {
                    String val = ((ElementText) ((ElementPara) cell.getBody().getFirstElement()).getElementBody().getLastElement()).getText();
                    Number num = StringUtil.parseNumber(val, locale);
                    // This is true exactly when parseNumber returned a non-null value.
                    if (num instanceof Number) {
                        Checks.trap();
                        cell.setValue(num);
                    }
                    else if (num == null && cell.getCellType() == ElementCell.CELL_TYPE_NUMBER) {
                        cell.setCellType(ElementCell.CELL_TYPE_BODY);
                    }
                }
            }
        }

        // next update all the formulas to the "absolute" values (no offsets, ranges for single cells, etc).
        for (int yy = 0; yy < table.getNumRows(); yy++) {
            ElementRow row = table.getRow(yy);
            for (int zz = 0; zz < row.getNumCells(); zz++) {
                ElementCell cell = row.getCell(zz);
                // only formula cells (type 2) that have a source cell are rewritten
                if (cell.getCellType() != ElementCell.CELL_TYPE_FORMULA ||
                        cell.getSourceCell() == null)
                    continue;

                String formula = cell.getFormula();
                if (formula == null)
                    continue;

                int dx = row.getTrueCol(zz) - cell.getSourceCell().x;
                int dy = yy - cell.getSourceCell().y;

                // fix up the formula
                FormulaItem[] list = rewriteFormula(yy, zz, formula, dx, dy);
                StringBuffer buf = new StringBuffer();
                for (int pos = 0; pos < list.length; pos++)
                    buf.append(list[pos].getText());

                cell.setFormula(buf.toString());

                // also fix up the range, if it exists
                if (cell.getRange() != null) {
                    buf = buildRangeList(yy, zz, dx, dy, cell.getRange().toRangeString());
                    cell.setRange(new CellReferences.Range(buf.toString()));
                }
            }
        }

        // also update the formulas of the native charts
        List<ElementChartNative> charts = header.getXlsxNativeCharts();
        // Chart references are rebuilt only when they name this sheet. A reference without '!' is
        // skipped.
        for (ElementChartNative chart : charts) {
            ElementChartNative.ChartFormulaUpdater updater = new ElementChartNative.ChartFormulaUpdater(chart.getChartXmlString());
            List<ElementChartNative.NativeChartFormula> formulas = updater.getFormulas();
            for (ElementChartNative.NativeChartFormula formula : formulas) {
                String range = formula.getFormula();
                // if it is in this sheet, then we just need to reset references
                int ndx = range.indexOf('!');
                if (ndx == -1)
                    continue;
                String sheetName = range.substring(0, ndx);
                if (!sheet.getName().equals(sheetName.replaceAll("^'(.*)'$", "$1")))
                    continue;

                Checks.trap();
                CellReferences.Cell[] pair = parseRange(range);
                CellReferences.Cell start = pair[0];
                CellReferences.Cell end = pair[1];
                String rangeRef;
                if (start.equals(end))
                    rangeRef = start.format();
                else
                    rangeRef = CellReferences.Range.toRangeReferenceFromCells(start, end);
                // Chart references have no owning cell, so -1, -1 and zero offsets are passed.
                String newRanges = buildRangeList(-1, -1, 0, 0, rangeRef).toString();
                Checks.trap();
                // copies with rows between them (a forEach alone in its row) are a list of blocks,
                // which a chart names as Excel does: (Sheet1!A7,Sheet1!A9)
                if (newRanges.indexOf(',') != -1) {
                    formula.setFormula("(" + sheetName + '!' + newRanges.replace(",", "," + sheetName + '!') + ")");
                    continue;
                }
                if (newRanges.indexOf(':') == -1) {
                    CellReferences.Cell cell = CellReferences.Cell.parseCell(newRanges);
                    start = end = cell;
                }
                else {
                    pair = CellReferences.Range.parseRange(newRanges);
                    start = pair[0];
                    end = pair[1];
                }
                formula.setFormula(sheetName + '!' + CellReferences.Range.toRangeReferenceFromCells(start, end));
            }
            // now reformat chart.
            chart.setChartXmlString(updater.toXmlString());
        }

        // finally we build the lists, evaluate the values, etc.
        for (int yy = 0; yy < table.getNumRows(); yy++) {
            ElementRow row = table.getRow(yy);
            for (int zz = 0; zz < row.getNumCells(); zz++) {
                ElementCell cell = row.getCell(zz);

                if (cell.getCellType() == ElementCell.CELL_TYPE_FORMULA && cell.getValue() == null)
                    evaluateCircular(cell);

                // && binds tighter than ||. A cell is formatted when it is a type 1, 2 or 6 cell
                // with a value, or when its format has no '@'.
                String format = workbook.findNumberFormat(cell.getProps().getNumFormat().getValue());
                // a built-in format that the workbook doesn't hold takes Excel's own code (General and
                // the reserved ids keep the raw value)
                String builtIn = BuiltinFormats.getBuiltinFormat(cell.getProps().getNumFormat().getValue());
                if (format.length() == 0 && builtIn != null && !builtIn.equals("General") && !builtIn.startsWith("reserved"))
                    format = NumberFormatter.convertFromNativeOffice(builtIn);
                // a '@' in the format marks it as a text format
                if ((cell.getCellType() == ElementCell.CELL_TYPE_FORMULA || cell.getCellType() == ElementCell.CELL_TYPE_NUMBER || cell.getCellType() == ElementCell.CELL_TYPE_DATETIME) &&
                        cell.getValue() != null ||
                        format.indexOf('@') == -1) {
                    if (!skipFormatting && cell.getValue() != null && cell.getValueAsString().length() > 0) {
                        // if just one cell and one span, then we replace the string with the formatted string.
                        if (cell.getBody().size() == 1 && cell.isEmpty()) {
                            String val = cell.getValueAsString();
                            String newVal = val;
                            // An empty format keeps the raw value string.
                            if (format.length() > 0 && format != null) {
                                NumberFormatter.Display newDisp = ExcelNumberFormat.format(format, cell.getValue(), locale);
                                newVal = newDisp.getText();
                                if (newDisp.getColor() != null) {
                                    if (cell.getBody().size() > 0) {
                                        Element one = cell.getBody().getLastElement();
                                        if (one instanceof ElementChar) {
                                            ElementChar chr = (ElementChar) one;
                                            // When the format's color differs, the last
                                            // ElementChar is replaced by a new one built from it
                                            // with that color. The element is not changed in
                                            // place.
                                            if (chr.getForeColor().getRgbColor().getColor() != new RgbColor(newDisp.getColor()).getColor()) {
                                                cell.getBody().removeLastElement();
                                                chr = new ElementChar(chr);
                                                chr.getForeColor().setValue(new RgbColor(newDisp.getColor()));
                                                cell.getBody().add(chr);
                                            }
                                        }
                                    }
                                }

                            }
                            ((ElementPara) cell.getBodyLast()).getElementBody().add(new ElementText(newVal));
                        }
                        // A cell alignment of '*' lets the value decide: numbers align right,
                        // everything else aligns left.
                        if (cell.getProps().getAlignment().getValue() == '*' && cell.getBody().size() > 0 && cell.getBody().getFirstElement() instanceof ElementPara) {
                            ElementPara para = (ElementPara) cell.getBody().getFirstElement();
                            if (cell.getValue() instanceof Number) {
                                if (para.getProps().getAlignment().getValue() != 'r') {
                                    para.dupProps();
                                    para.getProps().getAlignment().setValueNoDirty('r');
                                }
                            }
                            else {
                                if (para.getProps().getAlignment().getValue() != 'l') {
                                    para.dupProps();
                                    para.getProps().getAlignment().setValueNoDirty('l');
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fix formula reference cells to match the location of the cell.
     *
     * @param row     the row of the cell we are fixing.
     * @param col     the column of the cell we are fixing.
     * @param formula the original formula.
     * @param dx      the number of cells this cell is to the right of the original cell.
     * @param dy      the number of cells this cell is below the original cell.
     * @return the resulting formula items.
     */
    private FormulaItem[] rewriteFormula(int row, int col, String formula, int dx, int dy) {
        FormulaItem[] list = FormulaItem.parse(formula);

        ReferenceTokenizer tok = new ReferenceTokenizer(formula);
        while (tok.hasNext()) {
            String ref = tok.next();
            StringBuffer buf = buildRangeList(row, col, dx, dy, ref);
            // Each item is rewritten at most once. For example, if A1 becomes B1 and the later
            // reference B1 becomes C1, the isResolved check keeps the already rewritten item from
            // moving again. This makes the result independent of the order in which the tokenizer
            // returns references.
            for (int pos = 0; pos < list.length; pos++) {
                if (!list[pos].isResolved() &&
                        list[pos].getType() != 1 &&
                        list[pos].getText().equals(ref))
                    list[pos].resolve(buf.toString());
            }
        }
        return list;
    }


    /**
     * Builds the new reference list for one reference, covering the rows of the forEach range of
     * cell (yy, zz), or the whole table when there is none. It finds the copied cells whose source
     * cell lies inside the range and merges them into comma-separated cells or blocks. Columns are
     * true columns. A block is extended downward while the next row's matching run has the same
     * first column and the same end.
     */
    private StringBuffer buildRangeList(int yy, int zz, int dx, int dy, String range) {
        CellReferences.Cell[] limits;
        if (range.indexOf(':') == -1) {
            limits = new CellReferences.Cell[2];
            limits[0] = CellReferences.Cell.parseCell(range);
            limits[1] = new CellReferences.Cell(limits[0]);
        }
        else
            limits = CellReferences.Range.parseRange(range);

        StringBuffer buf = new StringBuffer();
        ElementWorksheet.CellRange rowRange = sheet.getForEach(yy, zz);
        if (rowRange == null) {
            rowRange = new ElementWorksheet.CellRange(0, 0);
            // An unlimited end column lets line 277 take every cell of the last row.
            rowRange.setEnd(table.getNumRows() - 1, Integer.MAX_VALUE);
        }
        CellReferences.Cell firstCell = null;
        CellReferences.Cell nextCell = null;
        boolean needsExtending = false;
        int rowFirst = Math.min(rowRange.getEnd().y, table.getNumRows() - 1);
        for (int row = rowRange.getStart().y; row <= rowFirst; row++) {
            ElementRow rowElem = table.getRow(row);
            int start = -1;
            // Only the final row of the forEach range is cut at its end column; earlier rows run
            // to their last cell.
            int last = row < rowRange.getEnd().y ? rowElem.getNumCells() - 1 : Math.min(rowElem.getNumCells() - 1, rowRange.getEnd().x);
            // ranges are defined in terms of the TRUE column numbers, not the compressed ones.
            int realLast = rowElem.getTrueCol(last);
            // Only the first row starts at the forEach start column.
            for (int col = (row == rowRange.getStart().y) ? rowRange.getStart().x : 0; col <= last; col++) {
                ElementCell cell = rowElem.getCell(col);
                if (cell.getSourceCell() == null)
                    continue;
                // we want items where the source cell was within the range.
                boolean within = limits[0].getColumn().getIndex() <= cell.getSourceCell().x && cell.getSourceCell().x <= limits[1].getColumn().getIndex() &&
                        limits[0].getRow().getIndex() <= cell.getSourceCell().y && cell.getSourceCell().y <= limits[1].getRow().getIndex();
                if (within && start == -1)
                    start = rowElem.getTrueCol(col);
                else if (!within && start != -1) {
                    if (firstCell == null) {
                        firstCell = limits[0].withOffset(start, row);
                        nextCell = limits[1].withOffset(rowElem.getTrueCol(col - 1), row);
                    }
                    else if (start == firstCell.getColumn().getIndex() && rowElem.getTrueCol(col - 1) == nextCell.getColumn().getIndex())
                        nextCell.getRow().setIndex(row);
                    else {
                        if (buf.length() > 0)
                            buf.append(',');
                        if (firstCell.equals(nextCell))
                            buf.append(firstCell.format());
                        else
                            buf.append(CellReferences.Range.toRangeReferenceFromCells(firstCell, nextCell));
                        firstCell = limits[0].withOffset(start, row);
                        nextCell = limits[1].withOffset(rowElem.getTrueCol(col - 1), row);
                    }
                    start = -1;
                    needsExtending = false;
                }
            }
            // The row ended with no open run, and the pending block did not reach this row, so the
            // block is finished and flushed.
            if (start == -1 && firstCell != null && nextCell.getRow().getIndex() != row) {
                if (buf.length() > 0)
                    buf.append(',');
                if (firstCell.equals(nextCell))
                    buf.append(firstCell.format());
                else
                    buf.append(CellReferences.Range.toRangeReferenceFromCells(firstCell, nextCell));
                nextCell = null;
                firstCell = null;
            }
            // if at the end of the row this started, then let the next row try to extend it
            else if (start != -1) {
                if (firstCell == null) {
                    firstCell = limits[0].withOffset(start, row);
                    nextCell = limits[1].withOffset(realLast, row);
                    needsExtending = true;
                }
                else if (start != firstCell.getColumn().getIndex() || (!needsExtending && realLast != nextCell.getColumn().getIndex())) {
                    if (buf.length() > 0)
                        buf.append(',');
                    if (firstCell.equals(nextCell))
                        buf.append(firstCell.format());
                    else
                        buf.append(CellReferences.Range.toRangeReferenceFromCells(firstCell, nextCell));
                    firstCell = limits[0].withOffset(start, row);
                    nextCell = limits[1].withOffset(realLast, row);
                    needsExtending = true;
                }
                else {
                    nextCell.getColumn().setIndex(needsExtending ?
                            Math.max(nextCell.getColumn().getIndex(), rowElem.getTrueCol(rowElem.getNumCells() - 1)) :
                            nextCell.getColumn().getIndex());
                    nextCell.getRow().setIndex(row);
                }
            }
        }
        // Flush the block still pending after the last row.
        if (firstCell != null) {
            if (buf.length() > 0)
                buf.append(',');
            if (firstCell.equals(nextCell))
                buf.append(firstCell.format());
            else
                buf.append(CellReferences.Range.toRangeReferenceFromCells(firstCell, nextCell));
        }
        if (buf.length() == 0) {
            // no copied cell came from the range, so look for the cells copied from its corners.
            boolean foundFirst = false;
            boolean foundLast = false;
            for (int row = 0; row < table.getNumRows(); row++) {
                ElementRow rowElem = table.getRow(row);
                for (int col = 0; col < rowElem.getNumCells(); col++) {
                    ElementCell cell = rowElem.getCell(col);
                    if (cell.getSourceCell() == null)
                        continue;
                    // The first match in row-major order wins. The corner takes the true column
                    // of the match.
                    if (!foundFirst && cell.getSourceCell().equals(limits[0])) {
                        foundFirst = true;
                        limits[0].setPosition(rowElem.getTrueCol(col), row);
                    }
                    if (!foundLast && cell.getSourceCell().equals(limits[1])) {
                        foundLast = true;
                        limits[1].setPosition(rowElem.getTrueCol(col), row);
                    }
                    if (foundFirst && foundLast)
                        break;
                }
                if (foundFirst && foundLast)
                    break;
            }
            // A corner with no copy is shifted by dx and dy, the distance from this cell to its
            // source cell.
            if (!foundFirst)   // not found, so move it by the offset of this cell.
            {
                limits[0].getColumn().offset(dx);
                limits[0].getRow().offset(dy);
            }
            if (!foundLast) {
                limits[1].getColumn().offset(dx);
                limits[1].getRow().offset(dy);
            }
            if (limits[0].equals(limits[1])) {
                buf.append(limits[0].format());
            }
            else {
                buf.append(CellReferences.Range.toRangeReferenceFromCells(limits[0], limits[1]));
            }
        }
        return buf;
    }

    /**
     * Return the value of a cell or range of cells. This is used by SimpleEvaluator to obtain row/cell data
     * as part of sheet recalculation/update.
     *
     * @param name the cell or range to obtain. NOTE: may be mixed case.
     * @return the values, an error string if the cell is outside the table, or <code>null</code> if the name
     * can't be parsed.
     */
    @Override
    public Object[] lookup(String name) {

        // Cell names are matched in lower case, whatever case the formula used.
        name = name.toLowerCase();
        if (name.indexOf(':') == -1) {
            CellReferences.Cell cellref = CellReferences.Cell.parseCell(name);
            if (cellref == null)
                return null;
            // Single cells outside the table give "#NAME?". Columns are true columns.
            if (cellref.getRow().getIndex() < 0 || table.getNumRows() <= cellref.getRow().getIndex())
                return new Object[]{"#NAME?"};
            ElementRow row = table.getRow(cellref.getRow().getIndex());
            if (cellref.getColumn().getIndex() < 0 || row.getTrueNumCells() <= cellref.getColumn().getIndex())
                return new Object[]{"#NAME?"};
            ElementCell cell = row.getTrueCell(cellref.getColumn().getIndex());

            // Evaluating a formula cell on demand makes evaluation order follow the references. A
            // cell that already has a value is left as it is.
            if (cell.getCellType() == ElementCell.CELL_TYPE_FORMULA) {
                evaluateCircular(cell);
                Checks.check(cell.getValueAsString().startsWith("#N/A"));
                if (cell.getValueAsString().startsWith("#N/A"))
                    return new Object[]{"#N/A"};
            }
            if (cell.getValue() == null)
                return new Object[]{null};
            return new Object[]{cell.getValue()};
        }

        CellReferences.Cell[] cellrefs = CellReferences.Range.parseRange(name);
        if (cellrefs == null)
            return null;

        // reorder so the first corner is the top left one
        int tmp = Math.max(cellrefs[0].getColumn().getIndex(), cellrefs[1].getColumn().getIndex());
        cellrefs[0].getColumn().setIndex(Math.min(cellrefs[0].getColumn().getIndex(), cellrefs[1].getColumn().getIndex()));
        cellrefs[1].getColumn().setIndex(tmp);
        tmp = Math.max(cellrefs[0].getRow().getIndex(), cellrefs[1].getRow().getIndex());
        cellrefs[0].getRow().setIndex(Math.min(cellrefs[0].getRow().getIndex(), cellrefs[1].getRow().getIndex()));
        cellrefs[1].getRow().setIndex(tmp);

        // Rows past the table give "#NUM!". Columns past a row's end give null entries.
        if (cellrefs[1].getRow().getIndex() >= table.getNumRows())
            return new Object[]{"#NUM!"};

        int numCols = cellrefs[1].getColumn().getIndex() - cellrefs[0].getColumn().getIndex() + 1;
        // The values are in row-major order. For A1:B3 there are 3 rows × 2 columns = 6 entries,
        // and B2 lands at 1 × 2 + 1 = 3.
        Object[] values = new Object[(cellrefs[1].getRow().getIndex() - cellrefs[0].getRow().getIndex() + 1) * numCols];

        for (int rowidx = cellrefs[0].getRow().getIndex(); rowidx <= cellrefs[1].getRow().getIndex(); rowidx++) {
            ElementRow row = table.getRow(rowidx);
            for (int colidx = cellrefs[0].getColumn().getIndex(); colidx <= cellrefs[1].getColumn().getIndex(); colidx++) {
                int pos = (rowidx - cellrefs[0].getRow().getIndex()) * numCols + (colidx - cellrefs[0].getColumn().getIndex());
                if (colidx >= row.getTrueNumCells()) {
                    values[pos] = null;
                    continue;
                }
                ElementCell cell = row.getTrueCell(colidx);
                if (cell.getCellType() == ElementCell.CELL_TYPE_FORMULA && cell.getValue() == null)
                    evaluateCircular(cell);
                if (cell.getValue() == null)
                    values[pos] = null;
                else if (cell.getValue() != null && cell.getValueAsString().startsWith("#"))
                    values[pos] = cell.getValue();
                else values[pos] = cell.getValue();
            }
        }
        return values;
    }

    /**
     * Handle circular and/or erroneous formula evaluations.
     *
     * @param cell the formula cell we are evaluating.
     */
    private void evaluateCircular(ElementCell cell) {
        if (cell.getCellType() == ElementCell.CELL_TYPE_FORMULA &&
                cell.getValue() == null) {
            try {
                // mark the cell so a circular reference finds this value
                cell.setValue("#CIRCULAR!");
                String formula = cell.getFormula();
                if (formula != null && formula.startsWith("="))
                    formula = formula.substring(1);
                // The cell holds "#CIRCULAR!" while its formula is evaluated. If the formula
                // reaches this cell again through getValues, evaluateCircular sees a non-null
                // value, returns at once and the marker is used as the value. This stops endless
                // recursion. Any exception other than the two caught below leaves the marker as
                // the cell's value.
                Object value = SimpleEvaluator.evaluate(formula, this);
                if (cell.getRange() == null) {
                    Checks.check(value == null);
                    if (value == null)
                        cell.setValue("#N/A");
                    else
                        cell.setValue(value);
                }
                else {
                    // With a range, the result is written to every true cell from start to end.
                    // The formula cell itself changes only if it lies inside that range.
                    CellReferences.Cell start = cell.getRange().getStart();
                    CellReferences.Cell end = cell.getRange().getEnd();
                    for (int rowFirst = start.getRow().getIndex(); rowFirst <= end.getRow().getIndex(); rowFirst++) {
                        ElementRow row = table.getRow(rowFirst);
                        for (int col = start.getColumn().getIndex(); col <= end.getColumn().getIndex(); col++) {
                            ElementCell child = row.getTrueCell(col);
                            if (value == null)
                                child.setValue("#N/A");
                            else
                                child.setValue(value);
                        }
                    }
                }
            }
            catch (ArithmeticException e) {
                cell.setValue("#DIV/0!");
            }
            catch (IllegalArgumentException e) {
                cell.setValue("#NAME?");
            }
        }
    }

    /**
     * Converts a chart reference such as "Sheet1!$A$1:$C$5" into cells. The parts between the '$'
     * signs give "A1:C5". A single "Sheet1!$B$2" is read as "B2:B2".
     */
    public static CellReferences.Cell[] parseRange(String range) {
        Checks.check(range.indexOf((int) '$') != -1);
        Checks.check(range.indexOf((int) '$') == -1);
        int wb = range.indexOf('!');
        int sheet1 = range.indexOf('$');
        int cell1 = range.indexOf('$', sheet1 + 1);
        int colon = range.indexOf(':');
        int sheet2 = range.indexOf('$', colon + 1);
        int cell2 = range.indexOf('$', sheet2 + 1);

        // the sheet name is not used, but this throws if there is none
        range.substring(0, wb);
        // The text between the first two '$' signs is the column letters and the text after the
        // second '$' is the row. The sheet name is dropped.
        String sheetName = range.substring(sheet1 + 1, cell1);
        if (colon == -1) // if just one "address", it is essentially a range of one.
        {
            String cellName = range.substring(cell1 + 1);
            range = sheetName + cellName;
            return CellReferences.Range.parseRange(range + ":" + range);
        }
        String cellName1 = range.substring(cell1 + 1, colon);
        String sheetName2 = range.substring(sheet2 + 1, cell2);
        String cellName2 = range.substring(cell2 + 1);

        range = sheetName + cellName1 + ":" + sheetName2 + cellName2;

        return CellReferences.Range.parseRange(range);
    }

    /**
     * An internal class to tokenize a formula into cell and range references, ignoring functions and literals.
     */
    private static class ReferenceTokenizer {
        private String[] refs;
        private int index;

        public ReferenceTokenizer(String formula) {
            collect(formula);
            index = 0;
        }

        public boolean hasNext() {
            return index < refs.length;
        }

        public String next() {
            return refs[index++];
        }

        /**
         * Collects each distinct non-text item once, in sorted order.
         */
        private void collect(String formula) {
            FormulaItem[] list = FormulaItem.parse(formula);
            ArrayList refs = new ArrayList();
            for (int pos = 0; pos < list.length; pos++) {
                if (list[pos].getType() != 1 && !refs.contains(list[pos].getText()))
                    refs.add(list[pos].getText());
            }
            this.refs = (String[]) refs.toArray(new String[refs.size()]);
            Arrays.sort(this.refs);
        }
    } // end class ReferenceTokenizer

    /**
     * An internal class holding information about a snippet of a formula.
     */
    public static class FormulaItem {
        /** The type of item (1 = TEXT, 2 = CELL, 3 = RANGE). */
        private int type;

        /** If the text of this item has been resolved (if it is a CELL or RANGE). */
        private boolean resolved;

        /** The text of this item. */
        private String text;

        private FormulaItem(int type, String text) {
            this.type = type;
            this.text = text;
            this.resolved = false;
        }

        /**
         * The type of this item (TEXT, CELL, RANGE).
         *
         * @return the type of the item.
         */
        public int getType() {
            return type;
        }

        /**
         * Get the text of this item.
         *
         * @return the text.
         */
        public String getText() {
            return text;
        }

        /**
         * If this item is resolved, if it is a CELL or RANGE.
         *
         * @return if this item is resolved, if it is a CELL or RANGE.
         */
        public boolean isResolved() {
            return resolved;
        }

        /**
         * Set the resolved value.
         */
        public void resolve(String text) {
            this.resolved = true;
            this.text = text;
        }

        /**
         * Parse a formula into its parts, so they can be resolved and put back together with the correct values.
         *
         * @param formula the formula to parse.
         * @return the list of formula items found.
         */
        public static FormulaItem[] parse(String formula) {
            // Example: "=a1+b2" gives "=", "A1", "+", "B2". References are upper-cased and
            // trimmed, and text between them is kept as it is.
            ArrayList refs = new ArrayList();
            int pos = 0;
            while (true) {
                PosPair tmp = findPair(formula, pos);
                if (tmp == null) {
                    // no more
                    if (pos < formula.length())
                        refs.add(new FormulaItem(1, formula.substring(pos)));
                    break;
                }

                int next = tmp.end;
                while (next < formula.length() && Character.isWhitespace(formula.charAt(next)))
                    next++;

                if (next < formula.length() && formula.charAt(next) == ':') {
                    // handle a range reference with spaces around the ':'.
                    next++;
                    Checks.check(next < formula.length() && Character.isWhitespace(formula.charAt(next)));
                    while (next < formula.length() && Character.isWhitespace(formula.charAt(next)))
                        next++;

                    // This also joins "A1:B2" written without spaces. If the second reference does
                    // not start right after the ':', only the first cell is kept and the ':' stays
                    // in the text.
                    PosPair tmp2 = findPair(formula, next);
                    if (tmp2 == null || tmp2.start != next)
                        Checks.trap();
                    else {
                        tmp.end = tmp2.end;
                    }
                }

                // get the text between it and the last one
                if (pos < tmp.start)
                    refs.add(new FormulaItem(1, formula.substring(pos, tmp.start)));

                // a reference is a CELL, or a RANGE if it has a ':'
                String ref = formula.substring(tmp.start, tmp.end).toUpperCase().trim();
                // Spaces inside a range such as "A1 : B2" are kept, because trim only removes them
                // at the ends.
                refs.add(new FormulaItem(ref.indexOf(':') == -1 ? 2 : 3, ref));
                pos = tmp.end;
            }

            return (FormulaItem[]) refs.toArray(new FormulaItem[refs.size()]);
        }

        /**
         * Find a cell reference in a string (starting at a specified location).
         *
         * @param str which string to check.
         * @param pos where to start looking.
         * @return if none found, returns null else returns the range of the reference as (start, end)
         */
        private static PosPair findPair(String str, int pos) {
            boolean justSawWorkbook = false;

            while (true) {
                // get to 1st letter
                if (pos < str.length() && !Character.isLetter(str.charAt(pos))) {
                    pos++;
                    continue;
                }
                int start = pos;
                int copyPos = pos;

                // A leading '$' belongs to the reference, so "$A$1" is returned whole.
                if (copyPos > 0 && str.charAt(copyPos - 1) == '$')
                    copyPos--;

                // we get to first number
                while (pos < str.length() && Character.isLetter(str.charAt(pos)))
                    pos++;

                // if not found, done
                if (pos >= str.length())
                    return null;

                // a column is at most 2 letters, up to IV
                char ch1 = Character.toUpperCase(str.charAt(start));
                // At most two letters and no higher than IV. So "IV1" is accepted, "IW1" is
                // rejected, and longer words such as "Sheet" are skipped.
                if (pos - start <= 2 && (pos - start != 2 || ch1 < 'I' || ch1 == 'I' && Character.toUpperCase(str.charAt(start + 1)) <= 'V')) {
                    // a reference after a sheet name (Sheet!A1) is skipped, but noted
                    if (copyPos > 0 && str.charAt(copyPos - 1) == '!') {
                        justSawWorkbook = true;
                        continue;
                    }

                    // letters followed by a digit or '$' are a reference, except after a ':' once a sheet reference was seen
                    if ((!justSawWorkbook || copyPos <= 0 || str.charAt(copyPos - 1) != ':') &&
                            (Character.isDigit(str.charAt(pos)) || str.charAt(pos) == '$')) {
                        // skip the row number.
                        if (str.charAt(pos) == '$')
                            pos++;
                        while (pos < str.length() && Character.isDigit(str.charAt(pos)))
                            pos++;
                        return new PosPair(copyPos, pos);
                    }
                    // else keep looking
                }
                // else too many letters for a column
                else
                    Checks.check(copyPos != start);
            }
        }


        private static class PosPair {
            public int start;
            public int end;

            private PosPair(int start, int end) {
                this.end = end;
                this.start = start;
            }
        }
    } // end of class FormulaItem

}
