/*
 * Styles a JFreeChart to match a numbered document chart style, resolving every color through
 * ThemeColors against a pptTheme. applyStyle looks up the style's spec string in STYLE_SPECS,
 * splits it into tag:value pairs and handles the tags in spec order, passing series and slice
 * colors to applyDatapointFill, bar outlines to applyOutlineColors and gradients to
 * applyThemedFill. That order matters. themed-fill comes last in every spec and rewrites the plain
 * paints that datapoint-fill-pattern set earlier. floor-wall-plotarea-2d-fill-color reads the
 * static floorColor that chartarea-fill-color stored just before it. Fill colors past the sixth
 * item are extended with tint specs built by themeColorSpec, while accent-only patterns are spread
 * across all items by spreadTints.
 */
package net.evsavo.chart.jfreechart;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.StringTokenizer;

import net.evsavo.chart.ThemeColors;
import net.evsavo.document.pptTheme;
import net.evsavo.env.DataSourceException;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Utility methods to style a chart to match a set of properties and theme in a document.
 */
public class ChartStyler {
    /**
     * Style definitions, one per style number (1 thru STYLE_SPECS.length). Each entry is a list of tag:value pairs
     * separated by ';'.
     */
    public static String[] STYLE_SPECS = {
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:1;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:2;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent1;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent2;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent3;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent4;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent5;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent6;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:1;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:2;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent1;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent2;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent3;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent4;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent5;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent6;datapoint-fill-line-color:lt1;themed-effect:subtle;themed-fill:subtle",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:1;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:2;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent1;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent2;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent3;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent4;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent5;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent6;themed-effect:moderate;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:1;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:2;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent1;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent2;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent3;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent4;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent5;themed-effect:intense;themed-fill:intense",
        "axes-color:tx1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:tx1,75;chartarea-fill-color:bg1;floor-wall-plotarea-2d-fill-color:bg1;datapoint-fill-pattern:accent6;themed-effect:intense;themed-fill:intense",


        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:dk1,10;datapoint-fill-pattern:1;datapoint-fill-line-color:dk1,-50;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:dk1,10;datapoint-fill-pattern:2;datapoint-fill-line-color:3;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:accent1,15;datapoint-fill-pattern:accent1;datapoint-fill-line-color:accent1,-50;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:accent2,15;datapoint-fill-pattern:accent2;datapoint-fill-line-color:accent2,-50;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:accent3,15;datapoint-fill-pattern:accent3;datapoint-fill-line-color:accent3,-50;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:accent4,15;datapoint-fill-pattern:accent4;datapoint-fill-line-color:accent4,-50;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:accent5,15;datapoint-fill-pattern:accent5;datapoint-fill-line-color:accent5,-50;themed-effect:noeffect;themed-fill:subtle",
        "axes-color:dk1;minorgridline-line-color:tx1,50;chartarea-datatable-floor-line-color:dk1,75;chartarea-fill-color:lt1;floor-wall-plotarea-2d-fill-color:accent6,15;datapoint-fill-pattern:accent6;datapoint-fill-line-color:accent6,-50;themed-effect:noeffect;themed-fill:subtle",


        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:4;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:2;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:accent1;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:accent2;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:accent3;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:accent4;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:accent5;themed-effect:intense;themed-fill:intense",
        "axes-color:lt1;minorgridline-line-color:tx1,90;chartarea-datatable-floor-line-color:lt1;chartarea-fill-color:dk1;floor-wall-plotarea-2d-fill-color:dk1,70;datapoint-fill-pattern:accent6;themed-effect:intense;themed-fill:intense"

    };
    /**
     * Tint added per block of six items in themeColorSpec, or subtracted for variant 2. With 30,
     * item 6 of fill pattern "2" gets "accent1,70" and item 12 gets "accent1,40".
     */
    private static int TINT_STEP = 30;
    /**
     * Variant offset passed to themeColorSpec. Fill patterns "1", "2" and "4" use baseVariant, +1
     * and +3 (variants 1, 2 and 4), and outline pattern "3" uses +2 (variant 3), so changing it
     * shifts all four mappings together.
     */
    private static int baseVariant = 1;
    /**
     * Static, so it is shared by every call and keeps the last chart fill between calls. The pie
     * branch reads it after chartarea-fill-color has set it for the current spec, because that tag
     * precedes the floor tag in every spec.
     */
    private static Color floorColor; // chart fill color, reused as the plot background of pie plots

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ChartStyler() {
    }

