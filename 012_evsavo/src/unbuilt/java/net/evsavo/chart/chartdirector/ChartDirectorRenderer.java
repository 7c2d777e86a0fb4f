package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;
import ChartDirector.Chart;
import ChartDirector.LegendBox;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartDefaults;
import net.evsavo.chart.options.ChartOptions;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.Assertions;
import net.evsavo.env.ChartImageWriter;
import net.evsavo.format.ChartXmlSource;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartTitle;
import net.evsavo.format.chartml.TextBox;
import net.evsavo.format.chartml.nodes.ChartNode;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Renders a chart with ChartDirector.
 *
 * @see #render(int)
 */
public class ChartDirectorRenderer {

    public static Logger logger = Logger.getLogger(ChartDirectorRenderer.class);

    /**
     * The issued license key
     */
    static {
        // Runs once when the class loads, before any chart is created.
        Chart.setLicenseCode("YOUR-LICENSE-CODE");
    }

    /**
     * The chart XML (from the report) data that will decide what the chart looks like.
     */
    private ChartML chartML;

    /**
     * Chart width in twips
     */
    private int widthTwips;

    /**
     * Chart height in twips
     */
    private int heightTwips;

    /**
     * The dots-per-inch of the image we are rendering to.
     */
    private int dpi;

    /**
     * The data that will be graphed.
     */
    private ChartDataSet dataSet;

    /**
     * The chart driver type, resolved from the office chart type.
     */
    private String chartDriverType = null;

    /**
     * The chart we have created.
     */
    private BaseChart chart;

    public BaseChart getChart() {
        return this.chart;
    }

    /**
     * The document header with the theme.
     */
    private DocHeader docHeader;

    /**
     * The Render state that describes characteristics of the current chart
     */
    private RenderState renderState = new RenderState();

    /**
     * Actual chart driver (API specific one)
     */
    private CDChartDriver driver;

    /**
     * Installed fonts are listed once per renderer and searched by exact font name.
     */
    private Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

    /**
     * The height of the chart in pixels.
     */
    private int heightPx;

    private ChartOptions chartOptions;
    /**
     * the locale of the report
     */
    private Locale locale;

    /**
     * the chart ml source.  Not parsed yet as we use the parsed data an more places then parsing it.
     */
    private ChartXmlSource chartXmlData;
    /**
     * The width of the chart in pixels.
     */
    private int widthPx;

    /**
     * The layout helper with some chart specific methods
     */
    public ChartLayoutHelper layoutHelper;

    /**
     * Settings for rendering the legend for an graph
     */
    private LegendSettings legendSettings;

    /**
     * Settings for rendering the chart title
     */
    private TitleSettings titleSettings;

    /**
     * Creates new large image renderer
     *
     * @param chartXmlData the {@link net.evsavo.format.ChartXmlSource} instance
     * @param data         the dataset instance, holding all the values
     * @param widthTwips   the width in twips of the chart
     * @param heightTwips  the height in twips of the chart
     * @param dpi          the Dpi the image will be rendered with
     * @param docHeader    Header of the document the image will be used for
     * @param locale       the locale of the report for dates etc
     */
    public ChartDirectorRenderer(ChartXmlSource chartXmlData, ChartDataSet data, int widthTwips, int heightTwips,
                                 int dpi, DocHeader docHeader, Locale locale) {
        // A null header is replaced with an empty DocHeader, and a null locale with the JVM
        // default.
        this.docHeader = docHeader != null ? docHeader : new DocHeader();
        this.locale = locale != null ? locale : Locale.getDefault();
        this.chartXmlData = chartXmlData;
        this.dataSet = data;

        this.widthTwips = widthTwips;
        this.heightTwips = heightTwips;
        this.dpi = dpi;
    }

    /**
     * Creates new large image renderer
     *
     * @param chartXmlData the {@link net.evsavo.format.ChartXmlSource} instance
     * @param data         the dataset instance, holding all the values
     * @param options      ChartOptions for library renderers
     * @param docHeader    Header of the document the image will be used for
     * @param locale          the locale of the report for formatting stuff.
     */
    public ChartDirectorRenderer(ChartXmlSource chartXmlData, ChartDataSet data, ChartOptions options, DocHeader docHeader, Locale locale) {
        this.docHeader = docHeader != null ? docHeader : new DocHeader();
        this.locale = locale != null ? locale : Locale.getDefault();
        this.chartXmlData = chartXmlData;
        this.dataSet = data;

        // options must not be null, and they also decide anti-aliasing in render.
        this.widthTwips = options.widthTwips;
        this.heightTwips = options.heightTwips;
        this.dpi = options.dpi;
        this.chartOptions = options;
    }

