package net.evsavo.chart;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.format.drawingml.shape.ShapeProps;

import org.apache.log4j.Logger;

/**
 * A basic ChartSeries ready to be used.
 */

public class StandardChartSeries implements ChartSeries {

    /**
     * The x/y/z values for series.
     */
    private List plotPoints;

    /**
     * Axis side of this series: left, right or none.
     */
    private String axisSide;

    /**
     * Title of series.
     */
    private String title;

    /**
     * Series fill color (e.g. "8400e4")
     */
    private String fillColor;

    /**
     * Series border color (e.g. "8400e4")
     */
    private String borderColor;

    /**
     * Series dash type (e.g. "lgdashdot")
     */
    private String dash;

    /**
     * TRUE if series line is ON.
     */
    private boolean lineOn;

    /**
     * Series line weight (e.g. "1pt")
     */
    private String lineWeight;

    /**
     * Series use-smoothed-lines properly (e.g. "true")
     */
    private String smoothProp;

    /**
     * TRUE if series line-markers are ON.
     */
    private boolean lineMarkerOn;

    /**
     * Series symbol (e.g. "smcircle")
     */
    private byte[] symbol;

    /**
     * UID of the OOXML SER object this series came from.
     */
    private String uid;

    /**
     * The properties of the SP this came from.
     */
    private ShapeProps shapeProps;

    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger(StandardChartSeries.class);

    /**
     * Constructor to create a series.
     *
     * @param axisSide       side of y axis (e.g. "left", "right" or "none").
     * @param title          Name of this specific series.
     * @param fillColor      Series fill color (e.g. "8400e4")
     * @param borderColor    Series border color (e.g. "8400e4")
     * @param dash           Series dash type (e.g. "lgdashdot")
     * @param isLineOn       TRUE if series line is ON.
     * @param lineWeight     Series line weight (e.g. "1pt")
     * @param smoothProp     Series use-smoothed-lines properly (e.g. "true")
     * @param isLineMarkerOn TRUE if series line-markers are ON.
     * @param symbol         Series symbol (e.g. "smcircle")
     * @param uid            UID of the OOXML SER object this series came from.
     * @param plotPoints     plot points that are part of this series
     * @param shapeProps     the shape properties of this series.
     */
    public StandardChartSeries(String axisSide, String title, String fillColor, String borderColor, String dash, boolean isLineOn, String lineWeight,
                               String smoothProp, boolean isLineMarkerOn, byte[] symbol, String uid, List plotPoints, ShapeProps shapeProps) {
        // Every element must be a ChartPlotPoint2. A null entry also fails the instanceof test, so
        // one bad element rejects the whole list. A null list throws before any element is
        // checked.
        Iterator ptIter = plotPoints.iterator();
        while (ptIter.hasNext())
            if (! (ptIter.next() instanceof ChartPlotPoint2)) {
                final String EM = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                final RuntimeException ex = new RuntimeException(EM);
                // The error is logged before it is thrown, so it is recorded even if a caller
                // catches it.
                logger.fatal(EM, ex);
                throw ex;
            }
        // The list is kept by reference, not copied. The type check runs only here, so elements
        // added to the caller's list later are never checked.
        this.plotPoints = plotPoints;
        this.axisSide = axisSide;
        // Text values are trimmed, so " 8400e4 " is stored as "8400e4", and null stays null.
        // axisSide and uid are kept exactly as passed.
        this.title = title == null ? null : title.trim();
        this.fillColor = fillColor == null ? null : fillColor.trim();
        this.borderColor = borderColor == null ? null : borderColor.trim();
        this.dash = dash == null ? null : dash.trim();
        this.lineOn = isLineOn;
        this.lineWeight = lineWeight == null ? null : lineWeight.trim();
        this.smoothProp = smoothProp == null ? null : smoothProp.trim();
        this.lineMarkerOn = isLineMarkerOn;
        this.symbol = symbol;
        this.uid = uid;
        this.shapeProps = shapeProps;
    }

    /**
     * Returns the axis side of this series: left, right or none.
     *
     * @return Axis side of this series: left, right or none.
     */
    @Override
    public String getAxisSide() {
        return axisSide;
    }

