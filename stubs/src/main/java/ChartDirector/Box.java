// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

/** A rectangle on the chart: it keeps its place and size. */
public class Box {
    protected int x;
    protected int y;
    protected int width = -1;
    protected int height = -1;

    Box(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getLeftX() {
        return x;
    }

    public int getTopY() {
        return y;
    }

    public int getWidth() {
        return Math.max(width, 0);
    }

    public int getHeight() {
        return Math.max(height, 0);
    }

    public void setBackground(int color) {
    }

    public void setBackground(int color, int edgeColor) {
    }

    public void setBackground(int color, int edgeColor, int effect) {
    }

    public void setMargin(int margin) {
    }

    public void setMargin(int left, int right, int top, int bottom) {
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
