/*
 * Mutable holder for the measured values of a text: width, line count, ascent, descent and
 * leading. Every value starts at zero, and the copy constructor duplicates another instance field
 * by field. Measuring engines fill it through the setters, and TextMetricsService.measureText
 * returns one.
 */
package net.evsavo.xmlreport;

/**
 * Class TextMetrics.<br>
 * The TextMetrics holds the measured values of a text.
 */
public class TextMetrics {

    /**
     * The width of the text.
     */
    private float width;

    /**
     * The number of lines of the text.
     */
    private int lines;

    /**
     * The ascent metric.
     *
     * @see #getAscent
     */
    private float ascent;

    /**
     * The descent metric.
     *
     * @see #getDescent
     */
    private float descent;

    /**
     * The leading metric.
     *
     * @see #getLeading
     */
    private float leading;

    /**
     * Instantiates a new text metrics.
     */
    public TextMetrics() {
        // These zeroes are the same as Java's field defaults, so a new instance reads as empty
        // text with no lines.
        leading = 0;
        descent = 0;
        ascent = 0;
        width = 0;
        lines = 0;
    }

    /**
     * Copy.
     *
     * @param value the value
     */
    public TextMetrics(TextMetrics value) {
        // value must not be null. The copy is independent afterwards, since every field is a
        // primitive.
        width = value.getWidth();
        lines = value.getLines();
        ascent = value.getAscent();
        descent = value.getDescent();
        leading = value.getLeading();
    }

    /**
     * Gets the width.
     *
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * Sets the width.
     *
     * @param value the new width
     */
    public void setWidth(float value) {
        // Stored as given, with no range check or unit conversion. The setters below behave the
        // same way.
        width = value;
    }

    /**
     * Gets the lines.
     *
     * @return the lines
     */
    public int getLines() {
        return lines;
    }

    /**
     * Sets the lines.
     *
     * @param value the new lines
     */
    public void setLines(int value) {
        // No check is made, so negative or zero line counts are kept as is.
        lines = value;
    }

    /**
     * Gets the ascent.
     *
     * @return the ascent
     */
    public float getAscent() {
        return ascent;
    }

    /**
     * Sets the ascent.
     *
     * @param value the new ascent
     */
    public void setAscent(float value) {
        ascent = value;
    }

    /**
     * Gets the descent.
     *
     * @return the descent
     */
    public float getDescent() {
        return descent;
    }

    /**
     * Sets the descent.
     *
     * @param value the new descent
     */
    public void setDescent(float value) {
        descent = value;
    }

    /**
     * Gets the leading.
     *
     * @return the leading
     */
    public float getLeading() {
        return leading;
    }

    /**
     * Sets the leading.
     *
     * @param value the new leading
     */
    public void setLeading(float value) {
        leading = value;
    }
}
