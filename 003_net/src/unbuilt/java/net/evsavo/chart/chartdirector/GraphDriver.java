package net.evsavo.chart.chartdirector;

import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.evsavo.env.ChartUtils;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.excel.ExcelNumberFormat;
import net.evsavo.format.excel.FormattedValue;

import org.apache.log4j.Logger;

/**
 * Draws 1+ related graphs onto the chart. In general, there will be one object of this
 * type for each series we draw, that is each element in the chart. It gets the data
 * from the dataset that it is passed and it draws into the XYChart included in XYChartBuilder.
 */
public abstract class GraphDriver
{
	// The internal logging location.
    public static Logger logger = Logger.getLogger(GraphDriver.class);
    
    // the list of simple graph types that are supported.
    private static final ArrayList supportedTypes = new ArrayList();
    /**
     * These names must match the branches in create(). A name listed here without a branch there
     * makes create throw IllegalArgumentException.
     */
    static
    {
        supportedTypes.add("barChart");
        supportedTypes.add("lineChart");
        supportedTypes.add("areaChart");
        supportedTypes.add("scatterChart");
        supportedTypes.add("bubbleChart");
    }
    /**
     * Determine if the specified graph type is one that is supported here.
     * @param graphType The graph type, the xml tag non-prefix part, for example barChart or lineChart.
     * @return true if we support such a chart type.
     */
    public static boolean isSupported(String graphType)
    {
        return supportedTypes.contains(graphType);
    }

    /**
     * Create a graph driver of the appropiate type.
     * @param graph The XML graph parsed from the chart itself.
     * @param context The chart and rendering state we are working on.
     * @return An object to render the graph.
     * @throws IllegalArgumentException if not one of our supported chart types.
     */
    public static GraphDriver create(ChartXmlParser.Graph graph, XYChartBuilder context) throws IllegalArgumentException
    {
        if ("barChart".equals(graph.getType()))
            return new BarDataSetRenderer(graph, context);
        if ("lineChart".equals(graph.getType()))
            return new LineGraphLayer(graph, context);
        if ("areaChart".equals(graph.getType()))
            return new AreaLayerSeries(graph, context);
        // Scatter and bubble share one driver, which draws bubbles when the dataset has bubble
        // sizes.
        if (("scatterChart".equals(graph.getType())) || ("bubbleChart".equals(graph.getType())))
            return new ScatterChartDriver(graph, context);
        
        throw new IllegalArgumentException("Not a supported chart element.");
    }
    
    
    // the graph element we are charting.
    protected ChartXmlParser.Graph graph;
    // the context for the our rendering operation.
    protected XYChartBuilder context;
    
    protected GraphDriver(ChartXmlParser.Graph graph, XYChartBuilder context)
	{
        this.graph = graph;
        this.context = context;
	}

	/**
	 * Set up the dataset for the specified series.
	 */
	public abstract void initSeries(int seriesIndex);


   /**
     * Render the contexts graph to the chart.
     * @throws TemplateParseException
     */
    public abstract void render() throws TemplateParseException;


	/**
	 * Reset any state kept for the chart.
	 */
	public abstract void reset();


    /**
	 * Finish-up rendering.
     */
    public abstract void finish();


