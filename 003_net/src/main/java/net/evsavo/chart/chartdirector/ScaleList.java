package net.evsavo.chart.chartdirector;

import java.util.ArrayList;

/**
 * A simple container that holds the axis scales set on a chart.
 */
public class ScaleList
{
    // the list of elements.
    private ArrayList scales = new ArrayList();

    /**
     * Add a scale item to our list.
     * 
     * @param item The item to add.
     */
    public void addScale(AxisScale item)
    {
        // Items are kept in the order added; null and duplicate items are accepted as they are.
        scales.add(item);
    }
}