    /**
     * Apply the specified chart style to the chart.
     *
     * @param chart  The chart to apply the style to.
     * @param style  The style number. A value of "default" or "" is converted to 2.
     * @param numSeries Number of datasets.
     * @param numItems  Number of items (data points). For a bar/line/etc plot, this is the number of bars/lines. For a pie plot
     * it is the number of slices.
     * @param numItemsPerSet Number of series in each dataset.
     * @param theme  The theme the colors are resolved from.
     * @throws net.evsavo.env.DataSourceException
     */
    public static void applyStyle(JFreeChart chart, String style, int numSeries, int numItems, int[] numItemsPerSet, pptTheme theme) throws DataSourceException {
        // Style must be non-null. "default" and the empty string both become style 2.
        if (style.equals("default") || style.equals(""))
            style = "2";
        // Style numbers are 1-based. A non-numeric string makes parseInt throw
        // NumberFormatException, and a number outside 1..STYLE_SPECS.length makes
        // STYLE_SPECS[styNo - 1] throw ArrayIndexOutOfBoundsException.
        int styNo = Integer.parseInt(style);

        // draw series and datasets in forward order
        if (chart.getPlot() instanceof XYPlot)
            ((XYPlot) chart.getPlot()).setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
        else if (chart.getPlot() instanceof CategoryPlot)
            ((CategoryPlot) chart.getPlot()).setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

        // Pairs are split at ';' and then at ':', so values may contain commas such as "tx1,50".
        // Each pair must contain a colon, otherwise the second nextToken throws
        // NoSuchElementException. Tags that match no branch below are ignored.
        StringTokenizer stoken = new StringTokenizer(STYLE_SPECS[styNo - 1], ";");
        while (stoken.hasMoreTokens()) {
            String token = stoken.nextToken();
            StringTokenizer tk2 = new StringTokenizer(token, ":");
            String tag = tk2.nextToken();
            String value = tk2.nextToken();

            // Axis lines and tick marks get the axis color tinted by 50, or by -50 when the
            // resolved color is exactly white (255,255,255). Tick labels, axis labels, item
            // labels, legend items and the title use the resolved color unchanged.
            if ("axes-color".equals(tag)) {
                Color rc = ThemeColors.resolveColor(value, theme);
                int lum = 50;
                if (rc.getRed() == 255 && rc.getGreen() == 255 && rc.getBlue() == 255)
                    lum *= -1;
                // Category plots also color tick marks and axis labels on both axes, while the XY
                // branch sets only axis lines and tick labels. Pie plots get only the legend and
                // title colors set below.
                if (chart.getPlot() instanceof CategoryPlot) {
                    CategoryPlot plot = (CategoryPlot) chart.getPlot();
                    ValueAxis va = plot.getRangeAxis();
                    va.setAxisLinePaint(ThemeColors.applyTint(rc, lum));
                    va.setTickLabelPaint(rc);
                    va.setTickMarkPaint(ThemeColors.applyTint(rc, lum));
                    va.setLabelPaint(rc);
                    CategoryAxis ca = plot.getDomainAxis();
                    ca.setAxisLinePaint(ThemeColors.applyTint(rc, lum));
                    ca.setTickLabelPaint(rc);
                    ca.setTickMarkPaint(ThemeColors.applyTint(rc, lum));
                    ca.setLabelPaint(rc);
                    // getRenderer() is the primary renderer at index 0, so in a plot with several
                    // renderers only that one gets the item-label paint.
                    plot.getRenderer().setBaseItemLabelPaint(rc);
                } else if (chart.getPlot() instanceof XYPlot) {
                    XYPlot plot = (XYPlot) chart.getPlot();
                    ValueAxis va = plot.getRangeAxis();
                    va.setAxisLinePaint(ThemeColors.applyTint(rc, lum));
                    va.setTickLabelPaint(rc);
                    va = plot.getDomainAxis();
                    va.setAxisLinePaint(ThemeColors.applyTint(rc, lum));
                    va.setTickLabelPaint(rc);
                    plot.getRenderer().setBaseItemLabelPaint(rc);
                }
                // Legend and title can be absent, hence the null checks; this applies to every
                // plot type.
                if (chart.getLegend() != null)
                    chart.getLegend().setItemPaint(rc);
                if (chart.getTitle() != null)
                    chart.getTitle().setPaint(rc);

            } else if ("minorgridline-line-color".equals(tag)) {
                // The resolved spec is tinted a further 50 on top of any tint in the spec itself.
                // For example, "tx1,50" is resolved first and then passed through applyTint with
                // 50. Domain and range gridlines share the result; pie plots are skipped.
                Color rc = ThemeColors.applyTint(ThemeColors.resolveColor(value, theme), 50.0F);
                if (chart.getPlot() instanceof CategoryPlot) {
                    CategoryPlot plot = (CategoryPlot) chart.getPlot();
                    plot.setDomainGridlinePaint(rc);
                    plot.setRangeGridlinePaint(rc);
                } else if (chart.getPlot() instanceof XYPlot) {
                    XYPlot plot = (XYPlot) chart.getPlot();
                    plot.setDomainGridlinePaint(rc);
                    plot.setRangeGridlinePaint(rc);
                }

            } else if ("chartarea-datatable-floor-line-color".equals(tag)) {
                Color rc = ThemeColors.resolveColor(value, theme);
                // Only the chart border paint is set; this call does not itself turn the border
                // on.
                chart.setBorderPaint(rc);

            } else if ("chartarea-fill-color".equals(tag)) {
                Color rc = ThemeColors.resolveColor(value, theme);
                chart.setBackgroundPaint(rc);
                // The legend gets the same RGB with alpha 0, fully transparent, so the chart
                // background shows through it.
                if (chart.getLegend() != null)
                    chart.getLegend().setBackgroundPaint(new Color(rc.getRed(), rc.getGreen(), rc.getBlue(), 0));
                // Stored for the pie branch of floor-wall-plotarea-2d-fill-color, which comes next
                // in the spec.
                floorColor = rc;

            } else if ("floor-wall-plotarea-2d-fill-color".equals(tag)) {
                // Pie plots take the stored chart fill instead of this resolved color, so the pie
                // background matches the chart area. If floorColor is still null, the pie
                // background is left unchanged. Every other plot type gets the resolved color, for
                // example "dk1,10" in styles 33 and 34.
                Color rc = ThemeColors.resolveColor(value, theme);
                if (chart.getPlot() instanceof PiePlot) {
                    if (floorColor != null)
                        ((PiePlot) chart.getPlot()).setBackgroundPaint(floorColor);
                } else
                    chart.getPlot().setBackgroundPaint(rc);

            } else if ("datapoint-fill-pattern".equals(tag)) {
                // numSeries is passed as the dataset count. The colors set here become the section
                // or series paints that the later themed-fill tag reads.
                applyDatapointFill(chart, value, numSeries, numItemsPerSet, numItems, theme);
            } else if ("datapoint-fill-line-color".equals(tag)) {
                // Only styles that carry this tag reach here. The value is either the pattern "3"
                // or a color spec such as "lt1" or "dk1,-50".
                applyOutlineColors(chart, value, numItems, theme);
            } else if ("themed-effect".equals(tag)) {
                ; // not applied
            } else if ("themed-fill".equals(tag)) {
                // Runs after the data point fill because it reads the series and section paints
                // set by it.
                applyThemedFill(chart, value, numItems);
            }
        }
    }

