// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

/** A sector of a pie chart. */
public class Sector {
    Sector() {
    }

    /**
     * Ignored here; ChartDirector fills the sector with this colour.
     */
    public void setColor(int color) {
    }

    public void setLabelFormat(String format) {
    }

    public void setStyle(int shading, int edgeColor, int edgeWidth) {
    }

    public TextBox setLabelStyle(String font, double fontSize) {
        return new TextBox(0, 0, "", font, fontSize);
    }
}
