package net.evsavo.util;

import net.evsavo.document.PointInt;

/**
 * Contains low level utilities for dealing with cell references, cell ranges, etc.
 * @see CellRange
 */
public class CellRanges {
	/**
	 * Breaks a String representing a range (eg: A1:C3 or 'Sheet Name'!A1) into its
	 * component cell references
	 * @param range - a cell range, as a String, eg - A1:C3, A20, 'Sheet1'!A1, etc
	 * @return an array of CellRef's - either one or two CellRef objects, depending on
	 * whether or not the range contained a colon
	 */
	public static CellRef[] parseRanges(final String range) {
		// A sheet prefix stays only on the start ref: in "S!A1:B2" the end has no sheet name.
		int colon = range.indexOf(':');
		if (colon == -1)
		{
			CellRef ref = new CellRef(range);
			return new CellRef[] {ref};
		}
		CellRange cellRange = new CellRange (range);
		return new CellRef[] {cellRange.getStart(), cellRange.getEnd()};
	}

	/**
	 * Returns a CellRange as a String.
	 * @param start - the starting CellRef for the range
	 * @param end - the ending CellRef for the range
	 * @param name - the name to prefix to the range when the start has no sheet name
	 * @return an Excel-compatible string representing the range
	 */
	public static String toQualifiedRange(final CellRef start, final CellRef end, final String name) {
		String range = new CellRange(start, end).toText();
		StringBuilder result = new StringBuilder();
		// The name is added without quoting, and only when the start has no sheet name.
		if (StringUtils2.isNullOrEmpty(start.getSheetName()))
			result.append(name).append("!");
		result.append(range);
		return result.toString();
	}

	public static class CellIndex {
		private int index;
		private boolean absolute;

		private CellIndex(final int column, final boolean absolute) {
			this.index = column;
			this.absolute = absolute;
		}

		private CellIndex(final int column) {
			this.index = column;
			this.absolute = false;
		}

		public CellIndex(final CellIndex copy) {
			index = copy.index;
			absolute = copy.absolute;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public boolean isAbsolute() {
			return absolute;
		}

		public void shift(int i) {
			index += i;
		}

		/**
		 * Parts marked with $ stay put, and only relative parts move.
		 */
		public void shiftIfRelative(int i) {
			if (!absolute)
				index += i;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CellIndex cellIndex = (CellIndex) o;

			if (index != cellIndex.index) return false;
			if (absolute != cellIndex.absolute) return false;

			return true;
		}


		@Override
		public int hashCode() {
			int result = index;
			result = 31 * result + (absolute ? 1 : 0);
			return result;
		}
	}

	public static class CellRef {
		private String sheetName;

		private CellIndex column;
		private CellIndex row;

		public CellRef(final CellIndex column, final CellIndex row) {
			this.column = column;
			this.row = row;
		}

		public CellRef(final int x, final int y) {
			this.column = new CellIndex(x);
			this.row = new CellIndex(y);
		}

		public CellRef(PointInt point) {
			this.column = new CellIndex(point.getX());
			this.row = new CellIndex(point.getY());
		}


		/**
		 * Both indexes are copied, so shifting the copy leaves the source alone. getColumn and
		 * getRow return the live objects, so changing them changes this ref.
		 */
		public CellRef(final CellRef src) {
			sheetName = src.sheetName;

			column = new CellIndex(src.column);
			row = new CellIndex(src.row);
		}

		/**
		 * expected format
		 * [sheet!][$]<column>[$]<row>
		 * eg, $CE$942, $942, CE$942, CE942
		 *
		 * @param spec
		 */
		public CellRef(final String spec) {
			int i = spec.indexOf('!');
			if (i == -1)
				i = 0;
			else {
				// The sheet name is kept as written, quotes included, so 'Sheet 1'!A1 gives a
				// sheet name of 'Sheet 1' with its quotes.
				sheetName = spec.substring(0, i);
				i++;
			}

			int columnIndex = 0;
			boolean columnAbsolute = (i < spec.length() && spec.charAt(i) == '$');
			if (columnAbsolute)
				i++;

			// Letters add up as bijective base 26 with A=1, so "CE" gives 3*26+5 = 83, which is
			// stored as the zero-based 82.
			while (i < spec.length() && Character.isLetter(spec.charAt(i))) {
				char c = Character.toUpperCase(spec.charAt(i));

				// process digits
				columnIndex *= 26;
				columnIndex += c - 'A' + 1;

				i++;
			}
			column = new CellIndex(columnIndex - 1, columnAbsolute);

			boolean rowAbsolute = (i < spec.length() && spec.charAt(i) == '$');
			if (rowAbsolute)
				i++;
			// A spec with no row digits gives row -1, and one with no letters gives column -1.
			// Anything after the digits makes parseInt throw NumberFormatException.
			int rownumber = (i < spec.length()) ? Integer.parseInt(spec.substring(i)) : 0;
			row = new CellIndex(rownumber - 1, rowAbsolute);
		}

		/**
		 * This sets the position rather than adding to it: the copy gets column x and row y, and
		 * keeps the sheet name and the $ flags.
		 */
		public CellRef offset(final int x, final int y) {
			CellRef copy = new CellRef(this);
			copy.getColumn().setIndex(x);
			copy.getRow().setIndex(y);
			return copy;
		}

