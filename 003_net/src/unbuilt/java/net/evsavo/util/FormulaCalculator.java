/*
 * Recomputes Excel-style formula results for the cells of one worksheet table, where cells may
 * record the source cell they were copied from. refresh works in passes: it clears old values,
 * sets cell types and parses numeric text, rewrites each formula's references to where their
 * source cells now sit, updates chart ranges that point at this worksheet, and then evaluates
 * formulas and writes formatted text back into the cells. Evaluation goes through SimpleEvaluator,
 * which calls back into lookup, and lookup resolves referenced formula cells on demand through
 * resolveCell. Cells are therefore computed in dependency order rather than table order. Reference
 * rewriting goes through buildFormulaItems and buildReference, with parsed formulas kept in a
 * static cache shared by every instance.
 */
package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.DocHeader;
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
import net.evsavo.env.DebugTrace;
import net.evsavo.env.ExcelNumberFormat;

/**
 * Takes a table and 'calculates' any Excel formulas, setting all the values on the table cells.
 */
public class FormulaCalculator implements SimpleEvaluator.VariableEval
{
	/**
	 * Rows and cells that refresh retypes, values and formats, and that lookup reads.
	 */
	private ElementTable table;
	/**
	 * Supplies number format strings by format id.
	 */
	private ElementWorkbook workbook;
	/**
	 * Supplies the forEach areas used to rebuild references, and the name matched against chart
	 * formulas.
	 */
	private ElementWorksheet worksheet;
	/**
	 * Supplies the native charts whose formulas are rewritten.
	 */
	private DocHeader header;

	/**
	 * Only stores its arguments; all work happens in refresh.
	 */
	public FormulaCalculator(DocHeader header, ElementWorkbook workbook, ElementWorksheet worksheet, ElementTable table)
	{
		this.header = header;
		this.workbook = workbook;
		this.worksheet = worksheet;
		this.table = table;
	}

