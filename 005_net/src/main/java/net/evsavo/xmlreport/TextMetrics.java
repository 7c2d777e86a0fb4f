package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.JavaTextLayoutEngine;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;

import org.apache.log4j.Logger;

/**
 * Handle the metrics from text returned from TextMeasurer.
 */
public class TextMetrics {
    /**
     * All distances are in points.
     */
    private float ascent;
    /**
     * Alignment is carried as an opaque int and never interpreted in this class.
     */
    private int alignment;
    private float descent;
    private float leading;
    private float width;
    private boolean bold;
    private float height;
    /**
     * The number of lines of the text.
     */
    private int lines;

    /**
     * The measurer of a TextMetrics built with TextMetrics(int); null in a metrics value.
     */
    private FontMeasurer measurer;

    private static boolean infoLogged = false;

    private static Logger logger = Logger.getLogger(TextMetrics.class);

    public static boolean isInternalMetrics() {
        boolean b = SystemWrapper.isAndroid() || ! SystemWrapper.isJSharp();
        // the line.break property overrides the platform default
        String lineBreak = EvsavoReports.getProperty("line.break");
        if (lineBreak != null && lineBreak.length() > 0) {
            if (lineBreak.equals("internal"))
                b = true;
            else if (lineBreak.equals("external"))
                b = false;
        }
        return b;
    }

    public TextMetrics(int flags) {
        // 1 always uses the internal measurer, 0 only when internal metrics are selected
        if ((flags == 1) || (flags == 0 && isInternalMetrics()))
            measurer = new ITextFontMeasurer();
        else
            measurer = new JavaTextLayoutEngine();

        if (! infoLogged) {
            infoLogged = true;
            if (isInternalMetrics())
                logger.info("using Acme Docs internal text metrics");
            else if (SystemWrapper.isJSharp())
                logger.info("using .NET text metrics");
            else
                logger.info("using java text metrics");
        }
    }

    public void reset()
    {
        measurer.reset();
    }

    public String resolveFont(String fontName, String style)
    {
        return measurer.selectFallbackFont(fontName, style);
    }

    public LineBreaker getMetrics() {
        return measurer.createParaFormatter();
    }

    public BoxStyle loadFont(String attrib, String fontName, float fontSize, int flags) throws IOException, OutputLimitationException {
        return measurer.getFontMetrics(attrib, fontName, fontSize, flags);
    }

    public float measureWidth(String s, float w,
                              int lang, int mod, String modName,
                              boolean justify) throws IOException, OutputLimitationException {
        return measurer.measureWidth(s, w, lang, mod, modName, justify);
    }

    /**
     * Construct a TextMetrics.
     */
    public TextMetrics() {
        // A fresh instance measures nothing: every distance is 0 and bold is false.
        height = 0;
        width = 0;
        leading = 0;
        descent = 0;
        ascent = 0;
        alignment = 0;
        bold = false;
        lines = 0;
    }

    /**
     * Construct a TextMetrics from another.
     *
     * @param metrics The value to clone.
     */
    public TextMetrics(TextMetrics metrics) {
        // Throws NullPointerException if metrics is null. Copies all eight fields, so a new field
        // must be added here and in copyFrom.
        ascent = metrics.getAscent();
        alignment = metrics.getAlignment();
        descent = metrics.getDescent();
        leading = metrics.getLeading();
        width = metrics.getWidth();
        bold = metrics.isBold();
        // height is read directly from the field; it gives the same value as getHeight().
        height = metrics.height;
        lines = metrics.getLines();
    }

    /**
     * Load ourself from another.
     *
     * @param metrics The object to copy.
     */
    public void copyFrom(TextMetrics metrics) {
        // Overwrites every field, so no state from before the call survives. Must list the same
        // fields as the copy constructor.
        ascent = metrics.getAscent();
        alignment = metrics.getAlignment();
        descent = metrics.getDescent();
        leading = metrics.getLeading();
        width = metrics.getWidth();
        bold = metrics.isBold();
        height = metrics.height;
        lines = metrics.getLines();
    }

    /**
     * Return the maximum distance characters in this chunk up from the baseline.
     *
     * @return The distance in points.
     */
    public float getAscent() {
        return ascent;
    }

    /**
     * Set the maximum distance characters in this chunk up from the baseline.
     *
     * @param ascent The distance in points.
     */
    public void setAscent(float ascent) {
        this.ascent = ascent;
    }

    /**
     * Return the alignment.
     *
     * @return alignment
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Set alignment.
     *
     * @param alignment to set
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Return the maximum distance characters in this chunk below the baseline.
     *
     * @return The distance in points.
     */
    public float getDescent() {
        return descent;
    }

    /**
     * Set the maximum distance characters in this chunk below the baseline.
     *
     * @param descent The distance in points.
     */
    public void setDescent(float descent) {
        this.descent = descent;
    }

    /**
     * Return the leading to be added when we start a new line (leading = interlinear space).
     *
     * @return The leading in points.
     */
    public float getLeading() {
        return leading;
    }

    /**
     * Set the leading for the text to be added when we start a new line (leading = interlinear space).
     *
     * @param leading The leading in points.
     */
    public void setLeading(float leading) {
        this.leading = leading;
    }

    /**
     * Return the width of the text in a chunk.
     *
     * @return The width in points.
     */
    public float getWidth() {
        return width;
    }

    /**
     * Set the width of the text in a chunk.
     *
     * @param width The width in points.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Return true if this chunk is bold.
     *
     * @return true if text in the chunk is bold; else false.
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * Set whether this chunk is bold.
     *
     * @param bold true if text in the chunk is bold; else false.
     */
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * Get the height of this content.
     *
     * @return Get the height of this content in points.
     */
    public float getHeight() {
        return height;
    }

    /**
     * Set the height of this content.
     *
     * @param height The height in points.
     */
    public void setHeight(float height) {
        this.height = height;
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
        lines = value;
    }
}
