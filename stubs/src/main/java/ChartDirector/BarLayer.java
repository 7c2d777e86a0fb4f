// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

public class BarLayer extends Layer {
    BarLayer(XYChart chart) {
        super(chart);
    }

    /**
     * Ignored here; ChartDirector spaces the bars by this gap.
     */
    public void setBarGap(double gap) {
    }

    public void setBarGap(double gap, double subGap) {
    }

    public void setOverlapRatio(double ratio, boolean firstOnTop) {
    }

    public void setMinLabelSize(int size) {
    }
}