    /**
     * Builds one Color per item from the named pattern and then assigns the colors in order. Pie
     * plots are colored by section index. Category and XY plots walk datasets 0..numSets-1 and
     * give the numItemsPerSet[s] series of each dataset the next colors. numItems must be at least
     * the sum of numItemsPerSet over those datasets, or colors[colorIndex++] throws
     * ArrayIndexOutOfBoundsException. A pattern not matched below leaves every entry null.
     */
    private static void applyDatapointFill(JFreeChart chart, String value, int numSets, int[] numItemsPerSet, int numItems, pptTheme theme) throws DataSourceException {
        // pick one color per item from the named pattern
        Color[] colors = new Color[numItems];

        // Pattern "1" uses six fixed dk1 specs for items 0-5, then variant-1 specs. For example,
        // item 7 is slot 1 of block 1, which gives "dk1," + (55 + 30) = "dk1,85". Item 6 gives
        // "dk1,118.5", because the 88.5 base makes the sum a double.
        if ("1".equals(value)) {
            // shades of the dark theme color
            for (int i = 0; i < numItems; i++) {
                switch (i) {
                    case 0:
                        colors[i] = ThemeColors.resolveColor("dk1,88.5", theme);
                        break;
                    case 1:
                        colors[i] = ThemeColors.resolveColor("dk1,55", theme);
                        break;
                    case 2:
                        colors[i] = ThemeColors.resolveColor("dk1,78", theme);
                        break;
                    case 3:
                        colors[i] = ThemeColors.resolveColor("dk1,92.5", theme);
                        break;
                    case 4:
                        colors[i] = ThemeColors.resolveColor("dk1,70", theme);
                        break;
                    case 5:
                        colors[i] = ThemeColors.resolveColor("dk1,30", theme);
                        break;
                    default:
                        // Cases 0-5 produce the same strings that themeColorSpec(baseVariant, 0,
                        // i) would, so item 6 continues the same six-slot cycle one block further.
                        int var = (i % 6);
                        colors[i] = ThemeColors.resolveColor(themeColorSpec(baseVariant, i / 6, var), theme);
                        break;
                }
            }
        } else if ("2".equals(value)) {
            // the six theme accents, then lighter variants of them
            for (int i = 0; i < numItems; i++) {
                switch (i) {
                    case 0:
                        colors[i] = ThemeColors.resolveColor("accent1,100", theme);
                        break;
                    case 1:
                        colors[i] = ThemeColors.resolveColor("accent2,100", theme);
                        break;
                    case 2:
                        colors[i] = ThemeColors.resolveColor("accent3,100", theme);
                        break;
                    case 3:
                        colors[i] = ThemeColors.resolveColor("accent4,100", theme);
                        break;
                    case 4:
                        colors[i] = ThemeColors.resolveColor("accent5,100", theme);
                        break;
                    case 5:
                        colors[i] = ThemeColors.resolveColor("accent6,100", theme);
                        break;
                    default:
                        int var = (i % 6);
                        colors[i] = ThemeColors.resolveColor(themeColorSpec(baseVariant + 1, i / 6, var), theme);
                        break;
                }
            }
        } else if ("4".equals(value)) {
            // shades of the dark theme color
            for (int i = 0; i < numItems; i++) {
                switch (i) {
                    case 0:
                        colors[i] = ThemeColors.resolveColor("dk1,5", theme);
                        break;
                    case 1:
                        colors[i] = ThemeColors.resolveColor("dk1,55", theme);
                        break;
                    case 2:
                        colors[i] = ThemeColors.resolveColor("dk1,78", theme);
                        break;
                    case 3:
                        colors[i] = ThemeColors.resolveColor("dk1,15", theme);
                        break;
                    case 4:
                        colors[i] = ThemeColors.resolveColor("dk1,70", theme);
                        break;
                    case 5:
                        colors[i] = ThemeColors.resolveColor("dk1,70", theme);
                        break;
                    default:
                        int var = (i % 6);
                        colors[i] = ThemeColors.resolveColor(themeColorSpec(baseVariant + 3, i / 6, var), theme);
                        break;
                }
            }
        } else if ("accent1".equals(value) || "accent2".equals(value) || "accent3".equals(value) || "accent4".equals(value) || "accent5".equals(value) || "accent6".equals(value))
            spreadTints(colors, value, theme);

        // Pie slices are colored by section index i, independent of numSets and numItemsPerSet.
        if ((chart.getPlot() instanceof PiePlot)) {
            for (int i = 0; i < numItems; i++) {
                ((PiePlot) chart.getPlot()).setSectionPaint(i, colors[i]);
            }

        } else if (chart.getPlot() instanceof CategoryPlot) {
            int colorIndex = 0;
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            // series already colored per renderer
            int[] rsi = new int[plot.getRendererCount()];
            for (int s = 0; s < numSets; s++) {
                CategoryItemRenderer r = plot.getRendererForDataset(plot.getDataset(s));
                // A dataset with no renderer ends the whole method, so that dataset and the ones
                // after it keep their existing paints.
                if (r == null)
                    return;
                int ridx = 0;
                // Takes the first renderer index whose renderer equals r. If none matches, ridx
                // stays 0 and renderer 0's counter is used.
                for (int i = 0; i < plot.getRendererCount(); i++) {
                    if (plot.getRenderer(i).equals(r)) {
                        ridx = i;
                        break;
                    }
                }

                int numDS = numItemsPerSet[s];
                for (int ds = 0; ds < numDS; ds++) {
                    // The series index is the offset within the dataset plus the renderer's
                    // running count, while colorIndex runs on across all datasets regardless of
                    // renderer.
                    r.setSeriesPaint(ds + rsi[ridx], colors[colorIndex++]);
                }
                rsi[ridx] += numDS;
            }
        } else if (chart.getPlot() instanceof XYPlot) {
            // Same walk as the category branch, using XY renderers and the same per-renderer
            // counters.
            int colorIndex = 0;
            XYPlot plot = (XYPlot) chart.getPlot();
            int[] rsi = new int[plot.getRendererCount()];
            for (int s = 0; s < numSets; s++) {
                XYItemRenderer r = plot.getRendererForDataset(plot.getDataset(s));
                // As in the category branch, a dataset without a renderer stops all further
                // coloring.
                if (r == null)
                    return;
                int ridx = 0;
                for (int i = 0; i < plot.getRendererCount(); i++) {
                    if (plot.getRenderer(i).equals(r)) {
                        ridx = i;
                        break;
                    }
                }

                int numDS = numItemsPerSet[s];
                for (int ds = 0; ds < numDS; ds++) {
                    r.setSeriesPaint(ds + rsi[ridx], colors[colorIndex++]);
                }
                rsi[ridx] += numDS;
            }
        }
    }

