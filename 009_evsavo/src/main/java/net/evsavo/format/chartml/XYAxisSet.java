/*
 * Sorts the axes of an XY chart into four slots: bottom and top horizontal, left and right
 * vertical. A chart-type element names its axes by c:axId, first then second, and each id is
 * matched to the axis element under the given node that carries the same id and a c:axPos child.
 * ScatterAxProps treats the first axis as x and the second as y. IndDepAxProps treats the first as
 * the independent axis and the second as the dependent one, with the bar direction deciding which
 * is horizontal. Each constructor places the first chart's axes, and each later addChart call adds
 * a further chart type's axes, logging a warning for an axis it cannot place.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartXml;
import net.evsavo.format.drawingml.text.RichTextBody;

public interface XYAxisSet {
    void addChart(XmlNode chartSeries, XmlNode chart);
    Axis getHorzAxBot();
    Axis getHorzAxTop();
    Axis getVertAxLeft();
    Axis getVertAxRight();

    interface AxisProps {
        Axis getAxis();
    }

    interface XYAxisProps extends AxisProps {
        boolean isHorz();
    }

    /**
     * Independent axis, taken from the chart type's first c:axId. It is horizontal unless the
     * chart is a bar chart whose barDir is not "col".
     */
    class IndAxProps implements XYAxisProps {
        private boolean isHorz = true;
        private Axis axis;

        public IndAxProps(XmlNode node, XmlNode chartType) {
            if ("barChart".equals(chartType.getName())) {
                XmlNode barDir = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                isHorz = "col".equals(((XmlElement2) barDir).getAttributeValue("val"));
            }
            XmlNode axId = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String val = ((XmlElement2) axId).getAttributeValue("val");
            // The XPath selects any child of node that has a c:axId whose val equals the id and
            // also has c:axPos. For example, id 111 finds the catAx holding axId 111 and axPos b.
            XmlNode axVal = node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + val + "' and c:axPos]");

            axis = new Axis((XmlElement2) axVal);
        }

        @Override
        public boolean isHorz() {
            return isHorz;
        }

        public boolean isLeft() {
            return axis.isLeft();
        }

        public boolean isBottom() {
            return axis.isBottom();
        }

        @Override
        public Axis getAxis() {
            return axis;
        }

        public boolean isTop() {
            return axis.isTop();
        }
    }

    /**
     * Dependent axis, taken from the second c:axId. It is vertical except in a bar chart whose
     * barDir is "bar". So the two props report opposite orientations for every chart type other
     * than bar charts, and for bar charts whose barDir is "col" or "bar".
     */
    class DepAxProps implements XYAxisProps {
        private boolean isHorz = false;
        private Axis axis;

        public DepAxProps(XmlNode node, XmlNode chartType) {
            if ("barChart".equals(chartType.getName())) {
                XmlNode barDir = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                isHorz = "bar".equals(((XmlElement2) barDir).getAttributeValue("val"));
            }

            XmlNode axId = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String val = ((XmlElement2) axId).getAttributeValue("val");
            XmlNode axVal = node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + val + "' and c:axPos]");

            axis = new Axis((XmlElement2) axVal);
        }

        @Override
        public boolean isHorz() {
            return isHorz;
        }

        @Override
        public Axis getAxis() {
            return axis;
        }

        public boolean isLeft() {
            return axis.isLeft();
        }

        public boolean isRight() {
            return axis.isRight();
        }

        public boolean isBottom() {
            return axis.isBottom();
        }

        public boolean isTop() {
            return axis.isTop();
        }
    }

    /**
     * Title of an axis, read from c:tx/c:rich under the given node into a RichTextBody. Without
     * rich text the body stays null.
     */
    class AxisTitle {
        private RichTextBody body;

        public AxisTitle(XmlNode nd) {
            XmlNode txRich = nd.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
            if (txRich != null)
                body = RichTextBody.createFromXml(txRich.getXml(), RichTextBody.class);
        }

        public RichTextBody getTextBody() {
            return body;
        }
    }

    /**
     * Axes of a scatter chart, where both axes hold values. The first c:axId is the x axis and
     * goes to a horizontal slot; the second is the y axis and goes to a vertical slot.
     */
    class ScatterAxProps implements XYAxisSet {
        private Axis xAxisTop, xAxisBot, yAxisLeft, yAxisRight;

        public ScatterAxProps(XmlNode node, XmlNode chartType) {
            XmlNode xAxisId = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String xVal = ((XmlElement2) xAxisId).getAttributeValue("val");
            XmlNode xAxisNode = node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + xVal + "' and c:axPos]");

            Axis xAxis = new Axis((XmlElement2) xAxisNode);
            // An x axis that does not report bottom is placed on top whatever its side. Likewise,
            // a y axis that does not report left is placed on the right.
            if (xAxis.isBottom())
                xAxisBot = xAxis;
            else xAxisTop = xAxis;

            XmlNode yAxisId = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String yVal = ((XmlElement2) yAxisId).getAttributeValue("val");
            XmlNode yAxisNode = node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yVal + "' and c:axPos]");

            Axis yAxis = new Axis((XmlElement2) yAxisNode);
            if (yAxis.isLeft())
                yAxisLeft = yAxis;
            else yAxisRight = yAxis;
        }

        @Override
        public void addChart(XmlNode chartSeries, XmlNode chartType) {
            XmlNode xAxisId = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String xVal = ((XmlElement2) xAxisId).getAttributeValue("val");
            XmlNode xAxisNode = chartSeries.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + xVal + "' and c:axPos]");

            Axis xAxis = new Axis((XmlElement2) xAxisNode);
            // A slot is filled only while it is empty and only by an axis on that side. Example: a
            // first chart with x at the bottom and a second with x at the top fills the top slot,
            // while a third with x at the bottom is logged, after which Diagnostics.throwIfDebug
            // is called.
            if (xAxisBot == null && xAxis.isBottom())
                xAxisBot = xAxis;
            else if (xAxisTop == null && xAxis.isTop())
                xAxisTop = xAxis;
            else {
                ChartML.log.warn("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                Diagnostics.throwIfDebug();
            }

            XmlNode yAxisId = chartType.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String yVal = ((XmlElement2) yAxisId).getAttributeValue("val");
            XmlNode yAxisNode = chartSeries.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + yVal + "' and c:axPos]");

            Axis yAxis = new Axis((XmlElement2) yAxisNode);
            if (yAxisLeft == null && yAxis.isLeft())
                yAxisLeft = yAxis;
            else if (yAxisRight == null && yAxis.isRight())
                yAxisRight = yAxis;
            else {
                ChartML.log.warn("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                Diagnostics.throwIfDebug();
            }
        }

        @Override
        public Axis getHorzAxBot() {
            return xAxisBot;
        }

        @Override
        public Axis getHorzAxTop() {
            return xAxisTop;
        }

        @Override
        public Axis getVertAxLeft() {
            return yAxisLeft;
        }

        @Override
        public Axis getVertAxRight() {
            return yAxisRight;
        }
    }

    /**
     * Axes of a category-style chart: one independent and one dependent axis, plus possibly a
     * second of each from a later chart type. The props behind each placed axis are kept alongside
     * the four slots.
     */
    class IndDepAxProps implements XYAxisSet {
        private IndAxProps indAxProps;
        private IndAxProps indAx2Props;
        private DepAxProps depAxProps;
        private DepAxProps depAx2Props;

        private Axis horzAxBot, horzAxTop, vertAxLeft, vertAxRight;

        public IndDepAxProps(XmlNode node, XmlNode chartType) {
            indAxProps = new IndAxProps(node, chartType);
            depAxProps = new DepAxProps(node, chartType);

            // Example: a bar chart with barDir "col", its category axis at b and its value axis at
            // l, gives horzAxBot the category axis and vertAxLeft the value axis. With barDir
            // "bar", the dependent axis fills a horizontal slot and the independent one a vertical
            // slot.
            if (indAxProps.isHorz()) {
                if (indAxProps.isBottom())
                    horzAxBot = indAxProps.getAxis();
                else horzAxTop = indAxProps.getAxis();
                if (depAxProps.isLeft())
                    vertAxLeft = depAxProps.getAxis();
                else vertAxRight = depAxProps.getAxis();
            } else {
                if (depAxProps.isBottom())
                    horzAxBot = depAxProps.getAxis();
                else horzAxTop = depAxProps.getAxis();
                if (indAxProps.isLeft())
                    vertAxLeft = indAxProps.getAxis();
                else vertAxRight = indAxProps.getAxis();
            }
        }

        @Override
        public void addChart(XmlNode chartSeries, XmlNode chartType) {
            IndAxProps otherIndAxProps = new IndAxProps(chartSeries, chartType);
            DepAxProps otherDepAxProps = new DepAxProps(chartSeries, chartType);
            // The branch follows the first chart's orientation. Every test compares the new axes
            // with the first chart's props, not with slots filled by earlier calls, so a later
            // call can replace a second axis that an earlier call set.
            if(indAxProps.isHorz == true) {
                // horizontal category axis: add a second vertical value axis
                if (depAxProps.isLeft() && otherDepAxProps.isRight()) {
                    // The second value axis is accepted only on the side opposite the first. One
                    // on the same side, or on neither side, falls through to the warning and is
                    // dropped.
                    vertAxRight = otherDepAxProps.getAxis();
                    depAx2Props = otherDepAxProps;
                } else if (depAxProps.isRight() && otherDepAxProps.isLeft()){
                    vertAxLeft = otherDepAxProps.getAxis();
                    depAx2Props = otherDepAxProps;
                }else {
                    ChartML.log.warn("chartml contains more than one vertical axes on a side. ignoring additional axis.");
                }

                // A second category axis goes to the top when the first sits at the bottom and
                // either the new axis reports top or ChartXml.categoryAxisSide returns "top" for
                // this chart. Example: first at b, new at b, side "top" still places it on top.
                if(indAxProps.isBottom() && (otherIndAxProps.isTop() || "top".equals(ChartXml.categoryAxisSide((XmlElement2) chartSeries, (XmlElement2) chartType)))) {
                    horzAxTop = otherIndAxProps.getAxis();
                    indAx2Props = otherIndAxProps;
                } else if (indAxProps.isTop() && (otherIndAxProps.isBottom() || "bottom".equals(ChartXml.categoryAxisSide((XmlElement2) chartSeries, (XmlElement2) chartType)))){
                    horzAxBot = otherIndAxProps.getAxis();
                    indAx2Props = otherIndAxProps;
                } else {
                    ChartML.log.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
                }

            } else {
                // vertical category axis (horizontal bars): add a second horizontal value axis
                if (depAxProps.isBottom() && otherDepAxProps.isTop()){
                    // With a vertical category axis, only a second value axis is placed, at the
                    // top or bottom opposite the first. The new chart's category axis is not
                    // stored.
                    horzAxTop = otherDepAxProps.getAxis();
                    depAx2Props = otherDepAxProps;
                } else if (depAxProps.isTop() && otherDepAxProps.isBottom()) {
                    horzAxBot = otherDepAxProps.getAxis();
                    depAx2Props = otherDepAxProps;
                } else {
                    ChartML.log.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
                }
            }
        }

        @Override
        public Axis getHorzAxBot() {
            return horzAxBot;
        }

        @Override
        public Axis getHorzAxTop() {
            return horzAxTop;
        }

        @Override
        public Axis getVertAxLeft() {
            return vertAxLeft;
        }

        @Override
        public Axis getVertAxRight() {
            return vertAxRight;
        }
    }
}
