package net.evsavo.chart;

/**
 * List of plot points for a particular series in a chart data set.
 *
 */
public interface ChartSeries
{
    String getAxisSide();

    String getTitle();

    void setFillColor(String color);

    String getFillColor();

    void setBorderColor(String color);

    String getBorderColor();

    String getDash();

    boolean isLineOn();

    String getLineWeight();

    String getSmoothProp();

    boolean isLineMarkerOn();

    byte[] getSymbol();

    String getUID();

    String getOHLCV();

    /**
     * Plot points of this series in stored order.
     */
    ChartValue[] getPlotPoints();

    void addPlotPoint(ChartValue values[], boolean validate);

    void sortPlotPoints();

    /**
     * Value type at the given position within the plot points.
     */
    public int getColType(int index);
}
