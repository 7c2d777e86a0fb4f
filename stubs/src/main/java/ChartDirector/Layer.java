// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A layer of an XY chart: it keeps its data sets, and places values by the scale of its axes. */
public class Layer {
    private final XYChart chart;
    private final List<DataSet> dataSets = new ArrayList<>();
    private boolean useYAxis2;

    Layer(XYChart chart) {
        this.chart = chart;
    }

    public DataSet addDataSet(double[] data) {
        DataSet dataSet = new DataSet(data);
        dataSets.add(dataSet);
        return dataSet;
    }

    public DataSet getDataSet(int i) {
        return dataSets.get(i);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * X data is ignored here, so addCustomDataLabel places an item at its index on the x axis;
     * ChartDirector places the points by these values.
     */
    public void setXData(double[] xData) {
    }

    public void setXData(Date[] xData) {
    }

    public void setUseYAxis2() {
        useYAxis2 = true;
    }

    public int getXCoor(double value) {
        return chart.toPixel(chart.xAxis(), value, true);
    }

    public int getYCoor(double value) {
        return chart.toPixel(useYAxis2 ? chart.yAxis2() : chart.yAxis(), value, false);
    }

    public TextBox setDataLabelStyle(String font, double fontSize) {
        return new TextBox(0, 0, "", font, fontSize);
    }

    public TextBox setAggregateLabelStyle(String font, double fontSize) {
        return new TextBox(0, 0, "", font, fontSize);
    }

    public void setDataLabelFormat(String format) {
    }

    public void setAggregateLabelFormat(String format) {
    }

    public TextBox addCustomDataLabel(int dataSet, int dataItem, String label) {
        double value = dataSet < dataSets.size() ? dataSets.get(dataSet).getValue(dataItem) : Chart.NoValue;
        return new TextBox(getXCoor(dataItem), value == Chart.NoValue ? 0 : getYCoor(value), label, null, 8);
    }

    public void setBorderColor(int color) {
    }

    public void setBorderColor(int color, int effect) {
    }

    public void setLineWidth(int width) {
    }

    /**
     * Ignored here; ChartDirector combines the data sets by this method, such as stacking them.
     */
    public void setDataCombineMethod(int method) {
    }

    public void setSymbolScale(double[] scale) {
    }

    public void setBaseLine(double value) {
    }

    public void setLegend(int order) {
    }

    public void moveFront() {
    }

    public void moveBack() {
    }
}
