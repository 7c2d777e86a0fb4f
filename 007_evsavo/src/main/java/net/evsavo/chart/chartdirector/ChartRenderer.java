package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;
import ChartDirector.Chart;
import ChartDirector.LegendBox;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.options.ChartRenderOptions;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.ChartBitmaps;
import net.evsavo.env.Checks;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartTitle;
import net.evsavo.format.chartml.TextBox;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This class draws the chart, using ChartDirector as the underlying chart drawer. Each time it is called, a new
 * chart is set up.
 */
public class ChartRenderer {

    public static Logger logger = Logger.getLogger(ChartRenderer.class);

    private ChartRenderOptions options;
    private DocHeader docHeader;
    private Locale locale;
    private IChartPart chartXml;
    private ChartDataSet dataSet;
    private int widthTwips;
    private int heightTwips;
    private int dpi;
    private String chartType = null;
    private BaseChart chart;
    private ChartML chartML;
    private LegendSettings legend;
    private TitleSettings title;

    private SeriesList renderState = new SeriesList();

    /**
     * Every installed font is enumerated once per renderer; addLegend matches the legend typeface
     * against these by exact font name.
     */
    private Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

    private CDChartDriver driver;
    private int heightPx;
    private int widthPx;

    /**
     * Created in render once the chart exists, so it is null before render is called.
     */
    public LegendBoundsHelper boxMapper;

    /**
     * Creates a renderer to render the report as a picture.
     *
     * @param chartXmlData The ChartML (XML) template for the chart. Cannot be null.
     * @param dataSet      The data for the chart (e.g. a ADO Recordset.) Cannot be null.
     * @param options      The rendering options (e.g. resolution.) Cannot be null.
     * @param docHeader    Information from the main Office document (styles, themes, etc.) May be null.
     * @param locale       The locale (regional information) - this used to determine number formats, as opposed to file
     *                     encodings. May be null.
     */
    public ChartRenderer(IChartPart chartXmlData, ChartDataSet dataSet, ChartRenderOptions options,
                         DocHeader docHeader, Locale locale) {
        // Defaulting docHeader and locale here means theme font resolution and number formatting
        // never need null checks later on.
        this.docHeader = (docHeader != null) ? docHeader : new DocHeader();
        this.locale = (locale != null) ? locale : Locale.getDefault();
        this.chartXml = chartXmlData;
        this.dataSet = dataSet;
        this.widthTwips = options.widthTwips;
        this.heightTwips = options.heightTwips;
        this.dpi = options.dpi;
        this.options = options;
    }

    /**
     * Creates a renderer to render the report as a picture.
     *
     * @param chartXmlData The ChartML (XML) template for the chart. Cannot be null.
     * @param dataSet      The data for the chart (e.g. a ADO Recordset.) Cannot be null.
     * @param widthTwips   The desired width, in twips (1/20th of a point.)
     * @param heightTwips  The desired height, in twips (1/20th of a point.)
     * @param dpi          The desired resolution of the chart in dots per inch.
     * @param docHeader    Information from the main Office document (styles, themes, etc.) May be null.
     * @param locale       The locale (regional information) - this used to determine number formats, as opposed to file
     *                     encodings. May be null.
     */
    public ChartRenderer(IChartPart chartXmlData, ChartDataSet dataSet,
                         int widthTwips, int heightTwips, int dpi, DocHeader docHeader, Locale locale) {
        // This constructor leaves options null, so render turns anti-aliasing on by default.
        this.docHeader = (docHeader != null) ? docHeader : new DocHeader();
        this.locale = (locale != null) ? locale : Locale.getDefault();
        this.chartXml = chartXmlData;
        this.dataSet = dataSet;
        this.widthTwips = widthTwips;
        this.heightTwips = heightTwips;
        this.dpi = dpi;
    }

    static {
        Chart.setLicenseCode("YOUR-CHARTDIRECTOR-LICENSE-CODE");
    }

