/*
 * Evaluates an if tag to a boolean through dataNode.isIf with the inherited event handler.
 * createEventHandler unboxes the result of run, so a null result throws NullPointerException.
 */
package net.evsavo.engine;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class IfEvaluator extends TagProcessor {
    IfEvaluator(IfTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    boolean createEventHandler() throws DataSourceException, TagException {
        return (Boolean)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        return dataNode.isIf((IfTag)tag, dataNodes, eventHandler);
    }

}
