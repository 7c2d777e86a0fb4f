/*
 * Reads OOXML chart XML and decides which axis element sits on each side of the plot area. The
 * four side getters expose the result. A layout is built from one chart element (such as
 * c:barChart) and its plot area; addAxes can then be called with further chart elements of the
 * same plot area to fill sides that are still empty or held by a hidden axis. Axes are found by
 * taking c:axId[1] (independent or x) and c:axId[2] (dependent or y) of the chart element and
 * selecting the plot-area child that carries that id and a c:axPos. ScatterAxes places axes by
 * their own position only, while ChartAxes also uses the bar direction from IndAxProps and
 * DepAxisProps; AxisTitle separately builds the rich text of an axis title.
 */
package net.evsavo.chart.chartml;

import net.evsavo.chart.ChartUtils;
import net.evsavo.env.Assertions;
import net.evsavo.env.xml.TextBody;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * Assigns the axes of a chart to the bottom, top, left and right side of the plot area
 */
public interface AxisLayout {

    /**
     * Places the axes of a further chart element that shares this plot area; an axis that finds no
     * free or replaceable side is dropped with a warning.
     */
    public void addAxes(TextBody ndPlotArea, TextBody ndChart);

    /**
     * Each side getter returns null when no axis was assigned to that side.
     */
    public AxisProps getBottomAxis();

    public AxisProps getTopAxis();

    public AxisProps getLeftAxis();

    public AxisProps getRightAxis();


    interface HasAxis {
        public AxisProps getAxis();
    }

    /**
     * Pairs an axis with the bar direction of its chart, so a layout can tell whether the
     * independent axis runs horizontally.
     */
    interface AxisOrientation extends HasAxis {
        public boolean isBarDirection();
    }

