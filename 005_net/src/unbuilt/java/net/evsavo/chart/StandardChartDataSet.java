package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartPackage;

import org.apache.log4j.Logger;

/** A default implementation of ChartDataSet, which wraps a List of StandardGraphDataSet
 *  and provides an implementation of the ChartDataSet interface.
 */
public class StandardChartDataSet implements ChartDataSet
{
    /**
     * Holds only StandardGraphDataSet instances, checked in the constructor. The caller's list is
     * kept as is, so later changes to it show through here.
     */
    private List graphs;
    private String chartTitle;
    private String xTitle;
    private String yTitle;
    private String zTitle;

    private static Logger log = Logger.getLogger (StandardChartDataSet.class);

    /** Constructor for caching an entire data set in memory. */
    public StandardChartDataSet(List graphs_)
    {
        // Every element is checked before anything is stored. One wrong element, null included, is
        // logged as fatal and throws.
        for (Iterator iter = graphs_.iterator(); iter.hasNext ();)
        {
            Object o = iter.next();
            if (!(o instanceof StandardGraphDataSet))
            {
                String msg = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
                RuntimeException fe = new RuntimeException (msg);
                log.fatal (msg, fe);
                throw fe;
            }
        }
        graphs = graphs_;
    }

    @Override
    public ChartGraph[] graphs()
    {
      // A new array on each call, holding the same graph objects as the list.
      return (ChartGraph[])graphs.toArray(new ChartGraph[graphs.size()]);    
    }
    
    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void close () {}
    
    @Override
    public void setTitles (String chartTitle, String xTitle, String yTitle, String zTitle)
    {
    	this.chartTitle = chartTitle;
    	this.xTitle = xTitle;
    	this.yTitle = yTitle;
    	this.zTitle = zTitle;
    }
    
    /** Return the title of the chart. Will be null if not specified. */
    @Override
    public String getChartTitle () {return chartTitle;}

    /** Return the title of the X axis. Will be null if not specified. */
    @Override
    public String getXAxisTitle () {return xTitle;}

    /** Return the title of the Y axis. Will be null if not specified. */
    @Override
    public String getYAxisTitle () {return yTitle;}

    /** Return the title of the Z axis. Will be null if not specified. */
    @Override
    public String getZAxisTitle () {return zTitle;}

    /**
     * This implementation ignores ChartML settings.
     */
    @Override
    public void applyChartML(ChartPackage chartPackage, DocHeader doc)
    {
    }

}
