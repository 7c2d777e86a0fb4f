package net.evsavo.chart;

/**
 * Describes one series in a chart template. getPlotPoints returns the data added by loadSeries, reset
 * clears it so the series can be parsed again, and getPointCount takes a 0-based index into those
 * series. Title, subtitle and file name may be null, as may the MIME type. isEnabled decides
 * whether the series is used at all, and isVisible only sets whether it is shown by default.
 */
public interface ChartSeriesSource {
    /**
     * Gets the title of the series.
     *
     * @return The title of the series, or null if not specified.
     */
    public String getTitle();

    /**
     * Gets the subtitle of the series.
     *
     * @return The subtitle of the series, or null if not specified.
     */
    public String getSubtitle();

    /**
     * Sets the title used for the series.
     *
     * @param val The title used for the series.
     */
    public void setTitle(String val);

    /**
     * Gets the description for the series.
     *
     * @return The description.
     */
    public String getNote();

    /**
     * Sets the subtitle used for the series.
     *
     * @param val The subtitle used for the series.
     */
    public void setSubtitle(String val);

    /**
     * Gets the format of the data.
     *
     * @return The format of the data to display.
     */
    public String getFormat();

    /**
     * Gets the locale used in converting the contents of a string to a number.
     *
     * @return The locale code used in the conversion.
     */
    public String getLocale();

    /**
     * The default visibility for a series.
     *
     * @return true if the series should default to shown, false if not.
     */
    public boolean isVisible();

    /**
     * The style of the series specified in the graph in which it is embedded.
     *
     * @return The style of the series specified in the graph in which it is embedded or null for no style.
     */
    public String getStyle();

    /**
     * Gets the source of the series (e.g. "A1:D6").
     *
     * @return The source of the series data specified in the template.
     */
    public String getSource();

    /**
     * Whether the series should be included.
     *
     * @return true if the series is used, false if not.
     */
    public boolean isEnabled();

    /**
     * Gets the image data from the series.
     *
     * @return The data for the series, as an image.
     */
    public byte[] getImageData();

    /**
     * Gets the name of the file containing the image data.
     *
     * @return The file name identified as containing the source for this series, or null if not from a file.
     */
    public String getFileName();

    /**
     * Gets the series array collected via loadSeries calls.
     *
     * @return The series data array.
     */
    public DataSeries[] getPlotPoints();

    /**
     * Add the next series of data.
     *
     * @param nextNode The series data to add.
     * @param isOpaque Whether the command in which the series are being used is opaque.
     */
    public void loadSeries(DataSeries[] nextNode, boolean isOpaque);

    /**
     * Gets the MIME type of the source of the tag.
     *
     * @return The MIME type of the source file, may be null.
     */
    public String getMimeType();

    /**
     * Resets the series data so it can be parsed again.
     */
    public void reset();

    /**
     * Gets the number of points in the series at the specified index.
     *
     * @param index The 0-based index of the series to check.
     * @return The number of points at the specified series index.
     */
    public int getPointCount(int index);
}
