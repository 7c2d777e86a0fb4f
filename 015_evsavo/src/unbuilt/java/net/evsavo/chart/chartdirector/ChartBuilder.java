package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;
import ChartDirector.Chart;
import ChartDirector.LegendBox;
import ChartDirector.TextBox;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.chartml.AxisElements;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.ImageEncoder;
import net.evsavo.env.LogFactory;
import net.evsavo.env.SystemWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.StringUtils;

/**
 * Builds a chart image with ChartDirector from ChartML and chart data.
 */
public class ChartBuilder {

    static {
        Chart.setLicenseCode("YOUR-CHARTDIRECTOR-LICENSE-CODE");
    }

    private static final LogFactory log = LogFactory.getLogger(ChartBuilder.class);

    private final ChartProvider.Options options;

    private DocHeader docHeader;

    private Locale locale;

    private net.evsavo.chart.chartml.ChartXmlData chartXmlData;

    private IChartDataSet chartData;

    private String driverType = null;

    // The ChartDirector chart
    private BaseChart chart;

    // The ChartML Chart Document
    private AxisElements chartDocument;

    /**
     * The chart driver.
     */
    private CDChartDriver driver;

    /**
     * Holds legend metrics and positions
     */
    private LegendData legendData;

    /**
     * A TitleData holds text, box and position data for the chart title
     */
    private TitleData titleData;

    /**
     * Width of the chart in pixels.
     */
    private int widthPx;

    /**
     * Height of the chart in pixels.
     */
    private int heightPx;

    /**
     * Wrapper around the ChartDirector chart.
     */
    public ChartWrapper chartWrapper;

    /**
     * The style cache.
     */
    private StyleCache styleCache = new StyleCache();

    /**
     * All supported fonts in the current environment.
     */
    private Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

    /**
     * Cache for findFont() results.
     */
    private final HashMap<String, Font> fontCache = new HashMap<String, Font>();

    /** Cache for resolveFontFile() results. */
    private final HashMap<String, String> resolvedFontNames = new HashMap<String, String>();

    /**
     * Construct an instance of the chart builder.
     *
     * @param chartXmlData The ChartML Document
     * @param data Data to fill the chart.
     * @param widthTwips Chart width in twips.
     * @param heightTwips Chart height in twips.
     * @param dpi Chart dpi.
     * @param docHeader The document header.
     * @param locale The locale.
     */
    public ChartBuilder(net.evsavo.chart.chartml.ChartXmlData chartXmlData, IChartDataSet data, int widthTwips, int heightTwips, int dpi, DocHeader docHeader, Locale locale) {
        this(chartXmlData, data, new ChartProvider.Options(widthTwips, heightTwips, dpi), docHeader, locale);
    }

    /**
     * Construct an instance of the chart builder.
     *
     * @param chartXmlData The ChartML Document
     * @param data Data to fill the chart.
     * @param chartOptions Chart options.
     * @param docHeader The document header.
     * @param locale The locale.
     */
    public ChartBuilder(net.evsavo.chart.chartml.ChartXmlData chartXmlData, IChartDataSet data, ChartProvider.Options chartOptions, DocHeader docHeader, Locale locale) {
        this.docHeader = docHeader == null ? new DocHeader() : docHeader;
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.chartXmlData = chartXmlData;
        this.chartData = data;
        this.options = Objects.requireNonNull(chartOptions);
    }

