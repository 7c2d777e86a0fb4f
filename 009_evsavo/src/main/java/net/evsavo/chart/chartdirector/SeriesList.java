package net.evsavo.chart.chartdirector;

import java.util.ArrayList;

/**
 * Holds AxisScale entries in insertion order, read back by zero-based index.
 */
public class SeriesList {

    private ArrayList series  = new ArrayList();

    public AxisScale getSeries(int index){
           return (AxisScale) series.get(index);
    }

    public void addSeries(AxisScale range){
        series.add(range);
    }
}