    /**
     * Renders the chart to the given format.
     *
     * @param outputFormat The bitmap format to render to.
     * @return A stream of bytes with the rendered chart.
     * @throws TemplateParseException If there is a problem with the template which makes it impossible to
     *                                generate the chart.
     */
    public java.io.ByteArrayInputStream render(int outputFormat) throws TemplateParseException {
        this.chartML = new ChartML(chartXml, docHeader);

        // These sizes exclude the border; getWidthPx and getHeightPx return the same values, while
        // these fields grow by the border width below.
        this.widthPx = (int) ChartUnits.twipsToPixels(widthTwips, dpi);
        this.heightPx = (int) ChartUnits.twipsToPixels(heightTwips, dpi);

        widthPx += chartML.getBorderWidthPx();
        heightPx += chartML.getBorderWidthPx();

        // Only the first chart node's type selects the driver, so an empty node list cannot be
        // rendered. The XML is included in the message.
        if (chartML.getChartNodes().size() == 0)
            throw new TemplateParseException("No chart nodes in chartml.\n\n" + chartXml.getXml());

        String officeChartType =
                ((net.evsavo.format.chartml.chartprops.ChartProps) chartML.getChartNodes().get(0)).getChartType();
        chartType = CDChartDriver.toChartType(officeChartType);

        try {
            // The driver receives this renderer and reads its state back through the public
            // getters.
            this.driver = CDChartDriver.create(chartType, this);
        } catch (CDChartDriver.UnsupportedChartDirectorChartTypeException e) {
            throw new TemplateParseException(
                    "Charts of type " + officeChartType + " are not yet supported in this version of Acme Publisher.",
                    e);
        }

        // The chart must exist before the title, legend, box mapper or any text is added to it.
        this.chart = driver.createChart(widthPx, heightPx);

        if (options == null)
            chart.setAntiAlias(true, Chart.AntiAlias);
        else
            chart.setAntiAlias(options.antiAlias, Chart.AntiAlias);

        // Helper that maps ChartDirector boxes to rectangles.
        this.boxMapper = new LegendBoundsHelper(chart);

        // The title is added before the legend because computeLegendPosition reads the title box
        // to keep the legend below it.
        if (chartML.hasChartTitle()) {
            String title;
            ChartTitle ccTitle = chartML.getChartTitle();
            title = getTextFormatter().toCdml(ccTitle.getTextBody(), false);

            addTitle(title);
        }

        if (chartML.hasLegend())
            addLegend(driver.getLegendFontName());

        // Order matters: prepare establishes item positions, layoutLegend sizes the legend, and
        // positionLegend relies on both. Only then does the driver draw.
        driver.prepare();

        chart.layoutLegend();
        if (hasLegend())
            positionLegend();

        driver.render();

        // The background and legend shape are applied after the driver draws, so the box mapper
        // sees the legend's final bounds.
        driver.setBackground2(getBackgroundColor());

        applyLegendShape();

        if (chartML.hasUserShapes()) {
            ChartML.UserShapes us = chartML.getUserShapes();
            if (us.hasTextBoxes()) {
                ArrayList textBoxes = us.getTextBoxes();
                for (Iterator it = textBoxes.iterator(); it.hasNext();) {
                    TextBox tb = (TextBox) it.next();
                    // Text boxes are placed by fractions of the full chart, border included. For
                    // example, fromX 0.25 on an 800 px chart gives x = 200.
                    int xPx = (int) (tb.getFromX() * chart.getWidth());
                    int yPx = (int) (tb.getFromY() * chart.getHeight());
                    // text boxes use a fixed 10pt font size
                    String text = getTextFormatter().toCdml(tb.getNdTxBody(), false, 10);
                    // The size is scaled from 96 dpi, so 10pt is drawn at 20 at 192 dpi.
                    chart.addText(xPx, yPx, text, "", 10 * getDpiScale());
                }
            }

        }

        // The frame is applied last so it sits over everything drawn before it.
        applyBorder();

        return ChartBitmaps.renderChartBytes(chart, outputFormat, dpi);
    }

