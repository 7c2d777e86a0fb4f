/*
 * Holds the settings of one graph of a chart tag, read from the tag's indexed attributes in the
 * constructor. Series are collected with addItem until setDataset installs the built dataset and
 * drops them, so addItem and getItems only work before setDataset.
 */
package net.evsavo.chart.jfreechart;

import java.util.ArrayList;

import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.TextStyle;
import net.evsavo.tags.ChartTag;

import org.jfree.data.general.Dataset;

/**
 * An individual graph in the chart.
 */
public class GraphSpec {
    private ArrayList items;
    private String type;
    private String options;
    private boolean leftAxis;
    private String dataType;
    private Dataset dataset;

    /**
     * Ctor.
     *
     * @param tag   The tag the graph is part of.
     * @param index The index of the graph in the tag.
     */
    public GraphSpec(ChartTag tag, int index) {
        items = new ArrayList();
        // The attribute is lower-cased and split at the first colon only, so "Bar:Stacked:3D"
        // gives type "bar" and options "stacked:3d", and "pie" gives options "".
        String s = tag.getAttribute(ChartTag.indexProperty("graph{0}-type", index)).toLowerCase().trim(); //NON-NLS
        int n = s.indexOf(':');
        type = (n == -1 ? s : s.substring(0, n));
        options = (n == -1 ? "" : s.substring(n + 1)); //NON-NLS

        String axis = TextStyle.getNonEmptyAttribute(tag, ChartTag.indexProperty("graph{0}-axis", index)); //NON-NLS
        // A missing axis, or any value other than exactly "right", puts the graph on the left
        // axis.
        if ((axis == null) || (!axis.equals("right"))) //NON-NLS
            leftAxis = true;

        // Only the type of data column 0 of this graph is kept.
        dataType = tag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-type", index, 0));
    }

    public ChartSeries[] getItems() {
        return (ChartSeries[]) items.toArray(new ChartSeries[0]);
    }

    public String getType() {
        return type;
    }

    public String getOptions() {
        return options;
    }

    public boolean isLeftAxis() {
        return leftAxis;
    }

    public String getDataType() {
        return dataType;
    }

        public Dataset getDataset() {
        return dataset;
    }

    public void addItem(ChartSeries f) {
        items.add(f);
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
        items.clear();
        items = null;
    }
}
