/*
 * Keeps an ordered list of column entries and writes them out as a cols element with one col per
 * entry. Each entry covers a 1-based inclusive range min..max and carries a width in 1/1440 inch,
 * a type bit set and an optional style. Entries are appended by addColumn and looked up by 0-based
 * index through findColumn. writeColumns converts each width to character units using the
 * charWidth the caller passes in.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.IntProperty;
import net.evsavo.document.fields.ColumnListFields;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlWriter;

public class ColumnList implements Serializable {

    private List<Column> columns = new ArrayList<Column>();

    public ColumnList() {
    }

    public ColumnList(ColumnList src) {
        // The copy holds its own list with the source's columns, so columns added later to either
        // stay separate.
        this.columns = new ArrayList<Column>(src.columns);
    }
    public Column addColumn(int type, int width, int min, int max) {
        Column column = new Column(type, width, min, max);
        columns.add(column);
        return column;
    }

    /**
     * The index is 0-based while min and max are 1-based, so index 2 matches an entry with min 3.
     * The first match in insertion order wins, and null means no entry covers the index.
     */
    public Column findColumn(int i) {
        for (Object column : columns) {
            if ((i >= ((Column) column).getMin() - 1) && (i <= ((Column) column).getMax() - 1))
                return (Column) column;
        }
        return null;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public void writeColumns(XmlWriter xmlWorksheet, float charWidth) throws TinyException {

        // With no entries nothing is written, not even an empty cols element.
        if (columns.size() == 0)
            return;

        XmlWriter xmlCols = xmlWorksheet.startTag("cols");

        for (Object column1 : columns) {
            Column column = (Column) column1;
            // Subtracts 5 pixels, divides by charWidth and rounds to 2 decimals, then adds the 5
            // pixels back in characters and floors to a 1/256 step. Example: width 1440 gives 96
            // pixels; with charWidth 7, chars = 13.0 and width = floor(96 / 7 * 256) / 256 = 3510
            // / 256 = 13.7109375.
            float pixels = column.getPixelWidth();
            float chars = (float) Math.floor((((pixels - 5) / charWidth * 100) + 0.5f)) / 100f; //round to 2 decimal places
            float width = (float) Math.floor((((chars * charWidth + 5) / charWidth) * 256)) / 256f; // round down to 1/256

            XmlWriter xmlCol = xmlCols.startTag("col");

            xmlCol.elementWithText("min", ""+column.getMin());
            xmlCol.elementWithText("max", ""+column.getMax());
            xmlCol.elementWithText("width", Float.toString(width));

            // The type is a bit set of the worksheet's BEST_FIT, CUSTOM_WIDTH and HIDDEN flags.
            // Each set bit adds its own child element, so type 3 writes both bestFit and
            // customWidth.
            if ((column.getType() & ElementWorksheet.BEST_FIT) != 0)
                xmlCol.elementWithText("bestFit", "1");
            if ((column.getType() & ElementWorksheet.CUSTOM_WIDTH) != 0)
                xmlCol.elementWithText("customWidth", "1");
            if ((column.getType() & ElementWorksheet.HIDDEN) != 0)
                xmlCol.elementWithText("hidden", "1");

            // The style element is written only once a style value has been set.
            if (column.getStyle().isSet())
            xmlCol.elementWithText("style", Integer.toString(column.getStyle().getValue()));
        }
    }

    /**
     * Class that holds column properties
     */
    public static class Column implements Serializable {

        /**
         * the column width in units of 1/1440 of an inch
         */
        private final int width;

        private final int min;

        private final int max;

        /**
         * The column type based on Excel flag.
         */
        private final int type;

        /**
         * style id
         */
        private final IntProperty style = new IntProperty();

        /**
         * Package-private; addColumn creates the entry and appends it to the list in one step.
         */
        Column(int type, int width, int min, int max ) {
            this.type = type;
            this.width = width;
            this.min = min;
            this.max = max;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Converts 1/1440-inch units to pixels at 96 per inch, so a width of 1440 gives 96.0.
         */
        float getPixelWidth() {
            return (float) width * 96f / 1440f; // in pixel;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public int getType() {
            return type;
        }

        public IntProperty getStyle() {
            return style;
        }
    }

	/**
	 * Create a ColumnList from field object.
	 * @param fields Object having snapshot of fields.
	 */
	public ColumnList(ColumnListFields fields) {
		// The snapshot's list is used as it is, not copied. A null list leaves the empty list from
		// the field initializer in place.
		if (fields.columns != null)
			this.columns = fields.columns;
	}
}