    /**
     * Apply the date labels onto the specified layer.
     * @param driver The renderer.
     * @param chart The chart.
     * @param layer The layer, appropiate to the renderer.
     * @param gCtx The graph context object.
     * @param values The values that the labels line-up with.
     */
    protected static void applyDateLabels(GraphDriver driver, XYChart chart, Layer layer, ChartXmlParser gCtx, ArrayList values)
    {
        boolean dateScale = gCtx.getPlotArea().getXAxis().isDateAxis();
        
        // convert the list to an array.
        Date[] vals = new Date[values.size()];
        // Every value must unbox to a Date, or the cast throws ClassCastException.
        for (int index = 0; index < values.size(); index++)
            vals[index] = (Date)EvsavoWrapper.unbox(values.get(index));
        
        if (!dateScale)
        {   // just want labels like we always do, so just set the x data to them as labels.
            if (gCtx.getPlotArea().getXAxis().hasNumberFormat())
            {   // they have set some kind of label format, so generate the labels the way we want, then set them as such.
                // Each label is formatted with the axis's Excel number format. A color from the
                // format is prefixed as a color tag.
                String format = gCtx.getPlotArea().getXAxis().getNumberFormat().getFormatCode();
                ExcelNumberFormat exc = new ExcelNumberFormat(format);
                String[] labels = new String[vals.length];
                for (int index = 0; index < vals.length; index++)
                {
                    FormattedValue results = exc.format(vals[index]);
                    // handle color.
                    String col = "";
                    if (results.getColor() != null)
                        col = "<*color= " + results.getColor() + "*>";
                    labels[index] = col + results.getText();
                }
                chart.xAxis().setLabels(labels);
            }
            else
                ChartUtils.setXAxisLabels(chart, vals);
        }
        else
        {
            // true date scale.
            ChartUtils.setLayerXData(layer, vals);    // set the equal number of values.
            
            // bar graphs with 2+ dates get a bar width from the smallest gap between dates.
            if ((vals.length > 1) && (driver instanceof BarDataSetRenderer))
            {   // the width is the smallest gap relative to the whole date range.
                // The width is the smallest gap between neighbouring dates divided by the whole
                // span. For example, days 0, 2, 3 and 10 give gaps of 2, 1 and 7, so the width is
                // 1/10 = 0.1.
                long mindiff = Long.MAX_VALUE;
                for (int index = 0; index < vals.length - 1; index++)
                {
                    Date dt = vals[index];
                    long diff = vals[index + 1].getTime() - dt.getTime();
                    if (diff < mindiff)
                        mindiff = diff;
                }
                
                // This is double division, so equal first and last dates give Infinity or NaN
                // rather than an exception.
                double categoryWidth = (double)mindiff / (vals[vals.length - 1].getTime() - vals[0].getTime());
                driver.context.setAddMark(categoryWidth);
            }
        }
    }


