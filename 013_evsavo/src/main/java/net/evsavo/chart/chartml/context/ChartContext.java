package net.evsavo.chart.chartml.context;

import net.evsavo.format.OfficeHandler;

/**
 * The context of a chart part that is parsed inside a document: the parser of the document that
 * holds the chart.
 */
public interface ChartContext {

    /**
     * @return the parser of the document that holds the chart.
     */
    OfficeHandler getOwner();
}
