package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.util.ArrayList;

import net.evsavo.env.EvsavoException;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * Base for ChartDirector chart drivers; collects the data sets for one chart and renders it in a
 * pre-layout and a post-layout pass.
 */
public abstract class ChartRenderer {
    
	//Log 4j handle
	public static Logger logger = Logger.getLogger(ChartRenderer.class);

	/***
	 * Chart elements that are renderable as XY plot types.
	 */
	private static final ArrayList xyChartElements;
	
	private static final ArrayList pieElements;

	
    static {
	   // These names match the types GraphDriver can build a driver for.
	   xyChartElements = new ArrayList();
	   xyChartElements.add("barChart");
	   xyChartElements.add("lineChart");
	   xyChartElements.add("areaChart");
	   xyChartElements.add("scatterChart");
	   xyChartElements.add("bubbleChart");
	   
	   pieElements = new ArrayList();
	   pieElements.add("pieChart");
	   pieElements.add("doughnutChart");
    }
	
	protected ChartRenderer2 context;

	protected BaseChart chart;

	protected ChartDataSets.DataSetCollection dataSets;
	
	public ChartRenderer(ChartRenderer2 context) {
	    this.context = context;
	}
	
	public abstract BaseChart startChart(int width, int height);
	
	 /**
	  * The collection's kind is fixed by the exact class of the first data set added; later data
	  * sets go into it without a check.
	  */
	 public void addDataSet(ChartDataSets.DataSet dataSet) {
		 if (dataSets == null) {
		     if (dataSet.getClass().equals(ChartDataSets.XYCategoryGraphDataSet.class)) {
		         dataSets = new ChartDataSets.XYCategoryGraphDataSetCollection();
		     }
		     else if (dataSet.getClass().equals(ChartDataSets.XYScatterGraphDataSet.class)) {
		         dataSets = new ChartDataSets.XYScatterGraphDataSetCollection();
		     }
		 }
	     dataSets.add(dataSet);		 
	 }
	
	
	public ChartDataSets.DataSetCollection getDataSets() {
		return dataSets;
	}
	
	/***
	 * Gets the chart type, expressed as a chartdirector type, from an openxml chart element name.
	 * @param elementName the openxml chart element name.
	 * @return "XYChart", "PieChart" or null if the element is not supported.
	 */
	public static String toChartDirectorType(String elementName) 
	throws IllegalArgumentException {
		if (elementName == null) throw new IllegalArgumentException("OpenXML chart element cannot be null.");
		if (xyChartElements.contains(elementName)) return "XYChart";
		if (pieElements.contains(elementName)) return "PieChart";
		// An unknown name returns null, not an exception; only null input throws.
		return null;
	}	

	/***
	 * Creates a new chart driver from a chartdirector chart element.
	 * @param chartDirectorChartType The chart type passed must be either XYChart or PieChart, case sensitive.
	 * @param context the chart being rendered.
	 * @return the chart driver.
	 * @throws UnsupportedChartDirectorChartTypeException
	 */
	public static ChartRenderer createChart(String chartDirectorChartType, ChartRenderer2 context)
	throws UnsupportedChartDirectorChartTypeException {
		// Any name other than these two, including null or a different case, throws.
		if ("XYChart".equals(chartDirectorChartType)) 
			return new XYChartDriver(context);
		else if ("PieChart".equals(chartDirectorChartType)) {
			return new PieChartRenderer(context);
		}
		else throw new UnsupportedChartDirectorChartTypeException("Invalid chart type.");
	}
	
	public abstract void renderPrelayout()
	throws TemplateParseException;
    
    public abstract void renderPostlayout();
	
	/*** Used to indicate unsupported implementations of chartdirector types. */
	public static class UnsupportedChartDirectorChartTypeException extends EvsavoException {
		public UnsupportedChartDirectorChartTypeException() { super(); }	
		public UnsupportedChartDirectorChartTypeException(String s) { super(s); }
		public UnsupportedChartDirectorChartTypeException(String s, Throwable t) { super(s, t); }
	}
}