    /**
     * The driver's typeface is only a default. A typeface in the legend text properties replaces
     * it after symbolic theme names are resolved.
     */
    private void addLegend(String lgdTypeface) {
        legend = new LegendSettings();
        legend.setLegendOverlay(chartML.getLegend().isLegendOverlay());
        legend.setLegendPos(chartML.getLegend().getLegendPos());

        // These defaults apply when the legend has no text properties: 10pt, no font path, and a
        // fixed colour.
        double lgdFontSz = 10;
        String lgdFontPath = null;
        int fontColor = -65534;

        TextProperties textProps = chartML.getLegend().getDefTxProps();
        if (textProps != null) {
            String sFontSz = textProps.getRunProperties().getFontSize();
            if (sFontSz != null)
                lgdFontSz = ChartUnits.parseFontSize(sFontSz);
            String sTypeface;
            sTypeface = textProps.getRunProperties().getTypeface().getValue();
            if (sTypeface != null)
                lgdTypeface = resolveFontName(docHeader.getTheme(), locale, sTypeface);

            TextRunProperties runProps = textProps.getRunProperties();
            if (runProps != null) {
                fontColor = (Integer) driver.getFormatHelper().createFill(runProps.getFill());
            }
        }

        // Default key size in points, used when the font is not found
        int keySzPt = 8;
        Font font = null;
        // When no installed font matches, keySzPt stays 8 and lgdFontPath stays null, so the
        // legend falls back to the typeface name.
        for (Font allFont : allFonts) {
            if (lgdTypeface.equals(allFont.getFontName())) {
                font = allFont;
                break;
            }
        }

        if (font != null) {
            // find font path by font name
            try {
                // This reads the font file path through internal sun.font classes by reflection.
                // Any failure, including refused access, is caught and only logged, leaving the
                // path null.
                Object font2d = Class.forName("sun.font.FontUtilities")
                        .getDeclaredMethod("getFont2D", Font.class).invoke(null, font);

                Field platNameField = Class.forName("sun.font.PhysicalFont")
                        .getDeclaredField("platName");

                platNameField.setAccessible(true);
                lgdFontPath = (String) platNameField.get(font2d);
                if(logger.isDebugEnabled()) {
                    logger.debug(String.format("using path %s for font %s", lgdFontPath, lgdTypeface));
                }
            } catch (Throwable ignored) {
                logger.warn(String.format("could not get path for font %s", lgdTypeface));
            }

            // find the dimensions for key
            font = font.deriveFont((float) (lgdFontSz));
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            FontMetrics m1 = img.getGraphics().getFontMetrics(font);
            keySzPt = (int) (m1.getMaxAscent() * .95);
        }

        // Each entry holds {x, y, vertical}, which is only the initial anchor; positionLegend may
        // move the legend later. Any other position code, including null, throws.
        Object[] legendDims = null;
        if ("r".equals(legend.getLegendPos2())) {
            // Position 66 units (scaled) from the right edge.
            legendDims = new Object[]{widthPx - (int) (66 * getDpiScale()), (int) (heightPx / 2.0), true};
        } else if ("l".equals(legend.getLegendPos2())) {
            // A left legend is anchored 0.15 inch from the left edge, and "tr" is anchored 0.75
            // inch from the right edge. Both are vertical and vertically centred.
            legendDims = new Object[]{(int) ChartUnits.inchesToPixels(0.15, dpi), (int) (heightPx / 2.0), true};
        } else if ("t".equals(legend.getLegendPos2())) {
            // Top and bottom legends are horizontal, centred, and 4 units (scaled) from the edge.
            legendDims = new Object[]{(int) (widthPx / 2.0), (int) (4 * getDpiScale()), false};
        } else if ("b".equals(legend.getLegendPos2())) {
            legendDims = new Object[]{(int) (widthPx / 2.0), (int) (heightPx - 4 * getDpiScale()), false};
        } else if ("tr".equals(legend.getLegendPos2())) {
            legendDims = new Object[]{widthPx - (int) ChartUnits.inchesToPixels(0.75, dpi), (int) (heightPx / 2.0), true};
        } else
            throw new RuntimeException("Invalid legend position: " + legend.getLegendPos2() + ".");
        int xPosPx = (Integer) legendDims[0];
        int yPosPx = (Integer) legendDims[1];
        boolean isVert = (Boolean) legendDims[2];

        // Legend margin
        int marL = (int) (lgdFontSz / 2.0 * getDpiScale());

        // Right margin
        int marR = (int) (lgdFontSz / 4.0 * getDpiScale());

        // The margins follow from the font size. For 10pt at 96 dpi, marL = 5 and marR = (int) 2.5
        // = 2; at 192 dpi they are 10 and 5.
        LegendBox legendBox = chart.addLegend(xPosPx, yPosPx, isVert);

        if ("t".equals(legend.getLegendPos2()) || "b".equals(legend.getLegendPos2())) {
            // A top or bottom legend spans 97% of the canvas width so its entries can wrap across
            // the chart.
            legendBox.setWidth((int) (0.97 * widthPx));
            if ("t".equals(legend.getLegendPos2()))
                legendBox.setAlignment(Chart.TopCenter);
            else
                legendBox.setAlignment(Chart.BottomCenter);

        }

        // set horizontal and vertical gap between key and text in legend
        legendBox.setKeySpacing((int) ChartUnits.inchesToPixels(0.04, dpi), (int) ChartUnits.inchesToPixels(0.09375, dpi));
        // set legend key to be square and set size of legend key
        legendBox.setKeySize((int) (keySzPt * getDpiScale()), (int) (keySzPt * getDpiScale()), marR);

        // A font file path, when found, takes precedence over the face name.
        if (lgdFontPath != null)
            legendBox.setFontStyle(lgdFontPath);
        else
            legendBox.setFontStyle(lgdTypeface);
        // The scaled size is truncated, so 10.5pt at 96 dpi becomes 10.
        legendBox.setFontSize((int) (lgdFontSz * getDpiScale()));

        // set legend key border to transparent
        legendBox.setKeyBorder(Chart.Transparent);

        // set legend background and border to transparent
        legendBox.setBackground(Chart.Transparent, Chart.Transparent);
        legendBox.setMargin(marL, marR, marR, marR);

        legendBox.setFontColor(fontColor);
        if ("r".equals(legend.getLegendPos2()) || "l".equals(legend.getLegendPos2())) {
            // Legend limited to 35% of chart width
            legendBox.setMaxWidth((int) (widthPx * 0.35));
        }
    }

