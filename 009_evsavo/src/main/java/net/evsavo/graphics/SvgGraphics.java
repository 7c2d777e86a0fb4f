package net.evsavo.graphics;

import org.jfree.graphics2d.svg.SVGGraphics2D;

/**
 * Drawing target that records what is drawn as SVG (JFreeSVG's SVGGraphics2D does the work).
 * The HTML output draws its shapes into one and writes the result inline.
 */
public class SvgGraphics extends DelegatingGraphics2D {

    /**
     * @param width the canvas width
     * @param height the canvas height
     */
    public SvgGraphics(int width, int height) {
        super(new SVGGraphics2D(width, height));
    }

    /**
     * @return the svg element for everything drawn so far
     */
    public String getSvgString() {
        return ((SVGGraphics2D) delegate).getSVGElement();
    }
}