    /**
     * render the chart
     *
     * @param bitmapFormat Image format that should be generated.
     * @return A stream holding the requested image.
     * @throws TemplateParseException If unable to parse the chart due to unsupported types, etc.
     */
    public ByteArrayInputStream render(final int bitmapFormat) throws TemplateParseException {
        chartDocument = new AxisElements(chartXmlData, docHeader);
        widthPx = (int) Units.convert(options.widthTwips, options.dpi);
        heightPx = (int) Units.convert(options.heightTwips, options.dpi);
        // add the ChartML size adjustment to the chart's size.
        widthPx += chartDocument.getSizeAdjustment();
        heightPx += chartDocument.getSizeAdjustment();

        if (chartDocument.getChartNodes().size() == 0)
            throw new TemplateParseException("No chart nodes in chartml.\n\n" + chartXmlData.getXml(), 2);
        // Only the first chart node decides the driver type; any further nodes are left to the
        // driver.
        final String ofcChartType = ((net.evsavo.chart.chartml.nodes.ChartNode) chartDocument.getChartNodes().get(0)).getChartType();
        driverType = CDChartDriver.chartTypeOf(ofcChartType);
        try {
            // The driver must exist before the title is set up: getTextRenderer() and the fill
            // helpers all read driver.getFactory(). An unsupported type is rethrown as a
            // TemplateParseException with code 2.
            driver = CDChartDriver.create(driverType, this);
        } catch (CDChartDriver.UnsupportedChartDirectorChartTypeException ex) {
            throw new TemplateParseException("Charts of type " + ofcChartType + " are not yet supported in this version of Evsavo Reports.", ex, 2);
        }
        chart = driver.createChart(widthPx, heightPx);
        chart.setAntiAlias(options.antiAlias, 1);
        chartWrapper = new ChartWrapper(chart);

        // add a title if we have one.
        if (chartDocument.hasTitle()) {
            net.evsavo.chart.chartml.ChartTitle ccTitle = chartDocument.getTitle();

            String cdml = getTextRenderer().toCdml(ccTitle.getText(), false);
            setupTitle(cdml);
        }

        // parse chartml plotarea & axes
        driver.parse();

        if (chartDocument.hasLegend())
            setupLegend(driver.resolveFont());

        // auto-size the legend so we know how big it is.
        chart.layoutLegend();

        // finish setting up the chart.
        driver.render();

        // reposition the legend if we have one
        if (hasLegend()) {
            positionLegend();
        }

        // set the chart area background
        driver.setBackgroundColor(getBackgroundColor());

        // This runs after positioning because the fill is computed over the legend's final bounds.
        // Earlier, a gradient would be sampled over the wrong area.
        applyLegendShape();

        // process all textboxes
        if (chartDocument.hasUserShapes()) {
            AxisElements.UserShapes textBoxInfo = chartDocument.getUserShapes();
            if (textBoxInfo.hasTextBoxes()) {
                ArrayList textBoxes = textBoxInfo.getTextBoxes();
                for (Object textBox1 : textBoxes) {
                    net.evsavo.chart.chartml.ChartTextBox tb = (net.evsavo.chart.chartml.ChartTextBox) textBox1;

                    // Text box positions are fractions of the chart size: x = 0.25 on an 800px
                    // chart gives 200px.
                    final int xPx = (int) (tb.getX() * chart.getWidth());
                    final int yPx = (int) (tb.getY() * chart.getHeight());

                    final String cdml = getTextRenderer().toCdml(tb.getText(), false, 10);

                    // The 10pt size is scaled by dpi, so it becomes 20 at 192 dpi.
                    chart.addText(xPx, yPx, cdml, "", 10 * getDpiScale());
                }
            }
        }

        applyFrame();

        ByteArrayInputStream png = ImageEncoder.encode(chart, bitmapFormat, options.dpi);

        // delete the temporary files the driver created.
        for (File file : driver.files) {
            // A failed delete is trapped and does not stop the image from being returned.
            try {
                file.delete();
            } catch (Exception e) {
                Diagnostics.trap();
            }
        }

        return png;
    }

