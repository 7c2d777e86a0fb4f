// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

public class LineLayer extends Layer {
    LineLayer(XYChart chart) {
        super(chart);
    }

    /**
     * Ignored here; ChartDirector joins the line across missing values in this colour.
     */
    public void setGapColor(int color) {
    }
}
