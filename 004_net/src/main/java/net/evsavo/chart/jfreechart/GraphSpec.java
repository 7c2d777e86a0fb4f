/*
 * Holds one graph layer's settings, read from a chart tag's graph attributes for one index,
 * together with its raw ChartGraph data and, later, the dataset built from that data. Callers add
 * data while collecting it, then call setDataset, which releases the list. After that, getData and
 * addData must not be called because the list is null.
 */
package net.evsavo.chart.jfreechart;

import java.util.ArrayList;

import net.evsavo.chart.ChartGraph;
import net.evsavo.chart.ChartStyle2;
import net.evsavo.tags.ChartTag;

import org.jfree.data.general.Dataset;

/**
 * A holding area for the information on one graph layer.
 *
 */
public class GraphSpec {
    private ArrayList data = new ArrayList();   // ArrayList of ChartGraph, released once the dataset is set
    private String type;
    private String subtype;
    private boolean primaryAxis;        // if true on primary axis else secondary (right side)
    private String dataType;
    private Dataset dataset;

    // constructor
    public GraphSpec(final ChartTag tag, final int graphNum) {
        // The type attribute is lower-cased and trimmed, then split at the first colon: "bar:x"
        // gives type "bar" and subtype "x", while "bar" gives subtype "".
        String stype = tag.getAttribute(ChartTag.indexProperty("graph{0}-type", graphNum)).toLowerCase().trim();
        int ii = stype.indexOf(':');
        type = (ii == -1 ? stype : stype.substring(0, ii));
        subtype = (ii == -1 ? "" : stype.substring(ii + 1));
        String s = ChartStyle2.getNonEmptyAttribute(tag, ChartTag.indexProperty("graph{0}-axis", graphNum));
        // Only the exact value "right" puts the graph on the secondary axis; a missing or any
        // other value keeps it on the primary one.
        primaryAxis = (s == null || !s.equals("right"));
        // The data type is taken from data column 0 only.
        dataType = tag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-type", graphNum, 0));
    }

    // getters
    public ChartGraph[] getData() {
        return (ChartGraph[]) data.toArray(new ChartGraph[0]);
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean getPrimaryAxis() {
        return primaryAxis;
    }

    public String getDataType() {
        return dataType;
    }

    public Dataset getDataset() {
        return dataset;
    }

    // setters
    public void addData(final ChartGraph graph) {
        data.add(graph);
    }

    public void setDataset(final Dataset dataset) {
        this.dataset = dataset;

        // The data list is cleared and dropped so the collected graphs can be freed once the
        // dataset holds the values.
        data.clear();
        data = null;
    }
}