    /**
     * Returns concrete font name for symbolic name
     * like +mj-lt
     *
     * @param theme      theme instance
     * @param locale     locale
     * @param fontname   expected font
     * @return the concrete font name, or fontname if it is not a symbolic name
     */

    public static String resolveFontName(Theme theme, Locale locale, String fontname) {
        // Only names beginning with '+' are treated as symbolic. The six known codes map to theme
        // minor or major fonts, and anything else, including null or empty, is returned unchanged.
        // The theme must be non-null when a known code is given.
        if (!StringUtil.isNullOrEmpty(fontname) && fontname.charAt(0) == '+') {
            if (fontname.equals("+mn-lt")) {
                return theme.getFontMinor(0, locale);
            } else if (fontname.equals("+mn-cs")) {
                Checks.check();
                return theme.getFontMinor(2, locale);
            } else if (fontname.equals("+mn-ea")) {
                Checks.check();
                return theme.getFontMinor(3, locale);
            } else if (fontname.equals("+mj-lt")) {
                Checks.check();
                return theme.getFontMajor(0, locale);
            } else if (fontname.equals("+mj-cs")) {
                Checks.check();
                return theme.getFontMajor(2, locale);
            } else if (fontname.equals("+mj-ea")) {
                Checks.check();
                return theme.getFontMajor(3, locale);
            } else {
                Checks.check();
                return fontname;
            }
        } else
            return fontname;
    }

