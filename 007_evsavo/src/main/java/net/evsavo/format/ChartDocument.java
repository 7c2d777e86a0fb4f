/*
 * Holds a chart's part name and ChartML. Both are set together through one call, so they always
 * change as a pair.
 */
package net.evsavo.format;

/**
 * A chart built from a chart tag: the name of its part and its ChartML.
 */
public class ChartDocument {
    private String partName;
    private String chartXml;

    /**
     * Sets the part name ("" when the chart has no part yet) and the ChartML of the chart.
     */
    public void setChartXml(String partName, String chartXml) {
        this.partName = partName;
        this.chartXml = chartXml;
    }
}
