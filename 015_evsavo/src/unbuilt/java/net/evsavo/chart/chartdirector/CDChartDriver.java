package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.chart.ChartLegend;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.EvsavoException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.xmlreport.ReportFormatter;

/**
 * Driver that converts a Chart.xml document into a ChartDirector chart.
 */
public abstract class CDChartDriver {
    public static net.evsavo.env.LogFactory logger = net.evsavo.env.LogFactory.getLog(net.evsavo.chart.chartdirector.CDChartDriver.class);

    /**
     * The ChartDirector chart type for X-Y (most) charts.
     */
    public static final String xyChartType = "XYChart";

    /**
     * The ChartDirector chart type for pie charts.
     */
    public static final String pieChartType = "PieChart";

    /**
     * OpenXML Chart element names representing charts that have an X-Y orientation.
     */
    private static final ArrayList xyChartElements = new ArrayList();

    /**
     * OpenXML Chart element names representing charts that have a pie shape orientation.
     */
    private static final ArrayList pieChartElements = new ArrayList();

    static {
        xyChartElements.add("barChart");
        xyChartElements.add("lineChart");
        xyChartElements.add("areaChart");
        xyChartElements.add("scatterChart");
        xyChartElements.add("bubbleChart");
        pieChartElements.add("pieChart");
        pieChartElements.add("pie3DChart");
        pieChartElements.add("doughnutChart");
    }

    /**
     * The base driver for this chart subdriver.
     */
    protected ChartBuilder baseDriver;

    /**
     * The native ChartDirector chart.
     */
    protected BaseChart chart;

    /**
     * The data sets constructed during parsing of the Chart.xml document.
     */
    protected DataSets.Collection dataSets;

    /**
     * The formatter is static and shared by every driver, so a setSource call in
     * resolveFontForText changes the source for later resolutions in any driver, until the
     * next resolveFontForText call sets or resets it.
     */
    private static ReportFormatter formatter = new ReportFormatter(0, null);

    protected ArrayList<File> files = new ArrayList<>();

    public CDChartDriver(ChartBuilder baseDriver) {
        this.baseDriver = baseDriver;
    }

    /**
     * Collects text from graph data sets with exactly three metadata columns: the first value of
     * each plot point, then each series title. The formatter can then pick one font for all of it.
     */
    public String resolveFont() {
        IChartDataSet data = baseDriver.getChartData();
        List<IGraphDataSet> graphDataSetArray = data.graphs();
        String allLegendText = "";
        for (int gInd = 0; gInd < graphDataSetArray.size(); gInd++) {
            IGraphDataSet graphDataSet = graphDataSetArray.get(gInd);
            ColumnMetaData[] metaData = graphDataSet.getColumnMetaData();
            if (metaData.length == 3) {
                Iterator serIt = graphDataSet.getSeries().iterator();
                while (serIt.hasNext()) {
                    IChartSeries chartSeries = (IChartSeries) serIt.next();
                    IChartPlotPoint[] plotPointArray = chartSeries.getPlotPoints();
                    for (int ptInd = 0; ptInd < plotPointArray.length; ptInd++) {
                        IChartPlotPoint plotPoint = plotPointArray[ptInd];
                        try {
                            String sval = plotPoint.getString(0);
                            allLegendText += sval;
                        } catch (IllegalOperationException ex) {
                            // A non-string first value stops the whole resolution with an
                            // unchecked exception.
                            throw new RuntimeException("Unexpected non-string value.", ex);
                        }
                    }
                    allLegendText += chartSeries.getTitle();
                }
            }


        }

        // Unlike chooseFont, this result is not checked against the installed fonts.
        String baseFont = ChartMetrics.defaultFont(baseDriver.getLocale());
        String fontname = formatter.resolve(baseFont, allLegendText);
        return fontname;
    }