		/**
		 * Parse an absolute cell address (ex: $R$1) of the form "[$]CA[$]1" or a
		 * relative cell adress (ex: A1) of the form "ZZZ99".
		 *
		 * @param address   Address to parse.
		 * @return
		 */
		public static CellRef parse(final String address) {
			// Get column from address.
			int result = 0;
			int i = 0;

			boolean columnAbsolute = address.startsWith("$");
			if (columnAbsolute)
				i++;

			while (i < address.length() && Character.isLetter(address.charAt(i))) {
				// Get letter.
				char Letter = address.charAt(i);
				Letter = Character.toUpperCase(Letter);

				// Process digits.
				result *= 26;
				result += Letter - 'A' + 1;

				// Next.
				i++;
			}

			// Ceck end of string
			if (i >= address.length())
				return null;

			// Parse row number.
			try {
					boolean rowAbsolute = (address.charAt(i) == '$');
					if (rowAbsolute)
						i++;
					int rownumber = Integer.parseInt(address.substring(i)) - 1;
					return new CellRef(new CellIndex(result - 1, columnAbsolute), new CellIndex(rownumber, rowAbsolute));
			} catch (NumberFormatException e) { // handle numeric parsing errors
				return null; // invalid address
			}

		}


		public static String toAddress(final int x, final int y) {
			String strAddress = columnLetters(x);
			strAddress += (y + 1);

			return strAddress;
		}

		/**
		 * Bijective base 26 from a zero-based index: 0 gives "A", 25 gives "Z", 26 gives "AA" and
		 * 27 gives "AB". The first increment cancels the first decrement, and each later round
		 * removes one letter's worth.
		 */
		private static String columnLetters(int x) {
			StringBuffer sb = new StringBuffer();
			x++;
			do {
				x--;
				char c = (char) ('A' + (x % 26));
				sb.insert(0, c);
				x /= 26;
			} while (x > 0);
			return sb.toString();
		}


		public static String formatPoint(final PointInt point) {
			return toAddress(point.getX(), point.getY());
		}

		/**
		 * Both coordinates come out one-based, unlike parse and toPoint, so "AB12" gives (28, 12).
		 * Letters are weighted from the rightmost leftwards, and iEnd ends on the first digit
		 * because the scan runs backwards.
		 */
		public static PointInt parsePoint(final String s) {
			String copy = s.toUpperCase();
			int iEnd = 0;
			int row = 0;
			int exponent = 1;

			for (int i = copy.length() - 1; i >= 0; i--) {
				char c = copy.charAt(i);
				if (Character.isDigit(c))
					iEnd = i;
				else if (Character.isLetter(c)) {
					int n = c - 'A' + 1;
					row += n * exponent;
					exponent *= 26;
				}
			}

			int col = Integer.parseInt(copy.substring(iEnd));
			return new PointInt(row, col);
		}

		public String getSheetName() {
			return sheetName;
		}

		public void setSheetName(final String sheetName) {
			this.sheetName = sheetName;
		}

		public CellIndex getColumn() {
			return column;
		}

		public CellIndex getRow() {
			return row;
		}

		public PointInt toPoint() {
			return new PointInt(column.getIndex(), row.getIndex());
		}

		public boolean isAbsolute() {
			return column.isAbsolute() || row.isAbsolute();
		}

		public void setPosition(final int x, final int y) {
			this.column.setIndex(x);
			this.row.setIndex(y);
		}

		public String toRefString() {
			StringBuffer sb = new StringBuffer();
			if (sheetName != null && sheetName.length() > 0)
				sb.append(sheetName).append('!');

			if (column.isAbsolute())
				sb.append('$');
			sb.append(columnLetters(column.getIndex()));

			if (row.isAbsolute())
				sb.append('$');
			sb.append(row.getIndex() + 1);
			return sb.toString();
		}

		/**
		 * The sheet name takes no part in equality or hashCode, so A1 on two different sheets
		 * compares equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CellRef that = (CellRef) o;

			if (!column.equals(that.column)) return false;
			if (!row.equals(that.row)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = column.hashCode();
			result = 31 * result + row.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return toRefString();
		}
	}

	public static class CellRange {
		private CellRef start;
		private CellRef end;

		public CellRange(final CellRef start, final CellRef end) {
			this.start = start;
			this.end = end;
		}


		public CellRange(final String range) {
			// The range must contain a colon, because without one substring(0, -1) throws. The
			// start is not required to come before the end.
			int colon = range.indexOf(':');
			start = new CellRef(range.substring(0, colon));
			end = new CellRef(range.substring(colon+1));
		}

		public CellRange(final CellRange src) {
			this.start = new CellRef (src.start);
			this.end = new CellRef (src.end);
        }


		public CellRef getStart() {
			return start;
		}

		public CellRef getEnd() {
			return end;
		}

		public static String toRangeString(final int x, final int y, final int x2, final int y2) {
			String strAddress = CellRef.toAddress(x, y);
			strAddress += ':';
			strAddress += CellRef.toAddress(x2, y2);

			return strAddress;
		}

		public static String formatRange (final CellRef p1, final CellRef p2) {
			return p1.toRefString()+ ":"+p2.toRefString();
		}


		public String toText() {
			return start.toRefString() + ":" +end.toRefString();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CellRange cellRange = (CellRange) o;

			if (!end.equals(cellRange.end)) return false;
			if (!start.equals(cellRange.start)) return false;

			return true;
		}


		@Override
		public int hashCode() {
			int result = start.hashCode();
			result = 31 * result + end.hashCode();
			return result;
		}
	}
}