    /**
     * Computes and sets the position of the legend based on its position
     * specification and the known positions of other items, such as the chart title.
     * This MUST be called after the legend and other items have been initialized AND
     * after CDChartDriver.prepare was called, which establishes the position of items.
     */
    private void positionLegend() {
        // Called only when hasLegend() is true, so getLegend() is non-null here.
        String legendPos = getLegend().getLegendPos2();

        LegendBox legend = chart.getLegend();
        LayoutOverrides override = chartML.getLegend().getLayoutOverrides();

        Point position;
        // An explicit layout override in the ChartML takes precedence over the computed position.
        if (override != null) {
            position = override.getPositionForShapeSize(widthPx, heightPx);
        } else {
            position = computeLegendPosition(legendPos, legend);
        }

        // A coordinate of -1 means the legend is left where ChartDirector laid it out.
        if (position.x != -1 && position.y != -1 && position != null)
            legend.setPos(position.x, position.y);
    }

    private Point computeLegendPosition(String legendPos, LegendBox legend) {
        // For "b" and "tr" no adjustment is computed, and the (-1, -1) sentinel leaves the legend
        // in place.
        Point position = new Point(-1, -1);
        if ("r".equals(legendPos) || "l".equals(legendPos) || "t".equals(legendPos)) {
            int legendTopYPx = legend.getTopY();
            int legendHeightPx = legend.getHeight();
            if ("r".equals(legendPos) || "l".equals(legendPos)) {
                // move up by half of height so the vertical center of legend is in the center of the chart
                legendTopYPx = Math.max(legendTopYPx - (int)(legendHeightPx / 2.0), 0);
            }
            //Get the title boundaries and shift down so no overlap.
            if (hasTitle() && !getTitle().isTitleOverlay()) {
                ChartDirector.TextBox cpTitleBox = getTitle().getTitleBox();

                if ("t".equals(legendPos)) {
                    // A top legend is pushed below the bottom edge of the title box.
                    legendTopYPx = legendTopYPx + cpTitleBox.getTopY() + cpTitleBox.getHeight();
                } else {
                    // we are putting the legend on the left or right,
                    // so the title is going to be above the center line.
                    legendTopYPx = legendTopYPx + cpTitleBox.getHeight();
                }
            }

            position.x = legend.getLeftX();
            position.y = legendTopYPx;
        }

        // The legend is moved to the computed top before its width and top are read back for the
        // right-edge alignment.
        if ("r".equals(legendPos)) {
            //move it to the right edge of chart, preserving the width
            legend.setPos(
                    position.x, position.y
            );
            // measure from current top right to the right edge and shift left accordingly
            int width = legend.getWidth();
            // margin from the right edge
            int lgdRightMar = (int) (8 * getDpiScale());
            // For example, an 800 px canvas, a legend 150 wide, and 96 dpi give x = 800 - 150 - 8
            // = 642. widthPx includes the border.
            position.x = widthPx - width - lgdRightMar;
            // keep the legend's current top
            position.y = legend.getTopY();
        }
        return position;
    }

    private void applyLegendShape() {
        if (chartML.hasLegend()) {
            ShapeProps legendShape = chartML.getLegend().getShapeProperties();
            // This must run after layout so the box mapper measures the final legend box; the
            // shape properties must not be null.
            applyShape(legendShape, chart.getLegend());
        }
    }

    private void applyShape(ShapeProps shapeProps, Box box) {
        // The box's rectangle is passed to the fill helper so area-dependent fills are resolved
        // for this box.
        Rectangle2D.Double rect = boxMapper.toRectangle(box);

        int backgroundColor = resolveFillColorInArea(shapeProps.getFill(), rect);

        OutlineProps outline = shapeProps.getOutlineProps();
        if (outline != null) {
            int borderColor = resolveFillColorInArea(outline.getFill(), rect);
            int borderPx = (int) ChartUnits.twipsToPixels(outline.getWidthTwips(), getDpi());
            int cdBorder = Chart.flatBorder(borderPx);
            box.setBackground(backgroundColor, borderColor, cdBorder);
        } else {
            // Without an outline, the box keeps its fill but has a transparent border.
            box.setBackground(backgroundColor, ChartUnits.TRANSPARENT);
        }

    }

    private void applyBorder() {
        // The ChartML colour is stored without a leading '#', so one is added for RgbColor.
        int borderColor = new RgbColor("#" + chartML.getBorderColor()).getColor();
        int borderWidth = (int) ChartUnits.twipsToPixels(chartML.getBorderThicknessTwips(), dpi);

        if (chartML.isRoundedCorners())
            chart.setRoundedFrame(Chart.Transparent, 45);
        if (!chartML.isBorderNoLine())
            chart.setThickFrame(borderWidth, borderColor);
    }

