/*
 * Holds one chart series: its plot points plus display settings such as axis side, title, colors,
 * dash, line weight, smoothing, markers, a symbol image, an id and shape properties. The
 * constructor checks every point's class and keeps the list as passed, so sortPlotPoints reorders
 * the caller's list in place using StandardChartPlotPoint.compareTo. getColumnType reads a
 * column's type from the points, and index is stored only through setIndex and is 0 until then.
 */
package net.evsavo.chart;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.format.drawingml.shape.ShapeProps;

import org.apache.log4j.Logger;

public class StandardChartSeries implements ChartSeries {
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

    private int index;

    private static Logger logger = Logger.getLogger(StandardChartSeries.class);

    public StandardChartSeries(String axisSide, String title, String fillColor, String borderColor, String dash, boolean lineOn, String lineWeight, String smoothProp, boolean lineMarkerOn, byte[] symbol, String uid, List plotPoints, ShapeProps shapeProps) {
        // Any element that is not a StandardChartPlotPoint, null included, is logged at fatal
        // level and thrown before any field is set.
        Iterator ptIter = plotPoints.iterator();
        while (ptIter.hasNext()) {
            Object plotPoint = ptIter.next();
            if (!(plotPoint instanceof StandardChartPlotPoint)) {
                String EM = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                RuntimeException ex = new RuntimeException(EM);
                logger.fatal(EM, ex);
                throw ex;
            }
        }
        this.plotPoints = plotPoints;
        this.axisSide = axisSide;
        // String settings other than axisSide and uid are trimmed when given and stay null when
        // null; values passed to the color setters later are stored untrimmed.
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
    }

    public String getAxisSide() {
        return axisSide;
    }

    public String getTitle() {
        return title;
    }

    public void setFillColor(String value) {
        this.fillColor = value;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setBorderColor(String value) {
        this.borderColor = value;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getDash() {
        return dash;
    }

    public boolean isLineOn() {
        return lineOn;
    }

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

    public String getUid() {
        return uid;
    }

    public String getLabelPrefix() {
        return "";
    }

    public ChartPlotPoint[] getPlotPointArray() {
        // Returns a new array, so changing its slots leaves the series' list unchanged.
        return (ChartPlotPoint[]) plotPoints.toArray(new ChartPlotPoint[plotPoints.size()]);
    }

    public void applyPlotPoints(ChartPlotPoint[] plotPoints, boolean shouldSumRows) {
    }

    public void sortPlotPoints() {
        Collections.sort(plotPoints);
    }

    public int getColumnType(int col) {
        // Scans points from the first until one reports a type other than -1 for this column,
        // skipping null entries, and returns -1 if none does. The list needs at least one element,
        // since get(0) runs before any size check. For example, if the first point reports -1 and
        // the second reports a type, the second's type is returned.
        final int UNKNOWN = -1;
        int type = UNKNOWN;

        int ind = 0;
        do {
            ChartPlotPoint pt = (ChartPlotPoint) plotPoints.get(ind);
            if (pt != null)
                type = pt.getTypeAt(col);
            ++ind;
        } while ((type == UNKNOWN) && (ind < plotPoints.size()));

        return type;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public int getIndex() {
        return index;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }
}
