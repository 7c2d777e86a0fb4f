/*
 * Builds the property set of one chart-type element, choosing which per-type reader to run from
 * the element's own name. Only the matching reader is created, so the getters for other types
 * return null; a "doughnutChart", for example, fills only the pie settings. Shared settings
 * follow: varyColors, the chart-wide c:dLbls, the c:dLbls of each series in document order, and
 * the c:spPr of each c:ser keyed by its c:idx. All reading happens in the constructor, and later
 * calls only return stored values.
 */
package net.evsavo.format.chartml.chartprops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class ChartProps {
	public static final int DEFAULT_ANGLE = 45;

	private String chartType;
	private boolean varyColors = false;
	private BarChartProps barChartProps;
	private LineChartProps lineChartProps;
	private GroupingProps areaChartProps;
	private PieChartProps pieChartProps;
	private BubbleChartProps bubbleChartProps;
	private DataLabelProps dataLabels;
	private List<DataLabelProps> seriesDataLabels = new ArrayList<DataLabelProps>();
	private HashMap<Integer, ShapeProps> pointShapes = new HashMap<Integer, ShapeProps>();

	
	public ChartProps(XmlElement2 node, ChartStyle chartStyle) {
		// The name is compared against unprefixed names such as "barChart"; an unrecognised name
		// creates no per-type props but still reads the shared settings.
		chartType = node.getName();
		if ("barChart".equals(chartType)) {
			barChartProps = new BarChartProps(node);
		} else if ("lineChart".equals(chartType) || "scatterChart".equals(chartType)) {
			lineChartProps = new LineChartProps(node);
		} else if ("areaChart".equals(chartType)) {
			areaChartProps = new GroupingProps(node);
		} else if ("pieChart".equals(chartType) || "doughnutChart".equals(chartType) || "pie3DChart".equals(chartType)) {
			pieChartProps = new PieChartProps(node, chartStyle);
		} else if ("bubbleChart".equals(chartType)) {
			bubbleChartProps = new BubbleChartProps(node);
		}
		XmlElement2 vc = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors");

        if (vc != null) {
			String val = vc.readAttribute("val");
			// Only "1", "on" and "true" turn color variation on; any other val keeps false, as
			// does a missing c:varyColors element.
			varyColors = "1".equals(val) || "on".equals(val) || "true".equals(val);
        }
		XmlElement2 dl = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls");
        if (dl != null)
			dataLabels = new DataLabelProps(dl, chartStyle);
		// One entry is added per series that has a c:dLbls; series without labels are skipped, so
		// list positions need not match series indexes.
		XmlNodeList sers = node.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (sers != null) {
			Iterator it = sers.iterator();
			while (it.hasNext()) {
				XmlElement2 serNode = (XmlElement2) it.next();
				seriesDataLabels.add(new DataLabelProps(serNode, chartStyle));
			}
		}

		XmlNodeList sps = node.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        readSeriesShapes(sps);
	}

    /**
     * Stores each series' shape properties under the integer in its c:idx val. A null list returns
     * at once, a series without c:spPr is skipped, and a later series with the same idx replaces
     * an earlier one.
     */
    private void readSeriesShapes(XmlNodeList nl) {
        if (nl == null)
            return;
        Iterator it = nl.iterator();
        while (it.hasNext()) {
            XmlElement2 ser = (XmlElement2) it.next();
            XmlElement2 spr = (XmlElement2) ser.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (spr == null)
                continue;
            ShapeProps sp = ShapeProps.createFromXml(spr.toXml(), ShapeProps.class);
            XmlElement2 idx = (XmlElement2) ser.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
            Integer i = Integer.parseInt(idx.readAttribute("val"));
            if (sp != null)
                pointShapes.put(i, sp);
        }
    }

    public String getChartType() {
		return chartType;
	}

	public boolean isVaryColors() {
		return varyColors;
	}

	public DataLabelProps getDataLabels() {
		return dataLabels;
	}

	public List<DataLabelProps> getSeriesDataLabels() {
		return seriesDataLabels;
	}

	/**
	 * Returns null when no series with that idx had shape properties.
	 */
	public ShapeProps getPointShape(int i) {
		return pointShapes.get(i);
	}

	public BarChartProps getBarChartProps() {
		return barChartProps;
	}

	public LineChartProps getLineChartProps() {
		return lineChartProps;
	}

	public GroupingProps getAreaChartProps() {
		return areaChartProps;
	}

	public PieChartProps getPieChartProps() {
		return pieChartProps;
	}

	public BubbleChartProps getBubbleChartProps() {
		return bubbleChartProps;
	}
}