    /**
     * Sets bar outline paints only when the plot is a category plot whose primary renderer is a
     * BarRenderer; other plots and renderers are left unchanged. Pattern "3" gives series 0-5 the
     * matching accent at -50 and uses variant-3 specs from item 6 on. Any other value is a single
     * color spec resolved for every series 0..numItems-1.
     */
    private static void applyOutlineColors(JFreeChart chart, String value, int numItems, pptTheme theme) throws DataSourceException {
        if ("3".equals(value)) {
            Color[] colors = new Color[numItems];
            for (int i = 0; i < numItems; i++) {
                switch (i) {
                    case 0:
                        colors[i] = ThemeColors.resolveColor("accent1,-50", theme);
                        break;
                    case 1:
                        colors[i] = ThemeColors.resolveColor("accent2,-50", theme);
                        break;
                    case 2:
                        colors[i] = ThemeColors.resolveColor("accent3,-50", theme);
                        break;
                    case 3:
                        colors[i] = ThemeColors.resolveColor("accent4,-50", theme);
                        break;
                    case 4:
                        colors[i] = ThemeColors.resolveColor("accent5,-50", theme);
                        break;
                    case 5:
                        colors[i] = ThemeColors.resolveColor("accent6,-50", theme);
                        break;
                    default:
                        int var = (i % 6);
                        // Variant 3 raises the -50 base by 30 per block, so item 6 gets
                        // "accent1,-20" and item 12 gets "accent1,10".
                        colors[i] = ThemeColors.resolveColor(themeColorSpec(baseVariant + 2, i / 6, var), theme);
                        break;
                }

                // Outlines are switched on inside the loop, so this repeats for every item. The
                // colors are still computed for non-category plots but are not applied there.
                if (chart.getPlot() instanceof CategoryPlot) {
                    CategoryPlot plot = (CategoryPlot) chart.getPlot();
                    if (plot.getRenderer() instanceof BarRenderer) {
                        ((BarRenderer) plot.getRenderer()).setDrawBarOutline(true);
                        plot.getRenderer().setSeriesOutlinePaint(i, colors[i]);
                    }
                }
            }

        } else if (chart.getPlot() instanceof CategoryPlot) {
            // one outline color for every bar series
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            // Styles 9-16 pass "lt1" and style 33 passes "dk1,-50". The spec is resolved again for
            // each series, so every series gets the same color.
            if (plot.getRenderer() instanceof BarRenderer) {
                ((BarRenderer) plot.getRenderer()).setDrawBarOutline(true);
                for (int i = 0; i < numItems; i++) {
                    plot.getRenderer().setSeriesOutlinePaint(i, ThemeColors.resolveColor(value, theme));
                }
            }
        }
    }