    /**
     * Render the chart into an image and return the image in an InputStream.
     *
     * @param bitmapFormat the bitmap format of the image
     * @return an input stream with the chart as a bitmap.
     * @throws net.evsavo.format.TemplateParseException
     *          if the chartml has no chart nodes or the chart type is not supported
     */
    public ByteArrayInputStream render(int bitmapFormat) throws TemplateParseException {
        chartML = new ChartML(chartXmlData, docHeader);

        // Twips are 1/1440 inch, so 1440 twips at 96 dpi give 96 px. The border width is added on
        // top, so these fields are larger than getWidthPx()/getHeightPx().
        this.widthPx = (int) UnitConverter.twipsToPixels(widthTwips, dpi);
        this.heightPx = (int) UnitConverter.twipsToPixels(heightTwips, dpi);
        this.widthPx += chartML.getBorderWidthPx();
        this.heightPx += chartML.getBorderWidthPx();

        // A chartml with no chart nodes cannot be rendered. The exception carries the XML.
        if (this.chartML.getChartNodes().size() == 0)
            throw new TemplateParseException("No chart nodes in chartml.\n\n" + this.chartXmlData.getXml());

        // Only the first chart node decides which driver is used.
        String officeChartType = ((ChartNode) this.chartML.getChartNodes().get(0)).getChartType();
        this.chartDriverType = CDChartDriver.toDriverType(officeChartType);

        try {
            driver = CDChartDriver.create(chartDriverType, this);
        } catch (CDChartDriver.UnsupportedChartDirectorChartTypeException ex) {
            throw new TemplateParseException("Charts of type " + officeChartType +
                    " are not yet supported in this version of Acme Suite.", ex);
        }
        this.chart = driver.createChart(this.widthPx, this.heightPx);

        // Without options, anti-aliasing is always on.
        if (this.chartOptions == null) {
            this.chart.setAntiAlias(true, Chart.AntiAlias);
        } else {
            this.chart.setAntiAlias(chartOptions.antiAlias, Chart.AntiAlias);
        }

        layoutHelper = new ChartLayoutHelper(this.chart);

        // add title
        if (this.chartML.hasChartTitle()) {
            ChartTitle ccTitle = this.chartML.getChartTitle();
            String cdml = this.getTextConverter().toCdml(ccTitle.getTextBody(), false);
            this.addChartTitle(cdml);
        }

        // maybe build a legend?
        if (this.chartML.hasLegend()) {
            this.buildLegend(driver.getLegendTypeface());
        }

        // Order matters here. The title and legend must already exist when the driver configures
        // the chart. layoutLegend must run before positionLegend so the legend's size and top y
        // are known. Background, legend shape and border are applied only after completeLayout,
        // when the final bounds exist.
        driver.configureChart();

        this.chart.layoutLegend();

        // position legend if necessary
        if (this.hasLegend()) {
            this.positionLegend();
        }

        driver.completeLayout();

        // apply background for chart
        driver.applyBackground(this.resolveBackgroundColor());

        // apply legend box shape properties
        this.applyLegendShape();

        // apply user shapes (text boxes)
        if (this.chartML.hasUserShapes()) {
            ChartML.UserShapes us = this.chartML.getUserShapes();
            if (us.hasTextBoxes()) {
                ArrayList textBoxes = us.getTextBoxes();
                for (Object textBox : textBoxes) {
                    TextBox tb = (TextBox) textBox;
                    // x/y is in factors of [0..1]
                    int xPx = (int) (tb.getFromX() * this.chart.getWidth());
                    int yPx = (int) (tb.getFromY() * this.chart.getHeight());
                    String cdml = this.getTextConverter().toCdmlWithDefaultSize(tb.getNdTxBody(), false, 10d);
                    this.chart.addText(xPx, yPx, cdml, "", 10d * this.getPixelScale());
                }
            }
        }

        // apply border
        this.applyBorder();
        return ChartImageWriter.writeImage(this.chart, bitmapFormat, this.dpi);

    }

