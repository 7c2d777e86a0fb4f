package net.evsavo.chart.chartdirector;

/**
 * Holds the scale settings of an axis.
 */
public class AxisScale {
    /**
     * The bar driver stores Double values here, all NaN for a placeholder scale.
     */
    private Object lowerLimit;
    private Object upperLimit;
    private Object majorIncrement;
    private Object minorIncrement;

    public AxisScale(Object lowerLimit, Object upperLimit, Object majorIncrement, Object minorIncrement) {
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.majorIncrement = majorIncrement;
        this.minorIncrement = minorIncrement;
    }
}