    /**
     * Builds the tint spec for slot index of block, where block is item / 6. Callers
     * pass index 0..5 (from i % 6) and variant 1..4. Variants 1, 3 and 4 add TINT_STEP per block
     * and variant 2 subtracts it. Bases with a fraction (88.5, 92.5) print as doubles, e.g.
     * "dk1,118.5"; the others print as integers, e.g. "dk1,85".
     */
    private static String themeColorSpec(int variant, int block, int index) {
        switch (variant) {
            case 1:
                switch (index) {
                    case 0:
                        return "dk1," + (88.5 + (TINT_STEP * block));
                    case 1:
                        return "dk1," + (55 + (TINT_STEP * block));
                    case 2:
                        return "dk1," + (78 + (TINT_STEP * block));
                    case 3:
                        return "dk1," + (92.5 + (TINT_STEP * block));
                    case 4:
                        return "dk1," + (70 + (TINT_STEP * block));
                    case 5:
                        return "dk1," + (30 + (TINT_STEP * block));
                }
                break;
            // Variant 2 keeps subtracting with no lower limit: block 4 (items 24-29) gives
            // "accent1,-20".
            case 2:
                switch (index) {
                    case 0:
                        return "accent1," + (100 - (TINT_STEP * block));
                    case 1:
                        return "accent2," + (100 - (TINT_STEP * block));
                    case 2:
                        return "accent3," + (100 - (TINT_STEP * block));
                    case 3:
                        return "accent4," + (100 - (TINT_STEP * block));
                    case 4:
                        return "accent5," + (100 - (TINT_STEP * block));
                    case 5:
                        return "accent6," + (100 - (TINT_STEP * block));
                }
                break;
            // Variant 3 is reached only from outline pattern "3".
            case 3:
                switch (index) {
                    case 0:
                        return "accent1," + (-50 + (TINT_STEP * block));
                    case 1:
                        return "accent2," + (-50 + (TINT_STEP * block));
                    case 2:
                        return "accent3," + (-50 + (TINT_STEP * block));
                    case 3:
                        return "accent4," + (-50 + (TINT_STEP * block));
                    case 4:
                        return "accent5," + (-50 + (TINT_STEP * block));
                    case 5:
                        return "accent6," + (-50 + (TINT_STEP * block));
                }
                break;
            // Variant 4 is reached from fill pattern "4"; for example, block 2 slot 3 gives "dk1,"
            // + (15 + 60) = "dk1,75".
            case 4:
                switch (index) {
                    case 0:
                        return "dk1," + (5 + (TINT_STEP * block));
                    case 1:
                        return "dk1," + (55 + (TINT_STEP * block));
                    case 2:
                        return "dk1," + (78 + (TINT_STEP * block));
                    case 3:
                        return "dk1," + (15 + (TINT_STEP * block));
                    case 4:
                        return "dk1," + (70 + (TINT_STEP * block));
                    case 5:
                        return "dk1," + (30 + (TINT_STEP * block));
                }
                break;
        }
        return "";
    }

