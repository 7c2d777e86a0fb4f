/*
 * Works out the width and fill of four chart gridline sets (horizontal and vertical, each major
 * and minor) from a pair of axes. determineGridlines fills each LineProperties from the matching
 * axis gridlines through setGridlineFromAxis and applyGridlineColor, and the getters expose the
 * results. Call it before reading the getters: until then each line holds only the default width
 * and a null fill.
 */
package net.evsavo.format.chartml;

import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.OutlineProps;

public class GridlineProperties {
    /**
     * Each set starts at the default width with no fill. A set whose axis lacks those gridlines
     * keeps that state after determineGridlines.
     */
    LineProperties horzMajor = new LineProperties();
    LineProperties horzMinor = new LineProperties();
    LineProperties vertMajor = new LineProperties();
    LineProperties vertMinor = new LineProperties();

    private static final String DEFAULT_MAJOR_COLOR = "868686";
    private static final String DEFAULT_MINOR_HEX_COLOR = "B7B7B7";
    private static final int DEFAULT_LINE_WIDTH_TWIPS = 15;

    public void determineGridlines(Axis vertAxis, Axis horzAxis) {
        if (horzAxis.hasMajorGridlines())
            setGridlineFromAxis(horzAxis.getMajorGridlines(), horzMajor);
        if (horzAxis.hasMinorGridlines()) {
            ChartML.AxisGridlines gridLines = horzAxis.getMinorGridlines();
            setGridlineFromAxis(gridLines, horzMinor);
            // without a visible major gridline, the major one takes the minor gridline's properties.
            if (!gridLines.isNoFill() && (!horzAxis.hasMajorGridlines() || horzAxis.getMajorGridlines().isNoFill())) {
                // Example: a horizontal axis with filled minor gridlines and no major ones gives
                // horzMajor the minor's width and fill, so both draw alike. The same happens when
                // the major gridlines exist but are noFill.
                horzMajor.width = horzMinor.width;
                horzMajor.fill = horzMinor.fill;
            }
        }
        if (vertAxis.hasMajorGridlines())
            setGridlineFromAxis(vertAxis.getMajorGridlines(), vertMajor);
        if (vertAxis.hasMinorGridlines()) {
            ChartML.AxisGridlines gridLines = vertAxis.getMinorGridlines();
            setGridlineFromAxis(gridLines, vertMinor);
            // without a visible major gridline, the major one takes the minor gridline's properties.
            if (!gridLines.isNoFill() && (!vertAxis.hasMajorGridlines() || vertAxis.getMajorGridlines().isNoFill())) {
                vertMajor.width = vertMinor.width;
                vertMajor.fill = vertMinor.fill;
            }
        }
    }

    private void setGridlineFromAxis(ChartML.AxisGridlines g, LineProperties p) {
        applyGridlineColor(g, p);
        OutlineProps outlineProps = g.getOutline();
        // A missing outline, or a width of 0, counts as unset, so the line keeps its default 15
        // twips or whatever width it already had.
        if (outlineProps != null && outlineProps.getWidthTwips() != 0) {
            p.width = outlineProps.getWidthTwips();
        }
    }

    /**
     * Later steps overwrite earlier ones. A filled gridline first gets the default color for its
     * kind, then the gridline's own fill, and the outline's fill wins whenever the outline has
     * one.
     */
    private void applyGridlineColor(ChartML.AxisGridlines g, LineProperties p) {
        // Only filled gridlines get a default color: major ones take DEFAULT_MAJOR_COLOR and all
        // others the minor default. A noFill gridline keeps a null fill unless its own fill or its
        // outline fill below supplies one.
        if (!g.isNoFill()) {
            String color = DEFAULT_MINOR_HEX_COLOR;
            if (g.isMajor())
                color = DEFAULT_MAJOR_COLOR;
            p.fill = new SolidFill(color);
        }

        if (g.getFill() != null)
            p.fill = g.getFill();

        if (g.getOutline() != null && g.getOutline().getFill() != null)
            p.fill = g.getOutline().getFill();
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

    public class LineProperties {
        /**
         * The width is in twips, the unit the outline width is read in. The fill stays null until
         * a gridline sets one.
         */
        public int width = DEFAULT_LINE_WIDTH_TWIPS;
        public BaseFill fill;
    }

}
