package net.evsavo.chart;

import java.util.Arrays;
import java.util.List;

import net.evsavo.format.drawingml.shape.ShapeProps;

import org.apache.log4j.Logger;

/**
 * holds all the data used for each series in a chart.
 */
public class StandardChartSeries implements ChartSeriesSource {
    // the list of plot points for this chart series.
    private List plotPoints;

    // the name of the series.
    private String name;

    // the label of the series.
    private String label;

    private String nameFormula;

    private String categoryFormula;

    private String valueFormula;

    private boolean smoothed;

    private String colorFormula;

    private String shapeFormula;

    private boolean marked;

    // the image for the series (icon), may be null.
    private byte[] imageData;

    private String imageName;

    //shape property if available
    private ShapeProps shapeProps;

    private static Logger logger = Logger.getLogger(StandardChartSeries.class);

    /**
     * Create and set all properties. The text properties other than name and imageName are trimmed.
     * 
     * @param name {@link #name}
     * @param label - {@link #label}
     * @param nameFormula {@link #nameFormula}
     * @param categoryFormula {@link #categoryFormula}
     * @param valueFormula value {@link #valueFormula}
     * @param smoothed - {@link #smoothed}
     * @param colorFormula {@link #colorFormula}
     * @param shapeFormula {@link #shapeFormula}
     * @param marked {@link #marked}
     * @param imageData {@link #imageData}
     * @param imageName {@link #imageName}
     * @param plotPoints {@link #plotPoints}
     * @param shapeProps {@link #shapeProps}
     */
    public StandardChartSeries(String name, String label, String nameFormula, String categoryFormula,
                               String valueFormula, boolean smoothed, String colorFormula, String shapeFormula, boolean marked, byte[] imageData,
                               String imageName, List plotPoints, ShapeProps shapeProps) {

        // Every point is checked before anything is stored; one wrong entry fails construction
        // after a fatal log entry, and a null list throws NullPointerException.
        for (Object pp : plotPoints)
            if (!(pp instanceof StandardChartPlotPoint)) {
                String err = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                RuntimeException re = new RuntimeException(err);
                logger.fatal(err, re);
                throw re;
            }

        // The caller's list is kept, not copied.
        this.plotPoints = plotPoints;
        this.name = name;
        // label and the formulas are trimmed; name and imageName are kept exactly as given.
        this.label = label == null ? null : label.trim();
        this.nameFormula = nameFormula == null ? null : nameFormula.trim();
        this.categoryFormula = categoryFormula == null ? null : categoryFormula.trim();
        this.valueFormula = valueFormula == null ? null : valueFormula.trim();
        this.smoothed = smoothed;
        this.colorFormula = colorFormula == null ? null : colorFormula.trim();
        this.shapeFormula = shapeFormula == null ? null : shapeFormula.trim();

        this.marked = marked;
        this.imageData = imageData;
        this.imageName = imageName;
        this.shapeProps = shapeProps;
    }

    /**
     * @see ChartSeriesSource#getTitle()
     */
    @Override
    public String getTitle() {

        // Getters map onto differently named fields: getNote returns nameFormula, getFormat
        // categoryFormula, getLocale valueFormula, isVisible smoothed, getStyle colorFormula,
        // getSource shapeFormula, isEnabled marked.
        return name;
    }

    /**
     * @see ChartSeriesSource#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(String title) {

        // Writes nameFormula, untrimmed, so getTitle still returns name and the new value comes
        // back from getNote.
        this.nameFormula = title;
    }

    /**
     * @see ChartSeriesSource#getSubtitle()
     */
    @Override
    public String getSubtitle() {

        return label;
    }

    /**
     * @see ChartSeriesSource#setSubtitle(java.lang.String)
     */
    @Override
    public void setSubtitle(String subtitle) {

        // Writes categoryFormula, untrimmed, so the value comes back from getFormat, not
        // getSubtitle.
        this.categoryFormula = subtitle;
    }

    /**
     * @see ChartSeriesSource#getNote()
     */
    @Override
    public String getNote() {

        return nameFormula;
    }

    /**
     * @see ChartSeriesSource#getFormat()
     */
    @Override
    public String getFormat() {

        return categoryFormula;
    }

    /**
     * @see ChartSeriesSource#getLocale()
     */
    @Override
    public String getLocale() {

        return valueFormula;
    }

    /**
     * @see ChartSeriesSource#isVisible()
     */
    @Override
    public boolean isVisible() {

        return smoothed;
    }

    /**
     * @see ChartSeriesSource#getStyle()
     */
    @Override
    public String getStyle() {

        return colorFormula;
    }

    /**
     * @see ChartSeriesSource#getSource()
     */
    @Override
    public String getSource() {

        return shapeFormula;
    }

    /**
     * @see ChartSeriesSource#isEnabled()
     */
    @Override
    public boolean isEnabled() {

        return marked;
    }

    /**
     * @see ChartSeriesSource#getImageData()
     */
    @Override
    public byte[] getImageData() {

        return imageData;
    }

    /**
     * @see ChartSeriesSource#getFileName()
     */
    @Override
    public String getFileName() {

        return imageName;
    }

    /**
     * Always empty.
     * 
     * @see ChartSeriesSource#getMimeType()
     */
    @Override
    public String getMimeType() {

        return "";
    }

    /**
     * Get the plot points of this series.
     * 
     * @return the list of data sources.
     */
    @Override
    public DataSeries[] getPlotPoints() {

        // New array on each call; the constructor guarantees every element is a
        // StandardChartPlotPoint.
        return (DataSeries[])plotPoints.toArray(new DataSeries[plotPoints.size()]);
    }

    /**
     * Sorts an array of the plot points.
     */
    @Override
    public void reset() {

        // Sorting works on the fresh array from getPlotPoints, so plotPoints keeps its order. The
        // sort relies on StandardChartPlotPoint being Comparable.
        Arrays.sort(getPlotPoints());
    }

    /**
     * Does nothing in this implementation.
     * 
     * @param series - the series.
     */
    @Override
    public void loadSeries(DataSeries[] series, boolean isComplete) {

    }

    /**
     * @see net.evsavo.chart.ChartSeriesSource#getPointCount(int)
     */
    @Override
    public int getPointCount(int pos) {

        // Returns the type at pos from the first non-null point whose type is not -1, or -1 when
        // none has one. An empty list throws IndexOutOfBoundsException on the first get, and a pos
        // past a point's count also throws.
        int pointCount = -1;
        int series = 0;
        do {
            DataSeries p = (DataSeries)plotPoints.get(series);
            if (p != null)
                pointCount = p.getTypeAt(pos);
            series++;
        }
        while ((pointCount == -1) && (series < plotPoints.size()));
        return pointCount;
    }

    /**
     * Returns the ShapeProps for this series.
     * 
     * @return ShapeProps
     */
    public ShapeProps getShapeProps() {

        return shapeProps;
    }
}