	/**
	 * Looks at the given table and parses and calculates any Excel formulas, storing the results in the
	 * Value property on each cell.
	 *
	 * @param locale locale used to parse and format numbers.
	 * @param skipFormatting If set, the cell text is not replaced with the formatted value.
	 */
	public void refresh(Locale locale, boolean skipFormatting)
	{
        // clear all values first.
        for (int ii = 0; ii < table.getNumRows(); ii++)
    	{
    		ElementRow row = table.getRow(ii);
            for (int ic = 0; ic < row.getNumCells(); ic++)
            {
                ElementCell cell = row.getCell(ic);
                // Types 1 and 6 keep their values. Every other cell, formula cells included, loses
                // its value, so each formula is evaluated afresh in the last pass. This matters
                // because resolveCell skips any cell that already holds a value.
                if (cell.getCellType() == 1 || cell.getCellType() == 6)
                	continue;
                cell.setValue(null);
            }
        }
        
		// Second pass: sets cell types and takes numbers from plain text.
		for (int ii = 0; ii < table.getNumRows(); ii++)
		{
			ElementRow row = table.getRow(ii);
            for (int ic = 0; ic < row.getNumCells(); ic++)
            {
                ElementCell cell = row.getCell(ic);
                // Vertically merged child cells are skipped here, so they keep the null value the
                // first pass gave them.
                if (cell.isChildVertMerged() || cell.getCellType() == 1 || cell.getCellType() == 6)
                	continue;

                // An untyped (0) empty cell becomes a formula cell (2) when it carries a formula
                // and type 5 otherwise.
                if (cell.getCellType() == 0 && cell.isEmpty())
                    cell.setCellType(cell.getFormula() != null ? 2 : 5);
                else if (cell.isJustText() && cell.getValue() == null && cell.getCellType() != 2)
                {
                    // The casts rely on a just-text cell's first body element being a paragraph
                    // whose last element is text.
                    String value = ((ElementText)((ElementPara)cell.getBody().getFirst()).getElementBody().getLast()).getText();
                    // Parsed with the caller's locale. Text that is not a number leaves the value
                    // null.
                    Number num = TextUtil.parseNumber(value, locale);
                    if (num != null)
                        cell.setValue(num);
                    else if (cell.getCellType() == 1)
                    	cell.setCellType(0);
                }
			}
		}

        // shift the references in each formula (type 2) to where their source cells are now.
        for (int ii = 0; ii < table.getNumRows(); ii++)
        {
            ElementRow row = table.getRow(ii);
            for (int ic = 0; ic < row.getNumCells(); ic++)
            {
                ElementCell cell = row.getCell(ic);
                if (cell.getCellType() != 2 || cell.getSourceCell() == null)
                	continue;
                String formula = cell.getFormula();
                if (formula == null)
                    continue;

                // Offsets from the source position to the cell's true position now. A cell copied
                // from source column 2, row 3 to true column 2, row 7 gets xDiff 0 and yDiff 4.
                int xDiff = row.getTrueCol(ic) - cell.getSourceCell().x;
                int yDiff = ii - cell.getSourceCell().y;

                // Every reference piece is rebuilt, and the pieces are joined back in order, so
                // the text between references is kept exactly.
                FormulaItem[] items = buildFormulaItems(ii, ic, formula, xDiff, yDiff);
                StringBuilder newform = new StringBuilder();
                for (FormulaItem item : items)
                {
                    newform.append(item.getValue());
                }
                cell.setFormula(newform.toString());
                // The cell's range is moved with the same offsets, so resolveCell later fills the
                // range at its new location.
                if (cell.getRange() != null)
                {
                    StringBuilder range = buildReference(ii, ic, xDiff, yDiff, cell.getRange().getAddress());
                    cell.setRange(new ExcelRef.Range(range.toString()));
                }
            }
        }

        // update the chart formula references on this worksheet to the cells their source range now covers.
        for (ElementChartNative ecn : (List<ElementChartNative>) header.getXlsxNativeCharts())
        {
            // Each chart's XML is parsed into its formulas, which are changed in place and then
            // serialised back at the end of the loop.
            ElementChartNative.ChartFormulaUpdater chartFormulaUpdater = new ElementChartNative.ChartFormulaUpdater(ecn.getChartXmlString());
            for ( ElementChartNative.NativeChartFormula nativeChartFormula : (ArrayList<ElementChartNative.NativeChartFormula>) chartFormulaUpdater.getFormulas())
            {
                String formula = nativeChartFormula.getFormula(); // something like Tables!$L$2:$M$11
                // A formula with no sheet qualifier is left unchanged.
                int bang = formula.indexOf('!');
                if (bang == -1)
                    continue;
                String wsName = formula.substring(0, bang);
                // Single quotes around a sheet name, as in 'My Sheet'!$A$1, are stripped before
                // the name is compared with the worksheet's.
                if (!worksheet.getName().equals(wsName.replaceAll("^'(.*)'$", "$1")))
                    continue; //chart on a different worksheet.
                DebugTrace.trace();
                // Two cells come back in both cases; for Tables!$L$2:$M$11 they are L2 and M11.
                ExcelRef.Cell[] cells = parseRanges(formula); // works for single cell or range
                ExcelRef.Cell start = cells[0];
                ExcelRef.Cell end = cells[1]; //for a single cell, this is the same value as start.
                String cellOrRange;
                if (start.equals(end))
                    cellOrRange = start.toAddress();
                else
                    cellOrRange = ExcelRef.Range.format(start, end);
                // Row and column -1 are passed as the formula location, so the forEach area is
                // whatever worksheet.getForEach(-1, -1) gives. With offsets of 0, a range with no
                // copied cells only moves where its corners are found as source cells.
                String r1c1 = buildReference(-1, -1, 0, 0, cellOrRange).toString();

                ExcelRef.Cell[] newCells;
                DebugTrace.trace();
                //now convert back to a range or a single cell.
                if (r1c1.indexOf(':') == -1)
                    newCells = new ExcelRef.Cell[]{ExcelRef.Cell.parse(r1c1)};
                else
                    newCells = ExcelRef.Range.parse(r1c1);
                nativeChartFormula.setFormula(wsName + '!' + ExcelRef.Range.format(newCells[0], newCells[newCells.length-1]));
            }

            // The updater's XML, now holding every changed formula for this worksheet, replaces
            // the chart's XML.
            ecn.setChartXmlString(chartFormulaUpdater.toXmlString());
        }

		// Final pass: evaluates the remaining formula cells and writes display text.
		for (int ii = 0; ii < table.getNumRows(); ii++)
		{
			ElementRow row = table.getRow(ii);
            for (int ic = 0; ic < row.getNumCells(); ic++)
            {
                ElementCell cell = row.getCell(ic);
				// A formula cell may already hold a value when an earlier lookup resolved it as a
				// dependency; such cells are not evaluated again.
				if (cell.getCellType() == 2 && cell.getValue() == null)
                    resolveCell(cell);

				String format = workbook.findNumberFormat(cell.getProps().getNumFormat().getValue());

                // if there is no value and not a format with just a text type already set (if at define time pre formatted it)
                //   then we will NOT format it (we will leave template value).
				if ((!(cell.getCellType() == 2 || cell.getCellType() == 1 || cell.getCellType() == 6) || cell.getValue() == null) &&
					format.indexOf('@') != -1)
						continue;
				
				// skipFormatting only stops the text and alignment changes; formula values above
				// have already been computed.
				if (skipFormatting || cell.getValue() == null || cell.getValueAsString().length() == 0)
					continue;

				// Text is inserted only into a cell whose body is a single element that isEmpty
				// reports as empty, so cells already showing text keep it.
				if (cell.getBody().size() == 1 && cell.isEmpty())
				{
					String str = cell.getValueAsString();
					if (format != null && format.length() > 0)
					{
                        // The format yields both the text and an optional color. An empty or
                        // missing format leaves the plain value string.
                        NumberFormatter.Display display = ExcelNumberFormat.format(format, cell.getValue(), locale);
						str = display.getText();
						if (display.getColor() != null && cell.getBody().size() > 0)
						{
							// Only a trailing ElementChar whose foreground color differs is
							// touched. It is swapped for a copy recoloured with the format's
							// color, so the original element object is not modified.
							Element ele = cell.getBody().getLast();
							if (ele instanceof ElementChar)
							{
								ElementChar ec = (ElementChar)ele;
								if ((ec.getForeColor().getRgbColor()).getColor() != display.getColor().getColor())
								{
									cell.getBody().removeLast();
                                    ElementChar ec2 = new ElementChar(ec);
									ec2.getForeColor().setValue(display.getColor());
									cell.getBody().add(ec2);
								}
							}
						}
					}
					((ElementPara)cell.getBodyLast()).getElementBody().add(new ElementText(str));
				}

                // Cell alignment '*' makes the first paragraph align by value type: numbers to the
                // right, anything else to the left. Properties are duplicated and changed only
                // when the alignment differs.
                if (cell.getProps().getAlignment().getValue() == '*' && cell.getBody().size() > 0 && cell.getBody().getFirst() instanceof ElementPara)
				{
					ElementPara para = (ElementPara)cell.getBody().getFirst();
					if (cell.getValue() instanceof Number)
					{
						if(para.getProps().getAlignment().getValue() != 'r')
						{
							para.dupProps();
							para.getProps().getAlignment().setValueNoDirty('r');
						}
					}
					else
					{
						if(para.getProps().getAlignment().getValue() != 'l')
						{
							para.dupProps();
							para.getProps().getAlignment().setValueNoDirty('l');
						}
					}
				}
			}
		}
	}