    /**
     * Setup the LegendData used here to render the legend later.
     *
     * @param lgdTypeface The default legend typeface. Can be overridden for the legend by ChartML.
     */
    private void setupLegend(String lgdTypeface) {
        if (log.isDebugEnabled())
            log.debug("Legend default typeface " + lgdTypeface);

        legendData = new LegendData();
        // Note: any non-null legend means there's a legend, so no need for a boolean legendOn value
        legendData.setPosition(chartDocument.getLegend().getPosition());
        legendData.setOverlay(chartDocument.getLegend().isOverlay());

        // Layout overrides are kept only for "OVERRIDDEN"; every later read of them sits behind
        // that same check.
        if ("OVERRIDDEN".equals(legendData.getPosition()))
            legendData.setLayoutOverrides(chartDocument.getLegend().getLayoutOverrides());

        // font sz of the legend
        double lgdFontSzPt = 10;
        int fontColor = -65534;
        TextProperties textProps = chartDocument.getLegend().getTextProperties();
        if (textProps != null && textProps.getRunProperties() != null) {
            String sFontSz = textProps.getRunProperties().getFontSize();
            if (sFontSz != null) {
                lgdFontSzPt = Units.parsePoints(sFontSz);
            }

            // get the font name
            String sTypeface = textProps.getRunProperties().getTypeface().getValue();
            if (sTypeface != null) {
                // Names beginning with '+' are theme references and resolve to the theme's fonts;
                // any other name passes through unchanged.
                lgdTypeface = resolveThemeFont(docHeader.getTheme(), locale, sTypeface);
            }

            // get the font color
            TextRunProperties runProps = textProps.getRunProperties();
            if (runProps != null) {
                fontColor = (Integer) driver.createSubFactory().createFill(runProps.getFill());
            }

        }

        // Handle mixed fonts. Take legend text, and resolve the font for all characters.
        String[] titles = chartData.getLegendTitles();
        StringBuilder legendTextBuilder = new StringBuilder();
        for (String title : titles) {
            if (title != null)
                legendTextBuilder.append(title);
        }
        lgdTypeface = driver.resolveFontForText(lgdTypeface, legendTextBuilder.toString());
        // The style given to ChartDirector may be a font file path rather than a name.
        String lgdFontStyle = resolveFontFile(lgdTypeface);

        Object[] legendDims = null;
        // Each entry is {x, y, isVertical}. Right legends sit 66px (dpi-scaled) from the right
        // edge, which is 132px at 192 dpi. Top and bottom legends are horizontally centred.
        if ("r".equals(legendData.getPosition()))
            legendDims = new Object[] { widthPx - (int) (66 * getDpiScale()), (int) (heightPx / 2.0), true };
        else if ("l".equals(legendData.getPosition()))
            legendDims = new Object[] { (int) Units.convert(0.15, options.dpi), (int) (heightPx / 2.0), true };
        else if ("t".equals(legendData.getPosition()))
            legendDims = new Object[] { (int) (widthPx / 2.0), (int) (4 * getDpiScale()), false };
        else if ("b".equals(legendData.getPosition()))
            legendDims = new Object[] { (int) (widthPx / 2.0), (int) (heightPx - 4 * getDpiScale()), false };
        else if ("tr".equals(legendData.getPosition()))
            legendDims = new Object[] { widthPx - (int) Units.convert(0.75, options.dpi), (int) (heightPx / 2.0), true };
        else if ("OVERRIDDEN".equals(legendData.getPosition())) {
            java.awt.Point posxy = legendData.getLayoutOverrides().getPositionForShapeSize(chart.getWidth(), chart.getHeight());
            String fakePos = driver.getLegendPosition(legendData);
            // An overridden legend is vertical when the driver maps its position to "r" or "l".
            legendDims = new Object[] { (int) posxy.getX(), (int) posxy.getY(), "r".equals(fakePos) || "l".equals(fakePos) };
        } else
            throw new RuntimeException("Invalid legend position: " + legendData.getPosition() + ".");

        int xPosPx = (int) legendDims[0];
        int yPosPx = (int) legendDims[1];
        boolean isVert = (boolean) legendDims[2];

        // The left margin is half the font size in pixels; the right and top margins are the full
        // size.
        int marLPx = (int) ((Units.pointsToPixels(lgdFontSzPt, options.dpi) / 2.0));
        int marRPx = (Units.pointsToPixels(lgdFontSzPt, options.dpi));
        int marTPx = marRPx;

        LegendBox legendBox = chart.addLegend(xPosPx, yPosPx, isVert);
        setupLegendKeys(legendBox);

        // Top and bottom legends take 75% of the width so they can be centred: 600px on an 800px
        // chart. Their side margins are dropped.
        if ("t".equals(legendData.getPosition()) || "b".equals(legendData.getPosition())) {
            // horizontally-oriented legend; set the legend's width so that we can center.
            legendBox.setWidth((int) (.75 * widthPx));
            marLPx = 0;
            marRPx = 0;

            if ("t".equals(legendData.getPosition()))
                legendBox.setAlignment(Chart.TopCenter);
            else
                legendBox.setAlignment(Chart.BottomCenter);
        } else if ("OVERRIDDEN".equals(legendData.getPosition())) {
            // size the legend to the layout override.
            Dimension sizewh = legendData.getLayoutOverrides().getDimensionsForShapeSize(chart.getWidth(), chart.getHeight());
            legendBox.setWidth(sizewh.width);
            legendBox.setHeight(sizewh.height);
        }
        if ("OVERRIDDEN".equals(legendData.getPosition())) {
            // lay the titles out in rows and cols that fill the overridden legend size.
            Font font = findLegendFont(lgdTypeface, lgdFontSzPt);

            // Each -1 entry leaves the matching default margin in place.
            double[] margins = layoutLegendTitles(legendBox, legendData, titles, font, isVert, (Units.pointsToPixels(lgdFontSzPt, options.dpi)));
            if (margins[0] != -1)
                marLPx = (int) margins[0];
            if (margins[1] != -1)
                marRPx = (int) margins[1];
            if (margins[2] != -1)
                marTPx = (int) margins[2];
        }
        else {
            // key spacing; a vertical legend gets more vertical spacing when its titles wrap.
            int wrapMultiplier = 1;
            if (isVert) {
                BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                Font font = findLegendFont(lgdTypeface, lgdFontSzPt);
                FontMetrics m1 = img.getGraphics().getFontMetrics(font);
                double widestTitle = measureTitlesWidth(titles, m1, titles.length, 1);
                // The widest single title is compared with 35% of the chart width, the same cap
                // setMaxWidth uses. A 400px title on an 800px chart gives ceil(400/280) = 2, which
                // doubles the vertical key spacing. With no titles the multiplier is 0.
                wrapMultiplier =  (int)Math.ceil(widestTitle / (widthPx * 0.35));
            }

            final int xSpace = (int) Units.convert(0.04, options.dpi);
            final int ySpace = (int) Units.convert(1.50 / 16, options.dpi) * wrapMultiplier;

            legendBox.setKeySpacing(xSpace, ySpace);
        }
        legendBox.setFontStyle(lgdFontStyle);
        legendBox.setFontSize((int) (lgdFontSzPt * getDpiScale()));
        // 0xff000000 is ChartDirector's transparent color. The keys get no border and the box no
        // background until applyLegendShape runs.
        legendBox.setKeyBorder(0xff000000);
        legendBox.setBackground(0xff000000, 0xff000000);
        legendBox.setMargin(marLPx, marRPx, marTPx, marTPx);
        legendBox.setFontColor(fontColor);
        if ("r".equals(legendData.getPosition()) || "l".equals(legendData.getPosition()))
            legendBox.setMaxWidth((int) (widthPx * .35));
        if (!isVert && !"OVERRIDDEN".equals(legendData.getPosition())) {
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Font font = findLegendFont(lgdTypeface, lgdFontSzPt);
            FontMetrics m1 = img.getGraphics().getFontMetrics(font);
            double widestTitle = measureTitlesWidth(titles, m1, titles.length, 1);
            // A horizontal legend whose widest title exceeds the box width switches to wrapping;
            // otherwise it auto-wraps.
            if(widestTitle > legendBox.getWidth()) {
                // wrap
                legendBox.setCols(-2);
            } else {
                // Auto-wrap
                legendBox.setCols(0);
            }
        }
    }