    /**
     * Adds a title to the chart
     *
     * @param cdml The CDML. This includes text, formatting and other options for the chart title.
     */
    public void addTitle(String cdml) {
        // Called from render after the chart exists; it replaces any previous title settings.
        title = new TitleSettings();
        title.setCdml(cdml);

        ChartTitle ccTitle = chartML.getChartTitle();

        // "on", "1" and "true" mean the title overlays the chart
        title.setTitleOverlay("on".equals(ccTitle.getTitleOverlay()) || "1".equals(ccTitle.getTitleOverlay())
                || "true".equals(ccTitle.getTitleOverlay()));

        Double xFrac = null;
        Double yFrac = null;
        Double[] emml;

        title.setEdgeModeManualLayout(ccTitle.hasEdgeModeManualLayout());
        // Manual layout places the title at fractions of the size without the border. For example,
        // xFrac 0.1 on 800 px gives x = 80.
        if (ccTitle.hasEdgeModeManualLayout()) {
            emml = ccTitle.getEdgeModeManualLayout();
            xFrac = emml[0];
            yFrac = emml[1];

            // Set corresponding chart pixel layout mode to get manual placement of title
            double tx = (double) getWidthPx() * xFrac;
            double ty = (double) getHeightPx() * yFrac;
            title.setTitleBox(chart.addTitle2(7, cdml));
            title.getTitleBox().setPos((int)tx, (int)ty);
        } else {
            title.setTitleBox(chart.addTitle(title.getCdml()));
            // move a bit down from the top
            title.getTitleBox().setPos(0, (int)ChartUnits.inchesToPixels(0.13, dpi));
        }

        // no margin around the title
        title.getTitleBox().setMargin(0);

        TextRunProperties runProps = ccTitle.getDefaultProps();
        // The title colour is set only when a fill is given; otherwise the title keeps the colour
        // carried in its CDML or the ChartDirector default.
        if (runProps != null && runProps.getFill() != null) {
            BaseFill titleFill = runProps.getFill();
            title.getTitleBox().setFontColor(resolveFillColor(titleFill));
        }
    }

    /**
     * Reuses FillBrush included into chart driver
     * @param fill fill
     * @return fill color
     */
    private int resolveFillColor(BaseFill fill) {
        // The helper's fill result is cast to Integer, a packed colour for ChartDirector.
        return (Integer)driver.getHelper().createFill(fill);
    }
    private int resolveFillColorInArea(BaseFill fill, Rectangle2D.Double fillCalcArea) {
        return (Integer)driver.getHelper().createFill(fill, fillCalcArea);
    }


    /**
     * Returns the parsed ChartML for the chart. Can be directly manipulated.
     *
     * @return The parsed ChartML for the chart. Will not be null.
     */
    public ChartML getChartML() {
        return chartML;
    }

    /**
     * Returns the dataset used for the chart.
     *
     * @return The dataset used for the chart. Will not be null.
     */
    public ChartDataSet getDataSet() {
        return dataSet;
    }

    /**
     * Returns the resolution, in dpi, of the chart.
     *
     * @return The resolution, in dpi, of the chart.
     */
    public int getDpi() {
        return dpi;
    }

    /**
     * Returns the factor used to scale from 96 dpi to the chart's resolution.
     *
     * @return The dpi scale factor.
     */
    protected double getDpiScale() {
        // The baseline is 96 dpi: 192 dpi gives 2.0, 144 gives 1.5 and 72 gives 0.75.
        return dpi / 96.0;
    }

    /**
     * Returns the object that can format ChartML text into CDML.
     *
     * @return The object that can format ChartML text into CDML.
     */
    public ChartTextFormatter getTextFormatter() {
        // A new formatter is built on each call from the driver's helper, so this works only after
        // render has created the driver.
        return new ChartTextFormatter(driver.getHelper(), getDpiScale());
    }

