/*
 * Places the axes referenced by one or more chart groups in a c:plotArea into four slots:
 * horizontal bottom and top, vertical left and right. An implementation is built from the first
 * chart group, and each further group is passed to addChart(), which fills a slot opposite an
 * existing axis or logs a warning. IndDepAxProps pairs the axis named by a group's first c:axId
 * (IndAxProps) with the one named by its second (DepAxProps), and swaps their orientation for bar
 * charts with barDir "bar". ScatterAxProps treats the first id as x and the second as y.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * This is just a series of methods to handle the horizontal and vertical (x and y) axis of a graph,
 * when there are different ways of obtaining them (since different graphs have the info stored differently).
 */
public interface XYAxisSet {

    /**
     * A getter returns null for a side that has no axis. Which sides get filled depends on the
     * implementation and on each axis's position.
     */
    Axis getHorzAxTop();

    Axis getHorzAxBot();

    Axis getVertAxLeft();

    Axis getVertAxRight();

    /**
     * Add the xml for a chart to the list to process.
     *
     * @param ndPlotArea a c:plotArea element.
     * @param ndChart    the xml for a chart (e.g. c:areaChart, c:doughnutChart).
     */
    void addChart(XmlElement2 ndPlotArea, XmlElement2 ndChart);

    public static interface AxisProps {

        public Axis getAxis();
    }

    /**
     * isHorz() tells whether the axis runs horizontally; IndDepAxProps uses it to choose between
     * the top/bottom and the left/right slots.
     */
    public static interface XYAxisProps extends AxisProps {

        public boolean isHorz();
    }

    /**
     * Assume all charts define value as one axis, and the label as another
     */
    public static class IndDepAxProps implements XYAxisSet {
        /**
         * Props of the first chart group. The "2" fields hold axes accepted from a later group
         * through addChart().
         */
        private IndAxProps indAxProps;
        private IndAxProps indAx2Props;
        private DepAxProps depAxProps;
        private DepAxProps depAx2Props;

        /**
         * Slots that no chart group fills stay null.
         */
        private Axis horzAxBot;
        private Axis horzAxTop;
        private Axis vertAxLeft;
        private Axis vertAxRight;

        public IndDepAxProps(XmlElement2 ndPlotArea, XmlElement2 ndChart) {
            indAxProps = new IndAxProps(ndPlotArea, ndChart);
            depAxProps = new DepAxProps(ndPlotArea, ndChart);
            // Example: a line chart, or a c:barChart with barDir "col", keeps the first axis
            // horizontal. It lands at the bottom or top by its position and the second axis lands
            // left or right. barDir "bar" takes the else branch and swaps them. An axis not at the
            // bottom is placed at the top, and one not at the left is placed at the right.
            if (indAxProps.isHorz()) {
                if (indAxProps.isBottom())
                    horzAxBot = indAxProps.getAxis();
                else
                    horzAxTop = indAxProps.getAxis();
                if (depAxProps.isLeft())
                    vertAxLeft = depAxProps.getAxis();
                else
                    vertAxRight = depAxProps.getAxis();
            } else {
                if (depAxProps.isBottom())
                    horzAxBot = depAxProps.getAxis();
                else
                    horzAxTop = depAxProps.getAxis();
                if (indAxProps.isLeft())
                    vertAxLeft = indAxProps.getAxis();
                else
                    vertAxRight = indAxProps.getAxis();
            }
        }

