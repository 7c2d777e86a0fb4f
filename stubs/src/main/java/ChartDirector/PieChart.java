// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.util.ArrayList;
import java.util.List;

/** A pie chart: one sector for each value. */
public class PieChart extends BaseChart {
    private final List<Sector> sectors = new ArrayList<>();

    public PieChart(int width, int height) {
        super(width, height);
    }

    /**
     * Only the sector count is kept here; the values and labels are ignored, where ChartDirector
     * sizes and labels the sectors by them.
     */
    public void setData(double[] data, String[] labels) {
        sectors.clear();
        for (int i = 0; i < data.length; i++)
            sectors.add(new Sector());
    }

    public Sector getSector(int i) {
        while (sectors.size() <= i)
            sectors.add(new Sector());
        return sectors.get(i);
    }

    public void setPieSize(int x, int y, int radius) {
    }

    public void setDonutSize(int x, int y, int radius, int innerRadius) {
    }

    public void setExplode(int sector, int distance) {
    }

    public void set3D(int depth, int angle) {
    }

    public void setLabelFormat(String format) {
    }

    public void setLabelLayout(int layout) {
    }

    public void setLabelLayout(int layout, int pos) {
    }

    public TextBox setLabelStyle() {
        return setLabelStyle(null, 8);
    }

    public TextBox setLabelStyle(String font, double fontSize) {
        return new TextBox(0, 0, "", font, fontSize);
    }

    public void setStartAngle(double angle) {
    }
}
