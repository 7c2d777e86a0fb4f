package net.evsavo.chart;

/**
 * Describes one column of the records of a chart data set: its type and its name.
 * Types: 1 a number, 2 text (the series name column is text), 3 a date; 0 is not expected.
 */
public class ColumnMeta {

    private int type;

    private String name;

    /**
     * @param type the column type
     * @param name the column name
     */
    public ColumnMeta(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return true when the column holds numbers
     */
    public boolean isNumeric() {
        return type == 1;
    }
}
