// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

/** A data series of a layer: it keeps its values, colour and name. */
public class DataSet {
    private final double[] values;
    private int color;
    private String name;

    DataSet(double[] values) {
        this.values = values == null ? new double[0] : values;
    }

    public double getValue(int i) {
        return i >= 0 && i < values.length ? values[i] : Chart.NoValue;
    }

    public void setDataColor(int color) {
        this.color = color;
    }

    /**
     * The edge colour is ignored here, unlike ChartDirector, which draws the data's edges in it.
     */
    public void setDataColor(int color, int edgeColor) {
        this.color = color;
    }

    public int getDataColor() {
        return color;
    }

    public void setDataName(String name) {
        this.name = name;
    }

    public String getDataName() {
        return name;
    }

    public void setDataSymbol(int symbol, int size) {
    }

    public void setDataSymbol(int symbol, int size, int fillColor, int edgeColor) {
    }

    public void setDataSymbol(DrawArea image) {
    }

    public void setDataSymbol2(String imageFile) {
    }

    public void setLineWidth(int width) {
    }

    public void setUseYAxis2() {
    }
}