    /**
     * Layout for scatter charts, where each of the two axes is placed purely by the position it
     * reports.
     */
    public class ScatterAxes implements AxisLayout {
        private AxisProps bottomAxis;
        private AxisProps topAxis;
        private AxisProps leftAxis;
        private AxisProps rightAxis;
        /**
         * Placement here is binary: an x axis not at the bottom goes to the top, and a y axis not
         * at the left goes to the right, so a constructed layout fills exactly two sides.
         */
        public ScatterAxes(TextBody ndPlotArea, TextBody ndChart) {
            TextBody ndXAxId = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String idXAx = ndXAxId.getAttribute("val");
            // Selects the plot-area child whose c:axId matches the id read above and that has a
            // c:axPos; the result is used without a null check, so the chart's first axis id must
            // match such an element.
            TextBody ndXAx = (TextBody)ndPlotArea.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idXAx + "' and c:axPos]");
            AxisProps xAx = new AxisProps(ndXAx,true);
            if (xAx.isBottom()) {
                bottomAxis = xAx;
            } else {
                topAxis = xAx;
            }
            //get a hold of the y axis of the chart
            TextBody ndYAxId = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idYAx = ndYAxId.getAttribute("val");
            TextBody ndYAx = (TextBody)ndPlotArea.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idYAx + "' and c:axPos]");
            AxisProps yAx = new AxisProps(ndYAx,true);
            if (yAx.isLeft()) {
                leftAxis = yAx;
            } else {
                rightAxis = yAx;
            }
        }

        @Override
        public void addAxes(TextBody ndPlotArea, TextBody ndChart) {
            TextBody ndXAxId = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String idXAx = ndXAxId.getAttribute("val");
            TextBody ndXAx = (TextBody)ndPlotArea.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idXAx + "' and c:axPos]");
            AxisProps xAx = new AxisProps(ndXAx,true);
            if (bottomAxis == null && xAx.isBottom()) {
                bottomAxis = xAx;
            } else if (topAxis == null && xAx.isTop()) {
                topAxis = xAx;
            } else {
                ChartMl.LOG.warn("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                Assertions.trap();
            }
            TextBody ndYAxId = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idYAx = ndYAxId.getAttribute("val");
            TextBody ndYAx = (TextBody)ndPlotArea.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idYAx + "' and c:axPos]");
            AxisProps yAx = new AxisProps(ndYAx,true);
            if (leftAxis == null && yAx.isLeft()) {
                leftAxis = yAx;
            } else if (rightAxis == null && yAx.isRight()) {
                rightAxis = yAx;
            } else {
                ChartMl.LOG.warn("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                Assertions.trap();
            }
        }

        @Override
        public AxisProps getBottomAxis() {
            return bottomAxis;
        }

        @Override
        public AxisProps getTopAxis() {
            return topAxis;
        }

        @Override
        public AxisProps getLeftAxis() {
            return leftAxis;
        }

        @Override
        public AxisProps getRightAxis() {
            return rightAxis;
        }
    }

    /**
     * Layout for charts with an independent and a dependent axis, where the bar direction decides
     * which of the two runs horizontally.
     */
    public class ChartAxes implements AxisLayout {
        private AxisProps bottomAxis;
        private AxisProps topAxis;
        private AxisProps leftAxis;
        private AxisProps rightAxis;

        public ChartAxes(TextBody ndPlotArea, TextBody ndChart) {
            IndAxProps indAxProps = new IndAxProps(ndPlotArea, ndChart);
            DepAxisProps depAxProps = new DepAxisProps(ndPlotArea, ndChart);
            // For a column chart or any non-bar chart, the independent axis is horizontal: it
            // takes bottom or top and the dependent axis takes left or right. For a bar chart with
            // any barDir other than "col" the roles swap. For example, with barDir "bar", a
            // dependent axis reporting bottom and an independent axis reporting left give
            // bottomAxis = dependent and leftAxis = independent.
            if (indAxProps.isBarDirection()) {
                if (indAxProps.isBottom()) {
                    bottomAxis = indAxProps.getAxis();
                } else {
                    topAxis = indAxProps.getAxis();
                }
                if (depAxProps.isLeft()) {
                    leftAxis = depAxProps.getAxis();
                } else {
                    rightAxis = depAxProps.getAxis();
                }
            } else {
                if (depAxProps.isBottom()) {
                    bottomAxis = depAxProps.getAxis();
                } else {
                    topAxis = depAxProps.getAxis();
                }
                if (indAxProps.isLeft()) {
                    leftAxis = indAxProps.getAxis();
                } else {
                    rightAxis = indAxProps.getAxis();
                }
            }
        }

        @Override
        public void addAxes(TextBody ndPlotArea, TextBody ndChart) {
            IndAxProps addIndAxProps = new IndAxProps(ndPlotArea, ndChart);
            DepAxisProps addDepAxProps = new DepAxisProps(ndPlotArea, ndChart);
            // Branches on the added chart's own bar direction, not on that of the chart that built
            // this layout.
            if (addIndAxProps.columnBars) {
                //vertical axes can only be left (bottom, top) or right (top, bottom)
                if (addDepAxProps.isRight()) {
                    if (rightAxis == null) {
                        Assertions.trap();
                        rightAxis = addDepAxProps.getAxis();
                    } else if (addDepAxProps.getAxis().isHidden()) {
                        Assertions.trap();
                        //this is just careful to not override a replace-able, ie. invisible axis
                    } else if (rightAxis.isHidden()) {
                        Assertions.trap();
                        rightAxis = addDepAxProps.getAxis();
                    } else {
                        Assertions.trap();
                        ChartMl.LOG.warn("chartml contains more than one vertical axes on the right. ignoring additional axis.");
                    }
                } else {
                    if (leftAxis == null) {
                        leftAxis = addDepAxProps.getAxis();
                    } else if (addDepAxProps.getAxis().isHidden()) {
                        Assertions.trap();
                        //this is just careful to not override a replace-able, ie. invisible axis
                    } else if (leftAxis.isHidden()) {
                        Assertions.trap();
                        leftAxis = addDepAxProps.getAxis();
                    } else {
                        ChartMl.LOG.warn("chartml contains more than one vertical axes on the left. ignoring additional axis.");
                    }
                }
                //horizontal axes can only be top or bottom
                if (addIndAxProps.isBottom()) {
                    if (bottomAxis == null) {
                        Assertions.trap();
                        bottomAxis = addIndAxProps.getAxis();
                    } else if (addIndAxProps.getAxis().isHidden()) {
                        //this is just careful to not override a replace-able, ie. invisible axis
                    } else if (bottomAxis.isHidden()) {
                        bottomAxis = addIndAxProps.getAxis();
                    } else if ((topAxis == null || topAxis.isHidden()) && "top".equals(ChartUtils.getAxisPosition(ndPlotArea, ndChart))) {
                        //top axis is in there merely as a placeholder, we can override
                        Assertions.trap();
                        topAxis = addIndAxProps.getAxis();
                    } else {
                        ChartMl.LOG.warn("chartml contains more than one horizontal axes on the bottom. ignoring additional axis.");
                    }
                } else {
                    if (topAxis == null) {
                        Assertions.trap();
                        topAxis = addIndAxProps.getAxis();
                    } else if (addIndAxProps.getAxis().isHidden()) {
                        //this is just careful to not override a replace-able, ie. invisible axis
                    } else if (topAxis.isHidden()) {
                        Assertions.trap();
                        topAxis = addIndAxProps.getAxis();
                    } else if ((bottomAxis == null || bottomAxis.isHidden()) && "bottom".equals(ChartUtils.getAxisPosition(ndPlotArea, ndChart))) {
                        Assertions.trap();
                        //bottom axis is in there merely as a placeholder, we can override
                        bottomAxis = addIndAxProps.getAxis();
                    } else {
                        Assertions.trap();
                        ChartMl.LOG.warn("chartml contains more than one horizontal axes on the top. ignoring additional axis.");
                    }
                }
            } else {
                //horizontal axes can only be top or bottom
                if (addDepAxProps.isTop()) {
                    if (topAxis == null) {
                        Assertions.trap();
                        topAxis = addDepAxProps.getAxis();
                    } else if (addDepAxProps.getAxis().isHidden()) {
                        Assertions.trap();
                        //this is just careful to not override a replace-able, ie. invisible axis
                    } else if (topAxis.isHidden()) {
                        Assertions.trap();
                        topAxis = addDepAxProps.getAxis();
                    } else {
                        Assertions.trap();
                        ChartMl.LOG.warn("chartml contains more than one horizontal axes on the top. ignoring additional axis.");
                    }
                } else {
                    if (bottomAxis == null) {
                        Assertions.trap();
                        bottomAxis = addDepAxProps.getAxis();
                    } else if (addDepAxProps.getAxis().isHidden()) {
                        Assertions.trap();
                        //this is just careful to not override a replace-able, ie. invisible axis
                    } else if (bottomAxis.isHidden()) {
                        Assertions.trap();
                        bottomAxis = addDepAxProps.getAxis();
                    } else {
                        Assertions.trap();
                        ChartMl.LOG.warn("chartml contains more than one horizontal axes on the bottom. ignoring additional axis.");
                    }
                }
            }
        }

        @Override
        public AxisProps getBottomAxis() {
            return bottomAxis;
        }

        @Override
        public AxisProps getTopAxis() {
            return topAxis;
        }

        @Override
        public AxisProps getLeftAxis() {
            return leftAxis;
        }

        @Override
        public AxisProps getRightAxis() {
            return rightAxis;
        }
    }

    /**
     * Independent (first-id) axis of a chart element, together with whether it runs horizontally.
     */
    public class IndAxProps implements AxisOrientation {
        /** Set to true iff the indedependent axis is horizontal */
        private boolean columnBars= true;
        private AxisProps axis;
        public IndAxProps(TextBody ndPlotArea, TextBody ndChart) {
            //first we find out whether it is column- or bar-chart.
            //c:barDir inside the c:barChart tells whether such a generic bar chart is a
            //column- or bar-chart (val = col/bar).
            if ("barChart".equals(ndChart.getLocalName())) {
                TextBody ndBarDir = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                String barDir = ndBarDir.getAttribute("val");
                // Only a bar chart can turn the flag false, and any barDir value other than "col"
                // does so; every other chart type keeps the default true. A c:barChart is expected
                // to contain c:barDir, since that node is used without a null check.
                columnBars = "col".equals(barDir);
            }
            //get a hold of the independent axis of the chart
            //in OOXML c:axId is used (namespace!) to refer to Axes
            TextBody ndIndAxId = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String idIndAx = ndIndAxId.getAttribute("val");
            TextBody ndIndAx = (TextBody)ndPlotArea.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idIndAx + "' and c:axPos]");
            // The second AxisProps argument is true only when ChartUtils finds no category axis
            // for this chart; DepAxisProps and the scatter layout always pass true.
            axis = new AxisProps(ndIndAx,!ChartUtils.hasCategoryAxis(ndChart));
        }
        @Override
        public boolean isBarDirection() {
            return columnBars;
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
        public AxisProps getAxis() {
            return axis;
        }
    }


    /**
     * Dependent (second-id) axis of a chart element. Its isBarDirection is true only for a bar
     * chart whose barDir is "bar". For non-bar charts and for barDir "col" or "bar", it is the
     * negation of IndAxProps.isBarDirection.
     */
    class DepAxisProps implements AxisOrientation {
        private boolean horizontalBars = false;
        private AxisProps axis;
        public DepAxisProps(TextBody ndPlotArea, TextBody ndChart) {
            if ("barChart".equals(ndChart.getLocalName())) {
                TextBody ndBarDir = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                String barDir = ndBarDir.getAttribute("val");
                horizontalBars = "bar".equals(barDir);
            }
            //get a hold of the dependent axis of the chart
            TextBody ndDepAxId = (TextBody)ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idDepAx = ndDepAxId.getAttribute("val");
            TextBody ndDepAx = (TextBody)ndPlotArea.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idDepAx + "' and c:axPos]");
            axis = new AxisProps(ndDepAx,true);
        }
        @Override
        public boolean isBarDirection() {
            return horizontalBars;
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
        public AxisProps getAxis() {
            return axis;
        }
    }

    /**
     * Holds the rich text of an axis title, read from the given title node.
     */
    public class AxisTitle {
        private RichTextBody title;
        public AxisTitle(TextBody ndTitle) {
            TextBody ndRich = (TextBody)ndTitle.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
            // When the title has no c:tx/c:rich, a default body reading "Axis Title" at 10 pt is
            // built instead, so the title field is always assigned.
            if (ndRich != null) {
                title = RichTextBody.createFromXml(ndRich.getXml(),RichTextBody.class);
            } else {
                TextRunProperties titleProps = new TextRunProperties();
                titleProps.setFontSizePts(10d);
                title = RichTextBody.createBodyWithText("Axis Title", titleProps);
            }
        }

        public RichTextBody getTitle() {
            return title;
        }
    }
}