    /**
     * Fills colors in place, so its length sets the item count. A single item gets the accent at
     * ",100". Otherwise item 0 gets start tint -75 and the last item gets end tint 60, both
     * printed as doubles ("accent1,-75.0", "accent1,60.0"). For 4 items the tints are -75.0, then
     * -87.5 for c=1, then about 73.33 for c=2, then 60.0.
     */
    private static void spreadTints(Color[] colors, String value, pptTheme theme) throws DataSourceException {
        // spread the items from a shade of the accent, through the accent, to a tint of it
        int numItems = colors.length;
        Color accentColor = ThemeColors.resolveColor(value + ",100", theme);

        double startTint = -75;
        double endTint = 60;
        if (numItems == 1) {
            colors[0] = accentColor;
            return;
        }
        boolean odd = ((numItems % 2) == 1);
        // numItems / 2 is integer division, so the floor changes nothing. idx is 2 for both 4 and
        // 5 items.
        double idx = Math.floor(numItems / 2);

        colors[0] = ThemeColors.resolveColor(value + "," + startTint, theme);
        double tint;
        // Slots 1..idx-1 get -(100 + startTint)/(c + 1) + startTint, which is -25/(c + 1) - 75:
        // -87.5 at c=1 and about -83.33 at c=2.
        for (double c = 1; c < idx; c++) {
            tint = (-1 * ((100 + startTint) / (c + 1)) + startTint);
            colors[(int) c] = ThemeColors.resolveColor(value + "," + tint, theme);
        }

        if (odd)
            colors[(int) idx] = accentColor;

        // Slots idx..numItems-2 get (100 - endTint)/(c + 1) + endTint, which is 40/(c + 1) + 60:
        // 73.33 at c=2 and 70 at c=3. With 2 items neither loop runs, so only the start and end
        // tints are used.
        for (double c = idx; c < numItems - 1; c++) {
            tint = ((100 - endTint) / (c + 1)) + endTint;
            colors[(int) c] = ThemeColors.resolveColor(value + "," + tint, theme);
        }
        colors[numItems - 1] = ThemeColors.resolveColor(value + "," + endTint, theme);
    }