    /**
     * Splits a formula into pieces and replaces each reference with its form rebuilt for the cell
     * at rowLoc, colLoc. A cache hit hands back copies of the cached items and a tokenizer sharing
     * the cached reference list. On a miss, FormulaComponents stores its own copies. Either way,
     * replacing values here never changes what is cached.
     */
    private FormulaItem[] buildFormulaItems(int rowLoc, int colLoc, String formula, int xDiff, int yDiff)
    {
        FormulaComponents components = cache.get(formula);
        FormulaItem[] items;
        ReferenceTokenizer tokenizer;
        if (components != null)
        {
            items = FormulaItem.copyItems(components.items);
            tokenizer = new ReferenceTokenizer(components.tokenizer);
        }
        else
        {
	        // find each reference so it can be shifted to be based off the source cell.
			items = FormulaItem.parseItems(formula);
            tokenizer = new ReferenceTokenizer(formula);
            components = new FormulaComponents(items, tokenizer);
            cache.put(formula, components);
        }

        // Each distinct reference is rebuilt once and then written into every item that matches
        // it.
        while (tokenizer.hasNext())
        {
            String ref = tokenizer.next();
            // build the shifted reference and put it in place of every unreplaced use of the original.
            StringBuilder refBuff = buildReference(rowLoc, colLoc, xDiff, yDiff, ref);
            for (int ii = 0; ii < items.length; ii++)
            {
                // The replaced flag stops a piece from being matched again once it holds its new
                // value. If A1 is rewritten to B1 and B1 is also a reference in the formula, the
                // former A1 piece is not rewritten a second time when B1's turn comes.
                if (!items[ii].isReplaced() && items[ii].getType() != FormulaItem.TYPE_TEXT && items[ii].getValue().equals(ref))
                {
                    items[ii].setReplacedValue(refBuff.toString());
                }
            }
        }
        return items;
    }

