/*
 * Turns a chart's data into columns read by index. XValueSource reads a graph's list of x values
 * as given. PointValueSource reads one position of every point's value list. ErrorBarSource reads
 * each point's plus or minus error value instead. All three give null for a gap rather than
 * skipping it, so a series' columns stay aligned position by position with the graph's x values.
 */
package net.evsavo.chart.chartml;

import java.util.List;

import net.evsavo.chart.chartml.ChartTypes.PointData;

/**
 * The columns of chart data that ChartDataSheetWriter writes into a series reference: the X
 * values of a graph, one value of each point of a series, or the error bars of a series.
 */
public class ChartDataSources {

    private ChartDataSources() {
    }

    /**
     * A column of values, read by index.
     */
    public interface DataSource {
        /**
         * @return the number of values, nulls included.
         */
        int count();

        /**
         * @return the value at index, or null if there is none.
         */
        Object get(int index);
    }

    /**
     * The X values of a graph.
     */
    public static class XValueSource implements DataSource {
        /**
         * The caller's list is kept, not copied, so later changes to it show in count and get.
         */
        private final List<Object> xValues;

        public XValueSource(List<Object> xValues) {
            this.xValues = xValues;
        }

        public int count() {
            return xValues.size();
        }

        public Object get(int index) {
            return xValues.get(index);
        }
    }

    /**
     * One value of each point of a series. The points are indexed by X value, with null where
     * the series has no point at that X; value 0 of a point is its X value.
     */
    public static class PointValueSource implements DataSource {
        protected final List<PointData> points;
        private final int valueIndex;

        /**
         * @param points     the points of the series.
         * @param valueIndex the value of each point this column holds, e.g. 1 for the Y value.
         */
        public PointValueSource(List<PointData> points, int valueIndex) {
            this.points = points;
            this.valueIndex = valueIndex;
        }

        public int count() {
            return points.size();
        }

        public Object get(int index) {
            PointData point = points.get(index);
            // Every gap gives null instead of an exception: no point at this x, a point without
            // values, or a valueIndex outside the point's values, such as the -1 that
            // ErrorBarSource passes. For values [2.0, 7.5], valueIndex 1 gives 7.5 and valueIndex
            // 2 gives null. The index itself must still be below count(), or points.get throws.
            if (point == null || point.values == null || valueIndex < 0 || valueIndex >= point.values.size())
                return null;
            return point.values.get(valueIndex);
        }

        /**
         * @return the X value of the point at index, or null if there is no point there.
         */
        public Object xValue(int index) {
            // Reads position 0 whatever valueIndex is, so an error-bar column can still report the
            // x of each point.
            PointData point = points.get(index);
            if (point == null || point.values == null || point.values.isEmpty())
                return null;
            return point.values.get(0);
        }
    }

    /**
     * The error bars of a series: the plus value of each point for a positive direction, the
     * minus value for a negative one.
     */
    public static class ErrorBarSource extends PointValueSource {
        private final int direction;

        /**
         * @param points    the points of the series.
         * @param direction 1 for the plus values (errUp), -1 for the minus values (errDown).
         */
        public ErrorBarSource(List<PointData> points, int direction) {
            // The value index of -1 makes the inherited lookup select nothing; get is overridden
            // below, and xValue ignores the index.
            super(points, -1);
            this.direction = direction;
        }

        @Override
        public Object get(int index) {
            PointData point = points.get(index);
            if (point == null)
                return null;
            // A direction of zero or above reads errUp. Either field may be null for a point that
            // lacks that bar, which gives null just like a gap.
            return direction >= 0 ? point.errUp : point.errDown;
        }
    }
}