    /**
     * Use line style legend keys and size them; line charts get keys three times as wide.
     *
     * @param legendBox The legend box.
     */
    private void setupLegendKeys(LegendBox legendBox) {
        legendBox.setLineStyleKey();
        final int keySzPt = 6;
        int w = keySzPt;
        // One line graph is enough to triple the key width: 18pt by 6pt instead of 6pt square.
        for (Object g : chartData.graphs()) {
            IGraphDataSet graph = (IGraphDataSet) g;
            if ("line".equals(graph.getGraphBaseType())) {
                w *= 3;
                break;
            }
        }
        legendBox.setKeySize(Units.pointsToPixels(w, options.dpi), Units.pointsToPixels(keySzPt, options.dpi));
    }

    /**
     * Build and Resize a font for the Legend.
     *
     * @param lgdTypeface The Legend typeface.
     * @param lgdFontSz The legend font size in points.
     * @return The legend font.
     */
    private Font findLegendFont(String lgdTypeface, double lgdFontSz) {
        if (log.isDebugEnabled())
            log.debug("Legend find font " + lgdTypeface + ":" + lgdFontSz);

        // A typeface that is not installed still yields a Font built from the name. The size is
        // points times the dpi scale, so 10pt at 144 dpi gives 15.
        Font font = findFont(lgdTypeface);
        if (font == null)
            font = new Font(lgdTypeface, Font.PLAIN, (int) lgdFontSz);
        font = font.deriveFont((float) (lgdFontSz * getDpiScale()));

        if (log.isDebugEnabled())
            log.debug("Legend found font " + font);
        return font;
    }

    Font findFont(String typeface) {
        if (StringUtils.isNullOrEmpty(typeface))
            return null;

        // Misses are cached as null, so the font list is scanned at most once per typeface.
        if (fontCache.containsKey(typeface)) // Handles caching of null results.
            return fontCache.get(typeface);

        for (Font allFont : allFonts) {
            // The face name or the family name can match; the first match in getAllFonts order
            // wins.
            if (typeface.equals(allFont.getFontName()) || typeface.equals(allFont.getFamily())) {
                fontCache.put(typeface, allFont);
                return allFont;
            }
        }
        fontCache.put(typeface, null);
        return null;
    }

