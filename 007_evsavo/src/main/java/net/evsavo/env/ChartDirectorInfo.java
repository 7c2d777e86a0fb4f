/*
 * Tags chart info as belonging to ChartDirector and keeps the factory that made it in a private
 * final field, which has no accessor here.
 */
package net.evsavo.env;

import net.evsavo.chart.ChartInfo;
import net.evsavo.chart.chartdirector.ChartDirectorFactory;

/**
 * The chart info of the ChartDirector provider; it is tied to the factory that created it.
 */
public class ChartDirectorInfo implements ChartInfo {

    private final ChartDirectorFactory factory;

    public ChartDirectorInfo(ChartDirectorFactory factory) {
        this.factory = factory;
    }
}
