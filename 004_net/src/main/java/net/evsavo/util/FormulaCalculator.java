/*
 * Recalculates the values of one table and serves as the cell lookup for SimpleEvaluator.
 * recalculate makes four passes over every row. It clears the values of cells that are not number
 * or date cells, parses plain text cells into numbers, and rewrites each formula's references to
 * where the referenced source cells now sit. It then evaluates the formulas and appends formatted
 * value text and alignment to the cells. Evaluation calls back into lookup, which evaluates
 * referenced formula cells on demand through evaluateCell, so cells are computed in dependency
 * order rather than table order.
 */
package net.evsavo.util;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Worksheet;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.wordml.WordMLReader;

/**
 * Holds the workbook, used for number format strings, the worksheet, used for cell ranges, and the
 * table whose cells are read and written.
 */
public class FormulaCalculator implements SimpleEvaluator.VariableEval {
    private ElementWorkbook document;
    private Worksheet worksheet;
    private ElementTable table;

    public FormulaCalculator(ElementWorkbook document, Worksheet worksheet, ElementTable table) {
        this.document = document;
        this.worksheet = worksheet;
        this.table = table;
    }

    /**
     * The passes must run in this order: formulas are only evaluated while their value is null,
     * and text numbers must already be parsed when formulas read them.
     */
    public void recalculate(Locale locale) {
        // remove existing values first
        int r;
        // Pass 1: every cell except number and date cells loses its value, formula cells included,
        // so each formula is evaluated afresh in pass 4.
        for (r = 0; r < table.getNumRows(); r++) {
            ElementRow row = table.getRow(r);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);
                if (cell.getCellType() == ElementCell.CELL_TYPE_NUMBER ||
                    cell.getCellType() == ElementCell.CELL_TYPE_DATETIME)
                    continue;
                cell.setValue(null);
            }
        }

        // find all pure number cells (in case others reference them)
        for (r = 0; r < table.getNumRows(); r++) {
            ElementRow row = table.getRow(r);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);
                // Cells covered by a vertical merge are skipped.
                if (cell.isChildVertMerged())
                    continue;
                if (cell.getCellType() == ElementCell.CELL_TYPE_NUMBER ||
                    cell.getCellType() == ElementCell.CELL_TYPE_DATETIME)
                    continue;
                // A body cell made only of paragraph and character elements holds no text, so it
                // becomes an empty cell.
                if (cell.getCellType() == ElementCell.CELL_TYPE_BODY) {
                    boolean pure = true;
                    Iterator iter = cell.getBody().iterator();
                    while (iter.hasNext()) {
                        Element elem = (Element)iter.next();
                        if (!(elem instanceof ElementPara) && !(elem instanceof ElementChar)) {
                            pure = false;
                            break;
                        }
                    }
                    if (pure) {
                        cell.setCellType(ElementCell.CELL_TYPE_EMPTY);
                        continue;
                    }
                }

                // Only bodies of one to three elements are parsed, and the last element must be
                // the text.
                if (cell.getBody().size() > 3 || cell.getBody().size() == 0)
                    continue;

                Object obj = cell.getBodyLast();
                // Formula cells and cells that already have a value are left alone; a text that
                // StringUtil.parseNumber cannot read in the given locale leaves the value null.
                if (obj instanceof ElementText && cell.getValue() == null && cell.getCellType() != ElementCell.CELL_TYPE_FORMULA) {
                    Number num = StringUtil.parseNumber(((ElementText)obj).getText(), locale);
                    if (num instanceof Number)
                        cell.setValue(num);
                    if (num == null && cell.getCellType() == ElementCell.CELL_TYPE_NUMBER)
                        cell.setCellType(ElementCell.CELL_TYPE_BODY);
                }
            }
        }

        // rewrite the cell references in each formula to where the referenced cells are now
        for (r = 0; r < table.getNumRows(); r++) {
            ElementRow row = table.getRow(r);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);
                // Pass 3: only formula cells that have formula text are rewritten.
                if (cell.getCellType() != ElementCell.CELL_TYPE_FORMULA)
                    continue;

                String formula = cell.getFormula();
                if (formula == null)
                    continue;

                // fml holds the formula split into text and reference items; matching references
                // are replaced in it, and it is joined back into the formula at the end.
                FormulaItem[] fml = FormulaItem.parse(formula);

                // delta from the source cell, so we can guess where cells not found will end up
                int xd = row.getTrueCol(c) - cell.getSourceCell().x;
                int yd = r - cell.getSourceCell().y;

                // Each distinct reference is handled once, in sorted order.
                ReferenceTokenizer rt = new ReferenceTokenizer(formula);
                while (rt.hasNext()) {
                    String ref = rt.next();
                    Point[] pts;
                    // A single cell reference becomes a range whose two corners are the same
                    // point.
                    if (ref.indexOf(':') == -1) {
                        pts = new Point[2];
                        pts[0] = WordMLReader.toCell(ref);
                        pts[1] = new Point(pts[0]);
                    } else {
                        pts = WordMLReader.toCellRange(ref);
                    }

                    StringBuffer sb = new StringBuffer();
                    // The search is limited to the worksheet range that holds this cell. With no
                    // range it covers the whole table, and the Integer.MAX_VALUE end column is cut
                    // down to each row's last cell below.
                    Worksheet.CellRange cr = worksheet.findCellRange(r, c);
                    if (cr == null) {
                        cr = new Worksheet.CellRange(0, 0);
                        cr.setEnd(table.getNumRows()-1, Integer.MAX_VALUE);
                    }
                    // start and end hold the rectangle being built, with the true column in x and
                    // the row in y; end2end marks a rectangle whose right edge came from a run
                    // that reached the last scanned cell of its row.
                    Point start = null;
                    Point end = null;
                    boolean end2end = false;
                    int maxY = Math.min(cr.getEnd().y, table.getNumRows()-1);
                    // Each row is scanned for runs of adjacent cells whose source position lies
                    // inside the referenced rectangle. A run with the same left and right true
                    // columns as the rectangle on the row above extends it downward; any other run
                    // writes the old rectangle to sb and starts a new one.
                    for (int r2 = cr.getStart().y; r2 <= maxY; r2++) {
                        ElementRow row2 = table.getRow(r2);
                        int x1 = -1;
                        // On rows before the range's last row the scan goes to the end of the row;
                        // on the last row it stops at the range's end column.
                        int maxX = (r2 < cr.getEnd().y? (row2.getNumCells()-1): Math.min(row2.getNumCells()-1, cr.getEnd().x));
                        int maxX2 = row2.getTrueCol(maxX);
                        for (int c2 = (r2 == cr.getStart().y? cr.getStart().x: 0); c2 <= maxX; c2++) {
                            ElementCell cell2 = row2.getCell(c2);
                            boolean insert = (pts[0].x <= cell2.getSourceCell().x && cell2.getSourceCell().x <= pts[1].x &&
                                    pts[0].y <= cell2.getSourceCell().y && cell2.getSourceCell().y <= pts[1].y);
                            // x1 is the true column where the current run began, or -1 while
                            // outside a run.
                            if (insert && x1 == -1)
                                x1 = row2.getTrueCol(c2);
                            else if (!insert && x1 != -1) {
                                if (start == null) {
                                    start = new Point(x1, r2);
                                    end = new Point(row2.getTrueCol(c2-1), r2);
                                } else if (x1 != start.x || row2.getTrueCol(c2-1) != end.x) {
                                    // different columns - write the previous range and start a new one
                                    if (sb.length() > 0)
                                        sb.append(',');
                                    if (start.equals(end))
                                        sb.append(WordMLReader.toCellName(start.y, start.x));
                                    else
                                        sb.append(WordMLReader.toRangeName(start.y, start.x ,end.y, end.x));
                                    start = new Point(x1, r2);
                                    end = new Point(row2.getTrueCol(c2-1), r2);
                                } else {
                                    // same cell range as before - just add this row below
                                    end.y = r2;
                                }
                                x1 = -1;
                                end2end = false; // once we break a range, it no longer reaches the end of the row
                            }
                        }

                        // A rectangle that this row did not extend still has an earlier end row,
                        // so it is finished and written out here; rectangles therefore only span
                        // consecutive rows.
                        if (x1 == -1 && start != null && end.y != r2) { // last cell on row outside range
                            if (sb.length() > 0)
                                sb.append(',');
                            if (start.equals(end))
                                sb.append(WordMLReader.toCellName(start.y, start.x));
                            else
                                sb.append(WordMLReader.toRangeName(start.y, start.x ,end.y, end.x));
                            start = null; // already written it - don't repeat it at the end!
                            end = null;
                        } else if (x1 != -1) {
                            // A run still open after the scan reaches the row's last scanned cell,
                            // so its right edge is that cell's true column maxX2. An end-to-end
                            // rectangle takes such a run when the left columns match and widens to
                            // the longer row; a rectangle that is not end-to-end also needs the
                            // same right edge.
                            if (start == null) {
                                start = new Point(x1, r2);
                                end = new Point(maxX2, r2);
                                end2end = true;
                            } else if (x1 != start.x || (!end2end && maxX2 != end.x)) {
                                // different columns - write the previous range and start a new one
                                if (sb.length() > 0)
                                    sb.append(',');
                                if (start.equals(end))
                                    sb.append(WordMLReader.toCellName(start.y, start.x));
                                else
                                    sb.append(WordMLReader.toRangeName(start.y, start.x ,end.y, end.x));
                                start = new Point(x1, r2);
                                end = new Point(maxX2, r2);
                                end2end = true;
                            } else {
                                // same cell range as before - just add this row below
                                end.x = (end2end? Math.max(end.x, row2.getTrueCol(row2.getNumCells()-1)): end.x);
                                end.y = r2;
                            }
                        }
                    }
                    // The last open rectangle is written after all rows. For example, A1:B2 whose
                    // four cells still sit in columns 0 to 1 of rows 0 and 1, with more cells to
                    // their right, yields one range from row 0, column 0 to row 1, column 1.
                    if (start != null) {
                        // last cell in range
                        if (sb.length() > 0)
                            sb.append(',');
                        if (start.equals(end))
                            sb.append(WordMLReader.toCellName(start.y, start.x));
                        else
                            sb.append(WordMLReader.toRangeName(start.y, start.x ,end.y, end.x));
                    }

                    // if we haven't found anything yet, just calculate where it would end up
                    if (sb.length() == 0) {
                        boolean start2 = false; // found begining
                        boolean end2 = false;
                        // Look for the cells whose source positions equal the corners and take
                        // their current row and true column.
                        for (int r2 = 0; r2 < table.getNumRows(); r2++) {
                            ElementRow row2 = table.getRow(r2);
                            for (int c2 = 0; c2 < row2.getNumCells(); c2++) {
                                ElementCell cell2 = row2.getCell(c2);
                                if (!start2 && cell2.getSourceCell().equals(pts[0])) {
                                    start2 = true;
                                    pts[0].x = row2.getTrueCol(c2);
                                    pts[0].y = r2;
                                }

                                if (!end2 && cell2.getSourceCell().equals(pts[1])) {
                                    end2 = true;
                                    pts[1].x = row2.getTrueCol(c2);
                                    pts[1].y = r2;
                                }

                                if (start2 && end2)
                                    break;
                            }
                            if (start2 && end2)
                                break;
                        }

                        // just guess where the cell will be if we haven't found it
                        if (!start2) {
                            pts[0].x += xd;
                            pts[0].y += yd;
                        }

                        if (!end2) {
                            pts[1].x += xd;
                            pts[1].y += yd;
                        }
                        if (pts[0].equals(pts[1]))
                            sb.append(WordMLReader.toCellName(pts[0].y, pts[0].x));
                        else
                            sb.append(WordMLReader.toRangeName(pts[0].y, pts[0].x ,pts[1].y, pts[1].x));
                    }

                    // replace every not yet replaced occurrence of this reference in fml with the new reference
                    for (int i = 0; i < fml.length; i++)
                        if (!fml[i].isComputed() && fml[i].getType() != 1 &&
                                fml[i].getText().equals(ref))
                            fml[i].setText(sb.toString());
                }

                // Joining the text of every item rebuilds the formula. Because setText marks an
                // item computed, an item already rewritten for one reference is not rewritten
                // again when a later reference matches its new text.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < fml.length; i++)
                    sb.append(fml[i].getText());

                cell.setFormula(sb.toString());
            }
        }

        // Pass 4: formulas not already evaluated through another cell's lookup are evaluated now,
        // and each value is then shown in its cell.
        for (r = 0; r < table.getNumRows(); r++) {
            ElementRow row = table.getRow(r);
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = row.getCell(c);

                if (cell.getCellType() == ElementCell.CELL_TYPE_FORMULA) {
                    // evaluate the formula
                    if (cell.getValue() == null)
                        evaluateCell(cell);
                }

                // strFormat is the workbook's format string for the cell's number format. Cells
                // whose format contains '@' are skipped, unless they are formula cells with a
                // value.
                String strFormat = document.findNumberFormat(cell.getProps().getNumFormat().getValue());
                if ((cell.getCellType() != ElementCell.CELL_TYPE_FORMULA || cell.getValue() == null) &&
                        strFormat.indexOf('@') != -1)
                    continue;

                // insert text at the end of the table cell, if necessary
                if (cell.getValue() == null || cell.getValueAsString().length() == 0)
                    continue;

                // Value text is appended only to a body of one or two elements that does not
                // already end in text.
                if (cell.getBody().size() > 0 && !(cell.getBody().getLast() instanceof ElementText) &&
                        cell.getBody().size() <= 2) {
                    String s = cell.getValueAsString();
                    Color parentColor = null;
                    // With a number format set, NumberFormatter supplies the text and possibly a
                    // color. If that color differs in its low 24 bits from the foreground of the
                    // last character element, the element is replaced by a new ElementChar built
                    // from it with the new color before the text is appended.
                    if (cell.getProps().getNumFormat().isSet() && strFormat != null) {
                        NumberFormatter.Display dis = NumberFormatter.format(strFormat, cell.getValue(), locale);
                        s = dis.getText();
                        parentColor = dis.getColor();
                        if (parentColor != null && cell.getBody().size() > 0) {
                            Element elem = (Element)cell.getBody().getLast();
                            if (elem instanceof ElementChar) {
                                ElementChar ec = (ElementChar)elem;
                                if (ec.getForeColor().getValue().getColor() != (parentColor.getRGB() & 0xFFFFFF)) {
                                    cell.getBody().removeLast();
                                    ec = new ElementChar(ec);
                                    ec.getForeColor().setValue(new RgbColor(parentColor));
                                    cell.getBody().add(ec);
                                }
                            }
                        }
                    }
                    cell.getBody().add(new ElementText(s));
                }

                // general alignment: numbers go right, everything else left
                if (cell.getProps().getAlignment().getValue() == 'g' &&
                        cell.getBody().size() > 0 && cell.getBody().getFirst() instanceof ElementPara) {
                    ElementPara ep = (ElementPara)cell.getBody().getFirst();
                    if (cell.getValue() instanceof Number)
                        ep.getProps().getAlignment().setValueNoDirty('r'); // default for numbers is right
                    else
                        ep.getProps().getAlignment().setValueNoDirty('l');
                }
            }
        }
    }


    /**
     * Answers SimpleEvaluator's reference lookups. The reference is lowercased and read as a
     * single cell or a range, and one that cannot be read returns null. A single cell yields a
     * one-element array, and a row or column past the table yields "#NAME?". A formula cell is
     * evaluated first, and any value that starts with "#N/A" comes back as just "#N/A".
     */
    public Object[] lookup(String reference) {
        reference = reference.toLowerCase();
        if (reference.indexOf(':') == -1) {
            // single cell
            Point p = WordMLReader.toCell(reference);
            if (p == null) return null;
            if (p.y >= table.getNumRows())
                return new Object[] { "#NAME?" };

            ElementRow row = table.getRow(p.y);
            if (p.x >= row.getTrueNumCells())
                return new Object[] { "#NAME?" };

            ElementCell cell = row.getTrueCell(p.x);
            if (cell.getCellType() != ElementCell.CELL_TYPE_FORMULA) {
                if (cell.getValue() == null)
                    return new Object[] { null };
                else
                    return new Object[] { cell.getValue() };
            }

            evaluateCell(cell);

            // formula produced no value
            DebugTrap.checkIf(cell.getValueAsString().startsWith("#N/A"));
            if (cell.getValueAsString().startsWith("#N/A"))
                return new Object[] { "#N/A" };

            return new Object[] { cell.getValue() };
        } else {
            // A range yields its cells in row-major order once its corners are swapped into
            // top-left and bottom-right; a bottom row past the table yields "#NUM!".
            Point[] pps = WordMLReader.toCellRange(reference);
            if (pps == null) return null;

            // make sure point 0 is upper left & point 1 is lower right
            int temp = Math.max(pps[0].x, pps[1].x);
            pps[0].x = Math.min(pps[0].x, pps[1].x);
            pps[1].x = temp;

            temp = Math.max(pps[0].y, pps[1].y);
            pps[0].y = Math.min(pps[0].y, pps[1].y);
            pps[1].y = temp;

            if (pps[1].y >= table.getNumRows())
                return new Object[] { "#NUM!" };

            // For example, corners (1,1) and (0,0) become (0,0) and (1,1), giving dimX = 2 and
            // dimY = 2; the cell at row offset 1, column offset 0 lands at pos 1*2 + 0 = 2.
            int dimX = (pps[1].x - pps[0].x)+1;
            int dimY = (pps[1].y - pps[0].y)+1;
            Object[] arr = new Object[dimX*dimY];

            // first, put the range together
            for (int r = pps[0].y; r <= pps[1].y; r++) {
                ElementRow row = table.getRow(r);
                for (int c = pps[0].x; c <= pps[1].x; c++) {
                    int pos = (r-pps[0].y)*dimX + (c-pps[0].x);
                    // Positions past the end of a shorter row read as null.
                    if (c >= row.getTrueNumCells())
                        arr[pos] = null; // off the right side of the table
                    else {
                        ElementCell cell = row.getTrueCell(c);
                        // Formula cells without a value are evaluated on demand, and error strings
                        // such as "#DIV/0!" pass through as values.
                        if (cell.getCellType() == ElementCell.CELL_TYPE_FORMULA && cell.getValue() == null)
                            evaluateCell(cell);
                        if (cell.getValue() == null)
                            arr[pos] = null;
                        else if (cell.getValue() != null && cell.getValueAsString().startsWith("#"))
                            arr[pos] = cell.getValue();
                        else
                            arr[pos] = cell.getValue();
                    }
                }
            }

            return arr;
        }
    }


    /**
     * Evaluates a formula cell that has no value yet and stores the result, or an error string, as
     * its value. "#CIRCULAR!" is stored before evaluation, so a lookup that reaches this cell
     * again during its own evaluation finds a value and returns it instead of recursing.
     * ArithmeticException becomes "#DIV/0!", IllegalArgumentException becomes "#NAME?", and a null
     * result becomes "#N/A"; any other exception leaves "#CIRCULAR!" in place.
     */
    private void evaluateCell(ElementCell cell) {
        if (cell.getCellType() != ElementCell.CELL_TYPE_FORMULA)
            return;

        if (cell.getValue() == null) {
            Object val;
            try {
                // set it so we notice if we have a circular reference
                cell.setValue("#CIRCULAR!");

                val = SimpleEvaluator.evaluate(cell.getFormula(), this);
            } catch (ArithmeticException ex) {
                cell.setValue("#DIV/0!");
                return;
            } catch (IllegalArgumentException ex) {
                cell.setValue("#NAME?");
                return;
            }
            DebugTrap.checkIf(val == null);
            if (val == null)
                cell.setValue("#N/A");
            else
                cell.setValue(val);
        }
    }


    /**
     * Lists each distinct reference text of a formula once, uppercased by FormulaItem.parse and
     * sorted ascending, for recalculate to walk with hasNext and next.
     */
    private static class ReferenceTokenizer {
        private String[] tokens;
        private int pos;

        public ReferenceTokenizer(String fml) {
            tokenize(fml);
            pos = 0;
        }

        public boolean hasNext() {
            return pos < tokens.length;
        }

        public String next() {
            return tokens[pos++];
        }

        private void tokenize(String fml) {
            FormulaItem[] fmls = FormulaItem.parse(fml);

            ArrayList list = new ArrayList();
            for (int i = 0; i < fmls.length; i++) {
                if (fmls[i].getType() == 1)
                    continue;
                if (list.contains(fmls[i].getText()))
                    continue;

                list.add(fmls[i].getText());
            }
            tokens = (String[])list.toArray(new String[list.size()]);

            Arrays.sort(tokens);  // sort in ascending order
        }
    }


    /**
     * One piece of a parsed formula: literal text, or a cell or range reference. setText replaces
     * the text and marks the item computed, which recalculate uses to rewrite each item at most
     * once.
     */
    public static class FormulaItem {
        // type: 1 = text, 2 = cell, 3 = cell range
        private int type;
        private boolean computed;
        private String text;

        private FormulaItem(int type, String text) {
            this.type = type;
            this.text = text;
            this.computed = false;
        }

        public int getType() { return type; }
        public String getText() { return text; }
        public boolean isComputed() { return computed; }
        public void setText(String text) { this.computed = true; this.text = text; }

        /**
         * Splits fml into items whose texts, joined in order, give the formula back with its
         * references uppercased. A reference followed by optional whitespace, a colon, more
         * whitespace and another reference becomes one range item. For example, "=sum(a1:b2)+c3"
         * gives "=sum(", "A1:B2", ")+" and "C3".
         */
        public static FormulaItem[] parse(String fml) {
            ArrayList list = new ArrayList();
            int index = 0;
            while (true) {
                PosPair pair = findPair(fml, index);
                if (pair == null)
                    break;
                int i = pair.end;
                while (i < fml.length() && Character.isWhitespace(fml.charAt(i)))
                    i++;
                if (i < fml.length() && fml.charAt(i) == ':') {
                    i++;
                    DebugTrap.checkIf(i < fml.length() && Character.isWhitespace(fml.charAt(i)));
                    while (i < fml.length() && Character.isWhitespace(fml.charAt(i)))
                        i++;
                    PosPair pair2 = findPair(fml, i);
                    // The second reference must begin right after the whitespace, or the item
                    // stays a single cell.
                    if (pair2 != null && pair2.start == i)
                        pair.end = pair2.end;
                    else
                        DebugTrap.check();
                }

                // Text before the reference becomes a text item.
                if (index < pair.start)
                    list.add(new FormulaItem(1, fml.substring(index, pair.start)));
                String text = fml.substring(pair.start, pair.end).toUpperCase().trim();
                list.add(new FormulaItem((text.indexOf(':') == -1? 2: 3), text));
                index = pair.end;
            }

            // Text after the last reference becomes a final text item.
            if (index < fml.length())
                list.add(new FormulaItem(1, fml.substring(index)));

            return (FormulaItem[])list.toArray(new FormulaItem[list.size()]);
        }

        /**
         * Returns the bounds of the next run of letters directly followed by digits at or after
         * index, or null if there is none; letter runs followed by anything else, like the name in
         * "sum(", are passed over.
         */
        private static PosPair findPair(String fml, int index) {
            while (true) {
                while (index < fml.length() && !Character.isLetter(fml.charAt(index)))
                    index++;

                int start = index;
                while (index < fml.length() && Character.isLetter(fml.charAt(index)))
                    index++;

                // Letters that reach the end of the text mean no reference is left.
                if (index >= fml.length())
                    return null;
                else if (Character.isDigit(fml.charAt(index))) {
                    while (index < fml.length() && Character.isDigit(fml.charAt(index)))
                        index++;

                    return new PosPair(start, index);
                }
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
    }
}