    /**
     * Resolve the path to the given font file. Uses private apis in java if available,
     * otherwise just returns the name of the requested font.
     *
     * @param typeface The registered name of the font.
     * @return A font file path (.ttf, .otf, etc.) or the requested typeface.
     */
    String resolveFontFile(String typeface) {
        if (StringUtils.isNullOrEmpty(typeface))
            return typeface;

        if (resolvedFontNames.containsKey(typeface))
            return resolvedFontNames.get(typeface);

        String resolved = typeface;
        // On .NET the typeface is always returned as given.
        if (!SystemWrapper.isDotNet()) {
            Font font = findFont(typeface);
            if (font != null) {
                // Resolve the java Font to its platform font file using private apis.
                try {
                    // This reflects into sun.font internals. Any Throwable falls back to the plain
                    // typeface.
                    Method getFont2D = Class.forName("sun.font.FontUtilities").getDeclaredMethod("getFont2D", Font.class);
                    Object font2d = getFont2D.invoke(null, font);

                    // font2d should be a PhysicalFont.
                    Field platNameField = Class.forName("sun.font.PhysicalFont").getDeclaredField("platName");
                    platNameField.setAccessible(true);
                    String fontPath = (String) platNameField.get(font2d);
                    if (!StringUtils.isNullOrEmpty(fontPath))
                        resolved = fontPath;
                } catch (Throwable ignored) {
                    // ignored
                }
            }
        }
        // Fallbacks are cached too, so the reflection is attempted only once per typeface. Null or
        // empty names return early and are never cached.
        resolvedFontNames.put(typeface, resolved);
        return resolved;
    }

    /**
     * Measure the length of the wrapped legend entries text.
     *
     * @param titles The legend titles
     * @param fontMetrics The legend font.
     * @param rows The number of rows the legend entries wrap to.
     * @param cols The number of cols the legend entries wrap to.
     * @return the length of the wrapped legend entries text.
     */
    private double measureTitlesWidth(String[] titles, FontMetrics fontMetrics, int rows, int cols) {
        // Titles are grouped row by row, cols per row, and each row's titles are joined with
        // spaces. With 5 titles, rows=2 and cols=3, row 0 holds titles 0-2 and row 1 holds titles
        // 3-4. Each row is padded by one font size per column.
        double widest = 0;
        for (int i = 0; i < rows; i++) {
            final int offset = i * cols;
            // The last row might have fewer than cols titles.
            if (offset <= titles.length) {
                String text = String.join(" ", Arrays.copyOfRange(titles, offset, Math.min(offset + cols, titles.length)));
                double length = fontMetrics.stringWidth(text) + Units.pointsToPixels(fontMetrics.getFont().getSize(), options.dpi) * cols; // Add a little padding

                if (length > widest)
                    widest = length;
            }
        }
        return widest;
    }

    /**
     * Lay out the legend titles in rows and columns and set the key spacing so the
     * legend fills the size of its layout override.
     *
     * @param legendBox The legendBox to lay-out.
     * @param legendData The legend data.
     * @param titles The legend titles
     * @param font The legend font.
     * @param isVert Whether the legend is vertical. Otherwise horizontal.
     * @return The new margins the legend layout.
     */
    private double[] layoutLegendTitles(LegendBox legendBox, LegendData legendData, String[] titles, Font font, boolean isVert, double lgdFontSzPx) {
        double marR, marL, marT = -1;
        java.awt.Dimension sizewh = legendData.getLayoutOverrides().getDimensionsForShapeSize(chart.getWidth(), chart.getHeight());

        // how many rows and columns will the legend entries wrap to?
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics m1 = img.getGraphics().getFontMetrics(font);
        // A horizontal legend starts as one row holding every title. While that is wider than the
        // override width, rows double and cols halve, rounding up. For 5 titles: 1x5, 2x3, 4x2,
        // then 8x1, and rows are then clamped to 5.
        int cols = isVert ? 1 : (titles.length);
        int rows = isVert ? (titles.length) : 1;
        if (!isVert)
            while (cols > 1 && measureTitlesWidth(titles, m1, rows, cols) > sizewh.width) {
                rows *= 2;
                cols = (int) ((double) cols / 2 + 0.5);
            }
        if (rows > titles.length)
            rows = titles.length;
        if (cols > titles.length)
            cols = titles.length;

        if (isVert) {
            legendBox.setKeySize(font.getSize());

            // set the vertical spacing between legend entries so that the whole
            // legend expands to fill the shape's height.
            double emptySpace = sizewh.height - (font.getSize() * rows);
            // Half of each row's share of the unused height goes on either side of it. Height 200,
            // font 12 and 5 rows give (200 - 60) / 5 / 2 = 14. The same value serves as key
            // spacing and top margin.
            double spacing = ((emptySpace / rows)) / 2.0;
            marT = (int) spacing;
            marR = 0;
            marL = 0;
            legendBox.setKeySpacing((int) spacing, (int) spacing);
        }
        else {
            // vertical spacing expands to fill sizewh.height, horizontal spacing remains even
            legendBox.setCols(cols);
            legendBox.setHeight(font.getSize() * rows);
            double emptySpace = sizewh.width - measureTitlesWidth(titles, m1, rows, cols);
            double spaceBetween = emptySpace / cols;

            double hspacing = spaceBetween / 2.0;

            double vspacing = (sizewh.height - (font.getSize() * rows));
            // This guard keeps an empty title list from dividing by zero rows.
            if (rows > 0)
                vspacing = (vspacing / rows) / 2;

            marT = (int) vspacing;
            // The right margin is one font size, in pixels, smaller than the left, so the keys sit
            // in the left padding.
            marL = hspacing + (Units.pointsToPixels(font.getSize(), options.dpi)) / 2;
            marR = (marL - (Units.pointsToPixels(font.getSize(), options.dpi)));
            legendBox.setKeySpacing((int) hspacing, (int) vspacing);
        }
        return new double[] { marL, marR, marT };
    }

