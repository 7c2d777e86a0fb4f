package net.evsavo.chart;

/**
 * Information about each column of a chart graph.
 */
public class ChartColumn
{
    /**
     * The number given for the column.
     */
    private int index;

    /**
     * The trimmed name of the column.
     */
    private String name;

    /**
     * The title of the column.
     */
    private String title;


    /**
     * Create a ChartColumn.
     * @param index The number given for the column.
     * @param notNormalizedName The name of the column; it is trimmed.
     */
    public ChartColumn(int index, String notNormalizedName)
    {
        this.index = index;
        // A null name throws here. The title always starts empty.
        name = notNormalizedName.trim();
        title = "";
    }

    public int getIndex()
    {
        return index;
    }
}