    /**
     * Returns the width in pixels, at the current dpi, of the picture (chart.) Does not include the border.
     *
     * @return The width in pixels, at the current dpi, of the picture (chart.)
     */
    public int getWidthPx() {
        return (int) ChartUnits.twipsToPixels(widthTwips, dpi);
    }

    /**
     * Returns the height in pixels, at the current dpi, of the picture (chart.) Does not include the border.
     *
     * @return The height in pixels, at the current dpi, of the picture (chart.)
     */
    public int getHeightPx() {
        return (int) ChartUnits.twipsToPixels(heightTwips, dpi);
    }

    /**
     * Returns true if the chart has a legend.
     *
     * @return True if the chart has a legend.
     */
    public boolean hasLegend() {
        // Set only by addLegend during render, and only when the ChartML has a legend.
        return legend != null;
    }

    /**
     * Returns the legend properties. If <code>!hasLegend()</code> this will be null.
     *
     * @return The legend properties.
     */
    public LegendSettings getLegend() {
        return legend;
    }

    /**
     * Returns true if the chart has a title.
     *
     * @return True if the chart has a title.
     */
    public boolean hasTitle() {
        return title != null;
    }

    /**
     * Returns the title properties. If <code>!hasTitle()</code> this will be null.
     *
     * @return The title properties.
     */
    public TitleSettings getTitle() {
        return title;
    }

    public SeriesList getRenderState() {
        return renderState;
    }

    public DocHeader getDocHeader() {
        return docHeader;
    }

    /**
     * Gets the chart area background color from the ChartML. If not set, white is returned.
     *
     * @return RgbColor user specified or the default (which is white).
     */
    protected int getBackgroundColor() {
        // Precedence is the explicit hex colour first, then the chart fill, then white. For
        // example, "FF0000" parses to 16711680; a leading '#' would throw NumberFormatException.
        if (chartML.hasCABkgdClr()) {
            return Integer.parseInt(chartML.getCABkgdClr(), 16);
        }

        ShapeProps chartProps = chartML.getChartProps();

        if (chartProps != null && chartProps.getFill() != null) {
            BaseFill bgFill = chartProps.getFill();
            return (Integer) driver.getHelper().createFill(bgFill);
        }
        return RgbColor.WHITE.getColor();
    }

    public CDChartDriver getDriver() {
        return driver;
    }

    // Subclasses

    /**
     * Information about the legend for the chart. There is one of these for the chart.
     */
    public static class LegendSettings {

        /**
         * Holds a position code compared against "r", "l", "t", "b" and "tr"; any other value
         * makes addLegend throw.
         */
        private String legendPos;

        private boolean legendOverlay;

        public String getLegendPos2() {
            return legendPos;
        }

        public void setLegendPos(String legendPos) {
            this.legendPos = legendPos;
        }

        public boolean isLegendOverlay2() {
            return legendOverlay;
        }

        public void setLegendOverlay(boolean isLegendPos) {
            this.legendOverlay = isLegendPos;
        }
    }

    /**
     * Information about the title for the chart. There is one of these for the chart.
     */
    public static class TitleSettings {

        /**
         * The CDML (ChartDirector's text format) for the title text.
         */
        private String cdml;

        /**
         * Whether the title is overlayed on top of the chart.
         */
        private boolean titleOverlay = false;

        /**
         * Whether edge mode manual layout is used for the title.
         */
        private boolean edgeModeManualLayout;

        /**
         * Set by addTitle and null until then. computeLegendPosition reads its top and height.
         */
        private ChartDirector.TextBox titleBox = null;

        public boolean isTitleOverlay() {
            return this.titleOverlay;
        }

        public void setTitleOverlay(boolean titleOverlay) {
            this.titleOverlay = titleOverlay;
        }

        public boolean isEdgeModeManualLayout() {
            return edgeModeManualLayout;
        }

        public void setEdgeModeManualLayout(boolean edgeModeManualLayout) {
            this.edgeModeManualLayout = edgeModeManualLayout;
        }

        public ChartDirector.TextBox getTitleBox() {
            return titleBox;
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
