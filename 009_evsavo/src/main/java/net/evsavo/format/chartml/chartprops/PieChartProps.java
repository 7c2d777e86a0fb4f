/*
 * Reads pie, pie3D and doughnut chart settings from the chart-type element in the constructor. The
 * first slice angle and hole size come from direct children. Data labels, explosion and label
 * layout come from a c:ser path, so one series node supplies them for the whole chart. Shape
 * properties of series and of data points share one map keyed by c:idx, and getPointShapes returns
 * that same map object.
 */
package net.evsavo.format.chartml.chartprops;

import java.util.HashMap;
import java.util.Iterator;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.chartml.ChartStyle;
import net.evsavo.format.chartml.DataLabelProps;
import net.evsavo.format.chartml.LabelLayoutProperties;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class PieChartProps {

	private LabelLayoutProperties labelLayout;
	private DataLabelProps dataLabels;
	private double firstSliceAngle;
	private int explosion;
	private double holeSize;
	private HashMap<Integer, ShapeProps> pointShapes = new HashMap<Integer, ShapeProps>();

	public PieChartProps(XmlElement2 node, ChartStyle chartStyle) {
		// These labels come from a series, separate from the chart-wide c:dLbls that ChartProps
		// reads; dataLabels stays null when no series has them.
		XmlElement2 dl = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (dl != null) {
			dataLabels = new DataLabelProps(dl, chartStyle);
		}
        XmlElement2 fs = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:firstSliceAng");
        // A missing c:firstSliceAng means the first slice starts at angle 0; the val is parsed as
        // a double.
        if (fs == null)
            firstSliceAngle = 0;
        else
	        firstSliceAngle = Double.parseDouble(fs.readAttribute("val"));
		// Explosion is an integer read from a series, and it is 0 when no series has c:explosion.
		fs = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:explosion");
        if (fs == null)
            explosion = 0;
        else
	        explosion = Integer.parseInt(fs.readAttribute("val"));
		// The hole size val is parsed as an integer and widened to double, so "75" becomes 75.0;
		// without c:holeSize it is 50.0.
		fs = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:holeSize");
        if (fs == null)
            holeSize = 50.0;
        else
	        holeSize = Integer.parseInt(fs.readAttribute("val"));

        // Series shapes are read first and data point shapes second, into the same map keyed by
        // c:idx. A point with the same idx as a series therefore overwrites it, and swapping these
        // calls changes which one wins.
        XmlNodeList sps = node.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        readSeriesShapes(sps);
		sps = node.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dPt");
        readSeriesShapes(sps);

		// The same c:ser/c:dLbls path is read a second time, as label layout built from its
		// serialized XML; labelLayout stays null without it.
		XmlElement2 xe = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (xe != null) {
            labelLayout = LabelLayoutProperties.createFromXml(xe.toXml(), LabelLayoutProperties.class);
        }
    }

    /**
     * For a c:ser node the key is the series c:idx, and for a c:dPt node it is the point's own
     * c:idx. Nodes without c:spPr are skipped, and a null list returns at once.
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


	public static class PieChartExtras {
	}

    public HashMap<Integer, ShapeProps> getPointShapes() {
        return pointShapes;
    }

    public DataLabelProps getDataLabels() {
		return dataLabels;
	}

	public double getFirstSliceAngle() {
		return firstSliceAngle;
	}

	public int getExplosion() {
		return explosion;
	}

    public double getHoleSize() {
        return holeSize;
    }

	public LabelLayoutProperties getLabelLayout() {
		return labelLayout;
	}
}