    /**
     * Each series or slice index below numItems whose paint is set is replaced with a
     * GradientPaint from y 0 to y 100. XY series run from the paint to applyTint(paint, -90).
     * Category series and pie sections run from applyTint(paint, 90) to applyTint(paint, -90). The
     * cast to Color needs the plain colors from datapoint-fill-pattern, so this must run once,
     * after that tag. Any value other than "intense" leaves the paints unchanged.
     */
    private static void applyThemedFill(JFreeChart chart, String value, int numItems) {
        // only "intense" changes the paints: each series or slice gets a vertical gradient
        if ("subtle".equals(value))
            return;

        if ("intense".equals(value)) {
            for (int c = 0; c < numItems; c++) {
                Color paint;
                Color end = null;
                if (chart.getPlot() instanceof XYPlot) {
                    // Renderers are scanned in index order, and the first one with no paint for
                    // series c stops the scan for that index; later renderers are not checked for
                    // it.
                    for (int i = 0; i < ((XYPlot) chart.getPlot()).getRendererCount(); i++) {
                        XYItemRenderer item = ((XYPlot) chart.getPlot()).getRenderer(i);
                        Paint pspaint = item.getSeriesPaint(c);
                        if (pspaint == null)
                            break;
                        paint = (Color) pspaint;
                        end = ThemeColors.applyTint(paint, -90.0F);
                        // This GradientPaint is acyclic with fixed end points (0,0) and (0,100) in
                        // user space, so everything past y=100 takes the end color.
                        item.setSeriesPaint(c, new GradientPaint(0, 0, paint, 0, 100, end));
                    }

                } else if (chart.getPlot() instanceof CategoryPlot) {
                    for (int i = 0; i < ((CategoryPlot) chart.getPlot()).getRendererCount(); i++) {
                        CategoryItemRenderer item = ((CategoryPlot) chart.getPlot()).getRenderer(i);
                        Paint pspaint = item.getSeriesPaint(c);
                        if (pspaint == null)
                            break;
                        paint = (Color) pspaint;
                        end = ThemeColors.applyTint(paint, -90.0F);
                        Color start = ThemeColors.applyTint(paint, 90.0F);
                        item.setSeriesPaint(c, new GradientPaint(0, 0, start, 0, 100, end));
                    }
                } else if (chart.getPlot() instanceof PiePlot) {
                    // Pie sections are read by index c, as set by applyDatapointFill, and replaced
                    // one by one. A plot of any other type makes the method return at the first
                    // item.
                    Paint pspaint = ((PiePlot) chart.getPlot()).getSectionPaint(c);
                    paint = (Color) pspaint;
                    end = ThemeColors.applyTint(paint, -90.0F);
                    Color start = ThemeColors.applyTint(paint, 90.0F);
                    ((PiePlot) chart.getPlot()).setSectionPaint(c, new GradientPaint(0, 0, start, 0, 100, end));
                } else
                    return;
            }
        }
    }

}
