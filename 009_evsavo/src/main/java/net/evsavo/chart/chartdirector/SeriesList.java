package net.evsavo.chart.chartdirector;

import java.util.ArrayList;

/**
 * Holds AxisRange entries in insertion order, read back by zero-based index.
 */
public class SeriesList {

    private ArrayList series  = new ArrayList();

    public AxisRange getSeries(int index){
           return (AxisRange) series.get(index);
    }

    public void addSeries(AxisRange range){
        series.add(range);
    }
}