    /**
     * Resolves a font for the given text based on the locale and the installed fonts.
     */
    public String resolveFontForText(String preferredFont, String text) {
        DocHeader docHeader = baseDriver.getDocHeader();
        // Only a non-empty font source replaces the formatter's source. Otherwise the formatter
        // is reset to a fresh one, so no earlier document's source stays in effect.
        if (docHeader != null && docHeader.fontSource != null && !docHeader.fontSource.isEmpty())
            formatter.setSource(docHeader.fontSource);
        else
            formatter = new ReportFormatter(0, null);

        return chooseFont(baseDriver.getLocale(), preferredFont, text, formatter);
    }

    /**
     * Font choice tries, in order: the preferred font (or the locale default when blank) if
     * installed, otherwise a fallback. Then it tries the formatter's pick for the text from that
     * font, then the formatter's pick from the locale default. A pick counts only if it is
     * non-blank and installed.
     */
    static String chooseFont(Locale locale, String preferredFont, String text, ReportFormatter formatter) {
        String localeDefault = ChartMetrics.defaultFont(locale);
        String baseFont = preferredFont;
        if (baseFont == null || baseFont.trim().isEmpty())
            baseFont = localeDefault;

        if (!isFontInstalled(baseFont))
            baseFont = fallbackFont(localeDefault);

        // With no text there is nothing for the formatter to match, so the base font is final.
        if (text == null || text.isEmpty())
            return baseFont;

        String resolved = formatter.resolve(baseFont, text);
        if (resolved != null && !resolved.trim().isEmpty() && isFontInstalled(resolved))
            return resolved;

        resolved = formatter.resolve(localeDefault, text);
        if (resolved != null && !resolved.trim().isEmpty() && isFontInstalled(resolved))
            return resolved;

        // Neither formatter pick was usable.
        return fallbackFont(localeDefault);
    }

    /**
     * The order is the given name, then the logical names, then the first font the environment
     * lists. The given name comes back uninstalled only when the environment lists no fonts at
     * all.
     */
    private static String fallbackFont(String preferred) {
        if (isFontInstalled(preferred))
            return preferred;

        String[] logicalFallbacks = {Font.SANS_SERIF, Font.DIALOG, "Calibri"};
        for (String candidate : logicalFallbacks) {
            if (isFontInstalled(candidate))
                return candidate;
        }

        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        if (fonts.length > 0)
            return fonts[0].getFontName();

        return preferred;
    }

    private static boolean isFontInstalled(String fontName) {
        // Matches the exact face or family name, case-sensitively. Every call enumerates all
        // fonts, so chooseFont pays for that several times.
        if (fontName == null || fontName.trim().isEmpty())
            return false;
        for (Font font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
            if (fontName.equals(font.getFontName()) || fontName.equals(font.getFamily()))
                return true;
        }
        return false;
    }

    /**
     * Creates the chart in ChartDirector.
     *
     * @param chartWidth  The width in pixels for the chart.
     * @param chartHeight The height in pixels for the chart.
     */
    public abstract BaseChart createChart(int chartWidth, int chartHeight);

    /**
     * Adds a new data set, creating a data set collection if necessary.
     *
     * @param ds The data set.
     */
    public void addDataSet(DataSets.Entry ds) {
        if (dataSets == null) {
            // The class comparison is exact, so a subclass of GraphSet or PlotSet creates no
            // collection. The first entry fixes the collection type, and later entries go into
            // that same collection.
            if (ds.getClass().equals(DataSets.GraphSet.class))
                dataSets = new DataSets.GraphSetCollection();
            else if (ds.getClass().equals(DataSets.PlotSet.class))
                dataSets = new DataSets.PlotSetCollection();
        }
        if (dataSets != null)
            dataSets.add(ds);
        else
            net.evsavo.env.Diagnostics.ensure();
    }

    /**
     * Returns the data sets, which may be null if no data sets have been added.
     *
     * @return the data sets; may be null.
     */
    public DataSets.Collection getDataSets() {
        return dataSets;
    }

