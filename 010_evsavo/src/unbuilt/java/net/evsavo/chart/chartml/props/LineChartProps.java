/*
 * Reads a line or scatter chart element into its grouping and a list of per-series marker
 * properties ordered by each series' c:order. getMarkerProps then resolves a marker per data
 * point, with data-point overrides taking precedence over the series marker.
 */
package net.evsavo.chart.chartml.props;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Logger;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TextBody;

/**
 * Line Chart Properties
 */
public class LineChartProps {

    private String grouping;

    private List<SeriesMarkerProps> seriesProps;

    public static Logger LOG = Logger.getLogger(LineChartProps.class);

    /**
     * Constructor for Line Chart Properties
     * @param ndLineChart
     */
    public LineChartProps(TextBody ndLineChart) {
        TextBody ndGrouping = (TextBody)ndLineChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart","c:grouping");
        if (ndGrouping == null) {//grouping not specified
            // A missing c:grouping defaults to "clustered"; a present one is taken verbatim from
            // its val attribute.
            grouping = "clustered";
        } else {
            grouping = ndGrouping.getAttribute("val");
        }
        seriesProps = new ArrayList<>();
        NodeList list = ndLineChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        Iterator<TextBody> it = list.iterator();
        while (it.hasNext()) {
            TextBody ndSer = it.next();
            SeriesMarkerProps markerProps = new SeriesMarkerProps(ndSer);
            //if c:order is available, use it.
            TextBody ndOrder = (TextBody)ndSer.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:order");
            if (ndOrder != null && ndOrder.getAttribute("val") != null && !ndOrder.getAttribute("val").isEmpty()) {
                int order = Integer.valueOf(ndOrder.getAttribute("val"));
                // An order in [0, series count) sets that slot, padding the list with nulls up to
                // it. For example, three series with orders 2, 0 and 1 give [null,null,A], then
                // [B,null,A], then [B,C,A]. Out-of-range or missing orders are appended after any
                // padding, and a duplicate order overwrites the earlier series.
                if (order >= 0 && order < list.getLength()) {
                    while (order >= seriesProps.size()) {
                        seriesProps.add(null);
                    }
                    seriesProps.set(order, markerProps);
                } else {
                    seriesProps.add(markerProps);
                }
            } else {
                seriesProps.add(markerProps);
            }
        }
    }

    /**
     * Get the grouping type used in this line chart
     * @return grouping type
     */
    public String getGrouping() {
        return grouping;
    }

    /**
     * An indexDataPoint of -1 asks for the series marker itself. Otherwise a c:dPt override with
     * that idx is returned as is, falling back to the series marker. The series marker is returned
     * only when it is visible, else null, and an orderSeries at or past the list size also gives
     * null.
     */
    public SeriesMarkerProps getMarkerProps(int orderSeries, int indexDataPoint) {
        if (orderSeries >= seriesProps.size()) {
            return null;
        }
        SeriesMarkerProps seriesProp = seriesProps.get(orderSeries);
        if (indexDataPoint == -1) {
            return seriesProp.isVisible() ? seriesProp : null;
        }
        SeriesMarkerProps dataPointProp = seriesProp.getDataPoint(indexDataPoint);
        if (dataPointProp != null) {
            return dataPointProp;
        }
        return seriesProp.isVisible() ? seriesProp : null;
    }

}