    /**
     * Apply a date scale to the specified axis.
     * @param chart The chart. 
     * @param axisConfig  The axis configuration. Must be of a type that supports date scales.
     * @param values The x values - we need the range so we can change the (min, max) to match the Excel default.
     */
    protected static void applyDateScale(XYChart chart, ChartXmlParser.Axis axisConfig, Date[] values)
    {
        // Without scaling in the XML, the axis keeps whatever scale it already has.
        if (!axisConfig.hasScaling())
            return;
        
        Date min;
        Date max;
        // Values must hold at least one date. The first and last entries are used as the range
        // ends.
        if ((!axisConfig.hasMin()) && (!axisConfig.hasMax()))
        {   // no scale set, use the range of the values.
            min = values[0];
            max = values[values.length - 1];
        }
        else if ((axisConfig.hasMin()) && (axisConfig.hasMax()))
        {   // we have the axis min/max, so just convert it.
            min = net.evsavo.env.ExcelDateUtils.toDate(axisConfig.getMin());
            max = net.evsavo.env.ExcelDateUtils.toDate(axisConfig.getMax());
        }
        else if (axisConfig.hasMin())
        {
            // When only the minimum is set, max is the last value plus the gap from the configured
            // min to the first value. For example, a min of day 1 with data on days 5 to 20 gives
            // a max of day 24.
            min = net.evsavo.env.ExcelDateUtils.toDate(axisConfig.getMin());
            Calendar mincal = new GregorianCalendar();
            mincal.setTime(min);
            Calendar calMin = new GregorianCalendar();
            calMin.setTime(values[0]);
            long dif1 = calMin.getTimeInMillis() - mincal.getTimeInMillis();
            Calendar calMax = new GregorianCalendar();
            calMax.setTime(values[values.length - 1]);
            // The gap is truncated to whole seconds and passed as an int, so gaps beyond about 68
            // years overflow.
            calMax.add(Calendar.SECOND, (int)(dif1 / 1000));
            max = calMax.getTime();
        }
        else
        {
            // When only the maximum is set, min is the last value plus (first value minus max).
            // For example, a max of day 30 with data on days 5 to 20 gives a min of day -5.
            max = net.evsavo.env.ExcelDateUtils.toDate(axisConfig.getMax());
            Calendar maxcal = new GregorianCalendar();
            maxcal.setTime(max);
            Calendar calMin = new GregorianCalendar();
            calMin.setTime(values[0]);
            long dif1 = calMin.getTimeInMillis() - maxcal.getTimeInMillis();
            Calendar calMax = new GregorianCalendar();
            calMax.setTime(values[values.length - 1]);
            calMax.add(Calendar.SECOND, (int)(dif1 / 1000));
            min = calMax.getTime();
        }

        // Increments are in seconds, where a month counts as 30 days and a year as 360 days. A
        // missing or unknown unit leaves the increment at 0. The product is computed in int, so 70
        // or more years overflows before the assignment.
        double majorInc = 0;
        if (axisConfig.hasMajorUnit())
        {
            // Fractional units are truncated, so 1.5 days counts as 1 day (86400 seconds).
            int amt = (int)axisConfig.getMajorUnit().doubleValue();
            if ("seconds".equals(axisConfig.getMajorTimeUnit()))
                majorInc = amt;
            else if ("minutes".equals(axisConfig.getMajorTimeUnit()))
                majorInc = amt * 60;
            else if ("hours".equals(axisConfig.getMajorTimeUnit()))
                majorInc = amt * 60 * 60;
            else if ("days".equals(axisConfig.getMajorTimeUnit()))
                majorInc = amt * 60 * 60 * 24;
            else if ("months".equals(axisConfig.getMajorTimeUnit()))
                majorInc = amt * 30 * 60 * 60 * 24;
            else if ("years".equals(axisConfig.getMajorTimeUnit()))
                majorInc = amt * 12 * 30 * 60 * 60 * 24;
        }

        double minorInc = 0;
        if (axisConfig.hasMinorUnit())
        {
            // The minor increment uses the same truncation and unit table as the major increment.
            int amt = (int)axisConfig.getMinorUnit().doubleValue();
            if ("seconds".equals(axisConfig.getMinorTimeUnit()))
                minorInc = amt;
            else if ("minutes".equals(axisConfig.getMinorTimeUnit()))
                minorInc = amt * 60;
            else if ("hours".equals(axisConfig.getMinorTimeUnit()))
                minorInc = amt * 60 * 60;
            else if ("days".equals(axisConfig.getMinorTimeUnit()))
                minorInc = amt * 60 * 60 * 24;
            else if ("months".equals(axisConfig.getMinorTimeUnit()))
                minorInc = amt * 30 * 60 * 60 * 24;
            else if ("years".equals(axisConfig.getMinorTimeUnit()))
                minorInc = amt * 12 * 30 * 60 * 60 * 24;
        }
        ChartUtils.setAxisDateScale(chart.xAxis(), min, max, majorInc, minorInc);
    }

