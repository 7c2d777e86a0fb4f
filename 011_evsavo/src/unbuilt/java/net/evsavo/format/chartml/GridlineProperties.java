/*
 * Works out the width and fill of major and minor gridlines for a horizontal and a vertical axis.
 * Each of the four LineProperties starts with the default width and a null fill until
 * determineGridlines fills it from the axes. When an axis has a visible minor gridline and its
 * major gridline is absent or has no fill, the major takes the minor's width and fill. Getters
 * return the stored objects themselves.
 */
package net.evsavo.format.chartml;

import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.OutlineProps;

public class GridlineProperties {

    private static final String DEFAULT_MAJOR_COLOR = "868686";
    private static final String DEFAULT_MINOR_HEX_COLOR = "B7B7B7";

    private static final int DEFAULT_LINE_WIDTH_TWIPS = 15; //0.75 points

    /**
     * A non-static inner class, so each instance belongs to a GridlineProperties. Its fill stays
     * null until a gridline sets it.
     */
    public class LineProperties {
        public int width;
        public BaseFill fill;

        public LineProperties() {
            width = DEFAULT_LINE_WIDTH_TWIPS;
        }
    }

    LineProperties horzMajor = new LineProperties();
    LineProperties horzMinor = new LineProperties();

    LineProperties vertMajor = new LineProperties();
    LineProperties vertMinor = new LineProperties();

    public void determineGridlines(Axis verticalAxis, Axis horzAxis) {
        if (horzAxis.hasMajorGridlines()) {
            setGridlineFromAxis(horzAxis.getMajorGridlines(), horzMajor);
        }
        if (horzAxis.hasMinorGridlines()) {
            ChartML.AxisGridlines minorGrid = horzAxis.getMinorGridlines();
            setGridlineFromAxis(minorGrid, horzMinor);
            // For example, with no major gridline and a visible minor one, the major gets the
            // minor's width and the same fill object, shared rather than copied.
            if (!minorGrid.isNoFill() && (!horzAxis.hasMajorGridlines() || horzAxis.getMajorGridlines().isNoFill())) {
                //no major specified - set the major from the minors
                horzMajor.width = horzMinor.width;
                horzMajor.fill = horzMinor.fill;
            }
        }

        if (verticalAxis.hasMajorGridlines()) {
            setGridlineFromAxis(verticalAxis.getMajorGridlines(), vertMajor);
        }
        if (verticalAxis.hasMinorGridlines()) {
            ChartML.AxisGridlines minorGrid = verticalAxis.getMinorGridlines();
            setGridlineFromAxis(minorGrid, vertMinor);
            if (!minorGrid.isNoFill() && (!verticalAxis.hasMajorGridlines() || verticalAxis.getMajorGridlines().isNoFill())) {
                //no major specified - set the major from the minors
                vertMajor.width = vertMinor.width;
                vertMajor.fill = vertMinor.fill;
            }
        }

    }

    private void setGridlineFromAxis(ChartML.AxisGridlines axisGridlines, LineProperties lineProperties) {
        applyGridlineColor(axisGridlines, lineProperties);
        OutlineProps outline = axisGridlines.getOutline();
        if (outline != null) {
            // A zero width is treated as unspecified and keeps the earlier value, which starts at
            // 15.
            if (outline.getWidthTwips() != 0) {
                lineProperties.width = outline.getWidthTwips();
            }
        }
    }

    /**
     * Later steps take precedence: a default solid color, gray by major or minor, applies when
     * fill is not disabled. The gridline's own fill replaces it, and an outline fill replaces
     * both. With fill disabled and no fills given, the earlier fill stays, which starts as null.
     */
    private void applyGridlineColor(ChartML.AxisGridlines axisGridlines, LineProperties lineProperties) {
        if (!axisGridlines.isNoFill()) {
            String defaultColor = DEFAULT_MINOR_HEX_COLOR;
            if (axisGridlines.isMajor()) {
                defaultColor = DEFAULT_MAJOR_COLOR;
            }
            lineProperties.fill = new SolidFill(defaultColor);
        }
        if (axisGridlines.getFill() != null) {
            lineProperties.fill = axisGridlines.getFill();
        }
        if (axisGridlines.getOutline() != null && axisGridlines.getOutline().getFill() != null) {
            //the outline has a fill as well - this overrides
            lineProperties.fill = axisGridlines.getOutline().getFill();
        }
    }

    public LineProperties getVertMinor() {
        return vertMinor;
    }

    public LineProperties getHorzMinor() {
        return horzMinor;
    }

    public LineProperties getVertMajor() {
        return vertMajor;
    }

    public LineProperties getHorzMajor() {
        return horzMajor;
    }

}
