/*
 * Evaluates an out tag as a stream. execute returns dataNode.getOutStream for the tag, dataNodes
 * and the event handler. createEventHandler casts the result of run to InputDataContainer.
 */
package net.evsavo.engine;

import net.evsavo.datasource.InputDataContainer;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class OutStreamEvaluator extends TagProcessor {
    OutStreamEvaluator(OutTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    InputDataContainer createEventHandler() throws DataSourceException, TagException {
        return (InputDataContainer)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        return dataNode.getOutStream((OutTag)tag, dataNodes, eventHandler);
    }
}