    /**
     * Returns the user-friendly name of this series.
     *
     * @return Title of series.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Sets the fill color for series.
     *
     * @param fillColor Series fill color (e.g. "8400e4")
     */
    @Override
    public void setFillColor(String fillColor) {
        // Unlike the constructor, this setter stores the value untrimmed.
        this.fillColor = fillColor;
    }

    /**
     * Returns the fill color for series.
     *
     * @return Series fill color (e.g. "8400e4")
     */
    @Override
    public String getFillColor() {
        return fillColor;
    }

    /**
     * Sets the border color for series.
     *
     * @param borderColor Series border color (e.g. "8400e4")
     */
    @Override
    public void setBorderColor(String borderColor) {
        // Stored untrimmed, as in setFillColor.
        this.borderColor = borderColor;
    }

    /**
     * Returns the border color for series.
     *
     * @return Series border color (e.g. "8400e4")
     */
    @Override
    public String getBorderColor() {
        return borderColor;
    }

    /**
     * Returns the dash type for series.
     *
     * @return Series dash type (e.g. "lgdashdot")
     */
    @Override
    public String getDash() {
        return dash;
    }

    /**
     * Returns the line on/off state for series.
     *
     * @return TRUE if series line is ON.
     */
    @Override
    public boolean isLineOn() {
        return lineOn;
    }

    /**
     * Returns the line weight for series.
     *
     * @return Series line weight (e.g. "1pt")
     */
    @Override
    public String getLineWeight() {
        return lineWeight;
    }

    /**
     * Returns the smooth-line state for series.
     *
     * @return Series use-smoothed-lines properly (e.g. "true")
     */
    @Override
    public String getSmoothProp() {
        return smoothProp;
    }

    /**
     * Returns the line-marker on/off state for series.
     *
     * @return TRUE if line-markers are ON.
     */
    @Override
    public boolean isLineMarkerOn() {
        return lineMarkerOn;
    }

    /**
     * Returns the line-marker symbol for series.
     *
     * @return Series symbol (e.g. "smcircle")
     */
    @Override
    public byte[] getSymbol() {
        // The stored array itself is returned, so changes to it show in this series.
        return symbol;
    }

    /**
     * The ooxml SER UID that this series was create from.
     *
     * @return the SER UID.
     */
    @Override
    public String getUid() {
        return uid;
    }

    /**
     * Returns the OHLVC type of this series.
     *
     * @return always an empty string.
     */
    @Override
    public String getOhlvcType() {
        return "";
    }

    /**
     * Returns all the plot points in series.
     *
     * @return All points in the PlotPoints collection.
     */
    @Override
    public ChartPlotPoint[] getPlotPoints() {
        // A fresh array is built on every call, so changing it leaves this series' list alone. An
        // element that is not a ChartPlotPoint makes toArray throw.
        return (ChartPlotPoint[]) plotPoints.toArray(new ChartPlotPoint[plotPoints.size()]);
    }

    /**
     * Does nothing for this series.
     *
     * @param plotPoints    the plot points.
     * @param shouldSumRows Should the contributing rows be summed?
     */
    @Override
    public void setPlotPoints(ChartPlotPoint[] plotPoints, boolean shouldSumRows) {
    }

    @Override
    public void sortPlotPoints() {
        Collections.sort(plotPoints);
    }

    /**
     * Returns the type of the given column (DataMember.NUMBER, DataMember.TEXT, etc.).
     *
     * @param col should be zero or one for XYZ charts, and zero or greater for non-XYZ charts.
     * @return one of DataMember.NUMBER, DataMember.TEXT, etc, else -1.
     */
    @Override
    public int getColumnType(int col) {
        // There's no guarantee that the first value in the series is non-null.
        int type = -1;
        // The list must hold at least one point, because the first get runs before any size check.
        // Null points are skipped.
        int ind = 0;
        // This stops at the first point that reports a type other than -1. For example, points
        // [null, p] where p gives 1 return 1 after two passes. If every point gives -1, the whole
        // list is scanned and -1 is returned.
        do {
            ChartPlotPoint pt = (ChartPlotPoint) plotPoints.get(ind);
            if (pt != null)
                type = pt.getColumnType(col);
            ind++;
        } while (type == -1 && ind < plotPoints.size());
        return type;
    }

    /**
     * get the shape props for this series if available.
     *
     * @return the shape props.
     */
    public ShapeProps getShapeProps() {
        return shapeProps;
    }

}
