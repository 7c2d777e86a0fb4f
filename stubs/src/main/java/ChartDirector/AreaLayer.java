// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

public class AreaLayer extends Layer {
    AreaLayer(XYChart chart) {
        super(chart);
    }
}
