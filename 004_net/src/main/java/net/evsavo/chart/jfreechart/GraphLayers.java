/*
 * Attaches the datasets of the second and later graph specs to an existing chart's plot as extra
 * layers, each with its own renderer and range-axis mapping. setupLayers first checks that the
 * plot is a CategoryPlot or XYPlot and that every extra dataset matches that plot kind. If either
 * check fails it throws DataSourceException before the plot is touched. It then walks the specs in
 * order, setting each dataset at its own index, mapping it to range axis 0 or 1, and creating the
 * secondary axis on first need. It picks a renderer from the graph type string, and finally sets
 * forward rendering order so later layers draw on top.
 */
package net.evsavo.chart.jfreechart;

import net.evsavo.chart.ChartStyle2;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.ChartTag;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Methods and other functions that deal with adding multiple graph layers to 2D charts (line, bar, area)
 *
 */
public class GraphLayers {

    /**
     * Helper class with static only functions
     */
    private GraphLayers() {
    }

    /**
     * Adds the datasets of all graphs after the first as extra layers of the chart's plot.
     */
    public static void setupLayers(final JFreeChart chart, final ChartTag tag, final GraphSpec[] specs) throws DataSourceException {
        // Index 0 is the chart's own dataset, so an empty or single-spec array has no layer to add
        // and leaves the chart unchanged.
        if (specs.length <= 1)
            return;

        // first make sure we can use this type of chart
        CategoryPlot catplot = null;
        XYPlot xyplot = null;
        if (chart.getPlot() instanceof CategoryPlot)
            catplot = (CategoryPlot) chart.getPlot();
        else if (chart.getPlot() instanceof XYPlot)
            xyplot = (XYPlot) chart.getPlot();
        else {
            DebugTrap.check();
            throw new DataSourceException("Can only have multiple graphs in a category or xy chart", DataSourceException.CHART_MISMATCHED_GRAPHS);
        }
        // Validation runs as a separate pass before any dataset is added, so a mismatched dataset
        // type throws while the plot is still untouched.
        for (int jj = 1; jj < specs.length; jj++) {
            if (catplot != null) {
                if (!(specs[jj].getDataset() instanceof CategoryDataset))
                    throw new DataSourceException("Dataset[" + jj + "] must be a category dataset", DataSourceException.CHART_MISMATCHED_GRAPHS);
            } else {
                if (!(specs[jj].getDataset() instanceof XYDataset)) {
                    DebugTrap.check();
                    throw new DataSourceException("Dataset[" + jj + "] must be a number (XY) dataset", DataSourceException.CHART_MISMATCHED_GRAPHS);
                }
            }
        }

        // now add the datasets
        boolean firstsecond = false;
        // Read once, because every secondary layer shares the single axis created below.
        String ylabel = ChartStyle2.getNonEmptyAttribute(tag, "z-label");
        for (int jj = 1; jj < specs.length; jj++) {
            if (catplot != null) {
                // The dataset index equals the spec index, so spec 1 becomes layer 1 and index 0
                // stays with the base graph.
                catplot.setDataset(jj, (CategoryDataset) specs[jj].getDataset());
                // Primary layers share range axis 0; a spec whose axis attribute was "right" maps
                // to axis 1.
                catplot.mapDatasetToRangeAxis(jj, (specs[jj].getPrimaryAxis() ? 0 : 1));
                // Only the first secondary layer creates axis 1. If specs 2 and 3 are both on the
                // right, spec 2 creates the axis and spec 3 reuses it, so one right-hand axis with
                // the z-label appears.
                if (!firstsecond && !specs[jj].getPrimaryAxis()) {
                    catplot.setRangeAxis(1, new NumberAxis(ylabel));
                    firstsecond = true;     // now secondary axis
                }

                // pick the renderer for this layer's graph type
                if (specs[jj].getType().equals("column") || specs[jj].getType().equals("bar")) {
                    catplot.setRenderer(jj, new BarRenderer());
                } else if (specs[jj].getType().equals("line") || specs[jj].getType().equals("scatter")) {
                    LineAndShapeRenderer renderer = new LineAndShapeRenderer();
                    // The same renderer class serves both types: "line" shows lines without point
                    // shapes, "scatter" shows shapes without connecting lines.
                    renderer.setLinesVisible(specs[jj].getType().equals("line"));
                    renderer.setShapesVisible(specs[jj].getType().equals("scatter"));
                    catplot.setRenderer(jj, renderer);
                } else if (specs[jj].getType().equals("area")) {
                    catplot.setRenderer(jj, new AreaRenderer());
                } else {
                    DebugTrap.check();
                    // An unknown type throws in mid-loop, so layers for earlier specs have already
                    // been attached to the plot.
                    throw new DataSourceException("Cannot layer a " + specs[jj].getType() +
                            " graph on a category chart", 23);
                }

            } else {
                // Mirrors the category branch, using the XY renderers and the XY axis mapping.
                xyplot.setDataset(jj, (XYDataset) specs[jj].getDataset());
                xyplot.mapDatasetToRangeAxis(jj, (specs[jj].getPrimaryAxis() ? 0 : 1));
                if (!firstsecond && !specs[jj].getPrimaryAxis()) {
                    xyplot.setRangeAxis(1, new NumberAxis(ylabel));
                    firstsecond = true;     // now secondary axis
                }

                // pick the renderer for this layer's graph type
                if (specs[jj].getType().equals("column") || specs[jj].getType().equals("bar"))
                    xyplot.setRenderer(jj, new XYBarRenderer());
                else if (specs[jj].getType().equals("line") || specs[jj].getType().equals("scatter"))
                    xyplot.setRenderer(jj, new XYLineAndShapeRenderer());
                else if (specs[jj].getType().equals("area"))
                    xyplot.setRenderer(jj, new XYAreaRenderer());
                else {
                    DebugTrap.check();
                    // As in the category branch, earlier layers remain attached when this is
                    // thrown.
                    throw new DataSourceException("Cannot layer a " + specs[jj].getType() +
                            " graph on an XY chart", 23);
                }
            }
        }

        // finally, set the rendering order so the secondary is in front
        if (catplot != null)
            catplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        else if (xyplot != null)
            xyplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    }

}