    public DataSets.PlotSetCollection getSeriesDataSets() {
        DataSets.PlotSetCollection ret = new DataSets.PlotSetCollection();
        // dataSets stays null until addDataSet has created a collection, so calling this earlier
        // throws NullPointerException.
        for (Object ds : dataSets.entries) {
            if (ds instanceof DataSets.PlotSet)
                ret.add((DataSets.PlotSet) ds);
        }
        return ret;
    }

    public DataSets.GraphSetCollection getGraphDataSets() {
        DataSets.GraphSetCollection ret = new DataSets.GraphSetCollection();
        // Same precondition as getSeriesDataSets: dataSets must already exist.
        for (Object ds : dataSets.entries) {
            if (ds instanceof DataSets.GraphSet)
                ret.add((DataSets.Entry) ds);
        }
        return ret;
    }

    /**
     * Converts an OpenXML type chart element into a ChartDirector chart type.
     *
     * @param openXmlChartElement The OpenXML chart element.
     * @return One of the ChartDirector chart types (e.g., {@link #xyChartType} or {@link #pieChartType});
     *         may return null if the OpenXML chart element is not recognized.
     * @throws IllegalArgumentException If the OpenXML chart element is null.
     */
    public static String chartTypeOf(String openXmlChartElement)
            throws IllegalArgumentException {
        if (openXmlChartElement == null)
            throw new IllegalArgumentException("OpenXML"
                                               + " chart element cannot be null.");
        // Matching is exact and case-sensitive. An unknown element yields null, which create
        // rejects because neither type constant equals null.
        if (xyChartElements.contains(openXmlChartElement))
            return xyChartType;
        if (pieChartElements.contains(openXmlChartElement))
            return pieChartType;
        return null;
    }

    /**
     * @param cdChartType The ChartDirector chart type (e.g., {@link #xyChartType} or {@link #pieChartType}).
     * @param cdDriver    The ChartDirector document builder.
     * @return A newly constructed ChartDirector subdriver.
     */
    public static CDChartDriver create(String cdChartType,
                                       ChartBuilder cdDriver)
            throws UnsupportedChartDirectorChartTypeException {
        if (xyChartType.equals(cdChartType))
            return new XYChartDriver(cdDriver);
        if (pieChartType.equals(cdChartType))
            return new PieChartDriver(cdDriver);
        throw new UnsupportedChartDirectorChartTypeException("Invalid chart type");
    }

    /**
     * Parses this Chart.xml document, creating the data sets that may be
     * used in conjunction with creating the ChartDirector chart.
     */
    protected abstract void parse() throws TemplateParseException;

    /**
     * Renders the data sets in the chart.
     */
    protected abstract void render();

    public static class UnsupportedChartDirectorChartTypeException extends EvsavoException {
        /**
         * Creates an exception with no detail message.
         */
        public UnsupportedChartDirectorChartTypeException() {
            super();
        }

        /**
         * Creates an exception with the specified detail message.
         *
         * @param s The detail message.
         */
        public UnsupportedChartDirectorChartTypeException(String s) {
            super(s);
        }

        public UnsupportedChartDirectorChartTypeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public ChartLegend createLegend() {
        return new ChartLegend(baseDriver.getChartDocument(), getFactory());
    }

    @SuppressWarnings("unchecked")
    public Integer createFill2(BaseFill fill) {
        return (Integer) getFactory().createFill(fill);
    }

    @SuppressWarnings("unchecked")
    public Integer createFillInArea(BaseFill fill, Rectangle2D.Double area) {
        return (Integer) getFactory().createFill(fill, area);
    }

    public ChartFactory getFactory() {
        // Each call builds a new factory, and it needs a non-null document header.
        return new ChartFactory(this, baseDriver.getDocHeader().getTheme());
    }

    public ChartFactory createSubFactory() {
        return new ChartFactory.Sub(this, baseDriver.getDocHeader().getTheme());
    }

