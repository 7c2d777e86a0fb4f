package net.evsavo.engine;

import java.util.Locale;

import net.evsavo.chart.chartml.titles.ChartTitles;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

/**
 * Processor for the ChartTag.
 */
class ChartProcessor extends TagProcessor {
    ChartProcessor(ChartTag tag, DataSourceRegistry registry, ProcessContext context) {
        super(tag, registry, context);
    }

    /**
     * Returns the data set built by execute, with its titles already attached.
     */
    IChartDataSet evaluate() throws DataSourceException, TagException {
        return (IChartDataSet)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        Locale loc = context.getLocale();
        ChartTag chartTag = (ChartTag)tag;
        IChartDataSet data = dataNode.getData(chartTag, dataNodes, loc);
        // Titles are built from the same node, node list, tag and locale as the data they label.
        data.setTitles(new ChartTitles(dataNode, dataNodes, chartTag, loc));
        return data;
    }
}