    /**
     * Turns a reference written against source cells into one against the table as it is now. It
     * collects every table cell whose source lies inside the referenced rectangle, within the
     * forEach area of the formula's cell, and joins the rectangles those cells form with commas.
     * When none is found, each corner moves to the cell whose source equals it, or failing that by
     * xDiff and yDiff.
     */
    private StringBuilder buildReference(int rowLoc, int colLoc, int xDiff, int yDiff, String ref)
    {
        ExcelRef.Cell[] range;
        if (ref.indexOf(':') == -1)
        {
            range = new ExcelRef.Cell[2];
            range[0] = ExcelRef.Cell.parse(ref);
            // copy first cell to second cell. this way our indexing of 0 and 1 to get to the real numbers still applies.
            range[1] = new ExcelRef.Cell(range[0]);
        }
        else
            range = ExcelRef.Range.parse(ref);
        StringBuilder refBuff = new StringBuilder();
        // the forEach area for this cell, or the whole table (0,0 to Integer.MAX_VALUE) if there is none.
        ElementWorksheet.CellRange forEach = worksheet.getForEach(rowLoc, colLoc);
        if(forEach == null)
        {
            forEach = new ElementWorksheet.CellRange(0,0);
            forEach.setEnd(table.getNumRows() - 1, Integer.MAX_VALUE);
        }

        // cellStart and cellEnd hold the open rectangle being grown down the rows. gotFullRow
        // records that its last run reached the end of its row.
        ExcelRef.Cell cellStart = null;
        ExcelRef.Cell cellEnd = null;
        boolean gotFullRow = false;
        // The forEach end row is clamped to the table, so an area reaching past the last row stops
        // there.
        int endRow = Math.min(forEach.getEnd().y, table.getNumRows() - 1);
        // newEndRow is the row being scanned. newEndCol is the true column where the current run
        // of included cells began, or -1 when no run is open.
        for (int newEndRow = forEach.getStart().y; newEndRow <= endRow; newEndRow++)
        {
            ElementRow row = table.getRow(newEndRow);
            int newEndCol = -1;
            // Rows before the area's last row are scanned to their last cell, and the last row
            // stops at the area's end column. Only the first row starts at the area's start
            // column.
            int endCol = newEndRow < forEach.getEnd().y ? row.getNumCells() - 1 : Math.min(row.getNumCells() - 1, forEach.getEnd().x);
            int endColTrue = row.getTrueCol(endCol);
            int startCol = newEndRow == forEach.getStart().y ? forEach.getStart().x : 0;
            for (int newEndCol1 = startCol; newEndCol1 <= endCol; newEndCol1++)
            {
                ElementCell cell = row.getCell(newEndCol1);
                if (cell.getSourceCell() == null)
                    continue;
                // A cell counts when its source position lies inside the referenced rectangle,
                // corners included.
                boolean include = range[0].getCol().get() <= cell.getSourceCell().x && cell.getSourceCell().x <= range[1].getCol().get() &&
                        range[0].getRow().get() <= cell.getSourceCell().y && cell.getSourceCell().y <= range[1].getRow().get();
                if (include && newEndCol == -1)
                    newEndCol = row.getTrueCol(newEndCol1);
                else if (!include && newEndCol != -1)
                {
                    // A run that ends inside the row does one of three things. It opens the
                    // rectangle, or extends it one row down when its start and end columns match
                    // the rectangle's, or else flushes the rectangle to refBuff and opens a new
                    // one.
                    if (cellStart == null)
                    {
                        cellStart = range[0].copyAt(newEndCol, newEndRow);
                        cellEnd = range[1].copyAt(row.getTrueCol(newEndCol1 - 1), newEndRow);
                    }
                    else if (newEndCol == cellStart.getCol().get() && (row.getTrueCol(newEndCol1 - 1)) == cellEnd.getCol().get())
                        cellEnd.getRow().set(newEndRow);
                    else
                    {
                        if (refBuff.length() > 0)
                            refBuff.append(',');
                        if (cellStart.equals(cellEnd))
                            refBuff.append(cellStart.toAddress());
                        else
                            refBuff.append(ExcelRef.Range.format(cellStart, cellEnd));
                        cellStart = range[0].copyAt(newEndCol, newEndRow);
                        cellEnd = range[1].copyAt(row.getTrueCol(newEndCol1 - 1), newEndRow);
                    }
                    newEndCol = -1;
                    gotFullRow = false;
                }
            }
            // A row with no run still open ends the open rectangle, unless the rectangle was set
            // in this same row; in that case it may still grow on the next row.
            if (newEndCol == -1 && cellStart != null && cellEnd.getRow().get() != newEndRow)
            {
                if (refBuff.length() > 0)
                    refBuff.append(',');
                if (cellStart.equals(cellEnd))
                    refBuff.append(cellStart.toAddress());
                else
                    refBuff.append(ExcelRef.Range.format(cellStart, cellEnd));
                cellEnd = cellStart = null;
            }
            else if (newEndCol != -1)
            {
                if (cellStart == null)
                {
                    cellStart = range[0].copyAt(newEndCol, newEndRow);
                    cellEnd = range[1].copyAt(endColTrue, newEndRow);
                    gotFullRow = true;
                }
                else if (newEndCol == cellStart.getCol().get() && (gotFullRow || endColTrue == cellEnd.getCol().get()))
                {
                    // Example: take reference A1:B1, with rows 0 and 1 each holding two cells
                    // whose sources are (0,0) and (1,0). Row 0 opens (0,0)-(1,0) with gotFullRow
                    // set. Row 1's run also starts at column 0, so the end moves to column max(1,
                    // 1) and row 1, giving one rectangle instead of two.
                    int newEnd = gotFullRow ? Math.max(cellEnd.getCol().get(), row.getTrueCol(row.getNumCells() - 1)) : cellEnd.getCol().get();
                    cellEnd.getCol().set(newEnd);
                    cellEnd.getRow().set(newEndRow);
                }
                else
                {
                    if (refBuff.length() > 0)
                        refBuff.append(',');
                    if (cellStart.equals(cellEnd))
                        refBuff.append(cellStart.toAddress());
                    else
                        refBuff.append(ExcelRef.Range.format(cellStart, cellEnd));
                    cellStart = range[0].copyAt(newEndCol, newEndRow);
                    cellEnd = range[1].copyAt(endColTrue, newEndRow);
                    gotFullRow = true;
                }
            }
        }
        // The rectangle still open after the last row is flushed.
        if (cellStart != null)
        {
            if (refBuff.length() > 0)
                refBuff.append(',');
            if (cellStart.equals(cellEnd))
                refBuff.append(cellStart.toAddress());
            else
                refBuff.append(ExcelRef.Range.format(cellStart, cellEnd));
        }

        // if we could not find it, locate the source cells or shift by the offset.
        if (refBuff.length() == 0)
        {
            // Each corner takes the true position of the first cell, searching row by row, whose
            // source equals it. The search stops once both corners are found.
            boolean foundStart = false;
            boolean foundEnd = false;
            for (int ii = 0; ii < table.getNumRows(); ii++)
            {
                ElementRow row = table.getRow(ii);
                for (int ic = 0; ic < row.getNumCells(); ic++)
                {
                    ElementCell cell = row.getCell(ic);
                    if (cell.getSourceCell() == null)
                        continue;
                    DebugTrace.traceIf(!foundStart);
                    if (!foundStart && cell.getSourceCell().equals(range[0]))
                    {
                        foundStart = true;
                        range[0].setLocation(row.getTrueCol(ic), ii);
                    }
                    DebugTrace.traceIf(!foundEnd);
                    if (!foundEnd && cell.getSourceCell().equals(range[1]))
                    {
                        foundEnd = true;
                        range[1].setLocation(row.getTrueCol(ic), ii);
                    }
                    if (foundStart && foundEnd)
                        break;
                }
                if (foundStart && foundEnd)
                    break;
            }
            // A corner that no cell was copied from is shifted by the formula cell's own offsets.
            if (!foundStart)
            {
                range[0].getCol().offset(xDiff);
                range[0].getRow().offset(yDiff);
            }
            if (!foundEnd)
            {
                range[1].getCol().offset(xDiff);
                range[1].getRow().offset(yDiff);
            }
            if (range[0].equals(range[1]))
                refBuff.append(range[0].toAddress());
            else
            	refBuff.append(ExcelRef.Range.format(range[0], range[1]));
            
        }
        return refBuff;
    }

