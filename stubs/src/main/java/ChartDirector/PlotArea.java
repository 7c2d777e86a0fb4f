// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

/** The plot area of an XY chart: it keeps its place and size. */
public class PlotArea {
    private int left;
    private int top;
    private int right;
    private int bottom;

    PlotArea(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeftX() {
        return left;
    }

    public int getTopY() {
        return top;
    }

    public int getRightX() {
        return right;
    }

    public int getBottomY() {
        return bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public void setBackground(int color, int altColor, int edgeColor) {
    }

    public void setGridAxis(Axis xGridAxis, Axis yGridAxis) {
    }

    public void setGridColor(int hGridColor, int vGridColor, int minorHGridColor, int minorVGridColor) {
    }

    public void setGridWidth(int hGridWidth, int vGridWidth, int minorHGridWidth, int minorVGridWidth) {
    }
}
