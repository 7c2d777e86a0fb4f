// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

public class BoxWhiskerLayer extends Layer {
    BoxWhiskerLayer(XYChart chart) {
        super(chart);
    }

    public void alignLayer(Layer layer, int dataSet) {
    }

    public void setDataGap(double gap) {
    }
}