    /** Function to lookup a cell or range and return the value or values.
	 * 
	 */
	@Override
	public Object[] lookup(String name)
	{
		// Returns null when the name does not parse. A single cell outside the table gives
		// "#NAME?", and a range whose bottom row is past the table gives "#NUM!".
		name = name.toLowerCase();
		if (name.indexOf(':') == -1)
        {
            ExcelRef.Cell cell = ExcelRef.Cell.parse(name);
            if (cell == null)
                return null;
            if (cell.getRow().get() < 0 || table.getNumRows() <= cell.getRow().get())
                return new Object[] {"#NAME?"};
            ElementRow row = table.getRow(cell.getRow().get());
            if (cell.getCol().get() < 0 || row.getTrueNumCells() <= cell.getCol().get())
                return new Object[] {"#NAME?"};
            // Columns are read as true columns, the same indexing buildReference uses.
            ElementCell cell2 = row.getTrueCell(cell.getCol().get());
            if (cell2.getCellType() != 2)
            {
                if (cell2.getValue() == null)
                    return new Object[]{null};
                return new Object[]{cell2.getValue()};
            }

            // A formula cell is evaluated now if it has not been yet. A cell that is still being
            // evaluated returns "#CIRCULAR!", because resolveCell set that marker first.
            resolveCell(cell2);
            DebugTrace.traceIf(cell2.getValueAsString().startsWith("#N/A"));
            // Any value starting with "#N/A" is reported as exactly "#N/A".
            if (cell2.getValueAsString().startsWith("#N/A"))
                return new Object[] {"#N/A"};
            return new Object[]{cell2.getValue()};
        }

        ExcelRef.Cell[] cells = ExcelRef.Range.parse(name);
		if (cells == null)
			return null;

        // Corners are normalised so the first is top-left; b3:a1 becomes columns 0 to 1 and rows 0
        // to 2.
        int tmp = Math.max(cells[0].getCol().get(), cells[1].getCol().get());
        cells[0].getCol().set(Math.min(cells[0].getCol().get(), cells[1].getCol().get()));
        cells[1].getCol().set(tmp);
        tmp = Math.max(cells[0].getRow().get(), cells[1].getRow().get());
        cells[0].getRow().set(Math.min(cells[0].getRow().get(), cells[1].getRow().get()));
        cells[1].getRow().set(tmp);

        if (cells[1].getRow().get() >= table.getNumRows())
			return new Object[] {"#NUM!"};
		
		int cols = (cells[1].getCol().get() - cells[0].getCol().get()) + 1;
		// Values are laid out row by row. For a 3-row, 2-column range the array has 6 slots, and
		// range row 1, column 1 lands at 1*2+1 = 3.
		Object[] vals = new Object[((cells[1].getRow().get() - cells[0].getRow().get()) + 1) * cols];

		for (int rr = cells[0].getRow().get(); rr <= cells[1].getRow().get(); rr++)
		{
			ElementRow row = table.getRow(rr);
			for (int cc = cells[0].getCol().get(); cc <= cells[1].getCol().get(); cc++)
			{
				int idx = ((rr - cells[0].getRow().get()) * cols) + (cc - cells[0].getCol().get());
				// Columns past a row's true cell count read as null rather than an error.
				if (cc >= row.getTrueNumCells())
					vals[idx] = null;
				else
				{
					ElementCell cell = row.getTrueCell(cc);
                    // Formula cells in the range are evaluated lazily here, the same way
                    // single-cell lookups are.
                    if(cell.getCellType() == 2 && cell.getValue() == null)
                        resolveCell(cell);
                    if(cell.getValue() == null)
                        vals[idx] = null;
                    else if(cell.getValue() != null && cell.getValueAsString().startsWith("#"))
                        vals[idx] = cell.getValue();
                    else
                        vals[idx] = cell.getValue();
                }
			}
		}

		return vals;
	}

