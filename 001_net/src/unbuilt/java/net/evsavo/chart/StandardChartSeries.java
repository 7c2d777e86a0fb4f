package net.evsavo.chart;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A series holding the caller's list of plot points by reference.
 */
public class StandardChartSeries implements ChartSeries
{
    private List points;

    private String axisSide;
    private String title;
    private String fillColor;
    private String borderColor;
    private String dash;
    private boolean lineOn;
    private String lineWeight;
    private String smoothProp;
    private boolean lineMarkerOn;
    private byte[] symbol;
    private String uid;

    private static Logger logger = Logger.getLogger(StandardChartSeries.class);

    
    public StandardChartSeries(String axisSide, String title, String fillColor, String borderColor, String dash, boolean lineOn, String lineWeight,
                               String smoothProp, boolean lineMarkerOn, byte[] symbol, String UID, List points)
    {
        // Every point is checked before any field is set, so a rejected list leaves the series
        // unbuilt.
        Iterator iterator = points.iterator();
        while (iterator.hasNext())
        {
            Object obj = iterator.next();
            if (!(obj instanceof StandardChartPlotPoint))
            {
                String msg = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                RuntimeException rte = new RuntimeException(msg);
                logger.fatal(msg, rte);
                throw rte;
            }
        }
        this.points = points;
        this.axisSide = axisSide;
        // Text properties are trimmed, and null stays null. axisSide, UID and symbol are stored as
        // given.
        this.title = title == null ? null : title.trim();
        this.fillColor = fillColor == null ? null : fillColor.trim();
        this.borderColor = borderColor == null ? null : borderColor.trim();
        this.dash = dash == null ? null : dash.trim();
        this.lineOn = lineOn;
        this.lineWeight = lineWeight == null ? null : lineWeight.trim();
        this.smoothProp = smoothProp == null ? null : smoothProp.trim();
        this.lineMarkerOn = lineMarkerOn;
        this.symbol = symbol;
        this.uid = UID;
    }


    /**
     * @return The X axis side
     */
    public String getAxisSide()
    {
        return axisSide;
    }


    /**
     * Get title of series.
     *
     * @return The title of the series.
     */
    public String getTitle()
    {
        return title;
    }


    /**
     * Stored untrimmed, unlike the constructor.
     */
    public void setFillColor(String fillColor)
    {
        this.fillColor = fillColor;
    }

    /**
     * Get the color that we are supposed to use for the item.
     *
     * @return The color that we are supposed to use for the item.
     */
    public String getFillColor()
    {
        return fillColor;
    }


    /**
     * Stored untrimmed, unlike the constructor.
     */
    public void setBorderColor(String borderColor)
                         
    {
        this.borderColor = borderColor;
    }

    /**
     * Get the color of the border of the item.
     *
     * @return The color of the border of the item.
     */
    public String getBorderColor()
    {
        return borderColor;
    }

    /**
     * Get the dash value of the line.
     *
     * @return The dash value of the line.
     */
    public String getDash()
    {
        return dash;
    }

    /**
     * True if the line is turned on.
     *
     * @return True if the line is turned on.
     */
    public boolean isLineOn()
    {
        return lineOn;
    }

    /**
     * Get the line's weight.
     *
     * @return The line's weight.
     */
    public String getLineWeight()
    {
        return lineWeight;
    }

    /**
     * Smoothness of the line.
     *
     * @return Smoothness of the line.
     */
    public String getSmoothProp()
    {
        return smoothProp;
    }

    /**
     * True if the line markers are turned on.
     *
     * @return True if the line markers are turned on.
     */
    public boolean isLineMarkerOn()
    {
        return lineMarkerOn;
    }

    /**
     * Get the symbol.
     *
     * @return The symbol.
     */
    public byte[] getSymbol()
    {
        return symbol;
    }


    /**
     * An id for this series.
     *
     * @return An id for this series.
     */
    public String getUID()
    {
        return uid;
    }

    /**
     * Always empty for this series.
     */
    public String getOHLCV()
    {
        return "";
    }

    /**
     * List of the points in this series.
     *
     * @return List of the points in this series.
     */
    public ChartValue[] getPlotPoints()
    {
        // Builds a new array on each call.
        ChartValue[] result = new ChartValue[points.size()];
        result = (ChartValue[]) points.toArray(result);
        return result;
    }


    /**
     * Does nothing; the points stay as passed to the constructor.
     */
    public void addPlotPoint(ChartValue value[], boolean allow)
    {
    }


    public void sortPlotPoints()
    {
        Collections.sort(points);
    }

    /**
     * Returns the type from the first non-null point, in list order, whose type is not -1. Returns
     * -1 when there is none. The first point is read before the size is checked, so an empty
     * series throws IndexOutOfBoundsException.
     */
    public int getColType(int position)
    {
        int result = -1;
        int i = 0;
        do
        {
            ChartValue point = (ChartValue) points.get(i);
            if (point != null)
                result = point.getType(position);
            i++;
        }
        while ((result == -1) && (i < points.size()));
        return result;
    }
}
