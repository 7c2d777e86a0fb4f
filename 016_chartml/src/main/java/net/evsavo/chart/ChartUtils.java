package net.evsavo.chart;

import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;

/**
 * Questions asked of the chart-type elements (c:barChart, c:lineChart, ...) of a chartml plot
 * area.
 */
public class ChartUtils {

    private static final String NS_CHART = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    /** Chart types drawn over a category (or date) axis and a value axis. */
    private static final String[] CATEGORY_AXIS_TYPES = {
        "areaChart", "area3DChart", "barChart", "bar3DChart", "lineChart", "line3DChart",
        "radarChart", "stockChart", "surfaceChart", "surface3DChart"
    };

    private ChartUtils() {
    }

    /**
     * True for a bar chart whose c:barDir is "bar": its category axis runs vertically and its
     * value axis horizontally.
     */
    public static boolean isRotated(XmlNode ndChart) {
        String name = ndChart.getName();
        if (!"barChart".equals(name) && !"bar3DChart".equals(name))
            return false;
        XmlElement ndBarDir = (XmlElement) ndChart.selectNodeWithNamespaces("c", NS_CHART, "c:barDir");
        return ndBarDir != null && "bar".equals(ndBarDir.getAttribute("val"));
    }

    /** True when the chart type has a category axis (pie, doughnut, scatter and bubble have none). */
    public static boolean hasCategoryAxis(XmlNode ndChart) {
        String name = ndChart.getName();
        for (String type : CATEGORY_AXIS_TYPES)
            if (type.equals(name))
                return true;
        return false;
    }

    /**
     * Side of the category axis of ndChart: "bottom" when its first c:axId is the one of the first
     * chart-type element of the plot area, "top" for any other, null for charts without axes.
     */
    public static String getAxisPosition(XmlNode ndPlotArea, XmlNode ndChart) {
        XmlElement ndAxId = (XmlElement) ndChart.selectNodeWithNamespaces("c", NS_CHART, "c:axId[1]");
        if (ndAxId == null)
            return null;
        XmlElement ndFirstAxId = (XmlElement) ndPlotArea.selectNodeWithNamespaces("c", NS_CHART, "./*[contains(name(),'Chart')]/c:axId[1]");
        if (ndFirstAxId != null && ndAxId.getAttribute("val").equals(ndFirstAxId.getAttribute("val")))
            return "bottom";
        return "top";
    }
}