	/**
	 * Evaluates one formula cell, and only when it is type 2 with no value yet, storing the result
	 * or an error text on it.
	 */
	private void resolveCell(ElementCell cell)
    {
        if(cell.getCellType() != 2 || cell.getValue() != null)
            return;
        try
        {
            // The marker goes in before evaluation, so a lookup that reaches this cell again
            // during its own evaluation gets this text instead of recursing.
            cell.setValue("#CIRCULAR!"); // no circular references are valid so just set this here as a stopper.
            String formula = cell.getFormula();
            if (formula != null && formula.startsWith("="))
				formula = formula.substring(1);
			// This object is passed as the variable evaluator, so every reference in the formula
			// comes back through lookup.
			Object val = SimpleEvaluator.evaluate(formula, this);
            // Without a range, a null result becomes "#N/A".
            if (cell.getRange() == null)
            {
                DebugTrace.traceIf(val == null);
                if (val == null)
                    cell.setValue("#N/A");
                else
                    cell.setValue(val);
            }
            else
            {
                // With a range, the result (or "#N/A") is written into every cell of the range,
                // addressed by true column.
                ExcelRef.Cell topLeft =  cell.getRange().getStart();
                ExcelRef.Cell bottomRight =  cell.getRange().getEnd();

                for (int ii = topLeft.getRow().get(); ii <= bottomRight.getRow().get(); ii++)
                {
                    ElementRow row2 = table.getRow(ii);
                    for (int jj = topLeft.getCol().get(); jj <= bottomRight.getCol().get(); jj++)
                    {
                        ElementCell cell2 = row2.getTrueCell(jj);
                        if(val == null)
                            cell2.setValue("#N/A");
                        else
                            cell2.setValue(val);

                    }
                }
            }
		}
		catch(ArithmeticException e)
		{
			// Arithmetic errors become "#DIV/0!" and illegal-argument errors "#NAME?". Any other
			// exception propagates and leaves "#CIRCULAR!" on the cell.
			cell.setValue("#DIV/0!");
		}
		catch(IllegalArgumentException e)
		{
			cell.setValue("#NAME?");
		}
    }