    public LabelFactory createLabelFactory() {
        return new LabelFactory(getFactory(), baseDriver.getDpiScale());
    }

    public StringBuffer createDataLabelText(net.evsavo.chart.chartml.DataLabelProps overrideProps, boolean addFont, String detectedLanguage) {
        net.evsavo.chart.chartml.ChartStyles.StyleSet dataLabelStyle =
                baseDriver.getChartDocument().getStyles().dataLabels;

        TextRunProperties runProps;
        // Override properties are used only when they carry a text body; otherwise the document's
        // data label style supplies the defaults.
        if (overrideProps != null && overrideProps.hasTextBody())
            runProps = overrideProps.getTextBody().getRunProperties();
        else
            runProps = dataLabelStyle.getDefaultRunProperties();

        // With no run properties there is nothing to format, so the label text is empty.
        if (runProps == null)
            return new StringBuffer();
        return createLabelFactory().createText(runProps, 0.0, addFont, detectedLanguage);
    }

    public StringBuffer createDataLabelText(net.evsavo.chart.chartml.DataLabelProps overrideProps, boolean addFont) {
        // A null detected language is passed through; the one-argument form also sets addFont to
        // true.
        return createDataLabelText(overrideProps, addFont, null);
    }

    public StringBuffer createDataLabelText(net.evsavo.chart.chartml.DataLabelProps overrideProps) {
        return createDataLabelText(overrideProps, true, null);
    }

    public int convertTwips(int twips) {
        // The cast truncates toward zero, so any fractional pixel is dropped.
        return (int) ChartMetrics.toPixels(twips, baseDriver.getDpi());
    }

    /**
     * Returns the bounding box for the chart.
     *
     * @return Bounding box for the chart.
     */
    public Rectangle2D.Double getChartBounds() {
        // Needs the chart to be created first. The box always starts at the origin and spans the
        // whole chart.
        Rectangle2D.Double box = new Rectangle2D.Double();
        box.width = chart.getWidth();
        box.height = chart.getHeight();
        box.x = 0d;
        box.y = 0d;
        return box;
    }

    /**
     * Sets the background color of the chart.
     */
    protected void setBackgroundColor(int backgroundColor) {
        chart.setBackground(backgroundColor);
    }

    /**
     * Determine where to position the legend
     */
    protected String getLegendPosition(ChartBuilder.LegendData lgd) {
        // Each distance runs from one legend edge to the opposite chart edge, in fractions of the
        // chart. Example: left 0.8, width 0.15, top 0.3, height 0.4 gives 0.2, 0.95, 0.7 and 0.7;
        // the smallest, 0.2, means the legend hugs the right edge, so "r".
        LayoutOverrides layoutOverrides = lgd.getLayoutOverrides();
        double distLegLeftFromChartRight = 1 - layoutOverrides.getLeftPercent();
        double distLegRightFromChartLeft = layoutOverrides.getLeftPercent() + layoutOverrides.getWidthPercent();
        double distLegTopFromChartBottom = 1 - layoutOverrides.getTopPercent();
        double distLegBottomFromChartTop = layoutOverrides.getTopPercent() + layoutOverrides.getHeightPercent();
        double smallestDist = Math.min(distLegBottomFromChartTop, Math.min(distLegLeftFromChartRight, Math.min(distLegRightFromChartLeft, distLegTopFromChartBottom)));
        // Ties resolve in the order r, l, t, b.
        if (smallestDist == distLegLeftFromChartRight) {
            return "r";
        } else if (smallestDist == distLegRightFromChartLeft) {
            return "l";
        } else if (smallestDist == distLegBottomFromChartTop) {
            return "t";
        } else if (smallestDist == distLegTopFromChartBottom) {
            return "b";
        } else {
            // Reached only when no comparison matches, as when a percentage is NaN: Math.min then
            // yields NaN, and NaN equals nothing.
            return "r";
        }

    }


}