    /**
     * Resolve theme font.
     *
     * @param theme The theme that holds the major and minor fonts.
     * @param locale The locale.
     * @param fontname The font name to translate into a real font name.
     * @return The resolved font name.
     */
    public static String resolveThemeFont(Theme theme, Locale locale, String fontname) {
        if (StringUtils.isNullOrEmpty(fontname))
            return fontname;
        // Only "+mn-lt" resolves without a Diagnostics.trap(). An unknown '+' name is returned
        // unchanged. The theme must be non-null for any of the '+' names.
        if (fontname.charAt(0) != '+')
            return fontname;
        if (fontname.equals("+mn-lt"))
            return theme.getMinorFont("minorAscii", locale);
        if (fontname.equals("+mn-cs")) {
            Diagnostics.trap();
            return theme.getMinorFont("minorBidi", locale);
        }
        if (fontname.equals("+mn-ea")) {
            Diagnostics.trap();
            return theme.getMinorFont("minorEastAsia", locale);
        }
        if (fontname.equals("+mj-lt")) {
            Diagnostics.trap();
            return theme.getMajorFont("majorAscii", locale);
        }
        if (fontname.equals("+mj-cs")) {
            Diagnostics.trap();
            return theme.getMajorFont("majorBidi", locale);
        }

        if (fontname.equals("+mj-ea")) {
            Diagnostics.trap();
            return theme.getMajorFont("majorEastAsia", locale);
        }

        Diagnostics.trap();
        return fontname;
    }

    private void positionLegend() {
        String legendPos = getLegendData().getPosition();
        final LegendBox legend = chart.getLegend();

        LayoutOverrides override = chartDocument.getLegend().getLayoutOverrides();
        Point position;
        // A layout override takes precedence and is resolved against the adjusted pixel size.
        if (override != null)
            position = override.getPositionForShapeSize(widthPx, heightPx);
        else
            position = computeLegendPosition(legendPos, legend);

        // A -1 coordinate means no position was computed; the legend keeps its laid-out place.
        if (position.x != -1 && position.y != -1 && position != null)
            legend.setPos(position.x, position.y);
    }

    private Point computeLegendPosition(String legendPos, LegendBox legend) {
        Point position = new Point(-1, -1);
        // note: position roughly...
        if ("r".equals(legendPos) || "l".equals(legendPos) || "t".equals(legendPos)) {
            int legendTopYPx = legend.getTopY();
            int legendHeightPx = legend.getHeight();

            // Side legends are anchored at their vertical middle, so the top is moved up by half
            // the height and clamped at 0. Top 300 and height 200 give 200.
            if ("r".equals(legendPos) || "l".equals(legendPos))
                legendTopYPx = Math.max(legendTopYPx - (int) (legendHeightPx / 2.0), 0);

            // if the chart has a title that is not an overlay, move the legend below it
            if (hasTitle() && !getTitleData().isOverlay()) {
                TextBox titleBox = getTitleData().getTitleBox();
                if ("t".equals(legendPos))
                    legendTopYPx += (titleBox.getTopY() + titleBox.getHeight());
                else
                    legendTopYPx += titleBox.getHeight();
            }
            position.x = legend.getLeftX();
            position.y = legendTopYPx;
        }
        // setPos runs first so getWidth reflects the placed legend. The legend is then
        // right-aligned with an 8px margin scaled by dpi. An 800px chart with a 150px legend at 96
        // dpi gives x = 642.
        if ("r".equals(legendPos)) {

            // Place the legend to get its width, then align it to the right edge of the chart.
            legend.setPos(position.x, position.y);
            int width = legend.getWidth();

            // 8px right margin, scaled by dpi
            int lgdRightMar = (int) (8 * getDpiScale());

            position.x = widthPx - width - lgdRightMar;
            position.y = legend.getTopY();
        }
        // For "b", "tr" and any other position the point stays (-1, -1), so positionLegend leaves
        // the legend where layout put it.
        return position;
    }