    // not a complete parser, only handles a sheet qualified absolute cell or range like Sheet!$A$1:$B$2.
    public static ExcelRef.Cell[] parseRanges(String qualified)
    {
        DebugTrace.traceIf(qualified.indexOf('$') == -1);
        // The first '$' marks the column and the second the row. For Tables!$L$2:$M$11, col1 is
        // "L" and row1 is "2", the part after ':' gives "M" and "11", and "L2:M11" is parsed.
        int indx = qualified.indexOf('!');
        int start =  qualified.indexOf('$');
        int end = qualified.indexOf('$', start + 1);

        // now start and end cells (if range, not if single value)
        int start2 =  qualified.indexOf(':');
        int start2col =  qualified.indexOf('$', start2 + 1);
        int end2col =  qualified.indexOf('$', start2col + 1);
        String sheet = qualified.substring(0, indx);
        String col1 = qualified.substring(start + 1, end);
        // A single cell such as Sheet!$A$1 is parsed as A1:A1, so callers always get a start and
        // an end.
        if(start2 == -1)
        {
            String row1 = qualified.substring(end + 1);
            String cellRef = col1+row1;
            return ExcelRef.Range.parse(cellRef + ':' + cellRef);
        }
        String row1 = qualified.substring(end + 1, start2);

        String col2 = qualified.substring(start2col + 1, end2col);
        String row2 = qualified.substring(end2col + 1);
        String cellRef1 = col1+row1;
        String cellRef2 = col2+row2;
        return ExcelRef.Range.parse(cellRef1 + ':' + cellRef2);
    }

