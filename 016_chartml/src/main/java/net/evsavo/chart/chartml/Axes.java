/*
 * Builds the four side slots (bottom, top, left, right) of a chart from ChartML plot-area XML by
 * reading each chart group's axis ids and locating the matching axis elements. Each c:axId value
 * of a chart group is resolved against the plot area to the child that carries both that c:axId
 * and a c:axPos, and the result is wrapped in the package-level AxisProps class. ScatterAxes makes
 * the first axis horizontal and the second vertical, while ChartAxes uses the bar direction to
 * decide which of the independent and dependent axes is horizontal. The constructor places the
 * first chart group, and addAxes merges each further group into the slots already filled, so
 * construction must come first. AxisTitle separately turns a title element into a rich text body.
 */
package net.evsavo.chart.chartml;

import net.evsavo.chart.ChartUtils;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;

/**
 * Axis configuration of the chart.
 */
public interface Axes {
    /**
     * Merges the axes referenced by a further chart group ndChart into the slots filled by the
     * constructor, resolving its axis ids against ndPlotArea.
     */
    void addAxes(XmlNode ndPlotArea, XmlNode ndChart);
    /**
     * In both implementations here, each side getter returns null when no axis was assigned to
     * that side.
     */
    net.evsavo.chart.chartml.AxisProps getBottomAxis();

    net.evsavo.chart.chartml.AxisProps getTopAxis();

    net.evsavo.chart.chartml.AxisProps getLeftAxis();

    net.evsavo.chart.chartml.AxisProps getRightAxis();

    /**
     * Pairs a resolved axis with the orientation flag of the chart group it was read from.
     */
    public interface AxisProps extends AxisSource{
        boolean isBarDirection();
    }

    public interface AxisSource{
        /**
         * The fully qualified name reaches the package-level AxisProps class, which the nested
         * AxisProps interface would otherwise shadow inside Axes.
         */
        net.evsavo.chart.chartml.AxisProps getAxis();
    }

    /**
     * Resolves the first axis id of a chart group; columnDirection stays true for every chart
     * other than barChart, so only a barChart whose barDir is not "col" reports false.
     */
    public class IndependentAxisProps implements AxisProps {
        private boolean columnDirection=true;
        private net.evsavo.chart.chartml.AxisProps axis;
        public IndependentAxisProps(XmlNode ndPlotArea, XmlNode ndChart){
            // Its negation is passed as the second AxisProps argument, unlike DependentAxisProps,
            // which always passes true.
            boolean rotatedAxes = ChartUtils.isRotated(ndChart);
            {
                if("barChart".equals(ndChart.getName())){
                    // A barChart element is assumed to carry c:barDir; its val decides the flag,
                    // so "col" gives true and "bar" gives false.
                    XmlElement ndBarDir=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                    String barDir=ndBarDir.getAttribute("val");
                    columnDirection="col".equals(barDir);
                }

                // XPath positions are 1-based, so c:axId[1] is the first id listed in the chart
                // group.
                XmlElement ndIndAxId=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
                String idIndAx=ndIndAxId.getAttribute("val");
                XmlElement ndIndAx=(XmlElement) ndPlotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idIndAx + "' and c:axPos]");
                axis=new net.evsavo.chart.chartml.AxisProps(ndIndAx, !rotatedAxes, null);
            }
        }

        @Override
        public boolean isBarDirection(){
            return columnDirection;
        }
        /**
         * The position checks delegate to the wrapped AxisProps.
         */
        public boolean isLeft(){
            return axis.isLeftAxisPos();
        }
        public boolean isBottom(){
            return axis.isBottomAxisPos();
        }
        public boolean isTop(){
            return axis.isTopAxisPos();
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getAxis(){
            return axis;
        }
    }

