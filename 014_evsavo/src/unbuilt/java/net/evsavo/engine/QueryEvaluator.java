/*
 * Registers a query tag with dataNode. The work is the side effect of addQuery, so execute returns
 * null, while createEventHandler passes on whatever run returns.
 */
package net.evsavo.engine;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class QueryEvaluator extends TagProcessor {
    QueryEvaluator(QueryTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    Object createEventHandler() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        dataNode.addQuery((QueryTag)tag, dataNodes);

        return null;
    }

}
