package net.evsavo.chart;

/**
 * The values of a chart axis together with its label.
 *
 */
public class ChartAxisData
{
    /**
     * Set only by subclasses; there is no setter.
     */
    protected ChartNumbers items[];
    protected String label;


    /**
     * Returns the array itself, not a copy.
     */
    public ChartNumbers[] getItems()
    {
        return items;
    }

    /**
     * Returns the axis label of this chart axis
     * @return
     */
    public String getLabel()
    {
        return label;
    }
}