    /**
     * Resolves the second axis id; barDirection is true only for a barChart with barDir "bar", so
     * for "bar" this flag is true while the independent flag is false, and for "col" or a non-bar
     * chart the reverse holds.
     */
    public static class DependentAxisProps implements AxisProps{
        private boolean barDirection=false;
        private net.evsavo.chart.chartml.AxisProps axis;
        public DependentAxisProps(XmlNode ndPlotArea, XmlNode ndChart){
            if("barChart".equals(ndChart.getName())){
                XmlElement ndBarDir=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                String barDir=ndBarDir.getAttribute("val");
                barDirection="bar".equals(barDir);
            }
            XmlElement ndDepAxId=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idDepAx=ndDepAxId.getAttribute("val");
            XmlElement ndDepAx=(XmlElement) ndPlotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idDepAx + "' and c:axPos]");
            // Always passes true as the second argument, whatever the chart rotation.
            axis=new net.evsavo.chart.chartml.AxisProps(ndDepAx, true, null);
        }
        @Override
        public boolean isBarDirection(){
            return barDirection;
        }
        public boolean isLeft(){
            return axis.isLeftAxisPos();
        }
        /**
         * Only this class offers isRight; ChartAxes.addAxes uses it to choose between left and
         * right for a vertical dependent axis.
         */
        public boolean isRight(){
            return axis.isRightAxisPos();
        }
        public boolean isBottom(){
            return axis.isBottomAxisPos();
        }
        public boolean isTop(){
            return axis.isTopAxisPos();
        }
        @Override
        public net.evsavo.chart.chartml.AxisProps getAxis(){
            return axis;
        }
    }

    /**
     * Treats the first axis id as the horizontal axis and the second as the vertical one, with no
     * bar-direction check.
     */
    public class ScatterAxes implements Axes{
        private net.evsavo.chart.chartml.AxisProps bottomAxis;
        private net.evsavo.chart.chartml.AxisProps topAxis;
        private net.evsavo.chart.chartml.AxisProps leftAxis;
        private net.evsavo.chart.chartml.AxisProps rightAxis;
        public ScatterAxes(XmlNode ndPlotArea, XmlNode ndChart){
            XmlElement ndXAxId=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String idXAx=ndXAxId.getAttribute("val");
            XmlElement ndXAx=(XmlElement) ndPlotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idXAx + "' and c:axPos]");
            net.evsavo.chart.chartml.AxisProps xAx=new net.evsavo.chart.chartml.AxisProps(ndXAx, true, null);
            // Any position other than bottom, including left or right, lands in topAxis; likewise
            // any y axis that is not left lands in rightAxis.
            if(xAx.isBottomAxisPos())
                bottomAxis=xAx;
            else
                topAxis=xAx;

            XmlElement ndYAxId=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idYAx=ndYAxId.getAttribute("val");
            XmlElement ndYAx=(XmlElement) ndPlotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idYAx + "' and c:axPos]");
            net.evsavo.chart.chartml.AxisProps yAx=new net.evsavo.chart.chartml.AxisProps(ndYAx, true, null);
            if(yAx.isLeftAxisPos())
                leftAxis=yAx;
            else
                rightAxis=yAx;
        }

        @Override
        public void addAxes(XmlNode ndPlotArea, XmlNode ndChart){
            XmlElement ndXAxId=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[1]");
            String idXAx=ndXAxId.getAttribute("val");
            XmlElement ndXAx=(XmlElement) ndPlotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idXAx + "' and c:axPos]");
            net.evsavo.chart.chartml.AxisProps xAx=new net.evsavo.chart.chartml.AxisProps(ndXAx, true, null);
            if(bottomAxis==null&&xAx.isBottomAxisPos())
                bottomAxis=xAx;
            else if(topAxis==null&&xAx.isTopAxisPos())
                topAxis=xAx;
            else
            {
                ChartML.log.warn("chartml contains multiple xaxis on the same side in scatter chart. ignoring additional axis.");
                Checks.trap();
            }

            XmlElement ndYAxId=(XmlElement) ndChart.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String idYAx=ndYAxId.getAttribute("val");
            XmlElement ndYAx=(XmlElement) ndPlotArea.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + idYAx + "' and c:axPos]");
            net.evsavo.chart.chartml.AxisProps yAx=new net.evsavo.chart.chartml.AxisProps(ndYAx, true, null);
            if(leftAxis==null&&yAx.isLeftAxisPos())
                leftAxis=yAx;
            else if(rightAxis==null&&yAx.isRightAxisPos())
                rightAxis=yAx;
            else
            {
                ChartML.log.warn("chartml contains multiple yaxis on the same side in scatter chart. ignoring additional axis.");
                Checks.trap();
            }
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getBottomAxis(){
            return bottomAxis;
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getTopAxis(){
            return topAxis;
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getLeftAxis(){
            return leftAxis;
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getRightAxis(){
            return rightAxis;
        }
    }

    /**
     * Column bars and non-bar charts put the independent axis on bottom or top and the dependent
     * axis on left or right, while horizontal bars swap the two.
     */
    public class ChartAxes implements Axes{
        private net.evsavo.chart.chartml.AxisProps bottomAxis;
        private net.evsavo.chart.chartml.AxisProps topAxis;
        private net.evsavo.chart.chartml.AxisProps leftAxis;
        private net.evsavo.chart.chartml.AxisProps rightAxis;
        public ChartAxes(XmlNode ndPlotArea, XmlNode ndChart){
            IndependentAxisProps indAxProps=new IndependentAxisProps(ndPlotArea, ndChart);
            DependentAxisProps depAxProps=new DependentAxisProps(ndPlotArea, ndChart);
            // Example: a barChart with barDir "bar" makes this false, so the dependent axis goes
            // to bottom or top and the independent axis to left or right. In each branch any
            // position other than the one tested falls to the opposite slot.
            if(indAxProps.isBarDirection())
            {
                if(indAxProps.isBottom())
                    bottomAxis=indAxProps.getAxis();
                else
                    topAxis=indAxProps.getAxis();

                if(depAxProps.isLeft())
                    leftAxis=depAxProps.getAxis();
                else
                    rightAxis=depAxProps.getAxis();
            }
            else
            {
                if(depAxProps.isBottom())
                    bottomAxis=depAxProps.getAxis();
                else
                    topAxis=depAxProps.getAxis();

                if(indAxProps.isLeft())
                    leftAxis=indAxProps.getAxis();
                else
                    rightAxis=indAxProps.getAxis();
            }
        }

        // A visible axis replaces a hidden one on the same side; a second visible axis is ignored.
        @Override
        public void addAxes(XmlNode ndPlotArea, XmlNode ndChart){
            IndependentAxisProps addIndAxProps=new IndependentAxisProps(ndPlotArea, ndChart);
            DependentAxisProps addDepAxProps=new DependentAxisProps(ndPlotArea, ndChart);
            // Reads the field directly, the same value isBarDirection returns. Only this column
            // branch merges both axes of the added group; the else branch stores only its
            // dependent axis.
            if(addIndAxProps.columnDirection)
            {
                // The dependent axis goes right only when it reports right; every other position
                // is handled as left.
                if(addDepAxProps.isRight()){
                    if(rightAxis==null){
                        Checks.trap();
                        rightAxis=addDepAxProps.getAxis();
                    }
                    else if(!addDepAxProps.getAxis().isDeleted()){
                        if(rightAxis.isDeleted()){
                            Checks.trap();
                            rightAxis=addDepAxProps.getAxis();
                        }
                        else{
                            Checks.trap();
                            ChartML.log.warn("chartml contains more than one vertical axes on the right. ignoring additional axis.");
                        }
                    } else
                        Checks.trap();
                }
                else{
                    // Unlike the other sides, an empty left slot is filled without further checks.
                    if(leftAxis==null)
                        leftAxis=addDepAxProps.getAxis();
                    else if(!addDepAxProps.getAxis().isDeleted()){
                        if(leftAxis.isDeleted()){
                            Checks.trap();
                            leftAxis=addDepAxProps.getAxis();
                        }
                        else{
                            ChartML.log.warn("chartml contains more than one vertical axes on the left. ignoring additional axis.");
                        }
                    }  else
                        Checks.trap();
                }

                // Any independent position other than bottom takes the top path.
                if(addIndAxProps.isBottom()){
                    if(bottomAxis==null){
                        Checks.trap();
                        bottomAxis=addIndAxProps.getAxis();
                    } else if(!addIndAxProps.getAxis().isDeleted()){
                        // With both the existing and the new bottom axis visible, the new one
                        // moves to top only if top is empty or deleted and
                        // ChartUtils.getAxisPosition reports "top"; otherwise it is logged and
                        // dropped. For instance, topAxis null and position "top" give topAxis the
                        // new axis.
                        if(bottomAxis.isDeleted())
                            bottomAxis=addIndAxProps.getAxis();
                        else if(topAxis!=null&&!topAxis.isDeleted()||!"top".equals(ChartUtils.getAxisPosition(ndPlotArea, ndChart)))
                            ChartML.log.warn("chartml contains more than one horizontal axes on the bottom. ignoring additional axis.");
                        else
                        {
                            Checks.trap();
                            topAxis=addIndAxProps.getAxis();
                        }
                    }
                }
                else{
                    if(topAxis==null){
                        Checks.trap();
                        topAxis=addIndAxProps.getAxis();
                    }
                    else if(!addIndAxProps.getAxis().isDeleted()){
                        // Mirror of the bottom case: with both visible, the new axis moves to
                        // bottom only when bottom is empty or deleted and getAxisPosition reports
                        // "bottom".
                        if(topAxis.isDeleted())
                        {
                            Checks.trap();
                            topAxis=addIndAxProps.getAxis();
                        }
                        else if(bottomAxis!=null&&!bottomAxis.isDeleted()||!"bottom".equals(ChartUtils.getAxisPosition(ndPlotArea, ndChart)))
                        {
                            Checks.trap();
                            ChartML.log.warn("chartml contains more than one horizontal axes on the top. ignoring additional axis.");
                        }
                        else
                        {
                            Checks.trap();
                            bottomAxis=addIndAxProps.getAxis();
                        }
                    }
                }
            }
            else{
                // Horizontal-bar branch: the dependent axis is horizontal here, placed top only
                // when it reports top and bottom otherwise, under the same empty, deleted and
                // visible rules as the vertical sides.
                if(addDepAxProps.isTop()){
                    if(topAxis==null){
                        Checks.trap();
                        topAxis=addDepAxProps.getAxis();
                    }
                    else if(!addDepAxProps.getAxis().isDeleted())
                    {
                        if(topAxis.isDeleted()){
                            Checks.trap();
                            topAxis=addDepAxProps.getAxis();
                        }
                        else{
                            Checks.trap();
                            ChartML.log.warn("chartml contains more than one horizontal axes on the top. ignoring additional axis.");
                        }
                    } else
                        Checks.trap();
                }
                else{
                    if(bottomAxis==null){
                        Checks.trap();
                        bottomAxis=addDepAxProps.getAxis();
                    }
                    else if(!addDepAxProps.getAxis().isDeleted())
                    {
                        if(bottomAxis.isDeleted()){
                            Checks.trap();
                            bottomAxis=addDepAxProps.getAxis();
                        }
                        else{
                            Checks.trap();
                            ChartML.log.warn("chartml contains more than one horizontal axes on the bottom. ignoring additional axis.");
                        }
                    } else
                        Checks.trap();
                }
            }
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getBottomAxis(){
            return bottomAxis;
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getTopAxis(){
            return topAxis;
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getLeftAxis(){
            return leftAxis;
        }

        @Override
        public net.evsavo.chart.chartml.AxisProps getRightAxis(){
            return rightAxis;
        }
    }

    /**
     * Uses the rich text under c:tx/c:rich when present; otherwise builds a placeholder body
     * reading "Axis Title" at 10 points.
     */
    public class AxisTitle{
        private RichTextBody body;
        public AxisTitle(XmlNode ndTitle){
            XmlElement ndRich = (XmlElement) ndTitle.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:rich");
            if (ndRich != null) {
                // Parses the serialized XML of the c:rich element into a RichTextBody.
                body = RichTextBody.createFromXml(ndRich.getXml(), RichTextBody.class);
            } else {
                TextRunProperties titleProps = new TextRunProperties();
                titleProps.setFontSizePts(10.0);
                body = RichTextBody.createBodyWithText("Axis Title", titleProps);
            }
        }
        public RichTextBody getBody(){
            return body;
        }
    }
}
