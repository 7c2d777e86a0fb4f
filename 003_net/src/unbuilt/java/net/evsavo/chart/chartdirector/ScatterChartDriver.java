/*
 * Draws scatter or bubble series onto the shared XYChart held by the XYChartBuilder context.
 * initSeries must run before render: it wraps the indexed chart graph in a scatter dataset, stores
 * it in a field and registers it with the context, and render works from that field. render adds
 * one ScatterLayer per series, with its color, optional image symbol and bubble sizes, and then
 * sets linear x and y scales from all the registered scatter datasets, applying any configured
 * min, max and units. Each scale it sets is also recorded in the wrapper's scale list.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.ScatterLayer;
import ChartDirector.XYChart;

import java.io.IOException;

import net.evsavo.chart.DataSetItem;
import net.evsavo.env.ChartUtils;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Draws 1+ xy scatter/bubble graphs onto the chart.
 * one object per rendering of the chart.
 */
public class ScatterChartDriver extends GraphDriver
{
	// The internal logging location.
    public static Logger logger = Logger.getLogger(AreaLayerSeries.class);
    
	// the current dataset that we are working on
	private GraphDataSets.XYScatterGraphDataSet dataSet;

	/**
	 * Instantiates a new ScatterChartDriver. It will render all dataSetItems in this graph.
     * @param graph The XML graph parsed from the chart itself.
     * @param context The chart and rendering state we are working on.
	 */
	protected ScatterChartDriver(ChartXmlParser.Graph graph, XYChartBuilder context)
	{
		super(graph, context);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initSeries(int series)
	{
		// The index selects one entry of graphs(), so it must lie in 0..length-1;
		// XYGraphDriverCollection.renderAll passes each driver's own position, so driver i reads
		// graph i.
		DataSetItem ds = context.getWrapper().getChartDataSet().graphs()[series]; 
        dataSet = new GraphDataSets.XYScatterGraphDataSet(ds);
        context.addDataSet(dataSet);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render()
		throws TemplateParseException
	{
		XYChart chart = context.getXYChart();
        ChartXmlParser xi = context.getWrapper().getChartXml();
		
        int dpi = context.getWrapper().getDpi();
		// Converts sizes given at 96 dpi to the output dpi; at 300 dpi mult is 3.125, so the
		// symbol size 8 becomes (int)25.0 = 25.
		double mult = dpi / 96.0;

		// categories can be string labels or numbers.
	    chart.xAxis().setLabelFormat("{value}");
	    Axis yAxis = chart.yAxis();
	    // Series placed on the right use the second y axis, and each layer is bound to it at the
	    // check after the symbol setup.
	    if ("right".equals(dataSet.getAxisPosition()))
	        yAxis = chart.yAxis2();
        yAxis.setLabelFormat("{value}");

	    boolean bubble = false;
	    if (dataSet.getBubbleSizes() != null)
	        bubble = true;
	    // symbol type: circle for bubbles, square otherwise.
	    int dataStyle = (bubble) ? 7 : 1;
	    
	    for (int index = 0; index < dataSet.getSeriesCount(); index++)
	    {
	        int color = context.nextPaletteColor();
	        // The palette color is always drawn, so the palette advances even when a non-null
	        // explicit color at this index replaces it.
	        Integer temp = (dataSet.getColors().size() > index) ? (Integer)dataSet.getColors().get(index) : null;
            if (temp != null)
                color = temp;
	        ScatterLayer layer = chart.addScatterLayer((double[])dataSet.getXValues().get(index),
	            (double[])dataSet.getYValues().get(index), (String)dataSet.getNames().get(index), dataStyle, (int)(8 * mult), color, 0xff000000);
	        
	        if (dataSet.hasImageSymbol(index))
	        {
                try
                {
                    ChartUtils.addScatterSymbol(layer, 0, (byte[])dataSet.getSymbolImages().get(index), dpi, mult);
                }
                catch (IOException e)
                {
                    // A failed image load only logs a warning, and the layer keeps the symbol it
                    // was created with.
                    logger.warn("Failed to load image symbol.");
                }
	        }
            if (yAxis == chart.yAxis2())
                layer.setUseYAxis2();
            if (bubble)
	            layer.setSymbolScale(scaleArray((double[])dataSet.getBubbleSizes().get(index), dpi));    // bubble sizes are multiplied by the dpi.
	    }

		// do the axis scales.
		if (dataSet.definesAxisScales())
		{
			// get all the scatter datasets of the chart.
			GraphDataSets.XYScatterGraphDataSetCollection series = (GraphDataSets.XYScatterGraphDataSetCollection)context.getDataSets();

			if (!xi.getPlotArea().getXAxis().hasScaling())
			{
				// calcScale returns the major step at index 0, the min at 1 and the max at 2; the
				// minor step is a fifth of the major step. The range covers every registered
				// scatter dataset, so all layers share one x scale.
				double[] scale = ScaleHelper.calcScale(series.getXMin(), series.getXMax());
				chart.xAxis().setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5.0);
			    context.getWrapper().getScaleList().addScale(new AxisScale(new Double(scale[1]), new Double(scale[2]), new Double(scale[0]), new Double(scale[0] / 5.0)));
			}
			else
			{
				// Each configured value replaces only its own computed value, and the minor step
				// defaults to a fifth of whichever major step was chosen, so a configured major
				// unit of 10 with no minor unit gives 2.
				double[] scale = ScaleHelper.calcScale(series.getXMin(), series.getXMax());
				double min = scale[1];
				if (xi.getPlotArea().getXAxis().hasMin())
					min = xi.getPlotArea().getXAxis().getMin();
				double max = scale[2];
				if (xi.getPlotArea().getXAxis().hasMax())
					max = xi.getPlotArea().getXAxis().getMax();
				double mainInc = scale[0]; 
				if (xi.getPlotArea().getXAxis().hasMajorUnit())
					mainInc = xi.getPlotArea().getXAxis().getMajorUnit();
				double incrementSize = mainInc / 5; 
				if (xi.getPlotArea().getXAxis().hasMinorUnit())
					incrementSize = xi.getPlotArea().getXAxis().getMinorUnit();

				chart.xAxis().setLinearScale(min, max, mainInc, incrementSize);
			    context.getWrapper().getScaleList().addScale(new AxisScale(new Double(min), new Double(max), new Double(mainInc), new Double(incrementSize)));
			}

			if (!xi.getPlotArea().getYAxis().hasScaling())
			{
				// The y range is taken only from datasets on this dataset's axis position, so left
				// and right axes scale independently.
				double[] scale = ScaleHelper.calcScale(series.getYMin(dataSet.getAxisPosition()), series.getYMax(dataSet.getAxisPosition()));
			    yAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5.0);
			    context.getWrapper().getScaleList().addScale(new AxisScale(new Double(scale[1]), new Double(scale[2]), new Double(scale[0]), new Double(scale[0] / 5.0)));
			}
			else
			{
				double[] scale = ScaleHelper.calcScale(series.getYMin(dataSet.getAxisPosition()), series.getYMax(dataSet.getAxisPosition()));
				double min = scale[1];
				if (xi.getPlotArea().getYAxis().hasMin())
					min = xi.getPlotArea().getYAxis().getMin();
				double max = scale[2];
				if (xi.getPlotArea().getYAxis().hasMax())
					max = xi.getPlotArea().getYAxis().getMax();
				double mainInc = scale[0]; 
				if (xi.getPlotArea().getYAxis().hasMajorUnit())
					mainInc = xi.getPlotArea().getYAxis().getMajorUnit();
				double incrementSize = mainInc / 5; 
				if (xi.getPlotArea().getYAxis().hasMinorUnit())
					incrementSize = xi.getPlotArea().getYAxis().getMinorUnit();

			    yAxis.setLinearScale(min, max, mainInc, incrementSize);
			    context.getWrapper().getScaleList().addScale(new AxisScale(new Double(min), new Double(max), new Double(mainInc), new Double(incrementSize)));
			}
		}	
	}
	
	/**
	 * Returns a new array with each element multiplied by scale; an empty input gives an empty
	 * result.
	 */
	private static double[] scaleArray(double[] input, int scale)
	{
	    double[] ret = new double[input.length];
	    for (int index = 0; index < input.length; index++)
            ret[index] = input[index] * scale;
	    return ret;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish()
	{
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }
}
