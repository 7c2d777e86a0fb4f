// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/** An axis of an XY chart: it keeps its scale and its labels, and gives the ticks and labels back. */
public class Axis {
    private final XYChart chart;
    private final boolean secondary;
    private final TreeMap<Double, String> labels = new TreeMap<>();
    private double min;
    private double max;
    private double step;

    Axis(XYChart chart, boolean secondary) {
        this.chart = chart;
        this.secondary = secondary;
    }

    public void setLinearScale(double lower, double upper, double majorTick) {
        setLinearScale(lower, upper, majorTick, 0);
    }

    /**
     * The minor tick is dropped here, while ChartDirector also draws minor ticks at that interval.
     */
    public void setLinearScale(double lower, double upper, double majorTick, double minorTick) {
        min = lower;
        max = upper;
        step = majorTick;
    }

    /** A date scale; dates count in chart time (seconds since 1970), the ticks in seconds. */
    public void setDateScale(Date lower, Date upper, double majorTick, double minorTick) {
        setLinearScale(lower.getTime() / 1000.0, upper.getTime() / 1000.0, majorTick, minorTick);
    }

    public void setLabels(String[] texts) {
        labels.clear();
        for (int i = 0; i < texts.length; i++)
            labels.put((double) i, texts[i]);
        if (step == 0)
            max = texts.length - 1;
    }

    public void setLabels2(double[] values) {
        labels.clear();
        for (double v : values)
            labels.put(v, format(v));
    }

    public void setLabels2(Date[] dates) {
        labels.clear();
        for (Date d : dates)
            labels.put(d.getTime() / 1000.0, d.toString());
    }

    public void addLabel(double value, String text) {
        labels.put(value, text);
    }

    public String getLabel(double value) {
        String text = labels.get(value);
        return text != null || !labels.isEmpty() ? text : format(value);
    }

    public double[] getTicks() {
        List<Double> ticks = new ArrayList<>(labels.keySet());
        if (ticks.isEmpty() && step > 0 && max >= min)
            for (double v = min; v <= max + step / 1e6 && ticks.size() < 10000; v += step)
                ticks.add(v);
        return ticks.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public double getMinValue() {
        return min;
    }

    public double getMaxValue() {
        return max;
    }

    /** The pixel of a value between the pixels of the scale's ends. */
    int toPixel(double value, int from, int to) {
        return max > min ? (int) Math.round(from + (value - min) * (to - from) / (max - min)) : from;
    }

    private static String format(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    /**
     * Ignored here, so getLabel never uses it; ChartDirector formats the axis labels with this
     * pattern.
     */
    public void setLabelFormat(String format) {
    }

    public void setLabelGap(int gap) {
    }

    public void setTickColor(int majorColor, int minorColor) {
    }

    public void setTickLength2(int majorLength, int minorLength) {
    }

    public void setTickWidth(int majorWidth, int minorWidth) {
    }

    public void setTickOffset(double offset) {
    }

    public void setWidth(int width) {
    }

    public void addMark(double value, int color) {
    }

    public TextBox setTitle(String text) {
        return new TextBox(0, 0, text, null, 8);
    }

    public TextBox setLabelStyle(String font, double fontSize, int fontColor, double angle) {
        TextBox style = new TextBox(0, 0, "", font, fontSize);
        style.setFontAngle(angle);
        return style;
    }

    public int getThickness() {
        return 0;
    }

    public void setAutoScale(double topExtension, double bottomExtension) {
    }

    public void setColors(int axisColor) {
    }

    public void setColors(int axisColor, int labelColor, int titleColor, int tickColor) {
    }

    public void setIndent(boolean indent) {
    }

    public void setRounding(boolean roundMin, boolean roundMax) {
    }

    public void setTickLength(int length) {
    }

    public void setMargin(int margin) {
    }

    /** The x pixel of the axis line when it runs up: the plot area's left edge, its right edge for a secondary axis. */
    public int getX() {
        return secondary ? chart.getPlotArea().getRightX() : chart.getPlotArea().getLeftX();
    }

    /** The y pixel of the axis line when it runs across: the plot area's bottom edge, its top for a secondary axis. */
    public int getY() {
        return secondary ? chart.getPlotArea().getTopY() : chart.getPlotArea().getBottomY();
    }

    /** Keeps the scale and labels as they stand. */
    public void setLinearScale3() {
    }
}
