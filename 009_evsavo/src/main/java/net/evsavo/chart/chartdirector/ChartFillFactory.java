/*
 * Turns DrawingML solid, pattern and gradient fills into ChartDirector integer colors, resolving
 * theme colors against the theme given at construction. The base FillBrushFactory hooks at the
 * bottom delegate to the typed helpers. Gradients need a pixel area; when none is given, the
 * driver's chart bounds are used. Pattern fills that fail to render fall back to the pattern's
 * background color.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import net.evsavo.document.Theme;
import net.evsavo.env.ChartImageRenderer;
import net.evsavo.format.drawingml.color.FillBrushFactory;
import net.evsavo.format.drawingml.color.GradientFill;
import net.evsavo.format.drawingml.color.PatternFill;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.RelativeRect;
import net.evsavo.util.geom.PixelLine;

import org.apache.log4j.Logger;

/**
 * Fill color generating factory for use with chart drivers.
 */
public class ChartFillFactory extends FillBrushFactory {
    private final static Logger logger = Logger.getLogger(ChartFillFactory.class);
    private final BaseChart chart;
    private Theme theme;
    private final CDChartDriver driver;

    /**
     * Reads driver.chart once, so the driver must already hold its chart when this factory is
     * built; a chart the driver creates later is not seen here.
     */
    public ChartFillFactory(CDChartDriver driver,Theme theme) {
        super(theme);
        this.chart=driver.chart;
        this.driver=driver;
        this.theme=theme;
    }

    protected Integer solidFillColor(SolidFill fill) {
        return fill.getColor().toArgb(theme);
    }

    protected Integer patternFillColor(PatternFill fill) {
        int rgb;
        try{
            // Any exception while rendering the pattern image is caught, logged and replaced by
            // the background color resolved against the theme.
            rgb = ChartImageRenderer.patternColorFromImage(fill.patternImage(theme),chart);
        }catch (Exception e){
            logger.error("Error loading image file for chart pattern fills.Defaulting to solid fill. Message: "+e.getMessage());
            e.printStackTrace();
            rgb = fill.getBackgroundColor().resolve(theme,null).getColor();
        }
        return rgb;
    }

    protected Integer gradientFillColor(GradientFill fill, Rectangle2D.Double area) {
        // A linear gradient wins over a path gradient when both are set; with neither, the stops
        // become a ChartDirector gradient with no geometry.
        if(area==null) area = getDefaultFillArea();
        int color = -1;
        if(fill.linearGradient!=null){
            color = linearGradientColor(fill,area);
        }else if(fill.pathGradient!=null){
            color = radialGradientColor(fill,area);
        }else{
            color = chart.gradientColor(stopColors(fill.getStops()));
        }
        return color;
    }

    private Integer radialGradientColor(GradientFill fill, Rectangle2D.Double area) {
        int[] colors = stopColors(fill.getStops());
        // The focus rectangle is built from the rounded area, with height passed before width.
        RelativeRect.FocusRect fillToRect = fill.pathGradient.fillToRect.createFocus((int)Math.round(area.getHeight()),(int)Math.round(area.getWidth()));

        // The spans add absolute offsets, so left 20 and right -30 give spanX = 50.
        int spanX = Math.abs(fillToRect.left)+Math.abs(fillToRect.right);
        int spanY = Math.abs(fillToRect.top)+Math.abs(fillToRect.bottom);

        // The gradient center is halfway between the area size and the focus rectangle center,
        // offset by the fill area's corner.
        int y = (int)Math.round(area.y)+((int)Math.round(area.height)+fillToRect.getCenterY())/2;

        // For example, a 400 px wide area starting at x = 50 with a focus center of 100 gives x = 300.
        int x = (int)Math.round(area.x)+((int)Math.round(area.width)+fillToRect.getCenterX())/2;

        return chart.radialGradientColor2(x,y,spanX,spanY,colors);
    }

    private Integer linearGradientColor(GradientFill fill, Rectangle2D.Double area) {
        int[] colors = stopColors(fill.getStops());

        // Direction of the gradient as a unit vector.
        Point2D.Double dir = fill.linearGradient.getAngleVector();

        // Scale the direction to our defined fill area.
        dir.x *= area.getWidth();
        dir.y *= area.getHeight();

        // Finally, apply the vector offset to the upper-left corner of our defined fill area.
        PixelLine pl = PixelLine.fromPoint(dir);
        pl = pl.translate(area.x,area.y);

        // Endpoints are rounded to whole pixels because ChartDirector takes integer coordinates.
        return chart.linearGradientColor2(pl.roundedX1(),pl.roundedY1(),
                pl.roundedX2(),pl.roundedY2(),colors);
    }

    /**
     * Builds the flat array ChartDirector expects, with position and color interleaved: two stops
     * give a 4-element array [pos0, color0, pos1, color1]; no stops give an empty array.
     */
    private int[] stopColors(List<GradientFill.GradientStop> stops){
        int[] res = new int[stops.size()*2];
        for(int n=0;n<stops.size();n++){
            GradientFill.GradientStop stop = stops.get(n);
            res[n*2] = stop.getPosition();
            res[n*2+1] = stop.getColor().toArgb(theme);
        }
        return res;
    }

    /**
     * Return a rectangle describing the default fill area, specifically: the boundaries of the chart area.
     *
     * @return A rectangle describing chart boundaries.
     */
    @Override
    protected Rectangle2D.Double getDefaultFillArea() {
        return driver.getBounds();
    }


    /**
     * Color returned when no fill applies; subclasses override it.
     */
    protected Integer defaultColor(){
        return -16777216;
    }

    /**
     * Each hook boxes the Integer from the matching typed helper.
     */
    @Override
    protected Object createGradientColor(GradientFill fill, Rectangle2D.Double area) {
        return gradientFillColor(fill,area);
    }

    @Override
    protected Object createPatternColor(PatternFill fill) {
        return patternFillColor(fill);
    }

    @Override
    protected Object createSolidColor(SolidFill fill) {
        return solidFillColor(fill);
    }

    @Override
    protected Object createDefaultColor() {
        return defaultColor();
    }

    /**
     * Resolves fills exactly as the parent does; only the default color differs.
     */
    public static class AlternateFillFactory extends ChartFillFactory{

        public AlternateFillFactory(CDChartDriver driver, Theme theme) {
            super(driver, theme);
        }

        @Override
        protected Integer defaultColor() {
            return -65534;
        }

        @Override
        protected Object createGradientColor(GradientFill fill, Rectangle2D.Double area) {
            return super.gradientFillColor(fill, area);
        }

        @Override
        protected Object createPatternColor(PatternFill fill) {
            return super.patternFillColor(fill);
        }

        @Override
        protected Object createSolidColor(SolidFill fill) {
            return super.solidFillColor(fill);
        }

        @Override
        protected Object createDefaultColor() {
            // Calls defaultColor() virtually, so the override above supplies the value.
            return defaultColor();
        }
    }

}
