package net.evsavo.chart.datasource.standard;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;
import org.apache.log4j.Logger;
import net.evsavo.format.drawingml.shape.ShapeProps;

/**
 * A series of data (of one type) to show on the graph.
 */
public class ChartSeries implements IChartSeries {

    private List plotPoints;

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
    private ShapeProps shapeProps;
    private int order;

    private static Logger logger = Logger.getLogger(ChartSeries.class);

    /**
     * Initialize the series data.
     * 
     * @param plotPoints All the points to graph for this series. Call {@link #getPlotPoints()} later to get them
     */
    public ChartSeries(String axisSide, String title, String fillColor, String borderColor, String dash, boolean lineOn, String lineWeight, String smoothProp, boolean lineMarkerOn, byte[] symbol, String uid, List plotPoints, ShapeProps shapeProps, int order) {
        // Every element must be a PlotPoint. A null element also fails, since instanceof is false
        // for null. The check runs before any field is set.
        Iterator ptIter = plotPoints.iterator();
        while (ptIter.hasNext()) {
            if (!(ptIter.next() instanceof PlotPoint)) {
                String EM = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                RuntimeException ex = new RuntimeException(EM);
                logger.error(EM, ex);
                throw ex;
            }
        }
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // in getPlotPoints.
        this.plotPoints = plotPoints;
        this.axisSide = axisSide;
        // Text properties are trimmed here, and null stays null. The setters for the fill and
        // border colors do not trim.
        this.title = title == null ? null : title.trim(); 
        this.fillColor = fillColor == null ? null : fillColor.trim();
        this.borderColor = borderColor == null ? null : borderColor.trim();
        this.dash = dash == null ? null : dash.trim();
        this.lineOn = lineOn;
        this.lineWeight = lineWeight == null ? null : lineWeight.trim();
        this.smoothProp = smoothProp == null ? null : smoothProp.trim();
        this.lineMarkerOn = lineMarkerOn;
        this.symbol = symbol;
        this.uid = uid;
        this.shapeProps = shapeProps;
        this.order = order;
    }

    /**
     * The axis side for this series.
     * 
     * @return The axis side for this series.
     */
    public String getAxisSide() {
        return axisSide;
    }


    /**
     * Get the series name (to go in legend).
     * 
     * @return The series name (to go in legend).
     */
    public String getTitle() {
        return title;
    }


    /**
     * Set the fill color.
     *
     * @param fillColor The fill color.
     */
    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }


    /**
     * Get the fill color.
     *
     * @return The fill color.
     */
    public String getFillColor() {
        return fillColor;
    }

    /**
     * Set the border color.
     *
     * @param borderColor The border color.
     */
    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Get the border color (line color).
     *
     * @return The border color (line color).
     */
    public String getBorderColor() {
        return borderColor;
    }


    public String getDash() {
        return dash;
    }


    public boolean isLineOn() {
        return lineOn;
    }


    /**
     * Get the line weight.
     *
     * @return The line weight.
     */
    public String getLineWeight() {
        return lineWeight;
    }


    public String getSmoothProp() {
        return smoothProp;
    }


    public boolean isLineMarkerOn() {
        return lineMarkerOn;
    }


    public byte[] getSymbol() {
        return symbol;
    }


    public String getUID() {
        return uid;
    }


    /**
     * The Open/High/Low/Close/Volume series to use for this series. Always empty here.
     * 
     * @return An empty string.
     */
    public String getOHLCV() {
        return "";
    }
    
    
    /**
     * Gets the plot points in the series.
     *
     * @return the plot points 
     */
    public IChartPlotPoint[] getPlotPoints() {
        // Builds a new array on each call, so replacing entries in the returned array does not
        // change the series.
        return (IChartPlotPoint[])plotPoints.toArray(new IChartPlotPoint[plotPoints.size()]);
    }


    // Points are fixed at construction; this does nothing.
    public void addPlotPoint(IChartPlotPoint[] plotPoints, boolean shouldSumRows) {
    }


    public void sortPlotPoints() {
        Collections.sort(plotPoints);
        
    }

    
    /**
     * Expects at least one point, because the do-while reads index 0 before it checks the size.
     * Null points are skipped. If every point reports -1, as ArrayPlotPoint always does, the
     * result is -1.
     */
    public int getColType(int col) {
        int UNKNOWN = -1;
        int type = UNKNOWN;
        int ind = 0;
        do {
            IChartPlotPoint pt = (IChartPlotPoint)plotPoints.get(ind);
            if (pt != null)
                type = pt.getType(col);
            ind++;
        } while (type == UNKNOWN && ind < plotPoints.size());
        return type;
    }


    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public ShapeProps getShapeProps() { return shapeProps;}

}
