/*
 * Resolves a chart tag's title attributes once, in the constructor, and keeps the results in final
 * fields: chartTitle for chart-title and axisTitles[i] for the axis label of index i, from 0 to 2.
 */
package net.evsavo.chart.chartml.titles;

import java.util.Locale;

import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;

/**
 * The titles of a chart (chart-title, label-axis0..2 of the chart tag), resolved when the chart's
 * data is built: a value holding "${" is a select on the tag's data source, anything else is the
 * title itself. A missing attribute, or a select that returns nothing, gives a null title.
 */
public class ChartTitles {

    private final String chartTitle;
    /**
     * Fixed at three entries, so only axis indexes 0, 1 and 2 are looked up.
     */
    private final String[] axisTitles = new String[3];

    /**
     * @param node the data source node of the chart tag
     * @param nodeStack the nodes of the enclosing tags
     * @param chartTag the chart tag
     * @param locale the report locale
     */
    public ChartTitles(DataSourceNode node, DataSourceNode[] nodeStack, ChartTag chartTag, Locale locale)
            throws DataSourceException {
        chartTitle = resolve(node, nodeStack, chartTag, "chart-title");
        for (int i = 0; i < axisTitles.length; i++) {
            axisTitles[i] = resolve(node, nodeStack, chartTag, BaseTag.indexProperty("label-axis{0}", i));
        }
    }

    private static String resolve(DataSourceNode node, DataSourceNode[] nodeStack, ChartTag tag, String name)
            throws DataSourceException {
        if (!tag.containsAttribute(name)) {
            return null;
        }
        // The attribute is trimmed before use, so "  Sales " gives the title "Sales".
        String val = tag.getAttribute(name).trim();
        if (val.indexOf("${") == -1) {
            return val;
        }
        // Any value holding "${" anywhere, such as "Total ${x}", goes whole to convertSelect; a
        // non-null result becomes the title through toString.
        Object obj = ChartDataImpl.convertSelect(node, tag.getDatasource(), val, nodeStack, "");
        return obj == null ? null : obj.toString();
    }
}
