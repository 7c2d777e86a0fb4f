/*
 * Collects the rendering properties of one OOXML chart-type element: a type-specific properties
 * object, the vary-colors flag, chart-level and per-series data labels, and per-series shape
 * properties keyed by series index. Everything is read once in the constructor and exposed through
 * getters; the fields for types that were not matched stay null.
 */
package net.evsavo.chart.chartml.props;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.LabelProps;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TextBody;
import net.evsavo.format.drawingml.shape.ShapeProps;

public class ChartProps {

    public static final int DEFAULT_VALUE = 45;

    private String chartType;

    /**
     * if true, each point over the charts colors should vary
     */
    private boolean varyColors = false;

    private BarChartProps barProps;
    private LineChartProps lineProps;
    private AreaChartProps areaProps;
    private PieChartProps pieProps;
    private BubbleChartProps bubbleProps;

    //dLbl-like props
    private LabelProps dataLabels;
    private List<LabelProps> dataLabelOverrides = new ArrayList<>();

    //spPr entry
    private HashMap<Integer, ShapeProps> seriesShapeProps = new HashMap<>();

    public ChartProps(TextBody ndChart, ChartStyle style) {
        // The element's local name picks which type-specific object is built. Exactly one of the
        // five is set for a recognized type, and scatter charts share LineChartProps with line
        // charts. Other names, for example radarChart, leave all five null.
        chartType = ndChart.getLocalName();
        if ("barChart".equals(chartType)) {
            barProps = new BarChartProps(ndChart);
        }
        else if ("lineChart".equals(chartType) || "scatterChart".equals(chartType)) {
            lineProps = new LineChartProps(ndChart);
        }
        else if ("areaChart".equals(chartType)) {
            areaProps = new AreaChartProps(ndChart);
        }
        else if ("pieChart".equals(chartType) ||
                "doughnutChart".equals(chartType) || "pie3DChart".equals(chartType)) {
            pieProps = new PieChartProps(ndChart, style);
        }
        else if ("bubbleChart".equals(chartType)) {
            bubbleProps = new BubbleChartProps(ndChart);
        }

        TextBody ndVaryColors = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors");
        if (ndVaryColors != null)
        {
            String varyColorsVal = ndVaryColors.getAttribute("val");
            // Only "1", "on" or "true" count as on; any other value, such as "0" or "false", turns
            // the flag off, and a missing element keeps the default false.
            varyColors= "1".equals(varyColorsVal) || "on".equals(varyColorsVal) || "true".equals(varyColorsVal);
        }
        TextBody ndDlbls = (TextBody)ndChart.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:dLbls");
        if (ndDlbls != null) {
            dataLabels = new LabelProps(ndDlbls, style);
        }
        //series may override the data labels with their own c:dLbls
        NodeList ndlsDLblOverrides = ndChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser/c:dLbls");
        if (ndlsDLblOverrides != null) {
            Iterator<TextBody> itNd = ndlsDLblOverrides.iterator();
            while (itNd.hasNext()) {
                TextBody nd = itNd.next();
                dataLabelOverrides.add(new LabelProps(nd, style));
            }
        }
        NodeList seriesElements = ndChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        loadSeriesShapes(seriesElements);
    }

    /**
     * Series without c:spPr are skipped. The map key is the c:idx value parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException, and a repeated idx
     * keeps the shape of the last such series.
     */
    private void loadSeriesShapes(NodeList seriesElements) {
        if (seriesElements == null) {
            return;
        }
        Iterator<TextBody> itDPt = seriesElements.iterator();
        while (itDPt.hasNext()) {
            TextBody seriesElementOn = itDPt.next();
            //c:spPr specifies the shape properties of the series itself
            TextBody shapeElement = (TextBody)seriesElementOn.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:spPr");
            if (shapeElement == null) {
                continue;
            }
            ShapeProps shapeProps = ShapeProps.createFromXml(shapeElement.getXml(), ShapeProps.class);
            TextBody seriesIdElement = (TextBody)seriesElementOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
            Integer seriesId = Integer.parseInt(seriesIdElement.getAttribute("val"));
            if (shapeProps != null) {
                seriesShapeProps.put(seriesId, shapeProps);
            }
        }
    }

    public String getChartType() {
        return chartType;
    }

    public boolean isVaryColors() {
        return varyColors;
    }

    public LabelProps getDataLabels() {
        return dataLabels;
    }

    public List<LabelProps> getDataLabelOverrides() {
        return dataLabelOverrides;
    }

    /**
     * Returns null for a series index that has no stored shape properties.
     */
    public ShapeProps getSeriesShapeProps(int seriesIndex) {
        return seriesShapeProps.get(seriesIndex);
    }

    public BarChartProps getBarProps() {
        return barProps;
    }

    public LineChartProps getLineProps() {
        return lineProps;
    }

    public AreaChartProps getAreaProps() {
        return areaProps;
    }

    public PieChartProps getPieProps() {
        return pieProps;
    }

    public BubbleChartProps getBubbleProps() {
        return bubbleProps;
    }
}