    /**
     * Builds the legend.
     */
    private void buildLegend(String lgdTypeface) {
        this.legendSettings = new LegendSettings();

        // save position
        this.legendSettings.setLegendOverlay(this.chartML.getLegend().isLegendOverlay());
        this.legendSettings.setLegendPos(this.chartML.getLegend().getLegendPos());

        // analyze and store layout overrides if necessary
        if ("OVERRIDDEN".equals(this.legendSettings.getLegendPos2())) {
            this.legendSettings.setLayoutOverrides(this.chartML.getLegend().getLayoutOverrides());
        }

        double lgdFontSzPt = 10d;
        String lgdFontPath = null;
        int fontColor = Chart.TextColor;

        // determine font size, typeface, color
        TextProperties textProps = this.chartML.getLegend().getDefTxProps();
        if (textProps != null) {
            // size
            String sFontSz = textProps.getRunProperties().getFontSize();
            if (sFontSz != null) {
                lgdFontSzPt = UnitConverter.parseFontSize(sFontSz);
            }
            // typeface
            String sTypeface = textProps.getRunProperties().getTypeface().getValue();
            if (sTypeface != null) {
                lgdTypeface = resolveThemeFont(this.docHeader.getTheme(), this.locale, sTypeface);
            }
            // font color
            TextRunProperties runProps = textProps.getRunProperties();
            if (runProps != null) {
                fontColor = (Integer) this.driver.getLegendFillFactory().createFill(runProps.getFill());
            }
        }

        int keySzPt = 8;

        // Element 0 of the legend text holds every title, separated by newlines.
        String[] titles = ((String) this.dataSet.getLegendText()[0]).split("\n");

        // Takes the first installed font whose name matches exactly. If none matches, font stays
        // null and no path is looked up.
        Font font = null;
        for (Font allFont : allFonts) {
            if ((lgdTypeface).equals(allFont.getFontName())) {
                //TODO take font face into account and style
                font = allFont;
                break;
            }
        }

        if (font != null) {
            try {
                // Reads the font file path from the JDK-internal sun.font classes by reflection.
                // Any Throwable, including module access errors, is only logged, and lgdFontPath
                // stays null, so the typeface name is used instead.
                Class fontUtilities = Class.forName("sun.font.FontUtilities");
                Method getFont2D = fontUtilities.getDeclaredMethod("getFont2D", Font.class);
                Object font2d = getFont2D.invoke(null, font);
                Class physicalFont = Class.forName("sun.font.PhysicalFont");
                Field platName = physicalFont.getDeclaredField("platName");
                platName.setAccessible(true);
                lgdFontPath = (String) platName.get(font2d);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("using path %s for font %s", lgdFontPath, lgdTypeface));
                }
            } catch (Throwable e) {
                // ignore errors for reflection, lgdFontPath is optional anyway
                logger.warn(String.format("could not get path for font %s", lgdTypeface));
            }
        }

        //position and vertical or horizontal layout
        Object[] legendDims = null;
        // legendDims holds {x, y, vertical} for addLegend. "r" places the legend 66 px from the
        // right edge, scaled by dpi; at 192 dpi that is 132 px.
        if ("r".equals(this.legendSettings.getLegendPos2())) {
            legendDims = new Object[]{this.widthPx - (int) (66 * this.getPixelScale()), (int) (this.heightPx / 2d), true};
        } else if ("l".equals(this.legendSettings.getLegendPos2())) {
            legendDims = new Object[]{(int) UnitConverter.inchesToPixels(0.15, dpi), (int) (this.heightPx / 2d), true};
        } else if ("t".equals(this.legendSettings.getLegendPos2())) {
            legendDims = new Object[]{(int) (this.widthPx / 2d), (int) (4 * this.getPixelScale()), false};
        } else if ("b".equals(this.legendSettings.getLegendPos2())) {
            legendDims = new Object[]{(int) (this.widthPx / 2d), (int) (this.heightPx - 4 * this.getPixelScale()), false};
        } else if ("tr".equals(this.legendSettings.getLegendPos2())) {
            legendDims = new Object[]{this.widthPx - (int) UnitConverter.inchesToPixels(0.75, dpi), (int) (this.heightPx / 2d), true};
        } else if ("OVERRIDDEN".equals(this.legendSettings.getLegendPos2())) {
            Point posxy = this.legendSettings.getLayoutOverrides2().getPositionForShapeSize(this.chart.getWidth(), this.chart.getHeight());
            legendSettings.getLayoutOverrides2().getDimensionsForShapeSize(this.chart.getWidth(), this.chart.getHeight());
            // determine final legend position
            String fakePos = driver.resolveLegendPos(this.legendSettings);
            // The legend is vertical only when the driver resolves the overridden position to "r"
            // or "l".
            legendDims = new Object[]{(int) posxy.getX(), (int) posxy.getY(), "r".equals(fakePos) || "l".equals(fakePos)};
        } else {
            throw new RuntimeException("Invalid legend position: " + this.legendSettings.getLegendPos2() + ".");
        }

        int xPosPx = (int) legendDims[0];
        int yPosPx = (int) legendDims[1];
        boolean isVert = (boolean) legendDims[2];

        // Margins come from the legend font size: the left margin is half the font size in pixels,
        // the right and top are the full size. A 20 px font gives 10, 20 and 20.
        int marLPx = (int) (UnitConverter.pointsToPixels(lgdFontSzPt, this.dpi) / 2d);
        int marRPx = (int) (UnitConverter.pointsToPixels(lgdFontSzPt, this.dpi));
        int marTPx = (int) (UnitConverter.pointsToPixels(lgdFontSzPt, this.dpi));

        LegendBox legendBox = this.chart.addLegend(xPosPx, yPosPx, isVert);
        // Top and bottom legends take 75% of the chart width and have no side margins.
        if ("t".equals(this.legendSettings.getLegendPos2()) || "b".equals(this.legendSettings.getLegendPos2())) {
            legendBox.setWidth((int) (0.75 * this.widthPx));
            marLPx = 0;
            marRPx = 0;
            if ("t".equals(this.legendSettings.getLegendPos2()))
                legendBox.setAlignment(Chart.TopCenter);
            else
                legendBox.setAlignment(Chart.BottomCenter);
        } else if ("OVERRIDDEN".equals(this.legendSettings.getLegendPos2())) {
            Dimension sizewh = this.legendSettings.getLayoutOverrides2().getDimensionsForShapeSize(this.chart.getWidth(), this.chart.getHeight());
            legendBox.setWidth(sizewh.width);
            legendBox.setHeight(sizewh.height);
        }

        // The legend keys are 8 pt squares.
        legendBox.setKeySize((int) UnitConverter.pointsToPixels((double) keySzPt, this.dpi), (int) UnitConverter.pointsToPixels((double) keySzPt, this.dpi), -1);

        if ("OVERRIDDEN".equals(this.legendSettings.getLegendPos2())) {
            double[] margins = this.computeLegendMargins(legendBox, this.legendSettings, titles, deriveLegendFont(lgdTypeface, lgdFontPath, lgdFontSzPt), isVert, UnitConverter.pointsToPixels(lgdFontSzPt, this.dpi));
            // A slot of -1 keeps the default margin computed above.
            if (margins[0] != -1) {
                marLPx = (int) margins[0];
            }
            if (margins[1] != -1) {
                marRPx = (int) margins[1];
            }
            if (margins[2] != -1) {
                marTPx = (int) margins[2];
            }
        } else {
            int wrapMultiplier = 1; //how many times will the title exceed certain width and require setting the height of the legend proportionally

            Font vertFont = isVert ? this.deriveLegendFont(lgdTypeface, lgdFontPath, lgdFontSzPt) : null;
            if (vertFont != null) {
                BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                FontMetrics m1 = img.getGraphics().getFontMetrics(vertFont);
                double widestTitle = this.measureWidestTitle(titles, m1, titles.length, 1);
                // The widest title is compared with the 35% maximum width set for "r"/"l" legends.
                // For example, a 500 px title in a 1000 px chart gives ceil(500/350) = 2, doubling
                // the vertical key spacing. If every title is empty, the multiplier is 0 and there
                // is no vertical spacing.
                wrapMultiplier = (int) Math.ceil(widestTitle / (this.widthPx * 0.35));
            }
            legendBox.setKeySpacing((int) UnitConverter.inchesToPixels(0.04, dpi), (int) UnitConverter.inchesToPixels(0.09375, dpi) * wrapMultiplier);
        }

        // apply font data
        if (lgdFontPath != null) {
            legendBox.setFontStyle(lgdFontPath);
        } else {
            legendBox.setFontStyle(lgdTypeface);
        }

        // Scales the point size by dpi/96, so 10 pt at 192 dpi becomes 20.
        legendBox.setFontSize((int) (lgdFontSzPt * getPixelScale()));

        legendBox.setKeyBorder(Chart.Transparent);
        legendBox.setBackground(Chart.Transparent, Chart.Transparent); //TODO add translucent option
        // The top margin is also used for the bottom.
        legendBox.setMargin(marLPx, marRPx, marTPx, marTPx);
        legendBox.setFontColor(fontColor);

        if ("r".equals(this.legendSettings.getLegendPos2()) || "l".equals(this.legendSettings.getLegendPos2())) {
            legendBox.setMaxWidth((int) (widthPx * 0.35));

        }

        // horizontal legend that is not overridden: choose the column mode from the widest title
        Font horzFont = !isVert && !"OVERRIDDEN".equals(this.legendSettings.getLegendPos2()) ? this.deriveLegendFont(lgdTypeface, lgdFontPath, lgdFontSzPt) : null;
        if (horzFont != null) {
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            FontMetrics m1 = img.getGraphics().getFontMetrics(horzFont);
            double widestTitle = this.measureWidestTitle(titles, m1, titles.length, 1);
            // Uses ChartDirector column mode -2 when the widest title is wider than the box, and
            // mode 0 otherwise.
            if (widestTitle > legendBox.getWidth()) {
                legendBox.setCols(-2);
            } else {
                legendBox.setCols(0);
            }
        }
    }

    /**
     * Returns null when the typeface is not installed. Otherwise the font is resized to the
     * dpi-scaled legend size, for example 10 × 2 = 20 at 192 dpi.
     */
    private Font deriveLegendFont(String lgdTypeface, String lgdFontPath, double lgdFontSz) {
        /*
        get java.awt.Font instance
        */
        Font font = null;
        for (Font allFont : allFonts) {
            if ((lgdTypeface).equals(allFont.getFontName())) {
                //TODO take font face into account and style
                font = allFont;
                break;
            }
        }

        if (font != null) {
            try {
                Class fontUtilities = Class.forName("sun.font.FontUtilities");
                Method getFont2D = fontUtilities.getDeclaredMethod("getFont2D", Font.class);
                Object font2d = getFont2D.invoke(null, font);
                Class physicalFont = Class.forName("sun.font.PhysicalFont");
                Field platName = physicalFont.getDeclaredField("platName");
                platName.setAccessible(true);
                lgdFontPath = (String) platName.get(font2d);
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("using path %s for font %s", lgdFontPath, lgdTypeface));
                }
            } catch (Throwable e) {
                // ignore errors for reflection, lgdFontPath is optional anyway
                logger.warn(String.format("could not get path for font %s", lgdTypeface));
            }
            font = font.deriveFont((float) (lgdFontSz * this.getPixelScale()));
        }
        return font;
    }

    /**
     * Wrapper for measure with variable number of grid columns used,
     * used for rendering vertical (rows=N, cols=1) and horizontal (rows=1, cols=N)
     *
     * @param titles      text to be drawn
     * @param fontMetrics measurement helper
     * @param rows        grid rows used
     * @param cols        grid cols used
     * @return logical width in pixels the text should be drawn with
     */
    private double measureWidestTitle(String[] titles, FontMetrics fontMetrics, int rows, int cols) {
        double widest = 0;
        for (int i = 0; i < rows; i++) {
            // Row i joins titles [i*cols, i*cols+cols) with spaces. With cols = 1, each title is
            // measured on its own.
            String text = String.join(" ", Arrays.copyOfRange(titles, i * cols, Math.min((i * cols) + cols, titles.length)));
            // Each column also gets one font-size of width for its key, taking the font's integer
            // size as points.
            double length = fontMetrics.stringWidth(text) + UnitConverter.pointsToPixels((double) fontMetrics.getFont().getSize(), dpi) * cols;
            if ((length) > widest) {
                widest = length;
            }
        }
        return widest;
    }

    /**
     * Update size of legend box and obtain left, right and top margins
     *
     * @param legendBox    chartdirector instance of legendbox
     * @param legendData   settings to use for computing rendering parameters
     * @param titles       strings to be rendered
     * @param font         font (type,size) for rendering
     * @param isVert       is the legend rendered vertically?
     * @param lgdFontSzPx  font size in pixels
     * @return array of left, right, top margins for the legend
     */
    private double[] computeLegendMargins(LegendBox legendBox, LegendSettings legendData, String[] titles, Font font, boolean isVert, double lgdFontSzPx) {
        // Fills the overridden legend box evenly and returns {left, right, top} margins in pixels.
        double[] ret = new double[3];
        // Without an installed typeface there is nothing to measure; -1 keeps each default margin.
        if (font == null)
            return new double[]{-1, -1, -1};

        double marL = 0;
        double marR = 0;
        double marT = -1;

        double hspacing = 0;
        double vspacing = 0;

        Dimension sizewh = legendData.getLayoutOverrides2().getDimensionsForShapeSize(this.chart.getWidth(), this.chart.getHeight());

        double titleLength;
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics m1 = img.getGraphics().getFontMetrics(font);
        int cols = isVert ? 1 : titles.length;
        int rows = isVert ? titles.length : 1;

        titleLength = m1.stringWidth(String.join("", titles));
        if (!isVert) {
            // halve the columns until the widest row fits the overridden width
            while (cols > 1 && this.measureWidestTitle(titles, m1, rows, cols) > sizewh.width) {
                cols = (int) ((((double) cols) / 2d) + 0.5);
                rows = (int) Math.ceil((double) titles.length / cols);
            }
        }
        if (isVert) {
            legendBox.setKeySize(font.getSize());
            // Splits the leftover height evenly above and below each row. For example, height 100,
            // font 12 and 4 rows give (100-48)/4/2 = 6.5, which becomes 6 px for both the top
            // margin and the key spacing.
            double emptySpace = sizewh.height - (font.getSize() * rows);
            double spacing = emptySpace / rows / 2d;
            marT = (int) spacing;
            marR = 0;
            marL = 0;
            legendBox.setKeySpacing((int) spacing, (int) spacing);
        } else {
            legendBox.setCols(cols);
            // Grows the legend height in step with the number of rows the loop produced.
            legendBox.setHeight(legendBox.getHeight() * rows);

            double emptySpace = sizewh.width - this.measureWidestTitle(titles, m1, rows, cols);
            double spaceBetween = emptySpace / cols;

            hspacing = spaceBetween / 2d;
            //evenly distribute the space between all text-lines
            vspacing = ((sizewh.height - (font.getSize() * rows)) / rows) / 2;
            marT = (int) vspacing;
            marL = hspacing + (UnitConverter.pointsToPixels((double) font.getSize(), this.dpi) / 2);
            // The right margin is one font-size less than the left one.
            marR = (marL - UnitConverter.pointsToPixels((double) font.getSize(), this.dpi));
            legendBox.setKeySpacing((int) hspacing, (int) vspacing);
        }

        ret[0] = marL;
        ret[1] = marR;
        ret[2] = marT;
        return ret;
    }

    public static String resolveThemeFont(Theme theme, Locale locale, String fontname) {
        // Null, empty, and names not starting with '+' are returned unchanged. Only "+mn-lt"
        // resolves without calling Assertions.trap. An unknown '+' name is returned as given.
        if (StringUtil.isNullOrEmpty(fontname) || (fontname.charAt(0) != '+'))
            return fontname;

        if (fontname.equals("+mn-lt")) {
            return theme.getMinorFont("minorAscii", locale);
        }
        if (fontname.equals("+mn-cs")) {
            Assertions.trap();
            return theme.getMinorFont("minorBidi", locale);
        }
        if (fontname.equals("+mn-ea")) {
            Assertions.trap();
            return theme.getMinorFont("minorEastAsia", locale);
        }

        if (fontname.equals("+mj-lt")) {
            Assertions.trap();
            return theme.getMajorFont("majorAscii", locale);
        }
        if (fontname.equals("+mj-cs")) {
            Assertions.trap();
            return theme.getMajorFont("majorBidi", locale);
        }
        if (fontname.equals("+mj-ea")) {
            Assertions.trap();
            return theme.getMajorFont("majorEastAsia", locale);
        }

        Assertions.trap();
        return fontname;
    }

    /**
     * Determines the final position of the legend box, either from the layout overrides or computed from the
     * legend position.
     */
    private void positionLegend() {
        String legendPos = this.getLegendSettings().getLegendPos2();
        LegendBox legend = this.chart.getLegend();

        // if there's a manual override of the position, ignore other settings and just use x/y
        Point position;
        LayoutOverrides override = this.chartML.getLegend().getLayoutOverrides();
        // A manual layout override takes precedence over the computed position.
        if (override != null) {
            position = override.getPositionForShapeSize(this.widthPx, this.heightPx);
        } else {
            position = this.computeLegendPosition(legendPos, legend);
        }

        // -1 marks a position that was not computed, and the legend is then left where it is.
        if (position.x != -1 && position.y != -1 && position != null) {
            legend.setPos(position.x, position.y);
        }
    }

    /**
     * Computes Position for different legendpositions
     *
     * @param legendPos the legend position code
     * @param legend    the legend box
     * @return the position, or (-1, -1) if none is computed
     */
    private Point computeLegendPosition(String legendPos, LegendBox legend) {
        int legendTopYPx;
        int legendHeightPx;
        Point position = new Point(-1, -1);

        if ("r".equals(legendPos) || "l".equals(legendPos) || "t".equals(legendPos)) {
            // compute where we want to have the top y of the legend
            legendTopYPx = legend.getTopY();
            legendHeightPx = legend.getHeight();

            if ("r".equals(legendPos) || "l".equals(legendPos)) {
                // compute top y from center
                legendTopYPx = Math.max(legendTopYPx - (int) (legendHeightPx / 2d), 0);
            }

            if (this.hasTitle() && !this.getTitleSettings().isTitleOverlay()) {
                // make room for chart title
                ChartDirector.TextBox titleBox = this.getTitleSettings().getTitleBox();
                if ("t".equals(legendPos)) {
                    legendTopYPx += titleBox.getTopY() + titleBox.getHeight(); // t is below the title
                } else {
                    legendTopYPx += titleBox.getHeight();
                }
            }

            // set position x = left y = top for top
            position.x = legend.getLeftX();
            position.y = legendTopYPx;
        }

        if ("r".equals(legendPos)) {

            // The legend is moved first so that its width can be read at that spot. It is then
            // right-aligned with an 8 px margin scaled by dpi. For example, an 800 px chart, a 120
            // px legend and scale 1 give x = 672.
            legend.setPos(position.x, position.y);
            int width = legend.getWidth();
            int lgdRightMar = (int) (8 * this.getPixelScale());

            position.x = widthPx - width - lgdRightMar;
            position.y = legend.getTopY();
        }

        return position;
    }

    /**
     * Applies shape properties on legend if necessary.
     */
    private void applyLegendShape() {
        if (this.chartML.hasLegend()) {
            ShapeProps legendShape = this.chartML.getLegend().getShapeProperties();
            this.applyShapeProps(legendShape, this.chart.getLegend());
        }
    }

    /**
     * Applies the shape properties (background and outline) on the box.
     *
     * @param shapeProps the shape properties that should be considered
     * @param box        the box to which the properties should be applied
     */
    private void applyShapeProps(ShapeProps shapeProps, Box box) {
        // The fill is computed over the legend's bounds so that area-dependent fills match the
        // box.
        Rectangle2D.Double rect = this.layoutHelper.getBounds(box);
        int backgroundColor = resolveFillColorInArea(shapeProps.getFill(), rect);
        OutlineProps outline = shapeProps.getOutlineProps();
        if (outline != null) {
            int borderColor = resolveFillColorInArea(outline.getFill(), rect);
            int borderPx = (int) UnitConverter.twipsToPixels(outline.getWidthTwips(), this.getDpi());
            int cdBorder = Chart.flatBorder(borderPx);
            box.setBackground(backgroundColor, borderColor, cdBorder);
        } else {
            // Without an outline, the default edge color is used.
            box.setBackground(backgroundColor, ChartDefaults.DEFAULT_EDGE_COLOR);
        }
    }

    /**
     * Applies border outline properties.
     */
    private void applyBorder() {
        // The border color is stored as hex without a '#'.
        int borderColor = new RgbColor("#" + this.chartML.getBorderColor()).getColor();
        int borderWidth = (int) UnitConverter.twipsToPixels(this.chartML.getBorderThicknessTwips(), this.dpi);
        if (this.chartML.isRoundedCorners()) {
            this.chart.setRoundedFrame(Chart.Transparent, 45);
        }
        // No frame is drawn when the border is set to no line.
        if (!this.chartML.isBorderNoLine()) {
            this.chart.setThickFrame(borderWidth, borderColor);
        }
    }

    /**
     * Adds the given <code>title</code> to the chart.
     *
     * @param cdml the title converted into cdml
     */
    public void addChartTitle(String cdml) {
        this.titleSettings = new TitleSettings();
        this.titleSettings.setCdml(cdml);
        ChartTitle ccTitle = this.chartML.getChartTitle();

        // The overlay is on only for "on", "1" or "true". Anything else, including null, turns it
        // off.
        this.titleSettings.setTitleOverlay("on".equals(ccTitle.getTitleOverlay()) ||
                "1".equals(ccTitle.getTitleOverlay()) || "true".equals(ccTitle.getTitleOverlay()));

        Double xFrac = null;
        Double yFrac = null;

        this.titleSettings.setEdgeModeManualLayout(ccTitle.hasEdgeModeManualLayout());
        // Manual layout fractions are applied to the size without the border. For example, 0.1 ×
        // 600 px = 60 px, anchored at the title's top-left.
        if (ccTitle.hasEdgeModeManualLayout()) {
            // manual layout
            Double[] emml = ccTitle.getEdgeModeManualLayout();
            xFrac = emml[0];
            yFrac = emml[1];
            double tx = this.getWidthPx() * xFrac;
            double ty = this.getHeightPx() * yFrac;
            this.titleSettings.setTitleBox(this.chart.addTitle2(Chart.TopLeft, cdml));
            this.titleSettings.getTitleBox().setPos((int) tx, (int) ty);
        } else {
            // absolute
            this.titleSettings.setTitleBox(this.chart.addTitle(this.titleSettings.getCdml()));
            // 0.13 inch from the top, which is 12 px at 96 dpi after truncation.
            int titleTopYPx = (int) UnitConverter.inchesToPixels(0.13, this.dpi);
            this.titleSettings.getTitleBox().setPos(
                    0,
                    titleTopYPx
            );
        }
        // Zero margin keeps the title box at the exact position set above.
        this.titleSettings.getTitleBox().setMargin(0);
        TextRunProperties runProps = ccTitle.getDefaultProps();
        if (runProps != null && runProps.getFill() != null) {
            BaseFill titleFill = runProps.getFill();
            this.titleSettings.getTitleBox().setFontColor(resolveFillColor(titleFill));
        }

    }

    private int resolveFillColor(BaseFill fill) {
        return (Integer) this.driver.getFillFactory().createFill(fill);
    }

    private int resolveFillColorInArea(BaseFill fill, Rectangle2D.Double fillCalcArea) {
        return (Integer) this.driver.getFillFactory().createFill(fill, fillCalcArea);
    }


    /**
     * Gets the chartml model of the chart xml.
     *
     * @return the chartml model of the chart xml
     */
    public ChartML getChartML() {
        return this.chartML;
    }

    /**
     * Gets the data that will be graphed.
     *
     * @return the data that will be graphed
     */
    public ChartDataSet getDataSet() {
        return this.dataSet;
    }

    /**
     * Gets the dots-per-inch of the image we are rendering to.
     *
     * @return the dots-per-inch of the image we are rendering to.
     */
    public int getDpi() {
        return this.dpi;
    }

    /**
     * 96 dpi gives 1.0 and 144 dpi gives 1.5.
     */
    protected double getPixelScale() {
        return this.dpi / 96d;
    }

    /**
     * A new converter is created on each call from the driver's fill factory, so it is only usable
     * after render has created the driver.
     */
    public CdmlTextConverter getTextConverter() {
        return new CdmlTextConverter(this.driver.getFillFactory(), this.getPixelScale());
    }

    /**
     * Gets width of chart (without clipping chartML border width) in pixels.
     *
     * @return width of chart in pixels
     */
    public int getWidthPx() {
        // Excludes the chartml border width, unlike the widthPx field used for layout.
        return (int) UnitConverter.twipsToPixels(this.widthTwips, this.dpi);
    }

    /**
     * Gets height of chart (without clipping chartML border width) in pixels
     *
     * @return height of chart in pixels
     */
    public int getHeightPx() {
        return (int) UnitConverter.twipsToPixels(this.heightTwips, this.dpi);
    }

    /**
     * Whether a legend was built.
     */
    public boolean hasLegend() {
        return this.legendSettings != null;
    }

    /**
     * Gets the legend.
     *
     * @return the legend
     */
    public LegendSettings getLegendSettings() {
        return this.legendSettings;
    }

    /**
     * Whether a chart title was added.
     */
    public boolean hasTitle() {
        return this.titleSettings != null;
    }

    /**
     * Gets the titleSettings.
     *
     * @return the titleSettings
     */
    public TitleSettings getTitleSettings() {
        return this.titleSettings;
    }

    /**
     * Gets the state of the renderer.
     *
     * @return the state of the renderer
     */
    public RenderState getRenderState() {
        return renderState;
    }

    /**
     * Gets the document header.
     *
     * @return the document header
     */
    public DocHeader getDocHeader() {
        return docHeader;
    }

    /**
     * Resolves which color the background should have.
     *
     * @return the color to be used for setting the background
     */
    protected int resolveBackgroundColor() {
        // Precedence is the explicit ca:bkgdClr as hex (for example "FF0000" gives 0xFF0000), then
        // the chart fill, then the default background.
        if (this.chartML.hasCABkgdClr()) {
            // explicit ca:bkgdClr
            return Integer.parseInt(this.chartML.getCABkgdClr(), 16);
        } else {
            ShapeProps chartProps = this.chartML.getChartProps();
            if (chartProps != null && chartProps.getFill() != null) {
                BaseFill bgFill = chartProps.getFill();
                return (Integer) this.driver.getFillFactory().createFill(bgFill);
            }
            // finally use the default color
            return RgbColor.DEFAULT_BACKGROUND.getColor();
        }
    }

    public CDChartDriver getDriver() {
        return driver;
    }

    /**
     * This encapsulates the settings which is needed to re-position the legend after adding it
     */
    public static class LegendSettings {

        private String legendPos;
        private boolean legendOverlay;
        private LayoutOverrides layoutOverrides;

        /**
         * Gets the legend position.
         *
         * @return the legend position
         */
        public String getLegendPos2() {
            return this.legendPos;
        }

        public void setLegendPos(String legendPos) {
            this.legendPos = legendPos;
        }

        public boolean isLegendOverlay2() {
            return this.legendOverlay;
        }

        public void setLegendOverlay(boolean isLegendPos) {
            this.legendOverlay = isLegendPos;
        }

        /**
         * Any layout overrides if the position was overridden
         *
         * @return any layout overrides if the position was overridden
         */
        public LayoutOverrides getLayoutOverrides2() {
            return this.layoutOverrides;
        }

        public void setLayoutOverrides(LayoutOverrides layoutOverrides) {
            this.layoutOverrides = layoutOverrides;
        }

    }

    /**
     * This encapsulates the settings which is needed to re-position the Title after adding it
     */
    public static class TitleSettings {

        private String cdml;
        private boolean titleOverlay = false;
        private boolean edgeModeManualLayout;
        private ChartDirector.TextBox titleBox = null;

        /**
         * Is an overlay of the chart title active?
         *
         * @return whether an overlay of the chart title is active
         */
        public boolean isTitleOverlay() {
            return this.titleOverlay;
        }

        public void setTitleOverlay(boolean titleOverlay) {
            this.titleOverlay = titleOverlay;
        }

        public boolean isEdgeModeManualLayout() {
            return this.edgeModeManualLayout;
        }

        public void setEdgeModeManualLayout(boolean edgeModeManualLayout) {
            this.edgeModeManualLayout = edgeModeManualLayout;
        }

        /**
         * The actual CD title box object
         */
        public ChartDirector.TextBox getTitleBox() {
            return this.titleBox;
        }

        public void setTitleBox(ChartDirector.TextBox titleBox) {
            this.titleBox = titleBox;
        }

        public String getCdml() {
            return this.cdml;
        }

        public void setCdml(String cdml) {
            this.cdml = cdml;
        }

    }


}