    /**
     * Apply the legend shape background and border to the chart legend.
     */
    private void applyLegendShape() {
        if (chartDocument.hasLegend()) {
            ShapeProps legendShape = chartDocument.getLegend().getShapeProps();
            applyShapeBackground(legendShape, chart.getLegend());
        }
    }

    /**
     * Apply shape effects to a object.
     *
     * @param shapeProps The shape from which to get back-ground styles from.
     * @param box The object to apply the shape to
     */
    private void applyShapeBackground(ShapeProps shapeProps, Box box) {
        // The box bounds are the area over which a fill is reduced to one color.
        final Rectangle2D.Double rect = chartWrapper.getBounds(box);

        int backgroundColor = fillColorInArea(shapeProps.getFill(), rect);
        final OutlineProps outline = shapeProps.getOutlineProps();
        if (outline != null) {
            final int borderColor = fillColorInArea(outline.getFill(), rect);
            // The outline width is in twips and is converted at the chart dpi.
            final int borderPx = (int) Units.convert(outline.getWidthTwips(), getDpi());
            final int cdBorder = Chart.flatBorder(borderPx);
            box.setBackground(backgroundColor, borderColor, cdBorder);
        } else {
            box.setBackground(backgroundColor, net.evsavo.chart.ChartColors.NO_OUTLINE);
        }
    }

    private void applyFrame() {
        // Chart style effects - rounded frame.
        final int borderColor = new RgbColor("#" + chartDocument.getBorderColor()).getColor();
        final int borderWidth = (int) Units.convert(chartDocument.getBorderWidth(), options.dpi);

        if (chartDocument.hasRoundedCorners())
            chart.setRoundedFrame(0xff000000, 45);

        // The thick frame is applied only when the border is shown; a rounded frame can be set
        // either way.
        if (!chartDocument.isBorderHidden())
            chart.setThickFrame(borderWidth, borderColor);
    }

    /**
     * Setup the driver's TitleData used here to position the title later.
     *
     * @param cdml The cdml that defines the chart title
     */
    public void setupTitle(String cdml) {
        titleData = new TitleData();
        titleData.setTitleText(cdml);

        net.evsavo.chart.chartml.ChartTitle ccTitle = chartDocument.getTitle();

        // Overlay is true only for the exact strings "on", "1" or "true".
        titleData.setOverlay( "on".equals(ccTitle.getOverlay()) || "1".equals(ccTitle.getOverlay()) || "true".equals(ccTitle.getOverlay()));

        Double xFrac = null;
        Double yFrac = null;
        titleData.setManualLayout(ccTitle.isManualLayout());
        if (ccTitle.isManualLayout()) {
            // Manual layout: position the title at the given fractions of the chart size
            Double[] manualPos = ccTitle.getManualPosition();
            xFrac = manualPos[0];
            yFrac = manualPos[1];

            // Manual positions are fractions of the unadjusted size: 0.5 x 600px gives 300px.
            double tx = (getWidthPx() * xFrac);
            double ty = (getHeightPx() * yFrac);

            titleData.setTitleBox(chart.addTitle2(7, cdml));
            titleData.getTitleBox().setPos((int) tx, (int) ty);
        } else {
            titleData.setTitleBox(chart.addTitle(titleData.getTitleText()));
            titleData.getTitleBox().setPos(0, (int) Units.convert(0.13, options.dpi));
        }
        titleData.getTitleBox().setMargin(0);

        TextRunProperties runProps = ccTitle.getRunProperties();
        // The title keeps its default font color unless a fill is given.
        if (runProps != null && runProps.getFill() != null) {
            BaseFill titleFill = runProps.getFill();
            titleData.getTitleBox().setFontColor(fillColor(titleFill));
        }
    }

    private int fillColor(BaseFill fill) {
        return (int) driver.getFactory().createFill(fill);
    }

    /**
     * Create a color from a fill within an area.
     *
     * @param fill The fill to translate into a color.
     * @return A color that approximates the given fill.
     */
    private int fillColorInArea(BaseFill fill, Rectangle2D.Double fillCalcArea) {
        return (int) driver.getFactory().createFill(fill, fillCalcArea);
    }

