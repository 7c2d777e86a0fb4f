// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.util.ArrayList;
import java.util.List;

/** A chart with axes and layers. */
public class XYChart extends BaseChart {
    private final Axis xAxis = new Axis(this, false);
    private final Axis xAxis2 = new Axis(this, true);
    private final Axis yAxis = new Axis(this, false);
    private final Axis yAxis2 = new Axis(this, true);
    private final List<Layer> layers = new ArrayList<>();
    private final PlotArea plotArea;
    private boolean swapped;

    public XYChart(int width, int height) {
        super(width, height);
        plotArea = new PlotArea(0, 0, width, height);
    }

    public Axis xAxis() {
        return xAxis;
    }

    public Axis xAxis2() {
        return xAxis2;
    }

    public Axis yAxis() {
        return yAxis;
    }

    public Axis yAxis2() {
        return yAxis2;
    }

    /** Negative place or size keeps the current plot area. */
    public PlotArea setPlotArea(int x, int y, int width, int height, int bgColor, int altBgColor, int edgeColor,
            int hGridColor, int vGridColor) {
        if (x >= 0 && y >= 0 && width >= 0 && height >= 0)
            plotArea.set(x, y, x + width, y + height);
        return plotArea;
    }

    public PlotArea getPlotArea() {
        return plotArea;
    }

    public void packPlotArea(int left, int top, int right, int bottom) {
        plotArea.set(left, top, right, bottom);
    }

    public void packPlotArea(int left, int top, int right, int bottom, int minWidth, int minHeight) {
        plotArea.set(left, top, Math.max(right, left + minWidth), Math.max(bottom, top + minHeight));
    }

    /**
     * Does nothing here; ChartDirector lays out the axes and their scales at this call.
     */
    public void layoutAxes() {
    }

    public void setClipping() {
    }

    public void setAntiAlias(boolean antiAlias) {
    }

    public void swapXY() {
        swapped = true;
    }

    public TextBox addText(int x, int y, String text) {
        return addText(x, y, text, null, 8);
    }

    public BarLayer addBarLayer2(int combineMethod) {
        return add(new BarLayer(this));
    }

    public BarLayer addBarLayer3(double[] data, int[] colors) {
        BarLayer layer = add(new BarLayer(this));
        layer.addDataSet(data);
        return layer;
    }

    public AreaLayer addAreaLayer2(int combineMethod) {
        return add(new AreaLayer(this));
    }

    public LineLayer addLineLayer2() {
        return add(new LineLayer(this));
    }

    public LineLayer addSplineLayer() {
        return add(new LineLayer(this));
    }

    public ScatterLayer addScatterLayer(double[] xData, double[] yData, String name, int symbol, int size,
            int fillColor, int edgeColor) {
        ScatterLayer layer = add(new ScatterLayer(this));
        layer.setXData(xData);
        layer.addDataSet(yData).setDataName(name);
        return layer;
    }

    /**
     * Only the max and min series become data sets; the box top, box bottom and mid series and
     * both colours are dropped, while ChartDirector draws all five.
     */
    public BoxWhiskerLayer addBoxWhiskerLayer(double[] boxTop, double[] boxBottom, double[] maxData, double[] minData,
            double[] midData, int fillColor, int whiskerColor) {
        BoxWhiskerLayer layer = add(new BoxWhiskerLayer(this));
        layer.addDataSet(maxData);
        layer.addDataSet(minData);
        return layer;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public Layer getLayer(int i) {
        return layers.get(i);
    }

    public int getXCoor(double value) {
        return toPixel(xAxis, value, true);
    }

    public int getYCoor(double value) {
        return toPixel(yAxis, value, false);
    }

    /**
     * Does nothing; in ChartDirector it makes the axes cross at the origin.
     */
    public void setAxisAtOrigin(int mode) {
    }

    private <T extends Layer> T add(T layer) {
        layers.add(layer);
        return layer;
    }

    /** The pixel of a value on an axis, inside the plot area; x values run across unless the axes are swapped. */
    int toPixel(Axis axis, double value, boolean xValue) {
        if (xValue != swapped)
            return axis.toPixel(value, plotArea.getLeftX(), plotArea.getRightX());
        return axis.toPixel(value, plotArea.getBottomY(), plotArea.getTopY());
    }
}
