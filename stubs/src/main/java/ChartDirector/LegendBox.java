// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

/** The chart's legend. */
public class LegendBox extends TextBox {
    LegendBox(int x, int y) {
        super(x, y, "", null, 10);
    }

    public void setKeyBorder(int color) {
    }

    public void setKeySize(int width, int height, int gap) {
    }

    public void setKeySpacing(int keySpacing, int lineSpacing) {
    }

    public void setKeySize(int width, int height) {
    }

    /**
     * Adds no key here; ChartDirector adds a legend entry with this text and colour.
     */
    public void addKey(String text, int color) {
    }

    public void setReverse() {
    }

    public void setKeySize(int size) {
    }

    public void setCols(int cols) {
    }

    public void setLineStyleKey() {
    }
}
