package net.evsavo.chart;

/**
 * A row in a graph set. The OHLCV and row title may be null.
 *
 */
public interface ChartRowSet
{
    /**
     * The title of the row.
     * @return The title.
     */
    public String getRowTitle();

    /**
     * O opening price
     * H high price
     * L low price
     * C closing price
     * V volume
     * Used only for stocks.
     * @return The OHLCV (null if not stock).
     */
    public String getOHLCV();

    /**
     * The data in the row.
     *
     * @return The row.
     */
    public ChartValueSet[] getData();
}