    /**
     * Access-ordered map keyed by formula text. When a 101st entry is added, the least recently
     * used one is dropped, so at most 100 remain. It is static, so all calculators share it.
     */
    private static Map<String, FormulaComponents> cache = new LinkedHashMap<String, FormulaComponents>(101, 0.75f, true)
    {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, FormulaComponents> stringFormulaComponentsEntry)
        {
            return size() > 100;
        }
    };

    /**
     * Cached parse of one formula: its pieces and its distinct references.
     */
    private static class FormulaComponents
    {
        FormulaItem[] items;
        ReferenceTokenizer tokenizer;

        private FormulaComponents(FormulaItem[] items, ReferenceTokenizer tokenizer)
        {
            this.items = FormulaItem.copyItems(items);
            this.tokenizer = new ReferenceTokenizer(tokenizer);
        }
    }

    /**
     * One piece of a formula: literal text, a single cell reference or a range. A flag is set once
     * the piece has been given its rewritten value.
     */
    public static class FormulaItem
    {
        private static final int TYPE_TEXT = 1;
        private static final int TYPE_CELL = 2;
        private static final int TYPE_RANGE = 3;
        private int type;
        private boolean replaced;
        private String value;

        private FormulaItem(int type, String value)
        {
            this.type = type;
            this.value = value;
            replaced = false;
        }

        private FormulaItem(FormulaItem source)
        {
            type = source.type;
            replaced = source.replaced;
            value = source.value;
        }

        private static FormulaItem[] copyItems(FormulaItem[] source)
        {
            FormulaItem[] tokens = new FormulaItem[source.length];
            for (int ii = 0 ; ii< source.length; ii++)
            {
                tokens[ii] = new FormulaItem(source[ii]);
            }
            return tokens;
        }

        public int getType() { return type; }
        public String getValue() { return value; }
        public boolean isReplaced() { return replaced; }

        public void setReplacedValue(String value)
        {
            replaced = true;
            this.value = value;
        }

		/**
		 * Example: "sum(a1:b2)+c3" gives text "sum(", range "A1:B2", text ")+" and cell "C3". No
		 * trailing text piece is added, because the last reference ends the string.
		 */
		public static FormulaItem[] parseItems(String formula)
		{

			int start, end;
			int pos = 0;
			List<FormulaItem> items = new ArrayList<FormulaItem>();
			while (true)
			{
				PosPair posPair = findReference(formula, pos);
				if(posPair == null)
				{
					if (pos < formula.length())
						items.add(new FormulaItem(FormulaItem.TYPE_TEXT, formula.substring(pos)));
					return items.toArray(new FormulaItem[items.size()]);
				}
				// test if the cell ref has a colon attached for a range. if so, we will use it
				int colpos = posPair.end;
				// Whitespace may sit on either side of ':'. A second reference counts only when it
				// starts right after that whitespace; otherwise the first stays a single cell.
				while (colpos < formula.length() && Character.isWhitespace(formula.charAt(colpos)))
					colpos++;
				if(colpos < formula.length() &&  formula.charAt(colpos) == ':')
				{
					colpos++;
					DebugTrace.traceIf(colpos < formula.length() && Character.isWhitespace(formula.charAt(colpos)));
					while (colpos < formula.length() && Character.isWhitespace(formula.charAt(colpos)))
						colpos++;
					PosPair posPair2 = findReference(formula, colpos);
					if (posPair2 != null && posPair2.start == colpos)
						posPair.end = posPair2.end;
					else // this is a malformed formula, just skip it.
						DebugTrace.trace();
				}
				start = posPair.start;
				end = posPair.end;
				if (pos < start)
					items.add(new FormulaItem(FormulaItem.TYPE_TEXT, formula.substring(pos, start)));
				// Reference pieces are upper-cased and trimmed, while text pieces are kept as
				// written.
				String cellRef = formula.substring(start, end).toUpperCase().trim();
				items.add(new FormulaItem(cellRef.indexOf(':') == -1 ? TYPE_CELL : TYPE_RANGE, cellRef));
				pos = end;
			}
		}

		/**
		 * Scans from pos for the next token shaped like a cell reference: one or two column
		 * letters up to IV, with an optional '$' before the letters and before the row, then
		 * digits. Returns null when nothing is found or when a run of letters reaches the end of
		 * the string, so a formula ending in a word like TRUE yields no further reference.
		 */
		private static PosPair findReference(String val, int pos)
		{
			int start, end;
			boolean sheetQualifier = false;

			while (pos < val.length())
			{
				char c = val.charAt(pos);
				if (Character.isLetter(c))
				{
					start = pos;
					int colStart = pos;

					// if the previous character is a $, it is part of the cell name so include it.
					if (start > 0 && val.charAt(start - 1) == '$')
						start--;

					// look for the beginning of the end of the column name.
					while (pos < val.length())
					{
						c = val.charAt(pos);
						if (!Character.isLetter(c))
							break;
						pos++;
					}

					if (pos >= val.length())
						return null;

					// For example IV passes the column test, while IW and SUM are skipped.
					c = Character.toUpperCase(val.charAt(colStart));

					// more than two letters, or two letters past IV, can't be a cell reference.
					if (pos - colStart > 2 || (pos - colStart == 2 && (c > 'I' || (c == 'I' && Character.toUpperCase(val.charAt(colStart + 1)) > 'V'))))
					{
						DebugTrace.traceIf(start != colStart);
						continue;
					}

					// Letters straight after '!' begin a sheet-qualified reference. They are
					// skipped and sheetQualifier is set, so a reference right after ':' is then
					// skipped too, and Sheet1!A1:B2 stays plain text.
					if (start > 0 && val.charAt(start - 1) == '!')
					{
						sheetQualifier = true;
						continue;
					}

					c = val.charAt(pos);
					// Letters not followed by a digit or '$' are not a reference, as in AB+ or the
					// name in SUM(.
					if ((sheetQualifier && start > 0 && val.charAt(start - 1) == ':') || (!Character.isDigit(c) && c != '$'))
						continue;

					// A '$' before the row is kept inside the returned span.
					if (c == '$')
						pos++;

					// look for the beginning of the end of the row name.
					while (pos < val.length())
					{
						c = val.charAt(pos);
						if (!Character.isDigit(c))
							break;
						pos++;
					}

					end = pos;
					PosPair posPair = new PosPair(start, end);
					return posPair;
				}
				pos++;
			}
			return null;
		}

		private static class PosPair
		{
			/**
			 * Start is inclusive and end exclusive, as they are used with substring.
			 */
			public int start;
			public int end;

			private PosPair(int start, int end)
			{
				this.end = end;
				this.start = start;
			}
		}
    }

    /**
     * Steps through the distinct reference strings of one formula in sorted order.
     */
    private static class ReferenceTokenizer
    {
        private int i;
        private String[] references;

        public ReferenceTokenizer(String formula)
        {
            collectReferences(formula);
            i = 0;
        }

        private ReferenceTokenizer(ReferenceTokenizer source)
        {
            // The copy shares the source's reference array, which is never reassigned after
            // construction, and starts again at the first reference.
            references = source.references;
            i = 0;
        }

        public boolean hasNext()
        {
            return i < references.length;
        }

        public String next()
        {
            return references[i ++];
        }

        private void collectReferences(String formula)
        {
            FormulaItem[] items = FormulaItem.parseItems(formula);
            List<String> set = new ArrayList<String>();
            for (int ii = 0; ii < items.length; ii++)
            {
                // Text pieces are left out and repeated references are kept once, so "A1+A1"
                // yields only A1.
                if (items[ii].getType() != FormulaItem.TYPE_TEXT && !set.contains(items[ii].getValue()))
                    set.add(items[ii].getValue());
            }

            references = set.toArray(new String[set.size()]);
            Arrays.sort(references);
        }
    }
}