    public AxisElements getChartDocument() {
        return chartDocument;
    }

    public IChartDataSet getChartData() {
        return chartData;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getDpi() {
        return options.dpi;
    }

    /**
     * Returns a scaling factor for rendering chart geometry.
     *
     * Chart geometry is defined in points which at DPI of 96 map to 1 pixels 
     * (i.e. a factor of 1.0). Any other DPI needs that factor to be scaled 
     * accordingly. E.g. for DPI = 192 (which is 2x 96), all positions 
     * measured in points need to be multiplied with a factor of 2.
     *
     * @return a scaling factor for rendering chart geometry.
     */    
    protected double getDpiScale() {
        return  (double)options.dpi / 96;
    }

    /**
     * Get the ChartDirector text renderer.
     *
     * @return the ChartDirector text renderer.
     */
    public TextRenderer getTextRenderer() {
        // A new renderer is built on every call; the driver must already exist.
        return new TextRenderer(driver.getFactory(), getDpiScale());
    }

    public int getWidthPx() {
        return (int) Units.convert(options.widthTwips, options.dpi);
    }

    public int getHeightPx() {
        return (int) Units.convert(options.heightTwips, options.dpi);
    }

    public boolean hasLegend() {
        // A non-null legendData is the only sign that setupLegend ran.
        return legendData != null;
    }

    public LegendData getLegendData() {
        return legendData;
    }

    public boolean hasTitle() {
        return titleData != null;
    }

    public TitleData getTitleData() {
        return titleData;
    }

    /**
     * @return the style cache
     */
    public StyleCache getStyleCache() {
        return styleCache;
    }

    /**
     * @return The document header.
     */
    public DocHeader getDocHeader() {
        return docHeader;
    }

    /**
     * Get the background color of the chart.
     *
     * return The background the chart.
     */
    protected int getBackgroundColor() {
        if (chartDocument.hasBackgroundColor()) {
            // Precedence is an explicit hex color, then the shape fill, then the default
            // background.
            return Integer.parseInt(chartDocument.getBackgroundColor(), 16);
        }
        ShapeProps chartProps = chartDocument.getShapeProps();
        if ((chartProps != null) && (chartProps.getFill() != null)) {
            final BaseFill bgFill = chartProps.getFill();
            return (int) (driver.getFactory().createFill( bgFill));
        }
        return RgbColor.DEFAULT_BACKGROUND.getColor();
    }

    /**
     * @return The ChartDriver used to draw the chart.
     */
    public CDChartDriver getDriver() {
        return driver;
    }
    
    /**
     * @return The chart object
     */
    public ChartWrapper getChartWrapper() {
        return chartWrapper;
    }

    /**
     * Holds legend position and layout data.
     *
     */
    public static class LegendData {

        /**
         * The position of the legend, relative to the plot area.
         */
        private String position;

        /**
         * If true, the chart should not be shrunk (or ideally, should overlap) if there is not room for it.
         */
        private boolean overlay;

        /**
         * This is set only when the position is "OVERRIDDEN".
         */
        private LayoutOverrides layoutOverrides;

        public String getPosition() {
            return position;
        }

        public void setPosition(String legendPos) {
            this.position = legendPos;
        }

        public boolean isOverlay() {
            return overlay;
        }

        public void setOverlay(boolean overlay) {
            this.overlay = overlay;
        }

        public LayoutOverrides getLayoutOverrides() {
            return layoutOverrides;
        }

        public void setLayoutOverrides(LayoutOverrides layoutOverrides) {
            this.layoutOverrides = layoutOverrides;
        }
    }

    /**
     * Holds title text, box and positioning data.
     *
     */
    public static class TitleData {

        /**
         * The title of the chart.
         */
        private String titleText;

        /**
         * If true, the title should not be shrunk (or ideally, should overlap) if there is not room for it.
         */
        private boolean overlay = false;

        /**
         * If true, the title is laid out manually.
         */
        private boolean manualLayout;

        private TextBox titleBox = null;

        public boolean isOverlay() {
            return overlay;
        }

        public void setOverlay(boolean titleOverlay) {
            this.overlay = titleOverlay;
        }

        public boolean isManualLayout() {
            return manualLayout;
        }

        public void setManualLayout(boolean manualLayout) {
            this.manualLayout = manualLayout;
        }

        public TextBox getTitleBox() {
            return titleBox;
        }

        public void setTitleBox(TextBox titleBox) {
            this.titleBox = titleBox;
        }

        public String getTitleText() {
            return titleText;
        }

        public void setTitleText(String titleText) {
            this.titleText = titleText;
        }
    }

}
