/*
 * Groups series of one graph with its name and titles, and derives the column count and axis
 * labels from the first point of the first series.
 */
package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class StandardGraphDataSet implements ChartGraph {
    private List series;
    private String name;
    private String title;
    private String xTitle;
    private String yTitle;

    /**
     * Labels for columns 1 to 3; later columns are named by number.
     */
    private static final String[] axisNames = {"X", "Y", "Z"};

    private static Logger log = Logger.getLogger(StandardGraphDataSet.class);

    /**
     * Every element must be a StandardChartSeries, since getPointCount and getAxisLabels cast to
     * it. The list reference is kept, not copied.
     */
    public StandardGraphDataSet(String name_, String title_, String xTitle_, String yTitle_, List series_) {
        this.name = name_;
        this.title = title_;
        this.xTitle = xTitle_;
        this.yTitle = yTitle_;

		for (Iterator iter = series_.iterator(); iter.hasNext();) {
			Object o = iter.next();
			if (!(o instanceof StandardChartSeries)) {
				String message = "Only StandardChartSeries can be added to StandardGraphDataSet.";
				RuntimeException fe = new RuntimeException(message);
				log.fatal(message, fe);
				throw fe;
			}
		}
        series = series_;
    }

    @Override
    public Iterator seriesIterator() {
        return series.iterator();
    }

    @Override
    public String getKey() {
        // A null name or title appears as "null" in the key.
        return name + ":" + title;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getXTitle() {
        return xTitle;
    }

    @Override
    public String getYTitle() {
        return yTitle;
    }

    @Override
    public int getPointCount() {
        if (series.size() < 1)
            return 0;

        PlotPoint[] pts = ((StandardChartSeries) series.get(0)).getPoints();
        if ((pts == null) || (pts.length < 1)) {
            return 0;
        }
        // Example: a point with 2 coordinates gives 3, with the extra column for the series.
        return pts[0].size() + 1;   // values plus series column
    }

    @Override
    public AxisLabel[] getAxisLabels() {
        int cnt = getPointCount();
        // With a count of 0 this is an empty array.
        AxisLabel[] ret = new AxisLabel[cnt];
        if (cnt > 0)
            ret[0] = new AxisLabel(2, "series");
        // For three coordinates the labels are series, X, Y and Z; a fourth coordinate would be
        // labelled "data 4".
        for (int ind = 1; ind < cnt; ind++) {
            // find any one that isn't blank
            int code = ((StandardChartSeries) series.get(0)).firstIntAt(ind - 1);
            String s = (ind < 4) ? axisNames[ind - 1] : ("data " + (ind - 1));
            ret[ind] = new AxisLabel(code, s);
        }
        return ret;
    }

    @Override
    public String getSubtitle() {
        return null;
    }


}
