package net.evsavo.chart.chartdirector;

import java.io.InputStream;

/**
 * Holds a chart renderer and its data stream, and returns the axis values of the rendered chart.
 */
public class ChartDataSource {

	/**
	 * Both fields are set only by the constructor.
	 */
	private InputStream stream;
	private ChartRenderer driver;

	public ChartDataSource(ChartRenderer driver, InputStream stream) {
		this.driver = driver;
		this.stream = stream;
	}

	public ChartRenderer getDriver() {
		return driver;
	}

	public InputStream getStream() {
		return stream;
	}

	/**
	 * Return the actual minimum value for the specified axis index for this chart.
	 *
	 * @param bucketNum Index of axis to get min for.
	 * @return Actual minimum value.
	 */
	public Object getAxisMin(int bucketNum){
		// Each axis query reads the renderer's render state at call time. bucketNum goes through
		// unchanged to getAxisInfo.
		return driver.getRenderState().getSeries(bucketNum).getMinValue();
	}

	/**
	 * Return the actual maximum value for the specified axis index for this chart.
	 *
	 * @param bucketNum Index of axis to get max for.
	 * @return Actual maximum value.
	 */
	public Object getAxisMax(int bucketNum){
		return driver.getRenderState().getSeries(bucketNum).getMaxValue();
	}

	/**
	 * Return the actual step value for the specified axis index for this chart.
	 *
	 * @param bucketNum Index of axis to get step for.
	 * @return Actual step value.
	 */
	public Object getAxisStep(int bucketNum){
		return driver.getRenderState().getSeries(bucketNum).getStepValue();
	}

	/**
	 * Return the number of tick marks on the specified axis index for this chart.
	 *
	 * @param bucketNum Index of axis to get tick count for.
	 * @return Tick mark count.
	 */
	public Object getAxisCount(int bucketNum){
		// The tick count is returned boxed as an Object, like the other axis values.
		return driver.getRenderState().getSeries(bucketNum).getTickCount();
	}
}