    /**
     * Create (and style) a data label object for a particular graph style. This returns a non-null object if a data label is to be returned.
     * @param cfg The XML tag value to extract the multiple pieces of data from.
     * @param layer The layer to create the data label for. The label is for a line, area or bar graph item.
     * @param scale the factor to scale the font size.
     * @param lineType true to use aggregate labels for the default position.
     * @return the text box to change any other parts for this data label (or null if no data label for that item).
     */
    protected static TextBox createDataLabel(ChartXmlParser.DataLabelProps cfg, Layer layer, double scale, boolean lineType)
    {	
        if ((cfg == null) || (!cfg.hasDataLabels()))
            return null;

        // Size 10 and Calibri apply when the text properties give no size or font.
        double size = 10;
        String fontName = "Calibri";
    	// Both overrides stay null, so the text properties always apply when they are present.
    	String overrideFont = null;
    	Integer overrideSize = null;
    	
        if (cfg.hasTextProperties())
        {
            ChartXmlParser.DefaultTextProperties props = cfg.getTextProperties();
            if (overrideSize == null)
    		{	// use the font size from the text properties.
    		    String sz = props.getSize();
    		    if (sz != null)
    		        size = SeriesTables.parseHundredths(sz);
    		}
            if (overrideFont == null)
            {	// use the font name from the text properties.
                String fnt = props.getFontName();
                if (fnt != null)
                    fontName = fnt;
            }
        }

        // true if the default (aggregate capable) style was used.
        boolean aggregate = false;
        TextBox textBox = null;
        if ("ctr".equals(cfg.getPosition()))
        {
        	textBox = layer.setDataLabelStyle(fontName, size * scale);
        	textBox.setAlignment(5);
        }
        else if ("inBase".equals(cfg.getPosition()))
        {
        	textBox = layer.setDataLabelStyle(fontName, size * scale);
            // For line-type layers, inBase uses the same alignment as "r".
            if (lineType)
            	textBox.setAlignment(4);
            else
            	textBox.setAlignment(2);
        }
        else if ("inEnd".equals(cfg.getPosition()))
        {
        	// inEnd keeps the label style's default alignment.
        	textBox = layer.setDataLabelStyle(fontName, size * scale);
        }
        else if ("l".equals(cfg.getPosition()))
        {
        	textBox = layer.setDataLabelStyle(fontName, size * scale);
        	textBox.setAlignment(6);
        }
        else if ("r".equals(cfg.getPosition()))
        {
        	textBox = layer.setDataLabelStyle(fontName, size * scale);
        	textBox.setAlignment(4);
        }
        else
        {   // any other position uses the default style.
        	// Only this branch gives line-type layers the aggregate style. The format below must
        	// go to the matching call.
        	aggregate = true;
        	if (lineType)
        		textBox = layer.setAggregateLabelStyle(fontName, size * scale);
        	else
        		textBox = layer.setDataLabelStyle(fontName, size * scale);
        }

        // Parts appear in the order series name, category, value and percent, joined by the
        // separator (default ", "). For example, showing the series name and value gives
        // "{dataSetName}, {value}". With nothing shown, the format is empty.
        StringBuffer fmt = new StringBuffer();
        String separator = (cfg.getSeparator() == null) ? ", " : cfg.getSeparator();
        boolean first = true;
        if ((cfg.hasShowSeriesName()) && (cfg.isShowSeriesName()))
        {
            fmt.append("{dataSetName}");
            first = false;
        }
        if ((cfg.hasShowCategoryName()) && (cfg.isShowCategoryName()))
        {
            if (!first)
                fmt.append(separator);
            fmt.append("{xLabel}");
            first = false;
        }
        if ((cfg.hasShowValue()) && (cfg.isShowValue()))
        {
            if (!first)
                fmt.append(separator);
            fmt.append("{value}");
            first = false;
        }
        if ((cfg.hasShowPercent()) && (cfg.isShowPercent()))
        {
            if (!first)
                fmt.append(separator);
            fmt.append("{percent|0}%");
        }

        // The format must target the same label style chosen above, or the chosen text box gets no
        // format.
        if (lineType && aggregate)
            layer.setAggregateLabelFormat(fmt.toString());
        else
            layer.setDataLabelFormat(fmt.toString());
        
        return textBox;
    }
    
    /**
     * This is our collection of driver objects. We use this to build a XYChart.
     */
    public static class XYGraphDriverCollection
    {
    	ArrayList drivers = new ArrayList();
    	
    	/**
    	 * Add a series object to the collection.
    	 * @param graph The XML graph parsed from the chart itself.
    	 * @param context The chart and rendering state we are working on.
    	 * @throws IllegalArgumentException if not one of our supported chart types.
    	 */
    	public void addDriver(ChartXmlParser.Graph graph, XYChartBuilder context) throws IllegalArgumentException
    	{
    		// An unsupported type throws before anything is added, so every entry is a created
    		// driver.
    		drivers.add(GraphDriver.create(graph, context));
    	}
    	
    	/**
    	 * Get the indexed driver.
    	 * @param index The index - must be a valid index (0..size-1).
    	 * @return The driver object.
    	 */
    	public GraphDriver getDriver(int index)
    	{
    		return (GraphDriver)drivers.get(index);
    	}
    	
    	/**
    	 * Get the number of drivers in the collection.
    	 * @return The number of drivers.
    	 */
    	public int size()
    	{
    		return drivers.size();
    	}
    	
    	/**
    	 * Initialize each driver with its series index. 
    	 */
    	public void renderAll()
    	{
    		// A driver's position is the series index passed to initSeries, so drivers must be
    		// added in the dataset's graph order. This loop only calls initSeries.
    		for (int index = 0; index < drivers.size(); index++)
    			((GraphDriver)drivers.get(index)).initSeries(index);
    	}
    }
}
