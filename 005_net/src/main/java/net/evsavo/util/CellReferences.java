/*
 * Converts between spreadsheet references such as "$B$3" or "A1:C5" and zero-based column and row
 * indices, keeping a separate absolute flag for each axis that a $ prefix sets. Dimension holds
 * one index and its flag, Cell pairs a column and a row Dimension, and Range pairs a start and an
 * end Cell. Parsing turns text into these objects, and format or the static toReference helpers
 * turn indices back into text. Copy constructors build new Dimension objects, so a copy can change
 * without affecting its source, while the getters return the live objects that setIndex and offset
 * change in place.
 */
package net.evsavo.util;

import net.evsavo.document.PointInt;

public class CellReferences {
    /**
     * Represents a column or row.
     */
    public static class Dimension {
        /**
         * Zero-based, and parsing can leave it negative: a reference with no letters gives column
         * -1, and row "0" gives -1.
         */
        private int index;
        private boolean absolute;

        private Dimension(int index, boolean absolute) {
            this.index = index;
            this.absolute = absolute;
        }

        public Dimension(Dimension that) {
            this.index = that.index;
            this.absolute = that.absolute;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void offset(int offset) {
            index += offset;
        }

        /**
         * Moves only relative dimensions, so the $B in "$B3" keeps its index when shifted, while
         * offset and setIndex ignore the flag.
         */
        public void offsetIfRelative(int offset) {
            if (! absolute)
                index += offset;
        }

        /**
         * The absolute flag takes part, so "B3" and "$B3" have unequal columns even though their
         * indices match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Dimension dimension = (Dimension)o;

            if (index != dimension.index) return false;
            if (absolute != dimension.absolute) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 31 * index + (absolute ? 1 : 0);
        }
    }

    /**
     * Represents a cell.
     */
    public static class Cell {
        /**
         * When non-empty, format writes it as "name!" before the reference, but equals, hashCode
         * and the copy constructor do not use it.
         */
        private String sheet;
        private Dimension column;
        private Dimension row;

        public Cell(Dimension column, Dimension row) {
            this.column = column;
            this.row = row;
        }

        public Cell(Cell that) {
            this.column = new Dimension(that.column);
            this.row = new Dimension(that.row);
        }

        /**
         * Parses an Excel cell reference. Absolute references are
         * prefixed by $.
         * @param coord
         */
        public Cell(String coord) {
            int offset = 0;

            int columnIndex = 0;
            boolean colAbsolute = coord.startsWith("$");
            if (colAbsolute)
                offset ++;

            int i = offset;
            while (i < coord.length() && Character.isLetter(coord.charAt(i))) {
                // Letters are read as a base-26 number with A=1, ignoring case: "AB" gives 1*26+2
                // = 28, which is stored as index 27.
                columnIndex = 26 * columnIndex + (Character.toUpperCase(coord.charAt(i)) - 'A' + 1);
                i++;
            }
            column = new Dimension(columnIndex - 1, colAbsolute);
            offset = i;

            // At least one character must follow the letters, so text of only letters makes charAt
            // throw, and a non-numeric row makes parseInt throw.
            boolean rowAbsolute = coord.charAt(offset) == '$';
            if (rowAbsolute)
                offset ++;
            row = new Dimension(Integer.parseInt(coord.substring(offset)) - 1, rowAbsolute);
        }

        /**
         * Returns a copy whose column and row indices are replaced by the two arguments, keeping
         * their absolute flags, and leaves this cell unchanged.
         */
        public Cell withOffset(int columnOffset, int rowOffset) {
            Cell offsetCell = new Cell(this);
            offsetCell.getColumn().setIndex(columnOffset);
            offsetCell.getRow().setIndex(rowOffset);
            return offsetCell;
        }

        /**
         * Parses the same way as the String constructor, but returns null instead of throwing when
         * nothing follows the letters or the row is not a number; text without letters still gives
         * column -1.
         */
        public static Cell parseCell(String cellRef) {
            int offset = 0;

            int columnIndex = 0;
            boolean colAbsolute = cellRef.startsWith("$");
            if (colAbsolute)
                offset++;

            int i = offset;
            while (i < cellRef.length() && Character.isLetter(cellRef.charAt(i))) {
                columnIndex = 26 * columnIndex + (Character.toUpperCase(cellRef.charAt(i)) - 'A' + 1);
                i++;
            }
            offset = i;
            if (offset >= cellRef.length())
                return null;
            try {
                boolean rowAbsolute = cellRef.charAt(offset) == '$';
                if (rowAbsolute)
                    offset++;
                return new Cell(new Dimension(columnIndex - 1, colAbsolute),
                        new Dimension(Integer.parseInt(cellRef.substring(offset)) - 1, rowAbsolute));

            } catch (NumberFormatException nfe) {
                return null;  // this happens when an invalid reference is passed
            }
        }

        /**
         * Translates a 0 based column and row index to an Excel cell reference. Column 0 is A, 26 is
         * AA, etc.
         * @param columnIndex The 0 based column index.
         * @param rowIndex The 0 based row index.
         */
        public static String toReference(int columnIndex, int rowIndex) {
            // The row is written 1-based: (0, 0) gives "A1" and (27, 4) gives "AB5".
            return columnName(columnIndex) + (rowIndex + 1);
        }

        private static String columnName(int columnIndex) {
            StringBuffer buffer = new StringBuffer();
            int i = columnIndex + 1;
            do {
                // Decrementing before the remainder makes this bijective base 26 with no zero
                // digit. For index 27, i starts at 28, then 27 % 26 = 1 gives 'B' and 27 / 26 = 1,
                // then 0 % 26 gives 'A' and i reaches 0, giving "AB".
                buffer.insert(0, (char)(0x41 + (--i % 26)));
                i = i / 26;
            } while (i > 0);
            return buffer.toString();
        }

        /**
         * Translates a 0 based cell position to an Excel cell reference. Column 0 is A, 26 is
         * AA, etc.
         * @param cell The 0 based position.
         */
        public static String toReferenceFromPoint(PointInt cell) {
            return toReference(cell.x, cell.y);
        }

        /**
         * Unlike the Cell parsers, returns 1-based values: "AB12" gives x 28 and y 12, and
         * characters that are neither letters nor digits, such as $, are skipped.
         */
        public static PointInt parsePoint(String coord) {
            String upper = coord.toUpperCase();
            int rowPos = 0, colPos = 0, cur = 1;
            for (int i = upper.length() - 1; i >= 0; i--) {
                char ch = upper.charAt(i);
                if (Character.isDigit(ch))
                    rowPos = i;
                else if (Character.isLetter(ch)) {
                    colPos += (ch - 'A' + 1) * cur;
                    cur *= 26;
                }
            }

            PointInt pos = new PointInt();
            // Parses from the leftmost digit onward. With no digits, rowPos stays 0 and the whole
            // text is parsed, which throws NumberFormatException.
            pos.setLocation(colPos, Integer.parseInt(upper.substring(rowPos)));
            return pos;
        }

        public Dimension getColumn() {
            return column;
        }

        public Dimension getRow() {
            return row;
        }

        public PointInt toPoint() {
            return new PointInt(column.getIndex(), row.getIndex());
        }

        public boolean isAbsolute() {
            return column.absolute || row.absolute;
        }

        /**
         * Changes the Dimension objects in place, so a Cell built on the same objects through the
         * two-argument constructor moves as well.
         */
        public void setPosition(int columnIndex, int rowIndex) {
            column.setIndex(columnIndex);
            row.setIndex(rowIndex);
        }

        /**
         * Returns an Excel cell reference. If absolute, prefixed
         * by $.
         * @return
         */
        public String format() {
            // Column index 1 and row index 2, both absolute, give "$B$3", and a sheet name Data
            // makes it "Data!$B$3".
            StringBuffer buffer = new StringBuffer();
            if (sheet != null && sheet.length() > 0)
                buffer.append(sheet).append('!');
            if (column.absolute)
                buffer.append('$');
            buffer.append(columnName(column.getIndex()));
            if (row.absolute)
                buffer.append('$');
            buffer.append(row.getIndex() + 1);
            return buffer.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Cell cell = (Cell)o;

            if (!column.equals(cell.column)) return false;
            if (!row.equals(cell.row)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 31 * column.hashCode() + row.hashCode();
        }

        @Override
        public String toString() {
            return format();
        }
    }

    /**
     * Represents a range of cells.
     */
    public static class Range {
        private Cell start, end;

        /**
         * Parses a range in the form "XX##:XX##", where XX is Excel column reference
         * and ## is the row.
         * @param rangeRef
         */
        public Range(String rangeRef) {
            // Splits at the first colon. Text with no colon makes substring throw, because indexOf
            // returns -1.
            int colonPos = rangeRef.indexOf(':');
            start = new Cell(rangeRef.substring(0, colonPos));
            end = new Cell(rangeRef.substring(colonPos + 1));
        }

        public Range(Range that) {
            this.start = new Cell(that.start);
            this.end = new Cell(that.end);
        }

        public Cell getStart() {
            return start;
        }

        public Cell getEnd() {
            return end;
        }

        /**
         * Returns null for null or empty text, or when either side fails Cell.parseCell, and
         * otherwise returns start then end. Text with no colon throws from substring.
         */
        public static Cell[] parseRange(String range) {
            if (range == null || range.length() == 0)
                return null;

            int colPos = range.indexOf(':');
            Cell start = Cell.parseCell(range.substring(0, colPos));
            if (start == null)
                return null;

            Cell end = Cell.parseCell(range.substring(colPos + 1));
            if (end == null)
                return null;

            return new Cell[] {start, end};
        }

        /**
         * Takes zero-based indices: (0, 0, 2, 4) gives "A1:C5".
         */
        public static String toRangeReference(int startColumn, int startRow, int endColumn, int endRow) {
            return Cell.toReference(startColumn, startRow) + ':' + Cell.toReference(endColumn, endRow);
        }

        public static String toRangeReferenceFromCells(Cell start, Cell end) {
            return start.format() + ":" + end.format();
        }

        public String toRangeString() {
            return start.format() + ":" + end.format();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Range range = (Range)o;

            if (!end.equals(range.end)) return false;
            if (!start.equals(range.start)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 31 * start.hashCode() + end.hashCode();
        }
    }
}