        @Override
        public void addChart(XmlElement2 ndPlotArea, XmlElement2 ndChart) {
            // The added group is classified by the first group's orientation (indAxProps.isHorz),
            // not by its own barDir.
            IndAxProps addIndAxProps = new IndAxProps(ndPlotArea, ndChart);
            DepAxProps addDepAxProps = new DepAxProps(ndPlotArea, ndChart);
            if (indAxProps.isHorz) {
                // The new second axis is accepted only when it sits on the side opposite the first
                // group's second axis; otherwise the warning is logged and it is dropped.
                if (depAxProps.isLeft() && addDepAxProps.isRight()) {
                    vertAxRight = addDepAxProps.getAxis();
                    depAx2Props = addDepAxProps;
                } else if (depAxProps.isRight() && addDepAxProps.isLeft()) {
                    vertAxLeft = addDepAxProps.getAxis();
                    depAx2Props = addDepAxProps;
                } else
                    ChartML.log.warn("chartml contains more than one vertical axes on a side. ignoring additional axis.");

                // The added first axis can be placed opposite the first group's axis either by its
                // own position or by ChartXmlBuilder.getIndAxisSide() for this group.
                if (indAxProps.isBottom() && (addIndAxProps.isTop() || "top".equals(ChartXmlBuilder.getIndAxisSide(ndPlotArea, ndChart)))) {
                    horzAxTop = addIndAxProps.getAxis();
                    indAx2Props = addIndAxProps;
                } else if (indAxProps.isTop() && (addIndAxProps.isBottom() || "bottom".equals(ChartXmlBuilder.getIndAxisSide(ndPlotArea, ndChart)))) {
                    horzAxBot = addIndAxProps.getAxis();
                    indAx2Props = addIndAxProps;
                } else
                    ChartML.log.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
            } else {
                // In the swapped orientation, only the added group's second axis is placed, at the
                // top or bottom opposite the first. Its first axis is not assigned to any slot.
                if (depAxProps.isBottom() && addDepAxProps.isTop()) {
                    horzAxTop = addDepAxProps.getAxis();
                    depAx2Props = addDepAxProps;
                } else if (depAxProps.isTop() && addDepAxProps.isBottom()) {
                    horzAxBot = addDepAxProps.getAxis();
                    depAx2Props = addDepAxProps;
                } else
                    ChartML.log.warn("chartml contains more than one horizontal axes on a side. ignoring additional axis.");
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

    /**
     * To handle a chart with two value axes
     */
    public static class ScatterAxProps implements XYAxisSet {
        private Axis xAxisBot;
        private Axis xAxisTop;
        private Axis yAxisLeft;
        private Axis yAxisRight;

        /**
         * The first c:axId is taken as x and the second as y, and bar direction is not checked. An
         * x axis not at the bottom goes to the top, and a y axis not at the left goes to the
         * right.
         */
        public ScatterAxProps(XmlElement2 ndPlotArea, XmlElement2 ndChart) {
            XmlElement2 ndXAxId = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]"});
            String idXAx = ndXAxId.getAttribute("val");
            XmlElement2 ndXAx = (XmlElement2) ndPlotArea.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idXAx + "' and c:axPos]"});
            Axis xAx = new Axis(ndXAx, true);
            if (xAx.isBottom())
                xAxisBot = xAx;
            else
                xAxisTop = xAx;

            XmlElement2 ndYAxId = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]"});
            String idYAx = ndYAxId.getAttribute("val");
            XmlElement2 ndYAx = (XmlElement2) ndPlotArea.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idYAx + "' and c:axPos]"});
            Axis yAx = new Axis(ndYAx, true);
            if (yAx.isLeft())
                yAxisLeft = yAx;
            else
                yAxisRight = yAx;
        }

        @Override
        public void addChart(XmlElement2 ndPlotArea, XmlElement2 ndChart) {
            XmlElement2 ndXAxId = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]"});
            String idXAx = ndXAxId.getAttribute("val");
            XmlElement2 ndXAx = (XmlElement2) ndPlotArea.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idXAx + "' and c:axPos]"});
            Axis xAx = new Axis(ndXAx, true);
            // Unlike the constructor, a slot is filled only while it is still empty and the axis
            // position matches it exactly. An axis whose slot is taken is dropped after the
            // warning and Diagnostics.trap().
            if (xAxisBot == null && xAx.isBottom())
                xAxisBot = xAx;
            else if (xAxisTop == null && xAx.isTop())
                xAxisTop = xAx;
            else {
                ChartML.log.warn("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                Diagnostics.trap();
            }

            XmlElement2 ndYAxId = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]"});
            String idYAx = ndYAxId.getAttribute("val");
            XmlElement2 ndYAx = (XmlElement2) ndPlotArea.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idYAx + "' and c:axPos]"});
            Axis yAx = new Axis(ndYAx, true);
            // The y axis is handled independently of x, so a group can add its y axis even when
            // its x axis was dropped.
            if (yAxisLeft == null && yAx.isLeft())
                yAxisLeft = yAx;
            else if (yAxisRight == null && yAx.isRight())
                yAxisRight = yAx;
            else {
                ChartML.log.warn("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                Diagnostics.trap();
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

    public static class IndAxProps implements XYAxisProps {
        private boolean isHorz = true;    // assume horizontal unless barChart and barDir != "col"
        private Axis axis;

        public IndAxProps(XmlElement2 ndPlotArea, XmlElement2 ndChart) {
            // Only c:barChart has its direction read; for any other chart the field default holds.
            if ("barChart".equals(ndChart.getLocalName())) {
                XmlElement2 ndBarDir = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir"});
                String barDir = ndBarDir.getAttribute("val");
                isHorz = "col".equals(barDir);
            }
            // The group's first c:axId names this axis. It is looked up among the plot-area
            // children with the same c:axPos filter used by ScatterAxProps.
            XmlElement2 ndIndAxId = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]"});
            String idIndAx = ndIndAxId.getAttribute("val");
            XmlElement2 ndIndAx = (XmlElement2) ndPlotArea.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idIndAx + "' and c:axPos]"});
            // The second Axis argument is the negation of ChartXmlBuilder.isAxisSetChart(),
            // whereas DepAxProps and ScatterAxProps pass true.
            axis = new Axis(ndIndAx, !ChartXmlBuilder.isAxisSetChart(ndChart));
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

        public boolean isTop() {
            return axis.isTop();
        }

        @Override
        public Axis getAxis() {
            return axis;
        }
    }

    public static class DepAxProps implements XYAxisProps {
        private boolean isHorz = false;    // assume  vertical unless barChart and barDir == "bar"
        private Axis axis;


        public DepAxProps(XmlElement2 ndPlotArea, XmlElement2 ndChart) {
            if ("barChart".equals(ndChart.getLocalName())) {
                XmlElement2 ndBarDir = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir"});
                String barDir = ndBarDir.getAttribute("val");
                // Example: barDir "bar" makes this axis horizontal while IndAxProps makes its
                // partner vertical; barDir "col" gives the reverse.
                isHorz = "bar".equals(barDir);
            }
            // The group's second c:axId names this axis. The lookup is the same as in IndAxProps
            // apart from the index.
            XmlElement2 ndDepAxId = (XmlElement2) ndChart.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]"});
            String idDepAx = ndDepAxId.getAttribute("val");
            XmlElement2 ndDepAx = (XmlElement2) ndPlotArea.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idDepAx + "' and c:axPos]"});
            axis = new Axis(ndDepAx, true);
        }

        @Override
        public boolean isHorz() {
            return isHorz;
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

        @Override
        public Axis getAxis() {
            return axis;
        }


    }

    /**
     * Holds the rich text of a c:title. body stays null when the title has no c:tx/c:rich path.
     */
    public class AxisTitle {
        private RichTextBody body;

        public AxisTitle(XmlElement2 ndTitle) {
            XmlElement2 ndRich = (XmlElement2) ndTitle.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich"});
            if (ndRich != null)
                body = RichTextBody.createFromXml(ndRich.getXml(), RichTextBody.class);
        }

        public RichTextBody getTextBody() {
            return body;
        }
    }

}
