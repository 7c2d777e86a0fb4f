package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A series backed by a list of StandardPlotPoint, checked at construction.
 */
public class StandardChartSeries implements ChartSeries {
    private List points;
    private String type;
    private String name;
    private String label;
    private String xLabel;
    private String yLabel;
    private String zLabel;
    private boolean visible;
    private byte[] icon;
    private String format;
	private static Logger log = Logger.getLogger(StandardChartSeries.class);

    /**
     * @param name       The name of the series.
     * @param label      The label to be used for the series.
     * @param xLabel     The name to be used for the x axis.
     * @param yLabel     The name to be used for the y axis.
     * @param zLabel     The name to be used for the z axis.
     * @param visible    True if this series is showing.
     * @param icon       Any associated icon data.
     * @param points_    This is the points for the series.
     */
    public StandardChartSeries(String type, String name, String label, String xLabel, String yLabel, String zLabel, boolean visible,
    						   byte[] icon, String format_, List points_)
    {
        // Any other element, null included, is logged as fatal and throws before any field is set.
        for (Iterator iter = points_.iterator(); iter.hasNext();)
        {
            Object o = iter.next();
            if (!(o instanceof StandardPlotPoint))
            {
                String message = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
                RuntimeException fe = new RuntimeException(message);
                log.fatal(message, fe);
                throw fe;
            }
        }
        // The caller's list is kept as is, so later changes to it show through in getPoints.
        points = points_;
    	this.type = type;
        // Name and labels are trimmed here, and null stays null. The setters below store their
        // values untrimmed.
        this.name = (name == null)? null : name.trim ();
        this.label = (label == null)? null : label.trim ();
        this.xLabel = (xLabel == null)?null: xLabel.trim ();
        this.yLabel = (yLabel == null)?null: yLabel.trim ();
        this.zLabel = (zLabel == null)?null: zLabel.trim ();
        this.visible = visible;
        this.icon = icon;
        this.format = format_;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setXLabel(String xLabel)
    {
        this.xLabel = xLabel;
    }

    @Override
    public String getXLabel()
    {
		return xLabel;
    }

    @Override
    public String getYLabel()
    {
		return yLabel;
    }

    @Override
    public String getZLabel()
    {
		return zLabel;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public byte[] getIcon()
    {
        return icon;
    }

    @Override
    public String getType()
    {
        return "";
    }

    @Override
    public PlotPoint[] getPoints()
    {
        // A new array on each call, holding the same point objects as the list.
        return (PlotPoint[]) points.toArray(new PlotPoint[points.size()]);
    }

    @Override
    public void setPoints(PlotPoint[] items, boolean last)
    {
    }

    /** Returns the int value at the given column of the first point that has one,
     * or -1 if none does. */
    public int firstIntAt(int col)
    {
        // -1 doubles as "not found", so a point whose value really is -1 is passed over. For
        // values -1, 5 at the column the result is 5.
        int intVal = -1;
        int ind = 0;
        // Needs at least one point, because get(0) runs before any size check.
        do 
        {
            PlotPoint pt = (PlotPoint)points.get(ind);
            // Null points are skipped.
            if (pt != null)
                    intVal = pt.getIntAt(col);
        } while ((intVal == -1) && (++ind < points.size()));      // keep looking until we find one or run out of them
        return intVal;
    }
}
